/*
 * Runs one kart race scene from loading through results. advanceLoading is called again and again,
 * and each call moves Game.loadPhase one step until it reaches 100. Along the way it reads a
 * binary track file into per-point position, height, width and object tables, loads HUD sprites
 * and strings, and builds the player. Each frame, update advances every actor, ranks the racers,
 * runs collisions, places a chase camera and sorts the visible actors into depth layers. render
 * then projects the road and sprites through that camera and draws the HUD and the result panel.
 * finishRace scores the race, and saveProgress and loadSaveData write and read one persistent
 * record with a fixed byte layout.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Track/race scene: rendering, game flow, scoring, control
public final class GameScreen implements Constants {

    /**
     * Set by the constructor, so static code and the Actor classes (through Actor.screen) reach
     * the one live scene.
     */
    public static GameScreen instance;

    /**
     * Set by resetRace and cleared in update once timeLeft reaches zero, at which point the start
     * sound plays once.
     */
    private boolean startPending;
    /**
     * Fill colour painted behind both the sky tiles and the ground tiles in render.
     */
    public static int skyColor;
    private Game skyImage, groundImage;

    /**
     * World-space camera, rebuilt in update each frame and read by projectPoint and the sprite
     * placement in render. cameraZ already includes cameraSweep.
     */
    public static int cameraX, cameraY, cameraZ;
    public int segmentBase; // first segment index to draw

    /**
     * Stays -1 until set elsewhere. The HUD draws it as the lap total and clamps the shown lap to
     * it.
     */
    public static int lapLimit = -1;
    /**
     * Milliseconds. During the countdown it times the start sound. After finishRace it counts down
     * from 5000.
     */
    public int timeLeft;
    public static int loadIndex;
    /**
     * Index of the track whose data is in memory, or -1 after unloadLevel. advanceLoading compares
     * it to choose the fast retry path.
     */
    private int loadedTrack = -1;
    /**
     * trackIndex >> 1. It selects the sky and ground images and the road and stripe colours.
     */
    private static int trackSet;
    /**
     * Read in update as 1 for the countdown, 0 while racing, 2 while waiting for the player's
     * progress to pass zero, and 3 once finished.
     */
    public static int raceState;
    public static int reservedValue;
    public boolean restartPending;
    /**
     * Alternates between +2 and -2 while a shake runs, otherwise 0. It is added to projected x
     * positions.
     */
    public static int shakeOffset;
    private int shakeTimer;

    /**
     * One row per track point holding {x, y}. Segment indices wrap over length-1 points, so the
     * loop closes at the last point.
     */
    public static int[][] trackPoints;
    /**
     * Both are read from unsigned bytes in the track file. Heights are shifted left by 10 before
     * projection.
     */
    public static short[] segmentHeights, segmentWidths;
    private byte[] segmentFlags;
    /**
     * Static objects of each segment as read from the track file. A slot stays null when its
     * record type builds no actor.
     */
    public static Actor[][] objectGrid;

    /**
     * Counts rivals and the trial HUD while the track is parsed. Because it is static, it keeps
     * that count on a same-track retry and is zeroed only by unloadLevel.
     */
    private static int rivalCount = 0;
    /**
     * Holds rivalCount+1 slots, with the player in slot 0. Rivals fill the later slots as render
     * first reaches their segments.
     */
    public static Kart[] racers = new Kart[0];
    /**
     * Per-frame number of actors in each of the 12 depth layers. update zeroes it before it
     * re-buckets.
     */
    private byte[] layerCounts;
    private static Actor[][] sortedObjects; // objects bucketed per depth layer
    /**
     * Every actor that update advances and projects, packed from index 0 to activeCount-1: karts,
     * their 7 parts each, and spawned rivals.
     */
    private static Actor[] activeObjects = new Actor[200];
    private int activeCount;

    /**
     * Pool of up to 30 effects, packed in order. effectCount is the number in use.
     */
    public static Effect[] effects;
    public static int effectCount;
    /**
     * The player's kart, rebuilt at phase 60 of each full load.
     */
    public static Driver player;
    /**
     * The trial target created while the track is parsed in mode 2. Its health decides the mode 2
     * result, the banners and the boss gauge.
     */
    private static Hud trialHud;

    private int collisionAngle; // -1 or the angle to the first rival in reach
    public boolean readyToStart;
    /**
     * Speed statistics gathered while raceState is 0. speedValue uses the same scaling as the HUD
     * speed readout.
     */
    private int totalSpeed, speedSamples, updateCount, speedValue;
    /**
     * Milliseconds since the finish. It drives the timed stages of the result screen.
     */
    public static int resultTimer;
    private static boolean raceWon;
    /**
     * Maps place-1 to a racer slot index, with -1 where no racer has claimed that place since
     * resetRace.
     */
    private int[] rankOrder;
    /**
     * The base distance is 36 units, and the turbo adds up to 25 more (see update).
     */
    public int cameraDistance;
    /**
     * Camera height from the previous frame. Comparing it with the new one decides which way
     * cameraSweep moves.
     */
    private int prevCameraZ;
    private int heading;

    /**
     * HUD sprites loaded once at phase 50 when null. unloadLevel nulls them, so they survive
     * same-track retries.
     */
    private static Game minimapHalf;
    private static Game playerMarker;
    private static Game rivalMarker;
    private static Game bossMarker;
    private static Game lapCaption;
    private static Game placeCaption;
    private static Game lapDigits;
    private static Game placeDigits;
    private static Game speedDigits;
    private static Game placeSlash;
    private static Game lapSlash;
    private static Game speedPanel;
    private static Game spinner;
    public static Game itemIcons;
    private static Game itemSlot;
    private static Game healthIcon;
    public static Game modeBadge;
    private static Game pointsCaption;
    private static Game touchControl;
    private static Game pointerArrow;
    private static Game itemArrow;
    /**
     * Labels for the result rows, indexed like resultScores: 0 base, 1 damage bonus, 2 crashCount,
     * 3 airTime, 4 negated raceTime, 5 total, 6 running totalScore.
     */
    private String[] resultLabels;
    private int[] resultScores;
    private int[] panelValues = new int[6];

    public static boolean messageShown = false;
    public static int messageTickCount;

    public static String levelUnlockText, bonusUnlockText, itemUnlockText, extraUnlockText;
    public static String unlockCaption;
    private static String cancelLabel, hintTextA, hintTextB, hintTextC;
    private String winText, loseText;
    /**
     * Wrapped text triple used by render: row 0 holds the characters, and rows 1 and 2 hold the
     * start and end of each line.
     */
    private char[][] retryText;
    public String[] messageTexts = new String[9];
    public String levelTitle;

    /**
     * Copied from Game at phase 50 so the HUD can draw without going through Game each time.
     */
    public static Font2 smallFont, defaultFont;

    /**
     * At most one hint is drawn, checked in the order A, B, C. hintTicks counts frames down and is
     * cleared while part 2 is engaged.
     */
    public static boolean hintOnA, hintOnB, hintOnC;
    public static int hintTicks;

    public static String[] levelNames;
    public static String[] kartNames;

    /**
     * Checked in this class as 0, 1, 2 or 3, and it picks the win rule and the result flow. Only
     * mode 2 creates trialHud, and only mode 1 draws the damage gauge.
     */
    public static int gameMode;

    /**
     * True until the first load reaches phase 100. Later loads then skip the gauge, string and
     * name steps, whose results are still held.
     */
    private boolean loadAssets = true;
    /**
     * Vertical offset added to the camera height: large while counting down, then easing against
     * height changes.
     */
    private int cameraSweep;
    /**
     * Set to one twentieth of the screen width. It is the right margin for the speed panel and the
     * health bar.
     */
    private int hudOffsetX;
    public static boolean overlayVisible = false;
    public static Kart focusRacer = null;
    private static Animation camera3DOverlay = null;
    private static Animation countdownAnim;

    /**
     * Item strip state. selectedItem is -1 when empty. scrollMode is 0 at rest, 1 while a new item
     * slides up, and 2 while the used item slides down. scrollY is the moving clip top.
     */
    private static boolean pointerShown;
    private static int overlayType = 0;
    private static int blinkTicks = 0;
    private static boolean blinkState;
    private static int selectedItem = -1;
    private static int animTicks = 0;
    private static int scrollY = 0;
    private static int scrollMode = 0;

    /**
     * Race statistics that resetRace zeroes. finishRace turns them into result rows 1 to 4.
     */
    static int damageTaken, wreckCount, crashCount, airTime, raceTime;
    // Damage the player has dealt to the other karts.
    static int damageDealt;
    /**
     * Counts up by 20 per rendered frame toward resultScores[5]. Confirming early on the result
     * screen jumps it to the total.
     */
    private static int displayedScore;
    static int totalScore;
    static int totalStars;
    /**
     * Set once the count-up finishes and saveProgress has run, so the result is written only once
     * per race.
     */
    public static boolean resultSaved;

    /**
     * Unlock outcomes from finishRace, read elsewhere after the result screen. Each is set only on
     * the race where a threshold is first crossed.
     */
    static boolean levelUnlocked;
    static boolean bonusUnlocked;
    static boolean extraUnlocked;
    static boolean itemUnlocked;
    static boolean hasNitro;
    static int newLevelIndex;
    static int bonusIndex;
    static int extraIndex;
    static int nitroTrack;

    /**
     * Saved progress per level. goldStars keeps the best mode 0 stars, silverStars the best mode 1
     * stars, starMask one bit per level won in mode 2, and unlockFlags bit 1<<mode for the first
     * mode 0 or 1 win.
     */
    static byte[] goldStars;
    static byte[] silverStars;
    static byte starMask;
    static byte extraFlags;
    static byte[] trackProgress;
    static byte finalFlags;
    static byte[] unlockFlags;

    /**
     * Result panel scrolling. scrollOffset is half the overflow beyond the screen, and
     * scrollAdjust steps from 0 down to -2*scrollOffset.
     */
    private int scrollOffset = 0;
    private int scrollAdjust = 0;

    /**
     * Race-start gates. menuOpen pauses update until it is dismissed, and the first dismissal
     * while firstRun holds reopens it with an opening banner.
     */
    static boolean hudHidden;
    static boolean menuOpen;
    static boolean firstRun;
    static boolean hintsPending;
    static boolean quitRequested;
    /**
     * Milliseconds since the last banner. It times menu and quit dismissal and the 5000 ms
     * resetFlags call.
     */
    static int elapsedMs;
    /**
     * Milliseconds since the last banner, frozen after the finish. addBanner needs at least 10000.
     */
    static int messageCooldown;
    static int startSoundIndex;
    private static boolean tutorialEnabled = false;
    /**
     * True when the segment behind the player has height 1 or 11. The tutorial overlay draws only
     * while it is false.
     */
    private static boolean racersOnTrack = false;
    /**
     * Frame counter that render decrements, except while Game.state is 30.
     */
    public static int hitFlash = 0;

    /**
     * Per-index caches filled by loadTrackData, 150 entries each. A pointCounts entry above zero
     * marks that index as loaded. unloadLevel reallocates them all.
     */
    static int[] pointCounts = new int[150];
    private static int[] wallCounts = new int[150];
    static int[][] wallOffsets = new int[150][];
    static int[] jumpCounts = new int[150];
    static int[][][] jumpData = new int[150][][];
    static int[] triggerCounts = new int[150];
    static int[][][] triggerData = new int[150][][];
    private static int[] boostCounts = new int[150];
    private static int[][][] boostData = new int[150][][];
    private static int[] gateCounts = new int[150];
    private static int[][][] gateData = new int[150][][];
    static int[] headerFlags = new int[150];
    static int[][][] pointData = new int[150][][];

    static int[][] colorTable = new int[256][2];
    static int[] tintTable = new int[64];
    static int[] tintCache = new int[64];

    /**
     * Segments whose slots hold rivals or the trial HUD. The same-track retry resets those actors
     * from here.
     */
    private static int[] rivalSegments;
    private static int rivalSegmentCount;
    /**
     * Fixed-point cosine and sine of the camera heading. Products with them are shifted right by
     * 10.
     */
    static int cosHeading, sinHeading;

    /**
     * Set each update and cleared at the end of render. They gate the top HUD (minimap, place,
     * lap, speed) and the bottom HUD (health, items, message).
     */
    public static boolean speedHudDirty;
    public static boolean hudDirty;
    public static boolean godMode;
    private static int maxSegment;
    public static int idleCounter;

    // -- Race result state --

    public static boolean scoreReady;

    static {
        // Room for 8 rival segments. maxSegment 1001 is the highest segment index that may receive
        // a Prop.
        rivalSegments = new int[8];
        maxSegment = 1001;
        idleCounter = 0;
        scoreReady = false;
    }

    public GameScreen() {
        instance = this;
        Actor.screen = this;
    }

    public final void startStage() {
        // The load index is passed to advanceLoading, which uses it to pick the track file, the
        // sky and the ground.
        Game.tipStart = -1;
        // The load index packs the level and mode as level*2, plus 1 for mode 2. Level 3 in mode 2
        // gives 7. Later, trackSet = trackIndex>>1 recovers the level.
        loadIndex = (Game.selectedLevel << 1) + (gameMode == 2 ? 1 : 0);
        // Only the first step runs here. The rest of loading needs more advanceLoading calls until
        // loadPhase reaches 100.
        advanceLoading(loadIndex);
    }

    /**
     * Picks the countdown animation sequence for the current language: 11 for "ptbr", 9 for "es",
     * and 5 for "en" or any other code.
     */
    private static int countdownSequence() {
        if (Game.localeCodes[Game.languageIndex].equals("en")) {
            return 5;
        }
        if (Game.localeCodes[Game.languageIndex].equals("ptbr")) {
            return 11;
        }
        if (Game.localeCodes[Game.languageIndex].equals("es")) {
            return 9;
        }
        return 5;
    }

    /**
     * Runs exactly one loading step per call, chosen by the current Game.loadPhase range. Each
     * step writes its new phase before doing its work. When the same track is already loaded, the
     * first step resets the race and jumps straight to phase 100.
     */
    public final void advanceLoading(int trackIndex) {
        // Any exception in a step is printed and swallowed. Since the phase was already advanced,
        // the next call goes on to the following step.
        try {
            if (Game.loadPhase < 1) {
                resultSaved = false;
                Game.loadPhase = 1;
                // Fast retry path: track tables, sprites and HUD assets stay in memory, and only
                // the racers, active objects and item state are rebuilt.
                if (loadedTrack == trackIndex) {
                    // Same track as loaded: reuse its data and restart the race
                    for (int i = 0; i < activeCount; i++) {
                        activeObjects[i] = null;
                    }
                    activeCount = 0;
                    // The racer array is rebuilt at rivalCount+1 slots, one for the player plus
                    // each rival counted during track parsing.
                    racers = new Kart[rivalCount + 1];
                    player.reset();
                    messageShown = false;
                    addRacer(player);
                    int j = 0;
                    try {
                        for (; j < 7; j++) {
                            // The player's 7 parts follow the kart in the active list, the same
                            // order phase 75 uses.
                            addObject(player.parts[j]);
                        }

                        // Only kind 9 and 10 actors in rivalSegments are reset. An exception from
                        // one actor is swallowed, so the rest still reset.
                        for (int i = 0; i < rivalSegmentCount; i++) {
                            for (int k = 0; k < objectGrid[rivalSegments[i]].length; k++) {
                                try {
                                    if (objectGrid[rivalSegments[i]][k].kind == 10
                                            || objectGrid[rivalSegments[i]][k].kind == 9) {
                                        System.out.println(" retrylevel 6.2");
                                        objectGrid[rivalSegments[i]][k].reset();
                                        System.out.println(" retrylevel 6.3");
                                    }
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Clears the item strip, the turbo value (part 3) and the shield timer (part
                    // 2), and resets the range of every part.
                    selectedItem = -1;
                    scrollMode = 0;
                    player.parts[3].value = 0;
                    player.parts[2].timer = 0;
                    for (int i = 0; i < 7; i++) {
                        player.parts[i].setRange(-1);
                    }
                    cameraDistance = 36;
                    // Rewinds the countdown so resetRace can time the start from its full
                    // duration.
                    countdownAnim.setSequence(countdownSequence(), false);
                    Game.loadPhase = 100;
                    resetRace();
                    return;
                }
                // A different track: release what the last race held before the steps below
                // rebuild everything.
                Game.releaseResources();
                // The tutorial overlay is on only for levels whose first levelData column is 1.
                if (GameData.levelData[Game.selectedLevel][0] == 1) {
                    tutorialEnabled = true;
                }
                else {
                    tutorialEnabled = false;
                }
            }
            else if (Game.loadPhase < 4) {
                // Writes the current progress record before the new level's data is loaded.
                Game.loadPhase = 4;
                saveProgress();
            }
            else if (Game.loadPhase < 5) {
                // Several branches only advance the phase number, which still counts as one step
                // of the loader.
                Game.loadPhase = 5;
            }
            else if (Game.loadPhase < 6) {
                Game.loadPhase = 6;
                if (loadAssets) {
                    new Gauge();
                    hudOffsetX = Game.screenWidth / 20;
                }
            }
            else if (Game.loadPhase < 8) {
                Game.loadPhase = 8;
            }
            else if (Game.loadPhase < 9) {
                Game.loadPhase = 9;
                if (loadAssets) {
                    // These strings survive between loads, so they are fetched only while
                    // loadAssets is still true.
                    winText = Game.getString(570360101);
                    loseText = Game.getString(570360110);
                    retryText = Game.largeFont.wrapText(Game.getString(570360145), Game.screenWidth - 6);
                    levelUnlockText = Game.getString(570360105);
                    bonusUnlockText = Game.getString(570360357);
                    itemUnlockText = Game.getString(570360436);
                    unlockCaption = Game.getString(570360358);
                    extraUnlockText = Game.getString(570360365);
                    resultLabels = new String[7];
                    resultLabels[0] = Game.getString(570360242);
                    resultLabels[1] = Game.getString(570360186);
                    resultLabels[2] = Game.getString(570360252);
                    resultLabels[3] = Game.getString(570360389);
                    resultLabels[4] = Game.getString(570360143);
                    resultLabels[5] = Game.getString(570360089);
                    resultLabels[6] = Game.getString(570360170);
                    Game.getString(570360148);
                    Game.getString(570360215);
                    Game.getString(570360250);
                    cancelLabel = Game.getString(570360291);
                    hintTextA = Game.getString(570360308);
                    hintTextB = Game.getString(570360212);
                    hintTextC = Game.getString(570360241);
                }
            }
            else if (Game.loadPhase < 10) {
                Game.loadPhase = 10;
                // Clearing the loaded flag makes GameData.load read its tables again before the
                // level's values are applied.
                GameData.loaded = false;
                GameData.load();
                GameData.applyLevel(Game.selectedLevel);
                if (loadAssets) {
                    levelNames = new String[GameData.levelCount];
                    // Names are filled for level indices 0 to 6, in an array sized to
                    // GameData.levelCount.
                    for (int i = 0; i < 7; i++) {
                        levelNames[i] = Game.getString(GameData.levelNameIds[i]);
                    }
                    kartNames = new String[8];
                    for (int i = 0; i < kartNames.length; i++) {
                        kartNames[i] = Game.getString(Constants.kartNameIds[i]);
                    }
                }

            }
            else if (Game.loadPhase < 15) {
                Game.loadPhase = 15;
                Game.loadTables();
            }
            else if (Game.loadPhase < 19) {
                Game.loadPhase = 19;
            }
            else if (Game.loadPhase < 20) {
                Game.loadPhase = 20;
                // The steps from here through phase 46 each load one sprite group with scale data.
                loadScaledGroup(0);
            }
            else if (Game.loadPhase < 25) {
                Game.loadPhase = 25;
                loadScaledGroup(8);
            }
            else if (Game.loadPhase < 30) {
                Game.loadPhase = 30;
                loadScaledGroup(27);
            }
            else if (Game.loadPhase < 34) {
                Game.loadPhase = 34;
            }
            else if (Game.loadPhase < 35) {
                Game.loadPhase = 35;
                loadScaledGroup(1);
            }
            else if (Game.loadPhase < 36) {
                Game.loadPhase = 36;
                loadScaledGroup(2);
            }
            else if (Game.loadPhase < 39) {
                Game.loadPhase = 39;
            }
            else if (Game.loadPhase < 40) {
                Game.loadPhase = 40;
                loadScaledGroup(3);
            }
            else if (Game.loadPhase < 41) {
                Game.loadPhase = 41;
            }
            else if (Game.loadPhase < 42) {
                Game.loadPhase = 42;
                loadScaledGroup(4);
            }
            else if (Game.loadPhase < 44) {
                Game.loadPhase = 44;
            }
            else if (Game.loadPhase < 45) {
                Game.loadPhase = 45;
                loadScaledGroup(5);
            }
            else if (Game.loadPhase < 46) {
                Game.loadPhase = 46;
                loadScaledGroup(6);
            }
            else if (Game.loadPhase < 49) {
                Game.loadPhase = 49;
            }
            else if (Game.loadPhase < 50) {
                Game.loadPhase = 50;
                // Each asset set is created only when still null, so a later load reuses it until
                // unloadLevel clears it.
                if (countdownAnim == null) {
                    countdownAnim = new Animation();
                    Game.loadDefaultGroup();
                    countdownAnim.load(7, 0);
                    countdownAnim.setSequence(countdownSequence(), false);
                }
                if (Kart.game == null) {
                    Kart.game = new Game(Game.loadPack(33554724));
                    new Game(Game.loadPack(33554905));
                }
                if (minimapHalf == null) {
                    minimapHalf = new Game(Game.loadPack(33555054), 5);
                    playerMarker = new Game(Game.loadPack(33554783));
                    rivalMarker = new Game(Game.loadPack(33555043));
                    bossMarker = new Game(Game.loadPack(33554935));
                }
                if (camera3DOverlay == null) {
                    camera3DOverlay = new Animation(27, 0);
                    camera3DOverlay.setSequence(1, true);
                }
                if (lapCaption == null) {
                    lapCaption = new Game(Game.loadPack(587137647));
                    lapSlash = new Game(Game.loadPack(33554807));
                    lapDigits = new Game(Game.loadPack(33554864));
                }
                if (placeCaption == null) {
                    placeCaption = new Game(Game.loadPack(587137422));
                    placeSlash = new Game(Game.loadPack(33555050));
                    placeDigits = new Game(Game.loadPack(33554765));
                }
                if (speedPanel == null) {
                    speedPanel = new Game(Game.loadPack(587137414));
                    speedDigits = new Game(Game.loadPack(33554966));
                }
                if (itemSlot == null) {
                    itemSlot = new Game(Game.loadPack(33554890));
                }
                if (healthIcon == null) {
                    healthIcon = new Game(Game.loadPack(33554788));
                }

                if (spinner == null) {
                    spinner = new Game(Game.loadPack(33554900));
                }
                smallFont = Game.smallFont;
                defaultFont = Game.largeFont;
                // Clears the six panel values for the new race.
                for (int i = 0; i < 6; i++) {
                    panelValues[i] = 0;
                }
                messageTexts[0] = Game.getString(570360172);
                messageTexts[1] = Game.getString(570360325);
                messageTexts[2] = Game.getString(570360415);
                messageTexts[3] = Game.getString(570360140);
                messageTexts[4] = Game.getString(570360222);
                messageTexts[5] = Game.getString(570360307);
                messageTexts[6] = Game.getString(570360088);
                messageTexts[7] = Game.getString(570360174);
                messageTexts[8] = Game.getString(570360248);

                // Mode 2 needs the level title, the badge, and the icon strip and check mark drawn
                // by drawBossGauge. Mode 1 needs the caption for its damage gauge.
                if (gameMode == 2) {
                    levelTitle = Game.getString(Constants.levelTitleIds[Game.selectedLevel]);
                    modeBadge = new Game(Game.loadPack(33554998));
                    Game.levelIcons = new Game(Game.loadData(33554820));
                    Game.checkIcon = new Game(Game.loadData(33554714));
                }
                else if (gameMode == 1) {
                    pointsCaption = new Game(Game.loadPack(587137288));
                }
                touchControl = new Game(Game.loadPack(33555001), 5);
                itemArrow = new Game(Game.loadPack(33554959));
                pointerArrow = new Game(Game.loadPack(33554802));
            }
            else if (Game.loadPhase < 54) {
                Game.loadPhase = 54;
            }
            else if (Game.loadPhase < 55) {
                Game.loadPhase = 55;
            }
            else if (Game.loadPhase < 59) {
                Game.loadPhase = 59;
            }
            else if (Game.loadPhase < 60) {
                Game.loadPhase = 60;
                // The chosen kart's sprite group is 11+selectedKart. unloadLevel releases the same
                // index.
                loadScaledGroup(11 + Game.selectedKart);
                player = new Driver(7, 11 + Game.selectedKart, Game.selectedKart);
            }
            else if (Game.loadPhase < 64) {
                Game.loadPhase = 64;
            }
            else if (Game.loadPhase < 65) {
                Game.loadPhase = 65;
                // Load track file
                DataInputStream stream = Game.openStream(Constants.TRACK_FILES[trackIndex]);
                short totalPoints = stream.readShort();
                trackPoints = new int[totalPoints][2];
                segmentHeights = new short[totalPoints];
                segmentWidths = new short[totalPoints];
                segmentFlags = new byte[totalPoints];
                objectGrid = new Actor[totalPoints][];

                for (int i = 0; i < totalPoints; i++) {
                    trackPoints[i][0] = stream.readInt();
                    trackPoints[i][1] = stream.readInt();
                    segmentHeights[i] = (short) stream.read();
                    segmentWidths[i] = (short) stream.read();
                    segmentFlags[i] = (byte) stream.read();
                }
                DataInputStream reader = stream;
                int segments = trackPoints.length;

                // skip the two node tables
                int soundNodeCount = reader.read();
                int demoNodeCount = reader.read();
                for (int i = 0; i < soundNodeCount; i++) {
                    reader.readShort();
                }
                for (int i = 0; i < demoNodeCount; i++) {
                    reader.readShort();
                }
                // Each segment starts with an object count byte. Every object record holds type,
                // lane and lateral+100, and types below 64 add a variant byte and a power percent
                // byte.
                for (int s = 0; s < segments; s++) {
                    int objCount = reader.read();
                    int start = 0;
                    // In mode 2, the segment named by levelData column 14 gets an extra first slot
                    // for the trial HUD actor. That actor counts as a racer and is placed in
                    // rivalSegments.
                    if (gameMode == 2 && s == GameData.levelData[Game.selectedLevel][14]) {
                        objCount++;
                        // The trial HUD takes slot 0, and the file's own records fill slots 1 to
                        // objCount-1.
                        objectGrid[s] = new Actor[objCount];
                        // Each loadGroup call gets its own fresh copy of spriteScales.
                        int[] tableCopy = new int[Constants.spriteScales.length];
                        System.arraycopy(Constants.spriteScales, 0, tableCopy, 0, Constants.spriteScales.length);
                        // The trial target's sprite group is 19 plus levelData column 13.
                        Game.loadGroup(19 + GameData.levelData[Game.selectedLevel][13], 0, tableCopy);
                        trialHud = new Hud();
                        trialHud.init();
                        objectGrid[s][0] = trialHud;
                        rivalCount++;
                        start = 1;
                        rivalSegments[rivalSegmentCount++] = s;
                    }
                    else {
                        objectGrid[s] = new Actor[objCount];
                    }
                    for (int i = start; i < objCount; i++) {
                        int objectType = reader.read() & 0xFF;
                        int lane = reader.read();
                        // Stored with a bias of 100, so a byte of 85 gives -15 and a byte of 115
                        // gives +15.
                        int lateral = (reader.read() & 0xFF) - 100;
                        int variant = 0;
                        int powerPercent = 100;
                        if (objectType < 64) {
                            variant = reader.read() & 0xFF;
                            powerPercent = reader.read() & 0xFF;
                        }
                        if (objectType < 64) {
                            // Type 0 makes a TimedSprite whose kind follows the variant: 0→11,
                            // 1→12, 2→13, 3→16, 4→14, 5→15. Any other variant leaves the slot
                            // null.
                            if (objectType == 0) {
                                if (variant == 0) {
                                    objectGrid[s][i] = new TimedSprite(11, objectType, s, lane, lateral, variant, true);
                                }
                                else if (variant == 1) {
                                    objectGrid[s][i] = new TimedSprite(12, objectType, s, lane, lateral, variant, true);
                                }
                                else if (variant == 4) {
                                    objectGrid[s][i] = new TimedSprite(14, objectType, s, lane, lateral, variant, true);
                                }
                                else if (variant == 5) {
                                    objectGrid[s][i] = new TimedSprite(15, objectType, s, lane, lateral, variant, true);
                                }
                                else if (variant == 3) {
                                    objectGrid[s][i] = new TimedSprite(16, objectType, s, lane, lateral, variant, true);
                                }
                                else if (variant == 2) {
                                    objectGrid[s][i] = new TimedSprite(13, objectType, s, lane, lateral, variant, true);
                                }
                            }
                            else if (objectType >= 19 && objectType <= 26) {
                                int[] tableCopy = new int[Constants.spriteScales.length];
                                System.arraycopy(Constants.spriteScales, 0, tableCopy, 0, Constants.spriteScales.length);
                                Game.loadGroup(objectType, 0, tableCopy);
                                int difficulty = objectType - 19;
                                Rival rival = new Rival(9, objectType, difficulty);
                                // A power byte of 250 marks a full-power rival and is then treated
                                // as 100%. Otherwise strength and power are scaled by powerPercent
                                // percent.
                                if (powerPercent == 250) {
                                    rival.fullPower = true;
                                    powerPercent = 100;
                                }
                                rival.strength = rival.strength * powerPercent / 100;
                                rival.power = rival.power * powerPercent / 100;
                                rival.init();
                                objectGrid[s][i] = rival;
                                rivalCount++;
                                // rivalSegments holds 8 entries. A track with more than 8 rivals plus
                                // trial slots overflows it, and the exception is swallowed by the
                                // outer catch.
                                rivalSegments[rivalSegmentCount++] = s;
                            }
                            else if (objectType == 8) {
                                objectGrid[s][i] = new TimedSprite(18, objectType, s, lane, lateral, variant, false);
                            }
                        }
                        else {
                            // Types 64 and above become kind 17 Props of type-64. Segments beyond
                            // maxSegment leave the slot null, but the record has already been
                            // read. Types not matched above also leave null slots.
                            if (s > maxSegment) {
                                continue;
                            }
                            objectGrid[s][i] = new Prop(17, objectType - 64, s, lane, lateral);
                        }
                    }
                }
                reader.close();
                stream.close();
            }
            else if (Game.loadPhase < 75) {
                Game.loadPhase = 75;
                // Only the player is placed now. Each rival joins through addRacer when render
                // first reaches its segment.
                racers = new Kart[rivalCount + 1];
                addRacer(player);
                for (int i = 0; i < 7; i++) {
                    addObject(player.parts[i]);
                }
            }
            else if (Game.loadPhase < 80) {
                Game.loadPhase = 80;
                trackSet = trackIndex >> 1;
                skyImage = new Game(Game.loadPack(Constants.SKY_RES[trackSet]));
                groundImage = new Game(Game.loadPack(Constants.GROUND_RES[trackSet]));
                // Twelve depth layers with 72 slots each, matching the 12-segment window that
                // update buckets and render draws.
                layerCounts = new byte[12];
                sortedObjects = new Actor[12][72];
                // Recording the index sends a retry of this track down the fast path in the first
                // step.
                loadedTrack = trackIndex;
            }
            else if (Game.loadPhase < 85) {
                Game.loadPhase = 85;
                Effect.loadAll();
            }
            else if (Game.loadPhase < 90) {
                Game.loadPhase = 90;
            }
            else if (Game.loadPhase < 100) {
                Game.loadPhase = 100;
                // Clearing loadAssets makes later loads skip the string and gauge steps.
                loadAssets = false;
                resetRace();
            }
            // Runs after every step, including the fast retry path's return? No: the fast path
            // returns first, so this runs after every other step.
            Game.runGc();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the given sprite group with argument 0 and a fresh copy of spriteScales, the same call
     * the loader repeats for many groups.
     */
    private static void loadScaledGroup(int group) {
        int[] tableCopy = new int[Constants.spriteScales.length];
        System.arraycopy(Constants.spriteScales, 0, tableCopy, 0, Constants.spriteScales.length);
        Game.loadGroup(group, 0, tableCopy);
    }

    /**
     * Puts the scene back to the start of a race. It needs player, trackPoints, countdownAnim and
     * the active list already in place, and it ends with one update(0) to set the camera and depth
     * layers before the first render.
     */
    private void resetRace() {
        hudDirty = true;
        speedHudDirty = true;
        hudHidden = true;
        firstRun = true;
        hintsPending = true;
        menuOpen = false;
        quitRequested = false;
        messageShown = false;
        damageTaken = 0;
        wreckCount = 0;
        crashCount = 0;
        airTime = 0;
        raceTime = 0;
        resultTimer = 0;
        shakeTimer = 0;
        hitFlash = 0;
        // Every pooled effect is marked released before the pool array is replaced.
        for (int i = 0; i < effectCount; i++) {
            effects[i].pooled = true;
            effects[i].done = false;
            effects[i].released = true;
        }

        effectCount = 0;
        effects = new Effect[30];
        // Resets each active actor. On the fast retry path this list holds only the player and its
        // parts.
        for (int i = 0; i < activeCount; i++) {
            activeObjects[i].reset();
        }
        // The start sound fires 1000 ms before the countdown's full duration. With a 4000 ms
        // countdown, timeLeft starts at 3000, and the sound plays after 3000 ms of updates.
        timeLeft = countdownAnim.duration() - 1000;
        readyToStart = true;
        startPending = true;
        restartPending = false;
        raceState = 1;
        selectedItem = -1;
        totalSpeed = 0;
        speedSamples = 0;
        updateCount = 0;
        speedValue = 0;
        overlayType = 0;
        // Drops keys held from the previous screen so they do not act at the start.
        Game.heldKeys = 0;

        player.reset();
        // The player starts at the second-to-last point, which is just before the start line of
        // the closed loop, at lateral offset 15.
        player.placeAt(trackPoints.length - 2, 15);

        cameraDistance = 36;
        // One entry per racer slot, all -1 until the first ranking pass fills them.
        rankOrder = new int[rivalCount + 1];
        for (int i = 0; i <= rivalCount; i++) {
            rankOrder[i] = -1;
        }
        // A zero-length update places the camera and fills the depth layers so the first render
        // has data.
        update(0);
    }

    /**
     * Releases every sprite group the loader took (0 to 8 except 7's place in order, 27, rival
     * groups 19 to 26, and the kart group), then clears all per-track state so the next
     * advanceLoading does a full load.
     */
    public final void unloadLevel() {
        Game.unloadGroup(0, 0);
        Game.unloadGroup(1, 0);
        Game.unloadGroup(2, 0);
        Game.unloadGroup(3, 0);
        Game.unloadGroup(4, 0);
        Game.unloadGroup(5, 0);
        Game.unloadGroup(6, 0);
        Game.unloadGroup(27, 0);
        Game.unloadGroup(7, 0);
        Game.unloadGroup(8, 0);
        // Releases groups 19..26, the same range used for rival object types.
        for (int i = 0; i < 8; i++) {
            Game.unloadGroup(i + 19, 0);
        }
        Game.unloadGroup(11 + Game.selectedKart, 0);

        countdownAnim = null;
        minimapHalf = null;
        playerMarker = null;
        rivalMarker = null;
        bossMarker = null;
        speedPanel = null;
        lapCaption = null;
        placeCaption = null;
        itemSlot = null;
        healthIcon = null;
        spinner = null;
        modeBadge = null;
        pointsCaption = null;
        touchControl = null;
        itemArrow = null;
        pointerArrow = null;
        trialHud = null;
        loadedTrack = -1;
        trackPoints = null;
        segmentHeights = null;
        segmentWidths = null;
        segmentFlags = null;
        objectGrid = null;
        player = null;
        racers = new Kart[0];
        for (int i = 0; i < activeCount; i++) {
            activeObjects[i] = null;
        }
        activeCount = 0;
        for (int i = 0; i < effectCount; i++) {
            effects[i].pooled = true;
            effects[i].done = false;
            effects[i].released = true;
        }
        effectCount = 0;
        effects = new Effect[30];
        rivalCount = 0;
        skyImage = null;
        groundImage = null;
        layerCounts = null;
        sortedObjects = null;
        effects = null;
        hudHidden = true;
        firstRun = true;
        // The track data caches are replaced with empty 150-entry arrays, so loadTrackData reads
        // each index again on demand.
        pointCounts = null;
        wallCounts = null;
        wallOffsets = null;
        jumpCounts = null;
        jumpData = null;
        triggerCounts = null;
        triggerData = null;
        boostCounts = null;
        boostData = null;
        gateCounts = null;
        gateData = null;
        headerFlags = null;
        pointData = null;
        pointCounts = new int[150];
        wallCounts = new int[150];
        wallOffsets = new int[150][];
        jumpCounts = new int[150];
        jumpData = new int[150][][];
        triggerCounts = new int[150];
        triggerData = new int[150][][];
        boostCounts = new int[150];
        boostData = new int[150][][];
        gateCounts = new int[150];
        gateData = new int[150][][];
        headerFlags = new int[150];
        pointData = new int[150][][];
        // A new 8-entry array and a zero count make the next parse start from an empty list.
        rivalSegments = null;
        rivalSegments = new int[8];
        rivalSegmentCount = 0;
    }

    /** Puts a kart into the first free racer slot and registers it as an active object. */
    private void addRacer(Kart racer) {
        int index;
        // Scans for the first null slot among the rivalCount+1 racer slots.
        for (index = 0; index < rivalCount + 1 && racers[index] != null; index++) {
        }
        racers[index] = racer;
        addObject(racer);
    }

    /** Registers an object in the active object array. */
    private void addObject(Actor obj) {
        activeObjects[activeCount++] = obj;
    }

    /** Adds an effect to the visual effects pool while there is room. */
    public static void addEffect(Effect effect) {
        // Once 30 effects are in use, the new one is not stored and its pooled flag is left as it
        // was.
        if (effectCount < 30) {
            int index = effectCount;
            effects[index] = effect;
            effects[index].pooled = false;
            effectCount++;
        }
    }

    /**
     * Releases the effect at index and shifts every later effect down one slot, so the pool stays
     * packed and in order. Removing index 0 from three effects moves slot 1 to 0 and slot 2 to 1,
     * copies the null above into slot 2, and leaves a count of 2.
     */
    private static void removeEffectAt(int index) {
        effects[index].pooled = true;
        effects[index].done = false;
        effects[index].released = true;
        effects[index] = null;
        for (; index < effectCount; index++) {
            // Slot 29 has no slot above it, so it is cleared instead of copied.
            if (index == 29) {
                effects[index] = null;
            }
            else {
                effects[index] = effects[index + 1];
            }
        }
        effectCount--;
    }

    /** Removes a specific effect from the effects pool, marking it as pooled. */
    public static void removeEffect(Effect effect) {
        // Matches by identity. An effect that is not in the pool is left alone.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] == effect) {
                removeEffectAt(i);
                return;
            }
        }
    }

    /**
     * Advances the scene by delta milliseconds. Menu, quit prompt and result screen input each
     * return early. Otherwise it steps effects and actors, ranks the racers, runs collisions,
     * places the camera, projects and buckets the actors, runs the countdown, checks for the
     * finish and handles items.
     */
    public final void update(int delta) {
        if (ScreenManager.cheatsActive) {
            // Debug keys, active only when ScreenManager.cheatsActive is set. One key toggles godMode;
            // the other key, or a tap in the top-right corner, forces an immediate win.
            if (Game.isKeyDown(1048576)) {
                godMode = !godMode;
            }
            else if (Game.isKeyDown(512) || Game.touchX > Game.screenWidth - 10 && Game.touchY < 10) {
                player.place = 1;
                if (gameMode == 1) {
                    damageTaken = GameData.levelData[Game.selectedLevel][12];
                }
                else if (gameMode == 2) {
                    trialHud.health = 0;
                }
                finishRace();
            }
        }
        // Both HUD halves redraw after every update, and render clears the flags once it has drawn
        // them.
        hudDirty = true;
        speedHudDirty = true;
        // messageTickCount counts update calls, not milliseconds. When it runs out, the message,
        // its focus racer and the map overlay clear together.
        if (messageShown && --messageTickCount <= 0) {
            messageShown = false;
            focusRacer = null;
            overlayVisible = false;
        }
        elapsedMs += delta;

        if (raceState != 3) {
            messageCooldown += delta;
        }
        // idleCounter climbs to at most 10 while no menu is open and drops to 0 whenever one is.
        if (!menuOpen && idleCounter < 10) {
            idleCounter++;
        }
        // While a menu is open, nothing else in the scene moves. It closes after 5000 ms or on a
        // key or pointer release. The first close sets the cooldown to 10000 so addBanner lets the
        // opening banner through.
        if (menuOpen) {
            idleCounter = 0;
            if (elapsedMs >= 5000 || Game.isKeyDown(32768) || Game.pointerReleased || Game.isKeyDown(16777216)) {
                Game.resetFlags();
                menuOpen = false;
                if (firstRun) {
                    menuOpen = true;
                    addBanner(Game.getString(570360123));
                    firstRun = false;
                    messageCooldown = 10000;
                }
            }
            return;
        }
        // The quit prompt pauses the scene the same way but waits up to 7000 ms.
        if (quitRequested) {
            if (elapsedMs >= 7000 || Game.isKeyDown(32768) || Game.pointerReleased || Game.isKeyDown(16777216)) {
                Game.resetFlags();
                quitRequested = false;
            }
            return;
        }
        countdownAnim.tick(delta);
        if (overlayVisible && camera3DOverlay != null) {
            camera3DOverlay.tick(delta);
        }
        if (elapsedMs >= 5000) {
            Game.resetFlags();
        }

        if (raceState == 3) {
            resultTimer += delta;
        }
        // The result panel opens 3000 ms after the finish, or 8000 ms in mode 2, where the gap
        // leaves room for the win or lose banner.
        int threshold = 3000;
        if (raceState == 3 && gameMode == 2) {
            threshold = 8000;
            // From 3000 to 8000 ms the mode 2 banner is offered every frame. addBanner shows it
            // once, since it zeroes the cooldown. When the race was lost with the trial health at
            // zero, the timer jumps to 8000 so the panel opens at once.
            if (resultTimer >= 3000 && resultTimer < 8000 && !Game.textBoxVisible) {
                messageCooldown = 10000;
                if (raceWon) {
                    addBanner(Game.getString(Constants.winIds[Game.selectedLevel]));
                }
                else {
                    if (trialHud.health > 0) {
                        addBanner(Game.getString(Constants.loseIds[Game.selectedLevel]));
                    }
                    else {
                        resultTimer = 8000;
                    }
                }
            }
        }

        // Past the threshold, update only handles result screen input and returns before any
        // simulation.
        if (raceState == 3 && resultTimer > threshold) {
            if (raceWon) {
                if (gameMode != 3) {
                    Game.setSoftkeyMode(1);
                    Game.setSoftLabels(1);
                    Game.resultMode = 0;
                }
                else {
                    Game.setSoftkeyMode(0);
                }
            }
            else {
                Game.setSoftkeyMode(2);
                Game.setSoftLabels(3);
                Game.resultMode = 0;
            }

            if (raceWon) {
                if (gameMode == 3) {
                    Game.showScreen(19);
                    return;
                }
                // If the score count-up is finished, confirming leaves for the next screen. If
                // not, confirming first jumps the count-up to the total and saves, and the next
                // confirm leaves.
                if (Game.isKeyDown(4194304) || Game.isKeyDown(16777216) || Game.isKeyDown(32768)) {
                    if (displayedScore >= resultScores[5]) {
                        // Same tally as loadSaveData. A level with 5 gold, 2 silver and its trial
                        // bit set adds 11, or 12 for one of the last two levels.
                        totalStars = 0;
                        for (int i = 0; i < goldStars.length; i++) {
                            totalStars += goldStars[i];
                            totalStars += silverStars[i];
                            if ((starMask & 1 << i) != 0) {
                                if (i < goldStars.length - 2) {
                                    totalStars += 4;
                                }
                                else {
                                    totalStars += 5;
                                }
                            }
                        }
                        // Reaching exactly 100 stars while unlockPending is set starts the ending
                        // cinematic once, and saveProgress then records that unlockPending is
                        // cleared.
                        if (Game.unlockPending && totalStars == 100) {
                            Game.cinematicActive = true;
                            Game.unlockPending = false;
                            Game.endingText = Game.largeFont.wrapText(Game.getString(570360434),
                                    Game.screenWidth - 12 - (Game.textMargin << 2));
                        }
                        Game.initResources();
                        Game.layoutUnlockPopup();
                        if (gameMode == 1 && hasNitro) {
                            Game.layoutNitroPopup();
                        }
                        Game.showScreen(45);
                        Game.resumeMusic = true;

                        if (Game.cinematicActive) {
                            saveProgress();
                        }
                    }
                    else {
                        displayedScore = resultScores[5];
                        // Moving the timer past threshold+5000 makes render show the total row at
                        // once.
                        resultTimer = threshold + 5000;
                        saveProgress();
                    }
                }
                else {
                    // With the count-up done and the panel taller than the screen, one key scrolls
                    // up and another scrolls down, one row per press, until scrollAdjust reaches
                    // -2*scrollOffset. With offset 30 and a step of 20, it goes 0, -20, -40, -60
                    // and stops.
                    if (displayedScore >= resultScores[5] && scrollOffset > 0) {
                        int step = defaultFont.getHeight() + 5;
                        if (Game.isKeyDown(256)) {
                            if (scrollAdjust < 0) {
                                scrollAdjust += step;
                            }
                        }
                        else if (Game.isKeyDown(128) && scrollAdjust > -scrollOffset << 1) {
                            scrollAdjust -= step;
                        }
                    }
                }
            }
            else {
                // On a loss, the confirm keys go to screen 100. Another key goes to screen 45, or
                // to screen 19 in mode 3.
                if (Game.isKeyDown(4194304) || Game.isKeyDown(16777216) || Game.isKeyDown(32768)) {
                    Game.showScreen(100);
                }
                else if (Game.isKeyDown(2097152)) {
                    if (gameMode == 3) {
                        Game.showScreen(19);
                        return;
                    }
                    Game.initResources();
                    Game.showScreen(45);
                    Game.resumeMusic = true;
                }
            }
            return;
        }
        // Layers are refilled from scratch below. The slot arrays are not cleared, because the
        // counts bound what render reads.
        for (int i = 0; i < 12; i++) {
            layerCounts[i] = 0;
        }
        // Walking backwards means removeEffectAt's shift moves only effects already stepped this
        // frame. An effect is dropped only when both done and expired are set.
        for (int i = effectCount - 1; i >= 0; i--) {
            Effect effect = effects[i];
            effect.step(delta);
            if (effect.done && effect.expired) {
                removeEffectAt(i);
            }
        }

        for (int i = 0; i < activeCount; i++) {
            activeObjects[i].advance(delta);
        }
        if (raceState != 3) {
            // Rank is computed by counting. Each racer starts at 1 and gains one for every other
            // slot that is empty or further ahead. Ahead means higher progress, then higher
            // trackPos, then lower tieBreak. The result is stored in the kart's place field and used
            // as the index into rankOrder.
            for (int i = 0; i < rivalCount + 1 && racers[i] != null; i++) {
                Kart racer = racers[i];
                racer.place = 1;
                for (int j = 0; j < rivalCount + 1; j++) {
                    if (i == j) {
                        continue;
                    }
                    Kart other = racers[j];
                    if (other == null || other.progress > racer.progress) {
                        ++racer.place;
                        continue;
                    }
                    if (other.progress == racer.progress
                            && (other.trackPos > racer.trackPos
                            || other.trackPos == racer.trackPos && other.tieBreak < racer.tieBreak)) {
                        racer.place = racer.place + 1;
                    }
                }

                // Empty slots count as ahead. With 4 slots and only the player spawned, the player
                // gets place 4 and rankOrder[3] becomes 0. Of two racers on the same lap, the one
                // with the higher trackPos gets the better place.
                rankOrder[racer.place - 1] = i;
            }

        }
        // Collision detection between player and rivals
        int rivalAngle = -1;
        for (int i = 0; i < rivalCount + 1; i++) {
            Kart racer = racers[i];
            if (racer == null) {
                break;
            }
            // A rival touches the player when it is on the player's segment (or its wrapped index)
            // and its centre offset is within the player's halfWidth. Only the first rival with an
            // angle of at most 49152 is kept.
            if (racer != player && (racer.trackPos == player.trackPos
                    || racer.trackPos == Actor.wrapIndex(player.trackPos))
                    && Math.abs(racer.centerOffset - player.centerOffset) <= player.halfWidth) {
                int angle = Game.angleBetween(player, racer);
                if (angle <= 49152) {
                    rivalAngle = angle;
                    break;
                }
            }
        }
        collisionAngle = rivalAngle;
        if (collisionAngle != -1) {
            player.hitFlags = player.hitFlags | 0x200; // mark player-kart collision flag
        }
        for (int i = 0; i < rivalCount + 1; i++) {
            Kart racer = racers[i];
            if (racer == null) {
                break;
            }
            // Collisions run only for racers within 10 segments behind and 12 ahead of
            // segmentBase, with wrap. On a 101-point track with segmentBase 3, the window is
            // -7..15 plus trackPos 94 and up. With segmentBase 95, the window is 85..107 plus
            // trackPos 0..7.
            boolean nearby = false;
            int windowEnd = segmentBase + 12;
            int windowStart = segmentBase - 10;
            if (racer.trackPos >= windowStart && racer.trackPos <= windowEnd) {
                nearby = true;
            }
            else if (windowStart < 0) {
                if (racer.trackPos >= windowStart + trackPoints.length) {
                    nearby = true;
                }
            }
            else if (windowEnd >= trackPoints.length - 1) {
                if (racer.trackPos >= 0 && racer.trackPos <= windowEnd - (trackPoints.length - 1)) {
                    nearby = true;
                }
            }
            if (!nearby) {
                continue;
            }
            // Each pair of racers is tested once, since j starts above i.
            if (racer.collidable) {
                for (int j = i + 1; j < racers.length; j++) {
                    Kart other = racers[j];
                    if (other == null) {
                        break;
                    }
                    if (other.collidable) {
                        racer.collideWith(other);
                    }
                }

                // Actors of kinds 7, 9 and 10 are skipped as colliders. Every other collidable
                // active object tests itself against a racer of those kinds.
                for (int j = 0; j < activeCount; j++) {
                    Actor obj = activeObjects[j];
                    if (obj.kind == 7 || obj.kind == 9 || obj.kind == 10) {
                        continue;
                    }
                    if (racer.kind == 9 || racer.kind == 10 || racer.kind == 7) {
                        if (obj.collidable) {
                            obj.collideWith(racer);
                        }
                    }
                }
                if (racer.kind == 7 || racer.kind == 9 || racer.kind == 10) {
                    racer.isSolid();
                }
            }
        }
        // segmentBase is one segment behind the player, wrapped onto the loop. Drawing, bucketing
        // and the minimap all count from it.
        segmentBase = player.trackPos - 1;
        if (segmentBase < 0) {
            segmentBase += trackPoints.length - 1;
        }
        racersOnTrack = false;
        if (segmentHeights[segmentBase] == 1 || segmentHeights[segmentBase] == 11) {
            racersOnTrack = true;
        }

        GameScreen cam = instance;
        // The turbo value (part 3) pushes the camera back, capped at 25. Firing the turbo sets it
        // to 40, which gives a distance of 61.
        cam.cameraDistance = 36 + (player.parts[3].value > 25 ? 25 : player.parts[3].value);
        cam.heading = player.facing;
        // The camera sits cameraDistance behind the player along its facing, at the player's angle
        // value plus 30720 in height.
        int camX = player.worldX - cam.cameraDistance * Game.sin(cam.heading);
        int camZ = player.angle + 30720;
        int camY = player.worldY + cam.cameraDistance * Game.cos(cam.heading);

        if (raceState == 1) {
            // During the countdown the sweep tracks the remaining time. With timeLeft 2010 it is
            // 30<<10, which is 30720, and it never goes below zero.
            cam.cameraSweep = cam.timeLeft / 67 << 10;
            if (cam.cameraSweep < 0) {
                cam.cameraSweep = 0;
            }
        }
        else if (cam.prevCameraZ < camZ) {
            // After the countdown, the sweep moves 256 per frame against height changes and is
            // clamped to ±2048. When the height is steady it settles back to zero.
            cam.cameraSweep -= 256;
            if (cam.cameraSweep < -2048) {
                cam.cameraSweep = -2048;
            }
        }
        else if (cam.prevCameraZ > camZ) {
            cam.cameraSweep += 256;
            if (cam.cameraSweep > 2048) {
                cam.cameraSweep = 2048;
            }
        }
        else if (cam.cameraSweep > 0) {
            cam.cameraSweep -= 256;
        }
        else if (cam.cameraSweep < 0) {
            cam.cameraSweep += 256;
        }
        cam.prevCameraZ = camZ;
        cameraX = camX;
        cameraY = camY;
        cameraZ = camZ + cam.cameraSweep;
        cosHeading = Game.cos(heading);
        sinHeading = Game.sin(heading);
        // Actors outside segmentBase..segmentBase+11 are skipped, except near the loop end, where
        // a trackPos within 12 segments across the wrap is kept.
        for (int i = 0; i < activeCount; i++) {
            Actor obj = activeObjects[i];
            if (obj.trackPos + (trackPoints.length - 1 - Actor.screen.segmentBase) >= 12) {
                if (obj.trackPos >= Actor.screen.segmentBase + 12
                        || obj.trackPos < Actor.screen.segmentBase) {
                    continue;
                }
            }
            int projDx = obj.worldX - cameraX;
            int projDy = cameraY - obj.worldY;
            int projRx = projDx * Game.cos(Actor.screen.heading)
                    - projDy * Game.sin(Actor.screen.heading);
            projRx = projRx >> 10;
            // The player's depth is fixed at cameraDistance<<10, so its screen position does not
            // wobble with rounding. Other actors get a rotated depth clamped to at least 1024.
            if (obj == player) {
                obj.scale = Actor.screen.cameraDistance << 10;
            }
            else {
                obj.scale = projDx * Game.sin(Actor.screen.heading)
                        + projDy * Game.cos(Actor.screen.heading);
                obj.scale = obj.scale >> 10;
                if (obj.scale < 1024) {
                    obj.scale = 1024;
                }
            }
            int projRy = cameraZ - obj.height;
            // Perspective divide with a focal factor of 200, centred on projCenterX and
            // projCenterY, the same formula as projectPoint.
            obj.screenX = (projRx * 200) / obj.scale + Constants.projCenterX;
            obj.screenY = (projRy * 200) / obj.scale + Constants.projCenterY;

            // Depth layer is the distance in segments from segmentBase, wrapped over the closed
            // loop of length-1 points and shifted down by one. It is clamped to 0 and indexes
            // layerCounts and sortedObjects, which both have 12 rows.
            int depthLayer = obj.trackPos - Actor.screen.segmentBase;
            if (depthLayer < 0) {
                depthLayer += trackPoints.length - 1;
            }
            depthLayer -= 1;
            if (depthLayer < 0) {
                depthLayer = 0;
            }

            // Insert into depth layer; objects of kind above 5 are kept sorted by camera depth
            GameScreen track = Actor.screen;
            byte layerCount = track.layerCounts[depthLayer];
            inserted: {
                // Actors of kind above 5 are inserted before the first entry with a smaller scale,
                // so nearer ones land later in the layer and render draws them last. Lower kinds
                // are appended.
                if (obj.kind > 5) {
                    for (int s = 0; s < layerCount; s++) {
                        if (obj.scale > sortedObjects[depthLayer][s].scale) {
                            System.arraycopy(sortedObjects[depthLayer], s, sortedObjects[depthLayer], s + 1, layerCount - s);
                            sortedObjects[depthLayer][s] = obj;
                            track.layerCounts[depthLayer]++;
                            break inserted;
                        }
                    }
                }
                sortedObjects[depthLayer][track.layerCounts[depthLayer]++] = obj;
            }
            obj.refresh();
        }

        if (startPending) {
            if (instance.timeLeft <= 0) {
                instance.startPending = false;
                // A random start sound is chosen, and a zero entry in startSounds falls back to a
                // fixed sound.
                startSoundIndex = Game.randomRange(0, 4);
                if (Constants.startSounds[startSoundIndex] != 0) {
                    Game.playSound(Constants.startSounds[startSoundIndex], true);
                }
                else {
                    Game.playSound(184549905, true);
                }
            }
            instance.timeLeft -= delta;
        }

        if (raceState == 1) {
            // Racing begins only when both the animation has finished and the start timer has run
            // out, and the camera sweep snaps to zero then.
            if (countdownAnim.isFinished() && timeLeft <= 0) {
                readyToStart = false;
                cameraSweep = 0;
                timeLeft = 0;
                raceState = 0;
            }
        }
        else if (raceState == 2) {
            // State 2 holds until the player's progress passes zero.
            if (player.progress > 0) {
                restartPending = false;
                raceState = 0;
            }
        }
        else if (raceState == 3) {
            // After the finish, actors keep moving for the 5000 ms set by finishRace. Then the
            // speed and item logic below stops.
            timeLeft -= delta;
            if (timeLeft <= 0) {
                return;
            }
        }
        // speedValue uses the same scale as the HUD readout, so a speed of 12288 gives 200.
        speedValue = Math.abs(player.speed * 200 / 12288);
        if (raceState == 0) {
            updateCount++;
            totalSpeed += speedValue;
            speedSamples++;
            // The race finishes once the player's progress exceeds lapLimit, or lost once the
            // player's kart is wrecked. A lapLimit of -1 or 0 disables the lap check.
            if (lapLimit > 0 && player.progress >= lapLimit + 1 || player.health <= 0) {
                finishRace();
            } else if (selectedItem == -1 && scrollMode == 0 && player.progress > player.parts[6].value) {
                // Items: the item slot (part 6, its value the lap it last filled) fills at each
                // start line crossing while empty, first with the turbo once a Points race is won
                // (the nitro). Fire uses the item: the turbo (part 3), the shield (part 2) or a
                // missile at the racer ahead, which is kept while nobody is in reach.
                int item = Game.randomRange(0, 3);
                // On the first fill of the item slot (part 6 value still 0), any level whose
                // unlockFlags has the mode 1 bit forces item 0.
                for (int k = 0; k < unlockFlags.length && player.parts[6].value == 0; k++) {
                    item = (unlockFlags[k] & 2) != 0 ? 0 : item;
                }
                // Storing the lap means only one item is given per lap.
                player.parts[6].value = player.progress;
                slideItemStrip(item, 1);
                addEffect(Effect.obtain(570360222));
            } else if (selectedItem != -1 && scrollMode == 0 && Game.isKeyDown(16)
                    && (selectedItem != 2 || findRacerAhead() != -1)) {
                if (selectedItem == 0) {
                    player.parts[3].value = 40;
                } else if (selectedItem == 1) {
                    player.parts[2].setRange(0);
                    player.parts[2].timer = 100;
                } else {
                    Item missile = new Item(1);
                    missile.damage = 40;
                    racers[findRacerAhead()].onCollide(1, missile, 0, 0, 0);
                }
                addEffect(Effect.obtain(selectedItem == 0 ? 570360140 : GameData.itemNameIds[selectedItem]));
                slideItemStrip(selectedItem, 2);
            }
        }
    }

    /**
     * Writes the progress record 1,1 in a fixed order: totalScore as 4 big-endian bytes,
     * goldStars, silverStars, starMask, extraFlags, trackProgress, unlockFlags, finalFlags, and a
     * config byte. With L levels the buffer is 8+4L bytes (36 for L=7), and every byte is filled.
     * loadSaveData reads the same order back.
     */
    public static void saveProgress() {
        // Calculate save data size
        int idx = 0;
        byte saveBuffer[] = new byte[4 + goldStars.length * 2 + 2 + 2 + trackProgress.length + unlockFlags.length];
        saveBuffer[idx++] = (byte) (totalScore >> 24);
        saveBuffer[idx++] = (byte) (totalScore >> 16);
        saveBuffer[idx++] = (byte) (totalScore >> 8);
        saveBuffer[idx++] = (byte) (totalScore);

        for (int i = 0; i < goldStars.length; i++) {
            saveBuffer[idx++] = goldStars[i];
        }

        for (int i = 0; i < silverStars.length; i++) {
            saveBuffer[idx++] = silverStars[i];
        }

        saveBuffer[idx++] = starMask;
        saveBuffer[idx++] = extraFlags;
        for (int i = 0; i < trackProgress.length; i++) {
            saveBuffer[idx++] = trackProgress[i];
        }

        for (int i = 0; i < unlockFlags.length; i++) {
            saveBuffer[idx++] = unlockFlags[i];
        }

        saveBuffer[idx++] = finalFlags;
        // Config bit 0 means sound off, and bit 1 means unlockPending has been cleared.
        byte configFlags = (byte) (Game.soundOn ? 0 : 1);
        if (!Game.unlockPending) {
            configFlags |= 2;
        }
        saveBuffer[idx] = configFlags;
        Game.saveRecord(1, 1, saveBuffer);

    }

    /**
     * Returns the slot of a racer whose gap from the player is 1 to 11, or -1. A leader scans from
     * last place up to second place. Anyone else scans from their own rank entry toward first
     * place and stops at an unfilled entry.
     */
    public final int findRacerAhead() {
        int result = -1;
        if (player.place < 2) {
            for (int k = rivalCount; k > 0; k--) {
                int gap = Game.gapBetween(racers[rankOrder[k]], player, false);
                if (gap < 12 && gap > 0) {
                    return rankOrder[k];
                }
            }
            return result;
        }
        for (int k = player.place - 1; k >= 0; k--) {
            if (rankOrder[k] == -1) {
                result = -1;
                break;
            }
            int gap = Game.gapBetween(racers[rankOrder[k]], player, false);
            if (gap < 12 && gap > 0) {
                result = rankOrder[k];
                break;
            }
        }

        return result;
    }

    /**
     * Same search relative to the racer in place playerPos. For place 2 or lower it returns the
     * racer one place ahead with no gap check, so place 3 gives rankOrder[1].
     */
    public final int findRacerAheadOf(int playerPos) {
        if (playerPos < 2) {
            int result = -1;
            for (int k = rivalCount; k > 0; k--) {
                int gap = Game.gapBetween(racers[rankOrder[k]], racers[rankOrder[playerPos - 1]], false);
                if (gap < 12 && gap > 0) {
                    result = rankOrder[k];
                    break;
                }
            }

            return result;
        }
        else {
            return rankOrder[playerPos - 2];
        }
    }

    /** Marks the race as finished and works out the result. */
    public final void finishRace() {
        // State 3 makes update count resultTimer and run only the result flow once the panel
        // threshold has passed.
        raceState = 3;
        Game.setSoftLabels(0);
        restartPending = true;
        // update lets actors run for these 5000 ms after the finish.
        timeLeft = 5000;
        raceWon = false;
        scoreReady = false;
        scrollAdjust = 0;
        // Modes 0 and 3 are won by finishing in the top three with health left. Mode 0 records 5,
        // 2 or 1 stars for places 1, 2 and 3 and keeps the best.
        if (gameMode == 0 || gameMode == 3) {
            // Race position; checks if player finished 3rd or better
            if (player.place <= 3 && player.health > 0) {
                raceWon = true;
                scoreReady = true;
                if (gameMode == 0) {
                    int stars = 0;
                    if (player.place == 3) {
                        stars = 1;
                    }
                    else if (player.place == 2) {
                        stars = 2;
                    }
                    else if (player.place == 1) {
                        stars = 5;
                    }
                    if (goldStars[Game.selectedLevel] < stars) {
                        goldStars[Game.selectedLevel] = (byte) stars;
                    }
                }
            }
        }
        else if (gameMode == 1) {
            // Mode 1 also needs damageTaken to reach the level target in levelData column 12.
            if (player.place <= 3 && player.health > 0 && damageTaken >= GameData.levelData[Game.selectedLevel][12]) {
                raceWon = true;
                scoreReady = true;
                int stars = 0;
                if (player.place == 3) {
                    stars = 1;
                }
                else if (player.place == 2) {
                    stars = 2;
                }
                else if (player.place == 1) {
                    stars = 5;
                }

                if (silverStars[Game.selectedLevel] < stars) {
                    silverStars[Game.selectedLevel] = (byte) stars;
                }
            }
        }
        else if (gameMode == 2) {
            // Mode 2 is won when the trial target's health is gone. The win sets the level's bit
            // in starMask.
            if (trialHud.health <= 0) {
                raceWon = true;
                scoreReady = true;
                starMask |= 1 << Game.selectedLevel;
            }
            // update raises the cooldown to 10000 itself when the mode 2 result banner is due.
            messageCooldown = 0;
        }
        if (raceWon && gameMode != 3) {
            resultScores = new int[7];

            if (gameMode == 2) {
                resultScores[0] = GameData.levelData[Game.selectedLevel][7];
            }
            else {
                // The base score comes from levelData columns 3..5, chosen by finishing place (1st
                // is column 3).
                resultScores[0] = GameData.levelData[Game.selectedLevel][3 + player.place - 1];
            }
            // With damageTaken 300 and wreckCount 2, the bonus is 150 + 200 = 350.
            resultScores[1] = damageTaken / 2 + 100 * wreckCount;
            resultScores[2] = crashCount;
            resultScores[3] = airTime;
            // Race time counts against the score.
            resultScores[4] = -raceTime;
            resultScores[5] = resultScores[0] + resultScores[1] + resultScores[2] + resultScores[3] + resultScores[4]; // sum total
            resultScores[6] = totalScore;
            int oldScore = totalScore;
            // The unlock checks use newScore, capped at gameLimit when featureFlags[2] is set.
            // totalScore itself is not capped.
            int newScore = totalScore = totalScore + resultScores[5];
            if (Game.featureFlags[2]) {
                newScore = newScore >= Game.gameLimit ? Game.gameLimit : newScore;
            }

            // Only the first level from index 1 whose threshold (column 2) lies between the old
            // and new totals unlocks. With 900 before, 1200 after and a threshold of 1000, it
            // unlocks.
            for (int k = 1; k < GameData.levelCount; k++) {
                if (newScore >= GameData.levelData[k][2] && oldScore < GameData.levelData[k][2]) {
                    levelUnlocked = true;
                    newLevelIndex = k;
                    break;
                }
            }

            // The first win of a level in mode 0 or 1 sets that mode's bit. In mode 1 it also
            // grants the nitro for this track and wraps its description.
            if ((gameMode == 0 || gameMode == 1)
                    && (unlockFlags[Game.selectedLevel] & 1 << gameMode) == 0) {
                itemUnlocked = true;
                unlockFlags[Game.selectedLevel] = (byte) (unlockFlags[Game.selectedLevel]
                        | 1 << gameMode);
                if (gameMode == 1) {
                    hasNitro = true;
                    nitroTrack = Game.selectedLevel;
                    Game.nitroText = Game.smallFont.wrapText(Game.getString(Constants.nitroIds[nitroTrack]),
                            Game.screenWidth - 12 - (Game.textMargin << 2));
                }
            }

            // Kart thresholds use kartData column 6 from kart 1 onward, then columns 7 or 8 for
            // every kart. Each loop keeps only its first crossing.
            for (int k = 1; k < GameData.kartCount; k++) {
                if (newScore >= GameData.kartData[k][6] && oldScore < GameData.kartData[k][6]) {
                    bonusUnlocked = true;
                    bonusIndex = k;
                    break;
                }
            }

            for (int k = 0; k < GameData.kartCount; k++) {
                if (newScore >= GameData.kartData[k][7] && oldScore < GameData.kartData[k][7]) {
                    extraUnlocked = true;
                    extraIndex = k;
                    break;
                }

                if (newScore >= GameData.kartData[k][8] && oldScore < GameData.kartData[k][8]) {
                    extraUnlocked = true;
                    extraIndex = k;
                    break;
                }
            }

            // A large race-time penalty can make the total negative, so it is floored at zero.
            if (totalScore < 0) {
                totalScore = 0;
            }
            // Restarting the count-up and the timer makes the result screen go through its stages
            // again from the start.
            displayedScore = 0;
            resultTimer = 0;
        }
        // Settings are saved for every outcome, win or loss.
        Game.saveSettings();
        if (raceWon) {
            Game.playSound(184549911, false);
        }
        else {
            Game.playSound(184549762, false);
        }
    }

    /** Draws the race scene and its HUD. */
    public final void render(Graphics g) {
        if (animTicks++ >= Integer.MAX_VALUE) {
            animTicks = 0;
        }
        // Counts down by one per frame, and holds while Game.state is 30.
        if (hitFlash > 0 && Game.state != 30) {
            hitFlash--;
        }
        // The sky is clipped to skyHeight. The tiles scroll with the camera heading through
        // drawTiled.
        g.setClip(0, 0, Game.screenWidth, Constants.skyHeight);
        g.setColor(skyColor);
        g.fillRect(0, -10, Game.screenWidth, Constants.groundBottom);
        instance.drawTiled(g, instance.skyImage, 0, Game.screenWidth);
        // The horizon is where projectPoint puts points at infinite depth, whatever the camera
        // height.
        int horizonY = Constants.projCenterY;
        g.setColor(skyColor);
        g.fillRect(0, horizonY, Game.screenWidth, Constants.groundBottom - horizonY);
        instance.drawTiled(g, instance.groundImage, horizonY - instance.groundImage.getHeight(), Game.screenWidth << 1);

        // Bit 2 of the player's collision flags restarts a 3-frame shake.
        if ((player.collisionFlags & 2) != 0) {
            instance.shakeTimer = 3;
        }
        // While the timer runs, the offset flips sign each frame between +2 and -2.
        if (instance.shakeTimer > 0 && instance.shakeTimer-- > 0) {
            if (shakeOffset < 0) {
                shakeOffset = 2;
            }
            else {
                shakeOffset = -2;
            }
        }
        else {
            shakeOffset = 0;
        }
        if (Game.state == 30) {
            shakeOffset = 0;
        }
        // Road pass, far to near, from 12 segments ahead to one behind segmentBase, so nearer
        // quads paint over farther ones.
        int topIdx = instance.segmentBase + 12;
        int leftX = 0, rightX = 0, leftY = 0, rightY = 0;
        int outerLeftX = 0, outerRightX = 0, outerLeftY = 0, outerRightY = 0;
        int edgeLeftX = 0, edgeRightX = 0, edgeLeftY = 0, edgeRightY = 0;
        for (int idx = topIdx; idx >= instance.segmentBase - 1; idx--) {
            int seg = idx;
            if (idx >= trackPoints.length - 1) {
                seg -= trackPoints.length - 1;
            }
            if (seg < 0) {
                seg += trackPoints.length - 1;
            }
            // The farthest point only sets up the edges. Every later point fills the strip between
            // its edges and the previous ones.
            if (idx == topIdx) {
                int nextSeg = seg + 1;
                if (nextSeg >= trackPoints.length - 1) {
                    nextSeg -= trackPoints.length - 1;
                }
                // The step to the next point divided by 32 is used sideways. x minus w/2·dy and y
                // plus w/2·dx put the left edge at half the width from the centre line.
                int dy = (trackPoints[seg][1] - trackPoints[nextSeg][1]) / 32;
                int dx = (trackPoints[seg][0] - trackPoints[nextSeg][0]) / 32;
                int lx = trackPoints[seg][0] - (segmentWidths[seg] >> 1) * dy;
                int rx = trackPoints[seg][0] + (segmentWidths[seg] >> 1) * dy;
                int ly = trackPoints[seg][1] + (segmentWidths[seg] >> 1) * dx;
                int ry = trackPoints[seg][1] - (segmentWidths[seg] >> 1) * dx;
                // projectPoint packs x into the high 16 bits, so >> 16 brings it back with its
                // sign. The low 16 bits hold y.
                int leftPoint = GameScreen.projectPoint(lx, ly, segmentHeights[seg] << 10);
                leftX = leftPoint >> 16;
                leftY = leftPoint & 0xFFFF;
                int rightPoint = GameScreen.projectPoint(rx, ry, segmentHeights[seg] << 10);
                rightX = rightPoint >> 16;
                rightY = rightPoint & 0xFFFF;
                // Kerb edges lie 4 units beyond the road edges. The centre strip spans 2 units
                // either side of the centre line.
                int outerLeftPoint = GameScreen.projectPoint(trackPoints[seg][0] - ((segmentWidths[seg] >> 1) + 4) * dy,
                        trackPoints[seg][1] + ((segmentWidths[seg] >> 1) + 4) * dx, segmentHeights[seg] << 10);
                outerLeftX = outerLeftPoint >> 16;
                outerLeftY = outerLeftPoint & 0xFFFF;
                int outerRightPoint = GameScreen.projectPoint(trackPoints[seg][0] + ((segmentWidths[seg] >> 1) + 4) * dy,
                        trackPoints[seg][1] - ((segmentWidths[seg] >> 1) + 4) * dx, segmentHeights[seg] << 10);
                outerRightX = outerRightPoint >> 16;
                outerRightY = outerRightPoint & 0xFFFF;
                int edgeLeftPoint = GameScreen.projectPoint(trackPoints[seg][0] - (dy << 1), trackPoints[seg][1] + (dx << 1),
                        segmentHeights[seg] << 10);
                edgeLeftX = edgeLeftPoint >> 16;
                edgeLeftY = edgeLeftPoint & 0xFFFF;
                int edgeRightPoint = GameScreen.projectPoint(trackPoints[seg][0] + (dy << 1), trackPoints[seg][1] - (dx << 1),
                        segmentHeights[seg] << 10);
                edgeRightX = edgeRightPoint >> 16;
                edgeRightY = edgeRightPoint & 0xFFFF;
            }
            else {
                int nextSeg = seg + 1;
                if (nextSeg >= trackPoints.length - 1) {
                    nextSeg -= trackPoints.length - 1;
                }
                int dy = (trackPoints[seg][1] - trackPoints[nextSeg][1]) / 32;
                int dx = (trackPoints[seg][0] - trackPoints[nextSeg][0]) / 32;
                int lx = trackPoints[seg][0] - segmentWidths[seg] / 2 * dy;
                int rx = trackPoints[seg][0] + segmentWidths[seg] / 2 * dy;
                int ly = trackPoints[seg][1] + segmentWidths[seg] / 2 * dx;
                int ry = trackPoints[seg][1] - segmentWidths[seg] / 2 * dx;
                int leftPoint = GameScreen.projectPoint(lx, ly, segmentHeights[seg] << 10);
                int curLeftX = leftPoint >> 16;
                int curLeftY = leftPoint & 0xFFFF;
                int rightPoint = GameScreen.projectPoint(rx, ry, segmentHeights[seg] << 10);
                int curRightX = rightPoint >> 16;
                int curRightY = rightPoint & 0xFFFF;
                int roadColor = Constants.roadColors[trackSet];
                int stripeColor = Constants.stripeColors[trackSet];
                g.setColor(roadColor);
                Game.fillQuad(g, leftX, leftY, rightX, rightY, curLeftX, curLeftY, curRightX, curRightY);
                int outerLeftPoint = GameScreen.projectPoint(trackPoints[seg][0] - ((segmentWidths[seg] >> 1) + 4) * dy,
                        trackPoints[seg][1] + ((segmentWidths[seg] >> 1) + 4) * dx, segmentHeights[seg] << 10);
                int nextOuterLeftX = outerLeftPoint >> 16;
                int nextOuterLeftY = outerLeftPoint & 0xFFFF;
                int outerRightPoint = GameScreen.projectPoint(trackPoints[seg][0] + ((segmentWidths[seg] >> 1) + 4) * dy,
                        trackPoints[seg][1] - ((segmentWidths[seg] >> 1) + 4) * dx, segmentHeights[seg] << 10);
                int nextOuterRightX = outerRightPoint >> 16;
                int nextOuterRightY = outerRightPoint & 0xFFFF;
                int edgeLeftPoint = GameScreen.projectPoint(trackPoints[seg][0] - (dy << 1), trackPoints[seg][1] + (dx << 1),
                        segmentHeights[seg] << 10);
                int nextEdgeLeftX = edgeLeftPoint >> 16;
                int nextEdgeLeftY = edgeLeftPoint & 0xFFFF;
                int edgeRightPoint = GameScreen.projectPoint(trackPoints[seg][0] + (dy << 1), trackPoints[seg][1] - (dx << 1),
                        segmentHeights[seg] << 10);
                int nextEdgeRightX = edgeRightPoint >> 16;
                int nextEdgeRightY = edgeRightPoint & 0xFFFF;
                g.setColor(stripeColor);
                Game.fillQuad(g, outerLeftX, outerLeftY, leftX, leftY, nextOuterLeftX, nextOuterLeftY, curLeftX,
                        curLeftY);
                Game.fillQuad(g, rightX, rightY, outerRightX, outerRightY, curRightX, curRightY, nextOuterRightX,
                        nextOuterRightY);
                // The centre strip is filled only on odd segments, which makes it dashed.
                if ((seg & 1) != 0) {
                    Game.fillQuad(g, edgeLeftX, edgeLeftY, edgeRightX, edgeRightY, nextEdgeLeftX, nextEdgeLeftY,
                            nextEdgeRightX, nextEdgeRightY);
                }
                outerLeftX = nextOuterLeftX;
                outerLeftY = nextOuterLeftY;
                outerRightX = nextOuterRightX;
                outerRightY = nextOuterRightY;
                edgeLeftX = nextEdgeLeftX;
                edgeLeftY = nextEdgeLeftY;
                edgeRightX = nextEdgeRightX;
                edgeRightY = nextEdgeRightY;
                leftX = curLeftX;
                rightX = curRightX;
                leftY = curLeftY;
                rightY = curRightY;
            }
        }
        // Object pass over the same window, far to near. The farthest point only exists to give
        // segment directions.
        for (int idx = topIdx; idx >= instance.segmentBase; idx--) {
            int seg = idx;
            if (idx >= trackPoints.length - 1) {
                seg -= trackPoints.length - 1;
            }
            if (seg < 0) {
                seg += trackPoints.length - 1;
            }
            int nextSeg = seg + 1;
            if (nextSeg >= trackPoints.length - 1) {
                nextSeg -= trackPoints.length - 1;
            }
            if (idx == topIdx) {
                continue;
            }
            // Static objects on segmentBase are not drawn. Only the layered actors and the segment
            // marker draw there.
            if (idx != instance.segmentBase) {
                for (int k = 0; k < objectGrid[seg].length; k++) {
                    if (objectGrid[seg][k] != null) {
                        if (objectGrid[seg][k].kind == 9 || objectGrid[seg][k].kind == 10) {
                            Rival rival = (Rival) (objectGrid[seg][k]);
                            // A rival joins the race the first time its segment is drawn with
                            // spawnState -1. It takes level speed column 10 shifted by 10, then
                            // becomes a racer with its 7 parts active.
                            if (rival.spawnState == -1) {
                                rival.spawnState = 0;
                                // An even nextInt() puts the rival on the 15 side, an odd one on -15.
                                rival.placeAt(seg, Game.random.nextInt() % 2 == 0 ? 15 : -15);
                                rival.speed = GameData.levelData[Game.selectedLevel][10] << 10;
                                instance.addRacer(rival);
                                for (int m = 0; m < 7; m++) {
                                    instance.addObject(rival.parts[m]);
                                }
                            }
                        }
                        else if (objectGrid[seg][k].kind == 17) {
                            // Props get their distance in segments from the far end of the window.
                            objectGrid[seg][k].render(g, 0, 0, topIdx - idx);
                        }
                        else if (objectGrid[seg][k].kind == 11 || objectGrid[seg][k].kind == 12
                                || objectGrid[seg][k].kind == 13 || objectGrid[seg][k].kind == 14
                                || objectGrid[seg][k].kind == 16 || objectGrid[seg][k].kind == 15
                                || objectGrid[seg][k].kind == 18) {
                            TimedSprite timedSprite = (TimedSprite) (objectGrid[seg][k]);
                            int side = timedSprite.side;
                            int lateral = timedSprite.lateralOffset;
                            // Side 0 mirrors the lateral offset. The sprite is placed sideways
                            // from the centre line the same way as the road edges.
                            int offset = side == 0 ? -lateral : lateral;
                            int dyN = (trackPoints[seg][1] - trackPoints[nextSeg][1]) / 32;
                            int dxN = (trackPoints[seg][0] - trackPoints[nextSeg][0]) / 32;
                            int px = trackPoints[seg][0] + offset * dyN;
                            int py = trackPoints[seg][1] - offset * dxN;
                            int point = GameScreen.projectPoint(px, py, segmentHeights[seg] << 10);
                            int sx = point >> 16;
                            int sy = point & 0xFFFF;
                            int relX = px - cameraX;
                            int relY = cameraY - py;
                            int scale = relX * sinHeading + relY * cosHeading;
                            scale = scale >> 10;
                            if (scale < 1024) {
                                scale = 1024;
                            }
                            // Kind 18 sprites are not ticked here, and once finishing they are
                            // left to the next pass.
                            if (objectGrid[seg][k].kind != 18) {
                                timedSprite.sprite.tick(100);
                            }
                            if (objectGrid[seg][k].kind != 18 || !timedSprite.finishing) {
                                // The sprite size factor is 3686400 divided by depth, so a depth
                                // of 2048 gives 1800.
                                timedSprite.render(g, sx, sy, 3686400 / scale);
                            }
                        }
                    }
                }
            }

            // Each drawn point takes the depth layer of the same offset from segmentBase that
            // update filled.
            int laneIdx = idx - instance.segmentBase;
            if (laneIdx < instance.layerCounts.length) {
                for (int m = 0; m < instance.layerCounts[laneIdx]; m++) {
                    Actor obj = sortedObjects[laneIdx][m];
                    if (obj != player) {
                        // Kind 3 actors are not drawn in this pass. The player is drawn without a
                        // scale argument, since its depth is fixed.
                        if (obj.kind != 3) {
                            int frameScale = 3686400 / obj.scale;
                            obj.render(g, shakeOffset, 0, frameScale);
                        }
                    }
                    else {
                        obj.render(g, shakeOffset, 0);
                    }
                }
            }
            // The segment marker draws once at the nearest point and then clears itself.
            if (idx == instance.segmentBase && SegmentMarker.active) {
                SegmentMarker.target.parts[SegmentMarker.target.index].render(g, SegmentMarker.x, SegmentMarker.y,
                        SegmentMarker.anchor);
                SegmentMarker.active = false;
            }
        }

        // Finishing kind 18 sprites are drawn over a wider window, 6 ahead down to 12 behind. They
        // are placed from their actor's world position and scaled from the player's scale.
        for (int idx = topIdx - 6; idx >= instance.segmentBase - 12; idx--) {
            int seg = idx;
            if (idx >= trackPoints.length - 1) {
                seg -= trackPoints.length - 1;
            }
            if (seg < 0) {
                seg += trackPoints.length - 1;
            }
            for (int k = 0; k < objectGrid[seg].length; k++) {
                if (objectGrid[seg][k] != null && objectGrid[seg][k].kind == 18) {
                    TimedSprite timedSprite = (TimedSprite) objectGrid[seg][k];
                    if (timedSprite.finishing) {
                        int dxR = timedSprite.actor.worldX - cameraX;
                        int dyR = cameraY - timedSprite.actor.worldY;
                        int dz = cameraZ - (segmentHeights[seg] << 10);
                        int rx = dxR * cosHeading - dyR * sinHeading >> 10;
                        int depth = dxR * sinHeading + dyR * cosHeading;
                        depth = depth >> 10;
                        if (depth < 1024) {
                            depth = 1024;
                        }
                        int sy = (dz * 200) / depth + Constants.projCenterY;
                        int sx = (rx * 200) / timedSprite.actor.scale + Constants.projCenterX + shakeOffset;
                        timedSprite.sprite.tick(100);
                        timedSprite.render(g, sx, sy, (player.scale * 100) / depth);
                    }
                }
            }
        }
        // The row one segment behind segmentBase, wrapped with objectGrid.length. With segmentBase
        // 0 on 101 rows it is row 100. Its timed sprites are switched active.
        int lastRow = (instance.segmentBase + objectGrid.length - 1) % objectGrid.length;
        for (int k = 0; k < objectGrid[lastRow].length; k++) {
            if (objectGrid[lastRow][k] != null && (objectGrid[lastRow][k].kind == 11 || objectGrid[lastRow][k].kind == 12
                    || objectGrid[lastRow][k].kind == 13 || objectGrid[lastRow][k].kind == 14
                    || objectGrid[lastRow][k].kind == 15 || objectGrid[lastRow][k].kind == 16
                    || objectGrid[lastRow][k].kind == 18)) {
                ((TimedSprite) objectGrid[lastRow][k]).active = true;
            }
        }

        // Effects draw from newest to oldest.
        for (int k = effectCount - 1; k >= 0; k--) {
            effects[k].draw(g);
        }

        // Hints show for 3 of every 6 frames above the player. At cameraDistance 36 the lift is
        // 36864/36/10 = 102, and 102·56/100 + 5 = 62 pixels.
        if (hintTicks > 0 && hintTicks % 6 < 3) {
            int hintScale = 36864 / cameraDistance / 10;
            int hintOffset = hintScale * 56 / 100 + 5;
            if (hintOnA) {
                Game.largeFont.drawString(g, hintTextA, player.screenX, player.screenY - hintOffset, 33);
            }
            else if (hintOnB) {
                Game.largeFont.drawString(g, hintTextB, player.screenX, player.screenY - hintOffset, 33);
            }
            else if (hintOnC) {
                Game.largeFont.drawString(g, hintTextC, player.screenX, player.screenY - hintOffset, 33);
            }
        }
        if (!player.parts[2].engaged && hintTicks > 0) {
            hintTicks--;
        }
        else {
            hintOnC = false;
            hintOnB = false;
            hintOnA = false;
            hintTicks = 0;
        }
        if (tutorialEnabled && !racersOnTrack) {
            Game.drawOverlay(g);
        }
        if (gameMode == 1) {
            // The gauge is 126 pixels at the level's damage target (column 12). 150 of 300 fills
            // 63 pixels, and anything beyond the target stays at 126.
            int gaugeH = damageTaken * 126 / GameData.levelData[Game.selectedLevel][12];
            if (gaugeH > 126) {
                gaugeH = 126;
            }
            g.setColor(9640192);
            g.fillRect(Game.screenWidth - 10 - 5, (Game.screenHeight - 128) / 2, 5, 128);
            g.setColor(6361345);
            g.fillRect(Game.screenWidth - 10 - 4, (Game.screenHeight - 128) / 2 + 1, 3, 126);
            if (gaugeH > 0) {
                g.setColor(16758784);
                g.fillRect(Game.screenWidth - 10 - 4,
                        Game.screenHeight - (Game.screenHeight - 128) / 2 - gaugeH - 1, 3, gaugeH);
            }

            // Once the target is reached, the caption blinks on 3 of every 6 frames.
            if (damageTaken < GameData.levelData[Game.selectedLevel][12] || animTicks % 6 < 3) {
                pointsCaption.draw(g, Game.screenWidth - 10 - 4 - pointsCaption.getWidth(),
                        Game.screenHeight - (Game.screenHeight - 128) / 2 - gaugeH - 1 - pointsCaption.getHeight());
            }

        }

        if (raceState == 1) {
            if (!countdownAnim.isFinished()) {
                countdownAnim.draw(g, Game.screenWidth >> 1, Game.screenHeight >> 1);
            }
        }

        if (gameMode == 2 && !hudHidden && !firstRun && raceState != 3) {
            drawBossGauge(g);
        }

        // The touch overlay picks its sprite by overlayType: 3 draws the pointer arrow, and 1 or 2
        // draw the touch control with different transforms.
        if (pointerShown && raceState != 3) {
            if (pointerArrow != null && overlayType == 3) {
                pointerArrow.drawTransformed(g, Game.touchX, Game.touchY, 17, 0);
            }
            else if (touchControl != null && overlayType == 1) {
                touchControl.drawTransformed(g, Game.touchX, Game.touchY, 10, 0);
            }
            else if (touchControl != null && overlayType == 2) {
                touchControl.drawTransformed(g, Game.touchX, Game.touchY, 6, 2);
            }
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        // Below 10 percent health, a double red frame blinks around the screen.
        if (player.healthPercent < 10 && animTicks % 6 < 3) {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(16711680);
            g.drawRect(0, 0, Game.screenWidth - 1, Game.screenHeight - 1);
            g.setColor(16737352);
            g.drawRect(2, 2, Game.screenWidth - 5, Game.screenHeight - 5);
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        if (speedHudDirty) {
            // Minimap, position, laps and speed
            int margin = Game.screenHeight >> 6;
            // The minimap frame is one half image drawn twice, the second copy with transform 2,
            // so mapW is twice the half width.
            int mapW = minimapHalf.getWidth() << 1;
            int mapH = minimapHalf.getHeight();
            minimapHalf.draw(g, Game.screenWidth - mapW >> 1, 3, 0);
            minimapHalf.draw(g, Game.screenWidth >> 1, 3, 2);
            int mapX = Game.screenWidth >> 1;
            Game playerMark = playerMarker;
            Game rivalMark = rivalMarker;
            Game bossMark = bossMarker;
            int mapY = 3 + (mapH >> 1);
            // The divisor fits the world span into the map width. A map 94 wide gives 704/88 = 8.
            int scaleDiv = 704 / (mapW - 6);
            int startLX = -1;
            int startLY = -1;
            int startRX = -1;
            int startRY = -1;
            int startAngle = 0;
            int first = segmentBase + 12;
            int prevLX = 0;
            int prevLY = 0;
            int prevRX = 0;
            int prevRY = 0;
            int nextSeg;
            if ((nextSeg = first + 1) >= trackPoints.length) {
                nextSeg -= trackPoints.length;
            }
            // The map shows 12 segments ahead to 9 behind segmentBase, wrapped with
            // trackPoints.length. Each point is rotated into the player's frame and then divided
            // by scaleDiv and shifted by 10.
            for (int idx = first; idx > segmentBase - 10; idx--) {
                int seg = idx;
                if (idx < 0) {
                    seg = trackPoints.length + seg;
                }
                else if (seg >= trackPoints.length) {
                    seg -= trackPoints.length;
                }
                int px = trackPoints[seg][0];
                int py = trackPoints[seg][1];
                // The map road is a third of the track width (w·32/96).
                int halfW = (segmentWidths[seg] << 5) / 96;
                int angle = Game.angleTo(trackPoints[nextSeg][0], trackPoints[nextSeg][1], px, py);
                int offX = halfW * Game.cos(angle);
                int offY = halfW * Game.sin(angle);
                int lx = px - offX;
                int ly = py - offY;
                int rx = px + offX;
                int ry = py + offY;
                int dlx = lx - player.worldX;
                int dly = player.worldY - ly;
                int drx = rx - player.worldX;
                int dry = player.worldY - ry;
                int cos = Game.cos(heading);
                int sin = Game.sin(heading);
                int rlx = dlx * cos - dly * sin >> 10;
                int rly = dlx * sin + dly * cos >> 10;
                int rrx = drx * cos - dry * sin >> 10;
                int rry = drx * sin + dry * cos >> 10;
                int sx1 = (rlx / scaleDiv >> 10) + mapX;
                int sy1 = mapY - (rly / scaleDiv >> 10);
                int sx2 = (rrx / scaleDiv >> 10) + mapX;
                int sy2 = mapY - (rry / scaleDiv >> 10);
                if (idx != first) {
                    g.setColor(16777215);
                    Game.fillQuad(g, sx1, sy1, sx2, sy2, prevLX, prevLY, prevRX, prevRY);
                }
                // nextSeg follows the previous, farther point, so each angle points back along the
                // drawn road.
                nextSeg = seg;
                prevLX = sx1;
                prevLY = sy1;
                prevRX = sx2;
                prevRY = sy2;
                // Point 0 marks the start line. Its edges and direction are kept to draw the line
                // after the markers.
                if (seg == 0) {
                    startLX = sx1;
                    startLY = sy1;
                    startRX = sx2;
                    startRY = sy2;
                    startAngle = angle - heading;
                }
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Rival markers come from the last slot down. Kind 10 racers use the boss sprite and
            // blink on 3 of every 6 frames.
            for (int idx = rivalCount; idx >= 0; idx--) {
                Actor racer;
                if ((racer = racers[idx]) != null && racer != player) {
                    if (racer.kind == 10) {
                        if (animTicks % 6 < 3) {
                            drawMapMarker(g, racer, mapX, mapY, idx, bossMark, 12, scaleDiv);
                        }
                    }
                    else {
                        drawMapMarker(g, racer, mapX, mapY, idx, rivalMark, 12, scaleDiv);
                    }
                }
            }
            // start/finish line
            if (startLX != -1) {
                // The start line is drawn 2 units thick, pushed along its angle.
                int lineDy = 2 * Game.cos(startAngle) >> 10;
                int lineDx = 2 * Game.sin(startAngle) >> 10;
                g.setColor(16711680);
                Game.fillQuad(g, startLX + lineDx, startLY - lineDy, startRX + lineDx, startRY - lineDy, startLX,
                        startLY, startRX, startRY);
            }
            // The player sits at the map centre, drawn as a triangle when no marker sprite is
            // loaded.
            if (playerMark != null) {
                playerMark.draw(g, mapX - (playerMark.getWidth() >> 1), mapY - (playerMark.getHeight() >> 1));
            }
            else {
                g.setColor(16750618);
                Game.fillTriangle(g, mapX, mapY - 4, mapX - 4, mapY + 4, mapX + 4, mapY + 4);
            }
            int digitW = placeDigits.getWidth() / 10;
            int iconH = placeCaption.getHeight();
            int iconOffset = placeCaption.getHeight() - placeDigits.getHeight() >> 1;
            int posLeft = margin;
            placeCaption.draw(g, posLeft, iconH - iconOffset);
            int placeX = posLeft + (placeCaption.getWidth() + 2);
            int place;
            // drawNumber draws the ones digit at x and any higher digits to its left. A place of
            // 10 or more therefore shifts x right by one digit width to fit them.
            if ((place = player.place) >= 10) {
                placeX += digitW + 1;
            }
            drawNumber(g, place, placeX, iconH, placeDigits);
            int slashX = placeX + digitW;
            placeSlash.draw(g, slashX, iconH);
            int totalX = slashX + placeSlash.getWidth();
            int total;
            if ((total = rivalCount + 1) >= 10) {
                totalX += digitW + 1;
            }
            drawNumber(g, total, totalX, iconH, placeDigits);
            int lapRight = margin;
            int lapIconH = lapCaption.getHeight();
            int lapIconOffset = lapCaption.getHeight() - lapDigits.getHeight() >> 1;
            int lapDigitW = lapDigits.getWidth() / 10;
            // The lap readout is laid out from the right edge: limit, slash, current lap, caption.
            int lapLimitX = lapRight + lapDigitW;
            drawNumber(g, lapLimit, Game.screenWidth - lapLimitX, lapIconH, lapDigits);
            int lapSlashX = lapLimitX + lapSlash.getWidth();
            lapSlash.draw(g, Game.screenWidth - lapSlashX, lapIconH);
            int lapX = lapSlashX + lapDigitW;
            int lap;
            // The shown lap is clamped to 1..lapLimit, so the player's progress can pass the limit
            // at the finish without the readout going over.
            if ((lap = player.progress) < 1) {
                lap = 1;
            }
            if (lap > lapLimit) {
                lap = lapLimit;
            }
            drawNumber(g, lap, Game.screenWidth - lapX, lapIconH, lapDigits);
            int lapIconX = lapX + (lapCaption.getWidth() + 2);
            lapCaption.draw(g, Game.screenWidth - lapIconX, lapIconH - lapIconOffset);
            // A speed of 12288 gives 12288·200/12 >> 10 = 200.
            int speed = player.speed * 200 / 12 >> 10;
            speedPanel.drawTransformed(g, Game.screenWidth - hudOffsetX, Game.screenHeight - 30, 40, 0);
            drawNumber(g, speed, Game.screenWidth - hudOffsetX - speedPanel.getWidth()
                    + (speedDigits.getWidth() << 1) / 10 + 6, Game.screenHeight - speedPanel.getHeight() - 30 + 6,
                    speedDigits);
        }
        if (hudDirty) {
            // Health bar, item strip and messages
            int barW = speedPanel.getWidth();
            int barH = speedPanel.getHeight();
            g.setColor(12344086);

            int topY = Game.screenHeight - 30 - barH - 10;
            int topLeftX = Game.screenWidth - barW - hudOffsetX;
            g.drawRect(topLeftX, topY, barW, 4);

            // Damage level 3 makes the bar blink, hidden for 10 of every 20 frames. The fill is
            // healthPercent·barW/100 - 1, so 50 percent of 60 gives 29.
            if (player.damageLevel != 3 || animTicks % 20 >= 10) {
                g.setColor(Constants.healthColors[player.damageLevel]);
                g.fillRect(topLeftX + 1, topY + 1, player.healthPercent * barW / 100 - 1, 3);
            }

            healthIcon.drawTransformed(g, Game.screenWidth - hudOffsetX, topY - 2, 40, 0);
            int glyphW = itemIcons.getWidth() / 7;
            int glyphH = itemIcons.getHeight();

            // Slide in moves the clip up 2 pixels per frame until the icon is fully shown, then
            // settles and starts the arrow blink. Slide out moves it down until the icon is
            // hidden, then clears the item.
            if (scrollMode == 1) {
                if ((scrollY -= 2) < Game.screenHeight - 20 - itemIcons.getHeight()) {
                    scrollY = 0;
                    scrollMode = 0;
                    blinkTicks = 0;
                    blinkState = true;
                }
            }
            else if (scrollMode == 2 && (scrollY += 2) > Game.screenHeight - 20) {
                scrollY = 0;
                scrollMode = 0;
                selectedItem = -1;
                blinkTicks = 0;
                blinkState = false;
            }

            // Frame 6 of the 7-frame item strip is always drawn as the slot background.
            itemIcons.drawRegion(g, glyphW * 6, glyphW, glyphH, 10, Game.screenHeight - 20, 36);
            if (selectedItem != -1) {
                if (scrollMode == 2) {
                    if (animTicks % 4 < 2) {
                        defaultFont.drawString(g, Game.getString(GameData.itemNameIds[selectedItem]), 10,
                                Game.screenHeight - 20 - glyphH - 5, 36);
                    }
                }
                else if (scrollMode == 0) {
                    defaultFont.drawString(g, Game.getString(GameData.itemNameIds[selectedItem]), 10,
                            Game.screenHeight - 20 - glyphH - 5, 36);
                }

                for (int k = 0; k < Game.itemCount + 1; k++) {
                    itemSlot.drawTransformed(g, 10 + k * itemSlot.getWidth(), Game.screenHeight - 14, 6, 0);
                }

                // Clipping from scrollY reveals or hides the item icon as the strip slides. At
                // rest scrollY is 0, so the whole screen is open.
                g.setClip(0, scrollY, Game.screenWidth, Game.screenHeight - scrollY);
                itemIcons.drawRegion(g, glyphW * selectedItem, glyphW, glyphH, 10, Game.screenHeight - 20, 36);

                if (itemArrow != null && scrollMode == 0) {
                    // The fire arrow flips every 3 frames while the item is at rest.
                    if (++blinkTicks % 3 == 0) {
                        blinkState = !blinkState;
                        blinkTicks = 0;
                    }
                    if (blinkState) {
                        itemArrow.drawTransformed(g, glyphW + 10, Game.screenHeight - 20 - glyphH + (glyphH >> 1),
                                6, 0);
                    }
                }
            }

            if (messageShown) {
                int spinFrame;
                // animTicks & 3 gives 0, 1, 2, 3, and 3 maps back to 1, so the three spinner
                // frames play 0, 1, 2, 1.
                if ((spinFrame = animTicks & 3) == 3) {
                    spinFrame = 1;
                }
                spinner.drawRegion(g, spinFrame * spinner.getWidth() / 3, spinner.getWidth() / 3,
                        spinner.getHeight(), Game.screenWidth >> 1, Game.screenHeight - 2, 33);
                defaultFont.drawString(g, cancelLabel, Game.screenWidth >> 1, Game.screenHeight - 3, 33);
            }
        }
        hudDirty = false;
        speedHudDirty = false;
        // Result overlay: the win or lose line for the first 3000 ms, then nothing until the
        // threshold, then the score panel or the retry prompt.
        if (raceState == 3) {
            int threshold = 3000;
            if (gameMode == 2) {
                threshold = 8000;
            }
            if (resultTimer < 3000) {
                g.setColor(5138049);
                g.fillRect(0, Game.screenHeight / 2 - smallFont.getHeight() / 2 - 5, Game.screenWidth,
                        smallFont.getHeight() + 10);
                Game.drawDivider(g, Game.screenHeight / 2 - smallFont.getHeight() / 2 - 5,
                        Game.screenHeight / 2 + smallFont.getHeight() / 2 + 5 - 1, false);
                if (raceWon) {
                    smallFont.drawString(g, winText, Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
                }
                else {
                    smallFont.drawString(g, loseText, Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
                }
            }
            else if (resultTimer > threshold && !Game.textBoxVisible) {
                if (raceWon) {
                    int rowH = defaultFont.getHeight() + 5;
                    // The panel is the button strip plus 9 text rows. Beyond 90 percent of the
                    // screen height it fills the whole screen.
                    int panelH = Game.panelImageHeight + rowH * 9;
                    g.setColor(0);
                    if (panelH > Game.screenHeight * 9 / 10) {
                        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        Game.drawDivider(g, 2, Game.screenHeight - 3, false);
                    }
                    else {
                        g.fillRect(0, Game.screenHeight / 2 - panelH / 2, Game.screenWidth, panelH + 1);
                        Game.drawDivider(g, Game.screenHeight / 2 - panelH / 2, Game.screenHeight / 2 + panelH / 2,
                                false);
                    }
                    // Handle scrolling if panel exceeds screen height
                    if (panelH > Game.screenHeight + rowH - 2) {
                        scrollOffset = (panelH - Game.screenHeight) / 2;
                        if (resultSaved && scrollAdjust < 0) {
                            Game.arrowUp.drawTransformed(g, Game.screenWidth >> 1, 3, 17, 0);
                        }
                        if (resultSaved && scrollAdjust > -scrollOffset << 1) {
                            Game.arrowDown.drawTransformed(g, Game.screenWidth >> 1, Game.screenHeight - 3, 33, 0);
                        }
                        int panelEdge = 5;
                        if (Game.softkeysReversed) {
                            panelEdge = Game.screenWidth - 5 - Game.panelImage.getWidth() / 4;
                        }
                        int panelBottom = Game.screenHeight - Game.panelImage.getHeight() - 5;
                        Game.panelImage.drawRegion(g, 0, Game.panelImage.getWidth() / 4, Game.panelImageHeight, panelEdge,
                                panelBottom, 20);
                        g.setClip(0, rowH, Game.screenWidth, (Game.screenHeight / rowH - 1) * rowH);
                    }
                    // Score rows appear one per second after the threshold, so row k shows from
                    // threshold + k·1000 ms.
                    for (int k = 0; k < 5; k++) {
                        int subBonus = threshold + k * 1000;
                        if (resultTimer >= subBonus) {
                            defaultFont.drawString(g, resultLabels[k], Game.screenWidth >> 4,
                                    Game.screenHeight / 2 - panelH / 2 + rowH * (k + 1) + scrollOffset
                                            + scrollAdjust, 20);
                            defaultFont.drawString(g, "" + resultScores[k],
                                    Game.screenWidth - (Game.screenWidth >> 3),
                                    Game.screenHeight / 2 - panelH / 2 + rowH * (k + 1) + scrollOffset
                                            + scrollAdjust, 24);
                        }
                    }
                    // The total row appears 5000 ms after the threshold and counts up by 20 per
                    // frame. On a scrolling panel it jumps to the bottom while counting.
                    if (resultTimer > threshold + 5000) {
                        defaultFont.drawString(g, resultLabels[5], Game.screenWidth >> 4,
                                Game.screenHeight / 2 - panelH / 2 + rowH * 7 + scrollOffset
                                        + scrollAdjust, 20);
                        defaultFont.drawString(g, "" + displayedScore, Game.screenWidth - (Game.screenWidth >> 3),
                                Game.screenHeight / 2 - panelH / 2 + rowH * 7 + scrollOffset
                                        + scrollAdjust, 24);

                        // Score count-up animation
                        if (displayedScore < resultScores[5]) {
                            displayedScore += 20;
                            if (scrollOffset > 0 && scrollAdjust == 0) {
                                while (scrollAdjust > -scrollOffset << 1) {
                                    scrollAdjust -= rowH;
                                }
                            }
                        }
                    }
                    defaultFont.drawString(g, resultLabels[6], Game.screenWidth >> 4,
                            Game.screenHeight / 2 - panelH / 2 + (rowH << 3) + scrollOffset
                                    + scrollAdjust, 20);
                    defaultFont.drawString(g, "" + resultScores[6], Game.screenWidth - (Game.screenWidth >> 3),
                            Game.screenHeight / 2 - panelH / 2 + (rowH << 3) + scrollOffset
                                    + scrollAdjust, 24);

                    // When the count-up reaches the total, it snaps to it and the progress is
                    // saved once.
                    if (displayedScore >= resultScores[5]) {
                        resultScores[6] = totalScore;
                        displayedScore = resultScores[5];
                        if (!resultSaved) {
                            saveProgress();
                        }
                        resultSaved = true;
                    }

                    int panelEdge = 5;
                    if (Game.softkeysReversed) {
                        panelEdge = Game.screenWidth - 5 - Game.panelImage.getWidth() / 4;
                    }

                    int resultY = Game.screenHeight / 2 + panelH / 2 - Game.panelImage.getHeight() + scrollOffset
                            + scrollAdjust;
                    int resultW = Game.panelImage.getWidth() / 4;
                    // The continue button shows only after saving and only for a scored win. Its
                    // touch area is set either way.
                    if (resultSaved && scoreReady) {
                        Game.panelImage.drawRegion(g, 0, Game.panelImage.getWidth() / 4, Game.panelImageHeight, panelEdge,
                                resultY, 20);
                    }
                    Game.setLeftTouchRect(panelEdge, resultY, resultW, Game.panelImageHeight);
                }
                else {
                    // Race lost -- show try-again prompt
                    int iconWidth = Game.panelImage.getWidth() / 4;
                    // The panel height comes from the number of wrapped retry lines plus the
                    // button strip.
                    int lineCount = retryText[1].length;
                    int panelH = Game.panelImageHeight + defaultFont.getHeight() * lineCount + 5;
                    Game.drawDivider(g, Game.screenHeight / 2 - panelH / 2, Game.screenHeight / 2 + panelH / 2, false);
                    g.setColor(5138049);
                    g.fillRect(0, Game.screenHeight / 2 - panelH / 2, Game.screenWidth, panelH);
                    int textTop = Game.screenHeight / 2 + panelH / 2 - Game.panelImageHeight;
                    int sideX = Game.screenWidth - 3 - 5 - iconWidth;
                    int sideY = Game.screenHeight / 2 + panelH / 2 - Game.panelImageHeight;
                    int capW = Game.panelImage.getWidth() / 4;
                    // Reversed softkeys swap which panel image frames go to the left and right
                    // buttons.
                    if (Game.softkeysReversed) {
                        Game.panelImage.drawRegion(g, iconWidth, iconWidth, Game.panelImageHeight, 8, textTop, 20);
                        Game.panelImage.drawRegion(g, 0, iconWidth, Game.panelImageHeight, sideX, sideY, 20);
                    }
                    else {
                        Game.panelImage.drawRegion(g, 0, iconWidth, Game.panelImageHeight, 8, textTop, 20);
                        Game.panelImage.drawRegion(g, iconWidth * 3, iconWidth, Game.panelImageHeight, sideX, sideY, 20);
                    }

                    char[] text = retryText[0];
                    char[] lineStarts = retryText[1];
                    char[] lineEnds = retryText[2];

                    for (int k = 0; k < lineCount; k++) {
                        defaultFont.drawChars(g, text, lineStarts[k], lineEnds[k], Game.screenWidth >> 1,
                                Game.screenHeight / 2 - panelH / 2 + defaultFont.getHeight() * k, 0, 0,
                                Game.screenWidth, Game.screenHeight, 17);
                    }

                    Game.setRightTouchRect(sideX, sideY, capW, Game.panelImageHeight);
                    Game.setLeftTouchRect(8, textTop, capW, Game.panelImageHeight);
                }
            }
        }

        // Debug labels drawn only while cheats are active.
        if (ScreenManager.cheatsActive) {
            g.setColor(16777215);
            String label = "";
            label += Game.buildName + ".";
            label += Game.versionText;
            g.drawString(label, 20, 50, 20);
            if (godMode) {
                g.setColor(16711680);
                g.drawString("I am the God", Game.screenWidth / 3, Game.screenHeight / 5, 20);
            }
        }
    }

    /**
     * Starts the item strip animation: mode 1 slides item index in, and mode 2 slides the current
     * item out. A slide-out during a slide-out is ignored, and so is index -1 with item 0 held
     * while part 0's state is 0.
     */
    public static void slideItemStrip(int index, int mode) {
        if (scrollMode == 2 && mode == 2) {
            return;
        }
        if (index == -1 && selectedItem == 0 && mode == 2 && player.parts[0].state == 0) {
            return;
        }
        hudDirty = true;
        scrollMode = mode;
        if (mode == 1) {
            selectedItem = index;
            scrollY = Game.screenHeight - 20;
        }
        else if (scrollMode == 2) {
            scrollY = Game.screenHeight - 20 - itemIcons.getHeight();
            hudDirty = true;
        }
    }

    /**
     * Draws value with up to three digits, right-aligned so the ones digit is at x and each higher
     * digit sits one digit width plus 1 further left. For 105 the middle 0 is still drawn because
     * the hundreds digit is nonzero, and for 7 only the ones digit is drawn.
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y, Game font) {
        int digitW = font.getWidth() / 10;
        int height = font.getHeight();
        int hundreds = value / 100;
        int tens = value % 100 / 10;
        font.drawRegion(graphics, value % 10 * digitW, digitW, height, x, y, 20);
        if (hundreds != 0) {
            int xTens = x - (digitW + 1);
            font.drawRegion(graphics, tens * digitW, digitW, height, xTens, y, 20);
            font.drawRegion(graphics, hundreds * digitW, digitW, height, xTens - (digitW + 1), y, 20);
            return;
        }
        if (tens != 0) {
            font.drawRegion(graphics, tens * digitW, digitW, height, x - (digitW + 1), y, 20);
        }
    }

    /**
     * Tiles image across the screen, shifted by the camera heading so the background turns with
     * the player. count is the tiles needed to cover span. With a 64-pixel tile over 240 pixels,
     * count is 4, and heading 0 gives a start of -63.
     */
    private void drawTiled(Graphics graphics, Game image, int y, int span) {
        int count = span / image.getWidth();
        if (span % image.getWidth() != 0) {
            count++;
        }
        for (int k = -((count * image.getWidth() << 10) / 360 * (heading + 180) >> 10) % image.getWidth();
             k < Game.screenWidth; k += image.getWidth()) {
            image.draw(graphics, k, y);
        }
    }

    /**
     * Draws one racer's map marker when its segment lies in the same window as the minimap road
     * (10 behind to 12 ahead of segmentBase, wrapped). It uses the same rotation and scaling, and
     * falls back to a dot shaded by index when no sprite is given.
     */
    private void drawMapMarker(Graphics graphics, Actor obj, int cx, int cy, int index, Game sprite, int size,
                            int scaleDiv) {
        int lo = segmentBase - 10;
        if (lo < 0) {
            lo += trackPoints.length - 1;
        }

        int hi = segmentBase + 12;
        if (hi >= trackPoints.length - 1) {
            hi -= trackPoints.length - 1;
        }
        if (Game.inRange(obj.trackPos, lo, hi)) {
            int dx = obj.worldX - player.worldX;
            int dy = player.worldY - obj.worldY;
            int rx = dx * Game.cos(heading) - dy * Game.sin(heading);
            rx = rx >> 10;
            int ry = dx * Game.sin(heading) + dy * Game.cos(heading);
            ry = ry >> 10;
            int sxp = (rx / scaleDiv >> 10) + cx;
            int syp = cy - (ry / scaleDiv >> 10);
            if (sprite != null) {
                sprite.draw(graphics, sxp - (sprite.getWidth() >> 1), syp - (sprite.getHeight() >> 1));

                // The overlay animation rides on the marker of the racer the current message
                // focuses on.
                if (overlayVisible && camera3DOverlay != null && obj == focusRacer) {
                    camera3DOverlay.draw(graphics, sxp, syp);
                }
                return;
            }
            graphics.setColor(8421504 + index * 328965);
            graphics.fillArc(sxp - 3, syp - 3, 6, 6, 0, 360);
        }
    }

    /**
     * Shows or hides the touch pointer overlay. Hiding it also resets the type to 0.
     */
    public static void setOverlay(boolean on, int type) {
        pointerShown = on;
        if (on) {
            overlayType = type;
            return;
        }
        overlayType = 0;
    }

    /** Loads track data (lane segments, walls, jumps, triggers, boosts, gates). */
    public static void loadTrackData(int index) {
        // An index with a point count above zero is already cached and is not read again.
        if (pointCounts[index] > 0) {
            return;
        }
        try {
            // The file for each index comes from an int array resource.
            DataInputStream stream = Game.openStream(Game.readIntArray(622002436)[index]);
            headerFlags[index] = stream.read();
            pointCounts[index] = stream.read();
            pointData[index] = new int[pointCounts[index]][3];
            for (int k = 0; k < pointCounts[index]; k++) {
                for (int m = 0; m < pointData[index][k].length; m++) {
                    pointData[index][k][m] = stream.readShort();
                }
            }
            wallCounts[index] = stream.read();
            wallOffsets[index] = new int[wallCounts[index]];
            for (int k = 0; k < wallCounts[index]; k++) {
                wallOffsets[index][k] = stream.readInt();
            }
            jumpCounts[index] = stream.read();
            // headerFlags above zero means 4-value jump rows plus boost and gate sections.
            // Otherwise the jump rows have 5 values and the file ends after the triggers.
            if (headerFlags[index] > 0) {
                jumpData[index] = new int[jumpCounts[index]][4];
            }
            else {
                jumpData[index] = new int[jumpCounts[index]][5];
            }
            for (int k = 0; k < jumpCounts[index]; k++) {
                for (int m = 0; m < jumpData[index][k].length; m++) {
                    jumpData[index][k][m] = stream.read();
                }
            }
            triggerCounts[index] = stream.read();
            triggerData[index] = new int[triggerCounts[index]][3];
            for (int k = 0; k < triggerCounts[index]; k++) {
                for (int m = 0; m < 3; m++) {
                    triggerData[index][k][m] = stream.read();
                }
            }
            if (headerFlags[index] > 0) {
                boostCounts[index] = stream.read();
                boostData[index] = new int[boostCounts[index]][2];
                for (int k = 0; k < boostCounts[index]; k++) {
                    for (int m = 0; m < boostData[index][k].length; m++) {
                        boostData[index][k][m] = stream.readShort();
                    }
                }
                gateCounts[index] = stream.read();
                gateData[index] = new int[gateCounts[index]][4];
                for (int k = 0; k < gateCounts[index]; k++) {
                    for (int m = 0; m < gateData[index][k].length; m++) {
                        gateData[index][k][m] = stream.read();
                    }
                }
            }
            stream.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the per-level progress arrays sized to levelCount. When the record exists, it reads
     * them in saveProgress's order, and then it recounts totalStars. Without a record every array
     * stays zero and totalScore keeps its value.
     */
    public static void loadSaveData() {
        GameData.loaded = false;
        GameData.load();
        goldStars = new byte[GameData.levelCount];
        silverStars = new byte[GameData.levelCount];
        trackProgress = new byte[GameData.levelCount];
        unlockFlags = new byte[GameData.levelCount];
        byte[] saveBuffer;
        if ((saveBuffer = Game.readRecord(1, 1)) != null) {
            // The & 0xFF masks stop sign extension, so the four bytes rebuild the exact int that
            // saveProgress split.
            totalScore = ((saveBuffer[0] & 0xFF) << 24 | (saveBuffer[1] & 0xFF) << 16 | (saveBuffer[2] & 0xFF) << 8 | (saveBuffer[3] & 0xFF));
            int idx = 4;
            for (int k = 0; k < goldStars.length; k++) {
                goldStars[k] = saveBuffer[idx++];
            }

            for (int k = 0; k < silverStars.length; k++) {
                silverStars[k] = saveBuffer[idx++];
            }
            starMask = saveBuffer[idx++];
            extraFlags = saveBuffer[idx++];
            for (int k = 0; k < trackProgress.length; k++) {
                trackProgress[k] = saveBuffer[idx++];
            }
            for (int k = 0; k < unlockFlags.length; k++) {
                unlockFlags[k] = saveBuffer[idx++];
            }
            finalFlags = saveBuffer[idx++];
            byte flags;
            // Only a positive config byte is applied: bit 0 turns sound off, and bit 1 clears
            // unlockPending.
            if ((flags = saveBuffer[idx]) > 0) {
                if ((flags & 0x1) != 0) {
                    Game.soundOn = false;
                }
                if ((flags & 0x2) != 0) {
                    Game.unlockPending = false;
                }
            }
        }
        totalStars = 0;
        for (int i = 0; i < goldStars.length; i++) {
            totalStars += goldStars[i];
            totalStars += silverStars[i];
            if ((starMask & (1 << i)) != 0) {
                if (i < goldStars.length - 2) {
                    totalStars += 4;
                }
                else {
                    totalStars += 5;
                }
            }
        }
    }

    public static void addBanner(String text) {
        // Banners wait until the win or lose line of the first 3000 ms after the finish is gone.
        if (raceState == 3 && resultTimer < 3000) {
            return;
        }
        // Banners are shown at most once per 10 s of race time, and only while the trial gauge is
        // nonzero or after the finish; only trial races (mode 2) have the gauge and show banners.
        if (messageCooldown >= 10000 && trialHud != null && (trialHud.health > 0 || raceState == 3)) {
            // Zeroing elapsedMs restarts the timers that update uses to dismiss menus and reset
            // flags.
            elapsedMs = 0;
            messageCooldown = 0;
            Game.textBoxStyle = 3;
            Game.showText(text, Game.largeFont, Game.screenWidth, Game.screenHeight);
        }
    }

    public static void drawBossGauge(Graphics graphics) {
        int top = Game.screenHeight >> 2;
        graphics.setColor(16711680);
        // Bar width is health/maxHealth times one icon frame width. A nonzero fill is shown as at
        // least 1 pixel, so it never looks empty.
        int barW = trialHud.health * (Game.levelIcons.getWidth() / 7) / trialHud.maxHealth;
        if (trialHud.health > 0 && barW == 0) {
            barW = 1;
        }
        // The bar is right-aligned, one icon frame wide at full health, above the level's icon.
        graphics.fillRect(Game.screenWidth - Game.levelIcons.getWidth() / 7, top, barW, 3);
        Game.levelIcons.drawRegion(graphics, Game.selectedLevel * (Game.levelIcons.getWidth() / 7), Game.levelIcons.getWidth() / 7,
                Game.levelIcons.getHeight(), Game.screenWidth - Game.levelIcons.getWidth() / 7, top + 3, 20);
        // The check mark shows once the trial target is down and the race has not finished.
        if (trialHud.health <= 0 && raceState != 3) {
            Game.checkIcon.drawTransformed(graphics, Game.screenWidth, top + 3, 24, 0);
        }
    }

    /** Projects a world point to the screen; returns x in the high and y in the low 16 bits. */
    private static int projectPoint(int x, int y, int z) {
        int dx = x - cameraX;
        int dy = cameraY - y;
        int dz = cameraZ - z;
        // The point is rotated into camera space. rx is sideways and depth is forward, both
        // shifted right by 10 after the fixed-point multiply.
        int rx = dx * cosHeading - dy * sinHeading >> 10;
        int depth;
        // Depth is clamped to 1024, so points behind or very near the camera never divide by zero.
        if ((depth = dx * sinHeading + dy * cosHeading >> 10) < 1024) {
            depth = 1024;
        }
        // The shake offset moves x only. Masking each half to 16 bits lets x and y share one int.
        return (rx * 200 / depth + Constants.projCenterX + shakeOffset & 0xFFFF) << 16 | (dz * 200 / depth + Constants.projCenterY) & 0xFFFF;
    }
}
