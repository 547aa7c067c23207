package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

/**
 * The pro shooting mode (index 5) without raw pictures: {@link ProPhotoMaker} with no raw stream,
 * so its session has no raw reader and there is no DNG.
 */
class ProLitePhotoMaker extends ProPhotoMaker {
    private static final CLog.Tag PRO_LITE_PHOTO_TAG = new CLog.Tag(ProLitePhotoMaker.class.getSimpleName());

    public ProLitePhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);
        // The device leaves out an image callback of unknown format.
        mFirstRawPicCbImageFormat = ImageFormat.UNKNOWN;
    }

    @Override
    public void takeRawPicture() {
        throw new UnsupportedOperationException("ProLitePhotoMaker cannot support takeRawPicture");
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_LITE_PHOTO_TAG;
    }
}
