package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Super slow motion on a normal capture session: the HAL runs the high-rate capture when the app
 * sends the CONTROL_SUPER_SLOW_MOTION_TRIGGER trigger while recording, and its state comes back
 * through the base's SuperSlowMotionInfoCallback. {@link FrcSlowMotionVideoMaker} is
 * the same shooting mode done by frame rate conversion on a high-speed session.
 */
class SuperSlowMotionVideoMaker extends VideoMakerBase {
    private static final CLog.Tag SUPER_SLOW_MOTION_VIDEO_TAG = new CLog.Tag(SuperSlowMotionVideoMaker.class.getSimpleName());

    public SuperSlowMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    protected int getMakerIndex() {
        return 20;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SUPER_SLOW_MOTION_VIDEO_TAG;
    }
}
