package com.samsung.android.camera.core2.util;

import android.util.Size;

import java.util.Locale;

/**
 * A frame as the algorithm libraries take it: the memory and the layout of its rows. Data without
 * rows (an empty StrideInfo) counts as packed.
 */
public class BufferInfo {
    public final DirectBuffer buffer;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int heightSlice;

    public BufferInfo(DirectBuffer buffer, Size size, ImageInfo.StrideInfo strideInfo) {
        this.buffer = buffer;
        width = size.getWidth();
        height = size.getHeight();
        rowStride = strideInfo.getRowStride() > 0 ? strideInfo.getRowStride() : width;
        heightSlice = strideInfo.getHeightSlice() > 0 ? strideInfo.getHeightSlice() : height;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "BufferInfo[%dx%d, rowStride %d, heightSlice %d]", width, height, rowStride,
                heightSlice);
    }
}
