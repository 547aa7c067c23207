package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

class CamDeviceImpl extends CamDevice {
    private static final boolean DEBUG = false;

    /**
     * Nanoseconds: 5000 * 1000000L = 5,000,000,000 ns, which is 5 s. The L makes the product a
     * long; as int math, 5e9 would overflow past 2^31-1.
     */
    private static final long PENDING_PICTURE_DATA_HOLD_TIME = 5000 * 1000000L; // 5s
    private static Constructor<?> CONSTRUCTOR_OUTPUT_CONFIGURATION;
    private static Constructor<?> CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION;

    static {
        try {
            CONSTRUCTOR_OUTPUT_CONFIGURATION = OutputConfiguration.class.getConstructor(int.class, Surface.class, int.class, int.class);
            CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION = OutputConfiguration.class.getConstructor(Size.class, Class.class, int.class);
        } catch (NoSuchMethodException e) {
            CLog.e(new CLog.Tag(CamDeviceImpl.class.getSimpleName()), "METHOD invoke is failed : " + e);
        }
    }

    private final CLog.Tag TAG;
    private final Context mContext;
    private final CamCapability mCamCapability;
    private final String mId;
    private final String mLastId;
    private final CamDevice.StateCallback mStateCallback;
    private final Session mSharedSession;
    private final SharedCamera mSharedCamera;
    private final boolean mIsSupportArCore;
    private CameraDevice mCameraDevice;
    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDeviceStateCallbacks();
    /**
     * A plain HashMap rather than a concurrent one; the access shown here holds mInterfaceLock.
     */
    private final Map<CameraCaptureSession, CamDevice.SessionStateCallback> mSessionStateCbMappingTable = new HashMap<>();
    private final Map<ImageReader, CamDevice.PreviewCallback> mPreviewCbMappingTable = new ConcurrentHashMap<>();
    private final Map<ImageReader, CamDevice.PreviewDepthCallback> mPreviewDepthCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.PictureCallback> mPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.MultiPictureCallback> mMultiPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.ThumbnailCallback> mThumbnailCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.BurstPictureCallback> mBurstPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.PictureDepthCallback> mPictureDepthCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> mPictureRequestInfoMappingTable = new ConcurrentHashMap<>();
    /**
     * Sorted by timestamp so entries can be found and trimmed by time range.
     */
    private final ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> mTimestampToPictureDataMappingTable = new ConcurrentSkipListMap<>();

    private final CamDeviceRepeatingState mRepeatingStopped = new CamDeviceRepeatingStateStopped(this);
    private final CamDeviceRepeatingState mRepeatingPreview = new CamDeviceRepeatingStatePreview(this);
    private final CamDeviceRepeatingState mRepeatingPicture = new CamDeviceRepeatingStatePicture(this);
    private final CamDeviceRepeatingState mRepeatingRecord = new CamDeviceRepeatingStateRecord(this);
    private final Object mInterfaceLock = new Object();
    private final Object mImageReaderHandlerThreadLock = new Object();
    private final Object mBackgroundHandlerThreadLock = new Object();
    /**
     * One handler thread per reader type, keyed by ImageReaderHandlerType, guarded by
     * mImageReaderHandlerThreadLock.
     */
    private final Map<ImageReaderHandlerType, Pair<HandlerThread, Handler>> mImageReaderHandlerThreadMap = new EnumMap<>(ImageReaderHandlerType.class);
    private final List<CamDeviceCaptureCallback> mCamDeviceCaptureCallbackList = new ArrayList<>();
    private HandlerThread mSendThumbnailHandlerThread;
    private Handler mSendThumbnailHandler;
    private HandlerThread mSendPictureHandlerThread;
    private Handler mSendPictureHandler;
    private CameraCaptureSession mCaptureSession;
    private int mSessionMode = 0;
    private ImageReader mSubPreviewImageReader;
    private ImageReader mMainPreviewImageReader;
    private final Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> mPicImageReaderMap = new ConcurrentHashMap<>();
    private BlockingImageReader mThumbnailImageReader;
    private Handler mSendSessionCallbackHandler;
    private HandlerThread mSendSessionCallbackHandlerThread;
    private Surface mMainPreviewSurface;
    private OutputConfiguration mDeferredPreviewOutputConfiguration;
    private Handler mSendShutterHandler;
    private HandlerThread mSendShutterHandlerThread;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundHandlerThread;
    private long mLatestPreviewTimestamp;
    private Surface mRecordSurface;
    private int mRecordRequestCnt;
    private int mMainPreviewRequestCnt;
    private int mPreviewDepthRequestCnt;
    private long mRequestBuildNumber;
    private int mMainPreviewCbRequestCnt;
    private int mSubPreviewCbRequestCnt;
    private CamDevice.SessionStateCallback mLatestSessionStateCallback;
    private CamDevice.PreviewStateCallback mLatestPreviewStateCallback;
    private CamDevice.RecordStateCallback mLatestRecordStateCallback;
    private int mMainCHSPreviewRequestCnt;
    private int mMainCHSPreviewCbRequestCnt;
    private int mSubCHSPreviewCbRequestCnt;
    private Surface mExtraSurface;
    private int mExtraRequestCnt;
    private int mArCoreRequestCnt;
    private int mCHSRecordRequestCnt;
    private int mCHSExtraRequestCnt;
    private ImageReader mPreviewDepthImageReader;
    private BlockingImageReader mPictureDepthImageReader;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap;
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;
    /**
     * A new device starts with no repeating request.
     */
    private CamDeviceRepeatingState mRepeatingState = mRepeatingStopped;
    /**
     * Count 0, so await() returns at once until a new latch with a positive count replaces this
     * one.
     */
    private CountDownLatch mCamDeviceReadyLatch = new CountDownLatch(0);
    private volatile int mCaptureState = 0;
    private boolean mIsClosed;

    /**
     * ARCore variant: all five arguments must be non-null, mLastId is always null, and the device
     * reports ARCore support.
     */
    CamDeviceImpl(Context context, Session sharedSession,
                  SharedCamera sharedCamera, CamDevice.StateCallback stateCallback,
                  CamCapability camCapability, Handler handler)
            throws CamDeviceException {
        TAG = new CLog.Tag(CamDeviceImpl.class.getSimpleName() + "-" + camCapability.getCameraId());

        // Null-check failures are rethrown as CamDeviceException ILLEGAL_ARGUMENT so callers see
        // one exception type.
        try {
            ConditionChecker.checkNotNull(context, "context");
            ConditionChecker.checkNotNull(sharedSession, "sharedSession");
            ConditionChecker.checkNotNull(sharedCamera, "sharedCamera");
            ConditionChecker.checkNotNull(stateCallback, "callback");
            ConditionChecker.checkNotNull(camCapability, "camCapability");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        mContext = context;
        mCamCapability = camCapability;
        mId = camCapability.getCameraId();
        mLastId = null;

        // Without a handler, state callbacks go to the calling thread's looper, or to the main
        // looper if the caller has none.
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
                if (looper == null) {
                    throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT,
                            "No handler given, and current thread has no looper!");
                }
            }
            handler = new Handler(looper);
        }

        mStateCallback = CallbackForwarder.CamDeviceStateCallbackForwarder.newInstance(stateCallback, handler);
        mSharedSession = sharedSession;
        mSharedCamera = sharedCamera;
        mIsSupportArCore = true;

        // Started last, after every final field is set.
        startBackgroundHandlerThread();
    }

    /**
     * Plain camera variant: no ARCore session or shared camera, and applySettings is allowed.
     */
    CamDeviceImpl(CamDeviceConfig camDeviceConfig) throws CamDeviceException {
        try {
            ConditionChecker.checkNotNull(camDeviceConfig.getContext(), "context");
            ConditionChecker.checkNotNull(camDeviceConfig.getStateCallback(), "stateCallback");
            ConditionChecker.checkNotNull(camDeviceConfig.getCamCapability(), "camCapability");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        TAG = new CLog.Tag(CamDeviceImpl.class.getSimpleName() + "-" + camDeviceConfig.getCamCapability().getCameraId());
        mContext = camDeviceConfig.getContext();
        mCamCapability = camDeviceConfig.getCamCapability();
        mId = camDeviceConfig.getCamCapability().getCameraId();
        mLastId = camDeviceConfig.getLastCameraId();

        if (camDeviceConfig.getHandler() == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
                if (looper == null) {
                    throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT,
                            "No handler given, and current thread has no looper!");
                }
            }
            // The created handler is written back into the config, so the forwarder and later
            // readers of the config use the same handler.
            camDeviceConfig.setHandler(new Handler(looper));
        }

        mStateCallback = CallbackForwarder.CamDeviceStateCallbackForwarder.newInstance(camDeviceConfig.getStateCallback(), camDeviceConfig.getHandler());
        mSharedSession = null;
        mSharedCamera = null;
        mIsSupportArCore = false;

        startBackgroundHandlerThread();
    }

    CamDevice.PreviewStateCallback getLatestPreviewStateCallback() {
        return mLatestPreviewStateCallback;
    }

    CamDevice.RecordStateCallback getLatestRecordStateCallback() {
        return mLatestRecordStateCallback;
    }

    int getMainPreviewCbRequestCnt() {
        return mMainPreviewCbRequestCnt;
    }

    ImageReader getMainPreviewImageReader() {
        return mMainPreviewImageReader;
    }

    Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPictureRequestBuilderMap() {
        return mPictureRequestBuilderMap;
    }

    Map<ImageReader, CamDevice.PreviewCallback> getPreviewCbMappingTable() {
        return mPreviewCbMappingTable;
    }

    Map<ImageReader, CamDevice.PreviewDepthCallback> getPreviewDepthCbMappingTable() {
        return mPreviewDepthCbMappingTable;
    }

    int getMainPreviewRequestCnt() {
        return mMainPreviewRequestCnt;
    }

    Handler getSendPictureHandler() {
        return mSendPictureHandler;
    }

    Handler getSendShutterHandler() {
        return mSendShutterHandler;
    }

    CLog.Tag getTAG() {
        return TAG;
    }

    ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> getTimestampToPictureDataMappingTable() {
        return mTimestampToPictureDataMappingTable;
    }

    /**
     * Completes a session set up with a deferred preview output. It needs an open capture session
     * and a pending deferred OutputConfiguration.
     */
    @Override
    public void addMainPreviewSurface(Surface mainPreviewSurface) throws CamDeviceException,
            CamAccessException {

        // Checked before taking mInterfaceLock, so a null surface fails without waiting on the
        // lock.
        ConditionChecker.checkNotNull(mainPreviewSurface, "mainPreviewSurface");

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "addMainPreviewSurface - " + mainPreviewSurface);
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mDeferredPreviewOutputConfiguration, CamDeviceException.Type.NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION);

            // Add surface to OutputConfiguration
            try {
                mDeferredPreviewOutputConfiguration.addSurface(mainPreviewSurface);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // finalize OutputConfiguration
            try {
                // Only the deferred preview configuration is finalized. Camera access and security
                // errors become CamAccessException, and anything else becomes INVALID_OPERATION.
                mCaptureSession.finalizeOutputConfigurations(Collections.singletonList(mDeferredPreviewOutputConfiguration));
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Stored only after finalizing succeeds, so a failed call keeps the previous surface.
            mMainPreviewSurface = mainPreviewSurface;
        }
    }

    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {

        // Devices built with the ARCore constructor always reject this call.
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "applySettings isn't supported in ArCoreCamDevice");
        }

        int sequenceId;

        synchronized (mInterfaceLock) {
            // The current repeating state decides how settings are applied. Its sequence id is
            // returned to the caller.
            sequenceId = mRepeatingState.applySettings();
            CLog.i(TAG, "applySettings -  sequenceId " + sequenceId);
        }

        return sequenceId;
    }

    /**
     * Idempotent: a second call only logs and returns. The repeating request is stopped before the
     * CameraDevice is closed.
     */
    @Override
    public void close() {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "close - cameraDevice(%s)", Integer.toHexString(System.identityHashCode(mCameraDevice)));

            if (mIsClosed) {
                CLog.i(TAG, "close - CamDevice is closed already");
                return;
            }

            mIsClosed = true;
            setRepeatingState(mRepeatingStopped);
            clearCamDeviceCaptureCallbacks();

            CamDevice.SessionStateCallback postSessionCallback = null;

            if (mCaptureSession != null) {
                // Removed so the session callback is notified at most once from here.
                postSessionCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            }

            // Falls back to the latest session callback when the session's entry is gone or no
            // session exists.
            if (postSessionCallback == null) {
                // If closeCaptureSession() is not called before close()
                postSessionCallback = mLatestSessionStateCallback;
            }

            if (postSessionCallback != null) {
                CamDevice.SessionStateCallback finalPostSessionCallback = postSessionCallback;
                Handler postHandler = mSendSessionCallbackHandler;

                if (postHandler != null) {
                    // The callback is posted to the session-callback thread rather than run under
                    // mInterfaceLock. A failed post is only logged, and the callback is then never
                    // told.
                    if (!postHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onDeviceClosed)");
                        finalPostSessionCallback.onDeviceClosed();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onDeviceClosed) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onDeviceClosed) fail - postHandler is null");
                }
            }

            // Closed after onDeviceClosed has been queued. A null device is skipped.
            Optional.ofNullable(mCameraDevice).ifPresent(CameraDevice::close);

            mMainPreviewSurface = null;
            mDeferredPreviewOutputConfiguration = null;
            mRecordSurface = null;
            mExtraSurface = null;

            clearPreviewImageReaders();
            clearPicImageReaders();
            clearDepthImageReaders();
            clearThumbnailImageReader();
        }

        // These tables are concurrent maps, so they are cleared after mInterfaceLock is released.
        mPreviewCbMappingTable.clear();
        mPictureCbMappingTable.clear();
        mBurstPictureCbMappingTable.clear();
        mPreviewDepthCbMappingTable.clear();
        mPictureDepthCbMappingTable.clear();
        mThumbnailCbMappingTable.clear();
        mPicImageReaderMap.clear();

        // Handler threads are stopped last, once readers and callback tables are cleared.
        stopImageReaderHandlerThread();
        stopBackgroundHandlerThread();
    }

    @Override
    public void closeCaptureSession() throws CamDeviceException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "closeCaptureSession");

            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            setRepeatingState(mRepeatingStopped);
            clearCamDeviceCaptureCallbacks();
            mCaptureSession.close();
        }
    }

    /**
     * Keys for mImageReaderHandlerThreadMap: one entry per preview, picture, depth and thumbnail
     * reader kind, with three picture slots for each format.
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
