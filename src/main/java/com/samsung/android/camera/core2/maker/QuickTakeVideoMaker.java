package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Video maker for quick take: a {@link VideoMaker} whose requests carry the quick take shooting mode.
 */
class QuickTakeVideoMaker extends VideoMaker {
    private static final CLog.Tag QUICK_TAKE_VIDEO_TAG = new CLog.Tag(QuickTakeVideoMaker.class.getSimpleName());

    public QuickTakeVideoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    protected int getMakerIndex() {
        return 36;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return QUICK_TAKE_VIDEO_TAG;
    }
}
