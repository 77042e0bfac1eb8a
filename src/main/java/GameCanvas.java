import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the game loop on its own thread. The static game field holds the screen that
 * receives every paint, update and key event.
 */
public class GameCanvas extends Canvas implements Runnable {

    GameAppBase app;
    final boolean fullScreen = false;
    final boolean autoRepaint = true;
    boolean exitRequested = false;
    public static GameScreen game = null;
    Thread gameThread = null;
    private long startTime;
    private long elapsedTime;
    private long pausedAt = -1;
    private long lastFrame = 0;
    private int flags = 0;
    public int frameCount = 0;
    GameScreen2 fieldScreen = null;
    BattleScene battleScene = null;
    TitleScreen titleScreen = null;
    LoadingScreen loadingScreen = null;
    boolean paused = false;
    private static Random random = new Random();
    public boolean running;
    private boolean visible;

    protected GameCanvas(GameAppBase var_GameAppBase) {
        // Tables are loaded before any screen is created. The title screen then becomes the active
        // screen, and every switch and variable starts at -1.
        this.setFullScreenMode(true);
        this.app = var_GameAppBase;
        // load text tables and equipments

        this.loadEquipment();
        this.loadTextTables();

        this.titleScreen = new TitleScreen();
        this.loadingScreen = new LoadingScreen();
        this.fieldScreen = new GameScreen2();
        this.battleScene = new BattleScene();

        this.titleScreen.attachData(this);
        this.titleScreen.changePage((byte) -128, (byte) 8);
        game = this.titleScreen;
        running = true;
        for (int i = 0; i < GameData.switchValues.length; ++i) {
            GameData.switchValues[i] = -1;
        }
        for (int i = 0; i < GameData.varValues.length; ++i) {
            GameData.varValues[i] = -1;
        }
    }

    /**
     * Returns a value in min..max, both ends inclusive. Negative draws are flipped first, and
     * Integer.MIN_VALUE becomes 0 through the mask. With min 1 and max 6, r % 6 gives 0..5, plus
     * 1, so 1..6.
     */
    public static int randomInt(int min, int max) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r & Integer.MAX_VALUE;
        }
        return (r % (max + 1 - min)) + min;
    }

    /**
     * load equipment table
     */
    public void loadEquipment() {
        // The header is two signed shorts, the record count and then the record size, followed by
        // count * recordSize bytes: 50 records of 12 bytes read 600 bytes. A missing resource
        // makes readShort throw NullPointerException, which this catch does not handle.
        DataInputStream mf = new DataInputStream(this.getClass().getResourceAsStream("/equipment.bin"));
        try {
            short count = mf.readShort();
            PackedRecord.recordSize = mf.readShort();
            PackedRecord.data = new byte[count * PackedRecord.recordSize];
            mf.readFully(PackedRecord.data, 0, PackedRecord.data.length);
            mf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * load text tables
     */
    public void loadTextTables() {
        DataInputStream mf1 = new DataInputStream(this.getClass().getResourceAsStream("/equipment_n"));
        DataInputStream mf2 = new DataInputStream(this.getClass().getResourceAsStream("/equipment_d"));
        DataInputStream mf3 = new DataInputStream(this.getClass().getResourceAsStream("/skill_n"));
        DataInputStream mf4 = new DataInputStream(this.getClass().getResourceAsStream("/skill_d"));
        DataInputStream mf5 = new DataInputStream(this.getClass().getResourceAsStream("/general_n"));
        DataInputStream mf6 = new DataInputStream(this.getClass().getResourceAsStream("/monster_n"));
        // Each file starts with a signed short count followed by that many readUTF strings. All
        // six counts are read before any string. After an IOException, the tables past the failing
        // one keep their previous value.
        try {
            short count1 = mf1.readShort();
            short count2 = mf2.readShort();
            short count3 = mf3.readShort();
            short count4 = mf4.readShort();
            short count5 = mf5.readShort();
            short count6 = mf6.readShort();
            GameData2.itemNames = new String[count1];
            for (int i = 0; i < count1; ++i) {
                GameData2.itemNames[i] = mf1.readUTF();
            }
            GameData2.itemDescriptions = new String[count2];
            for (int i = 0; i < count2; ++i) {
                GameData2.itemDescriptions[i] = mf2.readUTF();
            }
            GameData2.skillNames = new String[count3];
            for (int i = 0; i < count3; ++i) {
                GameData2.skillNames[i] = mf3.readUTF();
            }
            GameData2.skillDescriptions = new String[count4];
            for (int i = 0; i < count4; ++i) {
                GameData2.skillDescriptions[i] = mf4.readUTF();
            }
            GameData2.heroNames = new String[count5];
            for (int i = 0; i < count5; ++i) {
                GameData2.heroNames[i] = mf5.readUTF();
            }
            GameData2.monsterNames = new String[count6];
            for (int i = 0; i < count6; ++i) {
                GameData2.monsterNames[i] = mf6.readUTF();
            }
            mf1.close();
            mf2.close();
            mf3.close();
            mf4.close();
            mf5.close();
            mf6.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mf1 = null;
            mf2 = null;
            mf3 = null;
            mf4 = null;
            mf5 = null;
            mf6 = null;
        }
    }

    /**
     * Called when this Canvas becomes the current Displayable of the display.
     * This indicates that the application's user interface is about to be
     * visible (but not necessarily exposed) on the display. The Canvas
     * implementation should restart any animations or other dynamic display
     * features that had been suspended in hideNotify, and the application
     * should start or resume any processing that was suspended in hideNotify.
     *
     * The default implementation of this method in Canvas does nothing.
     */
    protected void showNotify() {
        this.visible = true;
        this.elapsedTime = System.currentTimeMillis() - this.startTime;

        // Only one loop thread is started. A later showNotify while it runs only restores
        // visibility and music.
        if (this.gameThread == null) {
            this.startThread();
        }

        // hideNotify sets paused, so when the display returns the music waits until the select key
        // clears the pause.
        if (!this.paused && GameScreen.musicEnabled) {
            game.playSound(GameScreen.musicCategory, -1);
        }
    }

    /**
     * Called when this Canvas is no longer the current Displayable of the
     * display. This indicates that the application's user interface is no
     * longer visible (but not necessarily hidden) on the display. The Canvas
     * implementation should suspend any animations or other dynamic display
     * features, and the application should suspend any processing that is not
     * needed while the Canvas is not visible.
     *
     * The default implementation of this method in Canvas does nothing.
     */
    protected void hideNotify() {
        this.visible = false;
        game.stopAllSounds();
        // Pausing makes paint draw the prompt and keyPressed ignore every key but select.
        this.paused = true;
    }

    public void startThread() {
        this.elapsedTime = System.currentTimeMillis() - this.startTime;
        this.gameThread = new Thread(this);

        this.gameThread.start();
    }

    /**
     * Rebasing startTime keeps the elapsed time across the stop. Clearing gameThread makes run
     * leave its loop at its next check.
     */
    public void stopThread() {
        this.startTime = System.currentTimeMillis() - this.elapsedTime;
        this.gameThread = null;
    }

    /**
     * Repaints the canvas, advances the current screen by one frame and
     * shuts the application down once an exit has been requested.
     */
    public void tick() {
        if (game == null) {
            return;
        }
        // The frame is painted and flushed before update, so each paint shows the state left by
        // the previous update.
        this.repaint();
        this.serviceRepaints();

        game.update();
        if (this.exitRequested) {
            this.stopThread();
            this.app.notifyDestroyed();
        }
        // The counter goes from 10001 back to 0, so it stays in 0..10000 between ticks.
        this.frameCount++;
        if (this.frameCount > 10000) {
            this.frameCount = 0;
        }
    }

    protected void keyPressed(int n_KeyCode) {
        n_KeyCode = this.mapKey(n_KeyCode);
        // while paused only the select key resumes the game
        if (this.paused) {
            // Keys are mapped first, so 5 and * also resume.
            if (n_KeyCode == -6) {
                if (GameScreen.musicEnabled) {
                    game.playSound(GameScreen.musicCategory, -1);
                }
                this.paused = false;
            }
        } else {
            GameScreen.isPaused = true;
            game.handleKey(n_KeyCode);
        }
    }

    protected void keyReleased(int n_KeyCode) {
        // Releases are forwarded even while paused.
        n_KeyCode = this.mapKey(n_KeyCode);
        game.handleKeyRelease(n_KeyCode);
    }

    // maps number keys and soft keys onto the game's direction and action codes
    private int mapKey(int n_KeyCode) {
        switch (n_KeyCode) {
            case -7:
            case 35:
                return -7;
            case -6:
            case -5:
            case 42:
            case 53:
                return -6;
            case -4:
            case 54:
                return -4;
            case -3:
            case 52:
                return -3;
            case -2:
            case 56:
                return -2;
            case -1:
            case 50:
                return -1;
            case 51:
                return 51;
        }
        return n_KeyCode;
    }

    protected void paint(Graphics g) {
        // graphics is exposed statically only for the duration of this call.
        GameScreen.graphics = g;
        if (this.paused) {
            // The pause screen assumes a 240x320 display. The prompt is centred at x 120, and a
            // 16-pixel font puts its top at y 152.
            g.setClip(0, 0, 240, 320);
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawString(GameData2.promptLines[0], 120, (320 - GameData2.fontHeight) / 2, (Graphics.HCENTER | Graphics.TOP));
        } else {
            game.paint();
        }
        GameScreen.graphics = null;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        try {
            long sleepTime;
            // The loop ends once gameThread no longer refers to this thread. While hidden, no tick
            // runs and the loop does not sleep.
            while (thisThread == this.gameThread) {
                if (!this.visible) {
                    continue;
                }
                // increase the global tick count
                GameScreen.lastTickTime++;
                long packTime = System.currentTimeMillis();
                this.tick();
                packTime = (System.currentTimeMillis() - packTime);
                // Under 10240 free bytes, an extra 10 ms sleep is added.
                if (Runtime.getRuntime().freeMemory() < 10240L) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }

                // Frames aim at 40 ms. A 15 ms tick sleeps 25 ms, and a tick of 40 ms or longer
                // still sleeps 10 ms.
                if (packTime < 40L) {
                    sleepTime = 40L - packTime;
                    Thread.sleep(sleepTime);
                } else {
                    Thread.sleep(10L);
                }
            }
        } catch (InterruptedException ie) {
        }
    }

}
