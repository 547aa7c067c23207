/*
 * Runs a beauty-mode still camera on top of ProcessingPhotoMakerBase. Each preview buffer first
 * goes through a background chain of detection nodes and then through a beauty node chain whose
 * output becomes the shown frame. A still capture comes back either compressed, and is passed
 * straight to the app's picture callback, or uncompressed, and then flows through the beauty,
 * effect, selfie-correction, watermark, JPEG and HEIF nodes before sendPictureData delivers it.
 * Private setting keys are read through a map of getters and written through a switch that
 * configures the nodes and toggles repeating-request keys. Burst sequence ids are tagged as normal
 * or AGIF so that the shared burst callbacks can route each frame. The nodes exist only between
 * initializeMaker and releaseMaker, and both methods hold the preview and picture locks while they
 * build or drop them.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.AgifNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SecSelfieCorrectionNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every node field below is null until initializeMaker assigns it, and releaseMaker sets it back
 * to null. Code that reaches a node outside that window therefore sees null.
 */
class BeautyPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag BEAUTY_PHOTO_TAG = new CLog.Tag(BeautyPhotoMaker.class.getSimpleName());
    private AgifNode mAgifNode;
    /**
     * Wraps the background preview chain: QR code, face alignment, face landmark, palm,
     * intelligent guide and scene detection nodes. The main preview callback feeds every locked
     * preview buffer into it before the beauty chain runs.
     */
    private MakerBase.BackgroundNodeChainExecutor mBeautyBgNodeChainExecutor;
    private BeautyNodeBase mBeautyNode;
    private DmcPalmNode mDmcPalmNode;
    private SecEffectProcessorNode mEffectProcessorNode;
    private FaceAlignmentNodeBase mFaceAlignmentNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    private SecHeifNode mHeifNode;
    private JpegNodeBase mJpegNode;
    /**
     * Holds only the beauty node on its preview port. Its output is what producePreviewFrame
     * receives, so the displayed preview is the beautified image, not the raw buffer.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    private SaivQRCodeNode mSaivQRCodeNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private SecSelfieCorrectionNode mSelfieCorrectionNode;
    private WaterMarkNode mWaterMarkNode;
    // Getters for the private keys handled by this maker
    private final EnumMap<MakerPrivateKey.ID, Callable<Object>> mBeautyPhotoGetPrivateSettingExecutionMap = new EnumMap<MakerPrivateKey.ID, Callable<Object>>(MakerPrivateKey.ID.class) {
        {
            // Each lambda reads its node field when the getter is called, not when the map is
            // built. A read before initializeMaker or after releaseMaker throws inside call(), and
            // getPrivateSettingInternal reports that as an unsupported key.
            put(MakerPrivateKey.ID.BEAUTY_BRIGHTEN_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getSkinBrightLevel());
            put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> BeautyPhotoMaker.this.mBeautyNode.getBeautyEffectIgnore());
            put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getEyeEnlargementLevel());
            put(MakerPrivateKey.ID.BEAUTY_FACE_COLOR_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getFaceColorLevel());
            put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getBeautyFaceRetouchLevel());
            put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> BeautyPhotoMaker.this.mBeautyNode.getRelightDirection());
            put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getRelightLevel());
            put(MakerPrivateKey.ID.BEAUTY_RESHAPE_AUTO_SUPPORT, () -> BeautyPhotoMaker.this.mBeautyNode.getReshapeAutoSupport());
            put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHEEK_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getReshapeCheekLevel());
            put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHIN_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getReshapeChinLevel());
            put(MakerPrivateKey.ID.BEAUTY_RESHAPE_EYE_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getReshapeEyeLevel());
            put(MakerPrivateKey.ID.BEAUTY_RESHAPE_LIP_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getReshapeLipLevel());
            put(MakerPrivateKey.ID.BEAUTY_RESHAPE_NOSE_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getReshapeNoseLevel());
            put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getSlimFaceLevel());
            put(MakerPrivateKey.ID.BEAUTY_SMOOTHNESS_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getBeautySmoothnessLevel());
            put(MakerPrivateKey.ID.BEAUTY_SELFIE_TONE_MODE, () -> BeautyPhotoMaker.this.mBeautyNode.getSelfieToneMode());
            put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> BeautyPhotoMaker.this.mBeautyNode.getDeviceOrientation());
            put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> BeautyPhotoMaker.this.mBeautyNode.getBeautyBypass());
            put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> BeautyPhotoMaker.this.mBeautyNode.getBeautyStrEnable());
            put(MakerPrivateKey.ID.ENABLE_FACE_ALIGNMENT, () -> BeautyPhotoMaker.this.mFaceAlignmentNode.isActivated());
            put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, () -> BeautyPhotoMaker.this.mFaceLandmarkNode.isActivated());
            // Reports the activation of whichever node the NodeFeature switch selects. This is the
            // same node that setPrivateSettingInternal starts or stops for
            // ENABLE_FACE_SHAPE_CORRECTION, so reads and writes of this key stay consistent.
            put(MakerPrivateKey.ID.ENABLE_FACE_SHAPE_CORRECTION, () -> NodeFeature.ENABLE_SELFIE_CORRECTION ? BeautyPhotoMaker.this.mSelfieCorrectionNode.isActivated() : BeautyPhotoMaker.this.mEffectProcessorNode.isActivated());
            put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> BeautyPhotoMaker.this.mDmcPalmNode.isActivated());
            put(MakerPrivateKey.ID.ENABLE_QR_CODE_DETECTION, () -> BeautyPhotoMaker.this.mSaivQRCodeNode.isActivated());
            put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> BeautyPhotoMaker.this.mBeautyNode.getRelightEnabled());
            put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> BeautyPhotoMaker.this.mBeautyNode.getSmartBeautyEnable());
            put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> BeautyPhotoMaker.this.mBeautyNode.getFaceDetectionEnable());
            put(MakerPrivateKey.ID.ENABLE_WATERMARK, () -> BeautyPhotoMaker.this.mWaterMarkNode.isActivated());
            put(MakerPrivateKey.ID.FACE_ALIGNMENT_TYPE, () -> BeautyPhotoMaker.this.mFaceAlignmentNode.getFaceAlignmentType());
            put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, () -> BeautyPhotoMaker.this.mFaceLandmarkNode.getFaceLandmarkMode());
            put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, () -> BeautyPhotoMaker.this.mFaceLandmarkNode.getFaceLandmarkType());
            put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> BeautyPhotoMaker.this.mDmcPalmNode.getInterval());
            put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> BeautyPhotoMaker.this.mDmcPalmNode.getMode());
            put(MakerPrivateKey.ID.QR_CODE_DETECTION_INTERVAL, () -> BeautyPhotoMaker.this.mSaivQRCodeNode.getInterval());
            put(MakerPrivateKey.ID.QR_CODE_DETECTION_MODE, () -> BeautyPhotoMaker.this.mSaivQRCodeNode.getQRDetectionMode());
            put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> BeautyPhotoMaker.this.mSceneDetectionNode.getSceneDetectMode());
            put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> BeautyPhotoMaker.this.mBeautyNode.getSmartBeautyLevel());
            put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE, () -> BeautyPhotoMaker.this.mSceneDetectionNode.getSupportedSceneMode());
            put(MakerPrivateKey.ID.WATERMARK_IMAGE, () -> BeautyPhotoMaker.this.mWaterMarkNode.getWaterMarkImage());
            put(MakerPrivateKey.ID.WATERMARK_PADDING_POSITION, () -> BeautyPhotoMaker.this.mWaterMarkNode.getPaddingPosition());
        }
    };
    /**
     * Maps a burst sequence id to the kind of burst that started it. The start methods fill it,
     * the burst callbacks read it, and onBurstRequestRemoved deletes the entry. Because both sides
     * touch it, it is a ConcurrentHashMap rather than a plain map.
     */
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();
    /**
     * Holds the last brighten value that the beauty node reported for preview key 1. It stays 0
     * until such a report arrives. initializeSequence stamps it onto every capture request
     * sequence.
     */
    private int mBeautyPreviewBrighten = 0;
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            // Ignores the progress argument and reports the AGIF node's current capture count
            // instead. Nothing is sent when no AGIF event callback is registered.
            Optional.ofNullable(BeautyPhotoMaker.this.mAgifEventCallback).ifPresent(callback -> callback.onProgress(BeautyPhotoMaker.this.mAgifNode.getCurrentCaptureCount(), BeautyPhotoMaker.this.mCamDevice));
        }

        @Override
        public void onComplete(File agifFile, Size agifSize) {
            Optional.ofNullable(BeautyPhotoMaker.this.mAgifEventCallback).ifPresent(callback -> callback.onCaptureResult(agifFile, agifSize, BeautyPhotoMaker.this.mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer thumbnailData, Size thumbnailDataSize) {
            // An AGIF thumbnail arrives as a raw ByteBuffer and is forwarded with the fixed format
            // value 256 and its own size. This goes through a different helper overload from the
            // JPEG and HEIF thumbnails, which wrap a DirectBuffer in an ImageBuffer.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mThumbnailCallback, thumbnailData, 256, thumbnailDataSize, BeautyPhotoMaker.this.mCamDevice);
        }
    };
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            // A beauty processing error reaches the app as a picture error with reason 0. The
            // node's own cause is not carried over.
            CallbackHelper.PictureCallbackHelper.onError(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, 0, BeautyPhotoMaker.this.mCamDevice);
        }

        @Override
        public void onPreviewProcessResult(int key, Object value) {
            // Only key 1 is handled, and it updates mBeautyPreviewBrighten. Any other key is
            // dropped.
            if (key != 1) {
                return;
            }
            // A null value is stored as 0. For example, a report of (1, null) resets the brighten
            // value, and a report of (1, 3) stores 3 for the next capture.
            BeautyPhotoMaker.this.mBeautyPreviewBrighten = Optional.ofNullable((Integer) value).orElse(0).intValue();
        }

        @Override
        public void onSwFaceDetection(final Face[] faces) {
            Optional.ofNullable(BeautyPhotoMaker.this.mSwFaceDetectionEventCallback).ifPresent(callback -> callback.onSwFaceDetection(faces, BeautyPhotoMaker.this.mCamDevice));
        }

        @Override
        public void onRelightData(final RelightTransformData[] relightTransformData) {
            // The device is read once into a local variable, so the null check and the value
            // passed to the callback refer to the same device. If the device is null, the relight
            // data is dropped.
            final CamDevice device = BeautyPhotoMaker.this.mCamDevice;
            if (device != null) {
                Optional.ofNullable(BeautyPhotoMaker.this.mBeautyEventCallback).ifPresent(callback -> callback.onRelightData(relightTransformData, device));
            }
        }
    };
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(final Long timeStamp, final Rect rect) {
            // Palm rectangles are forwarded with their frame timestamp only when a palm detection
            // event callback is set.
            Optional.ofNullable(BeautyPhotoMaker.this.mPalmDetectionEventCallback).ifPresent(callback -> callback.onPalmDetection(timeStamp, rect, BeautyPhotoMaker.this.mCamDevice));
        }
    };
    private final FaceAlignmentNodeBase.NodeCallback mFaceAlignmentNodeCallback = new FaceAlignmentNodeBase.NodeCallback() {
        @Override
        public void onFaceAlignmentData(final byte[] faceAlignmentData) {
            // Reads the device once, for the same reason as the relight callback. Alignment data
            // is dropped while there is no device.
            final CamDevice device = BeautyPhotoMaker.this.mCamDevice;
            if (device != null) {
                Optional.ofNullable(BeautyPhotoMaker.this.mFaceAlignmentEventCallback).ifPresent(callback -> callback.onFaceAlignmentData(faceAlignmentData, device));
            }
        }
    };
    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {
        @Override
        public void onFaceLandmarkData(final byte[] faceLandmarkData) {
            // Landmark data follows the same single-read device check as face alignment.
            final CamDevice device = BeautyPhotoMaker.this.mCamDevice;
            if (device != null) {
                Optional.ofNullable(BeautyPhotoMaker.this.mFaceLandmarkEventCallback).ifPresent(callback -> callback.onFaceLandmarkData(faceLandmarkData, device));
            }
        }
    };
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            // Maps encoder progress into the last tenth of the picture progress range, using
            // integer division. For example, 0 becomes 90, 55 becomes 5 + 90 = 95, and 100 becomes
            // 100.
            CallbackHelper.PictureCallbackHelper.onProgress(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, (progress / 10) + 90, BeautyPhotoMaker.this.mCamDevice);
        }

        @Override
        public void onError(int reason) {
            // A JPEG encode error is reported as a picture error with reason 0, whatever reason
            // the node passed.
            CallbackHelper.PictureCallbackHelper.onError(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, 0, BeautyPhotoMaker.this.mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnailData, int thumbnailDataFormat, Size thumbnailDataSize) {
            // Builds ImageInfo with row stride equal to the width and height slice equal to the
            // height, which describes rows packed without padding. The timestamp is 0 and there is
            // no capture result.
            ImageInfo imageInfo = new ImageInfo(thumbnailDataSize, thumbnailDataFormat, 0L, null, new ImageInfo.StrideInfo(thumbnailDataSize, thumbnailDataSize.getWidth(), thumbnailDataSize.getHeight()));
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mThumbnailCallback, ImageBuffer.wrap(thumbnailData, imageInfo), BeautyPhotoMaker.this.mCamDevice);
        }
    };
    private final SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {
        @Override
        public void onQRCodeDetected(final String qrCodeData, final int[] qrCodeRect) {
            // QR results and QR errors both go to the same event callback, together with the
            // current device. Both are skipped while that callback is null.
            Optional.ofNullable(BeautyPhotoMaker.this.mQRCodeDetectionEventCallback).ifPresent(callback -> callback.onQRCodeDetected(qrCodeData, qrCodeRect, BeautyPhotoMaker.this.mCamDevice));
        }

        @Override
        public void onError(final int error) {
            Optional.ofNullable(BeautyPhotoMaker.this.mQRCodeDetectionEventCallback).ifPresent(callback -> callback.onError(error, BeautyPhotoMaker.this.mCamDevice));
        }
    };
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(final int sceneMode, final long[] sceneAreaInfo) {
            // Scene mode and area info are forwarded unchanged. This only happens while the scene
            // detection node is active, because it is the node that calls this callback.
            Optional.ofNullable(BeautyPhotoMaker.this.mSceneDetectionEventCallback).ifPresent(callback -> callback.onSceneDetectionEvent(sceneMode, sceneAreaInfo, BeautyPhotoMaker.this.mCamDevice));
        }
    };
    private final SecEffectProcessorNode.NodeCallback mEffectProcessorNodeCallback = new SecEffectProcessorNode.NodeCallback() {
        @Override
        public void onError(int reason) {
        }
    };
    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            // Uses the same 90-to-100 progress mapping as the JPEG callback. Whichever encoder is
            // last in the chain drives the final tenth of the progress.
            CallbackHelper.PictureCallbackHelper.onProgress(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, (progress / 10) + 90, BeautyPhotoMaker.this.mCamDevice);
        }

        @Override
        public void onError(int reason) {
            CallbackHelper.PictureCallbackHelper.onError(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, 0, BeautyPhotoMaker.this.mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnailData, int thumbnailDataFormat, Size thumbnailDataSize) {
            // The HEIF thumbnail gets the same packed-stride ImageInfo wrapping as the JPEG
            // thumbnail.
            ImageInfo imageInfo = new ImageInfo(thumbnailDataSize, thumbnailDataFormat, 0L, null, new ImageInfo.StrideInfo(thumbnailDataSize, thumbnailDataSize.getWidth(), thumbnailDataSize.getHeight()));
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mThumbnailCallback, ImageBuffer.wrap(thumbnailData, imageInfo), BeautyPhotoMaker.this.mCamDevice);
        }
    };
    private final SecSelfieCorrectionNode.NodeCallback mSelfieCorrectionNodeCallback = new SecSelfieCorrectionNode.NodeCallback() {
        @Override
        public void onError(int reason) {
        }
    };
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            // A watermark failure surfaces to the app as a picture error with reason 0.
            CallbackHelper.PictureCallbackHelper.onError(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, 0, BeautyPhotoMaker.this.mCamDevice);
        }
    };
    /**
     * Registered on the HEIF node's output port, which is the end of the uncompressed picture
     * chain. Every encoded buffer that leaves the chain goes to sendPictureData with its bundle.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (data, bundle) -> {
        CLog.v(BEAUTY_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        sendPictureData(BEAUTY_PHOTO_TAG, this.mPictureCallback, data, bundle);
    };

    /**
     * Recorded per burst sequence id. NORMAL bursts go to the app's burst picture callbacks, and
     * AGIF bursts go to the AGIF node and the AGIF event callbacks.
     */
    private enum BURST_MODE {
        NORMAL,
        AGIF
    }

    /**
     * Only sets image formats and builds the device callbacks. Nodes are not created here, so each
     * callback relies on its lock check and on initializeMaker having run.
     */
    public BeautyPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        // The compressed picture slots use format value 256, and the uncompressed, preview and
        // thumbnail slots use 35. These are the same two values that onPictureTaken branches on.
        this.mMainPreviewCbImageFormat = 35;
        this.mFirstCompPicCbImageFormat = 256;
        this.mFirstUnCompPicCbImageFormat = 35;
        this.mSecondCompPicCbImageFormat = 256;
        this.mSecondUnCompPicCbImageFormat = 35;
        this.mThirdCompPicCbImageFormat = 256;
        this.mThirdUnCompPicCbImageFormat = 35;
        this.mThumbnailCbImageFormat = 35;
        // Preview frames are pushed by this maker through producePreviewFrame in the callback
        // below, using the beauty chain's output.
        this.mPreviewUpdateByHal = false;
        this.mCamDeviceMainPreviewCallback = (bufMain, camCapability) -> {
            // lockIfFlagEnabled returns false while preview processing is disabled, and then the
            // whole frame is skipped, including the app's preview callback. The finally block
            // unlocks only after a successful lock.
            if (this.mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The background detection chain sees the raw buffer before the beauty chain
                    // processes it. The app's preview callback also receives the raw bufMain, not
                    // the beautified output.
                    this.mBeautyBgNodeChainExecutor.execute(bufMain, new ExtraBundle());
                    producePreviewFrame(this.mPreviewNodeChain.process(bufMain));
                    produceExtraPreviewFrame(bufMain);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(BEAUTY_PHOTO_TAG, this.mMainPreviewCallback, bufMain, this.mCamDevice);
                } finally {
                    this.mPreviewProcessLock.unlock();
                }
            }
        };
        this.mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, timeStamp, BeautyPhotoMaker.this.mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle resultExtra, CamCapability cameraCapability, boolean hasThumbnailImage) {
                CLog.i(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, Boolean.valueOf(hasThumbnailImage));
                // When picture processing is disabled, the frame is not processed and the app
                // receives a picture error with reason 0.
                if (!BeautyPhotoMaker.this.mPictureProcessLock.lockIfFlagEnabled()) {
                    CLog.e(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, 0, BeautyPhotoMaker.this.mCamDevice);
                    return;
                }
                try {
                    ImageInfo imageInfo = pictureData.getImageInfo();
                    int pictureFormat = imageInfo.getFormat();
                    // Format 256 goes straight to the app. Format 35 is pushed into the beauty
                    // chain for processing and encoding. Any other format is only logged.
                    if (pictureFormat != 35) {
                        if (pictureFormat != 256) {
                            CLog.e(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                        } else {
                            // A thumbnail is generated from the picture only when the device did
                            // not already supply one.
                            if (!hasThumbnailImage) {
                                BeautyPhotoMaker.this.sendJpegThumbnail(pictureData);
                            }
                            CallbackHelper.PictureCallbackHelper.onPictureTaken(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, pictureData, resultExtra, BeautyPhotoMaker.this.mCamDevice);
                        }
                    } else {
                        // The JPEG node is configured before the picture enters the chain, because
                        // the beauty node pushes its output downstream toward the JPEG node.
                        JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                        compressConfiguration.compressType = 0;
                        if (BeautyPhotoMaker.this.mEffectProcessorNode != null && BeautyPhotoMaker.this.mEffectProcessorNode.isActivated()) {
                            // Format 42 is requested only while the effect processor node is
                            // active. Otherwise the configuration's default format is kept.
                            compressConfiguration.format = 42;
                        }
                        compressConfiguration.camCapability = cameraCapability;
                        compressConfiguration.addThumbnail = true;
                        // Copies the source row stride and height slice so that the encoder walks
                        // padded rows correctly.
                        compressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                        compressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                        BeautyPhotoMaker.this.mJpegNode.setCompressConfiguration(compressConfiguration);
                        // Setting the beauty node's input starts the chain beauty → effect →
                        // selfie correction → watermark → JPEG → HEIF wired in initializeMaker.
                        Node.set(BeautyPhotoMaker.this.mBeautyNode.INPUTPORT_PICTURE, pictureData);
                    }
                    // Reached for every picture that passed the lock, whatever its format,
                    // including the logged unsupported case. This means the intelligent guide node
                    // sees every capture.
                    Node.set(BeautyPhotoMaker.this.mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData);
                } finally {
                    BeautyPhotoMaker.this.mPictureProcessLock.unlock();
                }
            }

            @Override
            public void onError(CaptureFailure captureFailure) {
                CLog.i(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "PictureCallback onError %d", Integer.valueOf(captureFailure.getReason()));
                // The capture failure's own reason is passed through here, unlike the node errors,
                // which use 0.
                CallbackHelper.PictureCallbackHelper.onError(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mPictureCallback, captureFailure.getReason(), BeautyPhotoMaker.this.mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", Integer.valueOf(sequenceId), Long.valueOf(frameNumber));
            }
        };
        this.mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability cameraCapability, boolean hasThumbnailImage) {
                CLog.i(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, Boolean.valueOf(hasThumbnailImage));
                // Routing needs the sequence id from the capture result. A frame without a capture
                // result is logged and dropped.
                CaptureResult captureResult = pictureData.getImageInfo().getCaptureResult();
                if (captureResult != null) {
                    int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();
                    // AGIF frames are pushed to the AGIF node under the picture lock. The return
                    // inside try still runs the finally block, so the lock is released before
                    // leaving.
                    if (Objects.equals(BeautyPhotoMaker.this.mBurstSequenceIdMap.get(Integer.valueOf(sequenceId)), BURST_MODE.AGIF)) {
                        if (BeautyPhotoMaker.this.mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                Node.set(BeautyPhotoMaker.this.mAgifNode.INPUTPORT_PICTURE, pictureData);
                                return;
                            } finally {
                                BeautyPhotoMaker.this.mPictureProcessLock.unlock();
                            }
                        }
                        // Reached only when the AGIF branch could not take the picture lock. The
                        // frame is then lost and nothing is reported to the app.
                        CLog.e(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                    } else if (Objects.equals(BeautyPhotoMaker.this.mBurstSequenceIdMap.get(Integer.valueOf(sequenceId)), BURST_MODE.NORMAL)) {
                        if (!hasThumbnailImage) {
                            BeautyPhotoMaker.this.sendJpegThumbnail(pictureData);
                        }
                        CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mBurstPictureCallback, pictureData, BeautyPhotoMaker.this.mCamDevice);
                    }
                } else {
                    CLog.e(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                }
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", Integer.valueOf(sequenceId));
                if (Objects.equals(BeautyPhotoMaker.this.mBurstSequenceIdMap.get(Integer.valueOf(sequenceId)), BURST_MODE.AGIF)) {
                    // AGIF bursts report their start to the AGIF event callback, and normal bursts
                    // report it to the burst picture callback.
                    Optional.ofNullable(BeautyPhotoMaker.this.mAgifEventCallback).ifPresent(callback -> callback.onAgifBurstPictureStarted(sequenceId, BeautyPhotoMaker.this.mCamDevice));
                } else if (Objects.equals(BeautyPhotoMaker.this.mBurstSequenceIdMap.get(Integer.valueOf(sequenceId)), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mBurstPictureCallback, sequenceId, BeautyPhotoMaker.this.mCamDevice);
                }
            }

            @Override
            public void onBurstRequestError(CaptureFailure captureFailure) {
                CLog.e(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", Integer.valueOf(captureFailure.getSequenceId()));
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", Integer.valueOf(sequenceId));
                // The mode is looked up before the entry is removed, so the completion event still
                // reaches the right listener.
                if (Objects.equals(BeautyPhotoMaker.this.mBurstSequenceIdMap.get(Integer.valueOf(sequenceId)), BURST_MODE.AGIF)) {
                    Optional.ofNullable(BeautyPhotoMaker.this.mAgifEventCallback).ifPresent(callback -> callback.onAgifBurstPictureCompleted(sequenceId, BeautyPhotoMaker.this.mCamDevice));
                } else if (Objects.equals(BeautyPhotoMaker.this.mBurstSequenceIdMap.get(Integer.valueOf(sequenceId)), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(BeautyPhotoMaker.BEAUTY_PHOTO_TAG, BeautyPhotoMaker.this.mBurstPictureCallback, sequenceId, BeautyPhotoMaker.this.mCamDevice);
                }
                // Each finished sequence is dropped here, which keeps the map from growing across
                // bursts. Later frames with this id are ignored.
                BeautyPhotoMaker.this.mBurstSequenceIdMap.remove(Integer.valueOf(sequenceId));
            }
        };
    }

    @Override
    public synchronized int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, File resultFile, int burstFps) throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, Integer.valueOf(burstFps), this.mRunningPhysicalId, this.mDFovStreamType);
        // The capture camera is the running physical id when one is set, and otherwise the logical
        // camera id. Either way the value is parsed as an int and sent as the capture physical id.
        this.mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(this.mRunningPhysicalId).orElse(this.mCamDevice.getCamCapability().getCameraId()));
        // The positive check runs before the division below, so burstFps 0 fails here instead of
        // dividing by zero.
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(resultFile, "resultFile");
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        // The interval between AGIF frames in milliseconds uses integer division. For example, 15
        // fps gives 1000 / 15 = 66. When prepareTakePicture refuses, the method throws instead of
        // starting a burst.
        if (this.mAgifNode.prepareTakePicture(resultFile, 1000 / burstFps)) {
            CamDeviceRequestOptions.Builder beautyRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
            beautyRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, 1);
            beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, Integer.valueOf(burstFps));
            // The capture hint is 2 for AGIF bursts, while normal bursts use 1.
            beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
            beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, this.mCapturePhysicalId);
            beautyRequestOptionsBuilder.setMainPreview(true);
            beautyRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);
            int sequenceId = super.startBurstPictureRepeatingInternal(beautyRequestOptionsBuilder.build());
            // The sequence id is registered only after the device accepted the burst. If
            // startBurstPictureRepeatingInternal throws, no map entry is left behind.
            this.mBurstSequenceIdMap.put(Integer.valueOf(sequenceId), BURST_MODE.AGIF);
            return sequenceId;
        }
        throw new InvalidOperationException("Agif is capturing");
    }

    @Override
    public synchronized int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps) throws CamAccessException {
        CLog.Tag tag = BEAUTY_PHOTO_TAG;
        Object[] objArr = new Object[4];
        objArr[0] = dynamicShotInfo;
        objArr[1] = Integer.valueOf(burstFps);
        objArr[2] = this.mRunningPhysicalId;
        objArr[3] = this.mDFovStreamType;
        CLog.i(tag, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s", objArr);
        this.mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(this.mRunningPhysicalId).orElse(this.mCamDevice.getCamCapability().getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        CamDeviceRequestOptions.Builder beautyRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        beautyRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, 1);
        beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, Integer.valueOf(burstFps));
        beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, this.mCapturePhysicalId);
        beautyRequestOptionsBuilder.setMainPreview(true);
        beautyRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
        // A device thumbnail is requested only when a thumbnail callback size has been configured.
        // Otherwise onBurstPictureTaken makes one from the picture.
        beautyRequestOptionsBuilder.setThumbnail(this.mThumbnailCbImageSize != null);
        int sequenceId = super.startBurstPictureRepeatingInternal(beautyRequestOptionsBuilder.build());
        this.mBurstSequenceIdMap.put(Integer.valueOf(sequenceId), BURST_MODE.NORMAL);
        return sequenceId;
    }

    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.v(BEAUTY_PHOTO_TAG, "stopAgifBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        this.mAgifNode.stopPicture();
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(BEAUTY_PHOTO_TAG, "stopBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, this.mRunningPhysicalId, this.mDFovStreamType);
        this.mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(this.mRunningPhysicalId).orElse(this.mCamDevice.getCamCapability().getCameraId()));
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        CamDeviceRequestOptions.Builder beautyRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = this.mCamDevice.getCamCapability();
        // Dynamic shot hints are added only when the capability reports support. The device info
        // hint also needs its own capability flag, and main preview inclusion follows the extra
        // info value.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, Integer.valueOf(dynamicShotInfo.getDsCondition()));
            beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, Integer.valueOf(dynamicShotInfo.getDsExtraInfo()));
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, Long.valueOf(dynamicShotInfo.getDsDeviceInfo()));
            }
            beautyRequestOptionsBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        beautyRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, this.mCapturePhysicalId);
        // Compressed output only when no picture post-processing node has work to do
        if (!this.mBeautyNode.needPictureBeauty() && this.mPictureEncodeFormat != -1 && !this.mEffectProcessorNode.isActivated() && !this.mSelfieCorrectionNode.isActivated() && !this.mWaterMarkNode.isActivated()) {
            beautyRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
            beautyRequestOptionsBuilder.setThumbnail(this.mThumbnailCbImageSize != null);
        } else {
            // For example, turning on ENABLE_WATERMARK alone, or having mPictureEncodeFormat equal
            // to -1, is enough to select this branch. The resulting frame then enters the beauty
            // chain in onPictureTaken.
            beautyRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);
        }
        try {
            this.mCamDevice.takePicture(beautyRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException with the original
            // exception as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        BeautyNodeBase beautyNodeBase = this.mBeautyNode;
        if (beautyNodeBase != null) {
            Integer beautyLightCondition = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (beautyLightCondition != null) {
                // The low-light flag is true at a light condition of 16 or more. For example, 20
                // sets it true and 10 sets it false.
                beautyNodeBase.setLLSProperty(16 <= beautyLightCondition.intValue());
            }
            Integer beautySceneIndex = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (beautySceneIndex != null) {
                beautyNodeBase.setSceneBvProperty(beautySceneIndex);
            }
            int[] beautyIso = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (beautyIso != null) {
                // Only the first element of the sensitivity array is used as the ISO property.
                beautyNodeBase.setIsoProperty(beautyIso[0]);
            }
        }
        // Each node receives the result only if it exists and is activated. While mIsIPPCapturing
        // is true, scene detection gets false as its second argument and QR preview detection is
        // turned off.
        Optional.ofNullable(this.mIntelligentGuideNode).filter(Node::isActivated).ifPresent(node -> node.setLatestRepeatingCaptureResult(captureResult));
        Optional.ofNullable(this.mSceneDetectionNode).filter(Node::isActivated).ifPresent(node -> node.onRepeatingCaptureResult(captureResult, !this.mIsIPPCapturing));
        Optional.ofNullable(this.mSaivQRCodeNode).filter(Node::isActivated).ifPresent(node -> node.enablePreviewDetection(!this.mIsIPPCapturing));
        Optional.ofNullable(this.mFaceLandmarkNode).filter(Node::isActivated).ifPresent(node -> node.setLatestRepeatingCaptureResult(captureResult));
    }

    @Override
    protected void initializeSequence(ProcessRequest.Sequence requestSequence) {
        super.initializeSequence(requestSequence);
        requestSequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, this.mBeautyPreviewBrighten);
        // The watermark bitmap is attached only when the node is activated and has an image. The
        // sequence receives the result of Bitmap.createBitmap rather than the node's field.
        if (this.mWaterMarkNode.isActivated() && this.mWaterMarkNode.getWaterMarkImage() != null) {
            Bitmap bitmap = this.mWaterMarkNode.getWaterMarkImage();
            requestSequence.set(ExtraBundle.WATERMARK_DATA_BITMAP, Bitmap.createBitmap(bitmap));
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (this.mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] privateKeys = {MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL, MakerPrivateKey.BEAUTY_EFFECT_IGNORE, MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL, MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION, MakerPrivateKey.BEAUTY_RELIGHT_LEVEL, MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT, MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL, MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL, MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL, MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL, MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL, MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL, MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE, MakerPrivateKey.DEVICE_ORIENTATION, MakerPrivateKey.DISABLE_SURFACE_UPDATING, MakerPrivateKey.ENABLE_BEAUTY_BYPASS, MakerPrivateKey.ENABLE_BEAUTY_STR, MakerPrivateKey.ENABLE_FACE_ALIGNMENT, MakerPrivateKey.ENABLE_FACE_LANDMARK, MakerPrivateKey.ENABLE_FACE_SHAPE_CORRECTION, MakerPrivateKey.ENABLE_PALM_DETECTION, MakerPrivateKey.ENABLE_QR_CODE_DETECTION, MakerPrivateKey.ENABLE_RELIGHT_BEAUTY, MakerPrivateKey.ENABLE_SMART_BEAUTY, MakerPrivateKey.ENABLE_SW_FACE_DETECTION, MakerPrivateKey.ENABLE_WATERMARK, MakerPrivateKey.FACE_ALIGNMENT_TYPE, MakerPrivateKey.FACE_LANDMARK_MODE, MakerPrivateKey.FACE_LANDMARK_TYPE, MakerPrivateKey.PALM_DETECTION_INTERVAL, MakerPrivateKey.PALM_DETECTION_MODE, MakerPrivateKey.QR_CODE_DETECTION_INTERVAL, MakerPrivateKey.QR_CODE_DETECTION_MODE, MakerPrivateKey.SCENE_DETECTION_MODE, MakerPrivateKey.SMART_BEAUTY_LEVEL, MakerPrivateKey.SUPPORTED_SCENE_MODE, MakerPrivateKey.WATERMARK_IMAGE, MakerPrivateKey.WATERMARK_PADDING_POSITION};
            this.mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + privateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, this.mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(privateKeys, 0, this.mAvailableMakerPrivateKeys, parentsPrivateKeys.length, privateKeys.length);
        }
        return this.mAvailableMakerPrivateKeys;
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }
        try {
            Callable<Object> getter = this.mBeautyPhotoGetPrivateSettingExecutionMap.get(privateKey.getID());
            // A key with no getter makes requireNonNull throw. That exception, and any exception
            // from the getter itself, becomes UnsupportedOperationException naming the key and
            // this class.
            Objects.requireNonNull(getter);
            return (T) getter.call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> beautyPrivateKey, T value) {
        int beautyResult = super.setPrivateSettingInternal(beautyPrivateKey, value);
        try {
            switch (beautyPrivateKey.getID()) {
                case BEAUTY_BRIGHTEN_LEVEL:
                    this.mBeautyNode.setSkinBrightLevel((Integer) value);
                    break;
                case BEAUTY_EFFECT_IGNORE:
                    this.mBeautyNode.setBeautyEffectIgnore((Boolean) value);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    this.mBeautyNode.setEyeEnlargementLevel((Integer) value);
                    break;
                case BEAUTY_FACE_COLOR_LEVEL:
                    this.mBeautyNode.setFaceColorLevel((Integer) value);
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    this.mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    this.mBeautyNode.setRelightDirection((Point) value);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    this.mBeautyNode.setRelightLevel((Integer) value);
                    break;
                case BEAUTY_RESHAPE_AUTO_SUPPORT:
                    this.mBeautyNode.setReshapeAutoSupport((Integer) value);
                    break;
                case BEAUTY_RESHAPE_CHEEK_LEVEL:
                    this.mBeautyNode.setReshapeCheekLevel((Integer) value);
                    break;
                case BEAUTY_RESHAPE_CHIN_LEVEL:
                    this.mBeautyNode.setReshapeChinLevel((Integer) value);
                    break;
                case BEAUTY_RESHAPE_EYE_LEVEL:
                    this.mBeautyNode.setReshapeEyeLevel((Integer) value);
                    break;
                case BEAUTY_RESHAPE_LIP_LEVEL:
                    this.mBeautyNode.setReshapeLipLevel((Integer) value);
                    break;
                case BEAUTY_RESHAPE_NOSE_LEVEL:
                    this.mBeautyNode.setReshapeNoseLevel((Integer) value);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    this.mBeautyNode.setSlimFaceLevel((Integer) value);
                    break;
                case BEAUTY_SMOOTHNESS_LEVEL:
                    this.mBeautyNode.setBeautySmoothnessLevel((Integer) value);
                    break;
                case BEAUTY_SELFIE_TONE_MODE:
                    this.mBeautyNode.setSelfieToneMode((Integer) value);
                    break;
                case DEVICE_ORIENTATION:
                    // One orientation value fans out to all six nodes that track rotation,
                    // including the intelligent guide node from the parent.
                    this.mBeautyNode.setDeviceOrientation((Integer) value);
                    this.mDmcPalmNode.setDeviceOrientation((Integer) value);
                    this.mFaceAlignmentNode.setDeviceOrientation((Integer) value);
                    this.mFaceLandmarkNode.setDeviceOrientation((Integer) value);
                    this.mIntelligentGuideNode.setDeviceOrientation((Integer) value);
                    this.mSceneDetectionNode.setDeviceOrientation((Integer) value);
                    break;
                case DISABLE_SURFACE_UPDATING:
                    // The key disables updating, so the value is inverted before calling
                    // enableProducePreviewFrame. For example, true stops producing preview frames.
                    enableProducePreviewFrame(!(Boolean) value);
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    this.mBeautyNode.setBeautyBypass((Boolean) value);
                    break;
                case ENABLE_BEAUTY_STR:
                    this.mBeautyNode.setBeautyStrEnable((Boolean) value);
                    break;
                case ENABLE_FACE_ALIGNMENT:
                    // The node is started or stopped first, and then the matching repeating key is
                    // switched to the same value. This is the same pattern used for landmark and
                    // QR detection.
                    if ((Boolean) value) {
                        this.mFaceAlignmentNode.initialize(true);
                    } else {
                        this.mFaceAlignmentNode.deinitialize();
                    }
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_FACE_ALIGNMENT, (Boolean) value);
                    break;
                case ENABLE_FACE_LANDMARK:
                    if ((Boolean) value) {
                        this.mFaceLandmarkNode.initialize(true);
                    } else {
                        this.mFaceLandmarkNode.deinitialize();
                    }
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, (Boolean) value);
                    break;
                case ENABLE_FACE_SHAPE_CORRECTION:
                    // NodeFeature.ENABLE_SELFIE_CORRECTION picks which node this key controls. No
                    // repeating key is changed for face shape correction.
                    if (NodeFeature.ENABLE_SELFIE_CORRECTION) {
                        if ((Boolean) value) {
                            this.mSelfieCorrectionNode.initialize(true);
                            break;
                        } else {
                            this.mSelfieCorrectionNode.deinitialize();
                            break;
                        }
                    } else if ((Boolean) value) {
                        this.mEffectProcessorNode.initialize(true);
                        // The effect mode 447 is set each time correction is turned on through the
                        // effect processor.
                        this.mEffectProcessorNode.setEffectMode(447);
                        break;
                    } else {
                        this.mEffectProcessorNode.deinitialize();
                        break;
                    }
                case ENABLE_PALM_DETECTION:
                    if ((Boolean) value) {
                        // Enabling palm detection sets mode 2 and disabling sets mode 0. The
                        // repeating key then follows the boolean value directly.
                        this.mDmcPalmNode.setMode(2);
                    } else {
                        this.mDmcPalmNode.setMode(0);
                    }
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case ENABLE_QR_CODE_DETECTION:
                    if ((Boolean) value) {
                        this.mSaivQRCodeNode.initialize(true);
                    } else {
                        this.mSaivQRCodeNode.deinitialize();
                    }
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (Boolean) value);
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    this.mBeautyNode.setRelightEnabled((Boolean) value);
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (Boolean) value);
                    break;
                case ENABLE_SMART_BEAUTY:
                    this.mBeautyNode.setSmartBeautyEnable((Boolean) value);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    this.mBeautyNode.setFaceDetectionEnable((Boolean) value);
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) value);
                    break;
                case ENABLE_WATERMARK:
                    if ((Boolean) value) {
                        this.mWaterMarkNode.initialize(true);
                        break;
                    } else {
                        this.mWaterMarkNode.deinitialize();
                        break;
                    }
                case FACE_ALIGNMENT_TYPE:
                    this.mFaceAlignmentNode.setFaceAlignmentType((Integer) value);
                    break;
                case FACE_LANDMARK_MODE:
                    this.mFaceLandmarkNode.setFaceLandmarkMode((Integer) value);
                    break;
                case FACE_LANDMARK_TYPE:
                    this.mFaceLandmarkNode.setFaceLandmarkType((Integer) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    this.mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    Integer mode = (Integer) value;
                    // With an explicit mode, the repeating key follows the boolean that setMode
                    // returns, not the requested mode.
                    boolean repeatingEnable = this.mDmcPalmNode.setMode(mode.intValue());
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                case QR_CODE_DETECTION_INTERVAL:
                    this.mSaivQRCodeNode.setInterval((Long) value);
                    break;
                case QR_CODE_DETECTION_MODE:
                    this.mSaivQRCodeNode.setQRDetectionMode((Integer) value);
                    break;
                case SMART_BEAUTY_LEVEL:
                    this.mBeautyNode.setSmartBeautyLevel((Integer) value);
                    break;
                case SCENE_DETECTION_MODE:
                    // Any value above 0 enables detection. For example, if the node runs mode 1
                    // and 3 arrives, it is stopped, set to 3 and started again. A value of 0
                    // stores 0, stops the node and turns the repeating key off.
                    boolean enable = (Integer) value > 0;
                    // A running node with a different mode is restarted
                    if (enable && this.mSceneDetectionNode.isActivated() && !Objects.equals(value, Integer.valueOf(this.mSceneDetectionNode.getSceneDetectMode()))) {
                        this.mSceneDetectionNode.deinitialize();
                    }
                    this.mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (enable) {
                        this.mSceneDetectionNode.initialize(true, true);
                    } else {
                        this.mSceneDetectionNode.deinitialize();
                    }
                    beautyResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, enable);
                    break;
                case SUPPORTED_SCENE_MODE:
                // SUPPORTED_SCENE_MODE shares this branch, so setting it is rejected unless the
                // parent lists the key. The UnsupportedOperationException thrown here is not
                // caught below.
                default:
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), beautyPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", beautyPrivateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
                case WATERMARK_IMAGE:
                    this.mWaterMarkNode.setWaterMarkImage((Bitmap) value);
                    break;
                case WATERMARK_PADDING_POSITION:
                    this.mWaterMarkNode.setPaddingPosition((Point) value);
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(BEAUTY_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return beautyResult;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(BEAUTY_PHOTO_TAG, "initializeMaker E");
        this.mPreviewProcessLock.lock();
        try {
            this.mPictureProcessLock.lock();
            CamCapability camCapability = this.mCamDevice.getCamCapability();
            try {
                BeautyNodeBase.BeautyInitParam beautyInitParam = new BeautyNodeBase.BeautyInitParam(this.mMainPreviewSurfaceSize, camCapability);
                this.mBeautyNode = NodeFactory.create(BeautyNodeBase.class, beautyInitParam, this.mBeautyNodeCallback);
                this.mBeautyNode.initialize(true, true);
                this.mEffectProcessorNode = new SecEffectProcessorNode(camCapability, this.mEffectProcessorNodeCallback, this.mContext);
                this.mSelfieCorrectionNode = new SecSelfieCorrectionNode(camCapability, this.mSelfieCorrectionNodeCallback, this.mContext);
                FaceAlignmentNodeBase.FaceAlignmentInitParam faceAlignmentParam = new FaceAlignmentNodeBase.FaceAlignmentInitParam(this.mMainPreviewSurfaceSize, camCapability);
                this.mFaceAlignmentNode = NodeFactory.create(FaceAlignmentNodeBase.class, faceAlignmentParam, this.mFaceAlignmentNodeCallback);
                FaceLandmarkNodeBase.FaceLandmarkInitParam faceLandmarkInitParam = new FaceLandmarkNodeBase.FaceLandmarkInitParam(this.mMainPreviewSurfaceSize, camCapability);
                this.mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class, faceLandmarkInitParam, this.mFaceLandmarkNodeCallback);
                this.mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability), this.mWaterMarkCallback);
                this.mJpegNode = NodeFactory.create(JpegNodeBase.class, this.mJpegNodeCallback);
                this.mHeifNode = new SecHeifNode(camCapability, this.mHeifNodeCallback);
                // The encode format decides which encoder gets true as its first initialize flag.
                // With -1 the HEIF node gets true and the JPEG node false, and otherwise the
                // reverse.
                if (this.mPictureEncodeFormat == -1) {
                    this.mJpegNode.initialize(false, true);
                    this.mHeifNode.initialize(true, true);
                } else {
                    this.mJpegNode.initialize(true, true);
                    this.mHeifNode.initialize(false, true);
                }
                // The AGIF frame size is the capture size nearest to width 640, taken from the
                // first compressed picture size config. The value 30 is passed unchanged.
                this.mAgifNode = new AgifNode(ImageUtils.getNearestSizeWithFixedWidth(this.mFirstCompPicCbImgSizeConfig.getSize(), 640), 30, this.mAgifNodeCallback, this.mContext);
                this.mAgifNode.initialize(true);
                // These links fix the order beauty → effect → selfie correction → watermark → JPEG
                // → HEIF. Setting the beauty node's input in onPictureTaken runs the whole
                // sequence.
                Node.connectPort(this.mBeautyNode.OUTPUTPORT_PICTURE, this.mEffectProcessorNode.INPUTPORT_PICTURE);
                Node.connectPort(this.mEffectProcessorNode.OUTPUTPORT_PICTURE, this.mSelfieCorrectionNode.INPUTPORT_PICTURE);
                Node.connectPort(this.mSelfieCorrectionNode.OUTPUTPORT_PICTURE, this.mWaterMarkNode.INPUTPORT_PICTURE);
                Node.connectPort(this.mWaterMarkNode.OUTPUTPORT_PICTURE, this.mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(this.mJpegNode.OUTPUTPORT_PICTURE, this.mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(this.mHeifNode.OUTPUTPORT_PICTURE, this.mEncodeResultCallback);
            } finally {
                this.mPictureProcessLock.unlock();
            }
            // Preview beautification and the LIVE_BEAUTY repeating key are enabled at start, and
            // preview frame production is switched on.
            this.mBeautyNode.setPreviewBeautyEnable(true);
            this.mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);
            NodeChain.Key<Image, Image> nodeKey = new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            };
            this.mPreviewNodeChain = new NodeChain<>(nodeKey);
            this.mPreviewNodeChain.addNode(this.mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);
            this.mSaivQRCodeNode = new SaivQRCodeNode(this.mMainPreviewSurfaceSize, this.mQRCodeCallback);
            this.mDmcPalmNode = new DmcPalmNode(this.mMainPreviewSurfaceSize, camCapability.getLensFacing().intValue(), camCapability.getSensorOrientation().intValue(), this.mPalmNodeCallback);
            Integer streamType = null;
            // The sensor stream type is read from the picture request builders only when sensor
            // crop is available. Otherwise null is passed when asking for the active array size.
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureRequest.get(this.mPictureRequestBuilderMap, this.mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }
            Rect sensorInfoActiveArraySize = camCapability.getSensorInfoActiveArraySize(streamType);
            SceneDetectionNodeBase.SceneDetectionInitParam sceneDetectionInitParam = new SceneDetectionNodeBase.SceneDetectionInitParam(this.mMainPreviewSurfaceSize, sensorInfoActiveArraySize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), this.mContext);
            this.mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class, sceneDetectionInitParam, this.mSceneDetectionCallback);
            NodeChain.Key<ImageBuffer, Void> key = new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            };
            NodeChain<ImageBuffer, Void> beautyBgPrevNodeChain = new NodeChain<>(key);
            // The background chain receives its nodes in this order: QR, face alignment, face
            // landmark, palm, intelligent guide, scene detection.
            beautyBgPrevNodeChain.addNode(this.mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(this.mFaceAlignmentNode, FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(this.mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(this.mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(this.mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(this.mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor is assigned last. The preview callback cannot run before this point
            // because the preview lock is held throughout.
            this.mBeautyBgNodeChainExecutor = new MakerBase.BackgroundNodeChainExecutor(beautyBgPrevNodeChain, this.mMainPreviewSurfaceSize);
        } finally {
            this.mPreviewProcessLock.unlock();
        }
        CLog.i(BEAUTY_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(BEAUTY_PHOTO_TAG, "releaseMaker");
        this.mPreviewProcessLock.lock();
        try {
            this.mPictureProcessLock.lock();
            try {
                // Each picture-chain node is released and cleared while the picture lock is held,
                // so onPictureTaken and onBurstPictureTaken cannot push into a node that is being
                // released.
                if (this.mAgifNode != null) {
                    this.mAgifNode.release();
                    this.mAgifNode = null;
                }
                if (this.mBeautyNode != null) {
                    this.mBeautyNode.release();
                    this.mBeautyNode = null;
                }
                if (this.mEffectProcessorNode != null) {
                    this.mEffectProcessorNode.release();
                    this.mEffectProcessorNode = null;
                }
                if (this.mHeifNode != null) {
                    this.mHeifNode.release();
                    this.mHeifNode = null;
                }
                if (this.mJpegNode != null) {
                    this.mJpegNode.release();
                    this.mJpegNode = null;
                }
                if (this.mSelfieCorrectionNode != null) {
                    this.mSelfieCorrectionNode.release();
                    this.mSelfieCorrectionNode = null;
                }
                if (this.mWaterMarkNode != null) {
                    this.mWaterMarkNode.release();
                    this.mWaterMarkNode = null;
                }
            } finally {
                this.mPictureProcessLock.unlock();
            }
            // The preview chain and the background executor are released while the preview lock is
            // held, so no preview callback is running through them.
            if (this.mPreviewNodeChain != null) {
                this.mPreviewNodeChain.release();
                this.mPreviewNodeChain = null;
            }
            if (this.mBeautyBgNodeChainExecutor != null) {
                this.mBeautyBgNodeChainExecutor.release();
                this.mBeautyBgNodeChainExecutor = null;
            }
            // These detection nodes are only dereferenced here, after the background chain
            // executor that held them has been released.
            this.mDmcPalmNode = null;
            this.mSaivQRCodeNode = null;
            this.mFaceAlignmentNode = null;
            this.mFaceLandmarkNode = null;
            this.mSceneDetectionNode = null;
        } finally {
            this.mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 2;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BEAUTY_PHOTO_TAG;
    }
}
