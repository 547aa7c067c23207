package com.samsung.android.camera.core2.util;

import android.graphics.Rect;
import android.util.Size;

/**
 * Coordinate conversions. The rect methods change the given rect in place.
 */
public final class CalculationUtils {
    private CalculationUtils() {
    }

    /**
     * Maps a rect in active-array coordinates to the picture: the crop region of the active array
     * is what the picture shows, scaled to the picture size.
     */
    public static void convertRectActiveArrayBaseToImageBase(Rect rect, Size pictureSize, Rect activeArray,
                                                             Rect cropRegion) {
        Rect crop = (cropRegion == null || cropRegion.isEmpty()) ? activeArray : cropRegion;
        float scaleX = (float) pictureSize.getWidth() / crop.width();
        float scaleY = (float) pictureSize.getHeight() / crop.height();
        rect.set(Math.round((rect.left - crop.left) * scaleX), Math.round((rect.top - crop.top) * scaleY),
                Math.round((rect.right - crop.left) * scaleX), Math.round((rect.bottom - crop.top) * scaleY));
    }

    /**
     * Maps a rect in image coordinates to the normalized range [-1000, 1000] of both axes.
     */
    public static void convertRectImageBaseToNormalizeArrayBase(Rect rect, int width, int height) {
        rect.set(rect.left * 2000 / width - 1000, rect.top * 2000 / height - 1000,
                rect.right * 2000 / width - 1000, rect.bottom * 2000 / height - 1000);
    }

    public static void convertRectToHorizontalFlippedRect(Rect rect, Size size) {
        int left = rect.left;
        rect.left = size.getWidth() - rect.right;
        rect.right = size.getWidth() - left;
    }

    public static int gcd(int a, int b) {
        return b == 0 ? Math.abs(a) : gcd(b, a % b);
    }

    /**
     * The whole percentage of value in total; 0 when total is not positive.
     */
    public static int percentage(int value, int total) {
        return total <= 0 ? 0 : (int) ((long) value * 100 / total);
    }
}
