/** The hero: walks the map as the leader, fights as a party member. */
public class Field extends GameData {
    /** the map sprite of the leader (/npcSpx/0) */
    static Sprite animation;
    /** top-left of the view in map pixels */
    static int cameraX;
    static int cameraY;
    /** a camera pan under way (NpcAction 5): its x and y, 0/0 when idle */
    static int reserved;
    static int lastTick;
    static byte lastDirection;
    static boolean visible = true;

    public Field(byte index) {
        level = index;
        skills = new Skill[6];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Skill((byte) (index * 6 + i));
        }
    }

    /** places the leader on a cell facing dir; its pixels follow once the map is loaded */
    public void setAction(short cell, byte dir) {
        defaultHp = cell;
        cellIndex = cell;
        team = dir;
    }

    public void endTurn() {
        super.endTurn();
        defaultHp = cellIndex;
    }

    /** wears the four items, adds their bonuses, and knows the skills of its rank */
    public void setPositions(PackedRecord weapon, PackedRecord armour, PackedRecord ring, PackedRecord boots) {
        homePos = weapon;
        armor = armour;
        currentPos = ring;
        spritePos = boots;
        PackedRecord[] worn = {weapon, armour, ring, boots};
        for (int i = 0; i < worn.length; i++) {
            if (worn[i] != null) {
                maxHp += worn[i].hp;
                hp += worn[i].hp;
                maxMp += worn[i].attack;
                mp += worn[i].attack;
                attack += worn[i].defense;
                defense += worn[i].speed;
                agility += worn[i].magic;
                luck += worn[i].magicDefense;
                speed += worn[i].luck;
                hitRate += worn[i].agility;
            }
        }
        byte[] learnLevels = {animFrame, animTimer, skillPower, skillCost, skillRange};
        skillCount = 1;
        for (int i = 0; i < learnLevels.length; i++) {
            if (learnLevels[i] > 0 && rank >= learnLevels[i]) {
                skillCount++;
            }
        }
    }

    /** after a saved game is read: no walk, no pose held, no battle state */
    public void clearBuffs() {
        cellX = -1;
        turnsLeft = 0;
        typeCode = 0;
        isVisible = false;
        setFrame((short) -1, (short) -1);
    }
}
