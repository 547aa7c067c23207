package com.samsung.android.camera.core2.processor.util;

import android.net.Uri;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Log of the post processing's database queries, kept with the other post-processing lines.
 */
public final class DBLog {
    public enum QueryType {
        INSERT,
        DELETE,
        UPDATE
    }

    private DBLog() {
    }

    public static void i(CLog.Tag tag, QueryType queryType, Uri uri, String message) {
        PLog.i(tag, "[DB] %s %s%s", queryType, uri, message);
    }
}
