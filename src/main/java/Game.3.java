import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class Game {
    private Image image;

    public static final boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    public static GameMIDletBlur midlet;
    public static Thread[] threads = new Thread[6];
    private static boolean drawEnabled2 = true;
    private static boolean active = true;
    public static boolean debugMode = false;
    private static boolean repaintRequested = false;
    public static int screenHeight,screenWidth;
    private static int centerY3;
    public static int tickCount;
    private static boolean dirty;
    private static Image buffer = null;
    private static Graphics bufferGraphics = null;
    private static String currentText = null;
    private static long startTime;
    private static long lastTime;
    private static long startTime2;
    private static Thread loaderThread;
    private static Thread loopOwner;
    private static String statusText, menuText;
    private static boolean clearKeysOnRelease;
    public static boolean drawEnabled = true,enabled = true;
    private static String touchHint = "Touch the screen";
    private static String demoText,upgradePrompt,hintText,playExpiredText,backText;
    private static int lapCount,playsRemaining,demoTimeLimit;
    public static int gameLimit;
    private static String activeMessage;
    private static boolean playPending;
    private static boolean audioEnabled;
    private static Player currentPlayer;
    private static Hashtable cache;
    private static int volume;
    private static byte[] dataBytes;
    public static Random random;
    private static boolean[] boolStates;
    private static int[] timerRemaining,timerPeriod;
    private static int[] clipStack;
    private static int clipDepth;
    public static int frameKeys,heldKeys;
    private static int leftKeyCode, rightKeyCode, backKeyCode;
    public static boolean softKeysSwapped;

    private static Command defaultCommand,backCommand;
    private static char[] defaultCommandChars,backCommandChars;
    public static Game instance;
    private static int leftIcon;
    private static int rightIcon;
    private static final char[] dotChars;

    public static int cursorIndex;
    private static int displayMode;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int leftRectX;
    private static int leftRectY;
    private static int leftRectW;
    private static int leftRectH;
    private static boolean suspended;
    private static int[] indexTable;
    private static String[] commandNames;
    public static int currentScreen;
    public static Font2 smallFont;
    private static int boardX;
    private static int boardY;
    private static int boardCount;
    private static int centerY2;
    private static int cursorY;
    private static Game backgroundSprite;
    private static Game activeEngine;
    private static Game hudPanel;
    private static Game loadingEngine;
    private static String pendingTitle;
    private static boolean blinkOn;

    private static String pendingMessage;
    public static boolean pauseNotified;
    public static int touchX,touchY;
    public static boolean pauseHandled;

    public static void drawFrame(Graphics gc) {
       if (debugMode) {
            resetClip(gc);
            clearScreen(gc);
            gc.setColor(0xff);
            Graphics g = gc;
            if (currentScreen == 4) {
                smallFont.drawString(g, "Touch the screen", tickCount, centerY3 - 30, 3);
                smallFont.drawString(g, "Toque la pantalla", tickCount, centerY3, 3);
                smallFont.drawString(g, "Toque na tela", tickCount, centerY3 + 30, 3);
                return;
            }
            smallFont.drawString(g, touchHint, tickCount, centerY3, 3);
            return;
        }
        try {
            synchronized (midlet) {
                // When the off-screen buffer is dirty and the target is not the buffer itself, the
                // frame is just the buffer copied out.
                if (dirty && gc != bufferGraphics) {
                    gc.drawImage(buffer, 0, 0, 0);
                } else {
                    if (!drawEnabled2) {
                        return;
                    }
                    if (enabled) {
                        resetClip(gc);
                        clearScreen(gc);
                        enabled = false;
                    }
                    Graphics g = gc;
                    if (currentScreen < 100 && currentScreen != 30) {
                        resetClip(g);
                        clearScreen(g);
                        switch (currentScreen) {
                            case 2:
                            case 3:
                            case 5:
                                g.setColor(0xffffff);
                                g.drawString("...", tickCount, screenHeight / 2, 17);
                                break;
                            case 9:
                            case 10:
                            case 11:
                                enabled = true;
                                if (activeEngine != null) {
                                    activeEngine.draw(g, boardX, boardY);
                                }
                                break;
                            case 12:
                                enabled = true;
                                backgroundSprite.draw(g, centerY2, cursorY);
                                break;
                            case 13:
                                enabled = true;
                                g.setColor(0x000000);
                                backgroundSprite.draw(g, centerY2, cursorY);
                                // Line thickness grows with boardCount; for a 100-pixel sprite and
                                // boardCount 250: 100 * 250 * 4 / 1000 = 100, then 100 / 10 / 3 +
                                // 1 = 4 lines per band.
                                int thickness = ((backgroundSprite.getHeight2() * boardCount) << 2) / 1000;
                                thickness = (thickness / 10 / 3) + 1;
                                // ten bands of horizontal lines across the sprite
                                for (int row = 0; row < 10; row++) {
                                    int width2 = backgroundSprite.getWidth2();
                                    int y = boardY + ((backgroundSprite.getHeight2() * row) / 10);
                                    for (int line = 0; line < thickness; line++) {
                                        g.drawLine(boardX, y + line, boardX + width2, y + line);
                                    }
                                }
                                break;
                            case 14:
                                clearScreen(g);
                                loadingEngine.drawTransformed(g, screenWidth >> 1,screenHeight >> 1, 3, 0);
                                break;
                            case 15:
                            case 16:
                                activeEngine.drawTransformed(g, screenWidth >> 1, screenHeight >> 1, 3, 0);
                                if (hudPanel != null) {
                                    hudPanel.drawTransformed(g, screenWidth >> 1, 0, 17, 0);
                                }
                                if (featureFlags[2] && blinkOn) {
                                    smallFont.drawString(g, new StringBuffer().append("").append(pendingTitle).toString(), tickCount, screenHeight - (centerY3 >> 2), 33);
                                }
                                break;
                            case 48:
                                clearScreen(g);
                                drawDivider(g, centerY3 - (smallFont.getLineHeight() << 1),centerY3 + smallFont.getLineHeight(), true);
                                smallFont.drawString(g, pendingMessage,tickCount, centerY3 - (smallFont.getLineHeight() / 2), 3);
                                break;
                            default:
                                break;
                        }
                    } else if (currentScreen == 30) {
                        GameScreen.hudDirty = true;
                        GameScreen.speedHudDirty = true;
                        ScreenManager.paint(g);
                    } else ScreenManager.paint(g);
                    Graphics overlay = gc;
                    paintState(g);
                    paintTextBox(overlay);
                    paintRanking(overlay);
                    paintMessage(overlay);
                    Graphics softKeys = gc;
                    // soft key icons along the bottom corners
                    if (cursorIndex > 0) {
                        resetClip(softKeys);
                        if (currentScreen != 100) {
                            // The icon sheet is four columns wide; an icon index picks a column,
                            // and -1 draws nothing on that side.
                            int iconWidth = instance.getWidth2() / 4;
                            // Swapped soft keys also swap which icon appears in each corner.
                            int firstIcon = softKeysSwapped ? rightIcon : leftIcon;
                            if (firstIcon != -1) {
                                instance.drawRegion(softKeys, firstIcon * iconWidth, iconWidth, cursorIndex, 0, screenHeight - cursorIndex, 20);
                            }
                            int secondIcon = softKeysSwapped ? leftIcon : rightIcon;
                            if (secondIcon != -1) {
                                instance.drawRegion(softKeys, secondIcon * iconWidth, iconWidth, cursorIndex, screenWidth - iconWidth, screenHeight - cursorIndex, 20);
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
                drawEnabled2 = false;
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs only while the loop is live (active false); with flag set, the loop thread is dropped
     * and active is set again so resumeGame can start a new one.
     */
    protected static void pauseGame(boolean flag) {
        if (!active) {
            if (flag) {
                loaderThread = null;
                active = true;
                suspended = true;
            }
            try {
                stopAllPlayers();
            } catch (Exception e) {
            }
            pauseNotified = true;
            // Past the early screens, except screen 31, the game enters debugMode, which draws the
            // touch prompt and holds input until handleKey lets it resume.
            if (currentScreen > 4 && currentScreen != 31) {
                pauseHandled = false;
                debugMode = true;
            }
            ScreenManager.transitioning = true;
            releaseKeys(-1);
            enabled = true;
        }
        // Set on every call, even when already paused, so the next frame clears the screen.
        repaintRequested = true;
    }

    /**
     * Resuming is refused while debugMode is on; only handleKey clears it and calls back here.
     */
    protected static void resumeGame() {
        if (active) {
            if (debugMode) {
                return;
            }
            active = false;
            suspended = false;
            GameScreen.hudDirty = true;
            GameScreen.speedHudDirty = true;
            startTime = System.currentTimeMillis();
            lastTime = 1000;
            (loaderThread = new Thread(canvas)).start();
            return;
        }
    }

    private static void loadDemoSettings() {
        demoText = getAppProperty2("Glu-Demo-URL", null);
        commandNames[3] = getAppProperty2("Glu-Demo-Menu", Game.getString(570360437));
        lapCount = Integer.parseInt(getAppProperty2("Glu-Demo-Play-Limit", "0"));
        demoTimeLimit = Integer.parseInt(getAppProperty2("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(getAppProperty2("Glu-Demo-Game-Limit", "0"));
        hintText = getAppProperty2("Glu-Demo-Info-Text", Game.getString(570360094));
        playExpiredText = getAppProperty2("Glu-Demo-Play-Exp", Game.getString(570360382));
        backText = getAppProperty2("Glu-Demo-Time-Exp-Prompt", Game.getString(570360420));
        upgradePrompt = getAppProperty2("Glu-Demo-Upgrade-Prompt", Game.getString(570360379));
        getAppProperty2("Glu-Demo-Unavailable-Text", Game.getString(570360363));
    }
    private static String getAppProperty2(String s, String s1)
    {
        String s2 = ((MIDlet)midlet).getAppProperty(s);
        if (s2 == null)
            return s1;
        else
            return s2.trim();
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
    private static void preparePlayer(int soundId) {
        Player p = null;
        int i = soundId;
        if(soundId != 0) {
            if(cache == null)
                cache = new Hashtable();
            Integer key = new Integer(i);
            if(cache.get(key) == null) {
                if((p = createPlayer(i, null, 0)) != null) {
                    cache.put(key, p);
                }
            }
        }
    }


    private static Player createPlayer(int i, byte[] data,int i2) {
        Player musicPlayer = null;
        String mime = null;
        // The media type comes from bits 24 to 28 of the id; any unlisted value is treated as WAV.
        int i4 = i & 0x1f000000;
        if(i4 == 184549376)
            mime = "audio/midi";
        else if(i4 == 167772160)
            mime = "audio/mpeg";
        else if(i4 == 301989888)
            mime = "audio/amr";
        else if(i4 == 268435456)
            mime = "audio/adpcm";
        else
            mime = "audio/x-wav";
        try {
            musicPlayer = Manager.createPlayer(openEntry(i), mime);
            musicPlayer.realize();
            // Set Volume
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")) != null) {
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
        if(!audioEnabled || soundId == 0) return;
        if(audioEnabled && soundId != 0) {
            stopPlayer(soundId);
            preparePlayer(soundId);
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

    public static void stopAllPlayers() {
        for (Enumeration e = cache.keys();e.hasMoreElements();) {
            stopPlayer(((Integer) e.nextElement()).intValue());
        }
    }

    private static void stopPlayer(int i) {
        Player p = null;
        Integer key = new Integer(i);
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
                closePlayer(i);
            }
        }
    }

    public static synchronized void lockGame() {
    }


    private static void closePlayer(int i) {
        Player p = null;
        if (i != 0 && cache != null) {
            Integer key = new Integer(i);
            if ((p = (Player) cache.remove(key)) != null) {
                p.close();
            }
        }
    }


    private static byte[] readBytes(DataInputStream dInput,int i) {
        try {
            byte bytes[] = new byte[i];
            dInput.readFully(bytes);
            return bytes;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }


    private static short writeShort(byte bytes[],int i,short s) {
        bytes[i] = (byte) (s >> 8);
        bytes[i + 1] = (byte) s;
        return s;
    }

    public static byte[] loadResource(int i) {
        // An id whose bits 24 to 28 equal 0x06000000 and whose bits 16 to 23 are zero is a
        // composite entry: the low 15 bits index indexTable, where the base entry sits at that
        // index and the overlay entry two slots later.
        if ((0x1f000000 & i) == 100663296) {
            int any = 0x7fff & i;
            if ((0xff0000 & i) == 0) {
                int firstId = indexTable[any];
                int secondId = indexTable[any + 2];
                byte[] first = loadResource(firstId);
                byte[] second = loadEntryBytes(secondId);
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
        return loadEntryBytes(i);
    }

    /**
     * Takes whole degrees, any sign or size, and returns sine scaled so that 90 degrees gives 256
     * << 2 = 1024; angles are folded into 0..90 by symmetry and the sign is restored afterwards.
     */
    public static final int sin(int tabI) {
        boolean z = false;
        int i2 = 0;
        if (tabI < 0) {
            tabI = -tabI;
            i2 = 1;
        }
        // Reduction subtracts one turn at a time, so very large angles cost one pass per 360
        // degrees.
        while (tabI >= 360) {
            tabI -= 360;
        }
        if (tabI > 180) {
            tabI = 360 - tabI;
            z = true;
        }
        if (tabI > 90 && tabI <= 180) {
            tabI = 180 - tabI;
        }
        tabI = (tabI * 90) / 90;
        int value;
        if (tabI < 90) {
            if (dataBytes == null) {
                dataBytes = new byte[] {0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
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
            value = dataBytes[tabI];
            if (value < 0) {
                value += 256;
            }
        } else {
            // Exactly 90 degrees is outside the 90-entry table and takes the full-scale value
            // directly.
            value = 256;
        }
        if (z) {
            value = -value;
        }
        if (i2 != 0) {
            value = -value;
        }
        return value << 2;
    }

    /**
     * Shifts by a quarter turn, so cos(0) returns sin(90) = 1024.
     */
    public static final int cos(int tabI) {
        return sin(tabI + 90);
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
        int i2 = i << 2;
        int guess = i2;
        while (true) {
            int next = (guess + (i2 / guess)) / 2;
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
     * The array must be sorted ascending; a negative off searches the whole array, otherwise off
     * is the highest index searched, and -1 means not found.
     */
    public static int binarySearch(int[] arr, int val, int len, int off) {
        int i3 = 0;
        int i4 = off < 0 ? arr.length - 1 : off;
        while (i3 <= i4) {
            int i5 = (i3 + i4) >> 1;
            int i6 = arr[i5];
            if (val < i6) {
                i4 = i5 - 1;
            } else if (val > i6) {
                i3 = i5 + 1;
            } else {
                return i5;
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

    private static void deleteRecord(int i) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(i));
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
    public static byte[] loadRecord(int id, int key) {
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
        String recordStore = recordStoreName(id);
        boolean flag = false;
        try {
            try {
                // Opening without create fails for a new store; only then is the store created.
                store = RecordStore.openRecordStore(recordStore, false);
            } catch (Exception e2) {
                closeStore(null);
                store = RecordStore.openRecordStore(recordStore, true);
            }
            store.setRecord(1, data, 0, data.length);
            flag = true;
        } catch (InvalidRecordIDException noRecord) {
            try {
                store.addRecord(data, 0, data.length);
                flag = true;
            } catch (Exception e) {
            }
        } catch (Exception e4) {
        }
        closeStore(store);
        return flag;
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
    private static String formatArgs(String str, String[] strArr) {
        for (int i = 0; i < strArr.length; i++) {
            str = replaceAll(str, new StringBuffer().append("%").append(i).append("s").toString(), strArr[i]);
        }
        str = replaceAll(str, "%s", "s");
        return str;
    }

    /**
     * Loops until no match remains, so a replacement containing the pattern, or an empty pattern,
     * never ends.
     */
    private static String replaceAll(String str, String str2, String str3) {
        if (str3 == null) {
            str3 = "";
        }
        while (true) {
            int indexOf = str.indexOf(str2);
            if (indexOf == -1) {
                return str;
            }
            str = new StringBuffer().append(str.substring(0, indexOf)).append(str3).append(str.substring(indexOf + str2.length())).toString();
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
    private static boolean parseBoolean(String str) {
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
    private static void resetTimer(int i, int duration) {
        timerPeriod[i] = 0;
        timerRemaining[i] = duration;
        boolStates[i] = true;
    }

    /**
     * Returns true on the tick the timer expires; a periodic timer adds its period to the
     * overshoot, so remaining 30, elapsed 50 and period 100 leave 80.
     */
    private static boolean tickTimer(int i, int elapsed) {
        boolean flag = false;
        if (boolStates[i]) {
            timerRemaining[i] -= elapsed;
            if (timerRemaining[i] <= 0) {
                if (timerPeriod[i] > 0) {
                    timerRemaining[i] += timerPeriod[i];
                } else {
                    boolStates[i] = false;
                }
                flag = true;
            }
        }
        return flag;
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
     * Mode 1 clears only the clip rectangle; mode 0 clears both the clip and the view rectangles.
     */
    public static void setDisplayMode(int i) {
        displayMode = i;
        if (i == 1) {
            setClipRect(0, 0, 0, 0);
        } else if (displayMode == 0) {
            setClipRect(0, 0, 0, 0);
            setViewRect(0, 0, 0, 0);
        }
    }

    public static void setClipRect(int i, int i2, int i3, int i4) {
        clipX = i;
        clipY = i2;
        clipW = i3;
        clipH = i4;
    }

    public static void setViewRect(int i, int i2, int i3, int i4) {
        leftRectX = i;
        leftRectY = i2;
        leftRectW = i3;
        leftRectH = i4;
    }

    public static void handleKey(int keyCode,boolean isPressed) {
        // Input is ignored while a score is ready but not yet saved, unless the pause prompt is
        // showing.
        if (!GameScreen.resultSaved && GameScreen.scoreReady && !debugMode) {
            return;
        }
        if (debugMode) {
            // While paused, only key code 48 (KEY_NUM0) or 109 resumes; all other keys are
            // dropped.
            if (keyCode == 48 || keyCode == 109) {
                debugMode = false;
                resumeGame();
            }
            return;
        }
        int keyMask = keyCodeToMask(keyCode);
        if (isPressed) {
            int key = keyCode;
            int softKey = 1;
            int otherSoftKey = -1;
            if (softKeysSwapped) {
                softKey = -1;
                otherSoftKey = 1;
            }
            boolean handled = true;
            // Soft keys are matched with either sign, because devices report them as negative or
            // positive codes.
            if (key == leftKeyCode || key == -leftKeyCode || key == rightKeyCode || key == -rightKeyCode) {
                if (key != leftKeyCode && key != -leftKeyCode) {
                    softKey = otherSoftKey;
                }
                Command command = defaultCommand;
                char[] chars = defaultCommandChars;
                if (softKey == -1) {
                    command = backCommand;
                    chars = backCommandChars;
                }
                // A command whose label is dotChars is disabled and its soft key does nothing.
                if (chars != dotChars) {
                    onCommand(command);
                }
            } else if (key == Integer.MIN_VALUE) {
                adjustVolume(true);
            } else if (key == Integer.MIN_VALUE) {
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
        if (clearKeysOnRelease) {
            heldKeys = 0;
        }
    }
}
