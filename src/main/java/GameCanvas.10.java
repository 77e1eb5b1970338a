import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static boolean ready = false;
	public static int mode;
	public static InputStream resourceStream;
	public static byte[][][] resourceCache = new byte[25][][];
	public static int randomSeed = (int) System.currentTimeMillis();
	public static int frameDelay = 50;
	public static int frameStep = 1;
	public static int pendingIndex = -1;
	public static byte[][] dataTable;
	public static int[] laneIndices = { 13, 9, 14 };
	public static int keyState;
	public static int keyState2;
	public static int keyReleased;
	public static int animTick2;
	public Graphics graphics;
	public static int currentIndex = 0;
	public String message;
	public static byte[] byteTableN;
	public static int timer;
	public static int counter;
	public static boolean fireHeld = false;
	public static int cursor;
	public static Image background;
	public static int menuPage = 0;
	public static int screenHeight = 208;
	public int canvasState;
	public static boolean gameWon;
	public static boolean failShown;
	public static int difficulty;
	public static int choiceA;
	public static int choiceB;
	public static int selectedSlot;
	public static int total;
	public static boolean active;
	public static int[] counters = new int[7];
	public static boolean confirmed2 = false;
	public static boolean fadeIn;
	private static Sprite mainSprite;
	public static Sprite[] iconSprites;
	private static int currentRow;
	private static int nextRow;
	private static Sprite backgroundSprite;
	private static Sprite leftPanelSprite;
	private static Sprite rightPanelSprite;
	private static Sprite buttonSprite2;
	private static Sprite cursorSprite3;
	private static int anchorX;
	private static int anchorY;
	private static int hitCooldown;
	private static boolean needRowRefresh;
	private static int[] menuXs;
	private static int[] menuYs;
	private static int elapsedTicks;
	private static boolean buttonHeld;
	private static boolean autoMode3;
	public static int activeLayers;
	private static int speedIndex;
	private static int speedTarget;
	private static int speed;
	private static int scrollPhase;
	private static int distance;
	private static boolean active2;
	public static int accel;
	public static boolean inRange;
	public static int moves;
	public static byte[][] rowPatterns;
	public static byte[][] rowDeltas;

	public static int energy3;
	public static int attackPower;
	public static boolean[] flags;
	public static boolean rowAligned;
	public final static byte accelSteps[] = { 3, 3, 3, 3, 3, 6, 6, 6, 6, 9, 9, 9 };

	public static short[] ballWidths = { 20, 17, 20, 20 };
	public static short[] ballHeights = { 40, 38, 138, 45 };

	public static short[] levelOffsets = { 70, 0 };
	public static short[] levelLengths2 = { 8000, 7500 };
	private final static short laneX2[] = { 44, 88, 132 };
	public static int hitRow = -1;
	public static int hitLane = -1;
	public static int hitTimer = -1;

	public static Sprite[] extraSprites;
	private static int delayTicks;
	public static int levelIndex;
	public static int bannerY;
	private static Sprite textRenderer;
	private static boolean answered;
	public static int choice;

	/**
	 * The flag selects the phase: 0 updates, 1 paints, 2 resets, 3 releases sprites and data, and
	 * 4 pauses.
	 */
	private void run2(int flag, int currentState) {
		int index = currentState;
		if (flag == 0) {
			if (consumePending()) {
				return;
			}
			dispatchState(currentState - 1, flag);
			if (currentState == currentIndex) {
				if (!active2) {
					pushState(13);
					return;
				}
				if (buttonHeld) {
					processQueuedKeys();
					if ((keyState2 & 0x408020) != 0) {
						if (delayTicks == 205) {
							if (levelIndex != byteTableN[choice - 1]) {
								selectedSlot = byteTableN[choice - 1];
								active = false;
								confirmed2 = false;
							}
							fadeIn = !autoMode3;
						}
						if (!answered) {
							setCurrentTime(bannerY + 20);
							int index2 = autoMode3 ? 0 : 1;
							counters[selectedSlot] = (index2 == 0) ? choiceA : choiceB;
						}
						setPending(flag, autoMode3);
						if (answered) {
							pushState(75);
							return;
						}
						replaceState(9);
						return;
					}
				} else {
					// lane change
					if ((keyState2 & 0x100248) != 0 && speedIndex < 2 && speedTarget <= anchorX) {
						mainSprite.setSequence(2);
						attackPower = speedIndex;
						speedTarget = laneX2[++speedIndex];
					}
					if ((keyState2 & 0x80092) != 0 && speedIndex > 0 && speedTarget >= anchorX) {
						mainSprite.setSequence(3);
						attackPower = speedIndex;
						speedTarget = laneX2[--speedIndex];
					}

					if ((keyReleased & 0x200100) != 0) {
						mainSprite.setSequence(0);
					} else if (speed >= 14) {
						if (mainSprite.sequence == 0) {
							mainSprite.setSequence(4);
						} else if (mainSprite.sequence == 4 && mainSprite.isLastFrame()) {
							mainSprite.setSequence(5);
						}
					} else if (mainSprite.sequence == 5) {
						mainSprite.setSequence(6);
					} else if (mainSprite.sequence == 6 && mainSprite.isLastFrame()) {
						mainSprite.setSequence(0);
					}
					// The round ends only after the cooldown clears, so the last hit's blink plays
					// out first.
					if (activeLayers == 0 && hitCooldown == 0) {
						endRound();
						return;
					}
					if (anchorX != speedTarget) {
						// The divisor falls from 4 to 2 as speed rises, since (speed - 1) / 6 is
						// 0..2 for speeds 1..18. The slide then snaps once within 8 px.
						int div = 4 - (speed - 1) / 6;
						anchorX += (speedTarget - anchorX) / div;
						if (Math.abs(speedTarget - anchorX) <= 8) {
							anchorX = speedTarget;
							mainSprite.setSequence(0);
						}
					}
					elapsedTicks++;
					distance += speed;
					scrollPhase += speed;
					if (scrollPhase >= 34) {
						scrollPhase -= 34;
					}
					updateCollisions();

					if ((keyState & 0x200100) != 0) {
						speed = Math.min(Math.max(speed - 2, 1), 18);
						accel = 0;
						if (mainSprite.sequence == 5) {
							mainSprite.setSequence(6);
						} else {
							mainSprite.setSequence(1);
						}
					} else {
						// This maps speed 1..18 onto the 12 accelSteps entries. For example, speed
						// 18 gives 17 * 12 / 18 = 11, the last entry.
						int prev = (speed - 1) * 12 / 18;
						int last = speed;
						if (accel >= accelSteps[prev]) {
							speed += 1;
							speed = Math.min(Math.max(speed, 1), 18);
							// While a hit cooldown runs, speed cannot rise past 5.
							if (speed > 5 && hitCooldown > 0) {
								speed = last;
							}
							accel = 0;
						} else {
							accel = accel + 1;
						}
					}

					if (moves <= 0 || distance >= levelLengths2[difficulty]) {
						endRound();
						return;
					}
					mainSprite.update();

					// 60000 / 71 gives about 845 ticks before the round ends. The HUD shows moves
					// / 1000, so it starts at 60.
					moves -= 71;
					if (fireHeld && (keyState & 0x400) != 0) {
						autoMode3 = true;
						beginFinish();
					}
					if ((keyState2 & 0x4000) != 0) {
						stopAll();
						pushState(27);
						return;
					}
				}
			}
			return;
		}

		if (flag == 1) {
			if (active2) {
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				// scrollPhase stays 0..33, so the background offset runs from -34 to -1 and the
				// image always covers the top edge.
				graphics.drawImage(background, 0, -(34 - scrollPhase % 35), graphics.TOP | graphics.LEFT);
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				mainSprite.setPosition(anchorX, 156);
				// blink while recovering from a hit
				if ((hitCooldown <= 6) || ((hitCooldown & 1) == 0)) {
					mainSprite.draw(graphics);
				}
				if (currentRow >= 0) {
					for (int q = 0; q < menuXs.length; ++q) {
						byte type;
						if ((type = rowPatterns[currentRow][q]) != -1) {
							int y = distance - menuXs[q];
							int b2 = q % 3;
							iconSprites[type].setPosition(laneX2[b2], y);
							int[] bounds;
							if ((bounds = iconSprites[type].getBounds())[3] > 0 && bounds[2] < 208) {
								iconSprites[type].draw(graphics);
							}
						}
					}
				}

				for (int r = 1; r < 19; ++r) {
					int yy;
					if ((yy = distance - (r) * (levelLengths2[difficulty] / 19)) > 0 && yy < 208 + 38) {
						buttonSprite2.setPosition(156, yy);
						buttonSprite2.draw(graphics);
					}
				}

				rightPanelSprite.draw(graphics);

				// speedometer needle
				int dx = 160 + (sin(140 + speed * 175 / 18) * 12 >> 12);
				int dy = 194 + (sin(90 - (140 + speed * 175 / 18)) * 12 >> 12);
				graphics.setColor(0xFFF1E4);
				graphics.drawLine(160, 194, dx, dy);
				graphics.setColor(0x0854AD);
				graphics.fillRect(160 - 16, 156, 28, 11);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(160 - 17, 156 - 1, 29, 12);

				int L1 = moves / 1000;
				textRenderer.drawText(graphics, L1 + "", 158, 161, 0, 3);

				graphics.setColor(0x0854AD);
				graphics.fillRect(160 - 16, 140, 28, 11);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(160 - 17, 140 - 1, 29, 12);

				textRenderer.drawText(graphics, "x " + (activeLayers), 158, 145, 0, 3);

				// progress bar
				int a = distance * 153 / levelLengths2[difficulty];
				graphics.setColor(0x25A0FF);
				graphics.fillRect(6, 14 + 153 - a, 5, a);
				graphics.setColor(0x0854AD);
				graphics.fillRect(6, 15, 5, 152 - a);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(6 - 1, 14, 6, 153);
				cursorSprite3.setSequence(1);
				cursorSprite3.setPosition(8, 14 + 153 - a);
				cursorSprite3.draw(graphics);
				if (!buttonHeld && ((animTick2 & 0x3) < 2)) {
					if (rowAligned) {
						// mark the lanes of the two nearest obstacles of the next row
						boolean[] z = new boolean[3];
						int[] jk = new int[3];
						for (int t = 0; t < 3; ++t) {
							// The level length is the sentinel for an empty lane, since no slot
							// offset reaches it.
							jk[t] = levelLengths2[difficulty];
							z[t] = false;
						}

						for (int t = 0; t < 6; ++t) {
							if (rowPatterns[nextRow][t] != -1) {
								if (menuYs[t] < jk[t % 3]) {
									jk[t % 3] = menuYs[t];
								}
							}
						}

						// This picks up to two lanes whose next-row obstacles have the smallest
						// menuYs.
						for (int t = 0; t < 2; ++t) {
							int min = levelLengths2[difficulty];
							int index2 = -1;
							for (int j = 0; j < 3; ++j) {
								if (jk[j] < min) {
									index2 = j;
									min = jk[j];
								}
							}
							if (index2 != -1) {
								z[index2] = true;
								jk[index2] = levelLengths2[difficulty];
							}
						}

						for (int t = 0; t < 3; ++t) {
							if (flags[t] && z[t]) {
								cursorSprite3.setSequence(0);
								cursorSprite3.setPosition(laneX2[t], 5);
								cursorSprite3.draw(graphics);
							}
						}
					}

				}
			}
			if (index == currentIndex) {
				if (buttonHeld) {
					drawBorderBox(48, 81, 80, 46);
					textRenderer.drawWrapped(graphics, autoMode3 ? getCachedString(0, 62) : getCachedString(0, 63),
							88, 80 + 24, 80 - 8, 0, 0, 3);
					drawIconPair(-1, 2);
				} else {
					drawIconPair(3, -1);
				}
			}
			return;
		}

		if (flag != 2) {
			if (flag == 3) {
				if (mainSprite != null) {
					mainSprite.release();
					mainSprite = null;
				}
				if (backgroundSprite != null) {
					backgroundSprite.release();
					backgroundSprite = null;
				}
				if (leftPanelSprite != null) {
					leftPanelSprite.release();
					leftPanelSprite = null;
				}

				if (rightPanelSprite != null) {
					rightPanelSprite.release();
					rightPanelSprite = null;
				}

				if (cursorSprite3 != null) {
					cursorSprite3.release();
					cursorSprite3 = null;
				}

				resumeGame();

				rowPatterns = null;
				rowDeltas = null;
				flags = null;
				if (frameStep == 1) {
					for (int i = 0; i < laneIndices.length; ++i) {
						releasePlayer(laneIndices[i]);
					}
				}

			} else if (flag == 4) {
				pauseGame();
			}
			return;
		}
		resetGame();
		active2 = false;
		pauseGame();

		resetKeys();
	}

	private static void resetGame() {
		gameWon = false;
		failShown = false;
		scrollPhase = 0;
		speedIndex = 1;
		speedTarget = laneX2[speedIndex];
		anchorX = speedTarget;
		distance = 208;
		elapsedTicks = 0;
		buttonHeld = false;
		hitCooldown = 0;

		currentRow = -1;
		autoMode3 = false;
		needRowRefresh = true;
		anchorY = 156;

		accel = 0;
		inRange = false;
		moves = 60000;

		flags = new boolean[3];

		activeLayers = 2;
		// Every round starts at speed 4.
		speed = Math.min(Math.max(4, 1), 18);

		loadLevel();
		if (mainSprite != null) {
			mainSprite.setSequence(0);
		}
	}

	private static void beginFinish() {
		speed = 0;
		buttonHeld = true;
	}

	private static void updateCollisions() {
		int i, q, m;
		if (currentRow >= 0) {
			if (!inRange) {
				for (i = 0; i < menuXs.length; ++i) {
					if ((m = rowPatterns[currentRow][i]) != -1) {
						// inRange is set once any obstacle's bottom edge passes the top of the
						// screen. From then on, deltas move the row.
						if ((distance - menuXs[i] + (ballHeights[m] >> 1)) > 0) {
							inRange = true;
							break;
						}
					}
				}
			} else {
				if (!rowAligned) {
					int y;
					rowAligned = true;
					for (i = 0; i < menuXs.length; ++i) {
						if ((m = rowPatterns[currentRow][i]) != -1) {
							// rowAligned becomes true only when every obstacle centre is at y 182
							// or lower. Only then are next-row warnings drawn.
							if ((y = (distance - menuXs[i])) < 182) {
								rowAligned = false;
								break;
							}
						}
					}
				}
			}
		}

		// needRowRefresh must be true whenever currentRow is -1. resetGame sets it, so the first
		// call builds a row here instead of reading rowPatterns[-1].
		if (!needRowRefresh) {

			needRowRefresh = true;
			for (i = 0; i < menuXs.length; ++i) {
				if ((m = rowPatterns[currentRow][i]) != -1) {
					// The row is kept while any obstacle's top edge is still above y 208. Once all
					// have passed, the next call loads a new row.
					if (((distance - menuXs[i]) - (ballHeights[m] >> 1)) < 208) {
						needRowRefresh = false;
						break;
					}

				}
			}
		} else {
			// Once a row exists, it becomes the previewed nextRow, so the lane warnings drawn for
			// it stay correct. energy3 must be at least 1.
			currentRow = currentRow < 0 ? randomInt(0, energy3 - 1) : nextRow;
			nextRow = randomInt(0, energy3 - 1);
			rowAligned = false;
			for (i = 0; i < 3; i++) {
				flags[i] = false;
			}
			for (i = 0; i < 6; i++) {
				if ((m = rowPatterns[nextRow][i]) != -1) {
					q = i % 3;
					flags[q] = true;
				}
			}

			for (i = 0; i < menuXs.length; ++i) {
				// Slots 0-2 are the far rank and 3-5 the near rank, 50 apart. Screen y = distance
				// - menuXs, so with difficulty 0 slot 0 starts at y = -170 and slot 3 at y = -120,
				// above the screen.
				menuXs[i] = distance + levelOffsets[difficulty] + (3 - i / 3 - 1) * 50;
				menuYs[i] = levelOffsets[difficulty] + (3 - i / 3 - 1) * 50;
				if (rowPatterns[nextRow][i] != -1) {
					menuYs[i] += ballHeights[rowPatterns[nextRow][i]];
				}
			}
			needRowRefresh = false;
			inRange = false;
		}

		// The player hitbox is 22 px wide around anchorX and spans y 133 to 179.
		q = (anchorX - 11);
		m = (q + 22);

		for (i = 0; i < menuXs.length; ++i) {
			byte[] t = rowPatterns[currentRow];
			byte b;
			if ((b = t[i]) != -1) {
				int p = distance - menuXs[i];
				int b2 = i % 3;
				int r1 = laneX2[b2] - (ballWidths[b] >> 1), r2 = r1 + ballWidths[b];
				int y = p - (ballHeights[b] >> 1), zz = y + ballHeights[b];

				if ((q >= r1 || m >= r1) && (q <= r2 || m <= r2) && (133 >= y || 179 >= y)
						&& (133 <= zz || 179 <= zz)) {
					hitTimer = -1;
					hitRow = -1;
					hitLane = -1;
					// The player was still sliding into this obstacle's lane, so they snap back to
					// the lane they left, stored in attackPower. hitRow stays -1, so the damage
					// below still applies.
					if (anchorX != speedTarget && laneX2[b2] == speedTarget) {
						anchorX = laneX2[attackPower];
						speedIndex = attackPower;
						speedTarget = laneX2[attackPower];
					} else if (133 < y) {
						hitRow = i;
						hitLane = laneX2[b2];
						hitTimer = 15;
					}
					if (hitRow < 0) {
						// A layer is lost only when not already recovering, so one contact costs
						// at most one layer per cooldown.
						if (activeLayers > 0 && hitCooldown == 0) {
							--activeLayers;
						}

						speed = Math.min(Math.max(0, 1), 18);
						hitCooldown = 1;
						// A negative accel delays the next speed-up. At speed 1, accelSteps[0] is
						// 3, so the first step comes after 13 ticks.
						accel = -10;
					}
					mainSprite.setSequence(0);
					break;
				}
			}
		}

		if (inRange) {
			if (hitTimer > 0)
				--hitTimer;
			for (i = 0; i < menuXs.length; ++i) {
				// While hitTimer runs, obstacles in the marked lane stop getting their delta once
				// they are below y 133.
				if (hitTimer != 0) {
					if (rowPatterns[currentRow][i] != -1 && (laneX2[i % 3] == hitLane)) {
						if ((distance - menuXs[i]) < 133) {
							menuXs[i] += rowDeltas[currentRow][i];
							menuYs[i] += rowDeltas[nextRow][i];
						}
					} else {
						menuXs[i] += rowDeltas[currentRow][i];
						menuYs[i] += rowDeltas[nextRow][i];
					}
				} else {
					menuXs[i] += rowDeltas[currentRow][i];
					menuYs[i] += rowDeltas[nextRow][i];
				}
			}
		}
		if (hitCooldown > 0) {
			++hitCooldown;
			if (hitCooldown > 30) {
				hitCooldown = 0;
			}
		}
	}

	private static void loadLevel() {
		selectSound(22, false);
		byte[] data = getPageData(3);
		closeResource();
		int offset = 0;
		byte i;
		byte b1, b2;
		// The header holds two row counts, one per difficulty. Each row takes 12 bytes: 6 pattern
		// bytes, then 6 delta bytes.
		b1 = (byte) readUByte(data, offset++);
		b2 = (byte) readUByte(data, offset++);

		if (difficulty == 0) {
			i = b1;
		} else {
			i = b2;
			offset = (2 + (12 * i));
		}

		energy3 = (i);

		rowPatterns = new byte[energy3][];
		rowDeltas = new byte[energy3][];
		for (int j = 0; j < energy3; ++j) {
			rowPatterns[j] = new byte[6];
			rowDeltas[j] = new byte[6];

			for (int k = 0; k < 6; ++k) {
				rowPatterns[j][k] = (byte) readUByte(data, offset++);
			}
			for (int k = 0; k < 6; ++k) {
				rowDeltas[j][k] = (byte) readUByte(data, offset++);
			}
		}
	}

	private static void endRound() {
		beginFinish();
		if (!autoMode3) {
			// If autoMode3 was already set by the fire shortcut, the round counts as won.
			// Otherwise, a win needs the full length reached with a layer left.
			autoMode3 = ((distance >= levelLengths2[difficulty]) && activeLayers != 0);
		}
		if (autoMode3)
			gameWon = true;
		else
			failShown = true;
	}

}
