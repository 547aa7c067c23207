package com.samsung.android.camera.core2.node;

import android.graphics.Rect;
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
 * Looks for a raised palm (the app's shutter gesture) on background preview frames, at most once
 * an interval, and reports where it is through onPalmRect. The detector is a vendor library. The
 * makers never initialize this node themselves: a mode other than 0 starts it and 0 stops it.
 */
public class DmcPalmNode extends Node {
    private static final CLog.Tag DMC_PALM_TAG = new CLog.Tag(DmcPalmNode.class.getSimpleName());

    public static final int MODE_OFF = 0;

    /**
     * (previewSize, lensFacing, sensorOrientation, option)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Size.class, Integer.class, Integer.class, Boolean.class) {/*no-op*/};
    /**
     * (frame, its layout, mode, deviceOrientation) -> the palm in frame coordinates, null for none
     */
    private static final NativeNode.Command<Rect> NATIVE_COMMAND_DETECT =
            new NativeNode.Command<Rect>(101, DirectBuffer.class, BufferInfo.class, Integer.class, Integer.class) {/*no-op*/};

    private final Size mPreviewSize;
    private final int mLensFacing;
    private final int mSensorOrientation;
    private final NodeCallback mNodeCallback;
    /**
     * An engine option that the ST maker switches on; handed to the engine when it starts.
     */
    private final boolean mOption;
    private volatile int mMode = MODE_OFF;
    private volatile long mInterval;
    private volatile int mDeviceOrientation;
    private long mLastDetectionTime;

    public DmcPalmNode(Size previewSize, int lensFacing, int sensorOrientation, NodeCallback nodeCallback) {
        this(previewSize, lensFacing, sensorOrientation, nodeCallback, false);
    }

    public DmcPalmNode(Size previewSize, int lensFacing, int sensorOrientation, NodeCallback nodeCallback, boolean option) {
        super(400, DMC_PALM_TAG, true);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mNodeCallback = nodeCallback;
        mOption = option;
    }

    /**
     * Sets the detection mode, starting the node for a mode other than 0 and stopping it for 0.
     *
     * @return whether the node needs preview frames now
     */
    public synchronized boolean setMode(int mode) {
        CLog.i(DMC_PALM_TAG, "setMode - %d", mode);
        mMode = mode;
        if (mode == MODE_OFF) {
            deinitialize();
        } else {
            initialize(true);
        }
        return isActivated();
    }

    public int getMode() {
        return mMode;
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

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mPreviewSize, mLensFacing, mSensorOrientation, mOption});
        super.onInitialized(nativePostInitCommands);
        mLastDetectionTime = 0;
    }

    @Override
    protected synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        long now = SystemClock.elapsedRealtime();
        if (mLastDetectionTime != 0 && now - mLastDetectionTime < mInterval) {
            return preview;
        }
        mLastDetectionTime = now;
        ImageInfo imageInfo = preview.getImageInfo();
        try {
            Rect palmRect = nativeCall(NATIVE_COMMAND_DETECT, preview,
                    new BufferInfo(preview, imageInfo.getSize(), imageInfo.getStrideInfo()), mMode, mDeviceOrientation);
            if (palmRect != null) {
                mNodeCallback.onPalmRect(imageInfo.getTimestamp(), palmRect);
            }
        } catch (InvalidOperationException e) {
            CLog.e(DMC_PALM_TAG, "processBackgroundPreview fail - %s", e);
        }
        return preview;
    }

    public interface NodeCallback {
        void onPalmRect(Long timestamp, Rect palmRect);
    }
}
