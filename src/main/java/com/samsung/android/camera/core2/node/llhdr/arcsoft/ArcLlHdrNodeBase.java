/*
 * Merges a burst of captured frames into one low-light HDR image by sending each frame through
 * numbered commands to a native node. When the current count is 1, processPicture sets up the
 * burst: it stores that frame's capture result, picks the capture type and result size, and sends
 * the prepare and face commands. Every frame then sends its extra capture info, runs the subclass
 * hook and passes its buffer. The frame at the lowest-EV position may be copied aside. At the
 * maximum input count the merge command runs and the merged buffer is returned. Two native
 * callbacks fill in progress reports and debug bytes, and they are registered in onInitialized
 * before the subclass init command runs.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public abstract class ArcLlHdrNodeBase extends LlHdrNodeBase {
    /**
     * Each command pairs a numeric id with the argument classes that nativeCall passes for it; the
     * generic type is what nativeCall returns, so SET_INPUT_DATA yields an Integer status and
     * MAKE_LLHDR yields the merged buffer.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };

    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
            };

    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, BufferInfo.class, Rect.class) {
            };

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class) {
            };

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {
            };

    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_LLHDR =
            new NativeNode.Command<DirectBuffer>(105) {
            };

    /**
     * Used for both entries of the WDR sensitivity pair when a frame's result lacks that key.
     */
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;

    protected final LlHdrNodeBase.NodeCallback mNodeCallback;
    protected CamCapability mCamCapability;
    protected ExtraBundle mLastBundle;
    /**
     * True when the capability reports more than one scaler flip mode; only then does setFaceInfo
     * read the frame's flip mode.
     */
    private boolean mAvailableFlipMode;
    protected TotalCaptureResult mCaptureResult;
    protected int mLensFacing;
    protected byte[] mDebugInfo = null;
    protected int mCaptureType;
    protected Size mResultSize;
    /**
     * One-based position in the burst of the frame with the lowest EV compensation, or 0 when no
     * frame is to be copied; since the first frame is count 1, a value of 0 never matches a count.
     */
    protected int mLowestEvNum = 0;
    protected DirectBuffer mLowEvImage;

    /**
     * Reads flip support, lens facing and the capability from the init param; the node tag and
     * callback are checked for null.
     */
    public ArcLlHdrNodeBase(int nodeId, CLog.Tag nodeTag, LlHdrNodeBase.LlHdrInitParam llhdrInitParam,
            LlHdrNodeBase.NodeCallback callback) {
        super(nodeId, nodeTag, true);
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode =
                llhdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = llhdrInitParam.camCapability;
        mLensFacing = llhdrInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(LlHdrNodeBase.LlHdrInitParam llhdrInitParam) {
        CLog.i(getNodeTag(), "reconfigure - %s", llhdrInitParam);
        mAvailableFlipMode =
                llhdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = llhdrInitParam.camCapability;
        mLensFacing = llhdrInitParam.camCapability.getLensFacing();
        nativeCallCommandInit();
    }

    /**
     * Sends the frame count, output size and per-burst extra info to the native side;
     * processPicture calls it only on the first frame.
     */
    protected void prepareCapture(int maxCount, Size pictureSize,
            ExtraCaptureInfo llHdrExtraInfo) {
        CLog.i(getNodeTag(), "prepareCapture");
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxCount, pictureSize, llHdrExtraInfo);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        ImageInfo.StrideInfo inputStrideInfo;
        Rect validImgRegion;
        BufferInfo inputBuffer;
        boolean useValidImageRegion;

        try {
            ImageInfo pictureImageInfo = picture.getImageInfo();

            TotalCaptureResult captureResult = pictureImageInfo.getCaptureResult();
            validImgRegion = SemCaptureResult.get(captureResult,
                    SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // With no usable region, the whole picture is treated as valid and its own stride is
            // kept.
            if (ImageUtils.isInvalidRect(validImgRegion)) {
                CLog.i(getNodeTag(), "processPicture: "
                        + "Valid Image Region is null or invalid. so, it made by input picture size.");
                validImgRegion = new Rect(0, 0, pictureImageInfo.getSize().getWidth(),
                        pictureImageInfo.getSize().getHeight());
                inputStrideInfo = pictureImageInfo.getStrideInfo();
                useValidImageRegion = false;
            } else {
                // A region smaller than the picture gets a tightly packed stride of its own size;
                // for example, a 4000x3000 picture with a 4000x2250 region gets stride info built
                // from 4000x2250 and sets useValidImageRegion.
                if (pictureImageInfo.getSize().getWidth() != validImgRegion.width()
                        || pictureImageInfo.getSize().getHeight() != validImgRegion.height()) {
                    inputStrideInfo = new ImageInfo.StrideInfo(
                            new Size(validImgRegion.width(), validImgRegion.height()));
                    useValidImageRegion = true;
                } else {
                    inputStrideInfo = pictureImageInfo.getStrideInfo();
                    useValidImageRegion = false;
                }
            }
            // The buffer keeps the full picture size but carries the stride chosen above.
            inputBuffer = new BufferInfo(picture, pictureImageInfo.getSize(), inputStrideInfo);

            CLog.i(getNodeTag(),
                    "processPicture E : Current Count=%d/%d, Picture Size=%s, "
                            + "Valid Image Region=%s, useValidImageRegion=%b", getCurrentCount(),
                    getMaxInputCount(), pictureImageInfo.getSize(), validImgRegion,
                    useValidImageRegion);
            // Per-burst setup runs on the first frame only; the capture result stored here is what
            // setFaceInfo reads and what gets attached to the merged output.
            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                mCaptureResult = captureResult;
                mLowestEvNum = 0;
                // The capability from the bundle replaces the one from init or reconfigure for the
                // rest of the burst.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo llHdrExtraInfo = new ExtraCaptureInfo();
                //Update RunningPhysicalId
                String cameraId =
                        SemCaptureResult.get(mCaptureResult,
                                SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", cameraId);
                // Falls back to the capability's camera id when the result has no running physical
                // id, and the sensor name falls back to "UNKNOWN".
                llHdrExtraInfo.cameraId =
                        Optional.ofNullable(cameraId).orElse(mCamCapability.getCameraId());
                llHdrExtraInfo.sensorName = Optional.ofNullable(
                                mCamCapability.getSamsungSensorInfoSensorName(llHdrExtraInfo.cameraId))
                        .orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s",
                        llHdrExtraInfo.cameraId, llHdrExtraInfo.sensorName);
                // Only the second element of scene detection info is used, so arrays of length 0
                // or 1 leave the field unset.
                Optional.ofNullable(SemCaptureResult.get(mCaptureResult,
                                SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(sceneInfo -> sceneInfo.length > 1).ifPresent(
                                sceneInfo -> llHdrExtraInfo.sceneDetectionInfo = sceneInfo[1]);
                int dsExtraInfo =
                        Optional.ofNullable(SemCaptureResult.get(mCaptureResult,
                                SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);
                // For the star effect, finds the index of the smallest EV compensation (strict
                // comparison keeps the earliest of equal values) and adds one to make it a frame
                // count; for {0, -2, -4, -2} the index is 2, so the third frame is copied later.
                if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                    float[] samsungControlLlHdrEvCompensationList =
                            mCamCapability.getSamsungControlLlHdrEvCompensationList();
                    final int length = samsungControlLlHdrEvCompensationList.length;
                    for (int i = 0; i < length; i++) {
                        if (samsungControlLlHdrEvCompensationList[i]
                                < samsungControlLlHdrEvCompensationList[mLowestEvNum]) {
                            mLowestEvNum = i;
                        }
                    }
                    mLowestEvNum++;
                }
                // Capture type: 0 when the valid region covers the whole picture, 1 otherwise,
                // 2 when single bokeh is needed.
                if (validImgRegion.width() == pictureImageInfo.getSize().getWidth()
                        && validImgRegion.height() == pictureImageInfo.getSize().getHeight()) {
                    mCaptureType = 0;
                } else {
                    mCaptureType = 1;
                }
                // Single bokeh overrides the type to 2 and shrinks the result to the valid
                // region's size.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImgRegion.width(), validImgRegion.height());
                    mCaptureType = 2;
                } else {
                    mResultSize = pictureImageInfo.getSize();
                }

                llHdrExtraInfo.captureType = mCaptureType;
                ImageInfo.StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
                // The native side gets packed region dimensions only when the type is 2 and the
                // region is cropped; otherwise it gets the picture's real stride and height slice.
                if (mCaptureType == 2
                        && useValidImageRegion) {
                    llHdrExtraInfo.rowStride = validImgRegion.width();
                    llHdrExtraInfo.heightSlice = validImgRegion.height();
                } else {
                    llHdrExtraInfo.rowStride = strideInfo.getRowStride();
                    llHdrExtraInfo.heightSlice = strideInfo.getHeightSlice();
                }
                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d",
                        llHdrExtraInfo.rowStride, llHdrExtraInfo.heightSlice);
                CLog.v(getNodeTag(), "processPicture: " + llHdrExtraInfo);
                // Sent before any input data of the burst reaches the native side.
                prepareCapture(getMaxInputCount(), mResultSize, llHdrExtraInfo);

                Integer streamType = null;
                // The stream type is read only when sensor crop is available; otherwise null is
                // passed to the active-array lookup.
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType =
                            SemCaptureResult.get(mCaptureResult,
                                    SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                // Face rectangles are mapped into the valid region's size, not the full picture's.
                setFaceInfo(new Size(validImgRegion.width(), validImgRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(streamType));
            }

            // Sent for every frame; orientation and EV may be null when the result lacks them.
            int[] iso = Optional.ofNullable(
                    SemCaptureResult.get(captureResult,
                            SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(
                    new int[] {DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer orientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
            Integer ev = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, iso, orientation, ev);
            // Subclass hook runs after the extra info and before the frame's input data.
            nativeCallSpecificCommand();

            // The progress callback reports against this bundle, so progress events refer to the
            // most recent frame handed in.
            mLastBundle = bundle;

            int llHdrRet = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, inputBuffer, validImgRegion);
            // Any positive status counts as failure; zero or a negative value lets the frame
            // through.
            if (llHdrRet > 0) {
                CLog.e(getNodeTag(), "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Copies the whole buffer by capacity; rewind makes the copy start at position 0 whatever
        // the buffer's current position is.
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(picture.capacity());
            picture.rewind();
            picture.get(mLowEvImage);
        }

        // The last frame triggers the merge; earlier frames fall through and return null.
        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_LLHDR);

            if (resultBuffer == null) {
                CLog.e(getNodeTag(), "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Output metadata starts as a copy of the last frame's info, then takes the size
            // chosen on the first frame.
            ImageInfo resultImageInfo = new ImageInfo(picture.getImageInfo());

            resultImageInfo.setSize(mResultSize);

            // Matches the packed stride the native side was told about for cropped single-bokeh
            // captures.
            if (mCaptureType == 2
                    && useValidImageRegion) {
                resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }

            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);

            CLog.i(getNodeTag(),
                    "processPicture : CaptureType %d, ResultSize %s, StrideInfo %s", mCaptureType,
                    mResultSize.toString(), resultImageInfo.getStrideInfo().toString());

            ImageBuffer resultImageBuffer = ImageBuffer.wrap(resultBuffer, resultImageInfo);
            // The first frame's capture result is attached, not the last one's.
            resultImageBuffer.getImageInfo().setCaptureResult(mCaptureResult);
            // The debug bytes come from the debug-info callback and are attached only when
            // non-empty.
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }

            // Resets the position for the next burst and hands the low-EV copy to the caller
            // through the bundle.
            if (mLowestEvNum != 0) {
                mLowestEvNum = 0;
                bundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }

            CLog.i(getNodeTag(), "processPicture X");
            return resultImageBuffer;
        }

        CLog.i(getNodeTag(), "processPicture X");
        return null;
    }

    /**
     * Reads faces from the stored first-frame result, so mCaptureResult must already be set. Each
     * box is optionally mirrored within the active array and then converted into picture
     * coordinates using the crop region. When the result has no face list, no command is sent; an
     * empty list still sends an empty array.
     */
    public void setFaceInfo(Size pictureSize, Rect activeArraySize) {
        CLog.i(getNodeTag(), "setFaceInfo");
        Face[] faces =
                mCaptureResult.get(CaptureResult.STATISTICS_FACES);
        boolean needFlipped = false;
        if (mAvailableFlipMode) {
            // 1: horizontal flip
            needFlipped = Objects.equals(
                    SemCaptureResult.get(mCaptureResult, SemCaptureResult.SCALER_FLIP_MODE),
                    Integer.valueOf(1));
        }

        if (faces != null) {
            Rect[] faceInfo = new Rect[faces.length];
            CLog.i(getNodeTag(), "setFaceInfo: face num=" + faces.length);
            for (int i = 0, length = faceInfo.length; i < length; i++) {
                faceInfo[i] = faces[i].getBounds();
                if (needFlipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceInfo[i],
                            new Size(activeArraySize.width(), activeArraySize.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(faceInfo[i], pictureSize,
                        activeArraySize, mCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
            }
            // The cast to Object passes the array as a single argument instead of spreading it
            // into varargs.
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object) faceInfo);
        }
    }

    /**
     * Callback id 1 forwards the native progress value with the last bundle handed to
     * processPicture.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mArcLlHdrProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Integer arg1, Void arg2, Void arg3) {
                    mNodeCallback.onProgress(mLastBundle, arg1);
                }
            };

    /**
     * Callback id 2 keeps a copy of the native debug bytes, or clears them when null, for
     * attachment to the next merged result.
     */
    private final NativeNode.NativeCallback<byte[], Void, Void> mArcLlHdrDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(byte[] arg1, Void arg2, Void arg3) {
                    if (arg1 != null) {
                        CLog.i(getNodeTag(), "LlHdrDebugInfoNativeCallback: debugInfo size="
                                + arg1.length);
                        mDebugInfo = new byte[arg1.length];
                        System.arraycopy(arg1, 0, mDebugInfo, 0, arg1.length);
                    } else {
                        CLog.i(getNodeTag(), "LlHdrDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcLlHdrProgressNativeCallback);
        setNativeCallback(mArcLlHdrDebugInfoNativeCallback);
        nativeCallCommandInit();
        super.onInitialized(initParams);
    }

    /**
     * Default does nothing; subclasses may send extra per-frame commands here.
     */
    protected void nativeCallSpecificCommand() {}

    /**
     * Called from onInitialized and from reconfigure.
     */
    protected abstract void nativeCallCommandInit();
}
