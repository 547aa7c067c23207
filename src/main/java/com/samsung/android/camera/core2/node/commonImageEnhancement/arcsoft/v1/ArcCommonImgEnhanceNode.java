/*
 * Multi-frame enhancement node that hands each input frame to a native node and returns one
 * enhanced buffer after the last frame. On the first frame, processPicture builds an
 * ExtraCaptureInfo from the capture result, capability, image size and strides, sends it with the
 * frame count to the native prepare command, and then sends face rectangles mapped into image
 * coordinates. Each frame then sends its WDR sensitivity, JPEG orientation, pixel data and valid
 * image region. Once the maximum count is reached, the native make command returns the result,
 * which is wrapped with the first frame's capture result and any debug info. Fields set on the
 * first frame are read by later calls, so a capture must start with its first frame.
 */
package com.samsung.android.camera.core2.node.commonImageEnhancement.arcsoft.v1;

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
import com.samsung.android.camera.core2.node.commonImageEnhancement.CommonImgEnhanceNodeBase;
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

public class ArcCommonImgEnhanceNode extends CommonImgEnhanceNodeBase {
    private static final CLog.Tag ARC_IMG_ENHANCE_V1_TAG = new CLog.Tag("V1/" + ArcCommonImgEnhanceNode.class.getSimpleName());
    /**
     * Event ids given to the two NativeCallback instances below; they choose which callback
     * handles a post from native.
     */
    private static final int NATIVE_CALLBACK_PROGRESS = 1;
    private static final int NATIVE_CALLBACK_DEBUG_INFO = 2;

    /**
     * Used for both entries of the WDR sensitivity array when a capture result lacks that key.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;

    /**
     * Each command pairs a numeric id with the argument classes it takes, and its type parameter
     * is what nativeCall returns (Void for nothing). Every nativeCall site below passes arguments
     * in the listed order.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
            };

    /**
     * processPicture treats any result above zero as a rejected input.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, DirectBuffer.class, Rect.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, int[].class, Integer.class) {
            };

    /**
     * Takes no arguments; processPicture treats a null result as failure.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_IMG_ENHANCE =
            new NativeNode.Command<DirectBuffer>(105) {
            };

    /**
     * Written by the debug-info callback and read when the final result is built; processPicture
     * never clears it between captures.
     */
    private byte[] mDebugInfo = null;
    private final NodeCallback mNodeCallback;
    /**
     * Forwards native progress with mLastBundle, so each report carries the bundle of the most
     * recently submitted frame.
     */
    private final NativeNode.NativeCallback mArcCommonImgEnhanceProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(NATIVE_CALLBACK_PROGRESS) {
                @Override
                public void onPostEventFromNative(Integer data, Void arg1, Void arg2) {
                    mNodeCallback.onProgress(mLastBundle, data);
                }
            };

    private final NativeNode.NativeCallback mArcCommonImgEnhanceDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(NATIVE_CALLBACK_DEBUG_INFO) {
                @Override
                public void onPostEventFromNative(byte[] data, Void arg1, Void arg2) {
                    if (data != null) {
                        int size = data.length;
                        CLog.i(ARC_IMG_ENHANCE_V1_TAG, "commonImgEnhanceDebugInfoNativeCallback: debugInfo size = " + size);
                        // Copies into a new array, so the stored debug info is not the array
                        // passed in from native.
                        mDebugInfo = new byte[size];
                        System.arraycopy(data, 0, mDebugInfo, 0, size);
                    } else {
                        CLog.i(ARC_IMG_ENHANCE_V1_TAG, "commonImgEnhanceDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    /**
     * Bundle of the latest frame, set just before its pixel data is sent.
     */
    private ExtraBundle mLastBundle;
    /**
     * Output size chosen on the first frame and applied to the final result's ImageInfo.
     */
    private Size mResultSize;
    /**
     * The first frame's capture result; setFaceInfo reads it, and the final result carries it
     * instead of the last frame's own result.
     */
    private TotalCaptureResult mCaptureResult;
    /**
     * True only when more than one scaler flip mode is listed; setFaceInfo checks the flip mode
     * only in that case.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    private int mLensFacing;

    /**
     * The callback is checked for null. A null param or capability throws a NullPointerException
     * at the first field read.
     */
    public ArcCommonImgEnhanceNode(CommonImgEnhanceParam commonImgEnhanceParam, NodeCallback callback) {
        super(3500100, ARC_IMG_ENHANCE_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");

        mAvailableFlipMode = commonImgEnhanceParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = commonImgEnhanceParam.camCapability;
        mLensFacing = commonImgEnhanceParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(CommonImgEnhanceParam commonImgEnhanceInitParam) {
        CLog.i(ARC_IMG_ENHANCE_V1_TAG, "reconfigure - %s", commonImgEnhanceInitParam);
        mAvailableFlipMode = commonImgEnhanceInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = commonImgEnhanceInitParam.camCapability;
        mLensFacing = commonImgEnhanceInitParam.camCapability.getLensFacing();

        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Called only from the first-frame branch of processPicture, with getMaxInputCount() as
     * inputCount.
     */
    private void prepareCapture(int inputCount, Size resultSize, ExtraCaptureInfo extraCaptureInfo) {
        CLog.i(ARC_IMG_ENHANCE_V1_TAG, "prepareCapture");
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, inputCount, resultSize, extraCaptureInfo);
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        try {
            ImageInfo inputImageInfo = picture.getImageInfo();
            TotalCaptureResult result = inputImageInfo.getCaptureResult();

            // When the valid region is missing or invalid, the whole picture is used instead; for
            // example, a 4000x3000 input gives Rect(0, 0, 4000, 3000).
            Rect validImageRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture : Valid Image Region is null or invalid. so it made by input picture size");
                // With no size there is no fallback region, so the frame is dropped without
                // calling onError.
                if (inputImageInfo.getSize() == null) {
                    return null;
                }
                validImageRegion = new Rect(0, 0, inputImageInfo.getSize().getWidth(), inputImageInfo.getSize().getHeight());
            }

            CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture E : Current Count = %d/%d, Picture Size = %s, Valid Image Region = %s",
                    getCurrentCount(), getMaxInputCount(), inputImageInfo.getSize(), validImageRegion);

            // First frame of a capture: all per-capture setup happens here, and later frames rely
            // on the fields it sets.
            if (getCurrentCount() == 1) {
                CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture : 1st capture");
                mCaptureResult = result;
                // The capability from the bundle replaces the one from the constructor or
                // reconfigure for the rest of the capture.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo commonImgEnhanceExtraInfo = new ExtraCaptureInfo();

                String runningPhysicalId = SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture : runningPhysicalId = %s", runningPhysicalId);
                // Prefers the physical camera that actually ran and falls back to the capability's
                // camera id; the sensor name likewise falls back to UNKNOWN.
                commonImgEnhanceExtraInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                commonImgEnhanceExtraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(commonImgEnhanceExtraInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture : cameraId = %s, sensorName = %s",
                        commonImgEnhanceExtraInfo.cameraId, commonImgEnhanceExtraInfo.sensorName);

                // Only element 1 is used, and only when the array has at least two entries.
                Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(b -> b.length > 1)
                        .ifPresent(b -> commonImgEnhanceExtraInfo.sceneDetectionInfo
                                = b[1]);
                // The earlier size check runs only in the fallback branch, so a valid region with
                // a null size stops here.
                if (inputImageInfo.getSize() == null) {
                    return null;
                }
                // 0 when the valid region covers the whole picture, 1 otherwise
                commonImgEnhanceExtraInfo.captureType = (validImageRegion.width() == inputImageInfo.getSize().getWidth() && validImageRegion.height() == inputImageInfo.getSize().getHeight())
                        ? 0
                        : 1;
                // Missing extra info counts as 0. When it asks for single bokeh, captureType
                // becomes 2 and the output takes the valid region's size. For example, a 3000x3000
                // region in a 4000x3000 frame gives a 3000x3000 output; otherwise the output keeps
                // the full picture size.
                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture : dsExtraInfo = 0x%X", dsExtraInfo);
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImageRegion.width(), validImageRegion.height());
                    commonImgEnhanceExtraInfo.captureType = 2;
                } else {
                    mResultSize = picture.getImageInfo().getSize();
                }

                // The stride layout is sent only once, from the first frame, so later frames are
                // expected to share it.
                ImageInfo.StrideInfo inputImageStrideInfo = inputImageInfo.getStrideInfo();
                commonImgEnhanceExtraInfo.rowStride = inputImageStrideInfo.getRowStride();
                commonImgEnhanceExtraInfo.heightSlice = inputImageStrideInfo.getHeightSlice();
                commonImgEnhanceExtraInfo.processType = PublicMetadata.getDsMode(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture : rowStride = %d, heightSlice = %d",
                        commonImgEnhanceExtraInfo.rowStride, commonImgEnhanceExtraInfo.heightSlice);
                CLog.v(ARC_IMG_ENHANCE_V1_TAG, "processPicture : " + commonImgEnhanceExtraInfo);
                // Runs before the face info and before any frame's input data is sent.
                prepareCapture(getMaxInputCount(), mResultSize, commonImgEnhanceExtraInfo);

                // The active array is looked up by stream type only when sensor crop is supported;
                // otherwise streamType stays null.
                Integer streamType = null;
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType = SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                // Faces are mapped into the valid region's size, not the full picture size.
                setFaceInfo(new Size(validImageRegion.width(), validImageRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(streamType));
            }

            // Sent for every frame, so each frame's own sensitivity and orientation precede its
            // pixel data.
            int[] wdrSensitivity = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer jpegOrientation = SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, wdrSensitivity, jpegOrientation);

            // Set before the input call, so progress reported during or after it carries this
            // frame's bundle.
            mLastBundle = bundle;
            // A positive status counts as failure; zero or a negative value continues.
            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validImageRegion) > 0) {
                CLog.e(ARC_IMG_ENHANCE_V1_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);

                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(ARC_IMG_ENHANCE_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(bundle);

            return null;
        }

        // Earlier frames return null here; only the frame that reaches the maximum count asks
        // native for the result.
        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_IMG_ENHANCE);
            if (resultBuffer == null) {
                CLog.e(ARC_IMG_ENHANCE_V1_TAG, "processPicture fail - make commonImgEnhance fail");
                mNodeCallback.onError(bundle);

                return null;
            }

            // Copies the last frame's ImageInfo, then replaces its size with mResultSize and its
            // capture result with the first frame's.
            ImageInfo resultImageInfo = new ImageInfo(picture.getImageInfo());
            resultImageInfo.setSize(mResultSize);
            ImageBuffer resultBufferInfo = ImageBuffer.wrap(resultBuffer, resultImageInfo);
            resultBufferInfo.getImageInfo().setCaptureResult(mCaptureResult);
            // Debug info is attached only when the callback delivered a non-empty array.
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultBufferInfo.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
            CLog.i(ARC_IMG_ENHANCE_V1_TAG, "lastPicture processPicture X");

            return resultBufferInfo;
        } else {
            CLog.i(ARC_IMG_ENHANCE_V1_TAG, "processPicture X");
            return null;
        }
    }

    /**
     * Reads faces from mCaptureResult, so it must run after processPicture has stored the first
     * frame's result. Each face is optionally mirrored and converted from active-array coordinates
     * into pictureSize using the crop region before the rectangles are sent. With no faces in the
     * result, no face command is sent.
     */
    public void setFaceInfo(Size pictureSize, Rect activeArray) {
        CLog.i(ARC_IMG_ENHANCE_V1_TAG, "setFaceInfo");
        boolean needFlip = false;
        if (mAvailableFlipMode) {
            // A flip is applied only when flip modes are available and the result reports mode 1.
            needFlip = Objects.equals(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SCALER_FLIP_MODE), 1);
        }

        Face[] faces = mCaptureResult.get(CaptureResult.STATISTICS_FACES);
        if (faces == null) {
            return;
        }
        Rect[] faceRects = new Rect[faces.length];
        CLog.i(ARC_IMG_ENHANCE_V1_TAG, "setFaceInfo : face num = " + faces.length);

        // The flip uses the active array's size because face bounds are still in active-array
        // coordinates before the conversion below.
        int width = activeArray.width();
        int height = activeArray.height();
        for (int i = 0, length = faceRects.length; i < length; i++) {
            // The conversion helpers' return values are not used; the rect object in the array is
            // what gets sent.
            faceRects[i] = faces[i].getBounds();
            if (needFlip) {
                CalculationUtils.convertRectToHorizontalFlippedRect(faceRects[i], new Size(width, height));
            }
            CalculationUtils.convertRectActiveArrayBaseToImageBase(faceRects[i], pictureSize, activeArray, mCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
        }

        // The cast to Object passes the array as one argument instead of spreading it as varargs.
        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object) faceRects);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcCommonImgEnhanceProgressNativeCallback);
        setNativeCallback(mArcCommonImgEnhanceDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
