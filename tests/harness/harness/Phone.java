/*
 * Runs a MIDlet inside MicroEmulator with no window and feeds it keys and commands the way the
 * phone's own event calls do. start builds the emulator's parameters, including a temporary JAD
 * file, in-memory record stores and the system class loader, and then calls restart. restart boots
 * the MIDlet on a daemon thread and polls until a new instance of the named class shows a screen.
 * start must run first, because restart uses the static emulator and class name it sets. The input
 * methods sleep after each event so the MIDlet's threads can react, waitFor polls a condition with
 * a 20 s limit, and the reflection helpers reach members that the MIDlet's classes do not expose.
 */
package harness;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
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

/** Boots a MIDlet in MicroEmulator without a window and drives it with keys and commands. */
public final class Phone {
    /**
     * Passed straight to keyPressed and keyReleased. Digit keys such as Canvas.KEY_NUM0 can be
     * passed the same way.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * Set by start and reused by every restart, which is why restart throws if start has not run.
     */
    private static Common emulator;
    private static String midletClassName;

    private Phone() {
    }

    /** Starts the MIDlet with the given JAD lines ("Key: value") as its application properties, on empty record stores. */
    public static MIDlet start(String midletClass, String... jad) throws Exception {
        MIDletAccess previous = MIDletBridge.getMIDletAccess();
        if (previous != null) {
            // Any error from destroying the previous MIDlet is ignored. The bridge is then
            // cleared, so restart finds no old MIDlet to compare against.
            try {
                previous.destroyApp(true);
            } catch (Throwable e) {
                // it had ended itself already
            }
            MIDletBridge.clear();
        }
        ArrayList<String> params = new ArrayList<String>();
        // Loading the MIDlet with the system class loader lets callers cast the returned MIDlet to
        // its own class and read its fields.
        params.add("--appclassloader");
        params.add("system");
        params.add("--rms");
        params.add("memory");
        // Each argument becomes one line of the JAD, so "Key: value" strings become application
        // properties. With no arguments the file is empty.
        File file = File.createTempFile("suite", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        for (String line : jad) {
            out.write(line + "\n");
        }
        out.close();
        params.add("--propertiesjad");
        params.add(file.getPath());
        params.add(midletClass);
        midletClassName = midletClass;
        emulator = new Common(headlessContext());
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return restart();
    }

    /** Starts the MIDlet again, as after switching the phone off and on; the record stores stay. */
    public static MIDlet restart() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // The MIDlet running before the boot, if any. The loop below waits for a different
        // instance.
        final MIDlet before = access == null ? null : access.midlet;
        Thread boot = new Thread(new Runnable() {
            public void run() {
                emulator.initMIDlet(true);
            }
        }, "boot");
        // initMIDlet runs on a daemon thread, so a boot that never returns does not keep the JVM
        // alive.
        boot.setDaemon(true);
        boot.start();
        long end = System.currentTimeMillis() + 20000;
        long started = System.currentTimeMillis();
        // The loop ends once the bridge holds a new MIDlet of the named class with a current
        // screen, and once the boot thread has ended or 3 s have passed. For example, a menu shown
        // after 0.5 s while initMIDlet is still running is accepted at about 3 s. A MIDlet that
        // shows no screen within 20 s fails.
        while ((access = MIDletBridge.getMIDletAccess()) == null || access.midlet == before
                || !access.midlet.getClass().getName().equals(midletClassName)
                || access.getDisplayAccess() == null || display().getCurrent() == null
                || boot.isAlive() && System.currentTimeMillis() < started + 3000) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show a screen");
            }
            Thread.sleep(20);
        }
        return MIDletBridge.getMIDletAccess().midlet;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then gives the game time to react. */
    public static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        // Holding the key for 60 ms and waiting 120 ms after release gives each press about 180
        // ms, which is time for the game threads to see it.
        Thread.sleep(60);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    public static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Chooses an entry of the current List, as the select key does. */
    public static void select(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // Fires List.SELECT_COMMAND the way the select key would, after marking the entry as
        // chosen.
        display().commandAction(List.SELECT_COMMAND, list);
        Thread.sleep(200);
    }

    /** Fires the command with this label on the current screen. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // Uses the first command with exactly this label, and waits 200 ms so any screen change
        // can take place.
        for (Object c : (Vector<?>) invoke(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                Thread.sleep(200);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first sleep, so one that already holds returns at
        // once. It is checked every 20 ms until the 20 s limit.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field of the object (or of the class, for a static one) through its class hierarchy. */
    public static Object get(Object target, String name) throws Exception {
        // Passing a Class reads a static field, because the reflective get is then given null.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    /** Calls a method without arguments that the object's class (or a superclass) declares, whatever its access. */
    public static Object invoke(Object target, String name) throws Exception {
        // Searches from the object's own class upward and calls the first no-argument method with
        // this name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    return m.invoke(target);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // For a Class target the search starts at that class itself, not at java.lang.Class.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static EmulatorContext headlessContext() {
        return new EmulatorContext() {
            // NoUiDisplayComponent draws nothing, which is why the MIDlet can run without a
            // window.
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the running MIDlet's class, so they load from its own class
                // path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Returning false turns down every platformRequest.
                return false;
            }
        };
    }
}
