package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members that
 * the game calls. DirectUtils hands out the implementation, which draws through MIDP Graphics.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int TYPE_USHORT_4444_ARGB = 4444;
    int TYPE_USHORT_444_RGB = 444;

    /**
     * Draws width x height 16-bit pixels at (x, y). manipulation is a flip bit set plus a rotation
     * of 0, 90, 180 or 270 degrees counter-clockwise; the flip is applied first.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    /** Draws the image at (x, y) with the same manipulations as drawPixels. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
