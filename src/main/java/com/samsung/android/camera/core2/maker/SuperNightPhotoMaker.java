/*
 * Sets up and runs a night-shot capture session. Preview frames pass through a background node
 * chain for scene detection, intelligent guide and palm detection before reaching the client
 * preview callback. Picture frames are either encoded through a JPEG node that feeds a HEIF node,
 * or, when they already arrive as JPEG, handed straight to the client. connectCamDevice checks the
 * configuration, picks raw stream sizes and per-stream option bits, starts the maker
 * initialization thread and creates the capture session. initializeMaker builds the nodes while
 * holding the preview and picture process locks, and releaseMaker tears them down under the same
 * locks in the same order. Node callbacks turn encoder progress, errors and thumbnails into calls
 * on the client picture and thumbnail callbacks.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Photo maker for controlling SuperNight feature.
 *
 * <p>Main Preview -> Preview callback
 */
class SuperNightPhotoMaker extends ProcessingPhotoMakerBase {
    /**
     * Log tag used by every log line and callback-helper call in this class, and also returned by
     * getMakerTag.
     */
    private static final CLog.Tag SUPER_NIGHT_PHOTO_TAG =
            new CLog.Tag(SuperNightPhotoMaker.class.getSimpleName());

    /**
     * Created in initializeMaker over the background preview chain, and released and set to null
     * in releaseMaker. The preview callback uses it only while holding the preview process lock,
     * and releaseMaker nulls it under that same lock.
     */
    private MakerBase.BackgroundNodeChainExecutor mSuperNightBgNodeChainExecutor;

    /**
     * Created in initializeMaker with its output port wired to the HEIF node's input, and released
     * in releaseMaker. Of the two encoders, only this one is fed directly; uncompressed YUV
     * pictures enter the encode path here.
     */
    private JpegNodeBase mJpegNode;
    /**
     * Second stage of the encode path. Its output port delivers to mEncodeResultCallback, so every
     * encoded picture from the YUV branch leaves through this node.
     */
    private SecHeifNode mHeifNode;
    /**
     * Sits first in the background preview chain. It also backs the SCENE_DETECTION_MODE and
     * SUPPORTED_SCENE_MODE private settings, and it receives repeating capture results in
     * onPreviewResult.
     */
    private SceneDetectionNodeBase mSceneDetectionNode;

    /**
     * Last node of the background preview chain and the source of all palm-detection private
     * settings. releaseMaker only sets it to null, after the executor that holds its chain has
     * been released.
     */
    private DmcPalmNode mDmcPalmNode;

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(@NonNull Long timestamp, @NonNull Rect palmRect) {
            // Palm rectangles are forwarded only if a palm detection event callback is registered;
            // with none registered, the rectangle is dropped.
            Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(callback ->
                    callback.onPalmDetection(timestamp, palmRect, mCamDevice));
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int reason) {
            // Encoder errors reach the client with reason 0; the node's own reason code is not
            // passed on.
            CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);
        }

        @Override
        public void onProgress(int percentage) {
            // Maps encoder progress 0..100 onto the last tenth of the client progress range using
            // integer division. For example, 55 becomes 5 + 90 = 95 and 100 becomes 100, while
            // anything below 10 reports 90.
            CallbackHelper.PictureCallbackHelper.onProgress(SUPER_NIGHT_PHOTO_TAG, mPictureCallback,
                    (percentage / 10) + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(@NonNull DirectBuffer byteBuffer, int dataSpace,
                @NonNull Size size) {
            // Wraps the node's thumbnail bytes with timestamp 0 and stride info whose row stride
            // equals the width and whose height slice equals the height. The buffer is therefore
            // described as tightly packed, with no row padding.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SUPER_NIGHT_PHOTO_TAG,
                    mThumbnailCallback, ImageBuffer.wrap(byteBuffer,
                            new ImageInfo(size, dataSpace, 0L, null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(),
                                            size.getHeight()))),
                    mCamDevice);
        }
    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback =
            new SceneDetectionNodeBase.NodeCallback() {
                @Override
                public void onDetectScene(int sceneIndex, long[] detectionResult) {
                    // Forwards the scene index and the raw detection array only when a scene
                    // detection event callback is registered; otherwise the result is dropped.
                    Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(callback ->
                            callback.onSceneDetectionEvent(
                                    sceneIndex, detectionResult, mCamDevice));
                }
            };

    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int reason) {
            // Mirrors the JPEG node's error handling, so the client sees reason 0 whichever
            // encoder failed.
            CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);
        }

        @Override
        public void onProgress(int percentage) {
            // Uses the same 90..100 progress mapping as the JPEG node. Worked example: a
            // percentage of 30 is reported as 93.
            CallbackHelper.PictureCallbackHelper.onProgress(SUPER_NIGHT_PHOTO_TAG, mPictureCallback,
                    (percentage / 10) + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(@NonNull DirectBuffer byteBuffer, int dataSpace,
                @NonNull Size size) {
            // Builds the same tightly packed ImageInfo as the JPEG thumbnail path, so thumbnails
            // look alike to the client whichever encoder produced them.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SUPER_NIGHT_PHOTO_TAG,
                    mThumbnailCallback, ImageBuffer.wrap(byteBuffer,
                            new ImageInfo(size, dataSpace, 0L, null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(),
                                            size.getHeight()))),
                    mCamDevice);
        }
    };

    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback =
            (imageBuffer, extraBundle) -> {
                // Receives the final output of the JPEG-to-HEIF chain, as registered on the HEIF
                // output port in initializeMaker.
                CLog.v(SUPER_NIGHT_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + imageBuffer);
                // Passes the encoded buffer and its extra bundle on to the client picture callback
                // through the base class helper.
                sendPictureData(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, imageBuffer, extraBundle);
            };

    public SuperNightPhotoMaker(@NonNull Handler eventHandler, @NonNull Context context) {
        super(eventHandler, context);
        // Preview and thumbnail streams use YUV; every compressed picture slot uses JPEG and every
        // uncompressed slot uses YUV. connectCamDevice copies these formats into the session's
        // image callback configs.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = (imageBuffer, camCapability) -> {
            // If the preview process flag is disabled, lockIfFlagEnabled fails and the frame is
            // skipped entirely: neither the background chain nor the client sees it.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The frame is queued to the background chain before it is forwarded to the
                    // client, and each frame gets a fresh ExtraBundle.
                    mSuperNightBgNodeChainExecutor.execute(imageBuffer, ExtraBundle.obtain());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(SUPER_NIGHT_PHOTO_TAG,
                            mMainPreviewCallback, imageBuffer, mCamDevice);
                } finally {
                    // Unlocking in finally keeps an exception from the chain or the client
                    // callback from leaving the lock held. A held lock would block initializeMaker
                    // and releaseMaker, which take the same lock.
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(@NonNull CaptureFailure captureFailure) {
                CLog.i(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onError %d",
                        captureFailure.getReason());
                // Unlike node errors, camera capture failures keep their real failure reason when
                // reported to the client.
                CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG, mPictureCallback,
                        captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber) {
                CLog.i(SUPER_NIGHT_PHOTO_TAG,
                        "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, lastFrameNumber);
            }

            @Override
            public void onPictureTaken(@NonNull ImageBuffer pictureData,
                    @NonNull ExtraBundle extraBundle, @NonNull CamCapability camCapability,
                    boolean hasThumbnailImage) {
                CLog.i(SUPER_NIGHT_PHOTO_TAG,
                        "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);
                // Picture handling runs only while the picture process flag is enabled, under the
                // picture process lock, so the encoder nodes cannot be released partway through.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo superNightImageInfo = pictureData.getImageInfo();
                        switch (superNightImageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888: {
                                // YUV pictures are encoded here. The row stride and height slice
                                // are copied from the picture so the encoder reads padded rows
                                // correctly, and a thumbnail is requested from the encoder.
                                JpegNodeBase.CompressConfiguration superNightCompressConfiguration
                                        = new JpegNodeBase.CompressConfiguration();
                                superNightCompressConfiguration.compressType = 0;
                                superNightCompressConfiguration.camCapability = camCapability;
                                superNightCompressConfiguration.addThumbnail = true;
                                superNightCompressConfiguration.rowStride =
                                        pictureData.getImageInfo().getStrideInfo().getRowStride();
                                superNightCompressConfiguration.heightSlice =
                                        pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(
                                        superNightCompressConfiguration);
                                // Pushes the frame into the JPEG node's input port. The encoded
                                // result reaches the client through mEncodeResultCallback, not
                                // through this method.
                                Node.set(mJpegNode.INPUTPORT_PICTURE, pictureData);
                            }
                            break;
                            case ImageFormat.JPEG: {
                                // When the camera delivered no separate thumbnail,
                                // sendJpegThumbnail produces one from the JPEG before the picture
                                // itself is forwarded.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(
                                        SUPER_NIGHT_PHOTO_TAG, mPictureCallback, pictureData,
                                        extraBundle, mCamDevice);
                            }
                            break;
                            default: {
                                // For an unsupported format, nothing is sent to the picture
                                // callback; the frame is only logged.
                                CLog.e(SUPER_NIGHT_PHOTO_TAG,
                                        "PictureCallback onPictureTaken fail - unsupported pictureFormat"
                                                + superNightImageInfo.getFormat());
                            }
                            break;
                        }
                        // Every picture that passes the lock, whatever its format, is also fed to
                        // the intelligent guide node's picture input port.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(SUPER_NIGHT_PHOTO_TAG,
                            "PictureCallback onPictureTaken fail - pictureProcess is not enabled");

                    // With processing disabled, the client gets an error with reason 0 instead of
                    // a picture.
                    CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG,
                            mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(@NonNull Long timeStamp) {
                // Shutter timestamps are forwarded to the client unchanged.
                CallbackHelper.PictureCallbackHelper.onShutter(SUPER_NIGHT_PHOTO_TAG,
                        mPictureCallback, timeStamp, mCamDevice);
            }
        };
    }

    /**
     * Requires a camera device, a configuration that has parameters and a sized first picture
     * config, and a state callback. Passing the device that is already in use turns the connect
     * into a recovery.
     */
    @Override
    public synchronized void connectCamDevice(@NonNull CamDevice camDevice,
            @NonNull DeviceConfiguration deviceConfiguration,
            @NonNull MakerInterface.StateCallback stateCallback, @Nullable Handler callbackHandler)
            throws CamAccessException {
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice,
                deviceConfiguration, Integer.toHexString(System.identityHashCode(stateCallback)));
        // Raw picture settings are cleared on every connect, so sizes chosen for an earlier device
        // are not reused when the PPP capability is off or no raw stream matches.
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;
        mThirdRawPicCbImgSizeConfig = null;
        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mThirdRawPicCbImageFormat = 0;
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(),
                "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(),
                "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(
                deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(),
                "FirstPicCbImgSizeConfig-Size");
        // The second and third picture configs are optional, but when one is present it must carry
        // a size.
        Optional.ofNullable(deviceConfiguration.getSecondPicCbImgSizeConfig()).ifPresent(
                SecondCompPicCbImgSizeConfig ->
                        ConditionChecker.checkNotNull(SecondCompPicCbImgSizeConfig.getSize(),
                                "SecondPicCbImgSizeConfig-Size"));
        Optional.ofNullable(deviceConfiguration.getThirdPicCbImgSizeConfig()).ifPresent(
                ThirdCompPicCbImgSizeConfig -> {
                    ConditionChecker.checkNotNull(ThirdCompPicCbImgSizeConfig.getSize(),
                            "ThirdPicCbImgSizeConfig-Size");
                });
        ConditionChecker.checkNotNull(stateCallback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Reconnecting to the same device switches to the RECONNECTING transition and later
        // releases the existing nodes before they are rebuilt.
        boolean forRecovering = camDevice.equals(mCamDevice);
        // The transition is checked before mCamDevice or any surface field is overwritten, so a
        // rejected transition leaves the previous connection's fields intact.
        getCamDeviceSessionState().checkTransitState(forRecovering ?
                MakerBase.CamDeviceSessionState.RECONNECTING :
                MakerBase.CamDeviceSessionState.CONNECTING
        );

        // State events are posted on callbackHandler, or on the maker's own event handler when
        // callbackHandler is null.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(
                stateCallback, (Handler) Optional.ofNullable(callbackHandler)
                        .orElse(mEventHandler));

        Size mainPreviewSurfaceSize;
        // An explicit preview size wins. Otherwise the size is read from the preview surface, and
        // it stays null when neither is given. If the surface's buffer queue has been abandoned,
        // the read fails with InvalidOperationException.
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else {
            mainPreviewSurfaceSize = null;
            if (deviceConfiguration.getMainPreviewSurface() != null) {
                try {
                    mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration
                            .getMainPreviewSurface());
                } catch (NativeUtils.BufferQueueAbandonedException e) {
                    throw new InvalidOperationException(
                            "getSurfaceSize for previewSurface fail", e);
                }
            }
        }

        CamCapability camCapability = camDevice.getCamCapability();
        mCamDevice = camDevice;

        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mExtraSurface = deviceConfiguration.getExtraSurface();
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();
        mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();

        // Raw streams are set up only when the PPP capability flag is set; otherwise all three raw
        // configs stay null with format 0.
        if (camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
            if (camCapability.getSamsungFeatureSingleCamSupportMultiRawStream()) {
                // Use the first raw stream that covers the first picture size
                for (SuperNightRawStreamConfig superNightRawStreamConfig :
                        camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
                    // Picks the first listed raw stream that covers the first picture size in both
                    // dimensions. For a 4000x3000 picture with configs 3840x2160 then 4080x3060,
                    // the second is chosen. If no config covers the picture, no raw stream is
                    // configured.
                    final Size rawStreamConfigSize = superNightRawStreamConfig.getSize();
                    if (rawStreamConfigSize.getWidth() >= mFirstCompPicCbImgSizeConfig.getSize()
                            .getWidth() && rawStreamConfigSize.getHeight() >=
                            mFirstCompPicCbImgSizeConfig.getSize().getHeight()) {

                        mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                new Size(rawStreamConfigSize.getWidth(),
                                        rawStreamConfigSize.getHeight()),
                                Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                        break;
                    }
                }
            } else {
                for (SuperNightRawStreamConfig superNightRawStreamConfig :
                        camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
                    // Assigns up to three distinct sizes in list order. The first entry fills the
                    // first slot, the first size that differs from it fills the second, and later
                    // sizes that differ from both overwrite the third, so the last such entry
                    // wins. Entries repeating an earlier size are skipped.
                    Size rawStreamConfigSize = superNightRawStreamConfig.getSize();
                    if (mFirstRawPicCbImgSizeConfig == null) {
                        mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                new Size(rawStreamConfigSize.getWidth(),
                                        rawStreamConfigSize.getHeight()),
                                Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                    } else if (!Objects.equals(mFirstRawPicCbImgSizeConfig.getSize(),
                            rawStreamConfigSize)) {
                        if (mSecondRawPicCbImgSizeConfig == null) {
                            mSecondRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                    new Size(rawStreamConfigSize.getWidth(),
                                            rawStreamConfigSize.getHeight()),
                                    Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                            mSecondRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                            // The option combines base value 2 with the stream's device id shifted
                            // into the upper 16 bits. For example, id "2" gives 2 | 0x20000 =
                            // 0x20002.
                            mSecondRawPicCbOption = 2;
                            mSecondRawPicCbOption |= Integer.parseInt(
                                    mSecondRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                        } else if (!Objects.equals(mSecondRawPicCbImgSizeConfig.getSize(),
                                rawStreamConfigSize)) {
                            mThirdRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                                    new Size(rawStreamConfigSize.getWidth(),
                                            rawStreamConfigSize.getHeight()),
                                    Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                            mThirdRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                            mThirdRawPicCbOption = 2;
                            // Built the same way as the second raw option. For example, device id
                            // "4" gives 2 | 0x40000 = 0x40002.
                            mThirdRawPicCbOption |= Integer.parseInt(
                                    mThirdRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                        }
                    }
                }
            }
        }

        // Starts from base 2. With the dynamic FOV capability, 0x200 is ORed in instead of a
        // physical id; otherwise a present physical id is shifted into bits 16 and up. For
        // example, id "1" gives 0x10002.
        mSecondCompPicCbOption = 2;
        Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                .ifPresent(SecondCompPicCbImgSizeConfig -> {
                    if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                        mSecondCompPicCbOption |= 0x200;
                    } else {
                        if (SecondCompPicCbImgSizeConfig.getPhysicalId() != null) {
                            mSecondCompPicCbOption |=
                                    Integer.parseInt(SecondCompPicCbImgSizeConfig.getPhysicalId())
                                            << 16;
                        }
                    }
                });

        // The uncompressed second stream reuses the compressed option, so both second-slot streams
        // target the same camera.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;

        // Same base value as the second slot, but without the dynamic FOV branch: only a non-null
        // physical id adds upper bits.
        mThirdCompPicCbOption = 2;
        Optional.ofNullable(mThirdCompPicCbImgSizeConfig)
                .filter(ThirdCompPicCbImgSizeConfig ->
                        ThirdCompPicCbImgSizeConfig.getPhysicalId() != null).ifPresent(
                ThirdCompPicCbImgSizeConfig -> mThirdCompPicCbOption |=
                        Integer.parseInt(ThirdCompPicCbImgSizeConfig.getPhysicalId()) << 16);

        mThirdUnCompPicCbOption = mThirdCompPicCbOption;

        // A value of -1 selects the uncompressed request in takePicture, and it enables the HEIF
        // node rather than the JPEG node in initializeMaker.
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        // Chosen by ImageUtils.getMinimumSizeInRatio from the available thumbnail sizes against
        // the first picture size. takePicture asks for a thumbnail only when this result is
        // non-null.
        mThumbnailCbImageSize = ImageUtils.getMinimumSizeInRatio(
                mFirstCompPicCbImgSizeConfig.getSize(),
                camCapability.getSamsungScalerAvailableThumbnailSizes());

        // Runs before the session keys are applied and before the request builder maps are handed
        // to the session below.
        createMakerRequestBuilder();

        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        // During recovery, processing is first disabled so the preview and picture callbacks stop
        // taking the locks, and then the old nodes are released before the initialization thread
        // rebuilds them.
        if (forRecovering) {
            enableProcesses(false);
            TraceWrapper.traceBegin(SUPER_NIGHT_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // The initialization thread runs while the session is created. Both failure paths join it
        // before releaseMaker, so node release cannot overlap node setup.
        startInitializeMakerThread();
        {
            CamDevice.SessionConfig.SurfaceConfig surfaceConfig =
                    new CamDevice.SessionConfig.SurfaceConfig(

                            new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface,
                                    mMainPreviewSurfaceOption, null, mainPreviewSurfaceSize,
                                    deviceConfiguration.getMainPreviewSurfaceSource()), null,

                            new CamDevice.SessionConfig.ExtraSurfaceConfig(mExtraSurface,
                                    mExtraSurfaceOption, null, mPreviewUpdateByHal));

            // A sub-preview callback stream is added only when the capability reports support for
            // it, and it uses the main preview size.
            CamDevice.SessionConfig.PreviewCbConfig previewCbConfig =
                    new CamDevice.SessionConfig.PreviewCbConfig(
                            new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat,
                                    mainPreviewSurfaceSize, mMainPreviewCbOption, null),
                            camCapability.getSamsungFeatureSubPreviewCbAvailable() ?
                                    new CamDevice.SessionConfig.ImageCbConfig(
                                            mSubPreviewCbImageFormat,
                                            mainPreviewSurfaceSize, mSubPreviewCbOption,
                                            null)
                                    : null);

            // The compressed and uncompressed first streams share the first picture size. The raw
            // entry carries a null size and format 0 when no raw stream was chosen.
            CamDevice.SessionConfig.PicCbConfig firstPicCbConfig =
                    new CamDevice.SessionConfig.PicCbConfig(
                            new CamDevice.SessionConfig.ImageCbConfig(
                                    mFirstCompPicCbImageFormat,
                                    mFirstCompPicCbImgSizeConfig.getSize(),
                                    mFirstCompPicCbOption, null),
                            new CamDevice.SessionConfig.ImageCbConfig(
                                    mFirstUnCompPicCbImageFormat,
                                    mFirstCompPicCbImgSizeConfig.getSize(),
                                    mFirstUnCompPicCbOption, null),
                            new CamDevice.SessionConfig.ImageCbConfig(
                                    mFirstRawPicCbImageFormat, mFirstRawPicCbImgSizeConfig != null ?
                                    mFirstRawPicCbImgSizeConfig.getSize() : null,
                                    mFirstRawPicCbOption, null));

            // Each second and third stream gets a null size when its config is absent, which is
            // how unused slots are passed to the session.
            CamDevice.SessionConfig.PicCbConfig secondPicCbConfig =
                    new CamDevice.SessionConfig.PicCbConfig(
                            new CamDevice.SessionConfig.ImageCbConfig(mSecondCompPicCbImageFormat,
                                    mSecondCompPicCbImgSizeConfig != null ?
                                            mSecondCompPicCbImgSizeConfig.getSize() : null,
                                    mSecondCompPicCbOption, null),
                            new CamDevice.SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat,
                                    mSecondCompPicCbImgSizeConfig != null ?
                                            mSecondCompPicCbImgSizeConfig.getSize() : null,
                                    mSecondUnCompPicCbOption, null),
                            new CamDevice.SessionConfig.ImageCbConfig(mSecondRawPicCbImageFormat,
                                    mSecondRawPicCbImgSizeConfig != null ?
                                            mSecondRawPicCbImgSizeConfig.getSize() : null,
                                    mSecondRawPicCbOption, null));

            CamDevice.SessionConfig.PicCbConfig thirdPicCbConfig =
                    new CamDevice.SessionConfig.PicCbConfig(
                            new CamDevice.SessionConfig.ImageCbConfig(mThirdCompPicCbImageFormat,
                                    mThirdCompPicCbImgSizeConfig != null ?
                                            mThirdCompPicCbImgSizeConfig.getSize() : null,
                                    mThirdCompPicCbOption, null),
                            new CamDevice.SessionConfig.ImageCbConfig(mThirdUnCompPicCbImageFormat,
                                    mThirdCompPicCbImgSizeConfig != null ?
                                            mThirdCompPicCbImgSizeConfig.getSize() : null,
                                    mThirdUnCompPicCbOption, null),
                            new CamDevice.SessionConfig.ImageCbConfig(mThirdRawPicCbImageFormat,
                                    mThirdRawPicCbImgSizeConfig != null ?
                                            mThirdRawPicCbImgSizeConfig.getSize() : null,
                                    mThirdRawPicCbOption, null));

            CamDevice.SessionConfig.ImageCbConfig thumbnailCbConfig =
                    new CamDevice.SessionConfig.ImageCbConfig(mThumbnailCbImageFormat,
                            mThumbnailCbImageSize, mThumbnailCbOption, null);

            CamDevice.SessionConfig.BuilderConfig builderConfig =
                    new CamDevice.SessionConfig.BuilderConfig(mPreviewRequestBuilderMap,
                            mPictureRequestBuilderMap, null);

            // A CamDeviceException is wrapped as InvalidOperationException, while a
            // CamAccessException is rethrown as is; both paths first wait for initialization and
            // then release the nodes.
            try {
                CLog.i(SUPER_NIGHT_PHOTO_TAG, "createCaptureSession E");
                camDevice.createCaptureSession(new CamDevice.SessionConfig(surfaceConfig,
                        previewCbConfig, firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig,
                        thumbnailCbConfig, null, builderConfig,
                        buildCameraParameter(deviceConfiguration.getParameters()),
                        getCamDeviceSessionStateCallback()));
                CLog.i(SUPER_NIGHT_PHOTO_TAG, "createCaptureSession X");
            } catch (CamDeviceException e) {
                joinInitializeMakerThread();
                releaseMaker();
                throw new InvalidOperationException("createCaptureSession fail", e);
            } catch (CamAccessException e) {
                joinInitializeMakerThread();
                releaseMaker();
                throw e;
            }
        }

        // The repeating keys follow surface presence, so a missing preview or extra surface
        // disables its key.
        mRepeatingModeManager.enableRepeatingKey(
                RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(
                RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
        // The state is set only after the session request succeeds; any exception above leaves it
        // unchanged.
        setCamDeviceSessionState(forRecovering ?
                MakerBase.CamDeviceSessionState.RECONNECTING :
                MakerBase.CamDeviceSessionState.CONNECTING);
    }

    @Override
    protected int getMakerIndex() {
        return 31;
    }

    /**
     * Allowed only in the CONNECTED state; the call is then delegated to the base implementation.
     */
    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(SUPER_NIGHT_PHOTO_TAG, "stopBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(@Nullable DynamicShotInfo dynamicShotInfo)
            throws CamAccessException {
        CLog.i(SUPER_NIGHT_PHOTO_TAG,
                "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // The running physical id is used when set, and the device's camera id otherwise. The
        // value must parse as an integer, and it is parsed before the state check, so a
        // non-numeric id fails even when the session is connected.
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability()
                        .getCameraId()));
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        CamDeviceRequestOptions.Builder superNightRequestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // When the dynamic shot capability is present, dynamicShotInfo is dereferenced, so callers
        // must pass a non-null value on such devices.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            superNightRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            superNightRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                superNightRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            // Whether the main preview is targeted during capture is taken from the dynamic shot
            // extra info.
            superNightRequestOptionsBuilder.setMainPreview(
                    PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        superNightRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID,
                mCapturePhysicalId);

        // -1: uncompressed picture encode format
        if (mPictureEncodeFormat == -1) {
            // The uncompressed request does not set the thumbnail flag.
            superNightRequestOptionsBuilder.setPictureRequestOption(
                    getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP,
                    true);
        } else {

            // Compressed capture requests a thumbnail only when connectCamDevice found a thumbnail
            // size.
            superNightRequestOptionsBuilder.setPictureRequestOption(
                    getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
            superNightRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            // Device failures are wrapped in InvalidOperationException; CamAccessException
            // propagates to the caller.
            mCamDevice.takePicture(superNightRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void stopTakePicture() throws CamAccessException {
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "stopTakePicture");
        // Both the CONNECTED state and an ongoing capture are required; the capture is stopped by
        // restarting the preview repeating request.
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);
        // 1: capturing state of the cam device
        if (1 != mCamDevice.getCaptureState()) {
            throw new IllegalStateException("camDevice is not in CAPTURING state");
        }
        try {
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopTakePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        // Each repeating result goes only to nodes that exist and are activated; nodes not yet
        // created or not active are skipped.
        Optional.ofNullable(mIntelligentGuideNode)
                .filter(Node::isActivated)
                .ifPresent(intelligentGuideNode ->
                        intelligentGuideNode.setLatestRepeatingCaptureResult(captureResult));

        Optional.ofNullable(mSceneDetectionNode)
                .filter(Node::isActivated)
                .ifPresent(sceneDetectionNode -> {
                    // The second argument is true unless an IPP capture is in progress, which
                    // tells the scene detection node about the current capture state.
                    sceneDetectionNode.onRepeatingCaptureResult(
                            captureResult, !mIsIPPCapturing);
                });
    }

    @Override
    protected MakerPrivateKey<?>[] getAvailableMakerPrivateKeysInternal() {
        // Built once and cached: the parent keys come first, followed by the six keys handled
        // here. With four parent keys, for example, the array holds ten entries and this class's
        // keys sit at indices 4 through 9.
        if (mAvailableMakerPrivateKeys == null) {
            final MakerPrivateKey<?>[] parentsKeys = super.getAvailableMakerPrivateKeysInternal();
            final MakerPrivateKey<?>[] allKeys = {
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE
            };
            mAvailableMakerPrivateKeys =
                    new MakerPrivateKey[parentsKeys.length + allKeys.length];
            System.arraycopy(parentsKeys, 0, mAvailableMakerPrivateKeys, 0, parentsKeys.length);
            System.arraycopy(allKeys, 0, mAvailableMakerPrivateKeys, parentsKeys.length,
                    allKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Nullable
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey) {
        // Keys owned by the parent are answered by the parent. The remaining keys read live node
        // state, so these reads need initializeMaker to have run.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION:
                return (T) Integer.valueOf(mDmcPalmNode.getDeviceOrientation());
            case ENABLE_PALM_DETECTION:
                return (T) Boolean.valueOf(mDmcPalmNode.isActivated());
            case PALM_DETECTION_INTERVAL:
                return (T) Long.valueOf(mDmcPalmNode.getInterval());
            case PALM_DETECTION_MODE:
                return (T) Integer.valueOf(mDmcPalmNode.getMode());
            case SCENE_DETECTION_MODE:
                return (T) Integer.valueOf(mSceneDetectionNode.getSceneDetectMode());
            case SUPPORTED_SCENE_MODE:
                return (T) mSceneDetectionNode.getSupportedSceneMode();
            default:
                // Any other key is rejected with UnsupportedOperationException naming the key and
                // this class.
                throw new UnsupportedOperationException(
                        String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                privateKey.toString(), this.getClass().getSimpleName()));
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected <T> int setPrivateSettingInternal(
            @NonNull MakerPrivateKey<T> superNightPrivateKey, T value) {
        // The parent handler runs first for every key. Its result is returned unless a palm or
        // scene case below replaces it with the result of applying a repeating key.
        int superNightResult = super.setPrivateSettingInternal(superNightPrivateKey, value);
        try {
            switch (superNightPrivateKey.getID()) {
                case DEVICE_ORIENTATION: {
                    // Orientation is pushed to all three preview analysis nodes.
                    mSceneDetectionNode.setDeviceOrientation((Integer) value);
                    mIntelligentGuideNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                }
                break;
                case ENABLE_PALM_DETECTION: {
                    // 2: palm detection on, 0: off
                    if ((boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    // The palm repeating key follows the boolean directly, and its result replaces
                    // the parent's result.
                    superNightResult = applyRepeatingKey(
                            RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value);
                }
                break;
                case PALM_DETECTION_INTERVAL: {
                    mDmcPalmNode.setInterval((Long) value);
                }
                break;
                case PALM_DETECTION_MODE: {
                    // setMode reports whether the new mode needs repeating frames, and that
                    // decides the palm repeating key.
                    boolean repeatingEnabled = mDmcPalmNode.setMode((Integer) value);
                    superNightResult = applyRepeatingKey(
                            RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnabled);
                }
                break;
                case SCENE_DETECTION_MODE: {
                    // Any mode above 0 enables detection. If an active node gets a different mode,
                    // it is deinitialized before the mode changes and then initialized again; for
                    // example, changing from 1 to 2 deinitializes, sets 2 and initializes. A mode
                    // of 0 sets the mode and then deinitializes.
                    boolean repeatingEnabled = (int) value > 0;
                    if (repeatingEnabled && mSceneDetectionNode.isActivated()
                            && !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                        mSceneDetectionNode.deinitialize();
                    }
                    mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (repeatingEnabled) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }
                    superNightResult = applyRepeatingKey(
                            RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, repeatingEnabled);
                }
                break;
                default: {
                    // Keys that are neither handled here nor known to the parent are rejected
                    // after the parent has already processed them.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(),
                            superNightPrivateKey)) {
                        throw new UnsupportedOperationException(
                                String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                        superNightPrivateKey.toString(),
                                        this.getClass().getSimpleName()));
                    }
                }
                break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            // A wrong value type or an invalid node state is logged and swallowed, and the result
            // obtained so far is returned.
            CLog.w(SUPER_NIGHT_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // Access failures while applying a repeating key are wrapped and rethrown.
            throw new InvalidOperationException(
                    "setPrivateSettingInternal fail - ", e);
        }

        return superNightResult;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SUPER_NIGHT_PHOTO_TAG;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "initializeMaker E");
        // The preview lock is taken before the picture lock, the same order releaseMaker uses, so
        // the two methods cannot deadlock against each other.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);

                // Both encoders are always created and connected; the encode format only decides
                // which node's first initialize argument is true. It is true for HEIF when the
                // format is -1, and true for JPEG otherwise.
                if (mPictureEncodeFormat == -1) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }
                // Wires the JPEG output into the HEIF input, with the HEIF output reporting to
                // mEncodeResultCallback, so encoded pictures reach the client only through that
                // chain.
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);

            } finally {
                // The picture lock is dropped once the encoders are ready, while the preview lock
                // stays held until the preview nodes and executor exist.
                mPictureProcessLock.unlock();
            }

            Integer streamType = null;
            // A sensor stream type is read from the picture request builders only when sensor crop
            // is available; otherwise null is passed when querying the active array size.
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureRequest.get(mPictureRequestBuilderMap,
                        mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }

            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(
                            mMainPreviewSurfaceSize,
                            camCapability.getSensorInfoActiveArraySize(streamType),
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(), mContext),
                    mSceneDetectionCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(), camCapability.getSensorOrientation(),
                    mPalmNodeCallback);

            // The chain runs on background preview ports in the order scene detection, intelligent
            // guide, palm detection.
            NodeChain<ImageBuffer, Void> SuperNightBgPrevNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(1,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            SuperNightBgPrevNodeChain.addNode(mSceneDetectionNode,
                    SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            SuperNightBgPrevNodeChain.addNode(mIntelligentGuideNode,
                    IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            SuperNightBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor is given the main preview size, which may be null when connectCamDevice
            // found no preview size.
            mSuperNightBgNodeChainExecutor = new MakerBase.BackgroundNodeChainExecutor(
                    SuperNightBgPrevNodeChain, mMainPreviewSurfaceSize);

        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The parent is released first; then this class takes the locks in the same order as
        // initializeMaker before freeing its own nodes.
        super.releaseMaker();
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {

                // The null checks make a repeated release do no further work here, because every
                // field is already null after the first call.
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // Releasing the executor precedes nulling the palm and scene detection nodes, which
            // are not released individually here.
            if (mSuperNightBgNodeChainExecutor != null) {
                mSuperNightBgNodeChainExecutor.release();
                mSuperNightBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }
}
