import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean optionFlag = false;

    public static boolean slowDevice = false;

    public static boolean extraFlag = false;

    public static int mode;

    public static byte[][] pages;

    public static InputStream resourceStream;

    public static byte[][][] pageChunks = new byte[25][][];

    public static int[] chunkCounts = new int[25];

    public static int seed = (int) System.currentTimeMillis();

    public static int baseValue = 50;

    public static int stepValue = 1;

    public static boolean hasPendingTask = false;

    public static int selectedChannel = -1;

    public static int lastSelectedChannel = -1;

    public static int prevKeys;

    public static int keysPressed;

    public static int keysReleased;

    public static int keysHeld;

    public static int keysToClear;

    public static int frameDelay;

    public volatile boolean running;

    private volatile boolean painting;

    private volatile boolean hidden = false;

    public static int frameCount;

    public static boolean pauseRequested = false;

    private static boolean justShown = false;

    public Graphics graphics;

    public Thread thread = null;

    public static long frameTime = 0L;

    public static int[] stateStack = new int[8];

    public static int currentIndex = 0;

    private boolean skipPaint = false;

    public String title;

    public String hint;

    public boolean done = false;

    public SpriteNode transition;

    public boolean alternateHint = false;

    public static String[] mainTexts;
    public static String[] stageTexts;
    public static byte[] headerBytes;
    public static String[] stageLabels;
    public static String[] rankTexts;
    private static byte[] firstByteList;
    private static byte[] secondByteList;
    private static byte[] thirdByteList;
    private static String[] groupTexts;
    public static byte[][] groupMatrix;
    public static byte[] groupIds;
    public static byte[] groupOrder;
    public static String[] groupLabels;
    public static byte[] groupLimits;
    public static short[] groupAmounts;
    public static byte[] rankValues;
    public static byte[] rankThresholds;
    public static String[] levelTexts;
    public static String[] infoTexts;
    public static String[] rankLabels;
    public static String[] choiceTexts;
    public static String[] entryNames;
    public static String[] stageHints;
    public static int[] levelScores;
    public static byte[] stageBytes;
    public static byte[] levelBytes;
    public static int[] entryInts;
    public static byte[] entryBytes;
    public static short[] entryShorts;
    public static byte[] entryKinds;
    public static byte[][] groupTriples;
    public static short[] entryExtras;
    public static byte[] trailingBytes;
    public static short[][][] pairTriples;
    public static byte[] entryLevels;
    public static byte[] stageExtras;
    public static byte[] groupExtras;
    public static int[] groupInts;
    public static int[] groupSecondInts;
    public static short[][] pairMatrix;
    public static int[] rankInts;
    public static byte[][] pageCopies;
    private static SpriteNode introSprite;
    public static int loadProgress = 0;
    private static boolean redrawLoading;

    public static SpriteNode buttonSprite;

    public static int posX;

    public static int posY;

    public static int destX;

    public static int destY;

    public static int deltaX;

    public static int deltaY;

    public int scrollPos;

    public static int offsetX;

    public static int offsetY;

    public static int maxOffset;

    public static Image bg;

    public static Graphics backBuffer;

    public static int viewX = 0;

    public static int viewY = 0;

    public static int viewWidth = 176;

    public static int viewHeight = 208;

    public int cursorPos;

    public static int timerTicks;

    public static int timerLimit;

    public static int amount;

    public static int bonusAmount;

    public static int remaining;

    public static int levelIndex;

    public static int stageIndex;

    public static int waveIndex;

    public static int hitCount;

    public static int menuIndex;

    public static int menuTop;

    public static int menuSize;

    public static byte[] fourthByteList;

    public static byte[] fifthByteList;

    public static byte[] sixthByteList;
    private static byte[][] groupRows;
    private static byte[] levelMarks;

    public static int dialogStep;

    public static int dialogTicks;

    public static int state26Step;

    public static int animFrame;
    private static boolean state19Done;

    public static int effectTicks;

    public static int state20Step;

    public static int effectStep;
    private static int state21Step;

    public static int state23Step;

    public static int state22Step;

    public static int state24Step;

    public static int state53Step;

    public static int state62Step;

    public static boolean exitRequested;

    public static int[] suspendedFlags;
    private static SpriteNode smallFont;
    private static SpriteNode textRenderer;

	private static int[] readIntArray(byte[] data, int[] offset) {
		// The count is one unsigned byte (0 to 255), followed by 4 bytes per int. offset is
		// advanced in place.
		int[] result = new int[readUByte(data, offset[0]++)];
		for (int i = 0; i < result.length; i++) {
			result[i] = readInt(data, offset[0]);
			offset[0] += 4;
		}
		return result;
	}

	/**
	 * Strings are taken from consecutive ids starting at offset[0], and offset[0] is moved past
	 * them.
	 */
	private static String[] readStringArray(int id, int[] offset, int count) {
		String[] result = new String[count];
		for (int i = 0; i < result.length; i++)
			result[i] = getCachedString(id, offset[0] + i);
		offset[0] += count;
		return result;
	}

	private static void drawIndexedImage() {

		int imgY = 0;
		byte[] data = getPageData(2);

		// Page 2 header layout: byte 0 is width minus 1, byte 1 is height minus 1, byte 2 is bits
		// per pixel, byte 3 is unused, byte 4 is palette size minus 1, and RGB triples start at
		// byte 5.
		int img_w = (data[0] & 255) + 1;
		int img_h = (data[1] & 255) + 1;
		byte trueColorToAlpha = data[2];

		int colorPaletteA = (data[4] & 255) + 1;
		byte[] bcolorPaletteB = new byte[colorPaletteA * 3];
		System.arraycopy(data, 5, bcolorPaletteB, 0, bcolorPaletteB.length);
		int imgShift = 5 + bcolorPaletteB.length;

		short[] bbColorArrayB = new short[colorPaletteA];
		int loopShiftB = 0;
		int loopB = 0;

		while (loopB < colorPaletteA) {
			// Each palette entry packs into 16 bits: 0xF in the top nibble, then the high nibble
			// of red, green and blue. For example, (0xAB, 0xCD, 0xEF) becomes 0xFACE.
			bbColorArrayB[loopB] =
					(short) (0xf000 | // 透明
							(
									(((int) bcolorPaletteB[loopShiftB + 0] & 0xf0) << 4)
											| (((int) bcolorPaletteB[loopShiftB + 1] & 0xf0) << 0)
											| (((int) bcolorPaletteB[loopShiftB + 2] & 0xf0) >> 4)));

			loopB++;
			loopShiftB += 3;
		}

		DirectGraphics g = DirectUtils.getDirectGraphics(backBuffer);

		loopB = 0;
		// Row length in bytes follows the pixel depth. A 176-pixel row takes 176 bytes at 8 bits
		// and 88 bytes at 4 bits.
		byte[] of2 = new byte[img_w * trueColorToAlpha / 8];
		short[] pixels = new short[img_w];

		// Only the first 208 rows are read and drawn, which is the screen height. Any rows after
		// that are left unread.
		int maxI = Math.min(208, img_h);

		while (loopB < maxI) {

			System.arraycopy(data, imgShift, of2, 0, of2.length);
			imgShift += of2.length;

			int lineT = 0;

			loopShiftB = 0;


			// 转换整行的屏显像素
			while (loopShiftB < img_w) {
				// A depth of exactly 8 means one palette index per byte. Any other value is
				// treated as two 4-bit indices per byte.
				if (trueColorToAlpha == 8) {
					pixels[loopShiftB] = bbColorArrayB[of2[lineT++] & 0xff];
					loopShiftB++;
					continue;
				}
				// two 4-bit palette indices per byte, high nibble first
				imgY = of2[lineT++] & 0xff;
				pixels[loopShiftB++] = bbColorArrayB[imgY >> 4 & 0xf];
				pixels[loopShiftB++] = bbColorArrayB[0xf & imgY];
			}

			// 本行贴图
			g.drawPixels(pixels, false, 0, img_w, 0, loopB, img_w, 1, 0, 444);
			loopB++;
		}
	}

	public final void showNotify() {
		// Only one game thread is ever started. Later show events just clear the hidden flag.
		if (thread == null) {

			thread = new Thread(this);
			thread.start();
		}
		this.hidden = false;
		justShown = true;
	}

	public final void hideNotify() {
		this.hidden = true;
		// Leaving the screen in the middle of these states (or their listed steps) asks for a
		// pause. States 23, 53, 62, 58 and 42 instead mark their stack slot in suspendedFlags.
		if (stateStack[currentIndex] == 9 || stateStack[currentIndex] == 25 || stateStack[currentIndex] == 26 && state26Step != 0 || stateStack[currentIndex] == 23 && state23Step != 4 && state23Step != 3 || stateStack[currentIndex] == 19 && !state19Done || stateStack[currentIndex] == 20 && state20Step != 2 || stateStack[currentIndex] == 21 && state21Step != 3 && state21Step != 4 || stateStack[currentIndex] == 22 && state22Step != 5 || stateStack[currentIndex] == 24 && state24Step != 2 || stateStack[currentIndex] == 8)
			pauseRequested = true;
		if (stateStack[currentIndex] == 23 && state23Step == 4)
			suspendedFlags[currentIndex] = 1;
		if (stateStack[currentIndex] == 53 && state53Step == 1)
			suspendedFlags[currentIndex] = 1;
		if (stateStack[currentIndex] == 62 && state62Step == 1)
			suspendedFlags[currentIndex] = 1;
		if (stateStack[currentIndex] == 58 || stateStack[currentIndex] == 42)
			suspendedFlags[currentIndex] = 1;
		resetKeys();
		stopAll();
		// Key state is wiped so that a key held while hidden does not count as a press after the
		// return.
		frameDelay = 1;
		prevKeys = 0;
		keysPressed = 0;
		keysHeld = 0;
	}

	public final void paint(Graphics g) {
		// The painting flag stops a re-entrant paint from running a second update and key sample
		// inside the same frame.
		if (!painting) {
			painting = true;
			if (hidden) {
				painting = false;
				return;
			}
			// The first paint after showNotify sends resume (phase 4) to the top state and forces
			// a full loading-screen redraw.
			if (justShown) {
				dispatchState(currentIndex, 4);
				justShown = false;
				redrawLoading = true;
			}
			frameCount++;
			// keys that went down / up since the previous frame
			keysPressed = ~prevKeys & keysHeld;
			keysReleased = prevKeys & ~keysHeld;
			// Example: prevKeys 0b0110 and keysHeld 0b0011 give pressed 0b0001 and released
			// 0b0100. Saving keysHeld here makes each press last exactly one frame.
			prevKeys = keysHeld;
			// The sprite list is kept only when state 27 or 75 is on top at depth 2 or more and
			// directly above one of states 19 to 24. In every other case it is cleared before the
			// update.
			if (currentIndex <= 1 || (stateStack[currentIndex] != 27 && stateStack[currentIndex] != 75) || (stateStack[currentIndex - 1] != 20 && stateStack[currentIndex - 1] != 22 && stateStack[currentIndex - 1] != 19 && stateStack[currentIndex - 1] != 21 && stateStack[currentIndex - 1] != 24 && stateStack[currentIndex - 1] != 23)) {
				SpriteNode.clearHead();
			}


			dispatchState(currentIndex, 0);

			graphics = g;
			DirectUtils.getDirectGraphics(graphics);

			if (graphics == null) {
				skipPaint = true;
			}

			// A push, pop or replace during the update sets skipPaint. The new state then gets its
			// update phase before its first paint.
			if (skipPaint) {
				skipPaint = false;

			} else {
				dispatchState(currentIndex, 1);
			}

			// Bits in keysToClear are removed from the held keys only after the frame has used
			// them.
			if (keysToClear != 0) {
				keysHeld &= ~keysToClear;
			}
			keysToClear = 0;
			painting = false;
		}
	}

	private static void loadIntroScreen() {
		// The image is 238 pixels tall, but drawing is clipped to the 176x208 screen area.
		bg = Image.createImage(176, 238);
		backBuffer = bg.getGraphics();


		backBuffer.setClip(0, 0, 176, 208);
		backBuffer.clipRect(0, 0, bg.getWidth(), bg.getHeight());

		backBuffer.setColor(0);
		backBuffer.fillRect(0, 0, bg.getWidth(), bg.getHeight());


		selectSound(1, true);


		introSprite = new SpriteNode(0);
		// (88, 104) is the centre of the 176x208 screen.
		introSprite.x = 88;
		introSprite.y = 104;
		introSprite.setSequence(0);
		introSprite.update();
		introSprite.drawClipped(backBuffer);

		// The sprite is drawn once into the back buffer and released right away.
		if (introSprite != null) {
			introSprite.release();
			introSprite = null;
		}

	}

	public final void run() {
		running = true;
		long l = 0L;

		loadIntroScreen();

		while ((this.running) && (!exitRequested)) {
			// Any exception thrown by a frame is swallowed so the loop keeps running.
			try {
				if (this.hidden) {
					continue;
				}

				if (frameDelay > 0) {
					frameDelay--;
				}

				l = System.currentTimeMillis();
				if (slowDevice) {
					try {
						Thread.sleep(30L);
					} catch (Exception ex) {
					}
				}

				repaint();
				serviceRepaints();

				// hold each frame for at least 71 ms
				long l2;
				// The l2 >= 0 test ends the wait early if the clock steps backwards, so the wait
				// cannot hang.
				do {
					l2 = System.currentTimeMillis() - l;
					// 请求释放当前线程执行，优先级与线程相同，或者更高
					Thread.yield();
				} while ((l2 >= 0L) && (l2 < 71L));

				// frameTime includes the update, the paint and the wait, so it is at least 71 ms
				// unless the clock jumps.
				frameTime = System.currentTimeMillis() - l;

				if (hasPendingTask) {
					runPendingTask();
				}
			} catch (Exception ex) {
			}
		}

		// Options are saved before the game. A failure in either save still lets the app be
		// destroyed.
		try {

			saveOptions();
			saveGame();
		} catch (Exception ex) {
		}

		try {

			GloftOC.midlet.destroyApp(true);
		} catch (Exception ex) {
		}
	}

	// linear congruential generator, result in [min, max]
	private static int randomInt(int min, int max) {
		// LCG step. Overflow wraps modulo 2^32 by design.
		seed = seed * 1664525 + 1013904223;
		// The unsigned shift keeps 16 bits (0 to 65535), so the value is never negative. max must
		// be at least min, or the divisor becomes zero or negative. Example: randomInt(0, 14)
		// returns (seed >>> 16) % 15.
		return (seed >>> 16) % (max - min + 1) + min;
	}

	// phase: 0 update, 1 paint, 2 enter, 3 leave, 4 resume
	private void dispatchState(int index, int phase) {
		// Slot 0 of the stack is never dispatched. Indices above the top are ignored, and so are
		// state ids with no case.
		if (index <= 0 || index > currentIndex) {
			return;
		}
		switch (stateStack[index]) {

			case 0:
				dispatchPhase(phase);
				break;

			case 1:
				state1(phase, index);
				break;

			case 4:
				state4(phase, index);
				break;

			case 5:
				state5(phase, index);
				break;

			case 6:
				state6(phase, index);
				break;

			case 8:
				state8(phase, index);
				break;

			case 9:
				state9(phase, index);
				break;

			case 10:
				state10(phase, index);
				break;

			case 11:
				state11(phase, index);
				break;

			case 12:
				state12(phase, index);
				break;

			case 13:
				state13(phase);
				break;

			case 14:
				state14(phase);
				break;

			case 15:
				state15(phase);
				break;

			case 16:
				state16(phase);
				break;

			case 17:
				state17(phase);
				break;

			case 18:
				state18(phase);
				break;

			case 19:
				state19(phase, index);
				break;

			case 20:
				state20(phase, index);
				break;

			case 21:
				state21(phase, index);
				break;

			case 22:
				state22(phase, index);
				break;

			case 23:
				state23(phase, index);
				break;

			case 24:
				state24(phase, index);
				break;

			case 25:
				state25(phase, index);
				break;

			case 26:
				state26(phase, index);
				break;

			case 27:
				state27(phase, index);
				break;

			case 31:
				state31(phase, index);
				break;

			case 32:
				state32(phase, index);
				break;

			case 33:
				state33(phase, index);
				break;

			case 34:
				state34(phase, index);
				break;

			case 37:
				state37(phase);
				break;

			case 39:
				state39(phase, index);
				break;

			case 40:
				state40(phase);
				break;

			case 41:
				state41(phase);
				break;

			case 42:
				state42(phase, index);
				break;

			case 49:
				state49(phase, index);
				break;

			case 50:
				state50(phase, index);
				break;

			case 51:
				state51(phase, index);
				break;

			case 52:
				state52(phase, index);
				break;

			case 53:
				state53(phase, index);
				break;

			case 54:
				state54(phase, index);
				break;

			case 56:
				state56(phase, index);
				break;

			case 58:
				state58(phase, index);
				break;

			case 59:
				state59(phase, index);
				break;

			case 60:
				state60(phase, index);
				break;

			case 61:
				state61(phase, index);
				break;

			case 62:
				state62(phase, index);
				break;

			case 63:
				state63(phase, index);
				break;

			case 64:
				state64(phase, index);
				break;

			case 65:
				state65(phase, index);
				break;

			case 66:
				state66(phase, index);
				break;

			case 68:
				state68(phase, index);
				break;

			case 69:
				state69(phase, index);
				break;

			case 70:
				state70(phase, index);
				break;

			case 71:
				state71(phase, index);
				break;

			case 73:
				state73(phase, index);
				break;

			case 74:
				state74(phase, index);
				break;

			case 75:
				state75(phase, index);
				break;

			case 76:
				state76(phase, index);
				break;

			default:
				break;
		}
	}


	private void pushState(int state) {
		// Slot 0 is unused, so at most 7 states can be stacked in the 8-slot array. The new state
		// receives enter (phase 2).
		stateStack[++currentIndex] = state;
		dispatchState(currentIndex, 2);
		skipPaint = true;
	}


	private void popState2() {
		// The top state receives leave (phase 3), then the one below it receives resume (phase 4).
		// Popping down to slot 0 resumes nothing.
		dispatchState(currentIndex, 3);
		--currentIndex;
		dispatchState(currentIndex, 4);
		skipPaint = true;
	}


	/**
	 * Every stacked state is left from the top down before the stack restarts at depth 1.
	 */
	private void resetStack(int state) {


		for (int level = currentIndex; level >= 1; level--)
			dispatchState(level, 3);
		currentIndex = 0;

		pushState(state);
	}


	private void replaceState(int state) {
		// The replaced state is left and the new one entered at the same depth. The states below
		// are not resumed.
		dispatchState(currentIndex, 3);
		stateStack[currentIndex] = state;
		dispatchState(currentIndex, 2);
		skipPaint = true;
	}


	private void drawProgress(int progress, int total) {

		// The full background is drawn only when redrawLoading is set. Otherwise only the bar
		// grows.
		if (redrawLoading) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 208);

			drawClockBadge(0, 0);
			transition.setPosition(70, 0);
			transition.drawClipped(graphics);

			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 34, 33, 143);
			buttonSprite.setPosition(0, 34);

			buttonSprite.drawClipped(graphics);
			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 0, 176, 208);

			graphics.setColor(545965);
			graphics.fillRect(36, 34, 140, 143);
			drawLabelText(smallFont, 3, 172, 181, 0, 8);

			if (this.title != null)
				textRenderer.drawWrapped(graphics, this.title, 106, 105, 130, 0, 0, 3);
			graphics.setColor(545965);
			graphics.fillRect(0, 192, 176, 8);
		}
		// Bar width is proportional to progress over 176 pixels. Example: progress 3 of 8 gives 66
		// pixels. total must not be zero.
		int i1 = 176 * progress / total;

		graphics.setColor(15818778);

		graphics.fillRect(0, 192, i1, 8);
		// The next hint is chosen ahead of time so loadTitleText can show it as the title.
		if (hint == null) {
			nextHintText();
		}

		redrawLoading = false;
	}


	private void loadTitleText() {
		// State 40 always shows string 102 of table 0. Every other state takes the pending hint,
		// unless done is set.
		if (stateStack[currentIndex] == 40) {
			this.title = getCachedString(0, 102);
		} else if (!this.done) {
			this.title = this.hint;
		}
		if (!this.done) {
			this.hint = null;
		}
		redrawLoading = true;
	}


	private void clearTitleText() {
		this.title = null;
	}


	private void nextHintText() {
		int hintIndex;
		int tableId;
		// Hints alternate between entries 0 to 14 and entries 15 to 66 of table 6.
		if (alternateHint) {
			tableId = 6;
			hintIndex = 0;
			hintIndex += randomInt(0, 14);
		} else {
			tableId = 6;
			hintIndex = 15;
			hintIndex += randomInt(0, 51);
		}

		this.hint = getCachedString(tableId, hintIndex);
		alternateHint = !alternateHint;
	}


	private static void loadGameData() {
		byte[] data = getPageData(4);
		int[] offset = new int[1];

		headerBytes = readBytes(data, offset);

		// These three int arrays are read only to advance the offset past them.
		for (byte i = 0; i < 3; i++) {
			readIntArray(data, offset);
		}

		firstByteList = readBytes(data, offset);
		secondByteList = readBytes(data, offset);
		thirdByteList = readBytes(data, offset);
		fourthByteList = readBytes(data, offset);
		fifthByteList = readBytes(data, offset);
		sixthByteList = readBytes(data, offset);

		// From here on, fixed-size blocks are read in a set order. Any change to the order or
		// sizes shifts every later field.
		int loop = offset[0];

		groupMatrix = new byte[4][];
		for (int i = 0; i < 4; i++) {

			groupMatrix[i] = new byte[4];

			for (int j = 0; j < 4; j++)
				groupMatrix[i][j] = data[loop++];
		}

		groupIds = new byte[4];
		for (int i = 0; i < 4; i++)
			groupIds[i] = data[loop++];

		groupOrder = new byte[4];
		for (int i = 0; i < 4; i++)
			groupOrder[i] = data[loop++];

		groupLimits = new byte[4];
		for (int i = 0; i < 4; i++)
			groupLimits[i] = data[loop++];

		groupAmounts = new short[4];
		for (int i = 0; i < 4; i++) {
			groupAmounts[i] = (short) readUShort(data, loop);
			loop += 2;
		}

		rankValues = new byte[6];
		for (int i = 0; i < 6; i++)
			rankValues[i] = data[loop++];

		rankThresholds = new byte[6];
		for (int i = 0; i < 6; i++)
			rankThresholds[i] = data[loop++];

		levelScores = new int[9];
		for (int i = 0; i < 9; i++) {
			levelScores[i] = readInt(data, loop);
			loop += 4;
		}

		levelBytes = new byte[9];
		for (int i = 0; i < 9; i++) {
			levelBytes[i] = (byte) readUByte(data, loop++);
		}

		stageBytes = new byte[7];
		for (int i = 0; i < 7; i++) {
			stageBytes[i] = (byte) readUByte(data, loop++);
		}

        entryInts = new int[32];
		for (int i = 0; i < 32; i++) {
			entryInts[i] = readInt(data, loop);
			loop += 4;
        }

		entryBytes = new byte[32];
        for (int i = 0; i < 32; i++) {
        	entryBytes[i] = (byte) readUByte(data, loop++);
        }

        entryShorts = new short[32];
		for (int i = 0; i < 32; i++) {
            entryShorts[i] = (short) readUShort(data, loop);
            loop += 2;
        }

		entryKinds = new byte[32];
        for (int i = 0; i < 32; i++) {
        	entryKinds[i] = (byte) readUByte(data, loop++);
        }

		pairTriples = new short[2][3][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 2; k++) {
                	pairTriples[i][j][k] = (short) readUShort(data, loop);
                    loop += 2;
                }
            }
        }

		pairMatrix = new short[2][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
            	pairMatrix[i][j] = (short) readUShort(data, loop);
                loop += 2;
            }
        }

		entryLevels = new byte[32];
        for (int i = 0; i < 32; i++) {
        	entryLevels[i] = (byte) readUByte(data, loop++);
        }

		groupTriples = new byte[4][3];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
            	groupTriples[i][j] = (byte) readUByte(data, loop++);
            }
        }

		entryExtras = new short[32];
        for (int i = 0; i < 32; i++) {
        	entryExtras[i] = (short) readUShort(data, loop);
            loop += 2;
        }

		offset[0] = loop;
        trailingBytes = readBytes(data, offset);
        int loopshit = offset[0];
        stageExtras = new byte[7];
        for (int i = 0; i < 7; i++) {
        	stageExtras[i] = (byte) readUByte(data, loopshit++);
        }

        groupExtras = new byte[4];
        for (int i = 0; i < 4; i++) {
        	groupExtras[i] = (byte) readUByte(data, loopshit++);
        }

        groupInts = new int[4];
        for (int i = 0; i < 4; i++) {
            groupInts[i] = readInt(data, loopshit);
            loopshit += 4;
        }

        groupSecondInts = new int[4];
        for (int i = 0; i < 4; i++) {
            groupSecondInts[i] = readInt(data, loopshit);
            loopshit += 4;
        }

		rankInts = new int[6];
        for (int i = 0; i < 6; i++) {
        	rankInts[i] = readInt(data, loopshit);
            loopshit += 4;
        }

        groupRows = new byte[4][8];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
            	groupRows[i][j] = (byte) readUByte(data, loopshit++);
            }
        }

        levelMarks = new byte[9];
        // Index 0 is never read and stays 0.
        for (int i = 1; i < 9; i++) {
        	levelMarks[i] = (byte) readUByte(data, loopshit++);
        }

		stageTexts = new String[7];
        for (int i = 0; i < 7; i++) {
        	stageTexts[i] = getCachedString(2, i);
        }

		// Table 5 is read from id 0 in this order: 121 strings in all (23+6+7+9+20+4+4+6+3+32+7).
		offset[0] = 0;
		mainTexts = readStringArray(5, offset, 23);
		rankTexts = readStringArray(5, offset, 6);
		stageLabels = readStringArray(5, offset, 7);
        levelTexts = readStringArray(5, offset, 9);
        infoTexts = readStringArray(5, offset, 20);
        groupTexts = readStringArray(5, offset, 4);
        groupLabels = readStringArray(5, offset, 4);
        rankLabels = readStringArray(5, offset, 6);
        choiceTexts = readStringArray(5, offset, 3);
        entryNames = readStringArray(5, offset, 32);
        stageHints = readStringArray(5, offset, 7);

        // After this, page 4 and string tables 2 and 5 are released. This method cannot run again
        // without reloading them.
        pages[4] = null;
        unloadStrings(2);
        unloadStrings(5);

		// pageCopies holds pages 14, 13, 16 and 15 in that order, and the originals are set to
		// null. Later code must read pageCopies, and a second call would fail on the null pages.
		pageCopies = new byte[4][];
		pageCopies[0] = new byte[pages[14].length];
		pageCopies[1] = new byte[pages[13].length];
		pageCopies[2] = new byte[pages[16].length];
		pageCopies[3] = new byte[pages[15].length];

		System.arraycopy(pages[14], 0, pageCopies[0], 0, pages[14].length);
		System.arraycopy(pages[13], 0, pageCopies[1], 0, pages[13].length);
		System.arraycopy(pages[16], 0, pageCopies[2], 0, pages[16].length);
		System.arraycopy(pages[15], 0, pageCopies[3], 0, pages[15].length);
		pages[14] = null;
		pages[13] = null;
		pages[16] = null;
		pages[15] = null;
	}

}
