/*
 * Plays a field encounter through to a battle and its outcomes: victory with rewards, fleeing, and
 * defeat. onTheBackMountain and meetMonsters are static so that BattleRulesTest can reach the same
 * command prompt. fightToTheEnd and nextTurnOf answer each prompt on page 2 with two confirms and
 * otherwise run frames. Play mode 2 is the battle and page 2 the hero's command prompt. Every loop
 * is bounded, so a stuck battle fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** An encounter on the back mountain, the battle and its three ends. */
public class BattleTest {
    GameCanvas canvas;
    Hero hero;

    @Before
    public void start() throws Exception {
        canvas = onTheBackMountain();
        hero = (Hero) GameScreen.heroes[0];
    }

    /** a new game taken to the back mountain, where the next step meets monsters */
    static GameCanvas onTheBackMountain() throws Exception {
        GameCanvas canvas = FieldTest.newGame();
        FieldTest.toTheBackMountain();
        // Stage 15 is the back mountain, reached through stage 14's exit.
        assertEquals(15, GameScreen2.gameData2.stageId);
        return canvas;
    }

    /** one step right meets the monsters; the battle waits for the hero's command */
    static void meetMonsters() {
        // An encounter counter of 1 makes the very next step start the battle.
        GameScreen2.encounterSteps = 1;
        FieldTest.walk(-4, 1);
        Emulator.until(2, 2);
    }

    /** attacks the first monster standing until no monster is left */
    void fightToTheEnd() {
        // Stops on battle page 4 or page 14, which the other tests check as victory and defeat;
        // 2000 rounds bound a battle that never ends.
        for (int i = 0; i < 2000 && !(GameCanvas.game.playMode == 2 && (GameCanvas.game.pageId == 4 || GameCanvas.game.pageId == 14)); i++) {
            if (GameCanvas.game.pageId == 2) {
                Emulator.press(-6);
                Emulator.press(-6);
            } else {
                Emulator.frame();
            }
        }
    }

    @Test
    public void aStepOnTheMountainStartsABattle() {
        int cell = hero.cellIndex;
        meetMonsters();
        assertSame(canvas.battleScene, GameCanvas.game);
        assertTrue(BattleScene.enemies.length >= 1 && BattleScene.enemies.length <= 3);
        assertTrue(BattleScene.canEscape);
        // The battle records the cell the hero stepped onto, one right of where he stood, and the
        // field puts him back there afterwards.
        assertEquals(cell + 1, BattleUnit.heroCell);
    }

    @Test
    public void victoryGivesExpGoldLootAndALevelUpThenTheField() {
        hero.maxHp = hero.hp = 999;
        meetMonsters();
        hero.attack = 200;
        // The hero is one point short of the next level, so any experience reward levels him up.
        // The rewards are read before the fight because they are cleared after it, as the end of
        // the test checks.
        hero.experience = hero.nextLevelExp - 1;
        int gold = BattleUnit.gold;
        int items = GameScreen.inventory.size();
        short exp = Monster.expReward;
        short money = Monster.goldReward;
        fightToTheEnd();
        assertEquals(4, GameCanvas.game.pageId);
        Emulator.press(-6);
        assertEquals(gold + money, BattleUnit.gold);
        assertEquals("level up", 29, GameCanvas.game.pageId);
        assertEquals(2, hero.rank);
        // Leftover experience is (next - 1) + exp - next = exp - 1: the level-up subtracts the
        // need instead of resetting to zero.
        assertEquals(exp - 1, hero.experience);
        assertTrue(hero.experience < hero.nextLevelExp);
        Emulator.press(-6);
        assertEquals(17, GameCanvas.game.pageId);
        Emulator.press(-6);
        Emulator.until(0, 0);
        Emulator.frame();
        assertEquals(15, GameScreen2.gameData2.stageId);
        assertEquals(BattleUnit.heroCell, hero.cellIndex);
        assertTrue(GameScreen.inventory.size() >= items);
        assertEquals(0, Monster.expReward);
        assertNull(Monster.minions);
    }

    @Test
    public void fleeingReturnsToTheFieldWithoutRewards() {
        meetMonsters();
        // Three presses of -4 move to the command this test confirms as fleeing. It then expects
        // to reach the field (mode 0) with the monsters' rewards and minions cleared.
        hero.rank = 99;
        for (int i = 0; i < 3; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-6);
        Emulator.until(0, 0);
        assertEquals(0, Monster.goldReward);
        assertNull(Monster.minions);
    }

    @Test
    public void defeatEndsTheGameOnTheTitleWithTheSessionReset() {
        meetMonsters();
        hero.hp = 1;
        hero.speed = 0;
        // With 1 HP, speed 0 and escape forbidden, each prompt tries left then confirm, which
        // fails with page 26. The monsters keep attacking until defeat page 14.
        BattleScene.canEscape = false;
        for (int i = 0; i < 2000 && GameCanvas.game.pageId != 14; i++) {
            if (GameCanvas.game.pageId == 2) {
                Emulator.press(-3);
                Emulator.press(-6);
                assertEquals("escape failed", 26, GameCanvas.game.pageId);
                Emulator.press(-6);
            } else {
                Emulator.frame();
            }
        }
        assertEquals(14, GameCanvas.game.pageId);
        Emulator.press(-6);
        Emulator.until(1, 1);
        assertSame(canvas.titleScreen, GameCanvas.game);
        // Defeat resets the session: empty inventory, one hero, no party, 500 gold and
        // defaultLevel 0.
        assertEquals(0, GameScreen.inventory.size());
        assertEquals(1, GameScreen.heroCount);
        assertEquals(0, GameScreen.partySize);
        assertEquals(500, BattleUnit.gold);
        assertEquals(0, BattleUnit.defaultLevel);
    }

    /** waits for the hero's next command */
    static void nextTurnOf(BattleUnit unit) {
        // Each prompt that belongs to another unit is answered with an attack so the turn order
        // moves on; 50 rounds bound the wait.
        for (int i = 0; i < 50 && !(GameCanvas.game.pageId == 2 && BattleScene.currentUnit == unit); i++) {
            if (GameCanvas.game.pageId == 2) {
                Emulator.press(-6);
                Emulator.press(-6);
            }
            Emulator.until(2, 2);
        }
    }

    @Test
    public void aSkillSpendsMpAndHurtsAndAPotionHeals() {
        hero.maxHp = hero.hp = 999;
        meetMonsters();
        nextTurnOf(hero);
        Monster target = BattleScene.enemies[0];
        target.maxHp = target.hp = 999;
        int mp = hero.mp;
        // Right and two confirms reach page 5, the target choice for the first skill. Confirming
        // it plays the skill until page 3 comes up.
        Emulator.press(-4);
        Emulator.press(-6);
        Emulator.press(-6);
        assertEquals(5, GameCanvas.game.pageId);
        Emulator.press(-6);
        Emulator.until(2, 3);
        assertEquals(mp - hero.skills[0].mpCost, hero.mp);
        assertTrue(target.hp < 999);
        nextTurnOf(hero);
        hero.hp = 10;
        // The first inventory entry is the potion the new game starts with. Two rights and three
        // confirms use it on the leader, who is healed by exactly its hp value, and the test
        // expects its valid field to read 2 afterwards.
        PackedRecord potion = (PackedRecord) GameScreen.inventory.elementAt(0);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-6);
        Emulator.press(-6);
        Emulator.press(-6);
        assertEquals(10 + potion.hp, hero.hp);
        assertEquals(2, potion.valid);
    }
}
