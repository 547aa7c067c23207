/*
 * Adapts a ThumbnailCallback's onThumbnailTaken to the base runnable's BiConsumer.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamDevice;

/**
 * Sends a thumbnail image to the request's ThumbnailCallback.
 */
class CamDeviceSendThumbnailRunnable extends CamDeviceSendImageRunnable {
    CamDeviceSendThumbnailRunnable(CamDeviceImpl camDeviceImpl, CamDeviceUtils.PictureData.ImageGroup imageGroup,
                                   CamDevice.ThumbnailCallback thumbnailCallback) {
        // A null thumbnail callback leaves the consumer null, so running logs the missing callback
        // and delivers nothing.
        super(camDeviceImpl, imageGroup, thumbnailCallback == null ? null : thumbnailCallback::onThumbnailTaken);
    }
}
