package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Video maker for live bokeh video. The blur is done by the HAL for the shooting mode its requests
 * carry; blur strength and effect are public keys, and bokeh info comes back through the base's
 * BokehInfoCallback. Everything else is {@link VideoMaker}.
 */
class BokehVideoMaker extends VideoMaker {
    private static final CLog.Tag BOKEH_VIDEO_TAG = new CLog.Tag(BokehVideoMaker.class.getSimpleName());

    public BokehVideoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    protected int getMakerIndex() {
        return 28;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BOKEH_VIDEO_TAG;
    }
}
