/*
 * Starts each test from a new game on stage 14 and drives the hero with held or tapped direction
 * keys, the confirm key -6 for talks and dialogs, and emulator frames for walking and scripts.
 * newGame, walk, readDialog, finishScript and toTheBackMountain are static because BattleTest
 * builds on them. Positions are checked as cells. Stage 14 is 20 columns wide and stage 15 is 16,
 * with 24-pixel tiles. The camera keeps the centre of the hero's tile at the centre of the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A new game on the field of stage 14, walking, NPC scripts and the map change. */
public class FieldTest {
    GameCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = newGame();
    }

    /** the game started, the sound question answered, New Game chosen: the field of stage 14 */
    static GameCanvas newGame() throws Exception {
        // -7 answers the sound question, confirm picks New Game, and one more frame runs the
        // field's first update.
        GameCanvas canvas = Emulator.start();
        TitleScreenTest.toMainMenu(-7);
        Emulator.press(-6);
        Emulator.until(0, 0);
        Emulator.frame();
        return canvas;
    }

    static Hero hero() {
        return (Hero) GameScreen.heroes[0];
    }

    /** holds a direction key for the given number of tiles */
    static void walk(int key, int tiles) {
        // Allows four frames per tile while the key is held and four more after release so the
        // last step finishes. A step not finished in time shows up as a wrong cell.
        Emulator.canvas.keyPressed(key);
        Emulator.frames(4 * tiles);
        Emulator.canvas.keyReleased(key);
        Emulator.frames(4);
    }

    static int column() {
        return hero().cellIndex % GameScreen2.gameData2.map.columns;
    }

    static int row() {
        return hero().cellIndex / GameScreen2.gameData2.map.columns;
    }

    /** reads every page of the dialog shown */
    static void readDialog() {
        // At most 10 pages, so an endless dialog fails later checks instead of hanging.
        for (int i = 0; i < 10 && GameScreen2.dialogLines != null; i++) {
            Emulator.press(-6);
        }
    }

    /** runs the script started to its end, reading its dialogs */
    static void finishScript() {
        // Up to 400 frames, reading each dialog as it appears; the script field turns null once
        // the script ends.
        for (int i = 0; i < 400 && Emulator.canvas.fieldScreen.script != null; i++) {
            readDialog();
            Emulator.frame();
        }
        readDialog();
        assertNull(Emulator.canvas.fieldScreen.script);
    }

    @Test
    public void newGameStartsOnStage14WithThePartyAndItems() {
        assertSame(canvas.fieldScreen, GameCanvas.game);
        assertEquals(14, GameScreen2.gameData2.stageId);
        assertEquals(GameScreen2.gameData2.map.startCell, hero().cellIndex);
        assertEquals(1, GameScreen.heroCount);
        assertTrue(GameScreen.heroes[0].isMoving);
        assertFalse(GameScreen.heroes[1].isMoving);
        assertEquals(5, GameScreen.inventory.size());
        assertEquals(3, GameScreen2.gameData2.map.actors.length - 2);
        // Three NPCs, since the last two actor slots belong to followers.
        assertFalse("NPC 2 starts hidden", GameScreen2.gameData2.map.actors[1].isActive);
    }

    @Test
    public void walkingMovesTheHeroAndTheCameraFollows() {
        int x = hero().x;
        int camera = Hero.cameraX;
        walk(-4, 3);
        // The hero starts at column 9, row 8. Three tiles right give column 12 and 72 more pixels
        // of x, and the camera moves by the same 72.
        assertEquals(12, column());
        assertEquals(x + 72, hero().x);
        assertEquals(camera + 72, Hero.cameraX);
        assertEquals(BattleUnit.heroCell, hero().cellIndex);
        assertEquals("facing right", 1, hero().direction);
        // A single tap of down moves one full tile, from row 8 to row 9.
        Emulator.press(-2);
        Emulator.frames(4);
        assertEquals("a tap walks one tile", 9, row());
    }

    @Test
    public void anActorFacingLeftIsDrawnOnItsOwnCell() {
        // Samples the colour at the centre of the hero's tile: screen position = map position + 12
        // - camera.
        int heroColour = Emulator.pixel(hero().x + 12 - Hero.cameraX, hero().y + 12 - Hero.cameraY);
        Emulator.press(-3);
        Emulator.frames(4);
        assertEquals("facing left", 3, hero().direction);
        Emulator.frame();
        int x = hero().x + 12 - Hero.cameraX;
        int y = hero().y + 12 - Hero.cameraY;
        assertEquals("the hero's cell shows the hero", heroColour, Emulator.pixel(x, y));
        // Turning left must still draw him on his own cell, not one tile to the left.
        assertTrue("the cell left of him shows the floor", heroColour != Emulator.pixel(x - 24, y));
    }

    @Test
    public void wallsAndNpcsStopTheHero() {
        // Two tiles up reach row 6, and the chief at row 5 stops the next step. Then four tiles
        // left give column 5, and the walk up stops at row 4, under the house wall.
        walk(-1, 2);
        assertEquals(6, row());
        walk(-1, 1);
        assertEquals("the chief stands above", 6, row());
        walk(-3, 4);
        walk(-1, 3);
        assertEquals(5, column());
        assertEquals("the house wall is at row 3", 4, row());
    }

    @Test
    public void talkingToTheChiefRunsHisScript() {
        walk(-1, 2);
        // Confirm, while facing the chief after two steps up, starts his script. Its first dialog
        // page has three lines, and two confirms close the dialog.
        Emulator.press(-6);
        assertNotNull(canvas.fieldScreen.script);
        Emulator.frames(3);
        assertEquals("the chief's dialog, first page", 3, GameScreen2.dialogLines[0].length);
        Emulator.press(-6);
        assertNotNull("second page", GameScreen2.dialogLines);
        Emulator.press(-6);
        assertNull(GameScreen2.dialogLines);
        Emulator.frames(3);
        GameData guard = GameScreen2.gameData2.map.actors[1];
        assertTrue("the guard is shown", guard.isActive);
        assertTrue(GameData.storyFlags[2]);
        Emulator.frames(30);
        assertTrue("the camera panned right", Hero.cameraX > 150);
        finishScript();
        // The guard ends on the cell the script stores in switchValues[2], column 15 of the
        // 20-column map.
        assertEquals("the guard walked two tiles left", guard.cellIndex, GameData.switchValues[2]);
        assertEquals(15, guard.cellIndex % 20);
        assertEquals(1, BattleUnit.defaultLevel);
        Emulator.frame();
        // Once the script is done, camera x = hero.x + 12 - 120 centres the hero's tile on the
        // 240-pixel screen.
        assertEquals("the camera is back on the hero", hero().x + 12 - 120, Hero.cameraX);
    }

    @Test
    public void aHeroJoinsWithItemsAndFollows() {
        // hp 1 lets the test see the join heal the leader to maxHp.
        GameScreen.heroes[0].hp = 1;
        walk(-3, 3);
        Emulator.press(-6);
        finishScript();
        assertEquals(2, GameScreen.heroCount);
        assertTrue(GameScreen.heroes[1].isMoving);
        assertEquals(2, GameScreen.partySize);
        assertEquals("healed", GameScreen.heroes[0].maxHp, GameScreen.heroes[0].hp);
        assertFalse("she leaves the map", GameScreen2.gameData2.map.actors[2].isActive);
        GameData follower = GameScreen2.gameData2.map.actors[GameScreen2.gameData2.map.actors.length - 2];
        assertNotNull(follower);
        int from = hero().cellIndex;
        walk(-4, 2);
        // After two steps right, the follower in the first follower slot stands on the cell
        // directly left of the hero.
        assertEquals("the follower walks one tile behind", hero().cellIndex - 1, follower.cellIndex);
        assertTrue(from != hero().cellIndex);
    }

    /** from the start, with the chief's talk taken as done, through the gate onto the back mountain */
    static void toTheBackMountain() {
        // defaultLevel 1, the value the chief's script sets, lets the gate at column 18 pass. Ten
        // steps right from column 9 then take the hero past it to the exit.
        BattleUnit.defaultLevel = 1;
        walk(-4, 10);
        Emulator.until(0, 0);
        Emulator.frame();
    }

    /** from the back mountain's entrance, talks to 公孙素 on cell (8,3) */
    static void talkToGongsunSu() {
        // A count of 127 pushes the next encounter far off, where 1 means the next step, so the
        // walk meets no monsters. Seven tiles right from column 1 give column 8. The second step
        // up is blocked by her at row 3, which leaves the hero at row 4 facing her.
        GameScreen2.encounterSteps = 127;
        walk(-4, 7);
        walk(-1, 2);
        Emulator.press(-6);
        finishScript();
    }

    @Test
    public void gongsunSuJoinsOnlyAfterFuJunhong() {
        toTheBackMountain();
        talkToGongsunSu();
        // The first talk adds nobody. The test then goes to the other map, recruits hero 1 there,
        // comes back and talks again, and this time she joins as hero 2.
        assertEquals("the party is as it was", 1, GameScreen.heroCount);
        assertFalse(GameScreen.heroes[1].isMoving);
        walk(-3, 7);
        walk(-2, 1);
        walk(-3, 1);
        Emulator.until(0, 0);
        Emulator.frame();
        walk(-3, 12);
        Emulator.press(-6);
        finishScript();
        assertTrue("傅君虹 joined", GameScreen.heroes[1].isMoving);
        walk(-4, 13);
        Emulator.until(0, 0);
        Emulator.frame();
        talkToGongsunSu();
        assertEquals(3, GameScreen.heroCount);
        assertTrue("公孙素 joined as hero 2", GameScreen.heroes[2].isMoving);
        assertEquals(33, GameScreen2.gameData2.map.actors[GameScreen2.gameData2.map.actors.length - 1].spriteId);
    }

    @Test
    public void theGateTurnsTheHeroBackUntilTheChiefIsSeen() {
        // Without the chief's talk, nine steps right end on column 18. A dialog opens there, and
        // the script walks the hero back to column 17.
        walk(-4, 9);
        assertEquals(18, column());
        assertNotNull(GameScreen2.dialogLines);
        finishScript();
        assertEquals(14, GameScreen2.gameData2.stageId);
        assertEquals(17, column());
    }

    @Test
    public void theExitLeadsToTheBackMountainAndBack() {
        toTheBackMountain();
        assertEquals(15, GameScreen2.gameData2.stageId);
        // Stage 15 is entered at column 1, row 5. One step left leads back to stage 14 at column
        // 18, row 8.
        assertEquals(16 * 5 + 1, hero().cellIndex);
        walk(-3, 1);
        Emulator.until(0, 0);
        Emulator.frame();
        assertEquals(14, GameScreen2.gameData2.stageId);
        assertEquals(20 * 8 + 18, hero().cellIndex);
    }

    @Test
    public void aSecondTalkRerunsTheScriptForTheNewStoryProgress() {
        walk(-1, 2);
        Emulator.press(-6);
        finishScript();
        // The second talk's script shows a different first line, and defaultLevel stays 1.
        Emulator.press(-6);
        Emulator.frames(2);
        assertEquals("后山的药材就拜托你了。", GameScreen2.dialogLines[0][0]);
        finishScript();
        assertEquals(1, BattleUnit.defaultLevel);
    }
}
