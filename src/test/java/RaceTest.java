import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A race (mode 0) played through: the countdown, throttle, brake and steering, the HUD, an
 * item and the turbo, rivals that race, the laps, the finish, the results with score and medal,
 * the unlocks, and back to the menus.
 */
public class RaceTest {

    @Test
    public void raceIsPlayedToTheResultsAndBackToTheMenus() throws Exception {
        RaceDriver.toMainMenu();
        RaceDriver.play(0, 0, 0);
        Object player = RaceDriver.player();

        // The countdown: its numbers are drawn, and the kart does not move yet.
        assertEquals(1, RaceDriver.raceState());
        GameDriver.hold(RaceDriver.UP, true);
        boolean countdownShown = false;
        while (RaceDriver.raceState() == 1) {
            countdownShown |= RaceDriver.count(GameDriver.frame(), 0xF8E040, 60, 100, 120, 120) > 50;
            assertEquals("the kart moved during the countdown", 0, RaceDriver.getInt(player, "speed"));
            Thread.sleep(100);
        }
        assertTrue("no countdown drawn", countdownShown);

        // Throttle up to top speed, with the kart and the HUD on screen.
        int top = RaceDriver.getInt(player, "topSpeed");
        RaceDriver.until("no top speed", 8000, () -> RaceDriver.getInt(player, "speed") == top);
        int[] rgb = GameDriver.frame();
        assertEquals("no kart drawn", 32 * 20, RaceDriver.count(rgb, 0xD03030, 104, 254, 32, 20));
        assertTrue("no minimap", RaceDriver.count(rgb, 0x306030, 0, 0, 240, 60) > 500);
        assertTrue("no health bar", RaceDriver.count(rgb, 0x30C030) > 50);

        // Steering turns the kart each way; the brake slows it more than coasting does.
        GameDriver.hold(RaceDriver.LEFT, true);
        RaceDriver.until("no left turn", 2000, () -> RaceDriver.getInt(player, "currentHeading") > 0);
        GameDriver.hold(RaceDriver.LEFT, false);
        GameDriver.hold(RaceDriver.RIGHT, true);
        RaceDriver.until("no right turn", 2000, () -> RaceDriver.getInt(player, "currentHeading") < 0);
        GameDriver.hold(RaceDriver.RIGHT, false);
        GameDriver.hold(RaceDriver.UP, false);
        GameDriver.hold(RaceDriver.DOWN, true);
        RaceDriver.until("no braking", 3000, () -> RaceDriver.getInt(player, "speed") < top / 2);
        GameDriver.hold(RaceDriver.DOWN, false);
        GameDriver.hold(RaceDriver.UP, true);

        // The rivals race too.
        Object[] racers = (Object[]) RaceDriver.stat("GameScreen", "racers");
        RaceDriver.until("rivals not in the race", 5000, () -> racers[1] != null && racers[2] != null);
        assertTrue(RaceDriver.getInt(racers[1], "speed") > 0 && RaceDriver.getInt(racers[2], "speed") > 0);

        // Crossing the start line hands out an item; the turbo, fired, drives over top speed.
        RaceDriver.race("no item handed out", 5000, () -> RaceDriver.statInt("GameScreen", "selectedItem") != -1);
        RaceDriver.race("the item strip did not settle", 2000, () -> RaceDriver.statInt("GameScreen", "scrollMode") == 0);
        RaceDriver.setStat("GameScreen", "selectedItem", Integer.valueOf(0));
        GameDriver.press(RaceDriver.FIRE);
        RaceDriver.race("no turbo", 2000, () -> RaceDriver.getInt(player, "speed") > top);
        assertTrue("the camera did not pull back", RaceDriver.getInt(RaceDriver.stat("GameScreen", "instance"), "cameraDistance") > 36);
        RaceDriver.race("the item was not used up", 2000, () -> RaceDriver.statInt("GameScreen", "selectedItem") == -1);

        // Two laps, counted on the way, and the finish in first place.
        RaceDriver.race("no second lap", 30000, () -> RaceDriver.getInt(player, "progress") == 2);
        // Past the tutorial's first lap, nothing covers the ground strip along the horizon.
        assertTrue("the horizon is off the projection's",
                RaceDriver.count(GameDriver.frame(), 0x50A040, 0, 96, 240, 16) > 240 * 14);
        RaceDriver.race("the race did not finish", 30000, () -> RaceDriver.raceState() == 3);
        GameDriver.hold(RaceDriver.UP, false);
        assertEquals("not first", 1, RaceDriver.getInt(player, "place"));
        assertTrue(RaceDriver.statBool("GameScreen", "raceWon"));
        assertEquals("no medal for the first place", 5, ((byte[]) RaceDriver.stat("GameScreen", "goldStars"))[0]);

        // The results: the first place reward, counted into the total score.
        RaceDriver.until("no results", 15000, () -> RaceDriver.statBool("GameScreen", "resultSaved"));
        int[] scores = (int[]) RaceDriver.get(RaceDriver.stat("GameScreen", "instance"), "resultScores");
        assertEquals(300, scores[0]);
        assertEquals(scores[5], RaceDriver.statInt("GameScreen", "totalScore"));
        GameDriver.press(RaceDriver.FIRE);
        GameDriver.waitFor(45, 3000);

        // The unlocks, one after another: a track, a race mode, a kart.
        for (String flag : new String[] { "levelUnlocked", "itemUnlocked", "bonusUnlocked" }) {
            assertTrue(flag + " not shown", RaceDriver.statBool("GameScreen", flag));
            RaceDriver.until(flag + " not dismissed", 5000, () -> {
                GameDriver.press(RaceDriver.FIRE);
                return !RaceDriver.statBool("GameScreen", flag);
            });
        }

        // Back to the track choice, now with the second track open, and to the main menu.
        GameDriver.press(RaceDriver.DOWN);
        assertEquals(1, RaceDriver.statInt("Game", "selectedIndex"));
        GameDriver.press(RaceDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 3000);
    }
}
