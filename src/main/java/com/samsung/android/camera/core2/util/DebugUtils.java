/*
 * Logs a request or result as one debug entry: a header with the request's hash code or the
 * result's frame number, then one indented "name = value" line per key.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

/**
 * Dumps requests and results to the log, one key a line.
 */
public final class DebugUtils {
    private static final CLog.Tag TAG = new CLog.Tag(DebugUtils.class.getSimpleName());

    private DebugUtils() {
    }

    public static void dumpCaptureRequest(CaptureRequest request) {
        StringBuilder dump = new StringBuilder("CaptureRequest ").append(request.hashCode());
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            dump.append("\n  ").append(key.getName()).append(" = ").append(StringUtils.deepToString(request.get(key)));
        }
        // One log call keeps the dump's lines together, and passing the dump as the "%s" argument
        // keeps a '%' in a value from being read as a format specifier.
        CLog.d(TAG, "%s", dump);
    }

    public static void dumpCaptureResult(CaptureResult result) {
        StringBuilder dump = new StringBuilder("CaptureResult ").append(result.getFrameNumber());
        for (CaptureResult.Key<?> key : result.getKeys()) {
            dump.append("\n  ").append(key.getName()).append(" = ").append(StringUtils.deepToString(result.get(key)));
        }
        CLog.d(TAG, "%s", dump);
    }
}
