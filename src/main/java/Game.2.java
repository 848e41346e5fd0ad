import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game driver: screen state machine, input handling and the main loop.
 */
public final class Game {
    private Image image;
    private Image[] images;
    /**
     * Index 0 is the upsell switch and index 2 the demo switch, both set from JAD properties
     * during start-up; index 1 is not read in this loop.
     */
    public static final boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    public static GameMIDletBlur midlet;
    /**
     * Milliseconds; 0 turns the idle check off, because the frame loop only tests it when it is
     * positive.
     */
    private static int idleThreshold = 0;
    /**
     * State 12 treats a null threads[0] as loading having finished.
     */
    public static Thread[] threads = new Thread[6];
    private static boolean repaintPending = true;
    private static boolean paused = true;
    public static boolean suspended = false;
    private static boolean framePainted = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    public static int screenColors;
    private static boolean doubleBuffered;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static String exitUrl = null;
    private static long lastFrameTime;
    private static long lastDelta;
    private static long totalTime;
    /**
     * While this is non-zero, the demo timer does not run and the loop does not sleep between
     * frames.
     */
    public static int transition = 0;
    /**
     * The thread that should run the loop; setting it to another thread, or to null, ends the
     * current loop after its frame.
     */
    private static Thread ownerThread;
    /**
     * The thread now inside the loop, or null when none is; only one thread runs frames at a time.
     */
    private static Thread runningThread;
    private static String defaultPlayerName;
    private static String wapType;
    private static String upsellUrl;
    private static boolean cheatsEnabled;
    private static boolean releaseAllKeys;
    private static boolean firstStart = true;
    public static boolean ignoreNotify = true;
    private static String appVersion;
    public static boolean vibrationEnabled = true;
    static long framesPerSecond;
    static long fpsDecimal;
    private static String touchHint = "Touch the screen";
    private static String demoUrl;
    private static String demoText;
    private static String demoOverText;
    private static int demoPlays;
    private static int demoPlaysLeft;
    private static int demoTimeLimit;
    private static int demoTimer;
    public static int demoLevelLimit;
    private static String demoMessage;
    private static boolean demoMessageSeen;
    private static boolean upsellShown;
    private static boolean soundOn;
    private static boolean storedOption;
    private static Hashtable cache;
    private static boolean[] timerRunning;
    /**
     * timerStarts, timerDurations and timerRunning are indexed by timer id; this loop uses ids 0
     * and 1.
     */
    private static int[] timerStarts;
    private static int[] timerDurations;
    private static int keyState;
    public static int frameKeys;
    private static int pendingKeys;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    public static boolean softkeysReversed;
    private static Command plusCommand;
    private static Command minusCommand;
    private static char[] leftLabel;
    public static int fontHeight;
    private static char[] rightLabel;
    private static char[] okLabel;
    public static Game font;
    private static int leftSoftkey;
    private static int rightSoftkey;
    private static int leftPriority;
    private static int rightPriority;
    public static int softkeyHeight;
    private static int softkeyMode;
    private static int rightSoftX;
    private static int rightSoftY;
    private static int rightSoftW;
    private static int rightSoftH;
    private static int leftSoftX;
    private static int leftSoftY;
    private static int leftSoftW;
    private static int leftSoftH;
    private static boolean testLocalisation;
    private static int loadedCount;
    private static int[] stringOffsets;
    private static byte[] stringData;
    private static byte[] stringIndex;
    public static String[] localeCodes;
    private static String[] localeNames;
    private static int[] localeValues;
    private static int[] resourceTable;
    public static int localeIndex;
    private static byte[] recordData;
    private static String playerName;
    public static Game titleSprite;
    public static Game logoSprite;
    private static boolean menuActive;
    private static String[] menuItems;
    private static TextFont menuFont;
    private static int menuX;
    private static int menuY;
    private static int menuW;
    private static int menuH;
    private static int menuVisible;
    private static int menuCount;
    private static int menuSelection;
    private static int menuDragY;
    private static long menuDragTime;
    private static boolean menuDragged;
    private static boolean menuDragging;
    private static int menuScroll;
    private static byte[] menuFlags;
    private static int menuDirection;
    private static int menuType;
    public static int selectedWorld;
    public static int selectedLevel;
    public static int medal;
    private static Animation animation;
    private static Game menuSprite;
    private static int popupStep;
    private static char[][] textLines;
    public static int margin;
    private static int introTimer;
    private static int bonusTimer;
    private static int tipTimer;
    private static int popupTimer;
    private static int highlightTimer;
    private static int cycleTimer;
    private static int highlightState;
    private static int menuTime;
    private static boolean loadingAnim;
    public static int loadProgress;
    private static int loadingFrame;
    private static int loadingFrameTime;
    public static int loadTotal;
    private static boolean listActive;
    private static TextFont listFont;
    private static int listX;
    private static int listW;
    private static int listH;
    private static int listVisible;
    private static int listOffset;
    private static int listCount;
    private static int listDragY;
    private static boolean listDragging;
    public static boolean textScrollActive;
    private static TextFont textFont;
    private static int textX;
    private static int textY;
    private static int textW;
    private static int textH;
    private static int textVisible;
    private static int textOffset;
    private static int textLineCount;
    public static int messageState;
    private static int textDirection;
    private static int textDragY;
    private static boolean textDragging;
    private static String[] dialogLines;
    private static String[] optionItems;
    public static int state;
    public static TextFont largeFont;
    public static TextFont smallFont;
    public static boolean firstPlay;
    private static boolean introPopup;
    public static boolean bonusPopup;
    private static int introPageCount;
    private static int introPage;
    private static boolean dialogAccepted;
    private static int dialogYesState;
    private static int dialogNoState;
    private static String pendingUrl;
    private static int backTarget;
    private static int splashX;
    private static int splashY;
    private static int splashWidth;
    private static int splashBounce;
    private static int splashCounter;
    private static int splashBaseX;
    private static int splashBaseY;
    private static Game loadingSprite;
    private static Game splashSprite;
    private static Game[] splashFrames;
    private static Game pressKeySprite;
    private static int resourcesLoaded;
    private static int resourcesTotal;
    private static int blinkTime;
    private static boolean blinkOn;
    private static boolean optionsFromMenu;
    public static boolean resumeMusic;
    private static boolean pendingResume;
    public static int pointerX;
    public static int pointerY;
    private static int pendingPointerX;
    private static int pendingPointerY;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static boolean pointerDragged;
    private static boolean pendingPress;
    private static boolean pendingRelease;
    private static boolean pendingDrag;
    private static Vector touchZones;

    /**
     * Runs frames until another thread takes over the loop: input, state updates and repaint.
     */
    public static void runLoop() {
        // While suspended, a frame does nothing but wait for a pointer press to resume; the call
        // returns either way and no frame runs.
        if (suspended) {
            if (pointerPressed) {
                suspended = false;
                resumeFromSuspend();
            }
            return;
        }
        Thread current = Thread.currentThread();
        // Only one thread may run frames. A thread that is not the owner leaves at once if another
        // loop is running, and the owner polls every 100 ms until the old loop exits.
        synchronized (canvas) {
            while (runningThread != null) {
                if (ownerThread != current) {
                    return;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            }
            runningThread = current;
        }
        do {
            framePainted = false;
            long frameStart = System.currentTimeMillis();
            long now;
            long delta;
            // busy-wait until at least 75 ms have passed since the previous frame
            while ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 75L) {}
            lastFrameTime = now;
            // A gap between frames longer than the idle threshold deactivates the game, except in
            // state 4, where a locale is being chosen.
            if (idleThreshold > 0 && delta > idleThreshold && state != 4) {
                setActive(false);
            }
            // A gap over a second is replaced by the previous frame's delta, so timers and
            // animations do not jump after a stall.
            if (delta > 1000L) {
                delta = lastDelta;
            }
            lastDelta = delta;
            frame: {
                if (!paused && !suspended) {
                    // All input and state updates happen under the midlet lock. suspended is
                    // checked again inside because it can change between the outer test and
                    // getting the lock.
                    synchronized (midlet) {
                        if (!suspended) {
                            // Pending pointer events are copied into the per-frame flags once, so
                            // each press or release is seen by exactly one frame.
                            pointerPressed = pendingPress;
                            pointerReleased = pendingRelease;
                            if (pointerPressed || pointerReleased || pointerX != pendingPointerX || pointerY != pendingPointerY) {
                                pendingPress = false;
                                pendingRelease = false;
                                pointerX = pendingPointerX;
                                pointerY = pendingPointerY;
                                pointerDragged = pendingDrag;
                                int hitFound = 0;
                                // Zones are tested from last to first and only the first hit
                                // counts, so later zones take precedence over earlier ones.
                                for (int zone = touchZones.size() - 1; zone >= 0; zone--) {
                                    Object[] parts = (Object[]) touchZones.elementAt(zone);
                                    for (int part = parts.length - 1; part >= 0; part--) {
                                        int inside;
                                        if (hitFound == 0) {
                                            int x = pointerX;
                                            int y = pointerY;
                                            // the zone bounds are empty, so this test never succeeds
                                            if ((x >= 0 && x < 0 && y >= 0 && y < 0 ? 1 : 0) != 0) {
                                                inside = 1;
                                            } else {
                                                inside = 0;
                                            }
                                        } else {
                                            inside = 0;
                                        }
                                        int hit = inside;
                                        if (inside != 0) {
                                            hitFound = 1;
                                        }
                                        int dragHit = hit != 0 && pointerDragged ? 1 : 0;
                                        if (dragHit != 0) {
                                            onZoneDrag(0);
                                        }
                                        if (pointerPressed && hit != 0) {
                                            TouchInput.fire(0);
                                        }
                                        if (pointerReleased && hit != 0) {
                                            TouchInput.fire(1);
                                        }
                                    }
                                }
                            }
                            // Keys pressed since the last frame become this frame's keys, and
                            // pendingKeys is cleared so no press is handled twice.
                            frameKeys = pendingKeys;
                            pendingKeys = 0;
                            if (pointerReleased) {
                                // a release inside a softkey area is turned into a softkey press
                                int key = 0;
                                // The softkey corners are squares of side twice a quarter of
                                // font.getWidth(); for a width of 50 that is quarter 12 and area
                                // 24.
                                int quarter = font.getWidth() / 4;
                                int area = quarter << 1;
                                int leftShown = leftSoftkey != -1 ? 1 : 0;
                                int rightShown = rightSoftkey != -1 ? 1 : 0;
                                // With reversed softkeys the two visibility flags swap, so the
                                // left corner tests the softkey shown on the right and yields the
                                // other key code.
                                if (softkeysReversed) {
                                    int swap = leftShown;
                                    leftShown = rightShown;
                                    rightShown = swap;
                                }
                                if (leftShown != 0) {
                                    if (softkeyMode == 0) {
                                        if (pointerX <= area && pointerY >= screenHeight - area) {
                                            key = softkeysReversed ? 10485760 : 20971520;
                                        }
                                    } else if (softkeyMode != 0 && TouchInput.hit(leftSoftX, leftSoftY, leftSoftW, leftSoftH, pointerReleased)) {
                                        key = softkeysReversed ? 10485760 : 20971520;
                                    }
                                }
                                // The right corner is tested second, so if both tests match, its
                                // key is the one pressed.
                                if (rightShown != 0) {
                                    if (softkeyMode == 0) {
                                        if (pointerX >= screenWidth - area && pointerY >= screenHeight - area) {
                                            key = softkeysReversed ? 20971520 : 10485760;
                                        }
                                    } else if (softkeyMode != 0 && TouchInput.hit(rightSoftX, rightSoftY, rightSoftW, rightSoftH, pointerReleased)) {
                                        key = softkeysReversed ? 20971520 : 10485760;
                                    }
                                }
                                if (key != 0) {
                                    pressKey(key);
                                }
                            }
                            // Every subsystem in this frame advances by the same delta.
                            int elapsed = (int) delta;
                            int stateDelta = elapsed;
                            int animDelta = elapsed;
                            int menuDelta = elapsed;
                            menu: {
                                if (menuActive) {
                                    menuTime += menuDelta;
                                    // Menu type 7 keeps the selection fixed on item 1.
                                    if (menuType == 7) {
                                        menuSelection = 1;
                                    } else {
                                        if (menuType == 3) {
                                            // While any popup is open, a type 3 menu freezes for
                                            // the frame, with no animation, scrolling or input.
                                            if (GameState.unlockPopup || GameState.rewardPopup || GameState.tipPopup || GameState.trophyPopup || GameState.recordPopup || introPopup || bonusPopup) {
                                                break menu;
                                            }
                                            animation.update(menuDelta);
                                        }
                                        if (menuScroll != 0) {
                                            if (menuScroll < 0) {
                                                // menuScroll eases back to 0 at 100 units per second
                                                // without overshooting; a 75 ms frame moves it 7.
                                                menuScroll = Math.min(menuScroll += menuDelta * 100 / 1000, 0);
                                            } else {
                                                menuScroll = Math.max(menuScroll -= menuDelta * 100 / 1000, 0);
                                            }
                                        }
                                        // Key 256 steps the selection one way and key 128 the
                                        // other; menuDirection records which way was last used.
                                        if (isKeyDown(256)) {
                                            menuDirection = 1;
                                            selectMenuItem(nextMenuIndex(menuSelection, true), true);
                                        } else if (isKeyDown(128)) {
                                            menuDirection = 2;
                                            selectMenuItem(nextMenuIndex(menuSelection, false), true);
                                        }
                                        if (pointerPressed) {
                                            if (inRect(pointerX, pointerY, menuX, menuY, menuW, menuH)) {
                                                menuDragY = pointerY;
                                                menuDragTime = System.currentTimeMillis();
                                                menuDragging = true;
                                            } else {
                                                menuDragging = false;
                                            }
                                        } else if (pointerDragged && menuDragging) {
                                            int dy = pointerY - menuDragY;
                                            // The selection only moves by dragging when not every
                                            // item is visible. Speed is pixels per second, and
                                            // steps = speed * |dy| / 2500. A 20 px drag over 40 ms
                                            // gives speed 500 and 4 steps.
                                            if (menuVisible != menuCount) {
                                                long dragNow = System.currentTimeMillis();
                                                int speed = Math.abs(dy) * 1000 / (int) (dragNow - menuDragTime);
                                                menuDragTime = dragNow;
                                                if (Math.abs(dy) > 0) {
                                                    if (dy > 0) {
                                                        int steps;
                                                        // While steps is 0, menuDragY is left alone, so
                                                        // small movements add up until they are large enough
                                                        // to step.
                                                        if ((steps = speed * Math.abs(dy) / 2500) != 0) {
                                                            menuDragY += dy;
                                                            menuDragged = true;
                                                        }
                                                        for (int step = 0; step < steps; step++) {
                                                            selectMenuItem(nextMenuIndex(menuSelection, true), true);
                                                        }
                                                    } else {
                                                        int steps;
                                                        if ((steps = speed * Math.abs(dy) / 2500) != 0) {
                                                            menuDragY += dy;
                                                            menuDragged = true;
                                                        }
                                                        for (int step = 0; step < steps; step++) {
                                                            selectMenuItem(nextMenuIndex(menuSelection, false), true);
                                                        }
                                                    }
                                                }
                                            } else if (Math.abs(dy) > menuFont.getLineHeight()) {
                                                menuDragged = true;
                                            }
                                        }
                                        // In a type 5 menu, highlightState swaps between 1 and 2
                                        // every 3000 ms. A state of 0 becomes 3 and then stays
                                        // there, because 3 stops the toggling.
                                        if (menuType == 5 && highlightState != 3 && (highlightTimer += menuDelta) >= 3000) {
                                            highlightState = ~highlightState & 3;
                                            highlightTimer = 0;
                                        }
                                        // cycleTimer wraps every 4000 ms.
                                        if ((cycleTimer += menuDelta) >= 4000) {
                                            cycleTimer = 0;
                                        }
                                    }
                                }
                            }
                            if (!textScrollActive) {
                                if (GameState.hintPending && state == 101) {
                                    if (!GameState.firstHint) {
                                        GameState.hintPending = true;
                                        GameState.firstHint = true;
                                        GameState.showHint(getString(570360123));
                                        GameState.firstHint = false;
                                    } else {
                                        GameState.showHint(getString(Tables.worldHints[selectedWorld]));
                                        GameState.hintPending = true;
                                        // The world hint stays up for 10000 ms.
                                        GameState.hintTime = 10000;
                                    }
                                }
                                if (GameState.failPending && state == 101) {
                                    GameState.running = false;
                                    GameState.failPending = true;
                                    GameState.hintProgress = 0;
                                    GameState.hintTime = 0;
                                    messageState = 6;
                                    showMessage(getString(570360113), largeFont, screenWidth, screenHeight);
                                }
                            } else {
                                if (isKeyDown(256)) {
                                    textOffset -= 3;
                                    textOffset = Math.max(0, textOffset);
                                    textDirection = 1;
                                } else if (isKeyDown(128)) {
                                    // The text scrolls 3 lines per key press, with the offset
                                    // clamped to the range 0 to textLineCount - textVisible.
                                    textOffset = Math.min(textOffset += 3, textLineCount - textVisible);
                                    textDirection = 2;
                                }
                                if (pointerPressed) {
                                    if (inRect(pointerX, pointerY, textX, textY, textW, textH)) {
                                        textDragY = pointerY;
                                        textDragging = true;
                                    } else {
                                        textDragging = false;
                                    }
                                } else {
                                    int dy;
                                    // The text only scrolls by dragging when not all lines are
                                    // visible and the pointer has moved more than one line height
                                    // since the last step.
                                    if (pointerDragged && textDragging && textVisible != textLineCount && Math.abs(dy = pointerY - textDragY) > textFont.getLineHeight()) {
                                        if (dy > 0) {
                                            textOffset--;
                                            textOffset = Math.max(0, textOffset);
                                        } else {
                                            textOffset = Math.min(++textOffset, textLineCount - textVisible);
                                        }
                                        // dy / |dy| is +1 or -1, so the drag origin moves one line
                                        // height in the drag direction, and the next step needs
                                        // another full line of movement.
                                        textDragY += dy / Math.abs(dy) * textFont.getLineHeight();
                                    }
                                }
                            }
                            if (listActive) {
                                if (isKeyDown(256)) {
                                    listOffset--;
                                    listOffset = Math.max(0, listOffset);
                                } else if (isKeyDown(128)) {
                                    listOffset = Math.min(++listOffset, listCount - listVisible);
                                }
                                if (pointerPressed) {
                                    // The list hit box starts at the top of the screen (y 0) and
                                    // is listH tall.
                                    if (inRect(pointerX, pointerY, listX, 0, listW, listH)) {
                                        listDragY = pointerY;
                                        listDragging = true;
                                    } else {
                                        listDragging = false;
                                    }
                                } else {
                                    int dy;
                                    // The same rule as the text view: one line step per line
                                    // height dragged, and only when the list does not fit.
                                    if (pointerDragged && listDragging && listVisible != listCount && Math.abs(dy = pointerY - listDragY) > listFont.getLineHeight()) {
                                        if (dy > 0) {
                                            listOffset--;
                                            listOffset = Math.max(0, listOffset);
                                        } else {
                                            listOffset = Math.min(++listOffset, listCount - listVisible);
                                        }
                                        listDragY += dy / Math.abs(dy) * listFont.getLineHeight();
                                    }
                                }
                            }
                            if (loadingAnim && (loadingFrameTime += animDelta) >= 200) {
                                loadingFrameTime = 0;
                                // The loading animation shows frames 0 to 3, advancing every 200
                                // ms.
                                loadingFrame = (loadingFrame + 1) % 4;
                            }
                            // Entering one of these states with resumeMusic set restarts the music
                            // once. This frame's keys are cleared so they have no other effect in
                            // the same frame.
                            if ((state == 15 || state == 19 || state == 45 || state == 46 || state == 47) && resumeMusic) {
                                stopSound();
                                playSound(184549905, true);
                                resumeMusic = false;
                                frameKeys = 0;
                            }
                            if (state == 19 && cheatsEnabled) {
                                GameScreen.applyCheats();
                            }
                            // anyPressed also counts a pointer release; back and select each
                            // accept two key codes.
                            int anyPressed = !isKeyDown(16) && !pointerReleased ? 0 : 1;
                            int backPressed = !isKeyDown(8388608) && !isKeyDown(2097152) ? 0 : 1;
                            int selectPressed = !isKeyDown(16) && !isKeyDown(4194304) ? 0 : 1;
                            int nextState = 0;
                            if (state == 30 && backPressed != 0) {
                                nextState = 101;
                                if (GameState.session.lives <= 0) {
                                    if (Tables.worldMusic[GameState.world] != 0) {
                                        playSound(Tables.worldMusic[GameState.world], true);
                                    } else {
                                        playSound(184549905, true);
                                    }
                                }
                                GameState.musicStarted = true;
                                GameState.redraw = true;
                            }
                            splashX = splashBaseX;
                            splashY = splashBaseY;
                            int demoState = 0;
                            if (featureFlags[2]) {
                                int demoDelta = stateDelta;
                                int target = 0;
                                int expired = 0;
                                int demoBack = !isKeyDown(8388608) && !isKeyDown(2097152) ? 0 : 1;
                                int demoSelect = !isKeyDown(16) && !isKeyDown(4194304) ? 0 : 1;
                                // The demo play-time limit only counts in states above 100 and
                                // only when no transition is running. Running out leads to state
                                // 34.
                                if (state > 100) {
                                    if (demoTimeLimit > 0) {
                                        demoTimer += demoDelta;
                                        int timeUp;
                                        if (transition == 0 && demoTimer > demoTimeLimit) {
                                            demoMessage = demoOverText;
                                            stopSound();
                                            timeUp = 1;
                                        } else {
                                            timeUp = 0;
                                        }
                                        expired = timeUp;
                                    }
                                    // In mode 3, closing a finished game at or beyond the demo
                                    // level limit also ends the demo; this result replaces the
                                    // time-limit result computed above.
                                    if (GameState.mode == 3 && GameState.finished && (demoBack != 0 || demoSelect != 0)) {
                                        int limitReached;
                                        if (demoLevelLimit > 0 && GameState.progress >= demoLevelLimit) {
                                            demoMessage = demoOverText;
                                            GameState.reset();
                                            limitReached = 1;
                                        } else {
                                            limitReached = 0;
                                        }
                                        expired = limitReached;
                                    }
                                } else {
                                    switch (state) {
                                        case 32:
                                            if (demoSelect != 0) {
                                                target = demoEndState();
                                                resumeMusic = true;
                                                break;
                                            }
                                            if (demoBack != 0) {
                                                target = 19;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (expired != 0) {
                                    target = 34;
                                }
                                demoState = target;
                            }
                            // Precedence: a demo target wins, states of 100 and above are handled
                            // by GameScreen.update, and all other states are handled below.
                            if (demoState != 0) {
                                nextState = demoState;
                            } else if (state >= 100) {
                                nextState = GameScreen.update(stateDelta);
                            } else {
                                if (backPressed != 0) {
                                    if (selectPressed == 0 && state == 31 && dialogLines[0].equals(getString(570360177))) {
                                        nextState = 8;
                                        dialogAccepted = false;
                                    }
                                    // With a back target set, back from state 45 returns to state
                                    // 19 once no popup remains; from any other state it goes to
                                    // state 1.
                                    if (backTarget > 0) {
                                        if (state == 45) {
                                            popupStep = 0;
                                            if (!GameState.unlockPopup && !GameState.rewardPopup && !GameState.tipPopup && !GameState.trophyPopup && !GameState.recordPopup && !introPopup && !bonusPopup) {
                                                nextState = 19;
                                            }
                                        } else {
                                            nextState = 1;
                                        }
                                    } else if (state == 19) {
                                        dialogLines[0] = getString(570360353);
                                        dialogYesState = 39;
                                        stopSound();
                                        nextState = 31;
                                        closeMenu();
                                    } else if (featureFlags[2]) {
                                        if (backPressed != 0 && (state == 33 || state == 34)) {
                                            resumeMusic = true;
                                            nextState = 19;
                                        } else if (state == 31 && dialogLines[0].equals(demoMessage)) {
                                            nextState = dialogNoState;
                                            demoMessageSeen = true;
                                        }
                                    }
                                    if (state == 45) {
                                        popupStep = 0;
                                        if (!GameState.unlockPopup && !GameState.rewardPopup && !GameState.tipPopup && !GameState.trophyPopup && !GameState.recordPopup && !introPopup && !bonusPopup) {
                                            nextState = 19;
                                        }
                                    }
                                }
                                if (selectPressed != 0) {
                                    int selection = menuSelection;
                                    // With no menu items, the item is empty, so no label
                                    // comparison below matches.
                                    String item = menuItems != null ? menuItems[menuSelection] : "";
                                    switch (state) {
                                        case 19:
                                            if (!item.equals(getString(570360077))) {
                                                stopSound();
                                            }
                                            if (item.equals(getString(570360239))) {
                                                int worlds = 0;
                                                // worlds counts the leading worlds that have a
                                                // positive score, stopping at the first zero and at
                                                // most 6; scores 5, 3, 0, 7 give 2.
                                                for (int world = 0; world < 6 && GameState.worldScores[world] > 0; world++) {
                                                    worlds = world + 1;
                                                }
                                                int levelReached = 0;
                                                int progress = GameState.progress;
                                                if (featureFlags[2]) {
                                                    // In the demo, progress is capped at the demo level
                                                    // limit, so a random pick never goes past it.
                                                    progress = progress >= demoLevelLimit ? demoLevelLimit : progress;
                                                }
                                                // levelReached is the last level from 1 to 7 whose
                                                // column 6 threshold is met, checked in order and
                                                // stopping at the first miss.
                                                for (int level = 1; level < 8 && progress >= LevelData.levels[level][6]; level++) {
                                                    levelReached = level;
                                                }
                                                selectedWorld = Util.random(worlds + 1);
                                                selectedLevel = Util.random(levelReached + 1);
                                                medal = 0;
                                                // The medal is 0 below the column 7 threshold, 1
                                                // between the column 7 and column 8 thresholds, and
                                                // 2 at or above column 8.
                                                if (progress >= LevelData.levels[selectedLevel][7] && progress < LevelData.levels[selectedLevel][8]) {
                                                    medal = 1;
                                                } else if (progress >= LevelData.levels[selectedLevel][8]) {
                                                    medal = 2;
                                                }
                                                GameState.modeIndex = 3;
                                                nextState = 28;
                                                break;
                                            }
                                            if (item.equals(getString(570360077))) {
                                                // Only the first play shows the intro popup; it
                                                // resets game state and wraps the intro text to the
                                                // screen width minus 12 and four margins.
                                                if (firstPlay) {
                                                    firstPlay = false;
                                                    introPopup = true;
                                                    introPage = 0;
                                                    introPageCount = 0;
                                                    GameState.reset();
                                                    textLines = smallFont.wrap(getString(570360208), screenWidth - 12 - (margin << 2));
                                                    resetTextScroll();
                                                }
                                                nextState = 45;
                                                break;
                                            }
                                            if (item.equals(getString(570360285))) {
                                                nextState = 21;
                                                break;
                                            }
                                            if (item.equals(getString(570360192))) {
                                                nextState = 24;
                                                optionsFromMenu = true;
                                                break;
                                            }
                                            if (item.equals(getString(570360083))) {
                                                nextState = 26;
                                                break;
                                            }
                                            if (item.equals(getString(570360275))) {
                                                nextState = 27;
                                                break;
                                            }
                                            if (item.equals(getString(570360095))) {
                                                nextState = 35;
                                                break;
                                            }
                                            // In the demo, dialogLines entries 3 and 7 hold the
                                            // labels of the two demo menu items.
                                            if (featureFlags[2] && item.equals(dialogLines[3])) {
                                                pendingUrl = demoUrl;
                                                nextState = 33;
                                                break;
                                            }
                                            if (featureFlags[2] && item.equals(dialogLines[7])) {
                                                // The first time, the upsell screen (state 32) is
                                                // shown; after that this item goes straight to the
                                                // demo end state.
                                                if (!upsellShown) {
                                                    upsellShown = true;
                                                    nextState = 32;
                                                    break;
                                                }
                                                nextState = demoEndState();
                                                resumeMusic = true;
                                                break;
                                            }
                                            // Any other item in state 19 opens the confirmation
                                            // dialog, with state 39 as its yes target.
                                            dialogLines[0] = getString(570360353);
                                            dialogYesState = 39;
                                            nextState = 31;
                                            break;
                                        case 24:
                                            if (item.equals(getString(570360340))) {
                                                dialogLines[0] = getString(570360244);
                                                dialogYesState = 25;
                                                nextState = 31;
                                                break;
                                            }
                                            if (item.startsWith(getString(570360228))) {
                                                boolean wasOn = soundOn;
                                                boolean stored = storedOption;
                                                // soundOn is toggled and storedOption keeps its
                                                // value; the sound then stops or a sample plays to
                                                // match the old setting.
                                                soundOn = !wasOn || false & wasOn;
                                                storedOption = true & stored;
                                                if (wasOn) {
                                                    stopSound();
                                                } else {
                                                    playSound(184549868, false);
                                                }
                                            }
                                            // The options menu is rebuilt so its labels show the
                                            // new setting, and the earlier selection is restored.
                                            resetMenu();
                                            setMenu(optionItems, null, largeFont, 2);
                                            selectMenuItem(selection, false);
                                            break;
                                        case 30:
                                            if (item.equals(getString(570360401))) {
                                                nextState = 101;
                                                // Music only restarts here when the session has no
                                                // lives left; otherwise musicStarted and redraw are
                                                // still set.
                                                if (GameState.session.lives <= 0) {
                                                    if (Tables.worldMusic[GameState.world] != 0) {
                                                        playSound(Tables.worldMusic[GameState.world], true);
                                                    } else {
                                                        playSound(184549905, true);
                                                    }
                                                }
                                                GameState.musicStarted = true;
                                                GameState.redraw = true;
                                                break;
                                            }
                                            if (item.equals(getString(570360251))) {
                                                dialogLines[0] = getString(570360145);
                                                dialogYesState = 100;
                                                nextState = 31;
                                            } else if (item.equals(getString(570360083))) {
                                                nextState = 26;
                                            } else if (item.equals(getString(570360192))) {
                                                nextState = 24;
                                                optionsFromMenu = false;
                                            } else if (item.equals(getString(570360221))) {
                                                dialogLines[0] = getString(570360086);
                                                GameScreen.reset();
                                                dialogYesState = 19;
                                                nextState = 31;
                                            }
                                            setHighlight(-1);
                                            break;
                                        case 45:
                                            popupStep = 0;
                                            // Popups are dismissed one at a time in this order,
                                            // and each only once its own timer has run out.
                                            // Unlock, reward, trophy and record popups also resume
                                            // the game.
                                            if (bonusPopup) {
                                                if (bonusTimer <= 0) {
                                                    bonusPopup = false;
                                                }
                                            } else if (GameState.unlockPopup) {
                                                if (popupTimer <= 0) {
                                                    GameState.unlockPopup = false;
                                                    resumeGame();
                                                }
                                            } else if (GameState.rewardPopup) {
                                                if (popupTimer <= 0) {
                                                    GameState.rewardPopup = false;
                                                    resumeGame();
                                                }
                                            } else if (GameState.tipPopup) {
                                                if (tipTimer <= 0) {
                                                    GameState.tipPopup = false;
                                                }
                                            } else if (GameState.trophyPopup) {
                                                if (popupTimer <= 0) {
                                                    GameState.trophyPopup = false;
                                                    resumeGame();
                                                }
                                            } else if (GameState.recordPopup) {
                                                if (popupTimer <= 0) {
                                                    GameState.recordPopup = false;
                                                    resumeGame();
                                                }
                                            } else if (!introPopup) {
                                                // Worlds 0 to 6 are matched by their localised name;
                                                // the break leaves only the inner loop.
                                                for (int world = 0; world < 7; world++) {
                                                    if (item.equals(getString(LevelData.worldNames[world]))) {
                                                        selectedWorld = world;
                                                        nextState = 46;
                                                        break;
                                                    }
                                                }
                                            } else if (introTimer <= 0 && ++introPage >= introPageCount) {
                                                introPopup = false;
                                                setOverlay(3);
                                            }
                                            // Once no popup is left, overlay 3 is set, whichever
                                            // branch ran above.
                                            if (!GameState.unlockPopup && !GameState.rewardPopup && !GameState.tipPopup && !GameState.trophyPopup && !GameState.recordPopup && !introPopup && !bonusPopup) {
                                                setOverlay(3);
                                            }
                                            break;
                                        case 46:
                                            for (int mode = 0; mode < LevelData.modeNames.length; mode++) {
                                                if (item.equals(getString(LevelData.modeNames[mode]))) {
                                                    nextState = 47;
                                                    GameState.modeIndex = mode;
                                                    break;
                                                }
                                            }
                                            break;
                                        case 47:
                                            for (int level = 0; level < 8; level++) {
                                                if (item.equals(getString(Tables.levelNames[level]))) {
                                                    selectedLevel = level;
                                                    // Choosing a level marks that level, its world and
                                                    // the chosen mode in the world as unlocked before
                                                    // play starts.
                                                    GameState.unlockedLevels |= 1 << level;
                                                    GameState.unlockedWorlds |= 1 << selectedWorld;
                                                    GameState.unlockedModes[selectedWorld] = (byte) (GameState.unlockedModes[selectedWorld] | 1 << GameState.modeIndex);
                                                    nextState = 28;
                                                    break;
                                                }
                                            }
                                            break;
                                        case 48:
                                            nextState = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The menu is closed before the second switch. That switch
                                    // uses selection and item, which were captured before
                                    // closeMenu ran.
                                    if (nextState != 0) {
                                        closeMenu();
                                    }
                                    switch (state) {
                                        case 4:
                                            setLocale(localeCodes[selection]);
                                            nextState = 5;
                                            break;
                                        case 21:
                                            nextState = 19;
                                            break;
                                        case 31:
                                            // The dialog goes to dialogYesState only when the
                                            // chosen item is the yes label; any other item goes to
                                            // dialogNoState.
                                            nextState = item.equals(getString(570360303)) ? dialogYesState : dialogNoState;
                                            if ((dialogAccepted = item.equals(getString(570360303))) && dialogYesState == 19) {
                                                if (pendingResume) {
                                                    pendingResume = false;
                                                }
                                                resumeMusic = true;
                                            }
                                            if (dialogYesState == 37) {
                                                demoMessageSeen = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // These per-state steps run every frame, whether or not anything
                                // was pressed.
                                switch (state) {
                                    case 2:
                                        state = 3;
                                        break;
                                    // State 3 runs once at start-up: the resource table and locale
                                    // list, fonts, JAD properties, saved settings and sprites,
                                    // then state 4 or 5.
                                    case 3:
                                        {
                                            try {
                                                DataInputStream stream;
                                                // Stream layout: an int count followed by that many
                                                // ints; an unsigned byte locale count; then, for
                                                // each locale, a UTF code, a UTF name and an int. An
                                                // IOException leaves whatever had been read so far.
                                                resourceTable = new int[(stream = openStream(538116357)).readInt()];
                                                for (int n = 0; n < resourceTable.length; n++) {
                                                    resourceTable[n] = stream.readInt();
                                                }
                                                int localeCount;
                                                localeCodes = new String[localeCount = stream.readUnsignedByte()];
                                                localeNames = new String[localeCount];
                                                localeValues = new int[localeCount];
                                                for (int n = 0; n < localeCount; n++) {
                                                    localeCodes[n] = stream.readUTF();
                                                    localeNames[n] = stream.readUTF();
                                                    localeValues[n] = stream.readInt();
                                                }
                                                stream.close();
                                            } catch (IOException e) {}
                                            smallFont = new TextFont(-65528L);
                                            largeFont = new TextFont(-65536L);
                                            appVersion = getProperty("MIDlet-Version", "1.0.0");
                                            setLocale(getProperty("Glu-Locale", (String) null));
                                            // Softkey and back key codes come from JAD properties,
                                            // defaulting to -6, -7 and -8; a value that is not a
                                            // number makes Integer.parseInt throw
                                            // NumberFormatException.
                                            leftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                            rightKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                            backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                                            // With reversed softkeys, the priorities of the + and
                                            // - commands swap.
                                            if (softkeysReversed = isEnabled(getProperty("Glu-Softkey-Reverse", (String) null))) {
                                                leftPriority = 2;
                                                rightPriority = 1;
                                            } else {
                                                leftPriority = 1;
                                                rightPriority = 2;
                                            }
                                            fontHeight = (font = new Game(loadImage(33554711))).getHeight();
                                            okLabel = "OK".toCharArray();
                                            plusCommand = new Command("+", 1, leftPriority);
                                            minusCommand = new Command("-", 1, rightPriority);
                                            featureFlags[2] = isEnabled(getProperty("Glu-Demo-Enabled", (String) null));
                                            if (featureFlags[2]) {
                                                loadDemoSettings();
                                            }
                                            ignoreNotify = isEnabled(getProperty("Glu-Ignore-Notify", (String) null));
                                            // For WAP types 1 and 2, upsell needs a non-blank URL
                                            // and the demo needs a non-blank demo URL; otherwise
                                            // each is switched off. The demo settings are loaded
                                            // again here.
                                            if ((wapType = getProperty("Glu-Wap-Type", "0")).equals("2") || wapType.equals("1")) {
                                                featureFlags[0] = isEnabled(getProperty("Glu-Upsell-Enabled", (String) null));
                                                if (featureFlags[0] && (upsellUrl = getProperty("Glu-Upsell-URL", "")).trim().equals("")) {
                                                    featureFlags[0] = false;
                                                }
                                                featureFlags[2] = isEnabled(getProperty("Glu-Demo-Enabled", (String) null));
                                                if (featureFlags[2]) {
                                                    loadDemoSettings();
                                                    if (demoUrl.trim().equals("")) {
                                                        featureFlags[2] = false;
                                                    }
                                                }
                                            }
                                            doubleBuffered = isEnabled(getProperty("Glu-Use-Double-Buffer", (String) null));
                                            cheatsEnabled = isEnabled(getProperty("Glu-Cheats-Enable", (String) null));
                                            testLocalisation = isEnabled(getProperty("Glu-Test-Localisation", (String) null));
                                            // A missing idle threshold becomes 0, which turns the
                                            // idle check off.
                                            idleThreshold = Integer.parseInt(getProperty("Glu-Idle-Threshold", "0"));
                                            releaseAllKeys = isEnabled(getProperty("Glu-Release-All-keys", (String) null));
                                            setScreenSize(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                                            int loaded = 0;
                                            // Record 0 begins with a boolean for storedOption,
                                            // followed by the settings. If reading it fails, the
                                            // record is deleted and defaults are written back
                                            // through the loaded == 0 path.
                                            if (recordExists(0)) {
                                                ByteArrayInputStream byteStream = null;
                                                DataInputStream dataStream = null;
                                                try {
                                                    byte[] record = readRecord(0, 1);
                                                    byteStream = new ByteArrayInputStream(record);
                                                    storedOption = (dataStream = new DataInputStream(byteStream)).readBoolean();
                                                    readSettings(dataStream);
                                                    loaded = 1;
                                                } catch (IOException e) {
                                                    deleteRecord(0);
                                                } finally {
                                                    try {
                                                        if (byteStream != null) {
                                                            byteStream.close();
                                                        }
                                                        if (dataStream != null) {
                                                            dataStream.close();
                                                        }
                                                    } catch (IOException e) {}
                                                }
                                            }
                                            if (loaded == 0) {
                                                storedOption = false;
                                                playerName = defaultPlayerName;
                                                saveSettings();
                                            }
                                            // Record 2 holds the remaining demo plays in its first
                                            // byte; without it, the full demoPlays count is
                                            // granted.
                                            if (featureFlags[2]) {
                                                if (recordExists(2)) {
                                                    byte[] record = readRecord(2, 1);
                                                    demoPlaysLeft = record[0];
                                                } else {
                                                    demoPlaysLeft = demoPlays;
                                                }
                                            }
                                            // The margin is one twentieth of the width: 240 px
                                            // gives 12.
                                            margin = screenWidth / 20;
                                            GameState.hud = new Game(loadImage(33554736));
                                            titleSprite = new Game(loadData(33555019));
                                            logoSprite = new Game(loadData(33554749));
                                            // With no locale chosen (index -1), start-up goes to
                                            // state 4 to pick one, using a different pair of
                                            // fonts.
                                            if (localeIndex == -1) {
                                                nextState = 4;
                                                smallFont = new TextFont(144117687797154422L);
                                                largeFont = new TextFont(144117365674607057L);
                                                break;
                                            }
                                            nextState = 5;
                                            break;
                                        }
                                    case 5:
                                        loadResources();
                                        initSplash();
                                        nextState = 6;
                                        break;
                                    case 7:
                                    case 8:
                                        soundOn = dialogAccepted;
                                        nextState = 9;
                                        break;
                                    case 9:
                                        {
                                            // Each frame adds at most 200 ms, so a slow frame
                                            // cannot skip the slide-in.
                                            splashCounter += Math.min(stateDelta, 200);
                                            if (anyPressed != 0) {
                                                nextState = 12;
                                                break;
                                            }
                                            if (splashCounter > 1500) {
                                                nextState = 10;
                                                break;
                                            }
                                            // bounce every 500 ms while sliding in from the right
                                            int phase = splashCounter % 500 - 250;
                                            // phase runs from -250 to 249, so splashY goes from
                                            // splashBounce at the edges of each 500 ms cycle down
                                            // to 0 in the middle.
                                            splashY = splashBounce * (phase * phase) / 62500;
                                            // splashX moves from screenWidth at 0 ms to
                                            // screenWidth - splashWidth at 1500 ms; halfway, at
                                            // 750 ms, it is screenWidth - splashWidth / 2.
                                            splashX = screenWidth - splashWidth + splashWidth * (1500 - splashCounter) / 1500;
                                            splashSprite = splashFrames[0];
                                            break;
                                        }
                                    case 10:
                                        if (anyPressed != 0) {
                                            nextState = 12;
                                            break;
                                        }
                                        // Timer 1 paces the splash frames, one frame per expiry;
                                        // after the last frame the state moves to 11.
                                        if (timerExpired(1, stateDelta)) {
                                            splashCounter++;
                                        }
                                        if (splashCounter < splashFrames.length) {
                                            splashSprite = splashFrames[splashCounter];
                                            break;
                                        }
                                        nextState = 11;
                                        break;
                                    case 11:
                                        if (anyPressed == 0 && !timerExpired(1, stateDelta)) {
                                            break;
                                        }
                                        nextState = 12;
                                        break;
                                    case 12:
                                        // Progress is (resourcesLoaded + loadedCount) * 100 /
                                        // (resourcesTotal + 1). The +1 keeps the divisor non-zero
                                        // and keeps the value below 100 until the loader finishes:
                                        // 10 of 10 shows 90.
                                        if (threads[0] == null) {
                                            loadProgress = 100;
                                            nextState = 13;
                                            Util.onLoaded();
                                            break;
                                        }
                                        loadProgress = (resourcesLoaded + loadedCount) * 100 / (resourcesTotal + 1);
                                        break;
                                    case 13:
                                        if (anyPressed == 0 && !timerExpired(1, stateDelta)) {
                                            splashCounter += stateDelta;
                                            break;
                                        }
                                        loadingSprite = null;
                                        nextState = 14;
                                        startTimer(0, 3000);
                                        break;
                                    case 14:
                                        if (anyPressed == 0 && !timerExpired(0, stateDelta)) {
                                            break;
                                        }
                                        pressKeySprite = null;
                                        nextState = 15;
                                        playSound(184549905, true);
                                        resumeMusic = false;
                                        break;
                                    case 15:
                                    case 16:
                                        // Timer 0 starts on the first frame in this state; blinkOn
                                        // flips every 500 ms.
                                        if (!timerRunning[0]) {
                                            startTimer(0, 3000);
                                        } else if (timerExpired(0, stateDelta) || anyPressed != 0) {
                                            nextState = state;
                                        }
                                        if ((blinkTime += stateDelta) >= 500) {
                                            blinkOn = !blinkOn;
                                            blinkTime = 0;
                                        }
                                        break;
                                    case 18:
                                        nextState = 19;
                                        break;
                                    case 28:
                                        {
                                            stopSound();
                                            boolean demoUsedUp = false;
                                            // When the demo has a play count, starting a game uses
                                            // one up; once none are left, state 34 is entered
                                            // instead of play.
                                            if (demoPlays > 0) {
                                                demoUsedUp = consumeDemoPlay();
                                            }
                                            if (demoUsedUp) {
                                                nextState = 34;
                                                break;
                                            }
                                            nextState = 100;
                                            break;
                                        }
                                    case 29:
                                        resetProgress();
                                        nextState = 21;
                                        break;
                                    case 37:
                                        exitUrl = pendingUrl;
                                        nextState = 39;
                                        break;
                                    case 49:
                                        if (loadProgress == 100) {
                                            nextState = 19;
                                            break;
                                        }
                                        updateLoading();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // A nextState of 0 means staying in the current state.
                            if (nextState != 0) {
                                setState(nextState);
                            }
                        }
                    }
                    // State 39 ends the application. Clearing ownerThread stops the loop after
                    // this frame.
                    if (state == 39) {
                        ownerThread = null;
                        if (exitUrl != null) {
                            try {
                                // If the exit URL is opened, the MIDlet is destroyed and the rest
                                // of the frame block is skipped. If opening it throws, the code
                                // falls through to the plain notifyDestroyed below.
                                GameCanvas.platformRequest(midlet, exitUrl);
                                ((MIDlet) midlet).notifyDestroyed();
                                break frame;
                            } catch (Exception e) {}
                        }
                        ((MIDlet) midlet).notifyDestroyed();
                    }
                } else {
                    // While paused, the frame only sleeps 100 ms; no input or state is processed.
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                }
            }
            // When double buffering is on, the offscreen image is painted first; serviceRepaints
            // makes the repaint finish before the frame goes on.
            if (!paused) {
                repaintPending = true;
                if (doubleBuffered && bufferGraphics != null) {
                    paintBuffer(bufferGraphics);
                }
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
            }
            long sleepTime = 0L;
            if (transition == 0) {
                // delta is at least 75 here, so 0 - delta is negative and the sleep is always 10
                // ms when no transition is running.
                sleepTime = Math.max(0L - delta, 10L);
            }
            totalTime += delta;
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {}
            }
            long frameEnd;
            // fpsDecimal is the tenths digit of the frame rate: an 80 ms frame gives 1000 / 80 =
            // 12 and 10000 / 80 % 10 = 5, that is 12.5 fps. A frame of 0 ms is skipped, so the
            // divisor is never zero.
            if ((frameEnd = System.currentTimeMillis()) != frameStart) {
                framesPerSecond = 1000L / (frameEnd - frameStart);
                fpsDecimal = 10000L / (frameEnd - frameStart) % 10L;
            }
        } while (ownerThread == runningThread);
        runningThread = null;
    }
}
