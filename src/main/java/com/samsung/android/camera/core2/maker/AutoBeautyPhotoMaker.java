/*
 * Builds the auto beauty photo mode on top of ProcessingPhotoMakerBase: it configures a capture
 * session with YUV preview callbacks, JPEG and YUV picture streams, and optional RAW picture
 * streams. Each preview frame first goes to a background chain of detection nodes, then through a
 * beauty and star-effect preview chain before it is shown. A YUV picture enters the beauty node
 * and flows through star effect, smart scan, watermark, JPEG and HEIF nodes to the encode
 * callback, while a JPEG picture is handed straight to the app. Private settings are read through
 * a lambda table and written through a switch. The preview and picture process locks keep
 * callbacks from touching nodes while initializeMaker or releaseMaker is replacing them.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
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
import com.samsung.android.camera.core2.PrivateMetadata;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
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
import com.samsung.android.camera.core2.node.PolarrCompositionGuideNode;
import com.samsung.android.camera.core2.node.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SrcbDistanceMeasureNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maker for the auto beauty photo mode. The constructor fixes the stream formats and builds the
 * device callbacks, and connectCamDevice sets up the session. The nodes those callbacks use are
 * created later in initializeMaker, after connectCamDevice calls startInitializeMakerThread, so
 * every callback must tolerate being called before the nodes exist.
 */
class AutoBeautyPhotoMaker extends ProcessingPhotoMakerBase {
    /**
     * Used for every log line and every CallbackHelper call made by this maker, so the app-facing
     * callbacks and the logs carry the same tag.
     */
    private static final CLog.Tag AUTO_BEAUTY_PHOTO_TAG = new CLog.Tag(AutoBeautyPhotoMaker.class.getSimpleName());
    /**
     * Tags each burst sequence id in mBurstSequenceIdMap. The burst callbacks use the tag to route
     * frames: AGIF frames go into the AGIF node, and NORMAL frames go straight to the app's burst
     * callback. A sequence id with no tag is ignored by every routing branch.
     */
    private enum BURST_MODE {
        NORMAL, AGIF
    }

    /**
     * The constructor sets up formats and callbacks only; nodes are built in initializeMaker.
     * Because mPreviewUpdateByHal is false, connectCamDevice later takes the private-surface
     * branch and enables the main preview callback repeating key rather than the extra-surface
     * key.
     */
    public AutoBeautyPhotoMaker(Handler eventHandler, Context applicationContext) {
        super(eventHandler, applicationContext);
        // AutoBeauty Preview
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mSubPreviewCbImageFormat = ImageFormat.YUV_420_888;
        // Picture
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        // Each of the three picture slots configures both a compressed JPEG stream and an
        // uncompressed YUV stream of the same size. takePicture and the burst methods decide per
        // request which one to use.
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        // Thumbnail
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        // Extra
        mPreviewUpdateByHal = false;
        // Handles each main preview frame only when the preview lock flag is enabled; otherwise
        // the frame is dropped and the app's preview callback does not see it. The order matters:
        // the background detection chain gets the frame first, the preview chain then produces the
        // displayed frame, and the app callback comes last. Holding the lock for the whole block
        // stops releaseMaker from releasing the chains mid-frame.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // A new empty ExtraBundle is passed for every frame, so no per-frame metadata
                    // carries over between frames in the background chain.
                    mAutoBeautyBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    // The preview node chain (beauty, then star effect) returns the processed
                    // Image, and that result is what producePreviewFrame receives.
                    producePreviewFrame(mPreviewNodeChain.process(previewData));
                    produceExtraPreviewFrame(previewData);
                    // The app's main preview callback receives previewData, the same object given
                    // to both chains above.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(AUTO_BEAUTY_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Receives single pictures from the device and dispatches on their format. A JPEG is
        // forwarded to the app as it is. A YUV image is pushed into the beauty node, which starts
        // the encode chain. Any other format is only logged.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onPictureTaken(
                    ImageBuffer pictureData,
                    ExtraBundle extraBundle,
                    CamCapability camCapability,
                    boolean hasThumbnailImage) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // When picture processing is disabled, for example while nodes are being rebuilt,
                // the picture is discarded and the app gets an error with code 0 instead of a
                // picture.
                if (!mPictureProcessLock.lockIfFlagEnabled()) {
                    CLog.e(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(
                            AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }
                try {
                    ImageInfo autoBeautyImageInfo = pictureData.getImageInfo();
                    switch (autoBeautyImageInfo.getFormat()) {
                        case ImageFormat.JPEG:
                            // A HAL-compressed JPEG may arrive without its own thumbnail stream.
                            // In that case sendJpegThumbnail produces one, so the app always gets
                            // a thumbnail callback on this path.
                            if (!hasThumbnailImage) {
                                sendJpegThumbnail(pictureData);
                            }
                            CallbackHelper.PictureCallbackHelper.onPictureTaken(
                                    AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, pictureData, extraBundle, mCamDevice);
                            break;
                        case ImageFormat.YUV_420_888:
                            CaptureResult captureResult = autoBeautyImageInfo.getCaptureResult();
                            // Star effect needs two YUV frames per shot. When the dynamic-shot
                            // extra info asks for star effect and the star effect node is
                            // initialized, the first frame is copied into mLowEvImage and the
                            // method returns without encoding. The next frame clears the flag and
                            // carries the stored copy in extraBundle under
                            // MULTI_PICTURE_DATA_EXTRA_IMAGE. The early return still unlocks
                            // through finally, but it skips the intelligent guide input below.
                            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                                // A missing CONTROL_DYNAMIC_SHOT_EXTRA_INFO entry is treated as 0,
                                // so the star-effect check sees no flags and the frame is encoded
                                // normally.
                                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(
                                        captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                                if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                                    if (mStarEffectNode.isInitialized() && !mLowImageCaptured) {
                                        // The frame is copied into a newly allocated buffer of the
                                        // picture's full capacity. rewind makes the copy start at
                                        // position 0, whatever position earlier readers left.
                                        mLowEvImage = DirectBuffer.allocate(pictureData.capacity());
                                        pictureData.rewind();
                                        pictureData.get(mLowEvImage);
                                        mLowImageCaptured = true;
                                        return;
                                    } else if (mLowImageCaptured && mLowEvImage != null) {
                                        // Clearing the flag first means that a third star-effect
                                        // frame would start a new pair instead of reusing the
                                        // stored image.
                                        mLowImageCaptured = false;
                                        extraBundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
                                    }
                                }
                            }
                            // The compress configuration is built per picture because row stride
                            // and height slice come from this frame's stride info. The JPEG
                            // encoder needs them to read padded YUV rows correctly. Example: a
                            // 4000-pixel-wide frame with row stride 4032 has 32 padding bytes per
                            // luma row.
                            final JpegNodeBase.CompressConfiguration autoBeautyCompressConfiguration =
                                    new JpegNodeBase.CompressConfiguration();
                            autoBeautyCompressConfiguration.compressType = 0;
                            autoBeautyCompressConfiguration.camCapability = camCapability;
                            autoBeautyCompressConfiguration.addThumbnail = true;
                            autoBeautyCompressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                            autoBeautyCompressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                            // The configuration must be set before Node.set on the beauty input,
                            // because the picture then flows through the chain into the JPEG node,
                            // which reads this configuration.
                            mJpegNode.setCompressConfiguration(autoBeautyCompressConfiguration);
                            // Starts the picture chain connected in initializeMaker: beauty, star
                            // effect, smart scan, watermark, JPEG, then HEIF, whose output reaches
                            // mEncodeResultCallback.
                            Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                            // Only the maker's reference is dropped. On the second star-effect
                            // frame, the buffer was already placed into extraBundle above and
                            // stays reachable from there.
                            if (mLowEvImage != null) mLowEvImage = null;
                            break;
                        default:
                            // Unsupported formats are logged only, and no error callback is sent.
                            // Control still falls through to the intelligent guide input after the
                            // switch.
                            CLog.e(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" +
                                    autoBeautyImageInfo.getFormat());
                    }
                    // Every picture that gets past the early return, whether JPEG, YUV or
                    // unsupported, is also offered to the intelligent guide node's picture input.
                    Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData);
                } finally {
                    mPictureProcessLock.unlock();
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(
                        AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onError(CaptureFailure failure) {
                // A device capture failure is reported with its own reason code. The node-side
                // errors elsewhere in this class report 0 instead.
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(
                        AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                // Sequence completion is only logged; the app hears of the finished picture
                // through the encode or JPEG path.
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }
        };

        // Routes burst frames and burst lifecycle events by the BURST_MODE recorded for each
        // sequence id when the burst was started.
        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(
                    ImageBuffer pictureData,
                    CamCapability camCapability,
                    boolean hasThumbnailImage) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                CaptureResult captureResult = pictureData.getImageInfo().getCaptureResult();
                // The sequence id needed for routing comes from the capture result, so a frame
                // without one cannot be routed and is dropped after logging.
                if (captureResult == null) {
                    CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                    return;
                }
                int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();
                // AGIF frames are fed to the AGIF node under the picture lock, so they are dropped
                // if processing is disabled. NORMAL frames bypass the lock and go straight to the
                // app, with a thumbnail synthesized from the JPEG when none came with it.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    if (mPictureProcessLock.lockIfFlagEnabled()) {
                        try {
                            Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                        } finally {
                            mPictureProcessLock.unlock();
                        }
                    } else {
                        CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                    }
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    if (!hasThumbnailImage) {
                        sendJpegThumbnail(pictureData);
                    }

                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(
                            AUTO_BEAUTY_PHOTO_TAG, mBurstPictureCallback, pictureData, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);
                // Burst start is reported to the AGIF event callback for AGIF sequences and to the
                // burst picture callback for normal ones. The AGIF callback is optional and may be
                // null.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback).ifPresent(
                            callback -> callback.onAgifBurstPictureStarted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(
                            AUTO_BEAUTY_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);
                // Completion is reported the same way as start. The map entry is removed
                // afterwards, so frames that arrive later with this sequence id match neither
                // branch and are ignored.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback).ifPresent(
                            callback -> callback.onAgifBurstPictureCompleted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(
                            AUTO_BEAUTY_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
                mBurstSequenceIdMap.remove(sequenceId);
            }

            @Override
            public void onBurstRequestError(CaptureFailure failure) {
                // Burst errors are only logged. The sequence's map entry stays until
                // onBurstRequestRemoved runs for it.
                CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", failure.getSequenceId());
            }
        };
    }

    // AutoBeauty Node chain
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Runs the background preview chain built at the end of initializeMaker (QR code, scene
     * detection, intelligent guide, composition guide, smart scan, palm, distance measure) for
     * every preview frame that passes the preview lock.
     */
    private MakerBase.BackgroundNodeChainExecutor mAutoBeautyBgNodeChainExecutor;

    // AutoBeauty Nodes
    private BeautyNodeBase mBeautyNode;
    /**
     * Last node of the picture chain. Its output port is the one wired to mEncodeResultCallback,
     * so every encoded picture leaves through it.
     */
    private SecHeifNode mHeifNode;
    /**
     * Sits between the watermark node and the HEIF node. Its compress configuration is replaced
     * for each YUV picture in onPictureTaken.
     */
    private JpegNodeBase mJpegNode;
    /**
     * Used in both the preview chain and the picture chain. Its initialized state also decides
     * whether the first star-effect frame is held back in mLowEvImage.
     */
    private StarEffectNodeBase mStarEffectNode;
    /**
     * Sits in the picture chain between star effect and watermark and also in the background
     * preview chain. Its text-detection state steers takePicture towards the uncompressed path.
     */
    private SmartScanNodeBase mSmartScanNode;
    /**
     * Picture-chain stage before JPEG. When activated, takePicture requests YUV so the watermark
     * can be drawn before encoding.
     */
    private WaterMarkNode mWaterMarkNode;

    /**
     * Background-chain detection nodes. Each is created in initializeMaker and receives preview
     * capture results in onPreviewResult only while activated.
     */
    private SceneDetectionNodeBase mSceneDetectionNode;
    private PolarrCompositionGuideNode mCompositionGuideNode;
    private DmcPalmNode mDmcPalmNode;
    /**
     * Receives the frames of AGIF bursts. Its capture state blocks a second AGIF burst from
     * starting while one is running.
     */
    private AgifNode mAgifNode;
    private SaivQRCodeNode mSaivQRCodeNode;
    private SrcbDistanceMeasureNode mSrcbDistanceMeasureNode;

    /**
     * Maps burst sequence ids to their mode. Entries are written by the synchronized start methods
     * and read and removed by the burst callbacks, which do not take the maker lock, so a
     * concurrent map is used.
     */
    private Map<Integer,BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();

    /**
     * Current labs capture mode as set through LABS_CAPTURE_MODE: 0 turns both nodes off, 1
     * selects star effect, 2 selects smart scan, and any other value is stored with neither node
     * changed. Setting the same value again returns early.
     */
    private Integer mLabsCaptureMode = 0;
    /**
     * True between the first and second frame of a star-effect pair, while mLowEvImage holds the
     * first frame.
     */
    private boolean mLowImageCaptured = false;
    /**
     * Last preview brighten value reported by the beauty node (callback type 1; a null result
     * means 0). It is copied into every capture sequence in initializeSequence.
     */
    private int mBeautyPreviewBrighten = 0;
    private DirectBuffer mLowEvImage;
    /**
     * Light count last reported by the star effect node; it is reset to 0 whenever that node is
     * switched on or off. getDsExtraInfo adds its star-effect flag only while this is above 0.
     */
    private int mDetectedLightNum = 0;

    /**
     * Getter table for getPrivateSettingInternal. Each lambda reads its node field at call time,
     * so a lookup before initializeMaker or after releaseMaker throws, and the caller turns that
     * into UnsupportedOperationException. COMPOSITION_GUIDE_COMMAND is offered as a key but has no
     * entry here, so it can only be set.
     */
    private final HashMap<MakerPrivateKey.ID, java.util.concurrent.Callable<Object>>
            mAutoBeautyPhotoGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, java.util.concurrent.Callable<Object>>() {{
        put(MakerPrivateKey.ID.BEAUTY_BRIGHTEN_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getSkinBrightLevel());
        put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE,
                (java.util.concurrent.Callable) () -> mBeautyNode.getBeautyEffectIgnore());
        put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getEyeEnlargementLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_COLOR_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getFaceColorLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getBeautyFaceRetouchLevel());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION,
                (java.util.concurrent.Callable) () -> mBeautyNode.getRelightDirection());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getRelightLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_AUTO_SUPPORT,
                (java.util.concurrent.Callable) () -> mBeautyNode.getReshapeAutoSupport());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHEEK_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getReshapeCheekLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHIN_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getReshapeChinLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_EYE_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getReshapeEyeLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_LIP_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getReshapeLipLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_NOSE_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getReshapeNoseLevel());
        put(MakerPrivateKey.ID.BEAUTY_SELFIE_TONE_MODE,
                (java.util.concurrent.Callable) () -> mBeautyNode.getSelfieToneMode());
        put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getSlimFaceLevel());
        put(MakerPrivateKey.ID.BEAUTY_SMOOTHNESS_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getBeautySmoothnessLevel());
        put(MakerPrivateKey.ID.COMPOSITION_GUIDE_MODE,
                (java.util.concurrent.Callable) () -> mCompositionGuideNode.getEngineMode());
        // Orientation is read back from the beauty node only, although setting it writes the same
        // value to six nodes.
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION,
                (java.util.concurrent.Callable) () -> mBeautyNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.DISTANCE_MEASURE_INTERVAL,
                (java.util.concurrent.Callable) () -> mSrcbDistanceMeasureNode.getInterval());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS,
                (java.util.concurrent.Callable) () -> mBeautyNode.getBeautyBypass());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR,
                (java.util.concurrent.Callable) () -> mBeautyNode.getBeautyStrEnable());
        put(MakerPrivateKey.ID.ENABLE_DISTANCE_MEASURE,
                (java.util.concurrent.Callable) () -> mSrcbDistanceMeasureNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION,
                (java.util.concurrent.Callable) () -> mDmcPalmNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_QR_CODE_DETECTION,
                (java.util.concurrent.Callable) () -> mSaivQRCodeNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY,
                (java.util.concurrent.Callable) () -> mBeautyNode.getRelightEnabled());
        put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY,
                (java.util.concurrent.Callable) () -> mBeautyNode.getSmartBeautyEnable());
        put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION,
                (java.util.concurrent.Callable) () -> mBeautyNode.getFaceDetectionEnable());
        put(MakerPrivateKey.ID.ENABLE_WATERMARK,
                (java.util.concurrent.Callable) () -> mWaterMarkNode.isActivated());
        // Returns the stored field, not a node value, so it reflects the last accepted
        // LABS_CAPTURE_MODE, including unknown mode values.
        put(MakerPrivateKey.ID.LABS_CAPTURE_MODE,
                (java.util.concurrent.Callable) () -> mLabsCaptureMode);
        put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL,
                (java.util.concurrent.Callable) () -> mDmcPalmNode.getInterval());
        put(MakerPrivateKey.ID.PALM_DETECTION_MODE,
                (java.util.concurrent.Callable) () -> mDmcPalmNode.getMode());
        put(MakerPrivateKey.ID.QR_CODE_DETECTION_INTERVAL,
                (java.util.concurrent.Callable) () -> mSaivQRCodeNode.getInterval());
        put(MakerPrivateKey.ID.QR_CODE_DETECTION_MODE,
                (java.util.concurrent.Callable) () -> mSaivQRCodeNode.getQRDetectionMode());
        put(MakerPrivateKey.ID.SCENE_DETECTION_MODE,
                (java.util.concurrent.Callable) () -> mSceneDetectionNode.getSceneDetectMode());
        put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL,
                (java.util.concurrent.Callable) () -> mBeautyNode.getSmartBeautyLevel());
        put(MakerPrivateKey.ID.SMART_SCAN_CORNER,
                (java.util.concurrent.Callable) () -> mSmartScanNode.getCorners());
        put(MakerPrivateKey.ID.SMART_SCAN_INTERVAL,
                (java.util.concurrent.Callable) () -> mSmartScanNode.getInterval());
        put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE,
                (java.util.concurrent.Callable) () -> mSceneDetectionNode.getSupportedSceneMode());
        put(MakerPrivateKey.ID.WATERMARK_IMAGE,
                (java.util.concurrent.Callable) () -> mWaterMarkNode.getWaterMarkImage());
        put(MakerPrivateKey.ID.WATERMARK_PADDING_POSITION,
                (java.util.concurrent.Callable) () -> mWaterMarkNode.getPaddingPosition());
    }};

    /**
     * Bridges AGIF node events to the app's AGIF event callback and thumbnail callback; the AGIF
     * event callback is optional.
     */
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onComplete(File resultFile, Size size) {
            Optional.ofNullable(mAgifEventCallback).ifPresent(callback ->
                    callback.onCaptureResult(resultFile, size, mCamDevice));
        }

        @Override
        public void onProgress(int progress) {
            // The progress argument is not forwarded; the app receives the node's current capture
            // count instead.
            Optional.ofNullable(mAgifEventCallback).ifPresent(
                    callback -> callback.onProgress(mAgifNode.getCurrentCaptureCount(), mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer thumbnail, Size size) {
            // AGIF thumbnails are reported as JPEG data with the size the node supplies.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    AUTO_BEAUTY_PHOTO_TAG, mThumbnailCallback, thumbnail, ImageFormat.JPEG, size, mCamDevice);
        }
    };

    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback =
            new BeautyNodeBase.NodeCallback() {
                @Override
                public void onSwFaceDetection(Face[] faces) {
                    // Software face detection results go to the optional app callback together
                    // with the current device.
                    Optional.ofNullable(mSwFaceDetectionEventCallback).ifPresent(callback -> callback.onSwFaceDetection(faces, mCamDevice));
                }

                @Override
                public void onPreviewProcessResult(int type, Object result) {
                    switch (type) {
                        // Only type 1 is handled. The value is cached for initializeSequence, and
                        // other result types are ignored.
                        case 1: // preview brighten
                            mBeautyPreviewBrighten = result == null ? 0 : (int) result;
                            break;
                    }
                }

                @Override
                public void onRelightData(RelightTransformData[] relightTransformData) {
                }

                @Override
                public void onError() {
                    // Beauty failures are reported to the app as picture errors with code 0.
                    CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback =
            new DmcPalmNode.NodeCallback() {
                @Override
                public void onPalmRect(Long timeStamp, Rect rect) {
                    // Palm rectangles are forwarded with their frame timestamp, so the app can
                    // match them to preview frames.
                    Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(callback -> callback.onPalmDetection(timeStamp, rect, mCamDevice));
                }
            };

    private final SrcbDistanceMeasureNode.NodeCallback mDistanceMeasureNodeCallback =
            new SrcbDistanceMeasureNode.NodeCallback() {
                @Override
                public void onDistanceMeasureResult(long timestamp, boolean result) {
                    // mCamDevice is read once into a local, so the null check and the lambda use
                    // the same value even if the field changes in between. No result is sent while
                    // no device is connected.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null)
                        Optional.ofNullable(mDistanceMeasureEventCallback)
                                .ifPresent(callback -> callback.onDistanceMeasureResult(
                                        timestamp, result, camDevice));
                }
            };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback =
            new JpegNodeBase.NodeCallback() {
                @Override
                public void onError(int error) {
                    // The node's error code is not passed on; the app receives a picture error
                    // with code 0.
                    CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }

                @Override
                public void onProgress(int progress) {
                    // encoding progress fills the last tenth of the picture progress
                    CallbackHelper.PictureCallbackHelper.onProgress(
                            AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
                }

                @Override
                public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
                    // The thumbnail is wrapped as an ImageBuffer whose stride info uses the width
                    // as row stride and the height as height slice, i.e. tightly packed rows. It
                    // has a 0 timestamp and no capture result.
                    CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                            AUTO_BEAUTY_PHOTO_TAG, mThumbnailCallback,
                            ImageBuffer.wrap(thumbnail, new ImageInfo(size, format, 0L, null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                            mCamDevice);
                }
            };

    private final PolarrCompositionGuideNode.NodeCallback mCompositionGuideCallback =
            new PolarrCompositionGuideNode.NodeCallback() {
                @Override
                public void onSuggestion(float moveX, float moveY, float angle, int status) {
                    // Same local-copy pattern as the distance measure callback. Each suggestion is
                    // packed into a CompositionGuideInfo only while a device is connected.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null)
                        Optional.ofNullable(mCompositionGuideEventCallback)
                                .ifPresent(callback -> callback.onCompositionGuideEvent(
                                        new MakerInterface.CompositionGuideEventCallback.CompositionGuideInfo(
                                                moveX, moveY, angle, status), camDevice));
                }
            };

    private final SaivQRCodeNode.NodeCallback mQRCodeCallback =
            new SaivQRCodeNode.NodeCallback() {
                @Override
                public void onError(int error) {
                    // QR node errors go to the QR detection callback, not the picture callback,
                    // because they come from preview scanning.
                    Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(callback -> callback.onError(error, mCamDevice));
                }

                @Override
                public void onQRCodeDetected(String qrData, int[] qrPosition) {
                    // Decoded QR data and its position array go to the optional QR detection
                    // callback.
                    Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(
                            callback -> callback.onQRCodeDetected(qrData, qrPosition, mCamDevice));
                }
            };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback =
            new SceneDetectionNodeBase.NodeCallback() {
                @Override
                public void onDetectScene(int sceneIndex, long[] sceneInfo) {
                    // Scene detection results go to the optional scene callback together with the
                    // raw scene info array.
                    Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(
                            callback -> callback.onSceneDetectionEvent(sceneIndex, sceneInfo, mCamDevice));
                }
            };

    private final SecHeifNode.NodeCallback mHeifNodeCallback =
            new SecHeifNode.NodeCallback() {
                @Override
                public void onError(int error) {
                    CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }

                @Override
                public void onProgress(int progress) {
                    // encoding progress fills the last tenth of the picture progress
                    CallbackHelper.PictureCallbackHelper.onProgress(
                            AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
                }

                @Override
                public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
                    CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                            AUTO_BEAUTY_PHOTO_TAG, mThumbnailCallback,
                            ImageBuffer.wrap(thumbnail, new ImageInfo(size, format, 0L, null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                            mCamDevice);
                }
            };

    private final SmartScanNodeBase.NodeCallback mSmartScanCallback =
            new SmartScanNodeBase.NodeCallback() {
                @Override
                public void onSmartScanResult(boolean isDetected, float[] corners) {
                    Optional.ofNullable(mSmartScanEventCallback).ifPresent(
                            callback -> callback.onSmartScanResult(isDetected, corners, mCamDevice));
                }
            };

    private final StarEffectNodeBase.NodeCallback mStarEffectCallback =
            new StarEffectNodeBase.NodeCallback() {
                @Override
                public void onLightDetected(int num) {
                    // The light count is cached before the app is notified, so a takePicture
                    // issued from inside the app callback already sees the new count in
                    // getDsExtraInfo.
                    CLog.i(AUTO_BEAUTY_PHOTO_TAG, "StarEffectCallback - onLightDetected %d", num);
                    mDetectedLightNum = num;
                    Optional.ofNullable(mStarEffectEventCallback).ifPresent(
                            callback -> callback.onLightDetected(num, mCamDevice));
                }
            };

    private final WaterMarkNode.NodeCallback mWaterMarkCallback =
            new WaterMarkNode.NodeCallback() {
                @Override
                public void onError() {
                    // Watermark failures are reported as picture errors with code 0.
                    CallbackHelper.PictureCallbackHelper.onError(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            };

    /**
     * Final output of the picture chain, attached to the HEIF node's output port in
     * initializeMaker. It hands the encoded data and its bundle to sendPictureData for the app's
     * picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (data, bundle) -> {
        CLog.v(AUTO_BEAUTY_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        sendPictureData(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, data, bundle);
    };

    /**
     * Validates the configuration, picks stream sizes and options, restarts node initialization,
     * and creates the capture session. The session state moves to CONNECTING or RECONNECTING only
     * after createCaptureSession succeeds. Passing the same device as the current one counts as a
     * reconnect.
     */
    @Override
    public synchronized void connectCamDevice(
            CamDevice camDevice,
            DeviceConfiguration deviceConfiguration,
            MakerInterface.StateCallback stateCallback,
            Handler stateCallbackHandler)
            throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(stateCallback)));
        // RAW configs and formats are cleared on every connect, so a capability without night RAW
        // support does not inherit the RAW streams of the previous session.
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;
        mThirdRawPicCbImgSizeConfig = null;
        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mThirdRawPicCbImageFormat = 0;

        // Conditions
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), "FirstPicCbImgSizeConfig-Size");
        Optional.ofNullable(deviceConfiguration.getSecondPicCbImgSizeConfig()).ifPresent(
                config -> ConditionChecker.checkNotNull(config.getSize(), "SecondPicCbImgSizeConfig-Size"));
        Optional.ofNullable(deviceConfiguration.getThirdPicCbImgSizeConfig()).ifPresent(
                config -> ConditionChecker.checkNotNull(config.getSize(), "ThirdPicCbImgSizeConfig-Size"));
        ConditionChecker.checkNotNull(stateCallback, "callback");

        // Every argument check runs before any field is changed, so an invalid configuration
        // leaves the maker's previous state untouched.
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);
        final boolean isReconnecting = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(
                isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
        // MakerCallback
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(
                stateCallback, Optional.ofNullable(stateCallbackHandler).orElse(mEventHandler));

        // MainPreview
        Size mainPreviewSurfaceSize = null;
        // An explicit preview size wins over querying the surface. If neither a size nor a surface
        // is given, the preview size stays null.
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException(
                        "getSurfaceSize for previewSurface fail", e);
            }
        }

        CamCapability camCapability = camDevice.getCamCapability();
        // CamDevice
        mCamDevice = camDevice;
        // MainPreview - Surface
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        // MainPreview - SurfaceSize;
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        // Extra
        mExtraSurface = deviceConfiguration.getExtraSurface();
        // Picture - Configuration
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        // Picture- Configuration - FirstRawPicture Size
        if (camCapability.getSamsungFeatureSupportLiteNightInAutoMode() &&
                camCapability.getSamsungFeatureSuperNightPPPAvailable()){
            // With multi-RAW support, only the first RAW config at least as large as the first
            // picture in both dimensions is taken. Example: with a 4000x3000 picture and configs
            // 2000x1500 then 4000x3000, the second is chosen. If no config is large enough, no RAW
            // stream is configured.
            if (camCapability.getSamsungFeatureSingleCamSupportMultiRawStream()){
                for (SuperNightRawStreamConfig superNightRawStreamConfig :
                        camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
                    Size size = superNightRawStreamConfig.getSize();
                    if (size.getWidth() >= mFirstCompPicCbImgSizeConfig.getSize().getWidth()
                            && size.getHeight() >= mFirstCompPicCbImgSizeConfig.getSize().getHeight()) {
                        mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                new Size(size.getWidth(), size.getHeight()),
                                Integer.toString(superNightRawStreamConfig.getDeviceId()),
                                null);
                        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                        break;
                    }
                }
            } else {
                // Without multi-RAW, distinct sizes fill up to three slots. The first config takes
                // slot one, the first later config with a different size takes slot two, and later
                // configs whose size differs from slot two's overwrite slot three. Example: sizes
                // A, B, C, D give A, B and D.
                for (SuperNightRawStreamConfig superNightRawStreamConfig :
                        camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
                    Size size = superNightRawStreamConfig.getSize();
                    if (mFirstRawPicCbImgSizeConfig == null) {
                        mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                new Size(size.getWidth(), size.getHeight()),
                                Integer.toString(superNightRawStreamConfig.getDeviceId()),
                                null);
                        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                    } else {
                        if (!Objects.equals(mFirstRawPicCbImgSizeConfig.getSize(), size)) {
                            if (mSecondRawPicCbImgSizeConfig == null) {
                                mSecondRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                        new Size(size.getWidth(), size.getHeight()),
                                        Integer.toString(superNightRawStreamConfig.getDeviceId()),
                                        null);
                                mSecondRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                                // The option starts at 2 and the physical id is shifted into bits
                                // 16 and up. Example: device id 3 gives 2 | (3 << 16) = 0x30002.
                                // The id was written with Integer.toString just above, so parseInt
                                // reads it back.
                                mSecondRawPicCbOption = 2;
                                mSecondRawPicCbOption |= Integer.parseInt(mSecondRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                            } else {
                                if (!Objects.equals(mSecondRawPicCbImgSizeConfig.getSize(), size)) {
                                    mThirdRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                            new Size(size.getWidth(), size.getHeight()),
                                            Integer.toString(superNightRawStreamConfig.getDeviceId()),
                                            null);
                                    mThirdRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                                    mThirdRawPicCbOption = 2;
                                    mThirdRawPicCbOption |= Integer.parseInt(mThirdRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                                }
                            }
                        }
                    }
                }

            }
        }
        // Picture - Configuration - SecondPicCbImgSizeConfig
        if ((mSecondCompPicCbImageFormat != 0) || (mSecondUnCompPicCbImageFormat != 0)) {
            // The constructor sets both second-slot formats, so this block runs. The option starts
            // at 2. When dynamic FOV is available it gets 0x200, which takes precedence over the
            // physical id. Otherwise a non-null physical id is shifted into bits 16 and up. With
            // no second config the option stays 2.
            mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();
            mSecondCompPicCbOption = 2;
            Optional.ofNullable(mSecondCompPicCbImgSizeConfig).ifPresent(config -> {
                if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                    mSecondCompPicCbOption |= 0x200;
                } else if (config.getPhysicalId() != null) {
                    mSecondCompPicCbOption |= Integer.parseInt(config.getPhysicalId()) << 16;
                }});
        }
        // The uncompressed stream of a slot shares its compressed stream's option, so both target
        // the same physical camera.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
        // Picture - Configuration - ThirdPicCbImgSizeConfig
        if ((mThirdCompPicCbImageFormat != 0) || (mThirdUnCompPicCbImageFormat != 0)) {
            // The third slot follows the second, except that it has no dynamic-FOV branch. Only a
            // non-null physical id adds bits, e.g. "2" gives 0x20002.
            mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();
            mThirdCompPicCbOption = 2;
            Optional.ofNullable(mThirdCompPicCbImgSizeConfig).filter(config -> config.getPhysicalId() != null).ifPresent(
                    config -> mThirdCompPicCbOption |= Integer.parseInt(config.getPhysicalId()) << 16);
        }
        mThirdUnCompPicCbOption = mThirdCompPicCbOption;
        // Picture - Configuration - PictureEncodeFormat
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();
        // Thumbnail - Configuration
        mThumbnailCbImageSize = ImageUtils.getMinimumSizeInRatio(
                mFirstCompPicCbImgSizeConfig.getSize(), camCapability.getSamsungScalerAvailableThumbnailSizes());
        // Depth - Configuration
        if (mPreviewDepthCbImageFormat != 0) {
            mPreviewDepthCbImageSize = ImageUtils.getNearestSizeInRatio(
                    mMainPreviewSurfaceSize, camCapability.getSamsungDepthAvailableDepthSizes(mPreviewDepthCbImageFormat));
        } else {
            mPreviewDepthCbImageSize = null;
        }
        if (mPictureDepthCbImageFormat != 0) {
            mPictureDepthCbImageSize = ImageUtils.getNearestSizeInRatio(
                    mFirstCompPicCbImgSizeConfig.getSize(), camCapability.getSamsungDepthAvailableDepthSizes(mPictureDepthCbImageFormat));
        } else {
            mPictureDepthCbImageSize = null;
        }

        // RequestBuilder
        createMakerRequestBuilder();

        // RequestBuilder - SessionKey
        setSessionKeys(
                camCapability.getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect, processing is disabled and the old nodes are released before the new
        // initialization starts. Releasing after startInitializeMakerThread could free the nodes
        // that initialization is building.
        if (isReconnecting) {
            enableProcesses(false);
            TraceWrapper.traceBegin(AUTO_BEAUTY_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }
        // Node initialization starts here and runs alongside session creation. The failure paths
        // below join it before releaseMaker, so release never races with a half-built set of
        // nodes.
        startInitializeMakerThread();

        // Configurations
        final CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface,
                        mMainPreviewSurfaceOption,
                        null,
                        mainPreviewSurfaceSize,
                        deviceConfiguration.getMainPreviewSurfaceSource()),
                null,
                new CamDevice.SessionConfig.ExtraSurfaceConfig(
                        mExtraSurface,
                        mExtraSurfaceOption,
                        null,
                        mPreviewUpdateByHal));
        // The sub preview callback is configured only when the capability offers it. It uses the
        // same size as the main preview.
        final CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mMainPreviewCbImageFormat,
                        mainPreviewSurfaceSize,
                        mMainPreviewCbOption,
                        null),
                camCapability.getSamsungFeatureSubPreviewCbAvailable() ? new CamDevice.SessionConfig.ImageCbConfig(mSubPreviewCbImageFormat,
                        mainPreviewSurfaceSize, mSubPreviewCbOption, null) : null);
        // Each picture slot carries compressed, uncompressed and RAW configs in that order. A slot
        // with no RAW selection passes format 0 and a null size for its RAW entry.
        final CamDevice.SessionConfig.PicCbConfig firstPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mFirstCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),
                        mFirstCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mFirstUnCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),
                        mFirstUnCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mFirstRawPicCbImageFormat,
                        mFirstRawPicCbImgSizeConfig != null ? mFirstRawPicCbImgSizeConfig.getSize() : null,
                        mFirstRawPicCbOption,
                        null));
        final CamDevice.SessionConfig.PicCbConfig secondPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mSecondCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ?
                                mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mSecondUnCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ?
                                mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondUnCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mSecondRawPicCbImageFormat,
                        mSecondRawPicCbImgSizeConfig != null ? mSecondRawPicCbImgSizeConfig.getSize() : null,
                        mSecondRawPicCbOption,
                        null));
        final CamDevice.SessionConfig.PicCbConfig thirdPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mThirdCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ?
                                mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mThirdUnCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ?
                                mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdUnCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mThirdRawPicCbImageFormat,
                        mThirdRawPicCbImgSizeConfig != null ? mThirdRawPicCbImgSizeConfig.getSize() : null,
                        mThirdRawPicCbOption,
                        null));
        final CamDevice.SessionConfig.ImageCbConfig thumbnailCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mThumbnailCbImageFormat, mThumbnailCbImageSize, mThumbnailCbOption, null);
        final CamDevice.SessionConfig.DepthCbConfig depthCbConfig = new CamDevice.SessionConfig.DepthCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mPreviewDepthCbImageFormat, mPreviewDepthCbImageSize, mPreviewDepthCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mPictureDepthCbImageFormat, mPictureDepthCbImageSize, mPictureDepthCbOption, null));
        final CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap, mPictureRequestBuilderMap,
                null);
        // Bundles every stream and builder config with the camera parameters and the session state
        // callback into the single object that createCaptureSession consumes.
        final CamDevice.SessionConfig sessionConfig = new CamDevice.SessionConfig(
                surfaceConfig,
                previewCbConfig,
                firstPicCbConfig,
                secondPicCbConfig,
                thirdPicCbConfig,
                thumbnailCbConfig,
                depthCbConfig,
                builderConfig,
                buildCameraParameter(deviceConfiguration.getParameters()),
                mCamDeviceSessionStateCallback
        );
        try {
            final String TAG_CREATE_SESSION = "createCaptureSession";
            CLog.i(AUTO_BEAUTY_PHOTO_TAG, TAG_CREATE_SESSION + " E");
            camDevice.createCaptureSession(sessionConfig);
            CLog.i(AUTO_BEAUTY_PHOTO_TAG, TAG_CREATE_SESSION + " X");
        } catch (CamDeviceException e) {
            // On either failure, the initialization thread is joined before the nodes are
            // released. CamDeviceException is wrapped as InvalidOperationException, and
            // CamAccessException is rethrown unchanged.
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }
        // Repeating
        mRepeatingModeManager.enableRepeatingKey(
                RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);

        // mPreviewUpdateByHal is false in this maker, so the else branch runs: private surfaces
        // are prepared and the main preview callback key follows whether an extra surface exists.
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(
                    RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
        } else {
            preparePrivateSurfaces(camCapability);
            mRepeatingModeManager.enableRepeatingKey(
                    RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, mExtraSurface != null);
        }
        // The state changes only after the session was created and the repeating keys were set. A
        // failure above leaves the previous state in place.
        setCamDeviceSessionState(
                isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    @Override
    public synchronized int startAgifBurstPictureRepeating(final DynamicShotInfo dynamicShotInfo,
            final File defaultOutFile, final int fps) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, fps, mRunningPhysicalId, mDFovStreamType);
        // The capture physical id is the running physical id, or the camera id when none is set. A
        // non-numeric id makes parseInt throw.
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        ConditionChecker.checkPositive(fps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(defaultOutFile, "resultFile");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // The frame interval handed to the AGIF node is 1000 / fps in milliseconds, using integer
        // division: 15 fps gives 66, and 30 fps gives 33. fps has already passed checkPositive. A
        // false return means an AGIF capture is already running.
        if (!mAgifNode.prepareTakePicture(defaultOutFile, 1000 / fps)) {
            throw new InvalidOperationException("Agif is capturing");
        }
        CamDeviceRequestOptions.Builder requestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, fps);
        // AGIF bursts send capture hint 2 where normal bursts send 1. Both bursts pin the capture
        // to mCapturePhysicalId.
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        requestOptionsBuilder.setMainPreview(true);
        // AGIF bursts request uncompressed pictures, because the AGIF node consumes the frames
        // itself rather than passing JPEGs to the app.
        requestOptionsBuilder.setPictureRequestOption(
                getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);

        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        // Registering the returned sequence id as AGIF is what makes the burst callbacks route its
        // frames and lifecycle events to the AGIF node and the AGIF event callback.
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.AGIF);
        return sequenceId;
    }

    @Override
    public synchronized int startBurstPictureRepeating(final DynamicShotInfo dynamicShotInfo,
            final int fps) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, fps, mRunningPhysicalId, mDFovStreamType);
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        // Conditions
        ConditionChecker.checkPositive(fps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        final CamDeviceRequestOptions.Builder requestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, fps);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        requestOptionsBuilder.setMainPreview(true);
        requestOptionsBuilder.setPictureRequestOption(
                getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
        // Normal bursts request compressed pictures and a thumbnail only when a thumbnail size was
        // found at connect time. The burst callback synthesizes a thumbnail for frames that arrive
        // without one.
        requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.NORMAL);
        return sequenceId;
    }

    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "stopAgifBurstPictureRepeating");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        // The AGIF node is stopped before the repeating burst, so frames still arriving are
        // handled by a node that already knows the capture is ending. The map entry is removed
        // later in onBurstRequestRemoved.
        mAgifNode.stopPicture();
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_BEAUTY_PHOTO_TAG, "stopBurstPictureRepeating");
        // Conditions
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        // The base method returns its own value unchanged; the map entry for this burst is removed
        // when the device reports the request as removed.
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(
            final DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        // Conditions
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        final CamDeviceRequestOptions.Builder requestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();
        final CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic-shot keys are only sent when the capability supports them. A high-resolution
        // processing mode overrides the condition with hint 8 and extra info 0. Other modes copy
        // the condition and extra info from dynamicShotInfo. Main preview targeting follows the
        // extra info's preview-target flag.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            if (PublicMetadata.isHighResolutionDsMode(dynamicShotInfo.getProcessingMode())) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "takePicture - single remosaic shot, so set dsHint(0x%d) dsExtraInfo(0x%d)",
                        8, 0);
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, 8);
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, 0);
            } else {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            }
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            requestOptionsBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        // A compressed picture is requested only when no picture beauty is needed, the encode
        // format is not -1, the watermark is off, and smart scan is not both active and detecting
        // text. Any one of these switches to YUV so the node chain can process the image. Example:
        // an active watermark alone forces YUV.
        if (!mBeautyNode.needPictureBeauty() && mPictureEncodeFormat != -1 &&
                !mWaterMarkNode.isActivated() && (!(mSmartScanNode.isActivated() && mSmartScanNode.isTextDetected()))) {
            requestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
            requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        } else {
            requestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);
        }

        try {
            // Device errors are wrapped as InvalidOperationException, while CamAccessException
            // propagates to the caller unchanged.
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        // Preview metadata is pushed into the beauty node only once the node exists. Each value is
        // applied only when present in the result. The light condition becomes a boolean: 20 gives
        // true, 15 gives false. Only the first ISO entry is used.
        if (mBeautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(
                    captureResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                mBeautyNode.setLLSProperty(16 <= lightCondition);
            }
            Integer beautySceneIndex = SemCaptureResult.get(
                    captureResult, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (beautySceneIndex != null) {
                mBeautyNode.setSceneBvProperty(beautySceneIndex);
            }
            int[] isoInfo = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (isoInfo != null) {
                mBeautyNode.setIsoProperty(isoInfo[0]);
            }
        }

        // Each optional node gets the preview result only when it exists and is activated. The
        // scene detection, smart scan and QR nodes are also told whether an IPP capture is
        // running, so their preview work follows !mIsIPPCapturing.
        Optional.ofNullable(mIntelligentGuideNode).filter(Node::isActivated).ifPresent(
                node -> node.setLatestRepeatingCaptureResult(captureResult));
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated).ifPresent(
                node -> node.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));
        Optional.ofNullable(mCompositionGuideNode).filter(Node::isActivated).ifPresent(
                node -> node.onPreviewCaptureResult(captureResult));
        Optional.ofNullable(mStarEffectNode).filter(Node::isActivated).ifPresent(
                node -> node.onPreviewCaptureResult(captureResult));
        Optional.ofNullable(mSrcbDistanceMeasureNode).filter(Node::isActivated).ifPresent(
                node -> node.setCaptureResult(captureResult));
        Optional.ofNullable(mSmartScanNode).filter(Node::isActivated).ifPresent(
                node -> node.enablePreviewScan(!mIsIPPCapturing));
        Optional.ofNullable(mSaivQRCodeNode).filter(Node::isActivated).ifPresent(
                node -> node.enablePreviewDetection(!mIsIPPCapturing));
    }

    @Override
    protected void initializeSequence(final ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);
        // Each capture sequence records the preview brighten level current when it starts. Changes
        // made during processing do not affect sequences already running.
        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);
        // The watermark bitmap goes into the sequence only while the watermark node is activated
        // and has an image. It passes through Bitmap.createBitmap first.
        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() !=  null) {
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP, Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // The combined key list is built once and cached. The base keys come first, followed by
        // the 41 keys listed here. Example: 10 base keys give an array of 51 with this maker's
        // keys at indices 10 to 50.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] autoBeautyPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] privateKeys = {
                    MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL,
                    MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT,
                    MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL,
                    MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE,
                    MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL,
                    MakerPrivateKey.COMPOSITION_GUIDE_COMMAND,
                    MakerPrivateKey.COMPOSITION_GUIDE_MODE,
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.DISTANCE_MEASURE_INTERVAL,
                    MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    MakerPrivateKey.ENABLE_DISTANCE_MEASURE,
                    MakerPrivateKey.ENABLE_BEAUTY_STR,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.ENABLE_WATERMARK,
                    MakerPrivateKey.LABS_CAPTURE_MODE,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    MakerPrivateKey.SMART_SCAN_CORNER,
                    MakerPrivateKey.SMART_SCAN_INTERVAL,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    MakerPrivateKey.WATERMARK_IMAGE,
                    MakerPrivateKey.WATERMARK_PADDING_POSITION,
            };
            mAvailableMakerPrivateKeys = new MakerPrivateKey[autoBeautyPrivateKeys.length + privateKeys.length];
            System.arraycopy(autoBeautyPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, autoBeautyPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, autoBeautyPrivateKeys.length, privateKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected int getDsExtraInfo(CaptureResult captureResult) {
        // Adds 0x40000 to the base extra info only when the star effect node is activated, at
        // least one light was detected, and the dynamic-shot mode read from the condition equals
        // 30. Example: base value 0x1 becomes 0x40001. A missing condition counts as 0.
        int dsExtraInfo = super.getDsExtraInfo(captureResult);
        int dsCondition = Optional.ofNullable(SemCaptureResult.get(
                captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION)).orElse(0);
        if (mStarEffectNode != null && mStarEffectNode.isActivated() && mDetectedLightNum > 0 &&
                Objects.equals(PublicMetadata.getDsMode(dsCondition), 30)) {
            dsExtraInfo |= 0x40000;
        }
        return dsExtraInfo;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T  getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        // Keys owned by the base class are answered there first, so the table below only serves
        // this maker's own keys.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        try {
            // A key with no table entry makes requireNonNull throw, and a getter whose node is
            // null throws too. Both, like any other exception from the getter, end as
            // UnsupportedOperationException naming the key and this class.
            return (T) Objects.requireNonNull(mAutoBeautyPhotoGetPrivateSettingExecutionMap.get(privateKey.getID()))
                    .call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(
                    String.format(Locale.UK,
                            "privateKey: %s is not supported in %s",
                            privateKey.toString(),
                            getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> autoBeautyPrivateKey, T value) {
        // The base class always sees the key first, and its result is returned unless a case below
        // replaces it with the applyRepeatingKey result. A wrong value type or an
        // IllegalStateException is only logged, and the base result is returned.
        // CamAccessException becomes InvalidOperationException.
        int autoBeautyResult = super.setPrivateSettingInternal(autoBeautyPrivateKey, value);
        try {
            switch (autoBeautyPrivateKey.getID()) {
                case BEAUTY_BRIGHTEN_LEVEL:
                    mBeautyNode.setSkinBrightLevel((int)value);
                    break;
                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((boolean)value);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mBeautyNode.setEyeEnlargementLevel((int)value);
                    break;
                case BEAUTY_FACE_COLOR_LEVEL:
                    mBeautyNode.setFaceColorLevel((int)value);
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((int)value);
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point)value);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((int)value);
                    break;
                case BEAUTY_RESHAPE_AUTO_SUPPORT:
                    mBeautyNode.setReshapeAutoSupport((int)value);
                    break;
                case BEAUTY_RESHAPE_CHEEK_LEVEL:
                    mBeautyNode.setReshapeCheekLevel((int)value);
                    break;
                case BEAUTY_RESHAPE_CHIN_LEVEL:
                    mBeautyNode.setReshapeChinLevel((int)value);
                    break;
                case BEAUTY_RESHAPE_EYE_LEVEL:
                    mBeautyNode.setReshapeEyeLevel((int)value);
                    break;
                case BEAUTY_RESHAPE_LIP_LEVEL:
                    mBeautyNode.setReshapeLipLevel((int)value);
                    break;
                case BEAUTY_RESHAPE_NOSE_LEVEL:
                    mBeautyNode.setReshapeNoseLevel((int)value);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel((int)value);
                    break;
                case BEAUTY_SMOOTHNESS_LEVEL:
                    mBeautyNode.setBeautySmoothnessLevel((int)value);
                    break;
                case BEAUTY_SELFIE_TONE_MODE:
                    mBeautyNode.setSelfieToneMode((int)value);
                    break;
                case COMPOSITION_GUIDE_COMMAND:
                    int compositionGuideCommand = ((PrivateMetadata.CompositionGuideCommand)value).getValue();
                    // Commands apply only while the composition guide node exists and is
                    // activated. Value 1 resets the engine, 2 asks for a stability check before a
                    // reset, and other values are ignored.
                    if (mCompositionGuideNode != null && mCompositionGuideNode.isActivated()) {
                        switch (compositionGuideCommand) {
                            case 1:
                                mCompositionGuideNode.resetEngine();
                                break;
                            case 2:
                                mCompositionGuideNode.checkStableToReset();
                                break;
                        }
                    }
                    break;
                case COMPOSITION_GUIDE_MODE:
                    int compositionGuideMode = ((PrivateMetadata.CompositionGuideMode)value).getValue();
                    // Any mode above -1 turns the guide on, so 0 enables it and -1 disables it.
                    // The mode is set before initialize or deinitialize, so initialization starts
                    // with the new mode. The repeating key follows the same flag.
                    boolean isCompositionGuideEnabled = ((int)compositionGuideMode > -1);
                    mCompositionGuideNode.setEngineMode(compositionGuideMode);
                    if (isCompositionGuideEnabled) {
                        mCompositionGuideNode.initialize(true);
                    }else {
                        mCompositionGuideNode.deinitialize();
                    }
                    autoBeautyResult = applyRepeatingKey(
                            RepeatingModeManager.REPEATING_KEY_COMPOSITION_GUIDE, isCompositionGuideEnabled);
                    break;
                case DEVICE_ORIENTATION:
                    // One orientation value is fanned out to six nodes, so each node that uses it
                    // gets the same reading.
                    mBeautyNode.setDeviceOrientation((int) value);
                    mSceneDetectionNode.setDeviceOrientation((int) value);
                    mIntelligentGuideNode.setDeviceOrientation((int) value);
                    mCompositionGuideNode.setDeviceOrientation((int) value);
                    mDmcPalmNode.setDeviceOrientation((int) value);
                    mSrcbDistanceMeasureNode.setDeviceOrientation((int) value);
                    break;
                case DISTANCE_MEASURE_INTERVAL:
                    mSrcbDistanceMeasureNode.setInterval((long) value);
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass((boolean) value);
                    break;
                case ENABLE_DISTANCE_MEASURE:
                    // The node is initialized or deinitialized before the repeating key changes,
                    // so it is ready before the repeating request that feeds it is switched on.
                    if ((boolean) value) {
                        mSrcbDistanceMeasureNode.initialize(true);
                    } else {
                        mSrcbDistanceMeasureNode.deinitialize();
                    }
                    autoBeautyResult = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_DISTANCE_MEASURE, (boolean) value);
                    break;
                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable((boolean) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // true maps to palm mode 2 and false to mode 0. Unlike PALM_DETECTION_MODE
                    // below, the repeating key follows the boolean here rather than setMode's
                    // return value.
                    if ((boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    autoBeautyResult = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value);
                    break;
                case ENABLE_QR_CODE_DETECTION:
                    if ((boolean) value) {
                        mSaivQRCodeNode.initialize(true);

                    } else {
                        mSaivQRCodeNode.deinitialize();
                    }
                    autoBeautyResult = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (boolean) value);
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    mBeautyNode.setRelightEnabled((boolean) value);
                    autoBeautyResult = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (boolean) value);
                    break;
                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable((boolean) value);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable((boolean) value);
                    autoBeautyResult = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (boolean) value);
                    break;
                case ENABLE_WATERMARK:
                    if ((boolean) value) {
                        mWaterMarkNode.initialize(true);
                    } else {
                        mWaterMarkNode.deinitialize();
                    }
                    break;
                case LABS_CAPTURE_MODE:
                    int captureMode = ((PrivateMetadata.LabsCaptureMode)value).getValue();
                    boolean isLabsCaptureModeEnabled = captureMode > 0;
                    // Setting the current mode again ends the case early. The base result is
                    // returned, and no node or repeating key changes.
                    if (Objects.equals(captureMode, mLabsCaptureMode)) {
                        break;
                    }
                    CLog.w(AUTO_BEAUTY_PHOTO_TAG, "LABS_CAPTURE_MODE : " + captureMode );
                    // Switching modes makes star effect and smart scan mutually exclusive.
                    // Example: going from 2 to 1 initializes star effect, zeroes the light count,
                    // and deinitializes smart scan. An unknown value such as 5 changes no node and
                    // disables the repeating key.
                    switch (captureMode) {
                        case 0: // off
                            if (mStarEffectNode.isInitialized()) {
                                mStarEffectNode.deinitialize();
                                mDetectedLightNum = 0;
                            }
                            if (mSmartScanNode.isInitialized()) {
                                mSmartScanNode.deinitialize();
                            }
                            break;
                        case 1: // star effect
                            mStarEffectNode.initialize(true);
                            mDetectedLightNum = 0;
                            if (mSmartScanNode.isInitialized()) {
                                mSmartScanNode.deinitialize();
                            }
                            break;
                        case 2: // smart scan
                            if (mStarEffectNode.isInitialized()) {
                                mStarEffectNode.deinitialize();
                                mDetectedLightNum = 0;
                            }
                            mSmartScanNode.initialize(true);
                            break;
                        default:
                            isLabsCaptureModeEnabled = false;
                            break;
                    }
                    // The new mode is stored even when it is unknown, so LABS_CAPTURE_MODE reads
                    // back exactly what was set.
                    mLabsCaptureMode = captureMode;
                    autoBeautyResult = applyRepeatingKey(
                            RepeatingModeManager.REPEATING_KEY_LABS_CAPTURE_MODE, isLabsCaptureModeEnabled);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((long) value);
                    break;
                case PALM_DETECTION_MODE:
                    int palmDetectionMode = (int) value;
                    // The repeating key follows the value returned by setMode rather than the
                    // requested mode, so a mode the node turns down leaves the key off.
                    boolean isEnabled =  mDmcPalmNode.setMode(palmDetectionMode);
                    autoBeautyResult = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, isEnabled);
                    break;
                case QR_CODE_DETECTION_INTERVAL:
                    mSaivQRCodeNode.setInterval((long) value);
                    break;
                case QR_CODE_DETECTION_MODE:
                    mSaivQRCodeNode.setQRDetectionMode((int) value);
                    break;
                case SCENE_DETECTION_MODE:
                    // Any mode above 0 enables scene detection. If the node is already active with
                    // a different mode, it is deinitialized first so that initialize rebuilds it
                    // with the new mode. A mode of 0 or less deinitializes it and disables the
                    // repeating key.
                    boolean enable = (int) value > 0;
                    if (enable && mSceneDetectionNode.isActivated() && !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                            mSceneDetectionNode.deinitialize();
                    }
                    CLog.i(AUTO_BEAUTY_PHOTO_TAG, "SCENE_DETECTION_MODE : mode = %d, enable = %b", value, enable);
                    mSceneDetectionNode.setSceneDetectMode((int) value);
                    if (enable) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }
                    autoBeautyResult = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, enable);
                    break;
                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel((int) value);
                    break;
                case SMART_SCAN_CORNER:
                    mSmartScanNode.setCorners((float[]) value);
                    break;
                case SMART_SCAN_INTERVAL:
                    mSmartScanNode.setInterval((long) value);
                    break;
                case WATERMARK_IMAGE:
                    mWaterMarkNode.setWaterMarkImage((Bitmap) value);
                    break;
                case WATERMARK_PADDING_POSITION:
                    mWaterMarkNode.setPaddingPosition((Point) value);
                    break;
                default:
                    // Keys not handled here pass only if the base class knows them, since the base
                    // already applied them above. Any other key throws
                    // UnsupportedOperationException, which the catch clauses below do not
                    // intercept.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), autoBeautyPrivateKey)) {
                        throw new UnsupportedOperationException(
                                String.format(Locale.UK, "privateKey: %s is not supported in %s", autoBeautyPrivateKey.toString(), getClass().getSimpleName()));
                    }
            }
        }
        catch (IllegalStateException | ClassCastException e) {
            CLog.w(AUTO_BEAUTY_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        }
        catch (CamAccessException e) {
            throw new InvalidOperationException(
                    "setPrivateSettingInternal fail - ", e);
        }

        return autoBeautyResult;
    }

    /**
     * Builds every node and chain. The preview lock is taken before the picture lock, in the same
     * order as releaseMaker. The picture-chain nodes are built under both locks, and the preview
     * and background nodes under the preview lock only.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "initializeMaker E");
        // Set
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // Initialize AutoBeauty Nodes

                // BeautyNode
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(mMainPreviewSurfaceSize, camCapability), mBeautyNodeCallback);
                // The beauty node is created with the preview size and capability, then
                // initialized at once, because both the preview chain and the picture chain start
                // with it.
                mBeautyNode.initialize(true, true);

                // StarEffectNode
                mStarEffectNode = NodeFactory.create(StarEffectNodeBase.class, mMainPreviewSurfaceSize, mStarEffectCallback);

                // SmartScanNode
                mSmartScanNode = NodeFactory.create(SmartScanNodeBase.class, mMainPreviewSurfaceSize, mSmartScanCallback);

                // JpegNode (PICTURE)
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);

                // HeifNode (PICTURE)
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);

                // An encode format of -1 passes true to the HEIF node's initialize and false to
                // the JPEG node's. Any other format reverses the two flags. The same -1 test in
                // takePicture decides whether the compressed stream can be used.
                if (mPictureEncodeFormat == -1) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }

                // WaterMark Node (PICTURE)
                mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability), mWaterMarkCallback);

                // NodeChain Connection
                // AutoBeautyPicture NodeChain
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mStarEffectNode.INPUTPORT_PICTURE);
                Node.connectPort(mStarEffectNode.OUTPUTPORT_PICTURE, mSmartScanNode.INPUTPORT_PICTURE);
                Node.connectPort(mSmartScanNode.OUTPUTPORT_PICTURE, mWaterMarkNode.INPUTPORT_PICTURE);
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);

                // Only the HEIF node's output is observed, so results from the JPEG node reach the
                // app only through the HEIF node.
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // Preview beauty and its repeating key are switched on before the preview chain
            // exists. The preview callback cannot use the chain yet, because this method still
            // holds the preview lock.
            mBeautyNode.setPreviewBeautyEnable(true);
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);

            // AutoBeautyPreview NodeChain
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain.addNode(mStarEffectNode, StarEffectNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // AGIF
            mAgifNode = new AgifNode(ImageUtils.getNearestSizeWithFixedWidth(mFirstCompPicCbImgSizeConfig.getSize(), 640), 30, mAgifNodeCallback, mContext);
            mAgifNode.initialize(true);

            // QR code
            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewSurfaceSize, mQRCodeCallback);

            // CamDevice SensorStreamType
            Integer sensorStreamType = null;
            // The sensor stream type is read from the picture request builder only when sensor
            // crop is available. Otherwise null is passed when looking up the active array size
            // for the scene and composition nodes.
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }

            // Scene Detection
            mSceneDetectionNode = NodeFactory.create(
                    SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(
                            mMainPreviewSurfaceSize,
                            camCapability.getSensorInfoActiveArraySize(sensorStreamType),
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mContext),
                    mSceneDetectionCallback);

            // Composition Guide
            mCompositionGuideNode = new PolarrCompositionGuideNode(
                    mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    camCapability.getSensorInfoActiveArraySize(sensorStreamType),
                    mCompositionGuideCallback,
                    mContext);

            // DMC Palm
            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback);

            // SRCB Distance Measure
            mSrcbDistanceMeasureNode = new SrcbDistanceMeasureNode(mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mDistanceMeasureNodeCallback);

            // Auto-Beauty Background Preview NodeChain
            NodeChain<ImageBuffer, Void> AutoBeautyBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            // Sets the order in which the background executor visits nodes for each preview frame.
            // Smart scan sits both here and in the picture chain. The intelligent guide node comes
            // from the base class.
            AutoBeautyBgPrevNodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            AutoBeautyBgPrevNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            AutoBeautyBgPrevNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            AutoBeautyBgPrevNodeChain.addNode(mCompositionGuideNode, PolarrCompositionGuideNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            AutoBeautyBgPrevNodeChain.addNode(mSmartScanNode, SmartScanNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            AutoBeautyBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            AutoBeautyBgPrevNodeChain.addNode(mSrcbDistanceMeasureNode, SrcbDistanceMeasureNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // Background NodeChainExecutors
            mAutoBeautyBgNodeChainExecutor = new MakerBase.BackgroundNodeChainExecutor(AutoBeautyBgPrevNodeChain, mMainPreviewSurfaceSize);
        }
        finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The base release runs first, then the nodes are released under the preview lock and the
        // picture lock taken in the same order as initializeMaker. Each field is set to null after
        // release, so a repeated call skips it.
        super.releaseMaker();
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "releaseMaker");
        // Release
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Release AutoBeauty Nodes
                if (mAgifNode != null) {
                    mAgifNode.release();
                    mAgifNode = null;
                }
                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mSmartScanNode != null) {
                    mSmartScanNode.release();
                    mSmartScanNode = null;
                }
                if (mStarEffectNode != null) {
                    mStarEffectNode.release();
                    mStarEffectNode = null;
                }
                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // Release AutoBeauty NodeChains
            if (mPreviewNodeChain != null) {
                // The preview chain is released after the nodes it contains and set to null, which
                // also lets a second releaseMaker call skip it.
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            // Release BackgroundNodeChainExecutor
            if (mAutoBeautyBgNodeChainExecutor != null) {
                // The background executor is released inside the preview lock, so the preview
                // callback cannot be calling execute on it at the same time.
                mAutoBeautyBgNodeChainExecutor.release();
                mAutoBeautyBgNodeChainExecutor = null;
            }

            mCompositionGuideNode = null;
            mDmcPalmNode = null;
            mSaivQRCodeNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Fixed index reported to the base class for this maker type.
        return 1;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        // Returns the same tag that this class uses for its own logs and callbacks.
        return AUTO_BEAUTY_PHOTO_TAG;
    }
}
