/*
 * Runs a high-speed capture session for frame-rate-converted slow-motion video, built on
 * VideoMakerBase. connectCamDevice must run first: it stores the device and the preview, recorder
 * and extra surfaces, opens a high-speed session and marks each supplied surface as a repeating
 * target. The two start methods then read the AE target fps range from the public settings and
 * turn its upper bound into a batch count. They check that the session is CONNECTED and ask the
 * device for a batched repeating request. Every public entry point here is synchronized on the
 * maker, so calls sharing its fields do not interleave.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

class FrcSlowMotionVideoMaker extends VideoMakerBase {
    private final static CLog.Tag FRC_SLOWMOTION_VIDEO_TAG = new CLog.Tag(FrcSlowMotionVideoMaker.class.getSimpleName());

    @Override
    protected int getMakerIndex() {
        return 20;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return FRC_SLOWMOTION_VIDEO_TAG;
    }

    public FrcSlowMotionVideoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);
    }

    /**
     * Validates the inputs, then treats the call as a reconnect when the device equals the stored
     * one and as a first connect otherwise. checkTransitState runs before any field is
     * overwritten, so a refused transition throws before the stored surfaces change.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback callback, Handler handler) throws CamAccessException {
        CLog.i(FRC_SLOWMOTION_VIDEO_TAG, "connectCamDevice - %s, %s, %s",
                camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(callback)));
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(callback, "callback");

        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        boolean isReconnecting = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // A null handler falls back to the maker's event handler for delivering state callbacks.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));

        // An explicit preview size takes priority; otherwise the size is read from the surface
        // itself. With neither, the size stays null and is passed on as null. An abandoned buffer
        // queue becomes InvalidOperationException.
        Size surfaceSize = null;
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            surfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                surfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
            }
        }

        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = surfaceSize;
        mRecorderSurface = deviceConfiguration.getRecorderSurface();
        mExtraSurface = deviceConfiguration.getExtraSurface();
        createMakerRequestBuilder();
        setSessionKeys(camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(), deviceConfiguration.getParameters().getSessionKeys());

        // On reconnect the old processes are disabled and the maker released before a new
        // initializer thread starts, so the new initialization does not begin on top of the
        // previous one.
        if (isReconnecting) {
            enableProcesses(false);

            TraceWrapper.traceBegin(FRC_SLOWMOTION_VIDEO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        startInitializeMakerThread();

        CamDevice.SessionConfig.SurfaceConfig surfaceConfig = new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface, mMainPreviewSurfaceOption, null, surfaceSize, deviceConfiguration.getMainPreviewSurfaceSource()),
                new CamDevice.SessionConfig.DefaultSurfaceConfig(mRecorderSurface, mRecordSurfaceOption, null),
                new CamDevice.SessionConfig.ExtraSurfaceConfig(mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal));
        CamDevice.SessionConfig.BuilderConfig builderConfig = new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap, mPictureRequestBuilderMap, mRecordRequestBuilderMap);

        // If the session cannot be created, the initializer thread is joined before releaseMaker,
        // so release does not overlap a still-running initialization. CamDeviceException is
        // wrapped, while CamAccessException is rethrown unchanged.
        try {
            camDevice.createHighSpeedCaptureSession(new CamDevice.SessionConfig(surfaceConfig, null, builderConfig,
                    buildCameraParameter(deviceConfiguration.getParameters()),
                    getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createHighSpeedCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // Each surface becomes a repeating target only when it was supplied; the start methods
        // read these flags to choose per-surface request counts.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_RECORD_SURFACE, mRecorderSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);

        // The state chosen at the top is set only after createHighSpeedCaptureSession returned
        // without throwing.
        setCamDeviceSessionState(isReconnecting ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    /**
     * The upper bound of the AE target range must be at least 120 and a multiple of 60, and the
     * batch is fps / 60. For example, 240 gives 4 and 180 gives 3, while 90 or 150 throw. Enabled
     * preview and extra surfaces each get the full batch and disabled ones get 0. Returns whatever
     * startHighSpeedPreviewRepeating returns.
     */
    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(FRC_SLOWMOTION_VIDEO_TAG, "startPreviewRepeating");

        int numBatch;
        Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startPreviewRepeating fail - aeTargetFpsRange is null");
        }

        int maxWantedFps = aeTargetFpsRange.getUpper();
        if ((MakerFeature.HIGH_SPEED_MIN_RECORDING_FPS > maxWantedFps) || ((maxWantedFps % MakerFeature.HIGH_SPEED_PREVIEW_FPS) != 0)) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "startHighSpeedPreviewRepeating fail - wrong maxAeTarget(%d)", maxWantedFps));
        } else {
            numBatch = maxWantedFps / MakerFeature.HIGH_SPEED_PREVIEW_FPS;
        }

        // The fps check comes before the state check, so a bad range is reported even when the
        // session is not connected.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            // The preview buffer forwarder is sized from the padded NV21 size of the stored
            // preview size; an IllegalArgumentException from this step surfaces as
            // InvalidOperationException.
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize), 2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        try {
            return mCamDevice.startHighSpeedPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? numBatch : 0)
                    .setExtraRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE) ? numBatch : 0)
                    .build(), getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startHighSpeedPreviewRepeating fail", e);
        }
    }

    /**
     * Uses the same fps validation and batch as preview, but only the record surface gets the
     * batch; preview and extra get one request each. At 240 fps with all three enabled the counts
     * are record 4, preview 1, extra 1.
     */
    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(FRC_SLOWMOTION_VIDEO_TAG, "startRecordRepeating");

        // When the device needs recorder buffers preallocated, waits up to 5 seconds on the
        // surface-prepared latch. A timeout or an interrupt is only logged and the start goes
        // ahead.
        if (mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            if (mSurfacePreparedLatch.getCount() > 0) {
                try {
                    CLog.i(FRC_SLOWMOTION_VIDEO_TAG, "startRecordRepeating - prepareSurface wait E");
                    if (!mSurfacePreparedLatch.await(5, TimeUnit.SECONDS)) {
                        CLog.e(TAG, "startRecordRepeating - can't wait for preparing of surface is done for 5 sec");
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "startRecordRepeating - getting interrupt during wait for preparing of surface is done");
                }
                CLog.i(FRC_SLOWMOTION_VIDEO_TAG, "startRecordRepeating - prepareSurface wait X");
            }
        }

        int numBatch;
        Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startRecordRepeating fail - aeTargetFpsRange is null");
        }

        int maxWantedFps = aeTargetFpsRange.getUpper();
        if ((MakerFeature.HIGH_SPEED_MIN_RECORDING_FPS > maxWantedFps) || ((maxWantedFps % MakerFeature.HIGH_SPEED_PREVIEW_FPS) != 0)) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "startHighSpeedRecordRepeating fail - wrong maxAeTarget(%d)", maxWantedFps));
        } else {
            numBatch = maxWantedFps / MakerFeature.HIGH_SPEED_PREVIEW_FPS;
        }

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize), 2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        try {
            return mCamDevice.startHighSpeedRecordRepeating(CamDeviceRequestCnt.create()
                    .setRecordRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.RECORD_SURFACE) ? numBatch : 0)
                    .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? 1 : 0)
                    .setExtraRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE) ? 1 : 0)
                    .build(), getCamDeviceRecordStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startHighSpeedRecordRepeating fail", e);
        }
    }
}
