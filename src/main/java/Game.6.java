import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the overlay's menu and message screens as static state; instances hold one Image and are
 * drawn as the icons used here.
 */
public final class Game {

    private Image image;
    public static final boolean[] featureFlags = new boolean[3];
    private static boolean active = true;
    public static int screenHeight;
    public static int screenWidth;
    private static String currentText = null;
    private static long lastTime;
    public static boolean enabled = true;
    private static String touchHint = "Touch the screen";
    private static String demoText;
    private static String hintLabel;
    public static int gameLimit;
    private static int dirtyFlags;
    public static Game arrowUp;
    public static Game arrowDown;
    private static boolean overlayVisible;
    private static String[] menuItems;
    private static String caption;
    private static Font2 dragLimit;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int dragSpeedMode;
    private static int firstItem;
    private static int dragSpeedLimit;
    private static int selectedIndex;
    private static boolean dragMoved;
    private static int animStep;
    private static int listMode;
    private static int leftPad;
    private static int headerHeight;
    private static int available;
    private static int panelHeight;
    private static int barPos;
    private static int barMax;
    private static int barSpeed;
    private static int barAccel;
    private static int barFrameBase;
    private static int barRise;
    private static int barFall;
    private static int barDirection;
    public static int selectedLevel;
    public static int medalIndex;
    private static byte[][] completionFlags;
    private static int[][][] levelStats;
    private static Game bowIcon;
    private static Game iconFourth;
    public static Game arrowIcon;
    public static Game checkIcon;
    private static Game cursorIcon;
    private static Game vehicleIcons;
    private static Game medalIcons;
    private static Animation animation;
    private static Game iconThird;
    private static Game backIcon;
    private static Game background;
    private static Game frameIcon;
    private static int animFrame;
    private static int highlightColor;
    private static int barBgColor;
    private static int barFillColor;
    private static int barLineColor;
    public static char[][] introText;
    private static char[][] helpText;
    public static char[][] endingText;
    private static char[][][] dialogText;
    public static int textMargin;
    private static int centerX;
    private static int pauseTimerS;
    private static int pauseTimerT;
    private static int pauseTimerU;
    private static int pauseTimerV;
    private static int slideStepX;
    private static int slideStepY;
    private static int elapsed;
    private static int levelIndex;
    private static int maxStage;
    private static int animPhase;
    private static int fadeLevel;
    private static int[] fadeBuffer;
    public static Font2 smallFont;
    public static Font2 largeFont;
    private static boolean helpVisible;
    public static boolean cinematicActive;
    private static int loadLimit;
    private static int loadCount;
    public static int touchX;
    public static int touchY;
    public static boolean fadeEnabled;

    /**
     * Painting also moves the screen state on: slide timers, animFrame, the vehicle slide and the
     * fade all change here, so every call counts as one animation frame. Nothing is drawn, and
     * nothing advances, while overlayVisible is false.
     */
    private static void paintScreen(Graphics graphics) {
        if (!overlayVisible) {
            return;
        }

        // scrolling list between two arrows
        if (listMode == 8) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            int y = listY;
            int x = listWidth >> 1;
            int itemHeight = dragLimit.getHeight();

            clearScreen(graphics);

            if (caption != null) {
                dragLimit.drawString(graphics, caption, x, y, 17);
                y += itemHeight;
            }

            // When every item fits, the arrows and rows move down by half the unused height, so
            // the list sits centred in listHeight.
            if (dragSpeedMode == dragSpeedLimit) {
                y += (listHeight - (caption != null ? itemHeight : 0) - 38 - (dragSpeedMode - 1) * (itemHeight + 5)) >> 1;
            }
            arrowUp.drawTransformed(graphics, x, y, 17, 0);
            // The arrow is drawn centred on x, so its touch box starts half its width to the left.
            addFlagIfInside(touchX, touchY, x - arrowUp.getWidth2() / 2, y, arrowUp.getWidth2(), arrowUp.getHeight2(), fadeEnabled, 262400);
            y += 19;

            // select the touched row
            if (fadeEnabled && animStep == 0) {
                // A touch that ended a drag is swallowed once: the flag is cleared and no row is
                // selected on that frame.
                if (!dragMoved) {
                    int rowY = y;
                    for (int item = firstItem; item < firstItem + dragSpeedMode; item++) {
                        // The last row gets no 5-pixel gap, so its hit box ends at the bottom of
                        // the row area.
                        int gap = item == firstItem + dragSpeedMode - 1 ? 0 : 5;
                        if (containsPoint(touchX, touchY, listX, rowY, listWidth, itemHeight + gap)) {
                            // Row numbers may run past either end of the list. Adding the length
                            // before the modulo wraps them: with 5 items, row -1 maps to 4 and row
                            // 6 to 1. This needs item >= -menuItems.length.
                            selectedIndex = (item + menuItems.length) % menuItems.length;
                            dirtyFlags |= 0x400010;
                            break;
                        }
                        rowY += itemHeight;
                        if (item != firstItem + dragSpeedMode - 1) {
                            rowY += 5;
                        }
                    }
                } else {
                    dragMoved = false;
                }
            }

            // Rows of itemHeight have 5-pixel gaps between them and none after the last. Four rows
            // of height 15 give 4 * 20 - 5 = 75.
            int areaHeight = dragSpeedMode * (itemHeight + 5) - 5;

            // Clipping to the row area hides the extra rows drawn above and below while scrolling.
            graphics.setClip(listX, y, listWidth, areaHeight);
            int bottomY = y + areaHeight;
            y -= animStep;
            boolean fitsAll = dragSpeedMode == dragSpeedLimit;
            // while scrolling, one extra row is drawn above and below
            int fromItem = firstItem - (fitsAll ? 0 : 1);
            int toItem = firstItem + dragSpeedMode + (fitsAll ? 0 : 1);
            // Start one row plus one gap higher, so the extra row sits just above the clip.
            y -= fitsAll ? 0 : itemHeight + 5;
            for (int item = fromItem; item < toItem; item++) {
                int index;
                // The highlight is drawn only at rest, so it does not slide with the rows.
                if ((index = (item + menuItems.length) % menuItems.length) == selectedIndex && animStep == 0) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(listX, y, listWidth, itemHeight);
                }
                dragLimit.drawString(graphics, menuItems[index], x, y, 17);
                y += itemHeight;
                if (item != toItem - 1) {
                    y += 5;
                }
            }

            // Widen the clip back to the list box before drawing the down arrow, which sits at
            // bottomY, below the row clip.
            graphics.setClip(listX, listY, listWidth, listHeight);
            arrowDown.drawTransformed(graphics, x, bottomY, 17, 0);
            addFlagIfInside(touchX, touchY, x - arrowUp.getWidth2() / 2, bottomY, arrowUp.getWidth2(), arrowUp.getHeight2(), fadeEnabled, 4224);
        }
        else if (listMode == 7) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            char[][] lines = dragLimit.wrapText(caption, screenWidth - 24);

            int v1 = (screenHeight >> 1) - dragLimit.getHeight();
            // wrapText returns the text, the start of each line and the end of each line;
            // caption2.length is the line count.
            char[] caption1 = lines[0];
            char[] caption2 = lines[1];
            char[] caption3 = lines[2];
            // The divider starts one line above the first text line and spans the line count plus
            // two lines.
            drawDivider(graphics, v1 - dragLimit.getHeight(), v1 - dragLimit.getHeight() + (caption2.length + 2) * dragLimit.getHeight(), true);
            for (int line = 0; line < caption2.length; line++) {
                dragLimit.drawChars(graphics, caption1, caption2[line], caption3[line], screenWidth >> 1, v1, 0, 0, screenWidth, screenHeight, 17);
                v1 += dragLimit.getHeight() + 10;
            }

            setSoftLabels(17);
        }
        else if (listMode == 2) {
            paintFadeBackground(graphics);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawDivider(graphics, listY, listY + listHeight - 1, false);
            graphics.setColor(0);
            graphics.fillRect(0, listY + 3, screenWidth, listHeight - 6);
            iconThird.drawRegion(graphics, 3 * (iconThird.getWidth2() / 7), iconThird.getWidth2() / 7, iconThird.getHeight2(), screenWidth >> 1, listY, 3);

            drawMenuItems(graphics);
        }
        else if (listMode == 6) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDivider(graphics, listY, listY + listHeight - 1, false);
            graphics.setColor(0);
            graphics.fillRect(0, listY, screenWidth, listHeight);
            backIcon.drawTransformed(graphics, screenWidth >> 1, listY, 3, 0);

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
                int frameHeight = frameIcon.getHeight2();
                int cWidth = ends.length * (largeFont.getHeight() + 10) + frameHeight;
                // Shift binds looser than minus, so this is (screenHeight - cWidth) / 2. For
                // example, 320 - 200 gives a top of 60.
                int v5 = screenHeight - cWidth >> 1;
                // The box opens from the middle: its edges sit pauseTimerT inside the final box
                // and move out as the timer counts down.
                drawDivider(graphics, v5 + pauseTimerT, v5 - pauseTimerT + cWidth + 6, true);
                // The text and frame appear only once both the horizontal and vertical slides have
                // reached 0.
                if (centerX <= 0 && pauseTimerT <= 0) {
                    int u2 = v5 + (frameHeight >> 1);
                    for (int line = 0; line < starts.length; line++) {
                        // This parses as (3 + textMargin) << 1, so textMargin 4 gives an x of 14.
                        largeFont.drawChars(graphics, text, starts[line], ends[line], 3 + textMargin << 1, u2, 0, u2, screenWidth, largeFont.getHeight(), 20);
                        u2 += largeFont.getHeight() + 10;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int t1 = screenHeight - cWidth >> 1;
                    t1 -= 3;
                    iconFourth.drawRegion(graphics, iconFourth.getWidth2() >> 2, frameIcon.getWidth2() >> 1,
                            iconFourth.getHeight2(), screenWidth / 2, t1, 3);
                } else {
                    centerX -= slideStepX;
                    pauseTimerT -= slideStepY;
                    if (centerX < 0) {
                        centerX = 0;
                    }
                    // The frame that clamps the timer to 0 draws nothing more; the content shows
                    // on the next paint.
                    if (pauseTimerT < 0) {
                        pauseTimerT = 0;
                        return;
                    }
                }
                return;
            }
            // This branch runs only when none of the five GameScreen flags is set; otherwise the
            // nitro or unlock messages below are shown.
            if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked
                    && !GameScreen.hasNitro && !GameScreen.bonusUnlocked && !GameScreen.extraUnlocked) {
                if (helpVisible) {
                    char[] text = helpText[0];
                    char[] starts = helpText[1];
                    char[] ends = helpText[2];
                    int frameHeight = frameIcon.getHeight2();
                    int blockHeight = ends.length * (largeFont.getHeight() + 10) + frameHeight;
                    int top = screenHeight - blockHeight >> 1;
                    int linesPerPage = 0;
                    // text taller than the screen is split into pages
                    if (blockHeight > screenHeight - frameHeight) {
                        // loadLimit is the page count, and linesPerPage is one more than an even
                        // share. For example, 30 lines of 26 px plus a 20 px frame give 800. On a
                        // 320 px screen that is 800 / 300 + 1 = 3 pages of 30 / 3 + 1 = 11 lines,
                        // and the box shrinks to 11 * 26 + 20 = 306.
                        loadLimit = blockHeight / (screenHeight - frameHeight) + 1;
                        blockHeight = (linesPerPage = ends.length / loadLimit + 1) * (largeFont.getHeight() + 10) + frameHeight;
                        top = screenHeight - blockHeight >> 1;
                        // The slide step is re-derived from the paged height.
                        slideStepY = blockHeight / 5;
                    }
                    drawDivider(graphics, top + pauseTimerS, top - pauseTimerS + blockHeight + 6, true);
                    if (centerX <= 0 && pauseTimerS <= 0) {
                        int lineY = top + (frameHeight >> 1);
                        // loadLimit is static and is only set in the paging branch above, so when
                        // the text fits it keeps the value from an earlier paint.
                        if (loadLimit > 1) {
                            // loadCount picks the page, and the ends.length bound stops the last,
                            // shorter page. With 11 lines per page and 30 lines in all, page 2
                            // draws lines 22 to 29.
                            for (int line = loadCount * linesPerPage; line < (loadCount + 1) * linesPerPage && line < ends.length; line++) {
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
                        frameIcon.drawRegion(graphics, animFrame < 5 ? 0 : frameIcon.getWidth2() / 2,
                                frameIcon.getWidth2() / 2, frameIcon.getHeight2(), screenWidth / 2, frameY, 3);
                        animFrame++;
                    } else {
                        centerX -= slideStepX;
                        pauseTimerS -= slideStepY;
                        if (centerX < 0) {
                            centerX = 0;
                        }
                        if (pauseTimerS < 0) {
                            pauseTimerS = 0;
                            return;
                        }
                    }
                    return;
                }
                drawMenuItems(graphics);
                // The level name is appended only once elapsed reaches 2000 and while levelIndex
                // stays below 7.
                if (levelIndex < 7 && elapsed >= 2000) {
                    drawTitleBar(graphics, getString(570360191) + GameData.levelTable[levelIndex][2]);
                } else {
                    drawTitleBar(graphics, getString(570360149));
                }
                animation.paint(graphics);
                return;
            }
            clearScreen(graphics);
            // The nitro message shows when hasNitro is set without a level or item unlock.
            if (!GameScreen.levelUnlocked && !GameScreen.itemUnlocked && GameScreen.hasNitro) {
                char[] caption5 = introText[0];
                char[] helpLine2 = introText[1];
                char[] helpLine3 = introText[2];
                int iconHeight = arrowIcon.getHeight2();
                int blockHeight = helpLine3.length * (smallFont.getHeight() + 10) + iconHeight;
                int top = screenHeight - blockHeight >> 1;
                drawDivider(graphics, top + pauseTimerU, top - pauseTimerU + blockHeight + 6, true);
                if (centerX <= 0 && pauseTimerU <= 0) {
                    int lineY = top + (iconHeight >> 1);
                    for (int line = 0; line < helpLine2.length; line++) {
                        smallFont.drawChars(graphics, caption5, helpLine2[line], helpLine3[line], 3 + textMargin << 1, lineY, 0, lineY, screenWidth, smallFont.getHeight(), 20);
                        lineY += smallFont.getHeight() + 10;
                    }
                    // arrowIcon is a strip of seven frames and nitroTrack picks one. The y centres
                    // the icon and the text block together on screen.
                    arrowIcon.drawRegion(graphics, GameScreen.nitroTrack * (arrowIcon.getWidth2() / 7), arrowIcon.getWidth2() / 7,
                            arrowIcon.getHeight2(), screenWidth / 2 - arrowIcon.getWidth2() / 7 / 2, screenHeight - blockHeight - arrowIcon.getHeight2() >> 1, 20);
                } else {
                    centerX -= slideStepX;
                    pauseTimerU -= slideStepY;
                    if (centerX < 0) {
                        centerX = 0;
                    }
                    if (pauseTimerU < 0) {
                        pauseTimerU = 0;
                        return;
                    }
                }
                return;
            }
            int firstFrame = 0;
            int frameHeight = frameIcon.getHeight2();
            // The box is symmetric about the screen centre and inset by pauseTimerV while it
            // opens.
            drawDivider(graphics, screenHeight / 2 - smallFont.getHeight() - 10 - 3 - frameHeight / 2 + pauseTimerV,
                    screenHeight / 2 + smallFont.getHeight() + 10 + 3 + frameHeight / 2 - pauseTimerV, true);
            if (centerX <= 0 && pauseTimerV <= 0) {
                // Only the first set flag in this order is shown. Its two lines sit 5 px below and
                // 5 px above the screen's middle.
                if (GameScreen.levelUnlocked) {
                    GameScreen.messageFont.drawString(graphics, GameScreen.pauseText, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.messageFont.drawString(graphics, GameScreen.titleText
                            + GameScreen.menuLabels[GameScreen.newLevelIndex], screenWidth >> 1, (screenHeight >> 1) - 5, 33);
                } else if (GameScreen.itemUnlocked) {
                    GameScreen.messageFont.drawString(graphics, GameScreen.pauseText, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.messageFont.drawString(graphics, GameScreen.hintText, screenWidth >> 1, ((screenHeight >> 1) - 5), 33);
                } else if (GameScreen.bonusUnlocked) {
                    GameScreen.messageFont.drawString(graphics, GameScreen.pauseText, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.messageFont.drawString(graphics, GameScreen.finishText
                            + GameScreen.optionLabels[GameScreen.bonusIndex], screenWidth >> 1, (screenHeight >> 1) - 5, 33);
                } else if (GameScreen.extraUnlocked) {
                    GameScreen.messageFont.drawString(graphics, GameScreen.bannerText, screenWidth >> 1, (screenHeight >> 1) + 5, 17);
                    GameScreen.messageFont.drawString(graphics, GameScreen.optionLabels[GameScreen.extraIndex], screenWidth >> 1, (screenHeight >> 1) - 5, 33);
                }
                frameIcon.drawRegion(graphics, animFrame < 5 ? firstFrame : frameIcon.getWidth2() / 2,
                        frameIcon.getWidth2() / 2, frameIcon.getHeight2(), screenWidth / 2, screenHeight / 2 - GameScreen.statusFont.getHeight() - 10 - 3, 33);
                animFrame++;
            } else {
                centerX -= slideStepX;
                pauseTimerV -= slideStepY;
                if (centerX < 0) {
                    centerX = 0;
                }
                if (pauseTimerV < 0) {
                    pauseTimerV = 0;
                    return;
                }
            }
            return;
        }
        else if (listMode == 4) {
            paintFadeBackground(graphics);
            drawMenuItems(graphics);
            drawTitleBar(graphics, getString(570360383));
            int textY = leftPad + 3;
            char[] caption6 = dialogText[selectedIndex][0];
            char[] starts = dialogText[selectedIndex][1];
            char[] ends = dialogText[selectedIndex][2];
            for (int line = 0; line < starts.length; line++) {
                dragLimit.drawChars(graphics, caption6, starts[line], ends[line], 6, textY, 0, leftPad, screenWidth, headerHeight, 20);
                textY += dragLimit.getHeight() + 10;
            }
            // Entry 2 shows text lines and the level arrow instead of the three numeric stats.
            if(selectedIndex == 2) {
                // idsLarge holds three string ids per level, hence selectedLevel * 3 + row.
                for(int row = 0; row < 3; ++row) dragLimit.drawText(graphics,getString(GameData.idsLarge[(selectedLevel*3)+row]),12, (leftPad + headerHeight + available) + 3 + (row)*(dragLimit.getHeight() + 10));
                
                arrowIcon.drawRegion(graphics, selectedLevel*(arrowIcon.getWidth2()/7),arrowIcon.getWidth2()/7, arrowIcon.getHeight2(), screenWidth-6, (leftPad + headerHeight + available) + (panelHeight>>1), 10);
                if(completionFlags[selectedLevel][selectedIndex]==1) checkIcon.drawTransformed(graphics, screenWidth-6, (leftPad + headerHeight + available) + (panelHeight>>1), 10, 0);
            } else {
                for(int row = 0; row < 3; ++row) {
                    dragLimit.drawText(graphics,getString(GameData.statLabelIds[row]),12, (leftPad + headerHeight + available) + 3 + (row)*(dragLimit.getHeight() + 10));
                    dragLimit.drawText(graphics,""+levelStats[selectedLevel][selectedIndex][row],(screenWidth>>1)-12, (leftPad + headerHeight + available) + 3 + (row)*(dragLimit.getHeight() + 10));
                }
                
                // iconFourth is a four-frame strip picked by the completion flag, so the flag must
                // stay within 0 to 3.
                iconFourth.drawRegion(graphics, completionFlags[selectedLevel][selectedIndex]*(iconFourth.getWidth2()>>2),iconFourth.getWidth2()>>2, iconFourth.getHeight2(), screenWidth-6, (leftPad + headerHeight + available) + (panelHeight>>1), 10);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // bowIcon is a three-frame strip, with one frame per selectedIndex.
            bowIcon.drawRegion(graphics, selectedIndex*bowIcon.getWidth2()/3,bowIcon.getWidth2()/3, bowIcon.getHeight2(), screenWidth - 6, (leftPad + headerHeight) + (available >> 1), 10);
        }
        else if (listMode == 5) {
            paintFadeBackground(graphics);
            drawMenuItems(graphics);
            if (maxStage < 8 && elapsed >= 2000) {
                drawTitleBar(graphics, getString(570360297) + GameData.stageTable[maxStage][6]);
            } else {
                drawTitleBar(graphics, getString(570360413));
            }
            int y2 = leftPad + headerHeight + available + panelHeight;
            // With both phase bits set, the three rows are centred in the panel; otherwise they
            // start just below it.
            if (animPhase == 3) {
                y2 = leftPad + headerHeight + available + (panelHeight - dragLimit.getHeight() * 3 - 20 >> 1);
            }
            // The bars start to the right of the widest of the three labels.
            int labelWidth = dragLimit.stringWidth(getString(570360261));
            if (dragLimit.stringWidth(getString(570360127)) > labelWidth) {
                labelWidth = dragLimit.stringWidth(getString(570360127));
            }
            if (dragLimit.stringWidth(getString(570360423)) > labelWidth) {
                labelWidth = dragLimit.stringWidth(getString(570360423));
            }
            // stat labels with their bars
            if ((animPhase & 2) != 0) {
                dragLimit.drawText(graphics, getString(570360261), 12, y2);
                dragLimit.drawText(graphics, getString(570360127), 12, y2 + 1 * (dragLimit.getHeight() + 10));
                dragLimit.drawText(graphics, getString(570360423), 12, y2 + 2 * (dragLimit.getHeight() + 10));
                int barWidth = (screenWidth >> 1) - 24;
                int barX = screenWidth >> 1;
                // Bars normally fill the right half less 24 px. If the labels reach past that, the
                // bars start 24 px after the widest label and run to 12 px from the edge. At width
                // 240 this gives x 120 and width 96; a 110 px label moves them to x 134 and width
                // 94.
                if (labelWidth + 24 > barX) { barX = labelWidth + 24; barWidth = screenWidth - barX - 12; }
                for (int row = 0; row < 3; ++row) {
                    // Columns 11 to 13 hold percentages, so 75 on a 96 px bar fills 72 px.
                    int fill = barWidth * GameData.stageTable[selectedIndex][row + 11] / 100;
                    graphics.setColor(barBgColor);
                    // Each bar is a 3 px track, a 2 px fill one pixel lower, and a line along the
                    // fill's top row.
                    graphics.fillRect(barX, y2 + (dragLimit.getHeight() >> 1) + row * (dragLimit.getHeight() + 10), barWidth, 3);
                    graphics.setColor(barFillColor);
                    graphics.fillRect(barX, y2 + (dragLimit.getHeight() >> 1) + row * (dragLimit.getHeight() + 10) + 1, fill, 2);
                    graphics.setColor(barLineColor);
                    graphics.drawLine(barX, y2 + (dragLimit.getHeight() >> 1) + row * (dragLimit.getHeight() + 10), (barX + fill) - 1, y2 + (dragLimit.getHeight() >> 1) + row * (dragLimit.getHeight() + 10));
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
            if (score >= GameData.stageTable[selectedIndex][8]) {
                medalIndex = 2;
            } else if (score >= GameData.stageTable[selectedIndex][7]) {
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
                            barFrameBase * (vehicleIcons.getWidth2() / 8),
                            vehicleIcons.getWidth2() / 8,
                            vehicleIcons.getHeight2(),
                            barPos - halfWidth - vehicleIcons.getWidth2() / 8 / 2,
                            leftPad + headerHeight + available + panelHeight + 3,
                            20);
                    vehicleIcons.drawRegion(graphics,
                            selectedIndex * (vehicleIcons.getWidth2() / 8),
                            vehicleIcons.getWidth2() / 8,
                            vehicleIcons.getHeight2(),
                            barMax + barPos - halfWidth - vehicleIcons.getWidth2() / 8 / 2,
                            leftPad + headerHeight + available + panelHeight + 3,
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
                            barFrameBase * (vehicleIcons.getWidth2() / 8),
                            vehicleIcons.getWidth2() / 8,
                            vehicleIcons.getHeight2(),
                            barMax + barPos - halfWidth - vehicleIcons.getWidth2() / 8 / 2,
                            leftPad + headerHeight + available + panelHeight + 3,
                            20);
                    vehicleIcons.drawRegion(graphics,
                            selectedIndex * (vehicleIcons.getWidth2() / 8),
                            vehicleIcons.getWidth2() / 8,
                            vehicleIcons.getHeight2(),
                            barPos - halfWidth - vehicleIcons.getWidth2() / 8 / 2,
                            leftPad + headerHeight + available + panelHeight + 3,
                            20);
                } else {
                    vehicleIcons.drawRegion(graphics,
                            selectedIndex * (vehicleIcons.getWidth2() / 8),
                            vehicleIcons.getWidth2() / 8,
                            vehicleIcons.getHeight2(),
                            barMax - halfWidth - vehicleIcons.getWidth2() / 8 / 2,
                            leftPad + headerHeight + available + panelHeight + 3,
                            20);
                }
                medalIcons.drawRegion(graphics,
                        medalIndex * (medalIcons.getWidth2() / 3),
                        medalIcons.getWidth2() / 3,
                        medalIcons.getHeight2(),
                        6,
                        leftPad + headerHeight + available + panelHeight + 3,
                        20);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // cursorIcon, like vehicleIcons, is an eight-frame strip, and selectedIndex picks the
            // frame.
            cursorIcon.drawRegion(graphics,
                    selectedIndex * (cursorIcon.getWidth2() / 8),
                    cursorIcon.getWidth2() / 8,
                    cursorIcon.getHeight2(),
                    screenWidth - 6 - (cursorIcon.getWidth2() / 8),
                    leftPad + headerHeight + (available >> 1),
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
            int fp = alphaVal << 24;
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
                fadeBuffer[i] = fp;
            }
            // Passing processAlpha as true makes the layer translucent rather than opaque black.
            g.drawRGB(fadeBuffer, 0, 0, 0, 0, width, screenHeight, true);
            fadeLevel++;
            if (fadeLevel > 1) {
                fadeLevel = 1;
            }
        }
    }

}
