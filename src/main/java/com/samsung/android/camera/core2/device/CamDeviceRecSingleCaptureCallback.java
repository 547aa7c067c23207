package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamDevice;

/**
 * The events of a trigger burst sent with the repeating record request: its frames are record
 * frames and report to the same RecordStateCallback.
 */
class CamDeviceRecSingleCaptureCallback extends CamDeviceRecCaptureCallback {
    CamDeviceRecSingleCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.RecordStateCallback recordStateCallback) {
        super(camDeviceImpl, recordStateCallback);
    }
}
