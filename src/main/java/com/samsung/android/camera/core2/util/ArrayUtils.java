/*
 * Provides a null-tolerant membership test for arrays and picks the largest-area size from a list.
 */
package com.samsung.android.camera.core2.util;

import android.util.Size;

import java.util.List;
import java.util.Objects;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> boolean contains(T[] array, T value) {
        // A null array contains nothing. Objects.equals lets a null value match a null element.
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The size of the largest area, or null for an empty list.
     */
    public static Size getMaxSize(List<Size> sizes) {
        Size maxSize = null;
        for (Size size : sizes) {
            // Areas are multiplied as long so that, for example, 50000x50000 (2.5e9) cannot
            // overflow int. The strict > keeps the first of equal areas, so 4000x3000 wins over a
            // later 3000x4000. A null list throws from the for-each.
            if (maxSize == null || (long) size.getWidth() * size.getHeight()
                    > (long) maxSize.getWidth() * maxSize.getHeight()) {
                maxSize = size;
            }
        }
        return maxSize;
    }
}
