package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.net.Uri;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.processor.ProcessCallback;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.ProcessorStatusCallback;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.processor.manager.ProcessorManagerInterface;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The photo makers that take processing pictures: several frames of one dynamic shot, taken with
 * takeMultiPicture and processed through PictureProcessorManager, either in this process (the
 * result comes back into the maker's own picture path) or by the post-processing service (the
 * result is saved to a file, after a draft).
 */
abstract class ProcessingPhotoMakerBase extends PhotoMakerBase {
    /**
     * The keys this base applies itself; a maker adds its own after them.
     */
    private static final MakerPrivateKey[] PROCESSING_PRIVATE_KEYS = {
            MakerPrivateKey.ENABLE_INTELLIGENT_GUIDE,
            MakerPrivateKey.FILTER_ID,
            MakerPrivateKey.FILTER_INTENSITY,
            MakerPrivateKey.FILTER_MODE,
    };

    /**
     * Each maker builds its key list once, from the keys of this base and its own.
     */
    protected MakerPrivateKey[] mAvailableMakerPrivateKeys;

    /**
     * The baskets of the sequences whose pictures are still coming, by sequence id.
     */
    protected final Map<Integer, BasketCollector> mBasketCollectorMap = new ConcurrentHashMap<>();

    /**
     * Guards the current sequence and its capture sequence id, which are written together when a
     * capture starts and read together by the picture callbacks.
     */
    protected final Object mCurrentPictureProcessLock = new Object();
    protected ProcessRequest.Sequence<ImageBuffer> mCurrentPictureProcessSequence;
    protected int mCurrentPictureSequenceId = -1;

    protected IntelligentGuideNodeBase mIntelligentGuideNode;

    /**
     * True from the start of an in-process capture until its picture is delivered or fails;
     * makers pause their preview detections meanwhile.
     */
    protected volatile boolean mIsIPPCapturing;

    /**
     * The settings processing nodes read from each sequence (the filter keys).
     */
    protected final ConcurrentHashMap<MakerPrivateKey<?>, Object> mMakerPrivateKeys = new ConcurrentHashMap<>();

    protected BufferCallbackForwarder.BurstPictureBufferCallbackForwarder mBurstPictureCallback;

    /**
     * Only the makers that take burst pictures set this.
     */
    protected CamDevice.BurstPictureCallback mCamDeviceBurstPictureCallback;

    private final CLog.Tag PROCESSING_PHOTO_BASE_TAG = getMakerTag();

    /**
     * Makers with a capture sequence of their own replace this. The default collects each
     * sequence's pictures in its basket and hands them to PictureProcessorManager: the JPEG as the
     * draft of a post-process sequence, the main pictures as its resource images.
     */
    protected CamDevice.MultiPictureCallback mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {
        @Override
        public void onShutter(Long timestamp) {
            CallbackHelper.PictureCallbackHelper.onShutter(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, timestamp, mCamDevice);
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage,
                                   int index, int count) {
            CLog.i(PROCESSING_PHOTO_BASE_TAG, "MultiPictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b, requestIndex %d, requestListSize %d",
                    pictureData, hasThumbnailImage, index, count);

            ProcessRequest.Sequence<ImageBuffer> sequence = getCurrentSequence(
                    pictureData.getImageInfo().getCaptureResult().getSequenceId());
            if (sequence == null || sequence.isError()) {
                CLog.e(PROCESSING_PHOTO_BASE_TAG, "MultiPictureCallback onPictureTaken fail - no sequence to take it, ignore");
                return;
            }

            if (!mPictureProcessLock.lockIfFlagEnabled()) {
                CLog.e(PROCESSING_PHOTO_BASE_TAG, "MultiPictureCallback onPictureTaken fail - pictureProcess is not enabled");
                failSequence(sequence, String.format(Locale.UK, "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                        getMakerTag(), pictureData.getImageInfo().getFormat()));
                return;
            }
            try {
                if (pictureData.getImageInfo().getFormat() == ImageFormat.JPEG) {
                    // The compressed picture of a post-process sequence is its draft; the client
                    // hears of it once the draft is saved.
                    PictureProcessorManager.getInstance().process(
                            sequence.nextRequest(ProcessRequest.Usage.DRAFT_IMAGE, pictureData, camCapability));
                } else {
                    collectPicture(sequence, pictureData, camCapability, index, count);
                }
            } finally {
                mPictureProcessLock.unlock();
            }
        }

        @Override
        public void onError(CaptureFailure failure, int index, int count) {
            CLog.e(PROCESSING_PHOTO_BASE_TAG, "MultiPictureCallback onError - reason %d", failure.getReason());

            Optional.ofNullable(getCurrentSequence(failure.getSequenceId())).ifPresent(sequence -> failSequence(sequence,
                    String.format(Locale.UK, "%s : getting onError sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d",
                            getMakerTag(), failure.getSequenceId(), failure.getFrameNumber(), index, count, failure.getReason())));
        }

        @Override
        public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
            CLog.i(PROCESSING_PHOTO_BASE_TAG, "MultiPictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                    sequenceId, frameNumber);
        }

        @Override
        public void onPictureDepth(ImageBuffer depthData, CamCapability camCapability) {
            // The depth of a capture comes without its sequence id; it belongs to the current one.
            ProcessRequest.Sequence<ImageBuffer> sequence;
            synchronized (mCurrentPictureProcessLock) {
                sequence = mCurrentPictureProcessSequence;
            }
            if (sequence != null && !sequence.isError() && mPictureProcessLock.lockIfFlagEnabled()) {
                try {
                    collectPicture(sequence, depthData, camCapability, 0, 0);
                } finally {
                    mPictureProcessLock.unlock();
                }
            }
        }
    };

    /**
     * The outcome of an in-process sequence: its picture goes on through the maker's own picture
     * path, as a picture the camera took would.
     */
    private final ProcessorManagerInterface.ImmediateProcessCallback mImmediateProcessCallback
            = new ProcessorManagerInterface.ImmediateProcessCallback() {
        @Override
        public void onProcessError(int sequenceId) {
            CLog.e(PROCESSING_PHOTO_BASE_TAG, "onProcessError - sequenceId %d", sequenceId);
            mIsIPPCapturing = false;
            CallbackHelper.PictureCallbackHelper.onError(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress) {
            CLog.i(PROCESSING_PHOTO_BASE_TAG, "onProcessProgress - %s, progress %d", processResult, progress);
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> processResult) {
            CLog.i(PROCESSING_PHOTO_BASE_TAG, "onProcessCompleted - %s", processResult);
            CamDevice camDevice = mCamDevice;
            mCamDevicePictureCallback.onPictureTaken(processResult.getData(), processResult.getExtraBundle(),
                    camDevice != null ? camDevice.getCamCapability() : null, false);
        }
    };

    /**
     * What the post-processing service reports of a sequence this maker started.
     */
    private final ProcessCallback mPostProcessCallback = new ProcessCallback() {
        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress) {
            CLog.i(PROCESSING_PHOTO_BASE_TAG, "PostProcess onProcessProgress - %s, progress %d", processResult, progress);
        }

        @Override
        public void onProcessError(int sequenceId) {
            CLog.e(PROCESSING_PHOTO_BASE_TAG, "PostProcess onProcessError - sequenceId %d", sequenceId);
            CallbackHelper.PictureCallbackHelper.onError(PROCESSING_PHOTO_BASE_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onRequestCollectionCompleted(int sequenceId) {
            CallbackHelper.PictureCallbackHelper.onPostProcessingFrameCollectionCompleted(PROCESSING_PHOTO_BASE_TAG,
                    mPictureCallback, mCamDevice);
        }

        @Override
        public void onDraftPictureSaved(int sequenceId, Uri draftUri, File resultFile) {
            CallbackHelper.PictureCallbackHelper.onDraftPostProcessingPictureTaken(PROCESSING_PHOTO_BASE_TAG,
                    mPictureCallback, draftUri, resultFile, mCamDevice);
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> processResult, File resultFile) {
            CallbackHelper.PictureCallbackHelper.onPostProcessingPictureTaken(PROCESSING_PHOTO_BASE_TAG,
                    mPictureCallback, resultFile, mCamDevice);
        }
    };

    private final ProcessorStatusCallback mPostProcessorStatusListener = new ProcessorStatusCallback() {
        @Override
        public void onProcessorActive() {
            CallbackHelper.PostProcessorStatusCallbackHelper.onPostProcessorActive(PROCESSING_PHOTO_BASE_TAG,
                    mPostProcessorStatusCallback, mCamDevice);
        }

        @Override
        public void onProcessorReady() {
            CallbackHelper.PostProcessorStatusCallbackHelper.onPostProcessorReady(PROCESSING_PHOTO_BASE_TAG,
                    mPostProcessorStatusCallback, mCamDevice);
        }
    };

    private final IntelligentGuideNodeBase.NodeCallback mIntelligentGuideNodeCallback = type ->
            Optional.ofNullable(mIntelligentGuideEventCallback)
                    .ifPresent(callback -> callback.onIntelligentEvent(type, mCamDevice));

    protected ProcessingPhotoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
    }

    @Override
    public void setBurstPictureCallback(MakerInterface.BurstPictureCallback burstPictureCallback, Handler eventHandler) {
        CLog.v(PROCESSING_PHOTO_BASE_TAG, "setBurstPictureCallback " + burstPictureCallback);

        mBurstPictureCallback = BufferCallbackForwarder.BurstPictureBufferCallbackForwarder.newInstance(
                CallbackForwarder.BurstPictureCallbackForwarder.newInstance(burstPictureCallback,
                        Optional.ofNullable(eventHandler).orElse(mEventHandler)));
    }

    /**
     * Takes the pictures of the dynamic shot and processes them in this process; the result comes
     * as a processing picture.
     */
    @Override
    public synchronized void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PROCESSING_PHOTO_BASE_TAG, "takeProcessingPicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        try {
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        takeProcessingPictureInternal(dynamicShotInfo, null);
    }

    /**
     * Takes the pictures of the dynamic shot for the post-processing service, which saves a draft
     * at once and the result to the file later.
     */
    @Override
    public synchronized void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File resultFile)
            throws CamAccessException {
        CLog.i(PROCESSING_PHOTO_BASE_TAG, "takePostProcessingPicture - dynamicShotInfo %s resultFile %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, resultFile, mRunningPhysicalId, mDFovStreamType);

        try {
            ConditionChecker.checkNotNull(resultFile, "resultFile");
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }

        checkPostProcessorState();

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        takeProcessingPictureInternal(dynamicShotInfo, resultFile);
    }

    /**
     * One request per resource image of the sequence, each with the uncompressed picture; the
     * first also takes the compressed draft of a post-process sequence and the depth.
     */
    private void takeProcessingPictureInternal(DynamicShotInfo dynamicShotInfo, File resultFile)
            throws CamAccessException {
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        // A new sequence is refused while the current one still waits for pictures.
        synchronized (mCurrentPictureProcessLock) {
            if (mCurrentPictureProcessSequence != null && mCurrentPictureProcessSequence.isInProgress()) {
                throw new InvalidOperationException("previous sequence is not finished");
            }
        }

        PicCbImgSizeConfig resultSizeConfig = getPicType(MakerInterface.PicFormat.COMP) == MakerInterface.PicType.THIRD
                ? mThirdCompPicCbImgSizeConfig : getPicType(MakerInterface.PicFormat.COMP) == MakerInterface.PicType.SECOND
                ? mSecondCompPicCbImgSizeConfig : mFirstCompPicCbImgSizeConfig;
        ProcessRequest.Sequence<ImageBuffer> sequence = new ProcessRequest.Sequence<>(mPictureEncodeFormat,
                resultSizeConfig.getSize(), resultFile, dynamicShotInfo, mMakerPrivateKeys, mPictureDepthCbImageSize != null);
        initializeSequence(sequence);
        CLog.i(PROCESSING_PHOTO_BASE_TAG, "takeProcessingPictureInternal - %s", sequence);

        boolean isPostProcess = sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS;
        mBasketCollectorMap.put(sequence.getId(), new BasketCollector(ImageFormat.YUV_420_888, sequence.getTotalProcessCount())
                .addItemList(0, ImageFormat.DEPTH16, sequence.needDepth() ? 1 : 0));

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
        }
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        requestOptionsBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        requestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP),
                MakerInterface.PicFormat.UN_COMP, true);

        List<CamDeviceRequestOptions> requestOptionsList = new ArrayList<>();
        for (int index = 0; index < sequence.getTotalProcessCount(); index++) {
            requestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP),
                    MakerInterface.PicFormat.COMP, isPostProcess && index == 0);
            requestOptionsBuilder.setThumbnail(isPostProcess && index == 0 && mThumbnailCbImageSize != null);
            requestOptionsBuilder.setPicDepth(sequence.needDepth() && index == 0);
            requestOptionsList.add(requestOptionsBuilder.build());
        }

        // Set before the capture starts, since its picture may come back before takeMultiPicture
        // returns.
        mIsIPPCapturing = !isPostProcess;
        try {
            // The id and the sequence are stored together, and only after the capture started, so
            // the callbacks of a failed capture keep matching the previous pair.
            synchronized (mCurrentPictureProcessLock) {
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(requestOptionsList);
                mCurrentPictureProcessSequence = sequence;
            }
        } catch (CamDeviceException e) {
            mIsIPPCapturing = false;
            mBasketCollectorMap.remove(sequence.getId());
            throw new InvalidOperationException("takeProcessingPicture fail", e);
        }
    }

    /**
     * The hook for what a maker's sequence carries beside its pictures; it is called before the
     * sequence's first request.
     */
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        CLog.i(PROCESSING_PHOTO_BASE_TAG, "initializeSequence - sequence(id %d)", sequence.getId());
    }

    /**
     * @throws IllegalArgumentException if no dynamic shot info is given
     */
    protected void checkDynamicShotInfoForProcessingPicture(DynamicShotInfo dynamicShotInfo) {
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
    }

    /**
     * @throws InvalidOperationException if post processing has not been started for the process
     *                                   (MakerInterface.bindMakerService)
     */
    protected void checkPostProcessorState() {
        if (!PictureProcessorManager.getInstance().isPostProcessorInitialized()) {
            throw new InvalidOperationException("post processor is not initialized, bindMakerService first");
        }
    }

    protected int startBurstPictureRepeatingInternal(CamDeviceRequestOptions requestOptions) throws CamAccessException {
        CLog.v(PROCESSING_PHOTO_BASE_TAG, "startBurstPictureRepeatingInternal - %s", requestOptions);
        try {
            return mCamDevice.startBurstPictureRepeating(requestOptions);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startBurstPictureRepeating fail", e);
        }
    }

    protected int stopBurstPictureRepeatingInternal() throws CamAccessException {
        CLog.v(PROCESSING_PHOTO_BASE_TAG, "stopBurstPictureRepeatingInternal");
        try {
            return mCamDevice.stopBurstPictureRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopBurstPictureRepeating fail", e);
        }
    }

    /**
     * The end of a maker's encoding: the picture of an in-process capture is its processing
     * picture, any other a plain one.
     */
    protected void sendPictureData(CLog.Tag tag, MakerInterface.PictureCallback pictureCallback, ImageBuffer pictureData,
                                   ExtraBundle extraBundle) {
        if (mIsIPPCapturing) {
            mIsIPPCapturing = false;
            CallbackHelper.PictureCallbackHelper.onProcessingPictureTaken(tag, pictureCallback, pictureData, extraBundle, mCamDevice);
        } else {
            CallbackHelper.PictureCallbackHelper.onPictureTaken(tag, pictureCallback, pictureData, extraBundle, mCamDevice);
        }
    }

    @Override
    protected void setCamDeviceCallbacks() {
        super.setCamDeviceCallbacks();
        mCamDevice.setMultiPictureCallback(mCamDeviceMultiPictureCallback);
        mCamDevice.setBurstPictureCallback(mCamDeviceBurstPictureCallback);
        mCamDevice.setPictureDepthCallback((depthData, camCapability) ->
                mCamDeviceMultiPictureCallback.onPictureDepth(depthData, camCapability));
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return PROCESSING_PRIVATE_KEYS.clone();
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        switch (privateKey.getID()) {
            case ENABLE_INTELLIGENT_GUIDE:
                return (T) (Boolean) mIntelligentGuideNode.isActivated();
            case FILTER_ID:
            case FILTER_INTENSITY:
            case FILTER_MODE:
                return (T) mMakerPrivateKeys.get(privateKey);
            default:
                return super.getPrivateSettingInternal(privateKey);
        }
    }

    /**
     * Applies the keys of this base and returns -1, as no key of it changes repeating. Every
     * other key is the maker's: it is left alone here, so that the maker applies it after this
     * call.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        try {
            switch (privateKey.getID()) {
                case ENABLE_INTELLIGENT_GUIDE:
                    if ((Boolean) value) {
                        mIntelligentGuideNode.initialize(true);
                    } else {
                        mIntelligentGuideNode.deinitialize();
                    }
                    break;
                case FILTER_ID:
                case FILTER_INTENSITY:
                case FILTER_MODE:
                    mMakerPrivateKeys.put(privateKey, value);
                    break;
                default:
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(PROCESSING_PHOTO_BASE_TAG, "setPrivateSettingInternal fail - " + e);
        }

        return -1;
    }

    /**
     * Sets up the in-process processor for this camera, with this maker as the one it reports to,
     * and the intelligent guide node, which the maker's chains take up.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CamCapability camCapability = mCamDevice.getCamCapability();
        mIntelligentGuideNode = NodeFactory.create(IntelligentGuideNodeBase.class, mIntelligentGuideNodeCallback);

        PictureProcessorManager.getInstance().initialize(camCapability, mContext);
        PictureProcessorManager.getInstance().setImmediateProcessCallback(mImmediateProcessCallback);
        PictureProcessorManager.getInstance().addPostProcessorStatusCallback(mPostProcessorStatusListener);
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        PictureProcessorManager.getInstance().removePostProcessorStatusCallback(mPostProcessorStatusListener);
        PictureProcessorManager.getInstance().deinitialize();
        mBasketCollectorMap.clear();
        mIsIPPCapturing = false;

        // The preview lock before the picture lock, as the makers take them, so that no frame or
        // picture reaches the node while it is released.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mIntelligentGuideNode != null) {
                    mIntelligentGuideNode.release();
                    mIntelligentGuideNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    private ProcessRequest.Sequence<ImageBuffer> getCurrentSequence(int captureSequenceId) {
        synchronized (mCurrentPictureProcessLock) {
            if (captureSequenceId != mCurrentPictureSequenceId) {
                CLog.e(PROCESSING_PHOTO_BASE_TAG, "sequenceId %d is not equal with current sequence %d",
                        captureSequenceId, mCurrentPictureSequenceId);
                return null;
            }
            // Makers that build their own sequence (DualBokeh) come through here as well, so the
            // post-process reports are routed here, before the sequence's first request.
            if (mCurrentPictureProcessSequence != null
                    && mCurrentPictureProcessSequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS) {
                PictureProcessorManager.getInstance().setPostProcessCallback(
                        mCurrentPictureProcessSequence.getId(), mPostProcessCallback);
            }
            return mCurrentPictureProcessSequence;
        }
    }

    /**
     * Puts a picture into its sequence's basket, and processes the main pictures the basket then
     * lets go. An extra item goes into the sequence's bundle for the processing to take.
     */
    private void collectPicture(ProcessRequest.Sequence<ImageBuffer> sequence, ImageBuffer pictureData,
                                CamCapability camCapability, int index, int count) {
        BasketCollector basketCollector = mBasketCollectorMap.get(sequence.getId());
        if (basketCollector == null || !basketCollector.addItem(pictureData)) {
            CLog.w(PROCESSING_PHOTO_BASE_TAG, "collectPicture - sequence(id %d) takes no %s", sequence.getId(), pictureData);
            return;
        }

        if (basketCollector.isMainItem(pictureData)) {
            // Progress is index over count in percent: index 1 of 3 gives 33.
            CallbackHelper.PictureCallbackHelper.onProcessingFrameCollected(PROCESSING_PHOTO_BASE_TAG, mPictureCallback,
                    (int) (index / (float) count * 100), mCamDevice);
        } else if (pictureData.getImageInfo().getFormat() == ImageFormat.DEPTH16) {
            sequence.set(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH, pictureData);
        } else {
            sequence.set(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, pictureData);
        }

        for (ImageBuffer readyItem : basketCollector.pollReadyItems()) {
            PictureProcessorManager.getInstance().process(
                    sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, readyItem, camCapability));
        }
        if (basketCollector.isDone()) {
            mBasketCollectorMap.remove(sequence.getId());
        }
    }

    /**
     * Ends the sequence with an error. The processor that has the sequence reports the error to
     * the client, once, through its callback.
     */
    private void failSequence(ProcessRequest.Sequence<ImageBuffer> sequence, String reason) {
        mBasketCollectorMap.remove(sequence.getId());
        try {
            PictureProcessorManager.getInstance().process(sequence.errorRequest(reason));
        } catch (InvalidOperationException e) {
            // The maker was released with its processor; there is no one left to report to.
            CLog.e(PROCESSING_PHOTO_BASE_TAG, "failSequence - " + e);
        }
    }
}
