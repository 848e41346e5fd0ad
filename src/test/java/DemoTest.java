import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/**
 * With the demo on, the play count goes down across starts and stops play when used up,
 * the time limit ends a race, the level limit holds, and the demo screens hand the address on.
 * The JAD is demo.jad with one play and a 2 s time limit.
 */
public class DemoTest {
    /**
     * Both the time-up and the upgrade confirmations hand on this address; More Games in demo.jad
     * hands on another.
     */
    static final String URL = "http://localhost/demo";

    /**
     * Element 1 of commandNames holds the question of the dialog on screen 31.
     */
    static String title() throws Exception { return ((String[]) GameDriver.get("commandNames"))[1]; }

    static void waitEnded() throws Exception {
        // Polls at most 100 times 20 ms, about 2 s, for the MIDlet to end.
        for (int i = 0; i < 100 && !GameDriver.ended(); i++) Thread.sleep(20);
        assertTrue("MIDlet ended", GameDriver.ended());
    }

    /** Play Demo: the info screen, then track, mode and kart (the first of each), up to screen 28. */
    static void playDemo() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(32, 2000);
        assertTrue(new String(((char[][]) GameDriver.get("textLayout"))[0]).startsWith("Demo version."));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(45, 2000);
        // At most 20 presses, so a screen stuck on 45 fails at the wait for 46 instead of looping.
        for (int i = 0; i < 20 && GameDriver.screen() == 45; i++) GameDriver.press(GameDriver.FIRE); // the intro, then track 1
        assertEquals("tracks beyond the level limit stay locked", 0, ((byte[]) GameDriver.get("levelStates"))[1]);
        GameDriver.waitFor(46, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(47, 2000);
        assertEquals("karts too", 0, ((byte[]) GameDriver.get("kartStates"))[1]);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test public void playsTimeLevelLimitAndAddress() throws Exception {
        // A new home directory, so the file record stores start empty and the play count starts
        // from the JAD limit.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        File jad = File.createTempFile("demo", ".jad");
        // One play, so the first race uses the demo up; 2000 ms, so the race ends well inside the
        // 15 s waits.
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("demo.jad").toPath()), "UTF-8")
                .replace("Play-Limit: 3", "Play-Limit: 1").replace("Time-Limit: 60000", "Time-Limit: 2000").getBytes("UTF-8"));
        GameDriver.start(jad.getPath(), "file");
        GameDriver.toMenu(true);
        assertArrayEquals(new String[] {"Play Demo", "Buy Full Game", "More Games", "Options", "Help", "About", "Exit"},
                (String[]) GameDriver.get("menuItems"));
        GameDriver.set(GameDriver.cls("GameScreen"), "totalScore", 700); // past the level limit of 2
        playDemo();
        // Reaching the race screen, 101, has counted the only play.
        GameDriver.waitFor(101, 15000);
        assertEquals(0, GameDriver.get("playsRemaining"));
        // The 2 s limit ends the race and opens dialog 31.
        GameDriver.waitFor(31, 5000);
        assertEquals("Demo time is up.", title());
        GameDriver.press(GameDriver.FIRE);
        waitEnded();
        assertEquals(Arrays.asList(URL), GameDriver.urls);

        // Same JAD and same user.home: the used-up count is read back from the file store.
        GameDriver.start(jad.getPath(), "file");
        GameDriver.toMenu(true);
        assertEquals(0, GameDriver.get("playsRemaining"));
        // At most 30 presses, so a missing dialog fails at the wait below.
        for (int i = 0; i < 30 && GameDriver.screen() != 31; i++) GameDriver.press(GameDriver.FIRE); // Play Demo, on to the kart
        GameDriver.waitFor(31, 2000);
        assertEquals("No demo plays left.", title());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(45, 2000); // the second time, straight to the tracks
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 2000);
        // From Play Demo, DOWN selects Buy Full Game.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(31, 2000);
        assertEquals("Upgrade now?", title());
        GameDriver.press(GameDriver.FIRE);
        waitEnded();
        // urls is never cleared by start, so the second address follows the first.
        assertEquals(Arrays.asList(URL, URL), GameDriver.urls);
    }
}
