/** The hero: walks the map as the leader, fights as a party member. */
public class Hero extends GameData {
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

    /**
     * Each hero owns six skills with ids index*6 to index*6+5; hero 2 gets ids 12 to 17. Every
     * Skill reads its own record from /skill.bin as it is built.
     */
    public Hero(byte index) {
        heroId = index;
        skills = new Skill[6];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Skill((byte) (index * 6 + i));
        }
    }

    /** places the leader on a cell facing dir; its pixels follow once the map is loaded */
    public void setAction(short cell, byte dir) {
        heroCell = cell;
        cellIndex = cell;
        direction = dir;
    }

    public void endTurn() {
        // heroCell, which Stage.load uses to place the followers, takes the cell the hero stands
        // on after the turn.
        super.endTurn();
        heroCell = cellIndex;
    }

    /** wears the four items, adds their bonuses, and knows the skills of its rank */
    public void equip(PackedRecord weapon, PackedRecord armour, PackedRecord ring, PackedRecord boots) {
        this.weapon = weapon;
        armor = armour;
        this.ring = ring;
        this.boots = boots;
        // Bonuses are added to the current stats, never taken off, so each call stacks them again.
        // A null slot adds nothing.
        PackedRecord[] worn = {weapon, armour, ring, boots};
        for (int i = 0; i < worn.length; i++) {
            if (worn[i] != null) {
                maxHp += worn[i].hp;
                hp += worn[i].hp;
                maxMp += worn[i].mp;
                mp += worn[i].mp;
                attack += worn[i].attack;
                defense += worn[i].defense;
                agility += worn[i].agility;
                luck += worn[i].luck;
                speed += worn[i].speed;
                critRate += worn[i].critRate;
            }
        }
        // These five fields serve as the levels at which skills are learned; a level of 0 or less
        // is no skill. With levels {1, 5, 10, 0, 0} at rank 6, skillCount ends at 3.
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
        hasActed = false;
        setFrame((short) -1, (short) -1);
    }

    public void attackUnit(BattleUnit target) {
        targetIndex = 0;
        target.elementCode = 1;
        target.applyDamage(this);
    }

    public void assist(BattleUnit target) {
        targetIndex = 0;
        sharedEffect.applyEffect(this, target);
        target.elementCode = 2;
        target.applyDamage(this);
    }

    /** a blow (elementCode 1) or a skill (2); a negative skill damage heals, up to maxHp */
    public void applyDamage(BattleUnit attacker) {
        isCritical = false;
        evadeSucceeded = false;
        switch (elementCode) {
            case 1:
                // Base (15 + rank + attack - defense), scaled by randomInt(9, 11) / 10 in integer
                // steps. Rank 5, attack 20, defense 10 gives 30, then 27 to 33.
                turnCount = (15 + attacker.rank + attacker.attack - defense) * GameCanvas.randomInt(9, 11) / 10;
                // The floor of 5 applies before the critical roll, so a critical blow does at
                // least 10. Evasion is only rolled when the critical roll fails.
                if (turnCount < 5) {
                    turnCount = 5;
                }
                if (rollCritical(attacker)) {
                    turnCount *= 2;
                } else if (rollEvade(attacker, this)) {
                    turnCount = 0;
                }
                break;
            case 2:
                turnCount = sharedEffect.damage;
                // A heal (negative damage) is never doubled.
                if (turnCount > 0 && rollCritical(attacker)) {
                    turnCount *= 2;
                }
                break;
        }
        // A negative turnCount raises hp, clamped to maxHp below. hp gets no lower bound here.
        hp -= turnCount;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /** where the hero stands in the party's formation */
    private short[] home() {
        // Formation slots are taken from the end: with 3 members, formationIndex 0 reads
        // ROUTES[2][2].
        return ROUTES[GameScreen.partySize - 1][GameScreen.partySize - formationIndex - 1];
    }

    /** the body: at home, or running at the target (typeCode 8, by frameCounter) and acting there */
    public void drawBody() {
        Sprite body = BattleScene.spriteSets[heroId];
        // x is measured back from 240 by the home x and the 48-pixel body offset.
        int x = 240 - home()[0] - 48;
        int y = home()[1];
        // With no skill the body runs unless selected; with a skill it runs only for mode 1.
        boolean runs = sharedEffect == null ? !isSelected : sharedEffect.mode == 1;
        if (runs && (typeCode == 8 || typeCode == 11 || typeCode == 2 || typeCode == 3)) {
            short[] at = POSITIONS[sharedEffect != null && sharedEffect.isMultiTarget ? 1 : BattleScene.enemies[BattleScene.enemyIndex].slot2];
            int step = typeCode == 8 ? BattleScene.frameCounter : 4;
            // Moves step quarters of the way from home to the target. Typecode 8 steps with
            // frameCounter, so frameCounter 2 is halfway; the other codes use 4 and stand at the
            // target.
            x += (at[0] + 48 - x) * step / 4;
            y += (at[1] - y) * step / 4;
        }
        posY = (short) y;
        body.setAction(frameX);
        // A new action restarts its frame count at 0; uid then advances one frame per draw and
        // wraps at the action's frame count.
        if (lastHit != frameX) {
            lastHit = frameX;
            uid = 0;
        }
        body.setFrame(uid);
        GameScreen.drawSprite(body, x, y, -1, false);
        uid = (uid + 1) % body.frameCount();
    }

    /** the effect on the hero and the pop-up of what it lost or got back, timed by tick */
    public void drawDamage() {
        int x = 240 - home()[0] - 24;
        int y = home()[1];
        Sprite effect = null;
        if (typeCode == 15) {
            effect = BattleScene.effects[1];
        } else if (typeCode == 4 && BattleScene.currentUnit.typeCode == 2) {
            effect = BattleScene.effects[14];
        } else if (sharedEffect != null) {
            effect = BattleScene.effects[sharedEffect.effectId];
        }
        if (effect != null) {
            GameScreen.drawSprite(effect, x, y, BattleScene.currentUnit.targetIndex, false);
        }
        // For typeCode 15 the gain is shown negated: hp if any was healed, else mp. Negative
        // values use digit images 6 and 7, damage uses 4 and 5. A critical switches images from
        // tick 8 on.
        int shown = typeCode == 15 ? -(healedHp != 0 ? healedHp : healedMp) : turnCount;
        if (typeCode == 4 && evadeSucceeded) {
            drawCountIcons(x + 20, y, GameScreen.tabImages[3], tick);
        } else if (shown < 0) {
            drawNumber(-shown, x + 20, y, GameScreen.tabImages[isCritical && tick >= 8 ? 7 : 6], tick);
        } else {
            drawNumber(shown, x + 20, y, GameScreen.tabImages[isCritical && tick >= 8 ? 5 : 4], tick);
        }
        tick++;
    }

    /** one level up: the class's gains (as drawStatGains shows them), a skill at its learning level, the next goal */
    public void levelUp() {
        rank++;
        short[] gains;
        if (heroId == 0) {
            gains = new short[] {15, 8, 2, 2, 1, 1};
        } else if (heroId == 1) {
            gains = new short[] {10, 18, 1, 1, 2, 2};
        } else {
            // The third class gets 2 of each minor stat on odd ranks and 1 on even ranks.
            short odd = (short) (rank % 2 == 1 ? 2 : 1);
            gains = new short[] {12, 11, odd, odd, odd, odd};
        }
        maxHp += gains[0];
        hp += gains[0];
        maxMp += gains[1];
        mp += gains[1];
        attack += gains[2];
        defense += gains[3];
        agility += gains[4];
        luck += gains[5];
        // A skill is learned only when the new rank equals one of the five learning levels.
        if (rank == animFrame || rank == animTimer || rank == skillPower || rank == skillCost || rank == skillRange) {
            skillCount++;
        }
        // Surplus experience carries over and the goal grows by 50 times the new rank: a goal of
        // 100 reaching rank 3 becomes 250. Anything beyond is cut to one below the goal, so one
        // call never leaves a second level pending.
        experience -= nextLevelExp;
        nextLevelExp += 50 * rank;
        if (experience >= nextLevelExp) {
            experience = nextLevelExp - 1;
        }
    }

    /** back on the field after a battle */
    public void resetState() {
        targetIndex = 0;
        tick = 99;
        typeCode = 0;
        setFrame((short) -1, (short) -1);
    }
}
