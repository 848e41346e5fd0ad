/*
 * Starts the demo build once for the whole class and waits for screen 31, then each test sets the
 * game fields it needs, calls a private game method through GameDriver and checks the result. The
 * tests share that one running game, so each writes its own inputs rather than relying on state
 * left by another test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: the locale lookup, the demo play count and the upsell address. */
public class RulesTest {
    @BeforeClass public static void start() throws Exception {
        GameDriver.start("demo.jad");
        GameDriver.waitFor(31, 20000);
    }

    static int locale(String code) throws Exception {
        // setLocale stores its choice in languageIndex, so the returned index is read back from
        // the game after the call.
        GameDriver.call(GameDriver.game, "setLocale", new Class<?>[] {String.class}, code);
        return (Integer) GameDriver.get("languageIndex");
    }

    @Test public void aCodeWithNoPackFallsBackToEnglish() throws Exception {
        // Holding the midlet's lock keeps the locale call and its read-back together in one block.
        synchronized (GameDriver.midlet) {
            assertEquals(0, locale("fr"));
        }
    }

    static boolean play() throws Exception {
        return (Boolean) GameDriver.call(GameDriver.game, "checkPlayLimit", new Class<?>[0]);
    }

    @Test public void noPlaysLeftButNonePendingIsFree() throws Exception {
        synchronized (GameDriver.midlet) {
            // Zero plays left with no play pending must not count against the limit, so
            // checkPlayLimit is expected to return false.
            GameDriver.set(GameDriver.game, "playsRemaining", 0);
            GameDriver.set(GameDriver.game, "playPending", false);
            assertFalse("later races of the same start are free", play());
        }
    }

    @Test public void onWapType2TheUpsellItemShowsItsAddress() throws Exception {
        synchronized (GameDriver.midlet) {
            // The upsell text is chosen by the menuText value "2" before screen 35 is shown. The
            // resulting screen 36 and its first text line are checked after the lock is released.
            GameDriver.set(GameDriver.game, "menuText", "2");
            GameDriver.call(GameDriver.game, "showScreen", new Class<?>[] {int.class}, 35);
        }
        assertEquals(36, GameDriver.screen());
        String text = new String(((char[][]) GameDriver.get("textLayout"))[0]);
        assertTrue(text, text.startsWith("Visit http://localhost/upsell"));
    }
}
