import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu list, title bar, status line, ranking list and text box drawing, plus a few small helpers.
public final class Game {

    private Image image;

    private static boolean active = true;

    public static int screenHeight;

    public static int screenWidth;

    public static int displayMode;

    private static String currentText = null;

    private static long startTime;

    private static long lastTime;

    private static String titleText;

    private static String messageText;

    private static String footerText;

    private static String hintText;

    private static int dirtyFlags;

    private static Command backCommand;

    public static Game arrowUp; // Up-arrow icon image for scrollable lists

    public static Game arrowDown; // Down-arrow icon image for scrollable lists

    private static String[] menuItems; // Menu item labels

    private static String caption;

    private static Font2 dragLimit;

    private static int listX;

    private static int listY;

    private static int listWidth;

    private static int listHeight;

    private static int dragSpeedMode; // Number of visible items in the current layout

    private static int firstItem; // Index of the first item shown, drives list scrolling

    private static int dragSpeedLimit;

    private static int selectedIndex; // Index of currently selected menu item

    private static boolean dragMoved; // Set when the list drag moved, suppresses tap-selection

    private static int animStep;

    private static byte[] checkStates;

    private static int pressState; // 0=none, 1=upper arrow pressed, 2=lower arrow pressed

    private static int listMode; // Menu list layout mode

    private static int titleBarHeight;

    private static int animFrame2; // Horizontal animation frame of the newly selected item

    private static boolean animating; // Whether a newly selected item is animating in

    private static int barPos;

    private static int barMax;

    private static int barSpeed;

    private static int barAccel;

    private static int barFrameBase;

    private static int barRise;

    private static int barFall;

    private static int barMode;

    private static Game checkIcon2; // Check / radio icon image

    private static Game iconSecond;

    public static Game panelIcon;

    private static Animation animation;

    private static Game headerIcon;

    private static Game loadingIcon;

    private static int accentColor;

    private static int titleFillColor;

    private static int titleTopColor;

    private static int titleBottomColor;

    private static int highlightFillColor;

    private static int highlightTopColor;

    private static int highlightBottomColor;

    private static int highlightSideColor;

    private static int dividerFillColor;

    private static int borderColor;

    private static int previousIndex;

    private static int blinkTimer;

    private static int[][] waveOutline;

    private static int[][] waveOutlineReversed;

    private static int waveOffsetX;

    private static int waveOffsetY;

    private static int phaseX;

    private static int phaseY;

    private static int centerY;

    private static int shadowOffsetY;

    private static int bendOffset;

    private static int lineX1;

    private static int lineY1;

    private static int lineX2;

    private static int lineY2;

    private static int bendStart;

    private static int bendLength;

    private static int colorR;

    private static int colorG;

    private static int colorB;

    private static int waveColor;

    private static int shadowColor;

    private static int pulse;

    private static int pulseDirection;

    private static boolean statusVisible;

    private static String statusText;

    private static Font2 statusFont;

    public static int progress;

    private static int statusY;

    public static boolean statusClear;

    private static int dotCount;

    private static int dotTick;

    private static char[] dotChars;

    public static int tipStart;

    private static boolean rankingVisible;

    private static String[] listItems;

    private static int[] listValues;

    private static Font2 rankFont;

    private static int rankNameX;

    private static int rankValueX;

    private static int rankHeight;

    private static int rankVisibleCount;

    private static int listScroll;

    private static int listCount;

    public static boolean textBoxVisible;

    private static String textBoxText;

    private static Font2 textBoxFont;

    private static int textBoxX;

    private static int textBoxY;

    private static int textBoxWidth;

    private static int textBoxHeight;

    private static int visibleLines;

    private static int firstLine;

    private static int lineCount;

    private static char[][] textLayout;

    public static int textBoxStyle;

    private static int scrollHint;

    public static int loadState;

    public static Font2 smallFont;

    public static Font2 largeFont;

    public static int touchX;

    public static int touchY;

    public static boolean touchPressed;

    private static void drawMenuItems(Graphics graphics) {
        if (animating && ++animFrame2 >= 5) {
            animFrame2 = 5;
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
            shadowColor = (waveColor = (colorR << 24) + (colorG << 16) + (colorB << 8)) + 657930;
            graphics.setColor(waveColor);
            lineX1 = waveOutline[0][0] + waveOffsetX + bendOffset;
            lineY1 = waveOutline[1][1] + waveOffsetY + centerY;
            lineX2 = waveOutline[1][0] + waveOffsetX + bendOffset;
            lineY2 = waveOutline[1][1] + waveOffsetY + centerY;
            for (int i = 2; i < waveOutline.length - 1; i++) {
                graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                lineX1 = lineX2;
                lineY1 = lineY2;
                waveOffsetX = 20 * MathUtil.sin(i + phaseX) >> 10;
                waveOffsetY = 20 * MathUtil.sin(i + phaseY) >> 10;
                if (i > bendStart && i <= bendStart + bendLength) {
                    bendOffset--;
                } else if (i > bendStart + bendLength && i <= bendStart + (bendLength << 2)) {
                    bendOffset++;
                } else {
                    bendOffset = 0;
                }
                lineX2 = waveOutline[i][0] + waveOffsetX + bendOffset;
                lineY2 = waveOutline[i][1] + waveOffsetY + centerY;
            }
            graphics.setColor(shadowColor);
            for (int i = 0; i < waveOutlineReversed.length - 1; i++) {
                waveOffsetX = 5 * MathUtil.sin(i + phaseX) >> 10;
                waveOffsetY = 10 * MathUtil.sin(i + phaseY) >> 10;
                graphics.drawLine(waveOutlineReversed[i][0] + waveOffsetX, waveOutlineReversed[i][1] + waveOffsetY + shadowOffsetY,
                        waveOutlineReversed[i + 1][0] + waveOffsetX, waveOutlineReversed[i + 1][1] + waveOffsetY + shadowOffsetY);
            }
        }
        int top = listY;
        int x2 = listX;
        int a3 = dragLimit.getHeight();
        int a6 = top + (listHeight - (caption != null ? a3 : 0) - 44 - (dragSpeedMode - 1) * (a3 + 10) >> 1);
        int pxOff = 0;
        int pyOff = 0;

        if (pressState == 1) {
            pxOff = -2;
            pyOff = 0;
        } else if (pressState == 2) {
            pxOff = 0;
            pyOff = 2;
        }

        if (dragSpeedMode > 1) {
            arrowUp.drawTransformed(graphics, x2, a6 + pxOff, 20, 0);
            addFlagIfInside(touchX, touchY, x2, a6 + pxOff, arrowUp.getWidth2(), arrowUp.getHeight2(), touchPressed, 262400);
        }

        a6 += 22;
        if (touchPressed && animStep == 0) {
            if (!dragMoved) {
                int rowY = a6;
                for (int row = firstItem; row < firstItem + dragSpeedMode; row++) {
                    if (containsPoint(touchX, touchY, listX, rowY, listWidth, a3 + 10)) {
                        previousIndex = selectedIndex;
                        int item = (row + menuItems.length) % menuItems.length;
                        if (checkStates == null) {
                            selectedIndex = item;
                            if (listMode == 3) {
                                animation.setFrame(selectedIndex + 1, true);
                            }
                            if (previousIndex == selectedIndex) {
                                dirtyFlags |= 0x400010;
                            }
                            break;
                        }
                        if (checkStates[item] != 0) {
                            selectedIndex = item;
                            if (listMode == 3) {
                                animation.setFrame(selectedIndex + 1, true);
                            }
                            if (previousIndex == selectedIndex) {
                                dirtyFlags |= 0x400010;
                            }
                        }
                        break;
                    }
                    rowY += a3;
                    if (row != firstItem + dragSpeedMode - 1) {
                        rowY += 10;
                    }
                }
            } else {
                dragMoved = false;
            }
        }

        int totalH = dragSpeedMode * (a3 + 10) - 10;
        graphics.setClip(0, a6 - 1, screenWidth, totalH + 2);
        int ty = a6 + totalH;
        ty += 12;
        int sy = a6 - animStep;
        int lastItem = firstItem + dragSpeedMode;
        for (int itemIndex = firstItem; itemIndex < lastItem; itemIndex++) {
            int i1;
            if ((i1 = (itemIndex + menuItems.length) % menuItems.length) == selectedIndex && animStep == 0) {
                graphics.setColor(highlightFillColor);
                graphics.fillRect(listX, sy, listWidth + 1 + 30, a3);
                graphics.setColor(highlightTopColor);
                graphics.drawLine(listX, sy - 1, listX + listWidth + 30, sy - 1); // top border
                graphics.setColor(highlightBottomColor);
                graphics.drawLine(listX, sy + a3, listX + listWidth + 30, sy + a3);
                graphics.setColor(highlightSideColor);
                graphics.drawLine(listX - 1, sy, listX - 1, sy + a3 - 1); // left border
                graphics.setColor(highlightSideColor);
                graphics.drawLine(listX + 1 + listWidth + 30, sy, listX + 1 + listWidth + 30, sy + a3 - 1);
                if (listMode == 1) {
                    String mi = menuItems[i1];
                    int cevi5 = 2;
                    if (mi.equals(getString(570360239))) {
                        cevi5 = 0;
                    } else if (mi.equals(getString(570360077))) {
                        cevi5 = 1;
                    } else if (mi.equals(getString(570360095))) {
                        cevi5 = 2;
                    } else if (mi.equals(getString(570360192))) {
                        cevi5 = 3;
                    } else if (mi.equals(getString(570360083))) {
                        cevi5 = 4;
                    } else if (mi.equals(getString(570360275))) {
                        cevi5 = 5;
                    } else if (mi.equals(getString(570360152))) {
                        cevi5 = 6;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    headerIcon.drawRegion(graphics, cevi5 * (headerIcon.getWidth2() / 7), headerIcon.getWidth2() / 7,
                            headerIcon.getHeight2(), screenWidth * 19 / 20, sy + (a3 >> 1), 10);
                }
                dragLimit.drawString(graphics, menuItems[i1], x2 + animFrame2, sy, 20);
                if (checkStates != null && (checkStates[i1] == 0 || checkStates[i1] == 1)) {
                    checkIcon2.drawRegion(graphics, checkStates[i1] * (checkIcon2.getWidth2() >> 1), checkIcon2.getWidth2() >> 1,
                            checkIcon2.getHeight2(), 7, sy + dragLimit.getHeight() / 2, 6);
                }
            } else {
                // items starting with \u0003 blink
                if (menuItems[i1].charAt(0) != '\u0003' || (blinkTimer %= 500) > 250) {
                    dragLimit.drawString(graphics, menuItems[i1], x2, sy, 20);
                }
                if (checkStates != null && (checkStates[i1] == 0 || checkStates[i1] == 1)) {
                    checkIcon2.drawRegion(graphics, checkStates[i1] * (checkIcon2.getWidth2() >> 1), checkIcon2.getWidth2() >> 1,
                            checkIcon2.getHeight2(), 7, sy + dragLimit.getHeight() / 2 + 1, 6);
                }
            }
            sy += a3;
            if (itemIndex != lastItem - 1) {
                sy += 10;
            }
        }

        graphics.setClip(listX, listY, listWidth, listHeight);
        if (dragSpeedMode > 1) {
            arrowDown.drawTransformed(graphics, x2, ty + 3 + pyOff, 20, 0);
            addFlagIfInside(touchX, touchY, x2, ty + 3 + pyOff, arrowUp.getWidth2(), arrowUp.getHeight2(), touchPressed, 4224);
        }
        pressState = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawTitleBar(Graphics graphics, String title) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(titleFillColor);
        graphics.fillRect(0, 3, screenWidth, titleBarHeight);
        graphics.setColor(titleTopColor);
        graphics.drawLine(0, 3, screenWidth, 3);
        graphics.setColor(titleBottomColor);
        graphics.drawLine(0, 3 + titleBarHeight, screenWidth, 3 + titleBarHeight);
        smallFont.drawString(graphics, title, screenWidth >> 1, 4 + titleBarHeight / 2, 3);

        // score string with its icon, centred at the bottom
        String score = new StringBuffer().append("").append(GameScreen.totalScore).toString();
        int score_width = dragLimit.stringWidth(score) + iconSecond.getWidth2();
        int titleX = screenWidth - score_width >> 1;
        iconSecond.drawTransformed(graphics, titleX, screenHeight - largeFont.getHeight() / 2 - 3, 6, 0);
        largeFont.drawString(graphics, score, titleX + iconSecond.getWidth2(), screenHeight - largeFont.getHeight() - 3);
    }

    private static void selectIndex(int index, boolean stickyBottom) {
        animating = true;
        animFrame2 = 0;
        barFrameBase = selectedIndex;
        if (listMode == 5 && selectedIndex != index) {
            if (pressState == 1) {
                barMode = barRise;
                barPos = 0;
            } else if (pressState == 2) {
                barMode = barFall;
                barPos = barMax;
            }
            barAccel = (screenWidth - 50) / 50;
            barSpeed = barAccel * 10 + 5 + (screenWidth - 50 * barAccel - 50) / 10;
        }
        boolean shouldScroll = false;
        if (Math.abs(selectedIndex - index) > 1) {
            shouldScroll = true;
        } else if (dragSpeedMode != dragSpeedLimit) {
            shouldScroll = true;

            // no scrolling when the target item is already among the visible rows
            int i = (index + menuItems.length) % menuItems.length;
            for (int calc_rows = firstItem; calc_rows < firstItem + dragSpeedMode; calc_rows++) {
                if ((calc_rows + menuItems.length) % menuItems.length == i) {
                    shouldScroll = false;
                    break;
                }
            }
        }
        int animDiff = selectedIndex - index;
        int index_F = (index + menuItems.length) % menuItems.length;
        if (shouldScroll) {
            if (stickyBottom) {
                firstItem -= animDiff;
                if (firstItem < 0) {
                    firstItem = 0;
                }
                if (firstItem > menuItems.length - dragSpeedMode) {
                    firstItem = menuItems.length - dragSpeedMode;
                }
            } else if (index_F >= dragSpeedMode) {
                if (index_F > selectedIndex) {
                    firstItem = index_F - dragSpeedMode + 1;
                } else {
                    firstItem = index_F;
                }
            } else if (index_F == 0) {
                firstItem = 0;
            } else {
                firstItem = Math.max(--firstItem, 0);
            }
        }
        selectedIndex = index_F;

        if (listMode == 3) {
            animation.setFrame(selectedIndex + 1, true);
        }
    }

    private static void buildHitMap() {
        MathUtil.init();
        int width2 = loadingIcon.getWidth2();
        int height2 = loadingIcon.getHeight2();
        int[] data = new int[width2 * height2];
        waveOutline = new int[width2][2];
        waveOutlineReversed = new int[width2][2];
        loadingIcon.image.getRGB(data, 0, width2, 0, 0, width2, height2);
        // per column, the first non-white pixel from the top
        for (int x = 0; x < width2; ++x) {
            int y = 0;
            while (y < height2) {
                waveOutline[x][0] = 0;
                waveOutline[x][1] = 0;
                waveOutlineReversed[width2 - 1 - x][0] = 0;
                waveOutlineReversed[width2 - 1 - x][1] = 0;
                if (data[y * width2 + x] != -1) {
                    waveOutline[x][0] = x;
                    waveOutline[x][1] = y;
                    waveOutlineReversed[width2 - 1 - x][0] = x;
                    waveOutlineReversed[width2 - 1 - x][1] = y;
                    break;
                }
                ++y;
            }
        }
        bendStart = screenWidth >> 1;
        bendLength = screenWidth / 6;
        shadowOffsetY = (centerY = screenHeight >> 1) + 20;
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

    public static void showStatus(String text, Font2 font, int y, boolean clear) {
        resetFlags();
        statusVisible = true;
        statusText = text;
        statusFont = font;
        statusY = y;
        statusClear = clear;
        dotTick = 0;
        dotCount = 0;
    }

    private static void paintStatus(Graphics graphics) {
        if (!statusVisible) {
            return;
        }
        if (statusClear) {
            clearScreen(graphics);
        }
        int textWidth = statusFont.stringWidth(statusText);
        int dotWidth = statusFont.charsWidth(dotChars);
        int textX = screenWidth - statusFont.stringWidth(statusText) >> 1;
        statusFont.drawString(graphics, statusText, textX, statusY, 20);
        int dotX = textX + (textWidth + 1);
        for (int i = 0; i < dotCount; i++) {
            statusFont.drawChars(graphics, dotChars, dotX, statusY);
            dotX += dotWidth + 2;
        }
        if (loadState == 100) {
            graphics.setColor(accentColor);
            graphics.fillRect(0, statusY + statusFont.getHeight() + (statusFont.getHeight() >> 1), screenWidth * progress / 100, 2);
            if (tipStart == -1) {
                tipStart = MathUtil.random(Showcase.nameIds.length);
            }
            int rowY = statusY + (statusFont.getHeight() << 1);
            int iconWidth = GameScreen.iconStrip.getWidth2() / 7;
            int maxWidth = 0;
            for (int i = 0; i < Showcase.nameIds.length; i++) {
                int nameWidth;
                if ((nameWidth = statusFont.stringWidth(getString(Showcase.nameIds[i]))) > maxWidth) {
                    maxWidth = nameWidth;
                }
            }
            int step = maxWidth + iconWidth + iconWidth + (iconWidth >> 1);
            // entries scroll to the left as the progress grows
            for (int n = tipStart; n < tipStart + 6; n++) {
                int entry = n % Showcase.nameIds.length;
                int entryX = (n - tipStart) * step - progress;
                GameScreen.iconStrip.drawRegion(graphics, entry * iconWidth, iconWidth, GameScreen.iconStrip.getHeight2(), entryX, rowY, 17);
                statusFont.drawString(graphics, getString(Showcase.nameIds[entry]), entryX + iconWidth + (iconWidth >> 1), rowY);
            }
            largeFont.drawString(graphics, getString(570360170), largeFont.getHeight(), screenHeight - 3 * largeFont.getHeight());
            largeFont.drawString(graphics, new StringBuffer().append(getString(570360225)).append("  ").append(GameScreen.loadPercent).append("%").toString(),
                    largeFont.getHeight(), screenHeight - 2 * largeFont.getHeight());
        }
    }

    private static void paintRanking(Graphics graphics) {
        if (!rankingVisible) {
            return;
        }
        int rowY = 0;
        int arrowX = rankValueX >> 1;
        int rowHeight = rankFont.getHeight();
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
            rankFont.drawString(graphics, listItems[row], rankNameX, rowY, 20);
            rankFont.drawString(graphics, new StringBuffer().append(listValues[row]).append("").toString(), rankValueX, rowY, 24);
            rowY += rowHeight;
            if (row != listScroll + rankVisibleCount - 1) {
                rowY += 5;
            }
        }
        if (rankVisibleCount < listCount && listScroll + rankVisibleCount != listCount) {
            arrowDown.drawTransformed(graphics, arrowX, rowY, 17, 0);
        }
    }

    private static void showTextBox(String text, Font2 font, int style) {
        textBoxStyle = style;
        showTextBox(text, font, screenWidth, screenHeight);
    }

    public static void showTextBox(String text, Font2 font, int width, int height) {
        resetFlags();
        textBoxVisible = true;
        textBoxText = null;
        textBoxFont = font;
        if (textBoxStyle != 2 && textBoxStyle != 1) {
            if (textBoxStyle == 3) {
                textBoxX = 8;
                textBoxY = screenHeight >> 2;
                textBoxWidth = screenWidth - (textBoxX << 1) - panelIcon.getHeight2();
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
            textBoxY = textBoxFont.getHeight() + headerIcon.getHeight2();
            textBoxWidth = screenWidth - (textBoxX << 1);
            textBoxHeight = screenHeight - (textBoxY << 1);
        }
        lineCount = (textLayout = textBoxFont.wrapText(text, textBoxWidth))[1].length;
        if (textBoxStyle == 3) {
            if ((textBoxHeight = lineCount * textBoxFont.getHeight() + 19 + 19) < panelIcon.getHeight2() + 3) {
                textBoxHeight = panelIcon.getHeight2() + 3;
            }
        } else if (textBoxStyle == 6) {
            textBoxHeight = lineCount * textBoxFont.getHeight() + 19 + 19;
        }
        int innerHeight = textBoxHeight;
        innerHeight -= 38;
        visibleLines = Math.min(innerHeight / textBoxFont.getHeight(), lineCount);
        firstLine = 0;
    }

    private static void paintTextBox(Graphics graphics) {
        if (!textBoxVisible) {
            return;
        }
        int tboy = textBoxY;
        int tbx = textBoxX;
        int nvi = textBoxFont.getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textBoxStyle != 2 && textBoxStyle != 1) {
            if (textBoxStyle == 3) {
                if (GameScreen.raceTime >= 8000) {
                    return;
                }
                MathUtil.fillRegion(graphics, Integer.MIN_VALUE, 0, textBoxY, screenWidth - panelIcon.getWidth2() / 7, textBoxHeight);
                GameScreen.drawBoostMeter(graphics);
            } else if (textBoxStyle == 6) {
                MathUtil.fillRegion(graphics, Integer.MIN_VALUE, 0, textBoxY, screenWidth, textBoxHeight);
            } else {
                graphics.setColor(accentColor);
                graphics.fillRect(0, textBoxY, screenWidth, textBoxHeight);
                graphics.setColor(0);
                graphics.fillRect(2, textBoxY + 2, screenWidth - 4, textBoxHeight - 4);
            }
        } else {
            paintFadeBackground(graphics);
            graphics.setColor(accentColor);
            int w = headerIcon.getHeight2();
            drawDivider(graphics, textBoxY - (w >> 1) - arrowUp.getHeight2() - 1,
                    textBoxY - arrowUp.getHeight2() + textBoxHeight + 5 + 1, true);
            int headertext = 0; // for selecting the header text
            if (textBoxStyle == 2) {
                headertext = 5;
            } else if (textBoxStyle == 1) {
                headertext = 4;
            }
            headerIcon.drawRegion(graphics, headertext * (headerIcon.getWidth2() / 7), headerIcon.getWidth2() / 7, headerIcon.getHeight2(),
                    screenWidth >> 1, textBoxY, 33);
        }
        int upy = 0;
        int dny = 0;
        if (scrollHint == 1) {
            upy = 2;
            dny = 0;
        } else if (scrollHint == 2) {
            upy = 0;
            dny = 2;
        }
        if (firstLine != 0) {
            arrowUp.drawTransformed(graphics, tbx, tboy + upy, 20, 0);
            addFlagIfInside(touchX, touchY, tbx, tboy + upy, arrowUp.getWidth2(), arrowUp.getHeight2(), touchPressed, 262400);
        }

        tboy += 19;
        char[] aC5 = textLayout[0];
        char[] lineStarts = textLayout[1];
        char[] lineEnds = textLayout[2];
        for (int line = firstLine; line < firstLine + visibleLines; line++) {
            textBoxFont.drawText(graphics, aC5, lineStarts[line], lineEnds[line], tbx, tboy,
                    textBoxX, textBoxY, textBoxWidth, textBoxHeight, 20);
            tboy += nvi;
        }
        if (visibleLines < lineCount && firstLine + visibleLines != lineCount) {
            arrowDown.drawTransformed(graphics, tbx, tboy + dny, 20, 0);
            addFlagIfInside(touchX, touchY, tbx, tboy + dny, arrowUp.getWidth2(), arrowUp.getHeight2(), touchPressed, 4224);
        }
        scrollHint = 0;
    }

    public static int mixBits(int x, int y) {
        return y ^ ((x & 4) | (x << (y >> 2) & 2) | x >> (y >> 2) & 1);
    }
}
