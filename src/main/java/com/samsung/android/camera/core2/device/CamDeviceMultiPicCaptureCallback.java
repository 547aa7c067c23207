package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureFailure;

import com.samsung.android.camera.core2.CamDevice;

/**
 * The events of a takeMultiPicture burst, for its MultiPictureCallback; a failure names the
 * picture by its index in the list (0 of 0 when the request is unknown).
 */
class CamDeviceMultiPicCaptureCallback extends CamDeviceStillCaptureCallback {
    private final CamDevice.MultiPictureCallback mMultiPictureCallback;

    CamDeviceMultiPicCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.MultiPictureCallback multiPictureCallback) {
        super(camDeviceImpl);
        mMultiPictureCallback = multiPictureCallback;
    }

    @Override
    void onShutter(Long timestamp) {
        mMultiPictureCallback.onShutter(timestamp);
    }

    @Override
    void onError(CaptureFailure failure, CamDeviceUtils.PictureRequestInfo requestInfo) {
        mMultiPictureCallback.onError(failure, requestInfo == null ? 0 : requestInfo.getPictureIndex(),
                requestInfo == null ? 0 : requestInfo.getTotalPictureCount());
    }

    @Override
    void onSequenceCompleted(int sequenceId, long frameNumber) {
        mMultiPictureCallback.onPictureSequenceCompleted(sequenceId, frameNumber);
    }
}
