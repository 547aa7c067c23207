/*
 * Runs the camera preview through beauty, face landmark, human tracking and face recognition
 * nodes, and exposes their settings as private keys. connectCamDevice checks the configuration,
 * works out the preview size, starts building the nodes and opens a capture session with a YUV
 * preview callback. Each preview frame goes to one of two node chains, chosen by the face retouch
 * level, and to a background executor that matches that chain. The node fields and chains are
 * built in initializeMaker and cleared in releaseMaker, both under mPreviewProcessLock; the frame
 * callback takes the same lock, so it never sees a chain halfway through being built or released.
 * Node results reach the client through the callbacks at the end of the file, and only while a
 * camera device is set.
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
 * Keeps two preview set-ups at once and picks one per frame. Chain 1 runs beauty in the
 * foreground, with landmark and tracking in the background. Chain 2 runs tracking in the
 * foreground, with only landmark in the background.
 */
class ArCorePlusPhotoMaker extends ArCorePhotoMakerBase {

    private static final CLog.Tag ARCORE_PLUS_PHOTO_TAG = new CLog.Tag(ArCorePlusPhotoMaker.class.getSimpleName());

    private BeautyNodeBase               mBeautyNode;
    private FaceLandmarkNodeBase         mFaceLandmarkNode;
    private FaceRecognitionNodeBase      mFaceRecognitionNode;
    private HumanTrackingNodeBase        mHumanTrackingNode;
    /**
     * Foreground chain used when the face retouch level is above zero; its output replaces the
     * preview frame.
     */
    private NodeChain<Image, Image>      mPreviewNodeChain;
    /**
     * Background partner of mPreviewNodeChain; it gets the same frame before the foreground chain
     * runs.
     */
    private BackgroundNodeChainExecutor  mArBgNodeChainExecutor;
    /**
     * Foreground chain used when the face retouch level is zero or below.
     */
    private NodeChain<Image, Image>      mPreviewNodeChain2;
    private BackgroundNodeChainExecutor  mArBgNodeChainExecutor2;

    /**
     * Maps each private key of this maker to a getter. The lambdas read the node fields when they
     * are called, not when the map is built, so they always query the current nodes. Before
     * initializeMaker, or after releaseMaker, they hit a null field; getPrivateSettingInternal
     * turns that into UnsupportedOperationException. The keys here must match
     * getAvailableMakerPrivateKeysInternal and the cases in setPrivateSettingInternal.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mArPhotoGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{
        put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
        put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
        put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
        put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, () -> mFaceLandmarkNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_FACE_RECOGNITION, () -> mFaceRecognitionNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_HUMAN_TRACKING, () -> mHumanTrackingNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
        put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
        put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
        put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, () -> mFaceLandmarkNode.getFaceLandmarkMode());
        put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, () -> mFaceLandmarkNode.getFaceLandmarkType());
        put(MakerPrivateKey.ID.HUMAN_TRACKING_MODE, () -> mHumanTrackingNode.getModeConfig());
        put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
    }};

    public ArCorePlusPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);
        // Preview callbacks arrive as YUV_420_888, the format the node chains take as input.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        // Handles each preview frame. If lockIfFlagEnabled does not take the lock, the frame is
        // skipped entirely: it is neither processed nor forwarded.
        mCamDeviceMainPreviewCallback = (frame, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    int beautyFaceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(ARCORE_PLUS_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - beautyFaceRetouchLevel=%d", beautyFaceRetouchLevel);
                    // The chain choice is made per frame. For example, retouch level 3 uses chain
                    // 1 (beauty, with background landmark and tracking), and level 0 uses chain 2
                    // (tracking, with background landmark).
                    if (beautyFaceRetouchLevel > 0) {
                        // The background executor is given the frame before the foreground chain
                        // processes it.
                        mArBgNodeChainExecutor.execute(frame, new ExtraBundle());

                        Image outbuf = mPreviewNodeChain.process(frame);
                        producePreviewFrame(outbuf);
                    }
                    else {
                        mArBgNodeChainExecutor2.execute(frame, new ExtraBundle());

                        Image outbuf = mPreviewNodeChain2.process(frame);
                        producePreviewFrame(outbuf);
                    }
                    // The extra preview gets the unprocessed camera frame, not the chain output.
                    produceExtraPreviewFrame(frame);

                    // The client callback is last, after both chains and both produce calls have
                    // handled the frame.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(ARCORE_PLUS_PHOTO_TAG, mMainPreviewCallback, frame, mCamDevice);
                }
                finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    @Override
    public synchronized void connectCamDevice(CamDevice device, DeviceConfiguration deviceConfig,
                                              MakerInterface.StateCallback callback, Handler handler)
            throws CamAccessException {
        CLog.i(ARCORE_PLUS_PHOTO_TAG, "connectCamDevice - %s, %s, %s", device, deviceConfig, Integer.toHexString(System.identityHashCode(callback)));
        // All checks run before any field is changed, so a rejected call leaves the maker as it
        // was.
        checkCamDeviceSupportArCore(device);
        ConditionChecker.checkNotNull(deviceConfig, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfig.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(callback, "callback");
        // At least one of the preview surface and its size must be given, because the preview
        // callback size below comes from one of them.
        if (deviceConfig.getMainPreviewSurface() == null && deviceConfig.getMainPreviewSurfaceSize() == null) {
            throw new IllegalArgumentException("cannot configure previewCb");
        }
        checkAvailableDeviceConfiguration(device, deviceConfig);
        // Passing the device that is already held counts as a reconnect. Otherwise the call is a
        // fresh connect.
        boolean isReconnecting = device.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(isReconnecting? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // State callbacks go to the given handler, or to the maker's event handler when handler is
        // null.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(callback, Optional.ofNullable(handler).orElse(mEventHandler));

        Size mainPreviewSurfaceSize = null;
        // An explicit size wins. The surface is asked for its size only when no size was given. If
        // the surface's buffer queue is abandoned, the call fails with InvalidOperationException.
        if (deviceConfig.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfig.getMainPreviewSurfaceSize();

        } else if (deviceConfig.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfig.getMainPreviewSurface());
            }
            catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail", e);
            }
        }
        mCamDevice = device;
        mMainPreviewSurface = deviceConfig.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;

        createMakerRequestBuilder();

        setSessionKeys(device.getCamCapability().getAvailableSamsungSessionKeyNames(), deviceConfig.getParameters().getSessionKeys());

        // On reconnect, the old nodes and chains are released before new ones are built, so the
        // earlier set of nodes is not leaked.
        if (isReconnecting) {
            enableProcesses(false);
            TraceWrapper.traceBegin(ARCORE_PLUS_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Node building starts here and runs alongside session creation. The failure paths below
        // wait for it before releasing.
        startInitializeMakerThread();

        CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(new CamDevice.SessionConfig.PreviewSurfaceConfig(null, mMainPreviewSurfaceOption, null, null ,null), null, null);
        // The preview callback stream uses mainPreviewSurfaceSize, the same size the nodes are
        // built with in initializeMaker.
        CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = new CamDevice.SessionConfig.PreviewCbConfig(new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mainPreviewSurfaceSize, mMainPreviewCbOption, null), null);
        CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap, null);
        try {
            CLog.i(ARCORE_PLUS_PHOTO_TAG, "createCaptureSession E");
            device.createCaptureSession(new CamDevice.SessionConfig(surfaceConfig, previewCbConfig, null, null,
                    null, null, null, builderConfig,
                    buildCameraParameter(deviceConfig.getParameters()), getCamDeviceSessionStateCallback()));
            CLog.i(ARCORE_PLUS_PHOTO_TAG, "createCaptureSession X");
        }
        catch (CamDeviceException e) {
            // Waits for the thread started above before releasing, so release does not run while
            // that thread is still working.
            joinInitializeMakerThread();
            releaseMaker();
            // A device-level failure is wrapped in InvalidOperationException; a CamAccessException
            // is rethrown as it is.
            throw new InvalidOperationException("createCaptureSession fail", e);
        }
        catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }
        // Reached only if session creation did not throw.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_PREVIEW_AR_CORE, true);

        // The state is checked before the work starts and set only after the session request
        // succeeds.
        setCamDeviceSessionState(isReconnecting? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        // Reads the field once, so a concurrent releaseMaker nulling mBeautyNode cannot cause a
        // null dereference partway through this block.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer CaptureResult_LightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (CaptureResult_LightCondition != null) {
                // The low-light property is true when the light condition is 16 or more. For
                // example, 20 gives true and 15 gives false.
                beautyNode.setLLSProperty(16 <= CaptureResult_LightCondition);
            }

            Integer CaptureResult_CONTROL_BEAUTY_SCENE_INDEX = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (CaptureResult_CONTROL_BEAUTY_SCENE_INDEX != null) {
                beautyNode.setSceneBvProperty(CaptureResult_CONTROL_BEAUTY_SCENE_INDEX);
            }

            int[] CaptureResult_SensorISO = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (CaptureResult_SensorISO != null) {
                // Only the first element of the sensitivity array is passed to the beauty node.
                beautyNode.setIsoProperty(CaptureResult_SensorISO[0]);
            }
        }

        // The landmark node gets the latest repeating result only while it is activated; a null
        // node is skipped.
        Optional.ofNullable(mFaceLandmarkNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(result));
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // The same 19 keys as the getter map and the setter switch; a new key has to be added in
        // all three places.
        return new MakerPrivateKey[] {
                MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                MakerPrivateKey.ENABLE_BEAUTY_STR,
                MakerPrivateKey.ENABLE_FACE_LANDMARK,
                MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                MakerPrivateKey.ENABLE_SMART_BEAUTY,
                MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                MakerPrivateKey.FACE_LANDMARK_MODE,
                MakerPrivateKey.FACE_LANDMARK_TYPE,
                MakerPrivateKey.HUMAN_TRACKING_MODE,
                MakerPrivateKey.SMART_BEAUTY_LEVEL,
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        // Keys listed by the base class are served by the base class first; only the rest use the
        // map here.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        try {
            // A key missing from the map makes requireNonNull throw. That exception, and any
            // exception from the getter itself, is reported as UnsupportedOperationException. The
            // cast to T is unchecked.
            return (T) Objects.requireNonNull(mArPhotoGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        }
        catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> arPrivateKey, T value) {
        // Stays -1 unless the chosen case applies a repeating key; in that case it holds the
        // result of applyRepeatingKey.
        int arResult = -1;
        try {
            switch (arPrivateKey.getID()) {
                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((boolean)value);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    // The level is stored first. needPreviewBeauty is then read again, so both
                    // preview frame production and the live beauty repeating key follow the new
                    // level.
                    mBeautyNode.setEyeEnlargementLevel((int)value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((int)value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point)value);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((int)value);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel((int)value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                case DEVICE_ORIENTATION:
                    // One orientation value is sent to all three image nodes.
                    mBeautyNode.setDeviceOrientation((int)value);
                    mFaceLandmarkNode.setDeviceOrientation((int)value);
                    mHumanTrackingNode.setDeviceOrientation((int)value);
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass((boolean)value);
                    break;
                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable((boolean)value);
                    break;
                case ENABLE_FACE_LANDMARK:
                    // The node is initialized or deinitialized before its repeating key is
                    // updated.
                    if ((boolean)value) {
                        mFaceLandmarkNode.initialize(true);
                    }
                    else {
                        mFaceLandmarkNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, (boolean)value);
                    break;
                case ENABLE_FACE_RECOGNITION:
                    if ((boolean)value) {
                        mFaceRecognitionNode.initialize(true);
                    }
                    else {
                        mFaceRecognitionNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_FACE_RECOGNITION, (boolean)value);
                    break;
                case ENABLE_HUMAN_TRACKING:
                    if ((boolean)value) {
                        // Unlike the landmark and recognition nodes, the tracking node is
                        // initialized with two flags.
                        mHumanTrackingNode.initialize(true, true);
                    }
                    else {
                        mHumanTrackingNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING, (boolean)value);
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    mBeautyNode.setRelightEnabled((boolean)value);
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (boolean)value);
                    break;
                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable((boolean)value);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable((boolean)value);
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (boolean)value);
                    break;
                case FACE_LANDMARK_MODE:
                    mFaceLandmarkNode.setFaceLandmarkMode((int)value);
                    break;
                case FACE_LANDMARK_TYPE:
                    mFaceLandmarkNode.setFaceLandmarkType((int)value);
                    break;
                case HUMAN_TRACKING_MODE:
                    mHumanTrackingNode.setModeConfig((int)value);
                    break;
                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel((int)value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                default:
                    // Keys that this class does not handle and the base class does not list are
                    // rejected. Base-listed keys fall through with the result left at -1.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), arPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", arPrivateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
            }
        }
        catch (IllegalStateException | ClassCastException e) {
            CLog.w(ARCORE_PLUS_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        }
        catch (CamAccessException e) {
            // Access failures are wrapped in InvalidOperationException instead of being returned
            // as a code.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return arResult;
    }

    @Override
    protected void initializeMaker() {
        // The base class is initialized before this class's nodes are built.
        super.initializeMaker();

        CLog.i(ARCORE_PLUS_PHOTO_TAG, "initializeMaker E");
        // Holding the preview lock for the whole build keeps the frame callback from running while
        // the nodes or chains are half built.
        mPreviewProcessLock.lock();
        try {
            CamCapability camCapability = mCamDevice.getCamCapability();

            // create beauty node

            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mMainPreviewSurfaceSize, camCapability),
                    mBeautyNodeCallback);
            // Only the beauty node is initialized here. The tracking, landmark and recognition
            // nodes are created but are initialized later through their ENABLE_ private keys.
            mBeautyNode.initialize(true, true);
            mBeautyNode.setPreviewBeautyEnable(true);

            // create human tracking node

            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class,
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewSurfaceSize, camCapability),
                    mHumanTrackingNodeCallback);

            // create face landmark node

            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewSurfaceSize, camCapability),
                    mFaceLandmarkNodeCallback);

            // create face recognition node

            mFaceRecognitionNode = NodeFactory.create(FaceRecognitionNodeBase.class,
                    mMainPreviewSurfaceSize,
                    mFaceRecognitionNodeCallback);

            // chain

            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
            // Every chain has a distinct key number (1 to 4) and is typed by its port: foreground
            // chains map Image to Image, and background chains take ImageBuffer and return
            // nothing.
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> arBgPrevNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            // The landmark node is placed in both background chains, so it runs whichever
            // foreground chain is chosen.
            arBgPrevNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The tracking node is in the background of chain 1 and the foreground of chain 2, so
            // it also runs on every frame, in a different position.
            arBgPrevNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor is sized to the same preview size as the nodes.
            mArBgNodeChainExecutor = new BackgroundNodeChainExecutor(arBgPrevNodeChain, mMainPreviewSurfaceSize);

            mPreviewNodeChain2 = new NodeChain<>(new NodeChain.Key<Image, Image>(2, Node.PORT_TYPE_PREVIEW) {});
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> arBgPrevNodeChain2 = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(4, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            arBgPrevNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mArBgNodeChainExecutor2 = new BackgroundNodeChainExecutor(arBgPrevNodeChain2, mMainPreviewSurfaceSize);

            // make connections

            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FR, mFaceRecognitionNode.INPUTPORT_CUSTOM_FR);
        }
        finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(ARCORE_PLUS_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The base class is released first, then this class's nodes and chains under the preview
        // lock.
        super.releaseMaker();

        CLog.i(ARCORE_PLUS_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            // Beauty is released directly, before the chains that hold it.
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

            // The landmark and tracking nodes are released with the chains above. The recognition
            // node is in no chain, so it is released here.
            mFaceLandmarkNode = null;
            if (mFaceRecognitionNode != null) {
                mFaceRecognitionNode.release();
                mFaceRecognitionNode = null;
            }
            mHumanTrackingNode = null;
        }
        finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ARCORE_PLUS_PHOTO_TAG;
    }

    @Override
    protected String getOperationMode() {
        // Names the operation mode this maker reports.
        return "arcore";
    }

    /**
     * Only software face detection results are forwarded. Errors, relight data and preview process
     * results are ignored.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            // do nothing
        }

        @Override
        public void onSwFaceDetection(Face[] faces){
            // Faces go to the client only when a face detection callback is set.
            Optional.ofNullable(mSwFaceDetectionEventCallback)
                    .ifPresent(callback -> callback.onSwFaceDetection(faces, mCamDevice));
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransferData) {
            // do nothing
        }

        @Override
        public void onPreviewProcessResult(int resultCode, Object resultData) {
            // do nothing
        }
    };

    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {
        @Override
        public void onFaceLandmarkData(byte[] jba) {
            // mCamDevice is read once, so the null check and the forwarded device are the same
            // value. With no device, the landmark data is dropped.
            CamDevice cameraInstance = mCamDevice;
            if (cameraInstance != null) {
                Optional.ofNullable(mFaceLandmarkEventCallback)
                        .ifPresent(callback -> callback.onFaceLandmarkData(jba, cameraInstance));
            }
        }
    };

    private final FaceRecognitionNodeBase.NodeCallback mFaceRecognitionNodeCallback = new FaceRecognitionNodeBase.NodeCallback() {
        @Override
        public void onError(int resultCode) {
            // Same single read of mCamDevice; recognition errors are dropped when no device is
            // connected.
            CamDevice cameraInstance = mCamDevice;
            if (cameraInstance != null) {
                Optional.ofNullable(mFaceRecognitionEventCallback)
                        .ifPresent(callback -> callback.onError(resultCode, cameraInstance));
            }
        }

        @Override
        public void onExtractFeatureData(FaceRecognitionFeatureData[] arFaceRecognitionFeatureData) {
            // Feature data is forwarded with the device read above, only when both the device and
            // the recognition callback are set.
            CamDevice cameraInstance = mCamDevice;
            if (cameraInstance != null) {
                Optional.ofNullable(mFaceRecognitionEventCallback)
                        .ifPresent(callback -> callback.onExtractFeatureData(arFaceRecognitionFeatureData, cameraInstance));
            }
        }
    };

    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback = new HumanTrackingNodeBase.NodeCallback() {
        @Override
        public void onHumanTrackingData(byte[] jba, Rect[] faceRects, Rect[] bodyRects) {
            // Tracking data is dropped when no device is set; otherwise the face and body counts
            // are logged before forwarding.
            CamDevice cameraInstance = mCamDevice;
            if (cameraInstance != null) {
                CLog.i(ARCORE_PLUS_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d", faceRects.length, bodyRects.length);
                Optional.ofNullable(mHumanTrackingEventCallback)
                        .ifPresent(callback -> callback.onHumanTrackingData(jba, faceRects, bodyRects, cameraInstance));
            }
        }
    };
}
