/*
 * Forwards the three still-capture events to one PictureCallback, one call each. Unlike the
 * multi-picture callback, onError ignores the request info, since a single picture has no index to
 * report.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureFailure;

import com.samsung.android.camera.core2.CamDevice;

/**
 * The events of a takePicture capture, for its PictureCallback.
 */
class CamDevicePicCaptureCallback extends CamDeviceStillCaptureCallback {
    /**
     * Calls on this field are not guarded against null.
     */
    private final CamDevice.PictureCallback mPictureCallback;

    CamDevicePicCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.PictureCallback pictureCallback) {
        super(camDeviceImpl);
        mPictureCallback = pictureCallback;
    }

    @Override
    void onShutter(Long timestamp) {
        mPictureCallback.onShutter(timestamp);
    }

    @Override
    void onError(CaptureFailure failure, CamDeviceUtils.PictureRequestInfo requestInfo) {
        // requestInfo is dropped, even when it is known.
        mPictureCallback.onError(failure);
    }

    @Override
    void onSequenceCompleted(int sequenceId, long frameNumber) {
        mPictureCallback.onPictureSequenceCompleted(sequenceId, frameNumber);
    }
}
