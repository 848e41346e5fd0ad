import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick Race from the main menu picks a random track (the leading tracks with a score and the
 * next one) and an unlocked kart, races them (mode 3)
 * and, once won, goes back to the main menu.
 */
public class QuickRaceTest {

    @Test
    public void quickRacePicksATrackAndKartAndRaces() throws Exception {
        RaceDriver.toMainMenu();
        // A score on the first track: the pick is the first or the second track; the second kart
        // (150 points) is open.
        RaceDriver.setStat("GameScreen", "totalScore", Integer.valueOf(200));
        ((byte[]) RaceDriver.stat("GameScreen", "goldStars"))[0] = 1;
        // Twice, as the pick is random: each pick must stay within the tracks and karts allowed.
        for (int i = 0; i < 2; i++) {
            GameDriver.press(RaceDriver.FIRE); // Quick Race, the first item
            GameDriver.waitFor(101, 15000);
            // Quick Race always races in mode 3.
            assertEquals(3, RaceDriver.statInt("GameScreen", "gameMode"));
            assertTrue("a track past the next one was picked", RaceDriver.statInt("Game", "selectedLevel") <= 1);
            assertTrue("a locked kart was picked", RaceDriver.statInt("Game", "selectedKart") <= 1);
            // Leave through the pause menu: Main Menu, confirmed.
            GameDriver.press(RaceDriver.SOFT_RIGHT);
            GameDriver.waitFor(30, 3000);
            // Four DOWNs from the first item, Resume, reach Main Menu, item 4.
            for (int k = 0; k < 4; k++) {
                GameDriver.press(RaceDriver.DOWN);
            }
            GameDriver.press(RaceDriver.FIRE);
            GameDriver.waitFor(31, 3000);
            GameDriver.press(RaceDriver.FIRE);
            GameDriver.waitFor(19, 5000);
        }

        // A whole quick race, full throttle: won, and back to the main menu.
        RaceDriver.setStat("GameScreen", "totalScore", Integer.valueOf(0));
        ((byte[]) RaceDriver.stat("GameScreen", "goldStars"))[0] = 0;
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(101, 15000);
        // Throttle held before the countdown ends, so the kart goes from the start.
        GameDriver.hold(RaceDriver.UP, true);
        RaceDriver.waitForStart();
        // raceState 3 ends the wait; up to 60 s for the whole race.
        RaceDriver.race("the quick race did not finish", 60000, () -> RaceDriver.raceState() == 3);
        GameDriver.hold(RaceDriver.UP, false);
        assertTrue("the quick race was lost", RaceDriver.statBool("GameScreen", "raceWon"));
        // A won quick race returns to the main menu by itself.
        GameDriver.waitFor(19, 8000);
        assertEquals("a quick race scores nothing", 0, RaceDriver.statInt("GameScreen", "totalScore"));
    }
}
