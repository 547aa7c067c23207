/*
 * Runs a beauty node over each preview frame and shows its output as the preview, while the raw
 * frame also goes to a background chain of palm detection, scene detection and event-finder nodes;
 * each node's results are passed to whichever event callback is registered. takeSTPicture builds
 * one capture request per dynamic-shot frame, stores the returned sequence id and a process
 * sequence under mCurrentPictureProcessLock, and computes how many picture callbacks to expect.
 * The multi-picture callback checks each frame against that sequence id, passes YUV and JPEG
 * frames to the client, counts them until collection is done and submits YUV frames that need
 * dynamic-shot or LTM work to the picture processor. Private settings are read through a map of
 * getters and written through a switch that also toggles repeating keys. initializeMaker must
 * create the nodes before preview frames or private settings use them, and releaseMaker clears
 * them under the same preview lock.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SrcbEventFinderNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Photo maker whose captures go only through takeSTPicture; both processing-picture entry points
 * of the base class throw UnsupportedOperationException.
 */
public class STPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag ST_PHOTO_TAG = new CLog.Tag(STPhotoMaker.class.getSimpleName());

    /**
     * Node fields are created in initializeMaker and set to null in releaseMaker, both while
     * mPreviewProcessLock is held; the private-setting getters and setters call them directly, so
     * those calls need the maker to be initialized.
     */
    private BeautyNodeBase mBeautyNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private DmcPalmNode mDmcPalmNode;
    private SrcbEventFinderNode mSrcbEventFinderNode;
    /**
     * Foreground chain holding only the beauty node; whatever it returns for a frame is passed to
     * producePreviewFrame as the displayed preview.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Runs the palm, scene-detection and event-finder background chain on the unmodified preview
     * data of each frame.
     */
    private MakerBase.BackgroundNodeChainExecutor mSTBgNodeChainExecutor;
    /**
     * Number of picture callbacks expected for the current capture, set by
     * calculateProcessingCount; mCurrentSTProcessCount counts arrivals in isFrameCollectionDone
     * until the two are equal.
     */
    private int mTotalSTProcessCount;
    private int mCurrentSTProcessCount;

    /**
     * Per-capture output flags set in takeSTPicture; calculateProcessingCount reads them, so they
     * must be set before it runs, which the order in takeSTPicture ensures.
     */
    private boolean mNeedFirstCompPic;
    private boolean mNeedSecondUnCompPic;

    /**
     * Getter table used by getPrivateSettingInternal: each entry is a Callable that reads the
     * current value from a node when it is called. Because the lambdas read the node fields only
     * when called, building the map at construction time works while the nodes are still null.
     */
    private final EnumMap<MakerPrivateKey.ID, Callable<Object>> mSTPhotoGetPrivateSettingExecutionMap = new EnumMap<MakerPrivateKey.ID, Callable<Object>>(MakerPrivateKey.ID.class) {{
        put(MakerPrivateKey.ID.BEAUTY_BRIGHTEN_LEVEL, () -> mBeautyNode.getSkinBrightLevel());
        put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
        put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_COLOR_LEVEL, () -> mBeautyNode.getFaceColorLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_AUTO_SUPPORT, () -> mBeautyNode.getReshapeAutoSupport());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHEEK_LEVEL, () -> mBeautyNode.getReshapeCheekLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHIN_LEVEL, () -> mBeautyNode.getReshapeChinLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_EYE_LEVEL, () -> mBeautyNode.getReshapeEyeLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_LIP_LEVEL, () -> mBeautyNode.getReshapeLipLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_NOSE_LEVEL, () -> mBeautyNode.getReshapeNoseLevel());
        put(MakerPrivateKey.ID.BEAUTY_SELFIE_TONE_MODE, () -> mBeautyNode.getSelfieToneMode());
        put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
        put(MakerPrivateKey.ID.BEAUTY_SMOOTHNESS_LEVEL, () -> mBeautyNode.getBeautySmoothnessLevel());
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
        put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
        put(MakerPrivateKey.ID.ENABLE_SLOWMOTION_EVENT_DETECT, () -> mSrcbEventFinderNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
        put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
        put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
        put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
        put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> mSceneDetectionNode.getSceneDetectMode());
        put(MakerPrivateKey.ID.SLOWMOTION_EVENT_DETECT_MODE, () -> mSrcbEventFinderNode.isEventFinderNodeInitialized());
        put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
        put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE, () -> mSceneDetectionNode.getSupportedSceneMode());
    }};

    /**
     * Forwards beauty node events; the preview-result event is ignored.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onPreviewProcessResult(int event, Object data) {
        }

        @Override
        public void onError() {
            // Reports the error through mPictureCallback with reason 0, not through
            // mSTPictureCallback, which the capture callbacks use.
            CallbackHelper.PictureCallbackHelper.onError(ST_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformDatas) {
            // Reads mCamDevice once into a local, so the null check and the value passed to the
            // callback are the same even if the field changes in between.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mBeautyEventCallback)
                        .ifPresent(callback -> callback.onRelightData(relightTransformDatas, camDevice));
            }
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // Unlike relight data, this passes mCamDevice without a null check; when no
            // face-detection callback is registered, the faces are dropped.
            Optional.ofNullable(mSwFaceDetectionEventCallback)
                    .ifPresent(callback -> callback.onSwFaceDetection(faces, mCamDevice));
        }
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            // Palm rectangles are dropped when no palm-detection callback is registered.
            Optional.ofNullable(mPalmDetectionEventCallback)
                    .ifPresent(callback -> callback.onPalmDetection(timestamp, rect, mCamDevice));
        }
    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneIndex, long[] sceneInfo) {
            // Logs and forwards only when a scene-detection callback is registered, so with no
            // listener nothing is logged.
            Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(callback -> {
                CLog.d(ST_PHOTO_TAG, "onDetectScene : sceneIndex=" + sceneIndex + ", sceneInfo=" + Arrays.toString(sceneInfo));
                callback.onSceneDetectionEvent(sceneIndex, sceneInfo, mCamDevice);
            });
        }
    };

    private final SrcbEventFinderNode.NodeCallback mSrcbEventFinderNodeCallback = new SrcbEventFinderNode.NodeCallback() {
        @Override
        public void onEventFinderResult(SlowMotionEvent[] result) {
            // Slow-motion event results are dropped when no event-detection callback is
            // registered.
            Optional.ofNullable(mSlowMotionEventDetectionEventCallback)
                    .ifPresent(callback -> callback.onEventDetectionResult(result, mCamDevice));
        }
    };

    public STPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        // Preview and both uncompressed picture callbacks use YUV_420_888, which the beauty and
        // background nodes take as input.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        // With HAL preview updates turned off, the preview frames come from the
        // producePreviewFrame call in the preview callback below.
        mPreviewUpdateByHal = false;

        // Runs only when lockIfFlagEnabled succeeds, so no frame is processed while the flag is
        // off, and releaseMaker cannot set the chain or executor to null partway through a frame.
        // Order per frame: background nodes see the raw data, the beauty chain's output becomes
        // the preview frame, the raw data feeds the extra preview, and then the client callback
        // receives the same previewData object.
        mCamDeviceMainPreviewCallback = (previewData, previewResult) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // Each frame gets a fresh ExtraBundle, so no metadata carries over between
                    // background runs.
                    mSTBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    producePreviewFrame(mPreviewNodeChain.process(previewData));
                    produceExtraPreviewFrame(previewData);

                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(ST_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Single-picture path: shutter, picture, sequence-complete and error events all go to
        // mSTPictureCallback.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_PHOTO_TAG,
                        mSTPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                       CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(ST_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);
                CallbackHelper.STPictureCallbackHelper.onPictureTaken(ST_PHOTO_TAG,
                        mSTPictureCallback, pictureData, extraBundle, mCamDevice);
                // A single picture also counts toward frame collection; completion is reported
                // once the count reaches mTotalSTProcessCount for the current sequence id.
                if (isFrameCollectionDone(pictureData.getImageInfo().getCaptureResult().getSequenceId())) {
                    CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG,
                            mSTPictureCallback, null, null, null, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(ST_PHOTO_TAG, "PictureCallback " +
                                "onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
                CallbackHelper.STPictureCallbackHelper.onCaptureSequenceCompleted(ST_PHOTO_TAG,
                        mSTPictureCallback, sequenceId, frameNumber, mCamDevice);
            }

            @Override
            public void onError(CaptureFailure failure) {
                // The framework's failure reason is passed through unchanged as the error code.
                CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                        mSTPictureCallback, failure.getReason(), mCamDevice);
            }
        };

        // Receives each frame produced by the request list that takeSTPicture submits through
        // takeMultiPicture.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {

            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                       boolean hasThumbnailImage, int requestIndex, int requestListSize) {
                CLog.i(ST_PHOTO_TAG,
                        "MultiPictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b, " +
                                "requestIndex %d, requestListSize %d, ImageReaderType %d", pictureData,
                        hasThumbnailImage, requestIndex, requestListSize, pictureData.getImageInfo().getImageReaderType());
                final ImageInfo imageInfo = pictureData.getImageInfo();
                final TotalCaptureResult result = imageInfo.getCaptureResult();
                // The sequence id ties this frame to the capture that takeSTPicture recorded in
                // mCurrentPictureSequenceId.
                final int sequenceId = imageInfo.getCaptureResult().getSequenceId();

                // Check for the DS capture sequence
                final int dsHint = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);
                // A missing dynamic-shot hint counts as 0, so the frame is treated as dsMode 0.
                final int dsMode = PublicMetadata.getDsMode(dsHint);

                final int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                // A missing extra-info key also counts as 0 before the LTM flag is read.
                final boolean needLTM = PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo);

                CLog.i(ST_PHOTO_TAG,
                        "MultiPictureCallback onPictureTaken - frameNumber: %d, timeStamp: %d, dsHint: 0x%X, dsExtraInfo: 0x%X",
                        result.getFrameNumber(), imageInfo.getTimestamp(), dsHint, dsExtraInfo);

                ProcessRequest.Sequence<ImageBuffer> sequence;
                // Checked under mCurrentPictureProcessLock, which takeSTPicture holds while it
                // sets the id and the sequence, so a frame never pairs a new id with an old
                // sequence. Frames from an earlier capture are reported as an error and are not
                // counted.
                synchronized (mCurrentPictureProcessLock) {
                    if (imageInfo.getCaptureResult().getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - sequenceId %d " +
                                        "is not equal with current sequence %d", imageInfo.getCaptureResult()
                                .getSequenceId(),
                                mCurrentPictureSequenceId);
                        CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                mSTPictureCallback, 0, mCamDevice);
                        return;
                    }
                    // The sequence reference is copied under the lock, so a later takeSTPicture
                    // that replaces it does not affect this frame.
                    sequence = mCurrentPictureProcessSequence;
                }
                switch (imageInfo.getFormat()) {
                    case ImageFormat.YUV_420_888: {
                        // Unprocessed frames are dispatched only when no DS processing is needed, or for reader type 2
                        if ((dsMode == 0 && !needLTM) || imageInfo.getImageReaderType() == 2) {
                            // Example: dsMode 0 with no LTM gives the client the raw frame on any
                            // reader type, while dsMode 1 on reader type 1 skips this and later
                            // goes to processing.
                            CallbackHelper.STPictureCallbackHelper.onUnProcessedPictureTaken(ST_PHOTO_TAG,
                                    mSTPictureCallback, pictureData, ExtraBundle.obtain(), mCamDevice);
                        }
                        // Counted whether or not the frame was passed to the client, because
                        // calculateProcessingCount counts every YUV frame.
                        if (isFrameCollectionDone(sequenceId)) {
                            CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG,
                                    mSTPictureCallback, null, null, null, mCamDevice);
                        }

                        // Frames with dsMode 0 and no LTM stop here after being passed on; DS or
                        // LTM frames continue unless the device is a logical multi-camera and the
                        // reader type is 2.
                        if (!isProcessingRequired(pictureData)) {
                            return;
                        }

                        // The picture flag is off once the maker is disconnected; the else branch
                        // then ends the sequence with an error request instead of processing.
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                // Moves the sequence to its next request as a resource image; a
                                // null result means the sequence cannot accept more.
                                ProcessRequest<ImageBuffer> request = sequence.nextRequest(
                                        ProcessRequest.Usage.RESOURCE_IMAGE, pictureData, camCapability);
                                if (request == null) {
                                    CLog.e(ST_PHOTO_TAG, "MultiPictureCallback " +
                                            "onPictureTaken - nextRequest is null");
                                    // Skips the client error when the sequence is already in
                                    // error, so one failure is not reported twice.
                                    if (!sequence.isError()) {
                                        CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                                mSTPictureCallback, 0, mCamDevice);
                                    }
                                    return;
                                }

                                // When depth is needed and this is the last request of the
                                // sequence, a missing TOF depth entry makes break leave the switch
                                // without submitting; the finally block still releases the lock.
                                if (sequence.needDepth() &&
                                        sequence.getCurrentProcessCount() ==
                                                sequence.getTotalProcessCount()) {
                                    if (sequence.get(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH) == null) {
                                        break;
                                    }
                                }

                                // Hands the request to the shared processor manager, which holds
                                // every sequence across makers.
                                PictureProcessorManager.getInstance().process(request);
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - pictureProcess is not enabled");
                            // The error request is built from the current sequence; the processor
                            // and the client are notified only when it is not null.
                            ProcessRequest<ImageBuffer> request = sequence.errorRequest(
                                    String.format(Locale.UK, "%s : " +
                                            "maker was disconnected but getting image(format %d) from onPictureTaken", getMakerTag(), imageInfo.getFormat()));
                            if (request != null) {
                                PictureProcessorManager.getInstance().process(request);
                                CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                        mSTPictureCallback, 0, mCamDevice);
                            }
                            return;
                        }
                        break;
                    }
                    // JPEG frames skip processing: under the picture lock they go straight to the
                    // client and count toward completion.
                    case ImageFormat.JPEG: {
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                CallbackHelper.STPictureCallbackHelper.onPictureTaken(ST_PHOTO_TAG,
                                        mSTPictureCallback, pictureData, ExtraBundle.obtain(), mCamDevice);
                                if (isFrameCollectionDone(sequenceId)) {
                                    CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG,
                                            mSTPictureCallback, null, null, null, mCamDevice);
                                }
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - pictureProcess is not enabled");
                            // Same disconnected handling as YUV, but the frame is not counted.
                            ProcessRequest<ImageBuffer> request = sequence.errorRequest(
                                    String.format(Locale.UK, "%s : " +
                                            "maker was disconnected but getting image(format %d) from onPictureTaken", getMakerTag(), imageInfo.getFormat()));
                            if (request != null) {
                                PictureProcessorManager.getInstance().process(request);
                                CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                        mSTPictureCallback, 0, mCamDevice);
                            }
                        }
                        break;
                    }
                    // Frames in other formats are only logged and are not counted toward frame
                    // collection.
                    default:
                        CLog.w(ST_PHOTO_TAG, "unsupported format(" + imageInfo.getFormat() + ").");
                        break;
                }
            }

            @Override
            public void onError(CaptureFailure failure, int requestIndex, int requestListSize) {
                CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onError - reason %d", failure.getReason());
                ProcessRequest.Sequence<ImageBuffer> sequence;

                synchronized (mCurrentPictureProcessLock) {
                    if (failure.getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onError - sequenceId %d is not " +
                                "equal with current sequence %d", failure.getSequenceId(), mCurrentPictureSequenceId);
                        return;
                    }

                    sequence = mCurrentPictureProcessSequence;
                }

                // The error text includes the sequence, frame, request position and reason, so the
                // processor log shows which frame of the burst failed.
                ProcessRequest<ImageBuffer> request = sequence.errorRequest(
                        String.format(Locale.UK, "%s : getting onError " +
                                        "sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d", getMakerTag(),
                                failure.getSequenceId(), failure.getFrameNumber(), requestIndex, requestListSize,
                                failure.getReason()));

                if (request != null) {
                    PictureProcessorManager.getInstance().process(request);
                    CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                            mSTPictureCallback, failure.getReason(), mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(ST_PHOTO_TAG, "MultiPictureCallback " +
                                "onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
                CallbackHelper.STPictureCallbackHelper.onCaptureSequenceCompleted(ST_PHOTO_TAG,
                        mSTPictureCallback, sequenceId, frameNumber, mCamDevice);
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_PHOTO_TAG, mSTPictureCallback,
                        timeStamp, mCamDevice);
            }

            // Depth frames are ignored on this callback.
            @Override
            public void onPictureDepth(ImageBuffer depthData, CamCapability camCapability) {
            }

        };
    }

    /**
     * On YUV-only hardware the first compressed and thumbnail formats are set to 0; they are set
     * before the base class connects so that connection sees the final values.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration config,
                                              MakerInterface.StateCallback callback, Handler handler) throws CamAccessException {
        boolean supportYuvCaptureOnly = camDevice.getCamCapability().getSamsungFeatureStpSupportYuvCaptureOnly();

        mFirstCompPicCbImageFormat = supportYuvCaptureOnly ? 0 : ImageFormat.JPEG;
        mThumbnailCbImageFormat = supportYuvCaptureOnly ? 0 : ImageFormat.YUV_420_888;

        super.connectCamDevice(camDevice, config, callback, handler);
    }

    /**
     * Both processing-picture entry points throw, so callers must use takeSTPicture.
     */
    @Override
    public void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeProcessingPicture");
    }

    @Override
    public void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File file) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePostProcessingPicture");
    }

    /**
     * Builds one request per dynamic-shot frame from a single shared builder, submits them as a
     * burst, then records the sequence id, process sequence and expected frame count together.
     */
    @Override
    public synchronized void takeSTPicture(DynamicShotInfo dynamicShotInfo, File file, int extraInfo, int captureMode) throws CamAccessException {
        CLog.i(ST_PHOTO_TAG, "takeSTPicture - dynamicShotInfo %s, runningPhysicalId %s, extraInfo %d captureMode %d ",
                dynamicShotInfo, mRunningPhysicalId, extraInfo, captureMode);

        // Uses the running physical id if set, otherwise the logical camera id; either must be a
        // decimal string or parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        // Throws before any request is built if the session is not connected.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        List<CamDeviceRequestOptions> cdroList = new ArrayList<>();
        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        int dsCondition = dynamicShotInfo.getDsCondition();
        int dsExtraInfo = dynamicShotInfo.getDsExtraInfo();
        long dsDeviceInfo = dynamicShotInfo.getDsDeviceInfo();

        int dsMode = PublicMetadata.getDsMode(dsCondition);
        // dsMode 0 always gives one frame; any other mode takes its frame count from the
        // condition.
        int dsPicCnt = (dsMode == 0) ? 1 : PublicMetadata.getDsPicCnt(dsCondition);

        CLog.i(ST_PHOTO_TAG, "dsMode : 0x%X dsPicCnt : %d dsExtraInfo 0x%X dsDeviceInfo 0x%X", dsMode, dsPicCnt, dsExtraInfo, dsDeviceInfo);

        // Dynamic-shot keys go into the builder only when the capability reports them, and device
        // info needs a second capability as well.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dsCondition);
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dsExtraInfo);

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dsDeviceInfo);
            }
        }
        // Because the builder is shared, this key and the DS keys above appear in every request of
        // the burst.
        builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        boolean dsInfoSupport = mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable();
        boolean stpYuvOnly = mCamDevice.getCamCapability().getSamsungFeatureStpSupportYuvCaptureOnly();

        // The first compressed picture is requested only when DS info is available and the
        // hardware is not YUV-only, and it is attached only to the first request below.
        mNeedFirstCompPic = dsInfoSupport && !stpYuvOnly;

        // Example: a second size is configured but captureMode is 1, so no second uncompressed
        // frame is requested and the YUV count per frame stays 1.
        mNeedSecondUnCompPic = (mSecondCompPicCbImgSizeConfig != null && mSecondCompPicCbImgSizeConfig.getSize() != null) &&
             (captureMode != 1);

        // Needs mFirstCompPicCbImgSizeConfig to be set; the last argument marks the sequence as
        // needing depth whenever a depth image size is configured.
        ProcessRequest.Sequence<ImageBuffer> requestSequence = new ProcessRequest.Sequence<>(mPictureEncodeFormat,
                mFirstCompPicCbImgSizeConfig.getSize(), null, dynamicShotInfo, mMakerPrivateKeys,
                mPictureDepthCbImageSize != null);

        // Current EV compensation is added on top of each frame's HDR EV offset.
        Integer curEvCompensation = (Integer) getPublicSetting(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        // The same preview-target flag is used for every request in the burst.
        boolean needPreviewTarget = PublicMetadata.getDsExtraInfoNeedPreviewTarget(dsExtraInfo);

        // The builder is reused, so in HDR modes each iteration overwrites the exposure
        // compensation set for the previous frame.
        for(int index = 0; index < dsPicCnt; index++) {

            // Per-frame EV times the step reciprocal, plus the current compensation, truncated to
            // int. Example: list [-2.0, 0.0, 2.0], reciprocal 6, current 1 gives -11, 1 and 13; an
            // index past the list end uses 0.0, giving 1. A sum of -1.5 truncates to -1.
            if (PublicMetadata.isMfHdrDsMode(dsMode)) {
                // MFHDR
                builder.put(
                        CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                        (int) ((camCapability.getSamsungControlMfHdrEvCompensationList().length - 1 >= index ?
                                camCapability.getSamsungControlMfHdrEvCompensationList()[index] : 0.0f)
                                * camCapability.getControlAeCompensationStepReciprocal() +
                                (curEvCompensation != null ? curEvCompensation : 0)));
            }
            else if (PublicMetadata.isLlHdrDsMode(dsMode)) {
                // LLHDR
                builder.put(
                        CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                        (int) ((camCapability.getSamsungControlLlHdrEvCompensationList().length - 1 >= index ?
                                camCapability.getSamsungControlLlHdrEvCompensationList()[index] : 0.0f)
                                * camCapability.getControlAeCompensationStepReciprocal() +
                                (curEvCompensation != null ? curEvCompensation : 0)));
            }

            // Logged at error level for every frame, so this line appears in normal captures.
            CLog.e(ST_PHOTO_TAG, "dynamicShot nextRequest count " + (index+1));

            // The first request differs from the rest only in the second and eleventh flags, both
            // equal to mNeedFirstCompPic's condition, so at most one compressed output is
            // requested per burst.
            if (index == 0) {
                // first sequence
                cdroList.add(builder.build(needPreviewTarget, mNeedFirstCompPic, true, false, false,
                        mNeedSecondUnCompPic, false, false, false, false, dsInfoSupport && !stpYuvOnly, false));
            } else {
                cdroList.add(builder.build(needPreviewTarget, false, true, false, false,
                        mNeedSecondUnCompPic, false, false, false, false,false, false));
            }
        }

        try {
            // Id, sequence and counts are assigned inside the lock the callbacks use, so a
            // callback that arrives early waits here and then sees matching values.
            synchronized (mCurrentPictureProcessLock) {
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(cdroList);
                mCurrentPictureProcessSequence = requestSequence;
                calculateProcessingCount(dynamicShotInfo);
            }
        } catch (CamDeviceException e) {
            // Device failures reach the caller as InvalidOperationException with the cause
            // attached; the previous sequence id and counts are left unchanged.
            throw new InvalidOperationException("takeSTPicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult previewResult, CamCapability camCapability) {
        Optional.ofNullable(mSceneDetectionNode)
                .filter(Node::isActivated)
                .ifPresent(base -> base.onRepeatingCaptureResult(previewResult, true));

        // Reads the field once so a concurrent releaseMaker cannot set it to null between the
        // check and the calls.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(previewResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // A light condition of 16 or more sets the property true; for example 20 gives
                // true and 15 gives false.
                beautyNode.setLLSProperty(16 <= lightCondition);
            }

            Integer beautySceneIndex = SemCaptureResult.get(previewResult, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (beautySceneIndex != null) {
                beautyNode.setSceneBvProperty(beautySceneIndex);
            }

            int[] isoValue = SemCaptureResult.get(previewResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (isoValue != null) {
                // Only the first element of the sensitivity array is used.
                beautyNode.setIsoProperty(isoValue[0]);
            }
        }
    }

    @Override
    protected MakerPrivateCommand[] getAvailableMakerPrivateCommandsInternal() {
        return new MakerPrivateCommand[] {
                MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT
        };
    }

    @Override
    protected int setPrivateCommandInternal(MakerPrivateCommand privateCommand) {
        switch (privateCommand.getID()) {
            case REQUEST_SLOWMOTION_EVENT_RESULT:
                mSrcbEventFinderNode.requestEventFinderResult();
                return -1;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateCommand: %s is not " +
                        "supported in %s", privateCommand.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Built on the first call and cached, with parent keys first and this maker's keys after
        // them; later calls return the same array.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] stPhotoKeys = {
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
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    MakerPrivateKey.ENABLE_BEAUTY_STR,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT,
                    MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE,
                    MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE
            };

            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsKeys.length + stPhotoKeys.length];
            System.arraycopy(parentsKeys, 0, mAvailableMakerPrivateKeys, 0, parentsKeys.length);
            System.arraycopy(stPhotoKeys, 0, mAvailableMakerPrivateKeys, parentsKeys.length, stPhotoKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected  <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        // Keys owned by the parent are read there first, so a shared ID never reaches the map.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        try {
            // An ID missing from the map makes requireNonNull throw; that exception, and any
            // thrown by a getter such as one on a null node, is reported as
            // UnsupportedOperationException.
            Callable<Object> callable = mSTPhotoGetPrivateSettingExecutionMap.get(privateKey.getID());
            Objects.requireNonNull(callable);
            // The cast is unchecked, so a type mismatch shows up only where the caller uses the
            // value.
            return (T) callable.call();
        } catch (Exception exception) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not " +
                    "supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T data) {
        // The parent handles every key first; its result is returned unless a branch below
        // replaces it with the repeating-key result.
        int result = super.setPrivateSettingInternal(privateKey, data);
        try {
            switch (privateKey.getID()) {
                case BEAUTY_BRIGHTEN_LEVEL:
                    mBeautyNode.setSkinBrightLevel((Integer) data);
                    break;
                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((Boolean) data);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mBeautyNode.setEyeEnlargementLevel((Integer) data);
                    break;
                case BEAUTY_FACE_COLOR_LEVEL:
                    mBeautyNode.setFaceColorLevel((Integer) data);
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) data);
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point) data);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((Integer) data);
                    break;
                case BEAUTY_RESHAPE_AUTO_SUPPORT:
                    mBeautyNode.setReshapeAutoSupport((Integer) data);
                    break;
                case BEAUTY_RESHAPE_CHEEK_LEVEL:
                    mBeautyNode.setReshapeCheekLevel((Integer) data);
                    break;
                case BEAUTY_RESHAPE_CHIN_LEVEL:
                    mBeautyNode.setReshapeChinLevel((Integer) data);
                    break;
                case BEAUTY_RESHAPE_EYE_LEVEL:
                    mBeautyNode.setReshapeEyeLevel((Integer) data);
                    break;
                case BEAUTY_RESHAPE_LIP_LEVEL:
                    mBeautyNode.setReshapeLipLevel((Integer) data);
                    break;
                case BEAUTY_RESHAPE_NOSE_LEVEL:
                    mBeautyNode.setReshapeNoseLevel((Integer) data);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel((Integer) data);
                    break;
                case BEAUTY_SMOOTHNESS_LEVEL:
                    mBeautyNode.setBeautySmoothnessLevel((Integer) data);
                    break;
                case BEAUTY_SELFIE_TONE_MODE:
                    mBeautyNode.setSelfieToneMode((Integer) data);
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass((Boolean) data);
                    break;
                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable((Boolean) data);
                    break;
                case ENABLE_PALM_DETECTION:
                    CLog.d(ST_PHOTO_TAG, "ENABLE_PALM_DETECTION: " + data);
                    // true sets palm mode 2 and false sets mode 0; the palm repeating key follows
                    // the boolean.
                    if ((Boolean) data) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) data);
                    break;
                case ENABLE_SLOWMOTION_EVENT_DETECT:
                    CLog.d(ST_PHOTO_TAG, "ENABLE_SLOWMOTION_EVENT_DETECT: " + data);
                    // The event-finder node is initialized or deinitialized, and then the
                    // event-driven repeating key is set to match.
                    if((Boolean) data) {
                        mSrcbEventFinderNode.initialize(true, true);
                    } else {
                        mSrcbEventFinderNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_EVENT_DRIVEN, (Boolean) data);
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    mBeautyNode.setRelightEnabled((Boolean) data);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (Boolean) data);
                    break;
                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable((Boolean) data);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable((Boolean) data);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) data);
                    break;
                case DEVICE_ORIENTATION:
                    // Orientation goes to all four nodes in order; if one throws
                    // IllegalStateException, the later nodes keep their old value and the error is
                    // only logged.
                    mDmcPalmNode.setDeviceOrientation((Integer) data);
                    mSceneDetectionNode.setDeviceOrientation((Integer) data);
                    mSrcbEventFinderNode.setDeviceOrientation((Integer) data);
                    mBeautyNode.setDeviceOrientation((Integer) data);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) data);
                    break;
                case PALM_DETECTION_MODE:
                    // The palm node decides whether the mode needs uninterrupted preview, and that
                    // result drives the repeating key.
                    boolean isPreviewNonStop = mDmcPalmNode.setMode((Integer) data);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, isPreviewNonStop);
                    break;
                case SCENE_DETECTION_MODE:
                    CLog.d(ST_PHOTO_TAG, "SCENE_DETECTION_MODE: " + data);
                    // Example: active mode 1 set to 2 deinitializes, stores 2 and initializes
                    // again; setting 1 again skips deinit but still stores and initializes; 0
                    // stores it and deinitializes.
                    boolean isPreviewNonStopMode = (Integer) data > 0;
                    if (isPreviewNonStopMode) {
                        boolean isModeChanged = (mSceneDetectionNode.isActivated() &&
                                !Objects.equals(data, mSceneDetectionNode.getSceneDetectMode()));

                        if (isModeChanged) {
                            mSceneDetectionNode.deinitialize();
                        }

                        mSceneDetectionNode.setSceneDetectMode((Integer) data);
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.setSceneDetectMode((Integer) data);
                        mSceneDetectionNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, isPreviewNonStopMode);
                    break;
                case SLOWMOTION_EVENT_DETECT_MODE:
                    // Handled through enableEventDetection, which does nothing while preview
                    // processing is disabled.
                    enableEventDetection((Boolean) data);
                    break;
                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel((Integer) data);
                    break;
                default:
                    // Keys handled by the parent pass; any other unknown key throws
                    // UnsupportedOperationException.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not " +
                                "supported in %s", privateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(ST_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // Repeating-key failures reach the caller as InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return result;
    }

    @Override
    protected void initializeMaker() {
        // Builds every node under the preview lock, so the preview callback cannot run on a partly
        // built set of nodes.
        super.initializeMaker();
        CLog.i(ST_PHOTO_TAG, "initializeMaker E");

        mPreviewProcessLock.lock();
        try {
            CamCapability camCapability = mCamDevice.getCamCapability();
            // Turns on the main preview callback repeating key, which delivers the frames the
            // preview callback processes.
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK_ONLY, true);

            enableProducePreviewFrame(true);

            // All nodes are sized to the main preview surface and given lens facing and sensor
            // orientation for their coordinate mapping.
            mSrcbEventFinderNode = new SrcbEventFinderNode(mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(), camCapability.getSensorOrientation(), mSrcbEventFinderNodeCallback);
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(
                    1, Node.PORT_TYPE_PREVIEW) {});
            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback, true);
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mMainPreviewSurfaceSize, camCapability, true),
                    mBeautyNodeCallback);
            // Only the beauty node is initialized here; the scene and event-finder nodes are
            // initialized later through their private settings.
            mBeautyNode.initialize(true, true);

            Integer sensorStreamType = null;
            // The sensor stream type is read only when sensor crop is available; otherwise null is
            // passed when the active array size is looked up.
            if(camCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewSurfaceSize, camCapability.getSensorInfoActiveArraySize(sensorStreamType),
                            camCapability.getLensFacing(), camCapability.getSensorOrientation(), mContext), mSceneDetectionCallback);

            mBeautyNode.setPreviewBeautyEnable(true); // enable beauty forcefully in preview.
            // The foreground chain holds only the beauty node, so the preview shows beauty output.
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> bgPreviewNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                    2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            // The background nodes are added in this order, palm, scene, then event finder, and
            // all use the background preview port.
            bgPreviewNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            bgPreviewNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            bgPreviewNodeChain.addNode(mSrcbEventFinderNode, SrcbEventFinderNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The executor wraps the background chain and the preview size used for each frame.
            mSTBgNodeChainExecutor = new MakerBase.BackgroundNodeChainExecutor(bgPreviewNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(ST_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The base class is released first; then the beauty node, both chains and the executor are
        // released under the preview lock so no frame is still using them.
        super.releaseMaker();
        CLog.i(ST_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            if (mBeautyNode != null) {
                mBeautyNode.release();
                mBeautyNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mSTBgNodeChainExecutor != null) {
                mSTBgNodeChainExecutor.release();
                mSTBgNodeChainExecutor = null;
            }

            // These three nodes are only set to null here, with no release call of their own.
            mDmcPalmNode = null;
            mSceneDetectionNode = null;
            mSrcbEventFinderNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Returns 34 when the camera's lens facing is 0, otherwise 33, including when no device is
        // connected.
        if (mCamDevice != null
                && Objects.equals(mCamDevice.getCamCapability().getLensFacing(),
                Integer.valueOf(0))) {
            return 34;
        } else {
            return 33;
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ST_PHOTO_TAG;
    }

    /**
     * Does nothing at all, not even logging, when preview processing is disabled.
     */
    private void enableEventDetection(Boolean enable) {
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                CLog.d(ST_PHOTO_TAG, "enableEventDetection : " + enable);
                if (enable) {
                    mSrcbEventFinderNode.initEventFinderNode();
                } else {
                    mSrcbEventFinderNode.releaseEventFinder();
                }
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    /**
     * Example: dsMode 3 on reader type 1 returns true; dsMode 0 with LTM on a logical multi-camera
     * with reader type 2 returns false; dsMode 0 without LTM always returns false.
     */
    private boolean isProcessingRequired(ImageBuffer pictureData) {
        final ImageInfo imageInfo = pictureData.getImageInfo();
        final TotalCaptureResult result = imageInfo.getCaptureResult();
        // Unlike the callback above, the hint is passed to getDsMode without a default of 0.
        final int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));

        final int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
        final boolean needLTM = PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo);

        return ((dsMode != 0) || needLTM) &&
                (mCamDevice == null ||
                        !mCamDevice.getCamCapability().getCapabilityLogicalMultiCamera() ||
                        imageInfo.getImageReaderType() != 2);

    }

    /**
     * Counts arrivals only for the current sequence id and returns true exactly when the count
     * equals the total. Example: total 3 gives true on the third call, and a fourth call returns
     * false; frames from another sequence return false without being counted.
     */
    private boolean isFrameCollectionDone(int sequenceId) {
        boolean result = false;
        if(mCurrentPictureSequenceId == sequenceId) {
            mCurrentSTProcessCount++;
            CLog.i(ST_PHOTO_TAG, "Current status about FrameCollection - total: %d / processCount: %d",
                    mTotalSTProcessCount, mCurrentSTProcessCount);
            if(mTotalSTProcessCount == mCurrentSTProcessCount) {
                CLog.i(ST_PHOTO_TAG, "FrameCollectionDone - total: %d / processCount: %d",
                        mTotalSTProcessCount, mCurrentSTProcessCount);
                result = true;
            }
        } else {
            CLog.d(ST_PHOTO_TAG, "before FrameCollection completion, another sequence ID has been arrived: " + sequenceId);
            result = false;
        }
        return result;
    }

    /**
     * Example: the first compressed picture and a second uncompressed frame are both needed, so
     * jpegCount is 1 and yuv420Count is 2. dsMode 0 without LTM gives 3, with LTM 4; a DS mode
     * with 3 frames gives 1 + 2×3 + 1 = 8.
     */
    private void calculateProcessingCount(DynamicShotInfo dynamicShotInfo) {
        int dsCondition = dynamicShotInfo.getDsCondition();
        int dsExtraInfo = dynamicShotInfo.getDsExtraInfo();
        int dsMode = PublicMetadata.getDsMode(dsCondition);
        int dsPicCnt = (dsMode == 0) ? 1 : PublicMetadata.getDsPicCnt(dsCondition);

        int jpegCount = mNeedFirstCompPic ? 1 : 0;
        int yuv420Count = 1 + (mNeedSecondUnCompPic ? 1 : 0);

        mTotalSTProcessCount = 0;
        CLog.i(ST_PHOTO_TAG, "calculateProcessingCount - jpegCount : %d yuvCount : %d", jpegCount, yuv420Count);
        if(dsMode == 0) {

            if(PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo)) {
                mTotalSTProcessCount = jpegCount + yuv420Count + 1;
            } else {
                mTotalSTProcessCount = jpegCount + yuv420Count;
            }
        } else {
            mTotalSTProcessCount = jpegCount + (yuv420Count * dsPicCnt) + 1;
        }
        // The arrival count is reset here, after the new total is set, while takeSTPicture still
        // holds the lock.
        mCurrentSTProcessCount = 0;
    }
}
