/*
 * Runs saliency-based food region detection alongside photo capture. Setting a focus position
 * stores it as the node's seed point and starts a two-step sequence, DETECT_AF then GET_DATA.
 * During DETECT_AF, preview capture results go to AfDetector until autofocus settles after a
 * trigger: a focused state moves to GET_DATA carrying the AF timestamp, while any other settled
 * state reports the node's default region and clears the sequence. During GET_DATA, the first
 * preview frame at or after that timestamp runs through a background node chain, and the node's
 * region reaches the food event callback. Still capture is a separate path that builds a request
 * from dynamic shot info and the capture physical ID.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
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
import com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.Sequencer;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

class SaliencyFoodPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag SALIENCY_FOOD_PHOTO_TAG = new CLog.Tag(SaliencyFoodPhotoMaker.class.getSimpleName());

/*════════════════════════════════════════════════════════════════════════════════════════════════*
 * Member Variable / Local Class
 *════════════════════════════════════════════════════════════════════════════════════════════════*/

    private MakerBase.BackgroundNodeChainExecutor mSaliencyFoodBgNodeChainExecutor;
    /**
     * Created in initializeMaker and set to null in releaseMaker. The private setting getter and
     * setter dereference it directly, so they require the maker to be initialized; onPreviewResult
     * reads it through a local copy checked for null.
     */
    private SaliencyFoodNodeBase mSaliencyFoodNode;
    private final AfDetector mAfDetector = new AfDetector();
    /**
     * Two labelled steps. setSeedPoint starts DETECT_AF, onPreviewResult ends it and starts
     * GET_DATA with the AfResult as sequence data, and the preview callback ends GET_DATA after
     * running the node chain.
     */
    private final Sequencer mFoodResultRegionSequencer = new Sequencer("FoodResultRegionSequencer",
            "DETECT_AF",
            "GET_DATA"
    );
    /**
     * Latches the first settled AF state seen after an AF trigger start, while detection is
     * enabled. Every method is synchronized, so the flags and the stored result are read and reset
     * together.
     */
    private static class AfDetector {
        public static class AfResult {
            public AfResult(int afState, long timeStamp) {
                this.afState = afState;
                this.timeStamp = timeStamp;
            }
            public int afState;
            public long timeStamp;
        }
        private boolean mDetectionStarted;
        private boolean mAfTriggered;
        private AfResult mAfResult;

        /**
         * Returns true only on the call that records the result; later calls return false until
         * enableDetection resets it. Example: a result with trigger START and state ACTIVE_SCAN at
         * timestamp 1000 only latches the trigger, and the next with FOCUSED_LOCKED at 1033 stores
         * AfResult(FOCUSED_LOCKED, 1033) and returns true.
         */
        private synchronized boolean checkAfState(@NonNull CaptureResult captureResult) {
            if(!mDetectionStarted) {
                return false;
            }
            // Once a START is seen the flag stays true, so later results need not repeat the
            // trigger to be examined.
            if (!mAfTriggered) {
                mAfTriggered = Objects.equals(
                        SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_TRIGGER),
                        CaptureResult.CONTROL_AF_TRIGGER_START
                );
            }
            if(mAfTriggered && mAfResult == null) {
                Integer afState = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_STATE);
                Long timeStamp = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);
                // Results missing either the AF state or the sensor timestamp are skipped rather
                // than latched.
                if (afState != null && timeStamp != null) {
                    // Any state other than the two scanning ones counts as settled, including
                    // unfocused or inactive ones; onPreviewResult decides what each settled state
                    // means.
                    if (!Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) &&
                            !Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)) {
                        mAfResult = new AfResult(afState, timeStamp);
                        CLog.i(SALIENCY_FOOD_PHOTO_TAG,
                                "AF Result Detected - state %d, timeStamp %d",
                                mAfResult.afState,
                                mAfResult.timeStamp
                        );
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Enabling and disabling both drop any latched trigger and result, so each DETECT_AF
         * sequence starts with no leftover state.
         */
        public synchronized void enableDetection(boolean enable) {
            mAfTriggered = false;
            mAfResult = null;
            mDetectionStarted = enable;
        }

        synchronized AfResult getAfResult() {
            return mAfResult;
        }
    }
    /**
     * Called by the saliency node with its computed region and forwards it together with the
     * camera device. A null food event callback simply drops the region.
     */
    private final FoodNodeBase.NodeCallback mSaliencyFoodCallback = new FoodNodeBase.NodeCallback() {
        @Override
        public void onFoodResultRegion(int[] foodRegion) {
            Optional.ofNullable(mFoodEventCallback)
                    .ifPresent(foodEventCallback -> foodEventCallback.onFoodResultRegion(foodRegion, mCamDevice));
        }
    };
/*════════════════════════════════════════════════════════════════════════════════════════════════*
 * Function
 *════════════════════════════════════════════════════════════════════════════════════════════════*/
    public SaliencyFoodPhotoMaker(@NonNull Handler cameraHandler,
                           @NonNull Context context) {
        super(cameraHandler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Runs for each main preview frame only when the preview lock can be taken under its flag.
        // The lock keeps initializeMaker and releaseMaker from swapping the executor in the middle
        // of a frame.
        mCamDeviceMainPreviewCallback = (imageBuffer, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    if (mFoodResultRegionSequencer.isValidSequence("GET_DATA")) {
                        AfDetector.AfResult afResult = (AfDetector.AfResult) mFoodResultRegionSequencer.getSequenceData("GET_DATA");
                        if (afResult != null) {
                            // Frames older than the AF result are skipped, so the node sees a
                            // frame captured after focus settled. With an AF timestamp of 1033, a
                            // frame at 1000 is passed over and the frame at 1033 is processed.
                            if (imageBuffer.getTimestamp() >= afResult.timeStamp) {
                                mSaliencyFoodBgNodeChainExecutor.execute(imageBuffer, new ExtraBundle());
                                try {
                                    // Ending GET_DATA makes later frames skip this branch, so only
                                    // one frame is analysed per seed point.
                                    mFoodResultRegionSequencer.endSequence("GET_DATA");
                                } catch (IllegalArgumentException | InvalidOperationException e) {
                                    CLog.w(SALIENCY_FOOD_PHOTO_TAG, "onPreviewFrame - " + e);
                                }
                            }
                        }
                    }
                    // Every frame reaches the app's preview callback, whether or not it was
                    // analysed.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(SALIENCY_FOOD_PHOTO_TAG,
                            mMainPreviewCallback, imageBuffer, mCamDevice
                    );
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
        // Ties AF detection to the lifetime of the DETECT_AF sequence; GET_DATA needs no setup
        // here.
        mFoodResultRegionSequencer.setSequenceCallback(new Sequencer.SequenceCallback() {
            @Override
            public void onSequenceStarted(String label) {
                switch (label) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(true);
                        break;
                }
            }

            @Override
            public void onSequenceComplete(String label) {
                switch (label) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(false);
                        break;
                }
            }
        });
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo)
            throws CamAccessException {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // Uses the running physical ID when it is set, otherwise the logical camera ID. Either
        // must parse as an integer, or parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        // Session State Check
        getCamDeviceSessionState().checkState(MakerBase.CamDeviceSessionState.CONNECTED);

        // Create Request
        CamDeviceRequestOptions.Builder semCaptureRequestBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();

        // Dynamic shot keys are added only when the device advertises them, and the device info
        // key needs its own capability as well.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            semCaptureRequestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            semCaptureRequestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                semCaptureRequestBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            // Whether the capture request also targets the main preview is derived from the
            // dynamic shot extra info.
            semCaptureRequestBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        // vendorTag - Capture Physical ID
        semCaptureRequestBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        semCaptureRequestBuilder.setFirstCompPic(true);
        // Capture
        try {
            mCamDevice.takePicture(semCaptureRequestBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException, keeping the original
            // cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(@NonNull CaptureResult captureResult,
                                   @NonNull CamCapability camCapability) {
        // Each preview result is checked only while DETECT_AF is active, and checkAfState reports
        // true at most once per sequence.
        if (mFoodResultRegionSequencer.isValidSequence("DETECT_AF")) {
            if (mAfDetector.checkAfState(captureResult)) {
                AfDetector.AfResult afResult = mAfDetector.getAfResult();
                if (afResult != null) {
                    // Focused states hand off to GET_DATA. Any other settled state, such as
                    // NOT_FOCUSED_LOCKED, ends detection with the node's default region instead.
                    if (afResult.afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                            afResult.afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        try {
                            // endSequence disables the detector, which clears its stored result.
                            // The local afResult is therefore what carries the timestamp into
                            // GET_DATA.
                            mFoodResultRegionSequencer.endSequence("DETECT_AF");
                            mFoodResultRegionSequencer.startSequence("GET_DATA", afResult);
                        } catch (IllegalArgumentException | InvalidOperationException e) {
                            CLog.w(SALIENCY_FOOD_PHOTO_TAG, "onPreviewResult - " + e);
                        }
                    } else {
                        // Fields are copied to locals so the null check and the call use the same
                        // references.
                        SaliencyFoodNodeBase node = mSaliencyFoodNode;
                        MakerInterface.FoodEventCallback foodEventCallback = mFoodEventCallback;
                        if (node != null && foodEventCallback != null) {
                            int[] foodResultRegion = node.getDefaultFoodResultRegion();
                            if (foodResultRegion != null) {
                                foodEventCallback.onFoodResultRegion(foodResultRegion,
                                        mCamDevice);
                            }
                        }
                        // Clearing drops both steps, so no preview frame is analysed for this seed
                        // point.
                        mFoodResultRegionSequencer.clearSequence();
                    }
                }
            }
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey) {
        switch (privateKey.getID()) {
            case FOOD_SHOT_FOCUS_POSITION:
                // The cast to T is unchecked; the node's seed point is returned as is.
                return (T) mSaliencyFoodNode.getSeedPoint();
        }
        throw new UnsupportedOperationException(
                String.format(Locale.UK, "privateKey: %s is not supported in %s",
                        privateKey.toString(), getClass().getSimpleName()
                ));
    }

    @Override
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey,
                                                @NonNull T value) {
        switch (privateKey.getID()) {
            case FOOD_SHOT_FOCUS_POSITION:
                setSeedPoint((PointF) value);
                break;
            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                privateKey.toString(), getClass().getSimpleName()
                        ));
        }
        // Returns -1 once the supported key has been applied; unsupported keys throw above.
        return -1;
    }

    /**
     * Each new focus position restarts detection from DETECT_AF and discards any sequence still in
     * progress, so only the latest position produces a region.
     */
    private void setSeedPoint(@NonNull PointF focusPosition) {
        CLog.v(SALIENCY_FOOD_PHOTO_TAG, "setSeedPoint - %s", focusPosition);
        mSaliencyFoodNode.setSeedPoint(focusPosition);
        try {
            mFoodResultRegionSequencer.clearSequence();
            mFoodResultRegionSequencer.startSequence("DETECT_AF");
        } catch (IllegalArgumentException | InvalidOperationException e) {
            CLog.e(SALIENCY_FOOD_PHOTO_TAG, "setSeedPoint fail - " + e);
        }
    }
/*════════════════════════════════════════════════════════════════════════════════════════════════*
 * Override Maker Base
 *════════════════════════════════════════════════════════════════════════════════════════════════*/
    @Override
    protected void initializeMaker() {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "initializeMaker E");
        // Holding the preview lock while building the node and executor keeps the preview callback
        // from using them half set up.
        mPreviewProcessLock.lock();
        try {
            // Create Node
            mSaliencyFoodNode = (SaliencyFoodNodeBase) NodeFactory.create(SaliencyFoodNodeBase.class,
                    mMainPreviewSurfaceSize, mSaliencyFoodCallback);
            mSaliencyFoodNode.initialize(true);
            // A one-node chain on the background preview port, driven by the executor with frames
            // sized to the main preview surface.
            NodeChain<ImageBuffer, Void> saliencyFoodBgPrevNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(
                    2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            saliencyFoodBgPrevNodeChain.addNode(mSaliencyFoodNode, SaliencyFoodNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // Create Executor
            mSaliencyFoodBgNodeChainExecutor = new MakerBase.BackgroundNodeChainExecutor(saliencyFoodBgPrevNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_FOOD_MAKER,
                true
        );
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            // The sequence is cleared first, so the preview callback no longer enters GET_DATA
            // once the executor is released and set to null.
            mFoodResultRegionSequencer.clearSequence();
            if (mSaliencyFoodBgNodeChainExecutor != null) {
                mSaliencyFoodBgNodeChainExecutor.release();
                mSaliencyFoodBgNodeChainExecutor = null;
            }
            mSaliencyFoodNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 9;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SALIENCY_FOOD_PHOTO_TAG;
    }

}
