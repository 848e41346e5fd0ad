/*
 * Opens Help from the main menu, checks its text and the scroll offset under keys and a drag, goes
 * back, then opens About. text() reads the first row of Game.textLayout and offset() reads
 * Game.textOffset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (26) and About (27) show their texts; Help scrolls by keys and by dragging, and back leaves it. */
public class HelpAboutTest {
    static String text() throws Exception { return new String(((char[][]) GameDriver.get("textLayout"))[0]); }

    static int offset() throws Exception { return (Integer) GameDriver.get("textOffset"); }

    @Test public void helpAndAboutShowScrollAndGoBack() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.toMenu(true);
        // Three DOWNs from row 0 select row 3, Help.
        for (int i = 0; i < 3; i++) GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(26, 2000);
        assertTrue(text(), text().startsWith("How to play") && text().contains("Fire uses an item."));
        GameDriver.press(GameDriver.DOWN);
        // Each DOWN adds 3 to the offset and each UP takes 3 off.
        assertEquals(3, offset());
        // Dragging from y 250 up to y 100 pulls the text up and raises the offset.
        GameDriver.drag(100, 250, 100, 100);
        assertTrue("dragged up: " + offset(), offset() > 3);
        int dragged = offset();
        GameDriver.press(GameDriver.UP);
        assertEquals(dragged - 3, offset());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(19, 2000);

        // Back keeps Help selected, so one DOWN selects About.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(27, 2000);
        assertTrue(text(), text().startsWith("Kart Racing") && text().contains("Version 1.0.0"));
    }
}
