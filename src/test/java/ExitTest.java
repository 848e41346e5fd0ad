/*
 * Starts the MIDlet twice, with game.jad and then demo.jad, each time goes from the main menu to
 * the confirmation dialog (screen 31) and confirms it, then checks the addresses collected by
 * GameDriver's platformRequest proxy. GameDriver.urls is static and start never clears it, so the
 * second check counts the first run's entries too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

/** Exit asks first; Yes ends the MIDlet, handing an address from the JAD to the platform. */
public class ExitTest {
    /**
     * Polls up to 100 times at 20 ms, about 2 s, before failing.
     */
    static void waitEnded() throws Exception {
        for (int i = 0; i < 100 && !GameDriver.ended(); i++) Thread.sleep(20);
        assertTrue("MIDlet ended", GameDriver.ended());
    }

    @Test public void yesEndsTheMidlet() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.toMenu(true);
        // UP from the first row wraps to the last item, Exit.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(31, 2000);
        assertEquals("Quit the game?", ((String[]) GameDriver.get("commandNames"))[1]);
        GameDriver.press(GameDriver.FIRE);
        waitEnded();
        // Staying empty here lets the demo check expect exactly one address.
        assertEquals(Collections.emptyList(), GameDriver.urls);

        GameDriver.start("demo.jad");
        GameDriver.toMenu(true);
        // Two DOWNs select the third demo item, More Games.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(31, 2000);
        assertEquals("Leave the game to open the web page?", ((String[]) GameDriver.get("commandNames"))[1]);
        GameDriver.press(GameDriver.FIRE);
        waitEnded();
        assertEquals(Arrays.asList("http://localhost/upsell"), GameDriver.urls);
    }
}
