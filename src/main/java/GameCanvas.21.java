import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static GameCanvas instance;
	public static boolean loaded = false;
	public static byte[][] tileData;
	public static int selectedIndex = -1;
	public static int currentPlayerIndex = -1;
	public static int keyState;
	public static int keyState2;
	public static boolean actionPending = false;
	public static int[] menuStack = new int[8];
	public static int currentIndex = 0;
	public static boolean needsRedraw3;
	public boolean enabled = false;
	public static short[] buttonIds = {10, 8, 6, 11, 9, 7};
	public static String[] imageNames;
	public static String[] itemNames = new String[9];
	public static byte[] argSizes;
	private static byte[] keyTableQ;
	private static byte[] keyTableR;
	private static byte[] assignments;
	public static byte[][] frameData2;
	public static byte[] byteTableD;
	public static String[] labels;
	public static byte[] byteTableG;
	public static byte[][] byteRows;
	public static short[][] bufferRows2;
	public static byte[][] bufferRows;
	private static short cursorFrame;
	public static int screenWidth = 176;
	public static int bonusPoints;
	public static int cursorX;
	public static int cursorRow;
	public static int cameraX;
	public static int cameraY;
	public static int cursorIndex;
	public static boolean choosing;
	public static int energy;
	public static int attackCount;
	public static int maxEnergy;
	public static int lastPlayer;
	public static boolean aiTurn;
	public static int counter1;
	public static int counter2;
	public static int animTimer;
	public static boolean blockedInput;
	public static int[] actionQueue;
	public static int actionCount;
	public static int levelIndex;
	public static boolean canAct;
	public static int cooldown;
	public static int bannerY;
	public static int accessMask;
	public static int choice;
	public static Sprite[] uiSprites;
	public static int[] linkedSlot;
	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] objectStates;
	public static int[] actorMoveX;
	public static int[] actorMoveY;
	public static int[] objectScores;
	public static int[] attackTargets;
	public static byte[] itemIcons;
	public static byte[][] mapTiles;
	public static boolean[] actorFrozen;
	public static int[] lastMoveTurn;
	private static int[] actorPath;
	public static int[] objectLayers;
	private static int[] animFrames;
	private static int[] animSpeeds;
	private static int[] animTimers;
	private static int[] animStates;
	private static boolean[] objectVisible;
	public static int allowedUnit;
	public static boolean autoMode;
	public static int animCounter;
	public static int delayCounter;
	public static int[] objectGroups;

	/**
	 * Moves a unit diagonally: two pixels sideways for every pixel vertically,
	 * first over half of the vertical distance, then over the rest.
	 */
	private static void walkUnit(int unit, int stepW, int v) {
		if (stepW == 0 || v == 0) {
			return;
		}
		int sX = spriteX[unit];
		int sY = spriteY[unit];
		int aX = stepW > 0 ? 2 : -2;
		int aY = v > 0 ? 1 : -1;
		int wD = 0;
		int wPC;
		// With |v| > 1 the walk is cut to v >> 1 rows, which rounds toward minus infinity: v = 5
		// walks 2 rows, v = -5 walks 3. Once v reaches zero, the next pass stores the position and
		// returns.
		if (Math.abs(v) > 1) {
			wD = v >> 1;
			wPC = 0;
		} else {
			wPC = 1;
		}
		for (;;) {
			if (wPC != 0) {
				// Probes the leading corner, the leading side edge (+5 or -6) and other units. On
				// the first failure the unit keeps its last good step. Only the sign of stepW
				// matters, and each step is 2 px sideways and 1 px vertically.
				if (v == 0 || !isWalkable(sX + aX + (v < 0 ? -1 : 0), sY + aY + (v < 0 ? -3 : 2)) || !isWalkable(sX + aX + (stepW > 0 ? 5 : -6), sY + aY) || findBlockingUnit(unit, aX, aY) != -1) {
					spriteX[unit] = sX;
					spriteY[unit] = sY;
					return;
				}
				v -= aY;
				sX += aX;
				sY += aY;
			} else {
				wPC = 1;
				v = wD;
			}
		}
	}

	/**
	 * Moves a unit horizontally; the player slides around obstacles and units in the way.
	 * f counts the attempts that did not move the unit.
	 */
	private static void walkUnitHorizontal(int unit, int v, int f) {
		if (v == 0) {
			return;
		}
		boolean b1 = true;
		boolean b2 = true;
		int b3 = -1;
		int b4 = v > 0 ? 1 : -1;
		int ny = spriteX[unit];
		for (; v != 0; v -= b4) {
			b2 = true;
			if (!(b1 = isWalkable(-1 + ny + b4, -3 + spriteY[unit])) || !isWalkable(ny + b4, 2 + spriteY[unit])
					|| !(b2 = isWalkable((v < 0 ? -6 : 5) + ny + b4, spriteY[unit])) || (b3 = findBlockingUnit(unit, b4, 0)) != -1) {
				break;
			}
			ny += b4;
		}
		if (ny == spriteX[unit]) {
			// After four attempts in a row that move nothing, this gives up. That bounds the
			// mutual recursion with walkUnitVertical.
			if (++f >= 4) {
				return;
			}
		} else {
			f = 0;
		}
		spriteX[unit] = ny;
		if (unit == 0 && v != 0) {
			if (b3 != -1) {
				// Blocked by a unit, so first step one pixel vertically away from it. Passing f =
				// 4 makes that call stop at once if it cannot move. The horizontal walk is then
				// retried with the same f.
				walkUnitVertical(unit, spriteY[unit] - spriteY[b3] < 0 ? -1 : 1, 4);
				walkUnitHorizontal(unit, v, f);
				return;
			}
			int q;
			if (!b2) {
				// Slides with q = -v when the tile ahead and the tile under the leading edge share
				// the same high byte, otherwise with v.
				q = getTileAt((v < 0 ? -6 : 5) + ny + b4, spriteY[unit]) >> 8 == getTileAt((v < 0 ? -6 : 5) + ny, spriteY[unit]) >> 8
						? (v > 0 ? -v : -v) : v;
			} else {
				// If the upper probe failed, slide downward, otherwise upward, by the remaining
				// distance.
				q = !b1 ? Math.abs(v) : -Math.abs(v);
			}
			walkUnit(unit, b4, q);
		}
	}

	/**
	 * Moves a unit vertically; the player slides around obstacles and units in the way.
	 * f counts the attempts that did not move the unit.
	 */
	private static void walkUnitVertical(int unit, int v, int f) {
		if (v == 0) {
			return;
		}
		boolean b1 = true;
		boolean b2 = true;
		int b5 = -1;
		int b6 = v > 0 ? 1 : -1;
		int r = spriteY[unit];
		for (; v != 0; v -= b6) {
			b2 = isWalkable(-6 + spriteX[unit], r + b6);
			boolean b3 = isWalkable(5 + spriteX[unit], r + b6);
			b1 = isWalkable(v < 0 ? -1 + spriteX[unit] : spriteX[unit], (v < 0 ? -3 : 2) + r + b6);
			b5 = findBlockingUnit(unit, 0, b6);
			if (!b2 || !b3 || !b1 || b5 != -1) {
				break;
			}
			r += b6;
		}
		if (r == spriteY[unit]) {
			if (++f >= 4) {
				return;
			}
		} else {
			f = 0;
		}
		spriteY[unit] = r;
		if (unit == 0 && v != 0) {
			if (b5 != -1) {
				walkUnitHorizontal(unit, spriteX[unit] - spriteX[b5] < 0 ? -1 : 1, 4);
				walkUnitVertical(unit, v, f);
				return;
			}
			int q;
			if (!b1) {
				// Same high-byte comparison as the horizontal case, between the tile ahead and the
				// current tile. It decides which side to slide to.
				if (getTileAt(v < 0 ? -1 + spriteX[unit] : spriteX[unit], (v < 0 ? -3 : 2) + r + b6) >> 8
						== getTileAt(v < 0 ? -1 + spriteX[unit] : spriteX[unit], (v < 0 ? -3 : 2) + r) >> 8) {
					q = v <= 0 ? 1 : -1;
				} else {
					q = v > 0 ? 1 : -1;
				}
			} else {
				// If the left edge is blocked, slide right, otherwise left.
				q = !b2 ? 1 : -1;
			}
			walkUnit(unit, q, v);
		}
	}

	private static void setUnitAnimation(int unit) {
		if (uiSprites[unit] == null) return;
		switch (uiSprites[unit].sequence) {
			case 4: case 5: case 8: case 9:
				uiSprites[unit].setSequence(0);
				break;
			case 6: case 7: case 10: case 11:
				uiSprites[unit].setSequence(2);
				break;
		}
	}

	private static void saveUnitState(int idx) {
		// objectVisible marks that a saved copy exists. A second save does not overwrite the
		// first, and restore does nothing without a save.
		if (!objectVisible[idx]) {
			animFrames[idx] = spriteX[idx];
			animSpeeds[idx] = spriteY[idx];
			if (uiSprites[idx] != null) {
				animTimers[idx] = uiSprites[idx].flags;
			}
			objectVisible[idx] = true;
		}
	}

	private static void restoreUnitState(int idx) {
		if (objectVisible[idx]) {
			spriteX[idx] = animFrames[idx];
			spriteY[idx] = animSpeeds[idx];
			if (uiSprites[idx] != null) {
				uiSprites[idx].flags = animTimers[idx];
			}
			objectVisible[idx] = false;
		}
	}

	private static void clearUnitPath(int idx) {
		actorMoveX[idx] = 0;
		actorMoveY[idx] = 0;
	}

	private static void initUnits() {
		int offset = 0;
		byte[] data = getPageData(1);
		for (int i = 0; i < 9; i++) {
			objectStates[i] = 1;
			actorPath[i] = -1;
			linkedSlot[i] = -1;
			actorFrozen[i] = false;
			objectScores[i] = -1;
			attackTargets[i] = -1;
			itemIcons[i] = -1;
			objectLayers[i] = -1;
			objectVisible[i] = false;
			// Each unit reads 5 bytes from page 1: a zero first byte sets flag 16, then four
			// time-slot entries. Nine units use 45 bytes.
			setActorFlag(i, 16, data[offset++] == 0);
			mapTiles[i] = new byte[4];
			System.arraycopy(data, offset, mapTiles[i], 0, 4);
			offset += mapTiles[i].length;
			// There is no previous mode yet, so no exit handler runs.
			setUnitModeOnly(i, 2);
		}
		// Drops page 1 once its data is parsed.
		tileData[1] = null;
	}

	private static int findBlockingUnit(int unit, int deltaX, int deltaY) {
		int blockIx = -1;
		if (unit == 0) {
			// Player: check against every unit with flag 2 set
			for (int u = 0; u < 9; u++) {
				// Returns the lowest-indexed blocking unit. The player only checks units with flag
				// 2, and it skips itself.
				if (hasActorFlag(u, 2) && !isPathClear(unit, u, deltaX, deltaY)) {
					blockIx = u;
					break;
				}
			}
		} else {
			// Other units: check against the player only
			boolean playerCollision = !isPathClear(unit, 0, deltaX, deltaY);
			if (playerCollision) {
				blockIx = 0;
			}
		}
		return blockIx;
	}

	/**
	 * Checks collision between two units.
	 * Returns true if unit A can move without colliding with unit B.
	 */
	private static boolean isPathClear(int a, int b, int stepX, int stepY) {
		boolean isPassDelta = true;
		if (a != b && !hasActorFlag(a, 1024)) {
			int a_pdx = (spriteX[a] + stepX) - spriteX[b];
			int a_pdy = (spriteY[a] + stepY) - spriteY[b];
			int sign_pdx = a_pdx < 0 ? ((stepX < 0 ? 1 : 0)) : ((stepX > 0 ? 1 : 0));
			int sign_pdy = a_pdy < 0 ? ((stepY < 0 ? 1 : 0)) : ((stepY > 0 ? 1 : 0));
			// Blocked only inside a 12 by 6 px box around b, and only if the step does not move
			// away from b on either axis. A zero step on an axis never counts as moving away.
			// Units with flag 1024 pass through everything.
			if (Math.abs(a_pdx) <= 12 && Math.abs(a_pdy) <= 6 && sign_pdx == 0 && sign_pdy == 0) {
				isPassDelta = false;
			}
		}
		return isPassDelta;
	}

	private static boolean canUnitEnter(int unit, int direction) {
		if (unit == 0) {
			return true;
		}
		// The order of checks matters: the player is always allowed, choice and unit 8 never are,
		// and allowedUnit is admitted even while input is blocked.
		if (unit == choice || unit == 8) {
			return false;
		}
		if (allowedUnit == unit) {
			return true;
		}
		if (blockedInput) {
			return false;
		}
		switch (checkPairRelation(unit, direction)) {
			case 1: return true;
			case 2: return false;
		}
		switch (getSlotStatus(unit, direction)) {
			case 1: return true;
			case 2: return false;
		}
		int wallDirection = getTileDirection(unit, bannerY);
		// -3 takes the entry of choice instead. When all four low bits of accessMask are set, the
		// unit is refused.
		if (wallDirection == -3) {
			wallDirection = getTileDirection(choice, bannerY);
			boolean allBitsSet = true;
			for (int i = 0; i < 4; i++) {
				if ((accessMask & (1 << i)) == 0) {
					allBitsSet = false;
					break;
				}
			}
			if (allBitsSet) {
				return false;
			}
		}
		int pairPartner = findPairPartner(unit, wallDirection);
		int otherTarget = findOtherOwner(unit, wallDirection);
		// A pair partner's entry takes precedence over another owner's.
		if (pairPartner != -1) {
			wallDirection = getTileDirection(pairPartner, bannerY);
		} else if (otherTarget != -1) {
			wallDirection = getTileDirection(otherTarget, bannerY);
		}
		// -2 matches any direction.
		return (wallDirection == direction || wallDirection == -2);
	}

	/**
	 * Returns the unit's entry for the given time.
	 * Splits the 1440-tick cycle into 4 slots of 360 ticks.
	 */
	private static int getTileDirection(int unit, int time) {
		// Time must not be negative. For example, 800 % 1440 = 800 and 800 / 360 = 2, so entry 2
		// of the unit's four is used.
		int timeSlot = (time % 1440) / 360;
		return mapTiles[unit][timeSlot];
	}

	private static int findMoveDirection(int unit) {
		if (hasActorFlag(unit, 2)) {
			return lastMoveTurn[unit];
		}
		int i = 0;
		// Returns the first direction from 0 to 6 the unit may enter, or -1 if there is none.
		for (i = 0; i < 7; i++) {
			if (canUnitEnter(unit, i)) {
				break;
			}
		}
		return i == 7 ? -1 : i;
	}

	/**
	 * Releases a unit's sprite.
	 */
	private static void releaseUnit(int unit) {
		if (uiSprites[unit] != null) {
			uiSprites[unit].release();
			uiSprites[unit] = null;
		}
	}

	/**
	 * Sets unit mode, running the old mode's exit handler and the new mode's enter handler.
	 * Handler actions: 0 update, 2 enter, 3 exit.
	 */
	private static void setUnitMode(int unit, int mode) {
		dispatchUnitMode(unit, 3);
		objectGroups[unit] = mode;
		dispatchUnitMode(unit, 2);
	}

	/**
	 * Sets unit mode, running only the new mode's enter handler.
	 */
	private static void setUnitModeOnly(int unit, int mode) {
		objectGroups[unit] = mode;
		dispatchUnitMode(unit, 2);
	}

	/**
	 * Dispatches to mode-specific handler.
	 */
	private static void dispatchUnitMode(int unit, int action) {
		switch (objectGroups[unit]) {
			case 0: updateIdleUnit(unit, action); return;
			case 1: updateSeekingUnit(unit, action); return;
			case 2: updateWaitingUnit(unit, action); return;
			case 3: updateStoppedUnit(unit, action); break;
			// Unknown modes are ignored.
			default: break;
		}
	}

	/**
	 * Mode 0: runs the unit's AI, queues it and plays an idle animation after a delay without input.
	 */
	private static void updateIdleUnit(int unit, int action) {
		if (action == 0) {
			updateActorAi(unit);
			// At 71 per update, a counter starting at 200 triggers on the third update.
			animCounter -= 71;
			if (animCounter < 0) {
				updateNeighbors(spriteX[unit], spriteY[unit]);
				animCounter = 200;
			}
			// actionQueue must have room for every unit queued during one update.
			actionQueue[actionCount++] = unit;
			if (!autoMode && !aiTurn && (keyState2 & 0x408020) != 0 && cooldown > 0) {
				// Skips the idle exit handler, so flag 2 stays set. Execution continues with the
				// rest of this update.
				setUnitModeOnly(unit, 3);
			}
			if (!actorFrozen[unit]) {
				if (keyState != 0) {
					// Any key restarts the idle delay. 15000 / 71 means about 212 updates without
					// input.
					delayCounter = 15000;
					return;
				}
				// The sprite must exist in this mode. Sequences 0 and 1 map to 32, and 2 and 3 map
				// to 33. The previous sequence is restored when the last idle frame is shown.
				if (uiSprites[unit].sequence != 33 && uiSprites[unit].sequence != 32) {
					delayCounter -= 71;
					if (delayCounter <= 0) {
						animStates[unit] = uiSprites[unit].sequence;
						if (uiSprites[unit].sequence == 0 || uiSprites[unit].sequence == 1) {
							uiSprites[unit].setSequence(32);
							return;
						}
						if (uiSprites[unit].sequence == 2 || uiSprites[unit].sequence == 3) {
							uiSprites[unit].setSequence(33);
							return;
						}
					}
				} else if (uiSprites[unit].isLastFrame()) {
					uiSprites[unit].setSequence(animStates[unit]);
					delayCounter = 15000;
					return;
				}
			}
		} else {
			if (action == 2) {
				setActorFlag(unit, 2, true);
			} else if (action == 3) {
				setActorFlag(unit, 2, false);
			}
		}
	}

	/**
	 * Mode 1: runs the unit's AI and keeps it queued while flag 2 stays set.
	 */
	private static void updateSeekingUnit(int unit, int action) {
		if (action == 0) {
			updateActorAi(unit);
			setActorFlag(unit, 1024, (hasActorFlag(unit, 512) || hasActorFlag(unit, 64) || hasActorFlag(unit, 8)));
			// A unit marked with flag 8 waits until bannerY reaches its deadline while the menu
			// top is 9. Clearing flag 2 then sends it back to mode 2.
			if (hasActorFlag(unit, 8) && bannerY >= objectLayers[unit] && menuStack[currentIndex] == 9) {
				objectLayers[unit] = -1;
				setActorFlag(unit, 2, false);
			}
			if (!hasActorFlag(unit, 2)) {
				setUnitMode(unit, 2);
				return;
			}
			if (!hasActorFlag(unit, 8) && !canUnitEnter(unit, levelIndex) && !isTargetScreen(unit) && !blockedInput) {
				setActorFlag(unit, 8, true);
				actionQueue[actionCount++] = unit;
				setActorFlag(unit, 1024, true);
				// Sets the deadline 5 ticks ahead. The unit passes through others in the meantime.
				objectLayers[unit] = bannerY + 5;
				return;
			}
			actionQueue[actionCount++] = unit;
			return;
		}
		if (action == 2) {
			if (uiSprites[unit] == null) {
				uiSprites[unit] = buildSprite(unit, true, true);
			}
			setActorFlag(unit, 2, true);
			setActorFlag(unit, 8, false);
			setActorFlag(unit, 64, false);
			lastMoveTurn[unit] = levelIndex;
			return;
		}
		if (action == 3) {
			// Exit frees the unit's slot and its sprite. Enter builds a sprite only if none is
			// held.
			freeSlot(actorPath[unit]);
			releaseUnit(unit);
			setActorFlag(unit, 512, false);
		}
	}

	/**
	 * Mode 2: waits until the unit may enter, then gives it a slot or offers it as a choice.
	 */
	private static void updateWaitingUnit(int unit, int action) {
		if (action == 0) {
			if (canUnitEnter(unit, levelIndex)) {
				if (unit == 0) {
					setUnitMode(unit, 0);
					return;
				}
				// At most two slots can be active at once.
				if (blockedInput || countActiveSlots() >= 2) {
					return;
				}
				if (canAct) {
					int freeSlotIndex = allocateSlot();
					if (freeSlotIndex >= 0) {
						setUnitMode(unit, 1);
						initActor(unit, freeSlotIndex);
					}
					return;
				}
				// Flag 2048 makes the unit be offered as a choice only once. It is cleared when
				// the unit cannot enter, so the unit can be offered again later.
				if (hasActorFlag(unit, 2048) || menuStack[currentIndex] != 9) {
					return;
				}
				choosing = true;
				addChoice(unit);
				setActorFlag(unit, 2048, true);
			} else {
				setActorFlag(unit, 2048, false);
			}
		} else {
			if (action == 2) {
				setActorFlag(unit, 2, false);
				objectLayers[unit] = -1;
			} else if (action != 3) {
				return;
			}
			setActorFlag(unit, 2048, false);
			setActorFlag(unit, 512, false);
		}
	}

	/**
	 * Mode 3: keeps the unit queued; entering this mode switches the game state.
	 */
	private static void updateStoppedUnit(int unit, int action) {
		if (action == 0) {
			actionQueue[actionCount++] = unit;
			return;
		}
		if (action == 2) {
			updateActorAi(unit);
			instance.setState(25);
		}
	}

}
