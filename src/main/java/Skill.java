import java.io.DataInputStream;

/**
 * A skill, read from /skill.bin: short count; short recordSize; then per skill id: byte mode (0 in place,
 * 1 runs up to the target), byte isMultiTarget, targetsAlly, targetsAllAllies, effectId, effectAltId;
 * short mpCost; byte screenEffect, iconIndex; short basePower.
 */
public class Skill {
    byte skillId;
    byte mode;
    boolean isMultiTarget;
    boolean targetsAlly;
    boolean targetsAllAllies;
    byte effectId;
    byte effectAltId;
    short mpCost;
    byte screenEffect;
    byte iconIndex;
    byte nameIndex;
    byte labelIndex;
    short basePower;
    /** what the last use did to its target: hit points lost, negative for a heal */
    int damage;

    public Skill(byte id) {
        skillId = id;
        nameIndex = id;
        labelIndex = id;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/skill.bin"));
        try {
            in.readShort();
            short recordSize = in.readShort();
            // Records are recordSize bytes each, so skill id starts at id * recordSize. The fields
            // read take 12 bytes; any more bytes in a record are ignored. The leading count is not
            // checked against id.
            in.skipBytes(id * recordSize);
            mode = in.readByte();
            isMultiTarget = in.readBoolean();
            targetsAlly = in.readBoolean();
            targetsAllAllies = in.readBoolean();
            effectId = in.readByte();
            effectAltId = in.readByte();
            mpCost = in.readShort();
            screenEffect = in.readByte();
            iconIndex = in.readByte();
            basePower = in.readShort();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** a heal restores basePower and twice the caster's agility; an attack adds the caster's attack against the target's defense */
    public void applyEffect(BattleUnit caster, BattleUnit target) {
        if (targetsAlly || targetsAllAllies) {
            // Only the agility part is scaled: basePower 30 and agility 10 heal 30 plus 18 to 22.
            damage = -(basePower + 2 * caster.agility * GameCanvas.randomInt(9, 11) / 10);
        } else {
            // The whole sum is scaled, against half the target's defense. With basePower 40, rank
            // 5, attack 20 and defense 20 that is 55, then 49 to 60.
            damage = (basePower + caster.rank + caster.attack - target.defense / 2) * GameCanvas.randomInt(9, 11) / 10;
        }
    }
}
