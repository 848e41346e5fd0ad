/*
 * Runs two starts with file record stores in a fresh user.home. The first declines sound, sets
 * totalScore to 700, opens Play so the progress is saved, and exits through the dialog. The second
 * start checks that the score, the sound setting and the track locks come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

/** Progress and settings kept in the record stores come back on the next start of the MIDlet. */
public class PersistenceTest {
    @Test public void progressAndSoundComeBackOnTheNextStart() throws Exception {
        // A new temporary home keeps earlier runs' record stores out.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        GameDriver.start("game.jad", "file");
        // false answers the sound question with SOFT_RIGHT, sound off.
        GameDriver.toMenu(false);
        GameDriver.set(GameDriver.cls("GameScreen"), "totalScore", 700); // as won races leave it
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // the first play saves the progress
        GameDriver.waitFor(45, 2000);
        // Up to 20 FIRE presses close the intro popup.
        for (int i = 0; i < 20 && (Boolean) GameDriver.get("introPopup"); i++) GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 2000);
        // SOFT_RIGHT on the menu opens the exit dialog; FIRE confirms it.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(31, 2000);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 100 && !GameDriver.ended(); i++) Thread.sleep(20);
        assertTrue(GameDriver.ended());

        GameDriver.start("game.jad", "file");
        GameDriver.toMenu(true);
        assertEquals(700, GameDriver.get(GameDriver.cls("GameScreen"), "totalScore"));
        assertFalse("the saved sound setting wins", (Boolean) GameDriver.get("soundOn"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(45, 2000);
        byte[] tracks = (byte[]) GameDriver.get("levelStates");
        // With 700 points tracks 2 and 3 open, while track 4 stays locked.
        assertTrue(tracks[1] != 0 && tracks[2] != 0);
        assertEquals(0, tracks[3]);
    }
}
