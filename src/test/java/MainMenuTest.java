import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu by keys (up, down, fire, both soft keys) and by touch: a tap selects a row
 * and a second tap opens it; every item fits, so a drag only selects the row it starts on; the
 * bottom corners are the soft keys.
 */
public class MainMenuTest {
    static void at(int screen, int selected) throws Exception {
        GameDriver.waitFor(screen, 2000);
        assertEquals(selected, GameDriver.get("selectedIndex"));
    }

    @Test public void keysAndTouchMoveSelectOpenAndGoBack() throws Exception {
        GameDriver.start("game.jad");
        GameDriver.toMenu(true);
        GameDriver.press(GameDriver.DOWN);
        at(19, 1);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        // UP from the first item wraps to Exit, index 5.
        at(19, 5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(31, 2000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Declining the quit dialog keeps the selection.
        at(19, 5);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        // SOFT_LEFT opens the selected row, Help, as FIRE does.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(26, 2000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        at(19, 3);

        // Rows lie 25 pixels apart here: y 152 is row 2 and y 177 row 3.
        GameDriver.tap(60, 152);
        at(19, 2);
        GameDriver.tap(60, 152);
        GameDriver.waitFor(24, 2000);
        // The bottom-right corner is back; row 2 stays selected on the menu.
        GameDriver.tap(235, 315);
        at(19, 2);
        // The drag ends far below, yet it only selects row 3, where it started, and opens nothing.
        GameDriver.drag(60, 177, 60, 300);
        at(19, 3);
        // The bottom-left corner opens the selected row, Help.
        GameDriver.tap(5, 315);
        GameDriver.waitFor(26, 2000);
    }
}
