import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pause menu (30) of a race. Resume; help and options, each with back to the pause
 * menu; restart and quit, each after a confirmation (declining one returns to the pause menu).
 */
public class PauseMenuTest {

    /**
     * The race's back key opens the pause menu, 30.
     */
    static void pause() throws Exception {
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(30, 3000);
    }

    /** Picks the pause menu item at the index (Resume, Restart, Options, Help, Main Menu). */
    static void pick(int index) throws Exception {
        // index must lie within 0 to 4, or this loop never ends.
        while (RaceDriver.statInt("Game", "selectedIndex") != index) {
            GameDriver.press(RaceDriver.DOWN);
        }
        GameDriver.press(RaceDriver.FIRE);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        RaceDriver.toMainMenu();
        RaceDriver.play(0, 0, 0);
        // Throttle held before the countdown ends, so the kart moves from the start.
        GameDriver.hold(RaceDriver.UP, true);
        RaceDriver.waitForStart();
        Object player = RaceDriver.player();
        RaceDriver.until("not moving", 3000, () -> RaceDriver.getInt(player, "trackPos") == 1);
        GameDriver.hold(RaceDriver.UP, false);

        // Paused, the race stands still; Resume goes on with it.
        pause();
        // Two readings 500 ms apart while paused; any change means the race ran on.
        int at = RaceDriver.getInt(player, "trackPos");
        Thread.sleep(500);
        assertEquals("the race ran on while paused", at, RaceDriver.getInt(player, "trackPos"));
        pick(0);
        // Resume returns to the race screen, 101.
        GameDriver.waitFor(101, 3000);

        // Help and Options, and back to the pause menu from each.
        pause();
        // Help is item 3 and Options item 2; back from each returns to 30.
        pick(3);
        GameDriver.waitFor(26, 3000);
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(30, 3000);
        pick(2);
        GameDriver.waitFor(24, 3000);
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(30, 3000);

        // Restart: declined, then confirmed; the race starts over with its countdown.
        pick(1);
        GameDriver.waitFor(31, 3000);
        // Declining the restart returns to the pause menu.
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(30, 3000);
        pick(1);
        GameDriver.waitFor(31, 3000);
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(101, 15000);
        // A new race: raceState 1 and no progress.
        assertEquals(1, RaceDriver.raceState());
        assertEquals(0, RaceDriver.getInt(RaceDriver.player(), "progress"));

        // The back key resumes too; Main Menu, confirmed, quits the race.
        pause();
        // The back key on the pause menu resumes, as Resume does.
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(101, 3000);
        pause();
        pick(4);
        GameDriver.waitFor(31, 3000);
        GameDriver.press(RaceDriver.FIRE);
        // A confirmed quit leads to the main menu, 19.
        GameDriver.waitFor(19, 5000);
    }
}
