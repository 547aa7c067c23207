package com.samsung.android.camera.core2.util;

import android.util.Log;

import java.util.Locale;

/**
 * Logger of core2. Every message carries a {@link Tag} and is formatted printf-style, so that
 * callers can pass values without building strings themselves.
 */
public final class CLog {
    private static final String LOG_TAG_PREFIX = "CameraCore2/";

    /**
     * Tag of the performance measurements (start and end of long operations).
     */
    public static final Tag PERFORMANCE_TAG = new Tag("Performance");

    private CLog() {
    }

    public static void v(Tag tag, String format, Object... args) {
        Log.v(tag.getLogTag(), format(format, args));
    }

    public static void d(Tag tag, String format, Object... args) {
        Log.d(tag.getLogTag(), format(format, args));
    }

    public static void i(Tag tag, String format, Object... args) {
        Log.i(tag.getLogTag(), format(format, args));
    }

    public static void w(Tag tag, String format, Object... args) {
        Log.w(tag.getLogTag(), format(format, args));
    }

    public static void e(Tag tag, String format, Object... args) {
        Log.e(tag.getLogTag(), format(format, args));
    }

    /**
     * A message without arguments is logged as it is, so that a '%' in it needs no escaping.
     */
    static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(Locale.UK, format, args);
    }

    /**
     * The name a log line is filed under.
     */
    public static final class Tag {
        private final String mName;

        public Tag(String name) {
            mName = name;
        }

        String getLogTag() {
            return LOG_TAG_PREFIX + mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
