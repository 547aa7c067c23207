/*
 * Carries a capture result's native metadata and sequence id across a binder call as a Parcelable;
 * the parcel constructor reads back what writeToParcel writes, in the same order.
 */
package com.samsung.android.cameraxservice.data;

import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A capture result as the client's camera delivered it: its metadata and sequence id, from which
 * the service builds its CaptureResult again.
 */
public class CaptureResultConfig implements Parcelable {
    private final CameraMetadataNative mMetadataNative;
    private final int mSequenceId;

    public CaptureResultConfig(CameraMetadataNative metadataNative, int sequenceId) {
        mMetadataNative = metadataNative;
        mSequenceId = sequenceId;
    }

    private CaptureResultConfig(Parcel in) {
        // Java evaluates arguments left to right, so the metadata is read before the int, matching
        // writeToParcel; changing the order on one side only misreads the parcel.
        this(in.readTypedObject(CameraMetadataNative.CREATOR), in.readInt());
    }

    public static final Creator<CaptureResultConfig> CREATOR = new Creator<CaptureResultConfig>() {
        @Override
        public CaptureResultConfig createFromParcel(Parcel in) {
            return new CaptureResultConfig(in);
        }

        @Override
        public CaptureResultConfig[] newArray(int size) {
            return new CaptureResultConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedObject writes a presence marker first, so a null metadata comes back as null
        // from readTypedObject.
        dest.writeTypedObject(mMetadataNative, flags);
        dest.writeInt(mSequenceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CameraMetadataNative getMetadataNative() {
        return mMetadataNative;
    }

    public int getSequenceId() {
        return mSequenceId;
    }
}
