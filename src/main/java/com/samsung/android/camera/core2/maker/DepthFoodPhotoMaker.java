/*
 * Runs a food shot that uses depth. Setting a focus seed point starts a sequence that waits for
 * autofocus to settle, then feeds one matching preview frame and one matching preview depth map
 * into a depth food node. The node's region results go to the food event callback. AfDetector
 * inspects preview capture results, onPreviewResult moves the sequencer from DETECT_AF to GET_DATA
 * with the AF result, and the two preview callbacks each end their own condition of GET_DATA.
 * initializeMaker must run before the focus position is set or read, because both use the node it
 * creates. takePicture builds its capture request apart from this sequence.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.Sequencer;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

class DepthFoodPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag DEPTH_FOOD_PHOTO_TAG = new CLog.Tag(DepthFoodPhotoMaker.class.getSimpleName());

    /**
     * Sequence keys for mFoodResultRegionSequencer. GET_PREVIEW and GET_PREVIEW_DEPTH are
     * registered in the constructor as conditions of GET_DATA, one for each preview callback.
     */
    private static final String DETECT_AF = "DETECT_AF";
    private static final String GET_DATA = "GET_DATA";
    private static final String GET_PREVIEW = "GET_PREVIEW";
    private static final String GET_PREVIEW_DEPTH = "GET_PREVIEW_DEPTH";

    /**
     * Created in initializeMaker and set to null in releaseMaker. The preview callbacks,
     * onPreviewResult and the private setting methods all read it.
     */
    private DepthFoodNodeBase mDepthFoodNode;

    /**
     * Holds only mDepthFoodNode on the preview port, so processing a preview frame through it
     * hands that frame to the node.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;

    /**
     * Final, so it outlives initializeMaker and releaseMaker. It only detects while the sequencer
     * callbacks below keep it enabled for the DETECT_AF sequence.
     */
    private final AfDetector mAfDetector = new AfDetector();

    /**
     * The literal keys here must match the DETECT_AF and GET_DATA constants above, because all
     * later calls use the constants.
     */
    private final Sequencer mFoodResultRegionSequencer = new Sequencer("FoodResultRegionSequencer",
            "DETECT_AF", "GET_DATA");

    public DepthFoodPhotoMaker(@NonNull Handler handler, @NonNull Context context) {
        super(handler, context);
        // YUV preview frames feed the node, RAW_SENSOR preview depth images become its depth map,
        // and the first composite picture is JPEG.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mPreviewDepthCbImageFormat = ImageFormat.RAW_SENSOR;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mCamDeviceMainPreviewCallback = (image, camCapability) -> {
            // If the lock is not taken, the frame is dropped entirely, and the client preview
            // callback below is skipped too.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // True only while GET_DATA is running and its GET_PREVIEW condition has not
                    // yet been ended.
                    if (mFoodResultRegionSequencer.isValidSequence(GET_DATA, GET_PREVIEW)) {
                        AfDetector.AfResult bestAfResult =
                                (AfDetector.AfResult) mFoodResultRegionSequencer.getSequenceData(GET_DATA);
                        if (bestAfResult != null) {
                            // Frames captured before the AF result are skipped. For example, with
                            // an AF timestamp of 1000, a frame stamped 990 is ignored and one
                            // stamped 1000 or later is processed.
                            if (image.getTimestamp() >= bestAfResult.timeStamp) {
                                mPreviewNodeChain.process(image);
                                try {
                                    // Ending GET_PREVIEW makes later frames fail the check above,
                                    // so only one frame reaches the node per GET_DATA run. A
                                    // failure here is only logged.
                                    mFoodResultRegionSequencer.endSequence(GET_DATA, GET_PREVIEW);
                                } catch (IllegalArgumentException | InvalidOperationException e) {
                                    CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewFrame - " + e);
                                }
                            }
                        }
                    }
                    // Runs for every frame that got the lock, whatever the sequence state.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(
                            DEPTH_FOOD_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
        mCamDevicePreviewDepthCallback = (image, camCapability) -> {
            // Same gating as the preview callback, but the depth image is written straight to the
            // node's depth map input port instead of going through the chain.
            if (mPreviewDepthProcessLock.lockIfFlagEnabled()) {
                try {
                    if (mFoodResultRegionSequencer.isValidSequence(GET_DATA, GET_PREVIEW_DEPTH)) {
                        AfDetector.AfResult bestAfResult =
                                (AfDetector.AfResult) mFoodResultRegionSequencer.getSequenceData(GET_DATA);
                        if (bestAfResult != null) {
                            if (image.getTimestamp() >= bestAfResult.timeStamp) {
                                Node.set(mDepthFoodNode.INPUTPORT_DEPTHMAP, ImageBuffer.wrap(
                                        NativeUtils.getDirectBufferfromImage(image),
                                        new ImageInfo(image, null)));
                                try {
                                    mFoodResultRegionSequencer.endSequence(GET_DATA, GET_PREVIEW_DEPTH);
                                } catch (IllegalArgumentException | InvalidOperationException e) {
                                    CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewDepth - " + e);
                                }
                            }
                        }
                    }
                } finally {
                    mPreviewDepthProcessLock.unlock();
                }
            }
        };
        // GET_DATA is tied to the two per-stream conditions, which each callback ends separately.
        mFoodResultRegionSequencer.addCondition(GET_DATA, GET_PREVIEW, GET_PREVIEW_DEPTH);
        // Starting DETECT_AF resets and enables the AF detector, and completing it resets and
        // disables the detector. A stale result from an earlier seed point therefore can't be
        // reused.
        mFoodResultRegionSequencer.setSequenceCallback(new Sequencer.SequenceCallback() {
            @Override
            public void onSequenceComplete(@NonNull String sequenceKey) {
                switch (sequenceKey) {
                    case DETECT_AF:
                        mAfDetector.enableDetection(false);
                        break;
                }
            }

            @Override
            public void onSequenceStarted(@NonNull String sequenceKey) {
                switch (sequenceKey) {
                    case DETECT_AF:
                        mAfDetector.enableDetection(true);
                        break;
                }
            }
        });
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // Uses the running physical camera id when one is set, otherwise the device camera id,
        // parsed as an integer and kept in mCapturePhysicalId.
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        // The session state is checked against CONNECTED before any request is built.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        CamDeviceRequestOptions.Builder depthFoodRequestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic shot hint and extra info are sent only when the device supports them, and device
        // info only under a second capability flag.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            depthFoodRequestOptionsBuilder.put(
                    SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            depthFoodRequestOptionsBuilder.put(
                    SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                depthFoodRequestOptionsBuilder.put(
                        SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            // Whether the main preview is a target of this capture depends on the dynamic shot
            // extra info.
            depthFoodRequestOptionsBuilder.setMainPreview(
                    PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        depthFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        // The first composite picture is always requested. Thumbnail and picture depth are
        // requested only when their callback sizes have been configured.
        depthFoodRequestOptionsBuilder.setFirstCompPic(true);
        depthFoodRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        depthFoodRequestOptionsBuilder.setPicDepth(mPictureDepthCbImageSize != null);
        try {
            mCamDevice.takePicture(depthFoodRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException with the cause attached.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(@NonNull CaptureResult partialResult, @NonNull CamCapability camCapability) {
        // Does nothing unless DETECT_AF is running. checkAfState returns true at most once per
        // detection run, so this block handles one settled AF state per seed point.
        if (mFoodResultRegionSequencer.isValidSequence(DETECT_AF)) {
            if (mAfDetector.checkAfState(partialResult)) {
                AfDetector.AfResult bestAfResult = mAfDetector.getAfResult();
                if (bestAfResult != null) {
                    // Only a focused state moves on to data collection.
                    if (bestAfResult.afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                            || bestAfResult.afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        try {
                            // DETECT_AF is ended first, which disables the detector through the
                            // sequence callback. GET_DATA then starts carrying the result already
                            // held in bestAfResult.
                            mFoodResultRegionSequencer.endSequence(DETECT_AF);
                            mFoodResultRegionSequencer.startSequence(GET_DATA, bestAfResult);
                        } catch (IllegalArgumentException | InvalidOperationException e) {
                            CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewResult - " + e);
                        }
                    } else {
                        // Any other settled state, such as not focused, reports the node's default
                        // region instead and clears the sequence, so no preview frame is processed
                        // for this seed point. The fields are copied to locals so the null checks
                        // and the calls use the same references.
                        DepthFoodNodeBase depthFoodNode = this.mDepthFoodNode;
                        MakerInterface.FoodEventCallback foodEventCallback = this.mFoodEventCallback;
                        if (depthFoodNode != null && foodEventCallback != null) {
                            int[] defaultRegion = depthFoodNode.getDefaultFoodResultRegion();
                            if (defaultRegion != null) {
                                foodEventCallback.onFoodResultRegion(defaultRegion, this.mCamDevice);
                            }
                        }
                        mFoodResultRegionSequencer.clearSequence();
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // FOOD_SHOT_FOCUS_POSITION is the only private key this maker handles, in both the getter
        // and the setter below.
        return new MakerPrivateKey[]{MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION};
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey) {
        T value;
        switch (privateKey.getID()) {
            case FOOD_SHOT_FOCUS_POSITION: {
                // Reads the seed point from the node, so initializeMaker must have created it.
                value = (T) mDepthFoodNode.getSeedPoint();
                break;
            }
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateKey: %s is not supported in %s",
                        privateKey.toString(), getClass().getSimpleName()));
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey, @Nullable T value) {
        int flags;
        switch (privateKey.getID()) {
            case FOOD_SHOT_FOCUS_POSITION: {
                setSeedPoint((PointF) value);
                flags = -1;
                break;
            }
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateKey: %s is not supported in %s",
                        privateKey.toString(), getClass().getSimpleName()));
        }
        return flags;
    }

    /**
     * Passes the point to the node, then restarts detection from scratch.
     */
    private void setSeedPoint(PointF pointF) {
        CLog.v(DEPTH_FOOD_PHOTO_TAG, "setSeedPoint - %s", pointF);
        mDepthFoodNode.setSeedPoint(pointF);
        try {
            // Clearing first drops any DETECT_AF or GET_DATA run left from an earlier point before
            // a new DETECT_AF starts. Failures are logged, not thrown.
            mFoodResultRegionSequencer.clearSequence();
            mFoodResultRegionSequencer.startSequence(DETECT_AF);
        } catch (IllegalArgumentException | InvalidOperationException e) {
            CLog.e(DEPTH_FOOD_PHOTO_TAG, "setSeedPoint fail - " + e);
        }
    }

    @Override
    protected void initializeMaker() {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "initializeMaker E");
        // Both preview locks are held in the same order as in releaseMaker, so neither callback
        // sees a half-built node or chain.
        mPreviewProcessLock.lock();
        mPreviewDepthProcessLock.lock();
        try {
            mDepthFoodNode = NodeFactory.create(DepthFoodNodeBase.class,
                    mMainPreviewSurfaceSize, mPreviewDepthCbImageSize, mDepthFoodCallback);
            mDepthFoodNode.initialize(true);

            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
            mPreviewNodeChain.addNode(mDepthFoodNode, DepthFoodNodeBase.class, Node.PORT_TYPE_PREVIEW);
        } finally {
            mPreviewDepthProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }

        // Repeating keys for the food maker and preview depth are enabled only after the node and
        // chain exist.
        mRepeatingModeManager.enableRepeatingKey(
                PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_FOOD_MAKER, true);
        mRepeatingModeManager.enableRepeatingKey(
                PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_PREVIEW_DEPTH, true);
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        mPreviewDepthProcessLock.lock();
        try {
            // The sequence is cleared under both locks, together with dropping the chain and node,
            // so both preview callbacks see this step only after it has finished.
            mFoodResultRegionSequencer.clearSequence();
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            mDepthFoodNode = null;
        } finally {
            mPreviewDepthProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 9;
    }

    @NonNull
    @Override
    protected CLog.Tag getMakerTag() {
        return DEPTH_FOOD_PHOTO_TAG;
    }

    /**
     * Forwards each region reported by the node to the food event callback, together with the
     * camera device. The callback is read at call time and skipped when it is null.
     */
    private final FoodNodeBase.NodeCallback mDepthFoodCallback = new FoodNodeBase.NodeCallback() {
        @Override
        public void onFoodResultRegion(int[] region) {
            Optional.ofNullable(mFoodEventCallback)
                    .ifPresent(cb -> cb.onFoodResultRegion(region, mCamDevice));
        }
    };

    /**
     * Tracks one autofocus run: it waits for an AF trigger start, then records the first AF state
     * that is not scanning. Its methods share one monitor because they are called from the
     * sequencer callbacks and from onPreviewResult.
     */
    private static class AfDetector {
        private boolean mAfTriggered;
        private boolean mDetectionStarted;
        private AfResult mAfResult;

        /**
         * The settled AF state and the sensor timestamp of the capture result that reported it.
         */
        private static class AfResult {
            private int afState;
            private long timeStamp;

            private AfResult(int afState, long timeStamp) {
                this.afState = afState;
                this.timeStamp = timeStamp;
            }
        }

        /**
         * Returns true only on the call that records a result. For example, a result with trigger
         * START and ACTIVE_SCAN sets the trigger flag but returns false, and a later
         * FOCUSED_LOCKED at timestamp T records (FOCUSED_LOCKED, T) and returns true. Calls after
         * that return false until enableDetection resets the detector.
         */
        private synchronized boolean checkAfState(@NonNull CaptureResult partialResult) {
            if (!mDetectionStarted) {
                return false;
            }

            // Latched: once a trigger start is seen, it stays true for this run, even when later
            // results carry no trigger.
            if (!mAfTriggered) {
                mAfTriggered = Objects.equals(
                        SemCaptureResult.get(partialResult, CaptureResult.CONTROL_AF_TRIGGER), CameraMetadata.CONTROL_AF_TRIGGER_START);
            }
            if (mAfTriggered && mAfResult == null) {
                final Integer afState = SemCaptureResult.get(partialResult, CaptureResult.CONTROL_AF_STATE);
                final Long timeStamp = SemCaptureResult.get(partialResult, CaptureResult.SENSOR_TIMESTAMP);
                if (afState != null && timeStamp != null) {
                    // Scanning states are skipped because focus has not settled yet. Any other
                    // non-null state, focused or not, is recorded.
                    if (!Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
                            && !Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)) {
                        mAfResult = new AfResult(afState, timeStamp);
                        CLog.i(DEPTH_FOOD_PHOTO_TAG, "AF Result Detected - state %d, timeStamp %d",
                                mAfResult.afState, mAfResult.timeStamp);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Clears the trigger flag and the result whether it is enabling or disabling, so each run
         * starts empty.
         */
        private synchronized void enableDetection(boolean enable) {
            mAfTriggered = false;
            mAfResult = null;
            mDetectionStarted = enable;
        }

        synchronized AfResult getAfResult() {
            return mAfResult;
        }
    }
}
