package game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.WidgetGroup;

/**
 * Runs each test inside game.Midlet3D as MicroEmulator starts it (its own MIDlet class loader, a fresh
 * in-memory record store, the application properties of src/test/resources/speedheaven.jad), without
 * a window. A test method begins with {@code if (outside()) return;}: outside the MIDlet that boots the
 * MIDlet and runs the same method again inside it. The emulator's own repaints are dropped: every frame
 * is one render(66) call made by the test; the game loop thread still runs GameScreen.step(), which
 * loads between screens. A method {@code <test>AfterRestart}, if present, runs in a second MIDlet started
 * on the same record store.
 */
public abstract class Harness {
    /**
     * KEY0 is the character code of '0'. The others are the negative game and soft key codes the
     * canvas receives.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY0 = 48;
    /**
     * The MIDlet class loader has its own copy of these statics; run() points that copy at these
     * two lists so both runs share them.
     */
    static List<String> requestedUrls = new ArrayList<String>();
    /** What the MIDlet printed, as MicroEmulator's log passes it on. */
    static List<String> log = new ArrayList<String>();
    static GameScreen game;
    static GameCanvas canvas;
    private static Graphics g;

    protected final boolean outside() throws Throwable {
        // Only the copy of a test class loaded by MicroEmulator's MIDlet class loader runs the
        // test body.
        if (getClass().getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
            canvas = GameCanvas.getInstance();
            game = GameScreen.getInstance();
            // Offscreen target of the same 240 x 320 size as the resizable device given in run().
            g = Image.createImage(240, 320).getGraphics();
            return false;
        }
        // Frame 1 is the direct caller, so outside() must be called from the test method itself.
        String test = new Throwable().getStackTrace()[1].getMethodName();
        RecordStoreManager store = run(test, null);
        try {
            // Only methods declared in this test class count. They need not be public or carry
            // @Test, because run() calls them by reflection.
            getClass().getDeclaredMethod(test + "AfterRestart");
            run(test + "AfterRestart", store);
        } catch (NoSuchMethodException e) {
            // no second run
        }
        return true;
    }

    private RecordStoreManager run(String method, RecordStoreManager store) throws Throwable {
        log.clear();
        requestedUrls.clear();
        // Clears the previous run's appender so lines are not recorded twice.
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                String line = event.getMessage() + (event.getThrowable() == null ? "" : " " + event.getThrowable());
                // Emulator loading noise is dropped so tests can check what the MIDlet itself
                // printed, including the last line.
                if (!line.startsWith("Loading MIDlet class") && !line.startsWith("Resource not found")) {
                    log.add(line);
                    System.out.println(line);
                }
            }
        });
        Common emulator = new Common(new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent() {
                // Repaints are ignored; only frame() renders.
                public void repaintRequest(int x, int y, int w, int h) {
                }
            };
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            // Returning false tells the MIDlet it need not exit for the request; the URL is only
            // recorded.
            public boolean platformRequest(String url) { requestedUrls.add(url); return false; }
        });
        // The test classes directory; its sibling "classes" holds the game. Both go on the MIDlet
        // classpath so test classes load inside it too.
        String classes = Harness.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        List<String> args = new ArrayList<String>();
        String[] options = {"--rms", "memory", "--appclassloader", "relaxed", "--appclasspath", classes.replace("test-classes", "classes"), "--appclasspath", classes,
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "--propertiesjad", Harness.class.getResource("/speedheaven.jad").getPath(), "game.Midlet3D"};
        for (String o : options) args.add(o);
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The AfterRestart run reuses the first run's in-memory record store, so saved data
        // carries over.
        if (store != null) emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Without the MIDlet loader, the test copy would run outside again and boot yet another
        // emulator.
        if (!loader.getClass().getName().endsWith("MIDletClassLoader")) throw new IllegalStateException("MIDlet did not start");
        Class<?> screen = loader.loadClass("game.GameScreen");
        for (String name : new String[] {"log", "requestedUrls"}) {
            Field shared = loader.loadClass("game.Harness").getDeclaredField(name);
            shared.setAccessible(true);
            shared.set(null, Harness.class.getDeclaredField(name).get(null));
        }
        // A copy of the test class from the MIDlet loader, whose outside() returns false.
        Object instance = loader.loadClass(getClass().getName()).newInstance();
        try {
            // Waits at most 500 x 10 ms = 5 s for the canvas singleton before calling the test.
            for (int i = 0; i < 500 && loader.loadClass("game.GameCanvas").getMethod("getInstance").invoke(null) == null; i++) Thread.sleep(10);
            Method test = instance.getClass().getDeclaredMethod(method);
            test.setAccessible(true);
            test.invoke(instance);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so the test's own assertion failure is what gets reported.
            throw e.getCause();
        } finally {
            Object gameScreen = screen.getMethod("getInstance").invoke(null);
            // States 0 and 1 are left alone; state 1 is what the game shows once the exit box is
            // confirmed.
            if (((Byte) screen.getMethod("getState").invoke(gameScreen)).byteValue() > 1) {
                screen.getMethod("returnToMenu").invoke(gameScreen);
            }
            // the game loop ends and destroys the MIDlet: wait for it before another one starts
            Class<?> canvasClass = loader.loadClass("game.GameCanvas");
            Object canvas = canvasClass.getMethod("getInstance").invoke(null);
            if (canvas != null) {
                Field loop = canvasClass.getDeclaredField("thread");
                loop.setAccessible(true);
                ((Thread) loop.get(canvas)).join(2000);
            }
        }
        // Handed to the AfterRestart run, if any.
        return emulator.getRecordStoreManager();
    }

    /** One frame of 66 ms; while the game loop thread loads (states 10..12) it waits for it instead. */
    static void frame() throws InterruptedException {
        // Waits at most 1000 x 5 ms for loading to end, then renders anyway.
        for (int i = 0; i < 1000 && game.getState() >= 10; i++) Thread.sleep(5);
        game.render(66, g);
    }

    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) frame();
    }

    /** A tap: pressed and released between two frames, then two frames. */
    static void press(int key) throws InterruptedException {
        // Both events arrive before the next render, so the game sees a tap, not a held key.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
        frame();
    }

    static Engine scene() {
        return game.activeScene;
    }

    static boolean visible(String group) {
        return scene().getGroup(group).isVisible();
    }

    static WidgetGroup group(String name) {
        return scene().getGroup(name);
    }

    /** Goes through splash, caution, the sound prompt (music off), loading and the cover to the main menu. */
    static void toMainMenu() throws Exception {
        while (game.getState() != 5) frame();
        press(KEY0);
        while (game.getState() != 6) frame();
        press(SOFT_RIGHT);
        while (game.getState() != 9) frame();
        press(KEY0);
        frames(2);
    }
}
