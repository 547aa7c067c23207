package com.samsung.android.camera.core2.device;

import android.media.Image;
import android.media.ImageReader;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Hands the newest frame of a preview reader (type 0 main and 1 sub preview callback, 10 preview
 * depth) to the callback set for that reader, then closes it; older frames are dropped, and
 * without a callback the frame is only released. The reader's lock is held throughout, so the
 * device can't close the reader under a frame being delivered.
 */
class CamDevicePrevTypeImgAvailableCallback implements ImageReader.OnImageAvailableListener {
    private static final int TYPE_PREVIEW_DEPTH = 10;

    private final CLog.Tag TAG;
    private final CamDeviceImpl mCamDeviceImpl;
    private final int mType;

    CamDevicePrevTypeImgAvailableCallback(CamDeviceImpl camDeviceImpl, int type) {
        mCamDeviceImpl = camDeviceImpl;
        mType = type;
        TAG = camDeviceImpl.getTAG();
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        synchronized (reader) {
            Image image;
            try {
                image = reader.acquireLatestImage();
            } catch (IllegalStateException e) {
                CLog.w(TAG, "PrevTypeImgAvailableCallback(%d) - can't acquire : %s", mType, e);
                return;
            }
            if (image == null) {
                return;
            }
            try {
                if (mType == TYPE_PREVIEW_DEPTH) {
                    CamDevice.PreviewDepthCallback previewDepthCallback = mCamDeviceImpl.getPreviewDepthCbMappingTable().get(reader);
                    if (previewDepthCallback != null) {
                        previewDepthCallback.onPreviewDepth(image, mCamDeviceImpl.getCamCapability());
                    }
                } else {
                    CamDevice.PreviewCallback previewCallback = mCamDeviceImpl.getPreviewCbMappingTable().get(reader);
                    if (previewCallback != null) {
                        previewCallback.onPreviewFrame(image, mCamDeviceImpl.getCamCapability());
                    }
                }
            } finally {
                image.close();
            }
        }
    }
}
