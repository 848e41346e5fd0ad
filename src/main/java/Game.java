import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Each instance wraps one image, with its size and layer flags packed into one int. The static
 * members carry the shared screen, input, menu and save state.
 */
public final class Game {
    private static boolean redrawNeeded;
    private static int menuPhase;
    private static int SCORE_MAX;
    // Set when a race result is confirmed with a save; the results screen sets resultMode back to
    // 0 after its soft keys; buildName is the MIDlet name of the debug label; itemCount + 1 item
    // buttons are drawn in the race HUD.
    static boolean pendingSave;
    static int resultMode;
    static String buildName;
    static int itemCount;

    private Image image;
    private Image[] images;
    private int[] imageScales;
    // Width in bits 0-11, height in bits 12-23, loaded layer flags from bit 24 up.
    private int flags;
    public static final boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    public static GameMIDletBlur midlet;
    private static int idleThreshold = 0;
    public static Thread[] threads = new Thread[6];
    private static boolean paintPending = true;
    private static boolean stopped = true;
    public static boolean awaitingResume = false;
    private static boolean repaintRequested = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int screenCenterY;
    public static int screenCenterX;
    private static boolean doubleBuffered;
    private static Image buffer = null;
    private static Graphics bufferGraphics = null;
    private static String currentText = null;
    private static long lastFrameTime;
    private static long lastDelta;
    private static long totalTime;
    public static int transition = 0;
    private static Thread loopThread;
    private static Thread runningThread;
    private static String defaultNameText;
    private static String menuText;
    private static String helpText2;
    private static boolean cheatsEnabled;
    private static boolean releaseAllKeys;
    private static boolean effectsOptionHidden = true;
    public static boolean ignoreNotify = true;
    private static int variance;
    static String versionText;
    public static boolean clearPending = true;
    static long framesPerSecond;
    static long fpsDecimal;
    private static String touchHint = "Touch the screen";
    private static String demoText;
    private static String upgradePrompt;
    private static String hintText;
    private static String playExpiredText;
    private static String backText;
    private static int lapCount;
    private static int playsRemaining;
    private static int demoTimeLimit;
    private static int demoTimer;
    public static int gameLimit;
    private static String activeMessage;
    // Set on each start: the first race of a start uses up one demo play (checkPlayLimit).
    private static boolean playPending = true;
    private static boolean optionEnabled = true;
    private static boolean upsellShown = false;
    static boolean soundOn = true;
    private static boolean storedOption = true;
    private static Player currentPlayer = null;
    private static Hashtable cache = null;
    private static int volume = 70;
    private static byte[] sineTable;
    /**
     * Seeded from the clock, so sequences differ from run to run.
     */
    public static Random random = new Random(System.currentTimeMillis());
    private static boolean[] timerRunning = new boolean[5];
    private static int[] timerRemaining = new int[5];
    private static int[] timerPeriod = new int[5];
    private static int[] clipStack = new int[40];
    private static int clipDepth = 0;
    public static int frameKeys;
    public static int heldKeys;
    private static int pendingKeys;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    public static boolean softkeysReversed;
    private static Command defaultCommand;
    private static Command backCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    public static int panelImageHeight;
    private static char[] charsC;
    private static char[] charsD;
    private static char[] charsE;
    private static char[] charsF;
    private static char[] charsG;
    private static char[] charsH;
    private static char[] charsI;
    public static Game panelImage;
    private static int leftIcon;
    private static int rightIcon;
    private static int leftPriority;
    private static int rightPriority;
    private static final char[] noLabel = new char[]{' '};
    public static int softkeyHeight = 0;
    private static int softkeyMode = 0;
    private static int rightRectX;
    private static int rightRectY;
    private static int rightRectW;
    private static int rightRectH;
    private static int leftRectX;
    private static int leftRectY;
    private static int leftRectW;
    private static int leftRectH;
    private static int expectedLength;
    private static boolean testLocalisation;
    private static int loadIndex;
    private static boolean suspended;
    private static int currentPack;
    private static int dataPosition;
    private static int[] entryIds;
    private static int[] entryOffsets;
    private static DataInputStream input;
    private static byte[] packEntryData;
    private static byte[] copyBuffer = new byte[128];
    public static String[] localeCodes;
    private static String[] localeNames;
    private static int[] localePacks;
    private static int[] indexTable;
    public static int languageIndex;
    private static short[] blockSizes;
    private static Game[] cachedSprites;
    private static byte[] attributes;
    private static byte[] spriteExtras;
    private static short[] spriteResourceIds;
    static int[] frameColors;
    private static short[] frameWidths;
    private static short[] frameHeights;
    private static byte[] frameFlags;
    private static boolean[] activeGroups;
    private static short[] frameCounts;
    static byte[][] partCounts;
    static short[][][] partIds;
    static int[][][] partOffsets;
    private static short[] animCounts;
    private static short[][] stepCounts;
    static short[][][] animSteps;
    static int[][][] animDurations;
    private static byte[] maskCounts;
    private static boolean[][] maskInUse;
    private static byte[][][] spriteMasks;
    private static int[][][] maskSizes;
    private static String defaultName;
    /**
     * Five score slots, matched by index with names.
     */
    private static int[] highScores = new int[5];
    private static String[] names = new String[5];
    private static int saveVersion = 0;
    public static Game arrowUp;
    public static Game arrowDown;
    private static boolean menuOpen;
    private static String[] menuItems;
    private static String caption;
    private static Font2 menuFont;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int visibleRows;
    private static int firstItem;
    private static int menuItemCount;
    private static int selectedIndex;
    private static int menuDragY;
    private static long menuDragTime;
    private static boolean dragMoved;
    private static boolean menuDragging;
    private static int menuScrollY;
    private static byte[] itemStates;
    private static int pressState;
    private static int listMode = 1;
    private static int titleHeight = 0;
    private static int headerHeight = 0;
    private static int available = 0;
    private static int panelHeight = 0;
    private static int bottomHeight = 0;
    private static int footerHeight = 0;
    private static int selectionShift = 0;
    private static boolean animating = false;
    private static int barPos = 0;
    private static int barMax = 0;
    private static int barSpeed = 0;
    private static int barAccel = 2;
    private static int barFrameBase = 0;
    private static int barRise = 1;
    private static int barFall = 2;
    private static int barDirection = 0;
    public static int selectedLevel = 0;
    public static int selectedKart = 0;
    public static int medalIndex = 0;
    private static String[] levelNames = new String[7];
    private static byte[] levelStates = new byte[7];
    private static String[] tierNames = new String[3];
    private static byte[][] tierStates = new byte[7][3];
    private static byte[][] tierMedals = new byte[7][3];
    private static int[][][] tierValues = new int[7][3][3];
    private static String[] kartNames = new String[8];
    private static byte[] kartStates = new byte[8];
    private static Game itemStateIcons;
    private static Game scoreIcon;
    private static Game tierIcons;
    private static Game tierMedalIcons;
    public static Game levelIcons;
    public static Game checkIcon;
    private static Game kartIcons;
    private static Game vehicleIcons;
    private static Game medalIcons;
    private static Animation animation;
    private static Game menuIcons;
    private static Game pauseHeader;
    private static Game background;
    private static Game waveImage;
    private static Game frameIcon;
    private static int animFrame;
    private static int titleColor = 5138049;
    private static int accentColor = 16482888;
    private static int titleFillColor = 47272;
    private static int highlightColor = 5502696;
    private static int titleBottomColor = 38024;
    private static int highlightFillColor = 2381709;
    private static int highlightTopColor = 3572431;
    private static int highlightBottomColor = 798604;
    private static int highlightSideColor = 2317746;
    private static int barBgColor = 8076800;
    private static int barFillColor = 16745737;
    private static int barLineColor = 16759817;
    private static int dividerFillColor = 2848170;
    private static int borderColor = 16741946;
    private static int previousIndex = -1;
    public static char[][] nitroText;
    private static char[][] helpText;
    public static char[][] endingText;
    private static char[][][] menuLines;
    public static int textMargin;
    private static int popupSlideX;
    private static int introPopupInset;
    private static int cinematicInset;
    private static int nitroInset;
    private static int unlockInset;
    private static int slideStepX;
    private static int slideStepY;
    private static int highlightTimer = 0;
    private static int titleTimer = 0;
    private static int nextLockedLevel;
    private static int nextLockedKart;
    private static int animPhase = 3;
    private static int blinkTimer;
    private static int[][] waveOutline;
    private static int[][] waveOutlineReversed;
    private static int waveOffsetX = 0;
    private static int waveOffsetY = 0;
    private static int phaseX = 0;
    private static int phaseY = 0;
    private static int waveY = 0;
    private static int shadowY = 0;
    private static int bendOffset = 0;
    private static int lineX1 = 0;
    private static int lineY1 = 0;
    private static int lineX2 = 0;
    private static int lineY2 = 0;
    private static int bendStart = 0;
    private static int bendLength = 0;
    private static int colorR = 166;
    private static int colorG = 42;
    private static int colorB = 0;
    private static int waveColor = 0;
    private static int shadowColor = 0;
    private static int pulse = 0;
    private static int pulseDirection = 0;
    private static int fadeLevel = 0;
    private static int[] fadeBuffer;
    private static boolean statusVisible;
    private static String promptText;
    private static Font2 statusFont;
    public static int loadPhase;
    private static int statusY;
    public static boolean statusClear;
    private static int dotCount;
    private static int loadingFrameTime;
    private static char[] dotChar = new char[]{'.'};
    public static int tipStart = -1;
    private static boolean listActive;
    private static String[] listItems;
    private static int[] listItemValues;
    private static Font2 listFont;
    private static int rankNameX;
    private static int rankValueX;
    private static int rankHeight;
    private static int rankVisibleCount;
    private static int listScroll;
    private static int listCount;
    private static int listDragY;
    private static boolean listDragging;
    public static boolean textBoxVisible;
    private static String textBoxText;
    private static Font2 textBoxFont;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int visibleLines;
    private static int textOffset;
    private static int lineCount;
    private static char[][] textLayout;
    public static int textBoxStyle = 0;
    private static int scrollHint;
    private static int textDragY;
    private static boolean textDragging;
    private static String[] commandNames = new String[8];
    private static String[] menuLabels;
    private static String[] pauseMenuLabels;
    private static String[] optionLabels;
    private static String[] confirmLabels;
    public static int state = 2;
    public static Font2 smallFont;
    public static Font2 largeFont;
    public static boolean firstRun = true;
    public static boolean unlockPending = true;
    private static boolean introPopup = false;
    public static boolean cinematicActive = false;
    private static int introPageCount;
    private static int introPage;
    private static boolean dialogAccepted;
    private static int dialogYesState;
    private static int cancelScreen = 1;
    private static String exitMessage;
    private static int[] screenStack = new int[10];
    private static int stackSize = 0;
    private static int splashX;
    private static int splashY;
    private static int splashWidth;
    private static int introTop;
    private static int splashCounter;
    private static int introLeft;
    private static int introTopStart;
    private static Game backgroundSprite;
    private static Game activeEngine;
    private static Game[] engines;
    private static Game hudPanel;
    private static Game loadingEngine;
    private static int loadedCount;
    private static int resourcesTotal;
    private static int introIndex;
    private static String pendingTitle;
    private static int blinkTime = 0;
    private static boolean blinkOn = true;
    private static String pendingMessage;
    private static boolean optionsFromMenu = true;
    public static boolean resumeMusic;
    private static boolean pendingResume = false;
    public static int touchX;
    public static int touchY;
    private static int pointerX;
    private static int pointerY;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static boolean pointerDragged;
    private static boolean pendingPress;
    private static boolean pendingRelease;
    private static boolean pointerDown;
    /**
     * Starts empty and grows by one slot at a time.
     */
    private static Vector touchZones = new Vector<>(0, 1);
    private static boolean ignoreRelease = false;

    static {
        Font.getFont(0, 0, 8);
    }

    public final int getWidth() {
        return this.flags & 4095;
    }

    public final int getHeight() {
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
    private void setFlagBit(int layer) {
        this.flags |= 1 << (layer + 24);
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
        source.image.getRGB(rgb, 0, this.getWidth(), 0, 0, width, height);
        this.image = Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * The image is decoded only once; later calls ignore data and just add the layer bit.
     */
    private void loadImage(byte[] data, int layer) {
        if (this.image == null) {
            this.image = Image.createImage(data, 0, data.length);
            this.setSize(this.image.getWidth(), this.image.getHeight());
        }
        this.setFlagBit(layer);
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
            graphics.drawRegion(this.image, 0, 0, this.getWidth(), this.getHeight(), transform, x, y, anchor);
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
        if (this.imageScales == null) {
            return -1;
        }
        for (int i = 0; i < this.imageScales.length; ++i) {
            if (this.imageScales[i] != size) continue;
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
     * to 0 is raised to 1. transform is a Sprite transform, both for drawRegion and for the switch
     * below; the result is always placed by its top-left corner at x, y.
     */
    public final void drawScaled(Graphics graphics, int x, int y, int transform, int scale) {
        int newWidth = scale * this.getWidth() / 100;
        int newHeight = scale * this.getHeight() / 100;
        if (newWidth == 0) {
            newWidth = 1;
        }
        if (newHeight == 0) {
            newHeight = 1;
        }
        int exactIndex;
        // An image registered under exactly this scale is drawn as it is, with no resampling.
        if ((exactIndex = this.indexOfSize(scale)) != -1) {
            graphics.drawRegion(this.images[exactIndex], 0, 0, this.images[exactIndex].getWidth(), this.images[exactIndex].getHeight(), transform, x, y, 20);
            return;
        }
        // Otherwise the closest registered scale is used when it lies within 4 percent. The search
        // starts from index -1, so imageScales needs at least one entry here.
        if (this.imageScales != null) {
            int bestDistance = Integer.MAX_VALUE;
            int indexOfBestImage = exactIndex;
            int i = 0;
            while (i < this.imageScales.length) {
                int distance;
                if ((distance = Math.abs(this.imageScales[i] - scale)) < bestDistance) {
                    bestDistance = distance;
                    indexOfBestImage = i;
                }
                ++i;
            }
            if (scale > this.imageScales[indexOfBestImage] - 5 && scale < this.imageScales[indexOfBestImage] + 5) {
                graphics.drawRegion(this.images[indexOfBestImage], 0, 0, this.images[indexOfBestImage].getWidth(), this.images[indexOfBestImage].getHeight(), transform, x, y, 20);
                return;
            }
        }
        // Fallback: reads every pixel and resamples on each call; the result is not stored in
        // images or imageScales.
        int[] dstImage = new int[newWidth * newHeight];
        if (newWidth != 0 && newHeight != 0) {
            int[] srcImage = new int[this.getWidth() * this.getHeight()];
            this.image.getRGB(srcImage, 0, this.getWidth(), 0, 0, this.getWidth(), this.getHeight());
            Game.resampleRgb(srcImage, this.getWidth(), this.getHeight(), dstImage, newWidth, newHeight);
        }
        int componentWidth = newWidth;
        int drawHeight = newHeight;
        // Cases follow the Sprite transform numbers. 3 reverses the whole array (half turn), 2
        // mirrors each row left to right, 1 mirrors the rows top to bottom. 5, 6, 4 and 7 turn by
        // a quarter, so the result is newHeight wide and newWidth tall, and the row length handed
        // to drawRGB is swapped to match.
        if (transform != 0) {
            switch (transform) {
                case 5: {
                    int[] turned = new int[dstImage.length];
                    int col = 0;
                    while (col < newWidth) {
                        int row = 0;
                        while (row < newHeight) {
                            turned[col * newHeight + row] = dstImage[componentWidth * (newHeight - 1 - row) + col];
                            ++row;
                        }
                        ++col;
                    }
                    dstImage = turned;
                    componentWidth = newHeight;
                    drawHeight = newWidth;
                    newHeight = newWidth;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
                    return;
                }
                case 3: {
                    int[] turned = new int[dstImage.length];
                    int to = 0;
                    int from = dstImage.length - 1;
                    while (to < dstImage.length) {
                        turned[to] = dstImage[from];
                        ++to;
                        --from;
                    }
                    dstImage = turned;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
                    return;
                }
                case 6: {
                    int[] turned = new int[dstImage.length];
                    int row = 0;
                    while (row < newHeight) {
                        int col = 0;
                        while (col < newWidth) {
                            turned[newHeight * col + row] = dstImage[newWidth * row + (newWidth - 1 - col)];
                            ++col;
                        }
                        ++row;
                    }
                    dstImage = turned;
                    componentWidth = newHeight;
                    drawHeight = newWidth;
                    newHeight = newWidth;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
                    return;
                }
                case 2: {
                    int[] turned = new int[dstImage.length];
                    int col = 0;
                    while (col < newWidth) {
                        int row = 0;
                        while (row < newHeight) {
                            turned[row * newWidth + col] = dstImage[row * newWidth + (newWidth - 1 - col)];
                            ++row;
                        }
                        ++col;
                    }
                    dstImage = turned;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
                    return;
                }
                case 7: {
                    int[] turned = new int[dstImage.length];
                    int col = 0;
                    while (col < newWidth) {
                        int row = 0;
                        while (row < newHeight) {
                            turned[newHeight * (newWidth - 1 - col) + row] = dstImage[newWidth * (newHeight - 1 - row) + col];
                            ++row;
                        }
                        ++col;
                    }
                    dstImage = turned;
                    componentWidth = newHeight;
                    drawHeight = newWidth;
                    newHeight = newWidth;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
                    return;
                }
                case 1: {
                    int[] turned = new int[dstImage.length];
                    int col = 0;
                    while (col < newWidth) {
                        int row = 0;
                        while (row < newHeight) {
                            turned[row * newWidth + col] = dstImage[(newHeight - 1 - row) * newWidth + col];
                            ++row;
                        }
                        ++col;
                    }
                    dstImage = turned;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
                    return;
                }
                case 4: {
                    int[] turned = new int[dstImage.length];
                    int row = 0;
                    while (row < newHeight) {
                        int col = 0;
                        while (col < newWidth) {
                            turned[newHeight * (newWidth - 1 - col) + row] = dstImage[newWidth * row + (newWidth - 1 - col)];
                            ++col;
                        }
                        ++row;
                    }
                    dstImage = turned;
                    componentWidth = newHeight;
                    drawHeight = newWidth;
                    newHeight = newWidth;
                    graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
                    return;
                }
            }
        }
        graphics.drawRGB(dstImage, 0, componentWidth, x, y, componentWidth, drawHeight, true);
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
    private static int readSetCount(byte[] data) {
        int b1 = data[2] << 8 & 65280;
        int b2 = data[3] & 255;
        return b1 | b2;
    }

    public static GameCanvas startGame() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        // The default passed is "0", but a non-numeric property value makes parseInt throw
        // NumberFormatException. canvas must exist before this line, because resizeBuffer reads
        // its size right after.
        variance = Integer.parseInt(Game.getProperty("Glu-Canvas-Variance", "0"));
        Game.resizeBuffer(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    public static void runGc() {
        System.gc();
    }

    /**
     * Writes storedOption first, then the scores; a reader must take the fields in that order. Any
     * IOException is swallowed, so a failed save gives no sign. If more than 512 bytes are
     * written, no padding is added and the record comes out longer.
     */
    static void saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(512);
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(storedOption);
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
     * buffer is replaced only while doubleBuffered is set, and only when it is missing or the new size
     * exceeds the stored one; it never shrinks. The check must read screenWidth and screenHeight
     * before they are overwritten below.
     */
    private static void resizeBuffer(int width, int height) {
        int fullHeight = height + variance;
        if (doubleBuffered && (buffer == null || fullHeight > screenHeight || width > screenWidth)) {
            buffer = null;
            bufferGraphics = (buffer = Image.createImage(width, fullHeight)).getGraphics();
        }
        screenWidth = width;
        // screenCenterX and screenCenterY hold half the width and half the full height. Example: 240x320
        // with variance 0 gives 120 and 160.
        screenCenterX = width >>> 1;
        screenHeight = fullHeight;
        screenCenterY = fullHeight >>> 1;
    }


    /**
     * Runs frames until another thread takes over the loop: input, state updates and repaint.
     */
    public static void runLoop() {
        // While awaitingResume, a frame does nothing but wait for a pointer press to resume; the call
        // returns either way and no frame runs.
        if (awaitingResume) {
            if (pointerPressed) {
                awaitingResume = false;
                resumeGame();
            }
            return;
        }
        Thread current = Thread.currentThread();
        // Only one thread may run frames. A thread that is not the owner leaves at once if another
        // loop is running, and the owner polls every 100 ms until the old loop exits.
        synchronized (canvas) {
            while (runningThread != null) {
                if (loopThread != current) {
                    return;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            }
            runningThread = current;
        }
        do {
            repaintRequested = false;
            long frameStart = System.currentTimeMillis();
            long now;
            long delta;
            // busy-wait until at least 75 ms have passed since the previous frame
            while ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 75L) {}
            lastFrameTime = now;
            // A gap between frames longer than the idle threshold deactivates the game, except in
            // state 4, where a locale is being chosen.
            if (idleThreshold > 0 && delta > idleThreshold && state != 4) {
                pauseGame(false);
            }
            // A gap over a second is replaced by the previous frame's delta, so timers and
            // animations do not jump after a stall.
            if (delta > 1000L) {
                delta = lastDelta;
            }
            lastDelta = delta;
            frame: {
                if (!stopped && !awaitingResume) {
                    // All input and state updates happen under the midlet lock. awaitingResume is
                    // checked again inside because it can change between the outer test and
                    // getting the lock.
                    synchronized (midlet) {
                        if (!awaitingResume) {
                            // Pending pointer events are copied into the per-frame flags once, so
                            // each press or release is seen by exactly one frame.
                            pointerPressed = pendingPress;
                            pointerReleased = pendingRelease;
                            if (pointerPressed || pointerReleased || touchX != pointerX || touchY != pointerY) {
                                pendingPress = false;
                                pendingRelease = false;
                                touchX = pointerX;
                                touchY = pointerY;
                                pointerDragged = pointerDown;
                                int hitFound = 0;
                                // Zones are tested from last to first and only the first hit
                                // counts, so later zones take precedence over earlier ones.
                                for (int zone = touchZones.size() - 1; zone >= 0; zone--) {
                                    Object[] parts = (Object[]) touchZones.elementAt(zone);
                                    for (int part = parts.length - 1; part >= 0; part--) {
                                        int inside;
                                        if (hitFound == 0) {
                                            int x = touchX;
                                            int y = touchY;
                                            // the zone bounds are empty, so this test never succeeds
                                            if ((x >= 0 && x < 0 && y >= 0 && y < 0 ? 1 : 0) != 0) {
                                                inside = 1;
                                            } else {
                                                inside = 0;
                                            }
                                        } else {
                                            inside = 0;
                                        }
                                        if (inside != 0) {
                                            hitFound = 1;
                                        }
                                        int dragHit = inside != 0 && pointerDragged ? 1 : 0;
                                        if (dragHit != 0) {
                                            onZoneDrag(0);
                                        }
                                        if (pointerPressed && inside != 0) {
                                            TouchInput.fire(0);
                                        }
                                        if (pointerReleased && inside != 0) {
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
                                int quarter = panelImage.getWidth() / 4;
                                int area = quarter << 1;
                                int leftShown = leftIcon != -1 ? 1 : 0;
                                int rightShown = rightIcon != -1 ? 1 : 0;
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
                                        if (touchX <= area && touchY >= screenHeight - area) {
                                            key = softkeysReversed ? 10485760 : 20971520;
                                        }
                                    } else if (softkeyMode != 0 && TouchInput.hit(leftRectX, leftRectY, leftRectW, leftRectH, pointerReleased)) {
                                        key = softkeysReversed ? 10485760 : 20971520;
                                    }
                                }
                                // The right corner is tested second, so if both tests match, its
                                // key is the one pressed.
                                if (rightShown != 0) {
                                    if (softkeyMode == 0) {
                                        if (touchX >= screenWidth - area && touchY >= screenHeight - area) {
                                            key = softkeysReversed ? 20971520 : 10485760;
                                        }
                                    } else if (softkeyMode != 0 && TouchInput.hit(rightRectX, rightRectY, rightRectW, rightRectH, pointerReleased)) {
                                        key = softkeysReversed ? 20971520 : 10485760;
                                    }
                                }
                                if (key != 0) {
                                    addPendingKeys(key);
                                }
                            }
                            // Every subsystem in this frame advances by the same delta.
                            int elapsed = (int) delta;
                            int stateDelta = elapsed;
                            int animDelta = elapsed;
                            int menuDelta = elapsed;
                            menu: {
                                if (menuOpen) {
                                    blinkTimer += menuDelta;
                                    // Menu type 7 keeps the selection fixed on item 1.
                                    if (listMode == 7) {
                                        selectedIndex = 1;
                                    } else {
                                        if (listMode == 3) {
                                            // While any popup is open, a type 3 menu freezes for
                                            // the frame, with no animation, scrolling or input.
                                            if (GameScreen.levelUnlocked || GameScreen.itemUnlocked || GameScreen.hasNitro || GameScreen.bonusUnlocked || GameScreen.extraUnlocked || introPopup || cinematicActive) {
                                                break menu;
                                            }
                                            animation.tick(menuDelta);
                                        }
                                        if (menuScrollY != 0) {
                                            if (menuScrollY < 0) {
                                                // menuScrollY eases back to 0 at 100 units per second
                                                // without overshooting; a 75 ms frame moves it 7.
                                                menuScrollY = Math.min(menuScrollY += menuDelta * 100 / 1000, 0);
                                            } else {
                                                menuScrollY = Math.max(menuScrollY -= menuDelta * 100 / 1000, 0);
                                            }
                                        }
                                        // Key 256 steps the selection one way and key 128 the
                                        // other; pressState records which way was last used.
                                        if (isKeyDown(256)) {
                                            pressState = 1;
                                            selectMenuItem(nextMenuIndex(selectedIndex, true), true);
                                        } else if (isKeyDown(128)) {
                                            pressState = 2;
                                            selectMenuItem(nextMenuIndex(selectedIndex, false), true);
                                        }
                                        if (pointerPressed) {
                                            if (containsPoint(touchX, touchY, listX, listY, listWidth, listHeight)) {
                                                menuDragY = touchY;
                                                menuDragTime = System.currentTimeMillis();
                                                menuDragging = true;
                                            } else {
                                                menuDragging = false;
                                            }
                                        } else if (pointerDragged && menuDragging) {
                                            int dy = touchY - menuDragY;
                                            // The selection only moves by dragging when not every
                                            // item is visible. Speed is pixels per second, and
                                            // steps = speed * |dy| / 2500. A 20 px drag over 40 ms
                                            // gives speed 500 and 4 steps.
                                            if (visibleRows != menuItemCount) {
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
                                                            dragMoved = true;
                                                        }
                                                        for (int step = 0; step < steps; step++) {
                                                            selectMenuItem(nextMenuIndex(selectedIndex, true), true);
                                                        }
                                                    } else {
                                                        int steps;
                                                        if ((steps = speed * Math.abs(dy) / 2500) != 0) {
                                                            menuDragY += dy;
                                                            dragMoved = true;
                                                        }
                                                        for (int step = 0; step < steps; step++) {
                                                            selectMenuItem(nextMenuIndex(selectedIndex, false), true);
                                                        }
                                                    }
                                                }
                                            } else if (Math.abs(dy) > menuFont.getHeight()) {
                                                dragMoved = true;
                                            }
                                        }
                                        // In a type 5 menu, animPhase swaps between 1 and 2
                                        // every 3000 ms. A state of 0 becomes 3 and then stays
                                        // there, because 3 stops the toggling.
                                        if (listMode == 5 && animPhase != 3 && (highlightTimer += menuDelta) >= 3000) {
                                            animPhase = ~animPhase & 3;
                                            highlightTimer = 0;
                                        }
                                        // titleTimer wraps every 4000 ms.
                                        if ((Game.titleTimer += menuDelta) >= 4000) {
                                            Game.titleTimer = 0;
                                        }
                                    }
                                }
                            }
                            if (!textBoxVisible) {
                                if (GameScreen.hintsPending && state == 101) {
                                    if (!GameScreen.firstRun) {
                                        GameScreen.hintsPending = true;
                                        GameScreen.firstRun = true;
                                        GameScreen.addBanner(getString(570360123));
                                        GameScreen.firstRun = false;
                                    } else {
                                        GameScreen.addBanner(getString(Constants.worldHints[selectedLevel]));
                                        // Once the hint shows, the trial gauge does too.
                                        GameScreen.hintsPending = GameScreen.hudHidden = GameScreen.firstRun = !textBoxVisible;
                                        // The world hint stays up for 10000 ms.
                                        GameScreen.messageCooldown = 10000;
                                    }
                                }
                                if (GameScreen.quitRequested && state == 101) {
                                    GameScreen.menuOpen = false;
                                    GameScreen.quitRequested = true;
                                    GameScreen.elapsedMs = 0;
                                    GameScreen.messageCooldown = 0;
                                    textBoxStyle = 6;
                                    showText(getString(570360113), smallFont, screenWidth, screenHeight);
                                }
                            } else {
                                if (isKeyDown(256)) {
                                    textOffset -= 3;
                                    textOffset = Math.max(0, textOffset);
                                    scrollHint = 1;
                                } else if (isKeyDown(128)) {
                                    // The text scrolls 3 lines per key press, with the offset
                                    // clamped to the range 0 to lineCount - visibleLines.
                                    textOffset = Math.min(textOffset += 3, lineCount - visibleLines);
                                    scrollHint = 2;
                                }
                                if (pointerPressed) {
                                    if (containsPoint(touchX, touchY, textBoxX, textBoxY, textBoxWidth, textBoxHeight)) {
                                        textDragY = touchY;
                                        textDragging = true;
                                    } else {
                                        textDragging = false;
                                    }
                                } else {
                                    int dy;
                                    // The text only scrolls by dragging when not all lines are
                                    // visible and the pointer has moved more than one line height
                                    // since the last step.
                                    if (pointerDragged && textDragging && visibleLines != lineCount && Math.abs(dy = touchY - textDragY) > textBoxFont.getHeight()) {
                                        if (dy > 0) {
                                            textOffset--;
                                            textOffset = Math.max(0, textOffset);
                                        } else {
                                            textOffset = Math.min(++textOffset, lineCount - visibleLines);
                                        }
                                        // dy / |dy| is +1 or -1, so the drag origin moves one line
                                        // height in the drag direction, and the next step needs
                                        // another full line of movement.
                                        textDragY += dy / Math.abs(dy) * textBoxFont.getHeight();
                                    }
                                }
                            }
                            if (listActive) {
                                if (isKeyDown(256)) {
                                    listScroll--;
                                    listScroll = Math.max(0, listScroll);
                                } else if (isKeyDown(128)) {
                                    listScroll = Math.min(++listScroll, listCount - rankVisibleCount);
                                }
                                if (pointerPressed) {
                                    // The list hit box starts at the top of the screen (y 0) and
                                    // is rankHeight tall.
                                    if (containsPoint(touchX, touchY, rankNameX, 0, rankValueX, rankHeight)) {
                                        listDragY = touchY;
                                        listDragging = true;
                                    } else {
                                        listDragging = false;
                                    }
                                } else {
                                    int dy;
                                    // The same rule as the text view: one line step per line
                                    // height dragged, and only when the list does not fit.
                                    if (pointerDragged && listDragging && rankVisibleCount != listCount && Math.abs(dy = touchY - listDragY) > listFont.getHeight()) {
                                        if (dy > 0) {
                                            listScroll--;
                                            listScroll = Math.max(0, listScroll);
                                        } else {
                                            listScroll = Math.min(++listScroll, listCount - rankVisibleCount);
                                        }
                                        listDragY += dy / Math.abs(dy) * listFont.getHeight();
                                    }
                                }
                            }
                            if (statusVisible && (loadingFrameTime += animDelta) >= 200) {
                                loadingFrameTime = 0;
                                // The loading animation shows frames 0 to 3, advancing every 200
                                // ms.
                                dotCount = (dotCount + 1) % 4;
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
                                ScreenManager.applyCheats();
                            }
                            // anyPressed also counts a pointer release; back and select each
                            // accept two key codes.
                            int anyPressed = !isKeyDown(16) && !pointerReleased ? 0 : 1;
                            int backPressed = !isKeyDown(8388608) && !isKeyDown(2097152) ? 0 : 1;
                            int selectPressed = !isKeyDown(16) && !isKeyDown(4194304) ? 0 : 1;
                            int nextState = 0;
                            if (state == 30 && backPressed != 0) {
                                nextState = 101;
                                if (GameScreen.instance.timeLeft <= 0) {
                                    if (Constants.startSounds[GameScreen.startSoundIndex] != 0) {
                                        playSound(Constants.startSounds[GameScreen.startSoundIndex], true);
                                    } else {
                                        playSound(184549905, true);
                                    }
                                }
                                GameScreen.hudDirty = true;
                                GameScreen.speedHudDirty = true;
                            }
                            splashX = introLeft;
                            splashY = introTopStart;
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
                                            activeMessage = backText;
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
                                    if (GameScreen.gameMode == 3 && GameScreen.scoreReady && (demoBack != 0 || demoSelect != 0)) {
                                        int limitReached;
                                        if (gameLimit > 0 && GameScreen.totalScore >= gameLimit) {
                                            activeMessage = backText;
                                            GameScreen.saveProgress();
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
                                                target = initGameState();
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
                                nextState = ScreenManager.update(stateDelta);
                            } else {
                                if (backPressed != 0) {
                                    if (selectPressed == 0 && state == 31 && getString(570360177).equals(commandNames[0])) {
                                        nextState = 8;
                                        dialogAccepted = false;
                                    }
                                    // With a back target set, back from state 45 returns to state
                                    // 19 once no popup remains; from any other state it goes to
                                    // state 1.
                                    if (stackSize > 0) {
                                        if (state == 45) {
                                            animFrame = 0;
                                            if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked && !GameScreen.hasNitro && !GameScreen.bonusUnlocked && !GameScreen.extraUnlocked && !introPopup && !cinematicActive) {
                                                nextState = 19;
                                            }
                                        } else {
                                            nextState = 1;
                                        }
                                    } else if (state == 19) {
                                        commandNames[0] = getString(570360353);
                                        dialogYesState = 39;
                                        stopSound();
                                        nextState = 31;
                                        pushScreen();
                                        resetFlags();
                                    } else if (featureFlags[2]) {
                                        if (backPressed != 0 && (state == 33 || state == 34)) {
                                            resumeMusic = true;
                                            nextState = 19;
                                        } else if (state == 31 && commandNames[0] != null && commandNames[0].equals(activeMessage)) {
                                            nextState = cancelScreen;
                                            playPending = true;
                                        }
                                    }
                                    if (state == 45) {
                                        animFrame = 0;
                                        if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked && !GameScreen.hasNitro && !GameScreen.bonusUnlocked && !GameScreen.extraUnlocked && !introPopup && !cinematicActive) {
                                            nextState = 19;
                                        }
                                    }
                                }
                                if (selectPressed != 0) {
                                    int selection = selectedIndex;
                                    // With no menu items, the item is empty, so no label
                                    // comparison below matches.
                                    String item = menuItems != null ? menuItems[selectedIndex] : "";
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
                                                for (int world = 0; world < 6 && GameScreen.goldStars[world] > 0; world++) {
                                                    worlds = world + 1;
                                                }
                                                int lastKart = 0;
                                                int progress = GameScreen.totalScore;
                                                if (featureFlags[2]) {
                                                    // In the demo, progress is capped at the demo level
                                                    // limit, so a random pick never goes past it.
                                                    progress = progress >= gameLimit ? gameLimit : progress;
                                                }
                                                // lastKart is the last kart from 1 to 7 whose
                                                // column 6 threshold is met, checked in order and
                                                // stopping at the first miss.
                                                for (int kart = 1; kart < 8 && progress >= GameData.kartData[kart][6]; kart++) {
                                                    lastKart = kart;
                                                }
                                                selectedLevel = randomRange(0, worlds + 1);
                                                selectedKart = randomRange(0, lastKart + 1);
                                                medalIndex = 0;
                                                // The medal is 0 below the column 7 threshold, 1
                                                // between the column 7 and column 8 thresholds, and
                                                // 2 at or above column 8.
                                                if (progress >= GameData.kartData[selectedKart][7] && progress < GameData.kartData[selectedKart][8]) {
                                                    medalIndex = 1;
                                                } else if (progress >= GameData.kartData[selectedKart][8]) {
                                                    medalIndex = 2;
                                                }
                                                GameScreen.gameMode = 3;
                                                nextState = 28;
                                                break;
                                            }
                                            if (item.equals(getString(570360077))) {
                                                // Only the first play shows the intro popup; it
                                                // resets game state and wraps the intro text to the
                                                // screen width minus 12 and four margins.
                                                if (firstRun) {
                                                    firstRun = false;
                                                    introPopup = true;
                                                    introPage = 0;
                                                    introPageCount = 0;
                                                    GameScreen.saveProgress();
                                                    helpText = largeFont.wrapText(getString(570360208), screenWidth - 12 - (textMargin << 2));
                                                    layoutIntroPopup();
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
                                            // In the demo, commandNames entries 3 and 7 hold the
                                            // labels of the two demo menu items.
                                            if (featureFlags[2] && item.equals(commandNames[3])) {
                                                exitMessage = demoText;
                                                nextState = 33;
                                                break;
                                            }
                                            if (featureFlags[2] && item.equals(commandNames[7])) {
                                                // The first time, the demo info screen (state 32)
                                                // is shown; after that this item goes straight to
                                                // play (screen 45).
                                                if (!upsellShown) {
                                                    upsellShown = true;
                                                    nextState = 32;
                                                    break;
                                                }
                                                nextState = initGameState();
                                                resumeMusic = true;
                                                break;
                                            }
                                            // Any other item in state 19 opens the confirmation
                                            // dialog, with state 39 as its yes target.
                                            commandNames[0] = getString(570360353);
                                            dialogYesState = 39;
                                            nextState = 31;
                                            break;
                                        case 24:
                                            if (item.equals(getString(570360340))) {
                                                commandNames[0] = getString(570360244);
                                                dialogYesState = 25;
                                                nextState = 31;
                                                break;
                                            }
                                            if (item.startsWith(getString(570360228))) {
                                                boolean wasOn = soundOn;
                                                // soundOn is toggled; the sound then stops or a
                                                // sample plays to match the old setting.
                                                soundOn = !wasOn;
                                                if (wasOn) {
                                                    stopSound();
                                                } else {
                                                    playSound(184549868, false);
                                                }
                                            }
                                            // The options menu is rebuilt so its labels show the
                                            // new setting, and the earlier selection is restored.
                                            buildOptionsMenu();
                                            openMenu(optionLabels, null, smallFont, 2);
                                            selectMenuItem(selection, false);
                                            break;
                                        case 30:
                                            if (item.equals(getString(570360401))) {
                                                nextState = 101;
                                                // Music only restarts here when the countdown
                                                // (timeLeft) is over; otherwise hudDirty and
                                                // speedHudDirty are still set.
                                                if (GameScreen.instance.timeLeft <= 0) {
                                                    if (Constants.startSounds[GameScreen.startSoundIndex] != 0) {
                                                        playSound(Constants.startSounds[GameScreen.startSoundIndex], true);
                                                    } else {
                                                        playSound(184549905, true);
                                                    }
                                                }
                                                GameScreen.hudDirty = true;
                                                GameScreen.speedHudDirty = true;
                                                break;
                                            }
                                            if (item.equals(getString(570360251))) {
                                                commandNames[0] = getString(570360145);
                                                dialogYesState = 100;
                                                nextState = 31;
                                            } else if (item.equals(getString(570360083))) {
                                                nextState = 26;
                                            } else if (item.equals(getString(570360192))) {
                                                nextState = 24;
                                                optionsFromMenu = false;
                                            } else if (item.equals(getString(570360221))) {
                                                commandNames[0] = getString(570360086);
                                                ScreenManager.reset();
                                                dialogYesState = 19;
                                                nextState = 31;
                                            }
                                            setPreviousIndex(-1);
                                            break;
                                        case 45:
                                            animFrame = 0;
                                            // Popups are dismissed one at a time in this order,
                                            // and each only once its own timer has run out.
                                            // Unlock, reward, trophy and record popups also resume
                                            // the game.
                                            if (cinematicActive) {
                                                if (cinematicInset <= 0) {
                                                    cinematicActive = false;
                                                }
                                            } else if (GameScreen.levelUnlocked) {
                                                if (unlockInset <= 0) {
                                                    GameScreen.levelUnlocked = false;
                                                    resumeGame();
                                                }
                                            } else if (GameScreen.itemUnlocked) {
                                                if (unlockInset <= 0) {
                                                    GameScreen.itemUnlocked = false;
                                                    resumeGame();
                                                }
                                            } else if (GameScreen.hasNitro) {
                                                if (nitroInset <= 0) {
                                                    GameScreen.hasNitro = false;
                                                }
                                            } else if (GameScreen.bonusUnlocked) {
                                                if (unlockInset <= 0) {
                                                    GameScreen.bonusUnlocked = false;
                                                    resumeGame();
                                                }
                                            } else if (GameScreen.extraUnlocked) {
                                                if (unlockInset <= 0) {
                                                    GameScreen.extraUnlocked = false;
                                                    resumeGame();
                                                }
                                            } else if (!introPopup) {
                                                // Worlds 0 to 6 are matched by their localised name;
                                                // the break leaves only the inner loop.
                                                for (int world = 0; world < 7; world++) {
                                                    if (item.equals(getString(GameData.levelNameIds[world]))) {
                                                        selectedLevel = world;
                                                        nextState = 46;
                                                        break;
                                                    }
                                                }
                                            } else if (introPopupInset <= 0 && ++introPage >= introPageCount) {
                                                introPopup = false;
                                                setSoftLabels(3);
                                            }
                                            // Once no popup is left, overlay 3 is set, whichever
                                            // branch ran above.
                                            if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked && !GameScreen.hasNitro && !GameScreen.bonusUnlocked && !GameScreen.extraUnlocked && !introPopup && !cinematicActive) {
                                                setSoftLabels(3);
                                            }
                                            break;
                                        case 46:
                                            for (int mode = 0; mode < GameData.tierNameIds.length; mode++) {
                                                if (item.equals(getString(GameData.tierNameIds[mode]))) {
                                                    nextState = 47;
                                                    GameScreen.gameMode = mode;
                                                    break;
                                                }
                                            }
                                            break;
                                        case 47:
                                            for (int level = 0; level < 8; level++) {
                                                if (item.equals(getString(Constants.kartNameIds[level]))) {
                                                    selectedKart = level;
                                                    // Choosing a level marks that level, its world and
                                                    // the chosen mode in the world as unlocked before
                                                    // play starts.
                                                    GameScreen.finalFlags |= 1 << level;
                                                    GameScreen.extraFlags |= 1 << selectedLevel;
                                                    GameScreen.trackProgress[selectedLevel] = (byte) (GameScreen.trackProgress[selectedLevel] | 1 << GameScreen.gameMode);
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
                                    // resetFlags ran.
                                    // An open menu is pushed, so back (1) returns to it.
                                    if (nextState != 0) {
                                        if (menuOpen) pushScreen();
                                        resetFlags();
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
                                            // cancelScreen.
                                            nextState = item.equals(getString(570360303)) ? dialogYesState : cancelScreen;
                                            if ((dialogAccepted = item.equals(getString(570360303))) && dialogYesState == 19) {
                                                if (pendingResume) {
                                                    pendingResume = false;
                                                }
                                                resumeMusic = true;
                                            }
                                            if (dialogYesState == 37) {
                                                playPending = true;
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
                                                indexTable = new int[(stream = openStream(538116357)).readInt()];
                                                for (int n = 0; n < indexTable.length; n++) {
                                                    indexTable[n] = stream.readInt();
                                                }
                                                int localeCount;
                                                localeCodes = new String[localeCount = stream.readUnsignedByte()];
                                                localeNames = new String[localeCount];
                                                localePacks = new int[localeCount];
                                                for (int n = 0; n < localeCount; n++) {
                                                    localeCodes[n] = stream.readUTF();
                                                    localeNames[n] = stream.readUTF();
                                                    localePacks[n] = stream.readInt();
                                                }
                                                stream.close();
                                            } catch (IOException e) {}
                                            largeFont = new Font2(-65528L);
                                            smallFont = new Font2(-65536L);
                                            versionText = getProperty("MIDlet-Version", "1.0.0");
                                            buildName = getProperty("MIDlet-Name", "");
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
                                            panelImageHeight = (panelImage = new Game(loadPack(33554711))).getHeight();
                                            charsD = "OK".toCharArray();
                                            defaultCommand = new Command("+", 1, leftPriority);
                                            backCommand = new Command("-", 1, rightPriority);
                                            featureFlags[2] = isEnabled(getProperty("Glu-Demo-Enabled", (String) null));
                                            if (featureFlags[2]) {
                                                loadDemoSettings();
                                            }
                                            ignoreNotify = isEnabled(getProperty("Glu-Ignore-Notify", (String) null));
                                            // For WAP types 1 and 2, upsell needs a non-blank URL
                                            // and the demo needs a non-blank demo URL; otherwise
                                            // each is switched off. The demo settings are loaded
                                            // again here.
                                            if ((menuText = getProperty("Glu-Wap-Type", "0")).equals("2") || menuText.equals("1")) {
                                                featureFlags[0] = isEnabled(getProperty("Glu-Upsell-Enabled", (String) null));
                                                if (featureFlags[0] && (helpText2 = getProperty("Glu-Upsell-URL", "")).trim().equals("")) {
                                                    featureFlags[0] = false;
                                                }
                                                featureFlags[2] = isEnabled(getProperty("Glu-Demo-Enabled", (String) null));
                                                if (featureFlags[2]) {
                                                    loadDemoSettings();
                                                    if (demoText.trim().equals("")) {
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
                                            resizeBuffer(canvas.getWidth(), canvas.getHeight());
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
                                                    readScores(dataStream);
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
                                                defaultName = defaultNameText;
                                                resetScores();
                                                saveSettings();
                                            }
                                            // Record 2 holds the remaining demo plays in its first
                                            // byte; without it, the full lapCount is
                                            // granted.
                                            if (featureFlags[2]) {
                                                if (recordExists(2)) {
                                                    byte[] record = readRecord(2, 1);
                                                    playsRemaining = record[0];
                                                } else {
                                                    playsRemaining = lapCount;
                                                }
                                            }
                                            // The margin is one twentieth of the width: 240 px
                                            // gives 12.
                                            textMargin = screenWidth / 20;
                                            GameScreen.itemIcons = new Game(loadPack(33554736));
                                            arrowUp = new Game(loadData(33555019));
                                            arrowDown = new Game(loadData(33554749));
                                            // With no locale chosen (index -1), start-up goes to
                                            // state 4 to pick one, using a different pair of
                                            // fonts.
                                            if (languageIndex == -1) {
                                                nextState = 4;
                                                largeFont = new Font2(144117687797154422L);
                                                smallFont = new Font2(144117365674607057L);
                                                break;
                                            }
                                            nextState = 5;
                                            break;
                                        }
                                    case 5:
                                        initMenus();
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
                                            // introTop at the edges of each 500 ms cycle down
                                            // to 0 in the middle.
                                            splashY = introTop * (phase * phase) / 62500;
                                            // splashX moves from screenWidth at 0 ms to
                                            // screenWidth - splashWidth at 1500 ms; halfway, at
                                            // 750 ms, it is screenWidth - splashWidth / 2.
                                            splashX = screenWidth - splashWidth + splashWidth * (1500 - splashCounter) / 1500;
                                            activeEngine = engines[0];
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
                                        if (splashCounter < engines.length) {
                                            activeEngine = engines[splashCounter];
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
                                        // Progress is (loadedCount + loadIndex) * 100 /
                                        // (resourcesTotal + 1). The +1 keeps the divisor non-zero
                                        // and keeps the value below 100 until the loader finishes:
                                        // 10 of 10 shows 90.
                                        if (threads[0] == null) {
                                            loadPhase = 100;
                                            nextState = 13;
                                            initMenuLabels();
                                            break;
                                        }
                                        loadPhase = (loadedCount + loadIndex) * 100 / (resourcesTotal + 1);
                                        break;
                                    case 13:
                                        if (anyPressed == 0 && !timerExpired(1, stateDelta)) {
                                            splashCounter += stateDelta;
                                            break;
                                        }
                                        backgroundSprite = null;
                                        nextState = 14;
                                        resetTimer(0, 3000);
                                        break;
                                    case 14:
                                        if (anyPressed == 0 && !timerExpired(0, stateDelta)) {
                                            break;
                                        }
                                        hudPanel = null;
                                        nextState = 15;
                                        playSound(184549905, true);
                                        resumeMusic = false;
                                        break;
                                    case 15:
                                    case 16:
                                        // Timer 0 starts on the first frame in this state; blinkOn
                                        // flips every 500 ms.
                                        if (!timerRunning[0]) {
                                            resetTimer(0, 3000);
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
                                            if (lapCount > 0) {
                                                demoUsedUp = checkPlayLimit();
                                            }
                                            if (demoUsedUp) {
                                                nextState = 34;
                                                break;
                                            }
                                            nextState = 100;
                                            break;
                                        }
                                    case 29:
                                        resetScores();
                                        nextState = 21;
                                        break;
                                    case 37:
                                        currentText = exitMessage;
                                        nextState = 39;
                                        break;
                                    case 49:
                                        if (loadPhase == 100) {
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
                                showScreen(nextState);
                            }
                        }
                    }
                    // State 39 ends the application. Clearing loopThread stops the loop after
                    // this frame.
                    if (state == 39) {
                        loopThread = null;
                        if (currentText != null) {
                            try {
                                // If the exit URL is opened, the MIDlet is destroyed and the rest
                                // of the frame block is skipped. If opening it throws, the code
                                // falls through to the plain notifyDestroyed below.
                                GameCanvas.launchUrl(midlet, currentText);
                                midlet.notifyDestroyed();
                                break frame;
                            } catch (Exception e) {}
                        }
                        midlet.notifyDestroyed();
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
            if (!stopped) {
                paintPending = true;
                if (doubleBuffered && bufferGraphics != null) {
                    drawFrame(bufferGraphics);
                }
                canvas.repaint();
                canvas.serviceRepaints();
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
        } while (loopThread == runningThread);
        runningThread = null;
    }


    public static void drawFrame(Graphics gc) {
       if (awaitingResume) {
            resetClip(gc);
            clearScreen(gc);
            gc.setColor(0xff);
            if (state == 4) {
                smallFont.drawString(gc, "Touch the screen", screenCenterX, screenCenterY - 30, 3);
                smallFont.drawString(gc, "Toque la pantalla", screenCenterX, screenCenterY, 3);
                smallFont.drawString(gc, "Toque na tela", screenCenterX, screenCenterY + 30, 3);
                return;
            }
            smallFont.drawString(gc, touchHint, screenCenterX, screenCenterY, 3);
            return;
        }
        try {
            synchronized (midlet) {
                // When double buffering is on and the target is not the off-screen buffer itself, the
                // frame is just the buffer copied out.
                if (doubleBuffered && gc != bufferGraphics) {
                    gc.drawImage(buffer, 0, 0, 0);
                } else {
                    if (!paintPending) {
                        return;
                    }
                    if (clearPending) {
                        resetClip(gc);
                        clearScreen(gc);
                        clearPending = false;
                    }
                    if (state < 100 && state != 30) {
                        resetClip(gc);
                        clearScreen(gc);
                        switch (state) {
                            case 2:
                            case 3:
                            case 5:
                                gc.setColor(0xffffff);
                                gc.drawString("...", screenCenterX, screenHeight / 2, 17);
                                break;
                            case 9:
                            case 10:
                            case 11:
                                clearPending = true;
                                if (activeEngine != null) {
                                    activeEngine.draw(gc, splashX, splashY);
                                }
                                break;
                            case 12:
                                clearPending = true;
                                backgroundSprite.draw(gc, introLeft, introTopStart);
                                break;
                            case 13:
                                clearPending = true;
                                gc.setColor(0x000000);
                                backgroundSprite.draw(gc, introLeft, introTopStart);
                                // Line thickness grows with splashCounter; for a 100-pixel sprite and
                                // splashCounter 250: 100 * 250 * 4 / 1000 = 100, then 100 / 10 / 3 +
                                // 1 = 4 lines per band.
                                int thickness = ((backgroundSprite.getHeight() * splashCounter) << 2) / 1000;
                                thickness = (thickness / 10 / 3) + 1;
                                // ten bands of horizontal lines across the sprite
                                for (int row = 0; row < 10; row++) {
                                    int spriteWidth = backgroundSprite.getWidth();
                                    int y = splashY + ((backgroundSprite.getHeight() * row) / 10);
                                    for (int line = 0; line < thickness; line++) {
                                        gc.drawLine(splashX, y + line, splashX + spriteWidth, y + line);
                                    }
                                }
                                break;
                            case 14:
                                clearScreen(gc);
                                loadingEngine.drawTransformed(gc, screenWidth >> 1,screenHeight >> 1, 3, 0);
                                break;
                            case 15:
                            case 16:
                                activeEngine.drawTransformed(gc, screenWidth >> 1, screenHeight >> 1, 3, 0);
                                if (hudPanel != null) {
                                    hudPanel.drawTransformed(gc, screenWidth >> 1, 0, 17, 0);
                                }
                                if (featureFlags[2] && blinkOn) {
                                    smallFont.drawString(gc, new StringBuffer().append("").append(pendingTitle).toString(), screenCenterX, screenHeight - (screenCenterY >> 2), 33);
                                }
                                break;
                            case 48:
                                clearScreen(gc);
                                drawDivider(gc, screenCenterY - (smallFont.getHeight() << 1),screenCenterY + smallFont.getHeight(), true);
                                smallFont.drawString(gc, pendingMessage,screenCenterX, screenCenterY - (smallFont.getHeight() / 2), 3);
                                break;
                            default:
                                break;
                        }
                    } else if (state == 30) {
                        GameScreen.hudDirty = true;
                        GameScreen.speedHudDirty = true;
                        ScreenManager.paint(gc);
                    } else ScreenManager.paint(gc);
                    paintScreen(gc);
                    paintTextBox(gc);
                    paintRanking(gc);
                    paintStatus(gc);
                    // soft key icons along the bottom corners
                    if (softkeyHeight > 0) {
                        resetClip(gc);
                        if (state != 100) {
                            // The icon sheet is four columns wide; an icon index picks a column,
                            // and -1 draws nothing on that side.
                            int iconWidth = panelImage.getWidth() / 4;
                            // Swapped soft keys also swap which icon appears in each corner.
                            int firstIcon = softkeysReversed ? rightIcon : leftIcon;
                            if (firstIcon != -1) {
                                panelImage.drawRegion(gc, firstIcon * iconWidth, iconWidth, softkeyHeight, 0, screenHeight - softkeyHeight, 20);
                            }
                            int secondIcon = softkeysReversed ? leftIcon : rightIcon;
                            if (secondIcon != -1) {
                                panelImage.drawRegion(gc, secondIcon * iconWidth, iconWidth, softkeyHeight, screenWidth - iconWidth, screenHeight - softkeyHeight, 20);
                            }
                        }
                    }
                    if (repaintRequested) {
                        resetClip(gc);
                        clearScreen(gc);
                    }
                }
                // Cleared after each paint that gets this far, so a later frame draws only once
                // the flag is set again.
                paintPending = false;
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs only while the loop is live (stopped false); with stopLoop set, the loop thread is
     * dropped and stopped is set again so resumeGame can start a new one.
     */
    protected static void pauseGame(boolean stopLoop) {
        if (!stopped) {
            if (stopLoop) {
                loopThread = null;
                stopped = true;
                suspended = true;
            }
            try {
                stopSound();
            } catch (Exception e) {
            }
            resumeMusic = true;
            // Past the early screens, except screen 31, the game sets awaitingResume, which draws the
            // touch prompt and holds input until handleKey lets it resume.
            if (state > 4 && state != 31) {
                pointerPressed = false;
                awaitingResume = true;
            }
            ScreenManager.blocked = true;
            releaseKeys(-1);
            clearPending = true;
        }
        // Set on every call, even when already paused, so the next frame clears the screen.
        repaintRequested = true;
    }

    /**
     * Resuming is refused while awaitingResume is on; only handleKey clears it and calls back here.
     */
    protected static void resumeGame() {
        if (stopped) {
            if (awaitingResume) {
                return;
            }
            stopped = false;
            suspended = false;
            GameScreen.hudDirty = true;
            GameScreen.speedHudDirty = true;
            lastFrameTime = System.currentTimeMillis();
            lastDelta = 1000;
            (loopThread = new Thread(canvas)).start();
            return;
        }
    }

    private static void loadDemoSettings() {
        demoText = getProperty("Glu-Demo-URL", null);
        commandNames[3] = getProperty("Glu-Demo-Menu", Game.getString(570360437));
        lapCount = Integer.parseInt(getProperty("Glu-Demo-Play-Limit", "0"));
        demoTimeLimit = Integer.parseInt(getProperty("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(getProperty("Glu-Demo-Game-Limit", "0"));
        hintText = getProperty("Glu-Demo-Info-Text", Game.getString(570360094));
        playExpiredText = getProperty("Glu-Demo-Play-Exp", Game.getString(570360382));
        backText = getProperty("Glu-Demo-Time-Exp-Prompt", Game.getString(570360420));
        upgradePrompt = getProperty("Glu-Demo-Upgrade-Prompt", Game.getString(570360379));
        getProperty("Glu-Demo-Unavailable-Text", Game.getString(570360363));
    }
    private static String getProperty(String key, String defaultValue)
    {
        String value = midlet.getAppProperty(key);
        if (value == null)
            return defaultValue;
        else
            return value.trim();
    }
    /**
     * Returns true to block play when no plays remain and one is pending; otherwise a pending play
     * uses up one allowance, but only when a play limit is set.
     */
    private static boolean checkPlayLimit()
    {
        if(playsRemaining <= 0 && playPending)
        {
            activeMessage = playExpiredText;
            return true;
        }
        if(lapCount > 0 && playPending)
        {
            playsRemaining--;
            // The count is stored as a single byte, so only its low 8 bits persist.
            saveRecord(2, 1, new byte[] {
                (byte)playsRemaining
            });
            playPending = false;
        }
        return false;
    }

    /**
     * Creates and caches a player once per sound id; id 0 means no sound.
     */
    private static void loadSound(int soundId) {
        Player p = null;
        if(soundId != 0) {
            if(cache == null)
                cache = new Hashtable();
            Integer key = new Integer(soundId);
            if(cache.get(key) == null) {
                if((p = createPlayer(soundId, null, 0)) != null) {
                    cache.put(key, p);
                }
            }
        }
    }


    private static Player createPlayer(int soundId, byte[] data,int i2) {
        Player musicPlayer = null;
        String mime = null;
        // The media type comes from bits 24 to 28 of the id; any unlisted value is treated as WAV.
        int mediaType = soundId & 0x1f000000;
        if(mediaType == 184549376)
            mime = "audio/midi";
        else if(mediaType == 167772160)
            mime = "audio/mpeg";
        else if(mediaType == 301989888)
            mime = "audio/amr";
        else if(mediaType == 268435456)
            mime = "audio/adpcm";
        else
            mime = "audio/x-wav";
        try {
            musicPlayer = Manager.createPlayer(openEntry(soundId), mime);
            musicPlayer.realize();
            // Set Volume
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(volume);
            }
        } catch (Exception e) {
            return musicPlayer;
        }
        return musicPlayer;
    }

    /**
     * Any player already running for this id is stopped first so the sound restarts from the
     * beginning.
     */
    public static void playSound(int soundId, boolean loop) {
        if(!soundOn || soundId == 0) return;
        if(soundOn && soundId != 0) {
            stopPlayer(soundId);
            loadSound(soundId);
            Integer key = new Integer(soundId);
            Player p = null;
            // Stopping closes the player and drops it from the cache, so a new one is usually
            // created here.
            if ((p = (Player) cache.get(key)) == null) {
                p = createPlayer(soundId, null, 0);
            }
            currentPlayer = p;
            try {
                // A null player throws here and is caught, so the sound is silently skipped; a
                // loop count of -1 repeats indefinitely.
                if (loop) p.setLoopCount(-1);
                else p.setLoopCount(1);
                p.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Steps by 10 within 0..100; only the current player changes now, while other players take the
     * level when created.
     */
    private static void adjustVolume(boolean up) {
        if (up) {
            volume += 10;
            if (volume > 100) {
                volume = 100;
            }
        } else {
            volume -= 10;
            if (volume < 0) {
                volume = 0;
            }
        }
        try {
            VolumeControl volumeControl;
            Player snd = currentPlayer;
            if (snd != null && (volumeControl = (VolumeControl) snd.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        for (Enumeration e = cache.keys();e.hasMoreElements();) {
            stopPlayer(((Integer) e.nextElement()).intValue());
        }
    }

    private static void stopPlayer(int soundId) {
        Player p = null;
        Integer key = new Integer(soundId);
        if ((p = (Player) cache.get(key)) != null) {
            // only a started or prefetched player is stopped and released
            if (p.getState() == 400 || p.getState() == 300) {
                try {
                    p.stop();
                    p.deallocate();
                    p.prefetch();
                } catch (Exception e) {
                }
                if (currentPlayer == p) {
                    currentPlayer = null;
                }
                closePlayer(soundId);
            }
        }
    }

    public static synchronized void lockGame() {
    }


    private static void closePlayer(int soundId) {
        Player p = null;
        if (soundId != 0 && cache != null) {
            Integer key = new Integer(soundId);
            if ((p = (Player) cache.remove(key)) != null) {
                p.close();
            }
        }
    }


    private static byte[] readBytes(DataInputStream dInput,int length) {
        try {
            byte bytes[] = new byte[length];
            dInput.readFully(bytes);
            return bytes;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }


    private static short writeShort(byte bytes[],int offset,short value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
        return value;
    }

    public static byte[] loadData(int id) {
        // An id whose bits 24 to 28 equal 0x06000000 and whose bits 16 to 23 are zero is a
        // composite entry: the low 15 bits index indexTable, where the base entry sits at that
        // index and the overlay entry two slots later.
        if ((0x1f000000 & id) == 100663296) {
            int tableIndex = 0x7fff & id;
            if ((0xff0000 & id) == 0) {
                int firstId = indexTable[tableIndex];
                int secondId = indexTable[tableIndex + 2];
                byte[] first = loadData(firstId);
                byte[] second = loadPack(secondId);
                if (second == null) {
                    return first;
                }
                // second entry overwrites the data after a 41-byte header
                byte[] combined = new byte[first.length];
                System.arraycopy(first, 0, combined, 0, first.length);
                System.arraycopy(second, 0, combined, 41, second.length);
                return combined;
            }
        }
        return loadPack(id);
    }

    /**
     * Takes whole degrees, any sign or size, and returns sine scaled so that 90 degrees gives 256
     * << 2 = 1024; angles are folded into 0..90 by symmetry and the sign is restored afterwards.
     */
    public static final int sin(int degrees) {
        boolean pastHalfTurn = false;
        int wasNegative = 0;
        if (degrees < 0) {
            degrees = -degrees;
            wasNegative = 1;
        }
        // Reduction subtracts one turn at a time, so very large angles cost one pass per 360
        // degrees.
        while (degrees >= 360) {
            degrees -= 360;
        }
        if (degrees > 180) {
            degrees = 360 - degrees;
            pastHalfTurn = true;
        }
        if (degrees > 90 && degrees <= 180) {
            degrees = 180 - degrees;
        }
        int value;
        if (degrees < 90) {
            if (sineTable == null) {
                sineTable = new byte[] {0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
                        44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
                        87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
                        -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                        -92, -89, -85, -82, -79, -75, -72, -69, -66, -63,
                        -60, -58, -55, -52, -49, -47, -44, -42, -39, -37,
                        -35, -33, -30, -28, -26, -24, -23, -21, -19, -18,
                        -16, -14, -13, -12, -10, -9, -8, -7, -6, -5,
                        -4, -4, -3, -2, -2, -1, -1, -1, -1, -1,
                        -1};
            }
            // table bytes are unsigned
            value = sineTable[degrees];
            if (value < 0) {
                value += 256;
            }
        } else {
            // Exactly 90 degrees is outside the 90-entry table and takes the full-scale value
            // directly.
            value = 256;
        }
        if (pastHalfTurn) {
            value = -value;
        }
        if (wasNegative != 0) {
            value = -value;
        }
        return value << 2;
    }

    /**
     * Shifts by a quarter turn, so cos(0) returns sin(90) = 1024.
     */
    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Returns the floor of the square root by running Newton's method on 4 * i and halving; for i
     * = 10: 40, 20, 11, 7, 6, 6, then 6 >>> 1 = 3.
     */
    public static final int sqrt(int i) {
        // Negative input has no root and yields 65535 instead.
        if (i < 0) {
            return 65535;
        }
        if (i == 0) {
            return 0;
        }
        // Input at or above 2^29 overflows this shift.
        int scaled = i << 2;
        int guess = scaled;
        while (true) {
            int next = (guess + (scaled / guess)) / 2;
            if (guess <= next) {
                return next >>> 1;
            }
            guess = next;
        }
    }

    /**
     * Result runs from start to end - 1; for 0..10 the divisor is 214748365, so the largest
     * quotient is 9.
     */
    public static int randomRange(int start, int end) {
        if (start == end) {
            return start;
        }
        return start + (Math.abs(random.nextInt()) / ((Integer.MAX_VALUE / (end - start)) + 1));
    }

    /**
     * The array must be sorted ascending; a negative lastIndex searches the whole array, otherwise
     * lastIndex is the highest index searched, and -1 means not found.
     */
    public static int binarySearch(int[] arr, int val, int len, int lastIndex) {
        int low = 0;
        int high = lastIndex < 0 ? arr.length - 1 : lastIndex;
        while (low <= high) {
            int mid = (low + high) >> 1;
            int midValue = arr[mid];
            if (val < midValue) {
                high = mid - 1;
            } else if (val > midValue) {
                low = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * For id 2 the store name is "atviracing_2".
     */
    private static String recordStoreName(int id) {
        return new StringBuffer().append(String.valueOf("atviracing")).append("_").append(String.valueOf(id)).toString();
    }

    private static void deleteRecord(int id) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(id));
        } catch (Exception e) {
        }
    }

    /**
     * True only if the store opens and holds at least one record; any failure reads as absent.
     */
    private static boolean recordExists(int id) {
        RecordStore store = null;
        int recordCount = 0;
        try {
            recordCount = (store = RecordStore.openRecordStore(recordStoreName(id), false)).getNumRecords();
        } catch (Exception e) {
        }
        closeStore(store);
        if (recordCount != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the store or its record is missing or unreadable.
     */
    public static byte[] readRecord(int id, int key) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(recordStoreName(id), false)).getRecord(1);
        } catch (Exception e) {
        }
        closeStore(store);
        return data;
    }

    /**
     * Each id has its own store holding a single record, record 1, which is replaced on every
     * save.
     */
    public static boolean saveRecord(int id, int key, byte[] data) {
        RecordStore store = null;
        String storeName = recordStoreName(id);
        boolean saved = false;
        try {
            try {
                // Opening without create fails for a new store; only then is the store created.
                store = RecordStore.openRecordStore(storeName, false);
            } catch (Exception e2) {
                closeStore(null);
                store = RecordStore.openRecordStore(storeName, true);
            }
            store.setRecord(1, data, 0, data.length);
            saved = true;
        } catch (InvalidRecordIDException noRecord) {
            try {
                store.addRecord(data, 0, data.length);
                saved = true;
            } catch (Exception e) {
            }
        } catch (Exception e4) {
        }
        closeStore(store);
        return saved;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Placeholders are "%0s", "%1s" and so on, matched by array position; a null argument becomes
     * empty text, and any leftover "%s" becomes "s".
     */
    private static String formatArgs(String str, String[] args) {
        for (int i = 0; i < args.length; i++) {
            str = replaceAll(str, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }
        str = replaceAll(str, "%s", "s");
        return str;
    }

    /**
     * Loops until no match remains, so a replacement containing the pattern, or an empty pattern,
     * never ends.
     */
    private static String replaceAll(String str, String pattern, String replacement) {
        if (replacement == null) {
            replacement = "";
        }
        while (true) {
            int index = str.indexOf(pattern);
            if (index == -1) {
                return str;
            }
            str = new StringBuffer().append(str.substring(0, index)).append(replacement).append(str.substring(index + pattern.length())).toString();
        }
    }

    private static String[] vectorToArray(Vector v) {
        String[] strArr = new String[v.size()];
        v.copyInto(strArr);
        return strArr;
    }

    /**
     * Accepts "true" in any letter case, or "1"; null and anything else give false.
     */
    private static boolean isEnabled(String str) {
        if (str != null) {
            if ("true".equals(str.toLowerCase()) || "1".equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arms a one-shot timer; a period of zero means it disarms after firing.
     */
    private static void resetTimer(int timer, int duration) {
        timerPeriod[timer] = 0;
        timerRemaining[timer] = duration;
        timerRunning[timer] = true;
    }

    /**
     * Returns true on the tick the timer expires; a periodic timer adds its period to the
     * overshoot, so remaining 30, elapsed 50 and period 100 leave 80.
     */
    private static boolean timerExpired(int timer, int elapsed) {
        boolean expired = false;
        if (timerRunning[timer]) {
            timerRemaining[timer] -= elapsed;
            if (timerRemaining[timer] <= 0) {
                if (timerPeriod[timer] > 0) {
                    timerRemaining[timer] += timerPeriod[timer];
                } else {
                    timerRunning[timer] = false;
                }
                expired = true;
            }
        }
        return expired;
    }

    private static void clearScreen(Graphics gc) {
        gc.setColor(0x000000);
        gc.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Each level takes four slots, so every push must be matched by one pop, and the depth is
     * limited by clipStack's size.
     */
    public static void pushClip(Graphics gc) {
        clipStack[clipDepth] = gc.getClipX();
        clipStack[clipDepth + 1] = gc.getClipY();
        clipStack[clipDepth + 2] = gc.getClipWidth();
        clipStack[clipDepth + 3] = gc.getClipHeight();
        clipDepth += 4;
    }

    public static void popClip(Graphics gc) {
        clipDepth -= 4;
        gc.setClip(clipStack[clipDepth], clipStack[clipDepth + 1],clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    private static void resetClip(Graphics gc) {
        gc.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mode 1 clears only the right soft key's touch rectangle; mode 0 clears both soft keys' ones.
     */
    public static void setSoftkeyMode(int mode) {
        softkeyMode = mode;
        if (mode == 1) {
            setRightTouchRect(0, 0, 0, 0);
        } else if (softkeyMode == 0) {
            setRightTouchRect(0, 0, 0, 0);
            setLeftTouchRect(0, 0, 0, 0);
        }
    }

    public static void setRightTouchRect(int x, int y, int w, int h) {
        rightRectX = x;
        rightRectY = y;
        rightRectW = w;
        rightRectH = h;
    }

    public static void setLeftTouchRect(int x, int y, int w, int h) {
        leftRectX = x;
        leftRectY = y;
        leftRectW = w;
        leftRectH = h;
    }

    public static void handleKey(int keyCode,boolean isPressed) {
        // Input is ignored while a score is ready but not yet saved, unless the pause prompt is
        // showing.
        if (!GameScreen.resultSaved && GameScreen.scoreReady && !awaitingResume) {
            return;
        }
        if (awaitingResume) {
            // While paused, only key code 48 (KEY_NUM0) or 109 resumes; all other keys are
            // dropped.
            if (keyCode == 48 || keyCode == 109) {
                awaitingResume = false;
                resumeGame();
            }
            return;
        }
        int keyMask = keyCodeToMask(keyCode);
        if (isPressed) {
            int softKey = 1;
            int otherSoftKey = -1;
            if (softkeysReversed) {
                softKey = -1;
                otherSoftKey = 1;
            }
            boolean handled = true;
            // Soft keys are matched with either sign, because devices report them as negative or
            // positive codes.
            if (keyCode == leftKeyCode || keyCode == -leftKeyCode || keyCode == rightKeyCode || keyCode == -rightKeyCode) {
                if (keyCode != leftKeyCode && keyCode != -leftKeyCode) {
                    softKey = otherSoftKey;
                }
                Command command = defaultCommand;
                char[] chars = leftLabel;
                if (softKey == -1) {
                    command = backCommand;
                    chars = rightLabel;
                }
                // A command whose label is noLabel is disabled and its soft key does nothing.
                if (chars != noLabel) {
                    onCommand(command);
                }
            } else if (keyCode == Integer.MIN_VALUE) {
                adjustVolume(true);
            } else if (keyCode == Integer.MIN_VALUE) {
                adjustVolume(false);
            } else {
                handled = false;
            }
            if (handled) {
                return;
            }
            // The back key queues a fixed key mask instead of its own mask and does not mark a key
            // as held.
            if (keyCode == backKeyCode) {
                addPendingKeys(10485760);
                return;
            }
            setHeldKey(keyMask);
            addPendingKeys(keyMask);
            return;
        }
        releaseKeys(keyMask);
        // With this option set, any release clears every held key, not just the released one.
        if (releaseAllKeys) {
            heldKeys = 0;
        }
    }


   // Maps a key code to the game's key bit mask, falling back to the canvas game action.
   private static int keyCodeToMask(int keyCode) {
      if (Canvas.KEY_NUM0 == keyCode) {
         return 1048576;
      } else if (Canvas.KEY_NUM1 == keyCode) {
         return 524288;
      } else if (Canvas.KEY_NUM2 == keyCode) {
         // Keys 2, 4, 6 and 8 also carry the up, left, right and down bits, and key 5 carries the
         // fire bits, so the number pad steers like the directions.
         return 262400;
      } else if (Canvas.KEY_NUM3 == keyCode) {
         return 131072;
      } else if (Canvas.KEY_NUM4 == keyCode) {
         return 65600;
      } else if (Canvas.KEY_NUM5 == keyCode) {
         return 16810000;
      } else if (Canvas.KEY_NUM6 == keyCode) {
         return 16416;
      } else if (Canvas.KEY_NUM7 == keyCode) {
         return 8192;
      } else if (Canvas.KEY_NUM8 == keyCode) {
         return 4224;
      } else if (Canvas.KEY_NUM9 == keyCode) {
         return 2048;
      } else if (Canvas.KEY_POUND == keyCode) {
         return 1024;
      } else if (Canvas.KEY_STAR == keyCode) {
         return 512;
      }

      int action = 0;
      try {
         // If the device rejects the key code, action stays 0 and the key falls through to the
         // unmapped bit.
         action = canvas.getGameAction(keyCode);
      } catch (Exception e) {
      }

      switch (action) {
         case Canvas.UP:
            return 256;
         case Canvas.LEFT:
            return 64;
         case Canvas.RIGHT:
            return 32;
         case Canvas.DOWN:
            return 128;
         case Canvas.FIRE:
            return 16777232;
         case Canvas.GAME_A:
            return 8;
         case Canvas.GAME_B:
            return 4;
         case Canvas.GAME_C:
            return 2;
         case Canvas.GAME_D:
            return 1;
         default:
            // A key with no mapping still sets a bit, so it is never lost as zero.
            return 33554432;
      }
   }

   public static boolean isKeyDown(int mask) {
      return (frameKeys & mask) != 0;
   }

   public static void addPendingKeys(int mask) {
      pendingKeys |= mask;
   }

   private static void setHeldKey(int mask) {
      // The two soft-key bits that onCommand sends are never held; they only arrive as pending
      // keys.
      if (mask != 4194304 && mask != 2097152) {
         heldKeys |= mask;
      }
   }

   private static void releaseKeys(int mask) {
      // A negative mask means bit 31 is set, which also resets the touch point and its origin to
      // -1.
      if (mask < 0) {
         touchX = touchY = pointerX = pointerY = -1;
      }

      heldKeys &= ~mask;
   }

   public static void onCommand(Command command) {
      if (command != null) {
         int priority = command.getPriority();
         // The command's priority selects the soft key, and each soft key adds two bits to the
         // pending set.
         if (priority == leftPriority) {
            addPendingKeys(20971520);
         } else if (priority == rightPriority) {
            addPendingKeys(10485760);
         }

      }
   }

   public static void setSoftLabels(int labelBits) {
      // A left label is chosen only when exactly one bit is set. With bits 0 and 2 both set the
      // value is 5, and the label is cleared.
      switch (labelBits & 5) {
         case 1:
            leftLabel = state == 5 ? charsE : charsH;
            leftIcon = 0;
            break;
         case 4:
            leftLabel = charsC;
            leftIcon = 0;
            break;
         default:
            leftLabel = noLabel;
            leftIcon = -1;
      }

      // In the same way, two or more of bits 1, 3 and 4 together give no right label.
      switch (labelBits & 26) {
         case 2:
            rightLabel = state == 5 ? charsF : charsD;
            rightIcon = 1;
            break;
         case 8:
            rightLabel = charsG;
            rightIcon = 2;
            break;
         case 16:
            rightLabel = charsI;
            rightIcon = 3;
            break;
         default:
            rightLabel = noLabel;
            rightIcon = -1;
      }

      // instance must be set before this is called.
      softkeyHeight = panelImage.getHeight();
   }

   // Selects the label matching the name; index 0 is used when none matches.
   private static void setLocale(String code) {
      if ("multi".equals(code)) {
         languageIndex = -1;
      } else {
         // The loop stops at 1 without testing localeCodes[0], so index 0 is the fallback.
         for (languageIndex = localeCodes.length; --languageIndex > 0 && !localeCodes[languageIndex].equals(code);) {
            ;
         }

      }
   }

   public static byte[] loadPack(int id) {
      // Handles of type 0x06 are looked up in indexTable, keyed by their low 15 bits.
      if ((id & 520093696) == 100663296) {
         id = indexTable[id & 32767];
      }

      byte[] data = null;
      DataInputStream stream;
      if ((stream = openStream(id)) != null) {
         try {
            // A pack entry has already been read whole by openStream, so its buffer is returned as
            // it is.
            if (packEntryData != null) {
               data = packEntryData;
               stream.close();
            } else if (expectedLength >= 0) {
               data = readBytes(stream, expectedLength);
            } else {
               ByteArrayOutputStream out = new ByteArrayOutputStream();

               int read;
               // When the length is unknown, the data is copied through copyBuffer until the end
               // of the stream.
               while ((read = stream.read(copyBuffer)) != -1) {
                  out.write(copyBuffer, 0, read);
               }

               data = out.toByteArray();
               out.close();
               stream.close();
            }
         } catch (IOException e) {
         }
      }

      return data;
   }

   public static DataInputStream openEntry(int id) {
      if ((id & 520093696) == 100663296) {
         id = indexTable[id & 32767];
      }

      return openStream(id);
   }

   static DataInputStream openStream(int id) {
      expectedLength = -1;
      packEntryData = null;

      try {
         // Bit 29 marks an entry inside a pack. Bits 16 to 23 name the pack, with 255 meaning the
         // selected label's pack, and the low 15 bits name the entry.
         if ((id & 536870912) != 0) {
            int pack = id >>> 16 & 255;
            int entryId = id & 32767;
            if (pack == 255) {
               pack = localePacks[languageIndex] & 32767;
            }

            if (pack != currentPack) {
               openPack(pack);
            }

            int entry = entryIds.length;
            while (--entry >= 0 && (entryIds[entry] & 32767) != entryId) {
               ;
            }

            int start = entryOffsets[entry];
            int size = entryOffsets[entry + 1] - start;
            // The pack stream only moves forward, so it is reopened to go back.
            if (start < dataPosition) {
               openPack(pack);
            }

            // skip may move less than asked, so it repeats until the start is reached.
            for (int remaining = start - dataPosition; remaining > 0; remaining -= (int) input.skip(remaining)) {
               ;
            }

            // An empty entry becomes one zero byte, which getString reads back as the empty
            // string.
            if (size == 0) {
               packEntryData = new byte[1];
            } else {
               packEntryData = readBytes(input, size);
            }

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(packEntryData));
            // This records where the pack stream now stands, so the next entry can be reached by
            // skipping forward.
            dataPosition = entryOffsets[entry + 1];
            return stream;
         }

         String path;
         InputStream resource;
         // Otherwise the entry is a resource named by its low 15 bits in lowercase hex, so 0x1A
         // opens "/1a".
         if ((resource = (path = "/" + Integer.toHexString(id & 32767)).getClass().getResourceAsStream(path)) == null) {
            return null;
         }

         return new DataInputStream(resource);
      } catch (IOException e) {
         return null;
      } catch (OutOfMemoryError e) {
         throw e;
      }
   }

   // Opens a pack and reads its table of entry ids and data offsets.
   private static void openPack(int pack) {
      try {
         if (input != null) {
            input.close();
         }

         // currentPack is updated before the read, so a failed read still leaves this pack marked
         // as the open one.
         int header = (input = openEntry(currentPack = pack & 32767)).readUnsignedShort();
         int sequentialIds = (header & 0x8000) != 0 ? 1 : 0;
         boolean longOffsets = (header & 0x4000) != 0;
         int count;
         entryIds = new int[count = input.readUnsignedShort()];
         entryOffsets = new int[count + 1];
         // This is the header size in bytes: the header and count shorts, one 2-byte offset per
         // entry, and the final 4-byte end offset. Three entries with short offsets and listed ids
         // give 4 + 6 + 4, plus 6 for the ids, which is 16.
         dataPosition = 4 + (count << 1) + 4;
         if (longOffsets) {
            // Long offsets are 4 bytes, so each entry adds 2 more.
            dataPosition += count << 1;
         }

         int firstId = 0;
         if (sequentialIds != 0) {
            firstId = input.readUnsignedShort();
            dataPosition += 2;
         }

         for (int entry = 0; entry < count; ++entry) {
            if (sequentialIds != 0) {
               entryIds[entry] = firstId + entry;
            } else {
               entryIds[entry] = input.readUnsignedShort();
               dataPosition += 2;
            }

            // Stored ids carry the pack number and bit 29, so each is a full handle for openEntry.
            // Lookups compare only the low 15 bits.
            entryIds[entry] |= currentPack << 16 | 536870912;
            entryOffsets[entry] = longOffsets ? input.readInt() : input.readUnsignedShort();
         }

         // The end offset is always a 4-byte int, so the size of entry i is entryOffsets[i + 1]
         // minus entryOffsets[i].
         entryOffsets[count] = input.readInt();
      } catch (IOException e) {
      }

   }

   public static String getString(int id) {
      // In debug mode, entries from the selected label's pack show their numeric handle instead of
      // the text.
      if (testLocalisation && (id & 536870912) != 0 && (id >>> 16 & 255) == 255) {
         return String.valueOf(id);
      } else if (id != 0 && id != 32767) {
         try {
            String text;
            byte[] data;
            // A single zero byte marks the empty string. Any failure, including a missing entry,
            // yields null.
            if ((data = loadPack(id)).length == 1 && data[0] == 0) {
               text = "";
            } else {
               text = new String(data, "UTF-8");
            }

            return text;
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   public static int[] readIntArray(int id) {
      // Type 0x05 entries hold a short count followed by that many ints. If reading fails, the
      // handle falls through and is returned alone.
      if ((id & 520093696) == 83886080) {
         try {
            DataInputStream stream = openEntry(id);
            int count = stream.readShort();
            int[] values = new int[count];

            for (int i = 0; i < count; ++i) {
               values[i] = stream.readInt();
            }

            stream.close();
            return values;
         } catch (Exception e) {
         }
      }

      int[] result;
      // Type 0x08 names a pack. Its entry handles are returned as a copy, so a later pack open
      // cannot change the result.
      if ((id & 520093696) == 134217728) {
         openPack(id);
         result = new int[entryIds.length];
         System.arraycopy(entryIds, 0, result, 0, entryIds.length);
      } else {
         result = new int[]{id};
      }

      return result;
   }

   private static byte[][] loadEntries(int[] ids) {
      byte[][] entries = new byte[ids.length][];

      for (loadIndex = 0; loadIndex < ids.length; ++loadIndex) {
         // This polls every 100 ms while loading is paused. loadIndex is static, so loading
         // progress can be read from outside.
         while (suspended) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }

         entries[loadIndex] = loadPack(ids[loadIndex]);
         // Yielding on every fifth entry lets other threads run during a long load.
         if (loadIndex % 5 == 0) {
            Thread.yield();
         }
      }

      return entries;
   }

   public static boolean isLoaded() {
      return activeGroups != null;
   }

   public static void loadTables() {
      if (!isLoaded()) {
         try {
            DataInputStream stream = openEntry(50332279);
            blockSizes = new short[14];

            for (int i = 0; i < 14; ++i) {
               blockSizes[i] = stream.readShort();
            }

            // The record counts are fixed: 14 block sizes, 331 sprite records of 4 bytes, and 5
            // frame records of 9 bytes.
            cachedSprites = new Game[211];
            spriteResourceIds = new short[331];
            attributes = new byte[331];
            spriteExtras = new byte[331];

            for (int i = 0; i < 331; ++i) {
               spriteResourceIds[i] = stream.readShort();
               attributes[i] = stream.readByte();
               spriteExtras[i] = stream.readByte();
            }

            frameColors = new int[5];
            frameWidths = new short[5];
            frameHeights = new short[5];
            frameFlags = new byte[5];

            for (int i = 0; i < 5; ++i) {
               frameColors[i] = stream.readInt();
               frameWidths[i] = stream.readShort();
               frameHeights[i] = stream.readShort();
               frameFlags[i] = stream.readByte();
            }

            // activeGroups is created only after all the fixed records are read, so a failed read
            // leaves isLoaded false and the next call reads again.
            activeGroups = new boolean[28];
            maskSizes = new int[28][][];
            frameCounts = new short[28];
            partCounts = new byte[28][];
            partIds = new short[28][][];
            partOffsets = new int[28][][];
            animCounts = new short[28];
            stepCounts = new short[28][];
            animSteps = new short[28][][];
            animDurations = new int[28][][];
            maskCounts = new byte[28];
            maskInUse = new boolean[28][];
            spriteMasks = new byte[28][][];
            stream.close();
         } catch (Exception e) {
         }

      }
   }

   public static boolean hasFlag(int group, int mask) {
      return activeGroups[group] ? maskInUse[group][mask] : false;
   }

   public static void loadDefaultGroup() {
      loadGroup(7, 0, null);
   }

   public static void loadGroup(int group, int variant, int[] sizes) {
      try {
         if (!activeGroups[group]) {
            // The group is marked before reading, so it is read at most once, even if the read
            // fails part way.
            activeGroups[group] = true;
            DataInputStream stream = openEntry(group + 50332280);
            short frameCount = stream.readShort();
            frameCounts[group] = frameCount;
            partCounts[group] = new byte[frameCount];
            partIds[group] = new short[frameCount][];
            partOffsets[group] = new int[frameCount][];

            for (int frame = 0; frame < frameCount; ++frame) {
               byte partCount = stream.readByte();
               partCounts[group][frame] = partCount;
               partIds[group][frame] = new short[partCount];
               partOffsets[group][frame] = new int[partCount];

               for (int part = 0; part < partCount; ++part) {
                  partIds[group][frame][part] = stream.readShort();
                  // The low short is masked so its sign cannot spill into the high half. Reading
                  // 0x0001 then 0xFFFE gives 0x0001FFFE.
                  partOffsets[group][frame][part] = stream.readShort() << 16 | 0xffff & stream.readShort();
               }
            }

            short animCount = stream.readShort();
            animCounts[group] = animCount;
            stepCounts[group] = new short[animCount];
            animSteps[group] = new short[animCount][];
            animDurations[group] = new int[animCount][];

            for (int anim = 0; anim < animCount; ++anim) {
               byte stepCount = stream.readByte();
               stepCounts[group][anim] = stepCount;
               animSteps[group][anim] = new short[stepCount];
               animDurations[group][anim] = new int[stepCount];

               for (int step = 0; step < stepCount; ++step) {
                  animSteps[group][anim][step] = stream.readShort();
                  // Durations are stored in tens, so a stored 5 becomes 50.
                  animDurations[group][anim][step] = 10 * stream.readShort();
               }
            }

            byte maskCount = stream.readByte();
            maskSizes[group] = new int[maskCount][];
            maskCounts[group] = maskCount;
            maskInUse[group] = new boolean[maskCount];
            spriteMasks[group] = new byte[maskCount][];

            for (int mask = 0; mask < maskCount; ++mask) {
               byte[][] masks = spriteMasks[group];
               int bitCount = stream.readUnsignedShort();
               // Bit set layout: 2 bytes bit count, 2 bytes set count, then the bits.
               byte[] bits = new byte[4 + (bitCount + 7) / 8];
               writeShort(bits, 0, (short) bitCount);
               // This reads the 2-byte set count and then the bit bytes, after the bit count
               // written above. 331 bits take 42 bytes, so the array holds 46 in all.
               stream.readFully(bits, 2, 2 + (bitCount + 7) / 8);
               masks[mask] = bits;
            }

            stream.close();
         }
      } catch (Exception e) {
      }

      // The first mask of a group is applied only once.
      if (!maskInUse[group][0]) {
         maskInUse[group][0] = true;
         if (sizes != null) {
            // Sorts the requested sizes in descending order.
            int length = sizes.length;

            // This is a bubble sort, and it reorders the caller's array in place.
            while (length > 0) {
               --length;

               for (int i = 0; i < length; ++i) {
                  if (sizes[i] < sizes[i + 1]) {
                     int swap = sizes[i + 1];
                     sizes[i + 1] = sizes[i];
                     sizes[i] = swap;
                  }
               }
            }

            // Only the first size list given for a group is kept.
            if (maskSizes[group][0] == null) {
               maskSizes[group][0] = sizes;
            }
         }

         // This uses the same bit set layout as the masks: 211 bits need 27 bytes after the 4-byte
         // header.
         byte[] pending = new byte[31];
         writeShort(pending, 0, (short) 211);

         // First pass collects and preloads the resources, second pass creates the images.
         for (int pass = 0; pass < 2; ++pass) {
            for (int spriteIndex = 0; spriteIndex < 331; ++spriteIndex) {
               if (getBit(spriteMasks[group][0], spriteIndex)) {
                  short resourceId = spriteResourceIds[spriteIndex];
                  Game sprite = getInstance(spriteIndex, true);
                  byte layer = attributes[spriteIndex];
                  // Sprites whose flag bit at layer + 24 is set are skipped on both passes.
                  if ((sprite.flags & 1 << layer + 24) == 0) {
                     if (pass == 0) {
                        if (sprite.image == null && sizes == null) {
                           int added = 0;
                           int byteIndex = 4 + resourceId / 8;
                           byte current = pending[byteIndex];
                           // The set count grows only when a resource is newly marked, so a
                           // resource shared by several sprites is counted once.
                           if (!getBit(pending, resourceId)) {
                              pending[byteIndex] = (byte) (current | 1 << resourceId % 8);
                              added = 1;
                           }

                           writeShort(pending, 2, (short) (readSetCount(pending) + added));
                        } else if (sizes != null) {
                           byte[] data = loadPack(encodeIndex(resourceId));
                           if (sprite.image == null) {
                              sprite.image = Image.createImage(data, 0, data.length);
                              sprite.setSize(sprite.image.getWidth(), sprite.image.getHeight());
                           }

                           int[] newSizes;
                           if (sprite.images == null) {
                              newSizes = new int[sizes.length];
                              System.arraycopy(sizes, 0, newSizes, 0, newSizes.length);
                              sprite.imageScales = newSizes;
                              sprite.images = new Image[sizes.length];
                           } else {
                              int missingCount = 0;
                              int[] missing = new int[sizes.length];

                              for (int i = 0; i < sizes.length; ++i) {
                                 int size = sizes[i];
                                 if (sprite.indexOfSize(size) == -1) {
                                    missing[missingCount++] = size;
                                 }
                              }

                              if (missingCount == 0) {
                                 // Every requested size already exists, so this sprite is left
                                 // alone.
                                 continue;
                              }

                              newSizes = new int[missingCount];
                              System.arraycopy(missing, 0, newSizes, 0, newSizes.length);
                              int[] mergedIds = new int[sprite.imageScales.length + missingCount];
                              Image[] mergedImages = new Image[sprite.imageScales.length + missingCount];
                              System.arraycopy(sprite.imageScales, 0, mergedIds, 0, sprite.imageScales.length);
                              System.arraycopy(missing, 0, mergedIds, sprite.imageScales.length, missingCount);
                              System.arraycopy(sprite.images, 0, mergedImages, 0, sprite.images.length);
                              sprite.imageScales = mergedIds;
                              sprite.images = mergedImages;
                           }

                           int[] pixels = new int[sprite.getWidth() * sprite.getHeight()];
                           sprite.image.getRGB(pixels, 0, sprite.image.getWidth(), 0, 0, sprite.image.getWidth(), sprite.image.getHeight());

                           // Magenta and black pixels become transparent.
                           for (int i = 0; i < pixels.length; ++i) {
                              if ((pixels[i] & 16777215) == 16711935 || (pixels[i] & 16777215) == 0) {
                                 // Setting the whole pixel to 0 also clears its alpha, so
                                 // createRGBImage with alpha processing draws it as see-through.
                                 pixels[i] = 0;
                              }
                           }

                           for (int i = 0; i < newSizes.length; ++i) {
                              int slot = sprite.indexOfSize(newSizes[i]);
                              // Sizes are percentages of the base image. A size of 50 on a 30 by
                              // 20 image gives 15 by 10, and any side that rounds down to 0
                              // becomes 1.
                              int width = newSizes[i] * sprite.getWidth() / 100;
                              int height = newSizes[i] * sprite.getHeight() / 100;
                              if (width == 0) {
                                 width = 1;
                              }

                              if (height == 0) {
                                 height = 1;
                              }

                              int[] scaled = new int[width * height];
                              resampleRgb(pixels, sprite.getWidth(), sprite.getHeight(), scaled, width, height);
                              sprite.images[slot] = Image.createRGBImage(scaled, width, height, true);
                           }
                        } else {
                           sprite.loadImage(null, layer);
                        }
                     } else {
                        sprite.loadImage(loadPack(encodeIndex(resourceId)), layer);
                     }
                  }
               }
            }

            if (pass == 0) {
               // Marked resources are loaded in ascending id order, and the load waits while
               // suspended is set.
               int[] resources = new int[readSetCount(pending)];
               int count = 0;

               for (int i = 0; i < 211; ++i) {
                  if (getBit(pending, i)) {
                     resources[count++] = encodeIndex(i);
                  }
               }

               loadEntries(resources);
            }
         }
      }
   }


	/**
	 * Releases one animation group; group 9 is paired with loadGroup(9, 0, ...) in
	 * initResources. Does nothing unless the group is active and its first sub-entry is marked.
	 * The variant argument is not read.
	 */
	public static void unloadGroup(int group, int variant) {
		if (activeGroups[group]) {
			boolean released;
			if (maskInUse[group][0]) {
				// Cleared before the scan below so this group's own first sub-entry no longer
				// counts as a reference to the sprites.
				maskInUse[group][0] = false;
				// Only regular indices (below 331) have sprite instances.
				for (int j = 0; j < 331; j++) {
					Game sprite;
					if ((sprite = getInstance(j, false)) != null) {
						// a sprite stays loaded while any active group still references it
						boolean inUse = false;
						for (int i = 0; i < 28 && !inUse; i++) {
							if (activeGroups[i]) {
								for (int k = 0; k < maskCounts[i]; k++) {
									if (maskInUse[i][k] && getBit(spriteMasks[i][k], j)) {
										inUse = true;
										break;
									}
								}
							}
						}
						if (!inUse) {
							// Each sprite keeps one flag bit per attribute value, starting at bit
							// 24; the sprite's image is dropped only once no bits remain.
							sprite.flags &= ~(1 << (attributes[j] + 24));
							if (!sprite.hasFlags()) {
								sprite.image = null;
							}
							if (maskSizes[group][0] != null) {
								int[] removed = maskSizes[group][0];
								if (sprite.imageScales != null) {
									int removedCount = 0;
									for (int n = 0; n < removed.length; n++) {
										int pos;
										if ((pos = sprite.indexOfSize(removed[n])) != -1) {
											removedCount++;
											// Shifts later entries left over the removed one. The
											// stale tail is cut off by the copy below, so the two
											// arrays must stay the same length.
											for (; pos < sprite.imageScales.length - 1; pos++) {
												sprite.imageScales[pos] = sprite.imageScales[pos + 1];
												sprite.images[pos] = sprite.images[pos + 1];
											}
										}
									}
									// When every entry was removed, both arrays become null rather
									// than empty.
									if (sprite.imageScales.length == removedCount) {
										sprite.imageScales = null;
										sprite.images = null;
									} else {
										int[] ids = new int[sprite.imageScales.length - removedCount];
										Image[] kept = new Image[sprite.images.length - removedCount];
										System.arraycopy(sprite.imageScales, 0, ids, 0, ids.length);
										System.arraycopy(sprite.images, 0, kept, 0, kept.length);
										sprite.imageScales = ids;
										sprite.images = kept;
									}
								}
							}
							// Uncaches the sprite only when no flag bits are left, so a later
							// getInstance(j, true) builds a fresh one.
							if (!sprite.hasFlags()) {
								setInstance(j, null);
							}
						}
					}
				}
				released = true;
			} else {
				released = false;
			}
			maskSizes[group][0] = null;
			// The per-group tables are freed only when no sub-entry of the group is still marked;
			// otherwise they stay for the remaining users.
			if (released) {
				boolean stillUsed = false;
				for (int k = 0; k < maskCounts[group]; k++) {
					if (maskInUse[group][k]) {
						stillUsed = true;
						break;
					}
				}
				if (!stillUsed) {
					if (activeGroups[group]) {
						activeGroups[group] = false;
						maskSizes[group] = null;
						partCounts[group] = null;
						partIds[group] = null;
						partOffsets[group] = null;
						stepCounts[group] = null;
						animSteps[group] = null;
						animDurations[group] = null;
						maskInUse[group] = null;
						spriteMasks[group] = null;
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Indices of 331 and above read the secondary table, offset so that 331 maps to entry 0.
	 */
	public static int getValue(int index) {
		if (isRegularIndex(index)) {
			return spriteExtras[index];
		}
		return frameFlags[index - 331];
	}

	// width in the high 16 bits, height in the low 16 bits
	static int getPackedSize(int index) {
		int width;
		int height;
		if (isRegularIndex(index)) {
			Game sprite = getInstance(index, false);
			if ((attributes[index] & 4) == 0) {
				width = sprite.getWidth();
				height = sprite.getHeight();
			} else {
				width = sprite.getHeight();
				height = sprite.getWidth();
			}
		} else {
			int frame = index - 331;
			width = frameWidths[frame];
			height = frameHeights[frame];
		}
		return width << 16 | height;
	}

	// indices below 331 refer to sprites, the rest to frame tables
	static boolean isRegularIndex(int index) {
		return index < 331;
	}

	/**
	 * The cache is keyed by spriteResourceIds[index], not by the index itself.
	 */
	private static void setInstance(int index, Game sprite) {
		cachedSprites[spriteResourceIds[index]] = sprite;
	}

	/**
	 * With create false the result may be null; callers must check.
	 */
	static Game getInstance(int index, boolean create) {
		Game sprite = cachedSprites[spriteResourceIds[index]];
		if (create && sprite == null) {
			sprite = new Game();
			setInstance(index, sprite);
		}
		return sprite;
	}

	static byte getAttributes(int index) {
		return attributes[index];
	}

	/**
	 * Finds which block the index falls in by subtracting block sizes in turn, then stores the
	 * block number from bit 16 upward. The full index, not the remainder, is added. If the index
	 * exceeds the sum of all blocks, the loop runs past the array. For example, with a first block
	 * of 100, index 150 gives block 1, so 570753684 + 65536 + 150.
	 */
	private static int encodeIndex(int index) {
		int block = 0;
		int rest = index;

		while (rest >= blockSizes[block]) {
			rest -= blockSizes[block];
			block++;
		}
		return 570753684 + (block << 16) + index;
	}

	/**
	 * Returns -1 when the group has no size list. Otherwise it scans for the first entry below value
	 * and returns whichever of that entry and its predecessor is nearer, with 100 standing in
	 * before the first entry; ties keep the larger. If no entry is below value, the last entry is
	 * returned. For example, with {80, 50, 20}: 60 gives 50, 90 gives 100 on a tie, and 10 gives
	 * 20.
	 */
	static int findThreshold(int group, int mask, int value) {
		int result = -1;
		int i;
		if (maskSizes[group][mask] != null) {
			for (i = 0; i < maskSizes[group][mask].length; i++) {
				if (value <= maskSizes[group][mask][i]) {
					continue;
				}
				result
					= (i == 0) ? 100 : maskSizes[group][mask][i - 1];
				final int n = maskSizes[group][mask][i];
				if (result - value > value - n) {
					result = n;
				}
				break;
			}

			if (result == -1) {
				result
					= maskSizes[group][mask][maskSizes[group][mask].length - 1];
			}
			return result;
		}
		return result;
	}

	/**
	 * Field order must match writeScores exactly: version, then five name and score pairs.
	 */
	private static void readScores(DataInputStream dis) throws IOException {
		saveVersion = dis.readInt();
		for (int i = 0; i < 5; i++) {
			names[i] = dis.readUTF();
			highScores[i] = dis.readInt();
		}
	}

	private static void writeScores(DataOutputStream dos) throws IOException {
		dos.writeInt(saveVersion);
		for (int i = 0; i < 5; i++) {
			dos.writeUTF(names[i]);
			dos.writeInt(highScores[i]);
		}
	}

	/**
	 * Default table runs 50, 40, 30, 20, 10.
	 */
	private static void resetScores() {
		for (int i = 0; i < 5; i++) {
			highScores[i] = (5 - i) * 10;
			names[i] = defaultName + " " + (i + 1);
		}
	}

	public static void resetFlags() {
		menuOpen = false;
		textBoxVisible = false;
		listActive = false;
		statusVisible = false;
	}

	/**
	 * Edges are inclusive, so a box spans width + 1 pixels.
	 */
	public static boolean containsPoint(int x, int y, int left, int top, int width, int height) {
		return x <= left + width && x >= left && y <= top + height && y >= top;
	}

	private static void addFlagIfInside(int x, int y, int left, int top, int width, int height, boolean condition, int flag) {
		if (condition && containsPoint(x, y, left, top, width, height)) {
			pendingKeys |= flag;
		}
	}

	private static void initMenuLabels() {
		for (int i = 0; i < 7; i++) {
			levelNames[i] = getString(GameData.levelNameIds[i]);
		}
		for (int j = 0; j < 3; j++) {
			tierNames[j] = getString(GameData.tierNameIds[j]);
		}
		for (int k = 0; k < 8; k++) {
			kartNames[k] = getString(Constants.kartNameIds[k]);
		}
		// Save data is loaded only after all label strings are resolved.
		GameScreen.loadSaveData();
	}

	private static void layoutIntroPopup() {
		popupSlideX = (screenWidth / 2) - textMargin;

		final int frameH = frameIcon.getHeight();
		introPopupInset = (helpText[2].length * (largeFont.getHeight() + 10) + frameH) / 2;
		// The slide covers its distance in five steps.
		slideStepX = popupSlideX / 5;
		slideStepY = introPopupInset / 5;
	}

	public static void layoutNitroPopup() {
		popupSlideX = (screenWidth / 2) - textMargin;
		nitroInset = (nitroText[2].length * (smallFont.getHeight() + 10) + levelIcons.getHeight()) / 2;
		slideStepX = popupSlideX / 5;
		slideStepY = nitroInset / 5;
	}

	public static void layoutUnlockPopup() {
		popupSlideX = (screenWidth / 2) - textMargin;

		final int frameH = frameIcon.getHeight();
		unlockInset = ((smallFont.getHeight() << 1) + 20 + 6 + frameH) / 2;
		slideStepX = popupSlideX / 5;
		slideStepY = unlockInset / 5;
	}

	public static void initResources() {
		// The current level is unloaded before menu assets are loaded.
		if (GameScreen.instance != null) {
			GameScreen.instance.unloadLevel();
		}
		// Icons are loaded only if missing. itemStateIcons, pauseHeader and menuIcons are not
		// cleared by releaseResources, so they are reused on the next call.
		if (itemStateIcons == null) {
			itemStateIcons = new Game(loadData(33555031));
		}
		if (scoreIcon == null) {
			scoreIcon = new Game(loadData(33554976));
		}
		if (tierIcons == null) {
			tierIcons = new Game(loadData(33554896));
		}
		if (tierMedalIcons == null) {
			tierMedalIcons = new Game(loadData(33555034));
		}
		if (levelIcons == null) {
			levelIcons = new Game(loadData(33554820));
		}
		if (checkIcon == null) {
			checkIcon = new Game(loadData(33554714));
		}
		if (kartIcons == null) {
			kartIcons = new Game(loadData(33554893));
		}
		if (vehicleIcons == null) {
			vehicleIcons = new Game(loadData(33554889));
		}
		if (medalIcons == null) {
			medalIcons = new Game(loadData(33554715));
		}
		if (background == null) {
			background = new Game(loadData(570687813));
		}
		loadTables();
		loadGroup(9, 0, null);
		animation = new Animation(9, 0);
		if (pauseHeader == null) {
			pauseHeader = new Game(loadData(33555032));
		}
		if (menuIcons == null) {
			menuIcons = new Game(loadData(33555023));
		}
		if (frameIcon == null) {
			frameIcon = new Game(loadData(33554795));
		}
		// This image is held only while the wave outline is built, then dropped.
		waveImage = new Game(loadData(33554999));
		buildWaveOutline();
		waveImage = null;
		if (cinematicActive) {
			popupSlideX = (screenWidth / 2) - textMargin;

			final int frameH = frameIcon.getHeight();
			cinematicInset = (endingText[2].length * (largeFont.getHeight() + 10) + frameH) / 2;
			slideStepX = popupSlideX / 5;
			slideStepY = cinematicInset / 5;
		}
		menuPhase = 0;
	}

	public static void releaseResources() {
		scoreIcon = null;
		tierIcons = null;
		tierMedalIcons = null;
		levelIcons = null;
		checkIcon = null;
		kartIcons = null;
		vehicleIcons = null;
		medalIcons = null;
		background = null;
		unloadGroup(9, 0);
		animation = null;
		frameIcon = null;
		waveOutline = null;
		waveOutlineReversed = null;
	}

	private static void openMenu(String[] options, String title, Font2 font, int mode) {
		listMode = mode;
		resetFlags();
		itemStates = null;
		menuOpen = true;
		menuItems = options;
		caption = title;
		menuFont = font;
		listX = 0;
		listY = 0;
		listWidth = screenWidth;
		listHeight = screenHeight;
		titleTimer = 0;
		menuItemCount = menuItems.length;
		int remaining = listHeight;
		int score = GameScreen.totalScore;
		// With feature 2 on, progress is judged on a score capped at gameLimit.
		if (featureFlags[2]) {
			score = (score >= gameLimit) ? gameLimit : score;
		}
		if (listMode == 3) {
			nextLockedLevel = 1;
			// Level state 0 means locked, 1 unlocked but not yet played (its extraFlags bit
			// clear), and 2 played. nextMenuIndex skips state 0. nextLockedLevel ends one past the
			// highest unlocked level.
			for (int i = 0; i < 7; i++) {
				if (i > 0) {
					levelStates[i] = 0;
					if (score >= GameData.levelData[i][2]) {
						levelStates[i] = 2;
						nextLockedLevel = i + 1;
					}
					if (levelStates[i] == 2 && (GameScreen.extraFlags & (1 << i)) == 0) {
						levelStates[i] = 1;
					}
				}
				for (int j = 0; j < 3; j++) {
					tierStates[i][j] = 0;
					tierMedals[i][j] = 0;
					if (j == 0) {
						tierStates[i][j] = 2;
						if ((GameScreen.trackProgress[i] & (1 << j)) == 0) {
							tierStates[i][j] = 1;
						}
						// Star counts map to medals as 5 -> 1, 2 -> 2 and 1 -> 3; any other count
						// gives no medal.
						if (GameScreen.goldStars[i] == 5) {
							tierMedals[i][j] = 1;
						} else if (GameScreen.goldStars[i] == 2) {
							tierMedals[i][j] = 2;
						} else if (GameScreen.goldStars[i] == 1) {
							tierMedals[i][j] = 3;
						}
					} else if (j == 1) {
						if (GameScreen.goldStars[i] > 0) {
							tierStates[i][j] = 2;
							if ((GameScreen.trackProgress[i] & (1 << j)) == 0) {
								tierStates[i][j] = 1;
							}
							if (GameScreen.silverStars[i] == 5) {
								tierMedals[i][j] = 1;
							} else if (GameScreen.silverStars[i] == 2) {
								tierMedals[i][j] = 2;
							} else if (GameScreen.silverStars[i] == 1) {
								tierMedals[i][j] = 3;
							}
						}
					} else if (j == 2 && GameScreen.silverStars[i] > 0) {
						tierStates[i][j] = 2;
						if ((GameScreen.trackProgress[i] & (1 << j)) == 0) {
							tierStates[i][j] = 1;
						}
						if ((GameScreen.starMask & (1 << i)) != 0) {
							tierMedals[i][j] = 1;
						}
					}
					for (int k = 0; k < 3; k++) {
						tierValues[i][j][k] = GameData.levelData[i][k + 3];
					}
				}
			}
			nextLockedKart = 1;
			for (int i = 1; i < 8; i++) {
				if (score >= GameData.kartData[i][6]) {
					kartStates[i] = 2;
					if ((GameScreen.finalFlags & (1 << i)) == 0) {
						kartStates[i] = 1;
					}
					nextLockedKart = i + 1;
				} else {
					kartStates[i] = 0;
				}
			}
		}
		// Level 0 and kart 0 are never locked and are set in every mode.
		if ((GameScreen.extraFlags & 1) == 0) {
			levelStates[0] = 1;
		} else {
			levelStates[0] = 2;
		}
		if ((GameScreen.finalFlags & 1) == 0) {
			kartStates[0] = 1;
		} else {
			kartStates[0] = 2;
		}
		// With the cheats on, everything is shown as played. Kart 0 keeps its own
		// flag-based state.
		if (ScreenManager.cheatsActive) {
			for (int i = 0; i < levelStates.length; i++) {
				levelStates[i] = 2;
				for (int j = 0; j < tierStates[i].length; j++) {
					tierStates[i][j] = 2;
				}
			}
			for (int i = 1; i < kartStates.length; i++) {
				kartStates[i] = 2;
			}
		}
		if (listMode != 8 && listMode != 7) {
			if (listMode != 2 && listMode != 6) {
				if (listMode == 1) {
					titleHeight = 0;
					footerHeight = 0;
					bottomHeight = 0;
					headerHeight = 0;
					panelHeight = 0;
					SCORE_MAX = 1;
					waveY = screenHeight >> 1;
					shadowY = waveY + 20;
				} else if (listMode == 3) {
					titleHeight = smallFont.getHeight();
					footerHeight = largeFont.getHeight() + 6;
					bottomHeight = 124;
					animation.setSequence(1, true);
					animation.setPosition(screenCenterX, screenHeight - footerHeight);
					headerHeight = 0;
					panelHeight = 0;
					itemStates = levelStates;
				} else if (listMode == 4) {
					titleHeight = smallFont.getHeight();
					footerHeight = largeFont.getHeight() + 6;
					headerHeight = menuFont.getHeight() * menuLines[0][1].length + 6 + 10;
					bottomHeight = 0;
					waveY = screenHeight - footerHeight - 90;
					shadowY = waveY + 20;
					panelHeight = menuFont.getHeight() * 3 + 6 + 20;
					if (levelIcons.getHeight() + 6 > panelHeight) {
						panelHeight = levelIcons.getHeight() + 6;
					}
					itemStates = tierStates[selectedLevel];
				} else if (listMode == 5) {
					titleHeight = smallFont.getHeight();
					footerHeight = largeFont.getHeight() + 6;
					bottomHeight = vehicleIcons.getHeight();
					headerHeight = 0;
					panelHeight = menuFont.getHeight() * 3 + 6 + 20;
					if (listMode == 5 && animPhase != 3) {
						panelHeight = 0;
					}
					itemStates = kartStates;
					barMax = screenWidth;
					barPos = 0;
				}
			} else {
				available = (menuItems.length + 3) * menuFont.getHeight();
				available = available + menuFont.getHeight();
				visibleRows = (available - 50) / (menuFont.getHeight() + 10);
				listX = (itemStateIcons.getWidth() >> 1) + 6;
				// The shift applies to the difference, which centres the list vertically.
				listY = screenHeight - available >> 1;
				listWidth = 150;
				listHeight = available;
			}
		} else {
			if (caption != null) {
				remaining -= menuFont.getHeight();
			}
			remaining -= 50;
			visibleRows = remaining / (menuFont.getHeight() + 5);
		}
		if (listMode == 5 || listMode == 3 || listMode == 4 || listMode == 1) {
			// Three pixels of padding below the header.
			titleHeight += 3;
			available = screenHeight - titleHeight - footerHeight - bottomHeight - headerHeight - panelHeight;
			if (listMode == 4) {
				final int desiredAvailable = (menuFont.getHeight() + 10) * 3 + 50;
				// When more room is available than three rows need, only half the surplus goes to
				// the list and the rest goes to the bottom area. For example, a font of 12 needs
				// 116; with 200 available the list gets 158 and the bottom gets 42 more.
				if (available > desiredAvailable) {
					available = desiredAvailable + ((available - desiredAvailable) >> 1);
					bottomHeight = screenHeight - titleHeight - footerHeight - available - headerHeight - panelHeight;
				}
			}
			// 50 pixels are reserved; each row takes the font height plus 10.
			visibleRows = (available - 50) / (menuFont.getHeight() + 10);
			listX = (itemStateIcons.getWidth() >> 1) + 3 + 5;
			listY = titleHeight + headerHeight;
			listWidth = 150;
			listHeight = available;
		}
		// Never show more rows than there are items.
		visibleRows = Math.min(visibleRows, menuItemCount);
		firstItem = 0;
		selectedIndex = 0;
		menuScrollY = 0;
		menuDragging = false;
	}

	// steps through the items, wrapping around, until one is not disabled
	private static int nextMenuIndex(int start, boolean backwards) {
		int check = start;
		for (int i = 1; i < menuItems.length + 1; i++) {
			if (backwards) {
				check = (start - i + menuItems.length) % menuItems.length;
			} else {
				check = (start + i) % menuItems.length;
			}
			if (itemStates == null || itemStates[check] != 0) {
				break;
			}
		}
		return check;
	}


    /**
     * Painting also moves the screen state on: slide timers, animFrame, the vehicle slide and the
     * fade all change here, so every call counts as one animation frame. Nothing is drawn, and
     * nothing advances, while menuOpen is false.
     */
    private static void paintScreen(Graphics graphics) {
        if (!menuOpen) {
            return;
        }

        // scrolling list between two arrows
        if (listMode == 8) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            int y = listY;
            int x = listWidth >> 1;
            int itemHeight = menuFont.getHeight();

            clearScreen(graphics);

            if (caption != null) {
                menuFont.drawString(graphics, caption, x, y, 17);
                y += itemHeight;
            }

            // When every item fits, the arrows and rows move down by half the unused height, so
            // the list sits centred in listHeight.
            if (visibleRows == menuItemCount) {
                y += (listHeight - (caption != null ? itemHeight : 0) - 38 - (visibleRows - 1) * (itemHeight + 5) - itemHeight) >> 1;
            }
            arrowUp.drawTransformed(graphics, x, y, 17, 0);
            // The arrow is drawn centred on x, so its touch box starts half its width to the left.
            addFlagIfInside(touchX, touchY, x - arrowUp.getWidth() / 2, y, arrowUp.getWidth(), arrowUp.getHeight(), pointerPressed, 262400);
            y += 19;

            // select the touched row
            if (pointerPressed && menuScrollY == 0) {
                // A touch that ended a drag is swallowed once: the flag is cleared and no row is
                // selected on that frame.
                if (!dragMoved) {
                    int rowY = y;
                    for (int item = firstItem; item < firstItem + visibleRows; item++) {
                        // The last row gets no 5-pixel gap, so its hit box ends at the bottom of
                        // the row area.
                        int gap = item == firstItem + visibleRows - 1 ? 0 : 5;
                        if (containsPoint(touchX, touchY, listX, rowY, listWidth, itemHeight + gap)) {
                            // Row numbers may run past either end of the list. Adding the length
                            // before the modulo wraps them: with 5 items, row -1 maps to 4 and row
                            // 6 to 1. This needs item >= -menuItems.length.
                            selectedIndex = (item + menuItems.length) % menuItems.length;
                            pendingKeys |= 0x400010;
                            break;
                        }
                        rowY += itemHeight;
                        if (item != firstItem + visibleRows - 1) {
                            rowY += 5;
                        }
                    }
                } else {
                    dragMoved = false;
                }
            }

            // Rows of itemHeight have 5-pixel gaps between them and none after the last. Four rows
            // of height 15 give 4 * 20 - 5 = 75.
            int areaHeight = visibleRows * (itemHeight + 5) - 5;

            // Clipping to the row area hides the extra rows drawn above and below while scrolling.
            graphics.setClip(listX, y, listWidth, areaHeight);
            int bottomY = y + areaHeight;
            y -= menuScrollY;
            boolean fitsAll = visibleRows == menuItemCount;
            // while scrolling, one extra row is drawn above and below
            int fromItem = firstItem - (fitsAll ? 0 : 1);
            int toItem = firstItem + visibleRows + (fitsAll ? 0 : 1);
            // Start one row plus one gap higher, so the extra row sits just above the clip.
            y -= fitsAll ? 0 : itemHeight + 5;
            for (int item = fromItem; item < toItem; item++) {
                int index;
                // The highlight is drawn only at rest, so it does not slide with the rows.
                if ((index = (item + menuItems.length) % menuItems.length) == selectedIndex && menuScrollY == 0) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(listX, y, listWidth, itemHeight);
                }
                menuFont.drawString(graphics, menuItems[index], x, y, 17);
                y += itemHeight;
                if (item != toItem - 1) {
                    y += 5;
                }
            }

            // Widen the clip back to the list box before drawing the down arrow, which sits at
            // bottomY, below the row clip.
            graphics.setClip(listX, listY, listWidth, listHeight);
            arrowDown.drawTransformed(graphics, x, bottomY, 17, 0);
            addFlagIfInside(touchX, touchY, x - arrowUp.getWidth() / 2, bottomY, arrowUp.getWidth(), arrowUp.getHeight(), pointerPressed, 4224);
        }
        else if (listMode == 7) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            char[][] lines = menuFont.wrapText(caption, screenWidth - 24);

            int lineY = (screenHeight >> 1) - menuFont.getHeight();
            // wrapText returns the text, the start of each line and the end of each line;
            // starts.length is the line count.
            char[] text = lines[0];
            char[] starts = lines[1];
            char[] ends = lines[2];
            // The divider starts one line above the first text line and spans the line count plus
            // two lines.
            drawDivider(graphics, lineY - menuFont.getHeight(), lineY - menuFont.getHeight() + (starts.length + 2) * menuFont.getHeight(), true);
            for (int line = 0; line < starts.length; line++) {
                menuFont.drawChars(graphics, text, starts[line], ends[line], screenWidth >> 1, lineY, 0, 0, screenWidth, screenHeight, 17);
                lineY += menuFont.getHeight() + 10;
            }

            setSoftLabels(17);
        }
        else if (listMode == 2) {
            paintFadeBackground(graphics);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawDivider(graphics, listY, listY + listHeight - 1, false);
            graphics.setColor(0);
            graphics.fillRect(0, listY + 3, screenWidth, listHeight - 6);
            menuIcons.drawRegion(graphics, 3 * (menuIcons.getWidth() / 7), menuIcons.getWidth() / 7, menuIcons.getHeight(), screenWidth >> 1, listY, 3);

            drawMenuItems(graphics);
        }
        else if (listMode == 6) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDivider(graphics, listY, listY + listHeight - 1, false);
            graphics.setColor(0);
            graphics.fillRect(0, listY + 3, screenWidth, listHeight - 6);
            pauseHeader.drawTransformed(graphics, screenWidth >> 1, listY, 3, 0);

            drawMenuItems(graphics);
        } 
        else if (listMode == 1) {
            paintFadeBackground(graphics);
            drawMenuItems(graphics);
        }
        else if (listMode == 3) {
            paintFadeBackground(graphics);
            if (cinematicActive) {
                char[] text = endingText[0];
                char[] starts = endingText[1];
                char[] ends = endingText[2];
                int frameHeight = frameIcon.getHeight();
                int blockHeight = ends.length * (largeFont.getHeight() + 10) + frameHeight;
                // Shift binds looser than minus, so this is (screenHeight - blockHeight) / 2. For
                // example, 320 - 200 gives a top of 60.
                int top = screenHeight - blockHeight >> 1;
                // The box opens from the middle: its edges sit cinematicInset inside the final box
                // and move out as the timer counts down.
                drawDivider(graphics, top + cinematicInset, top - cinematicInset + blockHeight + 6, true);
                // The text and frame appear only once both the horizontal and vertical slides have
                // reached 0.
                if (popupSlideX <= 0 && cinematicInset <= 0) {
                    int lineY = top + (frameHeight >> 1);
                    for (int line = 0; line < starts.length; line++) {
                        // This parses as (3 + textMargin) << 1, so textMargin 4 gives an x of 14.
                        largeFont.drawChars(graphics, text, starts[line], ends[line], 3 + textMargin << 1, lineY, 0, lineY, screenWidth, largeFont.getHeight(), 20);
                        lineY += largeFont.getHeight() + 10;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int frameY = screenHeight - blockHeight >> 1;
                    frameY -= 3;
                    tierMedalIcons.drawRegion(graphics, tierMedalIcons.getWidth() >> 2, frameIcon.getWidth() >> 1,
                            tierMedalIcons.getHeight(), screenWidth / 2, frameY, 3);
                } else {
                    popupSlideX -= slideStepX;
                    cinematicInset -= slideStepY;
                    if (popupSlideX < 0) {
                        popupSlideX = 0;
                    }
                    // The frame that clamps the timer to 0 draws nothing more; the content shows
                    // on the next paint.
                    if (cinematicInset < 0) {
                        cinematicInset = 0;
                        return;
                    }
                }
                return;
            }
            // This branch runs only when none of the five GameScreen flags is set; otherwise the
            // nitro or unlock messages below are shown.
            if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked
                    && !GameScreen.hasNitro && !GameScreen.bonusUnlocked && !GameScreen.extraUnlocked) {
                if (introPopup) {
                    char[] text = helpText[0];
                    char[] starts = helpText[1];
                    char[] ends = helpText[2];
                    int frameHeight = frameIcon.getHeight();
                    int blockHeight = ends.length * (largeFont.getHeight() + 10) + frameHeight;
                    int top = screenHeight - blockHeight >> 1;
                    int linesPerPage = 0;
                    // text taller than the screen is split into pages
                    if (blockHeight > screenHeight - frameHeight) {
                        // introPageCount is the page count, and linesPerPage is one more than an even
                        // share. For example, 30 lines of 26 px plus a 20 px frame give 800. On a
                        // 320 px screen that is 800 / 300 + 1 = 3 pages of 30 / 3 + 1 = 11 lines,
                        // and the box shrinks to 11 * 26 + 20 = 306.
                        introPageCount = blockHeight / (screenHeight - frameHeight) + 1;
                        blockHeight = (linesPerPage = ends.length / introPageCount + 1) * (largeFont.getHeight() + 10) + frameHeight;
                        top = screenHeight - blockHeight >> 1;
                        // The slide step is re-derived from the paged height.
                        slideStepY = blockHeight / 5;
                    }
                    drawDivider(graphics, top + introPopupInset, top - introPopupInset + blockHeight + 6, true);
                    if (popupSlideX <= 0 && introPopupInset <= 0) {
                        int lineY = top + (frameHeight >> 1);
                        // introPageCount is static and is only set in the paging branch above, so when
                        // the text fits it keeps the value from an earlier paint.
                        if (introPageCount > 1) {
                            // introPage picks the page, and the ends.length bound stops the last,
                            // shorter page. With 11 lines per page and 30 lines in all, page 2
                            // draws lines 22 to 29.
                            for (int line = introPage * linesPerPage; line < (introPage + 1) * linesPerPage && line < ends.length; line++) {
                                largeFont.drawChars(graphics, text, starts[line], ends[line], 3 + textMargin << 1, lineY, 0, lineY,
                                        screenWidth, largeFont.getHeight(), 20);
                                lineY += largeFont.getHeight() + 10;
                            }
                        } else {
                            for (int line = 0; line < starts.length; line++) {
                                largeFont.drawChars(graphics, text, starts[line], ends[line], 3 + textMargin << 1, lineY, 0, lineY,
                                        screenWidth, largeFont.getHeight(), 20);
                                lineY += largeFont.getHeight() + 10;
                            }
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        int frameY = screenHeight - blockHeight >> 1;
                        frameY -= 3;
                        // The frame strip has two halves. The left half shows for the first five
                        // paints (animFrame 0 to 4) and the right half from then on, since
                        // animFrame only grows.
                        frameIcon.drawRegion(graphics, animFrame < 5 ? 0 : frameIcon.getWidth() / 2,
                                frameIcon.getWidth() / 2, frameIcon.getHeight(), screenWidth / 2, frameY, 3);
                        animFrame++;
                    } else {
                        popupSlideX -= slideStepX;
                        introPopupInset -= slideStepY;
                        if (popupSlideX < 0) {
                            popupSlideX = 0;
                        }
                        if (introPopupInset < 0) {
                            introPopupInset = 0;
                            return;
                        }
                    }
                    return;
                }
                drawMenuItems(graphics);
                // The level name is appended only once titleTimer reaches 2000 and while nextLockedLevel
                // stays below 7.
                if (nextLockedLevel < 7 && titleTimer >= 2000) {
                    drawTitleBar(graphics, getString(570360191) + GameData.levelData[nextLockedLevel][2]);
                } else {
                    drawTitleBar(graphics, getString(570360149));
                }
                animation.paint(graphics);
                return;
            }
            clearScreen(graphics);
            // The nitro message shows when hasNitro is set without a level or item unlock.
            if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked && GameScreen.hasNitro) {
                char[] text = nitroText[0];
                char[] starts = nitroText[1];
                char[] ends = nitroText[2];
                int iconHeight = levelIcons.getHeight();
                int blockHeight = ends.length * (smallFont.getHeight() + 10) + iconHeight;
                int top = screenHeight - blockHeight >> 1;
                drawDivider(graphics, top + nitroInset, top - nitroInset + blockHeight + 6, true);
                if (popupSlideX <= 0 && nitroInset <= 0) {
                    int lineY = top + (iconHeight >> 1);
                    for (int line = 0; line < starts.length; line++) {
                        smallFont.drawChars(graphics, text, starts[line], ends[line], 3 + textMargin << 1, lineY, 0, lineY, screenWidth, smallFont.getHeight(), 20);
                        lineY += smallFont.getHeight() + 10;
                    }
                    // levelIcons is a strip of seven frames and nitroTrack picks one. The y centres
                    // the icon and the text block together on screen.
                    levelIcons.drawRegion(graphics, GameScreen.nitroTrack * (levelIcons.getWidth() / 7), levelIcons.getWidth() / 7,
                            levelIcons.getHeight(), screenWidth / 2 - levelIcons.getWidth() / 7 / 2, screenHeight - blockHeight - levelIcons.getHeight() >> 1, 20);
                } else {
                    popupSlideX -= slideStepX;
                    nitroInset -= slideStepY;
                    if (popupSlideX < 0) {
                        popupSlideX = 0;
                    }
                    if (nitroInset < 0) {
                        nitroInset = 0;
                        return;
                    }
                }
                return;
            }
            int firstFrame = 0;
            int frameHeight = frameIcon.getHeight();
            // The box is symmetric about the screen centre and inset by unlockInset while it
            // opens.
            drawDivider(graphics, screenHeight / 2 - smallFont.getHeight() - 10 - 3 - frameHeight / 2 + unlockInset,
                    screenHeight / 2 + smallFont.getHeight() + 10 + 3 + frameHeight / 2 - unlockInset, true);
            if (popupSlideX <= 0 && unlockInset <= 0) {
                // Only the first set flag in this order is shown. Its two lines sit 5 px below and
                // 5 px above the screen's middle.
                if (GameScreen.levelUnlocked) {
                    GameScreen.smallFont.drawString(graphics, GameScreen.unlockCaption, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.smallFont.drawString(graphics, GameScreen.levelUnlockText
                            + GameScreen.levelNames[GameScreen.newLevelIndex], screenWidth >> 1, (screenHeight >> 1) - 5, 33);
                } else if (GameScreen.itemUnlocked) {
                    GameScreen.smallFont.drawString(graphics, GameScreen.unlockCaption, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.smallFont.drawString(graphics, GameScreen.itemUnlockText, screenWidth >> 1, ((screenHeight >> 1) - 5), 33);
                } else if (GameScreen.bonusUnlocked) {
                    GameScreen.smallFont.drawString(graphics, GameScreen.unlockCaption, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.smallFont.drawString(graphics, GameScreen.bonusUnlockText
                            + GameScreen.kartNames[GameScreen.bonusIndex], screenWidth >> 1, (screenHeight >> 1) - 5, 33);
                } else if (GameScreen.extraUnlocked) {
                    GameScreen.smallFont.drawString(graphics, GameScreen.extraUnlockText, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.smallFont.drawString(graphics, GameScreen.kartNames[GameScreen.extraIndex], screenWidth >> 1, (screenHeight >> 1) - 5, 33);
                }
                frameIcon.drawRegion(graphics, animFrame < 5 ? firstFrame : frameIcon.getWidth() / 2,
                        frameIcon.getWidth() / 2, frameIcon.getHeight(), screenWidth / 2, screenHeight / 2 - GameScreen.smallFont.getHeight() - 10 - 3, 33);
                animFrame++;
            } else {
                popupSlideX -= slideStepX;
                unlockInset -= slideStepY;
                if (popupSlideX < 0) {
                    popupSlideX = 0;
                }
                if (unlockInset < 0) {
                    unlockInset = 0;
                    return;
                }
            }
            return;
        }
        else if (listMode == 4) {
            paintFadeBackground(graphics);
            drawMenuItems(graphics);
            drawTitleBar(graphics, getString(570360383));
            int textY = titleHeight + 3;
            char[] text = menuLines[selectedIndex][0];
            char[] starts = menuLines[selectedIndex][1];
            char[] ends = menuLines[selectedIndex][2];
            for (int line = 0; line < starts.length; line++) {
                menuFont.drawChars(graphics, text, starts[line], ends[line], 6, textY, 0, titleHeight, screenWidth, headerHeight, 20);
                textY += menuFont.getHeight() + 10;
            }
            // Entry 2 shows text lines and the level arrow instead of the three numeric stats.
            if(selectedIndex == 2) {
                // goalTextIds holds three string ids per level, hence selectedLevel * 3 + row.
                for(int row = 0; row < 3; ++row) menuFont.drawString(graphics,getString(GameData.goalTextIds[(selectedLevel*3)+row]),12, (titleHeight + headerHeight + available) + 3 + (row)*(menuFont.getHeight() + 10));
                
                levelIcons.drawRegion(graphics, selectedLevel*(levelIcons.getWidth()/7),levelIcons.getWidth()/7, levelIcons.getHeight(), screenWidth-6, (titleHeight + headerHeight + available) + (panelHeight>>1), 10);
                if(tierMedals[selectedLevel][selectedIndex]==1) checkIcon.drawTransformed(graphics, screenWidth-6, (titleHeight + headerHeight + available) + (panelHeight>>1), 10, 0);
            } else {
                for(int row = 0; row < 3; ++row) {
                    menuFont.drawString(graphics,getString(GameData.statLabelIds[row]),12, (titleHeight + headerHeight + available) + 3 + (row)*(menuFont.getHeight() + 10));
                    menuFont.drawString(graphics,""+tierValues[selectedLevel][selectedIndex][row],(screenWidth>>1)-12, (titleHeight + headerHeight + available) + 3 + (row)*(menuFont.getHeight() + 10));
                }
                
                // tierMedalIcons is a four-frame strip picked by the completion flag, so the flag must
                // stay within 0 to 3.
                tierMedalIcons.drawRegion(graphics, tierMedals[selectedLevel][selectedIndex]*(tierMedalIcons.getWidth()>>2),tierMedalIcons.getWidth()>>2, tierMedalIcons.getHeight(), screenWidth-6, (titleHeight + headerHeight + available) + (panelHeight>>1), 10);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // tierIcons is a three-frame strip, with one frame per selectedIndex.
            tierIcons.drawRegion(graphics, selectedIndex*tierIcons.getWidth()/3,tierIcons.getWidth()/3, tierIcons.getHeight(), screenWidth - 6, (titleHeight + headerHeight) + (available >> 1), 10);
        }
        else if (listMode == 5) {
            paintFadeBackground(graphics);
            drawMenuItems(graphics);
            if (nextLockedKart < 8 && titleTimer >= 2000) {
                drawTitleBar(graphics, getString(570360297) + GameData.kartData[nextLockedKart][6]);
            } else {
                drawTitleBar(graphics, getString(570360413));
            }
            int statsY = titleHeight + headerHeight + available + panelHeight;
            // With both phase bits set, the three rows are centred in the panel; otherwise they
            // start just below it.
            if (animPhase == 3) {
                statsY = titleHeight + headerHeight + available + (panelHeight - menuFont.getHeight() * 3 - 20 >> 1);
            }
            // The bars start to the right of the widest of the three labels.
            int labelWidth = menuFont.stringWidth(getString(570360261));
            if (menuFont.stringWidth(getString(570360127)) > labelWidth) {
                labelWidth = menuFont.stringWidth(getString(570360127));
            }
            if (menuFont.stringWidth(getString(570360423)) > labelWidth) {
                labelWidth = menuFont.stringWidth(getString(570360423));
            }
            // stat labels with their bars
            if ((animPhase & 2) != 0) {
                menuFont.drawString(graphics, getString(570360261), 12, statsY);
                menuFont.drawString(graphics, getString(570360127), 12, statsY + 1 * (menuFont.getHeight() + 10));
                menuFont.drawString(graphics, getString(570360423), 12, statsY + 2 * (menuFont.getHeight() + 10));
                int barWidth = (screenWidth >> 1) - 24;
                int barX = screenWidth >> 1;
                // Bars normally fill the right half less 24 px. If the labels reach past that, the
                // bars start 24 px after the widest label and run to 12 px from the edge. At width
                // 240 this gives x 120 and width 96; a 110 px label moves them to x 134 and width
                // 94.
                if (labelWidth + 24 > barX) { barX = labelWidth + 24; barWidth = screenWidth - barX - 12; }
                for (int row = 0; row < 3; ++row) {
                    // Columns 11 to 13 hold percentages, so 75 on a 96 px bar fills 72 px.
                    int fill = barWidth * GameData.kartData[selectedIndex][row + 11] / 100;
                    graphics.setColor(barBgColor);
                    // Each bar is a 3 px track, a 2 px fill one pixel lower, and a line along the
                    // fill's top row.
                    graphics.fillRect(barX, statsY + (menuFont.getHeight() >> 1) + row * (menuFont.getHeight() + 10), barWidth, 3);
                    graphics.setColor(barFillColor);
                    graphics.fillRect(barX, statsY + (menuFont.getHeight() >> 1) + row * (menuFont.getHeight() + 10) + 1, fill, 2);
                    graphics.setColor(barLineColor);
                    graphics.drawLine(barX, statsY + (menuFont.getHeight() >> 1) + row * (menuFont.getHeight() + 10), (barX + fill) - 1, statsY + (menuFont.getHeight() >> 1) + row * (menuFont.getHeight() + 10));
                }
            }
            // This is reset on every paint so the slide distance follows the current screen width.
            barMax = screenWidth;
            int halfWidth = screenWidth >> 1;
            int score = GameScreen.totalScore;
            // With featureFlags[2] set, the score is capped at gameLimit before the medal test.
            if(featureFlags[2]) score = (score>=gameLimit ? gameLimit : score);
            medalIndex = 0;
            // The column 8 threshold is tested first, so a score that meets both thresholds gets
            // index 2. medalIndex picks one of the three medalIcons frames.
            if (score >= GameData.kartData[selectedIndex][8]) {
                medalIndex = 2;
            } else if (score >= GameData.kartData[selectedIndex][7]) {
                medalIndex = 1;
            }
            if ((animPhase & 1) != 0) {
                // slide between the previous and the current vehicle
                if (barDirection == barFall) {
                    barSpeed -= barAccel;
                    if (barSpeed < 5) {
                        barSpeed = 5;
                    }
                    barPos -= barSpeed;
                    if (barPos <= 0) {
                        barPos = 0;
                        // Direction 0 ends the slide. Later frames take the static branch, which
                        // draws only the current vehicle, centred.
                        barDirection = 0;
                    }
                    vehicleIcons.drawRegion(graphics,
                            barFrameBase * (vehicleIcons.getWidth() / 8),
                            vehicleIcons.getWidth() / 8,
                            vehicleIcons.getHeight(),
                            barPos - halfWidth - vehicleIcons.getWidth() / 8 / 2,
                            titleHeight + headerHeight + available + panelHeight + 3,
                            20);
                    vehicleIcons.drawRegion(graphics,
                            selectedIndex * (vehicleIcons.getWidth() / 8),
                            vehicleIcons.getWidth() / 8,
                            vehicleIcons.getHeight(),
                            barMax + barPos - halfWidth - vehicleIcons.getWidth() / 8 / 2,
                            titleHeight + headerHeight + available + panelHeight + 3,
                            20);
                } else if (barDirection == barRise) {
                    // This mirrors the falling case: barPos grows to barMax, and the current
                    // vehicle's x, barPos - halfWidth, also ends at the centre.
                    barSpeed -= barAccel;
                    if (barSpeed < 5) {
                        barSpeed = 5;
                    }
                    barPos += barSpeed;
                    if (barPos >= barMax) {
                        barPos = barMax;
                        barDirection = 0;
                    }
                    vehicleIcons.drawRegion(graphics,
                            barFrameBase * (vehicleIcons.getWidth() / 8),
                            vehicleIcons.getWidth() / 8,
                            vehicleIcons.getHeight(),
                            barMax + barPos - halfWidth - vehicleIcons.getWidth() / 8 / 2,
                            titleHeight + headerHeight + available + panelHeight + 3,
                            20);
                    vehicleIcons.drawRegion(graphics,
                            selectedIndex * (vehicleIcons.getWidth() / 8),
                            vehicleIcons.getWidth() / 8,
                            vehicleIcons.getHeight(),
                            barPos - halfWidth - vehicleIcons.getWidth() / 8 / 2,
                            titleHeight + headerHeight + available + panelHeight + 3,
                            20);
                } else {
                    vehicleIcons.drawRegion(graphics,
                            selectedIndex * (vehicleIcons.getWidth() / 8),
                            vehicleIcons.getWidth() / 8,
                            vehicleIcons.getHeight(),
                            barMax - halfWidth - vehicleIcons.getWidth() / 8 / 2,
                            titleHeight + headerHeight + available + panelHeight + 3,
                            20);
                }
                medalIcons.drawRegion(graphics,
                        medalIndex * (medalIcons.getWidth() / 3),
                        medalIcons.getWidth() / 3,
                        medalIcons.getHeight(),
                        6,
                        titleHeight + headerHeight + available + panelHeight + 3,
                        20);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // kartIcons, like vehicleIcons, is an eight-frame strip, and selectedIndex picks the
            // frame.
            kartIcons.drawRegion(graphics,
                    selectedIndex * (kartIcons.getWidth() / 8),
                    kartIcons.getWidth() / 8,
                    kartIcons.getHeight(),
                    screenWidth - 6 - (kartIcons.getWidth() / 8),
                    titleHeight + headerHeight + (available >> 1),
                    6);
        }
    }

    /**
     * Draws the centred background with a dark translucent layer over it. When background is null
     * it does nothing and leaves fadeLevel unchanged.
     */
    private static void paintFadeBackground(Graphics g) {
        if (background != null) {
            background.drawTransformed(g, screenWidth >> 1, screenHeight >> 1, 3, 0);
            // fadeLevel is an int clamped to 1 below, so the layer is fully clear on the first
            // paint (fadeLevel 0) and at alpha 187 on every later one.
            int alpha = fadeLevel;
            int alphaVal = 0;
            if (alpha <= 0) {
                alphaVal = 0;
            } else if (alpha >= 1) {
                alphaVal = 187;
            } else {
                alphaVal |= alpha * 187;
            }
            // The alpha goes in the top byte of each ARGB pixel over black: 187 << 24 is
            // 0xBB000000.
            int pixel = alphaVal << 24;
            // one row of translucent black, repeated over every line (scan length 0)
            int width = screenWidth;
            // The buffer is reallocated whenever the screen width changes, so each row always
            // matches the width passed to drawRGB.
            if (fadeBuffer == null) {
                fadeBuffer = new int[width];
            }
            if (fadeBuffer.length != width) {
                fadeBuffer = new int[width];
            }
            for (int i = 0; i < width; i++) {
                fadeBuffer[i] = pixel;
            }
            // Passing processAlpha as true makes the layer translucent rather than opaque black.
            g.drawRGB(fadeBuffer, 0, 0, 0, 0, width, screenHeight, true);
            fadeLevel++;
            if (fadeLevel > 1) {
                fadeLevel = 1;
            }
        }
    }


    private static void drawMenuItems(Graphics graphics) {
        if (animating && ++selectionShift >= 5) {
            selectionShift = 5;
            animating = false;
        }
        if (listMode == 1 || listMode == 4) {
            // animated wave lines behind the list
            phaseX += 3;
            phaseY += 3;
            if (pulseDirection == 0) {
                pulse++;
                colorR++;
                colorG++;
                colorB++;
                if (pulse >= 75) {
                    pulseDirection = 1;
                }
            } else {
                pulse--;
                colorR--;
                colorG--;
                colorB--;
                if (pulse <= 0) {
                    pulseDirection = 0;
                }
            }
            shadowColor = (waveColor = (colorR << 16) + (colorG << 8) + colorB) + 657930;
            graphics.setColor(waveColor);
            lineX1 = waveOutline[0][0] + waveOffsetX + bendOffset;
            lineY1 = waveOutline[0][1] + waveOffsetY + waveY;
            lineX2 = waveOutline[1][0] + waveOffsetX + bendOffset;
            lineY2 = waveOutline[1][1] + waveOffsetY + waveY;
            for (int i = 2; i < waveOutline.length - 1; i++) {
                graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                lineX1 = lineX2;
                lineY1 = lineY2;
                waveOffsetX = 20 * Game.sin(i + phaseX) >> 10;
                waveOffsetY = 20 * Game.sin(i + phaseY) >> 10;
                if (i > bendStart && i <= bendStart + bendLength) {
                    bendOffset--;
                } else if (i > bendStart + bendLength && i <= bendStart + (bendLength << 2)) {
                    bendOffset++;
                } else {
                    bendOffset = 0;
                }
                lineX2 = waveOutline[i][0] + waveOffsetX + bendOffset;
                lineY2 = waveOutline[i][1] + waveOffsetY + waveY;
            }
            graphics.setColor(shadowColor);
            for (int i = 0; i < waveOutlineReversed.length - 1; i++) {
                waveOffsetX = 5 * Game.sin(i + phaseX) >> 10;
                waveOffsetY = 10 * Game.sin(i + phaseY) >> 10;
                graphics.drawLine(waveOutlineReversed[i][0] + waveOffsetX, waveOutlineReversed[i][1] + waveOffsetY + shadowY,
                        waveOutlineReversed[i + 1][0] + waveOffsetX, waveOutlineReversed[i + 1][1] + waveOffsetY + shadowY);
            }
        }
        int x = listX;
        int itemHeight = menuFont.getHeight();
        int y = listY + (listHeight - (caption != null ? itemHeight : 0) - 44 - (visibleRows - 1) * (itemHeight + 10) >> 1);
        int upOffset = 0;
        int downOffset = 0;

        if (pressState == 1) {
            upOffset = -2;
            downOffset = 0;
        } else if (pressState == 2) {
            upOffset = 0;
            downOffset = 2;
        }

        if (visibleRows > 1) {
            arrowUp.drawTransformed(graphics, x, y + upOffset, 20, 0);
            addFlagIfInside(touchX, touchY, x, y + upOffset, arrowUp.getWidth(), arrowUp.getHeight(), pointerPressed, 262400);
        }

        y += 22;
        if (pointerPressed && menuScrollY == 0) {
            if (!dragMoved) {
                int rowY = y;
                for (int row = firstItem; row < firstItem + visibleRows; row++) {
                    if (containsPoint(touchX, touchY, listX, rowY, listWidth, itemHeight + 10)) {
                        previousIndex = selectedIndex;
                        int item = (row + menuItems.length) % menuItems.length;
                        if (itemStates == null) {
                            selectedIndex = item;
                            if (listMode == 3) {
                                animation.setSequence(selectedIndex + 1, true);
                            }
                            if (previousIndex == selectedIndex) {
                                pendingKeys |= 0x400010;
                            }
                            break;
                        }
                        if (itemStates[item] != 0) {
                            selectedIndex = item;
                            if (listMode == 3) {
                                animation.setSequence(selectedIndex + 1, true);
                            }
                            if (previousIndex == selectedIndex) {
                                pendingKeys |= 0x400010;
                            }
                        }
                        break;
                    }
                    rowY += itemHeight;
                    if (row != firstItem + visibleRows - 1) {
                        rowY += 10;
                    }
                }
            } else {
                dragMoved = false;
            }
        }

        int areaHeight = visibleRows * (itemHeight + 10) - 10;
        graphics.setClip(0, y - 1, screenWidth, areaHeight + 2);
        int bottomY = y + areaHeight;
        bottomY += 12;
        int sy = y - menuScrollY;
        int lastItem = firstItem + visibleRows;
        for (int itemIndex = firstItem; itemIndex < lastItem; itemIndex++) {
            int item;
            if ((item = (itemIndex + menuItems.length) % menuItems.length) == selectedIndex && menuScrollY == 0) {
                graphics.setColor(highlightFillColor);
                graphics.fillRect(listX, sy, listWidth + 1 + 30, itemHeight);
                graphics.setColor(highlightTopColor);
                graphics.drawLine(listX, sy - 1, listX + listWidth + 30, sy - 1); // top border
                graphics.setColor(highlightBottomColor);
                graphics.drawLine(listX, sy + itemHeight, listX + listWidth + 30, sy + itemHeight);
                graphics.setColor(highlightSideColor);
                graphics.drawLine(listX - 1, sy, listX - 1, sy + itemHeight - 1); // left border
                graphics.setColor(highlightSideColor);
                graphics.drawLine(listX + 1 + listWidth + 30, sy, listX + 1 + listWidth + 30, sy + itemHeight - 1);
                if (listMode == 1) {
                    String label = menuItems[item];
                    int menuIcon = 2;
                    if (label.equals(getString(570360239))) {
                        menuIcon = 0;
                    } else if (label.equals(getString(570360077))) {
                        menuIcon = 1;
                    } else if (label.equals(getString(570360095))) {
                        menuIcon = 2;
                    } else if (label.equals(getString(570360192))) {
                        menuIcon = 3;
                    } else if (label.equals(getString(570360083))) {
                        menuIcon = 4;
                    } else if (label.equals(getString(570360275))) {
                        menuIcon = 5;
                    } else if (label.equals(getString(570360152))) {
                        menuIcon = 6;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    menuIcons.drawRegion(graphics, menuIcon * (menuIcons.getWidth() / 7), menuIcons.getWidth() / 7,
                            menuIcons.getHeight(), screenWidth * 19 / 20, sy + (itemHeight >> 1), 10);
                }
                menuFont.drawString(graphics, menuItems[item], x + selectionShift, sy, 20);
                if (itemStates != null && (itemStates[item] == 0 || itemStates[item] == 1)) {
                    itemStateIcons.drawRegion(graphics, itemStates[item] * (itemStateIcons.getWidth() >> 1), itemStateIcons.getWidth() >> 1,
                            itemStateIcons.getHeight(), 7, sy + menuFont.getHeight() / 2, 6);
                }
            } else {
                // items starting with \u0003 blink
                if (menuItems[item].charAt(0) != '\u0003' || (blinkTimer %= 500) > 250) {
                    menuFont.drawString(graphics, menuItems[item], x, sy, 20);
                }
                if (itemStates != null && (itemStates[item] == 0 || itemStates[item] == 1)) {
                    itemStateIcons.drawRegion(graphics, itemStates[item] * (itemStateIcons.getWidth() >> 1), itemStateIcons.getWidth() >> 1,
                            itemStateIcons.getHeight(), 7, sy + menuFont.getHeight() / 2 + 1, 6);
                }
            }
            sy += itemHeight;
            if (itemIndex != lastItem - 1) {
                sy += 10;
            }
        }

        graphics.setClip(listX, listY, listWidth, listHeight);
        if (visibleRows > 1) {
            arrowDown.drawTransformed(graphics, x, bottomY + 3 + downOffset, 20, 0);
            addFlagIfInside(touchX, touchY, x, bottomY + 3 + downOffset, arrowUp.getWidth(), arrowUp.getHeight(), pointerPressed, 4224);
        }
        pressState = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawTitleBar(Graphics graphics, String title) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(titleFillColor);
        graphics.fillRect(0, 3, screenWidth, titleHeight);
        graphics.setColor(highlightColor);
        graphics.drawLine(0, 3, screenWidth, 3);
        graphics.setColor(titleBottomColor);
        graphics.drawLine(0, 3 + titleHeight, screenWidth, 3 + titleHeight);
        smallFont.drawString(graphics, title, screenWidth >> 1, 4 + titleHeight / 2, 3);

        // score string with its icon, centred at the bottom
        String score = new StringBuffer().append("").append(GameScreen.totalScore).toString();
        int scoreWidth = largeFont.stringWidth(score) + scoreIcon.getWidth();
        int scoreX = screenWidth - scoreWidth >> 1;
        scoreIcon.drawTransformed(graphics, scoreX, screenHeight - largeFont.getHeight() / 2 - 3, 6, 0);
        largeFont.drawString(graphics, score, scoreX + scoreIcon.getWidth(), screenHeight - largeFont.getHeight() - 3);
    }

    private static void selectMenuItem(int index, boolean singleStep) {
        animating = true;
        selectionShift = 0;
        barFrameBase = selectedIndex;
        if (listMode == 5 && selectedIndex != index) {
            if (pressState == 1) {
                barDirection = barRise;
                barPos = 0;
            } else if (pressState == 2) {
                barDirection = barFall;
                barPos = barMax;
            }
            barAccel = (screenWidth - 50) / 50;
            barSpeed = barAccel * 10 + 5 + (screenWidth - 50 * barAccel - 50) / 10;
        }
        boolean shouldScroll = false;
        if (Math.abs(selectedIndex - index) > 1) {
            shouldScroll = true;
        } else if (visibleRows != menuItemCount) {
            shouldScroll = true;

            // no scrolling when the target item is already among the visible rows
            int i = (index + menuItems.length) % menuItems.length;
            for (int row = firstItem; row < firstItem + visibleRows; row++) {
                if ((row + menuItems.length) % menuItems.length == i) {
                    shouldScroll = false;
                    break;
                }
            }
        }
        int delta = selectedIndex - index;
        int wrappedIndex = (index + menuItems.length) % menuItems.length;
        if (shouldScroll) {
            if (singleStep) {
                firstItem -= delta;
                if (firstItem < 0) {
                    firstItem = 0;
                }
                if (firstItem > menuItems.length - visibleRows) {
                    firstItem = menuItems.length - visibleRows;
                }
            } else if (wrappedIndex >= visibleRows) {
                if (wrappedIndex > selectedIndex) {
                    firstItem = wrappedIndex - visibleRows + 1;
                } else {
                    firstItem = wrappedIndex;
                }
            } else if (wrappedIndex == 0) {
                firstItem = 0;
            } else {
                firstItem = Math.max(--firstItem, 0);
            }
        }
        selectedIndex = wrappedIndex;

        if (listMode == 3) {
            animation.setSequence(selectedIndex + 1, true);
        }
    }

    private static void buildWaveOutline() {
        Game.initSineTable();
        int width = waveImage.getWidth();
        int height = waveImage.getHeight();
        int[] data = new int[width * height];
        waveOutline = new int[width][2];
        waveOutlineReversed = new int[width][2];
        waveImage.image.getRGB(data, 0, width, 0, 0, width, height);
        // per column, the first non-white pixel from the top
        for (int x = 0; x < width; ++x) {
            int y = 0;
            while (y < height) {
                waveOutline[x][0] = 0;
                waveOutline[x][1] = 0;
                waveOutlineReversed[width - 1 - x][0] = 0;
                waveOutlineReversed[width - 1 - x][1] = 0;
                if (data[y * width + x] != -1) {
                    waveOutline[x][0] = x;
                    waveOutline[x][1] = y;
                    waveOutlineReversed[width - 1 - x][0] = x;
                    waveOutlineReversed[width - 1 - x][1] = y;
                    break;
                }
                ++y;
            }
        }
        bendStart = screenWidth >> 1;
        bendLength = screenWidth / 6;
        shadowY = (waveY = screenHeight >> 1) + 20;
    }

    public static void drawDivider(Graphics g, int topY, int bottomY, boolean drawMask) {
        if (drawMask) {
            g.setColor(dividerFillColor);
            g.fillRect(0, topY, screenWidth, (bottomY - topY));
        }
        g.setColor(borderColor);
        g.fillRect(0, (topY - 2), screenWidth, 2);
        g.fillRect(0, bottomY, screenWidth, 2);
    }

    public static void setMessage(String text, Font2 font, int y, boolean clear) {
        resetFlags();
        statusVisible = true;
        promptText = text;
        statusFont = font;
        statusY = y;
        statusClear = clear;
        loadingFrameTime = 0;
        dotCount = 0;
    }

    private static void paintStatus(Graphics graphics) {
        if (!statusVisible) {
            return;
        }
        if (statusClear) {
            clearScreen(graphics);
        }
        int textWidth = statusFont.stringWidth(promptText);
        int dotWidth = statusFont.charsWidth(dotChar);
        int textX = screenWidth - statusFont.stringWidth(promptText) >> 1;
        statusFont.drawString(graphics, promptText, textX, statusY, 20);
        int dotX = textX + (textWidth + 1);
        for (int i = 0; i < dotCount; i++) {
            statusFont.drawChars(graphics, dotChar, dotX, statusY);
            dotX += dotWidth + 2;
        }
        if (state == 100) {
            graphics.setColor(accentColor);
            graphics.fillRect(0, statusY + statusFont.getHeight() + (statusFont.getHeight() >> 1), screenWidth * loadPhase / 100, 2);
            if (tipStart == -1) {
                tipStart = Game.randomRange(0, GameData.itemNameIds.length);
            }
            int rowY = statusY + (statusFont.getHeight() << 1);
            int iconWidth = GameScreen.itemIcons.getWidth() / 7;
            int maxWidth = 0;
            for (int i = 0; i < GameData.itemNameIds.length; i++) {
                int nameWidth;
                if ((nameWidth = statusFont.stringWidth(getString(GameData.itemNameIds[i]))) > maxWidth) {
                    maxWidth = nameWidth;
                }
            }
            int step = maxWidth + iconWidth + iconWidth + (iconWidth >> 1);
            // entries scroll to the left as the progress grows
            for (int n = tipStart; n < tipStart + 6; n++) {
                int entry = n % GameData.itemNameIds.length;
                int entryX = (n - tipStart) * step - loadPhase;
                GameScreen.itemIcons.drawRegion(graphics, entry * iconWidth, iconWidth, GameScreen.itemIcons.getHeight(), entryX, rowY, 17);
                statusFont.drawString(graphics, getString(GameData.itemNameIds[entry]), entryX + iconWidth + (iconWidth >> 1), rowY);
            }
            largeFont.drawString(graphics, getString(570360170), largeFont.getHeight(), screenHeight - 3 * largeFont.getHeight());
            largeFont.drawString(graphics, new StringBuffer().append(getString(570360225)).append("  ").append(loadPhase).append("%").toString(),
                    largeFont.getHeight(), screenHeight - 2 * largeFont.getHeight());
        }
    }

    private static void paintRanking(Graphics graphics) {
        if (!listActive) {
            return;
        }
        int rowY = 0;
        int arrowX = rankValueX >> 1;
        int rowHeight = listFont.getHeight();
        resetClip(graphics);
        clearScreen(graphics);
        if (rankVisibleCount == listCount) {
            rowY = rankHeight - 38 - (rankVisibleCount - 1) * (rowHeight + 5) >> 1;
        }
        if (listScroll != 0) {
            arrowUp.drawTransformed(graphics, arrowX, rowY, 17, 0);
        }
        rowY += 19;
        for (int row = listScroll; row < listScroll + rankVisibleCount; row++) {
            listFont.drawString(graphics, listItems[row], rankNameX, rowY, 20);
            listFont.drawString(graphics, new StringBuffer().append(listItemValues[row]).append("").toString(), rankValueX, rowY, 24);
            rowY += rowHeight;
            if (row != listScroll + rankVisibleCount - 1) {
                rowY += 5;
            }
        }
        if (rankVisibleCount < listCount && listScroll + rankVisibleCount != listCount) {
            arrowDown.drawTransformed(graphics, arrowX, rowY, 17, 0);
        }
    }

    private static void showText(String text, Font2 font, int style) {
        textBoxStyle = style;
        showText(text, font, screenWidth, screenHeight);
    }

    public static void showText(String text, Font2 font, int width, int height) {
        resetFlags();
        textBoxVisible = true;
        textBoxText = null;
        textBoxFont = font;
        if (textBoxStyle != 2 && textBoxStyle != 1) {
            if (textBoxStyle == 3) {
                textBoxX = 8;
                textBoxY = screenHeight >> 2;
                textBoxWidth = screenWidth - (textBoxX << 1) - levelIcons.getHeight();
            } else if (textBoxStyle == 6) {
                textBoxX = 8;
                textBoxY = screenHeight >> 2;
                textBoxWidth = screenWidth - (textBoxX << 1);
            } else if (textBoxStyle != 4 && textBoxStyle != 5) {
                textBoxX = 0;
                textBoxY = 0;
                textBoxWidth = width;
                textBoxHeight = height;
            } else {
                textBoxX = 8;
                textBoxWidth = screenWidth - (textBoxX << 1);
                textBoxHeight = screenHeight - 16;
                textBoxY = 0;
            }
        } else {
            textBoxX = 8;
            textBoxY = textBoxFont.getHeight() + menuIcons.getHeight();
            textBoxWidth = screenWidth - (textBoxX << 1);
            textBoxHeight = screenHeight - (textBoxY << 1);
        }
        lineCount = (textLayout = textBoxFont.wrapText(text, textBoxWidth))[1].length;
        if (textBoxStyle == 3) {
            if ((textBoxHeight = lineCount * textBoxFont.getHeight() + 19 + 19) < levelIcons.getHeight() + 3) {
                textBoxHeight = levelIcons.getHeight() + 3;
            }
        } else if (textBoxStyle == 6) {
            textBoxHeight = lineCount * textBoxFont.getHeight() + 19 + 19;
        }
        int innerHeight = textBoxHeight;
        innerHeight -= 38;
        visibleLines = Math.min(innerHeight / textBoxFont.getHeight(), lineCount);
        textOffset = 0;
    }

    private static void paintTextBox(Graphics graphics) {
        if (!textBoxVisible) {
            return;
        }
        int textY = textBoxY;
        int textX = textBoxX;
        int fontHeight = textBoxFont.getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textBoxStyle != 2 && textBoxStyle != 1) {
            if (textBoxStyle == 3) {
                if (GameScreen.raceTime >= 8000) {
                    return;
                }
                Game.fillRegion(graphics, Integer.MIN_VALUE, 0, textBoxY, screenWidth - levelIcons.getWidth() / 7, textBoxHeight);
                GameScreen.drawBossGauge(graphics);
            } else if (textBoxStyle == 6) {
                Game.fillRegion(graphics, Integer.MIN_VALUE, 0, textBoxY, screenWidth, textBoxHeight);
            } else {
                graphics.setColor(accentColor);
                graphics.fillRect(0, textBoxY, screenWidth, textBoxHeight);
                graphics.setColor(0);
                graphics.fillRect(2, textBoxY + 2, screenWidth - 4, textBoxHeight - 4);
            }
        } else {
            paintFadeBackground(graphics);
            graphics.setColor(accentColor);
            int iconHeight = menuIcons.getHeight();
            drawDivider(graphics, textBoxY - (iconHeight >> 1) - arrowUp.getHeight() - 1,
                    textBoxY - arrowUp.getHeight() + textBoxHeight + 5 + 1, true);
            int menuIcon = 0; // the menu icon shown as the header
            if (textBoxStyle == 2) {
                menuIcon = 5;
            } else if (textBoxStyle == 1) {
                menuIcon = 4;
            }
            menuIcons.drawRegion(graphics, menuIcon * (menuIcons.getWidth() / 7), menuIcons.getWidth() / 7, menuIcons.getHeight(),
                    screenWidth >> 1, textBoxY, 33);
        }
        int upOffset = 0;
        int downOffset = 0;
        if (scrollHint == 1) {
            upOffset = 2;
            downOffset = 0;
        } else if (scrollHint == 2) {
            upOffset = 0;
            downOffset = 2;
        }
        if (textOffset != 0) {
            arrowUp.drawTransformed(graphics, textX, textY + upOffset, 20, 0);
            addFlagIfInside(touchX, touchY, textX, textY + upOffset, arrowUp.getWidth(), arrowUp.getHeight(), pointerPressed, 262400);
        }

        textY += 19;
        char[] text = textLayout[0];
        char[] lineStarts = textLayout[1];
        char[] lineEnds = textLayout[2];
        for (int line = textOffset; line < textOffset + visibleLines; line++) {
            textBoxFont.drawChars(graphics, text, lineStarts[line], lineEnds[line], textX, textY,
                    textBoxX, textBoxY, textBoxWidth, textBoxHeight, 20);
            textY += fontHeight;
        }
        if (visibleLines < lineCount && textOffset + visibleLines != lineCount) {
            arrowDown.drawTransformed(graphics, textX, textY + downOffset, 20, 0);
            addFlagIfInside(touchX, touchY, textX, textY + downOffset, arrowUp.getWidth(), arrowUp.getHeight(), pointerPressed, 4224);
        }
        scrollHint = 0;
    }

    public static int mixBits(int x, int y) {
        return y ^ ((x & 4) | (x << (y >> 2) & 2) | x >> (y >> 2) & 1);
    }


    public static void showScreen(int nextState) {
        setSoftkeyMode(0);
        if (ScreenManager.confirmed) {
            ScreenManager.reset();
        }
        // Any command issued while on screen 30 marks the pause menu as left, whatever the target
        // is.
        if (state == 30) {
            pendingResume = true;
        }
        int restoredIndex = -1;
        switch (state) {
            case 24:
                saveSettings();
                break;
            case 31:
                // Leaving the confirm screen for another screen clears its pending text and
                // restores the default accept 0 / cancel 1 targets. Re-entering 31 keeps them.
                if (state != nextState) {
                    commandNames[0] = null;
                    dialogYesState = 0;
                    cancelScreen = 1;
                }
                break;
            default:
                break;
        }
        int softKeys = 0;
        switch (nextState) {
            // Back pops the top entry and needs stackSize > 0. An empty stack makes the index -1
            // and throws ArrayIndexOutOfBoundsException. For example, entry 0x0002002D restores
            // screen 45 (0x2D) with selection 2.
            case 1: {
                // stack entries hold the screen in the low 16 bits and the selection above
                int entry = screenStack[--stackSize];
                nextState = entry & 0xffff;
                restoredIndex = entry >>> 16;
                break;
            }
            case 6:
                dialogYesState = 7;
                cancelScreen = 8;
                commandNames[0] = getString(570360177);
                nextState = 31;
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
                nextState = 19;
                break;
            case 25:
                // Wipes both records and reallocates every per-entry array at GameData.levelCount.
                // Target 48 has no case below, so the screen changes with soft keys 0.
                deleteRecord(1);
                deleteRecord(0);
                GameScreen.totalStars = 0;
                GameScreen.goldStars = new byte[GameData.levelCount];
                GameScreen.trackProgress = new byte[GameData.levelCount];
                GameScreen.unlockFlags = new byte[GameData.levelCount];
                GameScreen.totalScore = 0;
                GameScreen.extraFlags = 0;
                GameScreen.finalFlags = 0;
                GameScreen.silverStars = new byte[GameData.levelCount];
                GameScreen.starMask = 0;
                firstRun = true;
                unlockPending = true;
                resetScores();
                nextState = 48;
                resetFlags();
                pendingMessage = getString(570360236);
                break;
            case 35:
                // The upsell address: opened after the confirm (WAP type 1) or shown on screen 36.
                exitMessage = helpText2;
                // Written this way, a null menuText fails the test without throwing.
                if ("1".equals(menuText)) {
                    commandNames[0] = getString(570360373);
                    dialogYesState = 37;
                    nextState = 31;
                    break;
                }
                nextState = 36;
                break;
            default:
                break;
        }
        boolean processed = false;
        if (featureFlags[2]) {
            int override = 0;
            switch (nextState) {
                case 32: {
                    String text = replaceAll(hintText, "|", "\n");
                    showText(text, smallFont, 4);
                    setSoftLabels(3);
                    override = 32;
                    break;
                }
                case 33:
                    dialogYesState = 37;
                    commandNames[0] = upgradePrompt;
                    if (!playPending) {
                        cancelScreen = 19;
                    } else {
                        cancelScreen = 39;
                    }
                    override = 31;
                    break;
                case 34:
                    commandNames[0] = activeMessage;
                    dialogYesState = 37;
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
                nextState = override;
                // Screen 31 still needs the confirm setup in the main switch below, so only other
                // overrides count as handled. For 32 that means setSoftLabels(softKeys) and
                // clearPending = true below are skipped, and the soft labels come from setSoftLabels(3)
                // above.
                processed = override != 31;
            }
        }
        if (!processed) {
            // Ids of 100 and above belong to ScreenManager. The back stack is emptied and no soft
            // labels are set here for them.
            if (nextState >= 100) {
                stackSize = 0;
                ScreenManager.handleCommand(nextState);
            } else {
                switch (nextState) {
                    case 4:
                        openMenu(localeNames, null, smallFont, 8);
                        softKeys = 1;
                        break;
                    case 9: {
                        resetFlags();
                        int height = backgroundSprite.getHeight();
                        engines = new Game[3];
                        engines[0] = new Game(backgroundSprite, 0, 60, height);
                        engines[1] = new Game(backgroundSprite, 0, 79, height);
                        engines[2] = backgroundSprite;
                        splashCounter = 0;
                        // This is the right edge of the horizontally centred sprite. With
                        // screenWidth 240 and a sprite width of 180, splashWidth is 210 and
                        // introLeft is 30.
                        splashWidth = (screenWidth + backgroundSprite.getWidth()) >> 1;
                        // Integer division truncates an odd margin. The value goes negative when
                        // the sprite is taller than the screen.
                        introTop = (screenHeight - height) / 2;
                        introLeft = (screenWidth - backgroundSprite.getWidth()) / 2;
                        introTopStart = introTop;
                        playSound(184549913, false);
                        break;
                    }
                    case 10:
                        splashCounter = 0;
                        splashX = introLeft;
                        splashY = introTopStart;
                        resetTimer(1, 250);
                        // Mirrors the 250 ms length given to timer 1 on the line above.
                        timerPeriod[1] = 250;
                        break;
                    case 11:
                        activeEngine = backgroundSprite;
                        resetTimer(1, 800);
                        break;
                    case 12:
                        setMessage(getString(570360312), smallFont, introTopStart + backgroundSprite.getHeight() + smallFont.getHeight() + 10, false);
                        // Icons are created only when missing, so entering screen 12 again does
                        // not reload them.
                        if (itemStateIcons == null) {
                            itemStateIcons = new Game(loadData(33555031));
                        }
                        if (scoreIcon == null) {
                            scoreIcon = new Game(loadData(33554976));
                        }
                        if (tierIcons == null) {
                            tierIcons = new Game(loadData(33554896));
                        }
                        if (tierMedalIcons == null) {
                            tierMedalIcons = new Game(loadData(33555034));
                        }
                        if (levelIcons == null) {
                            levelIcons = new Game(loadData(33554820));
                        }
                        if (checkIcon == null) {
                            checkIcon = new Game(loadData(33554714));
                        }
                        if (kartIcons == null) {
                            kartIcons = new Game(loadData(33554893));
                        }
                        if (vehicleIcons == null) {
                            vehicleIcons = new Game(loadData(33554889));
                        }
                        if (medalIcons == null) {
                            medalIcons = new Game(loadData(33554715));
                        }
                        loadTables();
                        loadGroup(9, 0, null);
                        animation = new Animation(9, 0);
                        if (pauseHeader == null) {
                            pauseHeader = new Game(loadData(33555032));
                        }
                        if (menuIcons == null) {
                            menuIcons = new Game(loadData(33555023));
                        }
                        if (frameIcon == null) {
                            frameIcon = new Game(loadData(33554795));
                        }
                        // This image exists only for buildWaveOutline and is released straight after.
                        waveImage = new Game(loadData(33554999));
                        buildWaveOutline();
                        waveImage = null;
                        Game.initSineTable();
                        // The background thread starts after every resource above is loaded. Each
                        // entry to screen 12 replaces threads[0] with a new thread.
                        threads[0] = new Thread(midlet);
                        threads[0].start();
                        break;
                    case 13:
                        splashCounter = 0;
                        resetFlags();
                        resetTimer(1, 1000);
                        stopSound();
                        closePlayer(184549913);
                        break;
                    case 19:
                        GameScreen.scoreReady = false;
                        loadPhase = 100;
                        initResources();
                        openMenu(menuLabels, getString(570360221), smallFont, 1);
                        exitMessage = null;
                        softKeys = 17;
                        stackSize = 0;
                        // Only coming back from a higher-numbered screen stops playback. Entering
                        // from screens up to 19 leaves sound running.
                        if (state > 19) {
                            stopSound();
                            resumeMusic = true;
                        }
                        frameKeys = 0;
                        releaseKeys(-1);
                        break;
                    case 21: {
                        resetFlags();
                        listActive = true;
                        listItems = names;
                        listItemValues = highScores;
                        listFont = smallFont;
                        rankNameX = 10;
                        rankValueX = screenWidth - 20;
                        rankHeight = screenHeight;
                        listCount = listItems.length;
                        int availableHeight = rankHeight;
                        // Reserves 38 pixels and gives each row the font height plus 5. With a
                        // height of 320 and a 14-pixel font, that is 282 / 19 = 14 rows, capped at
                        // listCount. Screens shorter than 38 pixels plus one row yield zero or
                        // fewer rows.
                        availableHeight -= 38;
                        rankVisibleCount = Math.min(availableHeight / (listFont.getHeight() + 5), listCount);
                        listScroll = 0;
                        // Opened from screen 29, the list starts with an empty back stack.
                        if (state == 29) {
                            stackSize = 0;
                            softKeys = 1;
                        }
                        break;
                    }
                    case 24:
                        buildOptionsMenu();
                        openMenu(optionLabels, null, smallFont, 2);
                        softKeys = 4;
                        break;
                    case 26:
                        showText(new StringBuffer().append(getString(570360356)).append(getString(570360097)).toString(), largeFont, 1);
                        break;
                    case 27:
                        showText(formatArgs(getString(570360414), new String[]{"Blur", versionText, getString(570360314), getString(570360364), getString(570360181), getString(570360237), getString(570360144), getString(570360402), getString(570360319), getString(570360226), getString(570360137), "$Name: ATVIRACING_20100210-0546_J $"}), largeFont, 2);
                        break;
                    case 28:
                        stackSize = 0;
                        heldKeys = 0;
                        break;
                    case 30:
                        openMenu(pauseMenuLabels, null, smallFont, 6);
                        softKeys = 3;
                        stopSound();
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
                        if (getString(570360177).equals(commandNames[0])) {
                            softKeys = 3;
                        } else if (featureFlags[2] && commandNames[0] != null && commandNames[0].equals(activeMessage)) {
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
                        openMenu(tierNames, getString(570360221), largeFont, 4);
                        exitMessage = null;
                        softKeys = 3;
                        break;
                    case 47:
                        openMenu(kartNames, getString(570360221), largeFont, 5);
                        exitMessage = null;
                        softKeys = 3;
                        break;
                    case 49:
                        setMessage(getString(570360312), smallFont, (screenHeight >> 1) - smallFont.getHeight(), true);
                        statusClear = true;
                        loadPhase = 0;
                        softKeys = 0;
                        stackSize = 0;
                        break;
                    default:
                        break;
                }
                // Bit 2 adds a back key whenever history exists. introPopup, set on first game
                // start, removes it again.
                if (stackSize > 0) {
                    softKeys |= 2;
                    if (introPopup) {
                        softKeys &= ~2;
                    }
                }
                setSoftLabels(softKeys);
                clearPending = true;
            }
        }
        // A popped entry can itself hold screen 1, so the call repeats to pop the next entry. That
        // keeps state from ever being set to 1.
        if (nextState == 1) {
            showScreen(nextState);
        } else {
            state = nextState;
        }
        // This runs after state is updated, so the selection lands on the menu just
        // opened. It only happens when the target came from a popped stack entry.
        if (menuOpen && restoredIndex != -1) {
            selectMenuItem(restoredIndex, false);
        }
    }

    // pushes the current screen and selection onto the back stack
    private static void pushScreen() {
        // Screen ids must fit in 16 bits, because the selection is shifted above them. For
        // example, screen 45 with selection 2 stores 2 << 16 | 45 = 131117. A negative
        // selectedIndex would set the high bits, and >>> 16 would then read back a large positive
        // index.
        screenStack[stackSize++] = state | selectedIndex << 16;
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
        // An interrupt during the short pause is swallowed and loading continues.
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }
        int[] entries = readIntArray(622002435);
        int[] engineIds = readIntArray(622002432);
        // loadedCount grows by one per engine loaded below and starts from 0 on each call.
        resourcesTotal = 127;
        loadedCount = 0;
        loadEntries(entries);
        hudPanel = new Game(loadData(33554817));
        engines = new Game[engineIds.length];
        for (int i = 0; i < engineIds.length; i++) {
            engines[i] = new Game(loadData(engineIds[i]));
            loadedCount++;
        }
        loadingEngine = new Game(loadData(33554944));
        defaultNameText = getString(570360278);
    }

    /**
     * The sound toggle is always the first line. The effects toggle appears only once
     * effectsOptionHidden is false, and the extra option comes last.
     */
    private static void buildOptionsMenu() {
        Vector vector;
        (vector = new Vector<>(4))
                .addElement(new StringBuffer().append(getString(570360228)).append(" ")
                .append(soundOn ? getString(570360288) : getString(570360351)).toString());
        if (!effectsOptionHidden) {
            vector.addElement(new StringBuffer().append(getString(570360429)).append(" ")
                    .append(storedOption ? getString(570360288) : getString(570360351)).toString());
        }
        if (optionsFromMenu) {
            vector.addElement(getString(570360340));
        }
        optionLabels = vectorToArray(vector);
    }

    /**
     * The setup block runs only once per firstRun flag, and the method always returns screen 45.
     */
    private static int initGameState() {
        if (firstRun) {
            firstRun = false;
            introPopup = true;
            introPage = 0;
            introPageCount = 0;
            GameScreen.saveProgress();
            // The wrap width shrinks by 4 pixels per indent level. For example, screenWidth 240
            // with textMargin 2 gives 240 - 12 - 8 = 220.
            helpText = largeFont.wrapText(getString(570360208), screenWidth - 12 - (textMargin << 2));
            layoutIntroPopup();
        }
        return 45;
    }

    /**
     * In debug mode a press only resumes the game. ignoreRelease then swallows the matching
     * release, so the tap has no other effect.
     */
    public static final void onPointerPressed(int x, int y) {
        if (awaitingResume) {
            awaitingResume = false;
            resumeGame();
            ignoreRelease = true;
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerDown = true;
        pendingPress = true;
    }

    public static final void onPointerReleased(int x, int y) {
        if (ignoreRelease) {
            ignoreRelease = false;
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerDown = false;
        pendingRelease = true;
    }

    /**
     * Moving updates only the position. pointerDown and the press and release flags keep their
     * values.
     */
    public static final void onPointerMoved(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * Turns a checked throwable into one the caller can throw unchanged.
     */
    private static RuntimeException rethrowUnchecked(Throwable th) {
        if (th instanceof RuntimeException) {
            return (RuntimeException) th;
        }
        if (th instanceof Error) {
            throw (Error) th;
        }
        return new RuntimeException(th.toString());
    }

    /**
     * Leaving a race screen asks the frame loop to start the menu music again.
     */
    static void resumeAudio() {
        resumeMusic = true;
    }

    /**
     * Puts the splash logo back at its start, off the right edge, before screen 9 slides it in.
     */
    private static void initSplash() {
        splashCounter = 0;
        splashX = screenWidth;
        splashY = 0;
    }

    /**
     * Drag over a touch zone. No zone is ever registered (touchZones stays empty), so nothing
     * reaches it.
     */
    private static void onZoneDrag(int zone) {
    }

    /**
     * Forgets which list row was tapped last, so the next tap in a reopened menu is a first tap.
     */
    private static void setPreviousIndex(int index) {
        previousIndex = index;
    }

    /**
     * One step of screen 49: the menu art is loaded again, then the menu follows.
     */
    private static void updateLoading() {
        initResources();
        loadPhase = 100;
    }

    /**
     * Builds the sine table before the first frame needs it.
     */
    public static void initSineTable() {
        sin(0);
    }

    /**
     * Degrees of the vector from (x0, y0) to (x1, y1) in Kart's convention, where x grows with the
     * cosine and y with the negated sine.
     */
    public static int atan2(int x0, int y0, int x1, int y1) {
        return Body.direction(x1 - x0, y1 - y0);
    }

    /**
     * Degrees of the normal of the segment from (x2, y2) to (x1, y1): the direction of the road
     * edges on the minimap.
     */
    public static int angleTo(int x1, int y1, int x2, int y2) {
        return Body.direction(x1 - x2, y2 - y1) + 90;
    }

    /**
     * True when v lies in lo..hi, or outside hi..lo for a window that wraps (lo above hi).
     */
    public static boolean inRange(int v, int lo, int hi) {
        if (lo <= hi) {
            return v >= lo && v <= hi;
        }
        return v >= lo || v <= hi;
    }

    /**
     * Fills the quad far-left, far-right, near-left, near-right. The y values may come as 16-bit
     * projections, so they are sign-extended.
     */
    public static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        fillTriangle(g, x1, (short) y1, x2, (short) y2, x3, (short) y3);
        fillTriangle(g, x2, (short) y2, x4, (short) y4, x3, (short) y3);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Blends an ARGB colour over the rectangle.
     */
    public static void fillRegion(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // Drawn as an image: drawRGB on MicroEmulator writes the alpha instead of blending it.
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, 20);
    }

    /**
     * The tutorial overlay: how to drive, on a dimmed band under the minimap, while the first lap
     * of the tutorial track runs.
     */
    public static void drawOverlay(Graphics g) {
        if (GameScreen.player.progress <= 1) {
            // The first paragraph of the help text: the driving keys.
            String help = getString(570360097);
            char[][] lines = smallFont.wrapText(help.substring(0, (help + '\n').indexOf('\n')), screenWidth - 8);
            fillRegion(g, Integer.MIN_VALUE, 0, 54, screenWidth, lines[1].length * smallFont.getHeight() + 4);
            for (int i = 0; i < lines[1].length; i++) {
                smallFont.drawChars(g, lines[0], lines[1][i], lines[2][i], screenWidth >> 1, 56 + i * smallFont.getHeight(), 0, 0, screenWidth, screenHeight, 17);
            }
        }
    }

    /**
     * Angle between the driving directions of two karts, whole degrees 0..180 scaled by 1024.
     */
    public static int angleBetween(Kart a, Kart b) {
        int d = (a.angle + a.currentHeading) - (b.angle + b.currentHeading);
        while (d > 180) {
            d -= 360;
        }
        while (d < -180) {
            d += 360;
        }
        return Math.abs(d) << 10;
    }

    /**
     * How many track segments a is ahead of b on the loop, counting whole laps when laps is set.
     */
    public static int gapBetween(Kart a, Kart b, boolean laps) {
        int loop = GameScreen.trackPoints.length - 1;
        int gap = a.trackPos - b.trackPos;
        if (laps) {
            return gap + (a.progress - b.progress) * loop;
        }
        return gap < 0 ? gap + loop : gap;
    }
}
