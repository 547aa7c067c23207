/*
 * Runs panorama capture. Each YUV preview-callback frame goes through a one-node preview chain
 * into a panorama node. That node raises guidance events, which are forwarded to the panorama
 * event callback, and at the end delivers a stitched JPEG result to processPicture. processPicture
 * builds EXIF from the latest repeating capture result, sets up XMP and SEF, and pushes the JPEG
 * through the Exif, Converter, XMP injector and SEF node chain; the chain's file output reports
 * completion. connectCamDevice starts node creation on an init thread before the session is built.
 * The preview and picture process locks guard the node fields shared between camera callbacks and
 * maker calls.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.ExifManageNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.XMPInjectorNode;
import com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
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

class PanoramaPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag PANORAMA_PHOTO_TAG = new CLog.Tag(PanoramaPhotoMaker.class.getSimpleName());
    /**
     * Target rate of preview-callback frames; startPreviewRepeating checks it against the AE
     * target range and scales request counts by their gcd.
     */
    private static final int PREVIEW_CB_FPS = 24;
    /**
     * Divisor of the picture width for 4:3 sizes in getImageScaleRate;
     * BASE_SCALED_WIDTH_RATIO_16_9 is the divisor for every other ratio.
     */
    private static final int BASE_SCALED_WIDTH_RATIO_4_3 = 320;
    private static final int BASE_SCALED_WIDTH_RATIO_16_9 = 256;
    /**
     * Passed as maxFrameCount in the panorama node's init parameters.
     */
    private static final int MAX_FRAME_COUNT = 5000;

    /**
     * Created in initializeMaker and nulled in releaseMaker; takeStitchingPicture, cancel/stop and
     * the private-setting methods dereference it directly, so they need an initialized maker.
     */
    private PanoramaNodeBase mPanoramaNode;
    /**
     * Holds only the panorama node and is fed each preview-callback frame while preview processing
     * is enabled.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;

    /**
     * The four picture nodes below are wired in initializeMaker in the order Exif, Converter, XMP
     * injector, SEF; the final SEF output produces the saved file.
     */
    private ExifManageNode mExifManageNode;
    private ConverterNode mConverterNode;
    private XMPInjectorNode mXMPInjectorNode;
    private SefNode mSefNode;

    /**
     * Node failures in the picture chain carry no detail here, so each is reported as the generic
     * error -1 through postErrorCallback.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    private final ExifManageNode.NodeCallback mExifManageNodeCallback = new ExifManageNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * Relays panorama node events; if no panorama event callback is set, every event except the
     * capture result and thumbnail is silently dropped.
     */
    private final PanoramaNodeBase.NodeCallback mPanoramaNodeCallback = new PanoramaNodeBase.NodeCallback() {
        @Override
        public void onPanoramaNotify(int message) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> {
                // Message codes map as 0 to captured, 1 to max frames reached, 2 to move slowly;
                // any other value is ignored.
                switch (message) {
                    case 0:
                        cb.onCaptured(mCamDevice);
                        break;
                    case 2:
                        cb.onMoveSlowly(mCamDevice);
                        break;
                    case 1:
                        cb.onCapturedMaxFrames(mCamDevice);
                        break;
                }
            });
        }

        @Override
        public void onPanoramaDirectionChanged(int directionChanged) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> cb.onDirectionChanged(directionChanged, mCamDevice));
        }

        @Override
        public void onPanoramaRectChanged(Point point) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> cb.onRectChanged(point.x, point.y, mCamDevice));
        }

        // Worked example: a node percentage of 50 gives 50/100*95 = 47.5, truncated to 47; 100
        // maps to 95.
        @Override
        public void onPanoramaProgressStitching(int percentage) {
            // stitching covers 0-95%, the rest is reported once the file is saved
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> cb.onProgressStitching(
                    ((int) (((float) percentage / 100.0F) * 95.0F)),
                    mCamDevice));
        }

        // The stitched result is processed on whatever thread the node calls back on, under the
        // picture process lock inside processPicture.
        @Override
        public void onPanoramaCaptureResult(PanoramaNodeBase.PanoramaCaptureResult result) {
            processPicture(result);
        }

        // The thumbnail is described as tightly packed YUV_420_888, with row and scanline strides
        // equal to its width and height.
        @Override
        public void onPanoramaThumbnailData(DirectBuffer buffer, Size panoramaThumbnailSize) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PANORAMA_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(buffer, new ImageInfo(panoramaThumbnailSize, ImageFormat.YUV_420_888,
                            0, null, new ImageInfo.StrideInfo(panoramaThumbnailSize,
                            panoramaThumbnailSize.getWidth(), panoramaThumbnailSize.getHeight()))), mCamDevice);
        }

        @Override
        public void onPanoramaLivePreviewData(byte[] livePreviewData) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> cb.onLivePreviewData(livePreviewData, mCamDevice));
        }

        @Override
        public void onPanoramaUIImageData(byte[] uiImageData) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> cb.onUIImageData(uiImageData, mCamDevice));
        }

        @Override
        public void onPanoramaError(int error) {
            Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> cb.onError(error, mCamDevice));
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    private final XMPInjectorNode.NodeCallback mXMPInjectorNodeCallback = new XMPInjectorNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * Reached only after the SEF node writes the file: progress is completed to 100 before the
     * file is handed over, and both are skipped when no panorama event callback is set.
     */
    private final Node.OutputPort.PortDataCallback<ImageFile> mOutPortPictureCallback =
            (file, extra) -> Optional.ofNullable(mPanoramaEventCallback).ifPresent(cb -> {
                cb.onProgressStitching(100, mCamDevice);
                cb.onCaptureResult(file, mCamDevice);
            });

    /**
     * Preview callback frames are requested as YUV_420_888, and public AE mode settings are
     * ignored because createMakerRequestBuilder fixes AE mode to ON.
     */
    public PanoramaPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mIgnoredPublicSettingList.add(MakerPublicKey.REQUEST_CONTROL_AE_MODE);

        // Frames are processed only if the preview process lock can be taken with its flag
        // enabled; otherwise the frame reaches neither the panorama chain nor the app's preview
        // callback. The panorama chain always sees the frame before the app callback.
        mCamDeviceMainPreviewCallback = (image, capabilityId) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mPreviewNodeChain.process(image);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(PANORAMA_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
        mMainPreviewCbOption = 34;
    }

    /**
     * Validates the configuration, records surfaces and sizes, rebuilds request builders, and on
     * reconnect tears down old nodes before starting the init thread. It then creates the capture
     * session and enables the repeating keys; the session state is set last so a failure leaves it
     * unchanged.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback callback, Handler eventCallbackHandler) throws CamAccessException {
        CLog.i(PANORAMA_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(callback)));

        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), "FirstPicCbImgSizeConfig-Size");
        ConditionChecker.checkNotNull(callback, "callback");

        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // A reconnect means the same device is connected again, which changes the allowed state
        // transition and forces the old nodes to be released.
        final boolean reconnecting = camDevice.equals(mCamDevice);

        getCamDeviceSessionState().checkTransitState((reconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING));

        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(
                callback, Optional.ofNullable(eventCallbackHandler).orElse(mEventHandler));

        // An explicit preview size wins; otherwise the size is read from the surface, and it stays
        // null when neither is given.
        Size previewSurfaceSize = null;
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            previewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                previewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
            }
        }

        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = previewSurfaceSize;
        mExtraSurface = deviceConfiguration.getExtraSurface();
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        createMakerRequestBuilder();

        setSessionKeys(camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        if (reconnecting) {
            // Processes are disabled before release so preview and picture callbacks stop entering
            // the nodes while they are torn down.
            enableProcesses(false);
            TraceWrapper.traceBegin(PANORAMA_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Node creation runs concurrently with session creation below; the error paths join this
        // thread before releasing so release does not race node construction.
        startInitializeMakerThread();

        final CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface, mMainPreviewSurfaceOption, null,
                        previewSurfaceSize, deviceConfiguration.getMainPreviewSurfaceSource()), null,
                new CamDevice.SessionConfig.ExtraSurfaceConfig(mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal));

        final CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(), mMainPreviewCbOption, null), null);

        final CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap, mPictureRequestBuilderMap, null);

        try {
            camDevice.createCaptureSession(new CamDevice.SessionConfig(surfaceConfig, previewCbConfig, null, null, null, null, null,
                    builderConfig, buildCameraParameter(deviceConfiguration.getParameters()), getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();

            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();

            throw e;
        }

        // The stitching key is enabled unconditionally, while the preview and extra surface keys
        // follow whether those surfaces exist.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_STITCHING_MAKER, true);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);

        setCamDeviceSessionState((reconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING));
    }

    /**
     * Derives request counts from the AE target range. Example: upper fps 30 gives gcd(30,24) = 6,
     * so the preview-callback count is 24/6 = 4 and the preview count is 30/6 = 5; upper fps 60
     * gives gcd 12 and counts 2 and 5. Either count becomes 0 when its repeating mode is disabled.
     */
    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(PANORAMA_PHOTO_TAG, "startPreviewRepeating");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            // The forwarder buffer is sized for padded NV21 data at the preview-callback size from
            // the first picture config.
            prepareBufferCallbackForwarder(mMainPreviewCallback,
                    mMainPreviewBufferForwarderRef, ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()),
                    2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        final Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);

        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startPreviewRepeating fail - aeTargetFpsRange is null");
        }

        final int maxTargetFps = aeTargetFpsRange.getUpper();
        final int gcdFps = CalculationUtils.gcd(maxTargetFps, PREVIEW_CB_FPS);

        // Rejects ranges it cannot divide evenly: upper fps 15 is below 24, and upper fps 25 gives
        // gcd 1; both throw.
        if (maxTargetFps < PREVIEW_CB_FPS || gcdFps <= 1) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "max ae target fps(%d) is less than previewCb fps(%d) or gcd fps(%d) is less than 1 or equal",
                            maxTargetFps, PREVIEW_CB_FPS, gcdFps));
        }

        final int previewCbRequestCnt = PREVIEW_CB_FPS / gcdFps;
        final int previewRequestCnt = maxTargetFps / gcdFps;

        try {
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create().setMainPreviewCbRequestCnt((
                            mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK)
                                    ? previewCbRequestCnt : 0))
                            .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE)
                                    ? previewRequestCnt : 0).build(), getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    /**
     * Under the picture lock, applies settings, starts panorama capture and sets the converter's
     * output file for the later stitched result. It returns the applySettings sequence id, or -1
     * if that call did not complete.
     */
    @Override
    public synchronized int takeStitchingPicture(File file) throws CamAccessException {
        CLog.v(PANORAMA_PHOTO_TAG, "takeStitchingPicture");
        ConditionChecker.checkNotNull(file, "resultFile");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        int captureSequenceId = -1;
        mPictureProcessLock.lock();

        try {
            try {
                captureSequenceId = mCamDevice.applySettings();
                mPanoramaNode.startCapture();
                mConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(file, null));
            } catch (StorageNotEnoughException e) {
                postErrorCallback(4);
            } catch (CamDeviceException e) {
                throw new InvalidOperationException("takeStitchingPicture fail", e);
            }
        } finally {
            mPictureProcessLock.unlock();
        }

        return captureSequenceId;
    }

    @Override
    public synchronized void cancelTakePicture() {
        CLog.i(PANORAMA_PHOTO_TAG, "cancelTakePicture");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        mPanoramaNode.cancelCapture();
    }

    @Override
    public synchronized void stopTakePicture() {
        CLog.i(PANORAMA_PHOTO_TAG, "stopTakePicture");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        mPanoramaNode.stopCapture();
    }

    /**
     * Runs when the panorama node delivers its stitched JPEG, and only if picture processing is
     * enabled; otherwise it posts error -1. It configures each picture node and then sets the JPEG
     * on the Exif input port, which starts the chain.
     */
    private void processPicture(PanoramaNodeBase.PanoramaCaptureResult captureResult) {
        if (mPictureProcessLock.lockIfFlagEnabled()) {
            try {
                TotalCaptureResult captureResultMeta;

                try {
                    // Waits up to 3 seconds for the latest repeating capture result, whose
                    // metadata feeds the EXIF data; on timeout it posts error -1 and returns, and
                    // the finally block still releases the lock.
                    captureResultMeta = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    CLog.e(PANORAMA_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
                    postErrorCallback(-1);
                    return;
                }

                final JpegUtils.ExternalJpegMetadata extMeta = new JpegUtils.ExternalJpegMetadata();
                // The stitched image's own orientation goes into the external metadata, replacing
                // whatever the capture result carries.
                extMeta.extOrientation = captureResult.jpegOrientation;
                extMeta.shotType = 1;

                final ExifManageNode.ExifConfiguration exifConfiguration = new ExifManageNode.ExifConfiguration();
                exifConfiguration.writeType = 100;
                exifConfiguration.jpegMetadata = JpegUtils.loadJpegMetadata(
                        new ImageInfo(captureResult.jpegSize, ImageFormat.JPEG, 0, captureResultMeta,
                                ImageInfo.StrideInfo.EMPTY_STRIDE_INFO),
                        new JpegUtils.CamCapability(mCamDevice.getCamCapability().getControlAeCompensationStep(),
                                mCamDevice.getCamCapability().getLensInfoAvailableApertures()), extMeta, false);

                mExifManageNode.setExifConfiguration(exifConfiguration);

                // XMP data is written only when the node reports a cropped size; the vertical flag
                // is passed as 1 or 0 along with the cropped and full sizes.
                if (captureResult.croppedSize != null) {
                    final XMPInjectorNode.XMPConfiguration xmpConfiguration = new XMPInjectorNode.XMPConfiguration(
                            captureResult.croppedSize, captureResult.fullSize, (captureResult.isVertical ? 1 : 0));
                    mXMPInjectorNode.setXMPConfiguration(xmpConfiguration);
                    mXMPInjectorNode.setActivate(true);
                } else {
                    mXMPInjectorNode.setActivate(false);
                }

                // The SEF process gets the temporary MP4 path when one was produced, otherwise
                // null, together with the node's SEF info.
                mSefNode.setSefProcess(SefNode.createMotionSefProcess(1,
                        (captureResult.tempMp4 != null ? captureResult.tempMp4.getAbsolutePath() : null),
                        captureResult.sefInfo));

                Node.set(mExifManageNode.INPUTPORT_PICTURE, ImageBuffer.wrap(captureResult.jpegData, new ImageInfo(captureResult.jpegSize,
                        ImageFormat.JPEG, 0, captureResultMeta, ImageInfo.StrideInfo.EMPTY_STRIDE_INFO)), ExtraBundle.obtain());
            } finally {
                mPictureProcessLock.unlock();
            }
        } else {
            CLog.e(PANORAMA_PHOTO_TAG, "processPicture fail - pictureProcess is not enabled");
            postErrorCallback(-1);
        }
    }

    /**
     * Does nothing when no panorama event callback is set, so errors are not reported in that
     * case.
     */
    private void postErrorCallback(int error) {
        Optional.ofNullable(mPanoramaEventCallback).ifPresent(callback -> callback.onError(error, mCamDevice));
    }

    /**
     * Integer division of the picture width. Example: a 4:3 width of 4000 gives 4000/320 = 12, and
     * a 16:9 width of 1920 gives 1920/256 = 7 (7.5 truncated); widths below the divisor give 0.
     */
    private int getImageScaleRate() {
        float pictureRatio = ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize());
        if (ImageUtils.compareRatio(pictureRatio, (float) 4 / 3)) {
            return (mFirstCompPicCbImgSizeConfig.getSize().getWidth() / BASE_SCALED_WIDTH_RATIO_4_3);
        } else {
            return (mFirstCompPicCbImgSizeConfig.getSize().getWidth() / BASE_SCALED_WIDTH_RATIO_16_9);
        }
    }

    /**
     * Computes (int)(360 / viewAngle * 1.5) per axis from the lens view angles at the picture
     * ratio. Example: horizontal 60 gives 9 and vertical 45 gives 12. If either angle is not
     * positive, it returns (0,0), which initializeMaker rejects.
     */
    private Size getMaxImageRate() {
        CamCapability camCapability = mCamDevice.getCamCapability();
        float pictureRatio = (float) mFirstCompPicCbImgSizeConfig.getSize().getWidth()
                / mFirstCompPicCbImgSizeConfig.getSize().getHeight();
        SizeF viewAngle = new SizeF(camCapability.getSamsungLensInfoHorizontalViewAngle(pictureRatio),
                camCapability.getSamsungLensInfoVerticalViewAngle(pictureRatio));
        Size maxRate = new Size(0, 0);
        if (viewAngle.getWidth() > 0 && viewAngle.getHeight() > 0) {
            maxRate = new Size((int) (360 / viewAngle.getWidth() * 1.5f), (int) (360 / viewAngle.getHeight() * 1.5f));
        }

        CLog.v(PANORAMA_PHOTO_TAG, "horizontal max rate: %d, vertical max rate: %d",
                maxRate.getWidth(), maxRate.getHeight());

        return maxRate;
    }

    /**
     * Wraps the callback for its handler (falling back to the event handler). When connected, it
     * prepares the buffer forwarder and applies the main preview callback key right away,
     * returning that result. Otherwise it only records the key for the next start and returns -1.
     * A null callback disables the key.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback mainPreviewCallback, Handler handler)
            throws CamAccessException {
        CLog.v(PANORAMA_PHOTO_TAG, "setMainPreviewCallback(%s)",
                Integer.toHexString(System.identityHashCode(mainPreviewCallback)));

        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(mainPreviewCallback,
                        Optional.ofNullable(handler).orElse(mEventHandler)));

        if (getCamDeviceSessionState().compareState(CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mMainPreviewCallback,
                        mMainPreviewBufferForwarderRef, ImageUtils.getPaddedNV21BufferSize(mFirstCompPicCbImgSizeConfig.getSize()),
                        2, 0);
            } catch (IllegalArgumentException e) {
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }

            return applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, (mainPreviewCallback != null));
        } else {
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                    mainPreviewCallback != null);
            return -1;
        }
    }

    /**
     * Both builder maps are created the same way, and only the preview builders force AE mode ON.
     * With no device, it logs and leaves the maps unchanged.
     */
    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 2, null);
            SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, null);
        } else {
            CLog.e(PANORAMA_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    /**
     * Four private keys are exposed; the get and set methods below handle exactly these and throw
     * for any other.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_MOTION_STITCHING,
                MakerPrivateKey.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR,
                MakerPrivateKey.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR
        };
    }

    /**
     * Values are read live from the panorama node, so this requires the node to exist.
     */
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> key) {
        switch (key.getID()) {
            case DEVICE_ORIENTATION:
                return ((T) Integer.valueOf(mPanoramaNode.getDeviceOrientation()));
            case ENABLE_MOTION_STITCHING:
                return ((T) Boolean.valueOf(mPanoramaNode.getMotionStitchingEnable()));
            case PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR:
                return ((T) Float.valueOf(mPanoramaNode.getHorizontalViewAngleFactor()));
            case PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR:
                return ((T) Float.valueOf(mPanoramaNode.getVerticalViewAngleFactor()));
        }

        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                key.toString(), getClass().getSimpleName()));
    }

    /**
     * Only orientation and motion stitching are passed to the panorama node; the two view-angle
     * factor keys are accepted without effect. Every supported key returns -1.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> key, T value) {
        switch (key.getID()) {
            case DEVICE_ORIENTATION:
                mPanoramaNode.setDeviceOrientation((int) value);
                return -1;
            case ENABLE_MOTION_STITCHING:
                mPanoramaNode.setMotionStitchingEnable((boolean) value);
                return -1;
            case PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR:
                return -1;
            case PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR:
                return -1;
        }

        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                key.toString(), getClass().getSimpleName()));
    }

    /**
     * Checks the max rate and thumbnail size before creating any node, so a failure throws with
     * all node fields untouched. It builds the panorama node and preview chain under the preview
     * lock and the picture chain under the picture lock, so callbacks never see half-built nodes.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(PANORAMA_PHOTO_TAG, "initializeMaker E");

        CamCapability camCapability = mCamDevice.getCamCapability();
        final int cameraOrientation = camCapability.getSensorOrientation();
        final int lensFacing = camCapability.getLensFacing();
        Size maxImageRate = getMaxImageRate();
        if (maxImageRate.getWidth() <= 0 || maxImageRate.getHeight() <= 0) {
            throw new InvalidOperationException(String.format(Locale.UK, "initializeMaker is failed - get invalid max imageRate " +
                    "with pictureSize %s", mFirstCompPicCbImgSizeConfig.getSize()));
        }

        int imageScaleRate = getImageScaleRate();
        // The thumbnail is the JPEG thumbnail size nearest the picture size's ratio; a missing or
        // empty result aborts initialization.
        Size thumbnailSize = ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                camCapability.getJpegAvailableThumbnailSizes());
        if (thumbnailSize == null || thumbnailSize.getWidth() < 1 || thumbnailSize.getHeight() < 1) {
            throw new InvalidOperationException(String.format(Locale.UK, "initializeMaker is failed - can't find thumbnailSize " +
                    "which corresponds with pictureSize %s", mFirstCompPicCbImgSizeConfig.getSize()));
        }

        final PanoramaNodeBase.PanoramaInitParam initParam = new PanoramaNodeBase.PanoramaInitParam();
        initParam.context = mContext;
        initParam.maxHorizontalRate = maxImageRate.getWidth();
        initParam.maxVerticalRate = maxImageRate.getHeight();
        initParam.scaleRate = imageScaleRate;
        initParam.cameraOrientation = cameraOrientation;
        initParam.lensFacing = lensFacing;
        initParam.maxFrameCount = MAX_FRAME_COUNT;
        initParam.verticalViewAngle = camCapability.getSamsungLensInfoVerticalViewAngle(
                ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize()));
        initParam.horizontalViewAngle = camCapability.getSamsungLensInfoHorizontalViewAngle(
                ImageUtils.getRatio(mFirstCompPicCbImgSizeConfig.getSize()));
        initParam.previewSize = mFirstCompPicCbImgSizeConfig.getSize();
        initParam.thumbnailSize = thumbnailSize;
        // The panorama node gets the app's files directory as its cache directory.
        initParam.cacheDir = mContext.getFilesDir();

        mPreviewProcessLock.lock();
        try {
            mPanoramaNode = NodeFactory.create(PanoramaNodeBase.class, initParam, mPanoramaNodeCallback);
            mPanoramaNode.initialize(true);

            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
            mPreviewNodeChain.addNode(mPanoramaNode, PanoramaNodeBase.class, Node.PORT_TYPE_PREVIEW);
        } finally {
            mPreviewProcessLock.unlock();
        }

        mPictureProcessLock.lock();
        try {
            mExifManageNode = new ExifManageNode(mExifManageNodeCallback);
            mExifManageNode.initialize(true);

            mConverterNode = new ConverterNode(mConverterNodeCallback);
            mConverterNode.initialize(true);
            mConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);

            mXMPInjectorNode = new XMPInjectorNode(mXMPInjectorNodeCallback);
            mXMPInjectorNode.initialize(true);

            mSefNode = new SefNode(mSefNodeCallback);
            mSefNode.initialize(true);

            // The connection order decides the processing order: EXIF is written first, then the
            // file is produced, XMP is injected, and SEF data is added last.
            Node.connectPort(mExifManageNode.OUTPUTPORT_PICTURE, mConverterNode.INPUTPORT_PICTURE);
            Node.connectPort(mConverterNode.OUTPUTPORT_PICTURE_FILE, mXMPInjectorNode.INPUTPORT_PICTURE_FILE);
            Node.connectPort(mXMPInjectorNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);

            // Only the last node's output is observed; its file triggers the final progress and
            // result callbacks.
            Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE_FILE, mOutPortPictureCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        CLog.i(PANORAMA_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Releases nodes under the same locks used to build them and nulls each field, so repeated
     * calls, or calls before initialization, skip nodes that are absent.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(PANORAMA_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            if (mPanoramaNode != null) {
                mPanoramaNode.release();
                mPanoramaNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
        } finally {
            mPreviewProcessLock.unlock();
        }

        mPictureProcessLock.lock();
        try {
            if (mExifManageNode != null) {
                mExifManageNode.release();
                mExifManageNode = null;
            }

            if (mConverterNode != null) {
                mConverterNode.release();
                mConverterNode = null;
            }

            if (mXMPInjectorNode != null) {
                mXMPInjectorNode.release();
                mXMPInjectorNode = null;
            }

            if (mSefNode != null) {
                mSefNode.release();
                mSefNode = null;
            }
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 4;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PANORAMA_PHOTO_TAG;
    }
}
