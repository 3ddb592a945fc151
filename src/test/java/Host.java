import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/** Headless MicroEmulator for tests: the device/240x320.xml device, memory RMS, no window. */
public final class Host {
    /**
     * These must match the screen of device/240x320.xml, since paint and rgb make and read images
     * of this size.
     */
    public static final int W = 240, H = 320;
    private static Common common;
    private static final DisplayComponent display = new NoUiDisplayComponent();

    /** Sets the device up once per JVM; every other method calls it. */
    public static synchronized void init() {
        // Later calls return here, so the device, the display and the placeholder MIDlet are
        // shared by every test in the JVM.
        if (common != null) return;
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            // No URL is ever opened, because platformRequest always answers false.
            public boolean platformRequest(String url) { return false; }
        };
        try {
            // The device XML resolves against the basedir property, or against the working
            // directory when the property is unset.
            URL root = new File(System.getProperty("basedir", ".")).getAbsoluteFile().toURI().toURL();
            ClassLoader loader = new URLClassLoader(new URL[] {root}, Host.class.getClassLoader());
            Common c = new Common(ctx);
            // Record stores live only in memory and vanish with the JVM or on clearRms.
            c.setRecordStoreManager(new MemoryRecordStoreManager());
            c.setDevice(DeviceImpl.create(ctx, loader, "device/240x320.xml", J2SEDevice.class));
            // common is set only once the device exists, so a failing setDevice leaves init to try
            // again on the next call.
            common = c;
            // Image.createImage("/a.png") reads through the current MIDlet's class: give it one.
            MIDletBridge.setCurrentMIDlet(new MIDlet() {
                protected void startApp() {} protected void pauseApp() {} protected void destroyApp(boolean u) {} });
            MIDletBridge.setThreadMIDletContext(null); // the next MIDlet made here gets its own context
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up the MicroEmulator device", e);
        }
    }

    /** Forgets every record store. */
    public static void clearRms() {
        init();
        // A fresh manager has no stores, so every save made so far is gone.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Starts m as the emulator does: m becomes the current MIDlet, then startApp(). */
    public static void start(MIDlet m) throws Exception {
        init();
        MIDletBridge.getMIDletAccess(m).startApp();
    }

    /** Calls c.paint on a new W x H image and returns the image. */
    public static Image paint(Canvas c) throws Exception {
        init();
        Image img = Image.createImage(W, H);
        // paint is protected in Canvas, so it is reached by reflection.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(c, img.getGraphics());
        return img;
    }

    /** Lets m's Display handle what is queued (setCurrent, repaints), then returns the frame it shows. */
    public static Image screen(MIDlet m) throws InterruptedException {
        init();
        for (int i = 0; i < 3; i++) { // setCurrent and each paint may queue one more event
            CountDownLatch done = new CountDownLatch(1);
            // callSerially runs after the events already queued, so the latch opens only once
            // those events are handled.
            Display.getDisplay(m).callSerially(done::countDown);
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("display is stuck");
        }
        return (Image) display.getDisplayImage();
    }

    /** The pixel at x,y as 0xRRGGBB. */
    public static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return p[0] & 0xFFFFFF;
    }

    // --- The game as a player drives it: MicroEmulator key codes, 70 ms ticks ---
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameWorld world;

    /** A new game canvas on the title, as CMIDlet makes it, with a fresh RMS and menu stack. */
    public static GameWorld boot() throws Exception {
        init();
        clearRms();
        // The menu state is static and outlives a game, so each boot empties the screen stack and
        // puts both cursors on their first entry.
        field("stackTop").setInt(null, -1);
        ((byte[]) field("titleCursor").get(null))[0] = 0;
        ((byte[]) field("gameMenuCursor").get(null))[0] = 0;
        GameMenu.exitPending = GameMenu.quitPending = GameMenu.noSavePending = false;
        world = new GameWorld();
        ticks(14); // the title's intro frames
        return world;
    }

    /** n ticks, each painted as the game's thread does. */
    public static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // The game logic runs first and the frame is painted after it, in the same order on
            // every tick.
            GameWorld.step();
            paint(world);
        }
    }

    /** A key pressed and released within one tick, then a tick with no key. */
    public static void tap(int key) throws Exception {
        world.keyPressed(key);
        world.keyReleased(key);
        ticks(2);
    }

    /**
     * Holds key for n ticks, releases it, then runs one tick with no key.
     */
    public static void hold(int key, int n) throws Exception {
        world.keyPressed(key);
        ticks(n);
        world.keyReleased(key);
        ticks(1);
    }

    /** The screen GameMenu shows, -1 in play. */
    public static int screen() throws Exception {
        return field("currentScreen").getInt(null);
    }

    /**
     * Opens a private static field of GameMenu, so callers pass null as the instance.
     */
    static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
