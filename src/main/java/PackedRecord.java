/**
 * Decodes one fixed-size record from the static byte table data, which all instances share and
 * which must be set, along with recordSize, before loadRecord is called. loadRecord reads the
 * record that starts at index * recordSize: single bytes are copied directly, and two-byte fields
 * are put together big-endian by readShort.
 */
public class PackedRecord
{
    short index;
    byte kind;
    short baseIndex;
    byte flags, rank;
    short hp, mp, attack, defense, agility, luck, speed, critRate, spirit, level;
    byte element;
    short skillId;
    byte targetType;
    short power;
    byte range;
    short cost;
    byte animId, category;
    boolean isPhysical, isSpecial;
    byte colorIndex, valid;
    short exp;
    byte mode;

    static byte[] data = null;
    static short recordSize;

    public void loadRecord(short index) {
        // The record spans offsets 0 to 30, so recordSize must be at least 31 or neighbouring
        // records overlap. level, baseIndex and index all take the argument.
        level = index;
        this.baseIndex = index;
        this.index = index;
        kind = data[index * recordSize];
        flags = data[index * recordSize + 1];
        rank = data[index * recordSize + 2];
        hp = this.readShort(index * recordSize + 3);
        mp = this.readShort(index * recordSize + 5);
        attack = this.readShort(index * recordSize + 7);
        defense = this.readShort(index * recordSize + 9);
        agility = this.readShort(index * recordSize + 11);
        luck = this.readShort(index * recordSize + 13);
        speed = this.readShort(index * recordSize + 15);
        critRate = this.readShort(index * recordSize + 17);
        spirit = this.readShort(index * recordSize + 19);
        skillId = this.readShort(index * recordSize + 21);
        targetType = data[index * recordSize + 23];
        power = this.readShort(index * recordSize + 24);
        range = data[index * recordSize + 26];
        cost = this.readShort(index * recordSize + 27);
        animId = data[index * recordSize + 29];
        category = data[index * recordSize + 30];
        valid = 1;
        // Categories 7 to 9 count as physical and category 10 as special; valid is set to 1 on
        // every load.
        isPhysical = category >= 7 && category <= 9;
        isSpecial = category == 10;
    }

    /**
     * The high byte comes first, and both bytes are masked with 0xFF so negative bytes don't
     * sign-extend. For example, 0x01 and 0xF4 give 256 | 244 = 500.
     */
    private short readShort(int i) {
        return (short)((short)(((short)data[i]) & 0xFF) << 8 | (short)((short)data[i + 1] & 0xFF));
    }
}
