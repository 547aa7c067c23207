/*
 * Forwards the repeating record request's camera2 events (full and partial results, request
 * applied and removed, and errors) to a RecordStateCallback. Both kinds of result are sent with
 * the capability the base class holds. The base class is told whether a callback was given, and
 * each override here calls that callback directly.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.samsung.android.camera.core2.CamDevice;

/**
 * The repeating record request's events, for its RecordStateCallback (which may be null).
 */
class CamDeviceRecCaptureCallback extends CamDeviceCaptureCallback {
    private final CamDevice.RecordStateCallback mRecordStateCallback;

    CamDeviceRecCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.RecordStateCallback recordStateCallback) {
        // The base class gets false when no record callback was given.
        super(camDeviceImpl, recordStateCallback != null);
        mRecordStateCallback = recordStateCallback;
    }

    @Override
    void onResult(TotalCaptureResult result) {
        // mCamCapability belongs to the base class and goes out with each full and partial result.
        mRecordStateCallback.onRecordCaptureResult(result, mCamCapability);
    }

    @Override
    void onPartialResult(CaptureResult partialResult) {
        mRecordStateCallback.onRecordPartialCaptureResult(partialResult, mCamCapability);
    }

    @Override
    void onRequestApplied(int sequenceId) {
        mRecordStateCallback.onRecordRequestApplied(sequenceId);
    }

    @Override
    void onRequestRemoved(int sequenceId) {
        mRecordStateCallback.onRecordRequestRemoved(sequenceId);
    }

    @Override
    void onRequestError(CaptureFailure failure) {
        mRecordStateCallback.onRecordRequestError(failure);
    }
}
