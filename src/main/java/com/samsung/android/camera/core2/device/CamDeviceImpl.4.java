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
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.MemoryUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

class CamDeviceImpl extends CamDevice {
    private final CLog.Tag TAG;

    // parameter
    private final String mId;
    private final boolean mIsSupportArCore;
    private final CamCapability mCamCapability;

    // native camera
    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mCaptureSession;
    // streams
    private Surface mMainPreviewSurface;
    private Surface mRecordSurface;
    private ImageReader mMainPreviewImageReader;
    private ImageReader mSubPreviewImageReader;
    private ImageReader mPreviewDepthImageReader;
    private OutputConfiguration mDeferredPreviewOutputConfiguration;
    private Surface mExtraSurface;
    // settings
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;
    private BlockingImageReader mPictureDepthImageReader;

    private Handler mBackgroundHandler;
    private SessionStateCallback mLatestSessionStateCallback;
    private Handler mSendSessionCallbackHandler;
    /**
     * Maps each session to the callback registered for it, so the callback can be found and
     * notified when that session is replaced.
     */
    private final Map<CameraCaptureSession, SessionStateCallback> mSessionStateCbMappingTable = new HashMap<>();

    private final Object mInterfaceLock = new Object();

    /**
     * 0 until a high-speed session has been created, after which it is 1.
     */
    private int mSessionMode = 0;

    /**
     * Builds a constrained high-speed session from preview, record and preview-callback outputs.
     * It replaces any existing session and its callbacks.
     */
    @Override
    public void createHighSpeedCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException {
        TraceWrapper.traceBegin("Prepare-CreateCaptureSession");
        try {
            ConditionChecker.checkNotNull(sessionConfig, "sessionConfig");
            ConditionChecker.checkNotNull(sessionConfig.callback, "sessionConfig.callback");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        // ArCore devices reject high-speed sessions before any state is touched.
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION,
                    "createHighSpeedCaptureSession isn't supported in ArCoreCamDevice");
        }

        sessionConfig.dump();

        // All session state below is rebuilt under mInterfaceLock so concurrent interface calls
        // never see a half-built output list.
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createHighSpeedCaptureSession E");

            prepareCreateCaptureSession();

            SessionConfig.SurfaceConfig surfaceConfig = sessionConfig.surfaceConfig;

            {
                // preview
                mMainPreviewSurface = surfaceConfig.getMainPreviewSurfaceConfig().getSurface();
                // The extra surface and the deferred preview configuration are reset here. This
                // stops a value from an earlier session from leaking into this one when the new
                // config omits them.
                mExtraSurface = null;
                mDeferredPreviewOutputConfiguration = null;
                if (mMainPreviewSurface != null) {
                    OutputConfiguration outputConfig = createOutputConfiguration(mMainPreviewSurface
                            ,surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());
                    // support surface sharing
                    if ( ( surfaceConfig.getExtraSurfaceConfig() != null)
                            && ( surfaceConfig.getExtraSurfaceConfig().getSurface() != null)) {
                        // A high-speed session attaches the extra surface only by sharing the
                        // preview output. Without sharing it is logged and left out, and
                        // mExtraSurface stays null.
                        if ( Objects.equals( surfaceConfig.getExtraSurfaceConfig().getUseSharing(), Boolean.TRUE)) {
                            mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                            CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);
                            outputConfig.enableSurfaceSharing();
                            outputConfig.addSurface( mExtraSurface);
                        } else {
                            CLog.e(TAG, "createHighSpeedCaptureSession only support SurfaceSharing");
                        }
                    }
                    mOutputConfigurationList.add(new Pair<>(
                            setPhysicalCameraId(outputConfig, surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()),
                            surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
                } else if (surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize() != null) {
                    Class<?> surfaceSource = surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSource();
                    mDeferredPreviewOutputConfiguration = createOutputConfiguration(
                            surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize(),
                            surfaceSource != null ? surfaceSource : SurfaceHolder.class,
                                    surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());
                    mDeferredPreviewOutputConfiguration = setPhysicalCameraId(mDeferredPreviewOutputConfiguration,
                            surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId());

                    // support surface sharing
                    if ( ( surfaceConfig.getExtraSurfaceConfig() != null)
                            && ( surfaceConfig.getExtraSurfaceConfig().getSurface() != null)) {
                        if ( Objects.equals( surfaceConfig.getExtraSurfaceConfig().getUseSharing(), Boolean.TRUE)) {
                            mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                            CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);
                            mDeferredPreviewOutputConfiguration.enableSurfaceSharing();
                            mDeferredPreviewOutputConfiguration.addSurface( mExtraSurface);
                        } else {
                            CLog.e(TAG, "createHighSpeedCaptureSession only support SurfaceSharing");
                        }
                    }

                    mOutputConfigurationList.add(new Pair<>(
                            mDeferredPreviewOutputConfiguration,
                            surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
                }
            }
            {
                // record
                if ((surfaceConfig.getRecordSurfaceConfig() != null)
                        && (surfaceConfig.getRecordSurfaceConfig().getSurface() != null)) {
                    Integer streamOption = surfaceConfig.getRecordSurfaceConfig().getStreamOption();
                    // When the capability flag is set, 0x40 is OR-ed into the record stream option
                    // before the output configuration is built. For example, an option of 0x1
                    // becomes 0x41.
                    if ( getCamCapability().getSamsungFeatureVideoPreviewCb()) {
                        streamOption |= 0x40;
                    }
                    mRecordSurface = surfaceConfig.getRecordSurfaceConfig().getSurface();
                    OutputConfiguration outputConfig = createOutputConfiguration(mRecordSurface, streamOption);
                    mOutputConfigurationList.add(new Pair<>(
                            setPhysicalCameraId(outputConfig, surfaceConfig.getRecordSurfaceConfig().getPhysicalId()),
                            surfaceConfig.getRecordSurfaceConfig().getPhysicalId()));
                } else {
                    mRecordSurface = null;
                }
            }

            preparePreviewImageReaders(sessionConfig.previewCbConfig);
            // A high-speed session carries only preview, record and preview-callback outputs.
            // Picture, depth and thumbnail readers from a previous session are therefore released,
            // not prepared.
            clearPicImageReaders();
            clearDepthImageReaders();
            clearThumbnailImageReader();


            mPreviewRequestBuilderMap = sessionConfig.builderConfig.getPreviewRequestBuilderMap();
            mPictureRequestBuilderMap = sessionConfig.builderConfig.getPictureRequestBuilderMap();
            mRecordRequestBuilderMap  = sessionConfig.builderConfig.getRecordRequestBuilderMap();

            setCameraParameter(sessionConfig.cameraParameter);

            TraceWrapper.traceEnd();

            try {
                TraceWrapper.asyncTraceBegin("CreateCaptureSession", 0);
                List<OutputConfiguration> outputConfigurationList = new ArrayList<>();
                // Only the OutputConfiguration half of each pair is passed to the framework. The
                // physical id is kept alongside it for this class's own use.
                for (Pair<OutputConfiguration, String> outputConfig : mOutputConfigurationList) {
                    outputConfigurationList.add(outputConfig.first);
                }

                // The executor reads mBackgroundHandler each time a callback is dispatched, not
                // when the session is built. If the field is null at that moment, the runnable is
                // dropped and the state callback never runs.
                SessionConfiguration config = new SessionConfiguration(SessionConfiguration.SESSION_HIGH_SPEED,
                        outputConfigurationList,
                        r -> Optional.ofNullable(mBackgroundHandler).ifPresent(handler -> handler.post(r)),
                        new CaptureSessionStateCallback(sessionConfig.callback));

                // Session parameters come from the preview builder found under the key (mId,
                // null). If none is found, the session is created without session parameters.
                CaptureRequest.Builder previewBuilder = SemCaptureRequest.findBuilder(mPreviewRequestBuilderMap,
                        new Pair<>(mId, null));
                Optional.ofNullable(previewBuilder)
                        .ifPresent(builder -> config.setSessionParameters(previewBuilder.build()));

                mCameraDevice.createCaptureSession(config);
                CLog.i(TAG, "createHighSpeedCaptureSession X");
                // mSessionMode is set to 1 only after createCaptureSession returns without
                // throwing.
                mSessionMode = 1;
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // This is reached only on success, because every catch above rethrows. A failed
            // attempt keeps the previous latest callback.
            mLatestSessionStateCallback = sessionConfig.callback;
        }
    }

    /**
     * Releases both the main and the sub preview callback readers.
     */
    private void clearPreviewImageReaders() {
        clearMainPreviewImageReader();
        clearSubPreviewImageReader();
    }

    private void clearPicImageReaders() {
        clearFirstCompPicImageReader();
        clearFirstUnCompPicImageReader();
        clearFirstRawPicImageReader();

        clearSecondCompPicImageReader();
        clearSecondUnCompPicImageReader();
        clearSecondRawPicImageReader();

        clearThirdCompPicImageReader();
        clearThirdUnCompPicImageReader();
        clearThirdRawPicImageReader();
    }

    private void clearDepthImageReaders() {
        clearPreviewDepthImageReader();
        clearPictureDepthImageReader();
    }

    /**
     * Tears down what the previous session left behind before a new one is built. It must run
     * before any output is added, because it ends by clearing mOutputConfigurationList.
     */
    private void prepareCreateCaptureSession() {
        // A repeating request is stopped only when the repeating state id is non-zero. A failure
        // here is logged and swallowed, so session creation still goes on.
        if (getRepeatingState().getId() != 0) {
            try {
                stopRepeating();
            } catch (Exception e) {
                CLog.e(TAG, "prepareCreateCaptureSession - stopRepeating is failed : " + e);
            }
        }

        if (mCaptureSession != null) {
            clearCamDeviceCaptureCallbacks();
            // The session is copied into a local so the posted runnable logs the identity of the
            // session being replaced.
            CameraCaptureSession session = mCaptureSession;
            // Removing the old session's entry means the mapping table no longer returns its
            // callback. That callback then gets one onDisconnected, posted on
            // mSendSessionCallbackHandler rather than called inline.
            SessionStateCallback oldSessionCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            Optional.ofNullable(oldSessionCallback)
                    .ifPresent(callback -> {
                        Handler postHandler = mSendSessionCallbackHandler;
                        // If the handler is null or the post is refused, the old callback gets no
                        // onDisconnected at all. Only an error is logged.
                        if (postHandler != null) {
                            if (!postHandler.post(() -> {
                                CLog.i(TAG, "post SessionCallback(onDisconnected) - session(%s)",
                                        Integer.toHexString(System.identityHashCode(session)));
                                callback.onDisconnected();
                            })) {
                                CLog.e(TAG, "post SessionCallback(onDisconnected) fail - post fail");
                            }
                        } else {
                            CLog.e(TAG, "post SessionCallback(onDisconnected) fail - postHandler is null");
                        }
                    });
        }

        // Every prepare step appends to this list, so it must start empty for each new session.
        mOutputConfigurationList.clear();
    }

    /**
     * Each preview reader is cleared first, so a reader from the previous session is released even
     * when the new config is invalid. A valid config creates a reader and appends its surface as
     * an output.
     */
    private void preparePreviewImageReaders(SessionConfig.PreviewCbConfig previewCbConfig) throws CamDeviceException {
        {
            clearMainPreviewImageReader();

            if (checkValidImageCbConfig(previewCbConfig.getMainPreviewCbConfig())) {
                createMainPreviewImageReader(previewCbConfig.getMainPreviewCbConfig());
                mOutputConfigurationList.add(new Pair<>(
                        setPhysicalCameraId(createOutputConfiguration(mMainPreviewImageReader.getSurface(),
                            previewCbConfig.getMainPreviewCbConfig().getStreamOption()),
                            previewCbConfig.getMainPreviewCbConfig().getPhysicalId()),
                        previewCbConfig.getMainPreviewCbConfig().getPhysicalId()));
            }
        }
        {
            clearSubPreviewImageReader();

            if (checkValidImageCbConfig(previewCbConfig.getSubPreviewCbConfig())) {
                createSubPreviewImageReader(previewCbConfig.getSubPreviewCbConfig());
                mOutputConfigurationList.add(new Pair<>(
                        setPhysicalCameraId(createOutputConfiguration(mSubPreviewImageReader.getSurface(),
                            previewCbConfig.getSubPreviewCbConfig().getStreamOption()),
                            previewCbConfig.getSubPreviewCbConfig().getPhysicalId()),
                        previewCbConfig.getSubPreviewCbConfig().getPhysicalId()));
            }
        }
    }

    /**
     * Buffer counts are set before any picture reader is created so the new readers pick them up.
     */
    private void preparePicImageReaders(CamDevice.SessionConfig sessionConfig ) throws CamDeviceException {
        Optional.ofNullable(mCamCapability)
                .ifPresent(capability -> {
                    mYuvPictureImageReaderMaxImageCnt = MemoryUtils.getYuvImageReaderMaxBufferCount();
                    // The raw count becomes 7 when super night is available or the memory level
                    // equals 4. Otherwise it keeps its earlier value. When mCamCapability is null,
                    // neither count is changed.
                    if ( capability.getSamsungFeatureSuperNightPPPAvailable() ||
                            (Integer.valueOf( MemoryUtils.getDeviceMemoryLevel()) == 4)) {
                        mRawPictureImageReaderMaxImageCnt = 7;
                    }

                });

        {
            SessionConfig.PicCbConfig firstPicCbConfig = sessionConfig.firstPicCbConfig;

            {
                // An invalid config clears this reader. A valid one creates it and appends its
                // surface with its physical id. The same pattern repeats for every picture slot
                // below.
                if(!checkValidImageCbConfig(firstPicCbConfig.getCompPicCbConfig())) {
                    clearFirstCompPicImageReader();
                } else {
                    createFirstCompPicImageReader(firstPicCbConfig.getCompPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(
                            createOutputConfiguration(getFirstCompPicImageReader().getSurface(),
                            firstPicCbConfig.getCompPicCbConfig().getStreamOption()),
                            firstPicCbConfig.getCompPicCbConfig().getPhysicalId()),
                            firstPicCbConfig.getCompPicCbConfig().getPhysicalId()));
                }
            }
            {
                if(!checkValidImageCbConfig(firstPicCbConfig.getUnCompPicCbConfig())) {
                    clearFirstUnCompPicImageReader();
                } else {
                    createFirstUnCompPicImageReader(firstPicCbConfig.getUnCompPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(getFirstUnCompPicImageReader().getSurface(),
                            firstPicCbConfig.getUnCompPicCbConfig().getStreamOption()),
                            firstPicCbConfig.getUnCompPicCbConfig().getPhysicalId()),
                            firstPicCbConfig.getUnCompPicCbConfig().getPhysicalId()));
                }
            }
            {
                if(!checkValidImageCbConfig(firstPicCbConfig.getRawPicCbConfig())) {
                    clearFirstRawPicImageReader();
                } else {
                    createFirstRawPicImageReader(firstPicCbConfig.getRawPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(
                            setPhysicalCameraId(createOutputConfiguration(getFirstRawPicImageReader().getSurface(),
                            firstPicCbConfig.getRawPicCbConfig().getStreamOption()),
                            firstPicCbConfig.getRawPicCbConfig().getPhysicalId()),
                            firstPicCbConfig.getRawPicCbConfig().getPhysicalId()));
                }
            }
        }
        {
            SessionConfig.PicCbConfig secondPicCbConfig = sessionConfig.secondPicCbConfig;

            {
                if(!checkValidImageCbConfig(secondPicCbConfig.getCompPicCbConfig())) {
                    clearSecondCompPicImageReader();
                } else {
                    createSecondCompPicImageReader(secondPicCbConfig.getCompPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(
                            setPhysicalCameraId(createOutputConfiguration(getSecondCompPicImageReader().getSurface(),
                            secondPicCbConfig.getCompPicCbConfig().getStreamOption()),
                            secondPicCbConfig.getCompPicCbConfig().getPhysicalId()),
                            secondPicCbConfig.getCompPicCbConfig().getPhysicalId()));
                }
            }
            {
                if(!checkValidImageCbConfig(secondPicCbConfig.getUnCompPicCbConfig())) {
                    clearSecondUnCompPicImageReader();
                } else {
                    createSecondUnCompPicImageReader(secondPicCbConfig.getUnCompPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(getSecondUnCompPicImageReader().getSurface(),
                            secondPicCbConfig.getUnCompPicCbConfig().getStreamOption()),
                            secondPicCbConfig.getUnCompPicCbConfig().getPhysicalId()),
                            secondPicCbConfig.getUnCompPicCbConfig().getPhysicalId()));
                }
            }
            {
                if(!checkValidImageCbConfig(secondPicCbConfig.getRawPicCbConfig())) {
                    clearSecondRawPicImageReader();
                } else {
                    createSecondRawPicImageReader(secondPicCbConfig.getRawPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(getSecondRawPicImageReader().getSurface(),
                            secondPicCbConfig.getRawPicCbConfig().getStreamOption()),
                            secondPicCbConfig.getRawPicCbConfig().getPhysicalId()),
                            secondPicCbConfig.getRawPicCbConfig().getPhysicalId()));
                }
            }
        }
        {
            SessionConfig.PicCbConfig thirdPicCbConfig = sessionConfig.thirdPicCbConfig;
            {
                if(!checkValidImageCbConfig(thirdPicCbConfig.getCompPicCbConfig())) {
                    clearThirdCompPicImageReader();
                } else {
                    createThirdCompPicImageReader(thirdPicCbConfig.getCompPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(
                            createOutputConfiguration(getThirdCompPicImageReader().getSurface(),
                            thirdPicCbConfig.getCompPicCbConfig().getStreamOption()),
                            thirdPicCbConfig.getCompPicCbConfig().getPhysicalId()),
                            thirdPicCbConfig.getCompPicCbConfig().getPhysicalId()));
                }
            }
            {
                if(!checkValidImageCbConfig(thirdPicCbConfig.getUnCompPicCbConfig())) {
                    clearThirdUnCompPicImageReader();
                } else {
                    createThirdUnCompPicImageReader(thirdPicCbConfig.getUnCompPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(
                            createOutputConfiguration(getThirdUnCompPicImageReader().getSurface(),
                            thirdPicCbConfig.getUnCompPicCbConfig().getStreamOption()),
                            thirdPicCbConfig.getUnCompPicCbConfig().getPhysicalId()),
                            thirdPicCbConfig.getUnCompPicCbConfig().getPhysicalId()));
                }
            }
            {
                if(!checkValidImageCbConfig(thirdPicCbConfig.getRawPicCbConfig())) {
                    clearThirdRawPicImageReader();
                } else {
                    createThirdRawPicImageReader(thirdPicCbConfig.getRawPicCbConfig());
                    mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(
                            createOutputConfiguration(getThirdRawPicImageReader().getSurface(),
                            thirdPicCbConfig.getRawPicCbConfig().getStreamOption()),
                            thirdPicCbConfig.getRawPicCbConfig().getPhysicalId()),
                            thirdPicCbConfig.getRawPicCbConfig().getPhysicalId()));
                }
            }
        }
    }

    /**
     * Preview depth is always cleared before it is checked. Picture depth is cleared only when its
     * config is invalid.
     */
    private void prepareDepthImageReaders(SessionConfig.DepthCbConfig depthCbConfig) throws CamDeviceException {
        {
            clearPreviewDepthImageReader();

            if (checkValidImageCbConfig(depthCbConfig.getPreviewDepthCbConfig())) {
                createPreviewDepthImageReader(depthCbConfig.getPreviewDepthCbConfig());
                mOutputConfigurationList.add(new Pair<>(
                        setPhysicalCameraId(createOutputConfiguration(mPreviewDepthImageReader.getSurface(),
                            depthCbConfig.getPreviewDepthCbConfig().getStreamOption()),
                            depthCbConfig.getPreviewDepthCbConfig().getPhysicalId()),
                        depthCbConfig.getPreviewDepthCbConfig().getPhysicalId()));
            }
        }
        {
            if(!checkValidImageCbConfig(depthCbConfig.getPictureDepthCbConfig())) {
                clearPictureDepthImageReader();
            } else {
                createPictureDepthImageReader(depthCbConfig.getPictureDepthCbConfig());
                mOutputConfigurationList.add(new Pair<>(
                        setPhysicalCameraId(createOutputConfiguration(mPictureDepthImageReader.getSurface(),
                            depthCbConfig.getPictureDepthCbConfig().getStreamOption()),
                            depthCbConfig.getPictureDepthCbConfig().getPhysicalId()),
                        depthCbConfig.getPictureDepthCbConfig().getPhysicalId()));
            }
        }
    }

}
