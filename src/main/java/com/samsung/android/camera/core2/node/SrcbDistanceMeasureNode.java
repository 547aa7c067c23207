/*
 * Runs the native distance check on background preview frames, no more often than once per
 * mInterval milliseconds, and reports each outcome with the frame's timestamp. Setters feed
 * volatile state from other threads: the interval, the device orientation and the focus distance
 * taken from the latest capture result. processBackgroundPreview reads those values and decides
 * from the elapsed-realtime clock whether a measure is due. It always returns the frame unchanged.
 * onInitialized queues the init command with preview size, lens facing and sensor orientation, and
 * clears the last measure time.
 */
package com.samsung.android.camera.core2.node;

import android.hardware.camera2.CaptureResult;
import android.os.SystemClock;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;

/**
 * Tells whether the subject is at a distance the engine can measure, at most once an interval,
 * through onDistanceMeasureResult. The measuring engine is a vendor library; it works on the
 * background preview frames with the lens focus distance of the latest preview result.
 */
public class SrcbDistanceMeasureNode extends Node {
    private static final CLog.Tag SRCB_DISTANCE_MEASURE_TAG = new CLog.Tag(SrcbDistanceMeasureNode.class.getSimpleName());

    /**
     * (previewSize, lensFacing, sensorOrientation)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Size.class, Integer.class, Integer.class) {/*no-op*/};
    /**
     * (frame, its layout, focus distance in diopters, deviceOrientation) -> the measure's result
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_MEASURE =
            new NativeNode.Command<Boolean>(101, DirectBuffer.class, BufferInfo.class, Float.class, Integer.class) {/*no-op*/};

    private final Size mPreviewSize;
    private final Integer mLensFacing;
    private final Integer mSensorOrientation;
    private final NodeCallback mNodeCallback;
    /**
     * Volatile because setters run on threads other than the frame processing that reads them;
     * mInterval starts at 0, which lets every frame be measured.
     */
    private volatile long mInterval;
    private volatile int mDeviceOrientation;
    private volatile Float mFocusDistance;
    /**
     * 0 means no measure yet; it is read and written only in the synchronized frame method and in
     * onInitialized.
     */
    private long mLastMeasureTime;

    public SrcbDistanceMeasureNode(Size previewSize, Integer lensFacing, Integer sensorOrientation, NodeCallback nodeCallback) {
        super(430, SRCB_DISTANCE_MEASURE_TAG, true);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mNodeCallback = nodeCallback;
    }

    /**
     * The shortest time between two measures, in milliseconds.
     */
    public void setInterval(long interval) {
        mInterval = interval;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public void setCaptureResult(CaptureResult captureResult) {
        // A result without LENS_FOCUS_DISTANCE sets this back to null, which pauses measuring
        // until a result that has it arrives.
        mFocusDistance = SemCaptureResult.get(captureResult, CaptureResult.LENS_FOCUS_DISTANCE);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mPreviewSize, mLensFacing, mSensorOrientation});
        super.onInitialized(nativePostInitCommands);
        // Reset after the base init so the first frame after a re-initialization is measured at
        // once, whatever the interval.
        mLastMeasureTime = 0;
    }

    @Override
    protected synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        long now = SystemClock.elapsedRealtime();
        // Read once into a local so the null check and the native call see the same value even if
        // setCaptureResult runs meanwhile.
        Float focusDistance = mFocusDistance;
        // With mInterval 500 and a measure at 10000 ms, frames at 10200 and 10499 are skipped and
        // the frame at 10500 is measured. A null focus distance skips every frame.
        if (focusDistance == null || (mLastMeasureTime != 0 && now - mLastMeasureTime < mInterval)) {
            return preview;
        }
        // Set before the call, so a failing measure also waits out the interval before the next
        // try.
        mLastMeasureTime = now;
        ImageInfo imageInfo = preview.getImageInfo();
        try {
            Boolean result = nativeCall(NATIVE_COMMAND_MEASURE, preview,
                    new BufferInfo(preview, imageInfo.getSize(), imageInfo.getStrideInfo()), focusDistance, mDeviceOrientation);
            // A null result from the engine is reported as false.
            mNodeCallback.onDistanceMeasureResult(imageInfo.getTimestamp(), Boolean.TRUE.equals(result));
        } catch (InvalidOperationException e) {
            CLog.e(SRCB_DISTANCE_MEASURE_TAG, "processBackgroundPreview fail - %s", e);
        }
        return preview;
    }

    public interface NodeCallback {
        void onDistanceMeasureResult(long timestamp, boolean result);
    }
}
