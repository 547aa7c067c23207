/*
 * Abstract base for camera makers: it holds one CamDevice, moves the session through a checked
 * state machine, and turns capture results into callbacks for the app. Public calls that touch the
 * device first require the CONNECTED state. They then either write settings into per-camera
 * request builders kept in three maps (preview, picture, record) or forward to the device,
 * rewrapping CamDeviceException as InvalidOperationException. Each setter wraps a listener in a
 * forwarder bound to a Handler and clears a cached last value, and most matching send methods,
 * called by subclasses per result, fire only when the result differs from that cache. Subclasses
 * supply the maker index, tag, request builders and lifecycle hooks, and a nested executor runs a
 * node chain on preview frames in the background.
 */
package com.samsung.android.camera.core2.maker;

import static java.util.Objects.isNull;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.FlagLock;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class MakerBase implements MakerInterface {
    /**
     * Shooting-mode indexes returned by getMakerIndex. buildCameraParameter and
     * createRequestBuilder send the index to the device, and usePartialCaptureResult compares it
     * against a fixed subset. The values are neither in declaration order nor contiguous, so test
     * against these constants rather than numeric ranges.
     */
    static final int MAKER_INDEX_NONE = 0;
    static final int MAKER_INDEX_AUTO = 1;
    static final int MAKER_INDEX_BEAUTY = 2;
    static final int MAKER_INDEX_VIDEO = 3;
    static final int MAKER_INDEX_PANORAMA = 4;
    static final int MAKER_INDEX_PRO = 5;
    static final int MAKER_INDEX_SELECTIVE_FOCUS = 6;
    static final int MAKER_INDEX_SLOW_MOTION_VIDEO = 13;
    static final int MAKER_INDEX_FOOD = 9;
    static final int MAKER_INDEX_WIDE_SELFIE = 12;
    static final int MAKER_INDEX_SPORTS = 15;
    static final int MAKER_INDEX_HYPER_MOTION_VIDEO = 16;
    static final int MAKER_INDEX_SUPER_SLOW_MOTION_VIDEO = 20;
    static final int MAKER_INDEX_DUAL_BOKEH = 21;
    static final int MAKER_INDEX_BOKEH_VIDEO = 28;
    static final int MAKER_INDEX_SINGLE_BOKEH = 25;
    static final int MAKER_INDEX_INSTAGRAM_PHOTO = 29;
    static final int MAKER_INDEX_REAR_CAM_SELFIE = 27;
    static final int MAKER_INDEX_STICKER = 24;
    static final int MAKER_INDEX_SUPER_NIGHT = 31;
    static final int MAKER_INDEX_DIRECTORS_VIDEO = 32;
    static final int MAKER_INDEX_FRONT_ST_PHOTO = 34;
    static final int MAKER_INDEX_REAR_ST_PHOTO = 33;
    static final int MAKER_INDEX_PRO_VIDEO = 35;
    static final int MAKER_INDEX_QUICK_TAKE_VIDEO = 36;

    static {
        // Runs once, when the class is first initialized and before any maker is constructed, so
        // the native methods of NativeNode, NativeUtils and DirectBuffer are loaded for every
        // subclass.
        NativeNode.loadLibrary();
        NativeUtils.loadLibrary();
        DirectBuffer.loadLibrary();
    }

    /**
     * Always bound to a looper chosen in the constructor. Every callback setter falls back to this
     * Handler when it is given a null one.
     */
    protected final Handler mEventHandler;
    /**
     * Three processing gates that enableProcesses switches together. setCamDeviceSessionState
     * opens them on CONNECTED and closes them on DEVICE_CLOSED or DISCONNECTED.
     */
    protected final FlagLock mPreviewProcessLock = new FlagLock();
    protected final FlagLock mPictureProcessLock = new FlagLock();
    protected final FlagLock mPreviewDepthProcessLock = new FlagLock();
    /**
     * setPublicSetting drops keys in this set without checking the session state or touching any
     * builder. Nothing in this class adds to it.
     */
    protected final Set<CaptureRequest.Key<?>> mIgnoredPublicSettingList = new HashSet<>();
    /**
     * Request builders keyed by camera id plus physical-id set. The Pair compares both parts with
     * equals, so equal id sets share one builder. The concurrent maps allow unlocked reads, and
     * createRequestBuilder locks the map itself around its get-then-put.
     */
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap = new ConcurrentHashMap<>();
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap = new ConcurrentHashMap<>();
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap = new ConcurrentHashMap<>();

    /**
     * Set from getMakerTag() while the MakerBase constructor runs, which is before subclass field
     * initializers and constructor bodies. An override therefore must not depend on subclass
     * instance fields, which still hold their default values at that point.
     */
    protected final CLog.Tag TAG = getMakerTag();

    protected final Context mContext;
    /**
     * Stays null until a subclass assigns it. Methods gated on CONNECTED dereference it without a
     * null check, so it must be set before the state reaches CONNECTED.
     */
    protected CamDevice mCamDevice;
    /**
     * Starts as DISCONNECTED, from which the transition table allows only CONNECTING. Change it
     * only through setCamDeviceSessionState so the table and the hooks are applied.
     */
    protected CamDeviceSessionState mCamDeviceSessionState = CamDeviceSessionState.DISCONNECTED;

    protected Boolean mPreviewUpdateByHal = Boolean.TRUE;

    // callback
    protected MakerInterface.StateCallback mMakerStateCallback;

    /**
     * Each field holds what the forwarder's newInstance returned for the registered listener and
     * Handler, not the listener itself. Every send method skips a null callback argument.
     */
    protected MakerInterface.AeInfoCallback mAeInfoCallback;
    protected MakerInterface.AfInfoCallback mAfInfoCallback;
    protected MakerInterface.AgifEventCallback mAgifEventCallback;
    protected MakerInterface.BeautyEventCallback mBeautyEventCallback;
    protected MakerInterface.BodyBeautyCallback mBodyBeautyCallback;
    protected MakerInterface.BokehInfoCallback mBokehInfoCallback;
    protected MakerInterface.BrightnessValueCallback mBrightnessValueCallback;
    protected MakerInterface.BurstShotFpsCallback mBurstShotFpsCallback;
    protected MakerInterface.ColorTemperatureCallback mColorTemperatureCallback;
    protected MakerInterface.CompositionGuideEventCallback mCompositionGuideEventCallback;
    protected MakerInterface.DistanceMeasureCallback mDistanceMeasureEventCallback;
    protected MakerInterface.DofMultiInfoCallback mDofMultiInfoCallback;
    protected MakerInterface.DofSingleInfoCallback mDofSingleInfoCallback;
    protected MakerInterface.DynamicShotCaptureDurationCallback mDynamicShotCaptureDurationCallback;
    protected MakerInterface.DynamicShotInfoCallback mDynamicShotInfoCallback;
    protected MakerInterface.EvCompensationValueCallback mEvCompensationValueCallback;
    protected MakerInterface.ExposureTimeCallback mExposureTimeCallback;
    protected MakerInterface.FaceAlignmentEventCallback mFaceAlignmentEventCallback;
    protected MakerInterface.FaceLandmarkEventCallback mFaceLandmarkEventCallback;
    protected MakerInterface.FaceRecognitionEventCallback mFaceRecognitionEventCallback;
    protected MakerInterface.HumanTrackingEventCallback mHumanTrackingEventCallback;
    protected MakerInterface.FaceDetectionInfoCallback mFaceDetectionInfoCallback;
    protected MakerInterface.FacialAttributeEventCallback mFacialAttributeEventCallback;
    protected MakerInterface.FoodEventCallback mFoodEventCallback;
    protected MakerInterface.GestureAttributeEventCallback mGestureAttributeEventCallback;
    protected MakerInterface.HandGestureEventCallback mHandGestureEventCallback;
    protected MakerInterface.PalmDetectionEventCallback mPalmDetectionEventCallback;
    protected MakerInterface.IntelligentGuideEventCallback mIntelligentGuideEventCallback;
    protected MakerInterface.LensDirtyDetectCallback mLensDirtyDetectCallback;
    protected MakerInterface.LensInfoCallback mLensInfoCallback;
    protected MakerInterface.LensSuggestionCallback mLensSuggestionCallback;
    protected MakerInterface.LightConditionCallback mLightConditionCallback;
    protected MakerInterface.LiveHdrStateCallback mLiveHdrStateCallback;
    protected ObjectTrackingInfoCallback mObjectTrackingInfoCallback;
    protected MakerInterface.OutFocusEventCallback mOutFocusEventCallback;
    protected MakerInterface.PanoramaEventCallback mPanoramaEventCallback;
    protected MakerInterface.PreviewSnapShotCallback mPreviewSnapShotCallback;
    protected MakerInterface.PreviewStateCallback mPreviewStateCallback;
    protected MakerInterface.PostProcessorStatusCallback mPostProcessorStatusCallback;
    protected MakerInterface.QRCodeDetectionEventCallback mQRCodeDetectionEventCallback;
    protected MakerInterface.SingleBokehEventCallback mSingleBokehEventCallback;
    protected MakerInterface.StarEffectEventCallback mStarEffectEventCallback;
    protected MakerInterface.STPictureCallback mSTPictureCallback;
    protected MakerInterface.SceneDetectionEventCallback mSceneDetectionEventCallback;
    protected MakerInterface.SceneDetectionInfoCallback mSceneDetectionInfoCallback;
    protected MakerInterface.SlowMotionEventDetectionEventCallback mSlowMotionEventDetectionEventCallback;
    protected MakerInterface.SmartScanEventCallback mSmartScanEventCallback;
    protected MakerInterface.SensorSensitivityCallback mSensorSensitivityCallback;
    protected MakerInterface.StillCaptureProgressCallback mStillCaptureProgressCallback;
    protected MakerInterface.SuperSlowMotionInfoCallback mSuperSlowMotionInfoCallback;
    protected MakerInterface.SwFaceDetectionEventCallback mSwFaceDetectionEventCallback;
    protected MakerInterface.TouchAeStateCallback mTouchAeStateCallback;
    protected MakerInterface.ZoomLockStateCallback mZoomLockStateCallback;
    protected MakerInterface.WideSelfieEventCallback mWideSelfieEventCallback;
    protected MakerInterface.MultiViewInfoCallback mMultiViewInfoCallback;

    // Preview Callback
    protected BufferCallbackForwarder.PreviewBufferCallbackForwarder mMainPreviewCallback;
    protected BufferCallbackForwarder.PreviewBufferCallbackForwarder mSubPreviewCallback;

    /**
     * UNKNOWN marks a slot with no format configured. isSupportSecondPic and isSupportThirdPic
     * treat any other value as present.
     */
    protected int mPictureEncodeFormat;
    protected int mMainPreviewCbImageFormat = ImageFormat.UNKNOWN;
    protected int mSubPreviewCbImageFormat = ImageFormat.UNKNOWN;
    protected int mFirstCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mFirstUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mFirstRawPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mSecondCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mSecondUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mSecondRawPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mThirdCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mThirdUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int mThirdRawPicCbImageFormat = ImageFormat.UNKNOWN;

    // Surface
    protected Surface mMainPreviewSurface;
    protected Surface mRecorderSurface;
    protected Surface mExtraSurface;
    protected Size mMainPreviewSurfaceSize;

    // Buffer & Surface option
    protected Integer mMainPreviewSurfaceOption = 0b0001;
    protected Integer mMainPreviewCbOption = 0b0001;
    protected Integer mSubPreviewCbOption = 0b0000_0001_0000_0001;
    protected Integer mRecordSurfaceOption = 0b0001;
    protected Integer mExtraSurfaceOption = 0b1000_0000;
    protected Integer mFirstCompPicCbOption = 0b0010;
    protected Integer mFirstUnCompPicCbOption = 0b0010;
    protected Integer mFirstRawPicCbOption = 0b0010;
    protected Integer mSecondCompPicCbOption = 0b0010;
    protected Integer mSecondUnCompPicCbOption = 0b0010;
    protected Integer mSecondRawPicCbOption = 0b0010;
    protected Integer mThirdCompPicCbOption = 0b0010;
    protected Integer mThirdUnCompPicCbOption = 0b0010;
    protected Integer mThirdRawPicCbOption = 0b0010;
    protected Integer mThumbnailCbOption = 0b0100;
    protected Integer mPreviewDepthCbOption = 0b1001;
    protected Integer mPictureDepthCbOption = 0b1010;

    /**
     * Last values reported by the send methods. A setter clears its matching fields to null so the
     * next result is reported, unless that result's value is also null and equals the cleared
     * cache.
     */
    protected Integer mAeMode;
    protected Integer mAeState;
    protected MeteringRectangle[] mAeRegions;
    protected Integer mAeExtraMode;
    protected Integer mAfState;
    protected Integer mAfMode;
    protected Integer mAfTrigger;
    protected MeteringRectangle[] mAfRegions;
    /**
     * The dynamic-shot caches start at MIN_VALUE rather than null because the send methods turn a
     * missing result value into 0. A sentinel that differs from 0 makes the first result fire even
     * when the key is absent.
     */
    protected Integer mDsCaptureDuration = Integer.MIN_VALUE;
    protected int mDsCondition = Integer.MIN_VALUE;
    protected int mDsExtraInfo = Integer.MIN_VALUE;
    protected long mDsDeviceInfo = Long.MIN_VALUE;
    protected Float mLensAperture;
    protected Float mLensFocusDistance;
    protected Integer mLensState;
    protected Integer mLensSuggestion;
    protected Integer mLightCondition;
    protected Integer mSensorSensitivity;
    protected Integer mBodyBeautyBodyCount;
    protected Boolean mLensDirtyDetect;
    protected MeteringRectangle[] mMultiViewCropRoiRects;
    protected int[] mMultiViewSpinEffect;
    protected int[] mMultiViewTransitionEffect;
    protected Integer mStillCaptureProgress;
    protected Integer mSuperSlowMotionMode;
    protected Integer mSuperSlowMotionState;
    protected Long mExposureTime;
    protected Integer mColorTemperature;
    protected long[] mSceneDetectionInfo;
    protected Integer mSuperSlowMotionTrigger;
    protected Integer mBrightnessValue;
    protected Integer mBurstShotFps;
    protected Integer mEvCompensationValue;
    protected Integer mZoomLockState;
    protected Integer mTouchAeState;
    protected Integer mBokehState;
    protected MeteringRectangle[] mBokehFocusedRects;
    protected Integer mLiveHdrState;
    protected PicCbImgSizeConfig mFirstCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mFirstRawPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mSecondCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mSecondRawPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mThirdCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig mThirdRawPicCbImgSizeConfig;
    /**
     * These fields are volatile, so a write on one thread is seen by getPicType on another without
     * locking. mCapturePhysicalId is compared against the parsed physical ids of the second and
     * third picture configs.
     */
    protected volatile Integer mDFovStreamType;
    protected volatile int mCapturePhysicalId;
    protected volatile String mRunningPhysicalId;
    /**
     * Registered with the device for main preview frames. It passes each Image to CallbackHelper
     * together with whatever mMainPreviewCallback holds at that moment, and ignores the
     * CamCapability argument.
     */
    protected CamDevice.PreviewCallback mCamDeviceMainPreviewCallback = new CamDevice.PreviewCallback() {
        @Override
        public void onPreviewFrame(Image previewData, CamCapability camCapability) {
            CallbackHelper.PreviewCallbackHelper.onPreviewFrame(TAG, mMainPreviewCallback, previewData, mCamDevice);
        }
    };
    /**
     * Same as the main preview callback, but reads mSubPreviewCallback, so sub-stream frames reach
     * the sub listener.
     */
    protected CamDevice.PreviewCallback mCamDeviceSubPreviewCallback = new CamDevice.PreviewCallback() {
        @Override
        public void onPreviewFrame(Image previewData, CamCapability camCapability) {
            CallbackHelper.PreviewCallbackHelper.onPreviewFrame(TAG, mSubPreviewCallback, previewData, mCamDevice);
        }
    };

    // Flags
    protected boolean mNeedNullFaceCb;
    /**
     * Set by startInitializeMakerThread and cleared only by a join that completes without
     * interruption.
     */
    protected Thread mMakerInitializingThread;

    /**
     * Chooses the event looper in this order: the given handler's looper, else the calling
     * thread's looper, else the main looper. It throws IllegalArgumentException only when none
     * exists. A new plain Handler is always built, so the caller's Handler subclass and its
     * handleMessage are never used.
     */
    protected MakerBase(Handler eventHandler, Context context) {
        if (eventHandler == null) {
            Looper myLooper = Looper.myLooper();
            if (myLooper != null) {
                mEventHandler = new Handler(myLooper);
            } else {
                Looper mainLooper = Looper.getMainLooper();
                if (mainLooper != null) {
                    mEventHandler = new Handler(mainLooper);
                } else {
                    throw new IllegalArgumentException("No handler given, and current thread has no looper!");
                }
            }
        } else {
            mEventHandler = new Handler(eventHandler.getLooper());
        }
        mContext = context;
    }

    public Handler getEventHandler() {
        return mEventHandler;
    }

    /**
     * Sets the same flag value on all three FlagLocks in one call, so preview, picture and
     * preview-depth gating never disagree.
     */
    protected void enableProcesses(boolean enable) {
        mPreviewProcessLock.enableFlag(enable);
        mPictureProcessLock.enableFlag(enable);
        mPreviewDepthProcessLock.enableFlag(enable);
    }

    /**
     * Copies the current main preview surface into a new direct buffer sized by
     * ImageUtils.getNV21BufferSize, then passes it to the snapshot callback. The call requires
     * CONNECTED, both the surface and its size, and a repeating state of preview or record;
     * otherwise it throws. It holds the maker lock, so the session state cannot change while it
     * runs.
     */
    @Override
    public synchronized void takePreviewSnapShot() {
        CLog.i(TAG, "takePreviewSnapShot E");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // checkNotNull reports a missing surface or size as IllegalArgumentException. That
        // exception is rethrown as InvalidOperationException, the type the other invalid-call
        // paths in this class throw.
        try {
            ConditionChecker.checkNotNull(mMainPreviewSurface, "previewSurface");
            ConditionChecker.checkNotNull(mMainPreviewSurfaceSize, "previewSurfaceSize");
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }

        // 1: repeating preview, 2: repeating record
        if (1 != mCamDevice.getRepeatingState().getId()
                && 2 != mCamDevice.getRepeatingState().getId()) {
            throw new InvalidOperationException("RepeatingState is not REPEATING_PREVIEW or not REPEATING_RECORD");
        }

        // Read once into a local because the setters are not synchronized: another thread could
        // otherwise replace or clear the field between the null check and the two calls below.
        PreviewSnapShotCallback previewSnapShotCb = mPreviewSnapShotCallback;

        // With no callback registered, the state, surface and repeating checks above still run and
        // can throw, but no buffer is allocated or copied.
        if (previewSnapShotCb != null) {
            final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(mMainPreviewSurfaceSize));
            // A RuntimeException from the native copy or from onPreviewSnapShotTaken is reported
            // through onError instead of propagating, so a failed snapshot does not throw to the
            // caller.
            try {
                NativeUtils.putByteBufferFromSurface(mMainPreviewSurface, byteBuffer);
                previewSnapShotCb.onPreviewSnapShotTaken(byteBuffer, mMainPreviewSurfaceSize, mCamDevice);
            } catch (RuntimeException e) {
                previewSnapShotCb.onError(mCamDevice);
            }
        }
        CLog.i(TAG, "takePreviewSnapShot X");
    }

    /**
     * Empty hooks for subclasses that consume preview and record capture results. Nothing in this
     * class calls them.
     */
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
    }

    protected void onRecordResult(CaptureResult captureResult, CamCapability camCapability) {
    }

    /**
     * Runs initializeMaker on a new thread at maximum priority, so setup overlaps with the
     * caller's work. Pair it with joinInitializeMakerThread before anything relies on the maker
     * being initialized. Call it at most once before each join, because a second call overwrites
     * the only reference to the first thread.
     */
    protected void startInitializeMakerThread() {
        mMakerInitializingThread = new Thread(TAG + " Initializing Thread") {
            @Override
            public void run() {
                TraceWrapper.traceBegin(TAG + "-initMaker");

                CLog.i(TAG, "run InitializeMakerThread");
                initializeMaker();

                TraceWrapper.traceEnd();
            }
        };
        mMakerInitializingThread.setPriority(Thread.MAX_PRIORITY);
        mMakerInitializingThread.start();
    }

    /**
     * Blocks until the initializing thread finishes, then drops the reference so a later call
     * returns at once. On interruption it logs and keeps the reference, so the next call waits
     * again. It does nothing when no thread was started.
     */
    protected void joinInitializeMakerThread() {
        try {
            if (mMakerInitializingThread != null) {
                mMakerInitializingThread.join();
                mMakerInitializingThread = null;
            }
        } catch (InterruptedException e) {
            CLog.e(TAG, "joinInitializeMakerThread fail - " + e);
        }
    }

    /**
     * This and the other multi-device calls below (startMultiPreviewRepeating, applyMultiSettings,
     * restartMultiPreviewRepeating) always throw UnsupportedOperationException in this base. A
     * subclass that needs them must override them.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice[] camDevice, DeviceConfiguration[] deviceConfiguration,
            StateCallback[] stateCallback, Handler[] stateCallbackHandler) {
        throw new UnsupportedOperationException("MakerBase variants cannot support connectCamDevice");
    }

    @Override
    public int[] startMultiPreviewRepeating() {
        throw new UnsupportedOperationException("MakerBase variants cannot support startMultiPreviewRepeating");
    }

    /**
     * Requires CONNECTED and returns whatever mCamDevice.applySettings returns. A
     * CamDeviceException is wrapped as InvalidOperationException, while CamAccessException passes
     * through unchanged.
     */
    @Override
    public synchronized int applySettings() throws CamAccessException {
        CLog.v(TAG, "applySettings");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            return mCamDevice.applySettings();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("applySettings fail", e);
        }
    }

    @Override
    public int[] applyMultiSettings() {
        throw new UnsupportedOperationException("MakerBase variants cannot support applyMultiSettings");
    }

    @Override
    public int[] restartMultiPreviewRepeating() {
        throw new UnsupportedOperationException("MakerBase variants cannot support restartMultiPreviewRepeating");
    }

    /**
     * Same as applySettings, except it first calls setTrigger(null, null) on the device, so this
     * apply carries null for both trigger arguments.
     */
    @Override
    public synchronized int applyUnabortableSettings() throws CamAccessException {
        CLog.v(TAG, "applyUnabortableSettings");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.setTrigger(null, null);
            return mCamDevice.applySettings();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("applyUnabortableSettings fail", e);
        }
    }

    /**
     * Writes one public key into the preview and picture builders for the current camera id, and
     * also into the record builder when getMakerType() returns 2. The value is logged before the
     * ignore check, except for keys in the secure key set, whose values are never logged. An
     * ignored key only logs and returns, skipping the CONNECTED check, so it does not throw in
     * other states. A null key throws before anything else.
     */
    @Override
    public synchronized <T> void setPublicSetting(CaptureRequest.Key<T> requestKey, T value) {
        ConditionChecker.checkNotNull(requestKey, "CaptureRequest key");

        if (!MakerPublicKey.SECURE_MAKER_PUBLIC_REQUEST_KEY.contains(requestKey)) {
            CLog.v(TAG, "setPublicSetting - %s : %s", requestKey, StringUtils.deepToString(value));
        }

        if (!(mIgnoredPublicSettingList.contains(requestKey))) {
            getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
            SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), requestKey, value);
            SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(), requestKey, value);
            if (2 == getMakerType()) {
                SemCaptureRequest.set(mRecordRequestBuilderMap, mCamDevice.getId(), requestKey, value);
            }
        } else {
            CLog.v(TAG, "setPublicSetting %s is ignored", requestKey);
        }
    }

    /**
     * Copies each session key whose name appears in availableSessionKeyNames into the same
     * builders setPublicSetting uses. Other keys are logged and skipped, and an empty name list
     * skips all of them. It does not check the session state but does dereference mCamDevice, so
     * call it only once a device is set. The casts are unchecked, so a value of the wrong type for
     * its key is not caught here.
     */
    protected <T> void setSessionKeys(List<String> availableSessionKeyNames, Map<CaptureRequest.Key<?>, Object> sessionKeys) {
        if (availableSessionKeyNames.size() == 0) {
            CLog.i(TAG, "setSessionKeys - availableSessionKeyNames is empty");
        } else {
            for (Map.Entry<CaptureRequest.Key<?>, Object> sKeyEntry : sessionKeys.entrySet()) {
                final CaptureRequest.Key<T> requestKey = (CaptureRequest.Key<T>) sKeyEntry.getKey();
                final T value = (T) sKeyEntry.getValue();
                if (availableSessionKeyNames.contains(requestKey.getName())) {
                    CLog.i(TAG, "setSessionKeys - %s : %s", requestKey, value);
                    SemCaptureRequest.set(mPreviewRequestBuilderMap, mCamDevice.getId(), requestKey, value);
                    SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(), requestKey, value);
                    if (2 == getMakerType()) {
                        SemCaptureRequest.set(mRecordRequestBuilderMap, mCamDevice.getId(), requestKey, value);
                    }
                } else {
                    CLog.i(TAG, "setSessionKeys - %s : %s is not available", requestKey, value);
                }
            }
        }
    }

    /**
     * Builds the device parameter set from the maker index, the operation mode and, when given,
     * the configuration parameters. With null parameters, only the package flag, the shooting mode
     * and the operation mode can be set.
     */
    protected final SemCameraParameter buildCameraParameter(DeviceConfiguration.Parameters parameters) {
        CLog.v(TAG, "buildCameraParameter - %s", parameters);

        SemCameraParameter.Builder semCameraParameterBuilder = SemCameraParameter.createBuilder();

        // The package flag is set only when a context exists, the operation mode is not "arcore",
        // and the app's package is in the PublicMetadata package set. Objects.equals handles a
        // null operation mode.
        if ((mContext != null)
                && (!Objects.equals(getOperationMode(), "arcore"))
                && PublicMetadata.SAMSUNG_PACKAGES.contains(mContext.getPackageName())) {
            semCameraParameterBuilder.setParameter(SemCameraParameter.INFO_SAMSUNG_CAMERA, true);
        }

        semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_SHOOTING_MODE, getMakerIndex());
        // CONTROL_OPERATION_MODE is left out entirely, rather than set to null, when
        // getOperationMode returns null. That is the default in this class.
        Optional.ofNullable(getOperationMode())
                .ifPresent(operationMode -> semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_OPERATION_MODE, operationMode));

        if (parameters != null) {
            semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_MAX_FPS, parameters.getMaxFps());
            // Any positive SwVdis value counts as on; zero or a negative value counts as off.
            semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_SW_VDIS, parameters.getSwVdis() > 0);
            semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_VIDEO_BEAUTY_FACE, parameters.getVideoBeautyFace());
            semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_SSM_SHOT_MODE, parameters.getSsmShotMode().getValue());

            // Only DR mode values 0, 1 and 2 map to a string. Any other value leaves
            // CONTROL_RECORDING_DR_MODE unset.
            switch (parameters.getRecordingDrMode().getValue()) {
                case 0:
                    semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "sdr");
                    break;
                case 1:
                    semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "hdr10");
                    break;
                case 2:
                    semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "3hdr");
                    break;
            }
            semCameraParameterBuilder.setParameter(SemCameraParameter.CONTROL_SW_SUPER_VDIS, parameters.getSwSuperVdis());
            semCameraParameterBuilder.setParameter(SemCameraParameter.SENSOR_STREAM_TYPE, parameters.getStreamType().getValue());
        }

        return semCameraParameterBuilder.build();
    }

    /**
     * Returns the cached builder for this camera id and physical-id set. If none exists, it
     * creates one from the template, tags it with the maker index as shooting mode, and caches it.
     * Locking the map makes the lookup and the insert one step, so two threads asking for the same
     * key get one builder. The cache key ignores the template, so a later call with a different
     * template still gets the first builder.
     */
    protected CaptureRequest.Builder createRequestBuilder(CamDevice camDevice,
            Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, int template, Set<String> idSet) throws CamAccessException {
        synchronized (builderMap) {
            final String camDeviceId = camDevice.getId();
            // The key holds a reference to the caller's set, not a copy. Changing that set after
            // the call alters the key of an entry already in the map.
            final Pair<String, Set<String>> camDeviceId_physicalIds = new Pair<>(camDeviceId, idSet);
            CaptureRequest.Builder builder = builderMap.get(camDeviceId_physicalIds);

            if (builder == null) {
                try {
                    builder = camDevice.createRequestBuilder(template, idSet);
                    /* Tag the request with the maker index as shooting mode */
                    SemCaptureRequest.set(builder, idSet, SemCaptureRequest.CONTROL_SHOOTING_MODE, getMakerIndex());
                    builderMap.put(camDeviceId_physicalIds, builder);
                } catch (CamDeviceException e) {
                    CLog.e(TAG, "camDevice createRequestBuilder fail(%d) by template(%s)", template, e.getType().name());
                    return null;
                }
            }

            return builder;
        }
    }

    /**
     * Partial results are never used for MAKER_INDEX_VIDEO, MAKER_INDEX_SELECTIVE_FOCUS or the
     * other indexes listed. For every other maker they are used only when the device capability
     * reports them available. With no device or no capability, the result is false.
     */
    protected boolean usePartialCaptureResult() {
        CamCapability m_camCapability = null;
        if ((getMakerIndex() == MAKER_INDEX_VIDEO)
                || (getMakerIndex() == MAKER_INDEX_SELECTIVE_FOCUS)
                || (getMakerIndex() == MAKER_INDEX_SLOW_MOTION_VIDEO)
                || (getMakerIndex() == MAKER_INDEX_HYPER_MOTION_VIDEO)
                || (getMakerIndex() == MAKER_INDEX_SUPER_SLOW_MOTION_VIDEO)
                || (getMakerIndex() == MAKER_INDEX_BOKEH_VIDEO)
                || (getMakerIndex() == MAKER_INDEX_PRO_VIDEO)) {
            return false;
        } else {
            if (mCamDevice != null) {
                m_camCapability = mCamDevice.getCamCapability();
            }

            return (m_camCapability != null && m_camCapability.getRequestPartialResultAvailable());
        }
    }

    /**
     * The value is sent to the device as shooting mode in buildCameraParameter and
     * createRequestBuilder, and compared in usePartialCaptureResult.
     */
    abstract protected int getMakerIndex();

    abstract protected CLog.Tag getMakerTag();

    /**
     * True when the second-slot format for the requested kind (compressed, uncompressed or raw) is
     * set to anything but UNKNOWN. A null or other PicFormat gives false.
     */
    private boolean isSupportSecondPic(MakerInterface.PicFormat picFormat) {
        boolean result =
                MakerInterface.PicFormat.COMP == picFormat && mSecondCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                        MakerInterface.PicFormat.UN_COMP == picFormat && mSecondUnCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                        MakerInterface.PicFormat.RAW == picFormat && mSecondRawPicCbImageFormat != ImageFormat.UNKNOWN;

        return result;
    }

    /**
     * Same test as isSupportSecondPic, applied to the third-slot formats.
     */
    private boolean isSupportThirdPic(MakerInterface.PicFormat picFormat) {
        boolean result =
                MakerInterface.PicFormat.COMP == picFormat && mThirdCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                        MakerInterface.PicFormat.UN_COMP == picFormat && mThirdUnCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                        MakerInterface.PicFormat.RAW == picFormat && mThirdRawPicCbImageFormat != ImageFormat.UNKNOWN;

        return result;
    }

    /**
     * Reads the extra-info bit field, treating a missing value as 0, then adjusts it in two steps.
     * When bit 0 of the repeating request hint is set, bits 0x2, 0x4 and 0x8 are cleared. When the
     * lens distortion correction mode is 1, bit 0x80000 is set. Example: raw 0xF with hint 1 gives
     * 0x1, and with correction mode 1 as well it gives 0x80001.
     */
    protected int getDsExtraInfo(CaptureResult result) {
        int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                .orElse(0);
        final Integer repeatingHint = SemCaptureResult.get(result, SemCaptureResult.CONTROL_REPEATING_REQUEST_HINT);

        if (repeatingHint != null && (repeatingHint & 1) == 1) {
            dsExtraInfo &= ~(0x0002);
            dsExtraInfo &= ~(0x0004);
            dsExtraInfo &= ~(0x0008);
        }

        final Integer lensDistortionCorrectionMode = SemCaptureResult.get(result,
                SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
        if (Objects.equals(lensDistortionCorrectionMode, 1)) {
            dsExtraInfo |= 0x80000;
        }

        return dsExtraInfo;
    }

    /**
     * Chooses the picture slot for this format by checking in order. SECOND wins first when
     * dynamic FOV is available, the stream type is 1, and the second slot has a config and
     * supports the format. Next is THIRD when the third config's physical id equals
     * mCapturePhysicalId, then SECOND by the same id test, and FIRST otherwise. Because the third
     * slot is checked before the second, THIRD wins when both slots carry the same physical id.
     */
    protected final PicType getPicType(MakerInterface.PicFormat picFormat) {
        CamCapability camCapability = null;
        PicCbImgSizeConfig secondPicCbImgSizeConfig = null;
        PicCbImgSizeConfig thirdPicCbImgSizeConfig = null;
        PicType picType = PicType.FIRST;

        if (mCamDevice != null) {
            camCapability = mCamDevice.getCamCapability();
        }
        // RAW uses the raw size config when present and the compressed one otherwise. Every other
        // format uses the compressed config, so no uncompressed config takes part in the choice.
        if (Objects.equals(PicFormat.RAW, picFormat)) {
            secondPicCbImgSizeConfig = Optional
                    .ofNullable(mSecondRawPicCbImgSizeConfig)
                    .orElse(mSecondCompPicCbImgSizeConfig);
        } else {
            secondPicCbImgSizeConfig = mSecondCompPicCbImgSizeConfig;
        }

        if (Objects.equals(PicFormat.RAW, picFormat)) {
            thirdPicCbImgSizeConfig = Optional
                    .ofNullable(mThirdRawPicCbImgSizeConfig)
                    .orElse(mThirdCompPicCbImgSizeConfig);
        } else {
            thirdPicCbImgSizeConfig = mThirdCompPicCbImgSizeConfig;
        }

        if ((camCapability != null && camCapability.getSamsungFeatureDynamicFovAvailable()
                && Objects.equals(mDFovStreamType, 1)
                && secondPicCbImgSizeConfig != null && isSupportSecondPic(picFormat))) {
            picType = PicType.SECOND;
            CLog.i(TAG, "getPicType(%s) - dFovStreamType %d picType %s", picFormat, mDFovStreamType, picType);
        } else if ((thirdPicCbImgSizeConfig != null && thirdPicCbImgSizeConfig.getPhysicalId() != null && Integer
                .parseInt(thirdPicCbImgSizeConfig.getPhysicalId()) == mCapturePhysicalId && isSupportThirdPic(picFormat))) {
            picType = PicType.THIRD;
            CLog.i(TAG, "getPicType(%s) - runningPhysicalId %d picType %s", picFormat, mCapturePhysicalId, picType);
        } else if (secondPicCbImgSizeConfig != null && secondPicCbImgSizeConfig.getPhysicalId() != null && Integer
                .parseInt(secondPicCbImgSizeConfig.getPhysicalId()) == mCapturePhysicalId && isSupportSecondPic(picFormat)) {
            picType = PicType.SECOND;
            CLog.i(TAG, "getPicType(%s) - runningPhysicalId %d picType %s", picFormat, mCapturePhysicalId, picType);
        } else {
            CLog.i(TAG, "getPicType(%s) - picType %s", picFormat, picType);
        }

        return picType;
    }

    /**
     * Default is no operation mode. A subclass may override it with a name, which
     * buildCameraParameter then sends.
     */
    protected String getOperationMode() {
        return null;
    }

    /**
     * Every setter follows one pattern: wrap the listener in its forwarder on the given Handler,
     * or on mEventHandler when given null, then reset the matching cached values. Only mAeState is
     * reset here, so the next AE result fires whenever its state is non-null, even if mode,
     * regions and extra mode are unchanged.
     */
    @Override
    public void setAeInfoCallback(AeInfoCallback m_AeInfoCallback, Handler handler) {
        CLog.v(TAG, "setAeInfoCallback - " + m_AeInfoCallback);
        mAeState = null;
        mAeInfoCallback = CallbackForwarder.AeInfoCallbackForwarder.newInstance(m_AeInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    /**
     * Only mAfState is reset, so the next AF result fires whenever it carries a non-null AF state.
     */
    @Override
    public void setAfInfoCallback(AfInfoCallback m_AfInfoCallback, Handler handler) {
        CLog.v(TAG, "setAfInfoCallback - " + m_AfInfoCallback);
        mAfState = null;
        mAfInfoCallback = CallbackForwarder.AfInfoCallbackForwarder.newInstance(m_AfInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    /**
     * Event-style callbacks like this one have no cached value, so the setter only wraps the
     * listener.
     */
    @Override
    public void setAgifEventCallback(AgifEventCallback m_AgifEventCallback, Handler handler) {
        CLog.v(TAG, "setAgifEventCallback - " + m_AgifEventCallback);
        mAgifEventCallback = CallbackForwarder.AgifEventCallbackForwarder.newInstance(m_AgifEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setBeautyEventCallback(BeautyEventCallback m_BeautyEventCallback, Handler handler) {
        CLog.v(TAG, "setBeautyEventCallback - " + m_BeautyEventCallback);
        mBeautyEventCallback = CallbackForwarder.BeautyEventCallbackForwarder.newInstance(m_BeautyEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setBodyBeautyCallback(BodyBeautyCallback m_BodyBeautyCallback, Handler handler) {
        CLog.v(TAG, "setBodyBeautyCallback - " + m_BodyBeautyCallback);
        mBodyBeautyBodyCount = null;
        mBodyBeautyCallback = CallbackForwarder.BodyBeautyCallbackForwarder.newInstance(m_BodyBeautyCallback, isNull(handler) ? mEventHandler : handler);
    }

    /**
     * Both bokeh caches are cleared, so the next result with a non-null state or focused rects is
     * reported.
     */
    @Override
    public void setBokehInfoCallback(BokehInfoCallback m_BokehInfoCallback, Handler handler) {
        CLog.v(TAG, "setBokehInfoCallback - " + m_BokehInfoCallback);
        mBokehState = null;
        mBokehFocusedRects = null;
        mBokehInfoCallback = CallbackForwarder.BokehInfoCallbackForwarder.newInstance(m_BokehInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setBrightnessValueCallback(BrightnessValueCallback m_BrightnessValueCallback, Handler handler) {
        CLog.v(TAG, "setBrightnessValueCallback - " + m_BrightnessValueCallback);
        mBrightnessValue = null;
        mBrightnessValueCallback = CallbackForwarder.BrightnessValueCallbackForwarder.newInstance(m_BrightnessValueCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setBurstShotFpsCallback(BurstShotFpsCallback m_BurstShotFpsCallback, Handler handler) {
        CLog.v(TAG, "setBurstShotFpsCallback - " + m_BurstShotFpsCallback);
        mBurstShotFps = null;
        mBurstShotFpsCallback = CallbackForwarder.BurstShotFpsCallbackForwarder.newInstance(m_BurstShotFpsCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setColorTemperatureCallback(ColorTemperatureCallback m_ColorTemperatureCallback, Handler handler) {
        CLog.v(TAG, "setColorTemperatureCallback - " + m_ColorTemperatureCallback);
        mColorTemperature = null;
        mColorTemperatureCallback = CallbackForwarder.ColorTemperatureCallbackForwarder.newInstance(m_ColorTemperatureCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setCompositionGuideEventCallback(CompositionGuideEventCallback m_CompositionGuideEventCallback, Handler handler) {
        CLog.v(TAG, "setCompositionGuideEventCallback - " + m_CompositionGuideEventCallback);
        mCompositionGuideEventCallback = CallbackForwarder.CompositionGuideCallbackForwarder.newInstance(m_CompositionGuideEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setDistanceMeasureEventCallback(DistanceMeasureCallback m_DistanceMeasureCallback, Handler handler) {
        CLog.v(TAG, "setDistanceMeasureEventCallback - " + m_DistanceMeasureCallback);
        mDistanceMeasureEventCallback = CallbackForwarder.DistanceMeasureCallbackForwarder.newInstance(m_DistanceMeasureCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setDofMultiInfoCallback(DofMultiInfoCallback m_DofMultiInfoCallback, Handler handler) {
        CLog.v(TAG, "setDofMultiInfoCallback - " + m_DofMultiInfoCallback);
        mDofMultiInfoCallback = CallbackForwarder.DofMultiInfoCallbackForwarder.newInstance(m_DofMultiInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setDofSingleInfoCallback(DofSingleInfoCallback m_DofSingleInfoCallback, Handler handler) {
        CLog.v(TAG, "setDofSingleInfoCallback - " + m_DofSingleInfoCallback);
        mDofSingleInfoCallback = CallbackForwarder.DofSingleInfoCallbackForwarder.newInstance(m_DofSingleInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    /**
     * Restores the MIN_VALUE sentinel rather than null, so the next result fires even when its
     * duration is 0 or absent.
     */
    @Override
    public void setDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback m_DynamicShotCaptureDurationCallback,
            Handler handler) {
        CLog.v(TAG, "setDynamicShotCaptureDurationCallback - " + m_DynamicShotCaptureDurationCallback);
        mDsCaptureDuration = Integer.MIN_VALUE;
        mDynamicShotCaptureDurationCallback = CallbackForwarder.DynamicShotCaptureDurationCallbackForwarder.newInstance(m_DynamicShotCaptureDurationCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    /**
     * All three dynamic-shot caches go back to their sentinels, so the first result after
     * registration always differs on at least the condition, which becomes 0 when the key is
     * absent.
     */
    @Override
    public void setDynamicShotInfoCallback(DynamicShotInfoCallback m_DynamicShotInfoCallback, Handler handler) {
        CLog.v(TAG, "setDynamicShotInfoCallback - " + m_DynamicShotInfoCallback);
        mDsCondition = Integer.MIN_VALUE;
        mDsExtraInfo = Integer.MIN_VALUE;
        mDsDeviceInfo = Long.MIN_VALUE;
        mDynamicShotInfoCallback = CallbackForwarder.DynamicShotInfoCallbackForwarder.newInstance(m_DynamicShotInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setEvCompensationValueCallback(EvCompensationValueCallback m_EvCompensationValueCallback, Handler handler) {
        CLog.v(TAG, "setEvCompensationValueCallback - " + m_EvCompensationValueCallback);
        mEvCompensationValue = null;
        mEvCompensationValueCallback = CallbackForwarder.EvCompensationValueCallbackForwarder.newInstance(m_EvCompensationValueCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setExposureTimeCallback(ExposureTimeCallback m_ExposureTimeCallback, Handler handler) {
        CLog.v(TAG, "setExposureTimeCallback - " + m_ExposureTimeCallback);
        mExposureTime = null;
        mExposureTimeCallback = CallbackForwarder.ExposureTimeCallbackForwarder.newInstance(m_ExposureTimeCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setFaceAlignmentEventCallback(FaceAlignmentEventCallback m_FaceAlignmentEventCallback, Handler handler) {
        CLog.v(TAG, "setFaceAlignmentEventCallback - " + m_FaceAlignmentEventCallback);
        mFaceAlignmentEventCallback = CallbackForwarder.FaceAlignmentEventCallbackForwarder.newInstance(m_FaceAlignmentEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setFaceLandmarkEventCallback(FaceLandmarkEventCallback m_FaceLandmarkEventCallback, Handler handler) {
        CLog.v(TAG, "setFaceLandmarkEventCallback - " + m_FaceLandmarkEventCallback);
        mFaceLandmarkEventCallback = CallbackForwarder.FaceLandmarkEventCallbackForwarder.newInstance(m_FaceLandmarkEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setFaceRecognitionEventCallback(FaceRecognitionEventCallback m_FaceRecognitionEventCallback, Handler handler) {
        CLog.v(TAG, "FaceRecognitionEventCallback - " + m_FaceRecognitionEventCallback);
        mFaceRecognitionEventCallback = CallbackForwarder.FaceRecognitionEventCallbackForwarder.newInstance(m_FaceRecognitionEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setHumanTrackingEventCallback(HumanTrackingEventCallback m_HumanTrackingEventCallback, Handler handler) {
        CLog.v(TAG, "setHumanTrackingEventCallback - " + m_HumanTrackingEventCallback);
        mHumanTrackingEventCallback = CallbackForwarder.HumanTrackingEventCallbackForwarder.newInstance(m_HumanTrackingEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setFaceDetectionInfoCallback(MakerInterface.FaceDetectionInfoCallback m_FaceDetectionInfoCallback, Handler handler) {
        CLog.v(TAG, "setFaceDetectionInfoCallback - " + m_FaceDetectionInfoCallback);
        mFaceDetectionInfoCallback = CallbackForwarder.FaceDetectionInfoCallbackForwarder.newInstance(m_FaceDetectionInfoCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setFacialAttributeEventCallback(FacialAttributeEventCallback m_FacialAttributeEventCallback, Handler handler) {
        CLog.v(TAG, "setFacialAttributeEventCallback - " + m_FacialAttributeEventCallback);
        mFacialAttributeEventCallback = CallbackForwarder.FacialAttributeEventCallbackForwarder.newInstance(m_FacialAttributeEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setFoodEventCallback(FoodEventCallback m_FoodEventCallback, Handler handler) {
        CLog.v(TAG, "setFoodEventCallback - " + m_FoodEventCallback);
        mFoodEventCallback = CallbackForwarder.FoodEventCallbackForwarder.newInstance(m_FoodEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setGestureAttributeEventCallback(GestureAttributeEventCallback m_GestureAttributeEventCallback, Handler handler) {
        CLog.v(TAG, "setGestureAttributeEventCallback - " + m_GestureAttributeEventCallback);
        mGestureAttributeEventCallback = CallbackForwarder.GestureAttributeEventCallbackForwarder.newInstance(m_GestureAttributeEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setHandGestureEventCallback(HandGestureEventCallback m_HandGestureEventCallback, Handler handler) {
        CLog.v(TAG, "setHandGestureEventCallback - " + m_HandGestureEventCallback);
        mHandGestureEventCallback = CallbackForwarder.HandGestureEventCallbackForwarder.newInstance(m_HandGestureEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setIntelligentGuideEventCallback(IntelligentGuideEventCallback m_IntelligentGuideEventCallback, Handler handler) {
        CLog.v(TAG, "setIntelligentGuideEventCallback - " + m_IntelligentGuideEventCallback);
        mIntelligentGuideEventCallback = CallbackForwarder.IntelligentGuideEventCallbackForwarder.newInstance(m_IntelligentGuideEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setLensDirtyDetectCallback(LensDirtyDetectCallback m_LensDirtyDetectCallback, Handler handler) {
        CLog.v(TAG, "setLensDirtyDetectCallback - " + m_LensDirtyDetectCallback);
        mLensDirtyDetect = null;
        mLensDirtyDetectCallback = CallbackForwarder.LensDirtyDetectCallbackForwarder.newInstance(m_LensDirtyDetectCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setLensInfoCallback(LensInfoCallback m_LensInfoCallback, Handler handler) {
        CLog.v(TAG, "setLensInfoCallback - " + m_LensInfoCallback);
        mLensState = null;
        mLensInfoCallback = CallbackForwarder.LensInfoCallbackForwarder.newInstance(m_LensInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setLensSuggestionCallback(LensSuggestionCallback m_LensSuggestionCallback, Handler handler) {
        CLog.v(TAG, "setLensSuggestionCallback - " + m_LensSuggestionCallback);
        mLensSuggestion = null;
        mLensSuggestionCallback = CallbackForwarder.LensSuggestionCallbackForwarder.newInstance(m_LensSuggestionCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setLightConditionCallback(LightConditionCallback m_LightConditionCallback, Handler handler) {
        CLog.v(TAG, "setLightConditionCallback - " + m_LightConditionCallback);
        mLightCondition = null;
        mLightConditionCallback = CallbackForwarder.LightConditionCallbackForwarder.newInstance(m_LightConditionCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setLiveHdrStateCallback(LiveHdrStateCallback m_LiveHdrStateCallback, Handler handler) {
        CLog.v(TAG, "setLiveHdrStateCallback - " + m_LiveHdrStateCallback);
        mLiveHdrState = null;
        mLiveHdrStateCallback = CallbackForwarder.LiveHdrStateCallbackForwarder.newInstance(m_LiveHdrStateCallback, isNull(handler) ? mEventHandler : handler);
    }

    /**
     * Clears all three multi-view arrays, so the next result with any non-null array is reported.
     */
    @Override
    public void setMultiViewInfoCallback(MultiViewInfoCallback m_MultiViewInfoCallback, Handler handler) {
        CLog.v(TAG, "setMultiViewInfoCallback - " + m_MultiViewInfoCallback);
        mMultiViewCropRoiRects = null;
        mMultiViewSpinEffect = null;
        mMultiViewTransitionEffect = null;
        mMultiViewInfoCallback = CallbackForwarder.MultiViewInfoCallbackForwarder.newInstance(m_MultiViewInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setObjectTrackingInfoCallback(ObjectTrackingInfoCallback m_ObjectTrackingInfoCallback, Handler handler) {
        CLog.v(TAG, "setObjectTrackingInfoCallback - " + m_ObjectTrackingInfoCallback);
        mObjectTrackingInfoCallback = CallbackForwarder.ObjectTrackingInfoCallbackForwarder.newInstance(m_ObjectTrackingInfoCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setOutFocusEventCallback(OutFocusEventCallback m_OutFocusEventCallback, Handler handler) {
        CLog.v(TAG, "setOutFocusEventCallback - " + m_OutFocusEventCallback);
        mOutFocusEventCallback = CallbackForwarder.OutFocusEventCallbackForwarder.newInstance(m_OutFocusEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setPalmDetectionEventCallback(PalmDetectionEventCallback m_PalmDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setPalmDetectionEventCallback - " + m_PalmDetectionEventCallback);
        mPalmDetectionEventCallback = CallbackForwarder.PalmDetectionEventCallbackForwarder.newInstance(m_PalmDetectionEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    /**
     * If a previous forwarder exists, cancelForwardedCallbacksWithToken is called on it before it
     * is replaced. The cast assumes this method set the field last; any other forwarder type
     * stored there would throw ClassCastException.
     */
    @Override
    public void setPanoramaEventCallback(PanoramaEventCallback m_PanoramaEventCallback, Handler handler) {
        CLog.v(TAG, "setPanoramaEventCallback - " + m_PanoramaEventCallback);
        final CallbackForwarder.PanoramaCallbackForwarder preCallback = (CallbackForwarder.PanoramaCallbackForwarder) mPanoramaEventCallback;
        Optional.ofNullable(preCallback).ifPresent(CallbackForwarder::cancelForwardedCallbacksWithToken);
        mPanoramaEventCallback = CallbackForwarder.PanoramaCallbackForwarder.newInstance(m_PanoramaEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setPostProcessorStatusCallback(PostProcessorStatusCallback m_PostProcessorStatusCallback, Handler handler) {
        CLog.v(TAG, "setPostProcessorStatusCallback - " + m_PostProcessorStatusCallback);
        mPostProcessorStatusCallback = CallbackForwarder.PostProcessorCallbackForwarder.newInstance(m_PostProcessorStatusCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setPreviewSnapShotCallback(PreviewSnapShotCallback m_PreviewSnapShotCallback, Handler handler) {
        CLog.v(TAG, "setPreviewSnapShotCallback - " + m_PreviewSnapShotCallback);
        mPreviewSnapShotCallback = CallbackForwarder.PreviewSnapShotCallbackForwarder.newInstance(m_PreviewSnapShotCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setPreviewStateCallback(PreviewStateCallback m_PreviewStateCallback, Handler handler) {
        CLog.v(TAG, "setPreviewStateCallback - " + m_PreviewStateCallback);
        mPreviewStateCallback = CallbackForwarder.PreviewStateCallbackForwarder.newInstance(m_PreviewStateCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setQRCodeDetectionEventCallback(QRCodeDetectionEventCallback m_QRCodeDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setQRCodeDetectionEventCallback - " + m_QRCodeDetectionEventCallback);
        mQRCodeDetectionEventCallback = CallbackForwarder.QRCodeDetectionEventCallbackForwarder.newInstance(m_QRCodeDetectionEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSceneDetectionEventCallback(SceneDetectionEventCallback m_SceneDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setSceneDetectionEventCallback - " + m_SceneDetectionEventCallback);
        mSceneDetectionEventCallback = CallbackForwarder.SceneDetectionEventCallbackForwarder.newInstance(m_SceneDetectionEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSceneDetectionInfoCallback(SceneDetectionInfoCallback m_SceneDetectionInfoCallback, Handler handler) {
        CLog.v(TAG, "setSceneDetectionInfoCallback - " + m_SceneDetectionInfoCallback);
        mSceneDetectionInfoCallback = CallbackForwarder.SceneDetectionInfoCallbackForwarder.newInstance(m_SceneDetectionInfoCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSingleBokehEventCallback(SingleBokehEventCallback m_SingleBokehEventCallback, Handler handler) {
        CLog.v(TAG, "setSingleBokehEventCallback - " + m_SingleBokehEventCallback);
        mSingleBokehEventCallback = CallbackForwarder.SingleBokehEventCallbackForwarder.newInstance(m_SingleBokehEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setStarEffectEventCallback(StarEffectEventCallback m_StarEffectEventCallback, Handler handler) {
        CLog.v(TAG, "setStarEffectEventCallback - " + m_StarEffectEventCallback);
        mStarEffectEventCallback = CallbackForwarder.StarEffectEventCallbackForwarder.newInstance(m_StarEffectEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setStillCaptureProgressCallback(StillCaptureProgressCallback m_StillCaptureProgressCallback, Handler handler) {
        CLog.v(TAG, "setStillCaptureProgressCallback - " + m_StillCaptureProgressCallback);
        mStillCaptureProgress = null;
        mStillCaptureProgressCallback = CallbackForwarder.StillCaptureProgressCallbackForwarder.newInstance(m_StillCaptureProgressCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSensorSensitivityCallback(SensorSensitivityCallback m_SensorSensitivityCallback, Handler handler) {
        CLog.v(TAG, "setSensorSensitivityCallback - " + m_SensorSensitivityCallback);
        mSensorSensitivity = null;
        mSensorSensitivityCallback = CallbackForwarder.SensorSensitivityCallbackForwarder.newInstance(m_SensorSensitivityCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSlowMotionEventDetectionEventCallback(SlowMotionEventDetectionEventCallback m_SlowMotionEventDetectionEventCallback,
            Handler handler) {
        CLog.v(TAG, "setSlowMotionEventDetectionEventCallback - " + m_SlowMotionEventDetectionEventCallback);
        mSlowMotionEventDetectionEventCallback = CallbackForwarder.SlowMotionEventDetectionEventCallbackForwarder.newInstance(m_SlowMotionEventDetectionEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSmartScanEventCallback(SmartScanEventCallback m_SmartScanEventCallback, Handler handler) {
        CLog.v(TAG, "setSmartScanEventCallback - " + m_SmartScanEventCallback);
        mSmartScanEventCallback = CallbackForwarder.SmartScanEventCallbackForwarder.newInstance(m_SmartScanEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback m_SuperSlowMotionInfoCallback, Handler handler) {
        CLog.v(TAG, "setSuperSlowMotionInfoCallback - " + m_SuperSlowMotionInfoCallback);
        mSuperSlowMotionMode = null;
        mSuperSlowMotionState = null;
        mSuperSlowMotionTrigger = null;
        mSuperSlowMotionInfoCallback = CallbackForwarder.SuperSlowMotionInfoCallbackForwarder.newInstance(m_SuperSlowMotionInfoCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSwFaceDetectionEventCallback(SwFaceDetectionEventCallback m_SwFaceDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setSwFaceDetectionEventCallback - " + m_SwFaceDetectionEventCallback);
        mSwFaceDetectionEventCallback = CallbackForwarder.SwFaceDetectionEventCallbackForwarder.newInstance(m_SwFaceDetectionEventCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setTouchAeStateCallback(TouchAeStateCallback m_TouchAeStateCallback, Handler handler) {
        CLog.v(TAG, "setTouchAeStateCallback - " + m_TouchAeStateCallback);
        mTouchAeState = null;
        mTouchAeStateCallback = CallbackForwarder.TouchAeStateCallbackForwarder.newInstance(m_TouchAeStateCallback, isNull(handler) ? mEventHandler : handler);
    }

    /**
     * Same cancel-then-replace order as setPanoramaEventCallback, with the same cast assumption on
     * the stored forwarder.
     */
    @Override
    public void setWideSelfieEventCallback(WideSelfieEventCallback m_WideSelfieEventCallback, Handler handler) {
        CLog.v(TAG, "setWideSelfieEventCallback - " + m_WideSelfieEventCallback);
        final CallbackForwarder.WideSelfieEventCallbackForwarder preCallback = (CallbackForwarder.WideSelfieEventCallbackForwarder) mWideSelfieEventCallback;
        Optional.ofNullable(preCallback).ifPresent(CallbackForwarder::cancelForwardedCallbacksWithToken);
        mWideSelfieEventCallback = CallbackForwarder.WideSelfieEventCallbackForwarder.newInstance(m_WideSelfieEventCallback,
                isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setZoomLockStateCallback(ZoomLockStateCallback m_ZoomLockStateCallback, Handler handler) {
        CLog.v(TAG, "setZoomLockStateCallback - " + m_ZoomLockStateCallback);
        mZoomLockState = null;
        mZoomLockStateCallback = CallbackForwarder.ZoomLockStateCallbackForwarder.newInstance(m_ZoomLockStateCallback, isNull(handler) ? mEventHandler : handler);
    }

    @Override
    public void setSTPictureCallback(STPictureCallback m_STPictureCallback, Handler handler) {
        CLog.v(TAG, "setSTPictureCallback - " + m_STPictureCallback);
        mSTPictureCallback = CallbackForwarder.STPictureCallbackForwarder.newInstance(m_STPictureCallback,
                Objects.isNull(handler) ? mEventHandler : handler);
    }

    /**
     * Fires only when mode, state, regions or extra mode differ from the last values sent; regions
     * are compared by content with deepEquals. The extra mode is read only when the device reports
     * AE priority mode available, and is null otherwise. The device is read once into a local, so
     * the callback receives the same device that passed the null check.
     */
    protected void sendAeInfoCallback(AeInfoCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer aeMode = SemCaptureResult.get(result, CaptureResult.CONTROL_AE_MODE);
            final Integer aeState = SemCaptureResult.get(result, CaptureResult.CONTROL_AE_STATE);
            final MeteringRectangle[] aeRegions = SemCaptureResult.get(result, CaptureResult.CONTROL_AE_REGIONS);
            final Integer aeExtraMode = camDevice.getCamCapability().getSamsungFeatureAePriorityModeAvailable() ?
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_AE_EXTRA_MODE) : null;
            if (!Objects.equals(mAeMode, aeMode) || !Objects.equals(mAeState, aeState)
                    || !Objects.deepEquals(mAeRegions, aeRegions) || !Objects.equals(mAeExtraMode, aeExtraMode)) {
                mAeMode = aeMode;
                mAeState = aeState;
                mAeRegions = aeRegions;
                mAeExtraMode = aeExtraMode;

                callback.onAeInfoChanged(timestamp, new AeInfoCallback.AeInfo(aeMode, aeState, aeRegions, aeExtraMode), camDevice);
                CLog.v(TAG, "sendAeInfoCallback - TimeStamp(%d) AeMode(%d), AeState(%d), AeRegions(%s), AeExtraMode(%d), camDevice: %s",
                        timestamp, aeMode, aeState, Arrays.deepToString(aeRegions), aeExtraMode, camDevice);
            }
        }
    }

    /**
     * Same change test as sendAeInfoCallback, applied to AF mode, state, trigger and regions, but
     * without logging.
     */
    protected void sendAfInfoCallback(AfInfoCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer afMode = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE);
            final Integer afState = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE);
            final Integer afTrigger = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_TRIGGER);
            final MeteringRectangle[] afRegions = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS);
            if (!Objects.equals(mAfMode, afMode) || !Objects.equals(mAfState, afState)
                    || !Objects.equals(mAfTrigger, afTrigger) || !Objects.deepEquals(mAfRegions, afRegions)) {
                mAfMode = afMode;
                mAfState = afState;
                mAfTrigger = afTrigger;
                mAfRegions = afRegions;

                callback.onAfInfoChanged(timestamp, new AfInfoCallback.AfInfo(afMode, afState, afTrigger, afRegions), camDevice);
            }
        }
    }

    protected void sendBodyBeautyCallback(BodyBeautyCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer bodyBeautyBodyCount = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BODY_BEAUTY_BODY_COUNT);
            if (!Objects.equals(mBodyBeautyBodyCount, bodyBeautyBodyCount)) {
                mBodyBeautyBodyCount = bodyBeautyBodyCount;
                callback.onBodyBeautyBodyCountChanged(timestamp, bodyBeautyBodyCount, camDevice);
                CLog.v(TAG, "onBodyBeautyChanged - TimeStamp(%d) BodyBeautyBodyCount(%d), camDevice: %s", timestamp, bodyBeautyBodyCount, camDevice);
            }
        }
    }

    /**
     * The crop region is passed along but not compared, so a crop change alone does not fire.
     * Focused rects are compared element by element with equals.
     */
    protected void sendBokehInfoCallback(BokehInfoCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer bokehState = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BOKEH_STATE);
            final MeteringRectangle[] bokehFocusedRects = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BOKEH_FOCUSED_RECTS);
            final Rect cropRegionRect = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
            if (!Objects.equals(mBokehState, bokehState) || !Arrays.equals(mBokehFocusedRects, bokehFocusedRects)) {
                mBokehState = bokehState;
                mBokehFocusedRects = bokehFocusedRects;

                final BokehInfoCallback.BokehInfo bokehInfo = new BokehInfoCallback.BokehInfo(bokehState, bokehFocusedRects, cropRegionRect);
                callback.onBokehInfoChanged(timestamp, bokehInfo, camDevice);
            }
        }
    }

    /**
     * Unlike the other send methods, this one checks only the device. It updates the cache even
     * when no listener is set, and calls the listener only if present.
     */
    protected void sendBrightnessValueCallback(BrightnessValueCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if ((!Objects.isNull(camDevice))) {
            final Integer brightnessValue = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE);
            if (!Objects.equals(mBrightnessValue, brightnessValue)) {
                mBrightnessValue = brightnessValue;
                Optional.ofNullable(callback)
                        .ifPresent(cb -> cb.onBrightnessValueChanged(timestamp, brightnessValue, camDevice));
            }
        }
    }

    protected void sendBurstShotFpsCallback(BurstShotFpsCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer burstShotFps = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BURST_SHOT_FPS);
            if (!Objects.equals(mBurstShotFps, burstShotFps)) {
                mBurstShotFps = burstShotFps;
                callback.onBurstShotFpsChanged(timestamp, burstShotFps, camDevice);
                CLog.i(TAG, "sendBurstShotFpsCallback - TimeStamp(%d) BurstShotFps(%d) camDevice: %s", timestamp, burstShotFps, camDevice);
            }
        }
    }

    protected void sendColorTemperatureCallback(ColorTemperatureCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer colorTemperature = SemCaptureResult.get(result, SemCaptureResult.CONTROL_COLOR_TEMPERATURE);
            if (!Objects.equals(mColorTemperature, colorTemperature)) {
                mColorTemperature = colorTemperature;
                callback.onColorTemperatureChanged(timestamp, colorTemperature, camDevice);
            }
        }
    }

    /**
     * Has no cache. It fires on every result where multi info is present, the helper says a
     * callback is required for that AF mode and info, and multi data is also present.
     */
    protected void sendDofMultiInfoCallback(DofMultiInfoCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final int[] dofMultiInfo = SemCaptureResult.get(result, SemCaptureResult.CONTROL_DOF_MULTI_INFO);
            if ((dofMultiInfo != null) && DofMultiInfoCallback.DofMultiInfo.isDofMultiInfoCallbackRequired(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE), dofMultiInfo)) {
                final int[] dofMultiData = SemCaptureResult.get(result, SemCaptureResult.CONTROL_DOF_MULTI_DATA);
                if (dofMultiData != null) {
                    callback.onDofMultiInfoChanged(timestamp, new DofMultiInfoCallback.DofMultiInfo(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE), dofMultiInfo, dofMultiData), camDevice);
                }
            }
        }
    }

    /**
     * Also has no cache. It fires on every result whose AF mode and state pass the helper check
     * and which carries both lens info and single DOF data.
     */
    protected void sendDofSingleInfoCallback(DofSingleInfoCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer afMode = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE);
            final Integer afState = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE);
            if (DofSingleInfoCallback.DofSingleInfo.isDofSingleInfoCallbackRequired(afMode, afState)) {
                final int[] lensInfo = SemCaptureResult.get(result, SemCaptureResult.LENS_INFO_CURRENT_INFO);
                final int[] dofSingleData = SemCaptureResult.get(result, SemCaptureResult.CONTROL_DOF_SINGLE_DATA);
                if (!Objects.isNull(lensInfo) && !Objects.isNull(dofSingleData)) {
                    callback.onDofSingleInfoChanged(timestamp, new DofSingleInfoCallback.DofSingleInfo(afMode, afState, lensInfo, dofSingleData), camDevice);
                }
            }
        }
    }

    /**
     * A missing duration counts as 0, so a result without the key after a non-zero duration fires
     * with 0.
     */
    protected void sendDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer dsCaptureDuration = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_CAPTURE_DURATION))
                    .orElse(0);
            if (!Objects.equals(mDsCaptureDuration, dsCaptureDuration)) {
                mDsCaptureDuration = dsCaptureDuration;
                callback.onDynamicShotCaptureDurationChanged(timestamp, dsCaptureDuration, camDevice);
                CLog.i(TAG, "sendDynamicShotCaptureDurationCallback - TimeStamp(%d) dynamicShotCaptureDuration(%d) camDevice: %s", timestamp, dsCaptureDuration, camDevice);
            }
        }
    }

    /**
     * Condition and device info default to 0 when missing, and device info is read only when the
     * capability says it is available. The extra info is adjusted by getDsExtraInfo before the
     * comparison. On a change, the processing mode is the OR of the modes PublicMetadata derives
     * from the condition and the extra info, and all three caches are updated before the callback.
     */
    protected void sendDynamicShotInfoCallback(DynamicShotInfoCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final int dsCondition = Optional.ofNullable(
                    SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION))
                    .orElse(0);
            long dsDeviceInfo = 0L;
            if (camDevice.getCamCapability().getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                dsDeviceInfo = Optional.ofNullable(
                        SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_DEVICE_INFO))
                        .orElse(0L);
            }
            final int dsExtraInfo = getDsExtraInfo(result);

            if (!Objects.equals(mDsCondition, dsCondition) || !Objects.equals(mDsExtraInfo, dsExtraInfo) || !Objects.equals(mDsDeviceInfo, dsDeviceInfo)) {
                final int processingMode = PublicMetadata.getDsMode(dsCondition)
                        | PublicMetadata.getDsExtraInfoProcessingMode(dsExtraInfo);

                mDsCondition = dsCondition;
                mDsExtraInfo = dsExtraInfo;
                mDsDeviceInfo = dsDeviceInfo;

                final DynamicShotInfo dynamicShotInfo = new DynamicShotInfo(processingMode, dsCondition, dsExtraInfo, dsDeviceInfo);
                callback.onDynamicShotInfoChanged(timestamp, dynamicShotInfo, camDevice);
                CLog.i(TAG, "sendDynamicShotInfoCallback - TimeStamp(%d) dynamicShotInfo(%s) camDevice: %s", timestamp, dynamicShotInfo, camDevice);
            }
        }
    }

    protected void sendEvCompensationValueCallback(EvCompensationValueCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Integer evCompensationValue = SemCaptureResult.get(result, SemCaptureResult.CONTROL_EV_COMPENSATION_VALUE);
            if (!Objects.equals(mEvCompensationValue, evCompensationValue)) {
                mEvCompensationValue = evCompensationValue;
                callback.onEvCompensationValueChanged(timestamp, evCompensationValue, camDevice);
                CLog.v(TAG, "sendEvCompensationValueCallback - TimeStamp(%d) evCompensationValue(%d) camDevice: %s", timestamp, evCompensationValue, camDevice);
            }
        }
    }

    protected void sendExposureTimeCallback(ExposureTimeCallback callback, Long timestamp, CaptureResult result) {
        final CamDevice camDevice = mCamDevice;
        if (!isNull(callback) && !isNull(camDevice)) {
            final Long exposureTime = SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME);
            if (!Objects.equals(mExposureTime, exposureTime)) {
                mExposureTime = exposureTime;
                callback.onExposureTimeChanged(timestamp, exposureTime, camDevice);
                CLog.v(TAG, "sendExposureTimeCallback - TimeStamp(%d) ExposureTime(%d) camDevice: %s", timestamp, exposureTime, camDevice);
            }
        }
    }

    /**
     * Skips results where face detection is off or its mode is missing. A result with faces always
     * fires, and an empty face array fires once after faces were seen, then stays quiet until
     * faces return. A missing face array or crop region logs an error and leaves mNeedNullFaceCb
     * unchanged.
     */
    protected void sendFaceDetectionInfoCallback(FaceDetectionInfoCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer faceDetectMode = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACE_DETECT_MODE);
            if (!Objects.isNull(faceDetectMode) && faceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                final Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
                final Rect cropRegion = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
                if (!isNull(faces) && !Objects.isNull(cropRegion)) {
                    if (faces.length > 0) {
                        callback.onFaceDetection(timestamp, new FaceDetectionInfoCallback.FaceDetectionInfo(faces, cropRegion), mCamDevice);
                        mNeedNullFaceCb = true;
                        CLog.v(TAG, "sendFaceDetectionInfoCallback - TimeStamp(%d) Faces Length(%d) camDevice: %s", timestamp, faces.length, mCamDevice);
                    } else if (mNeedNullFaceCb) {
                        callback.onFaceDetection(timestamp, new FaceDetectionInfoCallback.FaceDetectionInfo(faces, cropRegion), mCamDevice);
                        mNeedNullFaceCb = false;
                        CLog.v(TAG, "sendFaceDetectionInfoCallback - TimeStamp(%d) Faces Length(%d) camDevice: %s", timestamp, faces.length, mCamDevice);
                    }
                } else {
                    CLog.e(TAG, "sendFaceDetectionInfoCallback - Faces(null)");
                }
            }
        }
    }

    /**
     * This method and the other send methods below it do not check mCamDevice. They pass the field
     * as read at call time, which can be null.
     */
    protected void sendLensDirtyDetectCallback(LensDirtyDetectCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Boolean lensDirtyDetect = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LENS_DIRTY_DETECT);
            if (!Objects.equals(mLensDirtyDetect, lensDirtyDetect)) {
                mLensDirtyDetect = lensDirtyDetect;
                callback.onLensDirtyDetectChanged(timestamp, lensDirtyDetect, mCamDevice);
                CLog.v(TAG, "sendLensDirtyDetectCallback - TimeStamp(%d) LensDirtyDetect(%b) camDevice: %s", timestamp, lensDirtyDetect, mCamDevice);
            }
        }
    }

    /**
     * The arrays are compared element by element, so equal arrays in successive results do not
     * fire again. A change in any one of the three fires with all three current values.
     */
    protected void sendMultiViewInfoCallback(MultiViewInfoCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final MeteringRectangle[] multiViewCropRoiRects = SemCaptureResult.get(result, SemCaptureResult.CONTROL_MULTIVIEW_CROP_ROI);
            final int[] multiViewSpinEffect = SemCaptureResult.get(result, SemCaptureResult.CONTROL_MULTIVIEW_SPIN_EFFECT);
            final int[] multiViewTransitionEffect = SemCaptureResult.get(result, SemCaptureResult.CONTROL_MULTIVIEW_TRANSITION_EFFECT);
            if (!Arrays.equals(mMultiViewCropRoiRects, multiViewCropRoiRects) || !Arrays.equals(mMultiViewSpinEffect, multiViewSpinEffect)
                    || !Arrays.equals(mMultiViewTransitionEffect, multiViewTransitionEffect)) {
                mMultiViewCropRoiRects = multiViewCropRoiRects;
                mMultiViewSpinEffect = multiViewSpinEffect;
                mMultiViewTransitionEffect = multiViewTransitionEffect;

                callback.onMultiViewInfoChanged(timestamp,
                        new MultiViewInfoCallback.MultiViewInfo(multiViewCropRoiRects, multiViewSpinEffect, multiViewTransitionEffect),
                        mCamDevice);
                CLog.i(TAG, "sendMultiViewInfoCallback - TimeStamp(%d) multiViewCropRoiRects(%s) multiViewSpinEffect(%s) multiViewTransitionEffect(%s) camDevice: %s",
                        timestamp, Arrays.deepToString(multiViewCropRoiRects), StringUtils.deepToString(multiViewSpinEffect),
                        StringUtils.deepToString(multiViewTransitionEffect), mCamDevice);
            }
        }
    }

    /**
     * Aperture and focus distance are Floats compared with equals, so any change in value fires,
     * however small.
     */
    protected void sendLensInfoCallback(LensInfoCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer lensState = SemCaptureResult.get(result, CaptureResult.LENS_STATE);
            final Float lensAperture = SemCaptureResult.get(result, CaptureResult.LENS_APERTURE);
            final Float lensFocusDistance = SemCaptureResult.get(result, CaptureResult.LENS_FOCUS_DISTANCE);
            if (!Objects.equals(mLensState, lensState) || !Objects.equals(mLensAperture, lensAperture)
                    || !Objects.equals(mLensFocusDistance, lensFocusDistance)) {
                mLensState = lensState;
                mLensAperture = lensAperture;
                mLensFocusDistance = lensFocusDistance;
                callback.onLensInfoChanged(timestamp, new LensInfoCallback.LensInfo(lensState, lensAperture, lensFocusDistance), mCamDevice);
                CLog.v(TAG, "sendLensInfoCallback - TimeStamp(%d) LensState(%d) LensAperture(%f) LensFocusDistance(%f) camDevice: %s", timestamp, lensState, lensAperture, lensFocusDistance, mCamDevice);
            }
        }
    }

    /**
     * The listener receives no timestamp; the timestamp is only logged.
     */
    protected void sendLensSuggestionCallback(LensSuggestionCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer lensSuggestion = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LENS_SUGGESTION);
            if (!Objects.equals(mLensSuggestion, lensSuggestion)) {
                mLensSuggestion = lensSuggestion;
                callback.onLensSuggestionChanged(lensSuggestion, mCamDevice);
                CLog.v(TAG, "sendLensSuggestionCallback - TimeStamp(%d) LensSuggestion(%d) camDevice: %s", timestamp, lensSuggestion, mCamDevice);
            }
        }
    }

    protected void sendLightConditionCallback(LightConditionCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (!Objects.equals(mLightCondition, lightCondition)) {
                mLightCondition = lightCondition;
                callback.onLightConditionChanged(timestamp, lightCondition, mCamDevice);
                CLog.i(TAG, "sendLightConditionCallback - TimeStamp(%d) LightCondition(0x%X) camDevice: %s", timestamp, lightCondition, mCamDevice);
            }
        }
    }

    protected void sendLiveHdrStateCallback(LiveHdrStateCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer hdrState = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIVE_HDR_STATE);
            if (!Objects.equals(mLiveHdrState, hdrState)) {
                mLiveHdrState = hdrState;
                callback.onLiveHdrStateChanged(timestamp, hdrState, mCamDevice);
                CLog.v(TAG, "sendLiveHdrStateCallback - TimeStamp(%d) HdrState(%d) camDevice: %s", timestamp, hdrState, mCamDevice);
            }
        }
    }

    /**
     * Has no cache: every result in a tracking AF mode fires with that result's AF state, AF
     * regions, tracking state and crop region.
     */
    protected void sendObjectTrackingInfoCallback(ObjectTrackingInfoCallback callback, Long timestamp, CaptureResult result) {
        // AF modes 101 and 102 are the tracking modes
        if (!isNull(callback) && (Objects.equals(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE), 101)
                || Objects.equals(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_MODE), 102))) {
            callback.onObjectTrackingInfoChanged(timestamp,
                    new ObjectTrackingInfoCallback.ObjectTrackingInfo(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE),
                            SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS),
                            SemCaptureResult.get(result, SemCaptureResult.CONTROL_OBJECT_TRACKING_STATE),
                            SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION)),
                    mCamDevice);
        }
    }

    /**
     * A non-null info array is passed with its second element narrowed to int as the scene index.
     * A change to null fires once with index 0 and null data. Example: info {5, 7} gives index 7.
     */
    protected void sendSceneDetectionInfoCallback(SceneDetectionInfoCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final long[] sceneDetectionInfo = SemCaptureResult.get(result, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO);
            if (!Arrays.equals(mSceneDetectionInfo, sceneDetectionInfo)) {
                mSceneDetectionInfo = sceneDetectionInfo;
                if (!Objects.isNull(sceneDetectionInfo)) {
                    final int sceneDetectIndex = (int) sceneDetectionInfo[1];
                    callback.onSceneDetectionInfo(timestamp, sceneDetectIndex, sceneDetectionInfo, mCamDevice);
                } else {
                    callback.onSceneDetectionInfo(timestamp, 0, null, mCamDevice);
                }
                CLog.i(TAG, "sendSceneDetectionInfoCallback - TimeStamp(%d) SceneDetectionInfo(%s) camDevice: %s", timestamp, StringUtils.deepToString(sceneDetectionInfo), mCamDevice);
            }
        }
    }

    protected void sendSensorSensitivityCallback(SensorSensitivityCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer sensorSensitivity = SemCaptureResult.get(result, CaptureResult.SENSOR_SENSITIVITY);
            if (!Objects.equals(mSensorSensitivity, sensorSensitivity)) {
                mSensorSensitivity = sensorSensitivity;
                callback.onSensorSensitivityChanged(timestamp, sensorSensitivity, mCamDevice);
                CLog.v(TAG, "sendSensorSensitivityCallback - TimeStamp(%d) SensorSensitivity(%d) camDevice: %s", timestamp, sensorSensitivity, mCamDevice);
            }
        }
    }

    /**
     * The cache follows the result even when the value is null, but the listener hears only
     * non-null values. A progress sequence of 50, null, 50 therefore fires twice, both times with
     * 50. The frame number is read only for the log.
     */
    protected void sendStillCaptureProgressCallback(StillCaptureProgressCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer stillCaptureProgress = SemCaptureResult.get(result, SemCaptureResult.CONTROL_STILL_CAPTURE_PROGRESS);
            final Long frameNumber = result.getFrameNumber();
            if (!Objects.equals(mStillCaptureProgress, stillCaptureProgress)) {
                mStillCaptureProgress = stillCaptureProgress;
                if (!Objects.isNull(stillCaptureProgress)) {
                    callback.onStillCaptureProgressChanged(timestamp, stillCaptureProgress, mCamDevice);
                }
                CLog.i(TAG, "sendStillCaptureProgressCallback - TimeStamp(%d) StillCaptureProgress(%d) FrameNumber(%d) camDevice: %s", timestamp,
                        stillCaptureProgress, frameNumber, mCamDevice);
            }
        }
    }

    /**
     * Fires when any of mode, state or trigger changes. The setter resets all three caches, so
     * registration is followed by a report.
     */
    protected void sendSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer superSlowMotionMode = SemCaptureResult.get(result, SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_MODE);
            final Integer superSlowMotionState = SemCaptureResult.get(result, SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_STATE);
            final Integer superSlowMotionTrigger = SemCaptureResult.get(result, SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_TRIGGER);
            if (!Objects.equals(mSuperSlowMotionMode, superSlowMotionMode) || !Objects.equals(mSuperSlowMotionState, superSlowMotionState)
                    || !Objects.equals(mSuperSlowMotionTrigger, superSlowMotionTrigger)) {
                mSuperSlowMotionMode = superSlowMotionMode;
                mSuperSlowMotionState = superSlowMotionState;
                mSuperSlowMotionTrigger = superSlowMotionTrigger;
                callback.onSuperSlowMotionInfoChanged(timestamp, new SuperSlowMotionInfoCallback.SuperSlowMotionInfo(superSlowMotionMode, superSlowMotionState,
                        superSlowMotionTrigger), mCamDevice);
                CLog.v(TAG, "sendSuperSlowMotionInfoCallback - TimeStamp(%d) SuperSlowMotionMode(%d) SuperSlowMotionState(%d) SuperSlowMotionTrigger(%d) camDevice: %s",
                        timestamp, superSlowMotionMode, superSlowMotionState, superSlowMotionTrigger, mCamDevice);
            }
        }
    }

    protected void sendTouchAeStateCallback(TouchAeStateCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer touchAeState = SemCaptureResult.get(result, SemCaptureResult.CONTROL_TOUCH_AE_STATE);
            if (!Objects.equals(mTouchAeState, touchAeState)) {
                mTouchAeState = touchAeState;
                callback.onTouchAeStateChanged(timestamp, touchAeState, mCamDevice);
                CLog.v(TAG, "sendTouchAeStateCallback - TimeStamp(%d) TouchAeState(%d) camDevice: %s", timestamp, touchAeState, mCamDevice);
            }
        }
    }

    protected void sendZoomLockStateCallback(ZoomLockStateCallback callback, Long timestamp, CaptureResult result) {
        if (!isNull(callback)) {
            final Integer zoomLockState = SemCaptureResult.get(result, SemCaptureResult.CONTROL_ZOOM_LOCK_STATE);
            if (!Objects.equals(mZoomLockState, zoomLockState)) {
                mZoomLockState = zoomLockState;
                callback.onZoomLockStateChanged(timestamp, zoomLockState, mCamDevice);
                CLog.v(TAG, "sendZoomLockStateCallback - TimeStamp(%d) ZoomLockState(%d) camDevice: %s", timestamp, zoomLockState, mCamDevice);
            }
        }
    }

    /**
     * Synchronized on the maker, so reads see the latest state written under the same lock. Public
     * calls check the result with checkState and get IllegalStateException when it is not
     * CONNECTED.
     */
    protected synchronized CamDeviceSessionState getCamDeviceSessionState() {
        return mCamDeviceSessionState;
    }

    /**
     * The move is validated against the transition table first, so a disallowed move throws before
     * any listener or hook runs. The field is assigned last, so the listener and the hooks still
     * see the old state through getCamDeviceSessionState. Transitional states only log and store
     * the new value. Everything here runs under the maker lock.
     */
    protected synchronized void setCamDeviceSessionState(CamDeviceSessionState newCamDeviceSessionState) {
        mCamDeviceSessionState.checkTransitState(newCamDeviceSessionState);
        switch (newCamDeviceSessionState) {
            case CONNECTING:
            case RECONNECTING:
            case DISCONNECTING:
                break;
            case CONNECTED:
                // The order is listener, then subclass hook, then opening the gates. The hook
                // therefore runs while processing is still disabled.
                Optional.ofNullable(mMakerStateCallback).ifPresent(cb -> cb.onCamDeviceConnected(this, mCamDevice));
                onCamDeviceConnected();
                enableProcesses(true);
                break;
            case CONNECT_FAILED:
                Optional.ofNullable(mMakerStateCallback).ifPresent(cb -> cb.onCamDeviceConnectFailed(this, mCamDevice));
                onCamDeviceConnectFailed();
                break;
            case DEVICE_CLOSED:
                // Here the gates close before the hook, so onCamDeviceClosed runs with processing
                // already stopped.
                Optional.ofNullable(mMakerStateCallback).ifPresent(cb -> cb.onCamDeviceDisconnected(this, mCamDevice));
                enableProcesses(false);
                onCamDeviceClosed();
                break;
            case DISCONNECTED:
                Optional.ofNullable(mMakerStateCallback).ifPresent(cb -> cb.onCamDeviceDisconnected(this, mCamDevice));
                enableProcesses(false);
                onCamDeviceDisconnected();
                // Moving from RECONNECTING to DISCONNECTED still runs the listener, the gate close
                // and the hook, but returns before the assignment. The state stays RECONNECTING
                // and no change is logged.
                if (CamDeviceSessionState.DISCONNECTED == newCamDeviceSessionState && CamDeviceSessionState.RECONNECTING == mCamDeviceSessionState) {
                    return;
                }
                break;
            // Every enum constant has a case above, so this branch is reached only if a constant
            // is added without one.
            default:
                throw new IllegalArgumentException(String.format(Locale.UK, "CamDeviceSessionState can't be changed state to %s",
                        newCamDeviceSessionState.toString()));
        }

        CLog.i(TAG, "CamDeviceSessionState is changed - %s -> %s", mCamDeviceSessionState, newCamDeviceSessionState);
        mCamDeviceSessionState = newCamDeviceSessionState;
    }

    /**
     * initializeMaker is also what the thread from startInitializeMakerThread runs, so it may
     * execute off the caller's thread.
     */
    abstract protected void createMakerRequestBuilder() throws CamAccessException;

    abstract protected void initializeMaker();

    abstract protected void releaseMaker();

    /**
     * setCamDeviceSessionState calls these lifecycle hooks while holding the maker lock. They must
     * not wait on another thread that needs that lock.
     */
    abstract protected void onCamDeviceConnected();

    abstract protected void onCamDeviceDisconnected();

    abstract protected void onCamDeviceConnectFailed();

    abstract protected void onCamDeviceClosed();

    /**
     * Defaults for makers without private commands or keys: these return empty arrays, and the
     * internal setters and getter throw UnsupportedOperationException until a subclass overrides
     * them.
     */
    protected MakerPrivateCommand[] getAvailableMakerPrivateCommandsInternal() {
        return new MakerPrivateCommand[0];
    }

    protected int setPrivateCommandInternal(MakerPrivateCommand privateCommand) {
        throw new UnsupportedOperationException("MakerBase variants cannot support setPrivateCommandInternal");
    }

    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[0];
    }

    /**
     * Checks the key and the CONNECTED state under the maker lock, then hands off to
     * getPrivateSettingInternal.
     */
    @Override
    public synchronized <T> T getPrivateSetting(MakerPrivateKey<T> privateKey) {
        ConditionChecker.checkNotNull(privateKey, "privateKey");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        return getPrivateSettingInternal(privateKey);
    }

    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        throw new UnsupportedOperationException("MakerBase variants cannot support getPrivateSettingInternal");
    }

    /**
     * The call is logged before the null checks, so a rejected call still appears in the log. A
     * null key or value, or a state other than CONNECTED, throws before the value is translated
     * and passed to setPrivateSettingInternal.
     */
    @Override
    public synchronized <T> int setPrivateSetting(MakerPrivateKey<T> privateKey, T value) {
        CLog.v(getMakerTag(), "setPrivateSetting - %s : %s", privateKey, StringUtils.deepToString(value));
        ConditionChecker.checkNotNull(privateKey, "privateKey");
        ConditionChecker.checkNotNull(value, "value");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        return setPrivateSettingInternal(privateKey, translatePrivateSetting(privateKey, value));
    }

    /**
     * DEVICE_ORIENTATION is the only key ever changed; the value is cast to Integer, so that key
     * must carry an Integer. Example of the mirroring below: 90 becomes (360 - 90) % 360 = 270,
     * and 0 stays 0 because 360 % 360 = 0.
     */
    private <T> T translatePrivateSetting(MakerPrivateKey<T> privateKey, T value) {
        T translatedValue = value;

        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION:
                // mirror the orientation when the sensor flip mode is 2
                if (Objects.equals(2,
                        getPublicSetting(MakerPublicKey.SEM_REQUEST_SENSOR_SENSOR_FLIP_MODE))) {
                    translatedValue = (T) (Integer) ((360 - (Integer) value) % 360);
                    CLog.i(getMakerTag(), "translatePrivateSetting - value(%d), translatedValue(%d)",
                            value, translatedValue);
                }
                break;
        }

        return translatedValue;
    }

    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T translatedValue) {
        throw new UnsupportedOperationException("MakerBase variants cannot support setPrivateSettingInternal");
    }

    /**
     * Requires CONNECTED and passes the trigger straight to the device. A CamDeviceException
     * becomes InvalidOperationException, as in applySettings.
     */
    @Override
    public synchronized void setAfTrigger(int afTrigger) throws CamAccessException {
        CLog.v(TAG, "setAfTrigger(%d)", afTrigger);
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.setAfTrigger(afTrigger);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setAfTrigger fail", e);
        }
    }

    /**
     * Holds one node chain and defines execute for one input. release releases that chain; a
     * subclass that owns more resources frees them first and calls super last, as
     * BackgroundNodeChainExecutor does.
     */
    protected static abstract class NodeChainExecutorBase<InputData_T, ProcessData_T, OutputData_T> {
        //
        // Member
        //
        protected final NodeChain<ProcessData_T, OutputData_T> mNodeChain;

        //
        // Constructor
        //
        protected NodeChainExecutorBase(NodeChain<ProcessData_T, OutputData_T> nodeChain) {
            mNodeChain = nodeChain;
        }

        public void release() {
            mNodeChain.release();
        }

        public abstract OutputData_T execute(InputData_T inputData, ExtraBundle extraBundle);
    }

    /**
     * Runs the chain on one worker thread, at most one frame at a time. A frame is copied into a
     * single reused NV21 buffer only when some node needs processing and the previous task has
     * finished; frames arriving while a task runs are dropped. The copy completes before
     * submission, and the buffer is not written again until that task's future is done, so the
     * worker never reads a frame that is still being copied.
     */
    protected static class BackgroundNodeChainExecutor extends NodeChainExecutorBase<Image, ImageBuffer, Void> {
        private static final CLog.Tag TAG = new CLog.Tag(BackgroundNodeChainExecutor.class.getSimpleName());

        /**
         * A single-thread pool, so tasks never run at the same time as each other.
         */
        private final ExecutorServiceEx mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        private final List<Node.CoreInterface<ImageBuffer>> mNodeCoreInterfaceList = new ArrayList<>();
        /**
         * Size used for the one buffer allocation, made on the first executed frame. Later frames
         * reuse that buffer, so they must fit within this size.
         */
        private final Size mImageSize;
        private ImageBuffer mImageBuffer;
        private Future<?> mFuture;

        /**
         * Gathers each node's core interface for the port type of the chain's key.
         * checkAvailableNode can then poll every node without going through the chain.
         */
        public BackgroundNodeChainExecutor(NodeChain<ImageBuffer, Void> nodeChain, Size size) {
            super(nodeChain);
            mImageSize = size;
            Node.PortType<ImageBuffer> portForCopy = nodeChain.getKey().getPortType();
            for (Node node : nodeChain.getNodeList()) {
                mNodeCoreInterfaceList.add(node.getCoreInterface(portForCopy));
            }
        }

        @Override
        public synchronized Void execute(Image frontImage, ExtraBundle extraBundle) {
            if (checkAvailableNode()) {
                // A null future means no task has been submitted yet; otherwise the frame is
                // skipped while the previous task is still running.
                if (Objects.isNull(mFuture) || mFuture.isDone()) {
                    try {
                        // The shutdown check keeps a call arriving after release from allocating a
                        // new buffer that nothing would free.
                        if (!mThreadPool.isShutdown()) {
                            if (Objects.isNull(mImageBuffer)) {
                                mImageBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(mImageSize), new ImageInfo(frontImage, null));
                            }
                            // Rewinding before each copy makes every frame start writing at
                            // position 0 of the reused buffer.
                            mImageBuffer.rewind();

                            ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(frontImage);
                            // Packed frames are copied as they are. Any other layout goes through
                            // convertFlexibleYuvToPackedNV21 into the same buffer, so the chain
                            // always receives packed data.
                            if (strideInfo.isPackedFormat()) {
                                mImageBuffer.putAndUpdateImageInfo(frontImage, null);
                            } else {
                                ImageUtils.convertFlexibleYuvToPackedNV21(frontImage, mImageBuffer);
                            }
                            mFuture = mThreadPool.submit(new BackgroundNodeChainTask(extraBundle));
                        }
                    } catch (Exception e) {
                        CLog.e(TAG, "execute fail - " + e);
                    }
                }
            }
            return null;
        }

        /**
         * The same for a frame that a {@link CamDevice.MainPreviewCallback} has already packed as
         * NV21: it is copied into the reused buffer as it is.
         */
        public synchronized Void execute(ImageBuffer frontImage, ExtraBundle extraBundle) {
            // Unlike the Image overload, the copy here sits outside the try. An exception from the
            // copy reaches the caller, and only the submission is guarded.
            if (checkAvailableNode() && (Objects.isNull(mFuture) || mFuture.isDone()) && !mThreadPool.isShutdown()) {
                if (Objects.isNull(mImageBuffer)) {
                    mImageBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(mImageSize),
                            new ImageInfo(frontImage.getImageInfo()));
                }
                // Both buffers are rewound before the copy, and the target is rewound again after
                // it, so the task reads from position 0.
                mImageBuffer.rewind();
                frontImage.rewind();
                frontImage.get(mImageBuffer);
                mImageBuffer.rewind();
                try {
                    mFuture = mThreadPool.submit(new BackgroundNodeChainTask(extraBundle));
                } catch (Exception e) {
                    CLog.e(TAG, "execute fail - " + e);
                }
            }
            return null;
        }

        /**
         * The pool is shut down first so the execute methods stop submitting. The buffer is then
         * freed under the executor lock those methods also hold, and the chain is released last.
         */
        @Override
        public void release() {
            mThreadPool.shutdownSafely(TAG, 3L);
            synchronized (this) {
                if (!Objects.isNull(mImageBuffer)) {
                    mImageBuffer.release();
                    mImageBuffer = null;
                }
            }
            super.release();
        }

        /**
         * An empty node list gives false, so such an executor never submits work.
         */
        private boolean checkAvailableNode() {
            for (Node.CoreInterface<ImageBuffer> nodeCoreInterface : mNodeCoreInterfaceList) {
                if (nodeCoreInterface.needProcess()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The task reads the executor's buffer field when it runs, not a reference taken at
         * submission. Only InvalidOperationException is caught; any other exception ends up in the
         * Future, which this class checks only with isDone.
         */
        private class BackgroundNodeChainTask implements Runnable {
            private final ExtraBundle mBundle;

            private BackgroundNodeChainTask(ExtraBundle extraBundle) {
                mBundle = extraBundle;
            }

            @Override
            public void run() {
                try {
                    mNodeChain.process(mImageBuffer, mBundle);
                } catch (InvalidOperationException e) {
                    CLog.e(TAG, "BackgroundNodeChainTask fail - " + e);
                }
            }
        }
    }

    /**
     * Session states of the device connection. checkTransitState enforces the moves listed in
     * Rule, and checkState guards operations that need a given state.
     */
    protected enum CamDeviceSessionState {
        DISCONNECTING, DISCONNECTED, CONNECTING, RECONNECTING, CONNECTED, CONNECT_FAILED, DEVICE_CLOSED;

        /**
         * Kept in a nested holder class so the table is built on first use, after every enum
         * constant exists and values() returns them all.
         */
        private static class Rule {
            private static final Map<CamDeviceSessionState, List<CamDeviceSessionState>> POSSIBLE_NEXT_STATES = new HashMap<CamDeviceSessionState, List<CamDeviceSessionState>>();

            static {
                // DISCONNECTED, CONNECT_FAILED and DEVICE_CLOSED may only move to CONNECTING.
                // CONNECTING and RECONNECTING may end in CONNECTED, CONNECT_FAILED, DISCONNECTED
                // or DEVICE_CLOSED. Example: DISCONNECTED to CONNECTING to CONNECTED to
                // DISCONNECTING to DISCONNECTED is allowed, while CONNECTED to CONNECTING throws.
                for (CamDeviceSessionState currentState : values()) {
                    List<CamDeviceSessionState> possibleNextStates = null;

                    switch (currentState) {
                        case CONNECTING:
                        case RECONNECTING:
                            possibleNextStates = Arrays.asList(DISCONNECTED, CONNECTED, CONNECT_FAILED, DEVICE_CLOSED);
                            break;
                        case CONNECTED:
                            possibleNextStates = Arrays.asList(RECONNECTING, DISCONNECTING, DISCONNECTED, DEVICE_CLOSED);
                            break;
                        case DISCONNECTING:
                            possibleNextStates = Arrays.asList(DISCONNECTED, DEVICE_CLOSED);
                            break;
                        case DISCONNECTED:
                        case CONNECT_FAILED:
                        case DEVICE_CLOSED:
                            possibleNextStates = Collections.singletonList(CONNECTING);
                            break;
                    }

                    POSSIBLE_NEXT_STATES.put(currentState, possibleNextStates);
                }
            }
        }

        /**
         * Returns this so calls can be chained, and throws IllegalStateException naming both
         * states when they differ.
         */
        public CamDeviceSessionState checkState(CamDeviceSessionState state) {
            if (this != state) {
                throw new IllegalStateException(String.format(Locale.UK, "checkState is fail - current %s state is not %s state", name(), state.name()));
            }

            return this;
        }

        /**
         * Passes when the current state is any of the listed ones. An empty list always throws.
         */
        public CamDeviceSessionState checkState(List<CamDeviceSessionState> states) {
            if (!states.contains(this)) {
                throw new IllegalStateException(String.format(Locale.UK, "checkState is fail - current %s state is not in %s states", name(), Arrays.deepToString(states.toArray())));
            }

            return this;
        }

        /**
         * Never returns false; a move missing from the table throws IllegalStateException instead.
         */
        public boolean checkTransitState(CamDeviceSessionState nextState) {
            final List<CamDeviceSessionState> possibleNextStates = Rule.POSSIBLE_NEXT_STATES.get(this);
            if (!possibleNextStates.contains(nextState)) {
                throw new IllegalStateException(String.format(Locale.UK, "checkTransitState is fail - invalid state transition: current %s state -> next %s state", name(), nextState.name()));
            }

            return true;
        }

        public boolean compareState(CamDeviceSessionState state) {
            return this == state;
        }
    }
}
