/*
 * Static argument checks that throw IllegalArgumentException naming the message and the broken
 * rule, and otherwise hand the value back so that a check can sit inside an assignment or a call.
 */
package com.samsung.android.camera.core2.util;

import java.util.Collection;

/**
 * Argument checks that throw IllegalArgumentException with the given message.
 */
public final class ConditionChecker {
    private ConditionChecker() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message + " must not be null");
        }
        return value;
    }

    public static <C extends Collection<?>> C checkNotEmpty(C collection, String message) {
        // Null is checked first, so a null collection reports "must not be null" rather than "must
        // not be empty".
        if (checkNotNull(collection, message).isEmpty()) {
            throw new IllegalArgumentException(message + " must not be empty");
        }
        return collection;
    }

    public static String checkNotEmpty(String value, String message) {
        if (checkNotNull(value, message).isEmpty()) {
            throw new IllegalArgumentException(message + " must not be empty");
        }
        return value;
    }

    public static int checkPositive(int value, String message) {
        // Zero fails too: checkPositive(0, "capacity") throws "capacity must be positive, but 0".
        if (value <= 0) {
            throw new IllegalArgumentException(message + " must be positive, but " + value);
        }
        return value;
    }
}
