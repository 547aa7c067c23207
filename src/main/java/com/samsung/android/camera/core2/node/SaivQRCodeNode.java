package com.samsung.android.camera.core2.node;

import android.os.SystemClock;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;

/**
 * Reads QR codes on background preview frames, at most once an interval and in the mode the app
 * chose, and reports each code's text and corners through onQRCodeDetected. The reader is a
 * vendor library. Detection pauses while the maker says so (during a capture).
 */
public class SaivQRCodeNode extends Node {
    private static final CLog.Tag SAIV_QR_CODE_TAG = new CLog.Tag(SaivQRCodeNode.class.getSimpleName());

    public static final int ERROR_DETECTION_FAIL = 1;

    /**
     * (previewSize)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Size.class) {/*no-op*/};
    /**
     * (frame, its layout, detection mode) -> the code's text, null for none
     */
    private static final NativeNode.Command<String> NATIVE_COMMAND_DETECT =
            new NativeNode.Command<String>(101, DirectBuffer.class, BufferInfo.class, Integer.class) {/*no-op*/};
    /**
     * The corners of the code last read, as x, y pairs in frame coordinates.
     */
    private static final NativeNode.Command<int[]> NATIVE_COMMAND_GET_POSITION = new NativeNode.Command<int[]>(102) {/*no-op*/};

    private final Size mPreviewSize;
    private final NodeCallback mNodeCallback;
    private volatile long mInterval;
    private volatile int mQRDetectionMode;
    private volatile boolean mPreviewDetectionEnabled = true;
    private long mLastDetectionTime;

    public SaivQRCodeNode(Size previewSize, NodeCallback nodeCallback) {
        super(410, SAIV_QR_CODE_TAG, true);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mPreviewSize = previewSize;
        mNodeCallback = nodeCallback;
    }

    /**
     * The shortest time between two detections, in milliseconds.
     */
    public void setInterval(long interval) {
        mInterval = interval;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setQRDetectionMode(int qrDetectionMode) {
        mQRDetectionMode = qrDetectionMode;
    }

    public int getQRDetectionMode() {
        return mQRDetectionMode;
    }

    public void enablePreviewDetection(boolean enable) {
        mPreviewDetectionEnabled = enable;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mPreviewSize});
        super.onInitialized(nativePostInitCommands);
        mLastDetectionTime = 0;
    }

    @Override
    protected synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        long now = SystemClock.elapsedRealtime();
        if (!mPreviewDetectionEnabled || (mLastDetectionTime != 0 && now - mLastDetectionTime < mInterval)) {
            return preview;
        }
        mLastDetectionTime = now;
        ImageInfo imageInfo = preview.getImageInfo();
        try {
            String qrCodeData = nativeCall(NATIVE_COMMAND_DETECT, preview,
                    new BufferInfo(preview, imageInfo.getSize(), imageInfo.getStrideInfo()), mQRDetectionMode);
            if (qrCodeData != null) {
                mNodeCallback.onQRCodeDetected(qrCodeData, nativeCall(NATIVE_COMMAND_GET_POSITION));
            }
        } catch (InvalidOperationException e) {
            CLog.e(SAIV_QR_CODE_TAG, "processBackgroundPreview fail - %s", e);
            mNodeCallback.onError(ERROR_DETECTION_FAIL);
        }
        return preview;
    }

    public interface NodeCallback {
        void onQRCodeDetected(String qrCodeData, int[] qrCodeRect);

        void onError(int error);
    }
}
