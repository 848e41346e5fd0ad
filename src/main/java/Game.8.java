import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Game {
    private Image image;
    public static final boolean[] featureFlags = new boolean[3];
    public static GameMIDletBlur midlet;
    private static int loadStep = 0;
    public static Thread[] threads = new Thread[6];
    private static boolean enabledFlag = true;
    private static boolean visibleFlag = true;
    public static boolean debugMode = false;
    public static int screenHeight;
    public static int screenWidth;
    public static int frameCount;
    private static String cachedText = null;
    private static long startTime;
    private static long lastTime;
    public static int pendingState = 0;
    private static Thread loaderThread;
    private static String statusText;
    private static String menuText;
    private static String helpText2;
    private static boolean readyFlag;
    private static boolean firstRun2 = true;
    private static String labelText;
    public static boolean enabled = true;
    private static String touchHint = "Touch the screen";
    private static String demoText;
    private static String pressHint;
    private static String hintText;
    private static String extraText;
    private static int lapCount;
    private static int playCount;
    private static String activeMessage;
    private static boolean hasCheckpoint;
    private static boolean soundOn;
    private static boolean effectsOn;
    private static int[] intStatesC;
    private static int[] intStatesD;
    public static int frameKeys;
    public static int pageIndex;
    private static char[] charsA;
    private static char[] charsB;
    private static char[] charsC;
    private static char[] charsD;
    private static char[] charsE;
    private static char[] charsF;
    private static char[] charsG;
    private static char[] charsH;
    private static char[] charsI;
    public static Game current;
    public static int itemCount;
    private static int totalCount;
    private static int[] scoreTable;
    private static byte[] recordData;
    private static byte[] recordBackup;
    private static String[] optionItems;
    public static int languageIndex;
    private static byte[] settingsData;
    private static int[] listValues;
    private static String[] listNames;
    private static boolean restoreSelection;
    private static int selectedIndex;
    private static byte[] progressData;
    private static String[] levelNames;
    private static String[] secondaryMenuItems;
    private static String[] tertiaryMenuItems;
    private static Game checkIcon2;
    private static Game iconSecond;
    private static Game bowIcon;
    private static Game iconFourth;
    public static Game arrowIcon;
    public static Game checkIcon;
    private static Game cursorIcon;
    private static Game barIcon;
    private static Game barCursor;
    private static Animation animation;
    private static Game headerIcon;
    private static Game backIcon;
    private static Game loadingIcon;
    private static Game frameIcon;
    private static char[][] helpText;
    private static char[][][] menuLines;
    public static int indentLevel;
    public static int progressPercent;
    public static boolean loading;
    private static boolean listActive;
    private static String[] listItems;
    private static int[] listItemValues;
    private static Font2 listFont;
    private static int listX;
    private static int listWidth;
    private static int listHeight;
    private static int listVisibleRows;
    private static int listScroll;
    private static int listCount;
    private static String[] commandNames;
    private static String[] menuLabels;
    private static String[] pauseMenuLabels;
    private static String[] dialogLines;
    private static String[] confirmLabels;
    public static int currentScreen;
    public static Font2 smallFont;
    public static Font2 largeFont;
    public static boolean firstRun;
    public static boolean resetPending;
    private static boolean suppressBack;
    public static boolean cinematicActive;
    private static int loadLimit;
    private static int loadCount;
    private static int acceptScreen;
    private static int cancelScreen;
    private static String exitMessage;
    private static int[] commandStack;
    private static int stackSize;
    private static int introX;
    private static int introY;
    private static int introRight;
    private static int introTop;
    private static int introFrame;
    private static int introLeft;
    private static int introTopStart;
    private static Game backgroundSprite;
    private static Game activeEngine;
    private static Game[] engines;
    private static Game hudPanel;
    private static Game loadingEngine;
    private static int loadedCount;
    private static int progressMax;
    private static int introIndex;
    private static String pendingTitle;
    private static String pendingMessage;
    private static boolean extraOption;
    public static boolean musicStopped;
    private static boolean pauseMenuLeft;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerPressed;
    private static boolean pointerReleased;
    private static boolean pointerDown;
    private static boolean ignoreRelease;

    public static void handleCommand(int targetBase) {
        setDisplayMode(0);
        if (ScreenManager.active) {
            ScreenManager.reset();
        }
        // Any command issued while on screen 30 marks the pause menu as left, whatever the target
        // is.
        if (currentScreen == 30) {
            pauseMenuLeft = true;
        }
        int restoredIndex = -1;
        switch (currentScreen) {
            case 24:
                saveSettings();
                break;
            case 31:
                // Leaving the confirm screen for another screen clears its pending text and
                // restores the default accept 0 / cancel 1 targets. Re-entering 31 keeps them.
                if (currentScreen != targetBase) {
                    commandNames[0] = null;
                    acceptScreen = 0;
                    cancelScreen = 1;
                }
                break;
            default:
                break;
        }
        int softKeys = 0;
        switch (targetBase) {
            // Back pops the top entry and needs stackSize > 0. An empty stack makes the index -1
            // and throws ArrayIndexOutOfBoundsException. For example, entry 0x0002002D restores
            // screen 45 (0x2D) with selection 2.
            case 1: {
                // stack entries hold the screen in the low 16 bits and the selection above
                int entry = commandStack[--stackSize];
                targetBase = entry & 0xffff;
                restoredIndex = entry >>> 16;
                break;
            }
            case 6:
                acceptScreen = 7;
                cancelScreen = 8;
                commandNames[0] = getString(570360177);
                targetBase = 31;
                break;
            case 15:
                // Each pass through 15 advances to the next engine. Once all are shown, the engine
                // array, HUD panel and active engine are dropped and the flow moves to screen 19.
                if (introIndex < engines.length) {
                    activeEngine = engines[introIndex];
                    introIndex++;
                    break;
                }
                engines = null;
                introIndex = 0;
                activeEngine = null;
                hudPanel = null;
                targetBase = 19;
                break;
            case 25:
                // Wipes both records and reallocates every per-entry array at GameData.entryCount.
                // Target 48 has no case below, so the screen changes with soft keys 0.
                deleteRecord(1);
                deleteRecord(0);
                GameScreen.totalStars = 0;
                GameScreen.goldStars = new byte[GameData.entryCount];
                GameScreen.trackProgress = new byte[GameData.entryCount];
                GameScreen.unlockFlags = new byte[GameData.entryCount];
                GameScreen.totalScore = 0;
                GameScreen.extraFlags = 0;
                GameScreen.finalFlags = 0;
                GameScreen.silverStars = new byte[GameData.entryCount];
                GameScreen.starMask = 0;
                firstRun = true;
                resetPending = true;
                resetScores();
                targetBase = 48;
                resetFlags();
                pendingMessage = getString(570360236);
                break;
            case 35:
                // Written this way, a null menuText fails the test without throwing.
                if ("1".equals(menuText)) {
                    exitMessage = helpText2;
                    commandNames[0] = getString(570360373);
                    acceptScreen = 37;
                    targetBase = 31;
                    break;
                }
                targetBase = 36;
                break;
            default:
                break;
        }
        boolean processed = false;
        if (featureFlags[2]) {
            int override = 0;
            switch (targetBase) {
                case 32: {
                    String text = replaceAll(hintText, "|", "\n");
                    showText(text, smallFont, 4);
                    setSoftLabels(3);
                    override = 32;
                    break;
                }
                case 33:
                    acceptScreen = 37;
                    commandNames[0] = pressHint;
                    if (!hasCheckpoint) {
                        cancelScreen = 19;
                    } else {
                        cancelScreen = 39;
                    }
                    override = 31;
                    break;
                case 34:
                    commandNames[0] = activeMessage;
                    acceptScreen = 37;
                    exitMessage = demoText;
                    // Short-circuit evaluation means checkPlayLimit is only called when lapCount
                    // is positive.
                    if (lapCount > 0 && checkPlayLimit()) {
                        cancelScreen = 19;
                    } else {
                        cancelScreen = 39;
                    }
                    override = 31;
                    break;
                default:
                    break;
            }
            if (override != 0) {
                targetBase = override;
                // Screen 31 still needs the confirm setup in the main switch below, so only other
                // overrides count as handled. For 32 that means setSoftLabels(softKeys) and
                // enabled = true below are skipped, and the soft labels come from setSoftLabels(3)
                // above.
                processed = override != 31;
            }
        }
        if (!processed) {
            // Ids of 100 and above belong to ScreenManager. The back stack is emptied and no soft
            // labels are set here for them.
            if (targetBase >= 100) {
                stackSize = 0;
                ScreenManager.handleCommand(targetBase);
            } else {
                switch (targetBase) {
                    case 4:
                        openMenu(optionItems, null, smallFont, 8);
                        softKeys = 1;
                        break;
                    case 9: {
                        resetFlags();
                        int height = backgroundSprite.getHeight2();
                        engines = new Game[3];
                        engines[0] = new Game(backgroundSprite, 0, 60, height);
                        engines[1] = new Game(backgroundSprite, 0, 79, height);
                        engines[2] = backgroundSprite;
                        introFrame = 0;
                        // This is the right edge of the horizontally centred sprite. With
                        // screenWidth 240 and a sprite width of 180, introRight is 210 and
                        // introLeft is 30.
                        introRight = (screenWidth + backgroundSprite.getWidth2()) >> 1;
                        // Integer division truncates an odd margin. The value goes negative when
                        // the sprite is taller than the screen.
                        introTop = (screenHeight - height) / 2;
                        introLeft = (screenWidth - backgroundSprite.getWidth2()) / 2;
                        introTopStart = introTop;
                        playSound(184549913, false);
                        break;
                    }
                    case 10:
                        introFrame = 0;
                        introX = introLeft;
                        introY = introTopStart;
                        resetTimer(1, 250);
                        // Mirrors the 250 ms length given to timer 1 on the line above.
                        intStatesD[1] = 250;
                        break;
                    case 11:
                        activeEngine = backgroundSprite;
                        resetTimer(1, 800);
                        break;
                    case 12:
                        setMessage(getString(570360312), smallFont, introTopStart + backgroundSprite.getHeight2() + smallFont.getHeight() + 10, false);
                        // Icons are created only when missing, so entering screen 12 again does
                        // not reload them.
                        if (checkIcon2 == null) {
                            checkIcon2 = new Game(loadData(33555031));
                        }
                        if (iconSecond == null) {
                            iconSecond = new Game(loadData(33554976));
                        }
                        if (bowIcon == null) {
                            bowIcon = new Game(loadData(33554896));
                        }
                        if (iconFourth == null) {
                            iconFourth = new Game(loadData(33555034));
                        }
                        if (arrowIcon == null) {
                            arrowIcon = new Game(loadData(33554820));
                        }
                        if (checkIcon == null) {
                            checkIcon = new Game(loadData(33554714));
                        }
                        if (cursorIcon == null) {
                            cursorIcon = new Game(loadData(33554893));
                        }
                        if (barIcon == null) {
                            barIcon = new Game(loadData(33554889));
                        }
                        if (barCursor == null) {
                            barCursor = new Game(loadData(33554715));
                        }
                        loadTables();
                        loadSequence(9, 0, (int[]) null);
                        animation = new Animation(9, 0);
                        if (backIcon == null) {
                            backIcon = new Game(loadData(33555032));
                        }
                        if (headerIcon == null) {
                            headerIcon = new Game(loadData(33555023));
                        }
                        if (frameIcon == null) {
                            frameIcon = new Game(loadData(33554795));
                        }
                        // This icon exists only for buildHitMap and is released straight after.
                        loadingIcon = new Game(loadData(33554999));
                        buildHitMap();
                        loadingIcon = null;
                        MathUtil.init();
                        // The background thread starts after every resource above is loaded. Each
                        // entry to screen 12 replaces threads[0] with a new thread.
                        threads[0] = new Thread(midlet);
                        threads[0].start();
                        break;
                    case 13:
                        introFrame = 0;
                        resetFlags();
                        resetTimer(1, 1000);
                        stopAllPlayers();
                        closePlayer(184549913);
                        break;
                    case 19:
                        GameScreen.scoreReady = false;
                        progressPercent = 100;
                        initResources();
                        openMenu(menuLabels, getString(570360221), smallFont, 1);
                        exitMessage = null;
                        softKeys = 17;
                        stackSize = 0;
                        // Only coming back from a higher-numbered screen stops playback. Entering
                        // from screens up to 19 leaves sound running.
                        if (currentScreen > 19) {
                            stopAllPlayers();
                            musicStopped = true;
                        }
                        frameKeys = 0;
                        releaseKeys(-1);
                        break;
                    case 21: {
                        String[] names = listNames;
                        int[] values = listValues;
                        Font2 font = smallFont;
                        int width = screenWidth;
                        int height = screenHeight;
                        resetFlags();
                        listActive = true;
                        listItems = names;
                        listItemValues = values;
                        listFont = font;
                        listX = 10;
                        listWidth = width - 20;
                        listHeight = height;
                        listCount = listItems.length;
                        int availableHeight = listHeight;
                        // Reserves 38 pixels and gives each row the font height plus 5. With a
                        // height of 320 and a 14-pixel font, that is 282 / 19 = 14 rows, capped at
                        // listCount. Screens shorter than 38 pixels plus one row yield zero or
                        // fewer rows.
                        availableHeight -= 38;
                        listVisibleRows = Math.min(availableHeight / (listFont.getHeight() + 5), listCount);
                        listScroll = 0;
                        // Opened from screen 29, the list starts with an empty back stack.
                        if (currentScreen == 29) {
                            stackSize = 0;
                            softKeys = 1;
                        }
                        break;
                    }
                    case 24:
                        buildStatsMenu();
                        openMenu(dialogLines, null, smallFont, 2);
                        softKeys = 4;
                        break;
                    case 26:
                        showText(new StringBuffer().append(getString(570360356)).append(getString(570360097)).toString(), largeFont, 1);
                        break;
                    case 27:
                        showText(formatArgs(getString(570360414), new String[]{"Blur", labelText, getString(570360314), getString(570360364), getString(570360181), getString(570360237), getString(570360144), getString(570360402), getString(570360319), getString(570360226), getString(570360137), "$Name: ATVIRACING_20100210-0546_J $"}), largeFont, 2);
                        break;
                    case 28:
                        stackSize = 0;
                        pageIndex = 0;
                        break;
                    case 30:
                        openMenu(pauseMenuLabels, null, smallFont, 6);
                        softKeys = 3;
                        stopAllPlayers();
                        break;
                    case 31: {
                        // the command text may hold a title and a detail separated by '|'
                        String title = commandNames[0];
                        String detail = null;
                        int separator;
                        // Character 124 is '|'. Without one, the whole text becomes the title and
                        // the detail stays null.
                        if (commandNames[0] != null && (separator = commandNames[0].indexOf(124)) != -1) {
                            title = commandNames[0].substring(0, separator);
                            detail = commandNames[0].substring(separator + 1);
                        }
                        commandNames[1] = title;
                        commandNames[2] = detail;
                        openMenu(confirmLabels, commandNames[1], smallFont, 7);
                        softKeys = 1;
                        if (commandNames[0].equals(getString(570360177))) {
                            softKeys = 3;
                        } else if (featureFlags[2] && commandNames[0].equals(activeMessage)) {
                            softKeys = 3;
                        }
                        break;
                    }
                    case 36: {
                        String text = replaceAll(getString(570360435), "|", "\n");
                        showText(replaceAll(text, "%0s", exitMessage), smallFont, 5);
                        break;
                    }
                    case 37:
                    case 39:
                        resetFlags();
                        stackSize = 0;
                        break;
                    case 45:
                        GameScreen.scoreReady = false;
                        openMenu(levelNames, getString(570360221), smallFont, 3);
                        exitMessage = null;
                        // The reduced soft key set (3) applies only while nothing is unlocked and
                        // no cinematic is active.
                        if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked && !GameScreen.hasNitro && !GameScreen.bonusUnlocked && !GameScreen.extraUnlocked && !cinematicActive) {
                            softKeys = 3;
                            break;
                        }
                        softKeys = 1;
                        break;
                    case 46:
                        openMenu(secondaryMenuItems, getString(570360221), largeFont, 4);
                        exitMessage = null;
                        softKeys = 3;
                        break;
                    case 47:
                        openMenu(tertiaryMenuItems, getString(570360221), largeFont, 5);
                        exitMessage = null;
                        softKeys = 3;
                        break;
                    case 49:
                        setMessage(getString(570360312), smallFont, (screenHeight >> 1) - smallFont.getHeight(), true);
                        loading = true;
                        progressPercent = 0;
                        softKeys = 0;
                        stackSize = 0;
                        break;
                    default:
                        break;
                }
                // Bit 2 adds a back key whenever history exists. suppressBack, set on first game
                // start, removes it again.
                if (stackSize > 0) {
                    softKeys |= 2;
                    if (suppressBack) {
                        softKeys &= ~2;
                    }
                }
                setSoftLabels(softKeys);
                enabled = true;
            }
        }
        // A popped entry can itself hold screen 1, so the call repeats to pop the next entry. That
        // keeps currentScreen from ever being set to 1.
        if (targetBase == 1) {
            handleCommand(targetBase);
        } else {
            currentScreen = targetBase;
        }
        // This runs after currentScreen is updated, so the selection lands on the menu just
        // opened. It only happens when the target came from a popped stack entry.
        if (restoreSelection && restoredIndex != -1) {
            selectIndex(restoredIndex, false);
        }
    }

    // pushes the current screen and selection onto the back stack
    private static void pushScreen() {
        // Screen ids must fit in 16 bits, because the selection is shifted above them. For
        // example, screen 45 with selection 2 stores 2 << 16 | 45 = 131117. A negative
        // selectedIndex would set the high bits, and >>> 16 would then read back a large positive
        // index.
        commandStack[stackSize++] = currentScreen | selectedIndex << 16;
    }

    private static void initMenus() {
        loadEntries(readIntArray(622002434));
        backgroundSprite = new Game(loadData(33554901));
        loadSound(184549913);
        loadSound(184549905);
        loadSound(184549868);
        loadSound(184549800);
        loadSound(184549743);
        loadSound(184549977);
        loadSound(184549939);
        loadSound(184549911);
        loadSound(184549762);
        charsH = getString(570360361).toCharArray();
        charsD = getString(570360323).toCharArray();
        charsI = getString(570360128).toCharArray();
        charsE = getString(570360303).toCharArray();
        charsF = getString(570360318).toCharArray();
        charsG = getString(570360109).toCharArray();
        charsC = getString(570360400).toCharArray();
        // The order of addElement calls is the on-screen menu order. The items present depend on
        // featureFlags, so the count and positions of entries vary between builds of the flags.
        Vector vector = new Vector<>(20);
        if (featureFlags[2]) {
            pendingTitle = getString(570360154);
            commandNames[7] = getString(570360391);
            vector.addElement(commandNames[7]);
        }
        if (featureFlags[2]) {
            // commandNames[3] must already hold text, or a null label goes into the menu.
            vector.addElement(commandNames[3]);
        }
        if (featureFlags[0]) {
            vector.addElement(getString(570360095));
        }
        if (!featureFlags[2]) {
            vector.addElement(getString(570360239));
            vector.addElement(getString(570360077));
        }
        vector.addElement(getString(570360192));
        vector.addElement(getString(570360083));
        vector.addElement(getString(570360275));
        vector.addElement(getString(570360152));
        menuLabels = vectorToArray(vector);
        vector.removeAllElements();
        vector.addElement(getString(570360401));
        vector.addElement(getString(570360251));
        vector.addElement(getString(570360192));
        vector.addElement(getString(570360083));
        vector.addElement(getString(570360221));
        pauseMenuLabels = vectorToArray(vector);
        confirmLabels = new String[]{getString(570360318), getString(570360303)};
        largeFont = new Font2(144117687797154422L);
        smallFont = new Font2(144117365674607057L);
        menuLines = new char[GameData.textIds.length][][];
        // Needs smallFont, created above. Each text is wrapped to the screen width less 12 pixels.
        for (int i = 0; i < menuLines.length; i++) {
            menuLines[i] = smallFont.wrapText(getString(GameData.textIds[i]), screenWidth - 12);
        }
        switch (languageIndex) {
            case 0:
                touchHint = "Press 0";
                break;
            case 1:
                touchHint = "Pulsa 0";
                break;
            case 2:
                touchHint = "Aperte 0";
                break;
            default:
                break;
        }
        // This switch runs after the previous one and sets the final hint for languages 0 to 2.
        // Other language indexes keep the earlier value of touchHint.
        switch (languageIndex) {
            case 0:
                touchHint = "Touch the screen";
                return;
            case 1:
                touchHint = "Toque la pantalla";
                return;
            case 2:
                touchHint = "Toque na tela";
                break;
            default:
                break;
        }
    }

    public static void loadEngines() {
        long delay = 20L;
        // An interrupt during the short pause is swallowed and loading continues.
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        int[] entries = readIntArray(622002435);
        int[] engineIds = readIntArray(622002432);
        // loadedCount grows by one per engine loaded below and starts from 0 on each call.
        progressMax = 127;
        loadedCount = 0;
        loadEntries(entries);
        hudPanel = new Game(loadData(33554817));
        engines = new Game[engineIds.length];
        for (int i = 0; i < engineIds.length; i++) {
            engines[i] = new Game(loadData(engineIds[i]));
            loadedCount++;
        }
        loadingEngine = new Game(loadData(33554944));
        statusText = getString(570360278);
    }

    /**
     * The sound toggle is always the first line. The effects toggle appears only once firstRun2 is
     * false, and the extra option comes last.
     */
    private static void buildStatsMenu() {
        Vector vector;
        (vector = new Vector<>(4))
                .addElement(new StringBuffer().append(getString(570360228)).append(" ")
                .append(soundOn ? getString(570360288) : getString(570360351)).toString());
        if (!firstRun2) {
            vector.addElement(new StringBuffer().append(getString(570360429)).append(" ")
                    .append(effectsOn ? getString(570360288) : getString(570360351)).toString());
        }
        if (extraOption) {
            vector.addElement(getString(570360340));
        }
        dialogLines = vectorToArray(vector);
    }

    /**
     * The setup block runs only once per firstRun flag, and the method always returns screen 45.
     */
    private static int initGameState() {
        if (firstRun) {
            firstRun = false;
            suppressBack = true;
            loadCount = 0;
            loadLimit = 0;
            GameScreen.saveProgress();
            // The wrap width shrinks by 4 pixels per indent level. For example, screenWidth 240
            // with indentLevel 2 gives 240 - 12 - 8 = 220.
            helpText = largeFont.wrapText(getString(570360208), screenWidth - 12 - (indentLevel << 2));
            layoutMenuSmall();
        }
        return 45;
    }

    /**
     * In debug mode a press only resumes the game. ignoreRelease then swallows the matching
     * release, so the tap has no other effect.
     */
    public static final void onPointerPressed(int x, int y) {
        if (debugMode) {
            debugMode = false;
            resumeGame();
            ignoreRelease = true;
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerDown = true;
        pointerPressed = true;
    }

    public static final void onPointerReleased(int x, int y) {
        if (ignoreRelease) {
            ignoreRelease = false;
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerDown = false;
        pointerReleased = true;
    }

    /**
     * Moving updates only the position. pointerDown and the press and release flags keep their
     * values.
     */
    public static final void onPointerMoved(int x, int y) {
        pointerX = x;
        pointerY = y;
    }
}
