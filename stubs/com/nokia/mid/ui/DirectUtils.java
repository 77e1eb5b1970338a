package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics wraps a
 * MIDP Graphics in a DirectGraphics that converts 16-bit pixels or an image to ARGB and draws the
 * part inside the clip with Graphics.drawRGB.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 15 : 15;
                        argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                                | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                draw(argb, x, y, width, height, manipulation, transparency);
            }

            /** The anchor is taken as TOP | LEFT, the one that the game passes. */
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int width = img.getWidth();
                int height = img.getHeight();
                int[] argb = new int[width * height];
                img.getRGB(argb, 0, width, 0, 0, width, height);
                draw(argb, x, y, width, height, manipulation, true);
            }

            /** Flips, then turns, the ARGB pixels and draws the part inside the clip. */
            private void draw(int[] pixels, int x, int y, int width, int height, int manipulation,
                    boolean transparency) {
                int rotation = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360;
                boolean turned = rotation == 90 || rotation == 270;
                int outWidth = turned ? height : width;
                int outHeight = turned ? width : height;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                        int tx = sx, ty = sy;
                        if (rotation == 90) {
                            tx = sy;
                            ty = width - 1 - sx;
                        } else if (rotation == 180) {
                            tx = width - 1 - sx;
                            ty = height - 1 - sy;
                        } else if (rotation == 270) {
                            tx = height - 1 - sy;
                            ty = sx;
                        }
                        argb[ty * outWidth + tx] = pixels[row * width + col];
                    }
                }
                // Only the part inside the clip is handed on: MIDP leaves clipping to drawRGB, but
                // the emulator's drawRGB writes every pixel it is given.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + outWidth, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + outHeight, g.getClipY() + g.getClipHeight());
                if (left < right && top < bottom) {
                    g.drawRGB(argb, (top - y) * outWidth + left - x, outWidth, left, top, right - left,
                            bottom - top, transparency);
                }
            }
        };
    }
}
