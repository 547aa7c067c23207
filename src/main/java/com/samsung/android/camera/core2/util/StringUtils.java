package com.samsung.android.camera.core2.util;

import java.util.Arrays;
import java.util.Comparator;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Like String.valueOf, but prints the elements of an array (of any depth) instead of its
     * identity.
     */
    public static String deepToString(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        String text = Arrays.deepToString(new Object[]{value});
        return text.substring(1, text.length() - 1);
    }

    /**
     * Orders strings by their numeric value where both are numbers ("2" before "10"), and
     * alphabetically otherwise; numbers come first.
     */
    public static class NumComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            Long lhsNumber = parse(lhs);
            Long rhsNumber = parse(rhs);
            if (lhsNumber != null && rhsNumber != null) {
                return Long.compare(lhsNumber, rhsNumber);
            } else if (lhsNumber != null) {
                return -1;
            } else if (rhsNumber != null) {
                return 1;
            }
            return lhs.compareTo(rhs);
        }

        private static Long parse(String text) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
