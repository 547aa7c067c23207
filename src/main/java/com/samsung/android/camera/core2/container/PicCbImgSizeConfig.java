package com.samsung.android.camera.core2.container;

import android.graphics.Rect;
import android.util.Size;

import java.util.Locale;

/**
 * The size of a picture the app gets through a picture callback, and the physical camera that
 * takes it (null for the logical camera). Cloneable, so that a maker can use one config for two
 * picture slots.
 */
public class PicCbImgSizeConfig implements Cloneable {
    private final Size mSize;
    private final String mPhysicalId;
    private final Rect mCropRegion;

    /**
     * @param cropRegion the part of the picture to keep, or null for all of it.
     */
    public PicCbImgSizeConfig(Size size, String physicalId, Rect cropRegion) {
        mSize = size;
        mPhysicalId = physicalId;
        mCropRegion = cropRegion;
    }

    public Size getSize() {
        return mSize;
    }

    public String getPhysicalId() {
        return mPhysicalId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "PicCbImgSizeConfig(size %s, physicalId %s, cropRegion %s)", mSize,
                mPhysicalId, mCropRegion);
    }
}
