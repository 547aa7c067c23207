/*
 * Builds the automatic photo mode on top of the processing photo maker base. It sends preview
 * frames through a background node chain for QR code, scene, intelligent guide and palm detection,
 * and sends captured YUV pictures through a watermark, JPEG and HEIF node chain whose final output
 * goes to the app's picture callback. JPEG pictures from the device skip that chain and go to the
 * app directly. Burst captures are tagged per sequence id as NORMAL or AGIF, and that tag picks
 * where each frame and start/stop event is sent. Nodes exist only between initializeMaker and
 * releaseMaker, and both methods swap them while holding the preview and picture process locks
 * that the camera callbacks also take.
 */
package com.samsung.android.camera.core2.maker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.BurstPictureCallbackHelper;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.PictureCallbackHelper;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.PreviewCallbackHelper;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.ThumbnailCallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.AgifNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is to provide the photo mode characteristics.
 */
class AutoPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag AUTO_PHOTO_TAG = new CLog.Tag(AutoPhotoMaker.class.getSimpleName());
    /**
     * Divisor used by the JPEG and HEIF progress callbacks to squeeze node progress into the last
     * part of the reported range; with integer division a node progress of 55 is reported as 55 /
     * 10 + 90 = 95.
     */
    private static final int TRANSLATE_PROGRESS_INDEX = 10;

    /**
     * Maps a burst sequence id to its mode so the burst callbacks know whether frames go to the
     * AGIF node or to the app. Entries are added by the synchronized start methods and removed in
     * onBurstRequestRemoved, which runs from a device callback that takes no maker lock, hence the
     * concurrent map.
     */
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();
    /**
     * Collects uncompressed burst frames into an animated result; created in initializeMaker and
     * released and nulled in releaseMaker like the other picture nodes.
     */
    private AgifNode mAgifNode;
    /**
     * Head of the picture encode chain: YUV pictures enter here and its output port feeds the JPEG
     * node.
     */
    private WaterMarkNode mWaterMarkNode;
    /**
     * Tail of the picture encode chain; its output port delivers to mEncodeResultCallback.
     */
    private SecHeifNode mHeifNode;
    /**
     * Middle of the picture encode chain; it is given a fresh compress configuration before each
     * YUV picture is pushed into the chain.
     */
    private JpegNodeBase mJpegNode;
    /**
     * Scene, QR code and palm nodes run on preview frames through the background chain; they are
     * also read and configured through the private settings.
     */
    private SceneDetectionNodeBase mSceneDetectionNode;
    private SaivQRCodeNode mSaivQRCodeNode;
    private DmcPalmNode mDmcPalmNode;
    /**
     * Runs each preview frame through the background detection chain; built last in
     * initializeMaker because it needs all four chain nodes.
     */
    private BackgroundNodeChainExecutor mAutoBgNodeChainExecutor;

    /**
     * Only sets formats and device callbacks here; no node exists until initializeMaker runs, so
     * the callbacks depend on the process locks to keep them away from unset nodes.
     */
    public AutoPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);

        // Uncompressed outputs are all YUV_420_888 and compressed ones JPEG, so a request for
        // PicFormat.UN_COMP gives YUV pictures for the encode chain and PicFormat.COMP gives
        // device-encoded JPEG.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // A frame is handled only when the preview lock can be taken; otherwise it is dropped
        // without notice. Holding the lock keeps releaseMaker from releasing the executor while
        // the frame is in the chain, and the chain sees the frame before the app callback does.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mAutoBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    PreviewCallbackHelper.onPreviewFrame(AUTO_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Routes a single captured picture by its format: YUV enters the encode chain, JPEG goes
        // straight to the app, and every picture also reaches the intelligent guide node.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onPictureTaken(@NonNull ImageBuffer pictureData,
                                       @NonNull ExtraBundle extra,
                                       @NonNull CamCapability camCapability,
                                       boolean hasThumbnailImage) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // If the picture lock cannot be taken the picture is not processed, and the app
                // gets an error with code 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo autoImageInfo = pictureData.getImageInfo();
                        switch (autoImageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888: {
                                // The configuration is set on the JPEG node before the picture is
                                // pushed into the watermark node, so the JPEG stage compresses
                                // this picture with its own strides and capability.
                                JpegNodeBase.CompressConfiguration autoCompressConfiguration = new JpegNodeBase.CompressConfiguration();
                                autoCompressConfiguration.compressType = 0;
                                autoCompressConfiguration.camCapability = camCapability;
                                autoCompressConfiguration.addThumbnail = true;
                                // Row stride and height slice are copied from the buffer because
                                // they can differ from the picture size, and the encoder must step
                                // through the buffer the same way it was written.
                                autoCompressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                autoCompressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();

                                mJpegNode.setCompressConfiguration(autoCompressConfiguration);
                                // Setting the watermark input starts the chain watermark -> JPEG
                                // -> HEIF, whose result reaches the app through
                                // mEncodeResultCallback and not in this method.
                                Node.set(mWaterMarkNode.INPUTPORT_PICTURE, pictureData);
                                break;
                            }
                            case ImageFormat.JPEG: {
                                // When the device gave no thumbnail, one is made from the JPEG
                                // itself before the picture is delivered.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                PictureCallbackHelper.onPictureTaken(AUTO_PHOTO_TAG, mPictureCallback, pictureData, extra, mCamDevice);
                                break;
                            }
                            // Unsupported formats are only logged; no error callback is sent, and
                            // the picture still reaches the intelligent guide below.
                            default: {
                                CLog.e(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + autoImageInfo.getFormat());
                                break;
                            }
                        }
                        // Runs for every format, the unsupported one included, while the picture
                        // lock is still held.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onError(@NonNull CaptureFailure captureFailure) {
                // Passes the device failure reason through unchanged, unlike the node error
                // callbacks below, which always report 0.
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());
                PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onShutter(@NonNull Long timeStamp) {
                PictureCallbackHelper.onShutter(AUTO_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };

        // Burst frames and burst events are dispatched by the mode stored for their sequence id;
        // ids with no entry match neither branch and are ignored.
        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(@NonNull ImageBuffer pictureData,
                                            @NonNull CamCapability camCapability,
                                            boolean hasThumbnailImage) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // The sequence id comes from the frame's capture result; without one the frame
                // cannot be matched to a burst and is dropped.
                CaptureResult captureResult = pictureData.getImageInfo().getCaptureResult();
                if (captureResult != null) {
                    int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();

                    // AGIF frames go to the AGIF node under the picture lock; if the lock is
                    // unavailable the frame is dropped and only logged, with no app error.
                    if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                        }
                    } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                        // NORMAL frames are compressed JPEG, so they go to the app directly
                        // without the picture lock, after a thumbnail is made from the JPEG if the
                        // device gave none.
                        if (!hasThumbnailImage) {
                            sendJpegThumbnail(pictureData);
                        }
                        BurstPictureCallbackHelper.onBurstPictureTaken(AUTO_PHOTO_TAG, mBurstPictureCallback, pictureData, mCamDevice);
                    }
                } else {
                    CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                }
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);

                // Marks the burst start: AGIF bursts notify the AGIF event callback when one is
                // set, NORMAL bursts the burst picture callback.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback)
                            .ifPresent(callback -> callback.onAgifBurstPictureStarted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    BurstPictureCallbackHelper.onBurstPictureStarted(AUTO_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestError(@NonNull CaptureFailure captureFailure) {
                CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", captureFailure.getSequenceId());
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);

                // Completion is dispatched before the map entry is removed, because both lookups
                // above need the stored mode.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback)
                            .ifPresent(callback -> callback.onAgifBurstPictureCompleted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    BurstPictureCallbackHelper.onBurstPictureCompleted(AUTO_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }

                mBurstSequenceIdMap.remove(sequenceId);
            }
        };
    }

    /**
     * Burst kinds kept in mBurstSequenceIdMap: NORMAL delivers device JPEG frames to the app, AGIF
     * feeds uncompressed frames to the AGIF node.
     */
    private enum BURST_MODE {
        NORMAL,
        AGIF,
    }

    @Override
    protected int getMakerIndex() {
        return 1;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return AUTO_PHOTO_TAG;
    }

    @Override
    public synchronized int startAgifBurstPictureRepeating(@NonNull DynamicShotInfo dynamicShotInfo,
                                                           @NonNull File resultFile, @IntRange(from = 1) int burstFps)
            throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(resultFile, "resultFile");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // The node gets the frame interval in milliseconds by integer division, so 15 fps gives
        // 1000 / 15 = 66. A false return from prepareTakePicture stops the call before any request
        // is sent.
        if (!mAgifNode.prepareTakePicture(resultFile, (int)(1000 / burstFps))) {
            throw new InvalidOperationException("Agif is capturing");
        }

        CamDeviceRequestOptions.Builder autoRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        autoRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        // Capture hint 2 here differs from the 1 used by the normal burst, and the request asks
        // for uncompressed pictures, which are YUV, as the AGIF node input.
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        autoRequestOptionsBuilder.setMainPreview(true);
        autoRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);

        // The id returned by the base class becomes the key that the burst callbacks look up.
        int sequenceId = super.startBurstPictureRepeatingInternal(autoRequestOptionsBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.AGIF);

        return sequenceId;
    }

    @Override
    public synchronized int startBurstPictureRepeating(@NonNull DynamicShotInfo dynamicShotInfo,
                                                       @IntRange(from = 1) int burstFps) throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder autoRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        autoRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        autoRequestOptionsBuilder.setMainPreview(true);
        autoRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
        autoRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        int sequenceId = super.startBurstPictureRepeatingInternal(autoRequestOptionsBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.NORMAL);

        return sequenceId;
    }

    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_PHOTO_TAG, "stopAgifBurstPictureRepeating");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        mAgifNode.stopPicture();

        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_PHOTO_TAG, "stopBurstPictureRepeating");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder autoRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();

        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            autoRequestOptionsBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        // Chooses the output: with an encode format other than -1 and no active watermark, the
        // device returns JPEG, which reaches the app directly. Otherwise it returns YUV, which
        // goes through the watermark, JPEG and HEIF chain. -1 is also the value for which
        // initializeMaker initializes the HEIF node with true and the JPEG node with false.
        if (mPictureEncodeFormat != -1 && !mWaterMarkNode.isActivated()) {
            autoRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
            autoRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        } else {
            autoRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);
        }

        // Device failures surface to the caller as InvalidOperationException, with the original
        // exception as its cause.
        try {
            mCamDevice.takePicture(autoRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @SuppressWarnings("CheckResult")
    @Override
    protected void onPreviewResult(@NonNull CaptureResult result, @Nullable CamCapability camCapability) {
        Optional.ofNullable(mIntelligentGuideNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(result));
        Optional.ofNullable(mSceneDetectionNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.onRepeatingCaptureResult(result, !mIsIPPCapturing));
        Optional.ofNullable(mSaivQRCodeNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.enablePreviewDetection(!mIsIPPCapturing));
    }

    @Override
    protected void initializeSequence(@NonNull ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);

        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() != null) {
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP, Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }
    }

    @NonNull
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] privateKeys = new MakerPrivateKey[] {
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    MakerPrivateKey.ENABLE_WATERMARK,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    MakerPrivateKey.WATERMARK_IMAGE,
                    MakerPrivateKey.WATERMARK_PADDING_POSITION,
            };

            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + privateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length, privateKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    @Nullable
    @Override
    @SuppressLint("CheckResult")
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION: {
                return (T)(Integer)mDmcPalmNode.getDeviceOrientation();
            }
            case ENABLE_PALM_DETECTION: {
                return (T)(Boolean)mDmcPalmNode.isActivated();
            }
            case ENABLE_QR_CODE_DETECTION: {
                return (T)(Boolean)mSaivQRCodeNode.isActivated();
            }
            case ENABLE_WATERMARK: {
                return (T)(Boolean)mWaterMarkNode.isActivated();
            }
            case PALM_DETECTION_INTERVAL: {
                return (T)(Long)mDmcPalmNode.getInterval();
            }
            case PALM_DETECTION_MODE: {
                return (T)(Integer)mDmcPalmNode.getMode();
            }
            case QR_CODE_DETECTION_INTERVAL: {
                return (T)(Long)mSaivQRCodeNode.getInterval();
            }
            case QR_CODE_DETECTION_MODE: {
                return (T)(Integer)mSaivQRCodeNode.getQRDetectionMode();
            }
            case SCENE_DETECTION_MODE: {
                return (T)(Integer)mSceneDetectionNode.getSceneDetectMode();
            }
            case SUPPORTED_SCENE_MODE: {
                return (T)mSceneDetectionNode.getSupportedSceneMode();
            }
            case WATERMARK_IMAGE: {
                return (T)mWaterMarkNode.getWaterMarkImage();
            }
            case WATERMARK_PADDING_POSITION: {
                return (T)mWaterMarkNode.getPaddingPosition();
            }
            default: {
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
            }
        }
    }

    @Override
    @SuppressLint("CheckResult")
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey, @Nullable T value) {
        int result = super.setPrivateSettingInternal(privateKey, value);
        try {
            switch (privateKey.getID()) {
                case DEVICE_ORIENTATION: {
                    // Notify device orientation to Node
                    mSceneDetectionNode.setDeviceOrientation((Integer)value);
                    mIntelligentGuideNode.setDeviceOrientation((Integer)value);
                    mDmcPalmNode.setDeviceOrientation((Integer)value);
                    break;
                }
                case ENABLE_PALM_DETECTION: {
                    // A null value fails on unboxing with NullPointerException, which the catch
                    // clauses below do not handle.
                    if ((Boolean)value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }

                    // The palm repeating key follows the boolean directly, while
                    // PALM_DETECTION_MODE below takes it from the setMode result.
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean)value);
                    break;
                }
                case ENABLE_QR_CODE_DETECTION: {
                    if ((Boolean)value) {
                        mSaivQRCodeNode.initialize(true);
                    } else {
                        mSaivQRCodeNode.deinitialize();
                    }

                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (Boolean)value);
                    break;
                }
                case ENABLE_WATERMARK: {
                    if ((Boolean)value) {
                        mWaterMarkNode.initialize(true);
                    } else {
                        mWaterMarkNode.deinitialize();
                    }
                    break;
                }
                case PALM_DETECTION_INTERVAL: {
                    mDmcPalmNode.setInterval((Long)value);
                    break;
                }
                case PALM_DETECTION_MODE: {
                    // setMode reports whether the new mode needs the repeating request, and that
                    // result enables or disables the palm repeating key.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer)value);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                }
                case QR_CODE_DETECTION_INTERVAL: {
                    mSaivQRCodeNode.setInterval((Long)value);
                    break;
                }
                case QR_CODE_DETECTION_MODE: {
                    mSaivQRCodeNode.setQRDetectionMode((Integer)value);
                    break;
                }
                case SCENE_DETECTION_MODE: {
                    // Any mode above zero enables scene detection. Going from active mode 1 to
                    // mode 2 deinitializes, stores 2 and initializes again. Setting the same
                    // active mode skips the first deinitialize but still calls initialize. Mode 0
                    // stores 0, deinitializes and disables the repeating key.
                    boolean enable = (Integer)value > 0;

                    if (enable && mSceneDetectionNode.isActivated() &&
                            !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                        mSceneDetectionNode.deinitialize();
                    }
                    CLog.i(AUTO_PHOTO_TAG, "SCENE_DETECTION_MODE : mode = %d, enable = %b", value, enable);

                    mSceneDetectionNode.setSceneDetectMode((Integer)value);

                    if (enable) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }

                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, enable);
                    break;
                }
                case WATERMARK_IMAGE: {
                    mWaterMarkNode.setWaterMarkImage((Bitmap)value);
                    break;
                }
                case WATERMARK_PADDING_POSITION: {
                    mWaterMarkNode.setPaddingPosition((Point)value);
                    break;
                }
                default: {
                    // Keys not handled here are accepted only if the parent lists them. Otherwise
                    // UnsupportedOperationException is thrown, and it is not caught below.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
                    }
                }
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(AUTO_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return result;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(AUTO_PHOTO_TAG, "initializeMaker E");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);

                // Picks the encoder by encode format: for -1 the HEIF node is initialized with
                // true and the JPEG node with false, and for any other value the reverse. Both
                // nodes stay connected in the chain either way.
                if (mPictureEncodeFormat == -1) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }
                mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability), mWaterMarkCallback);
                // Wired inside the picture lock so a picture callback never finds a half-built
                // chain. The HEIF output goes to mEncodeResultCallback, which delivers the final
                // picture.
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The AGIF frame size is the size nearest to the first compressed picture size that
            // has a fixed width of 640.
            mAgifNode = new AgifNode(ImageUtils.getNearestSizeWithFixedWidth(mFirstCompPicCbImgSizeConfig.getSize(), 640),
                    30, mAgifNodeCallback, mContext);
            mAgifNode.initialize(true);
            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewSurfaceSize, mQRCodeCallback);

            // The stream type stays null unless the sensor crop feature is available; it then
            // picks which active array size the scene detection node is given.
            Integer streamType = null;
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureRequest.get(mPictureRequestBuilderMap,
                        mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }

            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewSurfaceSize,
                            camCapability.getSensorInfoActiveArraySize(streamType),
                            camCapability.getLensFacing(), camCapability.getSensorOrientation(), mContext),
                    mSceneDetectionCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            // Frames pass through the chain in this order: QR code, scene detection, intelligent
            // guide, palm. The intelligent guide node comes from the base class and is not created
            // here.
            NodeChain<ImageBuffer, Void> autoBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(1, Node.PORT_TYPE_BACKGROUND_PREVIEW){});
            autoBgPrevNodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBgPrevNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBgPrevNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mAutoBgNodeChainExecutor = new BackgroundNodeChainExecutor(autoBgPrevNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(AUTO_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(AUTO_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mAgifNode != null) {
                    mAgifNode.release();
                    mAgifNode = null;
                }

                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }

                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }

                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The three detection nodes get no direct release call in this method; they belong to
            // the chain the executor ran, and their fields are cleared after the executor is
            // released.
            if (mAutoBgNodeChainExecutor != null) {
                mAutoBgNodeChainExecutor.release();
                mAutoBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
            mSaivQRCodeNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    /**
     * Forwards AGIF node events to the app. Progress is reported as the node's current capture
     * count, not the raw progress value, and the thumbnail as JPEG.
     */
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            Optional.ofNullable(mAgifEventCallback)
                    .ifPresent(callback -> callback.onProgress(mAgifNode.getCurrentCaptureCount(), mCamDevice));
        }

        @Override
        public void onComplete(File file, Size thumbnailSize) {
            Optional.ofNullable(mAgifEventCallback)
                    .ifPresent(callback -> callback.onCaptureResult(file, thumbnailSize, mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer byteBuffer, Size size) {
            ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback, byteBuffer, ImageFormat.JPEG, size, mCamDevice);
        }
    };

    /**
     * Forwards each detected palm rectangle with its timestamp, when a palm detection callback is
     * set.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            Optional.ofNullable(mPalmDetectionEventCallback)
                    .ifPresent(callback -> callback.onPalmDetection(timestamp, palmRect, mCamDevice));
        }
    };

    /**
     * JPEG encode events go to the picture callback. The node's error code is not passed on; 0 is
     * always reported.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onProgress(int translateProgress) {
            PictureCallbackHelper.onProgress(AUTO_PHOTO_TAG, mPictureCallback, (translateProgress / TRANSLATE_PROGRESS_INDEX) + 90, mCamDevice);
        }

        @Override
        public void onError(int error) {
            PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onThumbnail(@NonNull DirectBuffer buffer, @NonNull int format, @NonNull Size sized) {
            // The thumbnail buffer is wrapped with its stride set to its own width and height, so
            // it is treated as having no row padding.
            ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback, ImageBuffer.wrap(buffer,
                    new ImageInfo(sized, format, 0, null,
                            new ImageInfo.StrideInfo(sized, sized.getWidth(), sized.getHeight()))), mCamDevice);
        }
    };

    /**
     * Forwards QR code results and errors to the QR detection callback when one is set.
     */
    private final SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {
        @Override
        public void onQRCodeDetected(String resultStr, int[] boundary) {
            Optional.ofNullable(mQRCodeDetectionEventCallback)
                    .ifPresent(callback -> callback.onQRCodeDetected(resultStr, boundary, mCamDevice));
        }

        @Override
        public void onError(int error) {
            Optional.ofNullable(mQRCodeDetectionEventCallback)
                    .ifPresent(callback -> callback.onError(error, mCamDevice));
        }
    };

    /**
     * Forwards each detected scene and its optional info array to the scene detection callback
     * when one is set.
     */
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int scene, @Nullable long[] sceneDetectionInfo) {
            Optional.ofNullable(mSceneDetectionEventCallback)
                    .ifPresent(callback -> callback.onSceneDetectionEvent(scene, sceneDetectionInfo, mCamDevice));
        }
    };

    /**
     * HEIF encode events are reported the same way as JPEG ones: progress rescaled to 90 and
     * above, errors always as 0.
     */
    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onProgress(int translateProgress) {
            PictureCallbackHelper.onProgress(AUTO_PHOTO_TAG, mPictureCallback, (translateProgress / TRANSLATE_PROGRESS_INDEX) + 90, mCamDevice);
        }

        @Override
        public void onError(int error) {
            PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onThumbnail(@NonNull DirectBuffer buffer, @NonNull int format, @NonNull Size sized) {
            ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback, ImageBuffer.wrap(buffer,
                    new ImageInfo(sized, format, 0, null,
                            new ImageInfo.StrideInfo(sized, sized.getWidth(), sized.getHeight()))), mCamDevice);
        }
    };

    /**
     * A watermark failure reaches the app as a picture error with code 0.
     */
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    @SuppressWarnings("unchecked")
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = ((data, extra) -> {
        CLog.v(AUTO_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        sendPictureData(AUTO_PHOTO_TAG, mPictureCallback, data, extra);
    });
}
