/*
 * Runs a slow motion (high-speed) capture session and feeds its preview frames to two background
 * detectors. connectCamDevice checks the configuration and stores the surfaces. On reconnect it
 * first releases the old nodes. It then starts initializeMaker on a background thread and opens a
 * high-speed capture session. initializeMaker builds a background node chain: an event-detection
 * node followed by a palm node. The preview callback pushes each YUV frame into that chain, and
 * the two node callbacks forward results to the registered event callbacks. The preview and record
 * starters derive per-stream request counts from the upper bound of the AE target FPS range.
 * mPreviewProcessLock guards node creation and release against concurrent use from the preview
 * thread.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * SlowMotionVideoMaker is a MakerInterface's implementation for slow motion video stream.
 * {@link CamDevice} could be used in
 * {@link #connectCamDevice(CamDevice, DeviceConfiguration, StateCallback,
 * Handler)}.
 * <p>
 * The Surface for preview is optional. If you want to preview screen, please supply the Surface.
 */
class SlowMotionVideoMaker extends VideoMakerBase {
    /**
     * Log tag built from the class's simple name; also returned by getMakerTag so shared
     * base-class logging uses the same tag.
     */
    private static final CLog.Tag SLOWMOTION_VIDEO_TAG = new CLog.Tag(SlowMotionVideoMaker.class.getSimpleName());

    /**
     * Created in initializeMaker and set to null in releaseMaker, so it is null before
     * initialization finishes and after every release.
     */
    private EventDetectionNodeBase mEventDetectionNode;
    /**
     * Palm detector node with the same lifetime as mEventDetectionNode; it is the second node in
     * the background chain.
     */
    private DmcPalmNode mDmcPalmNode;

    /**
     * Receives preview buffers from the main preview callback and runs them through the background
     * node chain. It is released and cleared under mPreviewProcessLock so the preview thread never
     * uses a released executor.
     */
    private BackgroundNodeChainExecutor mSlowMotionBgNodeChainExecutor;

    /**
     * Event detection node callback
     *
     * @note Do Not call the Maker function directly because this method will be called in preview thread.
     */
    private final EventDetectionNodeBase.NodeCallback mEventDetectionNodeCallback = new EventDetectionNodeBase.NodeCallback() {
        // The callback field is read on each call, so a callback registered later receives the
        // results that follow. When no callback is set, the result is only logged.
        @Override
        public void onEventDetectionResult(SlowMotionEvent[] eventResult) {
            CLog.i(SLOWMOTION_VIDEO_TAG, "onEventDetectionResult %s", Arrays.toString(eventResult));
            Optional.ofNullable(mSlowMotionEventDetectionEventCallback)
                    .ifPresent(callback -> callback.onEventDetectionResult(eventResult, mCamDevice));
        }
    };

    /**
     * Palm detection node callback
     *
     * @note Do Not call the Maker function directly because this method will be called in preview thread.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        // Passes the palm rectangle and its timestamp to the registered palm callback together
        // with the current device. Nothing happens when no callback is set.
        @Override
        public void onPalmRect(Long timestamp, Rect palmDetect_rect) {
            Optional.ofNullable(mPalmDetectionEventCallback)
                    .ifPresent(callback -> callback.onPalmDetection(timestamp, palmDetect_rect, mCamDevice));
        }
    };

    /**
     * <p>Constructor for SlowMotionVideoMaker.</p>
     *
     * @param handler the handler
     * @param context Context
     */
    public SlowMotionVideoMaker(Handler handler, Context context) {
        // The preview callback format is fixed to YUV_420_888 here; connectCamDevice later passes
        // it into the session's ImageCbConfig.
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        // init main preview callback
        mCamDeviceMainPreviewCallback = new CamDevice.MainPreviewCallback() {
            // The executor call runs only when lockIfFlagEnabled returns true. The unlock sits in
            // finally so the lock is freed even if execute throws. While it is held, releaseMaker
            // cannot clear the executor in the middle of a frame.
            @Override
            public void onPreviewImageAvailable(ImageBuffer previewBuffer, CamCapability camCapability) {
                // If image process lock is locked, Main Preview frames should be skipped according to it's flag enabled state
                if (mPreviewProcessLock.lockIfFlagEnabled()) {
                    try {
                        // push input to slow motion video node chain
                        mSlowMotionBgNodeChainExecutor.execute(previewBuffer, new ExtraBundle());
                    } finally {
                        mPreviewProcessLock.unlock();
                    }
                }
            }
        };
    }

    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              StateCallback callback, Handler handler) throws CamAccessException {
        // All parameter and state checks come before any member is assigned, so a rejected call
        // leaves the previously stored surfaces and device untouched.
        CLog.i(SLOWMOTION_VIDEO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(callback)));
        // ======== Parameter Check ========
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(callback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);
        // Passing the same device that is already stored counts as a reconnect. The same flag
        // picks RECONNECTING or CONNECTING for both the transition check and the final state set
        // at the end.
        boolean reconnect = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(reconnect ?
                CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // ======== Save Members ========
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(
                callback, Optional.ofNullable(handler).orElse(mEventHandler));

        // Parse Preview Size Parameter
        Size mainPreviewSurfaceSize = null;
        // An explicit size in the configuration wins; otherwise the size is read from the preview
        // surface. If neither is given, the size stays null and null is passed into the surface
        // and callback configs.
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                // A surface whose buffer queue was abandoned cannot report its size, so the
                // connect is aborted as an invalid operation before any member changes.
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
            }
        }

        // These stored surfaces are read later by the repeating-key setup below and by the request
        // counts in the repeating starters.
        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mRecorderSurface = deviceConfiguration.getRecorderSurface();
        mExtraSurface = deviceConfiguration.getExtraSurface();
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();


        // ======== Config CamDeviceParameters ========
        createMakerRequestBuilder();
        // Only session keys the device capability lists by name are meant to be applied, taken
        // from the parameters in the configuration.
        setSessionKeys(camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect the old node chain is released before the initialize thread starts. That
        // way initializeMaker rebuilds the nodes for the newly stored preview size rather than
        // keeping the old ones.
        if (reconnect) {
            enableProcesses(false);

            // releaseMaker Maker to create new capture session with high speed
            TraceWrapper.traceBegin(SLOWMOTION_VIDEO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Initialization runs in parallel with session creation. On failure the thread is joined
        // before releaseMaker, so the release clears the nodes that initialization has finished
        // building.
        startInitializeMakerThread();

        // ======== Connect CamDevice ========
        // Config SurfaceConfig
        CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface, mMainPreviewSurfaceOption,
                        null, mainPreviewSurfaceSize, deviceConfiguration.getMainPreviewSurfaceSource()),
                new CamDevice.SessionConfig.DefaultSurfaceConfig(mRecorderSurface, mRecordSurfaceOption, null),
                new CamDevice.SessionConfig.ExtraSurfaceConfig(mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal)
        );

        // Config PreviewCbConfig
        CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mainPreviewSurfaceSize, mMainPreviewCbOption, null), null);

        // Config BuilderConfig
        CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap, mPictureRequestBuilderMap, mRecordRequestBuilderMap);

        // Config SessionConfig
        try {
            // A high-speed session is required for slow motion. Its builder maps and camera
            // parameters come from the request builder created above and from the configuration.
            camDevice.createHighSpeedCaptureSession(new CamDevice.SessionConfig(surfaceConfig, previewCbConfig,
                    builderConfig, buildCameraParameter(deviceConfiguration.getParameters()), getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createHighSpeedCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // ======== Config Repeating Mode ========

        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        // Each repeating key is enabled only for a surface that was actually supplied; a null
        // recorder or extra surface disables its key.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_RECORD_SURFACE, mRecorderSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);

        // The state moves to RECONNECTING or CONNECTING only after the session request succeeds;
        // both failure paths throw before reaching this line.
        setCamDeviceSessionState(reconnect ?
                CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    /**
     * <p>
     * Start to repeating of high speed capture requests for preview.
     * <p>
     * Main preview callback, preview surface and extra surface are requested
     * only when their repeating modes are enabled.
     *
     * @return the request id of the repeating requests
     * @throws CamAccessException - if camera device is closed
     * @see MakerInterface#startPreviewRepeating
     */
    synchronized public int startPreviewRepeating() throws CamAccessException {
        // Requires a non-null AE target FPS range and the CONNECTED state. The range is validated
        // before the state check, so a bad FPS value is reported even in the wrong state.
        CLog.v(SLOWMOTION_VIDEO_TAG, "startPreviewRepeating");
        // ======== Get needed information from MakerPublicSettings ========
        Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startPreviewRepeating fail - aeTargetFpsRange is null");
        }
        // Only the upper bound is used. For example, a range of 30 to 240 gives 240, which passes
        // the check and yields 240 / 60 = 4 requests per enabled stream.
        int maxAeTargetFps = aeTargetFpsRange.getUpper();

        // ==== Check more assumption/state for preview

        // maxAeTargetFps should be a multiple of 60 and at least 120,
        // otherwise throw invalid operation exception
        if (120 > maxAeTargetFps || maxAeTargetFps % 60 != 0) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "startHighSpeedPreviewRepeating fail - wrong maxAeTarget(%d)", maxAeTargetFps));
        }
        // A CONNECTED session is needed, meaning connectCamDevice must have completed before this
        // call.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);


        // ======== Preview callback buffer preparation ========
        int repeatingCnt = maxAeTargetFps / 60;

        // The callback forwarder is sized for a padded NV21 buffer of the stored preview size. An
        // illegal argument, such as an unusable size, is turned into an InvalidOperationException.
        try {
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        // Requests preview repeating requests
        try {
            // Each enabled stream gets repeatingCnt requests per burst and each disabled stream
            // gets 0. At 240 fps, preview callback, preview surface and extra surface each get 4.
            return mCamDevice.startHighSpeedPreviewRepeating(
                    CamDeviceRequestCnt.create()
                            .setMainPreviewCbRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(
                                    RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK) ? repeatingCnt : 0)
                            .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(
                                    RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? repeatingCnt : 0)
                            .setExtraRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(
                                    RepeatingModeManager.RepeatingMode.EXTRA_SURFACE) ? repeatingCnt : 0)
                            .build(),
                    getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startHighSpeedPreviewRepeating fail", e);
        }
    }

    /**
     * <p>
     * Start to repeating of high speed capture requests for recording.
     * <p>
     * Record surface, main preview callback, preview surface and extra surface are requested
     * only when their repeating modes are enabled. Main preview callback is also requested
     * while slow motion event detection is activated.
     *
     * @return the request id of the repeating requests
     * @throws CamAccessException - if camera device is closed
     * @see MakerInterface#startRecordRepeating
     */
    synchronized public int startRecordRepeating() throws CamAccessException {
        // Validation and buffer setup mirror startPreviewRepeating, but only the record stream is
        // sent at the full repeating count.
        CLog.v(SLOWMOTION_VIDEO_TAG, "startRecordRepeating");
        // Need to wait for record surface preparation is done
        if (mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            // The wait happens only when the capability requires record pre-allocation and the
            // latch has not reached zero. A 5 second timeout or an interrupt is only logged, and
            // recording starts anyway.
            if (mSurfacePreparedLatch.getCount() > 0) {
                try {
                    CLog.i(SLOWMOTION_VIDEO_TAG, "startRecordRepeating - prepareSurface wait E");
                    if(!mSurfacePreparedLatch.await(5L, TimeUnit.SECONDS)){
                        CLog.e(TAG, "startRecordRepeating - can't wait for preparing of surface is done for 5 sec");
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "startRecordRepeating - getting interrupt during wait for preparing of surface is done");
                }
                CLog.i(SLOWMOTION_VIDEO_TAG, "startRecordRepeating - prepareSurface wait X");
            }
        }

        // ======== Get needed information from MakerPublicSettings ========
        Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startRecordRepeating fail - aeTargetFpsRange is null");
        }
        // Same rule as for preview: 240 yields a record count of 4, while values below 120 or not
        // divisible by 60 are rejected.
        int maxAeTargetFps = aeTargetFpsRange.getUpper();

        // ==== Check more assumption/state for record
        // maxAeTargetFps should be a multiple of 60 and at least 120,
        // otherwise throw invalid operation exception
        if (120 > maxAeTargetFps || maxAeTargetFps % 60 != 0) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "startHighSpeedRecordRepeating fail - wrong maxAeTarget(%d)", maxAeTargetFps));
        }
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);


        // ======== Preview callback buffer preparation ========
        int repeatingCnt = maxAeTargetFps / 60;

        try {
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        // Requests record repeating requests
        try {
            // At 240 fps this requests 4 record frames and 1 each for preview callback, preview
            // surface and extra surface. The preview callback stream is also requested when the
            // event-detection node is activated, even if its repeating mode is off.
            return mCamDevice.startHighSpeedRecordRepeating(
                    CamDeviceRequestCnt.create()
                            .setRecordRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.RECORD_SURFACE) ?
                                    repeatingCnt : 0)
                            // Even if MAIN_PREVIEW_CALLBACK is disabled, it could be enabled when SlowMotionDetection is enabled
                            .setMainPreviewCbRequestCnt(
                                    mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK)
                                            || (mEventDetectionNode != null && mEventDetectionNode.isActivated()) ? 1 : 0)
                            .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? 1 : 0)
                            .setExtraRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE) ? 1 : 0)
                            .build(),
                    getCamDeviceRecordStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startHighSpeedRecordRepeating fail", e);
        }
    }

    @Override
    protected void onRecordRequestApplied(int sequenceId) {
        // Runs when the record request takes effect. The lock keeps releaseMaker from clearing the
        // node during the call, and the call is skipped when the lock is not taken.
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                mEventDetectionNode.initEventDetection();
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    @Override
    public void onRecordRequestRemoved(int sequenceId) {
        // Mirrors onRecordRequestApplied: event detection is released when the record request is
        // removed, under the same conditional lock.
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                mEventDetectionNode.releaseEventDetection();
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    @Override
    protected MakerPrivateCommand[] getAvailableMakerPrivateCommandsInternal() {
        // The only private command offered; setPrivateCommandInternal rejects anything else.
        return new MakerPrivateCommand[]{
                MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT
        };
    }

    @Override
    protected int setPrivateCommandInternal(MakerPrivateCommand privateCommand) {
        // This command path never assigns a request id, so a supported command always returns -1.
        int requestId = -1;

        switch (privateCommand.getID()) {
            case REQUEST_SLOWMOTION_EVENT_RESULT: {
                mEventDetectionNode.requestEventDetectionResult();
                break;
            }
            default: {
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateCommand: %s is not supported in %s", privateCommand.toString(), this.getClass().getSimpleName()));
            }
        }

        return requestId;
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE,
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        // Each value is read live from the node and boxed, then cast unchecked to T. The cast
        // relies on each key's declared type matching the boxed type returned here.
        switch (privateKey.getID()) {
            case ENABLE_SLOWMOTION_EVENT_DETECT:
                return (T) Boolean.valueOf(mEventDetectionNode.isActivated());
            case ENABLE_PALM_DETECTION:
                return (T) Boolean.valueOf(mDmcPalmNode.isActivated());
            case DEVICE_ORIENTATION:
                return (T) Integer.valueOf(mDmcPalmNode.getDeviceOrientation());
            case PALM_DETECTION_INTERVAL:
                return (T) Long.valueOf(mDmcPalmNode.getInterval());
            case PALM_DETECTION_MODE:
                return (T) Integer.valueOf(mDmcPalmNode.getMode());

            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateKey: %s is not supported in %s", privateKey.toString(), this.getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T privateSetting) {
        // Stays -1 unless a palm branch returns an id from applyRepeatingKey.
        int requestId = -1;

        try {
            switch (privateKey.getID()) {
                case ENABLE_SLOWMOTION_EVENT_DETECT: {
                    CLog.i(SLOWMOTION_VIDEO_TAG, "ENABLE_SLOWMOTION_EVENT_DETECT: " + privateSetting);
                    // true initializes the event detector and false deinitializes it; this path
                    // returns no request id.
                    if ((boolean) privateSetting) {
                        mEventDetectionNode.initialize(true);
                    } else {
                        mEventDetectionNode.deinitialize();
                    }
                    break;
                }
                case ENABLE_PALM_DETECTION: {
                    // The boolean chooses between mode 2 and mode 0, and the same boolean turns
                    // the palm-detection repeating key on or off.
                    if ((boolean) privateSetting) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    requestId = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) privateSetting);
                    break;
                }
                case DEVICE_ORIENTATION: {
                    mDmcPalmNode.setDeviceOrientation((int) privateSetting);
                    break;
                }
                case PALM_DETECTION_INTERVAL: {
                    mDmcPalmNode.setInterval((long) privateSetting);
                    break;
                }
                case PALM_DETECTION_MODE: {
                    // Here the node's own setMode result, not the requested value, decides whether
                    // the palm repeating key is enabled.
                    boolean repeatingEnable = mDmcPalmNode.setMode((int) privateSetting);
                    requestId = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                }
                default: {
                    throw new UnsupportedOperationException(String.format(Locale.UK,
                            "privateKey: %s is not supported in %s", privateKey.toString(), this.getClass().getSimpleName()));
                }
            }

        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(SLOWMOTION_VIDEO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // Device access failures are not swallowed; they are rethrown wrapped as
            // InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return requestId;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(SLOWMOTION_VIDEO_TAG, "initializeMaker E");
        // The whole chain is built while mPreviewProcessLock is held, so the preview callback and
        // record hooks cannot see the node fields and executor half assigned.
        CamCapability camCapability = mCamDevice.getCamCapability();

        mPreviewProcessLock.lock();
        try {
            // The event-detection node comes from NodeFactory, while the palm node is constructed
            // directly with lens facing and sensor orientation from the capability.
            mEventDetectionNode = NodeFactory.create(
                    EventDetectionNodeBase.class, mMainPreviewSurfaceSize, mEventDetectionNodeCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            // Background preview node chain
            NodeChain<ImageBuffer, Void> slowMotionBgPrevNodeChain =
                    new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(
                            2,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            // Nodes run in insertion order: event detection first, then palm detection, both on
            // the background preview port.
            slowMotionBgPrevNodeChain.addNode(mEventDetectionNode, EventDetectionNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            slowMotionBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor gets the same preview size the nodes were built with, which
            // connectCamDevice stored before initialization started.
            mSlowMotionBgNodeChainExecutor = new BackgroundNodeChainExecutor(slowMotionBgPrevNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SLOWMOTION_VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(SLOWMOTION_VIDEO_TAG, "releaseMaker");

        // Takes the same lock as the preview callback, so release waits for any frame that is
        // still being processed.
        mPreviewProcessLock.lock();
        try {
            // The null check lets release run repeatedly, on reconnect and after a failed connect,
            // without error. The executor is released before its reference is dropped.
            if (mSlowMotionBgNodeChainExecutor != null) {
                mSlowMotionBgNodeChainExecutor.release();
                mSlowMotionBgNodeChainExecutor = null;
            }
            // After this, private settings and record hooks that touch the nodes need
            // initializeMaker to run again.
            mEventDetectionNode = null;
            mDmcPalmNode = null;

        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 13;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SLOWMOTION_VIDEO_TAG;
    }
}
