import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The race rules, in one race: a bump between karts keeps their speed and costs
 * each health by the karts' masses, the shield keeps it, a wrecked rival rolls to a stop, and a
 * wrecked player loses the race, its wreck shown once.
 */
public class RaceRulesTest {

    static Object call(Object o, Class<?> declaring, String name, Class<?> type, Object arg) throws Exception {
        Method m = declaring.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(o, arg);
    }

    /** Puts the rival 6 world units beside the player and lets them collide, as one frame does. */
    static void bump(Object player, Object rival) throws Exception {
        RaceDriver.set(rival, "worldX", Integer.valueOf(RaceDriver.getInt(player, "worldX") + 6144));
        RaceDriver.set(rival, "worldY", Integer.valueOf(RaceDriver.getInt(player, "worldY")));
        call(player, GameDriver.cls("Actor"), "collideWith", GameDriver.cls("Kart"), rival);
    }

    static int health(Object kart) throws Exception {
        return RaceDriver.getInt(kart, "health");
    }

    @Test
    public void bumpsShieldAndWrecks() throws Exception {
        RaceDriver.toMainMenu();
        RaceDriver.play(0, 0, 0);
        GameDriver.hold(RaceDriver.UP, true);
        RaceDriver.waitForStart();
        Object player = RaceDriver.player();
        int top = RaceDriver.getInt(player, "topSpeed");
        RaceDriver.until("no top speed", 8000, () -> RaceDriver.getInt(player, "speed") == top);
        Object rival = ((Object[]) RaceDriver.stat("GameScreen", "racers"))[1];
        Class<?> kart = GameDriver.cls("Kart");

        synchronized (GameDriver.midlet) {
            // Karts of the same mass: a hard bump costs each 5, and neither loses its speed.
            bump(player, rival);
            assertEquals(95, health(player));
            assertEquals(95, health(rival));
            assertTrue("the player's speed was crushed", RaceDriver.getInt(player, "speed") > top / 2);
            assertTrue("the rival's speed was crushed", RaceDriver.getInt(rival, "speed") > top / 2);
            // A heavier rival deals 5 more a mass unit.
            RaceDriver.set(rival, "mass", Integer.valueOf(2));
            bump(player, rival);
            assertEquals(85, health(player));
            assertEquals(90, health(rival));
            // Behind the shield (part 2) the player takes no damage.
            Object shield = RaceDriver.part(player, 2);
            call(shield, GameDriver.cls("Part"), "setRange", int.class, Integer.valueOf(0));
            RaceDriver.set(shield, "timer", Integer.valueOf(20));
            bump(player, rival);
            assertEquals(85, health(player));
            assertEquals(85, health(rival));
            // A wrecked rival counts for the bonus.
            call(rival, kart, "applyDamage", int.class, Integer.valueOf(-100));
            assertEquals(1, RaceDriver.getInt(rival, "deathState"));
            assertEquals(1, RaceDriver.statInt("GameScreen", "wreckCount"));
        }
        RaceDriver.until("the wrecked rival did not stop", 5000, () -> RaceDriver.getInt(rival, "speed") == 0);
        assertEquals(3, RaceDriver.getInt(RaceDriver.get(rival, "bodyAnim"), "sequence"));

        // A wrecked player loses the race, however placed; the wreck plays once, not from the
        // start every frame.
        RaceDriver.until("the shield did not wear off", 10000, () -> !((Boolean) RaceDriver.get(RaceDriver.part(player, 2), "engaged")));
        synchronized (GameDriver.midlet) {
            call(player, kart, "applyDamage", int.class, Integer.valueOf(-100));
        }
        RaceDriver.until("the wreck did not end the race", 3000, () -> RaceDriver.raceState() == 3);
        GameDriver.hold(RaceDriver.UP, false);
        assertFalse("won with a wreck", RaceDriver.statBool("GameScreen", "raceWon"));
        Object wreck = RaceDriver.get(player, "bodyAnim");
        assertEquals(30, RaceDriver.getInt(wreck, "sequence"));
        RaceDriver.until("the wreck restarts every frame", 3000, () -> (Boolean) RaceDriver.get(wreck, "finished"));
    }
}
