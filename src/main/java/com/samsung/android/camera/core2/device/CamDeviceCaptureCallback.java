package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Objects;

/**
 * Turns the camera2 events of a repeating request, or of a trigger sent with it, into the events
 * of a preview or record state callback: partial and total results, the request applied with its
 * first result, failures, and the request removed when its sequence ends, after which this
 * callback leaves the device's list. Each frame's start becomes the device's latest preview
 * timestamp. Once disabled, because its session was replaced or closed, it forwards nothing.
 */
abstract class CamDeviceCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CLog.Tag TAG;
    protected final CamDeviceImpl mCamDeviceImpl;
    protected final CamCapability mCamCapability;
    private volatile boolean mForwardCallback;
    private boolean mRequestApplied;

    /**
     * @param hasTarget false when there is no callback to forward to
     */
    CamDeviceCaptureCallback(CamDeviceImpl camDeviceImpl, boolean hasTarget) {
        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = camDeviceImpl.getCamCapability();
        TAG = camDeviceImpl.getTAG();
        mForwardCallback = hasTarget;
    }

    void disableForwardCallback() {
        mForwardCallback = false;
    }

    abstract void onResult(TotalCaptureResult result);

    abstract void onPartialResult(CaptureResult partialResult);

    abstract void onRequestApplied(int sequenceId);

    abstract void onRequestRemoved(int sequenceId);

    abstract void onRequestError(CaptureFailure failure);

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        mCamDeviceImpl.setLatestPreviewTimestamp(timestamp);
    }

    /**
     * A partial result that only notifies a picture's shutter is for the picture path, not for
     * preview or record.
     */
    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        if (mForwardCallback && !(mCamCapability.getSamsungFeatureShutterNotificationAvailable()
                && Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION),
                Boolean.TRUE))) {
            onPartialResult(partialResult);
        }
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if (mForwardCallback) {
            if (!mRequestApplied) {
                mRequestApplied = true;
                CLog.i(TAG, "%s onRequestApplied - sequenceId %d", getClass().getSimpleName(), result.getSequenceId());
                onRequestApplied(result.getSequenceId());
            }
            onResult(result);
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        CLog.e(TAG, "%s onCaptureFailed - sequenceId %d, frameNumber %d, reason %d", getClass().getSimpleName(),
                failure.getSequenceId(), failure.getFrameNumber(), failure.getReason());
        if (mForwardCallback) {
            onRequestError(failure);
        }
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        onSequenceEnded(sequenceId);
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        onSequenceEnded(sequenceId);
    }

    private void onSequenceEnded(int sequenceId) {
        CLog.i(TAG, "%s onRequestRemoved - sequenceId %d", getClass().getSimpleName(), sequenceId);
        if (mForwardCallback) {
            onRequestRemoved(sequenceId);
        }
        mCamDeviceImpl.unregisterCamDeviceCaptureCallback(this);
    }
}
