/*
 * Reads total RAM once from /proc/meminfo, caches it as a level from 1 to 4, and derives the YUV
 * reader's buffer count from that level.
 */
package com.samsung.android.camera.core2.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Sizes buffers by the device's memory.
 */
public final class MemoryUtils {
    private static final CLog.Tag TAG = new CLog.Tag(MemoryUtils.class.getSimpleName());
    private static final long GB_IN_KB = 1024L * 1024L;

    /**
     * -1 means not read yet; the synchronized getter fills it once and keeps it for the process.
     */
    private static int sDeviceMemoryLevel = -1;

    private MemoryUtils() {
    }

    /**
     * 1 up to 3 GB of RAM, 2 up to 4 GB, 3 up to 8 GB, 4 above.
     */
    public static synchronized int getDeviceMemoryLevel() {
        if (sDeviceMemoryLevel < 0) {
            long totalKb = readTotalMemoryKb();
            // A failed read yields 0 kB and so level 1; 6 GB is 6291456 kB, which is over 4 GB but
            // within 8 GB, giving level 3.
            if (totalKb <= 3 * GB_IN_KB) {
                sDeviceMemoryLevel = 1;
            } else if (totalKb <= 4 * GB_IN_KB) {
                sDeviceMemoryLevel = 2;
            } else if (totalKb <= 8 * GB_IN_KB) {
                sDeviceMemoryLevel = 3;
            } else {
                sDeviceMemoryLevel = 4;
            }
            CLog.i(TAG, "getDeviceMemoryLevel - total %d kB, level %d", totalKb, sDeviceMemoryLevel);
        }
        return sDeviceMemoryLevel;
    }

    /**
     * How many images a YUV picture reader holds: more on devices with more memory.
     */
    public static int getYuvImageReaderMaxBufferCount() {
        // Levels 3 and 4, over 4 GB of RAM, get 10 images; the rest get 5.
        return getDeviceMemoryLevel() >= 3 ? 10 : 5;
    }

    private static long readTotalMemoryKb() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit, so "MemTotal:  7812345 kB" parses to 7812345.
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            CLog.w(TAG, "readTotalMemoryKb fail - %s", e);
        }
        return 0;
    }
}
