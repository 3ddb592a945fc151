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
    public static final int W = 240, H = 320;
    private static Common common;
    private static final DisplayComponent display = new NoUiDisplayComponent();

    /** Sets the device up once per JVM; every other method calls it. */
    public static synchronized void init() {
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
            public boolean platformRequest(String url) { return false; }
        };
        try {
            URL root = new File(System.getProperty("basedir", ".")).getAbsoluteFile().toURI().toURL();
            ClassLoader loader = new URLClassLoader(new URL[] {root}, Host.class.getClassLoader());
            Common c = new Common(ctx);
            c.setRecordStoreManager(new MemoryRecordStoreManager());
            c.setDevice(DeviceImpl.create(ctx, loader, "device/240x320.xml", J2SEDevice.class));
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
            Display.getDisplay(m).callSerially(done::countDown);
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("display is stuck");
        }
        return (Image) display.getDisplayImage();
    }

    /** The pixel at x,y as 0xRRGGBB. */
    public static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }
}
