/*
 * Runs the wide selfie (panorama selfie) capture flow on one camera device. Each preview frame
 * goes through a background palm-detection chain and a preview chain built around the wide selfie
 * stitching node. The stitched YUV result then passes through the beauty, JPEG, converter and SEF
 * nodes, and the final file is reported through the wide selfie event callback. Every node is
 * created in initializeMaker and torn down in releaseMaker, both under the preview lock and then
 * the picture lock. Callers connect first, start preview once the session is CONNECTED, and only
 * then start, stop or cancel a stitching capture.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.io.File;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class WideSelfiePhotoMaker extends PhotoMakerBase {
    /**
     * Holds only the wide selfie node and is driven once per preview frame by the main preview
     * callback; it is null until initializeMaker runs and again after releaseMaker.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Runs the background preview chain, which holds the palm detection node, on each preview
     * timestamp before the preview chain; same lifetime as the preview chain.
     */
    private BackgroundNodeChainExecutor mWideSelfieBgNodeChainExecutor;

    private BeautyNodeBase mBeautyNode;
    private ConverterNode mConverterNode;
    private DmcPalmNode mDmcPalmNode;
    private JpegNodeBase mJpegNode;
    private SefNode mSefNode;
    private WideSelfieNodeBase mWideSelfieNode;

    private static final CLog.Tag WIDE_SELFIE_PHOTO_TAG = new CLog.Tag(WideSelfiePhotoMaker.class.getSimpleName());

    // base scaled width of preview for each ratio
    private static final int BASE_SCALED_WIDTH_RATIO_4_3 = 320;
    private static final int BASE_SCALED_WIDTH_RATIO_16_9 = 256;

    /**
     * Beauty node callbacks: only errors are forwarded, as the generic code -1; preview results,
     * face data and relight data are ignored in this mode.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onPreviewProcessResult(int itemType, Object obj) {
            // DO NOTHING
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // DO NOTHING
        }

        @Override
        public void onRelightData(RelightTransformData[] data) {
            // DO NOTHING
        }

        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * Any converter failure surfaces to the client as the generic error -1 through the wide selfie
     * event callback.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * Forwards each palm rectangle with its frame timestamp; nothing is sent when no palm
     * detection callback is registered.
     */
    private final DmcPalmNode.NodeCallback mDmcPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect rects) {
            Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(cb -> cb.onPalmDetection(timeStamp, rects, mCamDevice));
        }
    };

    /**
     * JPEG encoding is the last stage before the file is done, so its 0 to 100 progress is
     * squeezed into the 95 to 99 band of the overall progress. For example, 50 maps to 50 / 100 *
     * 4 + 95 = 97 and 100 maps to 99; the value 100 is sent only by the output port callback once
     * the file exists.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onProgress(int percentage) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(cb -> cb.onProgressStitching((int) (percentage / 100f * 4 + 95), mCamDevice));
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int fmt, Size size) {
            // DO NOTHING
        }

        @Override
        public void onError(int error) {
            postErrorCallback(-1);
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * Receives events from the stitching node; most are relayed unchanged to the wide selfie event
     * callback, and a finished stitch starts the picture chain through processPicture.
     */
    private final WideSelfieNodeBase.NodeCallback mWideSelfieNodeCallback = new WideSelfieNodeBase.NodeCallback() {
        @Override
        public void onWideSelfieCaptureResult(DirectBuffer directBuffer, Size captureSize, File tempFile, byte[] extraData) {
            // Runs on the node's callback thread; processPicture takes the picture lock itself, so
            // this call needs no locking here.
            processPicture(directBuffer, captureSize, tempFile, extraData);
        }

        @Override
        public void onWideSelfieThumbnailData(DirectBuffer directBuffer, Size thumbnailSize) {
            // The thumbnail is wrapped as YUV_420_888 with no capture result and a stride taken
            // from the thumbnail size alone, unlike the full picture in processPicture.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    WIDE_SELFIE_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(directBuffer,
                            new ImageInfo(thumbnailSize, ImageFormat.YUV_420_888, 0, null,
                                    new ImageInfo.StrideInfo(thumbnailSize))),
                    mCamDevice);
        }

        @Override
        public void onWideSelfieNeedStillCapture(WideSelfieNodeBase wideSelfieNode) {
            // DO NOTHING
        }

        @Override
        public void onWideSelfieStillCapturePoint(Point capturedPoint) {
            // DO NOTHING
        }

        @Override
        public void onWideSelfieLivePreviewData(byte[] livePreview) {
            Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb -> cb.onLivePreviewData(livePreview, mCamDevice));
        }

        @Override
        public void onWideSelfieUIImageData(byte[] uiImage) {
            Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb -> cb.onUIImageData(uiImage, mCamDevice));
        }

        @Override
        public void onWideSelfieProgressStitching(int percentage) {
            // Stitching fills the 0 to 95 band of the overall progress; for example, 50 becomes
            // (int) (95 * 0.5) = 47, truncated toward zero.
            Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb -> cb.onProgressStitching((int) (95 * (percentage / 100f)), mCamDevice));
        }

        @Override
        public void onWideSelfieDirectionChanged(int direction) {
            Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb -> cb.onDirectionChanged(direction, mCamDevice));
        }

        @Override
        public void onWideSelfieError(int errorCode) {
            Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb ->
                    cb.onError(errorCode, mCamDevice));
        }

        @Override
        public void onWideSelfieRectChanged(byte[] rects) {
            Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb ->
                    cb.onRectChanged(rects, mCamDevice));
        }

        @Override
        public void onWideSelfieNotify(int what) {
            // The notify code picks the client event: 0 is a captured frame, 1 means the maximum
            // frame count was reached, 2 asks the user to move slower; any other code is dropped.
            Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb -> {
                switch (what) {
                    case 0:
                        cb.onCaptured(mCamDevice);
                        break;
                    case 1:
                        cb.onCapturedMaxFrames(mCamDevice);
                        break;
                    case 2:
                        cb.onMoveSlowly(mCamDevice);
                        break;
                    default:
                        break;
                }
            });
        }
    };

    /**
     * Receives the final file from the SEF node's output port, the end of the picture chain. It
     * reports 100 percent before handing over the result so the progress always completes before
     * the result arrives.
     */
    private final Node.OutputPort.PortDataCallback<ImageFile> mOutPortPictureCallback = (result, info) -> {
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + result);
        Optional.ofNullable(mWideSelfieEventCallback).ifPresent(cb -> {
            cb.onProgressStitching(100, mCamDevice);
            cb.onCaptureResult(result, mCamDevice);
        });
    };

    /**
     * Only configures preview callback fields; the nodes and chains used by the preview callback
     * do not exist until initializeMaker runs.
     */
    public WideSelfiePhotoMaker(final Handler workHandler, final Context context) {
        super(workHandler, context);

        // Preview callback frames are requested as YUV_420_888, matching the format the stitching
        // node is given elsewhere.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mMainPreviewCbOption = 33;
        // Invoked for every preview callback frame from the camera device.
        mCamDeviceMainPreviewCallback = (previewTimeStamp, camCapability) -> {
            // Frames are skipped while processing is disabled, for example during reconnect.
            // Holding this lock also keeps releaseMaker, which takes the same lock, from freeing
            // the chains in the middle of a frame.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // process background node chain
                    mWideSelfieBgNodeChainExecutor.execute(previewTimeStamp, new ExtraBundle());
                    // process preview node chain
                    mPreviewNodeChain.process(previewTimeStamp);

                    // The client preview frame is delivered only after both chains have processed
                    // the same timestamp.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(WIDE_SELFIE_PHOTO_TAG, mMainPreviewCallback, previewTimeStamp, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    /**
     * Validates the configuration, then builds request builders and the capture session. It starts
     * maker initialization on a separate thread so node setup overlaps with session creation.
     * Calling it again with the same device counts as a reconnect, and the old nodes are released
     * first. The state only moves to CONNECTING or RECONNECTING at the end; reaching CONNECTED is
     * left to the session state callback.
     */
    @Override
    public synchronized void connectCamDevice(final CamDevice camDevice,
                                              final DeviceConfiguration deviceConfiguration,
                                              final MakerInterface.StateCallback stateCallback,
                                              final Handler callbackHandler) throws CamAccessException {
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(stateCallback)));

        // check arguments
        ConditionChecker.checkNotNull(camDevice, "camDevice");

        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");

        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), "FirstPicCbImgSizeConfig-Size");

        ConditionChecker.checkNotNull(stateCallback, "callback");

        // Rejects configurations this maker cannot serve before any field is overwritten, so a
        // failed check leaves the previous connection state untouched.
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // A reconnect is detected by comparing against the device from the previous connect; the
        // first connect has no stored device and takes the CONNECTING path.
        final boolean reconnect = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(reconnect ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // forwarding stateCallback to callbackHandler
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(stateCallback, Optional.ofNullable(callbackHandler).orElse(mEventHandler));

        // An explicit size in the configuration wins; otherwise it is queried from the surface.
        // With neither, the size stays null and is passed as null into the preview surface config.
        Size mainPreviewSurfaceSize = null;
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
            }
        }
        // These fields must be set before createMakerRequestBuilder and
        // startInitializeMakerThread, because both read mCamDevice and the picture callback size.
        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        // Builders are created before session keys are applied, since setSessionKeys works on the
        // builder maps filled here.
        createMakerRequestBuilder();

        // set session keys from deviceConfiguration
        setSessionKeys(camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(), deviceConfiguration.getParameters().getSessionKeys());

        // release previous maker's resources before creating
        if (reconnect) {
            // disable process
            enableProcesses(false);
            TraceWrapper.traceBegin(WIDE_SELFIE_PHOTO_TAG + "-releaseMaker");
            // release maker's resources
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // From here initializeMaker may run concurrently with session creation, so both failure
        // paths below join this thread before releasing what it allocated.
        startInitializeMakerThread();

        // create CaptureSession
        final CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(
                        mMainPreviewSurface,
                        mMainPreviewSurfaceOption,
                        null,
                        mainPreviewSurfaceSize,
                        deviceConfiguration.getMainPreviewSurfaceSource()),
                null, null);

        // The preview callback stream uses the first picture callback size, so the stitching node,
        // palm node and buffer forwarders all see frames of that size.
        final CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mMainPreviewCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),
                        mMainPreviewCbOption, null),
                null);

        final CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap, mPictureRequestBuilderMap, null);

        // A CamDeviceException is rethrown as InvalidOperationException while CamAccessException
        // propagates unchanged; both first wait for initialization and free its nodes.
        try {
            camDevice.createCaptureSession(new CamDevice.SessionConfig(
                    surfaceConfig,
                    previewCbConfig,
                    null,
                    null,
                    null,
                    null,
                    null,
                    builderConfig,
                    buildCameraParameter(deviceConfiguration.getParameters()), getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            // make sure terminated
            joinInitializeMakerThread();
            // release resources already allocated
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            // make sure terminated
            joinInitializeMakerThread();
            // release resources already allocated
            releaseMaker();
            throw e;
        }

        // The preview surface key is enabled only when a surface exists; the stitching key is
        // always enabled because this maker depends on the preview stream.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        // enable stitching preview
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_STITCHING_MAKER, true);
        setCamDeviceSessionState(reconnect ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    /**
     * Needs the CONNECTED state. Prepares the preview callback buffer pool sized for padded NV21
     * frames at the callback size, then starts repeating requests. Each stream gets a count of 1
     * only when its repeating mode is enabled. It returns the device's value for the started
     * request.
     */
    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "startPreviewRepeating");
        // check maker's state
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            // An IllegalArgumentException from buffer preparation becomes
            // InvalidOperationException, so preview is not started when the buffer pool cannot be
            // set up.
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()), 2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        try {
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK) ? 1 : 0)
                    .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? 1 : 0)
                    .build(), getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    /**
     * Needs the CONNECTED state and a non-null destination. Under the picture lock it applies
     * pending settings, starts stitching, then binds the destination file to the converter's file
     * output. The result arrives later through onWideSelfieCaptureResult.
     */
    @Override
    public synchronized int takeStitchingPicture(final File dstFile) throws CamAccessException {
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "takeStitchingPicture");

        // Stays -1 if applySettings does not return, which happens when a
        // StorageNotEnoughException is caught below.
        int result = -1;
        // check arguments
        ConditionChecker.checkNotNull(dstFile, "resultFile");
        // check maker's state
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        mPictureProcessLock.lock();
        try {
            // apply settings before capture
            result = mCamDevice.applySettings();
            mWideSelfieNode.startCapture();
            mConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(dstFile, null));
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeStitchingPicture fail", e);
        } catch (StorageNotEnoughException e) {
            // Running out of storage does not throw to the caller; it is reported as error code 5
            // through the event callback instead.
            postErrorCallback(5);
        } finally {
            mPictureProcessLock.unlock();
        }
        return result;
    }

    /**
     * Delegates to the stitching node after checking that the session is CONNECTED; no picture
     * chain state is touched here.
     */
    @Override
    public synchronized void cancelTakePicture() {
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "cancelTakePicture");
        // check maker's state
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        mWideSelfieNode.cancelCapture();
    }

    /**
     * Ends the stitching session through the node after the CONNECTED check; whether a result is
     * produced is left to the node.
     */
    @Override
    public synchronized void stopTakePicture() {
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "stopTakePicture");
        // check maker's state
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        mWideSelfieNode.stopCapture();
    }

    /**
     * Starts the picture chain for a stitched frame. It waits for the latest repeating result,
     * reads the JPEG orientation from the picture request builder, configures the JPEG and SEF
     * nodes, then pushes the YUV buffer into the beauty node input. Each failure posts error -1
     * and returns without feeding the chain.
     */
    private void processPicture(DirectBuffer directBuffer, Size captureSize, File tempFile, byte[] extraData) {
        if (mPictureProcessLock.lockIfFlagEnabled()) {
            try {
                TotalCaptureResult latestTotalCaptureResult;
                try {
                    // Blocks the node's callback thread for up to 3 seconds; the result is
                    // attached to the image so later nodes can read capture metadata.
                    latestTotalCaptureResult = mLatestRepeatingCaptureResult.get(3L, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    CLog.e(WIDE_SELFIE_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
                    postErrorCallback(-1);
                    return;
                }

                // check jpeg orientation
                Integer jpegOrientation = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), CaptureRequest.JPEG_ORIENTATION);
                if (jpegOrientation == null) {
                    CLog.e(WIDE_SELFIE_PHOTO_TAG, "processPicture fail - can't get jpeg orientation");
                    postErrorCallback(-1);
                    return;
                }

                // create external jpeg metadata
                final JpegUtils.ExternalJpegMetadata externalJpegMetadata = new JpegUtils.ExternalJpegMetadata();
                // The orientation travels as external JPEG metadata rather than being applied to
                // the pixels.
                externalJpegMetadata.extOrientation = jpegOrientation;

                // create jpeg compress configuration and set externalJpegMetadata.
                final JpegNodeBase.CompressConfiguration jpegCompressConfig = new JpegNodeBase.CompressConfiguration();
                jpegCompressConfig.compressType = 0;
                jpegCompressConfig.camCapability = mCamDevice.getCamCapability();
                jpegCompressConfig.extJpegMetadata = externalJpegMetadata;
                mJpegNode.setCompressConfiguration(jpegCompressConfig);
                // A null temp file gives a null path to the motion SEF process; the extra data
                // from the stitching node is passed through as is.
                String path = tempFile != null ? tempFile.getAbsolutePath() : null;
                mSefNode.setSefProcess(SefNode.createMotionSefProcess(
                        2, path, extraData));

                // Setting the beauty input starts the chain wired in initializeMaker: beauty,
                // JPEG, converter, SEF, and finally mOutPortPictureCallback. The stride info uses
                // the capture width and height as row stride and scanline count.
                Node.set(mBeautyNode.INPUTPORT_PICTURE, ImageBuffer.wrap(directBuffer,
                        new ImageInfo(captureSize, ImageFormat.YUV_420_888, 0, latestTotalCaptureResult,
                                new ImageInfo.StrideInfo(captureSize, captureSize.getWidth(), captureSize.getHeight()))));
            } finally {
                mPictureProcessLock.unlock();
            }
        } else {
            CLog.e(WIDE_SELFIE_PHOTO_TAG, "processPicture fail - pictureProcess is not enabled");
            postErrorCallback(-1);
        }
    }

    /**
     * Every node error path funnels through here; nothing is reported when no wide selfie event
     * callback is registered.
     */
    private void postErrorCallback(int cameraErrorCode) {
        Optional.ofNullable(mWideSelfieEventCallback).ifPresent(callback -> callback.onError(cameraErrorCode, mCamDevice));
    }

    /**
     * Preview requests are fixed to no flip and auto exposure on; picture requests are built with
     * defaults. Without a device, it only logs and leaves both maps unchanged.
     */
    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
            SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SCALER_FLIP_MODE, 0); // not flipped
            SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, null);
        } else {
            CLog.e(WIDE_SELFIE_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    /**
     * Copies per-frame scene data from preview results into the beauty node so the picture chain
     * uses current conditions; a missing node or missing key skips that property.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        CaptureResult stickerCaptureResult = result;
        BeautyNodeBase node = mBeautyNode;
        if (node != null) {
            Integer lightCondition = SemCaptureResult.get(stickerCaptureResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // The low-light property is true when the reported light condition is 16 or more.
                node.setLLSProperty(16 <= lightCondition);
            }

            Integer sceneBvIndex = SemCaptureResult.get(stickerCaptureResult, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (sceneBvIndex != null) {
                node.setSceneBvProperty(sceneBvIndex);
            }

            int[] isoValues = SemCaptureResult.get(stickerCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (isoValues != null) {
                // Only the first element of the sensitivity array is used.
                node.setIsoProperty(isoValues[0]);
            }
        }
    }

    /**
     * Derives how far the stitching node scales preview frames down. A 4:3 preview uses a base
     * width of 320 and every other ratio uses 256. For example, 1280x960 gives 1280 / 320 = 4, and
     * 1920x1080 gives 1920 / 256 = 7 after integer division truncates 7.5.
     */
    private int getImageScaleRate() {
        final float previewRatio = ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize());
        final int ndcPreviewWidth;
        if (ImageUtils.compareRatio(previewRatio, 1.3333334f)) {     // 4:3 ratio
            ndcPreviewWidth = BASE_SCALED_WIDTH_RATIO_4_3;
        } else {                                                // 16:9 ratio
            ndcPreviewWidth = BASE_SCALED_WIDTH_RATIO_16_9;
        }
        return mFirstCompPicCbImgSizeConfig.getSize().getWidth() / ndcPreviewWidth;
    }

    /**
     * Looks up the lens view angles for the aspect ratio of the preview callback size and
     * truncates them to whole degrees; index 0 is horizontal and index 1 is vertical.
     */
    private int[] getViewAngle() {
        final CamCapability camCapability = mCamDevice.getCamCapability();
        int[] angle = new int[2];
        final float ratio = (float) mFirstCompPicCbImgSizeConfig.getSize().getWidth() / mFirstCompPicCbImgSizeConfig.getSize().getHeight();
        angle[0] = (int) camCapability.getSamsungLensInfoHorizontalViewAngle(ratio);
        angle[1] = (int) camCapability.getSamsungLensInfoVerticalViewAngle(ratio);
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "horizontal view angle: %d, vertical view angle: %d", angle[0], angle[1]);
        return angle;
    }

    /**
     * Wraps the client callback for delivery on callbackHandler, or on mEventHandler when it is
     * null, then in a buffer forwarder. Passing null disables the preview callback repeating key.
     */
    @Override
    public synchronized int setMainPreviewCallback(final MakerInterface.PreviewCallback previewCallback, final Handler callbackHandler) throws CamAccessException {
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
        // forwarding previewCallback to callbackHandler
        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(CallbackForwarder.PreviewCallbackForwarder.newInstance(previewCallback, Optional.ofNullable(callbackHandler).orElse(mEventHandler)));

        // Remains -1 when not yet connected, because only the repeating key is recorded then and
        // no request is sent.
        int result = -1;
        // When connected, the buffer pool is rebuilt for the new forwarder before the repeating
        // key is applied, so frames never reach an unprepared forwarder.
        if (getCamDeviceSessionState().compareState(CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()), 2, 0);
            } catch (IllegalArgumentException e) {
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
            result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, previewCallback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, previewCallback != null);
        }
        return result;
    }

    /**
     * These seven keys are the only ones the get and set methods below handle; any other key
     * reaches their default branch and throws UnsupportedOperationException.
     */
    @Override
    protected MakerPrivateKey<?>[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey<?>[]{
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.ENABLE_FLIP_STITCHING,
                MakerPrivateKey.ENABLE_MOTION_STITCHING,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE
        };
    }

    /**
     * Each key is read straight from the node that owns it, so these calls need initializeMaker to
     * have run.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(final MakerPrivateKey<T> makerPrivateKey) {
        switch (makerPrivateKey.getID()) {
            case BEAUTY_FACE_RETOUCH_LEVEL:
                return (T) Integer.valueOf(mBeautyNode.getBeautyFaceRetouchLevel());
            case ENABLE_FLIP_STITCHING:
                return (T) Boolean.valueOf(mWideSelfieNode.getFlipStitchingEnable());
            case ENABLE_MOTION_STITCHING:
                return (T) Boolean.valueOf(mWideSelfieNode.getMotionStitchingEnable());
            case ENABLE_PALM_DETECTION:
                return (T) Boolean.valueOf(mDmcPalmNode.isActivated());
            case DEVICE_ORIENTATION:
                return (T) Integer.valueOf(mWideSelfieNode.getDeviceOrientation());
            case PALM_DETECTION_INTERVAL:
                return (T) Long.valueOf(mDmcPalmNode.getInterval());
            case PALM_DETECTION_MODE:
                return (T) Integer.valueOf(mDmcPalmNode.getMode());
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "getPrivateSettingInternal is failed - privateKey: %s is not supported in %s",
                        makerPrivateKey.toString(), getClass().getSimpleName()));
        }
    }

    /**
     * Only PALM_DETECTION_MODE returns a command index, from applying the palm detection repeating
     * key; every other key returns -1. A wrong value type or a node in the wrong state is logged
     * and swallowed, while CamAccessException becomes InvalidOperationException.
     */
    @Override
    protected <T> int setPrivateSettingInternal(final MakerPrivateKey<T> makerPrivateKey, T value) {
        int cmdIdx = -1;
        try {
            switch (makerPrivateKey.getID()) {
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;
                case ENABLE_FLIP_STITCHING:
                    mWideSelfieNode.setFlipStitchingEnable((Boolean) value);
                    break;
                case ENABLE_MOTION_STITCHING:
                    mWideSelfieNode.setMotionStitchingEnable((Boolean) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Enabling palm detection sets mode 2 and disabling sets mode 0; unlike
                    // PALM_DETECTION_MODE, it does not update the repeating key.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    break;
                // The orientation goes to three nodes in turn; if one throws, the nodes after it
                // keep the old orientation.
                case DEVICE_ORIENTATION:
                    mWideSelfieNode.setDeviceOrientation((Integer) value);
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    // The value must be a Long, the key's type. Any other type fails the cast
                    // and is only logged.
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // The node's return value decides whether palm detection needs the repeating
                    // request, which is then applied to the device.
                    boolean enableRepeating = mDmcPalmNode.setMode((Integer) value);
                    cmdIdx = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, enableRepeating);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format(Locale.UK,
                            "privateKey: %s is not supported in %s", makerPrivateKey.toString(), getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(WIDE_SELFIE_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return cmdIdx;
    }

    /**
     * Builds all nodes once connect has stored the device and sizes. It throws
     * InvalidOperationException when no thumbnail size matches the preview ratio. The preview lock
     * is taken before the picture lock, the same order releaseMaker uses.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "initializeMaker E");
        final CamCapability camCapability = mCamDevice.getCamCapability();
        final int mSensorOrientation = camCapability.getSensorOrientation();
        final int mLensFacing = camCapability.getLensFacing();
        final int imageScaleRate = getImageScaleRate();
        final int[] viewAngle = getViewAngle();
        // The thumbnail is the supported JPEG thumbnail size nearest in aspect ratio to the
        // preview callback size; a null or zero-sized result aborts initialization before any node
        // is created.
        final Size maxThumbnailSize = ImageUtils.getNearestSizeInRatio(
                mFirstCompPicCbImgSizeConfig.getSize(), camCapability.getJpegAvailableThumbnailSizes());

        if (maxThumbnailSize == null || maxThumbnailSize.getWidth() < 1 || maxThumbnailSize.getHeight() < 1) {
            throw new InvalidOperationException(String.format(Locale.UK, "initializeMaker is failed - " +
                    "can't find thumbnailSize which corresponds with %s", mFirstCompPicCbImgSizeConfig.getSize()));
        }
        WideSelfieNodeBase.WideSelfieInitParam nodeInitParam = new WideSelfieNodeBase.WideSelfieInitParam();
        nodeInitParam.scaleRate = imageScaleRate;
        nodeInitParam.cameraOrientation = mSensorOrientation;
        nodeInitParam.lensFacing = mLensFacing;
        nodeInitParam.horizontalViewAngle = viewAngle[0];
        nodeInitParam.verticalViewAngle = viewAngle[1];
        nodeInitParam.previewSize = mFirstCompPicCbImgSizeConfig.getSize();
        nodeInitParam.thumbnailSize = maxThumbnailSize;
        nodeInitParam.cacheDir = mContext.getFilesDir();

        // Holding the preview lock keeps the preview callback from running on half-built chains.
        mPreviewProcessLock.lock();
        try {
            mWideSelfieNode = NodeFactory.create(WideSelfieNodeBase.class, nodeInitParam, mWideSelfieNodeCallback);
            mWideSelfieNode.initialize(true);
            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mWideSelfieNode, WideSelfieNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // The picture lock keeps processPicture from feeding a beauty node whose ports are not
            // yet connected.
            mPictureProcessLock.lock();
            try {
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(mFirstCompPicCbImgSizeConfig.getSize(), camCapability), mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);
                mConverterNode = new ConverterNode(mConverterNodeCallback);
                mConverterNode.initialize(true);
                mConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);

                // The picture chain runs beauty, then JPEG, then the converter from buffer to
                // file, then SEF, with the final file delivered to mOutPortPictureCallback.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mConverterNode.INPUTPORT_PICTURE);
                Node.connectPort(mConverterNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);
                Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE_FILE, mOutPortPictureCallback);
            } finally {
                mPictureProcessLock.unlock();
            }
            // The palm node is given the same frame size, lens facing and sensor orientation as
            // the stitching node so its rectangles match the preview callback frames.
            mDmcPalmNode = new DmcPalmNode(
                    mFirstCompPicCbImgSizeConfig.getSize(), camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mDmcPalmNodeCallback);

            // The background chain runs through BackgroundNodeChainExecutor, which takes frames of
            // the preview callback size.
            final NodeChain<ImageBuffer, Void> wideSelfieBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(1, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            wideSelfieBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mWideSelfieBgNodeChainExecutor = new BackgroundNodeChainExecutor(
                    wideSelfieBgPrevNodeChain, mFirstCompPicCbImgSizeConfig.getSize());
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Releases everything initializeMaker built, under the same two locks in the same order, so a
     * running preview frame or picture step finishes first. Each field is null-checked, so it can
     * be called after a partial or failed initialization.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mWideSelfieNode != null) {
                mWideSelfieNode.release();
                mWideSelfieNode = null;
            }

            mPictureProcessLock.lock();
            try {
                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }

                if (mConverterNode != null) {
                    mConverterNode.release();
                    mConverterNode = null;
                }

                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }

                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The background executor is released after the picture nodes, and the palm node field
            // is then only cleared.
            if (mWideSelfieBgNodeChainExecutor != null) {
                mWideSelfieBgNodeChainExecutor.release();
                mWideSelfieBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 12;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return WIDE_SELFIE_PHOTO_TAG;
    }

}
