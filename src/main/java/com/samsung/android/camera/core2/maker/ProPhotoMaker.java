/*
 * Builds a pro-mode photo pipeline on a camera device: connectCamDevice sets up a capture session
 * with preview, JPEG, RAW and thumbnail outputs, and the callbacks route whatever arrives. Preview
 * frames pass through a background node chain that holds a palm-detection node before reaching the
 * client. JPEG pictures go straight to the picture callback, and YUV pictures go through the
 * watermark node into the JPEG encoder. RAW pictures and thumbnails are paired by sensor timestamp
 * in a shared map, and each complete pair is fed to the DNG node, whose output reaches the raw
 * picture callback. initializeMaker creates the nodes and releaseMaker releases them, both under
 * the preview and picture process locks, and each capture method first checks that the session is
 * CONNECTED.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.LongSparseArray;
import android.util.Range;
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
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.DngManageNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.Locale;
import java.util.Optional;

class ProPhotoMaker extends PhotoMakerBase {
    private final static CLog.Tag PRO_PHOTO_TAG = new CLog.Tag(ProPhotoMaker.class.getSimpleName());

    /**
     * Runs the background preview chain built in initializeMaker. The preview callback uses it
     * only while holding mPreviewProcessLock, which is the lock initializeMaker and releaseMaker
     * hold while assigning or nulling it.
     */
    private MakerBase.BackgroundNodeChainExecutor mProBgNodeChainExecutor;
    private JpegNodeBase mJpegNode;
    private WaterMarkNode mWaterMarkNode;
    private DmcPalmNode mDmcPalmNode;
    private DngManageNode mDngManageNode;
    /**
     * Set by takePicture or takeRawPicture when the latest repeating exposure reaches the sensor's
     * maximum and the device has no shutter notification. Cleared by the first picture that
     * arrives, at the start of takePicture, and by cancelTakePicture.
     */
    private boolean mDelayedShutter; // Holds the shutter callback back until the picture arrives at long exposure
    /**
     * Number of RAW captures requested whose DNG has not been delivered yet. Writes happen inside
     * synchronized(mTimestampToRawDataMap). The thumbnail callback reads it without that lock,
     * through the volatile, to decide whether an arriving thumbnail belongs to a RAW capture.
     */
    private volatile int mRawCaptureCount = 0;
    /**
     * Pairs each RAW buffer with its thumbnail, keyed by CaptureResult.SENSOR_TIMESTAMP. Whichever
     * half arrives first creates the entry, and the second half fills it and starts dngCreate.
     * Entries are deleted on DNG output, and the whole map is cleared when the pending count drops
     * to zero and in releaseMaker. Every access synchronizes on the map itself.
     */
    private final LongSparseArray<RawData> mTimestampToRawDataMap = new LongSparseArray<>();

    /**
     * The callback image formats fixed here (YUV preview, JPEG first compressed picture,
     * RAW_SENSOR raw picture, YUV thumbnail) are what connectCamDevice passes into the session
     * configuration.
     */
    public ProPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // The frame goes through the palm-detection chain before it is forwarded to the client
        // preview callback. When lockIfFlagEnabled does not grant the lock, the frame is neither
        // processed nor forwarded.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mProBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(PRO_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure errorCode) {
                // The failure reason from CaptureFailure is forwarded unchanged as the error code.
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onError %d", errorCode.getReason());
                CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG,
                        mPictureCallback, errorCode.getReason(), mCamDevice);
            }

            @Override
            public void onShutter(@NonNull Long timeStamp) {
                // While a delayed shutter is pending, the device's shutter event is dropped, and
                // onPictureTaken emits it later instead.
                if (!mDelayedShutter) {
                    CallbackHelper.PictureCallbackHelper.onShutter(PRO_PHOTO_TAG,
                            mPictureCallback, timeStamp, mCamDevice);
                }
            }

            @Override
            public void onPictureTaken(@NonNull ImageBuffer pictureData,
                                       @NonNull ExtraBundle extraData,
                                       @NonNull CamCapability camCapability,
                                       boolean hasThumbnailImage) {

                CLog.i(PRO_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // If picture processing cannot be locked, the picture is not routed anywhere and
                // the client gets an error with code 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        // The delayed shutter uses the image's timestamp rather than the shutter
                        // event's timestamp. The flag is reset right away, so the other outputs of
                        // the same capture (for example the JPEG and RAW from takeRawPicture) do
                        // not send a second shutter.
                        if (mDelayedShutter) {
                            CallbackHelper.PictureCallbackHelper.onShutter(PRO_PHOTO_TAG,
                                    mPictureCallback, imageInfo.getTimestamp(), mCamDevice);
                            mDelayedShutter = false;
                        }
                        // Routing depends on the buffer format: JPEG is delivered as is, YUV is
                        // encoded, RAW is paired for DNG, and anything else is only logged, with
                        // no error callback.
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.JPEG:
                                // The thumbnail is sent before the full JPEG picture is delivered.
                                sendJpegThumbnail(pictureData);
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(PRO_PHOTO_TAG, mPictureCallback, pictureData, extraData, mCamDevice);
                                break;
                            case ImageFormat.YUV_420_888:
                                // The encoder is configured with this buffer's row stride and
                                // height slice before the buffer enters the watermark input. The
                                // watermark output is wired to the JPEG input in initializeMaker,
                                // so the configuration has to be in place before the data arrives.
                                // The encoded result comes back through mEncodeJpeg.
                                JpegNodeBase.CompressConfiguration config = new JpegNodeBase.CompressConfiguration();
                                config.compressType = 0;
                                config.camCapability = camCapability;
                                config.addThumbnail = true;
                                config.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                config.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(config);
                                Node.set(mWaterMarkNode.INPUTPORT_PICTURE, pictureData);
                                break;
                            case ImageFormat.RAW_SENSOR:
                                // The map lock is held across lookup and insert, so a thumbnail
                                // arriving at the same moment cannot create a second entry for the
                                // same timestamp.
                                synchronized (mTimestampToRawDataMap) {
                                    TotalCaptureResult captureResult = imageInfo.getCaptureResult();
                                    Long timeStamp = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);
                                    RawData rawData = mTimestampToRawDataMap.get(timeStamp);
                                    Size imageSize;

                                    // This picks the same RAW size as connectCamDevice: the first
                                    // RAW size when only the maximum is supported, otherwise the
                                    // largest JPEG size in the ratio of the configured picture
                                    // size. Here the stream type comes from this capture result
                                    // rather than from the device configuration.
                                    if (camCapability.getSamsungFeatureMaxRawSizeOnly()) {
                                        imageSize = camCapability.getRawPictureSizes().get(0);
                                    } else {
                                        imageSize = ImageUtils.getMaximumSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                                                camCapability.getSamsungScalerAvailableJpegPictureSizes(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE)));
                                    }
                                    // The first half stores a new entry. A matching capture result
                                    // completes the pair and builds the DNG. A different capture
                                    // result under the same timestamp reports error 0 and leaves
                                    // the existing entry in place.
                                    if (rawData == null) {
                                        mTimestampToRawDataMap.put(timeStamp, new RawData(RawData.DATA_TYPE_RAW, pictureData, imageSize, captureResult));
                                    } else if (rawData.getCaptureResult().equals(captureResult)) {
                                        rawData.setRawData(pictureData, imageSize, captureResult);
                                        rawData.dngCreate();
                                    } else {
                                        CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - can not find same capture result data from data map.");
                                        CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                    }
                                }
                                break;
                            default:
                                CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG,
                            mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int errorCode, long frameNumber) {
                // Completion is only logged, and the first argument is logged under the label
                // sequenceId.
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", errorCode, frameNumber);
            }
        };

        // Thumbnails matter here only while RAW captures are pending; otherwise the callback does
        // nothing. Pairing follows the same rules as the RAW branch of onPictureTaken.
        mCamDeviceThumbnailCallback = (thumbnailData, camCapability) -> {
            CLog.i(PRO_PHOTO_TAG, "ThumbnailCallback onThumbnailTaken - thumbnailData " + String.valueOf(thumbnailData));

            if (mRawCaptureCount > 0) {
                synchronized (mTimestampToRawDataMap) {
                    ImageBuffer convertedBuffer;
                    ImageInfo imageInfo = thumbnailData.getImageInfo();
                    TotalCaptureResult totalCaptureResult = imageInfo.getCaptureResult();
                    Long timeStamp = SemCaptureResult.get(totalCaptureResult, CaptureResult.SENSOR_TIMESTAMP);
                    // A thumbnail with padded strides is copied into a newly allocated buffer of
                    // getNV21BufferSize bytes as packed NV21. A packed thumbnail is used directly,
                    // without a copy.
                    if (!imageInfo.getStrideInfo().isPackedFormat()) {
                        convertedBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(imageInfo.getSize()), null);
                        ImageUtils.convertNV21ToPackedNV21(thumbnailData, convertedBuffer);
                    } else {
                        convertedBuffer = thumbnailData;
                    }

                    RawData rawData = mTimestampToRawDataMap.get(timeStamp);
                    if (rawData == null) {
                        mTimestampToRawDataMap.put(timeStamp, new RawData(RawData.DATA_TYPE_THUMBNAIL, convertedBuffer, imageInfo.getSize(), totalCaptureResult));
                    } else if (rawData.getCaptureResult().equals(totalCaptureResult)) {
                        rawData.setThumbnailData(convertedBuffer, imageInfo.getSize());
                        rawData.dngCreate();
                    } else {
                        CLog.e(PRO_PHOTO_TAG, "ThumbnailCallback onThumbnailTaken - can not find same capture result data from data map.");
                        CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    }
                }
            }
        };
    }

    @NonNull
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = (timeStamp, palmRect) ->
            Optional.ofNullable(mPalmDetectionEventCallback)
                    .ifPresent(cb -> cb.onPalmDetection(timeStamp, palmRect, mCamDevice));

    @NonNull
    private final DngManageNode.NodeCallback mDngNodeCallback = () ->
            CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);

    @NonNull
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            CallbackHelper.PictureCallbackHelper.onProgress(PRO_PHOTO_TAG, mPictureCallback,
                    (progress / 10) + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer jpegBufferWithThumbnail, int format, Size thumbnailSize) {
            ImageInfo thumbnailInfo = new ImageInfo(thumbnailSize, format,
                    0L, null, new ImageInfo.StrideInfo(thumbnailSize, thumbnailSize.getWidth(), thumbnailSize.getHeight()));
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PRO_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(jpegBufferWithThumbnail, thumbnailInfo), mCamDevice);
        }

        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);
        }
    };

    @NonNull
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = () ->
            CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback,
                0, mCamDevice);

    @NonNull
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mDngPacking = (data, bundle) -> {
        CLog.i(PRO_PHOTO_TAG, "onDataReceived : mDngPacking %s", data);
        if (null != mRawPictureCallback) {
            CallbackHelper.RawPictureCallbackHelper.onPictureTaken(PRO_PHOTO_TAG, mRawPictureCallback,
                    data, bundle, mCamDevice);
            synchronized (mTimestampToRawDataMap) {
                mTimestampToRawDataMap.delete(data.getImageInfo().getTimestamp());
                mRawCaptureCount--;
                if (mRawCaptureCount == 0) {
                    mTimestampToRawDataMap.clear();
                }
            }
        } else {
            CLog.e(PRO_PHOTO_TAG, "onDataReceived - RawPictureCallback is null");
        }
    };

    @NonNull
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeJpeg = (data, bundle) -> {
        CLog.v(PRO_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        CallbackHelper.PictureCallbackHelper.onPictureTaken(PRO_PHOTO_TAG, mPictureCallback, data, bundle, mCamDevice);
    };

    @Override
    public synchronized void connectCamDevice(@NonNull CamDevice camDevice,
                                              @NonNull DeviceConfiguration deviceConfiguration,
                                              @Nullable MakerInterface.StateCallback stateCallback,
                                              @Nullable Handler stateCallbackHandler) throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(stateCallback)));

        // Argument null check
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), "FirstPicCbImgSizeConfig-Size");
        ConditionChecker.checkNotNull(stateCallback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // A reconnect is detected by being handed the same device the maker already holds.
        boolean isReconnecting = camDevice.equals(mCamDevice);
        // The state transition is checked before any member field below is assigned.
        getCamDeviceSessionState().checkTransitState(isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
        // State callbacks are posted on stateCallbackHandler, or on mEventHandler when that is
        // null.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(stateCallback, Optional.ofNullable(stateCallbackHandler).orElse(mEventHandler));

        // to make Main Preview Surface size needed for dmcPalm node constructor
        Size mainPreviewSurfaceSize = null;
        // An explicit size in the configuration wins; otherwise the size is read from the surface
        // itself. If neither is available the size stays null and is passed as null to both the
        // session config and the DmcPalmNode constructor.
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                // An abandoned buffer queue on the preview surface aborts the connect before the
                // maker's fields are changed.
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
            }
        }

        // create local operation reference parameters
        CamCapability camCapability = camDevice.getCamCapability();
        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mExtraSurface = deviceConfiguration.getExtraSurface();
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();

        Size rawPictureSize;
        // The RAW size is either the first listed RAW size or the largest JPEG-capable size in the
        // picture's aspect ratio for the configured stream type. A null result removes the RAW
        // output from the session.
        if (camCapability.getSamsungFeatureMaxRawSizeOnly()) {
            rawPictureSize = camCapability.getRawPictureSizes().get(0);
        } else {
            rawPictureSize = ImageUtils.getMaximumSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                    camCapability.getSamsungScalerAvailableJpegPictureSizes(
                            Integer.valueOf(deviceConfiguration.getParameters().getStreamType().getValue())));
        }
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();
        // The thumbnail stream uses the smallest available thumbnail size in the RAW size's ratio.
        // These thumbnails are what get embedded into the DNG.
        mThumbnailCbImageSize = ImageUtils.getMinimumSizeInRatio(rawPictureSize,
                camCapability.getSamsungScalerAvailableThumbnailSizes());

        // The request builder and session keys are set up before createCaptureSession, which
        // receives the builder maps and the built camera parameters.
        createMakerRequestBuilder();
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect, processing is disabled and the old nodes are released before the
        // initialization thread creates new ones.
        if (isReconnecting) {
            enableProcesses(false);
            TraceWrapper.traceBegin(PRO_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Starting the initialization thread before createCaptureSession lets node setup run
        // alongside session setup.
        startInitializeMakerThread();

        try {
            CLog.i(PRO_PHOTO_TAG, "createCaptureSession E");
            // The second and third picture callbacks and the image receiver are not configured.
            // The RAW output is added only when a RAW size was found.
            camDevice.createCaptureSession(new CamDevice.SessionConfig(
                    // output surface configuration
                    new CamDevice.SessionConfig.SurfaceConfig(
                            // Main Preview Surface
                            new CamDevice.SessionConfig.PreviewSurfaceConfig(
                                    mMainPreviewSurface,        // output target surface
                                    mMainPreviewSurfaceOption,  // option to get
                                    null,                       // (optional) setup callback
                                    mainPreviewSurfaceSize,     // the size of outputSurface
                                    deviceConfiguration.getMainPreviewSurfaceSource() // source of the main preview surface
                            ),
                            null,
                            // Extra Preview Surface
                            new CamDevice.SessionConfig.ExtraSurfaceConfig(
                                    mExtraSurface,              // output target surface
                                    mExtraSurfaceOption,        // option to get
                                    null,                       // (optional) setup callback
                                    mPreviewUpdateByHal         // whether update preview by HAL or not.
                            )
                    ),
                    // configuration for Main Preview Callback
                    new CamDevice.SessionConfig.PreviewCbConfig(
                            new CamDevice.SessionConfig.ImageCbConfig(
                                    mMainPreviewCbImageFormat,  // ImageFormat for Preview CB
                                    mainPreviewSurfaceSize,     // size of image
                                    mMainPreviewCbOption,       // option to get
                                    null                        // (optional) setup callback
                            ),
                            null
                    ),
                    // configuration for first picture callback
                    new CamDevice.SessionConfig.PicCbConfig(
                            // first Comp Picture callback config
                            new CamDevice.SessionConfig.ImageCbConfig(
                                    mFirstCompPicCbImageFormat, // imageFormat for setting output surface(pictureSurface)
                                    mFirstCompPicCbImgSizeConfig.getSize(),   // size of image
                                    mFirstCompPicCbOption,      // option to get
                                    null
                            ),
                            null,
                            // first Raw picture callback config
                            (rawPictureSize != null) ? new CamDevice.SessionConfig.ImageCbConfig(
                                    mFirstRawPicCbImageFormat,  // imageFormat for setting output surface(pictureSurface)
                                    rawPictureSize,             // size of image
                                    mFirstRawPicCbOption,       // option to get
                                    null
                            ) : null
                    ),
                    // configuration for second picture callback
                    null,
                    // configuration for third picture callback
                    null,
                    // configuration for thumbnail callback
                    new CamDevice.SessionConfig.ImageCbConfig(
                            mThumbnailCbImageFormat,            // ImageFormat for Thumbnail CB
                            mThumbnailCbImageSize,              // size of image
                            mThumbnailCbOption,                 // option to get
                            null                                // (optional) setup callback
                    ),
                    // image receiver configuration
                    null,
                    // builder configuration
                    new CamDevice.SessionConfig.BuilderConfig(
                            mPreviewRequestBuilderMap,          // target surface mapping information
                            mPictureRequestBuilderMap,          // target surface mapping information
                            null
                    ),
                    buildCameraParameter(deviceConfiguration.getParameters()),
                    getCamDeviceSessionStateCallback()
            ));
            CLog.i(PRO_PHOTO_TAG, "createCaptureSession X");
        } catch (CamDeviceException e) {
            // The thread is joined before releaseMaker so that releasing the nodes cannot race
            // with their creation.
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // The preview and extra repeating keys are enabled only for surfaces that were actually
        // supplied.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);

        setCamDeviceSessionState(isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // The flag is reset for every capture, so a previous long exposure does not hold back this
        // shutter.
        mDelayedShutter = false;

        CamCapability camCapability = mCamDevice.getCamCapability();

        Range<Long> exposureTimeRange = camCapability.getSensorInfoExposureTimeRange();
        Long maxExposureTime;
        maxExposureTime = exposureTimeRange.getUpper();
        // A capture counts as long exposure when the latest preview exposure reaches the sensor's
        // upper limit. For example, an upper limit of 30000000000 ns and an exposure of
        // 30000000000 ns compare as equal, so the shutter is delayed unless the device supports
        // shutter notification.
        Long exposureTime = mLatestRepeatingCaptureResult.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);

        if (maxExposureTime != null && exposureTime != null && exposureTime >= maxExposureTime) {
            if (!camCapability.getSamsungFeatureShutterNotificationAvailable()) {
                mDelayedShutter = true;
            }
        }

        CamDeviceRequestOptions.Builder optionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        // Dynamic shot hints are sent only when the device advertises them, and device info needs
        // its own capability as well. The extra info also decides whether the preview target joins
        // the request.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            optionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            optionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                optionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            optionsBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        optionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        optionsBuilder.setFirstCompPic(true);
        optionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            mCamDevice.takePicture(optionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void takeRawPicture() throws CamAccessException {
        CLog.v(PRO_PHOTO_TAG, "takeRawPicture");

        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            synchronized (mTimestampToRawDataMap) {
                mRawCaptureCount++;
            }

            CamCapability camCapability = mCamDevice.getCamCapability();
            Range<Long> exposureTimeRange = camCapability.getSensorInfoExposureTimeRange();
            Long maxExposureTime;
            maxExposureTime = exposureTimeRange.getUpper();
            Long exposureTime = mLatestRepeatingCaptureResult.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);

            if (maxExposureTime != null && exposureTime != null && exposureTime >= maxExposureTime) {
                if (!camCapability.getSamsungFeatureShutterNotificationAvailable()) {
                    mDelayedShutter = true;
                }
            }

            CamDeviceRequestOptions.Builder optionsBuilder = CamDeviceRequestOptions.createRequestOptions();

            optionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

            optionsBuilder.setFirstCompPic(true);
            optionsBuilder.setFirstRawPic(true);
            optionsBuilder.setThumbnail(true);

            mCamDevice.takePicture(optionsBuilder.build());
        } catch (CamDeviceException e) {
            synchronized (mTimestampToRawDataMap) {
                mRawCaptureCount--;
            }
            throw new InvalidOperationException("takeRawPicture fail", e);
        }
    }

    @Override
    public synchronized void cancelTakePicture() throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "cancelTakePicture");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // Set mDelayedShutter to false for the shutter event allowance of camDeviceCallback
        mDelayedShutter = false;

        // 1 is the capturing state of the camDevice
        if (1 != mCamDevice.getCaptureState()) {
            throw new IllegalStateException("camDevice is not in CAPTURING state");
        }

        try {
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("cancelTakePicture fail", e);
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[] {
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.ENABLE_WATERMARK,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE,
                MakerPrivateKey.WATERMARK_IMAGE,
                MakerPrivateKey.WATERMARK_PADDING_POSITION };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey) {
        T retValue;

        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION:
                retValue = (T) (Integer) mDmcPalmNode.getDeviceOrientation();
                break;
            case ENABLE_PALM_DETECTION:
                retValue = (T) (Boolean) mDmcPalmNode.isActivated();
                break;
            case ENABLE_WATERMARK:
                retValue = (T) (Boolean) mWaterMarkNode.isActivated();
                break;
            case PALM_DETECTION_INTERVAL:
                retValue = (T) (Long) mDmcPalmNode.getInterval();
                break;
            case PALM_DETECTION_MODE:
                retValue = (T) (Integer) mDmcPalmNode.getMode();
                break;
            case WATERMARK_IMAGE:
                retValue = (T) mWaterMarkNode.getWaterMarkImage();
                break;
            case WATERMARK_PADDING_POSITION:
                retValue = (T) mWaterMarkNode.getPaddingPosition();
                break;
            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                privateKey.toString(), this.getClass().getSimpleName()));
        }

        return retValue;
    }

    @Override
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey, @NonNull T value) {
        int applyFailKey = -1;

        try {
            switch (privateKey.getID()) {
                case DEVICE_ORIENTATION:
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Turning palm detection on or off sets the node mode to 2 or 0 and also
                    // switches REPEATING_KEY_FLAW_DETECTION to match the value.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    applyFailKey = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_FLAW_DETECTION, (Boolean) value);
                    break;
                case ENABLE_WATERMARK:
                    if ((Boolean) value) {
                        mWaterMarkNode.initialize(true);
                    } else {
                        mWaterMarkNode.deinitialize();
                    }
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // The palm repeating key follows whatever setMode reports for the given mode.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer) value);
                    applyFailKey = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                case WATERMARK_IMAGE:
                    mWaterMarkNode.setWaterMarkImage((Bitmap) value);
                    break;
                case WATERMARK_PADDING_POSITION:
                    mWaterMarkNode.setPaddingPosition((Point) value);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                    privateKey.toString(), this.getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException ex) {
            CLog.w(PRO_PHOTO_TAG, "setPrivateSettingInternal fail - " + ex );
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return applyFailKey;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(PRO_PHOTO_TAG, "initializeMaker E");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability), mWaterMarkCallback);
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                // Wiring watermark output to JPEG input is what lets the YUV branch of
                // onPictureTaken feed the encoder by writing to the watermark input only.
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeJpeg);

                mDngManageNode = new DngManageNode(mDngNodeCallback);
                mDngManageNode.initialize(true);
                Node.setOutputPortDataCallback(mDngManageNode.OUTPUTPORT_PICTURE, mDngPacking);

            } finally {
                mPictureProcessLock.unlock();
            }

            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            // The chain holds only the palm node, on the background preview port, and the executor
            // runs it at the main preview size.
            NodeChain<ImageBuffer, Void> proBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                        //nothing to do
                    });
            proBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mProBgNodeChainExecutor =
                    new MakerBase.BackgroundNodeChainExecutor(proBgPrevNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(PRO_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(PRO_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();

            try {
                if (mDngManageNode != null) {
                    mDngManageNode.release();
                    mDngManageNode = null;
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

            if (mProBgNodeChainExecutor != null) {
                mProBgNodeChainExecutor.release();
                mProBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
        synchronized (mTimestampToRawDataMap) {
            mTimestampToRawDataMap.clear();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 5;
    }

    @Override
    @NonNull
    protected CLog.Tag getMakerTag() {
        return PRO_PHOTO_TAG;
    }

    /**
     * Holds one capture's RAW and thumbnail halves together with its capture result. The
     * constructor fills only the half named by the type; any other type value leaves both buffers
     * empty but still keeps the capture result.
     */
    private class RawData {
        private final static int DATA_TYPE_RAW = 0;
        private final static int DATA_TYPE_THUMBNAIL = 1;
        private DirectBuffer mRawBuffer = null;
        private DirectBuffer mThumbnailBuffer = null;
        private Size mThumbnailSzie = null;
        private Size mRawSize = null;
        private TotalCaptureResult mCaptureResult;

        RawData(int Type, DirectBuffer buffer, Size picSize, TotalCaptureResult captureResult) {
            if (Type == DATA_TYPE_RAW) {
                mRawBuffer = buffer;
                mRawSize = picSize;
            } else if (Type == DATA_TYPE_THUMBNAIL) {
                mThumbnailBuffer = buffer;
                mThumbnailSzie = picSize;
            }
            mCaptureResult = captureResult;
        }

        /**
         * Both halves must be present; otherwise it reports error 0 and leaves the map entry in
         * place. Metadata and the thumbnail, with the result's JPEG_THUMBNAIL_SIZE, are loaded
         * into the DNG node before the RAW buffer is pushed into its input. The finished DNG comes
         * back through mDngPacking.
         */
        void dngCreate() {
            ImageInfo imageInfo;

            if (mRawBuffer == null) {
                CLog.e(PRO_PHOTO_TAG, "RawBuffer has not filled.");
                CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                return;
            }
            if (mThumbnailBuffer == null) {
                CLog.e(PRO_PHOTO_TAG, "ThumbnailBuffer has not filled.");
                CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                return;
            }

            mDngManageNode.loadDngMetadata(mCaptureResult, mCamDevice.getCamCapability(), mRawSize);
            mDngManageNode.setThumbnailBuffer(mThumbnailBuffer, mThumbnailSzie, mCaptureResult.get(CaptureResult.JPEG_THUMBNAIL_SIZE));

            // The RAW buffer is wrapped as RAW_SENSOR with timestamp 0 and empty stride info, and
            // it carries the stored capture result.
            imageInfo = new ImageInfo(mRawSize, ImageFormat.RAW_SENSOR, 0L, mCaptureResult, ImageInfo.StrideInfo.EMPTY_STRIDE_INFO);
            Node.set(mDngManageNode.INPUTPORT_PICTURE, ImageBuffer.wrap(mRawBuffer, imageInfo));
        }

        TotalCaptureResult getCaptureResult() {
            return mCaptureResult;
        }

        /**
         * Also replaces the stored capture result with the one from the RAW image.
         */
        void setRawData(DirectBuffer rawBuffer, Size picSize, TotalCaptureResult captureResult) {
            mRawBuffer = rawBuffer;
            mCaptureResult = captureResult;
            mRawSize = picSize;
        }

        void setThumbnailData(DirectBuffer thumbBuffer, Size thumbSize) {
            mThumbnailBuffer = thumbBuffer;
            mThumbnailSzie = thumbSize;
        }
    }
}
