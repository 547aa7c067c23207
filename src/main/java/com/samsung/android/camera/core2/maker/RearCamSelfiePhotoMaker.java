package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Selfies taken with the rear camera: the beauty and face features of {@link BeautyPhotoMaker},
 * under the rear cam selfie shooting mode its requests carry.
 */
class RearCamSelfiePhotoMaker extends BeautyPhotoMaker {
    private static final CLog.Tag REAR_CAM_SELFIE_PHOTO_TAG = new CLog.Tag(RearCamSelfiePhotoMaker.class.getSimpleName());

    public RearCamSelfiePhotoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    protected int getMakerIndex() {
        return 27;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return REAR_CAM_SELFIE_PHOTO_TAG;
    }
}
