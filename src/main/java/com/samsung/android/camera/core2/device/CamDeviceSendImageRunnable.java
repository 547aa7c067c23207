/*
 * Delivers one image of a picture. run takes the image out of its ImageGroup as an ImageBuffer,
 * then passes it with the device's capability to a BiConsumer. Subclasses build that consumer from
 * their typed callbacks.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.function.BiConsumer;

/**
 * Sends an image of a picture, taken out of its reader as an ImageBuffer, to a callback; without
 * a callback the image is only released.
 */
class CamDeviceSendImageRunnable implements Runnable {
    private final CamDeviceImpl mCamDeviceImpl;
    private final CamDeviceUtils.PictureData.ImageGroup mImageGroup;
    private final BiConsumer<ImageBuffer, CamCapability> mCallback;

    CamDeviceSendImageRunnable(CamDeviceImpl camDeviceImpl, CamDeviceUtils.PictureData.ImageGroup imageGroup,
                               BiConsumer<ImageBuffer, CamCapability> callback) {
        mCamDeviceImpl = camDeviceImpl;
        mImageGroup = imageGroup;
        mCallback = callback;
    }

    @Override
    public void run() {
        // takeImageBuffer closes the image whatever happens. A null here means the reader closed
        // the image first, or its data was already gone, so nothing is sent or logged.
        ImageBuffer imageData = mImageGroup.takeImageBuffer();
        if (imageData == null) {
            return;
        }
        CLog.i(mCamDeviceImpl.getTAG(), "%s - %s", getClass().getSimpleName(), imageData);
        if (mCallback != null) {
            mCallback.accept(imageData, mCamDeviceImpl.getCamCapability());
        } else {
            // With no consumer the buffer is only logged and never reaches anyone.
            CLog.e(mCamDeviceImpl.getTAG(), "%s - no callback", getClass().getSimpleName());
        }
    }
}
