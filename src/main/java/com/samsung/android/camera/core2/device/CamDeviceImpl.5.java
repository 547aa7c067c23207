package com.samsung.android.camera.core2.device;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.StringUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class CamDeviceImpl extends CamDevice {
    private final CLog.Tag TAG;

    private final String mId;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;

    private Handler mBackgroundHandler;

    private Surface mMainPreviewSurface;
    private ImageReader mMainPreviewImageReader;
    private ImageReader mSubPreviewImageReader;
    private BlockingImageReader mThumbnailImageReader;
    private ImageReader mPreviewDepthImageReader;
    private Surface mExtraSurface;

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDeviceStateCallbacks();
    private CamDevice.PreviewStateCallback mLatestPreviewStateCallback;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
    private int mMainCHSPreviewCbRequestCnt;
    private int mSubCHSPreviewCbRequestCnt;
    private int mMainCHSPreviewRequestCnt;
    private int mCHSExtraRequestCnt;

    /**
     * These callback tables are written outside mInterfaceLock by the setters below, hence the
     * concurrent maps. Each key is a session or reader, so a second callback for the same key
     * replaces the first.
     */
    private final Map<ImageReader, PreviewCallback> mPreviewCbMappingTable = new ConcurrentHashMap<>();
    private final Map<ImageReader, PreviewDepthCallback> mPreviewDepthCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, PictureCallback> mPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, MultiPictureCallback> mMultiPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, ThumbnailCallback> mThumbnailCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, BurstPictureCallback> mBurstPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, PictureDepthCallback> mPictureDepthCbMappingTable = new ConcurrentHashMap<>();

    private final CamDeviceRepeatingState mRepeatingPreview = new CamDeviceRepeatingStatePreview(this);

    private final boolean mIsSupportArCore;

    private final Object mInterfaceLock = new Object();

    /**
     * Public operations are delegated to this state object, so what they do depends on which state
     * is current. It starts as mRepeatingStopped.
     */
    private CamDeviceRepeatingState mRepeatingState = mRepeatingStopped;

    /**
     * Volatile because getCaptureState and setCaptureState read and write it without
     * mInterfaceLock.
     */
    private volatile int mCaptureState = 0;

    private final Session mSharedSession;
    private final SharedCamera mSharedCamera;
    private final CamCapability mCamCapability;

    /**
     * An invalid thumbnail config clears the reader and adds no output. A valid one creates the
     * reader first, because its surface is needed for the output configuration.
     */
    private void prepareThumbnailImageReader(SessionConfig sessionConfig) throws CamDeviceException {
        if (!checkValidImageCbConfig(sessionConfig.thumbnailCbConfig)) {
            clearThumbnailImageReader();
        } else {
            createThumbnailImageReader(sessionConfig.thumbnailCbConfig);
            // Each entry pairs the output configuration with the physical id it was tagged with.
            mOutputConfigurationList.add(
                    new Pair<>(
                            setPhysicalCameraId(
                                    createOutputConfiguration(
                                            mThumbnailImageReader.getSurface(),
                                            sessionConfig.thumbnailCbConfig.getStreamOption()),
                                    sessionConfig.thumbnailCbConfig.getPhysicalId()),
                            sessionConfig.thumbnailCbConfig.getPhysicalId()));
        }
    }

    @Override
    public CaptureRequest.Builder createRequestBuilder(int cameraDeviceTemplate, Set<String> physicalCameraIdSet)
            throws CamDeviceException, CamAccessException {
        // A null id set uses the single-argument createCaptureRequest. A non-null set uses the
        // physical-camera overload. Access and security failures become CamAccessException, and
        // bad arguments or a bad device state become INVALID_OPERATION.
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createRequestBuilder Template %d IdSet %s",
                    cameraDeviceTemplate, StringUtils.deepToString(physicalCameraIdSet));

            CaptureRequest.Builder RequestBuilder;

            try {
                if (null == physicalCameraIdSet) {
                    RequestBuilder = mCameraDevice.createCaptureRequest(cameraDeviceTemplate);
                } else {
                    RequestBuilder = mCameraDevice.createCaptureRequest(cameraDeviceTemplate, physicalCameraIdSet);
                }
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalArgumentException | IllegalStateException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            return RequestBuilder;
        }
    }

    @Override
    public CamCapability getCamCapability() {
        return mCamCapability;
    }

    @Override
    public CameraDevice.StateCallback getCameraDeviceStateCallback() {
        return mCameraDeviceStateCallback;
    }

    @Override
    public int getCaptureState() {
        return mCaptureState;
    }

    void setCaptureState(int captureState) {
        CLog.i(TAG, "setCaptureState - captureState " + captureState);
        mCaptureState = captureState;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public CamDeviceRepeatingState getRepeatingState() {
        // Read under the lock so the result matches the state seen by the operations that delegate
        // to it.
        synchronized (mInterfaceLock) {
            return mRepeatingState;
        }
    }

    void setRepeatingState(CamDeviceRepeatingState repeatingState) {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setRepeatingState - repeatingState " + repeatingState);
            mRepeatingState = repeatingState;
        }
    }

    //only for ArCore
    @Override
    public Session getArCoreSharedSession() {
        return mSharedSession;
    }

    //only for ArCore
    @Override
    public SharedCamera getArCoreShareCamera() {
        return mSharedCamera;
    }

    @Override
    public boolean isSupportArCore() {
        return mIsSupportArCore;
    }

    @Override
    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        // ArCore devices are rejected before the lock is taken, so this call never waits on it.
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION,
                    "restartPreviewRepeating isn't supported in ArCoreCamDevice");
        }

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartPreviewRepeating");

            return mRepeatingState.restartPreviewRepeating();
        }
    }

    @Override
    public void setBurstPictureCallback(BurstPictureCallback burstPictureCallback) {
        // Reads the current session under the lock but writes the table outside it. A null session
        // or a null callback leaves the table unchanged without an error. Here the log runs before
        // that check, so a callback that gets dropped is still logged.
        CameraCaptureSession captureSession = null;

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setBurstPictureCallback(%s)", Integer.toHexString(System.identityHashCode(burstPictureCallback)));
            captureSession = mCaptureSession;
        }

        if (null != captureSession && null != burstPictureCallback) {
            mBurstPictureCbMappingTable.put(captureSession, burstPictureCallback);
        }
    }

    @Override
    public void prepareSurface(Surface surface) throws CamDeviceException, CamAccessException {
        // The surface is prepared on the current session. Access failures become
        // CamAccessException, and argument or state failures become INVALID_OPERATION.
        synchronized (mInterfaceLock) {
            TraceWrapper.traceBegin("prepareSurface");

            try {
                CLog.i(TAG, "prepareSurface : " + surface);
                mCaptureSession.prepare(surface);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (IllegalArgumentException | IllegalStateException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            TraceWrapper.traceEnd();
        }
    }

    /**
     * Argument checks run before taking the lock, so a null or empty parameter fails without
     * waiting on it. Any exception from applying the parameters is reported as INVALID_OPERATION.
     */
    private void setCameraParameter(SemCameraParameter params) throws CamDeviceException {
        try {
            ConditionChecker.checkNotNull(params, "params");
            ConditionChecker.checkNotEmpty(params.toString(), "raw params");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setCameraParameter - rawParam " + params.toString());

            try {
                SemCameraParameter.applyToCameraDevice(mCameraDevice, params);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
        }
    }

    @Override
    public void setPictureCallback(PictureCallback pictureCallback) {
        CameraCaptureSession captureSession = null;

        synchronized (mInterfaceLock) {
            captureSession = mCaptureSession;
        }

        // As with the other setters, a missing session or a null callback is ignored without an
        // error.
        if (null != captureSession && null != pictureCallback) {
            CLog.i(TAG, "setPictureCallback(%s)", Integer.toHexString(System.identityHashCode(pictureCallback)));
            mPictureCbMappingTable.put(captureSession, pictureCallback);
        }
    }

    @Override
    public void setMultiPictureCallback(MultiPictureCallback multiPictureCallback) {
        CameraCaptureSession captureSession = null;

        synchronized (mInterfaceLock) {
            captureSession = mCaptureSession;
        }

        if (null != captureSession && null != multiPictureCallback) {
            CLog.i(TAG, "setMultiPictureCallback(%s)", Integer.toHexString(System.identityHashCode(multiPictureCallback)));
            mMultiPictureCbMappingTable.put(captureSession, multiPictureCallback);
        }
    }

    @Override
    public void setPictureDepthCallback(PictureDepthCallback pictureDepthCallback) {
        CameraCaptureSession captureSession = null;

        synchronized (mInterfaceLock) {
            captureSession = mCaptureSession;
        }

        if (null != captureSession && null != pictureDepthCallback) {
            CLog.i(TAG, "setPictureDepthCallback(%s)", Integer.toHexString(System.identityHashCode(pictureDepthCallback)));
            mPictureDepthCbMappingTable.put(captureSession, pictureDepthCallback);
        }
    }

    @Override
    public void setMainPreviewCallback(PreviewCallback previewCallback) {
        ImageReader previewImageReader = null;

        synchronized (mInterfaceLock) {
            previewImageReader = mMainPreviewImageReader;
        }

        // Keyed by the main preview reader captured at call time. A callback set before the reader
        // exists is dropped.
        if (null != previewImageReader && null != previewCallback) {
            CLog.i(TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
            mPreviewCbMappingTable.put(previewImageReader, previewCallback);
        }
    }

    /**
     * Shares mPreviewCbMappingTable with the main preview callback. Entries only stay apart
     * because the main and sub readers are different keys.
     */
    @Override
    public void setSubPreviewCallback(PreviewCallback previewCallback) {
        ImageReader previewImageReader = null;

        synchronized (mInterfaceLock) {
            previewImageReader = mSubPreviewImageReader;
        }

        if (null != previewImageReader && null != previewCallback) {
            CLog.i(TAG, "setSubPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
            mPreviewCbMappingTable.put(previewImageReader, previewCallback);
        }
    }

    @Override
    public void setPreviewDepthCallback(PreviewDepthCallback previewDepthCallback) {
        ImageReader previewDepthImageReader = null;

        synchronized (mInterfaceLock) {
            previewDepthImageReader = mPreviewDepthImageReader;
        }

        if (null != previewDepthImageReader && null != previewDepthCallback) {
            CLog.i(TAG, "setPreviewDepthCallback(%s)", Integer.toHexString(System.identityHashCode(previewDepthCallback)));
            mPreviewDepthCbMappingTable.put(previewDepthImageReader, previewDepthCallback);
        }
    }

    @Override
    public void setThumbnailCallback(ThumbnailCallback thumbnailCallback) {
        CameraCaptureSession captureSession = null;

        synchronized (mInterfaceLock) {
            captureSession = mCaptureSession;
        }

        if (null != captureSession && null != thumbnailCallback) {
            CLog.i(TAG, "setThumbnailCallback(%s)", Integer.toHexString(System.identityHashCode(thumbnailCallback)));
            mThumbnailCbMappingTable.put(captureSession, thumbnailCallback);
        }
    }

    /**
     * A null parameters string is ILLEGAL_ARGUMENT, while a null camera device is
     * INVALID_OPERATION. The rest is decided by the current repeating state.
     */
    @Override
    public void setParameters(String parameters) throws CamDeviceException, CamAccessException {
        try {
            ConditionChecker.checkNotNull(parameters, "parameters");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        synchronized (mInterfaceLock) {
            try {
                ConditionChecker.checkNotNull(mCameraDevice, "cameraDevice");
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            mRepeatingState.setParameters(mCameraDevice, parameters);
        }
    }

    /**
     * The sequence id from the repeating state is only logged. Callers get no id back.
     */
    @Override
    public void setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION,
                    "setAfTrigger isn't supported in ArCoreCamDevice");
        }

        synchronized (mInterfaceLock) {
            int sequenceId = mRepeatingState.setAfTrigger(afTrigger);
            CLog.i(TAG, "setAfTrigger(%d) - sequenceId %d", afTrigger, sequenceId);
        }
    }

    @Override
    public void setAfAndAePrecaptureTrigger(int afTrigger, int aePrecaptureTrigger) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION,
                    "setAfAndAePrecaptureTrigger isn't supported in ArCoreCamDevice");
        }

        synchronized (mInterfaceLock) {
            int sequenceId = mRepeatingState.setAfAndAePrecaptureTrigger(afTrigger, aePrecaptureTrigger);
            CLog.i(TAG, "setAfAndAePrecaptureTrigger(%d)(%d) - sequenceId %d", afTrigger, aePrecaptureTrigger, sequenceId);
        }
    }

    @Override
    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startBurstPictureRepeating E - requestOptions %s", requestOptions);

            int sequenceId = mRepeatingState.startBurstPictureRepeating(requestOptions);

            CLog.i(TAG, "startBurstPictureRepeating X - sequenceId " + sequenceId);

            return sequenceId;
        }
    }

    /**
     * Starts a repeating burst for a constrained high-speed session. It checks, in order, that a
     * session exists, that preview request builders exist, that the session mode is high speed,
     * and that this is not an ArCore device. Unlike the other ArCore-guarded methods, the ArCore
     * check runs inside the lock and after the session checks.
     */
    @Override
    public int startHighSpeedPreviewRepeating(CamDeviceRequestCnt camDeviceRequestCnt,
                                              PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startHighSpeedPreviewRepeating E - " +
                            "mainPreviewCb %d, subPreviewCb %d, " +
                            "mainPreview %d, extra %d, Cb %s",
                    camDeviceRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(previewStateCallback)));

            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            // session mode 1: constrained high speed
            if (1 != getSessionMode()) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not highSpeed");
            }

            if (mIsSupportArCore) {
                throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION,
                        "startHighSpeedPreviewRepeating isn't supported in ArCoreCamDevice");
            }

            if (0 < camDeviceRequestCnt.getMainPreviewCbRequestCnt()) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (0 < camDeviceRequestCnt.getSubPreviewCbRequestCnt()) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (0 < camDeviceRequestCnt.getExtraRequestCnt()) {
                CamDeviceChecker.checkNotNull(mExtraSurface, CamDeviceException.Type.NO_EXTRA_SURFACE);
            }

            // These counts are stored before the request group is built. If a later step throws,
            // the fields keep the new counts even though no burst was started.
            mMainCHSPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubCHSPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mMainCHSPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mCHSExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();

            // A target with a count of 0 is left out of the burst. If every count is 0, the list
            // reaches the group builder empty.
            if (0 < mMainCHSPreviewCbRequestCnt) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(
                        this,
                        mPreviewRequestBuilderMap,
                        0,
                        mMainPreviewImageReader.getSurface(),
                        mMainCHSPreviewCbRequestCnt));
            }

            if (0 < mSubCHSPreviewCbRequestCnt) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(
                        this,
                        mPreviewRequestBuilderMap,
                        0,
                        mSubPreviewImageReader.getSurface(),
                        mSubCHSPreviewCbRequestCnt));
            }

            // A missing main preview surface is not an error, unlike the image readers checked
            // above. The target is skipped with a warning, so the burst runs without it.
            if (0 < mMainCHSPreviewRequestCnt) {
                if (null != mMainPreviewSurface) {
                    requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(
                            this,
                            mPreviewRequestBuilderMap,
                            0,
                            mMainPreviewSurface,
                            mMainCHSPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startHighSpeedPreviewRepeating - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            if (0 < mCHSExtraRequestCnt) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(
                        this,
                        mPreviewRequestBuilderMap,
                        0,
                        mExtraSurface,
                        mCHSExtraRequestCnt));
            }
            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList,
                        0,
                        getAndIncreaseRequestBuildNumber(),
                        true);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            CamDevicePrevCaptureCallback previewCaptureCallback =
                    new CamDevicePrevCaptureCallback(this, previewStateCallback);

            int sequenceId;

            try {
                // setRepeatingBurst replaces whatever repeating request the session was running.
                sequenceId = mCaptureSession.setRepeatingBurst(requestGroup.getCaptureRequestList(),
                        previewCaptureCallback,
                        mBackgroundHandler);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // The callback is registered, the latest callback is stored and the repeating state is
            // switched only after setRepeatingBurst succeeded. If submission throws, all three
            // keep their previous values.
            registerCamDeviceCaptureCallback(previewCaptureCallback);

            mLatestPreviewStateCallback = previewStateCallback;

            // setRepeatingState takes mInterfaceLock again. This works because Java monitors are
            // reentrant and this thread already holds it.
            setRepeatingState(mRepeatingPreview);

            CLog.i(TAG, "startHighSpeedPreviewRepeating X - sequenceId " + sequenceId);

            return sequenceId;
        }
    }

}
