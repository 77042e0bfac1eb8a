/** A skill record. */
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
    int damage;

    public Skill(byte id) {
        skillId = id;
        nameIndex = id;
        labelIndex = id;
    }

    public void applyEffect(BattleUnit caster, BattleUnit target) {
    }
}
