/*
 * Calls the canvas's hideNotify, showNotify and sizeChanged through GameDriver.invoke and follows
 * Game.awaitingResume, Game.stopped and GameCanvas.rotated. On the main menu a hide leaves the
 * touch prompt up until key 0 or a tap. On the dialog (31) a hide stops the game without the
 * prompt. A landscape size stops it, and on the menu it also raises the prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * hideNotify pauses behind the touch prompt until key 0 or a touch; on a dialog,
 * showNotify resumes; landscape shows the turn-the-screen prompt, drops keys and touches, and
 * portrait comes back.
 */
public class InterruptTest {
    static boolean paused() throws Exception { return (Boolean) GameDriver.get("awaitingResume"); }

    static boolean running() throws Exception { return !(Boolean) GameDriver.get("stopped"); }

    static boolean rotated() throws Exception { return (Boolean) GameDriver.get(GameDriver.cls("GameCanvas"), "rotated"); }

    @Test public void pausesResumesAndTurns() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.toMenu(true);
        // This paused DOWN is dropped: selectedIndex reads 1 only after the next DOWN.
        GameDriver.invoke("hideNotify");
        assertTrue(paused() && !running());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.invoke("showNotify");
        assertTrue("the prompt waits for the player", paused() && !running());
        // Key code 48 is the 0 key.
        GameDriver.press(48);
        assertTrue(!paused() && running());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.get("selectedIndex"));
        GameDriver.invoke("hideNotify");
        // The tap lands on a menu row yet must leave selectedIndex at 1.
        GameDriver.tap(60, 227);
        assertTrue(!paused() && running());
        assertEquals("the resuming touch does nothing else", 1, GameDriver.get("selectedIndex"));

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(31, 2000);
        GameDriver.invoke("hideNotify");
        // On the dialog a hide stops the game but sets no prompt, so showNotify alone resumes.
        assertTrue(!paused() && !running());
        GameDriver.invoke("showNotify");
        assertTrue(running());

        // Width 320 and height 240 count as turned.
        GameDriver.invoke("sizeChanged", 320, 240);
        assertTrue(rotated() && !running());
        GameDriver.invoke("sizeChanged", 240, 320);
        assertTrue(!rotated() && running());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 2000);
        GameDriver.invoke("sizeChanged", 320, 240);
        assertTrue(rotated() && paused());
        GameDriver.press(48);
        GameDriver.tap(60, 227);
        assertTrue("keys and touches are dropped while turned", paused());
        // Portrait alone does not resume from the menu; key 0 is still needed.
        GameDriver.invoke("sizeChanged", 240, 320);
        assertFalse(rotated());
        GameDriver.press(48);
        assertTrue(!paused() && running());
    }
}
