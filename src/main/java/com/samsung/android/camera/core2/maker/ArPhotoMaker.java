/*
 * Runs a camera preview pipeline that applies beauty, face landmark, human tracking, facial
 * attribute and face recognition processing to YUV preview frames. connectCamDevice checks the
 * configuration, records the device and surfaces, and starts initializeMaker on a separate thread.
 * That thread builds the nodes and two pairs of node chains while the capture session is being
 * created. For each preview frame, the main preview callback picks one chain pair by the beauty
 * face retouch level and forwards the frame to the client. Node callbacks pass results to the
 * client event callbacks, and the private-setting getter map and setter switch read and change
 * node state. mPreviewProcessLock serializes frame processing against node creation in
 * initializeMaker and teardown in releaseMaker.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Photo maker whose preview frames come to the app through a YUV callback instead of being drawn
 * directly by the HAL. The class swaps in its own nodes and chains on top of PhotoMakerBase.
 */
class ArPhotoMaker extends PhotoMakerBase {

    /**
     * Log tag for this maker, also used to build trace section names and returned by getMakerTag.
     */
    private static final CLog.Tag AR_PHOTO_TAG = new CLog.Tag(ArPhotoMaker.class.getSimpleName());


    /**
     * Chain 1 holds only the beauty node. Its output becomes the produced preview frame whenever
     * the face retouch level is above zero.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Chain 2 holds human tracking followed by facial attribute. It is used for frames where the
     * face retouch level is zero or lower.
     */
    private NodeChain<Image, Image> mPreviewNodeChain2;
    /**
     * Runs background chain 3 (face landmark, then human tracking) on the same frames that go
     * through chain 1.
     */
    private BackgroundNodeChainExecutor mArBgNodeChainExecutor;
    /**
     * Runs background chain 4 (face landmark only) on the same frames that go through chain 2.
     */
    private BackgroundNodeChainExecutor mArBgNodeChainExecutor2;

    /**
     * Node fields stay null until initializeMaker runs and are set back to null by releaseMaker.
     * Getter lookups in that window fail and are reported as UnsupportedOperationException by
     * getPrivateSettingInternal.
     */
    private BeautyNodeBase mBeautyNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    private FaceRecognitionNodeBase mFaceRecognitionNode;
    private FacialAttributeNodeBase mFacialAttributeNode;
    private HumanTrackingNodeBase mHumanTrackingNode;

    // Nodes are looked up when a getter is called, as they are created later in initializeMaker
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mArPhotoGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{

        put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
        put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
        put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
        // Orientation is read back from the beauty node only, although setPrivateSettingInternal
        // writes it to the beauty, landmark and tracking nodes.
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
        // These ENABLE entries report whether the node is activated, not a stored flag.
        // setPrivateSettingInternal changes that state through initialize and deinitialize.
        put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, () -> mFaceLandmarkNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_FACE_RECOGNITION, () -> mFaceRecognitionNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_FACIAL_ATTRIBUTE, () -> mFacialAttributeNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_HUMAN_TRACKING, () -> mHumanTrackingNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
        put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
        put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
        put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, () -> mFaceLandmarkNode.getFaceLandmarkMode());
        put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, () -> mFaceLandmarkNode.getFaceLandmarkType());
        put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_EXPRESSION_MODE, () -> mFacialAttributeNode.getFacialExpressionMode());
        put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_INTERVAL, () -> mFacialAttributeNode.getInterval());
        put(MakerPrivateKey.ID.HUMAN_TRACKING_MODE, () -> mHumanTrackingNode.getModeConfig());
        put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
    }};

    /**
     * Of the beauty node's events, only software face detection results reach a client callback;
     * the other events are ignored.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {

        @Override
        public void onError() {
        }

        @Override
        public void onPreviewProcessResult(int requestKey, Object data) {
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformData) {
        }

        @Override
        public void onSwFaceDetection(Face[] results) {
            // mCamDevice is read from the field at delivery time with no local copy, so the
            // listener can receive null when no device is connected.
            Optional.ofNullable(mSwFaceDetectionEventCallback).ifPresent(callback -> callback.onSwFaceDetection(results, mCamDevice));
        }
    };

    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {

        @Override
        public void onFaceLandmarkData(byte[] landmarkData) {
            // Copies the field once, so the null check and the device passed to the listener are
            // the same object even if the field changes meanwhile. Events are dropped while no
            // device is connected.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceLandmarkEventCallback).ifPresent(callback -> callback.onFaceLandmarkData(landmarkData, camDevice));
            }
        }
    };

    private final FaceRecognitionNodeBase.NodeCallback mFaceRecognitionNodeCallback = new FaceRecognitionNodeBase.NodeCallback() {

        @Override
        public void onError(int errorReason) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceRecognitionEventCallback).ifPresent(callback -> callback.onError(errorReason, camDevice));
            }
        }

        @Override
        public void onExtractFeatureData(FaceRecognitionFeatureData[] faceRecognitionData) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceRecognitionEventCallback).ifPresent(callback -> callback.onExtractFeatureData(faceRecognitionData, camDevice));
            }
        }
    };

    private final FacialAttributeNodeBase.NodeCallback mFacialAttributeCallback = new FacialAttributeNodeBase.NodeCallback() {

        @Override
        public void onError(int errorCode) {
            // Like software face detection, this passes mCamDevice straight from the field without
            // a null check.
            Optional.ofNullable(mFacialAttributeEventCallback).ifPresent(callback -> callback.onError(errorCode, mCamDevice));
        }

        @Override
        public void onFacialAttributeResult(long timeStamp, byte[] attributeResults) {
            Optional.ofNullable(mFacialAttributeEventCallback).ifPresent(callback -> callback.onFacialAttributeResult(timeStamp, attributeResults, mCamDevice));
        }
    };

    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback = new HumanTrackingNodeBase.NodeCallback() {
        @Override
        public void onHumanTrackingData(byte[] trackingData, Rect[] faceLocations, Rect[] bodyLocations) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // Logs the face and body counts. Both arrays must be non-null here, or reading
                // length throws before the listener is called.
                CLog.i(AR_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d", faceLocations.length, bodyLocations.length);
                Optional.ofNullable(mHumanTrackingEventCallback).ifPresent(callback -> callback.onHumanTrackingData(trackingData, faceLocations, bodyLocations, camDevice));
            }
        }
    };

    /**
     * The preview callback format is fixed to YUV_420_888. With mPreviewUpdateByHal false,
     * connectCamDevice prepares private surfaces and drives the preview through the main preview
     * callback.
     */
    public ArPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = false;

        // Runs once per preview frame. If lockIfFlagEnabled does not take the lock, the whole
        // frame is skipped, including the extra frame and the client preview callback.
        mCamDeviceMainPreviewCallback = (previewFrame, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The retouch level chooses the path. For example, level 3 sends the frame
                    // through chain 1 plus background chain 3, and level 0 sends it through chain
                    // 2 plus background chain 4. In both cases the background execute is submitted
                    // before the foreground process call.
                    int beautyFaceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.i(AR_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - beautyFaceRetouchLevel=%d", beautyFaceRetouchLevel);
                    if (beautyFaceRetouchLevel > 0) {
                        mArBgNodeChainExecutor.execute(previewFrame, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain.process(previewFrame));
                    } else {
                        mArBgNodeChainExecutor2.execute(previewFrame, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain2.process(previewFrame));
                    }

                    // The extra preview frame and the client callback get the original camera
                    // frame, not the chain output passed to producePreviewFrame.
                    produceExtraPreviewFrame(previewFrame);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(AR_PHOTO_TAG, mMainPreviewCallback, previewFrame, mCamDevice);
                } finally {
                    // Unlocking in finally keeps an exception thrown by a chain from leaving the
                    // lock held. A held lock would block initializeMaker and releaseMaker, which
                    // call lock().
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    /**
     * Synchronized so that two connects cannot interleave their field updates and thread starts.
     * Connecting the device that is already held counts as a reconnect and rebuilds all nodes.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice,
                                              DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback makerStateCallback,
                                              Handler makerStateCallbackHandler) throws CamAccessException {
        CLog.i(AR_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(makerStateCallback)));
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(makerStateCallback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // The transition is checked before any field is changed, so a refused transition leaves
        // the previous connection state untouched.
        final boolean isReconnecting = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(isReconnecting ? MakerBase.CamDeviceSessionState.RECONNECTING
                : MakerBase.CamDeviceSessionState.CONNECTING);

        // The state callback is wrapped to post on the given handler, or on mEventHandler when the
        // handler is null.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(makerStateCallback,
                Optional.ofNullable(makerStateCallbackHandler).orElse(mEventHandler));

        // An explicit size takes priority; otherwise the size is queried from the surface. If both
        // are absent, the size stays null and is passed on to the session configs and node init
        // params as null.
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

        // The device and preview size must be stored before startInitializeMakerThread, because
        // initializeMaker reads mCamDevice and mMainPreviewSurfaceSize.
        final CamCapability camCapability = camDevice.getCamCapability();
        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = previewSurfaceSize;
        mExtraSurface = deviceConfiguration.getExtraSurface();
        createMakerRequestBuilder();
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(), deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect, processing is disabled and the old nodes are released before the new
        // initialization thread starts. This way the new thread does not overwrite node fields
        // that are still in use.
        if (isReconnecting) {
            enableProcesses(false);
            TraceWrapper.traceBegin(AR_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }
        // Initialization runs alongside session creation. The failure paths below join this thread
        // before releaseMaker, so release also covers the nodes that thread just built.
        startInitializeMakerThread();

        CamDevice.SessionConfig.PreviewSurfaceConfig previewSurfaceConfig = new CamDevice.SessionConfig.PreviewSurfaceConfig(
                mMainPreviewSurface, mMainPreviewSurfaceOption, null, previewSurfaceSize,
                deviceConfiguration.getMainPreviewSurfaceSource());

        CamDevice.SessionConfig.ExtraSurfaceConfig extraSurfaceConfig = new CamDevice.SessionConfig.ExtraSurfaceConfig(
                mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal);

        CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(
                previewSurfaceConfig, null, extraSurfaceConfig);

        CamDevice.SessionConfig.ImageCbConfig mainPreviewCb = new CamDevice.SessionConfig.ImageCbConfig(
                mMainPreviewCbImageFormat, previewSurfaceSize, mMainPreviewCbOption, null);
        // A sub-preview callback is configured only when the capability reports support for it;
        // otherwise PreviewCbConfig receives null.
        CamDevice.SessionConfig.ImageCbConfig subPreviewCb = null;
        if (camCapability.getSamsungFeatureSubPreviewCbAvailable()) {
            subPreviewCb = new CamDevice.SessionConfig.ImageCbConfig(
                    mSubPreviewCbImageFormat, previewSurfaceSize, mSubPreviewCbOption, null);
        }
        CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = new CamDevice.SessionConfig.PreviewCbConfig(mainPreviewCb, subPreviewCb);

        CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, null, null);

        // If session creation fails, the initialization thread is joined and the maker released. A
        // CamDeviceException is wrapped as InvalidOperationException, while a CamAccessException
        // is rethrown unchanged.
        try {
            CLog.i(AR_PHOTO_TAG, "createCaptureSession E");
            camDevice.createCaptureSession(new CamDevice.SessionConfig(surfaceConfig,
                    previewCbConfig,
                    null, null, null, null, null,
                    builderConfig,
                    buildCameraParameter(deviceConfiguration.getParameters()),
                    mCamDeviceSessionStateCallback));
            CLog.i(AR_PHOTO_TAG, "createCaptureSession X");
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // Repeating keys are enabled only after the session exists. Each key is enabled only when
        // its surface is present.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);

        // With mPreviewUpdateByHal set false in the constructor, the else branch runs. It prepares
        // private surfaces, and the main preview callback key is enabled only when an extra
        // surface is present.
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
        } else {
            preparePrivateSurfaces(camCapability);
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, mExtraSurface != null);
        }

        // The session state is updated only after every step above has succeeded; a throw earlier
        // leaves it unchanged.
        setCamDeviceSessionState(isReconnecting ? MakerBase.CamDeviceSessionState.RECONNECTING
                : MakerBase.CamDeviceSessionState.CONNECTING);
    }

    /**
     * Feeds per-frame capture metadata to the nodes. The beauty node is copied to a local so that
     * releaseMaker nulling the field cannot cause a null dereference partway through.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer arLightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (arLightCondition != null) {
                // A light condition of 16 or more enables the LLS property. For example, 20 gives
                // true and 15 gives false.
                beautyNode.setLLSProperty(16 <= arLightCondition);
            }

            Integer arSceneIndex = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (arSceneIndex != null) {
                beautyNode.setSceneBvProperty(arSceneIndex);
            }

            int[] arIso = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (arIso != null) {
                // Only the first element of the sensitivity array is passed to the beauty node.
                beautyNode.setIsoProperty(arIso[0]);
            }
        }

        // The landmark node receives the latest result only while it is activated.
        Optional.ofNullable(mFaceLandmarkNode)
                .filter(Node::isActivated)
                .ifPresent(landmarkNode -> landmarkNode.setLatestRepeatingCaptureResult(result));

    }

    /**
     * Lists the keys this maker accepts. The getter and setter below check the base class list
     * before handling these.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                MakerPrivateKey.ENABLE_BEAUTY_STR,
                MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                MakerPrivateKey.ENABLE_FACE_LANDMARK,
                MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                MakerPrivateKey.ENABLE_GESTURE_DETECTION,
                MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                MakerPrivateKey.ENABLE_SMART_BEAUTY,
                MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                MakerPrivateKey.FACE_LANDMARK_MODE,
                MakerPrivateKey.FACE_LANDMARK_TYPE,
                MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE,
                MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL,
                MakerPrivateKey.GESTURE_DETECTION_INTERVAL,
                MakerPrivateKey.GESTURE_DETECTION_MODE,
                MakerPrivateKey.HUMAN_TRACKING_MODE,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.SMART_BEAUTY_LEVEL
        };
    }

    /**
     * Keys known to the base class are delegated first. Any other key is read through the
     * execution map, and both a missing entry and a throwing lambda become
     * UnsupportedOperationException; the original cause is not attached.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        try {
            return (T) Objects.requireNonNull(mArPhotoGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
    }

    /**
     * Returns -1 unless the case applies a repeating key, in which case it returns the result of
     * applyRepeatingKey.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> arPrivateKey, T value) {
        int result = -1;
        try {
            switch (arPrivateKey.getID()) {
                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((boolean) value);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    // After a level changes, needPreviewBeauty decides two things: whether
                    // processed frames replace the preview, and whether the live beauty repeating
                    // key stays on. Both are set from the same value.
                    mBeautyNode.setEyeEnlargementLevel(((int) value));
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel(((int) value));
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point) value);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((int) value);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel(((int) value));
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                // Orientation is pushed to each of the three nodes that use it, in this order.
                case DEVICE_ORIENTATION:
                    mBeautyNode.setDeviceOrientation(((int) value));
                    mFaceLandmarkNode.setDeviceOrientation(((int) value));
                    mHumanTrackingNode.setDeviceOrientation(((int) value));
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass(((boolean) value));
                    break;
                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable(((boolean) value));
                    break;
                case ENABLE_FACE_LANDMARK:
                    // Enabling initializes the node and disabling deinitializes it. The repeating
                    // key is then applied with the same boolean, so the getter's isActivated
                    // follows this setting.
                    if ((boolean) value) {
                        mFaceLandmarkNode.initialize(true);
                    } else {
                        mFaceLandmarkNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, ((boolean) value));
                    break;
                case ENABLE_FACE_RECOGNITION:
                    if ((boolean) value) {
                        mFaceRecognitionNode.initialize(true);
                    } else {
                        mFaceRecognitionNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_FACE_RECOGNITION, ((boolean) value));
                    break;
                case ENABLE_FACIAL_ATTRIBUTE:
                    if ((boolean) value) {
                        mFacialAttributeNode.initialize(true, true);
                    } else {
                        mFacialAttributeNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_FACIAL_ATTRIBUTE, ((boolean) value));
                    break;
                case ENABLE_HUMAN_TRACKING:
                    if ((boolean) value) {
                        mHumanTrackingNode.initialize(true, true);
                    } else {
                        mHumanTrackingNode.deinitialize();
                    }
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING, ((boolean) value));
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    mBeautyNode.setRelightEnabled(((boolean) value));
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, ((boolean) value));
                    break;
                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable(((boolean) value));
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable(((boolean) value));
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, ((boolean) value));
                    break;
                case FACE_LANDMARK_MODE:
                    mFaceLandmarkNode.setFaceLandmarkMode(((int) value));
                    break;
                case FACE_LANDMARK_TYPE:
                    mFaceLandmarkNode.setFaceLandmarkType(((int) value));
                    break;
                case FACIAL_ATTRIBUTE_EXPRESSION_MODE:
                    mFacialAttributeNode.setFacialExpressionMode((boolean) value);
                    break;
                case FACIAL_ATTRIBUTE_INTERVAL:
                    mFacialAttributeNode.setInterval((long) value);
                    break;
                case HUMAN_TRACKING_MODE:
                    mHumanTrackingNode.setModeConfig(((int) value));
                    break;
                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel(((int) value));
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    result = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                // Keys handled only by the base class fall through as a no-op here and return -1.
                // Keys unknown to both classes throw UnsupportedOperationException.
                default:
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), arPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", arPrivateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
            }

        } catch (IllegalStateException | ClassCastException e) {
            // A bad cast or illegal state is only logged. applyRepeatingKey is the last call in
            // each case, so a failure leaves the result at -1.
            CLog.w(AR_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);

        } catch (CamAccessException e) {
            // Device access failures while applying a repeating key are rethrown wrapped as
            // InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return result;
    }

    /**
     * Runs on the initialization thread. Holding mPreviewProcessLock for the whole build keeps the
     * preview callback from running over chains that are only partly built.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(AR_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {

            // Relies on connectCamDevice having stored mCamDevice before this thread started.
            CamCapability camCapability = mCamDevice.getCamCapability();

            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mMainPreviewSurfaceSize, camCapability),
                    mBeautyNodeCallback);
            // Only the beauty node is initialized here. The other nodes stay uninitialized until
            // their ENABLE setting calls initialize.
            mBeautyNode.initialize(true, true);
            mBeautyNode.setPreviewBeautyEnable(true);

            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class,
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewSurfaceSize, camCapability),
                    mHumanTrackingNodeCallback);

            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewSurfaceSize, camCapability),
                    mFaceLandmarkNodeCallback);

            mFacialAttributeNode = NodeFactory.create(FacialAttributeNodeBase.class,
                    mMainPreviewSurfaceSize,
                    mFacialAttributeCallback);

            mFaceRecognitionNode = NodeFactory.create(FaceRecognitionNodeBase.class,
                    mMainPreviewSurfaceSize,
                    mFaceRecognitionNodeCallback);

            /** create node chain1 */
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
            // Chain keys use IDs 1 to 4 with preview or background port types, one ID per chain
            // built here.
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Landmark runs before tracking in this background chain. Both nodes are also used in
            // chain 2 or chain 4.
            NodeChain<ImageBuffer, Void> arBgNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            arBgNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The executor runs this chain on the preview frames it is given, using the preview
            // surface size.
            mArBgNodeChainExecutor = new BackgroundNodeChainExecutor(arBgNodeChain, mMainPreviewSurfaceSize);

            /** create node chain2 */
            mPreviewNodeChain2 = new NodeChain<>(new NodeChain.Key<Image, Image>(2, Node.PORT_TYPE_PREVIEW) {});
            // Human tracking is added to both chain 2 and background chain 3, and face landmark to
            // both background chains. releaseMaker therefore only nulls these fields instead of
            // releasing the nodes.
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain2.addNode(mFacialAttributeNode, FacialAttributeNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> arBgNodeChain2 = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(4, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            arBgNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mArBgNodeChainExecutor2 = new BackgroundNodeChainExecutor(arBgNodeChain2, mMainPreviewSurfaceSize);

            // Landmark output is wired to both facial attribute and face recognition. Tracking
            // output also goes to facial attribute's input, so that input has two sources. Face
            // recognition receives data only through this port.
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FR, mFaceRecognitionNode.INPUTPORT_CUSTOM_FR);
            Node.connectPort(mHumanTrackingNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);

        } finally {
            // Unlocking in finally keeps a failed node creation from leaving the lock held, which
            // would stall every later preview frame.
            mPreviewProcessLock.unlock();
        }
        CLog.i(AR_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * The base release runs first; then, under the lock, nodes, chains and executors are released.
     * Each null check makes a second call harmless, for example after a failed connect has already
     * released the maker.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(AR_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            // The beauty node is released directly even though chain 1 holds it too.
            if (mBeautyNode != null) {
                mBeautyNode.release();
                mBeautyNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mPreviewNodeChain2 != null) {
                mPreviewNodeChain2.release();
                mPreviewNodeChain2 = null;
            }

            if (mArBgNodeChainExecutor != null) {
                mArBgNodeChainExecutor.release();
                mArBgNodeChainExecutor = null;
            }

            if (mArBgNodeChainExecutor2 != null) {
                mArBgNodeChainExecutor2.release();
                mArBgNodeChainExecutor2 = null;
            }

            // Only the reference is cleared here.
            mFaceLandmarkNode = null;
            // The other nodes are released with their chains above; this one is in no chain.
            if (mFaceRecognitionNode != null) {
                mFaceRecognitionNode.release();
                mFaceRecognitionNode = null;
            }
            mFacialAttributeNode = null;
            mHumanTrackingNode = null;

        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Fixed maker index used by the base class.
        return 24;
    }

    /**
     * Gives the base class this maker's log tag.
     */
    @Override
    protected CLog.Tag getMakerTag() {
        return AR_PHOTO_TAG;
    }
}
