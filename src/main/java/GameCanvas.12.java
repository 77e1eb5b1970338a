import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static boolean paused = false;
	public static int gameState;
	public static InputStream resourceStream;
	public static byte[][][] resourceData = new byte[25][][];
	public static int[] resourceSizes = new int[25];
	public static int randomSeed = (int) System.currentTimeMillis();
	public static int frameDelay = 50;
	public static int soundMode = 1;

	public static int[] menuSounds = new int[] { 13, 9, 14 };
	public static int[] helpSounds = new int[] { 13, 9, 14, 19 };
	public static int[] soundKinds = new int[] { 10, 4, 4, 1, 1, 1, 1, 1, 1, 10, 1, 3,
			3, 10, 10, 1, 1, 3, 1, 10 };
	public static long lastTickTime = 0L;

	public static int frameCounter;
	public static int keyStates;
	public static int lastKey;
	public static int keyRepeat;

	public Graphics graphics;

	// ── Dialog navigation stack ──────────────────────────────────────────────
	public static int[] menuStack = new int[8];
	public static int currentIndex = 0;
	public static boolean needsRepaint;
	public static short[] selectOptions = new short[] { 10, 8, 6, 11, 9, 7 };
	public static short[] optionValues;
	public static String[] difficultyLabels;
	private static String[] confirmLabels;

	public static int offsetX;
	public static int offsetY;
	public static int scrollX;
	public static int scrollY;
	public static int marginX;
	public static int marginY;
	public int frameIndex;
	public static int elapsed;
	public static int countdown;
	public static Graphics bufferGraphics;
	public static int screenHeight = 208;
	public static boolean gameWon;
	public static boolean failShown;
	public static boolean cancelled;
	public static int difficulty;
	public static int lives;
	public static int level;
	public static int highScore;
	public static int bonus;
	public static int extraLoadSteps;
	private static SpriteNode enemySprite;
	public static int clipMinX;
	public static int clipMinY;
	public static int clipMaxX;
	public static int clipMaxY;
	public static int clipMode;

	// ── Static UI sprites ────────────────────────────────────────────────────
	private static SpriteNode mainSprite;
	private static SpriteNode leftPanelSprite;
	private static SpriteNode rightPanelSprite;
	private static SpriteNode cornerSprite;
	private static SpriteNode backgroundSprite;
	private static SpriteNode particleSprite;
	private static int anchorX;
	private static int anchorY;
	private static int[] menuXs;
	private static int[] menuYs;
	private static boolean introDone;
	public static int animationTick;
	private static SpriteNode choiceSprite;
	private static int penaltyBase;
	private static int laneIndex;
	private static int score;
	private static boolean menuReady;
	private static int hitTimer2;
	private static SpriteNode bannerSprite;
	private static SpriteNode ballSprite;
	private static SpriteNode barSprite;
	private static boolean helpDone;
	public static SpriteNode infoSprite;
	public static boolean optionsDone;
	private static SpriteNode dialogSprite;
	private static byte[] cellKinds;
	private static boolean levelLoaded;
	private static final int[] levelPeriods;
	private static final int[] levelSizes;
	private static byte[] cellOffsets;
	private static boolean winFlag;
	private static boolean endFlag;
	private static int bestCheck;
	private static int cellLimit;
	public static int scrollIndex;
	public static int gravityTicks;
	public static int selectedCell;
	public static int thresholdLow;
	public static int thresholdHigh;
	public static int introStep;
	public static int introWait;
	public static int menuStep;
	public static int optionsStep;
	public static int helpStep;
	public static int endStep;
	public static int pendingEvent;

	public boolean exitRequested3 = false;

	public static SpriteNode[] enemies;
	public static int pendingChoice;
	public static boolean spawnPending;
	public static int[] cursorPositions;
	public static String menuTitle;
	public static String[] menuOptions;
	private static boolean difficultyChosen;
	public static int choice;
	public static SpriteNode[] uiSprites;

	// ════════════════════════════════════════════════════════════════════════
	// GAME LOGIC
	// ════════════════════════════════════════════════════════════════════════

	private static void resetState() {
		gameWon = false;
		failShown = false;
		hitTimer2 = -1;
		score = 0;
		winFlag = false;
		penaltyBase = 0;
		laneIndex = 1;
		scrollIndex = 0;
		bestCheck = -1;
		thresholdLow = 0;
		thresholdLow = 0;
		buildLevelTable();
		gravityTicks = 0;
		selectedCell = -1;
		needsRepaint = true;
	}

	/**
	 * Ends the current round: decides between win and fail and switches the
	 * first UI sprite to the matching sequence.
	 */
	private static void checkLevelEnd() {
		// A win stays set once reached; only an unset flag is recomputed from the score.
		if (!winFlag) {
			winFlag = score >= levelPeriods[difficulty];
		}
		// cancelled is raised only when no gravity ticks were pending on entry.
		if (gravityTicks == 0) {
			cancelled = true;
		}
		gravityTicks = 2;
		uiSprites[0].setFlag(1048576, false);
		if (winFlag) {
			gameWon = true;
			uiSprites[0].setSequence(3);
		} else {
			failShown = true;
			uiSprites[0].setSequence(26);
		}
	}

	/**
	 * Builds the random cell table for the current difficulty, in groups of
	 * 3 to 5 cells separated by -1, keeping the share of kinds 1..3 near the
	 * level's target.
	 */
	private static void buildLevelTable() {
		// Sizes and periods are indexed by difficulty, so difficulty must be in range before this
		// runs.
		int slen = levelSizes[difficulty];
		cellKinds = new byte[slen];
		cellOffsets = new byte[slen];

		// Target count of kinds 1..3 is 6/5 of the level period plus one; a period of 10 gives 13.
		int target = levelPeriods[difficulty] * 6 / 5 + 1;

		int i = 0;
		int lowCount = 0; // kinds 1..3 in the current group
		int lowTotal = 0; // kinds 1..3 overall

		int groupSize = randomInt(3, 5);
		int groupPos = 0;

		// Fixed start of the table
		cellKinds[i++] = (byte) -1;
		cellKinds[i++] = (byte) -1;
		cellKinds[i++] = (byte) 0;
		for (int j = 0; j < 3; j++)
			cellKinds[i++] = (byte) -1;

		// Each pass writes one cell, and possibly a separator, so i can grow by two per pass; the
		// i < slen test keeps the separator in bounds.
		while (i < slen) {
			cellKinds[i] = (byte) randomInt(1, 6);
			// Offsets are centred on zero by subtracting 5.
			cellOffsets[i] = (byte) (randomInt(0, 10) - 5);

			// Last cell of a group balances the group's kinds
			if (groupPos == groupSize - 1) {
				if (lowCount < groupSize - 2) {
					cellKinds[i] = (byte) randomInt(1, 3);
				} else if (lowCount > groupSize - 2) {
					cellKinds[i] = (byte) randomInt(4, 6);
				}
				cellOffsets[i] = (byte) (randomInt(0, 10) - 5);
			}

			// Keep the projected count of kinds 1..3 close to the target
			if (i > 6 && (lowTotal * (slen - 5 - 1)) / (i - 5 - 1) + 1 < target)
				cellKinds[i] = (byte) randomInt(1, 3);
			if (i > 6 && (lowTotal * (slen - 5 - 1)) / (i - 5 - 1) + 1 > target + 1)
				cellKinds[i] = (byte) randomInt(4, 6);

			if (cellKinds[i] >= 1 && cellKinds[i] <= 3) {
				lowCount++;
				lowTotal++;
			}
			i++;
			groupPos++;
			// cellLimit is the count of cells written, capped at slen - 1 once the table is full.
			cellLimit = i >= slen ? i - 1 : i;

			// A separator takes an index but is not counted in groupPos, and it is written only
			// when room remains.
			if (groupPos >= groupSize && i < slen) {
				cellKinds[i] = (byte) -1; // group separator
				i++;
				groupSize = randomInt(3, 5);
				groupPos = 0;
				lowCount = 0;
			}
		}

		// Penalty thresholds for scoring
		thresholdLow = ((cellLimit * 35) / 18);
		thresholdHigh = (((cellLimit * 2 * 35) / 3 + thresholdLow)) / 7;
	}

	/**
	 * Penalty from the base value, with extra weight past each threshold.
	 */
	private static int calcPenalty() {
		// With base 140 and thresholds 70 and 130: 840 + 70 + 2 * 10 = 930.
		int penalty = penaltyBase * 6;
		if (thresholdLow < penaltyBase)
			penalty += (penaltyBase - thresholdLow);
		if (thresholdHigh < penaltyBase)
			penalty += 2 * (penaltyBase - thresholdHigh);
		return penalty;
	}

	/**
	 * Final score: points fall off more steeply the lower the penalty range
	 * the player ends up in.
	 */
	private int computeScore() {
		int p = calcPenalty();
		// cellLimit * 35 is the largest possible value; with cellLimit 36 and penalty 930, r =
		// 330, points = 4125 and the result is 2 after the division by 1400.
		int r = cellLimit * 35 - p;
		int points;
		if (p > thresholdHigh) {
			points = r * 100 / 8;
		} else if (p > thresholdLow) {
			points = (cellLimit * 35 - thresholdHigh) * 100 / 8
					+ (thresholdHigh - p) * 100 / 7;
		} else {
			points = (cellLimit * 35 - thresholdHigh) * 100 / 8
					+ (thresholdHigh - thresholdLow) * 100 / 7
					+ (thresholdLow - p) * 100 / 6;
		}
		return points / 1400;
	}

	// ===== PIPELINE STEP HANDLERS =====
	// step 0=load next part, 1=draw progress, 2=start, 3=close

	private void runIntroStep(int i) {
		if (i == 0) {
			if (introStep == -1)
				stopAll();
			else if (introStep == 0) {
				selectSound(9, true);
				mainSprite = new SpriteNode(6, true);
				mainSprite.setPosition(anchorX, anchorY);
				mainSprite.setSequence(0);
				mainSprite.update();
			} else if (introStep == 1) {
				particleSprite = new SpriteNode(9, true);
				if (soundMode == 1) {
					// Releases every player of kinds 1, 3 and 10 among the 20 sounds, then
					// preloads this screen's set; nothing is touched unless soundMode is 1.
					for (int k = 0; k < 20; k++) {
						if (soundKinds[k] == 1 || soundKinds[k] == 3 || soundKinds[k] == 10)
							releasePlayer(k);
					}
					preloadPlayers(menuSounds);
				}
			} else if (introStep == 2) {
				leftPanelSprite = new SpriteNode(3, true);
				leftPanelSprite.setPosition(88, 0);
				leftPanelSprite.setSequence(0);
				leftPanelSprite.update();
			} else if (introStep == 3) {
				backgroundSprite = new SpriteNode(4, true);
				backgroundSprite.setPosition(0, 0);
				backgroundSprite.setSequence(0);
				backgroundSprite.update();
			} else if (introStep == 4) {
				rightPanelSprite = new SpriteNode(2, true);
				rightPanelSprite.setPosition(88, 0);
				rightPanelSprite.setSequence(0);
				rightPanelSprite.update();
			} else if (introStep == 5) {
				cornerSprite = new SpriteNode(5, true);
				cornerSprite.setPosition(176, 208);
				cornerSprite.setSequence(0);
				cornerSprite.update();
			} else if (introStep >= 6 && introStep < 10) {
				introWait++;
			} else {
				bufferGraphics.setClip(0, 0, 176, 238);
				bufferGraphics.clipRect(0, 0, 176, 238);
				// Tile both panels down the buffer
				for (int k = 0; k < 8; k++) {
					leftPanelSprite.setPosition(88, k * 34);
					rightPanelSprite.setPosition(88, k * 34);
					leftPanelSprite.draw(bufferGraphics);
					rightPanelSprite.draw(bufferGraphics);
				}
				introDone = true;
				resetKeys();
				popState2();
			}
			introStep++;
		} else if (i == 1) {
			// Steps run from -1 to 10, so progress is step + 1 out of 11.
			drawLoadingBar(introStep + 1, 11);
		} else if (i == 2) {
			introStep = -1;
			introWait = 0;
			menuXs = new int[6];
			menuYs = new int[6];
			beginLoading();
		} else if (i == 3) {
			playMusic(13, true, true);
			endLoading();
			resetKeys();
			freeMemory();
		}
	}

	private void runMenuStep(int i) {
		if (i == 0) {
			if (menuStep == -1)
				stopAll();
			else if (menuStep == 0) {
				selectSound(9, true);
				choiceSprite = new SpriteNode(15, true);
				choiceSprite.setSequence(choice - 1);
				if (soundMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundKinds[k] == 1 || soundKinds[k] == 3 || soundKinds[k] == 10)
							releasePlayer(k);
					}
					preloadPlayers(menuSounds);
				}
			} else if (menuStep < 1 || menuStep > 4) {
				menuReady = true;
				resetKeys();
				popState2();
			}
			menuStep++;
		} else if (i == 1) {
			int k = 6;
			int k1 = menuStep + 1;
			// For this event, loading continues an earlier bar: start is skipped and
			// extraLoadSteps is added to both progress and total.
			if (pendingEvent == 1) {
				k = 6 + extraLoadSteps;
				k1 += extraLoadSteps;
			}
			drawLoadingBar(k1, k);
		} else if (i == 2) {
			menuStep = -1;
			if (pendingEvent != 1) {
				beginLoading();
			}
		} else if (i == 3) {
			playMusic(13, true, true);
			endLoading();
			resetKeys();
			freeMemory();
		}
	}

	private void runOptionsStep(int i) {
		if (i == 0) {
			if (optionsStep == -1) {
			} else if (optionsStep == 0) {
				selectSound(9, true);
				ballSprite = new SpriteNode(19, true);
				bannerSprite = new SpriteNode(18, true);
				bannerSprite.setPosition(20, 150);
				bannerSprite.setSequence(0);
				bannerSprite.update();
				barSprite = new SpriteNode(20, true);
			} else if (optionsStep == 1) {
				if (soundMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundKinds[k] == 1 || soundKinds[k] == 3 || soundKinds[k] == 10)
							releasePlayer(k);
					}
					preloadPlayers(menuSounds);
				}
			} else if (optionsStep == 2) {
				helpDone = true;
				popState2();
			}
			optionsStep++;
		} else if (i == 1) {
			int k = 5;
			int k1 = optionsStep + 1;
			if (pendingEvent == 2) {
				k = 5 + extraLoadSteps;
				k1 += extraLoadSteps;
			}
			drawLoadingBar(k1, k);
		} else if (i == 2) {
			optionsStep = -1;
			if (pendingEvent != 2) {
				beginLoading();
			}
		} else if (i == 3) {
			playMusic(13, true, true);
			endLoading();
			resetKeys();
			freeMemory();
		}
	}

	private void runHelpStep(int i) {
		if (i == 0) {
			// This pipeline uses highScore as its step counter and starts it at 0 rather than -1.
			if (highScore == 1) {
				infoSprite = new SpriteNode(10, true);
				infoSprite.setPosition(88, 104);
			} else if (highScore == 2) {
				if (soundMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundKinds[k] == 1 || soundKinds[k] == 3 || soundKinds[k] == 10)
							releasePlayer(k);
					}
					preloadPlayers(helpSounds);
				}
			} else if (highScore == 3) {
				optionsDone = true;
				popState2();
			}
			highScore++;
		} else if (i == 1) {
			drawLoadingBar(highScore, 3);
		} else if (i == 2) {
			highScore = 0;
			beginLoading();
			selectSound(9, true);
		} else if (i == 3) {
			endLoading();
			resetKeys();
			freeMemory();
		}
	}

	private void runLoadStep2(int i) {
		if (i == 0) {
			if (helpStep == -1) {
			} else if (helpStep == 0) {
				selectSound(9, true);
				dialogSprite = new SpriteNode(16, true, true);

				// Takes the first enemy with fontId 13; if none matches, enemySprite keeps its
				// previous value.
				for (int k = 0; k < enemies.length; k++) {
					SpriteNode en = enemies[k];
					if (en.fontId == 13) {
						enemySprite = en;
						enemySprite.setSequence(1);
						break;
					}
				}
			} else if (helpStep == 1) {
				if (soundMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundKinds[k] == 1 || soundKinds[k] == 3 || soundKinds[k] == 10)
							releasePlayer(k);
					}
					preloadPlayers(menuSounds);
				}
			} else if (helpStep == 2) {
				// Memory is freed here, before the screen closes, so the close step does not free
				// it again.
				freeMemory();
				levelLoaded = true;
				resetKeys();
				popState2();
			}
			helpStep++;
		} else if (i == 1) {
			int k = 3;
			int k1 = helpStep + 1;
			if (pendingEvent == 4) {
				k = 3 + extraLoadSteps;
				k1 += extraLoadSteps;
			}
			drawLoadingBar(k1, k);
		} else if (i == 2) {
			helpStep = -1;
			if (pendingEvent != 4) {
				beginLoading();
			}
		} else if (i == 3) {
			playMusic(13, true, true);
			endLoading();
			resetKeys();
		}
	}

	private void runEndStep(int i) {
		if (i == 0) {
			if (endStep == -1) {
			} else if (endStep == 0) {
				selectSound(9, true);
				dialogSprite = new SpriteNode(17, true, true);
				freeMemory();
			} else if (endStep == 1) {
				if (soundMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundKinds[k] == 1 || soundKinds[k] == 3 || soundKinds[k] == 10)
							releasePlayer(k);
					}
					preloadPlayers(menuSounds);
				}
			} else if (endStep == 2) {
				// Rebuild the first UI sprite for the chosen variant
				if (spawnPending) {
					uiSprites[0] = buildSprite(choice, true,
							false);
					spawnPending = false;
				}
			} else {
				endFlag = true;
				resetKeys();
				popState2();
			}
			endStep++;
		} else if (i == 1) {
			drawLoadingBar(endStep + 1, 5);
		} else if (i == 2) {
			endStep = -1;
			beginLoading();
		} else if (i == 3) {
			playMusic(13, true, true);
			endLoading();
			resetKeys();
		}
	}

	// ===== OPTIONS MENU INPUT HANDLERS =====

	// Confirmation dialog: 0 restarts the current mode, 1 leaves
	private void handleSelect(int k, int i1) {
		if (k == 0) {
			// The screen below runs first so it keeps updating underneath the dialog.
			dispatchState(i1 - 1, 0);
			// Input is handled only while this dialog is on top of the stack.
			if (i1 == currentIndex) {
				int result = handleMenuNavigation(menuOptions.length, i1, 262148, 2097408, -1);
				if (result == 0) {
					switch (pendingEvent) {
					case 0:
						resetGame();
						break;
					case 1:
						resetLevel();
						break;
					case 2:
						initGame();
						break;
					case 3:
						beginNewGame();
						break;
					case 4:
						resetGame2();
						break;
					case 5:
						resetState();
						break;
					}
					popState2();
					// Music restarts unless the screen now on top is state 23.
					if (menuStack[currentIndex] != 23) {
						playMusic(13, true, true);
					}
				} else if (result == 1) {
					unwindMenus();
					exitRequested3 = true;
				}
			}
		} else if (k == 1) {
			needsRepaint = true;
			dispatchState(i1 - 1, 1);
			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 0, 176, 208);
			drawMenu();
			drawHudIcons(-1, 2, 0);
		} else if (k == 2) {
			cursorPositions[i1] = 0;
			menuTitle = getCachedString(0, 101);
			menuOptions = confirmLabels;
			resetKeys();
		} else if (k == 3) {
			menuTitle = null;
			menuOptions = null;
		}
	}

	// Difficulty selection; mode 3 offers a third level
	private void handlePointer(int k, int i1) {
		if (k == 0) {
			dispatchState(i1 - 1, 0);
			if (i1 == currentIndex) {
				int result = handleMenuNavigation(menuOptions.length, i1, 262148, 2097408, -1);
				// -1 means back: both the state and the menu entry are popped.
				if (result == -1) {
					popState2();
					popMenu();
				} else if (result >= 0) {
					// The result is the option index, which becomes the difficulty directly.
					difficulty = result;
					difficultyChosen = true;
					cancelled = false;
					switch (pendingEvent) {
					case 0:
						pushState(19);
						break;
					case 1:
						pendingChoice = -1;
						pushState(41);
						break;
					case 2:
						pendingChoice = -1;
						pushState(41);
						break;
					case 3:
						pushState(23);
						break;
					case 4:
						pendingChoice = -1;
						pushState(41);
						break;
					case 5:
						pushState(24);
						spawnPending = true;
						// This mode also picks a random variant for the end pipeline to rebuild
						// the first UI sprite from.
						choice = randomInt(1, 4);
						break;
					}
				}
			}
		} else if (k == 1) {
			dispatchState(i1 - 1, 1);
			drawMenu();
			drawIconPair(0, 2);
		} else if (k == 2) {
			cursorPositions[i1] = 0;
			menuTitle = getCachedString(0, 79);
			// Only mode 3 offers the third difficulty label.
			menuOptions = pendingEvent == 3 ? new String[] {
					difficultyLabels[0],
					difficultyLabels[1],
					difficultyLabels[2] }
					: new String[] {
							difficultyLabels[0],
							difficultyLabels[1] };
			resetKeys();
		} else if (k == 3) {
			menuTitle = null;
			menuOptions = null;
		}
	}

}
