/*
 * Animated sprite node that draws cells of a SpriteSheet at a position, optionally limited to
 * stored clip rectangles. Nodes join a static singly linked list through head and next, ordered by
 * depth; updateAll advances every node's animation and drawAll paints the visible ones in list
 * order. The same sheet also serves as a bitmap font: charTable maps characters to glyph frames,
 * and the text methods measure, align and wrap strings. Wrapping treats '|' as a line break, '_'
 * as a break that ends the call, and skips '\\'.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteNode {
	public int posX = 0;

	public int posY = 0;

	public int depth = 0;

	public int spanWidth;

	public int spanHeight;

	public int paletteIndex = 0;

	public byte[] textBytes;

	public byte[] glyphInfo;

	public int sequence = 0;

	public int frame = 0;


	public int flags;

	public int frameTimer;

	public SpriteNode next;

	public SpriteSheet font;

	public int spriteSheetId;

	/**
	 * Room for six rectangles of four shorts each (x1, y1, x2, y2), addressed as r << 2; clipCount
	 * says how many are in use.
	 */
	public short[] clipRects = new short[24];

	public byte clipCount;

	/**
	 * Created once and overwritten by every getBounds call, so callers share the same array.
	 */
	private int[] bounds;

	public boolean visible = false;

	public static SpriteNode head;

	/**
	 * Static single-entry arrays let drawWrapped and drawCenteredText pass one x and one width to
	 * the per-line array API; they are shared by all nodes.
	 */
	private static int[] sharedX = new int[1];

	private static int[] sharedWidths = new int[1];

	/**
	 * Indexed by the low byte of a character; the entry is the glyph frame number.
	 */
	public static byte[] charTable;

	public SpriteNode() {
	}

	public SpriteNode(int id) {
		load(id, false, false);
	}

	public SpriteNode(int id, boolean cache) {
		load(id, cache, false);
	}

	public SpriteNode(int id, boolean cache, boolean flip) {
		load(id, cache, flip);
	}

	private void load(int id, boolean cache, boolean flip) {
		this.spriteSheetId = id;
		font = SpriteSheet.acquire(id, cache, flip);
	}

	public final void setFlag(int f, boolean on) {
		flags = on ? flags | f : flags & (~f);
	}

	public final boolean hasFlag(int f) {
		// True only if every bit of f is set, so hasFlag(0) is true.
		if ((flags & f) == f) {
			return true;
		}
		return false;
	}

	public final void release() {
		if (font != null) {
			font.release();
			font = null;
		}
	}

	/**
	 * Each stored rectangle is intersected in place with the current graphics clip, so the
	 * narrowing persists. For example, stored (0,0,100,100) under a clip with x 20 and width 50
	 * becomes (20,0,70,100). The cell is then drawn once per rectangle.
	 */
	public final void drawClipped(Graphics g) {
		if (font == null) {
			return;
		}
		// set when the only clip rect is taken from the graphics clip; cleared after drawing
		int clipFromGraphics = 0;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (clipCount == 0) {
			clipCount = 1;
			clipRects[0] = (short) clipX;
			clipRects[1] = (short) clipY;
			clipRects[2] = (short) (clipX + clipW);
			clipRects[3] = (short) (clipY + clipH);
			clipFromGraphics = 1;
		} else {
			for (int r = 0; r < clipCount; r++) {
				clipRects[(r << 2) + 0] = (short) Math.max(clipX,
						clipRects[(r << 2) + 0]);
				clipRects[(r << 2) + 1] = (short) Math.max(clipY,
						clipRects[(r << 2) + 1]);
				clipRects[(r << 2) + 2] = (short) Math.min(clipX + clipW,
						clipRects[(r << 2) + 2]);
				clipRects[(r << 2) + 3] = (short) Math.min(clipY + clipH,
						clipRects[(r << 2) + 3]);
			}
		}
		for (int r = 0; r < clipCount; r++) {
			short x = clipRects[(r << 2) + 0];
			short y = clipRects[(r << 2) + 1];
			short x2 = clipRects[(r << 2) + 2];
			short y2 = clipRects[(r << 2) + 3];
			// clipRect only shrinks the clip, so it is reset to the full 176x208 screen before
			// each rectangle.
			g.setClip(0, 0, 176, 208);
			g.clipRect(x, y, x2 - x, y2 - y);
			font.drawCell(g, sequence, frame, posX, posY, flags, 0);
		}
		g.setClip(0, 0, 176, 208);
		g.clipRect(clipX, clipY, clipW, clipH);
		// The temporary rectangle is dropped so the next draw reads the graphics clip again.
		if (clipFromGraphics != 0) {
			clipCount = 0;
		}
	}

	public final void draw(Graphics g) {
		// Ignores clip rectangles; font must not be null here.
		font.drawCell(g, sequence, frame, posX, posY, flags, 0);
	}

	public final void update() {
		if (font == null) {
			return;
		}
		int delay = font.getCellDelay(sequence, frame);
		frameTimer++;
		// With delay 3 the frame advances on every fourth call, once the timer reaches 4. Delay 0
		// freezes the animation unless flag 1048576 is set, in which case it advances on every
		// call.
		if ((delay > 0 || hasFlag(1048576)) && frameTimer > delay) {
			frame++;
			if (font.getCellLength(sequence) <= frame) {
				frame = 0;
			}
			frameTimer = 0;
		}
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final void move(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	public final void setSequence(int s) {
		// The frame restarts only on a real sequence change; frameTimer keeps counting.
		if (sequence != s) {
			sequence = s;
			frame = 0;
		}
	}

	public final void resetFrame() {
		frame = 0;
		frameTimer = 0;
	}

	public final void clearClips() {
		clipCount = 0;
	}

	public final void addClip(int x1, int y1, int x2, int y2) {
		// Each corner is clamped to GameCanvas's clip limits before being stored.
		clipRects[(clipCount << 2) + 0] = (short) (x1 < GameCanvas.clipMinX ? GameCanvas.clipMinX
				: x1);
		clipRects[(clipCount << 2) + 1] = (short) (y1 < GameCanvas.clipMinY ? GameCanvas.clipMinY
				: y1);
		clipRects[(clipCount << 2) + 2] = (short) (x2 > GameCanvas.clipMaxX ? GameCanvas.clipMaxX
				: x2);
		clipRects[(clipCount << 2) + 3] = (short) (y2 > GameCanvas.clipMaxY ? GameCanvas.clipMaxY
				: y2);
		clipCount++;
	}

	public final boolean isLastFrame() {
		if (frame == font.getCellLength(sequence) - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Order is minX, maxX, minY, maxY. Flags 1 and 2 mirror the sheet's extents around posX or
	 * posY. For example, posX 50 with extents -5..10 gives 45..60, or 40..55 when flag 1 is set.
	 */
	public final int[] getBounds() {
		if (bounds == null) {
			bounds = new int[4];
		}
		int minX = posX + font.minX;
		int minY = posY + font.minY;
		int maxX = posX + font.maxX;
		int maxY = posY + font.maxY;
		if (hasFlag(1)) {
			minX = posX - font.maxX;
			maxX = posX - font.minX;
		}
		if (hasFlag(2)) {
			minY = posY - font.maxY;
			maxY = posY - font.minY;
		}
		bounds[0] = minX;
		bounds[1] = maxX;
		bounds[2] = minY;
		bounds[3] = maxY;
		return bounds;
	}

	public static void clearHead() {
		head = null;
	}

	public static void updateAll() {
		SpriteNode node = head;
		while (node != null) {
			node.update();
			node = node.next;
		}
	}

	public static void drawAll(Graphics g) {
		SpriteNode node = head;
		while (node != null) {
			if (node.visible && node.font != null) {
				node.drawClipped(g);
			}
			node = node.next;
		}
	}

	// inserts this node into the list sorted by depth
	public final void link() {
		// Nodes with flag 65536 are never inserted.
		if (hasFlag(65536)) {
			return;
		}
		SpriteNode node = head;
		SpriteNode prev;
		if (node == null) {
			next = null;
			head = this;
		} else {
			if (node.next == null) {
				// With a single node, equal depth puts this node first.
				if (depth > node.depth) {
					prev = node;
					next = null;
				} else {
					next = node;
					head = this;
					return;
				}
			} else {
				prev = null;
				node = head;
				// Past nodes of equal depth, so among equal depths later links come after.
				while (node != null && depth >= node.depth) {
					prev = node;
					node = node.next;
				}
				next = node;
				if (prev == null) {
					head = this;
					return;
				}
			}
			prev.next = this;
		}
	}

	public final void drawTextAligned(Graphics g, String text, int x, int y,
			int align) {
		int i;
		font.currentPalette = paletteIndex;
		// Measuring happens only if an alignment bit in 0x3B is set. 0x8 shifts x by the full
		// width and 0x1 by half; 0x20 shifts y by font.cursorY and 0x2 by half.
		if ((align & 0x3B) != 0) {
			computeSize(text);
			if ((align & 0x8) != 0) {
				x -= font.cursorX;
			} else if ((align & 0x1) != 0) {
				x -= font.cursorX >> 1;
			}
			if ((align & 0x20) != 0) {
				y -= font.cursorY;
			} else if ((align & 0x2) != 0) {
				y -= font.cursorY >> 1;
			}
		}
		int curX = x;
		int curY = y;
		// Nonnegative textStart and textEnd on the sheet limit the drawn range.
		int charIdx = font.textStart >= 0 ? font.textStart : 0;
		int charEnd = font.textEnd >= 0 ? font.textEnd : text
				.length();
		charIdx = 0 + charIdx;
		for (i = charIdx; i < charEnd; i++) {
			char ch = text.charAt(charIdx);
			charIdx++;
			if (ch == ' ') {
				curX += font.spaceWidth + font.letterSpacing;
				continue;
			}
			if (ch == '\n') {
				curX = x;
				// The line step is the low byte of frameSizes[1] plus lineSpacing.
				curY += (font.frameSizes[1] & 0xFF) + font.lineSpacing;
				continue;
			}
			int frame;
			if (ch < ' ') {
				// control code 1 skips the next char, 2 takes the next char as a glyph index
				if (ch == 1) {
					i++;
					text.charAt(charIdx);
					charIdx++;
					continue;
				}
				if (ch == 2) {
					i++;
					frame = text.charAt(charIdx) & 0xFF;
					charIdx++;
					if (frame == 255) {
						frame = 0;
					}
				} else {
					continue;
				}
			} else {
				// Characters mapped past the sheet's frame count draw as frame 0.
				frame = charTable[ch & 0xFF] & 0xFF;
				if (frame >= font.getFrameCount(0)) {
					frame = 0;
				}
			}
			// Advance is the glyph width minus its frameData offset plus the letter spacing
			// letterSpacing; spaces use spaceWidth instead of a glyph width.
			int offsetIdx = (font.frameData[(frame << 2) + 0] & 0xFF) << 1;
			font.drawFrame(g, 0, frame, curX, curY, 0, 0);
			curX += (font.frameSizes[offsetIdx] & 0xFF)
					- font.frameData[(frame << 2) + 1] + font.letterSpacing;
		}
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor,
			int align) {
		drawTextAligned(g, text, x, y + font.cursorY, align);
	}

	/**
	 * Aligns using the width up to the first '|'. Each '|' re-measures the rest and drops by
	 * midHeight, which wrapText passes as 0.
	 */
	private void drawLine(Graphics g, String text, int start, int len, int x,
			int y, int midHeight, int align) {
		font.currentPalette = paletteIndex;
		if (len == 0) {
			return;
		}
		int end = Math.min(start + len, text.length());
		int curX = x;
		int curY = y;
		int totalWidth = measureRange(text, start, len);
		if ((align & 0x8) != 0) {
			curX -= totalWidth;
		} else if ((align & 0x1) != 0) {
			curX -= totalWidth >> 1;
		}
		for (int i = start; i < end; i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '\\':
				break;
			case '|':
				int lineW = measureRange(text, i + 1, end);
				if ((align & 0x8) != 0) {
					curX = x - lineW;
				} else if ((align & 0x1) != 0) {
					curX = x - (lineW >> 1);
				} else {
					curX = x;
				}
				curY += midHeight;
				break;
			case ' ':
				curX += font.spaceWidth + font.letterSpacing;
				break;
			default:
				// Unmapped characters advance like a space and draw nothing.
				int frame = charTable[ch & 0xFF] & 0xFF;
				if (frame < font.getFrameCount(0)) {
					int cw = charAdvance(ch);
					font.drawFrame(g, 0, frame, curX, curY, 0, 0);
					curX += cw + font.letterSpacing;
				} else {
					curX += font.spaceWidth + font.letterSpacing;
				}
			}
		}
	}

	public final int drawWrapped(Graphics g, String text, int x, int anchorY,
			int width, int maxHeight, int extraGap, int align) {
		// A width of zero or less means no wrapping.
		if (width <= 0) {
			width = 2147483647;
		}
		sharedX[0] = x;
		sharedWidths[0] = width;
		return layoutText(g, text, sharedX, anchorY, sharedWidths, maxHeight, extraGap,
				align);
	}

	public final int layoutText(Graphics g, String text, int[] xPositions,
			int anchorY, int[] widths, int maxHeight, int extraGap, int align) {
		return wrapText(g, text, 0, text.length(), xPositions, anchorY,
				widths, maxHeight, extraGap, align, -1);
	}

	public final int drawCenteredText(Graphics g, String text, int anchorY,
			int spacing, int curLine) {
		// 88 is the centre of the 176-pixel screen and align 1 centres each line; curLine draws
		// only that line index.
		sharedX[0] = 88;
		sharedWidths[0] = 176;
		return wrapText(g, text, 0, text.length(), sharedX, anchorY, sharedWidths, 0,
				spacing, 1, curLine);
	}

	/**
	 * Returns the line count when measuring (align bit 0x10000) or when the text runs out. If the
	 * height fills or '_' is reached, it returns the index of the first unconsumed character, or
	 * -1 when none remain.
	 */
	private int wrapText(Graphics g, String text, int start, int maxLen,
			int[] xPositions, int anchorY, int[] widths, int maxHeight,
			int extraGap, int align, int targetLine) {
		int lineGap = extraGap <= 0 ? 12 : extraGap;
		// With no height limit the bottom becomes Integer.MAX_VALUE, so anchorY + maxHeight
		// cannot overflow; anchorY 40 gives 2147483607.
		maxHeight = maxHeight <= 0 ? 2147483647 - anchorY : maxHeight;
		// The measuring call returns a line count. For example, 3 lines, gap 12 and cursorY 10
		// give (3-1)*12+10 = 34, so middle alignment raises anchorY by 17.
		if ((align & 0x2) != 0 || (align & 0x20) != 0) {
			// measuring pass counts the lines to shift the block up
			int blockHeight = wrapText(g, text, start, maxLen, xPositions, anchorY,
					widths, maxHeight, lineGap, 65536, targetLine);
			blockHeight = (blockHeight - 1) * lineGap;
			blockHeight += font.cursorY;
			if ((align & 0x2) != 0) {
				anchorY -= blockHeight >> 1;
			} else {
				anchorY -= blockHeight;
			}
		}
		maxLen = Math.min(text.length(), start + maxLen);
		int lineStart = start;
		int currentPrevPos = 0;
		int spaceW = 0;
		int curWordW = 0;
		int lineIndex = 0;
		boolean forceNewline = false;
		boolean measureOnly = (align & 0x10000) != 0;
		int nextLineY = anchorY + font.cursorY;
		int nextLineX = xPositions[0];
		int lineWidth = widths[0];
		int pos = start;
		while (pos < maxLen) {
			char ch = text.charAt(pos);
			boolean lineBreak = false;
			boolean skipDraw = (align & 0x4 & 0x8) != 0;
			switch (ch) {
			case '|':
				lineBreak = true;
				currentPrevPos = pos;
				curWordW = 0;
				skipDraw = false;
				break;
			case '_':
				lineBreak = true;
				currentPrevPos = pos;
				curWordW = 0;
				skipDraw = false;
				forceNewline = true;
				break;
			case '\\':
				break;
			case ' ':
				if (pos < maxLen - 1 && text.charAt(pos + 1) != '?'
						&& text.charAt(pos + 1) != '!'
						&& text.charAt(pos + 1) != '.') {
					spaceW += curWordW + font.spaceWidth + font.letterSpacing;
					currentPrevPos = pos;
					curWordW = 0;
				} else {
					// a space before punctuation stays with the current word
					curWordW += charAdvance(ch) + font.letterSpacing;
				}
				break;
			default:
				curWordW += charAdvance(ch) + font.letterSpacing;
			}
			// A space never triggers the overflow break itself.
			if (spaceW + curWordW >= lineWidth && ch != ' ') {
				lineBreak = true;
				// Backs up to the last break point of this line so the overflowing word is
				// measured again on the next line.
				if (currentPrevPos > lineStart) {
					curWordW = 0;
					pos = currentPrevPos;
				}
			}
			// The last character flushes the pending line; currentPrevPos goes one past it so that
			// character is included.
			if (pos == maxLen - 1) {
				currentPrevPos = pos + 1;
				lineBreak = true;
				skipDraw = false;
			}
			if (lineBreak) {
				if (!skipDraw && currentPrevPos - lineStart > 0 && !measureOnly
						&& (targetLine == -1 || lineIndex == targetLine)) {
					drawLine(g, text, lineStart, currentPrevPos - lineStart, nextLineX,
							nextLineY, 0, align);
				}
				lineIndex++;
				// Lines beyond the arrays reuse the last x and width.
				nextLineX = xPositions[lineIndex >= xPositions.length ? (xPositions.length - 1)
						: lineIndex];
				lineWidth = widths[lineIndex >= widths.length ? (widths.length - 1) : lineIndex];
				lineStart = currentPrevPos + 1;
				spaceW = 0;
				nextLineY += lineGap;
				// Stops once the next baseline reaches anchorY + maxHeight, or after a '_' break.
				if (nextLineY >= anchorY + maxHeight || forceNewline) {
					if (measureOnly) {
						return lineIndex;
					}
					if (lineStart < maxLen) {
						return lineStart;
					}
					return -1;
				}
			}
			pos++;
		}
		return lineIndex;
	}

	/**
	 * Reads the glyph width from frameSizes at twice the frame's first frameData byte, without the
	 * offset that drawTextAligned subtracts.
	 */
	public final int charAdvance(int ch) {
		int frame = charTable[ch & 0xFF] & 0xFF;
		int offsetIdx = (font.frameData[(frame << 2) + 0] & 0xFF) << 1;
		return font.frameSizes[offsetIdx] & 0xFF;
	}

	public final int measureText(String text) {
		return measureRange(text, 0, text.length());
	}

	private int measureRange(String text, int start, int len) {
		int end = Math.min(text.length(), start + len);
		int total = 0;
		for (int i = start; i < end; i++) {
			char ch = text.charAt(i);
			switch (ch) {
			// '_' and the '\\' marker add no width, and measurement ends at '|', so only the
			// current line is counted.
			case '_':
			case '\\':
				break;
			case '|':
				return total;
			case ' ':
				total += font.spaceWidth + font.letterSpacing;
				break;
			default:
				total += charAdvance(ch) + font.letterSpacing;
			}
		}
		return total;
	}

	/**
	 * Stores the widest newline-separated line in font.cursorX, counting the same control codes as
	 * drawTextAligned.
	 */
	public final void computeSize(String text) {
		font.cursorX = 0;
		int width = 0;
		int charIdx = font.textStart >= 0 ? font.textStart : 0;
		int charEnd = font.textEnd >= 0 ? font.textEnd : text
				.length();
		charIdx = 0 + charIdx;
		for (int i = charIdx; i < charEnd; i++) {
			int ch = text.charAt(charIdx) & 0xFF;
			charIdx++;
			if (ch == 32) {
				width += font.spaceWidth + font.letterSpacing;
				continue;
			}
			if (ch == 10) {
				if (width > font.cursorX) {
					font.cursorX = width;
				}
				width = 0;
				continue;
			}
			int frame;
			if (ch < 32) {
				if (ch == 1) {
					i++;
					charIdx++;
					continue;
				}
				if (ch == 2) {
					i++;
					frame = text.charAt(charIdx) & 0xFF;
					charIdx++;
				} else {
					continue;
				}
			} else {
				frame = charTable[ch & 0xFF] & 0xFF;
			}
			if (frame >= font.getFrameCount(0)) {
				frame = 0;
			}
			int offsetIdx = (font.frameData[(frame << 2) + 0] & 0xFF) << 1;
			// An index past the frameSizes pairs for frameCount falls back to 0.
			if (offsetIdx >= font.frameCount << 1) {
				offsetIdx = 0;
			}
			width += (font.frameSizes[offsetIdx] & 0xFF)
					- font.frameData[(frame << 2) + 1] + font.letterSpacing;
		}
		if (width > font.cursorX) {
			font.cursorX = width;
		}
		if (font.cursorX > 0) {
			// The first glyph's frameData offset is subtracted once, only when some width was
			// measured.
			font.cursorX -= font.frameData[1];
		}
	}
}
