/*
 * Drives Hero's combat methods directly on units built by unit(), and drives the battle menus
 * through the emulator for two refusals. The first four tests need no running screen: they set
 * stats, call attackUnit, rollEvade, assist or levelUp, and read the outcome from fields such as
 * turnCount, evadeSucceeded and hp. The last two reuse BattleTest's setup to reach a command
 * prompt, then check which page each key press leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules battles rest on: damage and hit/evade rolls, heals, MP, targets, level-up gains. */
public class BattleRulesTest {

    /**
     * Builds a hero of the given class index and rank with 500 HP. Every stat not passed in keeps
     * its default, which the level-up test relies on: agility 0 becomes 1.
     */
    static Hero unit(int index, int rank, int attack, int defense, int speed, int critRate) {
        Hero f = new Hero((byte) index);
        f.rank = (byte) rank;
        f.maxHp = f.hp = 500;
        f.attack = (short) attack;
        f.defense = (short) defense;
        f.speed = (short) speed;
        f.critRate = (short) critRate;
        return f;
    }

    @Test
    public void aBlowHitsForLevelAndAttackAgainstDefenseAndDoublesOnACriticalHit() {
        // Speed 1000 against speed 0 keeps the blows from being evaded. Each blow then lands
        // within 27..33, that is 30 give or take 3, for attack 20 against defense 6 at rank 1.
        Hero attacker = unit(0, 1, 20, 0, 1000, 0);
        Hero target = unit(1, 1, 0, 6, 0, 0);
        for (int i = 0; i < 20; i++) {
            attacker.attackUnit(target);
            assertTrue(target.turnCount >= 27 && target.turnCount <= 33);
        }
        attacker.critRate = 100;
        attacker.attackUnit(target);
        assertTrue(target.isCritical);
        assertTrue(target.turnCount >= 54 && target.turnCount <= 66);
        // Twenty blows near 30 plus the critical leave 500 - 600 - crit. The tolerance of 61
        // covers a spread of 3 on each of the 20 normal blows.
        assertEquals(500 - 20 * 30 - target.turnCount, target.hp, 20 * 3 + 1);
        attacker.critRate = 0;
        // With critRate 0 a fresh roll must fail, so the isCritical left set by the last hit does
        // not decide later rolls.
        assertFalse("a later roll is not held by the last hit", target.rollCritical(attacker));
    }

    @Test
    public void aSlowAttackerIsEvadedAndAWeakBlowStillHurts() {
        Hero attacker = unit(0, 1, 0, 0, 0, 0);
        Hero target = unit(1, 1, 0, 100, 50, 0);
        boolean evaded = false;
        boolean hurt = false;
        // Over 200 blows the test expects at least one evade with no damage. It also expects at
        // least one hit of exactly 5, the floor when attack 0 meets defense 100.
        for (int i = 0; i < 200; i++) {
            attacker.attackUnit(target);
            evaded |= target.evadeSucceeded && target.turnCount == 0;
            hurt |= !target.evadeSucceeded && target.turnCount == 5;
        }
        assertTrue(evaded);
        assertTrue("at least 5", hurt);
        // Rolls until an evade succeeds; after that a fast attacker must not be evaded, so the
        // roll does not keep the previous result.
        while (!target.rollEvade(attacker, target)) {
        }
        attacker.speed = 1000;
        assertFalse("a later roll is not held by the last evade", target.rollEvade(attacker, target));
    }

    @Test
    public void aHealingSkillStopsAtMaxHp() {
        Hero healer = unit(1, 1, 0, 0, 0, 0);
        healer.agility = 10;
        Hero target = unit(0, 1, 0, 0, 0, 0);
        target.hp = 490;
        // assist reads the skill from the static sharedEffect, where a negative damage is a heal.
        // Here it heals at least 48, which would take 490 past 500, but hp stops at maxHp.
        BattleUnit.sharedEffect = healer.skills[0];
        healer.assist(target);
        assertTrue(BattleUnit.sharedEffect.damage <= -(30 + 18));
        assertEquals(500, target.hp);
        // Cleared so the static does not leak into later tests.
        BattleUnit.sharedEffect = null;
    }

    @Test
    public void levelUpGainsOfEachClassAndASkillAtItsLevel() {
        Hero swordsman = unit(0, 2, 10, 10, 10, 10);
        swordsman.animFrame = 3;
        swordsman.skillCount = 1;
        // 150 experience against 100 needed: the level-up keeps the 50 left over and raises the
        // next need to 250.
        swordsman.experience = 150;
        swordsman.nextLevelExp = 100;
        swordsman.levelUp();
        assertEquals(3, swordsman.rank);
        assertEquals(515, swordsman.maxHp);
        assertEquals(12, swordsman.attack);
        assertEquals(1, swordsman.agility);
        assertEquals(10, swordsman.speed);
        assertEquals("learns skill 2 at level 3", 2, swordsman.skillCount);
        assertEquals(50, swordsman.experience);
        assertEquals(250, swordsman.nextLevelExp);
        // Class index 1 gains MP and luck on a level-up: from the default 0, maxMp rises to 18 and
        // luck to 2.
        Hero healer = unit(1, 1, 10, 10, 10, 10);
        healer.levelUp();
        assertEquals(18, healer.maxMp);
        assertEquals(2, healer.luck);
        Hero third = unit(2, 2, 10, 10, 10, 10);
        third.levelUp();
        assertEquals("odd level: +2", 12, third.defense);
    }

    @Test
    public void aSkillWithoutEnoughMpIsRefused() throws Exception {
        BattleTest.onTheBackMountain();
        Hero hero = (Hero) GameScreen.heroes[0];
        BattleTest.meetMonsters();
        // With no MP, right then confirm opens the skill list on page 12. Choosing the skill there
        // gives page 20 instead of acting.
        hero.mp = 0;
        Emulator.press(-4);
        Emulator.press(-6);
        assertEquals(12, GameCanvas.game.pageId);
        Emulator.press(-6);
        assertEquals(20, GameCanvas.game.pageId);
    }

    @Test
    public void aPotionOnAFullOrFallenHeroIsRefused() throws Exception {
        BattleTest.onTheBackMountain();
        Hero hero = (Hero) GameScreen.heroes[0];
        // A second hero joins the party so a potion can target a fallen member. The loop passes
        // turns until the leader's command prompt comes up.
        GameScreen.heroCount = 2;
        GameScreen.partySize = 2;
        GameScreen.heroes[1].isMoving = true;
        BattleTest.meetMonsters();
        for (int i = 0; i < 100 && BattleScene.currentUnit != hero; i++) {
            Emulator.press(-6);
            Emulator.press(-6);
            Emulator.until(2, 2);
        }
        // The ally falls and the leader is at full health, so both potion targets must be refused.
        // The fallen one gives page 25; up (-1) selects the leader, which gives page 22.
        GameScreen.heroes[1].isActive = false;
        hero.hp = hero.maxHp;
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-6);
        assertEquals(13, GameCanvas.game.pageId);
        Emulator.press(-6);
        assertEquals(7, GameCanvas.game.pageId);
        Emulator.press(-6);
        assertEquals("the fallen hero", 25, GameCanvas.game.pageId);
        Emulator.press(-6);
        assertEquals(7, GameCanvas.game.pageId);
        Emulator.press(-1);
        Emulator.press(-6);
        assertEquals("the hero at full health", 22, GameCanvas.game.pageId);
    }
}
