package com.samsung.android.camera.core2.device;

import android.media.Image;
import android.media.ImageReader;

import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Takes each image of a picture reader (type 0 picture, 1 thumbnail, 2 picture depth) to the
 * picture of its timestamp: it waits there for the capture result if that has not come yet, and
 * is sent as soon as both are in.
 */
class CamDevicePicTypeImgAvailableCallback implements ImageReader.OnImageAvailableListener {
    private final CLog.Tag TAG;
    private final CamDeviceImpl mCamDeviceImpl;
    private final BlockingImageReader mBlockingImageReader;
    private final int mType;

    CamDevicePicTypeImgAvailableCallback(CamDeviceImpl camDeviceImpl, BlockingImageReader blockingImageReader, int type) {
        mCamDeviceImpl = camDeviceImpl;
        mBlockingImageReader = blockingImageReader;
        mType = type;
        TAG = camDeviceImpl.getTAG();
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = mBlockingImageReader.acquireNextImage();
        if (image == null) {
            return;
        }
        long timestamp = image.getTimestamp();
        CLog.i(TAG, "PicTypeImgAvailableCallback(%d) - timestamp %d from %s", mType, timestamp, mBlockingImageReader);
        CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable()
                .computeIfAbsent(timestamp, CamDeviceUtils.PictureData::new);
        pictureData.addImageGroup(new CamDeviceUtils.PictureData.ImageGroup(mType, image, mBlockingImageReader));
        mCamDeviceImpl.sendPictureCallback(pictureData);
    }
}
