/*
 * Fills in the base class's abstract hooks by forwarding each one to the matching
 * PreviewStateCallback method, passing the device's capability along with results.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.samsung.android.camera.core2.CamDevice;

/**
 * The repeating preview request's events, for its PreviewStateCallback (which may be null).
 */
class CamDevicePrevCaptureCallback extends CamDeviceCaptureCallback {
    private final CamDevice.PreviewStateCallback mPreviewStateCallback;

    CamDevicePrevCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.PreviewStateCallback previewStateCallback) {
        // A null callback makes hasTarget false, so the base class never calls the hooks below.
        // That is why they can use mPreviewStateCallback without a null check.
        super(camDeviceImpl, previewStateCallback != null);
        mPreviewStateCallback = previewStateCallback;
    }

    @Override
    void onResult(TotalCaptureResult result) {
        // Every total result reaches the callback, including the first one, which the base class
        // reports through onRequestApplied just before this.
        mPreviewStateCallback.onPreviewCaptureResult(result, mCamCapability);
    }

    @Override
    void onPartialResult(CaptureResult partialResult) {
        mPreviewStateCallback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
    }

    @Override
    void onRequestApplied(int sequenceId) {
        mPreviewStateCallback.onPreviewRequestApplied(sequenceId);
    }

    @Override
    void onRequestRemoved(int sequenceId) {
        // Called once per sequence, whether it completed or was aborted. After this the base class
        // removes this callback from the device's list.
        mPreviewStateCallback.onPreviewRequestRemoved(sequenceId);
    }

    @Override
    void onRequestError(CaptureFailure failure) {
        mPreviewStateCallback.onPreviewRequestError(failure);
    }
}
