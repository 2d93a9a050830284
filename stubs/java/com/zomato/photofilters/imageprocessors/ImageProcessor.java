// Stand-in for Zomato's PhotoFilters library (com.zomato:photofilters, not served): the pixel
// operations its sub filters use, written in Java instead of the library's native code.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public final class ImageProcessor {

    private ImageProcessor() {
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : (value > 255 ? 255 : Math.round(value));
    }

    private interface ChannelOp {
        int apply(int pixel);
    }

    private static Bitmap forEachPixel(Bitmap image, ChannelOp op) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = op.apply(pixels[i]);
        }
        image.setPixels(pixels, 0, width, 0, 0, width, height);
        return image;
    }

    private static int argb(int pixel, float r, float g, float b) {
        return (pixel & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** Adds brightness (-255..255) to every channel. */
    public static Bitmap doBrightness(final int value, Bitmap image) {
        return forEachPixel(image, new ChannelOp() {
            public int apply(int p) {
                return argb(p, ((p >> 16) & 0xff) + value, ((p >> 8) & 0xff) + value, (p & 0xff) + value);
            }
        });
    }

    /** Scales every channel's distance from mid grey by the factor (1 leaves it unchanged). */
    public static Bitmap doContrast(final float value, Bitmap image) {
        return forEachPixel(image, new ChannelOp() {
            public int apply(int p) {
                return argb(p, (((p >> 16) & 0xff) - 128) * value + 128,
                        (((p >> 8) & 0xff) - 128) * value + 128, ((p & 0xff) - 128) * value + 128);
            }
        });
    }

    /** Moves each pixel towards (below 1) or away from (above 1) its grey level. */
    public static Bitmap doSaturation(final float level, Bitmap image) {
        return forEachPixel(image, new ChannelOp() {
            public int apply(int p) {
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                float grey = 0.299f * r + 0.587f * g + 0.114f * b;
                return argb(p, grey + (r - grey) * level, grey + (g - grey) * level, grey + (b - grey) * level);
            }
        });
    }

    /** Adds depth times the given colour (channel weights 0..1) to every pixel. */
    public static Bitmap doColorOverlay(final int depth, final float red, final float green, final float blue, Bitmap image) {
        return forEachPixel(image, new ChannelOp() {
            public int apply(int p) {
                return argb(p, ((p >> 16) & 0xff) + depth * red, ((p >> 8) & 0xff) + depth * green, (p & 0xff) + depth * blue);
            }
        });
    }
}
