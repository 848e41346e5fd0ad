import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ends of the Points (1) and Trial (2) modes, on one lap to keep the test short (the
 * Race mode and the quick race, mode 3, are played to their ends in RaceTest and QuickRaceTest);
 * a won Points race gives the nitro, the turbo as every race's first item.
 */
public class RaceModesTest {

    static void oneLapAtFullThrottle() throws Exception {
        RaceDriver.setStat("GameScreen", "lapLimit", Integer.valueOf(1));
        GameDriver.hold(RaceDriver.UP, true);
        RaceDriver.waitForStart();
    }

    @Test
    public void pointsAndTrialRacesEndTheirOwnWay() throws Exception {
        RaceDriver.toMainMenu();
        // The first track's Race won, so its Points mode is open.
        ((byte[]) RaceDriver.stat("GameScreen", "goldStars"))[0] = 5;

        // Points: in the top three but without the points (the damage taken) is a loss, which
        // offers the race again.
        RaceDriver.play(0, 1, 0);
        assertEquals(1, RaceDriver.statInt("GameScreen", "gameMode"));
        oneLapAtFullThrottle();
        RaceDriver.race("the Points race did not finish", 30000, () -> RaceDriver.raceState() == 3);
        GameDriver.hold(RaceDriver.UP, false);
        assertTrue("not in the top three", RaceDriver.getInt(RaceDriver.player(), "place") <= 3);
        assertFalse("won without the points", RaceDriver.statBool("GameScreen", "raceWon"));
        Thread.sleep(3500);
        GameDriver.press(RaceDriver.SOFT_LEFT); // the race again
        GameDriver.waitFor(101, 15000);
        assertEquals(1, RaceDriver.raceState());

        // With the level's target of points reached, the top three win and give the mode's medal.
        oneLapAtFullThrottle();
        RaceDriver.setStat("GameScreen", "damageTaken", Integer.valueOf(30));
        RaceDriver.race("the Points race did not finish", 30000, () -> RaceDriver.raceState() == 3);
        GameDriver.hold(RaceDriver.UP, false);
        assertTrue("lost with the points", RaceDriver.statBool("GameScreen", "raceWon"));
        assertTrue(((byte[]) RaceDriver.stat("GameScreen", "silverStars"))[0] > 0);
        RaceDriver.until("no results", 15000, () -> RaceDriver.statBool("GameScreen", "resultSaved"));
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(45, 3000);
        // The unlock notices (among them the nitro's) go one a key; the next key picks the track.
        RaceDriver.until("the unlocks were not dismissed", 15000, () -> {
            GameDriver.press(RaceDriver.FIRE);
            return GameDriver.screen() == 46;
        });

        // Trial: the boss's gauge shows once the hint has; a missile at the boss ahead empties it,
        // and the race ends won, with the trial's reward.
        RaceDriver.choose(2);
        GameDriver.waitFor(47, 3000);
        RaceDriver.choose(0);
        GameDriver.waitFor(101, 15000);
        assertEquals(2, RaceDriver.statInt("GameScreen", "gameMode"));
        oneLapAtFullThrottle();
        RaceDriver.race("no item handed out", 5000, () -> RaceDriver.statInt("GameScreen", "selectedItem") != -1);
        assertEquals("the first item is not the nitro (turbo)", 0, RaceDriver.statInt("GameScreen", "selectedItem"));
        RaceDriver.race("no trial gauge", 8000, () -> !RaceDriver.statBool("GameScreen", "hudHidden"));
        Object boss = RaceDriver.stat("GameScreen", "trialHud");
        RaceDriver.race("the hint stays", 8000, () -> !RaceDriver.statBool("Game", "textBoxVisible"));
        RaceDriver.set(boss, "health", Integer.valueOf(30));
        // Missiles hit the racer next ahead in reach, which may be the other rival first.
        RaceDriver.race("no missile hit the boss", 20000, () -> {
            if (RaceDriver.statInt("GameScreen", "scrollMode") == 0) {
                RaceDriver.setStat("GameScreen", "selectedItem", Integer.valueOf(2));
                GameDriver.press(RaceDriver.FIRE);
            }
            return RaceDriver.getInt(boss, "health") == 0;
        });
        RaceDriver.race("the Trial race did not finish", 30000, () -> RaceDriver.raceState() == 3);
        GameDriver.hold(RaceDriver.UP, false);
        assertTrue("trial lost with the boss down", RaceDriver.statBool("GameScreen", "raceWon"));
        RaceDriver.until("no trial banner", 8000, () -> RaceDriver.statBool("Game", "textBoxVisible"));
        RaceDriver.until("no results", 20000, () -> RaceDriver.statBool("GameScreen", "resultSaved"));
        int[] scores = (int[]) RaceDriver.get(RaceDriver.stat("GameScreen", "instance"), "resultScores");
        assertEquals(400, scores[0]);
        assertEquals(1, RaceDriver.statInt("GameScreen", "starMask") & 1);
    }
}
