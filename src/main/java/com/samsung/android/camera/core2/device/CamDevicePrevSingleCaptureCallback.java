package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamDevice;

/**
 * The events of a trigger burst sent with the repeating preview: its frames are preview frames
 * and report to the same PreviewStateCallback.
 */
class CamDevicePrevSingleCaptureCallback extends CamDevicePrevCaptureCallback {
    CamDevicePrevSingleCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.PreviewStateCallback previewStateCallback) {
        super(camDeviceImpl, previewStateCallback);
    }
}
