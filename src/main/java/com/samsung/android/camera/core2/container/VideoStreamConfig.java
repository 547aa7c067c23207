package com.samsung.android.camera.core2.container;

import android.util.Size;

import java.util.Locale;

/**
 * A recording stream the camera offers: its size and the highest frame rate at that size.
 */
public final class VideoStreamConfig {
    private final Size mSize;
    private final int mMaxFps;

    public VideoStreamConfig(Size size, int maxFps) {
        mSize = size;
        mMaxFps = maxFps;
    }

    public Size getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "VideoStreamConfig(size %s, maxFps %d)", mSize, mMaxFps);
    }
}
