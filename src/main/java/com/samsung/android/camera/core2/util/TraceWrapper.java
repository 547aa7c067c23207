/*
 * Forwards core2's systrace sections to android.os.Trace and keeps no state, so nesting and
 * pairing are left to the callers.
 */
package com.samsung.android.camera.core2.util;

import android.os.Trace;

/**
 * Systrace sections of core2.
 */
public final class TraceWrapper {
    private TraceWrapper() {
    }

    public static void traceBegin(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void traceEnd() {
        Trace.endSection();
    }

    public static void asyncTraceBegin(String methodName, int cookie) {
        // Async sections pair by name and cookie, so asyncTraceEnd must get the same pair to close
        // this section.
        Trace.beginAsyncSection(methodName, cookie);
    }

    public static void asyncTraceEnd(String methodName, int cookie) {
        Trace.endAsyncSection(methodName, cookie);
    }
}
