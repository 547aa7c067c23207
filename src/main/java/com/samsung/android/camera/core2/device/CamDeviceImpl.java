/*
 * Wraps one camera2 CameraDevice and turns session configs into capture sessions, repeating
 * requests and picture delivery. The device reference arrives through
 * CameraDeviceStateCallbacks.onOpened. createCaptureSession or createHighSpeedCaptureSession then
 * rebuilds the output configuration list from the given surfaces and from ImageReaders that are
 * freshly built or reused. CaptureSessionStateCallback.onConfigured publishes the new session,
 * which the start*Repeating methods require. Those methods store per-target request counts, build
 * one CamDeviceCaptureRequestGroup, submit it as a repeating burst and switch mRepeatingState, and
 * triggers, pictures and stops go through whichever state object is current. Session and device
 * events are re-posted to dedicated HandlerThreads, and close tears down the device, readers,
 * callback tables and threads in that order.
 */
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
import android.hardware.camera2.params.SessionConfiguration;
import android.view.SurfaceHolder;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.TraceWrapper;
import java.util.Arrays;
import java.util.Objects;
import com.samsung.android.camera.core2.util.MemoryUtils;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.util.StringUtils;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.samsung.android.camera.core2.device.CamDeviceCaptureRequestGroup.CaptureRequestTarget;
import com.samsung.android.camera.core2.exception.CamDeviceException.Type;
import java.util.Locale;
import java.lang.reflect.InvocationTargetException;
import android.os.Process;
import com.samsung.android.camera.core2.PublicMetadata;

/**
 * Camera device backed by a camera2 CameraDevice. Session setup runs under mInterfaceLock, and
 * picture readers are kept across sessions when their size and format still match.
 *
 * Owns the preview, depth, thumbnail and picture ImageReaders of a session. Each create method
 * builds or reuses one reader, and each clear method closes it and drops any table entry for it.
 *
 * Session-facing half of the camera device. Every mutable field below is guarded by
 * mInterfaceLock, and each start method does its checks, request building and state switch under
 * that one lock.
 *
 * Public operations take mInterfaceLock and pass repeating-dependent work to the current
 * mRepeatingState. Each state object decides how triggers, pictures and stops behave in that mode.
 */
class CamDeviceImpl extends CamDevice {
    private static final boolean DEBUG = false;

    private static final long PENDING_PICTURE_DATA_HOLD_TIME = 5000 * 1000000L; // 5s
    /**
     * Resolved once for the whole class. createOutputConfiguration(Surface, int) looks at its
     * parameter count: the four-parameter form (group id, surface, int, int) receives the stream
     * option, while the two-parameter stock form cannot carry it and the option is dropped.
     */
    private static Constructor<?> CONSTRUCTOR_OUTPUT_CONFIGURATION;
    /**
     * Deferred counterpart taking a Size and a surface source class. The three-parameter form also
     * takes the stream option; the two-parameter fallback has no slot for it.
     */
    private static Constructor<?> CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION;

    static {
        // The option-taking forms are looked up first. If either lookup throws, the catch
        // reassigns both fields to the stock forms, so the pair normally ends up with the same
        // style, and createOutputConfiguration tells the styles apart only by getParameterCount.
        try {
            CONSTRUCTOR_OUTPUT_CONFIGURATION = OutputConfiguration.class.getConstructor(int.class, Surface.class, int.class, int.class);
            CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION = OutputConfiguration.class.getConstructor(Size.class, Class.class, int.class);
        } catch (NoSuchMethodException e) {
            CLog.e(new CLog.Tag(CamDeviceImpl.class.getSimpleName()), "METHOD invoke is failed : " + e);
            // Stock Android has no stream-option constructors: its own ones are used, without the option.
            try {
                // The stock (int, Surface) constructor takes a surface group id first. Both
                // constructor forms are therefore invoked with SURFACE_GROUP_ID_NONE as their
                // first argument.
                CONSTRUCTOR_OUTPUT_CONFIGURATION = OutputConfiguration.class.getConstructor(int.class, Surface.class);
                CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION = OutputConfiguration.class.getConstructor(Size.class, Class.class);
            } catch (NoSuchMethodException stockException) {
                CLog.e(new CLog.Tag(CamDeviceImpl.class.getSimpleName()), "METHOD invoke is failed : " + stockException);
            }
        }
    }

    /**
     * Per-device log tag. A capability id of "0" gives "CamDeviceImpl-0", so log lines from
     * several open devices can be told apart.
     */
    private final CLog.Tag TAG;
    // parameter
    private final Context mContext;
    /**
     * Source of the camera id and of the capability flags consulted when building record outputs
     * and when sizing the raw picture readers.
     */
    private final CamCapability mCamCapability;
    /**
     * Logical camera id. It is the key used to pick the session-parameter builder (mId, null), and
     * the builder entry that the request-list methods temporarily rewrite with meta values.
     */
    private final String mId;
    /**
     * Null for the shared-session constructor. When the config constructor supplies a previous id,
     * onOpened sends the pair (lastId, mId) as a device-switching parameter before the device is
     * published.
     */
    private final String mLastId;
    /**
     * Caller's device callback, wrapped together with the resolved handler. Each of onOpened,
     * onClosed, onDisconnected and onError in CameraDeviceStateCallbacks reports through this
     * wrapper.
     */
    private final CamDevice.StateCallback mStateCallback;
    /**
     * Set only by the constructor taking a shared Session; the config constructor leaves both this
     * and mSharedCamera null.
     */
    private final Session mSharedSession;
    /**
     * Used only on the shared-session path. It supplies extra surfaces for session creation and
     * preview requests, wraps the session state callback, receives the main preview reader surface
     * and gets the preview capture callback.
     */
    private final SharedCamera mSharedCamera;
    /**
     * True only for the shared-session constructor. applySettings, restartPreviewRepeating, the
     * trigger setters, record starts and both high-speed paths throw UNSUPPORTED_OPERATION when it
     * is set, while startPreviewRepeating accepts a positive ArCore request count only when it is
     * set.
     */
    private final boolean mIsSupportArCore;
    // native camera
    private CameraDevice mCameraDevice;
    /**
     * Handed out through getCameraDeviceStateCallback. Its onOpened is the only place
     * mCameraDevice is assigned, so the camera has to be opened with this callback before sessions
     * or request builders can be created.
     */
    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDeviceStateCallbacks();
    /**
     * A plain HashMap rather than a concurrent one; the access shown here holds mInterfaceLock.
     * Maps each session to the callback registered for it, so the callback can be found and
     * notified when that session is replaced.
     * Plain HashMap, so every access goes through mInterfaceLock; the other tables are concurrent
     * and are cleared in onClosed outside that lock.
     */
    private final Map<CameraCaptureSession, CamDevice.SessionStateCallback> mSessionStateCbMappingTable = new HashMap<>();
    /**
     * These callback tables are written outside mInterfaceLock by the setters below, hence the
     * concurrent maps. Each key is a session or reader, so a second callback for the same key
     * replaces the first.
     * ConcurrentHashMap rejects null keys and values, so only non-null readers and callbacks may
     * be stored here.
     */
    private final Map<ImageReader, CamDevice.PreviewCallback> mPreviewCbMappingTable = new ConcurrentHashMap<>();
    /**
     * Written by setPreviewDepthCallback, just as the preview table above is written by the main
     * and sub preview setters. Clearing a reader removes that reader's entry, so a callback set
     * for one session's reader does not carry over to the next reader.
     */
    private final Map<ImageReader, CamDevice.PreviewDepthCallback> mPreviewDepthCbMappingTable = new ConcurrentHashMap<>();
    /**
     * Session-keyed tables. Each setter binds its callback to whatever session is current at call
     * time, and onClosed for that session removes its entries from all five of these tables; close
     * clears them outright.
     */
    private final Map<CameraCaptureSession, CamDevice.PictureCallback> mPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.MultiPictureCallback> mMultiPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.ThumbnailCallback> mThumbnailCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.BurstPictureCallback> mBurstPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, CamDevice.PictureDepthCallback> mPictureDepthCbMappingTable = new ConcurrentHashMap<>();
    /**
     * This class neither reads nor writes entries here. It only hands the map out through
     * getPictureRequestInfoMappingTable.
     */
    private final Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> mPictureRequestInfoMappingTable = new ConcurrentHashMap<>();
    /**
     * Sorted by timestamp so entries can be found and trimmed by time range.
     * This is a skip list sorted by timestamp, so checkDiscardPictureData can take every entry
     * older than a cutoff with headMap.
     */
    private final ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> mTimestampToPictureDataMappingTable = new ConcurrentSkipListMap<>();

    /**
     * The four state objects are built once and reused across sessions. setRepeatingState only
     * swaps which instance mRepeatingState points at, and the getRepeatingState* accessors expose
     * each instance by name.
     */
    private final CamDeviceRepeatingState mRepeatingStopped = new CamDeviceRepeatingStateStopped(this);
    private final CamDeviceRepeatingState mRepeatingPreview = new CamDeviceRepeatingStatePreview(this);
    private final CamDeviceRepeatingState mRepeatingPicture = new CamDeviceRepeatingStatePicture(this);
    private final CamDeviceRepeatingState mRepeatingRecord = new CamDeviceRepeatingStateRecord(this);
    /**
     * Guards the per-session surface, reader and builder fields that createCaptureSession
     * rewrites.
     * This guards the request counts, surfaces, builder maps, repeating state and build number for
     * every public call.
     */
    private final Object mInterfaceLock = new Object();
    /**
     * Guards mImageReaderHandlerThreadMap alone. It is taken inside mInterfaceLock while session
     * creation builds readers, and on its own in close, and it is never held while mInterfaceLock
     * is requested.
     */
    private final Object mImageReaderHandlerThreadLock = new Object();
    /**
     * Guards the five HandlerThread and Handler pairs during start and stop.
     * stopBackgroundHandlerThread runs from close only after mInterfaceLock has been released.
     */
    private final Object mBackgroundHandlerThreadLock = new Object();
    /**
     * One handler thread per reader type, keyed by ImageReaderHandlerType, guarded by
     * mImageReaderHandlerThreadLock.
     * EnumMap is not thread-safe. Every access goes through mImageReaderHandlerThreadLock.
     */
    private final Map<ImageReaderHandlerType, Pair<HandlerThread, Handler>> mImageReaderHandlerThreadMap = new EnumMap<>(ImageReaderHandlerType.class);
    /**
     * Guarded by synchronizing on the list itself rather than on mInterfaceLock. Each successful
     * start*Repeating adds its capture callback here; clearCamDeviceCaptureCallbacks disables
     * forwarding on every entry when a session is replaced or closed, or the device closes.
     */
    private final List<CamDeviceCaptureCallback> mCamDeviceCaptureCallbackList = new ArrayList<>();
    /**
     * Thumbnail runnables run on this thread. stopBackgroundHandlerThread nulls the handler, after
     * which sendPictureCallback closes thumbnail images instead of posting them.
     */
    private HandlerThread mSendThumbnailHandlerThread;
    private Handler mSendThumbnailHandler;
    /**
     * Picture and picture-depth runnables share this thread. Once stopBackgroundHandlerThread
     * nulls the handler, sendPictureCallback closes those images itself.
     */
    private HandlerThread mSendPictureHandlerThread;
    private Handler mSendPictureHandler;
    /**
     * Assigned only by onConfigured and cleared by onClosed for the same session or by
     * onConfigureFailed. The start methods, addMainPreviewSurface and closeCaptureSession reject
     * calls while it is null.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private CameraCaptureSession mCaptureSession;
    /**
     * 0 until a high-speed session has been created, after which it is 1.
     * Written under mInterfaceLock, but getSessionMode reads it without the lock. A value of 1
     * selects the high speed restart path.
     */
    private int mSessionMode = 0;
    /**
     * Rebuilt for every session whose sub preview callback config is valid. Its listener is
     * created with 1, where the main preview reader's listener is created with 0.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private ImageReader mSubPreviewImageReader;
    /**
     * Rebuilt for every session, never reused. Its surface is the target of main preview callback
     * requests, and on a shared-session device it is also registered with SharedCamera.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private ImageReader mMainPreviewImageReader;
    /**
     * One reader per picture request type. The create methods replace an entry only after clearing
     * the old reader, so a type never maps to two live readers.
     * Holds at most one BlockingImageReader per picture request type. Putting a new reader for a
     * type replaces the entry for that type.
     */
    private final Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> mPicImageReaderMap = new ConcurrentHashMap<>();
    /**
     * Held in its own field rather than in mPicImageReaderMap. It is reused across sessions under
     * the same size-and-format rule as the picture readers.
     */
    private BlockingImageReader mThumbnailImageReader;
    /**
     * Every SessionStateCallback notification is posted to this one thread, so the caller sees
     * them in posting order rather than on the background thread that delivers camera2 callbacks.
     */
    private Handler mSendSessionCallbackHandler;
    private HandlerThread mSendSessionCallbackHandlerThread;
    // streams
    @GuardedBy("mInterfaceLock")
    @Nullable
    private Surface mMainPreviewSurface;
    /**
     * Non-null only when the main preview was configured by size. addMainPreviewSurface needs this
     * exact object to attach and finalize the real surface, and mMainPreviewSurface stays null
     * until that succeeds.
     */
    private OutputConfiguration mDeferredPreviewOutputConfiguration;
    /**
     * Only exposed through getSendShutterHandler; nothing in this class posts to it.
     */
    private Handler mSendShutterHandler;
    private HandlerThread mSendShutterHandlerThread;
    /**
     * Runs the camera2 session state callbacks through the SessionConfiguration executor, and the
     * capture callbacks of every repeating burst. stopBackgroundHandlerThread nulls it, after
     * which the executor silently drops runnables.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private Handler mBackgroundHandler;
    /**
     * Thread behind mBackgroundHandler, started in the constructor at default priority.
     */
    private HandlerThread mBackgroundHandlerThread;
    /**
     * Plain field without any lock. It is read and written only through getLatestPreviewTimestamp
     * and setLatestPreviewTimestamp.
     */
    private long mLatestPreviewTimestamp;
    /**
     * Set when the session config carries a record surface and cleared otherwise. A record start
     * with a positive record count requires it.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private Surface mRecordSurface;
    /**
     * Normal-session record count from the last startRecordRepeating.
     * restartRecordRepeatingInternal replays it, and createRecordCaptureRequestList reduces it to
     * 0 or 1.
     */
    private int mRecordRequestCnt;
    /**
     * Normal main preview count, written by startPreviewRepeating and startRecordRepeating alike,
     * so whichever of them ran last decides what a restart replays.
     */
    @GuardedBy("mInterfaceLock")
    private int mMainPreviewRequestCnt;
    /**
     * Written only by startPreviewRepeating; record starts leave it untouched, so a later preview
     * restart still replays it.
     */
    @GuardedBy("mInterfaceLock")
    private int mPreviewDepthRequestCnt;
    /**
     * Starts at 0 and is post-incremented by getAndIncreaseRequestBuildNumber. The first request
     * group built gets 0, the next 1, and the count keeps going across sessions.
     */
    private long mRequestBuildNumber;
    @GuardedBy("mInterfaceLock")
    private int mMainPreviewCbRequestCnt;
    @GuardedBy("mInterfaceLock")
    private int mSubPreviewCbRequestCnt;
    /**
     * Callback of a session that is still being configured. It is set at the end of each session
     * creation and cleared by onConfigured or onConfigureFailed; close falls back to it when no
     * configured session has a mapped callback.
     */
    private CamDevice.SessionStateCallback mLatestSessionStateCallback;
    /**
     * Callback passed to the last preview start. restartPreviewRepeatingInternal refuses to run
     * while it is null.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private CamDevice.PreviewStateCallback mLatestPreviewStateCallback;
    /**
     * Callback passed to the last record start. Both record restart paths refuse to run while it
     * is null.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private CamDevice.RecordStateCallback mLatestRecordStateCallback;
    /**
     * High-speed counts are kept apart from the normal ones and stored exactly as given, not
     * reduced to 0 or 1. The high-speed restarts and the high-speed branch of the request-list
     * builders use them.
     */
    @GuardedBy("mInterfaceLock")
    private int mMainCHSPreviewRequestCnt;
    @GuardedBy("mInterfaceLock")
    private int mMainCHSPreviewCbRequestCnt;
    @GuardedBy("mInterfaceLock")
    private int mSubCHSPreviewCbRequestCnt;
    /**
     * Set only when the session config supplies an extra surface. In a high-speed session it is
     * set only if that surface is shared with the preview output.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private Surface mExtraSurface;
    @GuardedBy("mInterfaceLock")
    private int mExtraRequestCnt;
    /**
     * Must stay 0 on a normal device. startPreviewRepeating throws INVALID_OPERATION for a
     * positive value there, after it has already stored all counts.
     */
    @GuardedBy("mInterfaceLock")
    private int mArCoreRequestCnt;
    @GuardedBy("mInterfaceLock")
    private int mCHSRecordRequestCnt;
    @GuardedBy("mInterfaceLock")
    private int mCHSExtraRequestCnt;
    /**
     * Rebuilt for every normal session and closed for high-speed ones; it is never reused.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private ImageReader mPreviewDepthImageReader;
    /**
     * Reused across sessions when size and format still match. Picture depth callbacks are keyed
     * by session, so no callback entry is tied to this reader.
     */
    private BlockingImageReader mPictureDepthImageReader;
    // settings
    @GuardedBy("mInterfaceLock")
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
    /**
     * Stored per session like the preview and record maps, but only handed out through
     * getPictureRequestBuilderMap.
     */
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap;
    /**
     * Replaced wholesale by each session creation from builderConfig. Record starts need it, and
     * both request-list builders read from and restore meta values in it.
     */
    @GuardedBy("mInterfaceLock")
    @Nullable
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;
    /**
     * A new device starts with no repeating request.
     * Public operations are delegated to this state object, so what they do depends on which state
     * is current. It starts as mRepeatingStopped.
     * The device starts in the stopped state. Only setRepeatingState switches it, and
     * startRecordRepeating moves it to mRepeatingRecord.
     */
    @Nullable
    @GuardedBy("mInterfaceLock")
    private CamDeviceRepeatingState mRepeatingState = mRepeatingStopped;
    /**
     * Count 0, so await() returns at once until a new latch with a positive count replaces this
     * one.
     * Starts at count 0, so await returns at once until setCamDeviceReadyLatchEnable arms a new
     * latch.
     * Starts at zero so await() returns at once until a new latch is swapped in; onReady counts it
     * down, and countDown on a zero latch has no effect.
     */
    private CountDownLatch mCamDeviceReadyLatch = new CountDownLatch(0);
    /**
     * Volatile, because getCaptureState reads it without mInterfaceLock and setCaptureState may be
     * called from any thread.
     */
    private volatile int mCaptureState = 0;
    /**
     * Set once by close. close returns early on later calls, and onConfigured checks it to drop a
     * session that finishes configuring after close.
     */
    private boolean mIsClosed;

    /**
     * Shared-session constructor: it also requires the Session and SharedCamera, and marks the
     * device as backed by them.
     */
    CamDeviceImpl(Context context, Session sharedSession,
                  SharedCamera sharedCamera, CamDevice.StateCallback stateCallback,
                  CamCapability camCapability, Handler handler)
            throws CamDeviceException {
        TAG = new CLog.Tag(CamDeviceImpl.class.getSimpleName() + "-" + camCapability.getCameraId());

        // ConditionChecker reports null arguments with IllegalArgumentException; these are
        // rewrapped so that construction only fails with CamDeviceException.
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

        // Without a handler, callbacks go to the calling thread's looper, or to the main looper
        // when the caller has none. A worker thread that never called Looper.prepare therefore
        // gets main-thread delivery.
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

        // Callbacks to the caller go through this forwarder, built with the handler resolved
        // above.
        mStateCallback = CallbackForwarder.CamDeviceStateCallbackForwarder.newInstance(stateCallback, handler);
        mSharedSession = sharedSession;
        mSharedCamera = sharedCamera;
        // Enables the shared-session paths and the UNSUPPORTED_OPERATION checks in the public
        // methods.
        mIsSupportArCore = true;

        // Starts the five background threads at construction, so mBackgroundHandler and the send
        // handlers exist before any session is created. Only close stops them.
        startBackgroundHandlerThread();
    }

    /**
     * Regular device constructor: no shared session, and an optional last camera id that onOpened
     * passes along.
     */
    CamDeviceImpl(CamDeviceConfig camDeviceConfig) throws CamDeviceException {
        try {
            // Only context, state callback and capability are required; the handler and last
            // camera id may be null.
            ConditionChecker.checkNotNull(camDeviceConfig.getContext(), "context");
            ConditionChecker.checkNotNull(camDeviceConfig.getStateCallback(), "stateCallback");
            ConditionChecker.checkNotNull(camDeviceConfig.getCamCapability(), "camCapability");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        // Built after the checks, so a null capability has already been turned into
        // ILLEGAL_ARGUMENT by this point.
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
            // The fallback handler is written back into the config object, so the config
            // afterwards reports the handler actually used.
            camDeviceConfig.setHandler(new Handler(looper));
        }

        mStateCallback = CallbackForwarder.CamDeviceStateCallbackForwarder.newInstance(camDeviceConfig.getStateCallback(), camDeviceConfig.getHandler());
        mSharedSession = null;
        mSharedCamera = null;
        // A regular device never uses the shared-session paths.
        mIsSupportArCore = false;

        // Same thread startup as the shared-session constructor.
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

    /**
     * Unlocked read; it is null when the session had no valid main preview callback config, and
     * after close.
     */
    ImageReader getMainPreviewImageReader() {
        return mMainPreviewImageReader;
    }

    /**
     * Null until the first session creation, and replaced by each later session's map.
     */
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
     * Second half of the deferred preview path: the session was created with only a preview size,
     * and the real surface is attached here once it exists.
     */
    @Override
    public void addMainPreviewSurface(Surface mainPreviewSurface) throws CamDeviceException,
            CamAccessException {

        // A null surface is rejected before the lock is taken, with ConditionChecker's
        // IllegalArgumentException rather than a CamDeviceException.
        ConditionChecker.checkNotNull(mainPreviewSurface, "mainPreviewSurface");

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "addMainPreviewSurface - " + mainPreviewSurface);
            // Both the configured session and the size-only configuration must exist. This fails
            // before onConfigured, and for sessions that were given a preview surface up front.
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mDeferredPreviewOutputConfiguration, CamDeviceException.Type.NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION);

            // Add surface to OutputConfiguration
            try {
                // Any addSurface failure becomes INVALID_OPERATION before the session is touched.
                mDeferredPreviewOutputConfiguration.addSurface(mainPreviewSurface);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // finalize OutputConfiguration
            try {
                // Only the deferred configuration is finalized. Access and security errors map to
                // CamAccessException, anything else to INVALID_OPERATION.
                mCaptureSession.finalizeOutputConfigurations(Collections.singletonList(mDeferredPreviewOutputConfiguration));
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Stored only after finalizing succeeded. A failure leaves mMainPreviewSurface null,
            // and the start methods keep skipping the main preview target with a warning.
            mMainPreviewSurface = mainPreviewSurface;
        }
    }

    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {

        // Shared-session devices are refused before the lock is taken.
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "applySettings isn't supported in ArCoreCamDevice");
        }

        int sequenceId;

        synchronized (mInterfaceLock) {
            // The current state object decides what applying settings means in its mode and
            // supplies the sequence id.
            sequenceId = mRepeatingState.applySettings();
            CLog.i(TAG, "applySettings -  sequenceId " + sequenceId);
        }

        return sequenceId;
    }

    /**
     * Idempotent teardown: the first call marks the device closed and releases everything; later
     * calls only log.
     */
    @Override
    public void close() {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "close - cameraDevice(%s)", Integer.toHexString(System.identityHashCode(mCameraDevice)));

            if (mIsClosed) {
                CLog.i(TAG, "close - CamDevice is closed already");
                return;
            }

            // Set before anything else, so an onConfigured that arrives afterwards discards its
            // session instead of adopting it.
            mIsClosed = true;
            // Only the state object is swapped; no stop request is issued here, and the device
            // close below ends the session.
            setRepeatingState(mRepeatingStopped);
            clearCamDeviceCaptureCallbacks();

            CamDevice.SessionStateCallback postSessionCallback = null;

            if (mCaptureSession != null) {
                // The configured session's callback is taken out of the table, so that session's
                // later onClosed finds nothing and posts no second notification.
                postSessionCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            }

            // When no configured session had a mapped callback, the callback of a session still
            // being configured is used instead, so that caller still hears onDeviceClosed.
            if (postSessionCallback == null) {
                // If closeCaptureSession() is not called before close()
                postSessionCallback = mLatestSessionStateCallback;
            }

            if (postSessionCallback != null) {
                CamDevice.SessionStateCallback finalPostSessionCallback = postSessionCallback;
                // Posted before the threads are stopped. stopBackgroundHandlerThread quits with
                // quitSafely and joins, so this message, already queued, still runs.
                Handler postHandler = mSendSessionCallbackHandler;

                if (postHandler != null) {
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

            // Does nothing when onOpened never ran and no device was assigned.
            Optional.ofNullable(mCameraDevice).ifPresent(CameraDevice::close);

            // Only the references are dropped; the surfaces themselves are not released here.
            mMainPreviewSurface = null;
            mDeferredPreviewOutputConfiguration = null;
            mRecordSurface = null;
            mExtraSurface = null;

            // Readers are closed while mInterfaceLock is still held, the same lock under which
            // session creation builds them.
            clearPreviewImageReaders();
            clearPicImageReaders();
            clearDepthImageReaders();
            clearThumbnailImageReader();
        }

        // The concurrent callback tables are cleared after the lock is released.
        mPreviewCbMappingTable.clear();
        mPictureCbMappingTable.clear();
        mMultiPictureCbMappingTable.clear();
        mBurstPictureCbMappingTable.clear();
        mPreviewDepthCbMappingTable.clear();
        mPictureDepthCbMappingTable.clear();
        mThumbnailCbMappingTable.clear();
        mPicImageReaderMap.clear();

        // Reader threads stop before the background threads. Each stop quits safely and joins, so
        // close blocks until pending reader and callback messages have run.
        stopImageReaderHandlerThread();
        stopBackgroundHandlerThread();
    }

    /**
     * Requires a configured session. Table cleanup and the caller's onDisconnected happen later,
     * in CaptureSessionStateCallback.onClosed, not here.
     */
    @Override
    public void closeCaptureSession() throws CamDeviceException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "closeCaptureSession");

            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            // Repeating is ended by swapping to the stopped state and disabling all capture
            // callbacks before the session is closed.
            setRepeatingState(mRepeatingStopped);
            clearCamDeviceCaptureCallbacks();
            // mCaptureSession stays set until onClosed arrives for this session.
            mCaptureSession.close();
        }
    }

    /**
     * Keys for mImageReaderHandlerThreadMap: one entry per preview, picture, depth and thumbnail
     * reader kind, with three picture slots for each format.
     * Selects the handler each reader's image-available listener runs on, with one value per
     * reader kind.
     * Picks the handler that each reader's image-available listener runs on, through
     * getImageReaderHandler.
     * Each value gets its own lazily started HandlerThread in getImageReaderHandler, so readers of
     * different types never share a looper.
     * Keys of mImageReaderHandlerThreadMap; EnumMap iterates them in this declaration order.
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

    /**
     * Builds a regular session. Outputs are appended to mOutputConfigurationList in this order:
     * extra and main preview, record, preview callback readers, picture readers, depth readers,
     * thumbnail reader, then any shared-session surfaces.
     */
    @Override
    public void createCaptureSession(CamDevice.SessionConfig sessionConfig) throws CamDeviceException, CamAccessException {
        TraceWrapper.traceBegin("Prepare-CreateCaptureSession");

        try {
            // Only the config and its callback are checked up front.
            ConditionChecker.checkNotNull(sessionConfig, "sessionConfig");
            ConditionChecker.checkNotNull(sessionConfig.callback, "sessionConfig.callback");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        sessionConfig.dump();

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createCaptureSession E");

            // Must run before any output is added: it stops repeating, detaches the previous
            // session's callback and empties mOutputConfigurationList.
            prepareCreateCaptureSession();

            CamDevice.SessionConfig.SurfaceConfig surfaceConfig = sessionConfig.surfaceConfig;

            // The main preview comes either as a ready Surface or as a size for a deferred
            // surface. If neither is set, the session has no main preview output at all.
            mMainPreviewSurface = surfaceConfig.getMainPreviewSurfaceConfig().getSurface();
            // Reset here so that a size-only or surface-less config does not keep the previous
            // session's extra surface or deferred configuration.
            mExtraSurface = null;
            mDeferredPreviewOutputConfiguration = null;
            if (mMainPreviewSurface != null) {
                // MainPreviewSurface by "Surface"
                OutputConfiguration previewOutputConfiguration = createOutputConfiguration(
                        mMainPreviewSurface, surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());
                // An extra surface either shares the preview's OutputConfiguration when its
                // useSharing is TRUE, or gets its own configuration. Objects.equals makes a null
                // useSharing count as not sharing.
                if (surfaceConfig.getExtraSurfaceConfig() != null &&
                        surfaceConfig.getExtraSurfaceConfig().getSurface() != null) {
                    mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                    CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);
                    if (Objects.equals(surfaceConfig.getExtraSurfaceConfig().getUseSharing(), Boolean.TRUE)) {
                        previewOutputConfiguration.enableSurfaceSharing();
                        previewOutputConfiguration.addSurface(mExtraSurface);
                    } else {
                        // In the separate case, the extra output is appended before the preview's
                        // own configuration.
                        mOutputConfigurationList.add(new Pair<>(
                                setPhysicalCameraId(createOutputConfiguration(mExtraSurface,
                                        surfaceConfig.getExtraSurfaceConfig().getStreamOption()),
                                        surfaceConfig.getExtraSurfaceConfig().getPhysicalId()),
                                surfaceConfig.getExtraSurfaceConfig().getPhysicalId()));
                    }
                }

                // The physical id is applied to the preview configuration as it is added, after
                // any extra surface was attached to it.
                mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(previewOutputConfiguration,
                        surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()),
                        surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
            } else if (surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize() != null) {
                // MainPreviewSurface by "SurfaceSize"
                Class<?> klass = surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSource();
                if (null == klass) {
                    // Default value is SurfaceHolder class
                    klass = SurfaceHolder.class;
                }
                // Uses the Size and source-class constructor. The surface is attached later by
                // addMainPreviewSurface, which needs this exact object to finalize.
                mDeferredPreviewOutputConfiguration = createOutputConfiguration(
                        surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize(),
                        klass, surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());

                // setPhysicalCameraId returns the same instance, so this reassignment leaves the
                // reference unchanged.
                mDeferredPreviewOutputConfiguration = setPhysicalCameraId(mDeferredPreviewOutputConfiguration,
                        surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId());

                // Same sharing choice as the surface branch, applied to the deferred
                // configuration.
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
                // The physical id was already applied above, so the configuration is added as it
                // is.
                mOutputConfigurationList.add(new Pair<>(mDeferredPreviewOutputConfiguration,
                                surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
            }

            // A record output exists only when the config has a record surface.
            if (surfaceConfig.getRecordSurfaceConfig() != null &&
                    surfaceConfig.getRecordSurfaceConfig().getSurface() != null) {
                // Example: when the video preview callback capability is present, a stream option
                // of 0 becomes 0x40, and an option that already contains 0x40 stays the same.
                int recordSurfaceConfigOption = surfaceConfig.getRecordSurfaceConfig().getStreamOption();
                if (getCamCapability().getSamsungFeatureVideoPreviewCb()) {
                    // Extra stream option flag when video preview callback is supported
                    recordSurfaceConfigOption |= 0x40;
                }

                // Remembered for the record starts and the record request list.
                mRecordSurface = surfaceConfig.getRecordSurfaceConfig().getSurface();
                mOutputConfigurationList.add(new Pair<>(
                        setPhysicalCameraId(createOutputConfiguration(mRecordSurface, recordSurfaceConfigOption),
                                surfaceConfig.getRecordSurfaceConfig().getPhysicalId()),
                        surfaceConfig.getRecordSurfaceConfig().getPhysicalId()));
            } else {
                // Cleared when there is no record surface, so a later record start with a positive
                // record count fails with NO_RECORD_SURFACE.
                mRecordSurface = null;
            }

            // Readers are prepared after the surface outputs. Picture, depth and thumbnail readers
            // may be reused from the previous session when size and format still match; preview
            // callback readers are always rebuilt.
            preparePreviewImageReaders(sessionConfig.previewCbConfig);
            preparePicImageReaders(sessionConfig);
            prepareDepthImageReaders(sessionConfig.depthCbConfig);
            prepareThumbnailImageReader(sessionConfig);

            // All three builder maps are taken from this session's config and replace the previous
            // session's maps.
            mPreviewRequestBuilderMap = sessionConfig.builderConfig.getPreviewRequestBuilderMap();
            mPictureRequestBuilderMap = sessionConfig.builderConfig.getPictureRequestBuilderMap();
            mRecordRequestBuilderMap = sessionConfig.builderConfig.getRecordRequestBuilderMap();
            // Each session gets its own wrapper holding the caller's callback; onConfigured later
            // maps the session to that callback.
            CameraCaptureSession.StateCallback stateCallback = new CaptureSessionStateCallback(sessionConfig.callback);

            // Shared-session devices append the shared camera's surfaces with stream option 1 and
            // no physical id, and pass the state callback to SharedCamera, whose returned callback
            // is the one given to the session.
            if (mIsSupportArCore) {
                for (Surface surface : mSharedCamera.getArCoreSurfaces()) {
                    mOutputConfigurationList.add(Pair.create(createOutputConfiguration(surface, 1), null));
                }
                stateCallback = mSharedCamera.createARSessionStateCallback(stateCallback, mBackgroundHandler);
            }

            // Applied before the device call. A null or empty parameter set throws
            // ILLEGAL_ARGUMENT here, after the readers above were already prepared.
            setCameraParameter(sessionConfig.cameraParameter);

            // Ends the synchronous prepare trace. The async CreateCaptureSession trace started
            // next is ended by onConfigured or onConfigureFailed.
            TraceWrapper.traceEnd();
            try {
                TraceWrapper.asyncTraceBegin("CreateCaptureSession", 0);
                // Only the OutputConfiguration half of each pair is passed to the session.
                List<OutputConfiguration> outputConfigurations = new ArrayList<>();
                for (Pair<OutputConfiguration, String> outputConfig : mOutputConfigurationList) {
                    outputConfigurations.add(outputConfig.first);
                }
                // The executor reads mBackgroundHandler when each callback runs. Once
                // stopBackgroundHandlerThread has nulled it, callbacks for this session are
                // dropped silently.
                SessionConfiguration sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                        outputConfigurations, (runnable) -> Optional.ofNullable(mBackgroundHandler)
                        .ifPresent(handler -> handler.post(runnable)), stateCallback);

                // Session parameters come from the preview builder found under (mId, null). When
                // findBuilder returns null, the session is created without any.
                CaptureRequest.Builder builder = SemCaptureRequest.findBuilder(mPreviewRequestBuilderMap, new Pair<>(mId, null));
                Optional.ofNullable(builder).ifPresent(b -> sessionConfiguration.setSessionParameters(b.build()));
                mCameraDevice.createCaptureSession(sessionConfiguration);
                CLog.i(TAG, "createCaptureSession X");
                // Reached only when the device call returned without throwing, so a failed
                // creation keeps the previous mode.
                mSessionMode = 0;
            } catch (CameraAccessException e) {
                // CameraAccessException and SecurityException become CamAccessException; any other
                // exception becomes INVALID_OPERATION.
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Assigned while mInterfaceLock is still held. onConfigured and onConfigureFailed take
            // the same lock, so they run after this and clear it.
            mLatestSessionStateCallback = sessionConfig.callback;
        }
    }

    /**
     * Returns its argument so that the call can wrap createOutputConfiguration inline. The id,
     * which may be null, is passed straight to OutputConfiguration.setPhysicalCameraId.
     */
    private OutputConfiguration setPhysicalCameraId(OutputConfiguration outputConfig, String physicalId) {
        outputConfig.setPhysicalCameraId(physicalId);

        return outputConfig;
    }

    /**
     * Expects the previous main reader to be cleared already. The new reader allows at most 3
     * acquired images, and its listener, created with 0, runs on the MAIN_PREVIEW thread.
     */
    private void createMainPreviewImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        CLog.i(TAG, "createMainPreviewImageReader");
        mMainPreviewImageReader = ImageReader.newInstance(config.getImageSize().getWidth(),
                config.getImageSize().getHeight(), config.getImageFormat(), 3);
        mMainPreviewImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 0),
                getImageReaderHandler(ImageReaderHandlerType.MAIN_PREVIEW));

        // On a shared-session device the reader's surface is also registered with SharedCamera,
        // under the physical id or, when that is null, the logical id.
        if (mIsSupportArCore) {
            mSharedCamera.setAppSurfaces(
                    // falls back to the camera id when there is no physical id
                    Optional.ofNullable(config.getPhysicalId()).orElse(mId),
                    Arrays.asList(mMainPreviewImageReader.getSurface()));
        }
    }

    /**
     * Same pattern as the main reader, with listener value 1 and the SUB_PREVIEW thread.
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
     * Reuse rule shared by all picture-type readers: a reader that passes checkBlockingImageReader
     * for the new size and format is kept and only its physical id changes; otherwise it is closed
     * and replaced. A 4000x3000 reader stays for another 4000x3000 config of the same format, but
     * a 1920x1080 config replaces it.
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
            // Compressed readers hold 5 images. The trailing 1 is what the first picture slot
            // passes; the second and third slots pass 2 and 3.
            blockingImageReader = new BlockingImageReader(
                    ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(),
                            config.getImageFormat(), 5),
                    config.getPhysicalId(),
                    1);

            // The map entry is put before the listener is attached, so getFirstCompPicImageReader
            // already returns the new reader.
            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, blockingImageReader);
            blockingImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this,
                            blockingImageReader, 0),
                    getImageReaderHandler(ImageReaderHandlerType.FIRST_COMPRESSED_PICTURE));
        }
    }

    /**
     * Same reuse rule. The image count comes from mYuvPictureImageReaderMaxImageCnt, which
     * preparePicImageReaders refreshes before any create method here runs.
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
     * Raw readers size their queue from mRawPictureImageReaderMaxImageCnt. preparePicImageReaders
     * raises it to 7 in some cases and otherwise leaves the value it already had.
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
     * Second-slot compressed reader: same rules as the first, passing 2 and using the
     * SECOND_COMPRESSED_PICTURE thread.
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
     * Second-slot uncompressed reader: YUV image count, passing 2, SECOND_UNCOMPRESSED_PICTURE
     * thread.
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
     * Second-slot raw reader: raw image count, passing 2, SECOND_RAW_PICTURE thread.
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

    //image reader
    private void createThirdCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        // Third-slot readers follow the same pattern, passing 3 and using their own THIRD_*
        // handler threads.
        BlockingImageReader imageReader = getThirdCompPicImageReader();
        if (CamDeviceUtils.checkBlockingImageReader(imageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThirdCompPicImageReader - reuse");
            imageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearThirdCompPicImageReader();

            CLog.i(TAG, "createThirdCompPicImageReader - create");
            imageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 5),
                    config.getPhysicalId(),
                    3);
            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.THIRD_COMP, imageReader);
            imageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, imageReader, 0), getImageReaderHandler(ImageReaderHandlerType.THIRD_COMPRESSED_PICTURE));
        }
    }

    /**
     * Third-slot uncompressed reader, sized by the YUV image count.
     */
    private void createThirdUnCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader imageReader = getThirdUnCompPicImageReader();
        if (CamDeviceUtils.checkBlockingImageReader(imageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThirdUnCompPicImageReader - reuse");
            imageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearThirdUnCompPicImageReader();

            CLog.i(TAG, "createThirdUnCompPicImageReader - create(cnt:%d)", mYuvPictureImageReaderMaxImageCnt);
            imageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), mYuvPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    3);
            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.THIRD_UN_COMP, imageReader);
            imageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, imageReader, 0), getImageReaderHandler(ImageReaderHandlerType.THIRD_UNCOMPRESSED_PICTURE));
        }
    }

    /**
     * Third-slot raw reader, sized by the raw image count.
     */
    private void createThirdRawPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader imageReader = getThirdRawPicImageReader();
        if (CamDeviceUtils.checkBlockingImageReader(imageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThirdRawPicImageReader - reuse");
            imageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearThirdRawPicImageReader();

            CLog.i(TAG, "createThirdRawPicImageReader - create(cnt:%d)", mRawPictureImageReaderMaxImageCnt);
            imageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), mRawPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    3);
            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.THIRD_RAW, imageReader);
            imageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, imageReader, 0), getImageReaderHandler(ImageReaderHandlerType.THIRD_RAW_PICTURE));
        }
    }

    /**
     * Always builds a new reader with 3 images. prepareDepthImageReaders clears the old one first,
     * so nothing is reused for preview depth. Its listener is created with 10.
     */
    private void createPreviewDepthImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        CLog.i(TAG, "createPreviewDepthImageReader");
        mPreviewDepthImageReader = ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 3);
        mPreviewDepthImageReader.setOnImageAvailableListener(new CamDevicePrevTypeImgAvailableCallback(this, 10), getImageReaderHandler(ImageReaderHandlerType.PREVIEW_DEPTH));
    }

    /**
     * Follows the picture reuse rule but lives in mPictureDepthImageReader. The reader is built
     * with 0, and its listener with 2, where the thumbnail listener gets 1 and picture listeners
     * get 0.
     */
    private void createPictureDepthImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        if (CamDeviceUtils.checkBlockingImageReader(mPictureDepthImageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createPictureDepthImageReader - reuse");
            mPictureDepthImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearPictureDepthImageReader();

            CLog.i(TAG, "createPictureDepthImageReader - create");
            mPictureDepthImageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 5), config.getPhysicalId(), 0);
            mPictureDepthImageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, mPictureDepthImageReader, 2), getImageReaderHandler(ImageReaderHandlerType.PICTURE_DEPTH));
        }
    }

    /**
     * Same reuse rule as picture depth. The reader is built with 0 and its listener with 1, on the
     * THUMBNAIL thread.
     */
    private void createThumbnailImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        if (CamDeviceUtils.checkBlockingImageReader(mThumbnailImageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThumbnailImageReader - reuse");
            mThumbnailImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearThumbnailImageReader();

            CLog.i(TAG, "createThumbnailImageReader - create");
            mThumbnailImageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 5), config.getPhysicalId(), 0);
            mThumbnailImageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, mThumbnailImageReader, 1), getImageReaderHandler(ImageReaderHandlerType.THUMBNAIL));
        }
    }

    /**
     * Removes the callback mapping first, then closes the reader while holding the reader's own
     * monitor, so any code synchronizing on this reader object does not run during the close.
     */
    private void clearMainPreviewImageReader() {
        if (mMainPreviewImageReader != null) {
            mPreviewCbMappingTable.remove(mMainPreviewImageReader);

            synchronized (mMainPreviewImageReader) {
                CLog.i(TAG, "clearMainPreviewImageReader");

                mMainPreviewImageReader.close();
                mMainPreviewImageReader = null;
            }
        }
    }

    /**
     * Same order as the main reader: callback entry removed, then the reader closed under its own
     * monitor.
     */
    private void clearSubPreviewImageReader() {
        if (mSubPreviewImageReader != null) {
            mPreviewCbMappingTable.remove(mSubPreviewImageReader);

            synchronized (mSubPreviewImageReader) {
                CLog.i(TAG, "clearSubPreviewImageReader");

                mSubPreviewImageReader.close();
                mSubPreviewImageReader = null;
            }
        }
    }

    /**
     * Closes before removing the map entry; a missing entry makes the whole step a no-op. The
     * other eight picture clear methods follow this same pattern.
     */
    private void clearFirstCompPicImageReader() {
        Optional.ofNullable(getFirstCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP);
        });
    }

    private void clearFirstUnCompPicImageReader() {
        Optional.ofNullable(getFirstUnCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP);
        });
    }

    private void clearFirstRawPicImageReader() {
        Optional.ofNullable(getFirstRawPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.FIRST_RAW);
        });
    }

    private void clearSecondCompPicImageReader() {
        Optional.ofNullable(getSecondCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.SECOND_COMP);
        });
    }

    private void clearSecondUnCompPicImageReader() {
        Optional.ofNullable(getSecondUnCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP);
        });
    }

    private void clearSecondRawPicImageReader() {
        Optional.ofNullable(getSecondRawPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.SECOND_RAW);
        });
    }

    private void clearThirdCompPicImageReader() {
        Optional.ofNullable(getThirdCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.THIRD_COMP);
        });
    }

    private void clearThirdUnCompPicImageReader() {
        Optional.ofNullable(getThirdUnCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.THIRD_UN_COMP);
        });
    }

    private void clearThirdRawPicImageReader() {
        Optional.ofNullable(getThirdRawPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.THIRD_RAW);
        });
    }

    /**
     * The depth callback is dropped with its reader, so setPreviewDepthCallback must be called
     * again after the next session builds a new reader.
     */
    private void clearPreviewDepthImageReader() {
        if (mPreviewDepthImageReader != null) {
            mPreviewDepthCbMappingTable.remove(mPreviewDepthImageReader);

            synchronized (mPreviewDepthImageReader) {
                CLog.i(TAG, "clearPreviewDepthImageReader");

                mPreviewDepthImageReader.close();
                mPreviewDepthImageReader = null;
            }
        }
    }

    /**
     * There is no callback table entry to remove: picture depth callbacks are keyed by session,
     * not by reader.
     */
    private void clearPictureDepthImageReader() {
        if (mPictureDepthImageReader != null) {
            synchronized (mPictureDepthImageReader) {
                CLog.i(TAG, "clearPictureDepthImageReader");

                mPictureDepthImageReader.close();
                mPictureDepthImageReader = null;
            }
        }
    }

    /**
     * Closes under the reader's monitor and nulls the field; thumbnail callbacks are keyed by
     * session and stay in their table.
     */
    private void clearThumbnailImageReader() {
        if (mThumbnailImageReader != null) {
            synchronized (mThumbnailImageReader) {
                CLog.i(TAG, "clearThumbnailImageReader");

                mThumbnailImageReader.close();
                mThumbnailImageReader = null;
            }
        }
    }

    /**
     * Constrained high-speed variant. It builds only main preview, shared extra and record outputs
     * plus preview callback readers, closes every picture, depth and thumbnail reader, and refuses
     * shared-session devices before taking the lock.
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

        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION,
                    "createHighSpeedCaptureSession isn't supported in ArCoreCamDevice");
        }

        sessionConfig.dump();

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createHighSpeedCaptureSession E");

            // Same preparation as the regular path: stop repeating, detach the old session's
            // callback, empty the output list.
            prepareCreateCaptureSession();

            SessionConfig.SurfaceConfig surfaceConfig = sessionConfig.surfaceConfig;

            {
                // preview
                mMainPreviewSurface = surfaceConfig.getMainPreviewSurfaceConfig().getSurface();
                mExtraSurface = null;
                mDeferredPreviewOutputConfiguration = null;
                // Same two ways of giving the main preview as the regular path, but an extra
                // surface is accepted only when it is shared on the preview configuration.
                if (mMainPreviewSurface != null) {
                    OutputConfiguration outputConfig = createOutputConfiguration(mMainPreviewSurface
                            ,surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());
                    // support surface sharing
                    if ( ( surfaceConfig.getExtraSurfaceConfig() != null)
                            && ( surfaceConfig.getExtraSurfaceConfig().getSurface() != null)) {
                        if ( Objects.equals( surfaceConfig.getExtraSurfaceConfig().getUseSharing(), Boolean.TRUE)) {
                            mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                            CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);
                            outputConfig.enableSurfaceSharing();
                            outputConfig.addSurface( mExtraSurface);
                        } else {
                            // A non-shared extra surface is only logged. It gets no output and
                            // mExtraSurface stays null, so a later start with a positive extra
                            // count fails with NO_EXTRA_SURFACE.
                            CLog.e(TAG, "createHighSpeedCaptureSession only support SurfaceSharing");
                        }
                    }
                    mOutputConfigurationList.add(new Pair<>(
                            setPhysicalCameraId(outputConfig, surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()),
                            surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
                } else if (surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize() != null) {
                    Class<?> surfaceSource = surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSource();
                    // A null source class defaults to SurfaceHolder, as in the regular path; the
                    // cast selects the generic overload.
                    mDeferredPreviewOutputConfiguration = createOutputConfiguration(
                            surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize(),
                            (Class<?>) (surfaceSource != null ? surfaceSource : SurfaceHolder.class),
                                    surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());
                    mDeferredPreviewOutputConfiguration = setPhysicalCameraId(mDeferredPreviewOutputConfiguration,
                            surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId());

                    // support surface sharing
                    if ( ( surfaceConfig.getExtraSurfaceConfig() != null)
                            && ( surfaceConfig.getExtraSurfaceConfig().getSurface() != null)) {
                        // A shared extra surface is attached to the deferred configuration, so it
                        // is finalized together with the preview surface in addMainPreviewSurface.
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
                    // Held as an Integer. The |= below unboxes, ORs in 0x40 and reboxes, giving
                    // the same value as the int version in the regular path.
                    Integer streamOption = surfaceConfig.getRecordSurfaceConfig().getStreamOption();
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

            // Preview callback readers are built as usual.
            preparePreviewImageReaders(sessionConfig.previewCbConfig);
            // Picture, depth and thumbnail readers are closed, so none of them survives into or
            // past a high-speed session.
            clearPicImageReaders();
            clearDepthImageReaders();
            clearThumbnailImageReader();


            mPreviewRequestBuilderMap = sessionConfig.builderConfig.getPreviewRequestBuilderMap();
            mPictureRequestBuilderMap = sessionConfig.builderConfig.getPictureRequestBuilderMap();
            mRecordRequestBuilderMap  = sessionConfig.builderConfig.getRecordRequestBuilderMap();

            // Same parameter check and device call as the regular path, again before the session
            // is requested.
            setCameraParameter(sessionConfig.cameraParameter);

            TraceWrapper.traceEnd();

            try {
                TraceWrapper.asyncTraceBegin("CreateCaptureSession", 0);
                List<OutputConfiguration> outputConfigurationList = new ArrayList<>();
                for (Pair<OutputConfiguration, String> outputConfig : mOutputConfigurationList) {
                    outputConfigurationList.add(outputConfig.first);
                }

                // SESSION_HIGH_SPEED with a plain CaptureSessionStateCallback; the executor posts
                // to mBackgroundHandler as in the regular path.
                SessionConfiguration config = new SessionConfiguration(SessionConfiguration.SESSION_HIGH_SPEED,
                        outputConfigurationList,
                        r -> Optional.ofNullable(mBackgroundHandler).ifPresent(handler -> handler.post(r)),
                        new CaptureSessionStateCallback(sessionConfig.callback));

                // Session parameters come from the (mId, null) preview builder when one exists.
                CaptureRequest.Builder previewBuilder = SemCaptureRequest.findBuilder(mPreviewRequestBuilderMap,
                        new Pair<>(mId, null));
                Optional.ofNullable(previewBuilder)
                        .ifPresent(builder -> config.setSessionParameters(previewBuilder.build()));

                mCameraDevice.createCaptureSession(config);
                CLog.i(TAG, "createHighSpeedCaptureSession X");
                // Set only after the device call succeeded. From here on the normal start methods
                // refuse, and the high-speed ones accept.
                mSessionMode = 1;
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            mLatestSessionStateCallback = sessionConfig.callback;
        }
    }

    private void clearPreviewImageReaders() {
        clearMainPreviewImageReader();
        clearSubPreviewImageReader();
    }

    /**
     * Clears all nine picture slots; each is a no-op when its map entry is absent.
     */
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

    private void prepareCreateCaptureSession() {
        // Any state whose id is not 0 is stopped first. A failure is logged and ignored, so
        // session creation still goes ahead.
        if (getRepeatingState().getId() != 0) {
            try {
                stopRepeating();
            } catch (Exception e) {
                CLog.e(TAG, "prepareCreateCaptureSession - stopRepeating is failed : " + e);
            }
        }

        // The old session is not closed here. Its capture callbacks are disabled and its callback
        // entry removed, so this onDisconnected post is the only one the caller gets, and the
        // session's later onClosed posts nothing.
        if (mCaptureSession != null) {
            clearCamDeviceCaptureCallbacks();
            CameraCaptureSession session = mCaptureSession;
            SessionStateCallback oldSessionCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            Optional.ofNullable(oldSessionCallback)
                    .ifPresent(callback -> {
                        Handler postHandler = mSendSessionCallbackHandler;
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

        // Emptied last, so every creation appends its outputs to an empty list.
        mOutputConfigurationList.clear();
    }

    private void preparePreviewImageReaders(SessionConfig.PreviewCbConfig previewCbConfig) throws CamDeviceException {
        {
            // Preview callback readers are never reused: each is closed every time, and rebuilt
            // only for a config that checkValidImageCbConfig accepts.
            clearMainPreviewImageReader();

            if (checkValidImageCbConfig(previewCbConfig.getMainPreviewCbConfig())) {
                createMainPreviewImageReader(previewCbConfig.getMainPreviewCbConfig());
                // The reader's surface is listed right after the reader is built, with that
                // config's stream option and physical id.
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
     * Refreshes the YUV image count, and possibly the raw count, before any reader is built. It
     * then walks the three picture slots and, in each, the compressed, uncompressed and raw
     * readers in that order.
     */
    private void preparePicImageReaders(CamDevice.SessionConfig sessionConfig ) throws CamDeviceException {
        // mCamCapability was checked non-null at construction and is final, so this Optional
        // always runs its body.
        Optional.ofNullable(mCamCapability)
                .ifPresent(capability -> {
                    mYuvPictureImageReaderMaxImageCnt = MemoryUtils.getYuvImageReaderMaxBufferCount();
                    // The raw count becomes 7 when the first capability flag checked is true or
                    // the memory level reads 4; otherwise it keeps its previous value.
                    if ( capability.getSamsungFeatureSuperNightPPPAvailable() ||
                            (Integer.valueOf( MemoryUtils.getDeviceMemoryLevel()) == 4)) {
                        mRawPictureImageReaderMaxImageCnt = 7;
                    }

                });

        {
            SessionConfig.PicCbConfig firstPicCbConfig = sessionConfig.firstPicCbConfig;

            {
                // A rejected config closes that slot's reader, so a reader kept from an earlier
                // session is released when the new session does not ask for it.
                if(!checkValidImageCbConfig(firstPicCbConfig.getCompPicCbConfig())) {
                    clearFirstCompPicImageReader();
                } else {
                    createFirstCompPicImageReader(firstPicCbConfig.getCompPicCbConfig());
                    // The output is added for reused readers too, because each new session needs
                    // the surface listed again.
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
     * Preview depth is always rebuilt, while picture depth follows the reuse rule, matching how
     * their create methods behave.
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
            // As with the picture slots, a rejected picture depth config releases any reader kept
            // from an earlier session.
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

    private void prepareThumbnailImageReader(SessionConfig sessionConfig) throws CamDeviceException {
        // A rejected thumbnail config closes the thumbnail reader; a valid one creates or reuses
        // it and lists its surface.
        if (!checkValidImageCbConfig(sessionConfig.thumbnailCbConfig)) {
            clearThumbnailImageReader();
        } else {
            createThumbnailImageReader(sessionConfig.thumbnailCbConfig);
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

    /**
     * Builders are made under mInterfaceLock from the opened device.
     */
    @Override
    public CaptureRequest.Builder createRequestBuilder(int cameraDeviceTemplate, Set<String> physicalCameraIdSet)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createRequestBuilder Template %d IdSet %s",
                    cameraDeviceTemplate, StringUtils.deepToString(physicalCameraIdSet));

            CaptureRequest.Builder RequestBuilder;

            try {
                // A null id set asks for a logical-camera builder; otherwise the builder also
                // carries per-physical-camera settings for those ids.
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
                // Argument and state errors from the device become INVALID_OPERATION; access and
                // security errors become CamAccessException.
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
        // Volatile read without mInterfaceLock.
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
        // The returned state can be replaced as soon as the lock is released.
        synchronized (mInterfaceLock) {
            return mRepeatingState;
        }
    }

    void setRepeatingState(CamDeviceRepeatingState repeatingState) {
        // Takes mInterfaceLock re-entrantly, so start methods and close can call it while already
        // holding the lock.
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
        // Shared-session devices are refused before the lock; otherwise the current state decides
        // whether and how preview is restarted.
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
        CameraCaptureSession captureSession = null;

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setBurstPictureCallback(%s)", Integer.toHexString(System.identityHashCode(burstPictureCallback)));
            // The session is snapshotted under the lock and the table is written outside it. With
            // no session or a null callback, nothing is stored and no error is raised.
            captureSession = mCaptureSession;
        }

        if (null != captureSession && null != burstPictureCallback) {
            // Bound to the current session; onClosed of that session removes it, so a new session
            // needs the callback set again.
            mBurstPictureCbMappingTable.put(captureSession, burstPictureCallback);
        }
    }

    @Override
    public void prepareSurface(Surface surface) throws CamDeviceException, CamAccessException {
        // The result arrives later through onSurfacePrepared, posted to the caller's session
        // callback.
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
     * Used by both session creations. The params must be non-null and render to a non-empty string
     * before they are applied to the device.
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
                // Any failure while applying becomes INVALID_OPERATION.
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

        // Stored only when both a session and a callback exist, and bound to that session.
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

        // Same session binding as the single picture callback, in its own table.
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

        // Same session binding, removed when the session closes.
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

        // Keyed by the current main preview reader. That reader is rebuilt for every session, so
        // the callback must be set after each session creation.
        if (null != previewImageReader && null != previewCallback) {
            CLog.i(TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
            mPreviewCbMappingTable.put(previewImageReader, previewCallback);
        }
    }

    @Override
    public void setSubPreviewCallback(PreviewCallback previewCallback) {
        ImageReader previewImageReader = null;

        synchronized (mInterfaceLock) {
            previewImageReader = mSubPreviewImageReader;
        }

        // Main and sub readers share one table, keyed by their different readers.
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

        // Keyed by the current preview depth reader, which is also rebuilt per session.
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

        // Same session binding as the picture callbacks.
        if (null != captureSession && null != thumbnailCallback) {
            CLog.i(TAG, "setThumbnailCallback(%s)", Integer.toHexString(System.identityHashCode(thumbnailCallback)));
            mThumbnailCbMappingTable.put(captureSession, thumbnailCallback);
        }
    }

    @Override
    public void setParameters(String parameters) throws CamDeviceException, CamAccessException {
        try {
            ConditionChecker.checkNotNull(parameters, "parameters");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        synchronized (mInterfaceLock) {
            try {
                // Requires an opened device; the check runs under the lock.
                ConditionChecker.checkNotNull(mCameraDevice, "cameraDevice");
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // The state object decides how the parameter string is applied in the current mode.
            mRepeatingState.setParameters(mCameraDevice, parameters);
        }
    }

    @Override
    public void setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION,
                    "setAfTrigger isn't supported in ArCoreCamDevice");
        }

        synchronized (mInterfaceLock) {
            // The sequence id is only logged; callers get no return value.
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
            // Both triggers go to the current state in one call, and the resulting sequence id is
            // only logged.
            int sequenceId = mRepeatingState.setAfAndAePrecaptureTrigger(afTrigger, aePrecaptureTrigger);
            CLog.i(TAG, "setAfAndAePrecaptureTrigger(%d)(%d) - sequenceId %d", afTrigger, aePrecaptureTrigger, sequenceId);
        }
    }

    @Override
    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startBurstPictureRepeating E - requestOptions %s", requestOptions);

            // No checks here; the current state decides whether a burst can start.
            int sequenceId = mRepeatingState.startBurstPictureRepeating(requestOptions);

            CLog.i(TAG, "startBurstPictureRepeating X - sequenceId " + sequenceId);

            return sequenceId;
        }
    }

    /**
     * Validates, stores the counts, builds one request group from the targets, submits it as a
     * repeating burst and moves to the preview state, all under mInterfaceLock.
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

            // A configured session and a preview builder map are required before the mode check.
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

            // Reader and surface checks apply only to targets with a positive count, so a zero
            // count needs no matching output.
            if (0 < camDeviceRequestCnt.getMainPreviewCbRequestCnt()) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (0 < camDeviceRequestCnt.getSubPreviewCbRequestCnt()) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (0 < camDeviceRequestCnt.getExtraRequestCnt()) {
                CamDeviceChecker.checkNotNull(mExtraSurface, CamDeviceException.Type.NO_EXTRA_SURFACE);
            }

            // Counts are stored before the request is built or submitted, so a later failure still
            // leaves them for restartPreviewRepeatingInternal to replay.
            mMainCHSPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubCHSPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mMainCHSPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mCHSExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            // Target order is main callback, sub callback, main preview, extra. Every preview
            // target passes the preview builder map and 0.
            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();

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

            // A size-only preview whose surface was not added yet is skipped with a warning rather
            // than treated as an error.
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
                // A build number is taken even if grouping then throws. The true flag marks the
                // group as high-speed, the same flag the request-list builders pass for high-speed
                // requests.
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList,
                        0,
                        getAndIncreaseRequestBuildNumber(),
                        true);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // A new capture callback for each start, carrying the caller's preview state callback.
            CamDevicePrevCaptureCallback previewCaptureCallback =
                    new CamDevicePrevCaptureCallback(this, previewStateCallback);

            int sequenceId;

            try {
                // Replaces any repeating request on the session; its callbacks run on
                // mBackgroundHandler.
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

            // Registered only after setRepeatingBurst returned, so a failed start leaves no
            // callback on the list.
            registerCamDeviceCaptureCallback(previewCaptureCallback);

            mLatestPreviewStateCallback = previewStateCallback;

            // The state switch comes last, after submission succeeded.
            setRepeatingState(mRepeatingPreview);

            CLog.i(TAG, "startHighSpeedPreviewRepeating X - sequenceId " + sequenceId);

            return sequenceId;
        }
    }

    /**
     * High-speed record start. It has the same shape as the high-speed preview start, but every
     * target, preview ones included, is built from the record builder map and passes 1.
     */
    @Override
    public int startHighSpeedRecordRepeating(@NonNull CamDeviceRequestCnt camDeviceRequestCnt,
                                             @Nullable CamDevice.RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG,
                    "startHighSpeedRecordRepeating E - record %d, mainPreviewCb %d, subPreviewCb %d, mainPreview %d, extra %d, Cb %s",
                    camDeviceRequestCnt.getRecordRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(recordStateCallback))
            );
            CamDeviceChecker.checkNotNull(
                    mCaptureSession, Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(
                    mRecordRequestBuilderMap, Type.NO_REQUEST_BUILDER);
            // Session mode 1 is the high-speed session
            if (1 != getSessionMode()) {
                throw new CamDeviceException(
                        Type.INVALID_OPERATION, "SessionMode is not HighSpeed");
            }
            if (mIsSupportArCore) {
                throw new CamDeviceException(
                        Type.UNSUPPORTED_OPERATION,
                        "startHighSpeedRecordRepeating isn't supported in ArCoreCamDevice");
            }

            // As with preview, each check applies only when that target's count is positive.
            if (camDeviceRequestCnt.getRecordRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mRecordSurface, Type.NO_RECORD_SURFACE);
            }
            if (camDeviceRequestCnt.getMainPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mMainPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getSubPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mSubPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getExtraRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mExtraSurface, Type.NO_EXTRA_SURFACE);
            }

            // All five high-speed counts are stored before the group is built, for
            // restartHighSpeedRecordRepeatingInternal to replay.
            mCHSRecordRequestCnt = camDeviceRequestCnt.getRecordRequestCnt();
            mMainCHSPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mMainCHSPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubCHSPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mCHSExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            List<CaptureRequestTarget> requestTargetList = new ArrayList<>();
            if (mCHSRecordRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mRecordSurface, mCHSRecordRequestCnt));
            }
            if (mMainCHSPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CaptureRequestTarget(this,
                            mRecordRequestBuilderMap, 1,
                            mMainPreviewSurface, mMainCHSPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startHighSpeedRecordRepeating - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }
            if (mMainCHSPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mMainPreviewImageReader.getSurface(), mMainCHSPreviewCbRequestCnt));
            }
            if (mSubCHSPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mSubPreviewImageReader.getSurface(), mSubCHSPreviewCbRequestCnt));
            }
            if (mCHSExtraRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mExtraSurface, mCHSExtraRequestCnt));
            }
            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0,
                        getAndIncreaseRequestBuildNumber(), true);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            // Record capture callback for this start, carrying the caller's record state callback.
            CamDeviceRecCaptureCallback recordCaptureCallback
                    = new CamDeviceRecCaptureCallback(this, recordStateCallback);
            int sequenceId;
            try {
                sequenceId = mCaptureSession.setRepeatingBurst(
                        requestGroup.getCaptureRequestList(),
                        recordCaptureCallback,
                        mBackgroundHandler);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            registerCamDeviceCaptureCallback(recordCaptureCallback);

            // Kept for restartHighSpeedRecordRepeatingInternal and restartRecordRepeatingInternal.
            mLatestRecordStateCallback = recordStateCallback;
            // The record state is used for high-speed recording too.
            setRepeatingState(mRepeatingRecord);
            CLog.i(TAG, "startHighSpeedRecordRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public void setAePrecaptureTrigger(int precaptureTrigger)
            throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(
                    Type.UNSUPPORTED_OPERATION,
                    "setAePrecaptureTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            // The state call runs inside the log arguments, so it executes whether or not the line
            // is printed.
            CLog.i(TAG, "setAePrecaptureTrigger(%d) - sequenceId %d",
                    precaptureTrigger,
                    mRepeatingState.setAePrecaptureTrigger(precaptureTrigger));
        }
    }

    /**
     * Normal-session preview start. Unlike the high-speed one, it accepts a preview depth target
     * and, on a shared-session device, one target per shared surface.
     */
    @Override
    public int startPreviewRepeating(
            @NonNull CamDeviceRequestCnt camDeviceRequestCnt,
            @Nullable CamDevice.PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG,
                    "startPreviewRepeating E - mainPreviewCb %d, subPreviewCb %d, mainPreview %d, previewDepth %d, arCore %d, extra %d, Cb %s",
                    camDeviceRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceRequestCnt.getPreviewDepthRequestCnt(),
                    camDeviceRequestCnt.getArCoreRequestCnt(),
                    camDeviceRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(previewStateCallback))
            );
            // A configured session and the preview builder map are required, and high-speed
            // sessions are refused.
            CamDeviceChecker.checkNotNull(
                    mCaptureSession, Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(
                    mPreviewRequestBuilderMap, Type.NO_REQUEST_BUILDER);
            // Session mode 1 is the high-speed session
            if (1 == getSessionMode()) {
                throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is highSpeed");
            }
            if (camDeviceRequestCnt.getMainPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mMainPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getSubPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mSubPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getPreviewDepthRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mPreviewDepthImageReader, Type.NO_PREVIEW_DEPTH_READER);
            }
            if (camDeviceRequestCnt.getExtraRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mExtraSurface, Type.NO_EXTRA_SURFACE);
            }

            // Example: counts mainPreviewCb 1, mainPreview 2 and all others 0 give two targets,
            // the main reader's surface with 1 and the preview surface with 2.
            mMainPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mMainPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mPreviewDepthRequestCnt = camDeviceRequestCnt.getPreviewDepthRequestCnt();
            mArCoreRequestCnt = camDeviceRequestCnt.getArCoreRequestCnt();
            mExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            List<CaptureRequestTarget> requestTargetList = new ArrayList<>();
            // All targets here use the preview builder map with 0.
            if (mMainPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mMainPreviewImageReader.getSurface(), mMainPreviewCbRequestCnt));
            }
            if (mSubPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mSubPreviewImageReader.getSurface(), mSubPreviewCbRequestCnt));
            }
            if (mMainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CaptureRequestTarget(
                            this, mPreviewRequestBuilderMap, 0,
                            mMainPreviewSurface, mMainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startPreviewRepeating - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }
            if (mPreviewDepthRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mPreviewDepthImageReader.getSurface(), mPreviewDepthRequestCnt));
            }
            // A positive ArCore count on a normal device throws, after the counts have already
            // been stored.
            if (mArCoreRequestCnt > 0) {
                if (!mIsSupportArCore) {
                    throw new CamDeviceException(Type.INVALID_OPERATION,
                            "arCoreRequestCnt must be zero in normal camDevice");
                }
                // Each shared surface becomes its own target with the same count.
                for (Surface surface : mSharedCamera.getArCoreSurfaces()) {
                    requestTargetList.add(new CaptureRequestTarget(
                            this, mPreviewRequestBuilderMap, 0,
                            surface, mArCoreRequestCnt));
                }
            }
            if (mExtraRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mExtraSurface, mExtraRequestCnt));
            }
            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0, getAndIncreaseRequestBuildNumber(), false);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            CamDevicePrevCaptureCallback previewCaptureCallback
                    = new CamDevicePrevCaptureCallback(this, previewStateCallback);
            // The shared camera is given the same capture callback before the burst is submitted.
            if (mIsSupportArCore && camDeviceRequestCnt.getArCoreRequestCnt() > 0) {
                mSharedCamera.setCaptureCallback(previewCaptureCallback, mBackgroundHandler);
            }
            int sequenceId;
            try {
                sequenceId = mCaptureSession.setRepeatingBurst(
                        requestGroup.getCaptureRequestList(),
                        previewCaptureCallback,
                        mBackgroundHandler);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            registerCamDeviceCaptureCallback(previewCaptureCallback);

            mLatestPreviewStateCallback = previewStateCallback;
            setRepeatingState(mRepeatingPreview);
            CLog.i(TAG, "startPreviewRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    /**
     * Normal record start. The record target uses the record builder map with 1, while the
     * preview, callback and extra targets use the preview map with 0.
     */
    @Override
    public int startRecordRepeating(CamDeviceRequestCnt camDeviceRequestCnt, RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startRecordRepeating E - record %d, mainPreviewCb %d, subPreviewCb %d, mainPreview %d, " +
                            "extra %d, Cb %s",
                    camDeviceRequestCnt.getRecordRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(recordStateCallback)));

            // Both builder maps must exist, because targets draw from both.
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            // Only a regular session, mode 0, is accepted here.
            if (getSessionMode() != 0){
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
            }
            if (mIsSupportArCore) throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "startRecordRepeating isn't supported in ArCoreCamDevice");

            if (camDeviceRequestCnt.getRecordRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            }

            if (camDeviceRequestCnt.getMainPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (camDeviceRequestCnt.getSubPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (camDeviceRequestCnt.getExtraRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mExtraSurface, CamDeviceException.Type.NO_EXTRA_SURFACE);
            }


            // Preview depth and ArCore counts are left as they were, so a later preview restart
            // still replays them.
            mRecordRequestCnt = camDeviceRequestCnt.getRecordRequestCnt();
            mMainPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mMainPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();

            // Target order is record, main preview, main callback, sub callback, extra.
            if (mRecordRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mRecordSurface, mRecordRequestCnt));
            }


            if (mMainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mPreviewRequestBuilderMap, 0,
                            mMainPreviewSurface, mMainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startRecordRepeating - mMainPreviewSurface is null, may be in deferred preview " +
                            "surface case");
                }
            }

            if (mMainPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mMainPreviewImageReader.getSurface(), mMainPreviewCbRequestCnt));
            }

            if (mSubPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mSubPreviewImageReader.getSurface(), mSubPreviewCbRequestCnt));
            }

            if (mExtraRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mExtraSurface, mExtraRequestCnt));
            }


            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0, getAndIncreaseRequestBuildNumber(), false);
            } catch (IllegalArgumentException e) {
                CLog.e(TAG, "startRecordRepeating - CamDeviceCaptureRequestGroup.createCaptureRequestGroup is failed" +
                        " : " + e.toString());
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }


            CamDeviceRecCaptureCallback recordCaptureCallback =
                    new CamDeviceRecCaptureCallback(this, recordStateCallback);

            // The whole group is submitted as one repeating burst.
            List<CaptureRequest> captureRequestList = requestGroup.getCaptureRequestList();

            int sequenceId;

            try {
                sequenceId = mCaptureSession.setRepeatingBurst(captureRequestList, recordCaptureCallback,
                        mBackgroundHandler);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch(SecurityException e){
                throw new CamAccessException(e);
            }catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            registerCamDeviceCaptureCallback(recordCaptureCallback);

            mLatestRecordStateCallback = recordStateCallback;

            setRepeatingState(mRepeatingRecord);

            CLog.i(TAG, "startRecordRepeating X - sequenceId %d", sequenceId);

            return sequenceId;
        }
    }

    @Override
    public <T> void setTrigger(CaptureRequest.Key<T> key, T trigger) throws CamDeviceException, CamAccessException {
        // Shared-session devices are refused; the state object both applies the trigger and yields
        // the logged sequence id.
        if (mIsSupportArCore) throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "setTrigger isn't supported in ArCoreCamDevice");
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setTrigger %s : %s - sequenceId : %d", key, StringUtils.deepToString(trigger),
                    mRepeatingState.setTrigger(key, trigger));
        }
    }

    @Override
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            // The current state decides what stopping a burst means and returns its sequence id.
            int sequenceId = mRepeatingState.stopBurstPictureRepeating();

            CLog.i(TAG, "stopBurstPictureRepeating - sequenceId %d", sequenceId);

            return sequenceId;
        }
    }


    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "stopRepeating");

            // The current state decides how to stop; close and closeCaptureSession install the
            // stopped state directly instead of calling this.
            mRepeatingState.stopRepeating();
        }
    }

    @Override
    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "takeMultiPicture - requestOptionsList size %d", requestOptionsList.size());

            // Each option is logged with a 1-based index before the whole list goes to the current
            // state.
            for(int i=1; i<=requestOptionsList.size(); i++) {
                CamDeviceRequestOptions requestOptions = requestOptionsList.get(i-1);

                CLog.i(TAG, "    takeMultiPicture - requestOptionsList(%d) - %s ", i, requestOptions);
            }

            int sequenceId = mRepeatingState.takeMultiPicture(requestOptionsList);

            CLog.i(TAG, "takeMultiPicture - sequenceId %d", sequenceId);

            return sequenceId;
        }
    }

    @Override
    public void takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            // The sequence id is only logged; callers get no return value.
            int sequenceId = mRepeatingState.takePicture(requestOptions);

            CLog.i(TAG, "takePicture - requestOptions %s sequenceId %d", requestOptions, sequenceId);
        }
    }

    @Override
    public String toString() {
        // Locale.UK keeps the format independent of the device locale.
        return String.format(Locale.UK, "%s - id(%s)", this.getClass().getSimpleName(), getId());
    }


    /**
     * Builds preview requests outside any repeating start, applying metaMap to the mId builder
     * only while the group is built. It adds no extra, depth or shared-surface targets.
     */
    List<CaptureRequest> createPreviewCaptureRequestList(Map<CaptureRequest.Key, Object> metaMap, boolean isHighSpeedRequests)
            throws CamDeviceException {

        synchronized (mInterfaceLock) {

            int previewCbCnt;
            int subPreviewCbCnt;
            int previewCnt;

            if (isHighSpeedRequests) {
                previewCbCnt = mMainCHSPreviewCbRequestCnt;
                subPreviewCbCnt = mSubCHSPreviewCbRequestCnt;
                previewCnt = mMainCHSPreviewRequestCnt;
            }else {
                // Normal counts are reduced to 0 or 1: a stored main callback count of 3 yields
                // one request for that target. High-speed counts are used as stored.
                previewCbCnt = mMainPreviewCbRequestCnt > 0 ? 1 : 0;
                subPreviewCbCnt = mSubPreviewCbRequestCnt > 0 ? 1 : 0;
                previewCnt = mMainPreviewRequestCnt > 0 ? 1 : 0;
            }

            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            if (previewCbCnt > 0) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (subPreviewCbCnt > 0) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();


            if (previewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mMainPreviewImageReader.getSurface(), previewCbCnt));
            }

            if (subPreviewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mSubPreviewImageReader.getSurface(), subPreviewCbCnt));
            }


            if (previewCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mPreviewRequestBuilderMap, 0,
                            mMainPreviewSurface, previewCnt));
                } else {
                    CLog.w(TAG, "createPreviewCaptureRequestList - mMainPreviewSurface is null, may be in deferred " +
                            "preview surface case");
                }
            }

            // Apply the given meta while building, then restore the previous values
            Map<CaptureRequest.Key, Object> originMetaData = new HashMap<>();

            // Each key's current value is saved before it is overwritten, so the loop after the
            // build can put the builders back as they were.
            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: metaMap.entrySet()) {
                originMetaData.put(metaEntry.getKey(),
                        SemCaptureRequest.get(mPreviewRequestBuilderMap, mId, metaEntry.getKey()));
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }

            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0, getAndIncreaseRequestBuildNumber(), isHighSpeedRequests);
            } catch(IllegalArgumentException e){
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Restores the saved values, so the meta change only affects the requests built just
            // above.
            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: originMetaData.entrySet()) {
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }
            CLog.i(TAG, "createPreviewCaptureRequestList - captureRequest list size %d",
                    requestGroup.getCaptureRequestList().size());

            return requestGroup.getCaptureRequestList();
        }
    }

    /**
     * All targets, preview ones included, use the record builder map with 1, in the order record,
     * main callback, sub callback, main preview.
     */
    List<CaptureRequest> createRecordCaptureRequestList(Map<CaptureRequest.Key, Object> metaMap, boolean isHighSpeedRequests)
            throws CamDeviceException {

        synchronized (mInterfaceLock) {
            int recordCnt;
            int previewCbCnt;
            int subPreviewCbCnt;
            int previewCnt;

            if (isHighSpeedRequests) {
                recordCnt = mCHSRecordRequestCnt;
                previewCbCnt = mMainCHSPreviewCbRequestCnt;
                subPreviewCbCnt = mSubCHSPreviewCbRequestCnt;
                previewCnt = mMainCHSPreviewRequestCnt;
            } else {
                // Same 0-or-1 reduction as the preview list for normal requests.
                recordCnt = mRecordRequestCnt > 0 ? 1 : 0;
                previewCbCnt = mMainPreviewCbRequestCnt > 0 ? 1 : 0;
                subPreviewCbCnt = mSubPreviewCbRequestCnt > 0 ? 1 : 0;
                previewCnt = mMainPreviewRequestCnt > 0 ? 1 : 0;
            }

            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            // Record and callback targets must have their outputs when their count is positive; a
            // missing main preview surface is only a warning below.
            if (recordCnt > 0 && mRecordSurface == null)
                throw new CamDeviceException(CamDeviceException.Type.NO_RECORD_SURFACE);

            if (previewCbCnt > 0 && mMainPreviewImageReader == null)
                throw new CamDeviceException(CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);

            if (subPreviewCbCnt > 0 && mSubPreviewImageReader == null)
                throw new CamDeviceException(CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();


            if (recordCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mRecordSurface, recordCnt));
            }

            if (previewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mMainPreviewImageReader.getSurface(), previewCbCnt));
            }

            if (subPreviewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mSubPreviewImageReader.getSurface(), subPreviewCbCnt));
            }

            if (previewCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mRecordRequestBuilderMap, 1,
                            mMainPreviewSurface, previewCnt));
                } else {
                    CLog.w(TAG, "createRecordCaptureRequestList - mMainPreviewSurface is null, may be in deferred " +
                            "preview surface case");
                }
            }

            // Apply the given meta while building, then restore the previous values
            Map<CaptureRequest.Key, Object> originMetaData = new HashMap<>();

            // Same save, write, build and restore sequence as the preview list, on the record
            // builder map.
            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: metaMap.entrySet()) {
                originMetaData.put(metaEntry.getKey(),
                        SemCaptureRequest.get(mRecordRequestBuilderMap, mId, metaEntry.getKey()));
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }

            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0,
                        getAndIncreaseRequestBuildNumber(), isHighSpeedRequests);
            } catch(IllegalArgumentException e){
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: originMetaData.entrySet()) {
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }
            CLog.i(TAG, "createRecordCaptureRequestList - captureRequest list size %d",
                    requestGroup.getCaptureRequestList().size());


            return requestGroup.getCaptureRequestList();
        }
    }

    long getAndIncreaseRequestBuildNumber() {
        // Not synchronized itself; each call in this class is made under mInterfaceLock, which
        // keeps increments from interleaving.
        return mRequestBuildNumber++;
    }

    long getLatestPreviewTimestamp() {
        return mLatestPreviewTimestamp;
    }

    void setLatestPreviewTimestamp(long timestamp) {
        mLatestPreviewTimestamp = timestamp;
    }

    Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    Map<CameraCaptureSession, BurstPictureCallback> getBurstPictureCbMappingTable() {
        return mBurstPictureCbMappingTable;
    }

    CountDownLatch setCamDeviceReadyLatchEnable() {
        // Arms the latch that onReady counts down. A latch still at 1 is handed back as it is, and
        // one already at 0 is replaced by a fresh latch of 1. Two calls before onReady share one
        // latch; after onReady the next call gets a new one.
        if (mCamDeviceReadyLatch.getCount() == 1) {
            return mCamDeviceReadyLatch;
        } else {
            mCamDeviceReadyLatch = new CountDownLatch(1);
            return mCamDeviceReadyLatch;
        }
    }

    CameraCaptureSession getCaptureSession() {
        // Unlocked read; it can be null before onConfigured and after onClosed or
        // onConfigureFailed.
        return mCaptureSession;
    }

    Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> getPicImageReaderMap() {
        return mPicImageReaderMap;
    }

    BlockingImageReader getFirstCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP);
    }

    BlockingImageReader getFirstUnCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP);
    }

    BlockingImageReader getFirstRawPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.FIRST_RAW);
    }

    BlockingImageReader getSecondCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.SECOND_COMP);
    }

    BlockingImageReader getSecondUnCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP);
    }

    BlockingImageReader getSecondRawPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.SECOND_RAW);
    }

    BlockingImageReader getThirdCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.THIRD_COMP);
    }

    BlockingImageReader getThirdUnCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.THIRD_UN_COMP);
    }

    BlockingImageReader getThirdRawPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.THIRD_RAW);
    }

    Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> getPictureRequestInfoMappingTable() {
        return mPictureRequestInfoMappingTable;
    }

    Map<CameraCaptureSession, PictureCallback> getPictureCbMappingTable() {
        return mPictureCbMappingTable;
    }

    Map<CameraCaptureSession, MultiPictureCallback> getMultiPictureCbMappingTable() {
        return mMultiPictureCbMappingTable;
    }

    Map<CameraCaptureSession, PictureDepthCallback> getPictureDepthCbMappingTable() {
        return mPictureDepthCbMappingTable;
    }

    BlockingImageReader getPictureDepthImageReader() {
        // Checked once without the lock and again with it. The reader can still be cleared after
        // the lock is released.
        if (mPictureDepthImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mPictureDepthImageReader != null) {
                    return mPictureDepthImageReader;
                }
            }
        }
        return null;
    }

    Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    Surface getRecordSurface() {
        return mRecordSurface;
    }

    Surface getExtraSurface() {
        return mExtraSurface;
    }

    CamDeviceRepeatingState getRepeatingStatePicture() {
        return mRepeatingPicture;
    }

    CamDeviceRepeatingState getRepeatingStatePreview() {
        return mRepeatingPreview;
    }

    CamDeviceRepeatingState getRepeatingStateRecord() {
        return mRepeatingRecord;
    }

    CamDeviceRepeatingState getRepeatingStateStopped() {
        return mRepeatingStopped;
    }

    int getSessionMode() {
        // Unlocked read; the start methods call it while already holding mInterfaceLock.
        return mSessionMode;
    }

    private void setSessionMode(int sessionMode) {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setSessionMode - sessionMode " + sessionMode);
            mSessionMode = sessionMode;
        }
    }

    StateCallback getStateCallback() {
        return mStateCallback;
    }

    Map<CameraCaptureSession, ThumbnailCallback> getThumbnailCbMappingTable() {
        return mThumbnailCbMappingTable;
    }

    BlockingImageReader getThumbnailImageReader() {
        // Same check-then-recheck as getPictureDepthImageReader.
        if (mThumbnailImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mThumbnailImageReader != null) {
                    return mThumbnailImageReader;
                }
            }
        }
        return null;
    }

    /**
     * Replays the last high-speed record counts and callback through
     * startHighSpeedRecordRepeating, which repeats every check. If the last start passed a null
     * callback, the restart fails with INVALID_OPERATION.
     */
    int restartHighSpeedRecordRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartHighSpeedRecordRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");
            return startHighSpeedRecordRepeating(CamDeviceRequestCnt.create()
                .setRecordRequestCnt(mCHSRecordRequestCnt)
                .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                .setExtraRequestCnt(mCHSExtraRequestCnt)
                .build(), mLatestRecordStateCallback);
        }
    }

    /**
     * Chooses the high-speed or normal start by session mode and replays the matching stored
     * counts. The high-speed replay carries no depth or ArCore counts.
     */
    int restartPreviewRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartPreviewRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestPreviewStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");
            // session mode 1: high speed session
            if (1 == getSessionMode()) {
                return startHighSpeedPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                    .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                    .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                    .setExtraRequestCnt(mCHSExtraRequestCnt)
                    .build(), mLatestPreviewStateCallback);
            } else {
                return startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                    .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                    .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                    .setPreviewDepthRequestCnt(mPreviewDepthRequestCnt)
                    .setArCoreRequestCnt(mArCoreRequestCnt)
                    .setExtraRequestCnt(mExtraRequestCnt)
                    .build(), mLatestPreviewStateCallback);
            }
        }
    }

    /**
     * Replays the normal record counts; preview depth and ArCore counts are not part of a record
     * start.
     */
    int restartRecordRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartRecordRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");
            return startRecordRepeating(CamDeviceRequestCnt.create()
                .setRecordRequestCnt(mRecordRequestCnt)
                .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                .setExtraRequestCnt(mExtraRequestCnt)
                .build(), mLatestRecordStateCallback);
        }
    }

    private OutputConfiguration createOutputConfiguration(Surface surface, int option) throws CamDeviceException {
        try {
            // A two-parameter constructor means the stock (group id, surface) form, which drops
            // option; otherwise the four-parameter form gets the group id, surface, 0 and option.
            return (OutputConfiguration) (CONSTRUCTOR_OUTPUT_CONFIGURATION.getParameterCount() == 2
                ? CONSTRUCTOR_OUTPUT_CONFIGURATION.newInstance(OutputConfiguration.SURFACE_GROUP_ID_NONE, surface)
                : CONSTRUCTOR_OUTPUT_CONFIGURATION.newInstance(OutputConfiguration.SURFACE_GROUP_ID_NONE, surface, 0, option));
        } catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
            // Reflection failures and constructor exceptions both become INVALID_OPERATION. For
            // InvocationTargetException the log shows the constructor's own exception.
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (InvocationTargetException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.getTargetException().toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    private <T> OutputConfiguration createOutputConfiguration(Size surfaceSize, Class<T> klass, int option) throws CamDeviceException {
        try {
            // Same choice for deferred outputs: two parameters drop the option, three pass it.
            return (OutputConfiguration) (CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION.getParameterCount() == 2
                ? CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION.newInstance(surfaceSize, klass)
                : CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION.newInstance(surfaceSize, klass, option));
        } catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (InvocationTargetException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.getTargetException().toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /**
     * Starts one HandlerThread per type on first request, such as IReader-MAIN_PREVIEW, and
     * returns the same handler for that type in later sessions until close stops it.
     * HandlerThread.getLooper blocks until the new thread's looper exists.
     */
    private Handler getImageReaderHandler(ImageReaderHandlerType handlerType) {
        CLog.i(TAG, "getImageReaderHandler - " + handlerType);
        synchronized (mImageReaderHandlerThreadLock) {
            Pair<HandlerThread, Handler> imageReaderHandlerThreadPair = mImageReaderHandlerThreadMap.get(handlerType);
            if (imageReaderHandlerThreadPair == null) {
                HandlerThread handlerThread = new HandlerThread("IReader-" + handlerType.toString());
                CLog.i(TAG, "startImageReaderHandlerThread-" + handlerType.toString());
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                imageReaderHandlerThreadPair = new Pair<>(handlerThread, handler);
                mImageReaderHandlerThreadMap.put(handlerType, imageReaderHandlerThreadPair);
            }

            return imageReaderHandlerThreadPair.second;
        }
    }

    void registerCamDeviceCaptureCallback(CamDeviceCaptureCallback camDeviceCaptureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            // Guarded by the list's own monitor, independent of mInterfaceLock.
            mCamDeviceCaptureCallbackList.add(camDeviceCaptureCallback);
        }
    }

    void unregisterCamDeviceCaptureCallback(CamDeviceCaptureCallback camDeviceCaptureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            // Forwarding is disabled even when the callback is not on the list.
            camDeviceCaptureCallback.disableForwardCallback();
            mCamDeviceCaptureCallbackList.remove(camDeviceCaptureCallback);
        }
    }

    private void clearCamDeviceCaptureCallbacks() {
        synchronized (mCamDeviceCaptureCallbackList) {
            // Every callback stops forwarding before the list is emptied.
            for (CamDeviceCaptureCallback camDeviceCaptureCallback : mCamDeviceCaptureCallbackList) {
                camDeviceCaptureCallback.disableForwardCallback();
            }
            mCamDeviceCaptureCallbackList.clear();
        }
    }

    void sendPictureCallback(CamDeviceUtils.PictureData pictureData) {
        // Runs under the picture data's monitor, so only one caller drains a given entry. Nothing
        // happens until isPossibleToDrainImageGroups reports it ready.
        synchronized (pictureData) {
            if (!pictureData.isPossibleToDrainImageGroups()) {
                return;
            }

            CLog.i(TAG, "sendPictureCallback - pictureData timestamp %d", pictureData.getTimestamp());
            for (CamDeviceUtils.PictureData.ImageGroup imageGroup : pictureData.getImageGroups()) {
                // image group type: 0 picture, 1 thumbnail, 2 picture depth
                switch (imageGroup.getType()) {
                    case 0:
                        Handler sendPictureHandler = mSendPictureHandler;
                        // With no handler, because threads were stopped, or a refused post, the
                        // image is closed here rather than left open.
                        if (sendPictureHandler == null || !sendPictureHandler.post(new CamDeviceSendPictureRunnable(this,
                            imageGroup, pictureData.getCallbackHolder().getCallback(),
                            pictureData.hasThumbnailTarget(), pictureData.getPictureIndex(),
                            pictureData.getTotalPictureCount()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post imageGroup(timestamp %d) via sendPictureRunnable", sendPictureHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    case 1:
                        // Thumbnails go to their own thread, with the thumbnail callback from the
                        // same holder.
                        Handler sendThumbnailHandler = mSendThumbnailHandler;
                        if (sendThumbnailHandler == null || !sendThumbnailHandler.post(new CamDeviceSendThumbnailRunnable(this,
                            imageGroup, pictureData.getCallbackHolder().getThumbnailCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendThumbnailHandler(%s) is null or can't post imageGroup(timestamp %d) via sendThumbnailRunnable", sendThumbnailHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    case 2:
                        // Picture depth shares the picture thread rather than having its own.
                        Handler sendPictureDepthHandler = mSendPictureHandler;
                        if (sendPictureDepthHandler == null || !sendPictureDepthHandler.post(new CamDeviceSendPictureDepthRunnable(this,
                            imageGroup, pictureData.getCallbackHolder().getPictureDepthCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post imageGroup(timestamp %d) via sendPictureDepthRunnable", sendPictureDepthHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    // Unknown types are only logged and closed.
                    default:
                        CLog.e(TAG, "sendPictureCallback - invalid imageGroup(timestamp %d) type(%d)", pictureData.getTimestamp(), imageGroup.getType());
                        imageGroup.closeImage();
                }
            }
            // Drained with false here; the discard path below drains stale entries with true.
            pictureData.drainImageGroups(false);
        }

        // Runs after the picture data's monitor is released.
        checkDiscardPictureData(pictureData);
    }

    /**
     * Removes the given entry once it is fully drained, then discards every entry more than 5 s
     * older than it.
     */
    private void checkDiscardPictureData(CamDeviceUtils.PictureData basePictureData) {
        final long DISCARD_THRESHOLD_TIME_MS = 5000L; // 5 sec
        final long DISCARD_THRESHOLD_TIME_NS = DISCARD_THRESHOLD_TIME_MS * 1000000L;

        long basePictureDataTimestamp = basePictureData.getTimestamp();

        if (basePictureData.isDrainedAll()) {
            CLog.i(TAG, "checkDiscardPictureData - timestamp(%d) removed at TimestampToPictureDataMappingTable.", basePictureData.getTimestamp());
            mTimestampToPictureDataMappingTable.remove(basePictureDataTimestamp);
        }

        // A timestamp at or below the threshold would give a cutoff of zero or less, so trimming
        // is skipped.
        if(basePictureDataTimestamp <= DISCARD_THRESHOLD_TIME_NS) {
            return;
        }

        // headMap is exclusive: base 12,000,000,000 ns gives cutoff 7,000,000,000 ns, dropping an
        // entry at 6,999,999,999 but keeping one at exactly 7,000,000,000.
        ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> headTimestampToPictureDataMappingTable =
                mTimestampToPictureDataMappingTable.headMap(basePictureDataTimestamp - DISCARD_THRESHOLD_TIME_NS);
        if (headTimestampToPictureDataMappingTable.isEmpty()) {
            return;
        }

        final int PENDING_PICTURE_DATA_WARNING_COUNT = 20;
        // More than 20 stale entries only adds a warning; they are discarded either way.
        if (headTimestampToPictureDataMappingTable.size() > PENDING_PICTURE_DATA_WARNING_COUNT) {
            CLog.w(TAG, "checkDiscardPictureData - warning!! there are too many pending picture data : %d", headTimestampToPictureDataMappingTable.size());
        }

        // Stale entries are drained with true, then clear on the head view removes them from the
        // backing table as well.
        for (CamDeviceUtils.PictureData discardedPictureData : headTimestampToPictureDataMappingTable.values()) {
            discardedPictureData.drainImageGroups(true);
            CLog.e(TAG, "checkDiscardPictureData - %s is discarded", discardedPictureData.dumpDebugString());
        }
        headTimestampToPictureDataMappingTable.clear();
    }

    /**
     * Starts five threads. Only Background runs at default priority; the send threads use
     * THREAD_PRIORITY_BACKGROUND. Each getLooper call waits for its thread to start.
     */
    private void startBackgroundHandlerThread() {
        CLog.i(TAG, "startBackgroundHandlerThread");
        synchronized (mBackgroundHandlerThreadLock) {
            mBackgroundHandlerThread = new HandlerThread("Background");
            CLog.i(TAG, "startBackgroundHandlerThread for backgroundHandlerThread");
            mBackgroundHandlerThread.start();

            mBackgroundHandler = new Handler(mBackgroundHandlerThread.getLooper());

            mSendPictureHandlerThread = new HandlerThread("SendPicture", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendPictureHandlerThread");
            mSendPictureHandlerThread.start();
            mSendPictureHandler = new Handler(mSendPictureHandlerThread.getLooper());

            mSendThumbnailHandlerThread = new HandlerThread("SendThumbnail", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendThumbnailHandlerThread");
            mSendThumbnailHandlerThread.start();
            mSendThumbnailHandler = new Handler(mSendThumbnailHandlerThread.getLooper());

            mSendShutterHandlerThread = new HandlerThread("SendShutter", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendShutterHandlerThread");
            mSendShutterHandlerThread.start();
            mSendShutterHandler = new Handler(mSendShutterHandlerThread.getLooper());

            mSendSessionCallbackHandlerThread = new HandlerThread("SendSessionCallback", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendSessionCallbackHandlerThread");
            mSendSessionCallbackHandlerThread.start();
            mSendSessionCallbackHandler = new Handler(mSendSessionCallbackHandlerThread.getLooper());

        }
    }

    /**
     * Stops the same five threads in start order. Each quits safely and is joined; an interrupt
     * falls back to quit, and the finally block nulls thread and handler either way, so later
     * posts see null and log instead.
     */
    private void stopBackgroundHandlerThread() {
        CLog.i(TAG, "stopBackgroundHandlerThread E");
        synchronized (mBackgroundHandlerThreadLock) {
            if (mBackgroundHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for backgroundThread");
                mBackgroundHandlerThread.quitSafely();
                try {
                    mBackgroundHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for backgroundThread - " + e);
                    mBackgroundHandlerThread.quit();
                } finally {
                    mBackgroundHandlerThread = null;
                    mBackgroundHandler = null;
                }
            }

            if (mSendPictureHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendPictureHandlerThread");
                mSendPictureHandlerThread.quitSafely();
                try {
                    mSendPictureHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendPictureHandlerThread - " + e);
                    mSendPictureHandlerThread.quit();
                } finally {
                    mSendPictureHandlerThread = null;
                    mSendPictureHandler = null;
                }
            }

            if (mSendThumbnailHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendThumbnailHandlerThread");
                mSendThumbnailHandlerThread.quitSafely();
                try {
                    mSendThumbnailHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendThumbnailHandlerThread - " + e);
                    mSendThumbnailHandlerThread.quit();
                } finally {
                    mSendThumbnailHandlerThread = null;
                    mSendThumbnailHandler = null;
                }
            }

            if (mSendShutterHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendShutterHandlerThread");
                mSendShutterHandlerThread.quitSafely();
                try {
                    mSendShutterHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendShutterHandlerThread - " + e);
                    mSendShutterHandlerThread.quit();
                } finally {
                    mSendShutterHandlerThread = null;
                    mSendShutterHandler = null;
                }
            }

            if (mSendSessionCallbackHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendSessionCallbackHandlerThread");
                mSendSessionCallbackHandlerThread.quitSafely();
                try {
                    mSendSessionCallbackHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendSessionCallbackHandlerThread - " + e);
                    mSendSessionCallbackHandlerThread.quit();
                } finally {
                    mSendSessionCallbackHandlerThread = null;
                    mSendSessionCallbackHandler = null;
                }
            }
        }
        CLog.i(TAG, "stopBackgroundHandlerThread X");
    }

    private void stopImageReaderHandlerThread() {
        CLog.i(TAG, "stopImageReaderHandlerThread E");
        // Keys come out in enum order. Each thread is quit safely and joined, and the map is
        // emptied so a later getImageReaderHandler would start fresh threads.
        synchronized (mImageReaderHandlerThreadLock) {
            for (ImageReaderHandlerType imageReaderHandlerType : mImageReaderHandlerThreadMap.keySet()) {
                CLog.i(TAG, "stopImageReaderHandlerThread " + imageReaderHandlerType);
                HandlerThread imageReaderHandlerThread = mImageReaderHandlerThreadMap.get(imageReaderHandlerType).first;
                imageReaderHandlerThread.quitSafely();
                try {
                    imageReaderHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.e(TAG, "stopImageReaderHandlerThread fail for %s - %s", imageReaderHandlerType, e);
                    imageReaderHandlerThread.quit();
                }
            }
            mImageReaderHandlerThreadMap.clear();
        }
        CLog.i(TAG, "stopImageReaderHandlerThread X");
    }

    /**
     * One instance per created session, holding that creation's caller callback. Each event it
     * forwards is posted to mSendSessionCallbackHandler.
     */
    private class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        private final CamDevice.SessionStateCallback mSessionStateCallback;

        CaptureSessionStateCallback(CamDevice.SessionStateCallback sessionStateCallback) {
            mSessionStateCallback = sessionStateCallback;
        }

        @Override
        public void onActive(final CameraCaptureSession session) {
            // Only logged; no caller notification.
            CLog.i(TAG, "CameraCaptureSession StateCallback onActive - session(%s)", Integer.toHexString(System.identityHashCode(session)));
        }

        @Override
        public void onClosed(final CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onClosed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            final CamDevice.SessionStateCallback callback;
            synchronized (mInterfaceLock) {
                // A newer session may already be current, so mCaptureSession is cleared only when
                // it is this session.
                if (session.equals(mCaptureSession)) {
                    mCaptureSession = null;
                }
                callback = mSessionStateCbMappingTable.remove(session);
            }
            // The session-keyed callback tables drop this session's entries, whether or not it was
            // current.
            mPictureCbMappingTable.remove(session);
            mMultiPictureCbMappingTable.remove(session);
            mThumbnailCbMappingTable.remove(session);
            mBurstPictureCbMappingTable.remove(session);
            mPictureDepthCbMappingTable.remove(session);
            // Posts onDisconnected, not onClosed. Only a session whose callback was still mapped
            // gets a post, which keeps it to one notification per session alongside
            // prepareCreateCaptureSession and close.
            if (callback != null) {
                final Handler postHandler = mSendSessionCallbackHandler;
                if (postHandler != null) {
                    if (!postHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onClosed) - session(%s)",
                                Integer.toHexString(System.identityHashCode(session)));
                        callback.onDisconnected();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onClosed) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onClosed) fail - postHandler is null");
                }
            }
        }

        @Override
        public void onConfigureFailed(final CameraCaptureSession session) {
            // Ends the async trace started just before the session request.
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            CLog.e(TAG, "CameraCaptureSession StateCallback onConfigureFailed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            // Clears the pending callback and the current session under the lock.
            synchronized (mInterfaceLock) {
                mLatestSessionStateCallback = null;
                mCaptureSession = null;
            }
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigureFailed) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onConfigureFailed();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - postHandler is null");
            }
        }

        @Override
        public void onConfigured(final CameraCaptureSession session) {
            // Ends the async trace started just before the session request.
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            synchronized (mInterfaceLock) {
                CLog.i(TAG, "CameraCaptureSession StateCallback onConfigured - session(%s)", Integer.toHexString(System.identityHashCode(session)));

                mLatestSessionStateCallback = null;
                // A session that finishes configuring after close is not adopted, and the caller
                // gets no onConfigured.
                if (mIsClosed) {
                    CLog.e(TAG, "CameraCaptureSession StateCallback onConfigured - CamDevice is closed");
                    return;
                }
                mCaptureSession = session;
                // From here, close, prepareCreateCaptureSession or this session's onClosed can
                // take the callback back out; whichever removes it first posts the notification.
                mSessionStateCbMappingTable.put(session, mSessionStateCallback);
            }
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigured) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onConfigured();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigured) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigured) fail - postHandler is null");
            }
        }

        @Override
        public void onReady(final CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onReady - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            // Counts down the shared ready latch for any session's onReady; a latch already at 0
            // is unaffected.
            mCamDeviceReadyLatch.countDown();
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onReady) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onReady();
                })) {
                    CLog.e(TAG, "post SessionCallback(onReady) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onReady) fail - postHandler is null");
            }
        }

        @Override
        public void onSurfacePrepared(final CameraCaptureSession session, final Surface surface) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onSurfacePrepared - session %s, surface %s", Integer.toHexString(System.identityHashCode(session)), surface);
            // Result of prepareSurface, forwarded to the caller with the prepared surface.
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onSurfacePrepared) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onSurfacePrepared(surface);
                })) {
                    CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - postHandler is null");
            }
        }
    }

    /**
     * Device-level events. onClosed forwards under mInterfaceLock, while onDisconnected and
     * onError forward without it and leave mCameraDevice set.
     */
    private class CameraDeviceStateCallbacks extends CameraDevice.StateCallback {
        @Override
        public void onClosed(CameraDevice camera) {
            synchronized (mInterfaceLock) {
                TraceWrapper.asyncTraceEnd("OpenCamera", 0);
                CLog.i(TAG, "CameraDeviceStateCallbacks onClosed - cameraDevice(%s)",
                        Integer.toHexString(System.identityHashCode(camera)));
                mStateCallback.onCameraDeviceClosed(CamDeviceImpl.this);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "CameraDeviceStateCallbacks onDisconnected - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));
            mStateCallback.onCameraDeviceDisconnected(CamDeviceImpl.this);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.e(TAG, "CameraDeviceStateCallbacks onError - cameraDevice(%s), error %d",
                    Integer.toHexString(System.identityHashCode(camera)),
                    error);
            mStateCallback.onCameraDeviceError(CamDeviceImpl.this, error);
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // Applies opening parameters to the camera before publishing it: the first-entrance
            // flag every time, the package flag only for a normal device whose package is in
            // PublicMetadata's set, and the device-switching pair when a last id exists.
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "CameraDeviceStateCallbacks onOpened E - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));

            SemCameraParameter.Builder parameterBuilder = SemCameraParameter.createBuilder();
            parameterBuilder.setParameter(SemCameraParameter.INFO_FIRST_ENTRANCE, true);
            if (!mIsSupportArCore && PublicMetadata.SAMSUNG_PACKAGES.contains(mContext.getPackageName())) {
                parameterBuilder.setParameter(SemCameraParameter.INFO_SAMSUNG_CAMERA, true);
            }
            Optional.ofNullable(mLastId).ifPresent(lastId-> {
                parameterBuilder.setParameter(SemCameraParameter.CONTROL_DEVICE_SWITCHING, new Pair<>(lastId, mId));
            });

            try {
                SemCameraParameter params = parameterBuilder.build();
                CLog.i(TAG, "onOpened - rawParam " + params.toString());
                // A failure here is only logged, and opening continues.
                SemCameraParameter.applyToCameraDevice(camera, params);
            } catch (Exception e) {
                CLog.e(TAG, "SemCameraParameter applyToCameraDevice is failed "  + e);
            }
            synchronized (mInterfaceLock) {
                // Published under the lock before the caller is told, so the caller's
                // onCameraDeviceOpened can create sessions right away.
                mCameraDevice = camera;
            }
            mStateCallback.onCameraDeviceOpened(CamDeviceImpl.this);
            CLog.i(TAG, "CameraDeviceStateCallbacks onOpened X - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));
        }
    }
}
