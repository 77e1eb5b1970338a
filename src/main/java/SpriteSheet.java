/*
 * Loads sprite sheets from GameCanvas entries, unpacks them with an LZMA range decoder, and draws
 * their frames through the Nokia DirectGraphics API. acquire keeps one instance per (sheet pack,
 * id) key in a static table, with a reference count that release lowers. loadSheet parses frame
 * sizes, placements, sequences, cell entries, palettes and compressed pixel data: a sequence is a
 * run of placements, each putting one frame at an offset with flip flags, and a cell entry names a
 * sequence plus extra flags. Drawing runs drawCell → drawSequence → drawFrame → drawPart, which
 * uses decoded pixels or Images cached for the current palette, or else decodes into the shared
 * scratch buffer. cacheFrames has to run before unload, because unload drops the source pixels and
 * palettes that decoding needs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Shared output buffer for non-allocating decodes. decodeFrame grows it when a frame needs
     * more room, and each such decode overwrites the previous contents, so callers draw from it at
     * once.
     */
    public static short[] scratch = new short[3072];

    public short[] frameSizes;          // [frame*2]=width, [frame*2+1]=height
    public short frameCount;
    /**
     * Number of placements in each sequence, read as unsigned by drawSequence and getFrameCount.
     */
    public byte[] sequenceLengths;
    /**
     * Index of each sequence's first placement in frameData; placement i of sequence s starts at
     * byte (frameOffsets[s] + i) * 4.
     */
    public short[] frameOffsets;
    public byte[] frameData;            // [frameIndex, dx, dy, flags] per frame
    /**
     * Number of entries for each cell. A cell with count zero has no stored start, so its
     * cellStarts slot stays 0.
     */
    public short[] cellKinds;
    /**
     * First entry index of each cell in cellData, counted in 5-byte entries.
     */
    public short[] cellStarts;
    public byte[] cellData;             // [sequenceIndex, ...] blocks
    /**
     * Only eight slots exist. loadSheet fills the first paletteCount of them, and unload sets the
     * whole array to null.
     */
    public short[][] palettes = new short[8][];
    public int paletteCount;
    /**
     * Selects the pixel layout decodeFrame uses; -1 is the palette-index-plus-repeat-count layout
     * that needs lookupBits.
     */
    public short packMode;
    /**
     * Compressed pixel bytes per frame. An entry is null for frames outside loadSheet's ranges,
     * frames of zero length and frames dropped by releaseUnused, and the whole array is null after
     * unload.
     */
    public byte[][] framePixels;
    /**
     * Bounding box of all placements, which getWidth and getHeight read.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Starts at 1 on load; acquire adds one per extra owner, and release removes the table entry
     * when it reaches 0.
     */
    public int refCount;
    /**
     * Saved at load together with sheetGroup, so release can rebuild the same cache key that
     * acquire used.
     */
    public int sheetId;
    public int sheetGroup;
    /**
     * Entries for different palettes can share the same arrays when filled with copyFrom.
     */
    public short[][][] decodedFrames;   // [palette][frame][pixels]
    /**
     * When true, cacheFrames builds Image objects instead of pixel arrays, and acquire marks
     * preloaded sheets imageBacked so drawPart reads frameImages.
     */
    public static boolean imageMode = false;   // 图像模式
    public boolean imageBacked = false;
    public Image[][] frameImages;
    /**
     * Mask for the palette-index bits in pack mode -1, always one less than a power of two; the
     * bits above it hold the repeat count.
     */
    public int lookupBits;
    /**
     * Palette that decodeFrame takes colours from and drawPart picks cached frames by;
     * cacheDecoded and loadImages switch it for the duration of a fill.
     */
    public int currentPalette = 0;
    public int cursorX;
    public int cursorY;
    public int textStart;
    public int textEnd;
    public int lineSpacing;
    public int letterSpacing;
    public int spaceWidth;
    /**
     * Loaded sheets keyed by sheetPackIndex << 8 | id.
     */
    private static Hashtable instances = new Hashtable(20);
    public static int loadCount = 0;
    /**
     * LZMA decoder state is held in static fields shared by all sheets and is only meaningful
     * while decompress runs. probabilities holds one 11-bit adaptive probability per context,
     * reset to 1024 (one half) for each stream.
     */
    public static short[] probabilities;
    public static byte[] inputBuffer;
    public static int inputPos;
    /**
     * Code value and range width of the range decoder, kept in longs so that unsigned 32-bit
     * values stay positive.
     */
    public static long rangeCode;
    public static long range;

    /**
     * Returns the cached sheet for the current pack and id, or loads a new one. With preload it
     * decodes palette 0 (and every other palette with preloadAll) into the cache and then calls
     * unload, so later draws depend on the cache alone.
     */
    public static SpriteSheet acquire(int id, boolean preload, boolean preloadAll) {
        Integer key;
        SpriteSheet sheet;
        // Example: pack 3 and id 17 give key 768 | 17 = 785. An id above 255 would overlap the
        // pack bits.
        key = new Integer(GameCanvas.sheetPackIndex << 8 | id);
        sheet = (SpriteSheet) instances.get(key);
        if (sheet == null) {
            sheet = new SpriteSheet();
            sheet.loadSheet(id, null);
            if (preload) {
                if (SpriteSheet.imageMode) sheet.imageBacked = true;
                sheet.cacheFrames(0, 0, -1, -1);
                if (preloadAll) {
                    for (int p = 1; p < sheet.paletteCount; p++) {
                        sheet.cacheFrames(p, 0, -1, -1);
                    }
                }
                // Drops source pixels and palettes once the cache is built; a frame that was not
                // cached can no longer be drawn.
                sheet.unload();
            }
            instances.put(key, sheet);
        } else {
            // Each owner that gets the cached sheet releases it once.
            sheet.refCount++;
        }
        return sheet;
    }

    public final void release() {
        Integer key;
        // The table entry goes away only when the count lands exactly on 0.
        if (--refCount == 0) {
            // The key is rebuilt from the group saved at load, so it matches acquire's key even if
            // GameCanvas.sheetPackIndex has changed.
            key = new Integer(sheetGroup << 8 | sheetId);
            instances.remove(key);
        }
    }

    /**
     * Parses a decompressed sheet in a fixed order, with p advancing through the buffer: frame
     * headers, placements, sequences, cell entries, cell table, palettes, pack mode and per-frame
     * pixel data. ranges, when not null, lists inclusive [first, last] frame index pairs, and only
     * those frames keep pixel data. Multi-byte counts are little-endian 16-bit values cast to
     * short.
     */
    public final void loadSheet(int id, short[][] ranges) {
        byte[] rawData;
        byte[] data;
        int p;
        int f;
        int s;
        int placementCount;
        int[] frameStarts;
        int frameDataCount;
        int w;
        int h;
        int sequenceCount;
        int len;
        int cellEntryCount;
        int cellCount;
        int r;

        // Bounds start inverted so that the first placement replaces them; with no placements they
        // stay inverted.
        maxY = Integer.MIN_VALUE;
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        minX = Integer.MAX_VALUE;
        textEnd = -1;
        textStart = -1;
        lineSpacing = 0;
        cursorY = 0;
        cursorX = 0;
        loadCount++;
        // A fresh load counts as one owner, the caller of acquire.
        refCount = 1;
        sheetId = id;
        sheetGroup = GameCanvas.sheetPackIndex;
        rawData = GameCanvas.getEntry(id);
        data = decompress(rawData);
        // Header bytes 0-5 are skipped; bytes 6-7 hold the frame count.
        frameCount = (short) ((data[6] & 255) + ((data[7] & 255) << 8));
        p = 8;

        if (frameCount > 0) {
            frameSizes = new short[frameCount << 1];

            // The first pass records where each frame header starts: a header is 2 bytes, or 7
            // when its first byte is 255 or 254. Example: a plain header at 8 and a 255-header at
            // 10 put the next section at 17.
            frameStarts = new int[frameCount];
            for (f = 0; f < frameCount; f++) {
                frameStarts[f] = p;
                if (((data[p] & 255) == 255) || ((data[p] & 255) == 254)) {
                    p += 5; // extended header
                }
                p += 2;
            }
            for (f = 0; f < frameCount; f++) {
                int headerPos = frameStarts[f];
                // Width and height come from the first two header bytes, in the 7-byte form as
                // well. They are stored as signed bytes and masked with 255 wherever they are
                // read.
                frameSizes[(f << 1) + 0] = data[headerPos++];
                frameSizes[(f << 1) + 1] = data[headerPos++];
            }
        }

        frameDataCount = (short) ((data[p + 0] & 255) + ((data[p + 1] & 255) << 8));
        p += 2;

        // Each placement is 4 bytes: unsigned frame index, signed x and y offsets, and flags whose
        // bits 1, 2 and 4 drawFrame reads as flipX, flipY and rotate.
        if (frameDataCount > 0) {
            placementCount = frameDataCount;
            frameData = new byte[placementCount << 2];
            s = 0;
            for (f = 0; f < placementCount; f++) {
                int idx = data[p++] & 0xff;
                byte offsetX = data[p++];
                byte offsetY = data[p++];
                int placementFlags = data[p++];
                frameData[s++] = (byte) idx;
                frameData[s++] = offsetX;
                frameData[s++] = offsetY;
                frameData[s++] = (byte) placementFlags;

                // dx/dy 追踪最大矩形 (use unsigned frame index)
                w = (frameSizes[(idx << 1) + 0] & 255);
                h = (frameSizes[(idx << 1) + 1] & 255);
                // Example: offset (-4, 2) on a 10x8 frame pushes the box out to at least minX -4,
                // maxX 6, minY 2 and maxY 10.
                if (offsetX < minX) minX = offsetX;
                if (offsetY < minY) minY = offsetY;
                if (offsetX + w > maxX) maxX = offsetX + w;
                if (offsetY + h > maxY) maxY = offsetY + h;
            }
        }

        // 序列
        sequenceCount = (short) ((data[p + 0] & 255) + ((data[p + 1] & 255) << 8));
        p += 2;

        // Each sequence record is 4 bytes: placement count, a flags byte that is skipped, and a
        // 16-bit first-placement index. A second block of sequenceCount * 4 bytes follows and is
        // skipped unread.
        if (sequenceCount > 0) {
            sequenceLengths = new byte[sequenceCount];
            frameOffsets = new short[sequenceCount];
            for (f = 0; f < sequenceCount; f++) {
                sequenceLengths[f] = data[p++];
                p++;              // flags
                frameOffsets[f] = (short)((data[p + 0] & 255) + ((data[p + 1] & 255) << 8));
                p += 2;
            }
            p += sequenceCount * 4;
        }

        cellEntryCount = (short) ((data[p + 0] & 255) + ((data[p + 1] & 255) << 8));
        p += 2;

        if (cellEntryCount > 0) {
            // Each cell entry is 5 bytes: byte 0 is the sequence index, byte 1 is read by
            // getCellDelay, and byte 4 holds flags XORed in by drawCell.
            cellData = new byte[cellEntryCount * 5];
            for (f = 0; f < cellEntryCount * 5; f++) {
                cellData[f] = data[p++];
            }
        }

        cellCount = (short) ((data[p + 0] & 255) + ((data[p + 1] & 255) << 8));
        p += 2;

        // Each cell record is a count byte and a pad byte, followed by a 16-bit start only when
        // the count is positive, so records are 2 or 4 bytes long.
        if (cellCount > 0) {
            cellKinds = new short[cellCount];
            cellStarts = new short[cellCount];
            for (f = 0; f < cellCount; f++) {
                cellKinds[f] = (byte) (data[p++] & 0xFF);
                p++;                                   // 填充字节
                if (cellKinds[f] > 0) {
                    cellStarts[f] = (short) ((data[p + 0] & 255) + ((data[p + 1] & 255) << 8));
                    p += 2;
                }
            }
        }

        // Two bytes are skipped, then one byte each gives the palette count and the colours per
        // palette.
        p += 2;                               // pad
        paletteCount = (data[p++] & 255);
        int paletteSize = (data[p++] & 255);

        for (f = 0; f < paletteCount; f++) {
            palettes[f] = new short[paletteSize];
            for (s = 0; s < paletteSize; s++) {
                int v = GameCanvas.readUnsignedShort(data, p);
                v = (short) v;
                // Swaps the two bytes of the value read, nibble by nibble: 0x1234 becomes 0x3412.
                // The result is the 16-bit colour that decodeFrame writes and drawPart passes to
                // drawPixels as ARGB4444.
                palettes[f][s] = (short) ((((v & 240) >> 4) << 12) | ((v & 15) << 8)
                        | (((v & 0xF000) >> 12) << 4) | ((v & 3840) >> 8));
                p += 2;
            }
        }

        packMode = (short) ((data[p + 0] & 255) + ((data[p + 1] & 255) << 8));
        p += 2;

        // lookupBits becomes 2^k - 1, where k is the bit length of paletteSize - 1. Example: 16
        // colours give v = 15, four doublings to 16, mask 15; 5 colours give mask 7; a single
        // colour gives mask 0.
        if (packMode == -1) {
            int v = paletteSize - 1;
            lookupBits = 1;
            while (v != 0) {
                v >>= 1;
                lookupBits <<= 1;
            }
            lookupBits--;
        }

        // Pixel data is a run of [16-bit length][bytes] records, one per frame. The first pass
        // sums the lengths, so frame f's record starts at p + (sum of earlier lengths) + 2f.
        // Example: lengths 10 and 6 put frame 2's record at p + 16 + 4.
        if (frameCount > 0) {
            int[] pixelOffsets = new int[frameCount];
            framePixels = new byte[frameCount][];

            int total = 0;
            int q = p;
            for (f = 0; f < frameCount; f++) {
                len = (short) ((data[q + 0] & 255) + ((data[q + 1] & 255) << 8));
                q += 2;
                pixelOffsets[f] = total;
                total += len;
                q += len;
            }

            for (f = 0; f < frameCount; f++) {
                boolean useFrame = true;
                // A frame that lies in no pair keeps a null entry, and decodeFrame returns null
                // for it.
                if (ranges != null) {
                    useFrame = false;
                    for (r = 0; r < ranges.length; r++) {
                        if (f >= ranges[r][0] && f <= ranges[r][1]) {
                            useFrame = true;
                            break;
                        }
                    }
                }
                if (useFrame) {
                    int frameOff = p + pixelOffsets[f] + (f << 1);
                    len = (short) ((data[frameOff + 0] & 255) + ((data[frameOff + 1] & 255) << 8));
                    frameOff += 2;
                    // A frame with zero length keeps null pixel data.
                    if (len != 0) {
                        framePixels[f] = new byte[len];
                        System.arraycopy(data, frameOff, framePixels[f], 0, len);
                    }
                } else {
                    framePixels[f] = null;
                }
            }
        }
    }

    // ── 解码 ──
    private short[] decodeFrame(int frame, boolean allocate) {
        // Returns null for a frame with no pixels, zero size or no palette, and once unload has
        // dropped the source pixels.
        if (framePixels == null || framePixels[frame] == null) {
            return null;
        }
        // Decodes one frame's compressed bytes into 16-bit colours, using the palette selected by
        // currentPalette and the sheet-wide packMode. allocate picks a new array for caching, or
        // the shared scratch buffer for immediate drawing.
        int w = frameSizes[frame << 1] & 255;
        int h = frameSizes[(frame << 1) + 1] & 255;
        if ((w <= 0) || (h <= 0)) {
            return null;
        }

        // Only reached while framePixels is set, so unload has not yet dropped palettes.
        short[] palette = palettes[currentPalette];
        // Packed modes write up to 8 pixels per source byte, so output can run up to 7 entries
        // past w*h. Allocated arrays carry that slack. The shared scratch buffer grows to hold
        // w*h+7 entries, and the next non-allocating decode overwrites it.
        if (!allocate && SpriteSheet.scratch.length < (w * h) + 7) {
            SpriteSheet.scratch = new short[(w * h) + 7];
        }
        short[] output = allocate ? new short[(w * h) + 7] : SpriteSheet.scratch;

        if (palette == null) {
            return null;
        }

        byte[] src = framePixels[frame];
        int si = 0;
        int oi = 0;
        int total = w * h;
        int lookupMask;
        short v;

        switch (packMode) {
            case -1: {  // 低位查调色板，高位为重复次数
                // The low bits of each byte (masked by lookupBits) index the palette, and the bits
                // above, shifted down by the mask's width, give extra copies. Example with mask
                // 15: byte 0x35 writes palette[5] four times (3 + 1).
                while (oi < total) {
                    int b = src[si++] & 255;
                    lookupMask = lookupBits;
                    int bit = 0;
                    // Counts the mask's low set bits to find the shift for the repeat count.
                    while ((lookupMask & (1 << bit)) != 0) {
                        bit++;
                    }
                    v = palette[b & (lookupBits)];
                    int rep = b >> bit;
                    while ((rep--) >= 0) {
                        output[oi++] = v;
                    }
                }
                break;
            }

            case 10225: {  // RLE
                while (oi < total) {
                    int b = src[si++] & 255;
                    // Bytes above 127 start a run: the low 7 bits are the count and the next byte
                    // is the palette index. Example: 0x83 0x05 writes palette[5] three times, and
                    // 0x80 writes nothing but still consumes its index byte. Smaller bytes are a
                    // single palette index.
                    if (b > 127) {
                        v = palette[src[si++] & 255];
                        for (b -= 128; b-- > 0; output[oi++] = v) {
                            // 重复像素
                        }
                    } else {
                        v = palette[b];
                        output[oi++] = v;
                    }
                }
                break;
            }

            case 22018: {  // 8 bits per pixel 索引
                while (oi < total) {
                    output[oi++] = palette[(src[si++] & 255)];
                }
                break;
            }

            // Two pixels per byte, high nibble first; an odd w*h writes one extra entry into the
            // slack.
            case 5632: {  // 4 bits per pixel
                while (oi < total) {
                    int b = src[si++] & 255;
                    output[oi++] = palette[(b & 240) >> 4];
                    output[oi++] = palette[(b & 15)];
                }
                break;
            }

            // Four pixels per byte, with the most significant pair first.
            case 1024: {  // 2 bits per pixel
                while (oi < total) {
                    int b = src[si] & 255;
                    output[oi++] = palette[(b & 192) >> 6];
                    output[oi++] = palette[(b & 48) >> 4];
                    output[oi++] = palette[(b & 12) >> 2];
                    output[oi++] = palette[b & 3];
                    si++;
                }
                break;
            }

            // Eight pixels per byte, most significant bit first; this is the layout that can run
            // up to 7 entries past w*h.
            case 512: {  // 1 bit per pixel
                while (oi < total) {
                    output[oi++] = palette[(src[si] & 128) >> 7 & 255];
                    output[oi++] = palette[(src[si] & 64) >> 6 & 255];
                    output[oi++] = palette[(src[si] & 32) >> 5 & 255];
                    output[oi++] = palette[(src[si] & 16) >> 4 & 255];
                    output[oi++] = palette[(src[si] & 8) >> 3 & 255];
                    output[oi++] = palette[(src[si] & 4) >> 2 & 255];
                    output[oi++] = palette[(src[si] & 2) >> 1 & 255];
                    output[oi++] = palette[(src[si] & 1) & 255];
                    si++;
                }
                break;
            }
        }

        return output;
    }

    // ── 绘制 ── //
    private void drawPart(Graphics g, int frame, int dx, int dy, int flags) {
        // Draws one frame at (dx, dy), with flag bits 1, 2 and 4 turned into a DirectGraphics
        // transform. Cached data for currentPalette comes first; an image-backed sheet with no
        // cached Image draws nothing, while a pixel sheet falls back to decoding into scratch.
        short[] pixels = null;
        Image img = null;

        if (imageBacked) {
            if (frameImages != null && currentPalette < frameImages.length
                    && frameImages[currentPalette] != null) {
                img = frameImages[currentPalette][frame];
            }
        } else {
            if (decodedFrames != null && currentPalette < decodedFrames.length
                    && decodedFrames[currentPalette] != null) {
                pixels = decodedFrames[currentPalette][frame];
            }
        }

        if (imageBacked) {
            if (img == null) return;
        } else {
            if (pixels == null) {
                pixels = decodeFrame(frame, false);
            }
            if (pixels == null) return;
        }

        int w = frameSizes[(frame << 1) + 0] & 255;
        int h = frameSizes[(frame << 1) + 1] & 255;

        // DirectGraphics 变换：FLIP_HORIZONTAL=8192, FLIP_VERTICAL=16384, 旋转 90/180/270
        int iTrans = 0;
        // Bit 1 mirrors horizontally, bit 2 vertically and bit 4 rotates. Both mirrors together
        // equal a 180 rotation, and combinations with rotate add 90 to a flip constant or use 90
        // or 270 directly. Example: flags 5 give FLIP_HORIZONTAL (8192) + 90 = 8282.
        if ((flags & 1) != 0 && (flags & 2) != 0 && (flags & 4) != 0) {
            iTrans = 90;
        } else if ((flags & 1) != 0 && (flags & 2) != 0) {
            iTrans = 180;
        } else if ((flags & 1) != 0 && (flags & 4) != 0) {
            iTrans = 8282;          // FLIP_HORIZONTAL | 90
        } else if ((flags & 1) != 0) {
            iTrans = 8192;
        } else if ((flags & 2) != 0 && (flags & 4) != 0) {
            iTrans = 16474;         // FLIP_VERTICAL | 90
        } else if ((flags & 2) != 0) {
            iTrans = 16384;
        } else if ((flags & 4) != 0) {
            iTrans = 270;
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (imageBacked) {
            // Anchor 20 is TOP | LEFT, so (dx, dy) is the image's top-left corner.
            dg.drawImage(img, dx, dy, 20, iTrans);   // TOP | LEFT
            return;
        }

        // Drawn with transparency on, scan length w, and format 4444 for the ARGB4444 colours
        // built by loadSheet.
        dg.drawPixels(pixels, true, 0, w, dx, dy, w, h, iTrans, 4444);
    }

    /**
     * Draws the sequence's placements in order, so later placements paint over earlier ones.
     */
    public final void drawSequence(Graphics g, int seq, int dx, int dy, int flags, int scale) {
        int count = sequenceLengths[seq] & 255;
        for (int i = 0; i < count; i++) {
            drawFrame(g, seq, i, dx, dy, flags, scale);
        }
    }

    /**
     * Entry kind of a cell starts at byte (cellStarts[cell] + kind) * 5; for example start 3 and
     * kind 1 give byte 20. The caller's flags are XORed with the entry's stored flags, so a stored
     * flipX cancels a requested one.
     */
    public final void drawCell(Graphics g, int cell, int kind, int dx, int dy, int flags, int rot) {
        int off = (cellStarts[cell] + kind) * 5;
        drawSequence(g, cellData[off] & 0xFF, dx, dy, flags ^ cellData[off + 4], rot);
    }

    /**
     * Turns placement off of sequence seq into a screen position and a combined flag set. When the
     * caller flips, the offset is mirrored around (dx, dy). Example: flipX with offset 5 and width
     * 10 gives ox = dx - 15, so the frame spans dx-15 to dx-5, the mirror of dx+5 to dx+15.
     */
    public final void drawFrame(Graphics g, int seq, int off, int dx, int dy, int flags, int rot) {
        int data = (frameOffsets[seq] + off) << 2;        // 4 字节
        int frmFlags = frameData[data + 3] & 255;
        int frame = frameData[data] & 255;
        int ox, oy;

        // A rotated frame shows with width and height swapped, so mirroring uses the stored height
        // for x and the stored width for y.
        if ((frmFlags & 4) != 0) {
            // 旋转：宽高互换
            if ((flags & 1) != 0) {  // flipX
                ox = dx - (frameData[data + 1] + (frameSizes[(frame << 1) + 1] & 255));
            } else {
                ox = dx + frameData[data + 1];
            }
            if ((flags & 2) != 0) {  // flipY
                oy = dy - (frameData[data + 2] + (frameSizes[frame << 1] & 255));
            } else {
                oy = dy + frameData[data + 2];
            }
        } else {
            if ((flags & 1) != 0) {  // flipX
                ox = dx - (frameData[data + 1] + (frameSizes[frame << 1] & 255));
            } else {
                ox = dx + frameData[data + 1];
            }
            if ((flags & 2) != 0) {  // flipY
                oy = dy - (frameData[data + 2] + (frameSizes[(frame << 1) + 1] & 255));
            } else {
                oy = dy + frameData[data + 2];
            }
        }

        // 合并翻转：(精灵预定义) XOR (实例传入)，同时处理 flipX+flipRot
        int f = (frmFlags ^ flags) & 7;
        // Example: caller flags 1 on a placement with flags 5 give (5 ^ 1) & 7 = 4, and this step
        // raises it to 7, which drawPart maps to a 90 transform.
        if ((flags & 1) != 0 && (frmFlags & 1) != 0 && (frmFlags & 4) != 0) {
            f |= 3;   // flipX(1) + flipRot(4) → flipX + flipY 效果
        }

        drawPart(g, frame, ox, oy, f);
    }

    public final void unload() {
        // From here on decodeFrame returns null for every frame, so only frames already in
        // decodedFrames or frameImages can still be drawn.
        framePixels = null;
        palettes = null;
        System.gc();
    }

    public final short[] getPixels(int frame) {
        // Returns a newly allocated decode with 7 entries of slack past w*h, or null for an empty
        // frame or a frame with no source.
        int w = frameSizes[(frame << 1) + 0] & 255;
        int h = frameSizes[(frame << 1) + 1] & 255;
        if ((w <= 0) || (h <= 0)) {
            return null;
        }
        return decodeFrame(frame, true);
    }

    private Image createImage(int frame) {
        Image result = null;

        // Builds an RGB Image for the frame in currentPalette from a fresh decode.
        int w = frameSizes[(frame << 1) + 0] & 255;
        int h = frameSizes[(frame << 1) + 1] & 255;
        if ((w <= 0) || (h <= 0)) {
            return null;
        }

        short[] pixels = decodeFrame(frame, true);
        if (pixels == null) {
            return null;
        }
        // Leaves out the 7 slack entries so the array holds exactly w*h pixels.
        int[] argb = new int[pixels.length - 7];

        // ARGB4444 → ARGB8888
        for (int i = 0; i < argb.length; i++) {
            // Each 4-bit channel moves to the top nibble of its 8-bit channel: 0xF84C becomes
            // 0xF08040C0.
            argb[i] = ((pixels[i] & 0xF000) << 16) | ((pixels[i] & 3840) << 12)
                    | ((pixels[i] & 240) << 8) | ((pixels[i] & 15) << 4);
        }

        // true makes createRGBImage honour the alpha channel.
        result = Image.createRGBImage(argb, w, h, true);
        argb = null;

        return result;
    }

    private void loadImages(int palette, int startFrame, int endFrame, int copyFrom) {
        // Follows the same range and copyFrom rules as cacheDecoded, but fills frameImages with
        // Images.
        if (frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }

        if (frameImages == null) {
            frameImages = new Image[paletteCount][];
        }

        if (frameImages[palette] == null) {
            frameImages[palette] = new Image[frameCount];
        }

        if (copyFrom >= 0) {
            for (int i = startFrame; i <= endFrame; i++) {
                frameImages[palette][i] = frameImages[copyFrom][i];
            }
        } else {
            // Saving and restoring currentPalette leaves drawing on the caller's palette after
            // another palette is cached.
            int saved = currentPalette;
            currentPalette = palette;

            System.gc();
            for (int i = startFrame; i <= endFrame; i++) {
                if (frameImages[palette][i] == null) {
                    frameImages[palette][i] = createImage(i);
                }
            }
            System.gc();

            currentPalette = saved;
        }

        System.gc();
    }

    /**
     * The branch reads the static imageMode at call time, so the mode has to match the sheet's
     * imageBacked for drawPart to find what was cached.
     */
    public final void cacheFrames(int palette, int startFrame, int endFrame, int copyFrom) {
        if (SpriteSheet.imageMode) {
            loadImages(palette, startFrame, endFrame, copyFrom);
            return;
        }
        cacheDecoded(palette, startFrame, endFrame, copyFrom);
    }

    // ── 解码帧缓存 ──
    private void cacheDecoded(int palette, int startFrame, int endFrame, int copyFrom) {
        // Fills decodedFrames[palette] for frames startFrame to endFrame inclusive, where endFrame
        // -1 means the last frame. With copyFrom >= 0 the arrays are shared by reference with
        // palette copyFrom, so that palette must already be cached for the range. Otherwise only
        // empty slots are decoded, with currentPalette switched because decodeFrame takes its
        // colours from it.
        if (frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }

        if (decodedFrames == null) {
            // Sized by paletteCount at first use; a palette index at or above it has no slot.
            decodedFrames = new short[paletteCount][][];
        }

        if (decodedFrames[palette] == null) {
            decodedFrames[palette] = new short[frameCount][];
        }

        if (copyFrom >= 0) {
            for (int i = startFrame; i <= endFrame; i++) {
                decodedFrames[palette][i] = decodedFrames[copyFrom][i];
            }
        } else {
            int saved = currentPalette;
            currentPalette = palette;

            System.gc();
            for (int i = startFrame; i <= endFrame; i++) {
                if (decodedFrames[palette][i] == null) {
                    decodedFrames[palette][i] = getPixels(i);
                }
            }
            System.gc();

            currentPalette = saved;
        }

        System.gc();
    }

    private short getCellCount() {
        return (short) cellKinds.length;
    }

    public final int getCellLength(int cell) {
        return cellKinds[cell];
    }

    /**
     * Byte 1 of the cell entry, read as unsigned, 0 to 255.
     */
    public final int getCellDelay(int cell, int kind) {
        return cellData[(cellStarts[cell] + kind) * 5 + 1] & 0xFF;
    }

    public final int getFrameCount(int seq) {
        return sequenceLengths[seq] & 0xFF;
    }

    /**
     * Width of the bounding box over all placements, not of any single frame.
     */
    public final int getWidth() {
        return maxX - minX;
    }

    public final int getHeight() {
        return maxY - minY;
    }

    /**
     * Finds the rightmost edge, x offset plus frame width, over the placements in the entry's
     * sequence, with no flips applied; an empty sequence gives -32768. Example: offsets -3 and 4
     * with widths 10 and 2 give max(7, 6) = 7.
     */
    public final int getMaxOffset(int cell, int kind) {
        int off = (cellStarts[cell] + kind) * 5;
        int seq = cellData[off] & 0xFF;
        int count = sequenceLengths[seq] & 0xFF;
        int max = -32768;

        for (int i = 0; i < count; i++) {
            off = (frameOffsets[seq] + i) << 2;
            int frame = frameData[off] & 0xFF;
            int val = frameData[off + 1] + (frameSizes[frame << 1] & 0xFF);
            if (val > max) {
                max = val;
            }
        }

        return max;
    }

    public final void releaseUnused(byte[] ranges) {
        // Marks every frame reached from a cell entry, except the cells listed in ranges, then
        // frees source pixels and currentPalette's decoded arrays for all other frames. A frame
        // used only by listed cells is freed as well.
        boolean[] used = new boolean[frameCount];
        boolean skip;

        for (int cell = 0; cell < getCellCount(); cell++) {
            skip = false;

            if (ranges != null) {
                for (int i = 0; i < ranges.length; i++) {
                    if (ranges[i] == cell) {
                        skip = true;
                        break;
                    }
                }
            }

            if (skip) {
                continue;
            }

            for (int kind = 0; kind < getCellLength(cell); kind++) {
                int off = (cellStarts[cell] + kind) * 5;
                int seq = cellData[off] & 0xFF;
                for (int i = 0; i < getFrameCount(seq); i++) {
                    off = (frameOffsets[seq] + i) << 2;
                    used[frameData[off] & 0xFF] = true;
                }
            }
        }

        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                // Decoded arrays of other palettes stay in place.
                if (decodedFrames != null) {
                    // 真正帧数据释放：置 null 让 GC 回收
                    decodedFrames[currentPalette][i] = null;
                }
                if (framePixels != null) {
                    framePixels[i] = null;
                }
            }
        }

        System.gc();
    }

    // ── LZMA range decoder ──
    private static long decodeBits(int n) {
        // Reads n bits at a fixed probability of one half, most significant first: range halves
        // for each bit and the code value is compared against it.
        long result = 0L;
        for (int i = n; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (rangeCode >= range) {
                rangeCode -= range;
                result |= 1L;
            }
            // Once range drops below 2^24, both shift left by a byte and the next input byte
            // enters the code, which keeps 32 bits of precision.
            if (range < 0x1000000L) {
                range <<= 8;
                rangeCode = rangeCode << 8 | (inputBuffer[inputPos++] & 0xFF);
            }
        }
        return result & -1L;
    }

    private static int decodeBit(int offset) {
        // prob is an 11-bit chance (out of 2048) that the bit is 0, and bound splits the range in
        // that ratio. A 0 keeps the lower part and moves prob 1/32 of the way toward 2048; a 1
        // keeps the upper part and lowers prob by 1/32. Example: 1024 becomes 1056 after a 0 and
        // 992 after a 1.
        int prob = probabilities[offset] & 0xFFFF;
        long bound = (range >> 11) * prob;
        int bit;
        if (rangeCode < bound) {
            range = bound;
            probabilities[offset] = (short) (prob + ((2048 - prob) >> 5));
            bit = 0;
        } else {
            range -= bound;
            rangeCode -= bound;
            probabilities[offset] = (short) (prob - (prob >> 5));
            bit = 1;
        }
        if (range < 0x1000000L) {
            rangeCode = rangeCode << 8 | (inputBuffer[inputPos++] & 0xFF);
            range <<= 8;
        }
        return bit;
    }

    private static int decodeBitTree(int offset, int bits) {
        // Walks a tree of probabilities from node 1, each bit choosing a child, so the symbol
        // comes out most significant bit first; subtracting 1 << bits removes the leading 1.
        // Example: 3 bits decoded as 1, 0, 1 reach node 13 and give 5.
        int tree = 1;
        for (int i = bits; i > 0; i--) {
            tree = (tree + tree) + decodeBit(offset + tree);
        }
        return tree - (1 << bits);
    }

    private static int decodeReverseBits(int offset, int bits) {
        // Same tree walk, but bit i goes to position i, so the value comes out least significant
        // bit first. Example: decoding 1, 1, 0 gives 3.
        int result = 0;
        int tree = 1;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(offset + tree);
            tree = (tree + tree) + bit;
            result |= bit << i;
        }
        return result;
    }

    private static int decodeLength(int offset, int posBit) {
        // Two choice bits pick one of three ranges: 0-7 from a 3-bit tree per posState, 8-15 from
        // a second such set, or 16-271 from one shared 8-bit tree. The caller adds 2, which gives
        // match lengths 2 to 273.
        if (decodeBit(offset + 0) == 0) {
            int tree = offset + 2 + (posBit << 3);
            return decodeBitTree(tree, 3);
        }
        if (decodeBit(offset + 1) == 0) {
            int tree = offset + 130 + (posBit << 3);
            return 8 + decodeBitTree(tree, 3);
        }
        return 16 + decodeBitTree(offset + 258, 8);
    }

    // ── LZMA 解压 ──
    private static byte[] decompress(byte[] data) {
        // Decodes an LZMA stream whose byte 0 holds the lc/lp/pb properties, bytes 5-8 the low 32
        // bits of the unpacked size, and whose range-coded data starts at byte 13. Returns null
        // for null input, and otherwise an array of the stated size.
        int outputSize = 0;
        byte[] output;

        if (data == null) {
            return null;
        }

        inputBuffer = data;

        for (int i = 0; i < 4; i++) {
            // Little-endian, with byte 5 least significant.
            outputSize = outputSize+((inputBuffer[i + 5] & 0xFF) << (i * 8));
        }

        // The properties byte packs pb*45 + lp*9 + lc. The loops peel off pb into posBits and lp
        // into literalPosBits, and leave lc in literalContextBits.
        int remaining = inputBuffer[0] & 0xFF;

        // Example: the value 93 gives pb 2, lp 0, lc 3.
        int posBits = 0;
        for (; remaining >= 45; remaining -= 45) {
            posBits++;
        }
        int literalPosBits = 0;
        for (; remaining >= 9; remaining -= 9) {
            literalPosBits++;
        }
        int literalContextBits = remaining;

        // The table is allocated once and reused; each stream resets only its first numProbs
        // entries.
        if (probabilities == null) {
            probabilities = new short[0x4000];
        }

        output = new byte[outputSize];

        // Example: lc 3 and lp 0 give 1846 + 768 * 8 = 7990 probabilities.
        int numProbs = 1846 + (768 << (literalContextBits + literalPosBits));
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int lastDistance = 1;
        int secondLastDistance = 1;
        int thirdLastDistance = 1;
        int fourthLastDistance = 1;
        int outPos = 0;
        int posStateMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        int newDistance = 0;

        for (int i = 0; i < numProbs; i++) {
            probabilities[i] = 1024;
        }

        // The first five coded bytes fill the initial code value, with range at its full 32-bit
        // width.
        inputPos = 13;
        rangeCode = 0L;
        range = 4294967295L;

        for (int i = 0; i < 5; i++) {
            rangeCode = rangeCode << 8 | (inputBuffer[inputPos++] & 0xFF);
        }

        while (outPos < outputSize) {
            // Each step first decodes literal versus match, from a probability chosen by state and
            // the low position bits.
            int posState = outPos & posStateMask;
            if (decodeBit((state << 4) + posState) == 0) {
                // Literals use 768 probabilities per context, chosen by the low lp bits of the
                // position and the top lc bits of the previous byte. Example with lc 3 and lp 0:
                // previous byte 0xA5 gives context 5 and base 1846 + 3840 = 5686.
                int litBase = 1846 + 768
                        * (((outPos & literalPosMask) << literalContextBits)
                        + ((prevByte & 255) >> (8 - literalContextBits)));
                // After a literal the state drops back toward the literal states: 0-3 become 0,
                // 4-9 lose 3, and 10-11 lose 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // prevWasMatch is set after any match, so the next literal is coded against the
                // byte at distance lastDistance. A mismatching bit switches it back to plain coding.
                if (prevWasMatch != 0) {
                    int sym = 1;
                    int matchByte = output[outPos - lastDistance] & 255;
                    do {
                        int matchBit = (matchByte >> 7) & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(litBase + (1 + matchBit << 8) + sym);
                        sym = (sym << 1) | bit;
                        if (matchBit != bit) {
                            while (sym < 256) {
                                sym = (sym + sym) | decodeBit(litBase + sym);
                            }
                            break;
                        }
                    } while (sym < 256);
                    output[outPos++] = (byte) sym;
                    prevByte = (byte) sym;
                    prevWasMatch = 0;
                } else {
                    int sym = 1;
                    // Plain literal: eight tree bits, stopping once sym passes 255; the cast keeps
                    // its low 8 bits.
                    while ((sym = (sym + sym) | decodeBit(litBase + sym)) < 256) {
                    }
                    output[outPos++] = (byte) sym;
                    prevByte = (byte) sym;
                }
                continue;
            }

            prevWasMatch = 1;

            int len;
            // This bit picks a repeat of a recent distance (1) over a newly coded distance (0).
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // Short rep copies one byte from distance lastDistance and decodes no length.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        output[outPos] = output[outPos++ - lastDistance];
                        prevByte = output[outPos - 1];
                        continue;
                    }
                } else {
                    // Using secondLastDistance, thirdLastDistance or fourthLastDistance moves it to
                    // lastDistance and shifts the ones before it down one place.
                    if (decodeBit(216 + state) == 0) {
                        newDistance = secondLastDistance;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            newDistance = thirdLastDistance;
                        } else {
                            newDistance = fourthLastDistance;
                            fourthLastDistance = thirdLastDistance;
                        }
                        thirdLastDistance = secondLastDistance;
                    }
                    secondLastDistance = lastDistance;
                    lastDistance = newDistance;
                }
                // States 7-11 record that the last step was a match, and the literal branch steps
                // them back down.
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // A new match pushes the recent distances down one place before its own distance
                // is decoded.
                fourthLastDistance = thirdLastDistance;
                thirdLastDistance = secondLastDistance;
                secondLastDistance = lastDistance;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                // Length picks one of four 6-bit slot trees, with lengths of 3 and above sharing
                // the last one.
                int tree = 432 + (((len < 4 ? len : 3) << 6));
                int slot = decodeBitTree(tree, 6);
                // Slots 0-3 are the distance itself. Larger slots give the top two bits and leave
                // numDirectBits low bits: below slot 14 these come from reverse-bit trees,
                // otherwise as direct bits plus 4 reverse-coded low bits. Example: slot 9 has 3
                // extra bits over a base of 3 << 3 = 24, covering 24-31.
                if (slot >= 4) {
                    int numDirectBits = (slot >> 1) - 1;
                    newDistance = (2 | (slot & 1)) << numDirectBits;
                    if (slot < 14) {
                        newDistance += decodeReverseBits(688 + newDistance - slot - 1, numDirectBits);
                    } else {
                        newDistance += (int) (decodeBits(numDirectBits - 4) << 4);
                        newDistance += decodeReverseBits(802, 4);
                    }
                } else {
                    newDistance = slot;
                }
                // Stored distances are one more than the decoded value, so a decoded 0 copies the
                // previous byte.
                lastDistance = newDistance;
                lastDistance++;
            }
            // A decoded distance of 0xFFFFFFFF wraps lastDistance to 0 after the increment, which
            // marks the end of the stream.
            if (lastDistance == 0) {
                break;
            }
            // Match lengths start at 2. Copying one byte at a time lets a match overlap its own
            // output when lastDistance < len, which repeats the pattern. The copy also stops at
            // outputSize.
            len += 2;
            do {
                output[outPos] = output[outPos++ - lastDistance];
                prevByte = output[outPos - 1];
            } while (--len > 0 && outPos < outputSize);
        }

        return output;
    }
}
