/*
 * Turns captures from one camera device into finished JPEG pictures, with optional face beauty
 * processing along the way. connectCamDevice validates the configuration, builds the request
 * builders and session description, and opens the capture session; the session-state callbacks
 * then move the shared session state to CONNECTED or tear the maker down again. takePicture asks
 * for a compressed frame, which is delivered as is, or, when the beauty node wants the picture, an
 * uncompressed YUV frame. The YUV frame goes from the beauty node to the JPEG node, and the
 * encoded result comes back through mEncodeResultCallback. The record repeating stream feeds
 * per-frame metadata callbacks and tracks the running physical camera id used for the next
 * capture.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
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
 * The capture-format fields of the base class are fixed in the constructor, and the nodes are
 * created per connection in initializeMaker. Session callbacks and the synchronized public methods
 * share the instance monitor, so a state change from the device never interleaves with connect,
 * capture or record calls.
 */
public class InstagramPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag INSTAGRAM_PHOTO_TAG =
            new CLog.Tag(InstagramPhotoMaker.class.getSimpleName());
    /**
     * Holds a forwarder wrapping the client's record callback, so each event reaches the client on
     * its chosen handler; it stays null until setRecordStateCallback is called, and the record
     * callbacks then skip forwarding.
     */
    private MakerInterface.RecordStateCallback mRecordStateCallback;

    /**
     * All compressed slots are set to JPEG and all uncompressed slots to YUV_420_888.
     * onPictureTaken accepts only these two formats, and any other format is logged and dropped.
     */
    public InstagramPhotoMaker(Handler eventHandler, Context context){
        super(eventHandler, context);
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        // The thumbnail stream is YUV, so a direct JPEG result without an embedded thumbnail needs
        // sendJpegThumbnail to produce one.
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        /**
         * CamDevice PictureCallback, passes uncompressed pictures to the Beauty/Jpeg nodes
         */
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            // The failure reason from the capture failure is passed on unchanged to the client's
            // picture callback.
            @Override
            public void onError(CaptureFailure captureFailure) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(
                        INSTAGRAM_PHOTO_TAG, mPictureCallback, captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
                //Do nothing for now
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // The picture is processed only while the lock can be taken with its flag enabled.
                // initializeMaker and releaseMaker hold the same lock, so the nodes used here
                // cannot be half built or released during this block. If the flag is off, the
                // frame is not processed and the client gets an error with code 0.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        final ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.JPEG:
                                // A JPEG frame is the compressed path chosen by takePicture when
                                // no beauty is needed, so it goes straight to the client; a
                                // thumbnail is produced separately only when the device did not
                                // already deliver one.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(
                                        INSTAGRAM_PHOTO_TAG, mPictureCallback, pictureData, extraBundle, mCamDevice);
                                break;
                            case ImageFormat.YUV_420_888:
                                // The compress configuration must be set on the JPEG node before
                                // the frame enters the beauty node, because the beauty output is
                                // wired straight into the JPEG input and is encoded with the
                                // stride and height slice of this frame. addThumbnail makes the
                                // JPEG node report a thumbnail through onThumbnail.
                                final JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                                compressConfiguration.compressType = 0;
                                compressConfiguration.camCapability = camCapability;
                                compressConfiguration.addThumbnail = true;
                                compressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                compressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConfiguration);

                                // Handing the frame to the beauty node's picture input starts the
                                // chain; the encoded result comes back asynchronously through
                                // mEncodeResultCallback, not from this call.
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData);
                                break;
                            default:
                                CLog.e(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timestamp) {
                // Shutter timestamps are forwarded without any checks on the session state.
                CallbackHelper.PictureCallbackHelper.onShutter(INSTAGRAM_PHOTO_TAG, mPictureCallback , timestamp, mCamDevice);
            }
        };

        /**
         * CamDevice SessionState Callback
         */
        mCamDeviceSessionStateCallback = new CamDevice.SessionStateCallback() {
            @Override
            public void onSurfacePrepared(Surface surface) {
                /** Do nothing for now **/

            }

            // Runs after connectCamDevice has set CONNECTING or RECONNECTING. Any
            // IllegalStateException in the block is only logged and skips the remaining steps, so
            // the state then stays unchanged.
            @Override
            public void onConfigured() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigured E " + this);
                    try {
                        getCamDeviceSessionState().checkTransitState(CamDeviceSessionState.CONNECTED);
                        // The device callbacks are attached only once the session is configured,
                        // so no picture or preview events reach this maker before that.
                        mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                        mCamDevice.setPictureCallback(mCamDevicePictureCallback);
                        mCamDevice.setMultiPictureCallback(mCamDeviceMultiPictureCallback);
                        mCamDevice.setThumbnailCallback(mCamDeviceThumbnailCallback);

                        final CamCapability camCapability = mCamDevice.getCamCapability();

                        final Size thumbnailSize;
                        // The thumbnail size comes from the scaler thumbnail size chosen at
                        // connect time, or from the first picture size if none was found, and is
                        // then matched by ratio against the JPEG thumbnail sizes. If no match
                        // exists, a 0x0 size is written into the picture request instead of null.
                        if (mThumbnailCbImageSize != null) {
                            thumbnailSize = ImageUtils.getNearestSizeInRatio(
                                    mThumbnailCbImageSize, camCapability.getJpegAvailableThumbnailSizes());
                        } else {
                            thumbnailSize = ImageUtils.getNearestSizeInRatio(
                                    mFirstCompPicCbImgSizeConfig.getSize(), camCapability.getJpegAvailableThumbnailSizes());
                        }
                        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                                CaptureRequest.JPEG_THUMBNAIL_SIZE, (thumbnailSize == null) ? new Size(0, 0) : thumbnailSize);

                        // Waits for the work started by startInitializeMakerThread before the
                        // state becomes CONNECTED, so callers that see CONNECTED can use the
                        // beauty and JPEG nodes.
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(CamDeviceSessionState.CONNECTED);
                        // Pausing here is paired with resumePPP in onDisconnected and
                        // onDeviceClosed, and both sides test the same capability flag.
                        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                            PictureProcessorManager.getInstance().pausePPP();
                        }
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onConfigured - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigured X " + this);
                }
            }

            @Override
            public void onConfigureFailed() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigureFailed E");
                    try {
                        joinInitializeMakerThread();
                        // A failed configuration releases the nodes and drops the device
                        // reference, so a later connectCamDevice with the same device counts as a
                        // fresh CONNECTING, not as RECONNECTING.
                        setCamDeviceSessionState(CamDeviceSessionState.CONNECT_FAILED);
                        TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();
                        mRepeatingModeManager.reset();
                        mCamDevice = null;
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onConfigureFailed - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigureFailed X");
                }
            }

            @Override
            public void onReady() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onReady E " + this);
                    try {
                        // Joining first makes the client's ready notification arrive only after
                        // maker initialization has finished.
                        joinInitializeMakerThread();
                        Optional.ofNullable(mMakerStateCallback).ifPresent(C -> C.onCamDeviceReady(InstagramPhotoMaker.this, mCamDevice));
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onReady - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onReady X " + this);
                }
            }

            @Override
            public void onDisconnected() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDisconnected E " + this);
                    try {
                        joinInitializeMakerThread();
                        // The capability is read from mCamDevice before the reference is cleared
                        // below. Both the main and sub preview forwarders are released together
                        // with the nodes.
                        setCamDeviceSessionState(CamDeviceSessionState.DISCONNECTED);

                        final CamCapability camCapability = mCamDevice.getCamCapability();
                        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                            PictureProcessorManager.getInstance().resumePPP();
                        }

                        if (getCamDeviceSessionState() == CamDeviceSessionState.DISCONNECTED) {
                            TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                            releaseMaker();
                            TraceWrapper.traceEnd();
                            releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                            releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
                            mRepeatingModeManager.reset();
                            mCamDevice = null;
                        }
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onDisconnected - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDisconnected X " + this);
                }
            }

            @Override
            public void onDeviceClosed() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDeviceClosed E " + this);
                    try {
                        joinInitializeMakerThread();
                        // Unlike onDisconnected, cleanup here runs without checking the state
                        // again, so the nodes, preview forwarders, repeating modes and device
                        // reference are always released once the state change succeeds.
                        setCamDeviceSessionState(CamDeviceSessionState.DEVICE_CLOSED);

                        final CamCapability camCapability = mCamDevice.getCamCapability();
                        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                            PictureProcessorManager.getInstance().resumePPP();
                        }

                        TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();
                        releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                        releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
                        mRepeatingModeManager.reset();
                        mCamDevice = null;
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onDeviceClosed - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDeviceClosed X " + this);
                }
            }
        };
    }

    /**
     * Created in initializeMaker and set to null in releaseMaker; it encodes the beauty node's
     * picture output and hands the JPEG to mEncodeResultCallback.
     */
    private JpegNodeBase mJpegNode;
    /**
     * Receives uncompressed pictures and decides, through needPictureBeauty, whether takePicture
     * requests a YUV frame or a JPEG frame.
     */
    private BeautyNodeBase mBeautyNode;

    /**
     * Steps must stay in this order: the fields, above all mCamDevice, are assigned before
     * createMakerRequestBuilder, which does nothing without a device. Old nodes are released
     * before initialization restarts, and the state is set to CONNECTING or RECONNECTING only
     * after the session request succeeds. Completion is reported asynchronously through
     * onConfigured or onConfigureFailed.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback callback, Handler handler) throws CamAccessException {
        CLog.i(INSTAGRAM_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(callback)));

        // Check the parameters
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        // The first picture configuration and its size are required; the second and third
        // configurations may be absent, but if present they must carry a size.
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), "FirstPicCbImgSizeConfig-Size");
        Optional.ofNullable(deviceConfiguration.getSecondPicCbImgSizeConfig())
                .ifPresent(C -> ConditionChecker.checkNotNull(C.getSize(), "SecondPicCbImgSizeConfig-Size"));
        Optional.ofNullable(deviceConfiguration.getThirdPicCbImgSizeConfig())
                .ifPresent(C -> ConditionChecker.checkNotNull(C.getSize(), "ThirdPicCbImgSizeConfig-Size"));
        ConditionChecker.checkNotNull(callback, "callback");

        // Check the available configuration
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Update the CamDevice state
        final boolean isReconnecting = camDevice.equals(mCamDevice);
        // A connect counts as a reconnect only when the same device object is passed again; with
        // no current device, equals(null) is false and the state moves to CONNECTING. The state
        // check runs before any field is changed, so an invalid transition leaves the maker
        // untouched.
        getCamDeviceSessionState().checkTransitState(
                isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // Set the callbacks
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));

        // Get the MainPreviewSurfaceSize
        Size mainPreviewSurfaceSize = null;
        // An explicit preview size wins; otherwise the size is queried from the surface, and an
        // abandoned buffer queue becomes InvalidOperationException. With neither, the size stays
        // null and is passed on as null to the session and beauty node.
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null){
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        }else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail ", e);
            }
        }

        // Set/Init the fields & variables
        final CamCapability camCapability = camDevice.getCamCapability();
        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mRecorderSurface = deviceConfiguration.getRecorderSurface();
        mExtraSurface = deviceConfiguration.getExtraSurface();
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();
        mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();
        // For example, a physical id "3" gives 2 | (3 << 16) = 196610. An id that is not a decimal
        // number makes Integer.parseInt throw NumberFormatException, and the connect fails at that
        // point. The uncompressed option copies the compressed one, so both streams target the
        // same physical camera.
        mSecondCompPicCbOption = 2;
        // The physical camera id is carried in the upper bits of the option
        Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                .filter(v -> v.getPhysicalId() != null)
                .ifPresent(v -> mSecondCompPicCbOption |= Integer.parseInt(v.getPhysicalId()) <<16);
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
        mThirdCompPicCbOption = 2;
        Optional.ofNullable(mThirdCompPicCbImgSizeConfig)
                .filter(v -> v.getPhysicalId() != null)
                .ifPresent(v -> mThirdCompPicCbOption |= Integer.parseInt(v.getPhysicalId()) <<16);
        mThirdUnCompPicCbOption = mThirdCompPicCbOption;

        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();
        // Picks, among the scaler thumbnail sizes, the smallest one with the first picture's
        // aspect ratio; this size configures the thumbnail stream and, in takePicture, decides
        // whether a thumbnail is requested.
        mThumbnailCbImageSize = ImageUtils.getMinimumSizeInRatio(mFirstCompPicCbImgSizeConfig .getSize(), camCapability.getSamsungScalerAvailableThumbnailSizes());

        createMakerRequestBuilder();

        // Session keys are filtered against the keys the device advertises before the session is
        // built with them.
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        // Release the previous maker resources
        if (isReconnecting) {
            // On reconnect the processes are disabled before the old nodes are released, and
            // initialization then starts again for the new configuration.
            enableProcesses(false);
            TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        startInitializeMakerThread();

        // Get the SessionConfig
        final CamDevice.SessionConfig.PreviewSurfaceConfig mainPreviewSurfaceConfig = new CamDevice.SessionConfig.PreviewSurfaceConfig(
                mMainPreviewSurface, mMainPreviewSurfaceOption,
                null, mainPreviewSurfaceSize, deviceConfiguration.getMainPreviewSurfaceSource());

        final CamDevice.SessionConfig.DefaultSurfaceConfig recorderSurfaceConfig = new CamDevice.SessionConfig.DefaultSurfaceConfig(
                mRecorderSurface, mRecordSurfaceOption, null);
        final CamDevice.SessionConfig.ExtraSurfaceConfig extraSurfaceConfig = new CamDevice.SessionConfig.ExtraSurfaceConfig(
                mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal);

        // The compressed and uncompressed outputs of each slot share the same size, so the YUV
        // frame sent to beauty matches the JPEG size of a direct capture.
        final CamDevice.SessionConfig.ImageCbConfig firstComPicCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption,
                null);
        final CamDevice.SessionConfig.ImageCbConfig firstUnComPicCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstUnCompPicCbOption,
                null);
        CamDevice.SessionConfig.PicCbConfig firstPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(
                firstComPicCbConfig, firstUnComPicCbConfig, null);

        // The second and third slots take a null size when their configuration is absent.
        final CamDevice.SessionConfig.ImageCbConfig secondComPicCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mSecondCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondCompPicCbOption,
                null);
        final CamDevice.SessionConfig.ImageCbConfig secondUnComPicCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mSecondUnCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondUnCompPicCbOption,
                null);
        CamDevice.SessionConfig.PicCbConfig secondPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(
                secondComPicCbConfig, secondUnComPicCbConfig, null);

        final CamDevice.SessionConfig.ImageCbConfig thirdComPicCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mThirdCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdCompPicCbOption,
                null);
        final CamDevice.SessionConfig.ImageCbConfig thirdUnComPicCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mThirdUnCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdUnCompPicCbOption,
                null);
        CamDevice.SessionConfig.PicCbConfig thirdPicCbConfig = new CamDevice.SessionConfig.PicCbConfig(
                thirdComPicCbConfig, thirdUnComPicCbConfig, null);

        final CamDevice.SessionConfig.ImageCbConfig thumbnailCbConfig = new CamDevice.SessionConfig.ImageCbConfig(
                mThumbnailCbImageFormat, mThumbnailCbImageSize, mThumbnailCbOption, null);
        final CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap, mPictureRequestBuilderMap, mRecordRequestBuilderMap);

        // The state callback returned by getCamDeviceSessionStateCallback receives the result of
        // this session, which triggers the handlers set up in the constructor.
        final CamDevice.SessionConfig sessionConfig = new CamDevice.SessionConfig(
                new CamDevice.SessionConfig.SurfaceConfig(mainPreviewSurfaceConfig, recorderSurfaceConfig, extraSurfaceConfig),
                null,
                firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig, thumbnailCbConfig, null,
                builderConfig, buildCameraParameter(deviceConfiguration.getParameters()), getCamDeviceSessionStateCallback());

        // Create CaptureSession
        try {
            // On either failure the initialization started above is joined and the nodes released
            // before rethrowing, so a failed connect leaves no live nodes. Device exceptions are
            // wrapped, and access exceptions are passed on unchanged.
            camDevice.createCaptureSession(sessionConfig);
        } catch (CamDeviceException e) {
            // Release the threads, Connecting Nodes and all
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        }catch (CamAccessException e){
            // Release the threads, Connecting Nodes and all
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // Update the RepeatingModeManager
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                mMainPreviewSurface != null);
        // Repeating modes are enabled only for the surfaces that were actually supplied;
        // startRecordRepeating reads them to choose its request counts.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_RECORD_SURFACE,
                mRecorderSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE,
                mExtraSurface != null);

        // Repeats the state value already checked above; the move to CONNECTED happens in
        // onConfigured.
        setCamDeviceSessionState(isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    /**
     * Allowed only in CONNECTED. The record and preview request counts are each 1 or 0 depending
     * on whether that repeating mode is enabled, so a missing recorder surface yields a record
     * count of 0. Results flow into mCamDeviceRecordStateCallback, and the value from the device
     * is returned unchanged.
     */
    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        // Check the state
        CLog.v(INSTAGRAM_PHOTO_TAG, "startRecordRepeating");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // Start Record Repeating
        try {
            return mCamDevice.startRecordRepeating(
                    CamDeviceRequestCnt.create()
                            .setRecordRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(
                                    RepeatingModeManager.RepeatingMode.RECORD_SURFACE) ? 1 : 0)
                            .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(
                                    RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? 1 : 0)
                            .build(), mCamDeviceRecordStateCallback);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    /**
     * The physical id comes from the last id reported by the record stream, falling back to the
     * device's camera id, and is parsed as an int; a non-numeric id throws NumberFormatException
     * before the state check.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(INSTAGRAM_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo,
                mRunningPhysicalId,
                mDFovStreamType
        );

        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        // Check the state
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        final CamDeviceRequestOptions.Builder requestOptionBuilder = CamDeviceRequestOptions.createRequestOptions();
        final CamCapability camCapability = mCamDevice.getCamCapability();
        // The dynamic shot fields, and a request for the main preview target derived from the
        // extra info, are added only when the device advertises the feature; otherwise
        // dynamicShotInfo is not read.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            requestOptionBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            requestOptionBuilder.setMainPreview(
                    PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // Set the CapturePhysicalId
        requestOptionBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        // When beauty is needed, an uncompressed frame is requested and no thumbnail is requested,
        // because the JPEG node produces the thumbnail after encoding. Otherwise a compressed
        // frame is requested, with a device thumbnail only when a thumbnail size was found at
        // connect time.
        if (mBeautyNode.needPictureBeauty()){
            requestOptionBuilder.setPictureRequestOption(
                    getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);
        } else{
            requestOptionBuilder.setPictureRequestOption(
                    getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
            requestOptionBuilder.setThumbnail(mThumbnailCbImageSize != null);
        }

        // Set the RequestOptionBuilder & take picture
        try {
            // The picture arrives later through mCamDevicePictureCallback; device errors are
            // wrapped as InvalidOperationException.
            mCamDevice.takePicture(requestOptionBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail",e);
        }
    }

    /**
     * Preview frame callbacks are not offered by this maker, so this always throws.
     */
    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("InstagramPhotoMaker cannot support setMainPreviewCallback");
    }

    /**
     * A null handler falls back to the maker's event handler. Replacing the callback affects only
     * record events delivered after this call.
     */
    @Override
    public void setRecordStateCallback(MakerInterface.RecordStateCallback callback, Handler handler) {
        CLog.v(INSTAGRAM_PHOTO_TAG, "setRecordStateCallback - " + callback);
        mRecordStateCallback = CallbackForwarder.RecordStateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Builds the preview, picture and record builder maps from the current device; with no device,
     * it only logs and leaves the maps as they were.
     */
    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException{
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, null);
            createRequestBuilder(mCamDevice, mRecordRequestBuilderMap, 3, null);
        } else {
            CLog.e(INSTAGRAM_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal(){
        // The merged key array is built once and cached. For example, a parent list of 5 keys
        // gives an array of 7, with the two beauty-related keys at positions 5 and 6.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] keysInParent = super.getAvailableMakerPrivateKeysInternal();
            final MakerPrivateKey[] newKeys = {
                    MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    MakerPrivateKey.DEVICE_ORIENTATION,
            };
            mAvailableMakerPrivateKeys = new MakerPrivateKey[keysInParent.length + newKeys.length];
            System.arraycopy(keysInParent, 0, mAvailableMakerPrivateKeys, 0, keysInParent.length);
            System.arraycopy(newKeys, 0, mAvailableMakerPrivateKeys, keysInParent.length, newKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> key) {
        // Keys known to the parent are answered by the parent; only the two keys added here are
        // read from the beauty node.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), key)) {
            return super.getPrivateSettingInternal(key);
        }

        switch (key.getID()) {
            case BEAUTY_FACE_RETOUCH_LEVEL:
                return (T) Integer.valueOf(mBeautyNode.getBeautyFaceRetouchLevel());
            case DEVICE_ORIENTATION:
                return (T) Integer.valueOf(mBeautyNode.getDeviceOrientation());
            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> key, T value) {
        // This key is refused with -1 before the parent sees it.
        if (key.getName().equals(MakerPrivateKey.ENABLE_INTELLIGENT_GUIDE.getName())) {
            return -1;
        }

        // The parent's return value is returned even when the beauty node update below fails. A
        // value that is not an Integer raises ClassCastException, which is only logged here.
        int ret = super.setPrivateSettingInternal(key, value);
        try {
            switch (key.getID()) {
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;
                case DEVICE_ORIENTATION:
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    break;
                default:
                    // Keys outside both lists throw UnsupportedOperationException; it is not among
                    // the caught types, so it reaches the caller.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), key)) {
                        throw new UnsupportedOperationException(
                                String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(), getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(INSTAGRAM_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        }

        return ret;
    }

    /**
     * Needs mCamDevice to be set. The picture lock is held while the nodes are created and wired,
     * so onPictureTaken waits and never sees a partial chain.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(INSTAGRAM_PHOTO_TAG, "initializeMaker E");

        mPictureProcessLock.lock();
        final CamCapability camCapability = mCamDevice.getCamCapability();
        try {
            // The beauty node is sized from the main preview surface size, which may be null when
            // no preview surface was given.
            BeautyNodeBase.BeautyInitParam beautyParam = new BeautyNodeBase.BeautyInitParam(
                    mMainPreviewSurfaceSize, camCapability, true);
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class, beautyParam, mBeautyNodeCallback);
            mBeautyNode.initialize(true, true);

            mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            mJpegNode.initialize(true, true);

            // Wiring beauty picture output to JPEG picture input and JPEG output to
            // mEncodeResultCallback forms the whole uncompressed path: beauty, then encode, then
            // the client.
            Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
            Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        CLog.i(INSTAGRAM_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Runs the parent's release first, then drops both nodes under the picture lock. The null
     * checks let this run more than once, as happens when a failed connect is followed by a close.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(INSTAGRAM_PHOTO_TAG, "releaseMaker");

        mPictureProcessLock.lock();
        try {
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
    }

    /**
     * The value is returned without any further logic.
     */
    @Override
    public int getMakerType() {
        return 2;
    }

    /**
     * The value is returned without any further logic. The bokeh check in onRecordCaptureResult
     * compares this index with 25.
     */
    @Override
    protected int getMakerIndex() {
        return 29;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return INSTAGRAM_PHOTO_TAG;
    }

    /**
     * Every record-stream result is handled here: the latest result is stored, the running
     * physical id and stream type are refreshed, and each metadata callback is fed.
     */
    private final CamDevice.RecordStateCallback mCamDeviceRecordStateCallback =
            new CamDevice.RecordStateCallback() {
        @Override
        public void onRecordCaptureResult(TotalCaptureResult totalCaptureResult, CamCapability camCapability) {
            // Stored before any other processing, so readers of the latest repeating result see
            // this frame even if a later send fails.
            mLatestRepeatingCaptureResult.set(totalCaptureResult);

            // Get timestamp for CaptureResultCallback
            // If PartialResult is used, the AE/AF/TouchAe/Dof callbacks are notified from onRecordPartialCaptureResult
            final Long timeStamp = totalCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // Update the mRunningPhysicalId & mDFovStreamType
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable() ||
                    camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                // The running id is updated only when it changes, and only logged then;
                // takePicture reads it as the capture target.
                final String runningPhysicalId = SemCaptureResult.get(
                        totalCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onRecordCaptureResult runningPhysicalId %s ", runningPhysicalId);
                }
            }
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                final Integer dFovStreamType = SemCaptureResult.get(
                        totalCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onRecordCaptureResult dFovStreamType %s ", dFovStreamType);
                }
            }

            // need to send these callbacks here if not using PartialCaptureResult
            if (!usePartialCaptureResult()) {
                // AE, AF, touch AE and DOF info come from exactly one source: here when partial
                // results are off, and from onRecordPartialCaptureResult when they are on, so each
                // is sent once per frame.
                sendAeInfoCallback(mAeInfoCallback, timeStamp, totalCaptureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, totalCaptureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, totalCaptureResult);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, totalCaptureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, totalCaptureResult);
                }
            }

            sendObjectTrackingInfoCallback(
                    mObjectTrackingInfoCallback, timeStamp, totalCaptureResult);
            sendExposureTimeCallback(mExposureTimeCallback, timeStamp, totalCaptureResult);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, timeStamp, totalCaptureResult);
            sendLensInfoCallback(mLensInfoCallback, timeStamp, totalCaptureResult);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, timeStamp, totalCaptureResult);
            sendBrightnessValueCallback(
                    mBrightnessValueCallback, timeStamp, totalCaptureResult);
            sendEvCompensationValueCallback(
                    mEvCompensationValueCallback, timeStamp, totalCaptureResult);
            sendFaceDetectionInfoCallback(
                    mFaceDetectionInfoCallback, timeStamp, totalCaptureResult);
            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, timeStamp, totalCaptureResult);
            }
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(
                        mDynamicShotInfoCallback, timeStamp, totalCaptureResult);
            }
            sendLightConditionCallback(mLightConditionCallback, timeStamp, totalCaptureResult);

            if (camCapability.getSamsungFeatureSuperSlowMotionAvailable() ||
                    camCapability.getSamsungFeatureFrcSsmAvailable()) {
                sendSuperSlowMotionInfoCallback(mSuperSlowMotionInfoCallback, timeStamp, totalCaptureResult);
            }
            // In this class getMakerIndex returns 29, so the index term is false and only the
            // capability flags decide whether bokeh info is sent.
            if (camCapability.getSamsungFeatureBokehAvailable() ||
                    camCapability.getSamsungFeatureBokehSpecialEffectAvailable() ||
                    Objects.equals(getMakerIndex(), 25) ||
                    camCapability.getSamsungFeatureVideoBokehAvailable()) {
                sendBokehInfoCallback(mBokehInfoCallback, timeStamp, totalCaptureResult);
            }
        }

        // Handles only the early per-frame metadata; everything else waits for the total result.
        @Override
        public void onRecordPartialCaptureResult(CaptureResult partialResult, CamCapability camCapability) {
            // Get timestamp for CaptureResultCallback
            final Long timeStamp = partialResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // send the AE/AF/TouchAe/Dof callbacks from the partial result
            if (usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, partialResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, partialResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, partialResult);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, partialResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, partialResult);
                }
            }
        }

        // Request lifecycle events are forwarded with the current device only when a record
        // callback has been set.
        @Override
        public void onRecordRequestApplied(int sequenceId) {
            CLog.v(INSTAGRAM_PHOTO_TAG, "onRecordRequestApplied - sequenceId " + sequenceId);
            Optional.ofNullable(mRecordStateCallback).ifPresent(C -> C.onRecordRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onRecordRequestError(CaptureFailure captureFailure) {
            CLog.e(INSTAGRAM_PHOTO_TAG, "onRecordRequestError - sequenceId " + captureFailure.getSequenceId());
            Optional.ofNullable(mRecordStateCallback).ifPresent(C -> C.onRecordRequestError(captureFailure.getSequenceId(), mCamDevice));
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId) {
            CLog.v(INSTAGRAM_PHOTO_TAG, "onRecordRequestRemoved - sequenceId " + sequenceId);
            Optional.ofNullable(mRecordStateCallback).ifPresent(C -> C.onRecordRequestRemoved(sequenceId, mCamDevice));
        }
    };

    /**
     * Jpeg NodeCallback
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        // The node's error code is not forwarded; the client always receives 0.
        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        // Integer division maps node progress onto 90 to 100: 0 gives 90, 55 gives 95, and 100
        // gives 100.
        @Override
        public void onProgress(int progress) {
            // Encoding progress is mapped to the last 10 percent of the overall progress
            CallbackHelper.PictureCallbackHelper.onProgress(INSTAGRAM_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        // The raw buffer is wrapped with a timestamp of 0 and stride info built from the
        // thumbnail's width and height alone.
        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size thumbnailSize){
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    INSTAGRAM_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail,
                            new ImageInfo(thumbnailSize, format, 0L, null,
                                    new ImageInfo.StrideInfo(thumbnailSize, thumbnailSize.getWidth(), thumbnailSize.getHeight()))),
                    mCamDevice);
        }
    };

    /**
     * Beauty NodeCallback
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        // Only errors are forwarded to the client, as a picture error with code 0.
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        // Relight, face detection and preview results from the beauty node are ignored by this
        // maker.
        @Override
        public void onRelightData(RelightTransformData[] relightTransformData) {
            // Do nothing for now
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // Do nothing for now
        }

        @Override
        public void onPreviewProcessResult(int result, Object rectInfo) {
            // Do nothing for now
        }
    };

    /**
     * The last step of the beauty path: each encoded JPEG from the JPEG node goes to the client's
     * picture callback together with its extra bundle.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (data, extraBundle) -> {
        CLog.v(INSTAGRAM_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        sendPictureData(INSTAGRAM_PHOTO_TAG, mPictureCallback, data, extraBundle);
    };
}
