import javax.microedition.lcdui.Image;

/**
 * An actor on the map (an NPC or a follower), walked like a battle unit, and the
 * tables of the map side: NPC flags and cells, sprites, stop and door images, dialogs.
 */
public class GameData extends BattleUnit {
    /** shown flags and cells of the NPCs by their global id (-1: the map's own cell) */
    static boolean[] storyFlags = new boolean[85];
    static short[] switchValues = new short[85];
    static boolean[] recruitFlags = new boolean[85];
    static short[] varValues = new short[85];
    /** sprites by slot: 1 and 2 the followers, 3 + global id the NPCs */
    static Sprite[] sprites = new Sprite[3 + 85];
    static Image[] stopNpcImages = new Image[16];
    static Image[] doorNpcImages = new Image[2];
    static DialogTable[] dialogTables = new DialogTable[0];

    /** global NPC id: the index of its flags and cell, and the row of its sprite */
    short spriteId;
    short cellIndex;
    short x;
    short y;
    byte scale;
    int spriteSlot;
    boolean isBusy;
    /** what this actor runs when the hero talks to it */
    NpcAction[] script;

    /** places the actor on a cell and shows it */
    public void setAction(short cell) {
        cellIndex = cell;
        // The cell maps to the pixel corner on a 24-pixel grid. Cell 27 on a 10-column map is
        // column 7, row 2, so x 168, y 48.
        x = (short) (cell % GameScreen2.gameData2.map.columns * 24);
        y = (short) (cell / GameScreen2.gameData2.map.columns * 24);
        isActive = true;
    }

    public void deactivate() {
        isActive = false;
    }

    public void setAction(short cell, byte dir) {
        setAction(cell);
        direction = dir;
    }

    public void setState(byte dir) {
        direction = dir;
    }

    /**
     * One tick of a walk of cellX tiles toward direction: a tile takes four ticks of 6 pixels,
     * turnsLeft counting them down; a blocked tile ends the walk with cellX = -1.
     */
    public void endTurn() {
        if (turnsLeft == 0) {
            if (cellX <= 0) {
                return;
            }
            // A tile is claimed on the first tick of the move. cellIndex moves ahead before the
            // pixels do, so other actors' blocking checks already see the cell as taken.
            short next = GameScreen2.gameData2.map.step(cellIndex, direction);
            if (next < 0 || GameScreen2.gameData2.map.isBlocked(next, this)) {
                cellX = -1;
                return;
            }
            cellIndex = next;
            turnsLeft = 4;
        }
        // Four ticks of 6 pixels cover one 24-pixel tile.
        x += 6 * GameData2.dirDx[direction];
        y += 6 * GameData2.dirDy[direction];
        // cellX reaches 0 on the tile's last tick, and the caller reads that as arrival. A walk of
        // n tiles lasts 4n ticks unless it is blocked.
        if (--turnsLeft == 0) {
            cellX--;
        }
    }

    /** scripted idle, free: the pose's frames loop */
    public void updateAnimation() {
        // turnsLeft also serves as the frame counter: the field draws frame turnsLeft modulo the
        // pose's frame count.
        turnsLeft++;
    }

    /** scripted idle, busy: the pose holds its first frame */
    public void resetStats() {
        turnsLeft = 0;
    }

    public void clearBuffs() {
    }

    public void setDirection(byte dir) {
        direction = dir;
    }

    public void equip(PackedRecord home, PackedRecord target, PackedRecord current, PackedRecord sprite) {
    }

    public void attackUnit(BattleUnit target) {
    }

    public void applyDamage(BattleUnit killer) {
    }

    public void assist(BattleUnit ally) {
    }

    public void drawBody() {
    }

    public void drawDamage() {
    }

    public void levelUp() {
    }

    public void resetState() {
    }

    public void playDeathAnimation() {
    }
}
