/*
 * Drives a camera session that produces dual-camera bokeh stills and analyses preview frames.
 * connectCamDevice checks the configuration and picks a main and a sub physical id when the device
 * has at least two physical cameras and dynamic shot info. It then builds the request builders and
 * opens the capture session while initializeMaker runs on its own thread. Preview frames go
 * through a background chain of palm and scene detection nodes. YUV stills pass through the dual
 * bokeh node, JPEG encoding, the SefNode and a temp file, and come back as a buffer for the
 * picture callback; JPEG stills are handed over directly. The node fields are guarded by the
 * preview and picture process locks, which initializeMaker and releaseMaker both take in that
 * order.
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
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder.StateCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.PictureCallbackHelper;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper.ThumbnailCallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehDummyNode;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessRequest.ProcessType;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CLog.Tag;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageInfo.StrideInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils.NumComparator;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import static com.samsung.android.camera.core2.node.Node.PORT_TYPE_BACKGROUND_PREVIEW;

/**
 * Implementation of {@link PhotoMakerBase} that provides dual bokeh photo functions.
 */
@SuppressWarnings({"UnknownNullness", "argument"})
class DualBokehPhotoMaker extends ProcessingPhotoMakerBase {
    // One tag shared by every log line and every helper callback in this maker, so all events it
    // emits are attributed to the same source.
    private static final Tag DUAL_BOKEH_PHOTO_TAG = new Tag(DualBokehPhotoMaker.class.getSimpleName());

    // Set only when the device counts as dual camera; null otherwise, and null is then passed as
    // the physical id in the session and depth queries.
    private String mMainPhysicalId;
    // Filled in by createMakerRequestBuilder as the first physical id that differs from the main
    // one; stays null on single-camera devices.
    private String mSubPhysicalId;
    // Ordered by NumComparator and holding the main id plus, once found, the sub id; passed as the
    // id set for the combined picture request builder, and null on single-camera devices.
    private Set<String> mDualBokehIds;
    // The size the caller asked for in the first picture config; the final output buffer is
    // stamped with it regardless of the size the camera streams used.
    private Size mResultPictureSize;

    private ConverterNode mBufferToFileConverterNode;
    private ConverterNode mFileToBufferConverterNode;
    private SefNode mSefNode;
    private DualBokehNodeBase mDualBokehNode;
    private JpegNodeBase mJpegNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private BackgroundNodeChainExecutor mDualBokehBgNodeChainExecutor;
    private DmcPalmNode mDmcPalmNode;
    // Temp file in the app files directory that the buffer-to-file converter writes into and the
    // SefNode reads back; deleted in releaseMaker.
    private ImageFile mTempSef;

    // Shared by both converter nodes, so a failure in either direction reports the same error code
    // 0 to the picture callback.
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        public void onError() {
            PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    // The rect is forwarded unchanged; nothing is sent when no palm detection callback is
    // registered.
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            // Deliver the raw palm rect to the API user.
            Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(callback ->
                    callback.onPalmDetection(timestamp, palmRect, mCamDevice));
        }
    };

    // Callbacks from the dual bokeh node; errors are filtered and SEF data is handed on to the
    // SefNode that comes after it in the chain.
    private final DualBokehNodeBase.NodeCallback mDualBokehNodeCallback = new DualBokehNodeBase.NodeCallback() {

        @Override
        public void onProgress(ExtraBundle extraBundle, int progress) {
            // Maps node progress into the 90 to 100 band with integer division, e.g. 0 to 9 gives
            // 90, 55 gives 95 and 100 gives 100.
            PictureCallbackHelper.onProgress(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, (progress / 10) + 90, mCamDevice);
        }

        @Override
        public void onError(int error) {
            // Only error codes 1 and 2 reach the application; any other code from the node is
            // dropped here.
            if (error == 1 || error == 2) {
                PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            }
        }

        @Override
        public void onSefData(Map<Integer, byte[]> sefBytesMap) {
            // The SefNode receives the byte map before the encoded picture reaches it, because the
            // dual bokeh node emits the data while producing the picture that the JPEG node then
            // encodes.
            mSefNode.setSefProcess(SefNode.createDualBokehSefProcess(5, sefBytesMap));
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int status) {
            PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Uses the same 90 to 100 mapping as the dual bokeh progress, so both stages report
            // into one band.
            PictureCallbackHelper.onProgress(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, (progress / 10) + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size thumbnailSize) {
            // The thumbnail is described as tightly packed: row stride equals the width, height
            // slice equals the height, and the timestamp is 0 with no capture result.
            ThumbnailCallbackHelper.onThumbnailTaken(DUAL_BOKEH_PHOTO_TAG, mThumbnailCallback, ImageBuffer.wrap(thumbnail, new ImageInfo(thumbnailSize, format, 0L, null,
                    new StrideInfo(thumbnailSize, thumbnailSize.getWidth(), thumbnailSize.getHeight()))), mCamDevice);
        }
    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneIndex, long[] sceneInfo) {
            // The callback field is read once into the Optional, so the null check and the call
            // see the same reference.
            Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(callback -> {
                CLog.d(DUAL_BOKEH_PHOTO_TAG, "onDetectScene : sceneIndex=" + sceneIndex + ", sceneInfo=" + Arrays.toString(sceneInfo));
                callback.onSceneDetectionEvent(sceneIndex, sceneInfo, mCamDevice);
            });
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    // Receives the final buffer from the file-to-buffer converter at the end of the picture chain.
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortPictureCallback = (buffer, extraBundle) -> {
        CLog.v(DUAL_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + buffer);
        // The buffer coming back from the file does not carry the picture description, so the
        // format is set to JPEG and the size to mResultPictureSize before delivery.
        buffer.getImageInfo().setFormat(ImageFormat.JPEG);
        buffer.getImageInfo().setSize(mResultPictureSize);
        PictureCallbackHelper.onPictureTaken(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, buffer, extraBundle, mCamDevice);
    };

    public DualBokehPhotoMaker(@NonNull Handler eventHandler, @NonNull Context context) {
        super(eventHandler, context);

        // Fixed callback formats for this maker; connectCamDevice adds the uncompressed YUV
        // formats only for dual cameras.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
        mPictureDepthCbImageFormat = ImageFormat.DEPTH16;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Preview frames are dropped rather than queued when the preview process flag is off, for
        // example after enableProcesses(false) during reconnection.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // Runs the palm and scene detection chain built in initializeMaker; the lock
                    // keeps releaseMaker from nulling the executor during this call.
                    mDualBokehBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Receives stills from CamDevice and routes them by format, either into the bokeh chain or
        // straight to the application.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {

            @Override
            public void onShutter(Long timestamp) {
                PictureCallbackHelper.onShutter(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, timestamp, mCamDevice);
            }

            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, lastFrameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extras, CamCapability camCapability, boolean isThumbnail) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, isThumbnail);

                // When the picture process flag is off, the picture is not processed and the
                // application gets error code 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();

                        switch (imageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                // The JPEG node is configured per picture because the row stride
                                // and height slice come from each incoming YUV buffer.
                                JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                                compressConfiguration.compressType = 0;
                                compressConfiguration.camCapability = camCapability;
                                compressConfiguration.addThumbnail = true;
                                compressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                compressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConfiguration);

                                // The dynamic shot hint is read from this picture's own capture
                                // result, so the mode and picture count match the request that
                                // produced it.
                                Integer ds_HINT = SemCaptureResult.get(pictureData.getImageInfo().getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT);
                                int dualbokeh_dsMode = PublicMetadata.getDsMode(ds_HINT);
                                int dualbokeh_dsPicCount = PublicMetadata.getDsPicCnt(ds_HINT);

                                /* Two YUV inputs when dynamic shot is off, otherwise dsPicCnt + 1. */
                                int maxInputCount = dualbokeh_dsMode == 0x00 ? 2 : dualbokeh_dsPicCount + 1;
                                // Example: with dynamic shot off (mode 0) the node expects 2 YUV
                                // inputs; with mode on and a picture count of 3 it expects 4.
                                extras.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT, maxInputCount);
                                // Feeds the YUV picture into the head of the chain: dual bokeh,
                                // JPEG, SefNode, temp file, and back to a buffer.
                                Node.set(mDualBokehNode.INPUTPORT_PICTURE, pictureData, extras);

                                break;
                            case ImageFormat.JPEG:
                                // A JPEG is passed straight to the application.
                                if (!isThumbnail) {
                                    // Only a full JPEG, not one flagged as thumbnail, triggers
                                    // sendJpegThumbnail before the picture itself is delivered.
                                    sendJpegThumbnail(pictureData);
                                }
                                PictureCallbackHelper.onPictureTaken(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, pictureData, extras, mCamDevice);
                                break;
                            default:
                                // Unsupported formats are only logged; the application gets no
                                // error callback for them.
                                CLog.e(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }
        };
    }

    // Sets up or rebuilds the capture session; synchronized with the other public capture methods
    // so they cannot run against a half-built configuration.
    @Override
    public synchronized void connectCamDevice(@NonNull CamDevice camDevice, @NonNull DeviceConfiguration deviceConfiguration, @NonNull MakerInterface.StateCallback stateCallback, @Nullable Handler callbackHandler) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(stateCallback)));

        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), "FirstPicCbImgSizeConfig-Size");
        ConditionChecker.checkNotNull(stateCallback, "callback");

        // Validation runs before any field is changed, so a rejected configuration leaves the
        // previous session state untouched.
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Reconnecting to the same device takes the RECONNECTING transition and later releases the
        // old maker resources before they are rebuilt.
        boolean isReconnection = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(isReconnection ? MakerBase.CamDeviceSessionState.RECONNECTING : MakerBase.CamDeviceSessionState.CONNECTING);

        // State callbacks are delivered on the caller's handler when given, otherwise on the
        // maker's event handler.
        mMakerStateCallback = StateCallbackForwarder.newInstance(stateCallback, Optional.ofNullable(callbackHandler).orElse(mEventHandler));

        Size mainPreviewSurfaceSize = null;
        // An explicit preview size wins; otherwise the size is queried from the surface, and an
        // abandoned buffer queue is rethrown as InvalidOperationException. With neither, the size
        // stays null.
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException exception) {
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", exception);
            }
        }

        CamCapability camCapability = camDevice.getCamCapability();
        // The thumbnail size is the smallest size offered by the capability whose aspect ratio
        // matches the requested picture size.
        mThumbnailCbImageSize = ImageUtils.getMinimumSizeInRatio(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), camCapability
                .getSamsungScalerAvailableThumbnailSizes());

        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mExtraSurface = deviceConfiguration.getExtraSurface();

        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        mResultPictureSize = mFirstCompPicCbImgSizeConfig.getSize();
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        // Cleared to 0 so that a single-camera session requests no uncompressed picture streams;
        // only the dual branch below sets YUV.
        mFirstUnCompPicCbImageFormat = 0;
        mSecondUnCompPicCbImageFormat = 0;

        Set<String> physicalIds = camCapability.getPhysicalCameraIds();
        // Counts as dual camera only with at least two physical ids and dynamic shot info support;
        // both createMakerRequestBuilder and the session setup repeat this test.
        boolean isDualCam = physicalIds.size() >= 2 && camCapability.getSamsungFeatureDynamicShotInfoAvailable();

        mMainPhysicalId = null;
        mSubPhysicalId = null;
        mDualBokehIds = null;
        if (isDualCam) {
            mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
            mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
            mDualBokehIds = new TreeSet<>(new NumComparator());

            try {
                mMainPhysicalId = camCapability.getSamsungLogicalMultiCameraMainPhysicalId();
                mDualBokehIds.add(mMainPhysicalId);
            } catch (IllegalArgumentException e) {
                // The HAL error is rethrown with its message kept, and the connection is aborted
                // before any request builder is created.
                throw new IllegalArgumentException("Null MainPhysicalId received from HAL with error -" + e.getMessage());
            }
        }

        // Must run after mMainPhysicalId and mDualBokehIds are set and before the size configs
        // below, because it picks mSubPhysicalId, which the second picture config then uses.
        createMakerRequestBuilder();

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "DualBokehIds : %s MainId : %s SubId : %s", mDualBokehIds, mMainPhysicalId, mSubPhysicalId);

        if (isDualCam) {
            Integer profileType = deviceConfiguration.getParameters().getStreamType().getValue();
            // For dual cameras each physical camera gets its own JPEG size from its supported
            // list, keeping the ratio of mResultPictureSize; the main side uses the limited
            // maximum and the sub side the plain maximum.
            mFirstCompPicCbImgSizeConfig = new PicCbImgSizeConfig(ImageUtils.getLimitedMaximumSizeInRatio(mResultPictureSize, camCapability
                    .getSamsungScalerAvailableTetraFirstJpegPictureSizes(mMainPhysicalId, profileType)), null, null);
            mSecondCompPicCbImgSizeConfig = new PicCbImgSizeConfig(ImageUtils.getMaximumSizeInRatio(mResultPictureSize, camCapability
                    .getSamsungScalerAvailableTetraFirstJpegPictureSizes(mSubPhysicalId, profileType)), null, null);
        } else {
            // The second picture config mirrors the first so that it is never null.
            try {
                // If cloning fails, the error is only logged and the previous second config stays
                // in place.
                mSecondCompPicCbImgSizeConfig = (PicCbImgSizeConfig) mFirstCompPicCbImgSizeConfig.clone();
            } catch (CloneNotSupportedException e) {
                CLog.e(DUAL_BOKEH_PHOTO_TAG, "check if implement cloneable" + e.getMessage());
            }
        }

        // Queried with the main physical id, which is null on single-camera devices; the largest
        // DEPTH16 size is used, and with no sizes depth capture is turned off.
        List<Size> depthSizes = camCapability.getSamsungDepthAvailableDepthSizes(mMainPhysicalId, mPictureDepthCbImageFormat);
        if (mPictureDepthCbImageFormat != ImageFormat.UNKNOWN && !depthSizes.isEmpty()) {
            mPictureDepthCbImageSize = ArrayUtils.getMaxSize(depthSizes);
            CLog.i(DUAL_BOKEH_PHOTO_TAG, "mPictureDepthCbImageSize is " + mPictureDepthCbImageSize);
        } else {
            mPictureDepthCbImageSize = null;
            CLog.i(DUAL_BOKEH_PHOTO_TAG, "mPictureDepthCbImageSize is null");
        }

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "connectCamDevice : ResultPictureSize=%s, FirstCompPicCbImgSizeConfig=%s SecondCompPicCbImgSizeConfig=%s", mResultPictureSize,
                mFirstCompPicCbImgSizeConfig, mSecondCompPicCbImgSizeConfig);

        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(), deviceConfiguration.getParameters().getSessionKeys());

        // On reconnection processing is disabled first, so preview and picture callbacks drop
        // frames while releaseMaker tears down the nodes they use.
        if (isReconnection) {
            enableProcesses(false);

            TraceWrapper.traceBegin(DUAL_BOKEH_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Maker initialization runs on a separate thread while the session is created; each
        // failure path below joins that thread before releasing, so release never races
        // initialization.
        startInitializeMakerThread();

        CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface,
                mMainPreviewSurfaceOption, null, mainPreviewSurfaceSize, deviceConfiguration.getMainPreviewSurfaceSource()), null, new CamDevice.SessionConfig.ExtraSurfaceConfig(mExtraSurface,
                mExtraSurfaceOption, null, mPreviewUpdateByHal));

        CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = new CamDevice.SessionConfig.PreviewCbConfig(new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat,
                mainPreviewSurfaceSize, mMainPreviewCbOption, null), null);

        CamDevice.SessionConfig.PicCbConfig firstPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption, mMainPhysicalId),
                new CamDevice.SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstUnCompPicCbOption, mMainPhysicalId),
                new CamDevice.SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat, mPictureDepthCbImageSize, mPictureDepthCbOption, mMainPhysicalId));

        // The second camera provides only an uncompressed stream from the sub id; with format 0 on
        // single-camera devices this config asks for nothing.
        CamDevice.SessionConfig.PicCbConfig secondPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(null,
                new CamDevice.SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig.getSize(), mSecondUnCompPicCbOption, mSubPhysicalId),
                null);

        CamDevice.SessionConfig.ImageCbConfig thumbnailCbConfig = new CamDevice.SessionConfig.ImageCbConfig(mThumbnailCbImageFormat, mThumbnailCbImageSize, mThumbnailCbOption, mMainPhysicalId);

        CamDevice.SessionConfig.DepthCbConfig depthCbConfig = new CamDevice.SessionConfig.DepthCbConfig(null,
                new CamDevice.SessionConfig.ImageCbConfig(mPictureDepthCbImageFormat, mPictureDepthCbImageSize, mPictureDepthCbOption, mMainPhysicalId));

        CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap, null);

        try {
            camDevice.createCaptureSession(new CamDevice.SessionConfig(
                    surfaceConfig,
                    previewCbConfig,
                    firstPicCbConfig,
                    secondPicCbConfig,
                    null,
                    thumbnailCbConfig,
                    depthCbConfig,
                    builderConfig,
                    buildCameraParameter(deviceConfiguration.getParameters()),
                    getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            // A CamDeviceException is wrapped, while a CamAccessException is rethrown as is, after
            // the same cleanup.
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // Repeating requests target only the surfaces that were actually provided.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
        // The state is set only after the session request succeeded; the failure paths throw
        // before reaching this line.
        setCamDeviceSessionState(isReconnection ? MakerBase.CamDeviceSessionState.RECONNECTING : MakerBase.CamDeviceSessionState.CONNECTING);
    }

    @Override
    public synchronized void takePicture(@Nullable DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        // Plain capture with no bokeh processing: requests the first compressed picture plus depth
        // and thumbnail when their sizes are known.
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // The running physical id is used when set, otherwise the logical camera id; either must
        // parse as an int or NumberFormatException is thrown.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic shot keys are sent only when the capability supports them, and the device info
        // key only when that extra feature is also present.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }

            // Whether the main preview joins the request is decided by a flag inside the dynamic
            // shot extra info.
            requestOptionsBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        requestOptionsBuilder.setFirstCompPic(true);
        requestOptionsBuilder.setPicDepth(mPictureDepthCbImageSize != null);
        requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void takeProcessingPicture(@Nullable DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        try {
            // Argument problems from the dynamic shot check are turned into
            // InvalidOperationException so callers see one exception type.
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException exception) {
            throw new InvalidOperationException(exception);
        }

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        takeProcessingPictureInternal(dynamicShotInfo, null);
    }

    @Override
    public synchronized void takePostProcessingPicture(@Nullable DynamicShotInfo dynamicShotInfo, @Nullable File resultFile) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takePostProcessingPicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        try {
            // The post-processing path requires a result file; this null check is what tells it
            // apart from takeProcessingPicture, which passes null.
            ConditionChecker.checkNotNull(resultFile, "resultFile");
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException exception) {
            throw new InvalidOperationException(exception);
        }

        // The post processor state is checked before the session state, and both before any
        // request is built.
        checkPostProcessorState();

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        takeProcessingPictureInternal(dynamicShotInfo, resultFile);
    }

    // Builds and submits one multi-picture burst for a processing sequence and records it as the
    // current sequence.
    private void takeProcessingPictureInternal(@Nullable DynamicShotInfo dynamicShotInfo, @Nullable File resultFile) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - dynamicShotInfo %s isPostMode %b runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, resultFile != null,
                mRunningPhysicalId, mDFovStreamType);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        // A new sequence is refused while the current one reports isInProgress(). A null current
        // sequence passes.
        synchronized (mCurrentPictureProcessLock) {
            // The check and the later assignment of a new sequence take the same lock, but the
            // lock is released in between.
            Optional.ofNullable(mCurrentPictureProcessSequence).ifPresent(processSequence -> {
                if (processSequence.isInProgress()) {
                    throw new InvalidOperationException("previous sequence is not finished");
                }
            });
        }

        List<CamDeviceRequestOptions> requestOptionsList = new ArrayList<>();

        int dsCondition = dynamicShotInfo.getDsCondition();
        int dsExtraInfo = dynamicShotInfo.getDsExtraInfo();
        long dsDeviceInfo = dynamicShotInfo.getDsDeviceInfo();
        int dsMode = PublicMetadata.getDsMode(dsCondition);
        boolean isSeparatedCompPic = PublicMetadata.getDsModeNeedSeparatedCompPic(dsMode);
        boolean isPreviewTarget = PublicMetadata.getDsExtraInfoNeedPreviewTarget(dsExtraInfo);

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - PictureDepthCbImageSize = " + mPictureDepthCbImageSize + ", BrightnessValue = " + mBrightnessValue);

        // Depth is used only when a depth size was found in connectCamDevice and the brightness
        // value is not negative.
        boolean isDepthAvailable = mPictureDepthCbImageSize != null && mBrightnessValue >= 0;
        ProcessRequest.Sequence<ImageBuffer> processSequence = new ProcessRequest.Sequence<>(mPictureEncodeFormat, mResultPictureSize, resultFile, dynamicShotInfo,
                mMakerPrivateKeys, isDepthAvailable);

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - " + processSequence);

        // Registers what this sequence must collect, keyed by its id: YUV pictures equal to the
        // total process count, plus one DEPTH16 and one RAW_SENSOR item when depth is needed, else
        // none.
        mBasketCollectorMap.put(processSequence.getId(), new BasketCollector(ImageFormat.YUV_420_888, processSequence.getTotalProcessCount())
                .addItemList(0, ImageFormat.DEPTH16, processSequence.needDepth() ? 1 : 0)
                .addItemList(1, ImageFormat.RAW_SENSOR, processSequence.needDepth() ? 1 : 0));

        int dsPictureCount;
        // For post-processing with separated compressed pictures the condition is increased by
        // one; this increased value is both sent in the request hint and used for the picture
        // count.
        if (processSequence.getProcessType() == ProcessType.POST_PROCESS && isSeparatedCompPic) {
            dsCondition++;
        }

        // With dynamic shot mode 0 the count is 0, but the do-while below still builds one
        // request.
        dsPictureCount = dsMode != 0 ? PublicMetadata.getDsPicCnt(dsCondition) : 0;
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - dsPicCnt : %d", dsPictureCount);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dsCondition);
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dsExtraInfo);

            if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dsDeviceInfo);
            }
        }

        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        int itemCount = 0;
        // Builds one request per picture. Example: a count of 3 gives requests for itemCount 0, 1
        // and 2; a count of 0 or 1 gives only itemCount 0. Depth flags are set only on the first
        // request and only when the sequence needs depth.
        do {
            if (processSequence.getProcessType() == ProcessType.POST_PROCESS) {
                // In separated mode the first request and the later ones set different flags: the
                // second and eleventh flags are true only for item 0, the third only for later
                // items, and the sixth only for item 1.
                if (isSeparatedCompPic) {
                    requestOptionsList.add(requestOptionsBuilder.build(
                            isPreviewTarget,
                            itemCount == 0,
                            itemCount != 0,
                            itemCount == 0 && processSequence.needDepth(),
                            false,
                            itemCount == 1,
                            false,
                            false,
                            false,
                            false,
                            itemCount == 0,
                            itemCount == 0 && processSequence.needDepth()
                    ));
                } else {
                    // Without separation every request sets the third flag, while the second,
                    // sixth and eleventh flags are true only for the first request.
                    requestOptionsList.add(requestOptionsBuilder.build(
                            isPreviewTarget,
                            itemCount == 0,
                            true,
                            itemCount == 0 && processSequence.needDepth(),
                            false,
                            itemCount == 0,
                            false,
                            false,
                            false,
                            false,
                            itemCount == 0,
                            itemCount == 0 && processSequence.needDepth()
                    ));
                }
            } else {
                // Processing capture: the second and eleventh flags are always false, the third
                // always true, and the sixth true only for the first request.
                requestOptionsList.add(requestOptionsBuilder.build(
                        isPreviewTarget,
                        false,
                        true,
                        itemCount == 0 && processSequence.needDepth(),
                        false,
                        itemCount == 0,
                        false,
                        false,
                        false,
                        false,
                        false,
                        itemCount == 0 && processSequence.needDepth()
                ));
            }

            itemCount++;
        } while (itemCount < dsPictureCount);

        try {
            synchronized (mCurrentPictureProcessLock) {
                // The sequence id and the sequence object are stored together under the lock, so
                // readers holding it never see one without the other; if the call throws, neither
                // is changed.
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(requestOptionsList);
                mCurrentPictureProcessSequence = processSequence;
            }
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeProcessingPictureInternal fail", e);
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            CamCapability camCapability = mCamDevice.getCamCapability();
            Set<String> physicalIds = camCapability.getPhysicalCameraIds();
            // Same dual test as connectCamDevice; when it holds, mDualBokehIds is expected to
            // exist already, since the sub id is added to it.
            boolean isDualCam = physicalIds.size() >= 2 && camCapability.getSamsungFeatureDynamicShotInfoAvailable();

            if (isDualCam) {
                createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2,
                        new TreeSet<>(Collections.singleton(mMainPhysicalId)));

                // The first physical id other than the main one becomes the sub id.
                for (String physicalCameraId : physicalIds) {
                    // The sub id is the first id in the capability's iteration order that is not
                    // the main id; with exactly two ids this is the other one.
                    if (!Objects.equals(physicalCameraId, mMainPhysicalId)) {
                        mSubPhysicalId = physicalCameraId;
                        mDualBokehIds.add(mSubPhysicalId);
                        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2,
                                new TreeSet<>(Collections.singleton(mSubPhysicalId)));
                        break;
                    }
                }
            }

            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
            // The combined picture builder gets the main and sub id set on dual cameras, and null
            // on single-camera devices.
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, mDualBokehIds);
        } else {
            CLog.e(DUAL_BOKEH_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Built once and cached: the parent keys first, then this maker's five keys, e.g. 10
        // parent keys give an array of 15.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] thisKeys = new MakerPrivateKey[]{
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE
            };

            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentKeys.length + thisKeys.length];
            System.arraycopy(parentKeys, 0, mAvailableMakerPrivateKeys, 0, parentKeys.length);
            System.arraycopy(thisKeys, 0, mAvailableMakerPrivateKeys, parentKeys.length, thisKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected int getDsExtraInfo(CaptureResult captureResult) {
        // Sets bit 0x10000 on top of the parent's value, e.g. a parent value of 0x3 becomes
        // 0x10003.
        return super.getDsExtraInfo(captureResult) | 0x10000;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> dualBokehPrivateKey) {
        // Keys known to the parent are answered by the parent; only this maker's own keys reach
        // the switch.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), dualBokehPrivateKey)) {
            return super.getPrivateSettingInternal(dualBokehPrivateKey);
        }

        switch (dualBokehPrivateKey.getID()) {
            case DEVICE_ORIENTATION:
                // Each value is read live from its node, so it reflects the last setting applied
                // there and needs initializeMaker to have created the node.
                return (T) Integer.valueOf(mDualBokehNode.getDeviceOrientation());

            case ENABLE_PALM_DETECTION:
                return (T) Boolean.valueOf(mDmcPalmNode.isActivated());

            case PALM_DETECTION_INTERVAL:
                return (T) Long.valueOf(mDmcPalmNode.getInterval());

            case PALM_DETECTION_MODE:
                return (T) Integer.valueOf(mDmcPalmNode.getMode());

            case SCENE_DETECTION_MODE:
                return (T) Integer.valueOf(mSceneDetectionNode.getSceneDetectMode());

            default:
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", dualBokehPrivateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> dualBokehPrivateKey, @NonNull T value) {
        boolean repeating;
        int result = super.setPrivateSettingInternal(dualBokehPrivateKey, value);

        try {
            switch (dualBokehPrivateKey.getID()) {
                case DEVICE_ORIENTATION:
                    mDualBokehNode.setDeviceOrientation((Integer) value);
                    // Orientation is pushed to all three orientation-aware nodes so that bokeh,
                    // palm and scene results stay consistent.
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mSceneDetectionNode.setDeviceOrientation((Integer) value);
                    break;

                case ENABLE_PALM_DETECTION:
                    // Enabling sets palm mode 2 and disabling sets mode 0; the repeating preview
                    // request follows the boolean.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;

                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;

                case PALM_DETECTION_MODE:
                    // The repeating key follows what setMode reports rather than the requested
                    // mode value.
                    repeating = mDmcPalmNode.setMode((Integer) value);
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeating);
                    break;

                case SCENE_DETECTION_MODE:
                    // Any mode above 0 turns scene detection on; 0 or less turns it off.
                    repeating = ((Integer) value) > 0;

                    // Changing to a different mode while the node is active deinitializes it
                    // first, so the following initialize starts with the new mode.
                    if (repeating && mSceneDetectionNode.isActivated() && !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                        mSceneDetectionNode.deinitialize();
                    }

                    CLog.i(DUAL_BOKEH_PHOTO_TAG, "SCENE_DETECTION_MODE : mode = %d, enable = %b", value, repeating);
                    mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (repeating) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }

                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, repeating);
                    break;

                default:
                    // Keys that neither this maker nor the parent supports raise
                    // UnsupportedOperationException.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), dualBokehPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", dualBokehPrivateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(DUAL_BOKEH_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return result;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "initializeMaker E");

        // The preview lock is taken before the picture lock, the same order as in releaseMaker.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();

            try {
                File tempSefFile = new File(mContext.getFilesDir(), "dual_bokeh_temp.jpg");
                mTempSef = ImageFile.wrap(FileUtils.createFile(tempSefFile), null);

                mDualBokehNode = NodeFactory.create(DualBokehNodeBase.class, new DualBokehNodeBase.DualBokehInitParam(5, camCapability), mDualBokehNodeCallback);
                // The dummy bokeh node is created and connected like a real one but is never
                // initialized.
                if (!(mDualBokehNode instanceof DualBokehDummyNode)) {
                    mDualBokehNode.initialize(true, true);
                }
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);
                // The picture output makes a round trip through mTempSef: buffer to file, SefNode
                // file input, then file back to buffer.
                mBufferToFileConverterNode = new ConverterNode(mConverterNodeCallback);
                mBufferToFileConverterNode.initialize(true);
                mBufferToFileConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
                mBufferToFileConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, mTempSef);
                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);
                mFileToBufferConverterNode = new ConverterNode(mConverterNodeCallback);
                mFileToBufferConverterNode.initialize(true);
                mFileToBufferConverterNode.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);

                // Chain order: dual bokeh output to JPEG, JPEG to SefNode, SefNode to file
                // converter, file back into SefNode, then SefNode file output to the buffer
                // converter.
                Node.connectPort(mDualBokehNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mSefNode.INPUTPORT_PICTURE);
                Node.connectPort(mSefNode.OUTPUTPORT_PICTURE, mBufferToFileConverterNode.INPUTPORT_PICTURE);
                Node.connectPort(mBufferToFileConverterNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);
                Node.connectPort(mSefNode.OUTPUTPORT_PICTURE_FILE, mFileToBufferConverterNode.INPUTPORT_PICTURE_FILE);
                // The last converter's output ends in mOutPortPictureCallback, which sends the
                // finished picture to the application.
                Node.setOutputPortDataCallback(mFileToBufferConverterNode.OUTPUTPORT_PICTURE, mOutPortPictureCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            // The sensor stream type is read from the picture builders only when sensor crop is
            // supported; otherwise null is passed to the active array size query.
            Integer streamType = camCapability.getSamsungFeatureSensorCropAvailable() ?
                    SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE) : null;
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewSurfaceSize, camCapability.getSensorInfoActiveArraySize(streamType), camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(), mContext), mSceneDetectionCallback);

            // The empty anonymous subclass keeps the generic types of the key at run time.
            NodeChain.Key<ImageBuffer, Void> footKey = new NodeChain.Key<ImageBuffer, Void>(3, PORT_TYPE_BACKGROUND_PREVIEW) {
            };
            NodeChain<ImageBuffer, Void> dualBokehNodeChain = new NodeChain<>(footKey);
            // Palm detection is added before scene detection, so each background preview frame
            // reaches the nodes in that order.
            dualBokehNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, PORT_TYPE_BACKGROUND_PREVIEW);
            dualBokehNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, PORT_TYPE_BACKGROUND_PREVIEW);

            // This executor is what the main preview callback calls; it exists only after this
            // point, so that callback relies on initializeMaker having run.
            mDualBokehBgNodeChainExecutor = new BackgroundNodeChainExecutor(dualBokehNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        // Only an existing, activated scene node gets preview results; the flag passed along is
        // true when no IPP capture is running.
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated).ifPresent(sceneDetectionNode ->
                sceneDetectionNode.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "releaseMaker");

        // The locks are taken in the same order as initializeMaker, so preview and picture
        // callbacks cannot use a node while it is being released.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mBufferToFileConverterNode != null) {
                    mBufferToFileConverterNode.release();
                    mBufferToFileConverterNode = null;
                }
                if (mDualBokehNode != null) {
                    mDualBokehNode.release();
                    mDualBokehNode = null;
                }
                if (mFileToBufferConverterNode != null) {
                    mFileToBufferConverterNode.release();
                    mFileToBufferConverterNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }
                if (mTempSef != null) {
                    // The temp file is deleted with the chain that wrote it; initializeMaker
                    // creates a new one.
                    mTempSef.delete();
                    mTempSef = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            if (mDualBokehBgNodeChainExecutor != null) {
                // The palm and scene nodes are dropped only after the executor that ran them is
                // released.
                mDualBokehBgNodeChainExecutor.release();
                mDualBokehBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Fixed identifier returned for this maker.
        return 21;
    }

    @Override
    protected Tag getMakerTag() {
        return DUAL_BOKEH_PHOTO_TAG;
    }
}
