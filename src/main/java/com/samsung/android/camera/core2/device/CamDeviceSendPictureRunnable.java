/*
 * Picks the picture method that gets the image from the runtime type of the request's callback
 * object. It binds the thumbnail flag and the list position into a BiConsumer for the base
 * runnable.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.function.BiConsumer;

/**
 * Sends a picture image to the callback of the request that took it: a PictureCallback, a
 * MultiPictureCallback (with the picture's place in the list) or a BurstPictureCallback.
 */
class CamDeviceSendPictureRunnable extends CamDeviceSendImageRunnable {
    CamDeviceSendPictureRunnable(CamDeviceImpl camDeviceImpl, CamDeviceUtils.PictureData.ImageGroup imageGroup,
                                 Object callback, boolean hasThumbnailTarget, int pictureIndex, int totalPictureCount) {
        super(camDeviceImpl, imageGroup, pictureCallbackOf(callback, hasThumbnailTarget, pictureIndex, totalPictureCount));
    }

    /**
     * The checks run in the order PictureCallback, MultiPictureCallback, BurstPictureCallback, so
     * an object that implements more than one uses the first match. A null, or an object of any
     * other type, fails every instanceof, and the null consumer makes the base only log.
     */
    private static BiConsumer<ImageBuffer, CamCapability> pictureCallbackOf(Object callback, boolean hasThumbnailTarget,
                                                                          int pictureIndex, int totalPictureCount) {
        if (callback instanceof CamDevice.PictureCallback) {
            // Each single picture gets a new, empty ExtraBundle.
            return (pictureData, camCapability) -> ((CamDevice.PictureCallback) callback).onPictureTaken(
                    pictureData, new ExtraBundle(), camCapability, hasThumbnailTarget);
        } else if (callback instanceof CamDevice.MultiPictureCallback) {
            // Index and total go through unchanged; the second of three pictures gets index 2 and
            // total 3.
            return (pictureData, camCapability) -> ((CamDevice.MultiPictureCallback) callback).onPictureTaken(
                    pictureData, camCapability, hasThumbnailTarget, pictureIndex, totalPictureCount);
        } else if (callback instanceof CamDevice.BurstPictureCallback) {
            // Burst pictures carry no list position.
            return (pictureData, camCapability) -> ((CamDevice.BurstPictureCallback) callback).onBurstPictureTaken(
                    pictureData, camCapability, hasThumbnailTarget);
        }
        return null;
    }
}
