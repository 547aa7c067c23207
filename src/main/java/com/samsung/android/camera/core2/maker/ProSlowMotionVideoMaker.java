/*
 * Runs a camera device in a high-speed capture session for pro-mode slow-motion video.
 * connectCamDevice checks the configuration and the session state. It then stores the surfaces in
 * inherited fields, builds the request builders and asks the device for a high-speed session.
 * Last, it enables a repeating key for each surface that exists. startPreviewRepeating and
 * startRecordRepeating need the session state to be CONNECTED, read the AE target FPS range from
 * the public settings and derive a per-burst request count from its upper bound before starting
 * repeating requests. All three are synchronized on the maker, so they never interleave.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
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

/**
 * Class for PRO_VIDEO slow video maker
 */
class ProSlowMotionVideoMaker extends VideoMakerBase {

    private static final CLog.Tag PRO_SLOWMOTION_VIDEO_TAG = new CLog.Tag(ProSlowMotionVideoMaker.class.getSimpleName());

    @Override
    protected int getMakerIndex() {
        return 35;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_SLOWMOTION_VIDEO_TAG;
    }

    public ProSlowMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);

        // Preview callback frames use YUV_420_888, and the start methods size their callback
        // buffers with the padded NV21 size of the main preview surface.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
    }

    /**
     * Connect high speed session for PRO SLOW VIDEO.
     * @param camDevice The target CamDevice instance
     * @param deviceConfig The device configuration that include surfaces
     * @param callback Callback for notify result of initialize
     * @param handler The handler for callback method
     * @throws CamAccessException It's thrown when device access is interrupted or invalid state or unexpected reasons
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfig,
            MakerInterface.StateCallback callback, Handler handler) throws CamAccessException {

        CLog.i(PRO_SLOWMOTION_VIDEO_TAG, "connectCamDevice - %s, %s, %s",
                camDevice, deviceConfig, Integer.toHexString(System.identityHashCode(callback)));

        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfig, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfig.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(callback, "callback");

        // All checks run before any field is written, so a rejected configuration leaves the
        // current device, surfaces and state callback as they were.
        checkAvailableDeviceConfiguration(camDevice, deviceConfig);

        // Passing the same device that is already held counts as a reconnect. The state check then
        // expects RECONNECTING, and the previous maker resources are released further down before
        // initialization starts again.
        final boolean isReconnecting = camDevice.equals(mCamDevice);

        getCamDeviceSessionState().checkTransitState(isReconnecting
                ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // Callbacks are delivered on the caller's handler, or on the maker's event handler when
        // none is given.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(callback,
                Optional.ofNullable(handler).orElse(mEventHandler));

        // An explicit size in the configuration wins; otherwise the size is queried from the
        // preview surface. If there is neither, the size stays null and null is passed to both the
        // preview surface config and the preview callback config.
        Size previewSurfaceSize = null;
        if (deviceConfig.getMainPreviewSurfaceSize() != null) {
            previewSurfaceSize = deviceConfig.getMainPreviewSurfaceSize();
        } else if (deviceConfig.getMainPreviewSurface() != null) {
            try {
                previewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfig.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
            }
        }

        // inject initial value
        mCamDevice = camDevice;
        // startPreviewRepeating and startRecordRepeating later read these fields;
        // mMainPreviewSurfaceSize in particular decides the callback buffer size there.
        mMainPreviewSurface = deviceConfig.getMainPreviewSurface();
        mMainPreviewSurfaceSize = previewSurfaceSize;
        mRecorderSurface = deviceConfig.getRecorderSurface();
        mExtraSurface = deviceConfig.getExtraSurface();
        mPictureEncodeFormat = deviceConfig.getPictureEncodeFormat();

        createMakerRequestBuilder();
        setSessionKeys(camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(),
                deviceConfig.getParameters().getSessionKeys());

        // On reconnect, processes are disabled and the old maker resources are released only after
        // the new request builders and session keys are set up, and before the initialize thread
        // is started.
        if (isReconnecting) {
            enableProcesses(false);

            TraceWrapper.traceBegin(PRO_SLOWMOTION_VIDEO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // start to initialize the members used by the maker
        startInitializeMakerThread();

        // Any of the three surfaces may be null; each one's repeating key below is enabled only
        // when that surface is present.
        final CamDevice.SessionConfig.SurfaceConfig surfaceConfig =
                new CamDevice.SessionConfig.SurfaceConfig(
                        new CamDevice.SessionConfig.PreviewSurfaceConfig(
                                mMainPreviewSurface, mMainPreviewSurfaceOption,
                                null, previewSurfaceSize, deviceConfig.getMainPreviewSurfaceSource()),
                        new CamDevice.SessionConfig.DefaultSurfaceConfig(
                                mRecorderSurface, mRecordSurfaceOption, null),
                        new CamDevice.SessionConfig.ExtraSurfaceConfig(
                                mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal)
                );
        // Callback images share the preview surface's size, so a null preview size here matches
        // the null case above.
        final CamDevice.SessionConfig.PreviewCbConfig previewCbConfig =
                new CamDevice.SessionConfig.PreviewCbConfig(new CamDevice.SessionConfig.ImageCbConfig(
                        mMainPreviewCbImageFormat, previewSurfaceSize, mMainPreviewCbOption, null), null);

        final CamDevice.SessionConfig.BuilderConfig builderConfig =
                new CamDevice.SessionConfig.BuilderConfig(mPreviewRequestBuilderMap,
                        mPictureRequestBuilderMap, mRecordRequestBuilderMap);
        //create high speed session
        try {
            // On failure the initialize thread is joined first, so it has finished before
            // releaseMaker runs. A CamDeviceException is wrapped as InvalidOperationException,
            // while a CamAccessException is rethrown unchanged.
            camDevice.createHighSpeedCaptureSession(new CamDevice.SessionConfig(surfaceConfig, previewCbConfig,
                    builderConfig, buildCameraParameter(deviceConfig.getParameters()), getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createHighSpeedCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // These keys feed the isRepeatingModeEnabled checks that decide which streams get requests
        // when repeating starts.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, (mMainPreviewSurface != null));
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_RECORD_SURFACE, (mRecorderSurface != null));
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, (mExtraSurface != null));

        // The state is set only after the session request succeeded, so a failure above leaves the
        // previous session state in place.
        setCamDeviceSessionState(isReconnecting? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    /**
     * call this for start preview on PRO MODE video session
     * @return captureSequenceId
     * @throws CamAccessException It's thrown when device access is interrupted or invalid state or unexpected reasons
     */
    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(PRO_SLOWMOTION_VIDEO_TAG, "startPreviewRepeating");

        // A missing FPS range fails before the session state is checked or any buffer is prepared.
        final Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startPreviewRepeating fail - aeTargetFpsRange is null");
        }

        final int requestCnt;
        // The upper bound must be at least 120 and a multiple of 60, and each burst carries
        // upper/60 requests. So 120 gives 2 and 240 gives 4, while 90 or 150 is rejected.
        int maxAeTargetFps = aeTargetFpsRange.getUpper();
        if (120 <= maxAeTargetFps
                && (maxAeTargetFps % 60 == 0)) {
            requestCnt = maxAeTargetFps / 60;
        } else {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "startHighSpeedPreviewRepeating fail - wrong maxAeTarget(%d)",
                    maxAeTargetFps));
        }
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            // Buffers are sized from the padded NV21 size of the stored preview size. An
            // IllegalArgumentException from the forwarder setup is wrapped as
            // InvalidOperationException.
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        try {
            // The preview callback, the preview surface and the extra surface each get requestCnt
            // requests per burst when their repeating mode is enabled, and 0 otherwise. The
            // device's capture sequence id is returned.
            return mCamDevice.startHighSpeedPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK)
                            ? requestCnt : 0)
                    .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE)
                            ? requestCnt : 0)
                    .setExtraRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE)
                            ? requestCnt : 0)
                    .build(), getCamDevicePreviewStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startHighSpeedPreviewRepeating fail", e);
        }
    }

    /**
     * call this for start record on PRO MODE video session
     * @return captureSequenceId
     * @throws CamAccessException It's thrown when device access is interrupted or invalid state or unexpected reasons
     */
    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(PRO_SLOWMOTION_VIDEO_TAG, "startRecordRepeating");
        // When the capability says record surfaces need preallocation, this waits up to 5 seconds
        // for the surface-prepared latch. A timeout or an interrupt is only logged, and recording
        // goes ahead anyway.
        if (mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            if (mSurfacePreparedLatch.getCount() > 0) {
                try {
                    CLog.i(PRO_SLOWMOTION_VIDEO_TAG, "startRecordRepeating - prepareSurface wait E");
                    if (!mSurfacePreparedLatch.await(5L, TimeUnit.SECONDS)) {
                        CLog.e(TAG, "startRecordRepeating - can't wait for preparing of surface is done for 5 sec");
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "startRecordRepeating - getting interrupt during wait for preparing of surface is done");
                }
                CLog.i(PRO_SLOWMOTION_VIDEO_TAG, "startRecordRepeating - prepareSurface wait X");
            }
        }

        // The same FPS rule as in startPreviewRepeating applies here, and it is checked after the
        // surface wait.
        final Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startRecordRepeating fail - aeTargetFpsRange is null");
        }

        final int recordRequestCnt;
        final int nonRecordRequestCnt;
        int maxAeTargetFps = aeTargetFpsRange.getUpper();
        // Only the record stream gets the full upper/60 count; every other enabled stream gets 1
        // per burst. At 240 fps, for example, a burst holds 4 record requests and 1 each for the
        // preview callback, preview and extra streams.
        if (120 <= maxAeTargetFps
                && (maxAeTargetFps % 60 == 0)) {
            recordRequestCnt = maxAeTargetFps / 60;
            nonRecordRequestCnt = 1;
        } else {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "startHighSpeedRecordRepeating fail - wrong maxAeTarget(%d)",
                    maxAeTargetFps));
        }
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    2, 0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        try {
            // Each count is 0 when its repeating mode is disabled. The record state callback
            // receives the results, and the capture sequence id is returned.
            return mCamDevice.startHighSpeedRecordRepeating(CamDeviceRequestCnt.create()
                    .setRecordRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.RECORD_SURFACE)
                            ? recordRequestCnt : 0)
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK)
                            ? nonRecordRequestCnt : 0)
                    .setMainPreviewRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE)
                            ? nonRecordRequestCnt : 0)
                    .setExtraRequestCnt(mRepeatingModeManager.isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE)
                            ? nonRecordRequestCnt : 0)
                    .build(), getCamDeviceRecordStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startHighSpeedRecordRepeating fail", e);
        }
    }
}
