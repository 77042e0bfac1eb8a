import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator's headless 240x320 device once per JVM (as org.microemu.app.Headless does, with the
 * system class loader and RMS in memory) and starts GameAppBase in it. The game thread is stopped: a test
 * presses keys through the canvas and runs frames itself, each frame painted into an off-screen image
 * (so a drawing error fails the test) and then advanced by the current screen's update().
 */
public final class Emulator {
    /** the links passed to MIDlet.platformRequest */
    static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Built once per JVM; later starts reuse the device and only restart the MIDlet.
     */
    private static Common common;
    private static MIDlet midlet;
    static GameCanvas canvas;
    private static Image offscreen;

    static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        /**
         * false tells the game it need not exit for the request; the link is only recorded for
         * tests to read.
         */
        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false;
        }
    }

    /** a fresh start of the game: a new MIDlet and canvas, an empty record store */
    static GameCanvas start() throws InterruptedException {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            List<String> args = new ArrayList<String>();
            Collections.addAll(args, "--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameAppBase");
            common = new Common(new Context());
            common.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // Every start begins with an empty record store, so saves never leak between tests.
        MIDletBridge.getRecordStoreManager().deleteStores();
        platformRequests.clear();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Fails at once if the MIDlet that started is not the game.
        if (!(midlet instanceof GameAppBase)) {
            throw new IllegalStateException("the game did not start: " + midlet);
        }
        sync();
        canvas = ((GameAppBase) midlet).canvas;
        Thread loop = canvas.gameThread;
        // gameThread is cleared before the join, so the game's own loop stops and only the test
        // runs frames; the join waits up to two seconds.
        canvas.gameThread = null;
        if (loop != null) {
            loop.join(2000);
        }
        // Drains events the stopped thread left queued before the field is reset and loaded.
        sync();
        offscreen = Image.createImage(240, 320);
        canvas.fieldScreen.reset();
        canvas.fieldScreen.load();
        return canvas;
    }

    /** waits until the emulator's event thread ran what was queued (showNotify, repaints) */
    static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after what is already queued, so the countdown marks that queue as
        // drained. After 5 seconds the wait gives up without failing.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** true once the game called notifyDestroyed() */
    static boolean destroyed() {
        // notifyDestroyed removes the current MIDlet, so it no longer matches the one started.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** one frame: paint, then the current screen's update */
    static void frame() {
        // Paint runs first so a drawing error fails the test before the update.
        canvas.paint(offscreen.getGraphics());
        // The game clock advances exactly one tick per frame, keeping timing deterministic.
        GameScreen.lastTickTime++;
        GameCanvas.game.update();
        canvas.frameCount++;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** a key pressed and released (raw key codes: -1..-7, digits, * and #), then a frame */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
    }

    /** runs frames until the screen shown is of that kind (playMode) and on that page */
    static void until(int playMode, int pageId) {
        // 500 frames at most; the error names the mode and page reached.
        for (int i = 0; i < 500; i++) {
            if (GameCanvas.game.playMode == playMode && GameCanvas.game.pageId == pageId) {
                return;
            }
            frame();
        }
        throw new AssertionError("never reached mode " + playMode + " page " + pageId + ", at mode "
                + GameCanvas.game.playMode + " page " + GameCanvas.game.pageId);
    }

    /** the colour of a pixel of the last frame */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        offscreen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
