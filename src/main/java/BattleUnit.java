/*
 * Holds the shared state of a battle participant (stats, equipment ids and records, status
 * counters, animation fields and board position) and leaves combat, drawing, turn and equipment
 * behavior to subclasses through abstract methods. The concrete code covers dice rolls,
 * regeneration, default sprite-frame choice and two animated overlay drawers. rollCritical and
 * rollEvade draw from GameCanvas.randomInt and store their outcome in isCritical and
 * evadeSucceeded on the unit the roll was made on, so the result can be read again later.
 * drawCountIcons and drawNumber take an index that the caller advances, halve it into an animation
 * step, and draw cells cut from a strip image through GameScreen.drawImageClipped at heights that
 * change per step. Static fields such as gold, POSITIONS and ROUTES hold one value for every unit.
 */
import javax.microedition.lcdui.Image;

/**
 * Fields start at Java defaults except isActive (true), targetIndex (0), isMoving (false), and
 * lastHit, lastTarget and cellX, which start at -1.
 */
public abstract class BattleUnit {
    public byte heroId;
    /**
     * regenerate keeps hp at or below maxHp and mp at or below maxMp after each gain.
     */
    public short hp;
    public short mp;
    public short maxHp;
    public short maxMp;
    public byte rank;
    public int experience;
    public int nextLevelExp;
    public short attack;
    public short defense;
    public short agility;
    public short luck;
    /**
     * rollEvade reads this on both units; only the attacker's share of the combined speed matters
     * there.
     */
    public short speed;
    /**
     * rollCritical uses this as a percent-style bound: rolls from 1 up to critRate are critical,
     * so a value of 0 or less never crits.
     */
    public short critRate;
    public byte facing;
    public byte row;
    public byte column;
    public byte slot;
    public short weaponId;
    public short armorId;
    public short ringId;
    public short bootsId;
    public PackedRecord weapon;
    public PackedRecord armor;
    public PackedRecord ring;
    public PackedRecord boots;
    public byte stateCode;
    public byte actionCode;
    public byte phaseCode;
    public byte animCode;
    public byte animFrame;
    public byte animTimer;
    public byte skillPower;
    public byte skillCost;
    public byte skillRange;
    public byte skillCooldown;
    public byte buffTurns;
    public byte debuffTurns;
    public byte shieldAmount;
    public byte healAmount;
    public byte poisonAmount;
    public byte burnAmount;
    public byte freezeAmount;
    public short totalDamage;
    public boolean isDead;
    /**
     * setFrame picks default columns 0 to 2 when this is 1, and columns 3 to 5 for any other
     * value.
     */
    public byte typeCode;
    public byte elementCode;
    public int turnCount;
    /**
     * regenerate treats false as a unit to bring back: it flips this to true and zeroes hp and mp
     * before the regular gain.
     */
    public boolean isActive = true;
    public boolean hasActed;
    public short wait;
    public byte targetIndex = 0;
    public byte skillCount;
    public short posY;
    public boolean isMoving = false;
    public byte formationIndex;
    public boolean isSelected;
    public short lastHit = -1;
    public short lastTarget = -1;
    /**
     * setFrame writes frameX as a column and frameY as a row (0 or 1) when it falls back to its
     * default table.
     */
    public short frameX;
    public short frameY;
    public short cellX = -1;
    public short cellY;
    public int uid;
    public static byte defaultLevel;
    public static short heroCell;
    /**
     * Static, so the 500 starting balance is one value for all units and all subclasses, not kept
     * per unit.
     */
    public static int gold = 500;
    public static boolean hasTrap;
    public static byte terrainType;
    /**
     * setFrame reads this field, not facing, when it picks a default frame; only values 0 to 3
     * select one.
     */
    public byte direction;
    /**
     * Three coordinate pairs, one per row; the second value of each (140, 180, 220) is the same
     * set of heights used by the last ROUTES entry.
     */
    public static short[][] POSITIONS = {{34, 140}, {67, 180}, {34, 220}};
    /**
     * ROUTES[i] holds i + 1 coordinate pairs (one, two, then three points), so valid first indexes
     * are 0 to 2 and anything else throws ArrayIndexOutOfBoundsException.
     */
    public static short[][][] ROUTES = {{{59, 180}}, {{31, 160}, {31, 200}}, {{31, 140}, {59, 180}, {31, 220}}};
    public Skill[] skills = null;
    public static Skill sharedEffect;
    public int tick;
    public short healedHp;
    public short healedMp;
    /**
     * Package-private and written here only by rollCritical, which stores its latest result on the
     * unit it was called on.
     */
    boolean isCritical;
    /**
     * Written by rollEvade with its latest outcome, on the unit it was called on rather than on
     * either argument.
     */
    public boolean evadeSucceeded;
    public int turnsLeft;
    public short posX;
    public byte statusTurns;
    public byte targetSlot;
    public boolean isTargeted;
    public short attackPower;

    /**
     * The abstract methods below leave combat, drawing, state, stat and equipment behavior to each
     * concrete subclass; none of them is called from the concrete code in this class.
     */
    public abstract void attackUnit(BattleUnit target);

    public abstract void applyDamage(BattleUnit killer);

    public abstract void assist(BattleUnit ally);

    public abstract void setAction(short action, byte speed);

    public abstract void drawBody();

    public abstract void endTurn();

    public abstract void setState(byte newState);

    public abstract void updateAnimation();

    public abstract void resetStats();

    public abstract void drawDamage();

    public abstract void setDirection(byte dir);

    public abstract void clearBuffs();

    public abstract void equip(PackedRecord home, PackedRecord target, PackedRecord current, PackedRecord sprite);

    public abstract void levelUp();

    public abstract void resetState();

    public abstract void playDeathAnimation();

    // Uses the given frame, or picks a default one from typeCode and direction when either value is -1
    public void setFrame(short newFrameX, short newFrameY) {
        // Both values must differ from -1 to be used; if only one is -1 the other is dropped too
        // and both come from the default table.
        if (newFrameX != -1 && newFrameY != -1) {
            frameX = newFrameX;
            frameY = newFrameY;
        } else if (typeCode == 1) {
            switch (direction) {
                case 0:
                    frameX = 0;
                    frameY = 0;
                    break;
                case 1:
                    frameX = 1;
                    frameY = 0;
                    break;
                case 2:
                    frameX = 2;
                    frameY = 0;
                    break;
                case 3:
                    frameX = 1;
                    frameY = 1;
                    break;
            }
        } else {
            // Any other typeCode uses the same layout shifted three columns right: direction 1
            // gives (4, 0) and direction 3 gives (4, 1).
            switch (direction) {
                case 0:
                    frameX = 3;
                    frameY = 0;
                    break;
                case 1:
                    frameX = 4;
                    frameY = 0;
                    break;
                case 2:
                    frameX = 5;
                    frameY = 0;
                    break;
                case 3:
                    frameX = 4;
                    frameY = 1;
                    break;
            }
        }
    }

    /**
     * Stores and returns whether a roll from GameCanvas.randomInt(1, 100) lies between 1 and
     * attacker.critRate; the result is saved on this unit, not on attacker. With critRate 15,
     * rolls 1 to 15 are critical and 16 to 100 are normal; with critRate 100 every roll from 1 to
     * 100 is critical.
     */
    public boolean rollCritical(BattleUnit attacker) {
        int roll = GameCanvas.randomInt(1, 100);
        // The lower bound rejects any roll below 1, which is why a critRate of 0 or below can
        // never produce a critical.
        isCritical = roll >= 1 && roll <= attacker.critRate;
        return isCritical;
    }

    /**
     * Evasion succeeds when the roll beats a threshold that grows with the attacker's share of the
     * combined speed; the outcome is stored on this unit, not on defender.
     */
    public boolean rollEvade(BattleUnit attacker, BattleUnit defender) {
        // Shorts widen to int, so speed * 180 cannot overflow; the two speeds must not sum to zero
        // or the integer division throws ArithmeticException. Equal speeds 50 and 50 give 9000 /
        // 100 + 5 = 95, so only rolls 96 to 100 evade; attacker 30 against defender 60 gives 5400
        // / 90 + 5 = 65, so rolls above 65 evade. Once the attacker holds about 53% of the
        // combined speed the threshold reaches 100 and no roll evades.
        int threshold = (attacker.speed * 180) / (attacker.speed + defender.speed) + 5;
        int roll = GameCanvas.randomInt(1, 100);
        evadeSucceeded = roll > threshold;
        return evadeSucceeded;
    }

    /**
     * Restores a tenth of max hp and mp, rounded down, then clamps both at their maximums. With
     * maxHp 250 and hp 240 the sum is 265, clamped to 250; a maxHp below 10 restores nothing.
     */
    public void regenerate() {
        // Zeroing hp and mp first means a revived unit comes back with exactly maxHp / 10 and
        // maxMp / 10, whatever values it had left when it went inactive.
        if (!isActive) {
            isActive = true;
            hp = 0;
            mp = 0;
        }
        hp += maxHp / 10;
        mp += maxMp / 10;
        // The clamp runs after the add, so a unit already at full hp or mp stays at its maximum
        // instead of passing it.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Counts decimal digits by repeated division: 1234 needs four divisions and returns 4. Zero
     * and negative values skip the loop and the final check reports them as one digit, so the
     * result is always 1 to 10.
     */
    private int countDigits(int value) {
        int digits = 0;
        while (value > 0) {
            value /= 10;
            digits++;
        }
        if (digits == 0) {
            digits++;
        }
        return digits;
    }

    // Draws up to four cells of a three-cell strip, each at its own height for the given animation step
    public void drawCountIcons(int dx, int dy, Image icons, int index) {
        // Each animation step lasts two index values: index 0 and 1 give step 0, 14 and 15 give
        // step 7. Java division truncates toward zero, so -1 also gives step 0, while 16 or more,
        // or -2 or less, match no case and nothing is drawn.
        int iconIndex = index / 2;
        // One cell is a third of the strip's width. With a 30-pixel strip at dx 100 the cell width
        // is 10 and halfDx is 90, so the first cell lands at 90 + 15 = 105 and later cells at 95,
        // 85 and 75.
        int iconWidth = icons.getWidth() / 3;
        int halfDx = dx - iconWidth;
        // Steps 0 to 2 add one cell each, and from step 3 on all four are drawn, each new one a
        // cell width further left. The two rightmost use the strip's last third, the third uses
        // the middle third and the fourth the first third: offsets 20, 20, 10 and 0 in the
        // 30-pixel example.
        switch (iconIndex) {
            case 0:
                // At step 0 only one cell shows, at dy - 56; over steps 1 and 2 it rises to dy -
                // 62 and dy - 68 while each newly added cell starts lower.
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                break;
            case 1:
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 62, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - icons.getWidth() / 3) + icons.getWidth() / 2, dy - 50, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                break;
            case 2:
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 68, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - icons.getWidth() / 3) + icons.getWidth() / 2, dy - 60, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 2) + icons.getWidth() / 2, dy - 52, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() / 3, 0);
                break;
            case 3:
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - icons.getWidth() / 3) + icons.getWidth() / 2, dy - 66, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 2) + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 3) + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), 0, 0);
                break;
            case 4:
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 52, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - icons.getWidth() / 3) + icons.getWidth() / 2, dy - 60, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 2) + icons.getWidth() / 2, dy - 66, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 3) + icons.getWidth() / 2, dy - 66, icons.getWidth() / 3, icons.getHeight(), 0, 0);
                break;
            case 5:
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - icons.getWidth() / 3) + icons.getWidth() / 2, dy - 50, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 2) + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 3) + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), 0, 0);
                break;
            case 6:
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - icons.getWidth() / 3) + icons.getWidth() / 2, dy - 62, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 2) + icons.getWidth() / 2, dy - 50, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 3) + icons.getWidth() / 2, dy - 50, icons.getWidth() / 3, icons.getHeight(), 0, 0);
                break;
            case 7:
                // At step 7 every cell rests at dy - 56, the height step 0 started from, ending
                // the bounce.
                GameScreen.drawImageClipped(icons, halfDx + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - icons.getWidth() / 3) + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() * 2 / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 2) + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), icons.getWidth() / 3, 0);
                GameScreen.drawImageClipped(icons, (halfDx - (icons.getWidth() / 3) * 3) + icons.getWidth() / 2, dy - 56, icons.getWidth() / 3, icons.getHeight(), 0, 0);
                break;
        }
    }

    // Draws a number of up to four digits from a ten-cell digit strip; the animation step decides how many digits show and at what height
    public void drawNumber(int value, int dx, int dy, Image digits, int index) {
        // Uses the same two-index steps as drawCountIcons: step = index / 2, and a step outside 0
        // to 7 draws nothing.
        int digitIndex = index / 2;
        // The digit count picks one of four layouts; five or more digits match no case and nothing
        // is drawn. Each layout shifts every digit right by half a cell per extra digit (0, c/2,
        // c, 3c/2 for cell width c = width / 10), which keeps the group centred about half a cell
        // left of dx, give or take rounding.
        switch (countDigits(value)) {
            // A single digit is drawn from step 0 on and only its height changes: dy - 56, then
            // -62, -68, -56, -52, then -56 for the remaining steps. Zero draws the 0 cell, since
            // countDigits reports it as one digit.
            case 1:
                switch (digitIndex) {
                    case 0:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        // The source offset (value % 10) * width / 10 picks digit d as the d-th of
                        // ten cells; with a 100-pixel strip the digit 7 is cut from offset 70.
                        GameScreen.drawImageClipped(digits, dx - digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 1:
                        GameScreen.drawImageClipped(digits, dx - digits.getWidth() / 10, dy - 62, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 2:
                        GameScreen.drawImageClipped(digits, dx - digits.getWidth() / 10, dy - 68, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 4:
                        GameScreen.drawImageClipped(digits, dx - digits.getWidth() / 10, dy - 52, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        break;
                }
                break;
            // Multi-digit layouts reveal digits right to left, one per step: step 0 draws the
            // units, step 1 adds the tens, step 2 the hundreds and step 3 the thousands, so a
            // number shows in full after its digit count minus one steps.
            case 2:
                switch (digitIndex) {
                    case 0:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 1:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 62, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        // The tens digit sits one cell left of the units, uses (value / 10) % 10
                        // and enters low at dy - 50 before rising on later steps.
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 20, dy - 50, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 2:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 68, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 20, dy - 60, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 3:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 20, dy - 66, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 4:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 52, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 20, dy - 60, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 5:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 20, dy - 50, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 6:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 20, dy - 62, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 7:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 20, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 20, dy - 56, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                }
                break;
            case 3:
                switch (digitIndex) {
                    case 0:
                        // With a 100-pixel strip (c = 10) and value 305 the shift is 10, so the 5
                        // is drawn at dx from offset 50, the 0 at dx - 10 from offset 0 and the 3
                        // at dx - 20 from offset 30.
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 1:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 62, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 10, dy - 50, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 2:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 68, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 10, dy - 60, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        // The hundreds digit uses value / 100 with no modulus, which gives one
                        // digit because countDigits only sends values 100 to 999 to this branch.
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + digits.getWidth() / 10, dy - 52, digits.getWidth() / 10, digits.getHeight(), (value / 100) * digits.getWidth() / 10, 0);
                        break;
                    case 3:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 10, dy - 66, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value / 100) * digits.getWidth() / 10, 0);
                        break;
                    case 4:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 52, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 10, dy - 60, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + digits.getWidth() / 10, dy - 66, digits.getWidth() / 10, digits.getHeight(), (value / 100) * digits.getWidth() / 10, 0);
                        break;
                    case 5:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 10, dy - 50, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value / 100) * digits.getWidth() / 10, 0);
                        break;
                    case 6:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 10, dy - 62, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + digits.getWidth() / 10, dy - 50, digits.getWidth() / 10, digits.getHeight(), (value / 100) * digits.getWidth() / 10, 0);
                        break;
                    case 7:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        // At step 7 all three digits settle on dy - 56, so the number ends level,
                        // as every layout does.
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + digits.getWidth() / 10, dy - 56, digits.getWidth() / 10, digits.getHeight(), (value / 100) * digits.getWidth() / 10, 0);
                        break;
                }
                break;
            // Four digits use a 1.5-cell shift, 3 * width / 20; the hundreds now need % 10, and
            // value / 1000 alone gives the leading digit because this branch only sees 1000 to
            // 9999.
            case 4:
                switch (digitIndex) {
                    case 0:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 1:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 62, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + ((digits.getWidth() * 3) / 20), dy - 50, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 2:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 68, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + ((digits.getWidth() * 3) / 20), dy - 60, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + ((digits.getWidth() * 3) / 20), dy - 52, digits.getWidth() / 10, digits.getHeight(), ((value / 100) % 10) * digits.getWidth() / 10, 0);
                        break;
                    case 3:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + ((digits.getWidth() * 3) / 20), dy - 66, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), ((value / 100) % 10) * digits.getWidth() / 10, 0);
                        // The thousands digit is the last to appear, at step 3, four cells left of
                        // the shifted units position.
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 4) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value / 1000) * digits.getWidth() / 10, 0);
                        break;
                    case 4:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 52, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + ((digits.getWidth() * 3) / 20), dy - 60, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + ((digits.getWidth() * 3) / 20), dy - 66, digits.getWidth() / 10, digits.getHeight(), ((value / 100) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 4) + ((digits.getWidth() * 3) / 20), dy - 66, digits.getWidth() / 10, digits.getHeight(), (value / 1000) * digits.getWidth() / 10, 0);
                        break;
                    case 5:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + ((digits.getWidth() * 3) / 20), dy - 50, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), ((value / 100) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 4) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value / 1000) * digits.getWidth() / 10, 0);
                        break;
                    case 6:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + ((digits.getWidth() * 3) / 20), dy - 62, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + ((digits.getWidth() * 3) / 20), dy - 50, digits.getWidth() / 10, digits.getHeight(), ((value / 100) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 4) + ((digits.getWidth() * 3) / 20), dy - 50, digits.getWidth() / 10, digits.getHeight(), (value / 1000) * digits.getWidth() / 10, 0);
                        break;
                    case 7:
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 2) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), ((value / 10) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 3) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), ((value / 100) % 10) * digits.getWidth() / 10, 0);
                        GameScreen.drawImageClipped(digits, (dx - digits.getWidth() / 10 * 4) + ((digits.getWidth() * 3) / 20), dy - 56, digits.getWidth() / 10, digits.getHeight(), (value / 1000) * digits.getWidth() / 10, 0);
                        break;
                }
                break;
        }
    }
}
