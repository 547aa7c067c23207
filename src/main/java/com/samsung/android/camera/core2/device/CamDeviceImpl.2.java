package com.samsung.android.camera.core2.device;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.TraceWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Camera device backed by a camera2 CameraDevice. Session setup runs under mInterfaceLock, and
 * picture readers are kept across sessions when their size and format still match.
 */
class CamDeviceImpl extends CamDevice {
    private final CLog.Tag TAG;

    /**
     * Guards the per-session surface, reader and builder fields that createCaptureSession
     * rewrites.
     */
    private final Object mInterfaceLock = new Object();

    private final String mId;
    private final boolean mIsSupportArCore;
    private final SharedCamera mSharedCamera;

    private CameraDevice mCameraDevice;
    /**
     * Keyed by a pair of camera id and id set. createCaptureSession looks up the preview builder
     * with the pair (mId, null) to get session parameters.
     */
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap;
    private Surface mMainPreviewSurface;
    private Surface mExtraSurface;
    private Surface mRecordSurface;
    private OutputConfiguration mDeferredPreviewOutputConfiguration;

    private ImageReader mMainPreviewImageReader;
    private ImageReader mSubPreviewImageReader;

    private int mSessionMode = 0;

    private CamDevice.SessionStateCallback mLatestSessionStateCallback;

    private Handler mBackgroundHandler;

    /**
     * One reader per picture request type. The create methods replace an entry only after clearing
     * the old reader, so a type never maps to two live readers.
     */
    private final Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> mPicImageReaderMap =
            new ConcurrentHashMap<>();

    @Override
    public void createCaptureSession(CamDevice.SessionConfig sessionConfig) throws CamDeviceException, CamAccessException {
        // This trace is closed at the end of the preparation phase, just before the asynchronous
        // session trace begins.
        TraceWrapper.traceBegin("Prepare-CreateCaptureSession");

        try {
            // checkNotNull reports failure as IllegalArgumentException, which is rethrown as an
            // ILLEGAL_ARGUMENT CamDeviceException.
            ConditionChecker.checkNotNull(sessionConfig, "sessionConfig");
            ConditionChecker.checkNotNull(sessionConfig.callback, "sessionConfig.callback");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        sessionConfig.dump();

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createCaptureSession E");

            prepareCreateCaptureSession();

            CamDevice.SessionConfig.SurfaceConfig surfaceConfig = sessionConfig.surfaceConfig;

            mMainPreviewSurface = surfaceConfig.getMainPreviewSurfaceConfig().getSurface();
            // Cleared on every call so an extra surface or deferred configuration from an earlier
            // session is not carried into this one.
            mExtraSurface = null;
            mDeferredPreviewOutputConfiguration = null;
            // The main preview is given either as a ready Surface or as a size plus source class.
            // The size form builds a deferred OutputConfiguration that keeps no surface yet and is
            // stored in mDeferredPreviewOutputConfiguration.
            if (mMainPreviewSurface != null) {
                // MainPreviewSurface by "Surface"
                OutputConfiguration previewOutputConfiguration = createOutputConfiguration(
                        mMainPreviewSurface, surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());
                // The extra surface is used only when both its config and its surface are
                // non-null.
                if (surfaceConfig.getExtraSurfaceConfig() != null &&
                        surfaceConfig.getExtraSurfaceConfig().getSurface() != null) {
                    mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                    CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);
                    // A null sharing flag counts as false. Sharing must be enabled on the preview
                    // configuration before the extra surface is added to it.
                    if (Objects.equals(surfaceConfig.getExtraSurfaceConfig().getUseSharing(), Boolean.TRUE)) {
                        previewOutputConfiguration.enableSurfaceSharing();
                        previewOutputConfiguration.addSurface(mExtraSurface);
                    } else {
                        // An unshared extra surface gets its own output configuration and physical
                        // id. It enters the list ahead of the main preview configuration.
                        mOutputConfigurationList.add(new Pair<>(
                                setPhysicalCameraId(createOutputConfiguration(mExtraSurface,
                                        surfaceConfig.getExtraSurfaceConfig().getStreamOption()),
                                        surfaceConfig.getExtraSurfaceConfig().getPhysicalId()),
                                surfaceConfig.getExtraSurfaceConfig().getPhysicalId()));
                    }
                }

                mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(previewOutputConfiguration,
                        surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()),
                        surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
            } else if (surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize() != null) {
                // MainPreviewSurface by "SurfaceSize"
                Class<?> klass = surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSource();
                // When no surface source is given, the deferred configuration is built for a
                // SurfaceHolder.
                if (null == klass) {
                    // Default value is SurfaceHolder class
                    klass = SurfaceHolder.class;
                }
                mDeferredPreviewOutputConfiguration = createOutputConfiguration(
                        surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize(),
                        klass, surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());

                // setPhysicalCameraId returns the same instance, so the reassignment keeps the
                // field pointing at the configuration that later goes into the list.
                mDeferredPreviewOutputConfiguration = setPhysicalCameraId(mDeferredPreviewOutputConfiguration,
                        surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId());

                if (surfaceConfig.getExtraSurfaceConfig() != null &&
                        surfaceConfig.getExtraSurfaceConfig().getSurface() != null) {
                    mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                    CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);
                    if (Objects.equals(surfaceConfig.getExtraSurfaceConfig().getUseSharing(), Boolean.TRUE)) {
                        mDeferredPreviewOutputConfiguration.enableSurfaceSharing();
                        mDeferredPreviewOutputConfiguration.addSurface(mExtraSurface);
                    } else {
                        mOutputConfigurationList.add(new Pair<>(
                                setPhysicalCameraId(createOutputConfiguration(mExtraSurface,
                                        surfaceConfig.getExtraSurfaceConfig().getStreamOption()),
                                        surfaceConfig.getExtraSurfaceConfig().getPhysicalId()),
                                surfaceConfig.getExtraSurfaceConfig().getPhysicalId()));
                    }
                }
                mOutputConfigurationList.add(new Pair<>(mDeferredPreviewOutputConfiguration,
                                surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
            }

            if (surfaceConfig.getRecordSurfaceConfig() != null &&
                    surfaceConfig.getRecordSurfaceConfig().getSurface() != null) {
                int recordSurfaceConfigOption = surfaceConfig.getRecordSurfaceConfig().getStreamOption();
                // The capability only adds a bit to the caller's option and never clears one. For
                // example, an option of 0x1 becomes 0x41.
                if (getCamCapability().getSamsungFeatureVideoPreviewCb()) {
                    // Extra stream option flag when video preview callback is supported
                    recordSurfaceConfigOption |= 0x40;
                }

                mRecordSurface = surfaceConfig.getRecordSurfaceConfig().getSurface();
                mOutputConfigurationList.add(new Pair<>(
                        setPhysicalCameraId(createOutputConfiguration(mRecordSurface, recordSurfaceConfigOption),
                                surfaceConfig.getRecordSurfaceConfig().getPhysicalId()),
                        surfaceConfig.getRecordSurfaceConfig().getPhysicalId()));
            } else {
                // Cleared so a record surface from the previous session is not reused when this
                // config has none.
                mRecordSurface = null;
            }

            // Readers are prepared before the builder maps are taken and before the output list is
            // turned into a SessionConfiguration.
            preparePreviewImageReaders(sessionConfig.previewCbConfig);
            preparePicImageReaders(sessionConfig);
            prepareDepthImageReaders(sessionConfig.depthCbConfig);
            prepareThumbnailImageReader(sessionConfig);

            mPreviewRequestBuilderMap = sessionConfig.builderConfig.getPreviewRequestBuilderMap();
            mPictureRequestBuilderMap = sessionConfig.builderConfig.getPictureRequestBuilderMap();
            mRecordRequestBuilderMap = sessionConfig.builderConfig.getRecordRequestBuilderMap();
            // With ARCore support this callback is wrapped again, so ARCore receives session
            // events before sessionConfig.callback does.
            CameraCaptureSession.StateCallback stateCallback = new CaptureSessionStateCallback(sessionConfig.callback);

            if (mIsSupportArCore) {
                // ARCore surfaces are added with stream option 1 and no physical id.
                for (Surface surface : mSharedCamera.getArCoreSurfaces()) {
                    mOutputConfigurationList.add(Pair.create(createOutputConfiguration(surface, 1), null));
                }
                stateCallback = mSharedCamera.createARSessionStateCallback(stateCallback, mBackgroundHandler);
            }

            setCameraParameter(sessionConfig.cameraParameter);

            // Closes the preparation trace opened at the top of the method.
            TraceWrapper.traceEnd();
            try {
                TraceWrapper.asyncTraceBegin("CreateCaptureSession", 0);
                List<OutputConfiguration> outputConfigurations = new ArrayList<>();
                // The list order of mOutputConfigurationList is kept, so the extra, preview,
                // record and ARCore outputs reach camera2 in the order they were added.
                for (Pair<OutputConfiguration, String> outputConfig : mOutputConfigurationList) {
                    outputConfigurations.add(outputConfig.first);
                }
                // The executor reads mBackgroundHandler each time it dispatches. If that field is
                // null at that moment, the callback runnable is not run.
                SessionConfiguration sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                        outputConfigurations, (runnable) -> Optional.ofNullable(mBackgroundHandler)
                        .ifPresent(handler -> handler.post(runnable)), stateCallback);

                // Session parameters come from the preview builder for the logical id. With no
                // matching builder, the session is created without session parameters.
                CaptureRequest.Builder builder = SemCaptureRequest.findBuilder(mPreviewRequestBuilderMap, new Pair<>(mId, null));
                Optional.ofNullable(builder).ifPresent(b -> sessionConfiguration.setSessionParameters(b.build()));
                mCameraDevice.createCaptureSession(sessionConfiguration);
                CLog.i(TAG, "createCaptureSession X");
                // Reset only after createCaptureSession returns without throwing.
                mSessionMode = 0;
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Recorded only when session creation did not throw, so a failed call leaves the
            // previous callback in place.
            mLatestSessionStateCallback = sessionConfig.callback;
        }
    }

    /**
     * Returns its argument so the call can wrap createOutputConfiguration inline.
     */
    private OutputConfiguration setPhysicalCameraId(OutputConfiguration outputConfig, String physicalId) {
        outputConfig.setPhysicalCameraId(physicalId);

        return outputConfig;
    }

    /**
     * Holds up to three images. The callback is tagged 0 for main preview, against 1 for sub
     * preview. With ARCore support, the reader surface is also handed to SharedCamera as an app
     * surface.
     */
    private void createMainPreviewImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        CLog.i(TAG, "createMainPreviewImageReader");
        mMainPreviewImageReader = ImageReader.newInstance(config.getImageSize().getWidth(),
                config.getImageSize().getHeight(), config.getImageFormat(), 3);
        mMainPreviewImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 0),
                getImageReaderHandler(ImageReaderHandlerType.MAIN_PREVIEW));

        if (mIsSupportArCore) {
            mSharedCamera.setAppSurfaces(
                    // falls back to the camera id when there is no physical id
                    Optional.ofNullable(config.getPhysicalId()).orElse(mId),
                    Arrays.asList(mMainPreviewImageReader.getSurface()));
        }
    }

    /**
     * Holds up to three images, and its callback is tagged 1 so frames are told apart from main
     * preview frames.
     */
    private void createSubPreviewImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        CLog.i(TAG, "createSubPreviewImageReader");
        mSubPreviewImageReader = ImageReader.newInstance(config.getImageSize().getWidth(),
                config.getImageSize().getHeight(), config.getImageFormat(), 3);
        mSubPreviewImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 1),
                getImageReaderHandler(ImageReaderHandlerType.SUB_PREVIEW));
    }

    /**
     * Reuses the current reader when it passes the check against the requested size and format;
     * then only its physical id is updated. Otherwise the old reader is cleared first, and a new
     * one with up to five images is registered under FIRST_COMP before its listener is set.
     */
    private void createFirstCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader blockingImageReader = getFirstCompPicImageReader();

        if (CamDeviceUtils.checkBlockingImageReader(blockingImageReader, config.getImageSize(), config.getImageFormat())) {
            // Reuse
            CLog.i(TAG, "createFirstCompPicImageReader - reuse");
            blockingImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            // create
            clearFirstCompPicImageReader();

            CLog.i(TAG, "createFirstCompPicImageReader - create");
            blockingImageReader = new BlockingImageReader(
                    ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(),
                            config.getImageFormat(), 5),
                    config.getPhysicalId(),
                    1);

            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, blockingImageReader);
            blockingImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this,
                            blockingImageReader, 0),
                    getImageReaderHandler(ImageReaderHandlerType.FIRST_COMPRESSED_PICTURE));
        }
    }

    /**
     * Same reuse-or-create rule as the compressed reader. The image count here comes from
     * mYuvPictureImageReaderMaxImageCnt.
     */
    private void createFirstUnCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader blockingImageReader = getFirstUnCompPicImageReader();

        if (CamDeviceUtils.checkBlockingImageReader(blockingImageReader, config.getImageSize(), config.getImageFormat())) {
            // Reuse
            CLog.i(TAG, "createFirstUnCompPicImageReader - reuse");
            blockingImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            // create
            clearFirstUnCompPicImageReader();

            CLog.i(TAG, "createFirstUnCompPicImageReader - create(cnt:%d)", mYuvPictureImageReaderMaxImageCnt);
            blockingImageReader = new BlockingImageReader(
                    ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(),
                            config.getImageFormat(), mYuvPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    1);

            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, blockingImageReader);
            blockingImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this,
                            blockingImageReader, 0),
                    getImageReaderHandler(ImageReaderHandlerType.FIRST_UNCOMPRESSED_PICTURE));
        }
    }

    /**
     * Same reuse-or-create rule. The image count here comes from
     * mRawPictureImageReaderMaxImageCnt.
     */
    private void createFirstRawPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader blockingImageReader = getFirstRawPicImageReader();

        if (CamDeviceUtils.checkBlockingImageReader(blockingImageReader, config.getImageSize(), config.getImageFormat())) {
            // Reuse
            CLog.i(TAG, "createFirstRawPicImageReader - reuse");
            blockingImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            // create
            clearFirstRawPicImageReader();

            CLog.i(TAG, "createFirstRawPicImageReader - create(cnt:%d)", mRawPictureImageReaderMaxImageCnt);
            blockingImageReader = new BlockingImageReader(
                    ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(),
                            config.getImageFormat(), mRawPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    1);

            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.FIRST_RAW, blockingImageReader);
            blockingImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this,
                            blockingImageReader, 0),
                    getImageReaderHandler(ImageReaderHandlerType.FIRST_RAW_PICTURE));
        }
    }

    /**
     * Like the first compressed reader with up to five images, but the BlockingImageReader is
     * built with 2 instead of 1 as its last argument.
     */
    private void createSecondCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader blockingImageReader = getSecondCompPicImageReader();

        if (CamDeviceUtils.checkBlockingImageReader(blockingImageReader, config.getImageSize(), config.getImageFormat())) {
            // Reuse
            CLog.i(TAG, "createSecondCompPicImageReader - reuse");
            blockingImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            // create
            clearSecondCompPicImageReader();

            CLog.i(TAG, "createSecondCompPicImageReader - create");
            blockingImageReader = new BlockingImageReader(
                    ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(),
                            config.getImageFormat(), 5),
                    config.getPhysicalId(),
                    2);

            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.SECOND_COMP, blockingImageReader);
            blockingImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this,
                            blockingImageReader, 0),
                    getImageReaderHandler(ImageReaderHandlerType.SECOND_COMPRESSED_PICTURE));
        }
    }

    /**
     * Second YUV reader: count from mYuvPictureImageReaderMaxImageCnt, last constructor argument
     * 2.
     */
    private void createSecondUnCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader blockingImageReader = getSecondUnCompPicImageReader();

        if (CamDeviceUtils.checkBlockingImageReader(blockingImageReader, config.getImageSize(), config.getImageFormat())) {
            // Reuse
            CLog.i(TAG, "createSecondUnCompPicImageReader - reuse");
            blockingImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            // create
            clearSecondUnCompPicImageReader();

            CLog.i(TAG, "createSecondUnCompPicImageReader - create(cnt:%d)", mYuvPictureImageReaderMaxImageCnt);
            blockingImageReader = new BlockingImageReader(
                    ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(),
                            config.getImageFormat(), mYuvPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    2);

            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP, blockingImageReader);
            blockingImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this,
                            blockingImageReader, 0),
                    getImageReaderHandler(ImageReaderHandlerType.SECOND_UNCOMPRESSED_PICTURE));
        }
    }

    /**
     * Second raw reader: count from mRawPictureImageReaderMaxImageCnt, last constructor argument
     * 2.
     */
    private void createSecondRawPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader blockingImageReader = getSecondRawPicImageReader();

        if (CamDeviceUtils.checkBlockingImageReader(blockingImageReader, config.getImageSize(), config.getImageFormat())) {
            // Reuse
            CLog.i(TAG, "createSecondRawPicImageReader - reuse");
            blockingImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            // create
            clearSecondRawPicImageReader();

            CLog.i(TAG, "createSecondRawPicImageReader - create(cnt:%d)", mRawPictureImageReaderMaxImageCnt);
            blockingImageReader = new BlockingImageReader(
                    ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(),
                            config.getImageFormat(), mRawPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    2);

            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.SECOND_RAW, blockingImageReader);
            blockingImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this,
                            blockingImageReader, 0),
                    getImageReaderHandler(ImageReaderHandlerType.SECOND_RAW_PICTURE));
        }
    }

    /**
     * Selects the handler each reader's image-available listener runs on, with one value per
     * reader kind.
     */
    private enum ImageReaderHandlerType {
        MAIN_PREVIEW,
        SUB_PREVIEW,
        FIRST_COMPRESSED_PICTURE,
        FIRST_UNCOMPRESSED_PICTURE,
        FIRST_RAW_PICTURE,
        SECOND_COMPRESSED_PICTURE,
        SECOND_UNCOMPRESSED_PICTURE,
        SECOND_RAW_PICTURE,
        THIRD_COMPRESSED_PICTURE,
        THIRD_UNCOMPRESSED_PICTURE,
        THIRD_RAW_PICTURE,
        PREVIEW_DEPTH,
        PICTURE_DEPTH,
        THUMBNAIL
    }
}
