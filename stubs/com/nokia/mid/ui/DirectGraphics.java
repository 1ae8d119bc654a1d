/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), holding only what the MIDlets use:
 * 16-bit 4444 ARGB pixels drawn through MIDP 2.0's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Each 4444 ARGB word becomes a 32-bit ARGB pixel, every 4-bit channel times 17. Without
     * transparency the pixels are opaque. Only TYPE_USHORT_4444_ARGB is drawn, with no
     * manipulation.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (pixel >> 12) & 15 : 15;
                argb[row * width + col] = (alpha * 17) << 24 | ((pixel >> 8) & 15) * 17 << 16
                        | ((pixel >> 4) & 15) * 17 << 8 | (pixel & 15) * 17;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
