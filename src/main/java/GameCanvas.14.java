import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean gamePaused = false;
	public static boolean soundEnabled = false;
	public static int gameState;
	public static byte[][] stringTables;
	public static byte[][][] sectionData = new byte[25][][];
	public static int randomSeed = (int) System.currentTimeMillis();
	public static int frameDelay = 50;
	public static int speedFactor = 1;
	public static int[] pairOffsets = {0, 2};
	public static int keyPressed;
	public static int keyState;
	public static int keyReleased;
	public Graphics graphics;
	public static int currentIndex = 0;
	private boolean exitRequested = false;
	private static byte[] primaryBuffer;
	private static byte[] secondaryBuffer;
	public static byte[][] levelRows;
	private static boolean needsRedraw2;
	public static SpriteNode buttonSprite;
	public static int cursorX;
	public static int cursorY;
	public static int difficulty3;
	public static String infoText;
	public static int scrollX = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static boolean autoPlay;
	public static int difficulty;
	public static int choiceA;
	public static int choiceB;
	public static byte[] inventory = new byte[6];
	public static int fieldWidth;
	public static int enemyCount2;
	public static int selectedSlot;
	public static int animStep;
	public static boolean busy;
	private static byte[] byteRowsV;
	private static boolean gameOver = false;
	private static int frameTimer;
	private static int textTimer;
	private static int nextTextY;
	private static short historyPos;
	public static int animState;
	private static int branchTarget;
	private static boolean leftAligned;
	public static int tickCounter = 0;
	public static int cursorIndex;
	public static boolean resetPending;
	public static boolean actionDone;
	public static int[] counters = new int[7];
	public static boolean confirmed2 = false;
	public static boolean buyPending;
	public static boolean quitFlag;
	public static int menuValue;
	public static int fadeCounter;
	public static int fadeTarget;
	public static int nodeCount;
	public static byte[] bodyBytes;
	public static int linkCount;
	public static byte[] bufferB;
	private static SpriteNode activePopup;
	private static SpriteNode[] layers;
	private static String[] labels2;
	private static int lineIndex;
	private static int boxX;
	private static int boardWidth;
	private static int cellSize;
	private static int boardHeight;
	private static short[] history;
	private static boolean choiceMode;
	private static int delayTicks;
	public static boolean blockedInput;
	public static boolean isActive;
	public static short selectedItem;
	public static boolean skipRequested;
	public static boolean choiceActive;
	public static boolean boxShown;
	public static boolean firstLine;
	public static boolean cheatsEnabled;
	public static int lastCode;
	public static String[] dialogArgs;
	public static int levelIndex;
	public static int bannerY;
	public static int choiceTarget;
	public static int[][] actionTable;
	public static byte actionActive;
	public static byte actionIndex;
	public static byte actionStep;
	public static int dawnTime;
	public static int[] cursorPositions;
	public static String titleText;
	public static String[] choiceLabels;
	private static SpriteNode smallFont;
	public static int choice;
	private static boolean fadeIn2;
	private static boolean fadeActive;
	public static SpriteNode[] uiSprites;
	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] endX;
	public static int[] endY;
	public static int[] objectStates;
	public static int[] objectScores;
	public static boolean[] actorFrozen;

	/**
	 * Drives the dialogue screen. Code 0 updates, 1 paints, 2 opens, 3 closes and 4 pauses; any
	 * other code is ignored.
	 */
	private void handleEvent(int code, int screen) {

		if (code == 0) {
			dispatchState(screen - 1, 0);
			// Stop as soon as this screen is no longer current, since the dispatch and the tag
			// handling can switch screens.
			if (screen != currentIndex) {
				return;
			}
			if (blockedInput) {
				if (skipRequested) {
					// Skipping still runs the tags of every remaining line so their effects
					// happen. [N] and [P] tags are ignored while skipping.
					for (int line = lineIndex + 1; line < labels2.length; line++) {
						labels2[line] = expandTags(labels2[line]);
						if (screen != currentIndex) {
							return;
						}
					}
				} else if (!boxShown) {
					pushState(52);
				} else {
					if (firstLine) {
						labels2[0] = expandTags(labels2[0]);
						firstLine = false;
					}
					// Move every actor one step towards its target and pick a walking sequence
					for (int slot = 0; slot < 9; slot++) {
						if (uiSprites[slot] != null && (spriteX[slot] != endX[slot] || spriteY[slot] != endY[slot])) {
							// Snap to the target when it is closer than one step. Otherwise a step
							// of 2 from x 10 towards 11 would overshoot to 12 and bounce around
							// the target forever.
							if (Math.abs(spriteX[slot] - endX[slot]) < objectStates[slot]) {
								spriteX[slot] = endX[slot];
							}
							if (Math.abs(spriteY[slot] - endY[slot]) < objectStates[slot]) {
								spriteY[slot] = endY[slot];
							}
							int stepX = 0;
							int stepY = 0;
							if (spriteX[slot] > endX[slot]) {
								stepX = -objectStates[slot];
							} else if (spriteX[slot] < endX[slot]) {
								stepX = objectStates[slot];
							}
							if (spriteY[slot] > endY[slot]) {
								stepY = -objectStates[slot];
							} else if (spriteY[slot] < endY[slot]) {
								stepY = objectStates[slot];
							}
							spriteX[slot] += stepX;
							spriteY[slot] += stepY;
							uiSprites[slot].setPosition(spriteX[slot], spriteY[slot]);
							if (spriteX[slot] == endX[slot] && spriteY[slot] == endY[slot]) {
								if (objectScores[slot] >= 0) {
									uiSprites[slot].setSequence(objectScores[slot]);
								}
								// -1 means no arrival sequence is pending, so the sequence is
								// applied only once.
								objectScores[slot] = -1;
							} else {
								// Walking sequences by direction, with y growing downwards: 4
								// right, 6 left, 7 down, 5 up, 8 down-right, 9 up-right, 10
								// up-left, 11 down-left.
								int sequence = -1;
								if (stepX > 0) {
									if (stepY < 0) {
										sequence = 9;
									} else if (stepY > 0) {
										sequence = 8;
									} else {
										sequence = 4;
									}
								} else if (stepX < 0) {
									if (stepY < 0) {
										sequence = 10;
									} else if (stepY > 0) {
										sequence = 11;
									} else {
										sequence = 6;
									}
								} else if (stepY > 0) {
									sequence = 7;
								} else if (stepY < 0) {
									sequence = 5;
								}
								if (uiSprites[slot].sequence != sequence) {
									uiSprites[slot].setSequence(sequence);
									uiSprites[slot].setFlag(1, false);
								}
							}
						}
					}
					if (choiceMode) {
						int selection;
						// A result of -1 or 1 closes the dialogue, 0 accepts the first answer, and
						// any other value means the menu is still open.
						if ((selection = handleMenuNavigation(choiceLabels.length, screen, 262148, 2097408, -1)) == -1 || selection == 1) {
							choiceActive = false;
							busy = true;
							popState2();
							return;
						}
						if (selection != 0) {
							return;
						}
						choiceActive = true;
						choiceMode = false;
						gameOver = true;
						// The accepted answer also starts the timed action when this dialogue is
						// the entry named in the current action row.
						if (delayTicks == actionTable[actionIndex][2]) {
							actionStep = 7;
							int offset = actionTable[actionIndex][4];
							choiceTarget = bannerY;
							setCurrentTime(bannerY + offset);
						}
					}
					// frameTimer is reset to 71 after each line, so this block runs on every
					// update.
					if ((frameTimer -= 71) <= 0) {
						// selectedItem holds the ticks left before an automatic advance set by a
						// [D] tag. A value of -1 never counts down and never reaches 0, so it
						// means waiting for a key or a tag.
						if (selectedItem > 0) {
							selectedItem--;
						}
						if (selectedItem == 0 || gameOver || (keyState & 0x408020) != 0) {
							if ((keyState & 0x408020) != 0) {
								playWithDispatch(16, true);
							}
							selectedItem = -1;
							gameOver = false;
							if (lineIndex == labels2.length - 1) {
								busy = true;
								popState2();
								exitRequested = false;
							} else {
								// Only ten entries are kept; once the array is full, position 9 is
								// overwritten with each new line.
								history[historyPos++] = (short) textTimer;
								if (historyPos == 10) {
									historyPos--;
								}
								textTimer = nextTextY;
								lineIndex++;
								labels2[lineIndex] = expandTags(labels2[lineIndex]);
								frameTimer = 71;
								isActive = true;
								scrollX = 0;
								screenHeight = 208;
							}
							needsRedraw2 = true;
						}

					}
					if ((keyState & 0x0004000) != 0) {
						skipRequested = true;
					}
					tickFade();
				}
			} else {
				popState2();
				return;
			}
			return;
		} else if (code == 1) {
			dispatchState(screen - 1, 1);
			if (screen == currentIndex) {
				if (!boxShown) {
					return;
				}
				isActive = true;
				if (fadeActive || isActive) {
					String line = labels2[lineIndex];
					graphics.setClip(0, 0, 176, 208);
					graphics.clipRect(0, 0, 176, 208);
					if (line.length() > 0) {
						isActive = false;
						graphics.setColor(16777215);
						graphics.fillRect(boxX, 148, boardWidth, 46);
						graphics.setColor(0);
						graphics.drawRect(boxX, 148, boardWidth - 1, 46);
						nextTextY = smallFont.drawWrapped(graphics, line, cellSize, 152, boardHeight, 0, 10, 0);
						if (activePopup != null) {
							activePopup.drawClipped(graphics);
						}
					}
					drawIconPair(choiceMode ? 0 : 1, 2);
				}
				if (choiceMode) {
					drawMenu();
				}
			}
			drawFade(graphics);
			return;
		} else if (code == 2) {
			skipRequested = false;
			choiceMode = false;
			historyPos = 0;
			textTimer = 0;
			frameTimer = 71;
			lineIndex = 0;
			blockedInput = true;
			gameOver = false;
			history = new short[10];
			pauseGame();

			// Targets start equal to the current positions, so no actor moves until an [M] tag
			// gives it a target. Speed starts at 1 pixel per update.
			for (int i = 0; i < 9; i++) {
				actorFrozen[i] = true;
				endX[i] = spriteX[i];
				endY[i] = spriteY[i];
				objectStates[i] = 1;
			}

			activePopup = null;

			for (int i = 0; i < 9; i++) {
				if (i != 0 && uiSprites[i] != null) {
					turnActor(i, 0);
					turnActor(0, i);
				}
				if (uiSprites[i] != null) {
					initSprite(i);
				}
			}

			String whatToParse2 = getCachedString(7, delayTicks);
			// "[Lnnn]" continues the text with the entry nnn
			if (whatToParse2.indexOf("[L") > -1) {
				// The link tag is read as the first six characters: "[L012]Hi" becomes "Hi"
				// followed by entry 12.
				int linked = Integer.parseInt(whatToParse2.substring(2, 5));
				whatToParse2 = whatToParse2.substring(6) + getCachedString(7, linked);
			}
			if (actionActive == 1) {
				int found;
				// Every "%t" is replaced, not just the first one.
				while ((found = whatToParse2.indexOf("%t")) > -1) {
					whatToParse2 = whatToParse2.substring(0, found) + formatClock(dawnTime) + whatToParse2.substring(found + "%t".length());
				}
			}
			if (dialogArgs != null) {
				whatToParse2 = formatTemplate(whatToParse2, dialogArgs);
			}

			// The counts are cleared before the prescan appends the actors and layers to load.
			nodeCount = 0;
			linkCount = 0;
			cheatsEnabled = false;

			prescanTags(whatToParse2);

			boxShown = false;
			wrapText(whatToParse2);
			resetKeys();
			return;
		} else {
			if (code == 3) {
				titleText = null;
				choiceLabels = null;
				labels2 = null;
				activePopup = null;
				history = null;
				dialogArgs = null;
				resumeGame();
				for (int i = 0; i < 9; i++) {
					actorFrozen[i] = false;
					restoreUnitState(i);
					clearUnitPath(i);
					// Queued actors that cannot enter the current level lose flag 2, but only when
					// the text held a [K] tag.
					if (i != 0 && cheatsEnabled && isQueued(i)) {
						if (!canUnitEnter(i, levelIndex)) {
							setActorFlag(i, 2, false);
						}
					}
				}
				releaseLayers(false);
				autoPlay = true;
				// Input stays blocked while counters holds a non-zero entry for the selected slot.
				if (counters[selectedSlot] == 0) {
					blockedInput = false;
				}
			} else {
				if (code == 4) {
					pauseGame();
				}
				return;
			}
			fadeActive = false;
			return;
		}
	}

	// Splits the text into lines; '_' marks a break, and a break is inserted after every fourth line of a box.
	private void wrapText(String text) {
		int lineCount = 1;
		int lineWidth = 0;
		int pageLine = 1;
		int breakPos = 0;
		int wordWidth = 0;
		int inTag = 0;
		resetTransition();
		int questionStart = -1;

		int pos;
		for (pos = 0; pos < text.length(); pos++) {
			char ch = text.charAt(pos);
			if (inTag != 0) {
				inTag = ch != ']' ? 1 : 0;
			} else {
				int width;
				switch (ch) {
					// A colon ends a question prompt only after "[Q". Anywhere else it falls
					// through and is measured as an ordinary character.
					case ':':
						if (questionStart >= 0) {
							if (wordWidth + lineWidth >= boardHeight) {
								lineWidth = wordWidth + 4 + smallFont.font.spacing;
								// When a box would get a fifth line, a '_' goes in at the start of
								// the current word, so that word opens a new box. lineCount must
								// rise with every inserted '_' because it sizes labels2.
								if (++pageLine > 4 && breakPos < text.length()) {
									text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
									pageLine = 1;
									lineCount++;
								}
								wordWidth = 0;
							}

							int lastBreak;
							// A prompt that already holds a break is split at its last '_'. The
							// text before it stays plain and the question tag restarts after it,
							// so "[QAb_Cd:yes:no]" becomes "Ab_[QCd:yes:no]" and only the last box
							// carries the question.
							if ((lastBreak = text.lastIndexOf(95, pos)) > questionStart) {
								String prefix = "";
								if (questionStart > 0) {
									prefix = prefix + text.substring(0, questionStart);
								}
								text = prefix + text.substring(questionStart + 2, lastBreak + 1) + "[Q" + text.substring(lastBreak + 1, pos) + text.substring(pos, text.length());
								questionStart = -1;
							}

							// The answers are never measured; the scan resumes after the closing
							// ']'.
							pos = text.indexOf(93, pos);
							continue;
						}
					default:
						width = wordWidth;
						break;
					case '[':
						if (text.charAt(pos + 1) == 'Q') {
							questionStart = pos++;
						} else {
							inTag = 1;
							if (text.charAt(pos + 1) == 'P') {
								if (text.charAt(pos + 2) == 'C') {
									resetTransition();
								} else {
									startTransition();
								}
							}
						}
						continue;
					case '_':
						if (wordWidth + lineWidth >= boardHeight) {
							if (++pageLine > 4 && breakPos < text.length()) {
								text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
								lineCount++;
								pos++;
							}
						}
						wordWidth = 0;
						breakPos = pos + 1;
						lineCount++;
						lineWidth = 0;
						pageLine = 1;
						continue;
					case ' ':
						// A space directly before '?', '!' or '.' is not a break point, so that
						// punctuation never starts a line on its own.
						if (pos < text.length() - 1 && text.charAt(pos + 1) != '?' && text.charAt(pos + 1) != '!' && text.charAt(pos + 1) != '.') {
							if (wordWidth + lineWidth < boardHeight) {
								// Each word costs its glyph advances plus 4 pixels and the font
								// spacing for the space after it.
								lineWidth += wordWidth + 4 + smallFont.font.spacing;
							} else {
								lineWidth = wordWidth + 4 + smallFont.font.spacing;
								if (++pageLine > 4 && breakPos < text.length()) {
									text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
									pageLine = 1;
									pos++;
									lineCount++;
								}
							}
							wordWidth = 0;
							breakPos = pos + 1;
							continue;
						}
						width = wordWidth;
						break;
				}
				wordWidth = width + (smallFont.charAdvance(ch) + smallFont.font.spacing);
			}

		}

		if (wordWidth + lineWidth >= boardHeight) {
			if (++pageLine > 4 && breakPos < text.length()) {
				text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
				lineCount++;
			}
		}

		// labels2 has one entry per '_' plus one, so lineCount has to match the final number of
		// breaks exactly.
		labels2 = new String[lineCount];
		pos = 0;
		int start = 0;

		int end;
		while ((end = text.indexOf(95, start)) != -1) {
			labels2[pos++] = text.substring(start, end);
			start = end + 1;
		}

		labels2[pos] = text.substring(start);
	}

	// Collects the actors and layers the tags refer to; stops at a level tag for another level.
	private static void prescanTags(String view) {
		int length = view.length();

		for (int pos = 0; pos < length; pos++) {
			if (view.charAt(pos) == '[') {
				switch (view.charAt(pos + 1)) {
					case 'K':
						cheatsEnabled = true;
						break;
					case 'N': {
						// Actor digits map '0' to '9' onto 0 to 9. Only actors without a sprite
						// are appended, and the same actor may be listed more than once.
						int actor = view.charAt(pos + 2) - 48;
						if (uiSprites[actor] == null) {
							bufferB[linkCount++] = (byte) actor;
						}
						break;
					}
					case 'P': {
						char target;
						if ((target = view.charAt(pos + 2)) != 'C') {
							int layer;
							// 'V' and '0' resolve to lastCode and choice exactly as in expandTags,
							// so the layer loaded here matches the one shown later.
							if (target == 'V') {
								layer = lastCode;
							} else if ((layer = target - 48) == 0) {
								layer = choice;
							}

							if (layers[layer] == null) {
								boolean missing = true;

								for (int i = 0; i < nodeCount; i++) {
									if (bodyBytes[i] == layer) {
										missing = false;
										break;
									}
								}

								if (missing) {
									bodyBytes[nodeCount++] = (byte) layer;
								}
							}
						}
						break;
					}
					case 'l':
						// Later tags are not needed, because expandTags leaves the dialogue at a
						// tag for another level.
						if (view.charAt(pos + 2) - 48 != levelIndex) {
							return;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	// Runs the [..] tags of a line and returns its plain text; a question tag returns its prompt.
	private String expandTags(String whatToParse) {
		String result = "";
		int limit = whatToParse.length();

		for (int pos = 0; pos < limit; pos++) {
			char ch;
			if ((ch = whatToParse.charAt(pos)) == '[') {
				int endIndex = whatToParse.indexOf(93, pos);
				String tag = whatToParse.substring(pos, endIndex + 1);
				pos = endIndex;
				switch (tag.charAt(1)) {
					case 'A': {
						int actor = tag.charAt(2) - 48;
						boolean animated = tag.charAt(3) == 'y';
						// Format [A<actor><y or n><sequence>]: snaps the actor to its target, then
						// sets its animation flag and sequence.
						int sequence = Integer.parseInt(tag.substring(4, tag.length() - 1));
						spriteX[actor] = endX[actor];
						spriteY[actor] = endY[actor];
						if (uiSprites[actor] != null) {
							uiSprites[actor].setFlag(1, animated);
							uiSprites[actor].setSequence(sequence);
						}
						break;
					}
					case 'D':
						selectedItem = Short.parseShort(tag.substring(2, tag.length() - 1));
						break;
					case 'E':
						setUnitMode(tag.charAt(2) - 48, 2);
						break;
					case 'F':
						fadeIn2 = false;
						fadeActive = true;
						resetFade();
						break;
					case 'G': {
						int index = tag.charAt(2) - 48;
						// The character after the index digit is not read; "[G2x010020]" gives
						// choiceA 10 and choiceB 20.
						choiceA = Integer.parseInt(tag.substring(4, 7));
						choiceB = Integer.parseInt(tag.substring(7, 10));
						if (actionActive == 1 && delayTicks == actionTable[actionIndex][2]) {
							fieldWidth = choiceA;
							enemyCount2 = choiceB;
						}
						popState2();
						actionDone = true;
						cursorIndex = index;
						if (cursorIndex != 4 && cursorIndex != 2 && cursorIndex != 3) {
							if (cursorIndex != 1 && delayTicks != 205) {
								difficulty = 1;
							} else {
								difficulty = 0;
							}
						} else {
							// For indices 2 to 4 the difficulty comes from that inventory slot,
							// which is then set to 1.
							difficulty = inventory[cursorIndex];
							inventory[cursorIndex] = 1;
						}
						break;
					}
					case 'H': {
						int index = tag.charAt(2) - 48;
						int actor = index == 0 ? 0 : index;
						uiSprites[actor].setFlag(65536, true);
						break;
					}
					case 'M': {
						int index = tag.charAt(2) - 48;
						// Format [M<actor><xxx><yyy><mode><sequence>]. For example, "[M104012013]"
						// sends actor 1 to (40, 120). Mode 0 jumps and sets sequence 3 at once;
						// any other mode walks 2 pixels per update and sets the sequence on
						// arrival.
						int targetX = Integer.parseInt(tag.substring(3, 6));
						int targetY = Integer.parseInt(tag.substring(6, 9));
						int moveMode = tag.charAt(9) - 48;
						int sequence = Integer.parseInt(tag.substring(10, tag.length() - 1));
						int actor = index == 0 ? 0 : index;
						spriteX[actor] = endX[actor];
						spriteY[actor] = endY[actor];
						endX[actor] = targetX;
						endY[actor] = targetY;
						switch (moveMode) {
							case 0:
								spriteX[actor] = endX[actor];
								spriteY[actor] = endY[actor];
								uiSprites[actor].setPosition(spriteX[actor], spriteY[actor]);
								uiSprites[actor].setSequence(sequence);
								break;
							default:
								uiSprites[actor].setFlag(1, false);
								objectStates[actor] = 2;
								objectScores[actor] = sequence;
								break;
						}
						break;
					}
					case 'N':
						if (skipRequested) {
							break;
						}
						gameOver = true;
						break;
					case 'P': {
						if (skipRequested) {
							break;
						}
						char target = tag.charAt(2);
						if (target == 'C') {
							resetTransition();
							break;
						}
						if (target == 'V') {
							branchTarget = lastCode;
						} else {
							branchTarget = target - 48;
							if (branchTarget == 0) {
								branchTarget = choice;
							}
						}
						leftAligned = tag.charAt(3) == '>';
						startTransition();
						break;
					}
					case 'Q': {
						int firstColon = tag.indexOf(":");
						String prompt = tag.substring(2, firstColon);
						int answerStart = firstColon + 1;
						int secondColon = tag.indexOf(":", answerStart);
						String firstAnswer = tag.substring(answerStart, secondColon);
						String secondAnswer = tag.substring(secondColon + 1, tag.length() - 1);
						choiceLabels = new String[2];
						choiceLabels[0] = firstAnswer;
						choiceLabels[1] = secondAnswer;
						choiceMode = true;
						cursorPositions[currentIndex] = 0;
						titleText = null;
						// The rest of the line after a question tag is dropped; its two answers
						// become the menu labels.
						return prompt;
					}
					case 'e':
						blockedInput = false;
						autoPlay = true;
						break;
					case 'f':
						fadeIn2 = true;
						fadeActive = true;
						resetFade();
						break;
					case 'h': {
						int index = tag.charAt(2) - 48;
						int actor = index == 0 ? 0 : index;
						uiSprites[actor].setFlag(65536, false);
						break;
					}
					case 'l': {
						int level = tag.charAt(2) - 48;
						if (level != levelIndex) {
							if (levelIndex != level) {
								selectedSlot = level;
								resetPending = false;
								confirmed2 = false;
							}
							counters[level] = delayTicks;
							busy = true;
							popState2();
							// Leaving for another level ends the line here and records this entry
							// under that level.
							return "";
						}
						break;
					}
					case 'm':
						switch (Integer.parseInt(tag.substring(2, tag.length() - 1))) {
							case 0:
								buyPending = true;
								break;
							case 1:
								quitFlag = true;
								break;
							case 2:
								resetStack(71);
								break;
							default:
								break;
						}
						break;
					case 'z':
						difficulty3 = tag.charAt(2) - 48;
						infoText = tag.substring(3, tag.length() - 1);
						pushState(34);
						break;
					default:
						break;
				}
			} else {
				result = result + ch;
			}
		}

		return result;
	}

	private static void createSprite(int type, boolean flag) {
		// Only types 1 to 8 get a sprite. An existing sprite is kept, and other types are ignored.
		if (layers[type] != null) {
			return;
		} else {
			if (type > 0 && type < 9) {
				layers[type] = new SpriteNode(byteRowsV[type], flag);
				return;
			}

			return;
		}
	}
}
