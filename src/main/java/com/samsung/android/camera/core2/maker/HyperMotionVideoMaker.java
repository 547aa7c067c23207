package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Hyperlapse video maker. Streams, snapshot and nodes are those of {@link VideoMaker}; the shooting
 * mode its requests carry tells the HAL to record the sped-up video, and the app picks the speed
 * through the public key CONTROL_RECORDING_MOTION_SPEED_MODE.
 */
class HyperMotionVideoMaker extends VideoMaker {
    private static final CLog.Tag HYPER_MOTION_VIDEO_TAG = new CLog.Tag(HyperMotionVideoMaker.class.getSimpleName());

    public HyperMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    protected int getMakerIndex() {
        return 16;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return HYPER_MOTION_VIDEO_TAG;
    }
}
