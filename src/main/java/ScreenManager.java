/*
 * Each entry point switches on Game.state. A single GameScreen is created lazily when state 100 is
 * entered through handleCommand and reused after that. update reads the back and select keys,
 * returns a next-state number and advances loading until loadPhase reaches 100. The static
 * confirmed, blocked and cheatsActive flags keep their values between calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Dispatches paint, commands and per-frame updates for the states handled here, by Game.state.
 */
public final class ScreenManager {

    private static GameScreen screen;
    public static boolean confirmed;
    /**
     * Computed once when the class loads, so later changes to Game.screenHeight are not seen.
     */
    private static int halfHeight = Game.screenHeight >> 1;
    public static boolean blocked;
    public static boolean cheatsActive = false;

    public static void paint(final Graphics g) {
        // State 30 (the pause menu) paints black; states above 100 paint the screen.
        if (Game.state > 100 || Game.state == 30) {
            if (Game.state == 30) {
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                return;
            }
            // Needs the GameScreen made in handleCommand(100); painting a state above 100 before
            // then throws NullPointerException.
            ScreenManager.screen.render(g);
        }

    }

    public static void reset() {
        confirmed = false;
        Game.resumeAudio();
    }

    public static void handleCommand(final int gameState) {
        blocked = false;
        // Any state other than 100 to 103 only clears blocked.
        if (gameState != 100) {
            if (gameState != 101) {
                switch (gameState) {
                case 102:
                case 103:
                    Game.resetFlags();
                    Game.setSoftLabels(0);
                    Game.clearPending = true;
                    return;
                }
            } else {
                Game.stopSound();
                Game.resetFlags(); // the loading message of state 100 would hide the race
                Game.setSoftLabels(8);
            }
            return;
        }
        // The message sits one font height above mid-screen. Failures in creating the screen or in
        // startStage are swallowed, so update keeps calling advanceLoading on whatever screen
        // exists.
        Game.setMessage(Game.getString(570360312), Game.smallFont, ScreenManager.halfHeight - Game.smallFont.getHeight(), true);
        Game.statusClear = true;
        Game.loadPhase = 0;
        try {
            if (ScreenManager.screen == null)
                ScreenManager.screen = new GameScreen();

            ScreenManager.screen.startStage();
        } catch (final Exception ex) {
        }
    }

    public static int update(final int delta) {
        boolean backPressed = Game.isKeyDown(0x200000);
        boolean selectPressed = Game.isKeyDown(0x400000) || Game.isKeyDown(16);
        int nextState = 0;
        // Back, or a set blocked flag, returns 30 from any state but 100, and is ignored while
        // raceState is 3. A return of 0 means no state change is chosen here.
        if (Game.state != 100 && GameScreen.raceState != 3 && (blocked || backPressed))
            return 30;
        switch (Game.state) {
        case 100:
            if (Game.loadPhase == 100)
                nextState = 101;
            else if (screen != null) {
                try {
                    screen.advanceLoading(GameScreen.loadIndex);
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
            break;
        case 101:
            screen.update(delta);
            break;
        case 102:
            if (selectPressed) {
                Game.stopSound();
                confirmed = true;
                Game.pendingSave = true;
                // Both 102 and 103 go to 19 on select; only 102 sets confirmed and asks for a
                // save.
                nextState = 19;
                break;
            }
            break;
        case 103:
            if (selectPressed) {
                Game.stopSound();
                confirmed = false;
                Game.resumeAudio();
                nextState = 19;
            }
            break;
        default:
            break;
        }
        return nextState;
    }

    public static final void activateCheats() {
        cheatsActive = true;
    }

    /**
     * The Glu-Cheats-Enable switch: the cheats flag shows every entry unlocked and enables the
     * test keys, but never in a demo.
     */
    public static void applyCheats() {
        // Only sets the flag and never clears it.
        if (!Game.featureFlags[2]) {
            activateCheats();
        }
    }
}
