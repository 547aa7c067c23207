/*
 * ArCore photo maker that reports the operation mode "arcore" and its own log tag to the base
 * class, and rejects main preview callbacks by throwing UnsupportedOperationException.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.util.CLog;

class ArCoreBasicPhotoMaker extends ArCorePhotoMakerBase {
    /**
     * Static, because the base class reads the tag through getMakerTag during construction, before
     * this class's instance fields are set.
     */
    private static final CLog.Tag ARCORE_BASIC_PHOTO_TAG =
            new CLog.Tag(ArCoreBasicPhotoMaker.class.getSimpleName());

    public ArCoreBasicPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);
    }

    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback,
            Handler eventHandler) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support setMainPreviewCallback");
    }

    @Override
    protected String getOperationMode() {
        return "arcore";
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ARCORE_BASIC_PHOTO_TAG;
    }

}
