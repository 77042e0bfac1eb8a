/*
 * Plays the title screen from launch through emulated key presses: the sound question, the logo,
 * the press-a-key page and the main menu. Each test reaches the main menu through toMainMenu,
 * moves with choose, then checks the page id, the music flag, the platform requests made and
 * whether the app was destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title screen played from the start, and Continue's slot list. */
public class TitleScreenTest {
    /**
     * The link that More Games and the exit link page open; tests compare it with the first
     * platform request.
     */
    static final String PORTAL = "http://portal.example/gamecms/go/jpgd";
    GameCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Emulator.start();
    }

    /** sound question answered, logo, "press a key": the main menu on New Game */
    static void toMainMenu(int soundKey) {
        // The sound question ignores keys until its picture is up, hence the 30 frames before
        // answering; -6 turns music on, -7 leaves it off.
        Emulator.until(1, 0);
        Emulator.frames(30);
        Emulator.press(soundKey);
        Emulator.until(1, 7);
        Emulator.press(-6);
        assertEquals(1, GameCanvas.game.pageId);
    }

    /**
     * Entries count from New Game at 0 with -4 moving one entry: 1 Continue, 2 More Games, 3
     * Sound, 4 Help, 5 About, 6 Exit.
     */
    void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-6);
    }

    @Test
    public void startAnswersTheSoundQuestionAndReachesTheMainMenu() {
        Emulator.until(1, 0);
        // A key this early leaves the question on page 0.
        Emulator.press(-6);
        assertEquals("the question waits for its picture", 0, GameCanvas.game.pageId);
        Emulator.frames(30);
        Emulator.press(-6);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(20, GameCanvas.game.pageId);
        Emulator.until(3, 0);
        Emulator.until(1, 7);
        assertSame(canvas.titleScreen, GameCanvas.game);
        // Any key, here -1, leaves the press-a-key page for the main menu.
        Emulator.press(-1);
        assertEquals(1, GameCanvas.game.pageId);
    }

    @Test
    public void noSoundKeepsMusicOff() {
        toMainMenu(-7);
        assertFalse(GameScreen.musicEnabled);
    }

    @Test
    public void helpPageAndBack() {
        toMainMenu(-7);
        choose(4);
        assertEquals(2, GameCanvas.game.pageId);
        Emulator.frame();
        Emulator.press(-7);
        assertEquals(1, GameCanvas.game.pageId);
    }

    @Test
    public void aboutPageAndBack() {
        toMainMenu(-7);
        choose(5);
        assertEquals(4, GameCanvas.game.pageId);
        Emulator.frame();
        Emulator.press(-6);
        assertEquals(1, GameCanvas.game.pageId);
    }

    @Test
    public void soundSettingTurnsMusicOffAndOn() {
        toMainMenu(-6);
        choose(3);
        assertEquals(5, GameCanvas.game.pageId);
        // On the sound page, -4 and -6 turn music off; Sound is reopened with -6 and turned back
        // on with -6.
        Emulator.press(-4);
        Emulator.press(-6);
        assertFalse(GameScreen.musicEnabled);
        assertEquals(1, GameCanvas.game.pageId);
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue(GameScreen.musicEnabled);
    }

    @Test
    public void moreGamesOpensThePortal() {
        toMainMenu(-7);
        choose(2);
        assertEquals(PORTAL, Emulator.platformRequests.get(0));
        assertEquals(1, GameCanvas.game.pageId);
    }

    @Test
    public void exitThroughTheLinkPage() {
        toMainMenu(-7);
        choose(6);
        assertEquals(21, GameCanvas.game.pageId);
        // On the exit page (21) the left soft key returns to the menu with the cursor still on
        // Exit, so -6 reopens page 21 and -7 goes on to the link page (22).
        Emulator.press(-6);
        assertEquals("left soft key stays", 1, GameCanvas.game.pageId);
        Emulator.press(-6);
        Emulator.press(-7);
        assertEquals(22, GameCanvas.game.pageId);
        Emulator.press(-6);
        assertEquals(PORTAL, Emulator.platformRequests.get(0));
        // The app is destroyed on the next tick, not during the key press.
        canvas.tick();
        assertTrue(Emulator.destroyed());
    }

    @Test
    public void exitWithoutTheLink() {
        toMainMenu(-7);
        choose(6);
        // -7 on both pages exits with no link opened.
        Emulator.press(-7);
        Emulator.press(-7);
        canvas.tick();
        assertTrue(Emulator.destroyed());
        assertTrue(Emulator.platformRequests.isEmpty());
    }

    @Test
    public void continueShowsThreeEmptySlots() {
        toMainMenu(-7);
        choose(1);
        assertEquals(3, GameCanvas.game.pageId);
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, TitleScreen.recordSlotValid[i]);
        }
        // With three slots, three presses of -2 wrap the cursor back to 0.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-2);
        assertEquals("the cursor wraps", 0, canvas.fieldScreen.cursor);
        Emulator.press(-6);
        assertEquals("an empty slot does not load", 3, GameCanvas.game.pageId);
        Emulator.press(-7);
        assertEquals(1, GameCanvas.game.pageId);
    }

    @Test
    public void mainMenuWrapsBothWays() {
        toMainMenu(-7);
        Emulator.press(-3);
        Emulator.press(-6);
        assertEquals("left from New Game is Exit", 21, GameCanvas.game.pageId);
    }
}
