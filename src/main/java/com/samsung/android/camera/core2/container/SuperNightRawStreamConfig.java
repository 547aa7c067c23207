package com.samsung.android.camera.core2.container;

import android.util.Size;

import java.util.Locale;

/**
 * A raw stream the camera offers for super night shots: its size and the id of the device (camera)
 * that produces it.
 */
public final class SuperNightRawStreamConfig {
    private final int mDeviceId;
    private final Size mSize;

    public SuperNightRawStreamConfig(int deviceId, Size size) {
        mDeviceId = deviceId;
        mSize = size;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public Size getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "SuperNightRawStreamConfig(deviceId %d, size %s)", mDeviceId, mSize);
    }
}
