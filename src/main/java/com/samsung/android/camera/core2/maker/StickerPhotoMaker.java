/*
 * Runs a camera capture session that applies a beauty filter and several face, hand and body
 * analysis nodes to preview frames, and turns captures into JPEG pictures. initializeMaker builds
 * the nodes under the preview and picture locks and wires them into two foreground preview chains
 * and two background chains; releaseMaker tears them down under the same locks. Each preview frame
 * goes through one foreground and background pair, chosen by the current face retouch level, and
 * analysis results leave through per-node callbacks to the event callbacks. Captured YUV pictures
 * pass through the beauty node into the JPEG node and leave via mEncodeJpeg, while JPEG captures
 * go straight to the picture callback. Private settings are read through a key-to-getter map and
 * written through a switch that also updates repeating-request keys.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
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
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase;
import com.samsung.android.camera.core2.node.gestureAttribute.samsung.v1.GestureAttributeNode;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * The node, chain and executor fields below are null before initializeMaker and after
 * releaseMaker; everything in between reads them through those fields, not through copies.
 */
class StickerPhotoMaker extends ProcessingPhotoMakerBase { // NOSONAR
    private static final CLog.Tag STICKER_PHOTO_TAG = new CLog.Tag(StickerPhotoMaker.class.getSimpleName());
    /**
     * Foreground preview chains. The first holds only the beauty node; the second holds human
     * tracking followed by facial attribute. The preview callback runs exactly one of them per
     * frame.
     */
    private NodeChain<Image, Image> mPreviewNodeChain, mPreviewNodeChain2;
    /**
     * Background executors paired with the chains above. The first runs alignment, landmark,
     * gesture, palm and human tracking; the second runs the same nodes without human tracking.
     * Human tracking therefore runs once per frame in either pairing, in the background with the
     * beauty chain and in the foreground otherwise.
     */
    private BackgroundNodeChainExecutor mStickerBgNodeChainExecutor, mStickerBgNodeChainExecutor2;

    /**
     * Used both in the first preview chain and on the picture path, where its picture output port
     * is connected to the JPEG node's input.
     */
    private BeautyNodeBase mBeautyNode;
    private DmcPalmNode mDmcPalmNode;
    private FaceAlignmentNodeBase mFaceAlignmentNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    private FacialAttributeNodeBase mFacialAttributeNode;
    private GestureAttributeNodeBase mGestureAttributeNode;
    private HumanTrackingNodeBase mHumanTrackingNode;
    private JpegNodeBase mJpegNode;

    /**
     * Getter table for the 29 sticker-specific private keys, consulted by
     * getPrivateSettingInternal only for keys the parent does not list. Each lambda reads its node
     * field when it is called, not when the map is built. A lookup before initializeMaker or after
     * releaseMaker therefore hits a null node, and that surfaces as UnsupportedOperationException.
     */
    private final EnumMap<MakerPrivateKey.ID, Callable<Object>> mStickerPhotoGetPrivateSettingExecutionMap =
            new EnumMap <MakerPrivateKey.ID, Callable<Object>>(MakerPrivateKey.ID.class) {{
                put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
                put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
                put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
                put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
                put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
                put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
                put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
                put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
                put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
                // Enable keys for analysis nodes report the node's isActivated state rather than a
                // separately stored flag.
                put(MakerPrivateKey.ID.ENABLE_FACE_ALIGNMENT, () -> mFaceAlignmentNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, () -> mFaceLandmarkNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_FACIAL_ATTRIBUTE, () -> mFacialAttributeNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_GESTURE_DETECTION, () -> mGestureAttributeNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_HUMAN_TRACKING, () -> mHumanTrackingNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
                put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
                put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
                put(MakerPrivateKey.ID.FACE_ALIGNMENT_TYPE, () -> mFaceAlignmentNode.getFaceAlignmentType());
                put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, () -> mFaceLandmarkNode.getFaceLandmarkMode());
                put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, () -> mFaceLandmarkNode.getFaceLandmarkType());
                put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_EXPRESSION_MODE, () -> mFacialAttributeNode.getFacialExpressionMode());
                put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_INTERVAL, () -> mFacialAttributeNode.getInterval());
                put(MakerPrivateKey.ID.GESTURE_DETECTION_INTERVAL, () -> mGestureAttributeNode.getInterval());
                put(MakerPrivateKey.ID.GESTURE_DETECTION_MODE, () -> mGestureAttributeNode.getGestureAttributeMode());
                put(MakerPrivateKey.ID.HUMAN_TRACKING_MODE, () -> mHumanTrackingNode.getModeConfig());
                put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
                put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
                put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
            }};

    /**
     * Last preview brighten value reported by the beauty node callback under key 1.
     * initializeSequence copies it into each new processing sequence; it stays 0 until the first
     * report arrives.
     */
    private int mBeautyPreviewBrighten = 0;

    /**
     * Sets the formats the base class requests: YUV for preview, thumbnail and each uncompressed
     * picture slot, and JPEG for each compressed slot. It also installs the preview and picture
     * callbacks that route device data into the node chains.
     */
    public StickerPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = false;

        mCamDeviceMainPreviewCallback = (imageBuffer, camCapability) -> {
            // The frame is processed only while the preview lock's flag is enabled. Otherwise it
            // is dropped without reaching any node or mMainPreviewCallback.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    int faceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(STICKER_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - beautyFaceRetouchLevel=%d", faceRetouchLevel);
                    // A positive retouch level selects the beauty chain with the first background
                    // executor; zero or a negative level selects the tracking and attribute chain
                    // with the second. The level is read once into a local, so both calls for one
                    // frame follow the same branch even if the setting changes meanwhile.
                    if (faceRetouchLevel > 0) {
                        // The same buffer goes to the background executor first. The foreground
                        // chain then runs and returns its output, which becomes the produced
                        // preview frame.
                        mStickerBgNodeChainExecutor.execute(imageBuffer, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain.process(imageBuffer));
                    } else {
                        mStickerBgNodeChainExecutor2.execute(imageBuffer, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain2.process(imageBuffer));
                    }
                    // The original input buffer, not the chain output, is passed on to the extra
                    // preview and to the app's preview callback.
                    produceExtraPreviewFrame(imageBuffer);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(STICKER_PHOTO_TAG, mMainPreviewCallback, imageBuffer, mCamDevice);
                } finally {
                    // Unlocking in finally means an exception in any node cannot leave the preview
                    // lock held, which would block initializeMaker and releaseMaker when they call
                    // lock().
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Device picture events: shutter and failure are forwarded unchanged, pictures are routed
        // by format, and sequence completion is only logged.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(STICKER_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(
                        STICKER_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(
                        STICKER_PHOTO_TAG, mPictureCallback, timestamp, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer data, ExtraBundle info,
                                       CamCapability camCapability, boolean existThumbnailImage) {
                CLog.i(STICKER_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b"
                        , data, existThumbnailImage);
                // Pictures are handled only while the picture lock's flag is enabled. If it is
                // disabled, nothing is processed and the picture callback gets an error with
                // reason 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = data.getImageInfo();
                        // The two handled formats match the compressed and uncompressed picture
                        // formats set in the constructor.
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.JPEG:
                                // A thumbnail is extracted from the JPEG only when the device did
                                // not deliver one with it.
                                if (!existThumbnailImage) {
                                    sendJpegThumbnail(data);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(
                                        STICKER_PHOTO_TAG, mPictureCallback, data, info, mCamDevice);
                                break;
                            case ImageFormat.YUV_420_888:
                                // YUV data must still be encoded. The compress configuration is
                                // set on the JPEG node before the buffer enters the beauty node,
                                // because the beauty picture output feeds the JPEG node and the
                                // encoded result leaves through mEncodeJpeg.
                                JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                                compressConfiguration.compressType = 0;
                                compressConfiguration.camCapability = camCapability;
                                compressConfiguration.addThumbnail = true;
                                // Row stride and height slice are copied from the buffer so the
                                // encoder can walk padded rows. For example, a 4000-pixel-wide
                                // luma plane with a row stride of 4032 must be stepped 4032 bytes
                                // per row.
                                ImageInfo.StrideInfo strideInfo = data.getImageInfo().getStrideInfo();
                                compressConfiguration.rowStride = strideInfo.getRowStride();
                                compressConfiguration.heightSlice = strideInfo.getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConfiguration);
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, data);
                                break;

                            default:
                                // Other formats are only logged; neither a picture nor an error
                                // callback is sent for them.
                                CLog.e(STICKER_PHOTO_TAG,
                                        "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(STICKER_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(
                            STICKER_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }

            }

            @Override
            public void onPictureSequenceCompleted(int originalSessionId, long lastFrameNum) {
                CLog.i(STICKER_PHOTO_TAG
                        , "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", originalSessionId, lastFrameNum);
            }
        };
    }

    /**
     * Builds one capture request and submits it. The method is synchronized, so two calls on this
     * maker cannot overlap while mCapturePhysicalId is set and the request is built.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(STICKER_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s"
                , dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // Uses the running physical id when one is set, else the logical camera id. Either string
        // must parse as an integer, or parseInt throws NumberFormatException before the session
        // state is checked.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));
        // Throws if the session is not connected, before any request option is built.
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        CamDeviceRequestOptions.Builder stickerRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic-shot hints are attached only when the capability advertises support, and device
        // info only when that second capability is also present. The extra info also decides
        // whether the main preview target takes part in the capture.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            stickerRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            stickerRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                stickerRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }

            stickerRequestOptionsBuilder.setMainPreview(
                    PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        stickerRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        // Picture beauty needs uncompressed data, so the uncompressed format is requested and
        // encoding happens after beauty in onPictureTaken. Otherwise a compressed picture is
        // requested, with a thumbnail only when a thumbnail size has been configured.
        if (mBeautyNode.needPictureBeauty()) {
            stickerRequestOptionsBuilder.setPictureRequestOption(
                    getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);
        } else {
            stickerRequestOptionsBuilder.setPictureRequestOption(
                    getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
            stickerRequestOptionsBuilder.setThumbnail((mThumbnailCbImageSize != null));
        }
        try {
            mCamDevice.takePicture(stickerRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Feeds per-frame capture metadata to the beauty node and the face landmark node. The beauty
     * field is copied to a local, so the null check and the calls after it use one reference even
     * if releaseMaker clears the field meanwhile.
     */
    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability cameraCharacteristics) {
        BeautyNodeBase beauty = mBeautyNode;
        if (beauty != null) {
            Integer lightCondition = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // A light condition of 16 or more sets the property true; for example, 16 gives
                // true and 15 gives false. A missing value leaves the property unchanged.
                beauty.setLLSProperty(16 <= lightCondition);
            }
            Integer sceneBvIndex = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (sceneBvIndex != null) {
                beauty.setSceneBvProperty(sceneBvIndex);
            }
            int[] wdrSensitivity = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (wdrSensitivity != null) {
                // Only the first element of the sensitivity array is passed on as the ISO
                // property.
                beauty.setIsoProperty(wdrSensitivity[0]);
            }
        }

        // The landmark node receives the whole result only while it is activated; a null node,
        // before init or after release, is skipped.
        Optional.ofNullable(mFaceLandmarkNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(captureResult));
    }

    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);
        // Each new sequence carries the latest brighten value reported by the beauty node, or 0 if
        // none has been reported yet.
        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);
    }

    /**
     * Beauty node events: errors become picture errors with reason 0, software face results go to
     * the face detection event callback, and relight data is ignored.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(
                    STICKER_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onSwFaceDetection(Face[] result) {
            // Face results are dropped when no face detection event callback is registered.
            Optional.ofNullable(mSwFaceDetectionEventCallback)
                    .ifPresent(callback -> callback.onSwFaceDetection(result, mCamDevice));
        }

        @Override
        public void onPreviewProcessResult(int key, Object result) {
            // Only key 1 is handled and all other keys are ignored. The result is cast to Integer,
            // so a value of another type throws ClassCastException in the calling thread.
            switch (key) {
                // preview brighten result
                case 1:
                    mBeautyPreviewBrighten = (Integer) result;
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onRelightData(RelightTransformData[] relightData) {
            // Not to implement.
        }
    };

    /**
     * End of the YUV picture path. It receives each JPEG the JPEG node encodes after beauty
     * processing and passes it, with its bundle, to the picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeJpeg = (data, info) -> {
        CLog.v(STICKER_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        sendPictureData(STICKER_PHOTO_TAG, mPictureCallback, data, info);
    };

    /**
     * JPEG node events: any error becomes a picture error with reason 0, whatever the node's code;
     * progress is rescaled; and thumbnails are wrapped for the thumbnail callback.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(
                    STICKER_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Maps encoder progress into the 90 to 100 range using integer division: 0 gives 90,
            // 55 gives 95 and 100 gives 100.
            CallbackHelper.PictureCallbackHelper.onProgress(
                    STICKER_PHOTO_TAG, mPictureCallback, (progress / 10) + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer directBuffer, int format, Size size) {
            // The raw thumbnail is wrapped with a zero timestamp and a stride info whose row
            // stride equals the width and whose height slice equals the height, so it is treated
            // as unpadded.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    STICKER_PHOTO_TAG, mThumbnailCallback, ImageBuffer.wrap(directBuffer,
                            new ImageInfo(size, format, 0L, null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))), mCamDevice);
        }
    };

    /**
     * The device is read into a local and checked for null, so data arriving after the device is
     * cleared is dropped instead of being delivered.
     */
    private final FaceAlignmentNodeBase.NodeCallback mFaceAlignmentNodeCallback = new FaceAlignmentNodeBase.NodeCallback() {
        @Override
        public void onFaceAlignmentData(byte[] rawByteArray) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceAlignmentEventCallback)
                        .ifPresent(callback -> callback.onFaceAlignmentData(rawByteArray, camDevice));
            }
        }
    };

    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {
        @Override
        public void onFaceLandmarkData(byte[] rawByteArray) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceLandmarkEventCallback)
                        .ifPresent(callback -> callback.onFaceLandmarkData(rawByteArray, camDevice));
            }
        }
    };

    /**
     * Forwards errors and results to the facial attribute event callback when one is set, passing
     * mCamDevice as it stands, without the null check the alignment and landmark callbacks make.
     */
    private final FacialAttributeNodeBase.NodeCallback mFacialAttributeCallback = new FacialAttributeNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            Optional.ofNullable(mFacialAttributeEventCallback)
                    .ifPresent(callback -> callback.onError(error, mCamDevice));
        }

        @Override
        public void onFacialAttributeResult(long timestamp, byte[] rawByteArray) {
            Optional.ofNullable(mFacialAttributeEventCallback)
                    .ifPresent(callback -> callback.onFacialAttributeResult(timestamp, rawByteArray, mCamDevice));
        }
    };

    /**
     * Same forwarding pattern as the facial attribute callback, sent to the gesture event callback
     * when one is registered.
     */
    private final GestureAttributeNode.NodeCallback mGestureAttributeCallback = new GestureAttributeNode.NodeCallback() {
        @Override
        public void onError(int error) {
            Optional.ofNullable(mGestureAttributeEventCallback)
                    .ifPresent(callback -> callback.onError(error, mCamDevice));
        }

        @Override
        public void onGestureDetected(byte[] rawByteArray) {
            Optional.ofNullable(mGestureAttributeEventCallback)
                    .ifPresent(callback -> callback.onGestureDetected(rawByteArray, mCamDevice));
        }
    };

    /**
     * Uses the same device guard as the alignment and landmark callbacks. The log reads
     * faces.length and bodies.length, so both arrays must be non-null.
     */
    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback = new HumanTrackingNodeBase.NodeCallback() {
        @Override
        public void onHumanTrackingData(byte[] buffer, Rect[] faces, Rect[] bodies) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                CLog.i(STICKER_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d", faces.length, bodies.length);
                Optional.ofNullable(mHumanTrackingEventCallback)
                        .ifPresent(callback -> callback.onHumanTrackingData(buffer, faces, bodies, camDevice));
            }
        }
    };

    /**
     * Palm rectangles and their timestamps go to the palm detection event callback when one is
     * registered.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            Optional.ofNullable(mPalmDetectionEventCallback)
                    .ifPresent(callback -> callback.onPalmDetection(timestamp, palmRect, mCamDevice));
        }
    };

    /**
     * Builds the full key list once and caches it: the parent's keys first, then the 29 sticker
     * keys. For example, with 10 parent keys the array holds 39 entries, with the sticker keys at
     * indices 10 to 38.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] makerPrivateKeys = new MakerPrivateKey[]{
                    MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    MakerPrivateKey.ENABLE_BEAUTY_STR,
                    MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                    MakerPrivateKey.ENABLE_GESTURE_DETECTION,
                    MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                    MakerPrivateKey.FACE_LANDMARK_MODE,
                    MakerPrivateKey.FACE_LANDMARK_TYPE,
                    MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE,
                    MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL,
                    MakerPrivateKey.GESTURE_DETECTION_INTERVAL,
                    MakerPrivateKey.GESTURE_DETECTION_MODE,
                    MakerPrivateKey.HUMAN_TRACKING_MODE,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SMART_BEAUTY_LEVEL
            };

            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + makerPrivateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(makerPrivateKeys, 0,
                    mAvailableMakerPrivateKeys, parentsPrivateKeys.length, makerPrivateKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    /**
     * Keys the parent lists are delegated to it; any other key is looked up in the getter map. A
     * key missing from the map makes requireNonNull throw. That, or any exception the getter
     * throws, such as one from a null node, becomes UnsupportedOperationException. The cast to T
     * is unchecked.
     */
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        } else {
            try {
                Callable<Object> execution = mStickerPhotoGetPrivateSettingExecutionMap.get(privateKey.getID());
                return (T) Objects.requireNonNull(execution).call();
            } catch (Exception e) {
                throw new UnsupportedOperationException(
                        String.format(
                                Locale.UK,
                                "privateKey: %s is not supported in %s",
                                privateKey.toString(),
                                this.getClass().getSimpleName()));
            }
        }
    }

    /**
     * The parent handles the key first, and its return value is kept unless a case below replaces
     * it with the result of applyRepeatingKey. Cases that toggle an analysis feature also switch
     * the matching repeating key, so the repeating request follows the node's state.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        int result = super.setPrivateSettingInternal(privateKey, value);
        try {
            switch (privateKey.getID()) {
                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((Boolean) value);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mBeautyNode.setEyeEnlargementLevel((Integer) value);
                    // Changing a beauty level re-evaluates whether preview beauty is needed. That
                    // answer turns preview frame production on or off and is applied to the live
                    // beauty repeating key.
                    super.enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    super.enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point) value);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((Integer) value);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel((Integer) value);
                    super.enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case DEVICE_ORIENTATION:
                    // The orientation goes to the beauty node and to every analysis node except
                    // facial attribute.
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mFaceAlignmentNode.setDeviceOrientation((Integer) value);
                    mFaceLandmarkNode.setDeviceOrientation((Integer) value);
                    mGestureAttributeNode.setDeviceOrientation((Integer) value);
                    mHumanTrackingNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass((Boolean) value);
                    break;
                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable((Boolean) value);
                    break;
                case ENABLE_FACE_ALIGNMENT:
                    // Enabling initializes the node and disabling deinitializes it; only then is
                    // the repeating key switched to the same value.
                    if ((Boolean) value) {
                        mFaceAlignmentNode.initialize(true);
                    } else {
                        mFaceAlignmentNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_FACE_ALIGNMENT, (Boolean) value);
                    break;
                case ENABLE_FACE_LANDMARK:
                    if ((Boolean) value) {
                        mFaceLandmarkNode.initialize(true);
                    } else {
                        mFaceLandmarkNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, (Boolean) value);
                    break;
                case ENABLE_FACIAL_ATTRIBUTE:
                    if ((Boolean) value) {
                        mFacialAttributeNode.initialize(true, true);
                    } else {
                        mFacialAttributeNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_FACIAL_ATTRIBUTE, (Boolean) value);
                    break;
                case ENABLE_GESTURE_DETECTION:
                    if ((Boolean) value) {
                        mGestureAttributeNode.initialize(true, true);
                    } else {
                        mGestureAttributeNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_GESTURE_DETECTION, (Boolean) value);
                    break;
                case ENABLE_HUMAN_TRACKING:
                    if ((Boolean) value) {
                        mHumanTrackingNode.initialize(true, true);
                    } else {
                        mHumanTrackingNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING, (Boolean) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    if ((Boolean) value) {
                        // On and off map to palm node modes 2 and 0. The repeating key follows the
                        // requested boolean, not a reply from the node.
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    mBeautyNode.setRelightEnabled((Boolean) value);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (Boolean) value);
                    break;
                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable((Boolean) value);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable((Boolean) value);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) value);
                    break;
                case FACE_ALIGNMENT_TYPE:
                    mFaceAlignmentNode.setFaceAlignmentType((Integer) value);
                    break;
                case FACE_LANDMARK_MODE:
                    mFaceLandmarkNode.setFaceLandmarkMode((Integer) value);
                    break;
                case FACE_LANDMARK_TYPE:
                    mFaceLandmarkNode.setFaceLandmarkType((Integer) value);
                    break;
                case FACIAL_ATTRIBUTE_EXPRESSION_MODE:
                    mFacialAttributeNode.setFacialExpressionMode((Boolean) value);
                    break;
                case FACIAL_ATTRIBUTE_INTERVAL:
                    mFacialAttributeNode.setInterval((Long) value);
                    break;
                case GESTURE_DETECTION_INTERVAL:
                    mGestureAttributeNode.setInterval((Long) value);
                    break;
                case GESTURE_DETECTION_MODE:
                    mGestureAttributeNode.setGestureAttributeMode((Integer) value);
                    break;
                case HUMAN_TRACKING_MODE:
                    mHumanTrackingNode.setModeConfig((Integer) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // Here the boolean returned by setMode decides the repeating key, so a mode
                    // for which the node reports false turns palm repeating off.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer) value);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel((Integer) value);
                    super.enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                default:
                    // Keys without a case here are accepted only if the parent lists them, since
                    // the parent already handled them above. Any other key throws
                    // UnsupportedOperationException, which the catches below do not intercept.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        throw new UnsupportedOperationException(
                                String.format(
                                        Locale.UK,
                                        "privateKey: %s is not supported in %s",
                                        privateKey.toString(),
                                        this.getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            // A value of the wrong type, or a node in the wrong state, is only logged, and the
            // result so far is returned. For example, a Long for BEAUTY_FACE_RETOUCH_LEVEL fails
            // the cast and leaves the parent's result in place.
            CLog.w(STICKER_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException cae) {
            // A CamAccessException raised inside the switch is rethrown as
            // InvalidOperationException, with the original as cause.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", cae);
        }

        return result;
    }


    /**
     * Takes the preview lock and then the picture lock, the same order releaseMaker uses. Neither
     * callback can work on half-built nodes, and the two methods cannot deadlock each other over
     * these locks.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(STICKER_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {
            // The picture lock covers only the creation and wiring of the beauty and JPEG nodes,
            // which are the nodes onPictureTaken uses.
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {

                mBeautyNode = NodeFactory.create(
                        BeautyNodeBase.class,
                        new BeautyNodeBase.BeautyInitParam(
                                mMainPreviewSurfaceSize,
                                camCapability),
                        mBeautyNodeCallback
                );
                mBeautyNode.initialize(true, true);

                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                // Wires the beauty picture output to the JPEG input and the JPEG output to
                // mEncodeJpeg, forming the YUV picture path that onPictureTaken starts.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeJpeg);

            } finally {
                mPictureProcessLock.unlock();
            }

            mBeautyNode.setPreviewBeautyEnable(true);

            mHumanTrackingNode = NodeFactory.create(
                    HumanTrackingNodeBase.class,
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewSurfaceSize, camCapability),
                    mHumanTrackingNodeCallback);

            mFacialAttributeNode = NodeFactory.create(FacialAttributeNodeBase.class,
                    mMainPreviewSurfaceSize,
                    mFacialAttributeCallback);

            // Chain keys 1 to 4 are distinct, so each chain is identified separately. This first
            // preview chain runs only the beauty node.
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(
                    1,
                    Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            mPreviewNodeChain2 = new NodeChain<>(new NodeChain.Key<Image, Image>(
                    2,
                    Node.PORT_TYPE_PREVIEW) {
            });
            // The second preview chain runs human tracking and then facial attribute. It is used
            // when the retouch level is zero or below.
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain2.addNode(mFacialAttributeNode, FacialAttributeNodeBase.class, Node.PORT_TYPE_PREVIEW);

            mFaceAlignmentNode = NodeFactory.create(
                    FaceAlignmentNodeBase.class,
                    new FaceAlignmentNodeBase.FaceAlignmentInitParam(mMainPreviewSurfaceSize, camCapability),
                    mFaceAlignmentNodeCallback);
            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewSurfaceSize, camCapability),
                    mFaceLandmarkNodeCallback);
            // The palm node is constructed directly rather than through NodeFactory, using the
            // lens facing and sensor orientation from the capability.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(), camCapability.getSensorOrientation(),
                    mPalmNodeCallback);
            mGestureAttributeNode = NodeFactory.create(GestureAttributeNodeBase.class,
                    mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(),
                    mGestureAttributeCallback);

            // This background chain includes human tracking because the beauty preview chain it is
            // paired with does not run it.
            NodeChain<ImageBuffer, Void> faceDetectionNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                    3,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            faceDetectionNodeChain.addNode(mFaceAlignmentNode,
                    FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            faceDetectionNodeChain.addNode(mFaceLandmarkNode,
                    FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            faceDetectionNodeChain.addNode(mGestureAttributeNode,
                    GestureAttributeNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            faceDetectionNodeChain.addNode(mDmcPalmNode,
                    DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            faceDetectionNodeChain.addNode(mHumanTrackingNode,
                    HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mStickerBgNodeChainExecutor = new BackgroundNodeChainExecutor(
                    faceDetectionNodeChain, mMainPreviewSurfaceSize);

            // This background chain leaves out human tracking because its paired foreground chain
            // already runs it on the same frame.
            NodeChain<ImageBuffer, Void> faceDetectionNodeChain2 = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                    4,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            faceDetectionNodeChain2.addNode(mFaceAlignmentNode,
                    FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            faceDetectionNodeChain2.addNode(mFaceLandmarkNode,
                    FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            faceDetectionNodeChain2.addNode(mGestureAttributeNode,
                    GestureAttributeNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            faceDetectionNodeChain2.addNode(mDmcPalmNode,
                    DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mStickerBgNodeChainExecutor2 = new BackgroundNodeChainExecutor(
                    faceDetectionNodeChain2, mMainPreviewSurfaceSize);

            // Alignment, landmark and tracking outputs all feed the same facial attribute input
            // port.
            Node.connectPort(mFaceAlignmentNode.OUTPUTPORT_CUSTOM_FA,
                    mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FA,
                    mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mHumanTrackingNode.OUTPUTPORT_CUSTOM_FA,
                    mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(STICKER_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Runs the base release first. Then, under both locks in initializeMaker's order, it releases
     * the beauty and JPEG nodes and the four chains and executors, and clears the remaining node
     * fields.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        CLog.i(STICKER_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {

            mPictureProcessLock.lock();
            try {
                // Each null check lets this run when initialization never happened or release has
                // already run.
                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mPreviewNodeChain2 != null) {
                mPreviewNodeChain2.release();
                mPreviewNodeChain2 = null;
            }
            if (mStickerBgNodeChainExecutor != null) {
                mStickerBgNodeChainExecutor.release();
                mStickerBgNodeChainExecutor = null;
            }
            if (mStickerBgNodeChainExecutor2 != null) {
                mStickerBgNodeChainExecutor2.release();
                mStickerBgNodeChainExecutor2 = null;
            }

            // These nodes are only dropped here, not released one by one; they were members of the
            // chains and executors released above.
            mDmcPalmNode = null;
            mFaceAlignmentNode = null;
            mFaceLandmarkNode = null;
            mFacialAttributeNode = null;
            mGestureAttributeNode = null;
            mHumanTrackingNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 24;
    }

    /**
     * Returns the same tag used in this maker's log and callback helper calls.
     */
    @Override
    protected CLog.Tag getMakerTag() { return STICKER_PHOTO_TAG; }

}
