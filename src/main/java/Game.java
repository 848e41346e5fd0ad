import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Each instance wraps one image, with its size and layer flags packed into one int. The static
 * members carry the shared screen, input, menu and save state.
 */
public final class Game {
    private Image image;
    private Image[] images;
    private int[] imageIds;
    // Width in bits 0-11, height in bits 12-23, loaded layer flags from bit 24 up.
    private int flags;
    public static final boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    public static GameMIDletBlur midlet;
    private static int tick = 0;
    public static Thread[] threads = new Thread[6];
    private static boolean drawEnabled2 = true;
    private static boolean active = true;
    public static boolean debugMode = false;
    private static boolean repaintRequested = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int centerY3;
    public static int tickCount;
    private static boolean dirty;
    private static Image buffer = null;
    private static Graphics bufferGraphics = null;
    private static String currentText = null;
    private static long startTime;
    private static long lastTime;
    private static long startTime2;
    public static int counter = 0;
    private static Thread loaderThread;
    private static Thread loopOwner;
    private static String statusText;
    private static String menuText;
    private static String helpText2;
    private static boolean cheatsEnabled;
    private static boolean suspended;
    private static boolean firstRun2 = true;
    public static boolean drawEnabled = true;
    private static int variance;
    private static String labelText;
    public static boolean enabled = true;
    static long pauseStart;
    static long pauseEnd;
    private static String touchHint = "Touch the screen";
    private static String demoText;
    private static String hudText;
    private static String hintText;
    private static String playExpiredText;
    private static String backText;
    private static int lapCount;
    private static int playsRemaining;
    private static int demoTimeLimit;
    private static int demoTimer;
    public static int gameLimit;
    private static String activeMessage;
    private static boolean hasCheckpoint = false;
    private static boolean optionEnabled = true;
    private static boolean bonusShown = false;
    private static boolean audioEnabled = true;
    private static boolean effectsOn = true;
    private static Player player = null;
    private static Hashtable cache = null;
    private static int volume = 70;
    private static byte[] dataBytes;
    /**
     * Seeded from the clock, so sequences differ from run to run.
     */
    public static Random random = new Random(System.currentTimeMillis());
    private static boolean[] boolStates = new boolean[5];
    private static int[] soundIds = new int[5];
    private static int[] soundLoops = new int[5];
    private static int[] clipStack = new int[40];
    private static int clipDepth = 0;
    public static int frameKeys;
    public static int heldKeys;
    private static int dirtyFlags;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    public static boolean keysLocked;
    private static Command defaultCommand;
    private static Command backCommand;
    private static char[] softLeftChars;
    private static char[] softRightChars;
    public static int softKeyMode;
    private static char[] okChars;
    private static char[] backChars;
    private static char[] menuChars;
    private static char[] yesChars;
    private static char[] noChars;
    private static char[] pauseChars;
    private static char[] exitChars;
    public static Game instance;
    private static int leftIcon;
    private static int rightIcon;
    private static int leftSoftMapping;
    private static int backPriority;
    private static final char[] dotChars = new char[]{' '};
    public static int cursorIndex = 0;
    private static int displayMode = 0;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int leftRectX;
    private static int leftRectY;
    private static int frameCounter;
    private static int leftRectH;
    private static int expectedLength;
    private static boolean resourceOpen;
    private static int resourceCount;
    private static boolean resourceCached;
    private static int resourceIndex;
    private static int resourceSize;
    private static int[] entryIds;
    private static int[] entryOffsets;
    private static DataInputStream dataStream;
    private static byte[] resourceBuffer;
    private static byte[] bonusBytes = new byte[128];
    public static String[] labels;
    private static String[] labelValues;
    private static int[] labelOffsets;
    private static int[] indexTable;
    public static int labelCount;
    private static short[] blockSizes;
    private static Game[] subGames;
    private static byte[] attributes;
    private static byte[] frameFlags;
    private static short[] frameHeights;
    static int[] frameIds;
    private static short[] frameWidths;
    private static short[] frameOffsetsY;
    private static byte[] frameAnchors;
    private static boolean[] activeGroups;
    private static short[] sequenceCounts;
    static byte[][] bytesTable;
    static short[][][] groupShorts;
    static int[][][] groupInts;
    private static short[] animCounts;
    private static short[][] animFrames;
    static short[][][] animPartIds;
    static int[][][] animDurations;
    private static byte[] animFlagCount;
    private static boolean[][] boolTable;
    private static byte[][][] byteCube;
    private static int[][][] cachedSequences;
    private static String defaultName;
    /**
     * Five score slots, matched by index with names.
     */
    private static int[] highScores = new int[5];
    private static String[] names = new String[5];
    private static int highScoreCount = 0;
    public static Game arrowUp;
    public static Game arrowDown;
    private static boolean arrowsVisible;
    private static String[] menuItems;
    private static String caption;
    private static Font2 textFont;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int dragSpeedMode;
    private static int firstItem;
    private static int dragSpeedLimit;
    private static int selectedIndex;
    private static int dragStartY;
    private static long dragStartTime;
    private static boolean dragMoved;
    private static boolean dragging;
    private static int animStep;
    private static byte[] listFlags;
    private static int pressState;
    private static int listMode = 1;
    private static int leftPad = 0;
    private static int headerHeight = 0;
    private static int available = 0;
    private static int panelHeight = 0;
    private static int centerWidth = 0;
    private static int rightWidth = 0;
    private static int animFrame2 = 0;
    private static boolean animating = false;
    private static int barPos = 0;
    private static int barMax = 0;
    private static int barSpeed = 0;
    private static int barAccel = 2;
    private static int barFrameBase = 0;
    private static int barRise = 1;
    private static int barFall = 2;
    private static int barMode = 0;
    public static int selectedLevel = 0;
    public static int selectedStage = 0;
    public static int selectedMode = 0;
    private static String[] levelNames = new String[7];
    private static byte[] levelStates = new byte[7];
    private static String[] difficultyNames = new String[3];
    private static byte[][] levelMedals = new byte[7][3];
    private static byte[][] levelStars = new byte[7][3];
    private static int[][][] levelRecords = new int[7][3][3];
    private static String[] trophyNames = new String[8];
    private static byte[] trophyStates = new byte[8];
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
    private static Game background;
    private static Game loadingIcon;
    private static Game frameIcon;
    private static int animFrame;
    private static int titleColor = 5138049;
    private static int accentColor = 16482888;
    private static int textColor = 47272;
    private static int highlightColor = 5502696;
    private static int shadeColor = 38024;
    private static int panelColor = 2381709;
    private static int panelLightColor = 3572431;
    private static int panelDarkColor = 798604;
    private static int frameColor = 2317746;
    private static int barBgColor = 8076800;
    private static int barFillColor = 16745737;
    private static int barLineColor = 16759817;
    private static int outlineColor = 2848170;
    private static int borderColor = 16741946;
    private static int fillColor = -1;
    public static char[][] introText;
    private static char[][] helpText;
    public static char[][] endingText;
    private static char[][][] menuLines;
    public static int textLineCount;
    private static int centerX;
    private static int pauseTimer;
    private static int pauseDelay;
    private static int pauseCounter;
    private static int pauseLimit;
    private static int slideStepX;
    private static int slideStepY;
    private static int levelTimer = 0;
    private static int elapsed = 0;
    private static int levelIndex;
    private static int maxStage;
    private static int animPhase = 3;
    private static int blinkTimer;
    private static int[][] gridA;
    private static int[][] gridB;
    private static int effectX = 0;
    private static int effectY = 0;
    private static int phaseX = 0;
    private static int phaseY = 0;
    private static int centerY = 0;
    private static int shadowOffsetY = 0;
    private static int effectTimer = 0;
    private static int lineX1 = 0;
    private static int lineY1 = 0;
    private static int lineX2 = 0;
    private static int lineY2 = 0;
    private static int effectStep = 0;
    private static int effectMax = 0;
    private static int colorR = 166;
    private static int colorG = 42;
    private static int colorB = 0;
    private static int color = 0;
    private static int shadowColor = 0;
    private static int pulse = 0;
    private static int pulseDirection = 0;
    private static int fadeLevel = 0;
    private static int[] effectColors;
    private static boolean promptVisible;
    private static String promptText;
    private static Font2 promptFont;
    public static int promptResult;
    private static int promptTimer;
    public static boolean promptConfirmed;
    private static int promptX;
    private static int promptY;
    private static char[] dotChar = new char[]{'.'};
    public static int hintLevel = -1;
    private static boolean dialogVisible;
    private static String[] dialogLines;
    private static int[] dialogWidths;
    private static Font2 dialogFont;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogLineHeight;
    private static int dialogScroll;
    private static int dialogTimer;
    private static boolean tickerVisible;
    public static boolean tickerDone;
    private static String tickerText;
    private static Font2 tickerFont;
    private static int tickerX;
    private static int tickerY;
    private static int tickerWidth;
    private static int tickerHeight;
    private static int tickerOffset;
    private static int tickerSpeed;
    private static int tickerLength;
    private static char[][] wrappedLines;
    public static int textScroll = 0;
    private static int wrapWidth;
    private static int wrapLineCount;
    private static boolean creditsShown;
    private static String[] optionLabels = new String[8];
    private static String[] creditTitles;
    private static String[] creditNames;
    private static String[] menuLabels;
    private static String[] optionValues;
    public static int currentScreen = 2;
    public static Font2 smallFont;
    public static Font2 largeFont;
    public static boolean firstRun = true;
    public static boolean showIntro = true;
    private static boolean menuOpen = false;
    public static boolean cinematicActive = false;
    private static int menuX;
    private static int menuY;
    private static boolean menuDirty;
    private static int menuSize;
    private static int menuCursor = 1;
    private static String menuTitle;
    private static int[] commandStack = new int[10];
    private static int loadLimit = 0;
    private static int loadStep;
    private static int loadTotal;
    private static int loadX;
    private static int loadY;
    private static int loadWidth;
    private static int loadHeight;
    private static int loadTimer;
    private static Game softLeftIcon;
    private static Game softRightIcon;
    private static Game[] digitIcons;
    private static Game lockIcon;
    private static Game starIcon;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static String popupText;
    private static int blinkTimer2 = 0;
    private static boolean blinkOn = true;
    private static String versionText;
    private static boolean vibrationOn = true;
    public static boolean soundPaused;
    private static boolean exitRequested = false;
    public static int pointerX;
    public static int pointerY;
    private static int pressX;
    private static int pressY;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static boolean pointerDragged;
    private static boolean interrupted;
    private static boolean hidden;
    private static boolean resumePending;
    /**
     * Starts empty and grows by one slot at a time.
     */
    private static Vector pendingEvents = new Vector<>(0, 1);
    private static boolean eventsLocked = false;

    static {
        Font.getFont(0, 0, 8);
        new StringBuffer();
        new Hashtable<>();
        System.currentTimeMillis();
        int[] bounceOffsets = {0, 1, 2, 3, 3, 3, 2, 1, 0};
        int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
                262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728,
                268435456, 536870912, 1073741824, Integer.MIN_VALUE};
        new Hashtable<>();
        new Hashtable<>();
    }

    public final int getWidth2() {
        return this.flags & 4095;
    }

    public final int getHeight2() {
        return (this.flags & 16773120) >>> 12;
    }

    /**
     * Overwrites the whole packed word, clearing every layer flag, so it must run before
     * setFlagBit. Width and height must each fit in 12 bits (0 to 4095), or they spill into the
     * next field.
     */
    private void setSize(int w, int h) {
        this.flags = w | (h << 12);
    }

    /**
     * Layer n sets bit n+24, so only layers 0 to 7 fit, and layer 7 lands on the sign bit.
     */
    private void setFlagBit(int bit) {
        this.flags |= 1 << (bit + 24);
    }

    /**
     * True when any layer flag is set, whatever the size bits hold.
     */
    private boolean hasFlags() {
        return (this.flags & -16777216) != 0;
    }

    protected Game() {
    }

    protected Game(byte[] imageData) {
        this.loadImage(imageData, 0);
    }

    /**
     * With mask 5 only layers 2 and 0 are loaded, in that order. The first call decodes
     * imagesData; the second only marks bit 0 on the same image.
     */
    protected Game(byte[] imagesData, int n) {
        for (int i = 7; i >= 0; --i) {
            if ((5 & 1 << i) != 0) {
                this.loadImage(imagesData, i);
            }
        }
    }

    /**
     * Copies the top-left width x height pixels of source into a new image with alpha kept, and
     * marks it as layer 0. getRGB uses the new width as scan length, so rows lie packed in rgb.
     * The region must fit inside source.
     */
    private Game(Game source, int bit, int width, int height) {
        this.setSize(width, height);
        this.setFlagBit(0);
        int[] rgb = new int[width * height];
        source.image.getRGB(rgb, 0, this.getWidth2(), 0, 0, width, height);
        this.image = Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * The image is decoded only once; later calls ignore data and just add layer bit i.
     */
    private void loadImage(byte[] data, int i) {
        if (this.image == null) {
            this.image = Image.createImage(data, 0, data.length);
            this.setSize(this.image.getWidth(), this.image.getHeight());
        }
        this.setFlagBit(i);
    }

    public final void draw(Graphics graphics, int x, int y) {
        this.drawTransformed(graphics, x, y, 20, 0);
    }

    public final void draw(Graphics graphics, int x, int y, int transform) {
        this.drawTransformed(graphics, x, y, 20, transform);
    }

    /**
     * Transform 0 takes the plain drawImage path. Any other value draws the full image through
     * drawRegion with that Sprite transform.
     */
    public final void drawTransformed(Graphics graphics, int x, int y, int anchor, int transform) {
        if (transform != 0) {
            graphics.drawRegion(this.image, 0, 0, this.getWidth2(), this.getHeight2(), transform, x, y, anchor);
        } else {
            graphics.drawImage(this.image, x, y, anchor);
        }
    }

    /**
     * Source y is always 0 and no transform is applied, so only a strip that starts at the top
     * row, from srcX, can be drawn.
     */
    public final void drawRegion(Graphics graphics, int srcX, int width, int height, int x, int y, int anchor) {
        graphics.drawRegion(this.image, srcX, 0, width, height, 0, x, y, anchor);
    }

    /**
     * Returns the first slot whose id equals size. Returns -1 when nothing matches or when no
     * table exists.
     */
    private int indexOfSize(int size) {
        if (this.imageIds == null) {
            return -1;
        }
        for (int i = 0; i < this.imageIds.length; ++i) {
            if (this.imageIds[i] != size) continue;
            return i;
        }
        return -1;
    }

    // Nearest-neighbour scaling of an ARGB pixel array.
    private static void resampleRgb(int[] src, int fromW, int fromH, int[] dst, int toW, int toH) {
        int rowSkip = fromH / toH * fromW - fromW;
        int rowErrStep = fromH % toH;
        int colStep = fromW / toW;
        int colErrStep = fromW % toW;
        int destIndex = 0;
        int srcIndex = 0;
        int rowErr = 0;
        for (int rows = toH; rows > 0; rows--) {
            int err = 0;
            for (int cols = toW; cols > 0; cols--) {
                dst[destIndex++] = src[srcIndex];
                srcIndex += colStep;
                // The remainder wraps at toW; each wrap adds back the pixel lost to the integer
                // division of fromW by toW.
                if ((err += colErrStep) >= toW) {
                    err -= toW;
                    ++srcIndex;
                }
            }
            srcIndex += rowSkip;
            // Same carry for rows: each wrap of rowErr skips one more whole source row.
            if ((rowErr += rowErrStep) >= toH) {
                rowErr -= toH;
                srcIndex += fromW;
            }
        }
    }

    /**
     * scale is a percentage of the stored size, e.g. 64x32 at 50 gives 32x16; a side that rounds
     * to 0 is raised to 1. The anchor parameter is used as a Sprite transform, both for drawRegion
     * and for the switch below; the result is always placed by its top-left corner at x, y.
     */
    public final void drawScaled(Graphics graphics, int x, int y, int anchor, int scale) {
        int newWidth = scale * this.getWidth2() / 100;
        int newHeight = scale * this.getHeight2() / 100;
        if (newWidth == 0) {
            newWidth = 1;
        }
        if (newHeight == 0) {
            newHeight = 1;
        }
        int indexOfSize;
        // An image registered under exactly this scale is drawn as it is, with no resampling.
        if ((indexOfSize = this.indexOfSize(scale)) != -1) {
            graphics.drawRegion(this.images[indexOfSize], 0, 0, this.images[indexOfSize].getWidth(), this.images[indexOfSize].getHeight(), anchor, x, y, 20);
            return;
        }
        // Otherwise the closest registered scale is used when it lies within 4 percent. The search
        // starts from index -1, so imageIds needs at least one entry here.
        if (this.imageIds != null) {
            int bestDistance = Integer.MAX_VALUE;
            int indexOfBestImage = indexOfSize;
            int n3 = 0;
            while (n3 < this.imageIds.length) {
                int n4;
                if ((n4 = Math.abs(this.imageIds[n3] - scale)) < bestDistance) {
                    bestDistance = n4;
                    indexOfBestImage = n3;
                }
                ++n3;
            }
            if (scale > this.imageIds[indexOfBestImage] - 5 && scale < this.imageIds[indexOfBestImage] + 5) {
                graphics.drawRegion(this.images[indexOfBestImage], 0, 0, this.images[indexOfBestImage].getWidth(), this.images[indexOfBestImage].getHeight(), anchor, x, y, 20);
                return;
            }
        }
        // Fallback: reads every pixel and resamples on each call; the result is not stored in
        // images or imageIds.
        int[] dstImage = new int[newWidth * newHeight];
        if (newWidth != 0 && newHeight != 0) {
            int[] srcImage = new int[this.getWidth2() * this.getHeight2()];
            this.image.getRGB(srcImage, 0, this.getWidth2(), 0, 0, this.getWidth2(), this.getHeight2());
            Game.resampleRgb(srcImage, this.getWidth2(), this.getHeight2(), dstImage, newWidth, newHeight);
        }
        int componentWidth = newWidth;
        int n8 = newHeight;
        // Cases follow the Sprite transform numbers. 3 reverses the whole array (half turn), 2
        // mirrors each row left to right, 1 mirrors the rows top to bottom. 5, 6, 4 and 7 turn by
        // a quarter, so the result is newHeight wide and newWidth tall, and the row length handed
        // to drawRGB is swapped to match.
        if (anchor != 0) {
            switch (anchor) {
                case 5: {
                    int[] array = new int[dstImage.length];
                    int n9 = 0;
                    while (n9 < newWidth) {
                        int n10 = 0;
                        while (n10 < newHeight) {
                            array[n9 * newHeight + n10] = dstImage[componentWidth * (newHeight - 1 - n10) + n9];
                            ++n10;
                        }
                        ++n9;
                    }
                    dstImage = array;
                    int n11 = newWidth;
                    componentWidth = newHeight;
                    n8 = n11;
                    newHeight = n11;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
                    return;
                }
                case 3: {
                    int[] array2 = new int[dstImage.length];
                    int n12 = 0;
                    int n13 = dstImage.length - 1;
                    while (n12 < dstImage.length) {
                        array2[n12] = dstImage[n13];
                        ++n12;
                        --n13;
                    }
                    dstImage = array2;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
                    return;
                }
                case 6: {
                    int[] array3 = new int[dstImage.length];
                    int n14 = 0;
                    while (n14 < newHeight) {
                        int n15 = 0;
                        while (n15 < newWidth) {
                            array3[newHeight * n15 + n14] = dstImage[newWidth * n14 + (newWidth - 1 - n15)];
                            ++n15;
                        }
                        ++n14;
                    }
                    dstImage = array3;
                    int n16 = newWidth;
                    componentWidth = newHeight;
                    n8 = n16;
                    newHeight = n16;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
                    return;
                }
                case 2: {
                    int[] array4 = new int[dstImage.length];
                    int n17 = 0;
                    while (n17 < newWidth) {
                        int n18 = 0;
                        while (n18 < newHeight) {
                            array4[n18 * newWidth + n17] = dstImage[n18 * newWidth + (newWidth - 1 - n17)];
                            ++n18;
                        }
                        ++n17;
                    }
                    dstImage = array4;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
                    return;
                }
                case 7: {
                    int[] array5 = new int[dstImage.length];
                    int n19 = 0;
                    while (n19 < newWidth) {
                        int n20 = 0;
                        while (n20 < newHeight) {
                            array5[newHeight * (newWidth - 1 - n19) + n20] = dstImage[newWidth * (newHeight - 1 - n20) + n19];
                            ++n20;
                        }
                        ++n19;
                    }
                    dstImage = array5;
                    int n21 = newWidth;
                    componentWidth = newHeight;
                    n8 = n21;
                    newHeight = n21;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
                    return;
                }
                case 1: {
                    int[] array6 = new int[dstImage.length];
                    int n22 = 0;
                    while (n22 < newWidth) {
                        int n23 = 0;
                        while (n23 < newHeight) {
                            array6[n23 * newWidth + n22] = dstImage[(newHeight - 1 - n23) * newWidth + n22];
                            ++n23;
                        }
                        ++n22;
                    }
                    dstImage = array6;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
                    return;
                }
                case 4: {
                    int[] array7 = new int[dstImage.length];
                    int n24 = 0;
                    while (n24 < newHeight) {
                        int n25 = 0;
                        while (n25 < newWidth) {
                            array7[newHeight * (newWidth - 1 - n25) + n24] = dstImage[newWidth * n24 + (newWidth - 1 - n25)];
                            ++n25;
                        }
                        ++n24;
                    }
                    dstImage = array7;
                    int n26 = newWidth;
                    componentWidth = newHeight;
                    n8 = n26;
                    newHeight = n26;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
                    return;
                }
            }
        }
        graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, n8, true);
    }

    /**
     * The bit field starts after a 4-byte header, lowest bit first within each byte: bit 10 is
     * mask 4 in data[5].
     */
    private static boolean getBit(byte[] data, int bitIndex) {
        if ((data[4 + bitIndex / 8] & 1 << bitIndex % 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads a big-endian unsigned 16-bit value from bytes 2 and 3, always 0 to 65535. Bytes 0x01
     * and 0x2C give 300.
     */
    private static int readShort2(byte[] data) {
        int b1 = data[2] << 8 & 65280;
        int b2 = data[3] & 255;
        int value = (short)(0 | b1 | b2) & 65535;
        return value;
    }

    public static GameCanvas startGame() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        // The default passed is "0", but a non-numeric property value makes parseInt throw
        // NumberFormatException. canvas must exist before this line, because resizeBuffer reads
        // its size right after.
        variance = Integer.parseInt(Game.getAppProperty2("Glu-Canvas-Variance", "0"));
        Game.resizeBuffer(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
        return canvas;
    }

    public static void runGc() {
        System.gc();
    }

    /**
     * Writes effectsOn first, then the scores; a reader must take the fields in that order. Any
     * IOException is swallowed, so a failed save gives no sign. If more than 512 bytes are
     * written, no padding is added and the record comes out longer.
     */
    private static void saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(512);
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(effectsOn);
            Game.writeScores(dataOutputStream);
            // Pad the record to a fixed 512 bytes.
            for (int n = 512 - byteArrayOutputStream.size(); n > 0; --n) {
                byteArrayOutputStream.write(0);
            }
            byteArrayOutputStream.close();
            Game.saveRecord(0, 1, byteArrayOutputStream.toByteArray());
        }
        catch (IOException ex) {
        }
        finally {
            // Closing a ByteArrayOutputStream has no effect, so closing it a second time here
            // changes nothing.
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            }
            catch (IOException ex2) {}
        }
    }

    /**
     * variance is added to the height, so the buffer may be taller or shorter than the canvas. The
     * buffer is replaced only while dirty is set, and only when it is missing or the new size
     * exceeds the stored one; it never shrinks. The check must read screenWidth and screenHeight
     * before they are overwritten below.
     */
    private static void resizeBuffer(int width, int height) {
        int fullHeight = height + variance;
        if (dirty && (buffer == null || fullHeight > screenHeight || width > screenWidth)) {
            buffer = null;
            bufferGraphics = (buffer = Image.createImage(width, fullHeight)).getGraphics();
        }
        screenWidth = width;
        // tickCount and centerY3 hold half the width and half the full height. Example: 240x320
        // with variance 0 gives 120 and 160.
        tickCount = width >>> 1;
        screenHeight = fullHeight;
        centerY3 = fullHeight >>> 1;
    }

}
