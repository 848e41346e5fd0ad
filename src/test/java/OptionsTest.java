/*
 * Saves a score of 700, opens Options (24), switches sound off and on, then declines and confirms
 * the reset. It checks through Game.readRecord that records 0 and 1 are gone, that totalScore is
 * 0, and that track 2 is locked again. record(id) calls readRecord with the id and 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options switch the sound (the label shows it); reset progress, once confirmed, wipes the records and unlocks. */
public class OptionsTest {
    static Object record(int id) throws Exception {
        return GameDriver.call(GameDriver.game, "readRecord", new Class<?>[] {int.class, int.class}, id, 1);
    }

    static String firstItem() throws Exception { return ((String[]) GameDriver.get("menuItems"))[0]; }

    @Test public void soundTogglesAndResetWipesProgress() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.toMenu(true);
        Class<?> screen = GameDriver.cls("GameScreen");
        // Takes the same midlet monitor that GameDriver.frame holds around a paint.
        synchronized (GameDriver.midlet) {
            GameDriver.set(screen, "totalScore", 700); // as won races leave it
            GameDriver.call(screen, "saveProgress", new Class<?>[0]);
        }
        // Two DOWNs select the third item, Options.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(24, 2000);
        assertEquals("Sound On", firstItem());
        // FIRE on the first row flips soundOn and relabels the row.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Sound Off", firstItem());
        assertFalse((Boolean) GameDriver.get("soundOn"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Sound On", firstItem());
        assertTrue((Boolean) GameDriver.get("soundOn"));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(31, 2000);
        assertEquals("Erase all progress?", ((String[]) GameDriver.get("commandNames"))[1]);
        // SOFT_RIGHT declines, so record 1 still exists back on screen 24.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(24, 2000);
        assertNotNull(record(1));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(31, 2000);
        GameDriver.press(GameDriver.FIRE);
        // A confirmed reset shows screen 48; FIRE there returns to Options.
        GameDriver.waitFor(48, 2000);
        assertNull(record(0));
        assertNull(record(1));
        assertEquals(0, GameDriver.get(screen, "totalScore"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(24, 2000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 2000);
        // The menu kept Options (2) selected, so UP selects Play. With 700 points still saved,
        // track 2 would show as open.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(45, 2000);
        assertEquals("track 2 locked again", 0, ((byte[]) GameDriver.get("levelStates"))[1]);
    }
}
