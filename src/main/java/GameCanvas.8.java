import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean paused2 = false;
    public static boolean loaded = false;

	public static int tickCount2;


	public static byte[][] tileData;

	public static byte[][][] mapLayers = new byte[25][][];



	public static int startTime = (int)System.currentTimeMillis();
	public static int frameDelay = 50;

	private static boolean musicOn;

	public static byte[][] tileData2;

	public static int keyState;

	public static int mode2;

	public static int cursorCol2;



	public static int animTick2;




	public static boolean actionPending = false;





	public Graphics graphics;

	/**
	 * menuStack[currentIndex] is the screen on top. Paths that read menuStack[currentIndex - 1] as
	 * the screen below need currentIndex to be at least 1.
	 */
	public static int[] menuStack = new int[8];

	public static int currentIndex = 0;

	public static boolean needsRedraw3;
	public static boolean needsRedraw4;

	public static String[] itemNames2 = new String[9];

	private static String[] menuLabels;
	public static String[] descriptions;
	public static String[] optionNames;


	public static String[] buttonLabels;

	public static String[] actionNames;

	public static byte[] byteTableG;

	public static int focusIndex2 = 0;

	private static boolean needsRedraw2;
	private static GameSprite bannerSprite3;
	private static GameSprite cursorSprite;
	public static GameSprite bannerSprite2;


	public static int cursorY2;




	public static boolean fireHeld = false;

	public static int animTick3;
	public static int enemyCount;

	private static boolean inTransition;

	private static boolean fullClip;
	public static int cameraOffsetX = 0;
	public static int screenHeight = 208;

	public static boolean gameWon;
	public static boolean failShown;


	public static int difficulty;
	public static int choiceA;
	public static int choiceB;
	public static int fieldWidth;



	public static int enemyCount2;

	public static int selectedSlot;
	public static int highScore;
	public static int bonusPoints;
	public static int hudY;
	public static int blockCount;

	private static boolean gameOver2 = false;

	public static int cameraX;
	public static int comboCount;
	public static int bonusCount2;
	private static byte[] choiceValues;
	private static int menuType;
	private static String[] menuItemTexts;
	private static boolean compactMenu;
	private static int backPresses;
	private static int branchTarget;
	public static int cameraY;

	public static int gameState = 0;

	public static byte[] pieceQueue = new byte[9];

	public static boolean confirmed;
	public static int cursorIndex;
	public static boolean actionDone;
	private static boolean buttonHeld;
	public static int hitRow = -1;
	public static int audioVolume;
	public static int fieldY;
	private static int difficulty2;

	public static int chainCount;
	public static int gravityTicks;

	public static int pendingEvent;
	private static int delayTicks;
	public static boolean blockedInput;
	public static boolean isActive;
	public static int lastCode;
	public static String[] dialogArgs;
	public boolean fastDropOn = false;
	public boolean exitRequested2 = false;
	public boolean exitRequested3 = false;
	public static boolean canUndo;
	public static int bannerY;
	public static byte actionActive;
	public static int dawnTime;
	public static int shakeY;
	public static boolean busy2;
	public static int[] cursorPositions;
	public static int[] savedCursor;
	public static int[] savedMenu;

	public static int activeTrack;
	private static GameSprite smallFont;
	private static GameSprite textRenderer;
	private static short[] slotValues;
	private static short money;
	private static byte[] clearedFlags;
	private static byte[] charLevel;

	public static int choice;


	public static byte[][][] hitMaps;

	public static byte currentAction;

	public static boolean[] actionDone3;

	public static GameSprite[] uiSprites;

	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] endX;
	public static int[] endY;


	/**
	 * Handles one event for the menu at stack position section: 0 reads input, 1 paints, 2 runs on
	 * opening, 3 on closing, and 4 marks everything for redraw and pauses. The screen below is
	 * updated and painted first so the menu sits over it. Input is only read while this menu is on
	 * top.
	 */
	private void dispatchEvent(int id, int section) {
		if (id == 0) {
			if (section == currentIndex) {
				int prevKeyMask = 262148;
				int nextKeyMask = 2097408;


				dispatchState(section - 1, 0);
				// busy2 is set only while navigation runs with the music toggle entry focused.
				if (menuType == 0 && choiceValues[cursorPositions[section]] == 5) {
					busy2 = true;
				}
				int n = handleMenuNavigation(choiceValues.length, section, prevKeyMask, nextKeyMask, -1);
				busy2 = false;
				// A result of -1, or any selection from an empty list, counts as backing out.
				// Other negative results do nothing.
				if (n != -1 && (n < 0 || choiceValues.length != 0)) {
					if (n >= 0) {
						switch (menuType) {
						case 0:
						case 3:
							switch (choiceValues[n]) {
							case 0:
								// activeTrack is cleared before the pop so nested submenus are
								// dropped along with the menu.
								activeTrack = 0;

								popState2();
								// After the pop, menuStack[currentIndex] is the screen underneath.
								// Track 13 restarts unless that screen is in the state listed for
								// it.
								if ((menuStack[currentIndex] == 21
										&& difficulty2 != 4)
										|| (menuStack[currentIndex] == 19 && !buttonHeld)
										|| (menuStack[currentIndex] == 24 && gravityTicks != 2)
										|| (menuStack[currentIndex] == 22 && chainCount != 5)
										|| (menuStack[currentIndex] == 20 && fieldY != 2)) {

									dispatchPlay(13, true, true);
								}
								break;
							case 10:
								pushState2(3);
								break;

							case 2:
								pushScreen(31);
								break;
							case 1:
								pushScreen(32);
								break;
							case 11:
								pushState2(4);
								break;
							case 12:
								pushState2(5);
								break;
							case 13:
								pushState2(1);
								break;
							case 4:
								pushScreen(33);
								break;
							case 5:
								musicOn = !musicOn;
								if (musicOn) {
									playWithDispatch(2, false);
								} else {
									stopAll();
								}
								needsRedraw2 = true;
								// When the screen below is 20, 21, 22 or 24, needsRedraw3 is also
								// set so it repaints under the changed label.
								if (menuStack[currentIndex - 1] == 20
										|| menuStack[currentIndex
												- 1] == 22
										|| menuStack[currentIndex
												- 1] == 21
										|| menuStack[currentIndex - 1] == 24) {
									needsRedraw3 = true;
								}
								break;
							case 6:
								pushScreen(4);
								break;
							case 7:

								fastDropOn = true;
								pushScreen(58);
								exitRequested3 = true;
								break;
							case 8:
								fastDropOn = true;
								exitRequested2 = true;
								pushScreen(58);
								break;
							case 15:
								for (int k = 0; k < 7; k++) {
									clearedFlags[k] = 1;
								}
								break;
							case 3:
								// While canUndo is set, entry 3 is drawn in the small font and
								// selecting it does nothing.
								if (!canUndo) {
									pushState2(2);
								}
								break;
							case 16:
								setCurrentTime(bannerY + 60);
								needsRedraw2 = true;
								break;

							case 18:
								int p1;
								popState2();
                                // Choices 1, 4, 2 and 3 map to delays 58, 70, 81 and 91. Any other
                                // choice returns after the pop without opening screen 51.
                                if (choice == 1) {
                                    p1 = 58;
                                } else if (choice == 4) {
                                    p1 = 70;
                                } else if (choice == 2) {
                                    p1 = 81;
                                } else {
                                    if (choice != 3) {
										return;
                                    }
                                    p1 = 91;
                                }
                                delayTicks = p1;
								pushScreen(51);
                                return;

							case 17:
								saveGame();
								// setSection only runs when currentAction is at least 1.
								int question = currentAction - 1;
								if (question >= 0) {
									setSection(question);
									if (currentAction == 2) {
										actionDone3[0] = true;
									}
								}
								break;
							case 19:
								if (hitMaps != null) {
									for (int k = 0; k < hitMaps[currentAction].length; k++) {
										if (!actionDone3[k]) {
											markDone(k);
										}
									}
								}
								if (actionActive == 1) {
									// Worked example: bannerY 100 and dawnTime 130 give dx 30, so
									// dawnTime becomes 160 (bannerY + 60) and shakeY moves by the
									// same 30.
									int dx = bannerY + 60 - dawnTime;
									dawnTime += dx;
									shakeY += dx;
								}
								saveGame();
								return;
                            case 9:
                                activeTrack = 0;
                                stopAll();
                                popState2();
                                if (menuStack[currentIndex] == 22) {
                                    finishStage();
                                } else if (menuStack[currentIndex] == 24) {
                                    checkLevelEnd();
                                } else if (menuStack[currentIndex] == 21) {
                                    endRound3();
                                } else if (menuStack[currentIndex] == 19) {
                                    endRound();
                                } else if (menuStack[currentIndex] == 20) {
                                    endRound2();
                                } else if (menuStack[currentIndex] == 23) {
                                    startRound();
                                }
                                break;
							default:
								break;
							}
							break;
						case 2:
							int question = findMoveDirection(choiceValues[n]);
							lastCode = choiceValues[n];
							dialogArgs = new String[] {
									String.valueOf(choiceValues[n]),
									actionNames[question],
									getMessage(question),
									String.valueOf(choiceValues[n]) };
							if (question == 1) {
								if (choice == 3 || choice == 2) {
									dialogArgs[2] = getCachedString(0, 99);
								} else if (choiceValues[n] == 2) {
									dialogArgs[2] = getCachedString(0, 98);
								}
							}
							activeTrack = 0;
							popState2();
							delayTicks = 207;
							pushScreen(51);
							break;
						case 4:
							// Entry codes pack two values as option * 3 + variant, matching the 18
							// entries built in enterState. For example, 14 gives cursorIndex 4 and
							// difficulty 2.
							cursorIndex = choiceValues[n] / 3;
							difficulty = choiceValues[n] % 3;
							actionDone = true;
							choiceA = choiceB = -1;
							activeTrack = 0;
							popState2();
							break;
						default:
							break;
						}
					}
				} else {
					switch (menuType) {
					case 0:
						activeTrack = 0;
						popState2();
						if ((menuStack[currentIndex] == 21
								&& difficulty2 != 4)
								|| (menuStack[currentIndex] == 19 && !buttonHeld)
								|| (menuStack[currentIndex] == 24 && gravityTicks != 2)
								|| (menuStack[currentIndex] == 22
										&& chainCount != 5)
								|| (menuStack[currentIndex] == 20 && fieldY != 2)) {

							dispatchPlay(13, true, true);
						}
						break;
					case 5:
					case 1:
					case 4:
						popState();
						break;
					case 3:
					case 2:
						popState();
						break;
					default:
						break;
					}
				}

				// Left/right keys adjust the value of the focused entry
				boolean flag = false;
				switch (menuType) {
				case 3:
					switch (choiceValues[cursorPositions[section]]) {
					case 14:

						if ((keyState & 0x80010) != 0) {
							// Money moves in steps of 10 for each handled key.
							setMoney(money - 10);
							flag = true;
						}
						if ((keyState & 0x100040) != 0) {
							setMoney(money + 10);
							flag = true;
						}
						break;
					default:
						break;
					}
					break;


				case 1:
					if ((keyState & 0x80010) != 0) {
						adjustValue(
								choiceValues[cursorPositions[section]],
								charLevel[choiceValues[cursorPositions[section]]] - 1);
						flag = true;
					}
					if ((keyState & 0x100040) != 0) {
						adjustValue(
								choiceValues[cursorPositions[section]],
								charLevel[choiceValues[cursorPositions[section]]] + 1);
						flag = true;
					}
					break;
				case 5:

					if ((keyState & 0x80010) != 0) {
						setValue(cursorPositions[section],
								slotValues[cursorPositions[section]] - 1);
						flag = true;
					}
					if ((keyState & 0x100040) != 0) {
						setValue(cursorPositions[section],
								slotValues[cursorPositions[section]] + 1);
						flag = true;
					}
					break;
				default:
					break;
				}
				if (flag) {
					needsRedraw2 = true;
				}
			}
		} else if (id == 1) {
			// Background panels and side columns repaint only when needsRedraw2 is set. The item
			// list below repaints on every call.
			if (needsRedraw2) {
				dispatchState(section - 1, 1);
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				graphics.setColor(0xffffff);
				graphics.fillRect(14, 8, 148, 179);
				graphics.setColor(0x146ad3);
				graphics.fillRect(137, 9, 24, 177);
				if (!compactMenu) {
					int j = 23;
					// Four slot values are drawn from y 23 in 32 px steps, and money follows at
					// 151 (23 + 4 * 32).
					for (int i = 0; i < 4; i++) {
						bannerSprite3.setSequence(0 + i);
						bannerSprite3.setPosition(149, j);

						bannerSprite3.drawClipped(graphics);
						textRenderer.drawText(graphics, "" + slotValues[i], 149,
								j + 12, 0, 1);
						j += 32;
					}
					bannerSprite3.setSequence(4);
					bannerSprite3.setPosition(149, 151);

					bannerSprite3.drawClipped(graphics);
					textRenderer.drawText(graphics, "" + money, 149, 163,
							0, 1);
				}
				graphics.setColor(0x146ad3);
				graphics.fillRect(15, 9, 24, 177);
				if (!compactMenu) {
					int j = 23;
					for (int i = 0; i < 6; i++) {
						// The current choice gets no icon, so when choice is in 1..6, five icons
						// are drawn 32 px apart.
						if (1 + i != choice) {
							cursorSprite.setSequence(i);
							cursorSprite.setPosition(27, j);

							cursorSprite.drawClipped(graphics);
							textRenderer.drawText(graphics, ""
									+ charLevel[1 + i], 27, j + 12,
									0, 1);
							j += 32;
						}
					}
				}
				graphics.setColor(0x1f83ff);
				graphics.fillRect(40, 9, 96, 11);
				textRenderer.drawText(graphics, getCachedString(0, 56),
						88, 14, 0, 3);
				graphics.setColor(0);
				graphics.fillRect(18, 187, 144, 4);
				graphics.fillRect(162, 12, 4, 179);
				drawHudIcons(0, 2, 0);

				needsRedraw2 = false;
			}
			graphics.setColor(0x0854ad);
			graphics.fillRect(40, 22, 96, 164);
			// Rows are 16 px apart starting at y 26. With ten entries the last highlight ends at
			// 170 + 14 = 184, inside the panel that stops at 186.
			int j = 26;
			for (int i = 0; i < choiceValues.length; i++) {
				if (cursorPositions[section] == i) {
					graphics.setColor(0xf1601a);
					graphics.fillRect(45, j, 86, 14);
				}
				String s = menuItemTexts[i];
				if (choiceValues[i] == 5) {
					s = formatTemplate(s, new String[] { getCachedString(0,
							musicOn ? 77 : 78) });
				}
				(canUndo && choiceValues[i] == 3 ? smallFont
						: textRenderer).drawText(graphics, s, 50, j + 7,
						0,
						2);


				j += 16;
			}
			// An empty move list shows a message instead of rows.
			if (choiceValues.length == 0 && menuType == 2) {
				textRenderer.drawWrapped(graphics, getCachedString(0, 100), 88,
						26, 86, 0, 0,
						1);
			}
		} else if (id == 2) {
			pauseGame();
			stopAll();
			needsRedraw3 = true;
			fullClip = true;
			needsRedraw2 = true;
			// Only screens 8, 9, 25 and 26 underneath get the full menu with side columns. Every
			// other screen gets the compact list.
			compactMenu = (menuStack[currentIndex - 1] != 9
					&& menuStack[currentIndex - 1] != 8
					&& menuStack[currentIndex - 1] != 25 && menuStack[currentIndex - 1] != 26);

			enterState(0);
			resetKeys();
		} else if (id == 3) {
			// The lists are dropped so the next opening rebuilds them in enterState.
			choiceValues = null;
			menuItemTexts = null;
			compactMenu = false;
			canUndo = false;
			resumeGame();
		} else if (id == 4) {
			needsRedraw2 = true;
			needsRedraw4 = true;
			pauseGame();
			fullClip = true;
			needsRedraw3 = true;
		}
	}

	// Remembers the current menu and its cursor, then opens another menu
	private static void pushState2(int newType) {
		// activeTrack is the submenu depth and indexes both save arrays, so every pushState2 must
		// pair with a popState.
		savedCursor[activeTrack] = cursorPositions[currentIndex];
		savedMenu[activeTrack] = menuType;
		activeTrack++;
		enterState(newType);
	}

	/**
	 * Reopens the saved menu type, whose enterState resets the cursor, then restores the saved
	 * cursor on top of that.
	 */
	private static void popState() {
		activeTrack--;
		enterState(savedMenu[activeTrack]);
		cursorPositions[currentIndex] = savedCursor[activeTrack];
	}

	/**
	 * Builds choiceValues and menuItemTexts for a menu type and puts the cursor on the first
	 * entry.
	 */
	private static void enterState(int type) {
		menuType = type;
		cursorPositions[currentIndex] = 0;
		boolean hasDescriptions = false;
		canUndo = false;
		byte[] items;
		switch (menuType) {
		case 0:
			if (compactMenu) {
				if (pendingEvent == -1) {
					items = new byte[] { 0, 9, 5, 6, 7, 8 };
				} else {
					items = new byte[] { 0, 5, 6, 7, 8 };
				}
			} else if (fireHeld) {
				items = new byte[] { 0, 1, 2, 3, 4, 5, 6, 10, 7, 8 };
			} else {
				items = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
			}
				choiceValues = items;
			// canUndo depends on the screen below: 25, 26, or 51 opened with delayTicks 200.
			canUndo = (menuStack[currentIndex - 1] == 25
					|| menuStack[currentIndex - 1] == 26 || (menuStack[currentIndex - 1] == 51 && delayTicks == 200));
			hasDescriptions = true;
			break;
		case 3:
			choiceValues = new byte[] { 12, 13, 14, 16, 15, 17, 18, 19 };

				hasDescriptions = true;
			break;
		case 2:
			// Matching entries are counted first so both arrays are sized exactly, then filled
			// using the same filter.
			int n = 0;
			for (int k = 1; k < 9; k++) {
				if (k != choice && k != 8
						&& findMoveDirection(k) != -1) {
					n++;
				}
			}
			choiceValues = new byte[n];
			menuItemTexts = new String[n];
			n = 0;
			for (int k = 1; k < 9; k++) {
				if (k != choice && k != 8
						&& findMoveDirection(k) != -1) {
					choiceValues[n] = (byte) k;
					menuItemTexts[n] = itemNames2[k];
					n++;
				}
			}
			break;
		case 1:
			// The five slots hold codes 1..6 minus choice, so choice must be one of 1..6.
			choiceValues = new byte[5];
			menuItemTexts = new String[5];
			n = 0;
			for (int k = 1; k <= 6; k++) {
				if (k != choice) {
					choiceValues[n] = (byte) k;
					menuItemTexts[n] = itemNames2[k];
					n++;
				}
			}
			break;
		case 4:
			choiceValues = new byte[18];
			menuItemTexts = new String[18];
			for (int k = 0; k < 18; k++) {
				choiceValues[k] = (byte) k;
				menuItemTexts[k] = optionNames[k / 3] + " (" + buttonLabels[k % 3] + ")";
			}
			break;
		case 5:
			choiceValues = new byte[4];
			menuItemTexts = new String[4];
			for (int k = 0; k < 4; k++) {
				choiceValues[k] = (byte) k;
				menuItemTexts[k] = menuLabels[k];
			}
			break;
		default:
			break;
		}
		// For these types the labels come from descriptions, indexed by entry code, and replace
		// any earlier texts.
		if (hasDescriptions) {
			menuItemTexts = new String[choiceValues.length];
			for (int k = 0; k < choiceValues.length; k++) {
				menuItemTexts[k] = descriptions[choiceValues[k]];
			}
		}
	}

	/**
	 * Opens screen 27 unless it is already on top, and clears the flag either way. Returning true
	 * tells the caller the pending action was used on this call.
	 */
	private boolean consumePending() {
		if (actionPending) {
			if (menuStack[currentIndex] != 27) {
				stopAll();
				pushScreen(27);
			}
			actionPending = false;
			return true;
		}
		return false;
	}

	private static void processQueuedKeys() {
		// A win takes precedence over a failure. Each flag is cleared so its track plays only
		// once.
		if (gameWon) {
			playWithDispatch(9, true);
			gameWon = false;
		} else if (failShown) {
			playWithDispatch(14, true);
			failShown = false;
		}
	}





	/**
	 * The loading steps are spread over update calls: the second selects sound 8, the third
	 * creates the sprite for branchTarget, and the fourth closes the resource, starts the
	 * transition and pops. backPresses is reset on opening.
	 */
	private void handleLevelEvent(int event, int section) {
		if (event == 0) {
			dispatchState(section - 1, 0);
			if (section == currentIndex) {
				backPresses++;
				if (backPresses == 2) {
					selectSound(8, false);
				} else if (backPresses == 3) {
					createSprite(branchTarget, false);
				} else if (backPresses == 4) {
					closeResource();
					startTransition();
					popState2();
				}
			}
		} else if (event == 1) {
			dispatchState(section - 1, 1);
			if (section == currentIndex) {
				drawProgressBar();
			}
		} else if (event == 2) {
			backPresses = 0;
			isActive = false;
			inTransition = true;
			setAllVisible(true);
		} else if (event == 3) {
			isActive = true;
			inTransition = false;
			setAllVisible(false);
			resetKeys();
		}
	}

	/**
	 * Appends item unless it is already present. gameState is the count of queued entries, and the
	 * queue holds 9.
	 */
	private static void addUniqueItem(int item) {
		boolean found = false;
		for (int k = 0; k < pieceQueue.length; k++) {
			if (pieceQueue[k] == item) {
				found = true;
				break;
			}
		}
		if (!found) {
			pieceQueue[gameState++] = (byte) item;
		}
	}

	private void handleSwapEvent(int event, int section) {
		if (event == 0) {
			dispatchState(section - 1, 0);
			if (section == currentIndex) {
				// Nothing spawns on the first update. From the second update on, each one spawns
				// queue entry cameraY - 2.
				if (++cameraY >= 2) {
					byte type = pieceQueue[cameraY - 2];
					int slot = allocateSlot();
					if (slot >= 0) {
						setUnitMode(type, 1);
						initActor(type, slot);
						if (blockedInput) {
							// Under blockedInput the actor starts and ends at bonusPoints, hudY,
							// so it does not travel.
							endX[type] = spriteX[type] = bonusPoints;
							endY[type] = spriteY[type] = hudY;
						}
						uiSprites[type].setFlag(65536, confirmed);
					}
				}
				// Ends after the last entry. With 3 queued, updates 2, 3 and 4 spawn entries 0..2,
				// and the fourth also clears the queue and pops. With an empty queue it closes on
				// the first update.
				if (cameraY == gameState + 2 - 1) {
					gameState = 0;
					pieceQueue = new byte[9];
					popState2();
				}
			}
		} else if (event == 1) {
			dispatchState(section - 1, 1);
			if (section == currentIndex) {
				drawProgressBar();
			}
		} else if (event == 2) {
			cameraY = 0;
			needsRedraw2 = true;
			pauseGame();
		} else if (event == 3) {
			resumeGame();
			gameOver2 = true;
			resetKeys();
		}
	}
}
