/*
 * Starts the full build and steps through to the main menu, checking each stage on the way. The
 * sound question appears at screen 31.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Start, splash and intro, the sound question, loading, title and the main menu, untouched. */
public class StartTest {
    @Test public void startsThroughTheSoundQuestionAndIntroToTheMainMenu() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.waitFor(4, 20000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(31, 10000);
        assertEquals("Enable sound?", ((String[]) GameDriver.get("commandNames"))[1]);
        // Answering with the right soft key turns sound off, which the soundOn check confirms
        // later.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 25000;
        // Polls every 5 ms for up to 25 seconds. Each screen is recorded only when it changes, and
        // 31 is skipped, so the list holds the intro screens in the order they were shown.
        while (GameDriver.screen() != 19 && System.currentTimeMillis() < end) {
            int s = GameDriver.screen();
            if (s != 31 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) seen.add(s);
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList(9, 10, 11, 12, 13, 14, 15), seen);
        GameDriver.waitFor(19, 1000);
        assertFalse((Boolean) GameDriver.get("soundOn"));
        assertArrayEquals(new String[] {"Quick Race", "Play", "Options", "Help", "About", "Exit"},
                (String[]) GameDriver.get("menuItems"));
    }
}
