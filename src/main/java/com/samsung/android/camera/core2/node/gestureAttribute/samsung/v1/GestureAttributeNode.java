/*
 * Throttles detection on the elapsed-realtime clock. onInitialized queues the library's init with
 * the preview size and lens facing and clears the last-attempt time. After that, each
 * processBackgroundPreview call does one of two things: it returns the frame at once when the
 * interval since the last attempt hasn't passed, or it sends the frame's buffer and layout to the
 * library and forwards a non-empty answer. The frame itself is never changed and is returned on
 * every path, failure included.
 */
package com.samsung.android.camera.core2.node.gestureAttribute.samsung.v1;

import android.os.SystemClock;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;

/**
 * The gesture attribute node of the vendor's gesture library: each background preview frame, at
 * most once an interval, goes to the library with the gesture mode and the device orientation,
 * and the gesture data it answers with (none when it saw no gesture) goes to onGestureDetected.
 */
public class GestureAttributeNode extends GestureAttributeNodeBase {
    private static final CLog.Tag GESTURE_ATTRIBUTE_V1_TAG = new CLog.Tag("V1/" + GestureAttributeNode.class.getSimpleName());

    /**
     * Given to onError when the detect command throws InvalidOperationException.
     */
    public static final int ERROR_DETECTION_FAIL = 1;

    /**
     * (previewSize, lensFacing)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Size.class, Integer.class) {/*no-op*/};
    /**
     * (frame, its layout, gestureAttributeMode, deviceOrientation) -> the gesture data, empty for none
     */
    private static final NativeNode.Command<byte[]> NATIVE_COMMAND_DETECT =
            new NativeNode.Command<byte[]>(101, DirectBuffer.class, BufferInfo.class, Integer.class, Integer.class) {/*no-op*/};

    private final Size mPreviewSize;
    private final int mLensFacing;
    private final NodeCallback mNodeCallback;
    /**
     * Time of the last detection attempt on the elapsed-realtime clock; 0 means none yet, so the
     * next frame is examined.
     */
    private long mLastDetectionTime;

    /**
     * Preview size and callback are checked here because onInitialized and every frame use them
     * without a check.
     */
    public GestureAttributeNode(Size previewSize, int lensFacing, NodeCallback nodeCallback) {
        super(1300100, GESTURE_ATTRIBUTE_V1_TAG, true);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mNodeCallback = nodeCallback;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mPreviewSize, mLensFacing});
        super.onInitialized(nativePostInitCommands);
        // Cleared after init so the first frame after an initialization is examined whatever the
        // interval.
        mLastDetectionTime = 0;
    }

    @Override
    protected synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        long now = SystemClock.elapsedRealtime();
        // With an interval of 500 ms and a last attempt at 1000, a frame at 1300 is skipped (300 <
        // 500) and one at 1500 is examined; an interval of 0 or less examines every frame.
        if (mLastDetectionTime != 0 && now - mLastDetectionTime < getInterval()) {
            return preview;
        }
        // Set before the native call, so a failing attempt also starts a new interval.
        mLastDetectionTime = now;
        ImageInfo imageInfo = preview.getImageInfo();
        try {
            byte[] gesture = nativeCall(NATIVE_COMMAND_DETECT, preview,
                    new BufferInfo(preview, imageInfo.getSize(), imageInfo.getStrideInfo()), getGestureAttributeMode(), mDeviceOrientation);
            if (gesture != null && gesture.length > 0) {
                mNodeCallback.onGestureDetected(gesture);
            }
        } catch (InvalidOperationException e) {
            CLog.e(GESTURE_ATTRIBUTE_V1_TAG, "processBackgroundPreview fail - %s", e);
            mNodeCallback.onError(ERROR_DETECTION_FAIL);
        }
        return preview;
    }
}
