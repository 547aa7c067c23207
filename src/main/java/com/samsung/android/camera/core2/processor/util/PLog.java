package com.samsung.android.camera.core2.processor.util;

import com.samsung.android.camera.core2.util.CLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the post processing. Besides the system log it keeps its lines in a file a day, so that
 * what happened to a picture processed in the background can be read later; only the newest
 * {@link #MAX_PLOG_FILE_COUNT} files are kept.
 */
public final class PLog {
    private static final CLog.Tag TAG = new CLog.Tag(PLog.class.getSimpleName());
    private static final int MAX_PLOG_FILE_COUNT = 5;
    private static final String PLOG_FILE_PREFIX = "PLog_";
    private static final File PLOG_DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "plog");

    private PLog() {
    }

    public static void v(CLog.Tag tag, String format, Object... args) {
        CLog.v(tag, format, args);
    }

    public static void i(CLog.Tag tag, String format, Object... args) {
        CLog.i(tag, format, args);
        write("I", tag, format, args);
    }

    public static void w(CLog.Tag tag, String format, Object... args) {
        CLog.w(tag, format, args);
        write("W", tag, format, args);
    }

    public static void e(CLog.Tag tag, String format, Object... args) {
        CLog.e(tag, format, args);
        write("E", tag, format, args);
    }

    /**
     * Deletes the oldest log files past {@link #MAX_PLOG_FILE_COUNT}.
     */
    public static synchronized void removeExceededPLogFiles() {
        File[] files = PLOG_DIRECTORY.listFiles((dir, name) -> name.startsWith(PLOG_FILE_PREFIX));
        if (files == null || files.length <= MAX_PLOG_FILE_COUNT) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (int i = 0; i < files.length - MAX_PLOG_FILE_COUNT; i++) {
            if (!files[i].delete()) {
                CLog.w(TAG, "removeExceededPLogFiles - can't delete " + files[i]);
            }
        }
    }

    private static synchronized void write(String level, CLog.Tag tag, String format, Object... args) {
        Date now = new Date();
        File file = new File(PLOG_DIRECTORY,
                PLOG_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd", Locale.UK).format(now) + ".txt");
        String message = (args == null || args.length == 0) ? format : String.format(Locale.UK, format, args);
        if (!PLOG_DIRECTORY.isDirectory() && !PLOG_DIRECTORY.mkdirs()) {
            return;
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(String.format(Locale.UK, "%s %s/%s: %s%n",
                    new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK).format(now), level, tag, message));
        } catch (IOException e) {
            // the system log has the line already
        }
    }
}
