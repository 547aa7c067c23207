package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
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
 * Suggests how to move the camera for a better composition. The composition engine is a vendor
 * library: it looks at the background preview frames, knowing which part of the sensor the
 * preview shows (the crop region of the latest preview result), and answers with a move (x, y),
 * a turn (angle) and its state, which go to onSuggestion. The engine starts in the mode set
 * before the node is initialized; resetEngine starts its guide over, checkStableToReset asks it
 * to do so once the camera holds still.
 */
public class PolarrCompositionGuideNode extends Node {
    private static final CLog.Tag POLARR_COMPOSITION_GUIDE_TAG = new CLog.Tag(PolarrCompositionGuideNode.class.getSimpleName());

    /**
     * (previewSize, lensFacing, sensorOrientation, activeArraySize, engineMode, the engine's working folder)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100,
            Size.class, Integer.class, Integer.class, Rect.class, Integer.class, String.class) {/*no-op*/};
    /**
     * (crop region)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CROP_REGION = new NativeNode.Command<Void>(101, Rect.class) {/*no-op*/};
    /**
     * (frame, its layout, deviceOrientation) -> {moveX, moveY, angle, status}, empty for no suggestion
     */
    private static final NativeNode.Command<float[]> NATIVE_COMMAND_PROCESS =
            new NativeNode.Command<float[]>(102, DirectBuffer.class, BufferInfo.class, Integer.class) {/*no-op*/};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_RESET = new NativeNode.Command<Void>(103) {/*no-op*/};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_CHECK_STABLE_TO_RESET = new NativeNode.Command<Void>(104) {/*no-op*/};

    private static final int SUGGESTION_LENGTH = 4;

    private final Size mPreviewSize;
    private final Integer mLensFacing;
    private final Integer mSensorOrientation;
    private final Rect mActiveArraySize;
    private final NodeCallback mNodeCallback;
    private final Context mContext;
    private volatile int mEngineMode;
    private volatile int mDeviceOrientation;
    private volatile Rect mCropRegion;

    public PolarrCompositionGuideNode(Size previewSize, Integer lensFacing, Integer sensorOrientation, Rect activeArraySize,
                                      NodeCallback nodeCallback, Context context) {
        super(420, POLARR_COMPOSITION_GUIDE_TAG, true);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        ConditionChecker.checkNotNull(context, "context");
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mActiveArraySize = activeArraySize;
        mNodeCallback = nodeCallback;
        mContext = context;
    }

    /**
     * Takes effect when the node is next initialized.
     */
    public void setEngineMode(int engineMode) {
        mEngineMode = engineMode;
    }

    public int getEngineMode() {
        return mEngineMode;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public synchronized void resetEngine() {
        callEngine(NATIVE_COMMAND_RESET);
    }

    public synchronized void checkStableToReset() {
        callEngine(NATIVE_COMMAND_CHECK_STABLE_TO_RESET);
    }

    /**
     * Keeps the crop region of the preview result; the engine gets it with the next frame.
     */
    public void onPreviewCaptureResult(CaptureResult captureResult) {
        mCropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mPreviewSize, mLensFacing, mSensorOrientation,
                mActiveArraySize, mEngineMode, mContext.getCacheDir().getAbsolutePath()});
        super.onInitialized(nativePostInitCommands);
    }

    @Override
    protected synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        ImageInfo imageInfo = preview.getImageInfo();
        try {
            Rect cropRegion = mCropRegion;
            if (cropRegion != null) {
                nativeCall(NATIVE_COMMAND_SET_CROP_REGION, cropRegion);
            }
            float[] suggestion = nativeCall(NATIVE_COMMAND_PROCESS, preview,
                    new BufferInfo(preview, imageInfo.getSize(), imageInfo.getStrideInfo()), mDeviceOrientation);
            if (suggestion != null && suggestion.length >= SUGGESTION_LENGTH) {
                mNodeCallback.onSuggestion(suggestion[0], suggestion[1], suggestion[2], (int) suggestion[3]);
            }
        } catch (InvalidOperationException e) {
            CLog.e(POLARR_COMPOSITION_GUIDE_TAG, "processBackgroundPreview fail - %s", e);
        }
        return preview;
    }

    private void callEngine(NativeNode.Command<Void> command) {
        if (!isInitialized()) {
            CLog.w(POLARR_COMPOSITION_GUIDE_TAG, "%s skipped - not initialized", command);
            return;
        }
        try {
            nativeCall(command);
        } catch (InvalidOperationException e) {
            CLog.e(POLARR_COMPOSITION_GUIDE_TAG, "%s fail - %s", command, e);
        }
    }

    public interface NodeCallback {
        void onSuggestion(float moveX, float moveY, float angle, int status);
    }
}
