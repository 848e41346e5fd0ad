import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play from the main menu; the track (45), mode (46) and kart (47) choices refuse locked
 * entries, show medals and stat bars, go back a step with the back key, and lead to the race.
 */
public class PlayMenusTest {

    static int selected() throws Exception {
        return RaceDriver.statInt("Game", "selectedIndex");
    }

    @Test
    public void playChoosesTrackModeAndKartThenRaces() throws Exception {
        RaceDriver.toMainMenu();
        GameDriver.press(RaceDriver.DOWN);
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(45, 3000);
        // The first Play explains the game; a key closes it.
        assertTrue(RaceDriver.statBool("Game", "introPopup"));
        // FIRE until the popup closes; it may take more than one press.
        while (RaceDriver.statBool("Game", "introPopup")) {
            GameDriver.press(RaceDriver.FIRE);
        }
        // A fresh game has only the first track, mode and kart: the others are refused.
        GameDriver.press(RaceDriver.DOWN);
        assertEquals("a locked track was selected", 0, selected());
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(46, 3000);
        GameDriver.press(RaceDriver.DOWN);
        assertEquals("a locked mode was selected", 0, selected());
        // frame() paints one extra frame of the mode screen as it stands now.
        int[] modes = GameDriver.frame();
        assertTrue("no medal box on the mode screen", RaceDriver.count(modes, 0xC0C0C0) > 0);
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(47, 3000);
        GameDriver.press(RaceDriver.DOWN);
        assertEquals("a locked kart was selected", 0, selected());
        Thread.sleep(300);
        // Painted 300 ms after the key press.
        int[] karts = GameDriver.frame();
        assertTrue("no stat bars on the kart screen", RaceDriver.count(karts, 16745737) > 30);
        assertTrue("no medal on the kart screen", RaceDriver.count(karts, 0xE0C040) > 0);

        // Back steps to the mode choice, the track choice and the main menu.
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(46, 3000);
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(45, 3000);
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 3000);

        // With points and medals won, the next track, its modes and the next kart open up.
        RaceDriver.setStat("GameScreen", "totalScore", Integer.valueOf(300));
        ((byte[]) RaceDriver.stat("GameScreen", "goldStars"))[1] = 5;
        GameDriver.press(RaceDriver.DOWN);
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(45, 3000);
        GameDriver.press(RaceDriver.DOWN);
        assertEquals(1, selected());
        // DOWN skips the locked third track and wraps to the first, 0.
        GameDriver.press(RaceDriver.DOWN);
        assertEquals("the third track is still locked", 0, selected());
        // Back to track 1, the one the stars were set on.
        GameDriver.press(RaceDriver.DOWN);
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(46, 3000);
        // tierMedals is read on the mode screen, after the stars were set.
        assertEquals("a first place gives the first medal", 1, ((byte[][]) RaceDriver.stat("Game", "tierMedals"))[1][0]);
        GameDriver.press(RaceDriver.DOWN);
        assertEquals("a won race opens the Points mode", 1, selected());
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(47, 3000);
        GameDriver.press(RaceDriver.DOWN);
        assertEquals("150 points open the second kart", 1, selected());
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(101, 15000);
        // The race runs with the chosen track 1, mode 1 and kart 1.
        assertEquals(1, RaceDriver.statInt("Game", "selectedLevel"));
        assertEquals(1, RaceDriver.statInt("GameScreen", "gameMode"));
        assertEquals(1, RaceDriver.statInt("Game", "selectedKart"));
        RaceDriver.waitForStart();
    }
}
