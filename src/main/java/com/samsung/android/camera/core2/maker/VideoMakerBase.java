/*
 * Runs the video side of a camera session: it checks a device configuration against the device's
 * size lists, builds surface, picture-callback and request-builder configs, opens a capture
 * session, and starts preview or record repeating requests. The per-output request counts come
 * from RepeatingModeManager, a registry of bit sets of repeating keys. Session transitions arrive
 * through the session state callback, which takes the maker lock, moves the shared session state,
 * and releases the maker, preview forwarders and keys on failure, close or disconnect. Preview and
 * record results fan out to many info callbacks, with AE, AF and focus data taken from either
 * partial or total results. Most public calls require the CONNECTED state, which is reached only
 * after connectCamDevice returns and the session reports configured.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDevice.SessionConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.BuilderConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.DefaultSurfaceConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.ExtraSurfaceConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.ImageCbConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.PicCbConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.PreviewCbConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.PreviewSurfaceConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.SurfaceConfig;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.BufferForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.VideoStreamConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.BlockingReference;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.MutableReference;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This abstract class provides the common VideoMaker functions.
 */
abstract class VideoMakerBase extends MakerBase {

    /**
     * Forward mode given to every preview BufferForwarder; prepareBufferCallbackForwarder treats a
     * forwarder built with another mode as incompatible and replaces it.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MODE = 0;

    /**
     * Thread count passed as maxConcurrentThread to each preview BufferForwarder. It must be
     * positive, and it is part of the compatibility check, so changing it makes the next start
     * replace an existing forwarder.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT = 2;

    /**
     * Cache of private command lists keyed by the concrete subclass and shared by all its
     * instances. getAvailableMakerPrivateCommands fills an entry on first request from
     * getAvailableMakerPrivateCommandsInternal. The concurrent map lets makers read and insert
     * without the maker lock.
     */
    protected static final Map<Class<? extends VideoMakerBase>, List<MakerPrivateCommand>>
            AVAILABLE_PRIVATE_COMMANDS_MAP = new ConcurrentHashMap<>();

    /**
     * Per-subclass cache of private key lists, filled on first request by
     * getAvailableMakerPrivateKeys from getAvailableMakerPrivateKeysInternal.
     */
    protected static final Map<Class<? extends VideoMakerBase>, List<MakerPrivateKey>>
            AVAILABLE_PRIVATE_KEYS_MAP = new ConcurrentHashMap<>();

    /**
     * Records which outputs the repeating request must drive; startPreviewRepeating and
     * startRecordRepeating turn its state into per-output counts of 1 or 0. It is reset on
     * configure failure, close and disconnect.
     */
    protected final RepeatingModeManager mRepeatingModeManager
            = new RepeatingModeManager(getMakerTag());

    /**
     * Owns the BufferForwarder attached to the main preview callback, so the forwarder outlives a
     * callback swap. prepareBufferCallbackForwarder reuses it while it is compatible, and
     * releaseBufferCallbackForwarder releases and clears it on close or disconnect.
     */
    protected final MutableReference<BufferForwarder> mMainPreviewBufferForwarderRef
            = new MutableReference<>(null);

    /**
     * Same role as the main reference, for the sub preview callback's forwarder.
     */
    protected final MutableReference<BufferForwarder> mSubPreviewBufferForwarderRef
            = new MutableReference<>(null);

    /**
     * Starts at count zero, so the wait in startRecordRepeating passes at once unless onConfigured
     * has armed a fresh latch of count one for recorder pre-allocation. It is volatile because
     * onSurfacePrepared counts it down without the maker lock, and that thread must see a latch
     * replaced under the lock.
     */
    protected volatile CountDownLatch mSurfacePreparedLatch = new CountDownLatch(0);

    /**
     * Latest total result from preview or record repeating, overwritten on every result and read
     * without waiting by the two getters below.
     */
    protected final BlockingReference<CaptureResult> mLatestRepeatingCaptureResult
            = new BlockingReference<>();

    /**
     * Client picture callback as wrapped by setPictureCallback; the device picture callback reads
     * it on each event, so a replacement takes effect from the next event.
     */
    protected MakerInterface.PictureCallback mPictureCallback;

    /**
     * Taken from getMakerTag while fields are initialised, which is before any subclass
     * constructor body runs.
     */
    private final CLog.Tag VIDEO_BASE_TAG = getMakerTag();

    /**
     * Bridges device picture events to the client callback through PictureCallbackHelper, adding
     * mCamDevice to each. Errors pass only the failure reason, and picture events drop the
     * capability and thumbnail flag.
     */
    protected CamDevice.PictureCallback mCamDevicePictureCallback
            = new CamDevice.PictureCallback() {
        @Override
        public void onError(CaptureFailure failure) {
            CallbackHelper.PictureCallbackHelper.onError(VIDEO_BASE_TAG, mPictureCallback,
                    failure.getReason(), mCamDevice);
        }

        // Sequence completion is not forwarded to the client.
        @Override
        public void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber) {
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                   CamCapability camCapability, boolean isThumbnail) {
            CallbackHelper.PictureCallbackHelper.onPictureTaken(VIDEO_BASE_TAG, mPictureCallback,
                    pictureData, extraBundle, mCamDevice);
        }

        @Override
        public void onShutter(Long timestamp) {
            CallbackHelper.PictureCallbackHelper.onShutter(VIDEO_BASE_TAG, mPictureCallback,
                    timestamp, mCamDevice);
        }
    };

    /**
     * Passed to createCaptureSession in connectCamDevice; each method drives one transition of the
     * shared session state.
     */
    private final CamDevice.SessionStateCallback mCamDeviceSessionStateCallback
            = new CamDevice.SessionStateCallback() {

        @Override
        public void onConfigureFailed() {
            // Every session callback but onSurfacePrepared locks the maker instance, the same
            // lock the public synchronized methods use. Transitions therefore never interleave
            // with connect, disconnect or repeating changes, and onConfigured cannot run before
            // connectCamDevice has set CONNECTING and returned.
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onConfigureFailed E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    // Waits for the thread started by startInitializeMakerThread, so releaseMaker
                    // below never overlaps initializeMaker.
                    joinInitializeMakerThread();

                    setCamDeviceSessionState(CamDeviceSessionState.CONNECT_FAILED);

                    TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                    releaseMaker();
                    TraceWrapper.traceEnd();

                    // Clearing mCamDevice makes the next connectCamDevice a fresh CONNECTING,
                    // because a reconnect is detected by equality with the stored device.
                    mRepeatingModeManager.reset();
                    mCamDevice = null;
                } catch (IllegalStateException e) {
                    // An IllegalStateException from any step is only logged, and the steps after
                    // it are skipped.
                    CLog.e(VIDEO_BASE_TAG, "onConfigureFailed - " + e);
                }

                CLog.i(VIDEO_BASE_TAG, "onConfigureFailed X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onConfigured() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onConfigured E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    // Validates that CONNECTED may follow the current state before any callback is
                    // registered or surface prepared.
                    getCamDeviceSessionState().checkTransitState(
                            CamDeviceSessionState.CONNECTED);

                    // Pre-allocation applies only on devices reporting the feature; the recorder
                    // surface size is read from its buffer queue at this moment.
                    if (mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
                        try {
                            Size surfaceSize = NativeUtils.getSurfaceSize(mRecorderSurface);

                            // A recorder surface 7000 pixels wide or more is pre-allocated.
                            if (surfaceSize.getWidth() >= 7000) {
                                CLog.i(VIDEO_BASE_TAG, "onConfigured - prepareSurface " + surfaceSize);
                                // With a 7680x4320 recorder the width passes the threshold, so the
                                // latch is armed at one and startRecordRepeating will wait for
                                // onSurfacePrepared. A 3840x2160 recorder keeps the old zero-count
                                // latch and no wait happens.
                                mSurfacePreparedLatch = new CountDownLatch(1);
                                mCamDevice.prepareSurface(mRecorderSurface);
                            }
                        } catch (CamAccessException | CamDeviceException
                                | NativeUtils.BufferQueueAbandonedException e) {
                            CLog.e(VIDEO_BASE_TAG,
                                    "onConfigured - prepareSurface failed : " + e.toString());
                            // Releases the latch at once on failure, so startRecordRepeating does
                            // not sit out its timeout. If the throw came before a new latch was
                            // armed, this counts down a zero-count latch and changes nothing.
                            mSurfacePreparedLatch.countDown();
                        }
                    }

                    // Device preview and picture callbacks are attached here, before CONNECTED is
                    // published, so a repeating request started after CONNECTED already has
                    // receivers.
                    mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                    mCamDevice.setSubPreviewCallback(mCamDeviceSubPreviewCallback);
                    mCamDevice.setPictureCallback(mCamDevicePictureCallback);

                    if (mFirstCompPicCbImgSizeConfig != null) {
                        // The thumbnail size comes from ImageUtils.getNearestSizeInRatio over the
                        // device's JPEG thumbnail sizes, using the first picture size, and is
                        // written into this device's picture builder. When no size is found the
                        // builder gets 0x0.
                        Size thumbnailSize = ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                                mCamDevice.getCamCapability().getJpegAvailableThumbnailSizes());
                        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                                CaptureRequest.JPEG_THUMBNAIL_SIZE,
                                (thumbnailSize == null) ? new Size(0, 0) : thumbnailSize);
                    }

                    // Joined again right before CONNECTED, so no caller sees CONNECTED while
                    // initializeMaker is still running.
                    joinInitializeMakerThread();

                    setCamDeviceSessionState(CamDeviceSessionState.CONNECTED);

                    // Picture post-processing is paused while the session is configured on
                    // dynamic-shot devices; onDeviceClosed and onDisconnected resume it.
                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().pausePPP();
                    }
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onConfigured - " + e);
                }

                CLog.i(VIDEO_BASE_TAG, "onConfigured X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onDeviceClosed() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onDeviceClosed E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    joinInitializeMakerThread();

                    // Close is the end of a disconnectCamDevice call, which set DISCONNECTING; the
                    // steps below tear down everything connectCamDevice and startPreviewRepeating
                    // set up.
                    setCamDeviceSessionState(CamDeviceSessionState.DEVICE_CLOSED);

                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().resumePPP();
                    }

                    TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                    releaseMaker();
                    TraceWrapper.traceEnd();

                    // Releases both preview forwarders and detaches them from their callbacks; the
                    // next start builds new ones.
                    releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                    releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);

                    // Repeating keys are cleared except the main preview callback key, and the
                    // device is dropped so a later connect is not a reconnect.
                    mRepeatingModeManager.reset();
                    mCamDevice = null;
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onDeviceClosed - " + e);
                }

                CLog.i(VIDEO_BASE_TAG, "onDeviceClosed X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onDisconnected E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    joinInitializeMakerThread();

                    setCamDeviceSessionState(CamDeviceSessionState.DISCONNECTED);

                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().resumePPP();
                    }

                    // Cleanup runs only if the state still reads DISCONNECTED after the setter, so
                    // a setter that keeps another state leaves the maker, forwarders and device in
                    // place.
                    if (getCamDeviceSessionState() == CamDeviceSessionState.DISCONNECTED) {
                        TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();

                        releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                        releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);

                        mRepeatingModeManager.reset();
                        mCamDevice = null;
                    }
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onDisconnected - " + e);
                }

                CLog.i(VIDEO_BASE_TAG, "onDisconnected X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onReady() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onReady E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    joinInitializeMakerThread();

                    // Reports readiness to the client with this maker and the current device; no
                    // session state changes here.
                    Optional.ofNullable(mMakerStateCallback)
                            .ifPresent(cb -> cb.onCamDeviceReady(VideoMakerBase.this, mCamDevice));
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onReady - " + e);
                }

                CLog.i(VIDEO_BASE_TAG, "onReady X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onSurfacePrepared(Surface surface) {
            // This does not take the maker lock, because startRecordRepeating waits on the latch
            // while holding it.
            // mCamDevice is null after close or configure failure, and a late prepared
            // notification must not touch it.
            final CamDevice camDevice = mCamDevice;
            // Counts down only on pre-allocation devices, the same condition under which
            // onConfigured may arm the latch.
            if (camDevice != null &&
                    camDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
                CLog.i(VIDEO_BASE_TAG, "onSurfacePrepared(" + surface + ") - prepareSurface countDown");
                mSurfacePreparedLatch.countDown();
            }
        }
    };

    /**
     * Passed to CamDevice.startPreviewRepeating; every preview result and request event for the
     * session arrives here.
     */
    private final CamDevice.PreviewStateCallback mCamDevicePreviewStateCallback
            = new CamDevice.PreviewStateCallback() {
        @Override
        public void onPreviewCaptureResult(TotalCaptureResult totalCaptureResult,
                                           CamCapability camCapability) {
            // Stored before any dispatch, so a reader called from a callback below already sees
            // this result.
            mLatestRepeatingCaptureResult.set(totalCaptureResult);

            // Subclass hook sees the result before any client info callback.
            onPreviewResult(totalCaptureResult, camCapability);

            // Timestamp is passed to every sender as read, null included when the key is absent.
            Long timeStamp = totalCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // Physical id is tracked only when second picture config or dynamic shot info is
            // available. The field changes, and a log line is written, only when the value differs
            // from the stored one.
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable()
                    || camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);

                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(VIDEO_BASE_TAG, "onPreviewCaptureResult runningPhysicalId %s ", runningPhysicalId);
                }
            }

            // Stream type is tracked only with dynamic FOV, and is updated and logged only on
            // change.
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer dFovStreamType = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.SENSOR_STREAM_TYPE);

                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(VIDEO_BASE_TAG, "onPreviewCaptureResult dFovStreamType %s ", dFovStreamType);
                }
            }

            // AE, AF, touch AE and focus-distance info each have one source: total results here
            // when usePartialCaptureResult is false, partial results otherwise. The two paths
            // therefore never both send them.
            if (!usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, totalCaptureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, totalCaptureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, totalCaptureResult);

                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, totalCaptureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, totalCaptureResult);
                }
            }

            // These senders always use total results, whatever usePartialCaptureResult returns.
            sendObjectTrackingInfoCallback(mObjectTrackingInfoCallback, timeStamp, totalCaptureResult);
            sendExposureTimeCallback(mExposureTimeCallback, timeStamp, totalCaptureResult);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, timeStamp, totalCaptureResult);
            sendLensInfoCallback(mLensInfoCallback, timeStamp, totalCaptureResult);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, timeStamp, totalCaptureResult);
            sendMultiViewInfoCallback(mMultiViewInfoCallback, timeStamp, totalCaptureResult);
            sendBrightnessValueCallback(mBrightnessValueCallback, timeStamp, totalCaptureResult);
            sendEvCompensationValueCallback(mEvCompensationValueCallback, timeStamp, totalCaptureResult);
            sendFaceDetectionInfoCallback(mFaceDetectionInfoCallback, timeStamp, totalCaptureResult);

            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, timeStamp, totalCaptureResult);
            }

            // Capture duration is sent only from preview results, on devices with SuperNight PPP;
            // the record path never sends it.
            if (camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
                sendDynamicShotCaptureDurationCallback(
                        mDynamicShotCaptureDurationCallback, timeStamp, totalCaptureResult);
            }

            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(mDynamicShotInfoCallback, timeStamp, totalCaptureResult);
            }

            sendLightConditionCallback(mLightConditionCallback, timeStamp, totalCaptureResult);

            // Bokeh info is sent when any bokeh feature is available, or when getMakerIndex
            // returns 25.
            if (camCapability.getSamsungFeatureBokehAvailable()
                    || camCapability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || Objects.equals(getMakerIndex(), 25)
                    || camCapability.getSamsungFeatureVideoBokehAvailable()) {
                sendBokehInfoCallback(mBokehInfoCallback, timeStamp, totalCaptureResult);
            }

            sendColorTemperatureCallback(mColorTemperatureCallback, timeStamp, totalCaptureResult);
            // Scene detection info is sent only from preview results.
            sendSceneDetectionInfoCallback(mSceneDetectionInfoCallback, timeStamp, totalCaptureResult);

            if (camCapability.getSamsungFeatureBodyBeautyAvailable()) {
                sendBodyBeautyCallback(mBodyBeautyCallback, timeStamp, totalCaptureResult);
            }

            if (camCapability.getSamsungFeatureZoomLockAvailable()) {
                sendZoomLockStateCallback(mZoomLockStateCallback, timeStamp, totalCaptureResult);
            }
        }

        @Override
        public void onPreviewPartialCaptureResult(CaptureResult partialCaptureResult,
                                                  CamCapability camCapability) {
            // Partial results carry only the AE, AF, touch AE and focus-distance info, and only
            // when partial mode is on.
            Long timeStamp = partialCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            if (usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, partialCaptureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, partialCaptureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, partialCaptureResult);

                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, partialCaptureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, partialCaptureResult);
                }
            }
        }

        @Override
        public void onPreviewRequestApplied(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onPreviewRequestApplied - sequenceId " + sequenceId);
            // Forwarded with the current mCamDevice; nothing is sent while no preview state
            // callback is set.
            Optional.ofNullable(mPreviewStateCallback)
                    .ifPresent(cb -> cb.onPreviewRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onPreviewRequestError(CaptureFailure captureFailure) {
            CLog.e(VIDEO_BASE_TAG, "onPreviewRequestError - sequenceId "
                    + captureFailure.getSequenceId());
            Optional.ofNullable(mPreviewStateCallback)
                    .ifPresent(cb -> cb.onPreviewRequestError(
                            captureFailure.getSequenceId(), mCamDevice));
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onPreviewRequestRemoved - sequenceId " + sequenceId);
            Optional.ofNullable(mPreviewStateCallback)
                    .ifPresent(cb -> cb.onPreviewRequestRemoved(sequenceId, mCamDevice));
        }
    };

    /**
     * Passed to CamDevice.startRecordRepeating; it mirrors the preview callback, with
     * record-specific senders.
     */
    private final CamDevice.RecordStateCallback mCamDeviceRecordStateCallback
            = new CamDevice.RecordStateCallback() {
        @Override
        public void onRecordCaptureResult(TotalCaptureResult totalCaptureResult,
                                          CamCapability camCapability) {
            mLatestRepeatingCaptureResult.set(totalCaptureResult);

            // Subclass hook sees the record result before any client info callback.
            onRecordResult(totalCaptureResult, camCapability);

            Long timeStamp = totalCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable()
                    || camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);

                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(VIDEO_BASE_TAG, "onRecordCaptureResult runningPhysicalId %s ", runningPhysicalId);
                }
            }

            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer dFovStreamType = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.SENSOR_STREAM_TYPE);

                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(VIDEO_BASE_TAG, "onRecordCaptureResult dFovStreamType %s ", dFovStreamType);
                }
            }

            if (!usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, totalCaptureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, totalCaptureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, totalCaptureResult);

                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, totalCaptureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, totalCaptureResult);
                }
            }

            sendObjectTrackingInfoCallback(mObjectTrackingInfoCallback, timeStamp, totalCaptureResult);
            sendExposureTimeCallback(mExposureTimeCallback, timeStamp, totalCaptureResult);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, timeStamp, totalCaptureResult);
            sendLensInfoCallback(mLensInfoCallback, timeStamp, totalCaptureResult);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, timeStamp, totalCaptureResult);
            sendMultiViewInfoCallback(mMultiViewInfoCallback, timeStamp, totalCaptureResult);
            sendBrightnessValueCallback(mBrightnessValueCallback, timeStamp, totalCaptureResult);
            sendEvCompensationValueCallback(mEvCompensationValueCallback, timeStamp, totalCaptureResult);
            sendFaceDetectionInfoCallback(mFaceDetectionInfoCallback, timeStamp, totalCaptureResult);

            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, timeStamp, totalCaptureResult);
            }

            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(mDynamicShotInfoCallback, timeStamp, totalCaptureResult);
            }

            sendLightConditionCallback(mLightConditionCallback, timeStamp, totalCaptureResult);

            // Super slow motion info is sent only from record results, when either slow-motion
            // feature is available.
            if (camCapability.getSamsungFeatureSuperSlowMotionAvailable()
                    || camCapability.getSamsungFeatureFrcSsmAvailable()) {
                sendSuperSlowMotionInfoCallback(mSuperSlowMotionInfoCallback, timeStamp, totalCaptureResult);
            }

            if (camCapability.getSamsungFeatureBokehAvailable()
                    || camCapability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || Objects.equals(getMakerIndex(), 25)
                    || camCapability.getSamsungFeatureVideoBokehAvailable()) {
                sendBokehInfoCallback(mBokehInfoCallback, timeStamp, totalCaptureResult);
            }

            sendColorTemperatureCallback(mColorTemperatureCallback, timeStamp, totalCaptureResult);

            if (camCapability.getSamsungFeatureBodyBeautyAvailable()) {
                sendBodyBeautyCallback(mBodyBeautyCallback, timeStamp, totalCaptureResult);
            }

            if (camCapability.getSamsungFeatureZoomLockAvailable()) {
                sendZoomLockStateCallback(mZoomLockStateCallback, timeStamp, totalCaptureResult);
            }
        }

        @Override
        public void onRecordPartialCaptureResult(CaptureResult partialCaptureResult,
                                                 CamCapability camCapability) {
            Long timeStamp = partialCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            if (usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, partialCaptureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, partialCaptureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, partialCaptureResult);

                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, partialCaptureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, partialCaptureResult);
                }
            }
        }

        @Override
        public void onRecordRequestApplied(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onRecordRequestApplied - sequenceId " + sequenceId);
            // Subclass hook runs before the client callback, so subclass state is updated first.
            VideoMakerBase.this.onRecordRequestApplied(sequenceId);
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(cb -> cb.onRecordRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onRecordRequestError(CaptureFailure captureFailure) {
            CLog.e(VIDEO_BASE_TAG, "onRecordRequestError - sequenceId "
                    + captureFailure.getSequenceId());
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(cb -> cb.onRecordRequestError(
                            captureFailure.getSequenceId(), mCamDevice));
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onRecordRequestRemoved - sequenceId " + sequenceId);
            // As with applied requests, the subclass hook runs before the client is told of the
            // removal.
            VideoMakerBase.this.onRecordRequestRemoved(sequenceId);
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(cb -> cb.onRecordRequestRemoved(sequenceId, mCamDevice));
        }
    };

    /**
     * Set by setRecordStateCallback with its handler wrapping; while it is null, record request
     * events still reach the subclass hooks.
     */
    private MakerInterface.RecordStateCallback mRecordStateCallback;

    protected VideoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);

        // A null context is rejected only after the super constructor has already run.
        ConditionChecker.checkNotNull(context, "context");
    }

    @Override
    public int getMakerType() {
        return 2;
    }

    @Override
    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig()  {
        return mFirstCompPicCbImgSizeConfig;
    }

    @Override
    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig()  {
        return mSecondCompPicCbImgSizeConfig;
    }

    /**
     * The surface must match the preview size fixed at connect, because the session's preview
     * stream was configured for that size.
     */
    @Override
    public synchronized void addMainPreviewSurface(Surface previewSurface)
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "addMainPreviewSurface - %s", previewSurface);

        ConditionChecker.checkNotNull(previewSurface, "mainPreviewSurface");

        // Adding a surface is allowed only in CONNECTED.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        Size previewSurfaceSize;
        try {
            previewSurfaceSize = NativeUtils.getSurfaceSize(previewSurface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail", e);
        }

        // For example, connecting with a 1920x1080 preview size and adding a 1280x720 surface
        // throws here, and the device is never touched.
        boolean sameSize = Objects.equals(mMainPreviewSurfaceSize, previewSurfaceSize);
        if (!sameSize) {
            throw new IllegalArgumentException(String.format(Locale.UK, "mainPreviewSurfaceSize %s " +
                    "is not equal with previous size %s getting in connectCamDevice", previewSurfaceSize,
                    mMainPreviewSurfaceSize));
        }

        try {
            mCamDevice.addMainPreviewSurface(previewSurface);
        } catch (CamDeviceException e) {
            // An ILLEGAL_ARGUMENT from the device becomes IllegalArgumentException; any other
            // device error becomes InvalidOperationException.
            if (e.getType() == CamDeviceException.Type.ILLEGAL_ARGUMENT) {
                throw new IllegalArgumentException("mainPreviewSurface is invalid - " + e);
            }

            throw new InvalidOperationException("addMainPreviewSurface fail", e);
        }

        // Stored only after the device accepts the surface. The key is marked without restarting
        // repeating, so the surface is driven from the next start or key-triggered restart.
        mMainPreviewSurface = previewSurface;

        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, true);
    }

    /**
     * A session is requested here, but the state only becomes CONNECTING or RECONNECTING;
     * onConfigured, running under the same lock after this returns, moves it to CONNECTED.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice,
            DeviceConfiguration deviceConfiguration, MakerInterface.StateCallback stateCallback,
            Handler eventHandler) throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(stateCallback)));

        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(stateCallback, "callback");

        // Size checks run before any field is written, so a rejected configuration leaves this
        // maker's fields untouched.
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Reconnecting means the same device is still stored; after close or configure failure
        // mCamDevice is null and this is false.
        final boolean reconnectingDevice = camDevice.equals(mCamDevice);

        // Validates the transition before any field changes; the state itself is written only at
        // the end, after the session request succeeds.
        getCamDeviceSessionState().checkTransitState(reconnectingDevice
                ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // Client state callback is wrapped to run on the given handler, or on the maker's default
        // handler when none is given.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(stateCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));

        // An explicit preview size takes priority, then the size read from the preview surface;
        // with neither the size stays null.
        Size mainPreviewSurfaceSize = null;
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(
                        deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail ", e);
            }
        }
        CamCapability camCapability = camDevice.getCamCapability();

        // Fields are set before createMakerRequestBuilder, which builds nothing unless mCamDevice
        // is set.
        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mRecorderSurface = deviceConfiguration.getRecorderSurface();
        mExtraSurface = deviceConfiguration.getExtraSurface();
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();

        // The second slot's size and option are taken only when a format is set for that slot;
        // otherwise the old size and option values remain.
        if (mSecondCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                mSecondUnCompPicCbImageFormat != ImageFormat.UNKNOWN) {
            mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();
            mSecondCompPicCbOption = 2;

            // The physical id is stored from bit 16 of the option.
            Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                    .filter(c -> c.getPhysicalId() != null)
                    .ifPresent(c -> {
                        // The option keeps 2 in its low bits and the numeric physical id from bit
                        // 16. For id "2" this gives 2 | (2 << 16) = 131074; a non-numeric id makes
                        // Integer.parseInt throw NumberFormatException.
                        mSecondCompPicCbOption = mSecondCompPicCbOption
                                | (Integer.parseInt(c.getPhysicalId()) << 16);
                    });
        }
        // Uncompressed option always copies the compressed option, including when the slot is
        // unused.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;

        if (mThirdCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                mThirdUnCompPicCbImageFormat != ImageFormat.UNKNOWN) {
            mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();
            mThirdCompPicCbOption = 2;

            // Third slot follows the same layout as the second: option 2 with the physical id from
            // bit 16.
            Optional.ofNullable(mThirdCompPicCbImgSizeConfig).filter(c -> c.getPhysicalId() != null)
                    .ifPresent(c -> mThirdCompPicCbOption = mThirdCompPicCbOption
                            | (Integer.parseInt(c.getPhysicalId()) << 16));
        }
        mThirdUnCompPicCbOption = mThirdCompPicCbOption;

        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        createMakerRequestBuilder();

        // Session keys are the device's available Samsung session key names, combined with those
        // requested in the configuration parameters.
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        if (reconnectingDevice) {
            // On reconnect, processes are disabled and the maker released before initialization
            // starts again.
            enableProcesses(false);

            TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Initialization runs in the background while the session is being created; every session
        // callback and each failure path below joins it before touching state.
        startInitializeMakerThread();

        PreviewSurfaceConfig previewSurfaceConfig = new PreviewSurfaceConfig(
                mMainPreviewSurface, mMainPreviewSurfaceOption, null,
                mainPreviewSurfaceSize,
                deviceConfiguration.getMainPreviewSurfaceSource()
        );

        DefaultSurfaceConfig recorderSurfaceConfig = new DefaultSurfaceConfig(mRecorderSurface, mRecordSurfaceOption, null);

        ExtraSurfaceConfig extraSurfaceConfig = new ExtraSurfaceConfig(mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal);

        SurfaceConfig surfaceConfig = new SurfaceConfig(previewSurfaceConfig, recorderSurfaceConfig, extraSurfaceConfig);

        // A preview callback image stream is requested only when the device reports video preview
        // callback support, sized to the main preview size.
        PreviewCbConfig previewCbConfig = new PreviewCbConfig(
                (camCapability.getSamsungFeatureVideoPreviewCb())
                        ? new ImageCbConfig(mMainPreviewCbImageFormat, mainPreviewSurfaceSize,
                        mMainPreviewCbOption, null) : null,
                null);

        // Compressed and uncompressed streams of each slot share one size, null when the slot has
        // no size config.
        PicCbConfig firstPicCbConfig = new PicCbConfig(
                new ImageCbConfig(mFirstCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig != null ? mFirstCompPicCbImgSizeConfig.getSize() : null,
                        mFirstCompPicCbOption, null),
                new ImageCbConfig(mFirstUnCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig != null ? mFirstCompPicCbImgSizeConfig.getSize() : null,
                        mFirstUnCompPicCbOption, null), null);

        PicCbConfig secondPicCbConfig = new PicCbConfig(
                new ImageCbConfig(mSecondCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondCompPicCbOption, null),
                new ImageCbConfig(mSecondUnCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondUnCompPicCbOption, null), null);

        PicCbConfig thirdPicCbConfig = new PicCbConfig(
                new ImageCbConfig(mThirdCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdCompPicCbOption, null),
                new ImageCbConfig(mThirdUnCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdUnCompPicCbOption, null), null);

        // The builder maps created above are handed to the device, so later reads and writes such
        // as getPublicSetting see the session's builders.
        BuilderConfig builderConfig = new BuilderConfig(mPreviewRequestBuilderMap,
                mPictureRequestBuilderMap, mRecordRequestBuilderMap);

        try {
            camDevice.createCaptureSession(new SessionConfig(
                    surfaceConfig, previewCbConfig, firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig,
                    builderConfig, buildCameraParameter(deviceConfiguration.getParameters()),
                    mCamDeviceSessionStateCallback));
        } catch (CamDeviceException e) {
            // Session creation failed: the session state stays as before, because the state setter
            // below is never reached.
            joinInitializeMakerThread();

            releaseMaker();

            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException cae) {
            joinInitializeMakerThread();

            releaseMaker();

            throw cae;
        }

        // Each surface key is enabled when its surface exists; the extra surface key is touched
        // only when the HAL updates the preview.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_RECORD_SURFACE,
                mRecorderSurface != null);
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE,
                    mExtraSurface != null);
        }

        setCamDeviceSessionState(reconnectingDevice
                ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    @Override
    public synchronized void disconnectCamDevice() {
        CLog.v(VIDEO_BASE_TAG, "disconnectCamDevice");

        // Only the close is requested here; releasing the maker, forwarders and keys waits for
        // onDeviceClosed.
        getCamDeviceSessionState().checkTransitState(CamDeviceSessionState.DISCONNECTING);

        try {
            mCamDevice.closeCaptureSession();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("closeCaptureSession fail", e);
        }

        setCamDeviceSessionState(CamDeviceSessionState.DISCONNECTING);
    }

    /** Dump the latest repeating capture result if exists. */
    @Override
    public void dumpLatestRepeatingCaptureResult() {
        // Reads the stored result without waiting for a new one.
        CaptureResult captureResult = mLatestRepeatingCaptureResult.getNow();

        DebugUtils.dumpCaptureResult(captureResult);
    }

    @Override
    public List<MakerPrivateCommand> getAvailableMakerPrivateCommands() {
        // The cached list is shared by every instance of the same subclass.
        List<MakerPrivateCommand> commandList = AVAILABLE_PRIVATE_COMMANDS_MAP.get(getClass());
        if (commandList == null) {
            commandList = Arrays.asList(getAvailableMakerPrivateCommandsInternal());
            AVAILABLE_PRIVATE_COMMANDS_MAP.put(getClass(), commandList);
        }

        return commandList;
    }

    @Override
    public List<MakerPrivateKey> getAvailableMakerPrivateKeys() {
        List<MakerPrivateKey> keyList = AVAILABLE_PRIVATE_KEYS_MAP.get(getClass());
        if (keyList == null) {
            keyList = Arrays.asList(getAvailableMakerPrivateKeysInternal());
            AVAILABLE_PRIVATE_KEYS_MAP.put(getClass(), keyList);
        }

        return keyList;
    }

    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        return mLatestRepeatingCaptureResult.getNow();
    }

    @Override
    public synchronized <T> T getPublicSetting(CaptureRequest.Key<T> key)  {
        // Settings are read only in CONNECTED, from the record request builder.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CaptureRequest.Builder builder = null;

        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> entryMap
                : mRecordRequestBuilderMap.entrySet()) {
            // Builder map keys pair a device id with a set of ids; the first entry whose id equals
            // the current device's id is used.
            if (Objects.equals(entryMap.getKey().first, mCamDevice.getId())) {
                builder = entryMap.getValue();
                break;
            }
        }

        if (builder != null) {
            return SemCaptureRequest.get(builder, key);
        }

        // Null when no record builder matches the current device id.
        return null;
    }

    @Override
    public synchronized Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    @Override
    public synchronized int restartPreviewRepeating() throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "restartPreviewRepeating");

        // Requires CONNECTED; returns the device's result, and a device error becomes
        // InvalidOperationException.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            return mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("restartPreviewRepeating fail", e);
        }
    }

    @Override
    public void setPictureCallback(MakerInterface.PictureCallback pictureCallback,
                                   Handler eventHandler) {
        CLog.v(VIDEO_BASE_TAG, "setPictureCallback " + pictureCallback);

        // Events reach the new callback on the given handler, or on the default handler when none
        // is given.
        mPictureCallback = CallbackForwarder.PictureCallbackForwarder.newInstance(pictureCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public synchronized int setPrivateCommand(MakerPrivateCommand privateCommand) {
        CLog.v(VIDEO_BASE_TAG, "setPrivateCommand - %s", privateCommand);

        ConditionChecker.checkNotNull(privateCommand, "privateCommand");

        // Private commands are accepted only in CONNECTED, and the subclass's
        // setPrivateCommandInternal provides the result.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        return setPrivateCommandInternal(privateCommand);
    }

    @Override
    public synchronized <T> void setTrigger(CaptureRequest.Key<T> key, T value)
            throws CamAccessException {
        ConditionChecker.checkNotNull(key, "CaptureRequest key");
        CLog.v(VIDEO_BASE_TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));

        // Triggers go straight to the device in CONNECTED; a device error becomes
        // InvalidOperationException.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            mCamDevice.setTrigger(key, value);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setTrigger fail", e);
        }
    }

    @Override
    public void setRecordStateCallback(MakerInterface.RecordStateCallback recordStateCallback,
                                       Handler eventHandler) {
        CLog.v(VIDEO_BASE_TAG, "setRecordStateCallback(%s)",
                Integer.toHexString(System.identityHashCode(recordStateCallback)));

        // Wrapped like the other callbacks, with the default handler used when none is given.
        mRecordStateCallback = CallbackForwarder.RecordStateCallbackForwarder.newInstance(
                recordStateCallback, Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "startPreviewRepeating");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            // Both forwarders are sized to the padded NV21 size of the main preview size,
            // including the sub preview one. A non-positive size throws IllegalArgumentException,
            // which is rethrown as InvalidOperationException.
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            prepareBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        try {
            // Each output gets count 1 when its mode is enabled, else 0. No record count is set
            // here, so recording stops when preview repeating replaces a record request.
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK) ? 1 : 0)
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK) ? 1 : 0)
                    .setMainPreviewRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? 1 : 0)
                    .setExtraRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE) ? 1 : 0)
                    .build(), mCamDevicePreviewStateCallback);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "startRecordRepeating");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // Record start waits for pre-allocation, while holding the maker lock, only on
        // pre-allocation devices and only while the latch is still open.
        if (mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            // wait for preparing of surface is done
            if (mSurfacePreparedLatch.getCount() > 0) {
                try {
                    CLog.i(VIDEO_BASE_TAG, "startRecordRepeating - prepareSurface wait E");
                    // Waits at most 5 seconds. On timeout or interrupt the failure is only logged
                    // and recording starts anyway.
                    if (!mSurfacePreparedLatch.await(5, TimeUnit.SECONDS)) {
                        CLog.e(TAG, "startRecordRepeating - can't wait for preparing of surface" +
                                " is done for 5 sec");
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "startRecordRepeating - getting interrupt during wait for preparing" +
                            " of surface is done");
                }
                CLog.i(VIDEO_BASE_TAG, "startRecordRepeating - prepareSurface wait X");
            }
        }

        try {
            // Forwarders are checked again because a callback set since the last start may not
            // have one attached yet.
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            prepareBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }

        try {
            // Same counts as preview, plus the record surface count from the RECORD_SURFACE mode.
            return mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create()
                    .setRecordRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.RECORD_SURFACE) ? 1 : 0)
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK) ? 1 : 0)
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK) ? 1 : 0)
                    .setMainPreviewRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE) ? 1 : 0)
                    .setExtraRequestCnt(mRepeatingModeManager
                            .isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE) ? 1 : 0)
                    .build(), mCamDeviceRecordStateCallback);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    @Override
    public synchronized void stopRepeating() throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "stopRepeating");

        // Allowed only in CONNECTED; device errors become InvalidOperationException.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            mCamDevice.stopRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopRepeating fail", e);
        }
    }

    /**
     * All pairs are applied before one restart, so several key changes cost at most one repeating
     * restart.
     */
    @SafeVarargs
    protected final int applyMultiRepeatingKey(
            Pair<RepeatingModeManager.RepeatingKey, Boolean>... repeatingKeyEnablePairs) throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "applyMultiRepeatingKey");

        boolean repeatingModeChanged = false;

        for (Pair<RepeatingModeManager.RepeatingKey, Boolean> repeatingKeyEnablePair
                : repeatingKeyEnablePairs) {
            CLog.v(VIDEO_BASE_TAG, "applyMultiRepeatingKey - %s, enable %b",
                    repeatingKeyEnablePair.first, repeatingKeyEnablePair.second);

            // The OR is taken over every pair, and every pair is applied even after a change has
            // been seen.
            repeatingModeChanged |=
                    mRepeatingModeManager.enableRepeatingKey(repeatingKeyEnablePair.first,
                            repeatingKeyEnablePair.second);
        }

        if (repeatingModeChanged) {
            // The restart matches whichever repeating request is running; the restart returns the
            // start call's value.
            int currentState = mCamDevice.getRepeatingState().getId();

            // 1: preview repeating, 2: record repeating
            if (currentState == 1) {
                return startPreviewRepeating();
            } else if (currentState == 2) {
                return startRecordRepeating();
            }
        }

        // Returned when no key changed any mode, or when neither preview nor record repeating is
        // running.
        return -1;
    }

    /**
     * Single-key form of applyMultiRepeatingKey: it restarts only when the manager reports a
     * change, and returns -1 otherwise.
     */
    protected final int applyRepeatingKey(
            RepeatingModeManager.RepeatingKey repeatingKey, boolean enable)
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "applyRepeatingKey - %s, enable %b", repeatingKey, enable);

        boolean repeatingModeChanged = mRepeatingModeManager
                .enableRepeatingKey(repeatingKey, enable);
        if (repeatingModeChanged) {
            int currentState = mCamDevice.getRepeatingState().getId();

            if (currentState == 1) {
                return startPreviewRepeating();
            } else if (currentState == 2) {
                return startRecordRepeating();
            }
        }

        return -1;
    }

    /**
     * Every size check throws IllegalArgumentException naming the rejected size; a configuration
     * that omits a surface or size skips its check.
     */
    protected final void checkAvailableDeviceConfiguration(CamDevice camDevice,
                                                           DeviceConfiguration deviceConfiguration) {
        CLog.v(VIDEO_BASE_TAG, "checkAvailableDeviceConfiguration");

        final CamCapability camCapability = camDevice.getCamCapability();

        // The size lists are filtered by stream type only when sensor crop is available and
        // dynamic FOV is not; otherwise null is passed.
        final Integer streamType;
        if (!camCapability.getSamsungFeatureDynamicFovAvailable() &&
                camCapability.getSamsungFeatureSensorCropAvailable()) {
            streamType = deviceConfiguration.getParameters().getStreamType().getValue();
        } else {
            streamType = null;
        }

        Optional.ofNullable(deviceConfiguration.getMainPreviewSurface()).ifPresent(surface -> {
            Size previewSize;
            try {
                // A surface whose buffer queue is abandoned is reported as an invalid argument,
                // not as an operation failure.
                previewSize = NativeUtils.getSurfaceSize(surface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for previewSurface fail - " + e);
            }

            if (!(camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(previewSize))) {
                throw new IllegalArgumentException(String.format(Locale.UK, "previewSize(%s) is not" +
                        " available", previewSize));
            }
        });

        Optional.ofNullable(deviceConfiguration.getMainPreviewSurfaceSize()).ifPresent(size -> {
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(size)) {
                throw new IllegalArgumentException(String.format(Locale.UK, "previewSize(%s) is not" +
                        " available", size));
            }
        });

        Optional.ofNullable(deviceConfiguration.getRecorderSurface()).ifPresent(surface -> {
            Size recorderSurfaceSize;
            try {
                recorderSurfaceSize = NativeUtils.getSurfaceSize(surface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for recorderSurface fail - " + e);
            }

            // A recorder size passes if any advertised video configuration has the same size; the
            // configuration's other fields are not compared.
            boolean sizeAvailable = false;
            for (VideoStreamConfig videoStreamConfig
                    : camCapability.getSamsungScalerAvailableVideoConfigurations()) {
                if (Objects.equals(videoStreamConfig.getSize(), recorderSurfaceSize)) {
                    sizeAvailable = true;
                    break;
                }
            }

            if (!sizeAvailable) {
                throw new IllegalArgumentException(String.format(Locale.UK, "recorderSurfaceSize(%s)" +
                        " is not available", recorderSurfaceSize));
            }
        });

        Optional.ofNullable(deviceConfiguration.getExtraSurface()).ifPresent(surface -> {
            Size extraSurfaceSize;
            try {
                extraSurfaceSize = NativeUtils.getSurfaceSize(surface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for extraSurface fail - " + e);
            }

            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamType).contains(extraSurfaceSize)) {
                throw new IllegalArgumentException(String.format(Locale.UK, "extraSurfaceSize(%s) is not" +
                        " available", extraSurfaceSize));
            }
        });

        // A picture size is checked only when it is set and a compressed or uncompressed format is
        // set for that slot.
        Optional.ofNullable(deviceConfiguration.getFirstPicCbImgSizeConfig())
                .filter(c -> (c.getSize() != null))
                .ifPresent(c -> {
                    if ((mFirstCompPicCbImageFormat != ImageFormat.UNKNOWN
                            || mFirstUnCompPicCbImageFormat != ImageFormat.UNKNOWN)
                            && !camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType).contains(c.getSize())) {
                        throw new IllegalArgumentException(String.format(Locale.UK,
                                "pictureSize(%s) is not available", c.getSize()));
                    }
                });

        Optional.ofNullable(deviceConfiguration.getSecondPicCbImgSizeConfig())
                .filter(c -> (c.getSize() != null))
                .ifPresent(c -> {
                    if ((mSecondCompPicCbImageFormat != ImageFormat.UNKNOWN
                            || mSecondUnCompPicCbImageFormat != ImageFormat.UNKNOWN)
                            && !camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType).contains(c.getSize())) {
                        throw new IllegalArgumentException(String.format(Locale.UK,
                                "pictureSize(%s) is not available", c.getSize()));
                    }
                });

        Optional.ofNullable(deviceConfiguration.getThirdPicCbImgSizeConfig())
                .filter(c -> (c.getSize() != null))
                .ifPresent(c -> {
                    if ((mThirdCompPicCbImageFormat != ImageFormat.UNKNOWN
                            || mThirdUnCompPicCbImageFormat != ImageFormat.UNKNOWN)
                            && !camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType).contains(c.getSize())) {
                        throw new IllegalArgumentException(String.format(Locale.UK,
                                "pictureSize(%s) is not available", c.getSize()));
                    }
                });
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // Builds nothing and only logs when no device is stored.
        if (mCamDevice != null) {
            // Create default preview request builder.
            createRequestBuilder(
                    mCamDevice, mPreviewRequestBuilderMap, 1, null);

            // Create default capture request builder.
            createRequestBuilder(
                    mCamDevice, mPictureRequestBuilderMap, 3, null);

            // Create default record request builder.
            createRequestBuilder(
                    mCamDevice, mRecordRequestBuilderMap, 3, null);
        } else {
            CLog.e(VIDEO_BASE_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    /**
     * Exposes the preview repeating callback so subclasses can start repeating with it.
     */
    protected CamDevice.PreviewStateCallback getCamDevicePreviewStateCallback() {
        return mCamDevicePreviewStateCallback;
    }

    /**
     * Exposes the record repeating callback for the same purpose as the preview getter.
     */
    protected CamDevice.RecordStateCallback getCamDeviceRecordStateCallback() {
        return mCamDeviceRecordStateCallback;
    }

    /**
     * Hook for subclasses; called before the client record callback for each applied record
     * request.
     */
    protected void onRecordRequestApplied(int sequenceId) {
    }

    /**
     * Hook for subclasses; called before the client record callback for each removed record
     * request.
     */
    protected void onRecordRequestRemoved(int sequenceId) {
    }

    /**
     * Ensures the callback has a live, compatible forwarder, reusing the stored one where
     * possible.
     */
    protected final void prepareBufferCallbackForwarder(
            BufferCallbackForwarder forwarder, MutableReference<BufferForwarder> forwarderRef,
            int bufferSize, int maxConcurrentThread, int forwardMode) {
        CLog.v(VIDEO_BASE_TAG, "prepareBufferCallbackForwarder - %s, %s, bufferSize %d, " +
                        "maxConcurrentThread %d, forwardMode %d", forwarder, forwarderRef, bufferSize,
                maxConcurrentThread, forwardMode);

        // No callback means no forwarder is needed; the stored forwarder is left as it is.
        if (forwarder == null) {
            return;
        }

        ConditionChecker.checkPositive(bufferSize, "bufferSize");
        ConditionChecker.checkPositive(maxConcurrentThread, "maxConcurrentThread");

        // A released forwarder is dropped. A live one built for another size, thread count or mode
        // is released and replaced; a preview moving from 1920x1080 to 1280x720 changes the buffer
        // size and takes this path.
        BufferForwarder bufferForwarder = forwarderRef.get();
        if (bufferForwarder != null) {
            if (bufferForwarder.isReleased()) {
                bufferForwarder = null;
            } else if (!bufferForwarder.isCompatibleWith(bufferSize, maxConcurrentThread,
                    forwardMode)) {
                bufferForwarder.release();
                bufferForwarder = null;
            }
        }

        if (bufferForwarder == null) {
            bufferForwarder = new BufferForwarder(bufferSize, maxConcurrentThread, forwardMode);

            // The new forwarder is stored so later calls and releaseBufferCallbackForwarder find
            // it.
            forwarderRef.set(bufferForwarder);
        }

        // Attached only when the callback holds a different forwarder, so repeated starts leave an
        // already attached one untouched.
        if (!bufferForwarder.equals(forwarder.getBufferForwarder())) {
            forwarder.setBufferForwarder(bufferForwarder);
        }
    }

    /**
     * A null callback disables the main preview callback key. While connected, the change may
     * restart repeating and the restart's value is returned; otherwise -1 is returned.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback,
            Handler eventHandler) throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "setMainPreviewCallback(%s)",
                Integer.toHexString(System.identityHashCode(previewCallback)));

        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(previewCallback,
                        Optional.ofNullable(eventHandler).orElse(mEventHandler)));

        // While connected, the forwarder is attached before the key is applied, so a restart
        // triggered by the key already has it.
        if (getCamDeviceSessionState().compareState(
                CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                        PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            } catch (IllegalArgumentException e) {
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }

            return applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                    (previewCallback != null));
        } else {
            // Before connection only the key is recorded; the next start reads it.
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                    (previewCallback != null));
        }

        return -1;
    }

    CamDevice.SessionStateCallback getCamDeviceSessionStateCallback() {
        return mCamDeviceSessionStateCallback;
    }

    /**
     * Releases both the forwarder attached to the callback and the stored one, and clears each
     * reference, so the next prepare builds a new forwarder.
     */
    private void releaseBufferCallbackForwarder(BufferCallbackForwarder bufferCallbackForwarder,
                                                MutableReference<BufferForwarder> bufferForwarderRef) {
        CLog.v(VIDEO_BASE_TAG, "releaseBufferCallbackForwarder - %s, %s", bufferCallbackForwarder,
                bufferForwarderRef);

        if (bufferCallbackForwarder != null) {
            BufferForwarder bufferForwarder = bufferCallbackForwarder.getBufferForwarder();
            if (bufferForwarder != null) {
                bufferForwarder.release();
                bufferCallbackForwarder.setBufferForwarder(null);
            }
        }

        BufferForwarder bufferForwarder = bufferForwarderRef.get();
        if (bufferForwarder != null) {
            bufferForwarder.release();
            bufferForwarderRef.clear();
        }
    }

    /**
     * Default lifecycle hooks below only log; subclasses override them.
     */
    @Override
    protected void onCamDeviceConnectFailed() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceConnectFailed");
    }

    @Override
    protected void onCamDeviceConnected() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceConnected");
    }

    @Override
    protected void onCamDeviceDisconnected() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceDisconnected");
    }

    @Override
    protected void onCamDeviceClosed() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceClosed");
    }

    @Override
    protected void initializeMaker() {
        // Base initialization only logs; it runs on the thread that connectCamDevice starts.
        CLog.i(VIDEO_BASE_TAG, "initializeMaker");
    }

    @Override
    protected void releaseMaker() {
        // Base release only logs; it is called from the failure, close, disconnect and reconnect
        // paths.
        CLog.i(VIDEO_BASE_TAG, "releaseMaker");
    }

    /**
     * Keeps one BitSet per repeating mode, with one bit per key id. A mode is busy while any of
     * its bits is set, and callers restart repeating only when a busy state change alters what the
     * request must drive.
     */
    protected static class RepeatingModeManager {
        /**
         * Key ids only need to be unique within one mode, since each mode has its own bit set;
         * most modes use id 0.
         */
        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_PREVIEW_SURFACE
                = new RepeatingModeManager.RepeatingKey(0, "PREVIEW_SURFACE",
                RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE);

        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_EXTRA_SURFACE
                = new RepeatingModeManager.RepeatingKey(0, "EXTRA_SURFACE",
                RepeatingModeManager.RepeatingMode.EXTRA_SURFACE);

        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK
                = new RepeatingModeManager.RepeatingKey(0, "MAIN_PREVIEW_CALLBACK",
                RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK);

        /**
         * Event-driven, palm and hand gesture keys share the MAIN_PREVIEW_CALLBACK mode with ids 1
         * to 3, so the callback output stays on while any of the four keys is set.
         */
        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_EVENT_DRIVEN
                = new RepeatingModeManager.RepeatingKey(1, "EVENT_DRIVEN",
                RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_PALM_DETECTION
                = new RepeatingModeManager.RepeatingKey(2, "PALM_DETECTION",
                RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_HAND_GESTURE_DETECTION
                = new RepeatingModeManager.RepeatingKey(3, "ENABLE_HAND_GESTURE_DETECTION",
                RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK_ONLY
                = new RepeatingModeManager.RepeatingKey(0, "MAIN_PREVIEW_CALLBACK_ONLY",
                RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY);

        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_SUB_PREVIEW_CALLBACK
                = new RepeatingModeManager.RepeatingKey(0, "SUB_PREVIEW_CALLBACK",
                RepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK);

        protected static final RepeatingModeManager.RepeatingKey REPEATING_KEY_RECORD_SURFACE
                = new RepeatingModeManager.RepeatingKey(0, "RECORD_SURFACE",
                RepeatingModeManager.RepeatingMode.RECORD_SURFACE);

        /**
         * Initial size of each BitSet.
         */
        private static final int MAX_KEY_COUNT = 64;

        /**
         * EnumMap holding one BitSet for every mode, filled in the constructor, so lookups by mode
         * never return null.
         */
        private final Map<RepeatingModeManager.RepeatingMode, BitSet> mRepeatingModeMap
                = new EnumMap<>(RepeatingModeManager.RepeatingMode.class);

        private final CLog.Tag VIDEO_REPEATING_MODE_MANAGER_TAG;

        public RepeatingModeManager(CLog.Tag userTag) {
            VIDEO_REPEATING_MODE_MANAGER_TAG = userTag;

            for (RepeatingModeManager.RepeatingMode repeatingMode : EnumSet.allOf(RepeatingModeManager.RepeatingMode.class)) {
                mRepeatingModeMap.put(repeatingMode, new BitSet(MAX_KEY_COUNT));
            }
        }

        /**
         * Returns true only when the change alters an output the request drives. For example, with
         * MAIN_PREVIEW_CALLBACK holding {0}, enabling EVENT_DRIVEN gives {0,1}; the mode stays
         * busy, so the result is false.
         */
        public synchronized boolean enableRepeatingKey(RepeatingModeManager.RepeatingKey repeatingKey, boolean enable) {
            CLog.v(VIDEO_REPEATING_MODE_MANAGER_TAG, "enableRepeating - %s, enable %b",
                    repeatingKey, enable);

            BitSet bitSet = mRepeatingModeMap.get(repeatingKey.mMode);
            // A key already in the wanted state changes nothing and returns false.
            if (bitSet.get(repeatingKey.mId) == enable) {
                return false;
            }

            boolean repeatingModeChanged = false;

            // Flip is correct here because the state check above proves the bit differs from the
            // wanted value.
            boolean oldModeBusy = !bitSet.isEmpty();
            bitSet.flip(repeatingKey.mId);
            boolean newModeBusy = !bitSet.isEmpty();
            if (oldModeBusy != newModeBusy) {
                repeatingModeChanged = true;
            }

            // While MAIN_PREVIEW_CALLBACK_ONLY is busy, the preview surface is off and the
            // callback is on regardless, so changes to those modes report no change.
            switch (repeatingKey.mMode) {
                case PREVIEW_SURFACE:
                case MAIN_PREVIEW_CALLBACK:
                    return repeatingModeChanged && mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
                case MAIN_PREVIEW_CALLBACK_ONLY:
                    // Toggling callback-only matters only if the callback mode is idle or the
                    // preview surface is busy. With the callback busy and no preview surface, both
                    // outputs read the same either way.
                    return repeatingModeChanged && (mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty()
                            || !mRepeatingModeMap.get(RepeatingMode.PREVIEW_SURFACE).isEmpty());
                default:
                    return repeatingModeChanged;
            }
        }

        /**
         * Modes interact: callback-only suppresses the preview surface and turns the main callback
         * on. With PREVIEW_SURFACE and MAIN_PREVIEW_CALLBACK_ONLY both set, the preview surface
         * reads false and the main callback reads true.
         */
        public synchronized boolean isRepeatingModeEnabled(RepeatingModeManager.RepeatingMode repeatingMode) {
            CLog.v(VIDEO_REPEATING_MODE_MANAGER_TAG,
                    "isRepeatingModeEnabled - " + repeatingMode);

            boolean busyFlag = !mRepeatingModeMap.get(repeatingMode).isEmpty();
            switch (repeatingMode) {
                case PREVIEW_SURFACE:
                    return busyFlag && mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
                case MAIN_PREVIEW_CALLBACK:
                    return busyFlag || !mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
                case MAIN_PREVIEW_CALLBACK_ONLY:
                    return busyFlag || !mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty();
                default:
                    return busyFlag;
            }
        }

        /**
         * Clears every key except the main preview callback key, whose bit is restored if it was
         * set before; other keys in that mode, such as EVENT_DRIVEN, are cleared.
         */
        public synchronized void reset() {
            CLog.v(VIDEO_REPEATING_MODE_MANAGER_TAG, "reset");

            BitSet previewCallbackBitSet = mRepeatingModeMap.get(
                    RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK);
            // Read before clearing; clear empties the same BitSet object, so the reference stays
            // valid for the restore.
            boolean beforeReset = previewCallbackBitSet.get(
                    REPEATING_KEY_MAIN_PREVIEW_CALLBACK.mId);

            for (RepeatingModeManager.RepeatingMode repeatingMode : EnumSet.allOf(RepeatingModeManager.RepeatingMode.class)) {
                mRepeatingModeMap.get(repeatingMode).clear();
            }

            if (beforeReset) {
                previewCallbackBitSet.set(REPEATING_KEY_MAIN_PREVIEW_CALLBACK.mId);
            }
        }

        /**
         * Names a single reason to drive an output: its id is the bit index within its mode's
         * BitSet.
         */
        public static class RepeatingKey {
            private final int mId;

            private final String mName;

            private final RepeatingModeManager.RepeatingMode mMode;

            /**
             * Private constructor; the keys in use are the constants declared in the manager.
             */
            private RepeatingKey(int id, String name, RepeatingModeManager.RepeatingMode repeatingMode) {
                mId = id;
                mName = name;
                mMode = repeatingMode;
            }

            @Override
            public boolean equals(Object obj) {
                // Equal when identical or when id, name and mode all match.
                return super.equals(obj) || (obj instanceof RepeatingModeManager.RepeatingKey &&
                        mId == ((RepeatingModeManager.RepeatingKey) obj).mId &&
                        Objects.equals(mName, ((RepeatingModeManager.RepeatingKey) obj).mName) &&
                        Objects.equals(mMode, ((RepeatingModeManager.RepeatingKey) obj).mMode));
            }

            /**
             * Hash is identity-based.
             */
            @Override
            public int hashCode() {
                return super.hashCode();
            }

            @Override
            public String toString() {
                // Used in the manager's log lines.
                return String.format(Locale.UK, "%s - id %d, name %s, repeatingMode %s",
                        getClass().getSimpleName(), mId, mName, mMode);
            }
        }

        /**
         * Each mode corresponds to one output that CamDeviceRequestCnt receives a 1 or 0 count
         * for, except MAIN_PREVIEW_CALLBACK_ONLY, which only changes how the preview surface and
         * main callback modes are read.
         */
        public enum RepeatingMode {
            PREVIEW_SURFACE,
            MAIN_PREVIEW_CALLBACK,
            MAIN_PREVIEW_CALLBACK_ONLY,
            SUB_PREVIEW_CALLBACK,
            RECORD_SURFACE,
            EXTRA_SURFACE
        }
    }
}
