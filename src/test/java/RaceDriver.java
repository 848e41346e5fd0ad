import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Helpers of the race tests on top of GameDriver: the way to the main menu and into a race, the
 * race's state read from the game's own objects, and what a painted frame holds.
 */
final class RaceDriver {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Starts the game, answers the sound question and skips the intro to the main menu (19). */
    static void toMainMenu() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.toMenu(true);
    }

    /** Waits until the condition holds, or fails with the message after ms. */
    static void until(String what, long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * As until, while the player steers for the middle of the road, clear of the rivals, who hold
     * lanes to either side of it.
     */
    static void race(String what, long ms, Cond c) throws Exception {
        int[] held = {0};
        until(what, ms, () -> {
            int off = getInt(player(), "centerOffset");
            int key = off < -1024 ? RIGHT : off > 1024 ? LEFT : 0;
            if (key != held[0]) {
                if (held[0] != 0) GameDriver.hold(held[0], false);
                if (key != 0) GameDriver.hold(key, true);
                held[0] = key;
            }
            return c.ok();
        });
        if (held[0] != 0) GameDriver.hold(held[0], false);
    }

    static Object stat(String cls, String field) throws Exception {
        return GameDriver.get(GameDriver.cls(cls), field);
    }

    static int statInt(String cls, String field) throws Exception {
        return ((Number) stat(cls, field)).intValue();
    }

    static boolean statBool(String cls, String field) throws Exception {
        return ((Boolean) stat(cls, field)).booleanValue();
    }

    static void setStat(String cls, String field, Object value) throws Exception {
        GameDriver.set(GameDriver.cls(cls), field, value);
    }

    static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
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

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Object player() throws Exception {
        return stat("GameScreen", "player");
    }

    static int raceState() throws Exception {
        return statInt("GameScreen", "raceState");
    }

    /** The part slot i of a kart. */
    static Object part(Object kart, int i) throws Exception {
        return ((Object[]) get(kart, "parts"))[i];
    }

    /** From the main menu, Play with the track, mode and kart at the given list positions. */
    static void play(int track, int mode, int kart) throws Exception {
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.waitFor(45, 3000);
        while (statBool("Game", "introPopup")) {
            GameDriver.press(FIRE);
        }
        choose(track);
        GameDriver.waitFor(46, 3000);
        choose(mode);
        GameDriver.waitFor(47, 3000);
        choose(kart);
        GameDriver.waitFor(101, 15000);
    }

    static void choose(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            GameDriver.press(DOWN);
        }
        GameDriver.press(FIRE);
    }

    /** Waits out the countdown (race state 1) to the start (race state 0). */
    static void waitForStart() throws Exception {
        until("the countdown did not end", 10000, () -> raceState() == 0);
    }

    /** Pixels of the colour (0xRRGGBB) in a painted frame, within the rectangle. */
    static int count(int[] rgb, int colour, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((rgb[j * 240 + i] & 0xFFFFFF) == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    static int count(int[] rgb, int colour) {
        return count(rgb, colour, 0, 0, 240, 320);
    }
}
