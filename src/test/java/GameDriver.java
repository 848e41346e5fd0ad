import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Starts GameMIDletBlur in MicroEmulator without a window (240x320 device) and plays it the way a
 * player does: keys and touches go through the game's canvas; what the game shows and keeps is
 * read from its own classes, loaded by MicroEmulator's class loader.
 */
public final class GameDriver {
    /**
     * Key codes as passed to keyPressed; digit keys use their character code, for example 48 for
     * 0.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MIDlet midlet;
    static Class<?> game;
    static Object canvas;
    /** The addresses the MIDlet handed to the platform (MIDlet.platformRequest), in order. */
    public static final List<String> urls = new Vector<String>();

    /** Starts the MIDlet with the JAD (path from the project root) and waits for its canvas. */
    public static void start(String jad) throws Exception { start(jad, "memory"); }

    /** As start(jad); rms "file" keeps the record stores under user.home/.microemulator between starts. */
    public static void start(String jad, String rms) throws Exception {
        // --propertiesjad supplies the JAD attributes; target/classes must hold the built game.
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--rms", rms, "--appclasspath", "target/classes", "--propertiesjad", jad, "GameMIDletBlur"});
        // Up to 20 s; until then the current MIDlet is null or another MIDlet.
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("GameMIDletBlur")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
        // Loaded through the MIDlet's class loader, so the fields read are the running game's, not
        // those of another copy of the class.
        game = cls("Game");
        while ((canvas = get("canvas")) == null) Thread.sleep(50);
        // A proxy records each platformRequest address, then passes every call on to the real
        // host.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, m, a) -> {
                    if (m.getName().equals("platformRequest")) urls.add((String) a[0]);
                    try {
                        return m.invoke(host, a);
                    } catch (InvocationTargetException e) {
                        // Rethrows what the host threw, not the reflective wrapper.
                        throw e.getCause();
                    }
                }));
    }

    /** True once the MIDlet has ended (MicroEmulator runs its launcher instead). */
    public static boolean ended() { return MIDletBridge.getCurrentMIDlet() != midlet; }

    /**
     * From the start to the main menu: the first language (English) if screen 4 asks, the sound
     * answer, and fire through the splash, intro and title screens.
     */
    public static void toMenu(boolean sound) throws Exception {
        // 30 s in all for loading and the start-up screens.
        long end = System.currentTimeMillis() + 30000;
        int s;
        while ((s = screen()) != 19) {
            if (System.currentTimeMillis() > end) throw new AssertionError("main menu not reached, at " + s);
            // 4 is the language choice and the others are fired through; on 31, the sound
            // question, FIRE answers yes and SOFT_RIGHT no.
            if (s == 4 || s == 9 || s == 10 || s == 11 || s == 13 || s == 14 || s == 15) press(FIRE);
            else if (s == 31) press(sound ? FIRE : SOFT_RIGHT);
            else Thread.sleep(20);
        }
    }

    public static Class<?> cls(String name) throws Exception {
        // Initialises the class if needed; valid only once start has set midlet.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /**
     * Fields of Game.
     */
    public static Object get(String field) throws Exception { return get(game, field); }

    /**
     * Static fields only: get(null) throws for an instance field.
     */
    public static Object get(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Static fields only; a boxed value is unwrapped, so an Integer sets an int field.
     */
    public static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * types must match the declared parameters exactly; static methods only.
     */
    public static Object call(Class<?> c, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * The game's current screen number is Game.state.
     */
    public static int screen() throws Exception { return ((Integer) get("state")).intValue(); }

    /** Waits until the game shows the screen, or fails after the timeout. */
    public static void waitFor(int screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (screen() != screen) {
            // screen() is read again here, so the message may name a later screen than the one
            // checked.
            if (System.currentTimeMillis() > end) throw new AssertionError("screen " + screen + " not reached, at " + screen());
            Thread.sleep(20);
        }
    }

    /**
     * The pauses give the game's own thread time to act, since callers read its state as soon as
     * press returns.
     */
    public static void press(int key) throws Exception {
        invoke("keyPressed", key);
        Thread.sleep(150);
        invoke("keyReleased", key);
        Thread.sleep(150);
    }

    /**
     * No pause and no release: the key stays down until hold(key, false).
     */
    public static void hold(int key, boolean down) throws Exception { invoke(down ? "keyPressed" : "keyReleased", key); }

    public static void tap(int x, int y) throws Exception {
        invoke("pointerPressed", x, y);
        Thread.sleep(150);
        invoke("pointerReleased", x, y);
        Thread.sleep(150);
    }

    /**
     * Five drag events at 20% steps; from y 250 to 100 they land on 220, 190, 160, 130, 100.
     */
    public static void drag(int x, int y, int toX, int toY) throws Exception {
        invoke("pointerPressed", x, y);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(100);
            invoke("pointerDragged", x + (toX - x) * i / 5, y + (toY - y) * i / 5);
        }
        Thread.sleep(100);
        invoke("pointerReleased", toX, toY);
        Thread.sleep(150);
    }

    /**
     * Int parameters only; getMethod finds public methods, inherited ones included.
     */
    static void invoke(String name, int... a) throws Exception {
        Class<?>[] types = new Class<?>[a.length];
        Object[] args = new Object[a.length];
        for (int i = 0; i < a.length; i++) { types[i] = int.class; args[i] = Integer.valueOf(a[i]); }
        Method m = canvas.getClass().getMethod(name, types);
        // A throw inside the canvas method arrives wrapped in InvocationTargetException.
        m.invoke(canvas, args);
    }

    /** Paints one frame the way the canvas does and returns its pixels (0xRRGGBB). */
    public static int[] frame() throws Exception {
        // The size of the device screen chosen in start.
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        // The flags are set and the paint made under one lock on the MIDlet, the same object the
        // tests lock while changing game fields.
        synchronized (midlet) {
            set(game, "paintPending", Boolean.TRUE);
            // The race HUD is drawn by the first paint after each frame; this paint is an extra one.
            set(cls("GameScreen"), "hudDirty", Boolean.TRUE);
            set(cls("GameScreen"), "speedHudDirty", Boolean.TRUE);
            Method paint = canvas.getClass().getMethod("paint", Graphics.class);
            paint.invoke(canvas, g);
        }
        int[] rgb = new int[240 * 320];
        // Scan length 240: pixel (x, y) is rgb[y * 240 + x].
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
