import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class Game {
	private Image image;
	private Image[] images;
	private int[] imageIds;
	private int flags;
	public static final boolean[] featureFlags = new boolean[3];
	private static int stateIndex = 0;
	private static boolean enabled = true;
	public static int screenHeight;
	public static int screenWidth;
	public static int tickCount;
	private static boolean waiting;
	private static String pendingMessage = null;
	private static long startTime;
	private static boolean redrawNeeded;
	private static String statusText;
	private static String touchPrompt = "Touch the screen";
	private static String promptText;
	private static String titleText;
	private static String footerText;
	public static int gameLimit;
	private static Hashtable resourceTable;
	private static byte[] dataBytes;
	public static Random random;
	private static boolean[] boolStates;
	private static int dirtyFlags;
	private static Command command;
	public static int currentStage;
	private static short[] blockSizes;
	private static Game[] cachedSprites;
	private static byte[] attributes;
	private static byte[] primaryValues;
	private static short[] spriteSlots;
	private static short[] frameWidths;
	private static short[] frameOffsetsY;
	private static byte[] secondaryValues;
	private static boolean[] activeGroups;
	static byte[][] bytesTable;
	static short[][][] groupShorts;
	static int[][][] groupInts;
	private static short[][] animFrames;
	static short[][][] animPartIds;
	static int[][][] animDurations;
	private static byte[] animFlagCount;
	private static boolean[][] boolTable;
	private static byte[][][] byteCube;
	private static int[][][] cachedSequences;
	private static String defaultName;
	private static int[] highScores;
	private static String[] names;
	private static int saveVersion;
	private static boolean menuOpen;
	private static String[] menuItems;
	private static String caption;
	private static Font2 menuFont;
	private static int listX;
	private static int listY;
	private static int listWidth;
	private static int listHeight;
	private static int visibleCount;
	private static int scrollOffset;
	private static int itemCount;
	private static int selectedIndex;
	private static boolean dragging;
	private static int animStep;
	private static byte[] itemStates;
	private static int listMode;
	private static int bCheck;
	private static int HERO_GAPUSE;
	private static int available;
	private static int SAVED_FALL;
	private static int bottomHeight;
	private static int bCheck2;
	private static int barPos;
	private static int barMax;
	private static int menuPhase;
	public static int selectedLevel;
	private static String[] levelNames;
	private static byte[] levelStates;
	private static String[] tierNames;
	private static byte[][] tierStates;
	private static byte[][] tierMedals;
	private static int[][][] tierValues;
	private static String[] challengeNames;
	private static byte[] challengeStates;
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
	public static char[][] introText;
	private static char[][] helpText;
	public static char[][] endingText;
	private static char[][][] pageTexts;
	public static int menuMarginX;
	private static int centerX;
	private static int helpHalfHeight;
	private static int endingHalfHeight;
	private static int introHalfHeight;
	private static int buttonsHalfHeight;
	private static int slideStepX;
	private static int slideStepY;
	private static int elapsed;
	private static int levelIndex;
	private static int challengeLevel;
	private static int barMode;
	private static int[][] gridA;
	private static int[][] gridB;
	private static int PLAYER_STATE;
	private static int GAME_POS_X;
	private static int SCORE_MAX;
	private static boolean bonusEnabled;
	private static boolean optionFlag;
	public static boolean menuSelected;
	public static Font2 smallFont;
	public static Font2 largeFont;
	public static boolean cinematicActive;

	/**
	 * Releases one animation group; group 9 is paired with loadSequence(9, 0, ...) in
	 * initResources. Does nothing unless the group is active and its first sub-entry is marked.
	 * The group argument is not read.
	 */
	public static void unloadGroup(int index, int group) {
		if (activeGroups[index]) {
			cachedSequences[index][0] = null;
			boolean released;
			if (boolTable[index][0]) {
				// Cleared before the scan below so this group's own first sub-entry no longer
				// counts as a reference to the sprites.
				boolTable[index][0] = false;
				// Only regular indices (below 331) have sprite instances.
				for (int j = 0; j < 331; j++) {
					Game sprite;
					if ((sprite = getInstance(j, false)) != null) {
						// a sprite stays loaded while any active group still references it
						boolean inUse = false;
						for (int i = 0; i < 28 && !inUse; i++) {
							if (activeGroups[i]) {
								for (int k = 0; k < animFlagCount[i]; k++) {
									if (boolTable[i][k] && getBit(byteCube[i][k], j)) {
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
							if (cachedSequences[index][0] != null) {
								int[] removed = cachedSequences[index][0];
								if (sprite.imageIds != null) {
									int removedCount = 0;
									for (int n = 0; n < removed.length; n++) {
										int pos;
										if ((pos = sprite.indexOfSize(removed[n])) != -1) {
											removedCount++;
											// Shifts later entries left over the removed one. The
											// stale tail is cut off by the copy below, so the two
											// arrays must stay the same length.
											for (; pos < sprite.imageIds.length - 1; pos++) {
												sprite.imageIds[pos] = sprite.imageIds[pos + 1];
												sprite.images[pos] = sprite.images[pos + 1];
											}
										}
									}
									// When every entry was removed, both arrays become null rather
									// than empty.
									if (sprite.imageIds.length == removedCount) {
										sprite.imageIds = null;
										sprite.images = null;
									} else {
										int[] ids = new int[sprite.imageIds.length - removedCount];
										Image[] kept = new Image[sprite.images.length - removedCount];
										System.arraycopy(sprite.imageIds, 0, ids, 0, ids.length);
										System.arraycopy(sprite.images, 0, kept, 0, kept.length);
										sprite.imageIds = ids;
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
			// The per-group tables are freed only when no sub-entry of the group is still marked;
			// otherwise they stay for the remaining users.
			if (released) {
				boolean stillUsed = false;
				for (int k = 0; k < animFlagCount[index]; k++) {
					if (boolTable[index][k]) {
						stillUsed = true;
						break;
					}
				}
				if (!stillUsed) {
					if (activeGroups[index]) {
						activeGroups[index] = false;
						cachedSequences[index] = null;
						bytesTable[index] = null;
						groupShorts[index] = null;
						groupInts[index] = null;
						animFrames[index] = null;
						animPartIds[index] = null;
						animDurations[index] = null;
						boolTable[index] = null;
						byteCube[index] = null;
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
			return primaryValues[index];
		}
		return secondaryValues[index - 331];
	}

	// width in the high 16 bits, height in the low 16 bits
	static int packPosition(int index) {
		int width;
		int height;
		if (isRegularIndex(index)) {
			Game sprite = getInstance(index, false);
			if ((attributes[index] & 4) == 0) {
				width = sprite.getWidth2();
				height = sprite.getHeight2();
			} else {
				width = sprite.getHeight2();
				height = sprite.getWidth2();
			}
		} else {
			int frame = index - 331;
			width = frameWidths[frame];
			height = frameOffsetsY[frame];
		}
		return width << 16 | height;
	}

	// indices below 331 refer to sprites, the rest to frame tables
	static boolean isRegularIndex(int index) {
		return index < 331;
	}

	/**
	 * The cache is keyed by spriteSlots[index], not by the index itself.
	 */
	private static void setInstance(int index, Game sprite) {
		cachedSprites[spriteSlots[index]] = sprite;
	}

	/**
	 * With create false the result may be null; callers must check.
	 */
	static Game getInstance(int index, boolean create) {
		Game sprite = cachedSprites[spriteSlots[index]];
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
	 * Returns -1 when no sequence is loaded. Otherwise it scans for the first entry below value
	 * and returns whichever of that entry and its predecessor is nearer, with 100 standing in
	 * before the first entry; ties keep the larger. If no entry is below value, the last entry is
	 * returned. For example, with {80, 50, 20}: 60 gives 50, 90 gives 100 on a tie, and 10 gives
	 * 20.
	 */
	static int findThreshold(int index, int group, int value) {
		int result = -1;
		int i;
		if (cachedSequences[index][group] != null) {
			for (i = 0; i < cachedSequences[index][group].length; i++) {
				if (value <= cachedSequences[index][group][i]) {
					continue;
				}
				result
					= (i == 0) ? 100 : cachedSequences[index][group][i - 1];
				final int n = cachedSequences[index][group][i];
				if (result - value > value - n) {
					result = n;
				}
				break;
			}

			if (result == -1) {
				result
					= cachedSequences[index][group][cachedSequences[index][group].length - 1];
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
		menuSelected = false;
		optionFlag = false;
		bonusEnabled = false;
	}

	/**
	 * Edges are inclusive, so a box spans width + 1 pixels.
	 */
	public static boolean containsPoint(int x, int y, int left, int top, int width, int height) {
		return x <= left + width && x >= left && y <= top + height && y >= top;
	}

	private static void addFlagIfInside(int x, int y, int left, int top, int width, int height, boolean condition, int flag) {
		if (condition && containsPoint(x, y, left, top, width, height)) {
			dirtyFlags |= flag;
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
			challengeNames[k] = getString(ChallengeData.nameIds[k]);
		}
		// Save data is loaded only after all label strings are resolved.
		GameScreen.loadSaveData();
	}

	private static void layoutMenuSmall() {
		centerX = (screenWidth / 2) - menuMarginX;

		final int frameH = frameIcon.getHeight2();
		helpHalfHeight = (helpText[2].length * (largeFont.getHeight() + 10) + frameH) / 2;
		// The slide covers its distance in five steps.
		slideStepX = centerX / 5;
		slideStepY = helpHalfHeight / 5;
	}

	public static void layoutMenuLarge() {
		centerX = (screenWidth / 2) - menuMarginX;
		introHalfHeight = (introText[2].length * (smallFont.getHeight() + 10) + arrowIcon.getHeight2()) / 2;
		slideStepX = centerX / 5;
		slideStepY = introHalfHeight / 5;
	}

	public static void layoutMenuMedium() {
		centerX = (screenWidth / 2) - menuMarginX;

		final int frameH = frameIcon.getHeight2();
		buttonsHalfHeight = ((smallFont.getHeight() << 1) + 20 + 6 + frameH) / 2;
		slideStepX = centerX / 5;
		slideStepY = buttonsHalfHeight / 5;
	}

	public static void initResources() {
		// The current level is unloaded before menu assets are loaded.
		if (GameScreen.instance != null) {
			GameScreen.instance.unloadLevel();
		}
		// Icons are loaded only if missing. checkIcon2, backIcon and headerIcon are not cleared by
		// releaseResources, so they are reused on the next call.
		if (checkIcon2 == null) {
			checkIcon2 = new Game(loadResource(33555031));
		}
		if (iconSecond == null) {
			iconSecond = new Game(loadResource(33554976));
		}
		if (bowIcon == null) {
			bowIcon = new Game(loadResource(33554896));
		}
		if (iconFourth == null) {
			iconFourth = new Game(loadResource(33555034));
		}
		if (arrowIcon == null) {
			arrowIcon = new Game(loadResource(33554820));
		}
		if (checkIcon == null) {
			checkIcon = new Game(loadResource(33554714));
		}
		if (cursorIcon == null) {
			cursorIcon = new Game(loadResource(33554893));
		}
		if (barIcon == null) {
			barIcon = new Game(loadResource(33554889));
		}
		if (barCursor == null) {
			barCursor = new Game(loadResource(33554715));
		}
		if (background == null) {
			background = new Game(loadResource(570687813));
		}
		loadTables();
		loadSequence(9, 0, (int[]) null);
		animation = new Animation(9, 0);
		if (backIcon == null) {
			backIcon = new Game(loadResource(33555032));
		}
		if (headerIcon == null) {
			headerIcon = new Game(loadResource(33555023));
		}
		if (frameIcon == null) {
			frameIcon = new Game(loadResource(33554795));
		}
		// This icon is held only while the hit map is built, then dropped.
		loadingIcon = new Game(loadResource(33554999));
		buildHitMap();
		loadingIcon = null;
		if (cinematicActive) {
			centerX = (screenWidth / 2) - menuMarginX;

			final int frameH = frameIcon.getHeight2();
			endingHalfHeight = (endingText[2].length * (largeFont.getHeight() + 10) + frameH) / 2;
			slideStepX = centerX / 5;
			slideStepY = endingHalfHeight / 5;
		}
		menuPhase = 0;
	}

	public static void releaseResources() {
		iconSecond = null;
		bowIcon = null;
		iconFourth = null;
		arrowIcon = null;
		checkIcon = null;
		cursorIcon = null;
		barIcon = null;
		barCursor = null;
		background = null;
		unloadGroup(9, 0);
		animation = null;
		frameIcon = null;
		gridA = null;
		gridB = null;
	}

	private static void openMenu(String[] options, String title, Font2 font, int mode) {
		listMode = mode;
		final int screenW = screenWidth, screenH = screenHeight;
		resetFlags();
		itemStates = null;
		menuOpen = true;
		menuItems = options;
		caption = title;
		menuFont = font;
		listX = 0;
		listY = 0;
		listWidth = screenW;
		listHeight = screenH;
		elapsed = 0;
		itemCount = menuItems.length;
		int remaining = listHeight;
		int score = GameScreen.totalScore;
		// With feature 2 on, progress is judged on a score capped at gameLimit.
		if (featureFlags[2]) {
			score = (score >= gameLimit) ? gameLimit : score;
		}
		if (listMode == 3) {
			levelIndex = 1;
			// Level state 0 means locked, 1 unlocked but not yet played (its extraFlags bit
			// clear), and 2 played. findNextEnabled skips state 0. levelIndex ends one past the
			// highest unlocked level.
			for (int i = 0; i < 7; i++) {
				if (i > 0) {
					levelStates[i] = 0;
					if (score >= GameData.entries[i][2]) {
						levelStates[i] = 2;
						levelIndex = i + 1;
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
						tierValues[i][j][k] = GameData.entries[i][k + 3];
					}
				}
			}
			challengeLevel = 1;
			for (int i = 1; i < 8; i++) {
				if (score >= GameData.challengeEntries[i][6]) {
					challengeStates[i] = 2;
					if ((GameScreen.finalFlags & (1 << i)) == 0) {
						challengeStates[i] = 1;
					}
					challengeLevel = i + 1;
				} else {
					challengeStates[i] = 0;
				}
			}
		}
		// Level 0 and challenge 0 are never locked and are set in every mode.
		if ((GameScreen.extraFlags & 1) == 0) {
			levelStates[0] = 1;
		} else {
			levelStates[0] = 2;
		}
		if ((GameScreen.finalFlags & 1) == 0) {
			challengeStates[0] = 1;
		} else {
			challengeStates[0] = 2;
		}
		// Once the game is finished, everything is shown as played. Challenge 0 keeps its own
		// flag-based state.
		if (ScreenManager.finished) {
			for (int i = 0; i < levelStates.length; i++) {
				levelStates[i] = 2;
				for (int j = 0; j < tierStates[i].length; j++) {
					tierStates[i][j] = 2;
				}
			}
			for (int i = 1; i < challengeStates.length; i++) {
				challengeStates[i] = 2;
			}
		}
		if (listMode != 8 && listMode != 7) {
			if (listMode != 2 && listMode != 6) {
				if (listMode == 1) {
					bCheck = 0;
					bCheck2 = 0;
					bottomHeight = 0;
					HERO_GAPUSE = 0;
					SAVED_FALL = 0;
					SCORE_MAX = 1;
					PLAYER_STATE = screenHeight >> 1;
					GAME_POS_X = PLAYER_STATE + 20;
				} else if (listMode == 3) {
					bCheck = smallFont.getHeight();
					bCheck2 = largeFont.getHeight() + 6;
					bottomHeight = 124;
					animation.setSequence(1, true);
					animation.setPosition(tickCount, screenHeight - bCheck2);
					HERO_GAPUSE = 0;
					SAVED_FALL = 0;
					itemStates = levelStates;
				} else if (listMode == 4) {
					bCheck = smallFont.getHeight();
					bCheck2 = largeFont.getHeight() + 6;
					HERO_GAPUSE = menuFont.getHeight() * pageTexts[0][1].length + 6 + 10;
					bottomHeight = 0;
					PLAYER_STATE = screenHeight - bCheck2 - 90;
					GAME_POS_X = PLAYER_STATE + 20;
					SAVED_FALL = menuFont.getHeight() * 3 + 6 + 20;
					if (arrowIcon.getHeight2() + 6 > SAVED_FALL) {
						SAVED_FALL = arrowIcon.getHeight2() + 6;
					}
					itemStates = tierStates[selectedLevel];
				} else if (listMode == 5) {
					bCheck = smallFont.getHeight();
					bCheck2 = largeFont.getHeight() + 6;
					bottomHeight = barIcon.getHeight2();
					HERO_GAPUSE = 0;
					SAVED_FALL = menuFont.getHeight() * 3 + 6 + 20;
					if (listMode == 5 && barMode != 3) {
						SAVED_FALL = 0;
					}
					itemStates = challengeStates;
					barMax = screenWidth;
					barPos = 0;
				}
			} else {
				available = (menuItems.length + 3) * menuFont.getHeight();
				available = available + menuFont.getHeight();
				visibleCount = (available - 50) / (menuFont.getHeight() + 10);
				listX = (checkIcon2.getWidth2() >> 1) + 6;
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
			visibleCount = remaining / (menuFont.getHeight() + 5);
		}
		if (listMode == 5 || listMode == 3 || listMode == 4 || listMode == 1) {
			// Three pixels of padding below the header.
			bCheck += 3;
			available = screenHeight - bCheck - bCheck2 - bottomHeight - HERO_GAPUSE - SAVED_FALL;
			if (listMode == 4) {
				final int desiredAvailable = (menuFont.getHeight() + 10) * 3 + 50;
				// When more room is available than three rows need, only half the surplus goes to
				// the list and the rest goes to the bottom area. For example, a font of 12 needs
				// 116; with 200 available the list gets 158 and the bottom gets 42 more.
				if (available > desiredAvailable) {
					available = desiredAvailable + ((available - desiredAvailable) >> 1);
					bottomHeight = screenHeight - bCheck - bCheck2 - available - HERO_GAPUSE - SAVED_FALL;
				}
			}
			// 50 pixels are reserved; each row takes the font height plus 10.
			visibleCount = (available - 50) / (menuFont.getHeight() + 10);
			listX = (checkIcon2.getWidth2() >> 1) + 3 + 5;
			listY = bCheck + HERO_GAPUSE;
			listWidth = 150;
			listHeight = available;
		}
		// Never show more rows than there are items.
		visibleCount = Math.min(visibleCount, itemCount);
		scrollOffset = 0;
		selectedIndex = 0;
		animStep = 0;
		dragging = false;
	}

	// steps through the items, wrapping around, until one is not disabled
	private static int findNextEnabled(int start, boolean backwards) {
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
}
