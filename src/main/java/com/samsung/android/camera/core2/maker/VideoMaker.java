/*
 * Runs a video maker that also takes still snapshots and passes preview frames through palm
 * detection and hand gesture detection. The constructor installs a main preview callback that
 * feeds each frame to a background node-chain executor and then to the app's preview callback, all
 * under mPreviewProcessLock. initializeMaker builds the palm and gesture nodes and the chain, and
 * releaseMaker drops them, both under that same lock. Private setting keys switch and tune the two
 * nodes and update the matching repeating keys. Node results return through the two callback
 * fields and go to the app's event callbacks together with the camera device.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Locale;
import java.util.Optional;

/**
 * A {@link VideoMakerBase} implementation.
 *
 * <p>This class should be used to create simple video app</p>
 */
class VideoMaker extends VideoMakerBase {
    private static final CLog.Tag VIDEO_TAG = new CLog.Tag(VideoMaker.class.getSimpleName());
    /**
     * Created in initializeMaker and set to null in releaseMaker; the preview callback uses it
     * only while holding mPreviewProcessLock.
     */
    private BackgroundNodeChainExecutor mBackgroundNodeChainExecutor;
    private DmcPalmNode mDmcPalmNode;
    private HandGestureNodeBase mHandGestureNode;
    /**
     * Forwards each palm rectangle and its frame timestamp to the app callback; when no palm
     * callback is registered the result is dropped.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(
                    callback -> callback.onPalmDetection(timestamp, palmRect, mCamDevice));
        }
    };
    /**
     * Relays gesture errors and detected gestures to the app's hand-gesture callback, dropping
     * them when none is registered.
     */
    private final HandGestureNodeBase.NodeCallback mHandGestureCallback = new HandGestureNodeBase.NodeCallback() {
        @Override
        public void onError(int reason) {
            Optional.ofNullable(mHandGestureEventCallback).ifPresent(
                    callback -> callback.onError(reason, mCamDevice));
        }

        @Override
        public void onGestureDetected(byte[] gesture) {
            Optional.ofNullable(mHandGestureEventCallback).ifPresent(
                    callback -> callback.onGestureDetected(gesture, mCamDevice));
        }
    };

    public VideoMaker(Handler cameraHandler, Context context) {
        super(cameraHandler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        // A frame is handled only when lockIfFlagEnabled returns true; otherwise it goes neither
        // to the node chain nor to mMainPreviewCallback. Detection runs before the app callback,
        // and each frame gets a fresh ExtraBundle.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mBackgroundNodeChainExecutor.execute(previewData, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(VIDEO_TAG, mMainPreviewCallback, previewData,
                            mCamDevice);
                } finally {
                    // Unlocking in finally keeps the lock from staying held if the chain or the
                    // app callback throws.
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    @Override
    synchronized public void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // Same fallback as for stills: the running physical id, else the logical camera id, parsed
        // as an integer.
        String physicalId = Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId());
        mCapturePhysicalId = Integer.parseInt(physicalId);

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        try {
            // The main preview joins the snapshot request unless the device reports the no-preview
            // video snap feature.
            if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
                requestOptionsBuilder.setMainPreview(true);
            }
            // Requests a composite picture whose type comes from getPicType for the COMP format.
            requestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP),
                    MakerInterface.PicFormat.COMP, true);
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Six keys are offered; they match the cases handled by the get and set methods below.
        return new MakerPrivateKey[]{MakerPrivateKey.DEVICE_ORIENTATION, MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL, MakerPrivateKey.PALM_DETECTION_MODE,
                MakerPrivateKey.ENABLE_HAND_GESTURE_DETECTION, MakerPrivateKey.HAND_GESTURE_DETECTION_INTERVAL};
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> key) {
        // Values are read directly from the nodes, which exist only between initializeMaker and
        // releaseMaker. Any other key throws UnsupportedOperationException.
        switch (key.getID()) {
            case ENABLE_HAND_GESTURE_DETECTION:
                return (T) Boolean.valueOf(mHandGestureNode.isActivated());
            case ENABLE_PALM_DETECTION:
                return (T) Boolean.valueOf(mDmcPalmNode.isActivated());
            case PALM_DETECTION_MODE:
                return (T) Integer.valueOf(mDmcPalmNode.getMode());
            case DEVICE_ORIENTATION:
                return (T) Integer.valueOf(mDmcPalmNode.getDeviceOrientation());
            case PALM_DETECTION_INTERVAL:
                return (T) Long.valueOf(mDmcPalmNode.getInterval());
            case HAND_GESTURE_DETECTION_INTERVAL:
                return (T) Long.valueOf(mHandGestureNode.getInterval());
            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(),
                                this.getClass().getSimpleName()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> key, T value) {
        // Only the two enable keys and PALM_DETECTION_MODE overwrite this with the
        // applyRepeatingKey result. Orientation and interval keys, and caught cast or state
        // errors, return -1.
        int ret = -1;
        try {
            switch (key.getID()) {
                case ENABLE_HAND_GESTURE_DETECTION:
                    // Enabling initializes the gesture node and disabling deinitializes it; the
                    // repeating key then gets the same boolean.
                    if ((Boolean)value){
                        mHandGestureNode.initialize(true, true);
                    } else {
                        mHandGestureNode.deinitialize();
                    }
                    ret = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_HAND_GESTURE_DETECTION, (Boolean) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Enable maps to palm mode 2 and disable to mode 0; the repeating key follows
                    // the boolean, not the setMode result.
                    if ((Boolean)value){
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    ret = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case PALM_DETECTION_MODE:
                    // Here setMode's return value decides whether the palm repeating key is turned
                    // on. For example, a mode for which setMode returns false disables it.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer) value);
                    ret = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                case DEVICE_ORIENTATION:
                    // Orientation is pushed to both nodes so palm and gesture detection share one
                    // device orientation.
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mHandGestureNode.setDeviceOrientation((Integer) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case HAND_GESTURE_DETECTION_INTERVAL:
                    mHandGestureNode.setInterval((Long) value);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(),
                                    this.getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            // A wrong value type or an illegal node state is only logged and yields -1, whereas a
            // CamAccessException from applying the repeating key is rethrown.
            CLog.w(VIDEO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return ret;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(VIDEO_TAG, "initializeMaker E");
        CamCapability camCapability = mCamDevice.getCamCapability();
        // The lock keeps the preview callback from running the chain while the nodes and executor
        // are being replaced.
        mPreviewProcessLock.lock();
        try {
            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);
            mHandGestureNode = NodeFactory.create(HandGestureNodeBase.class,
                    new HandGestureNodeBase.HandGestureInitParam(mMainPreviewSurfaceSize, camCapability),
                    mHandGestureCallback);
            // The chain runs on the background preview port; the palm node is added before the
            // gesture node, which sets their order in the chain.
            NodeChain<ImageBuffer, Void> backgroundPreviewNodeChain =
                    new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(
                            2,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            backgroundPreviewNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundPreviewNodeChain.addNode(mHandGestureNode, HandGestureNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor is sized to the main preview surface, the same size both nodes were
            // built with.
            mBackgroundNodeChainExecutor =
                    new BackgroundNodeChainExecutor(backgroundPreviewNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(VIDEO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            // The null check lets releaseMaker run when initializeMaker never ran or a release
            // already happened.
            if (mBackgroundNodeChainExecutor != null) {
                mBackgroundNodeChainExecutor.release();
                mBackgroundNodeChainExecutor = null;
            }
            mDmcPalmNode = null;
            mHandGestureNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Fixed index that this maker reports to the base class.
        return 3;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return VIDEO_TAG;
    }

}
