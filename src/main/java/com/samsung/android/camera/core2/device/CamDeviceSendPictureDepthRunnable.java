/*
 * Adapts a PictureDepthCallback to the base runnable's BiConsumer through a method reference.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamDevice;

/**
 * Sends a picture depth image to the request's PictureDepthCallback.
 */
class CamDeviceSendPictureDepthRunnable extends CamDeviceSendImageRunnable {
    CamDeviceSendPictureDepthRunnable(CamDeviceImpl camDeviceImpl, CamDeviceUtils.PictureData.ImageGroup imageGroup,
                                      CamDevice.PictureDepthCallback pictureDepthCallback) {
        // A null callback becomes a null consumer, so running logs the missing callback and
        // doesn't throw.
        super(camDeviceImpl, imageGroup, pictureDepthCallback == null ? null : pictureDepthCallback::onPictureDepth);
    }
}
