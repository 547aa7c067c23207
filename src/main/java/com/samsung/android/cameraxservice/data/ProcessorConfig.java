/*
 * Carries a client's processor request across binder: a processor id, a camera id, preview and
 * picture sizes, a picture count and two output surfaces, all fixed at construction. The parcel
 * constructor and writeToParcel must keep one field order, with seven plain values first and the
 * two surfaces last. No value is checked here, so zero, negative or null values pass through
 * unchanged.
 */
package com.samsung.android.cameraxservice.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

/**
 * What a client asks the service for in initialize: the processor (1 to 5), the camera, the
 * preview and picture sizes, and the surfaces the processed frames go to.
 */
public class ProcessorConfig implements Parcelable {
    private final int mProcessorId;
    private final String mCameraId;
    private final int mPreviewWidth;
    private final int mPreviewHeight;
    private final int mPictureWidth;
    private final int mPictureHeight;
    private final int mMaxPictureCount;
    private final Surface mPreviewOutputSurface;
    private final Surface mPictureOutputSurface;

    public ProcessorConfig(int processorId, String cameraId, int previewWidth, int previewHeight,
                           int pictureWidth, int pictureHeight, int maxPictureCount,
                           Surface previewOutputSurface, Surface pictureOutputSurface) {
        mProcessorId = processorId;
        mCameraId = cameraId;
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mPictureWidth = pictureWidth;
        mPictureHeight = pictureHeight;
        mMaxPictureCount = maxPictureCount;
        mPreviewOutputSurface = previewOutputSurface;
        mPictureOutputSurface = pictureOutputSurface;
    }

    private ProcessorConfig(Parcel in) {
        // Java evaluates these arguments left to right, so the reads follow the write order:
        // processor id, camera id, preview width and height, picture width and height, max count,
        // then the preview and picture surfaces; adding a field means changing both sides at the
        // same place.
        this(in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readTypedObject(Surface.CREATOR), in.readTypedObject(Surface.CREATOR));
    }

    public static final Creator<ProcessorConfig> CREATOR = new Creator<ProcessorConfig>() {
        @Override
        public ProcessorConfig createFromParcel(Parcel in) {
            return new ProcessorConfig(in);
        }

        @Override
        public ProcessorConfig[] newArray(int size) {
            return new ProcessorConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mProcessorId);
        dest.writeString(mCameraId);
        dest.writeInt(mPreviewWidth);
        dest.writeInt(mPreviewHeight);
        dest.writeInt(mPictureWidth);
        dest.writeInt(mPictureHeight);
        dest.writeInt(mMaxPictureCount);
        // Each surface goes as a typed object with a presence marker, so either surface may be
        // null and comes back as null.
        dest.writeTypedObject(mPreviewOutputSurface, flags);
        dest.writeTypedObject(mPictureOutputSurface, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getProcessorId() {
        return mProcessorId;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getPictureWidth() {
        return mPictureWidth;
    }

    public int getPictureHeight() {
        return mPictureHeight;
    }

    public int getMaxPictureCount() {
        return mMaxPictureCount;
    }

    public Surface getPreviewOutputSurface() {
        return mPreviewOutputSurface;
    }

    public Surface getPictureOutputSurface() {
        return mPictureOutputSurface;
    }
}
