package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDevice.SessionConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.BuilderConfig;
import com.samsung.android.camera.core2.CamDevice.SessionConfig.DepthCbConfig;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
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

/**
 * This abstract class provides the common PhotoMaker functions.
 *
 * <p>It carries its own copies of what VideoMakerBase keeps to itself (the repeating mode manager,
 * the repeating key helpers, the configuration check and the buffer forwarders), since a photo
 * maker needs more repeating keys and modes, a TotalCaptureResult as its latest result and a
 * session state callback its makers can replace.</p>
 */
abstract class PhotoMakerBase extends MakerBase {

    /**
     * Forward mode given to every preview BufferForwarder built here. It is passed both when a
     * forwarder is created and to isCompatibleWith when an existing one is checked, so changing it
     * makes the next prepare release the old forwarder and build a new one.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MODE = 0;

    /**
     * Concurrency limit for the preview buffer forwarders; it goes through the same checkPositive
     * check as the buffer size in prepareBufferCallbackForwarder and, with the size and mode,
     * decides whether an existing forwarder can be kept.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT = 2;

    /**
     * Cache of the private command list per concrete maker class.
     * ConcurrentHashMap.computeIfAbsent applies the mapping function at most once per key, so
     * getAvailableMakerPrivateCommandsInternal runs once per class and every instance of that
     * class shares the cached list.
     */
    protected static final Map<Class<? extends PhotoMakerBase>, List<MakerPrivateCommand>>
            AVAILABLE_PRIVATE_COMMANDS_MAP = new ConcurrentHashMap<>();

    /**
     * Same per-class cache for private keys, filled by getAvailableMakerPrivateKeys from
     * getAvailableMakerPrivateKeysInternal.
     */
    protected static final Map<Class<? extends PhotoMakerBase>, List<MakerPrivateKey>>
            AVAILABLE_PRIVATE_KEYS_MAP = new ConcurrentHashMap<>();

    /**
     * Built during field initialization, before any subclass constructor body has run, so a
     * subclass's getMakerTag must not depend on its own instance fields; the subclasses return a
     * static tag. One manager lives as long as the maker and is reset at the end of each session.
     */
    protected final RepeatingModeManager mRepeatingModeManager
            = new RepeatingModeManager(getMakerTag());

    /**
     * The buffer forwarder this maker owns for the main preview callback.
     * prepareBufferCallbackForwarder fills or replaces it, and releaseBufferCallbackForwarder
     * releases it and clears the reference when the session ends.
     */
    protected final MutableReference<BufferForwarder> mMainPreviewBufferForwarderRef
            = new MutableReference<>(null);

    /**
     * Counterpart for the sub preview callback, handled the same way and sized from the main
     * preview size.
     */
    protected final MutableReference<BufferForwarder> mSubPreviewBufferForwarderRef
            = new MutableReference<>(null);

    /**
     * Set by every preview result and read without the maker lock; makers wait on it for the
     * metadata of a picture they are about to take.
     */
    protected final BlockingReference<TotalCaptureResult> mLatestRepeatingCaptureResult
            = new BlockingReference<>();

    /**
     * Client callbacks, each wrapped by its setter in a forwarder that posts to the given handler,
     * or to mEventHandler when the handler is null. The setters do not take the maker lock, so a
     * callback may be swapped while a picture is in flight.
     */
    protected MakerInterface.PictureCallback mPictureCallback;
    /**
     * Receives thumbnails both from the thumbnail stream and from the EXIF fallback in
     * sendJpegThumbnail.
     */
    protected MakerInterface.ThumbnailCallback mThumbnailCallback;
    protected MakerInterface.RawPictureCallback mRawPictureCallback;

    /**
     * A thumbnail stream is configured only when the maker sets a format and connect finds a
     * thumbnail size in the ratio of the first picture.
     */
    protected int mThumbnailCbImageFormat = ImageFormat.UNKNOWN;
    /**
     * When non-null, onConfigured also uses it, instead of the first picture size, as the
     * reference for choosing the JPEG thumbnail size written into the picture requests.
     */
    protected Size mThumbnailCbImageSize;

    /**
     * Depth streams are configured only for a format the maker sets; connect picks their sizes.
     */
    protected int mPreviewDepthCbImageFormat = ImageFormat.UNKNOWN;
    /**
     * Picked in connect from the depth sizes of mPreviewDepthCbImageFormat, nearest in ratio to
     * the main preview size; it stays null when the format is UNKNOWN or the session has no
     * preview size.
     */
    protected Size mPreviewDepthCbImageSize;
    protected int mPictureDepthCbImageFormat = ImageFormat.UNKNOWN;
    /**
     * Picked in connect as the depth size nearest in ratio to the first picture size; null when
     * the picture depth format is UNKNOWN.
     */
    protected Size mPictureDepthCbImageSize;

    /**
     * Like mRepeatingModeManager, this calls getMakerTag from a field initializer, before the
     * subclass's instance fields are assigned.
     */
    private final CLog.Tag PHOTO_BASE_TAG = getMakerTag();

    /**
     * The private surfaces the maker draws its own preview frames into, when the HAL does not
     * update the preview. Null while none is prepared.
     */
    private Surface mPrivateMainPreviewSurface;
    /**
     * Wraps mExtraSurface; produceExtraPreviewFrame draws into it and releaseSession drops it
     * together with the main private surface.
     */
    private Surface mPrivateExtraSurface;
    /**
     * Volatile because producePreviewFrame reads it without the maker lock; it starts false, so no
     * processed frame is drawn until a maker enables it.
     */
    private volatile boolean mProducePreviewFrameEnabled;

    /**
     * Makers that process pictures replace this. The default hands a picture to whichever
     * mPictureCallback is set when it arrives, with a thumbnail taken from the JPEG when the
     * device sent none.
     */
    protected CamDevice.PictureCallback mCamDevicePictureCallback
            = new CamDevice.PictureCallback() {
        // A capture failure reaches the client only as its reason code.
        @Override
        public void onError(CaptureFailure failure) {
            CallbackHelper.PictureCallbackHelper.onError(PHOTO_BASE_TAG, mPictureCallback,
                    failure.getReason(), mCamDevice);
        }

        // Only logged; the default callback has nothing to finish when a picture sequence
        // completes.
        @Override
        public void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber) {
            CLog.i(PHOTO_BASE_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                    sequenceId, lastFrameNumber);
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                   CamCapability camCapability, boolean hasThumbnailImage) {
            // The EXIF thumbnail is extracted only for JPEG pictures delivered without a thumbnail
            // image, and it is dispatched before the picture is handed on; other formats get no
            // fallback thumbnail.
            if (!hasThumbnailImage && pictureData.getImageInfo().getFormat() == ImageFormat.JPEG) {
                sendJpegThumbnail(pictureData);
            }
            CallbackHelper.PictureCallbackHelper.onPictureTaken(PHOTO_BASE_TAG, mPictureCallback,
                    pictureData, extraBundle, mCamDevice);
        }

        @Override
        public void onShutter(Long timestamp) {
            // The shutter timestamp is passed through unchanged with the current device.
            CallbackHelper.PictureCallbackHelper.onShutter(PHOTO_BASE_TAG, mPictureCallback,
                    timestamp, mCamDevice);
        }
    };

    /**
     * Thumbnails from the device's thumbnail stream go straight to the client's thumbnail
     * callback; the capability argument is not used.
     */
    protected CamDevice.ThumbnailCallback mCamDeviceThumbnailCallback = (thumbnailData, camCapability) ->
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PHOTO_BASE_TAG, mThumbnailCallback,
                    thumbnailData, mCamDevice);

    /**
     * Only makers with a preview depth stream set this.
     */
    protected CamDevice.PreviewDepthCallback mCamDevicePreviewDepthCallback;

    /**
     * Makers with a session of their own kind may replace this before they connect.
     */
    protected CamDevice.SessionStateCallback mCamDeviceSessionStateCallback
            = new CamDevice.SessionStateCallback() {

        // A failed configuration ends the connect attempt: the state becomes CONNECT_FAILED, the
        // maker's nodes are released, the repeating keys are reset and the device reference is
        // dropped.
        @Override
        public void onConfigureFailed() {
            // Every session callback locks the maker instance, the same lock the public
            // synchronized methods use, so transitions never interleave with connect, disconnect
            // or repeating changes.
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onConfigureFailed E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                // An IllegalStateException from any step is logged and the remaining steps of the
                // sequence are skipped; the other session callbacks handle it the same way.
                try {
                    // releaseMaker must not run while the maker is still initializing.
                    joinInitializeMakerThread();

                    setCamDeviceSessionState(CamDeviceSessionState.CONNECT_FAILED);

                    TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
                    releaseMaker();
                    TraceWrapper.traceEnd();

                    mRepeatingModeManager.reset();
                    // Clearing the device makes a later connectCamDevice with the same device a
                    // fresh CONNECTING connect, because reconnectingDevice is decided by comparing
                    // against this field.
                    mCamDevice = null;
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onConfigureFailed - " + e);
                }

                CLog.i(PHOTO_BASE_TAG, "onConfigureFailed X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        // The session is ready: the state transition is checked, device callbacks are installed,
        // the JPEG thumbnail size is set, initialization is awaited and only then is CONNECTED
        // set.
        @Override
        public void onConfigured() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onConfigured E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    // An unexpected onConfigured throws here, before any callback is installed.
                    getCamDeviceSessionState().checkTransitState(CamDeviceSessionState.CONNECTED);

                    // Installed after the transit check passes and before CONNECTED is set, so the
                    // first preview or picture a client starts after seeing CONNECTED already
                    // reaches these callbacks.
                    setCamDeviceCallbacks();

                    final CamCapability camCapability = mCamDevice.getCamCapability();

                    // The JPEG thumbnail follows the thumbnail stream's size, else the first
                    // picture's ratio; with no match Camera2 is given 0x0, i.e. no thumbnail.
                    if (mFirstCompPicCbImgSizeConfig != null) {
                        // The reference size is the thumbnail stream size when one was chosen,
                        // otherwise the first picture size. For example, a 4:3 picture with no
                        // thumbnail stream looks for the available JPEG thumbnail size nearest in
                        // 4:3.
                        Size thumbnailSize = ImageUtils.getNearestSizeInRatio(
                                Optional.ofNullable(mThumbnailCbImageSize).orElse(mFirstCompPicCbImgSizeConfig.getSize()),
                                camCapability.getJpegAvailableThumbnailSizes());
                        // Set in the picture request builders for this device's id, so it applies
                        // to still captures of this session and not to preview requests.
                        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                                CaptureRequest.JPEG_THUMBNAIL_SIZE,
                                (thumbnailSize == null) ? new Size(0, 0) : thumbnailSize);
                    }

                    // CONNECTED is set only after initialization has finished, so callers that see
                    // CONNECTED can rely on the maker's nodes.
                    joinInitializeMakerThread();

                    setCamDeviceSessionState(CamDeviceSessionState.CONNECTED);

                    // With dynamic shot info available, PictureProcessorManager's PPP is paused
                    // while the session is connected; onDeviceClosed and onDisconnected resume it
                    // under the same capability check.
                    if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().pausePPP();
                    }
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onConfigured - " + e);
                }

                CLog.i(PHOTO_BASE_TAG, "onConfigured X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        // The device closed the session: the state becomes DEVICE_CLOSED, PPP is resumed when it
        // was paused, and releaseSession tears down the maker, forwarders, private surfaces, keys
        // and device reference.
        @Override
        public void onDeviceClosed() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onDeviceClosed E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    joinInitializeMakerThread();

                    // The state is set before the teardown, so callers that check the state during
                    // releaseMaker already see DEVICE_CLOSED.
                    setCamDeviceSessionState(CamDeviceSessionState.DEVICE_CLOSED);

                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().resumePPP();
                    }

                    releaseSession();
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onDeviceClosed - " + e);
                }

                CLog.i(PHOTO_BASE_TAG, "onDeviceClosed X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        // The session ended after a disconnect or during a reconnect; the state set here decides
        // whether the session resources are released.
        @Override
        public void onDisconnected() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onDisconnected E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    joinInitializeMakerThread();

                    setCamDeviceSessionState(CamDeviceSessionState.DISCONNECTED);

                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().resumePPP();
                    }

                    // A reconnect stays RECONNECTING and keeps the device, the forwarders and the
                    // repeating keys for the session that replaces this one.
                    if (getCamDeviceSessionState() == CamDeviceSessionState.DISCONNECTED) {
                        releaseSession();
                    }
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onDisconnected - " + e);
                }

                CLog.i(PHOTO_BASE_TAG, "onDisconnected X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        // Only notifies the maker state callback that the device is ready; the session state is
        // left as it is.
        @Override
        public void onReady() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onReady E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));

                try {
                    joinInitializeMakerThread();

                    Optional.ofNullable(mMakerStateCallback)
                            .ifPresent(cb -> cb.onCamDeviceReady(PhotoMakerBase.this, mCamDevice));
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onReady - " + e);
                }

                CLog.i(PHOTO_BASE_TAG, "onReady X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onSurfacePrepared(Surface surface) {
            // Photo sessions prepare no surface.
        }
    };

    /**
     * Receives repeating preview results and request lifecycle events for the repeating request
     * started by startPreviewRepeating.
     */
    private final CamDevice.PreviewStateCallback mCamDevicePreviewStateCallback
            = new CamDevice.PreviewStateCallback() {
        @Override
        public void onPreviewCaptureResult(TotalCaptureResult totalCaptureResult,
                                           CamCapability camCapability) {
            // Stored before the subclass hook and the callbacks run, so a picture taken from any
            // of them sees this result.
            mLatestRepeatingCaptureResult.set(totalCaptureResult);

            onPreviewResult(totalCaptureResult, camCapability);

            // CaptureResult.get returns null when the result lacks the key, so a missing timestamp
            // is passed as null to every send method below.
            Long timeStamp = totalCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // The running physical camera id is tracked only when the device offers the second
            // picture config or dynamic shot info; a change is stored and logged once, not on
            // every frame.
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable()
                    || camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);

                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(PHOTO_BASE_TAG, "onPreviewCaptureResult runningPhysicalId %s ", runningPhysicalId);
                }
            }

            // With dynamic FOV the stream type reported in the result is tracked the same way,
            // updating mDFovStreamType only when it differs.
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer dFovStreamType = SemCaptureResult.get(totalCaptureResult,
                        SemCaptureResult.SENSOR_STREAM_TYPE);

                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(PHOTO_BASE_TAG, "onPreviewCaptureResult dFovStreamType %s ", dFovStreamType);
                }
            }

            // AE, AF, touch AE and DoF info come either from partial results or from total
            // results, depending on usePartialCaptureResult, never both.
            if (!usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, totalCaptureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, totalCaptureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, totalCaptureResult);

                // DoF single and multi info go out only when the device has the PAF control.
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, totalCaptureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, totalCaptureResult);
                }
            }

            // The callbacks from here on are sent from every total result, whatever the
            // partial-result setting.
            sendObjectTrackingInfoCallback(mObjectTrackingInfoCallback, timeStamp, totalCaptureResult);
            sendExposureTimeCallback(mExposureTimeCallback, timeStamp, totalCaptureResult);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, timeStamp, totalCaptureResult);
            sendLensInfoCallback(mLensInfoCallback, timeStamp, totalCaptureResult);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, timeStamp, totalCaptureResult);
            sendLensSuggestionCallback(mLensSuggestionCallback, timeStamp, totalCaptureResult);
            sendMultiViewInfoCallback(mMultiViewInfoCallback, timeStamp, totalCaptureResult);
            // Makers read mBrightnessValue when they take a picture, so it is kept even without a
            // client callback.
            sendBrightnessValueCallback(mBrightnessValueCallback, timeStamp, totalCaptureResult);
            sendBurstShotFpsCallback(mBurstShotFpsCallback, timeStamp, totalCaptureResult);
            sendEvCompensationValueCallback(mEvCompensationValueCallback, timeStamp, totalCaptureResult);
            sendFaceDetectionInfoCallback(mFaceDetectionInfoCallback, timeStamp, totalCaptureResult);
            sendStillCaptureProgressCallback(mStillCaptureProgressCallback, timeStamp, totalCaptureResult);

            // Live HDR state, super night capture duration and dynamic shot info are each sent
            // only when the matching capability is present; the capture duration is gated by the
            // super night PPP feature, not by dynamic shot info.
            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, timeStamp, totalCaptureResult);
            }

            if (camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
                sendDynamicShotCaptureDurationCallback(
                        mDynamicShotCaptureDurationCallback, timeStamp, totalCaptureResult);
            }

            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(mDynamicShotInfoCallback, timeStamp, totalCaptureResult);
            }

            sendLightConditionCallback(mLightConditionCallback, timeStamp, totalCaptureResult);

            // The single bokeh maker (25) has bokeh info without the device's bokeh features.
            if (camCapability.getSamsungFeatureBokehAvailable()
                    || camCapability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || Objects.equals(getMakerIndex(), 25)) {
                sendBokehInfoCallback(mBokehInfoCallback, timeStamp, totalCaptureResult);
            }

            // Color temperature and scene detection info are sent unconditionally, like the other
            // unconditional callbacks above.
            sendColorTemperatureCallback(mColorTemperatureCallback, timeStamp, totalCaptureResult);
            sendSceneDetectionInfoCallback(mSceneDetectionInfoCallback, timeStamp, totalCaptureResult);

            // Body beauty and zoom lock state each depend on their own capability flag.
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
            // The timestamp is taken before the check, so it is read even when partial results are
            // not used.
            Long timeStamp = partialCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // The partial-result half of the rule above; without partial results this sends
            // nothing.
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

        // Request lifecycle events are forwarded by sequence id to the client's preview state
        // callback; with no callback set they are only logged.
        @Override
        public void onPreviewRequestApplied(int sequenceId) {
            CLog.v(PHOTO_BASE_TAG, "onPreviewRequestApplied - sequenceId " + sequenceId);
            Optional.ofNullable(mPreviewStateCallback)
                    .ifPresent(cb -> cb.onPreviewRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onPreviewRequestError(CaptureFailure captureFailure) {
            // Only the failure's sequence id reaches the client; the failure reason is not
            // forwarded.
            CLog.e(PHOTO_BASE_TAG, "onPreviewRequestError - sequenceId "
                    + captureFailure.getSequenceId());
            Optional.ofNullable(mPreviewStateCallback)
                    .ifPresent(cb -> cb.onPreviewRequestError(
                            captureFailure.getSequenceId(), mCamDevice));
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId) {
            CLog.v(PHOTO_BASE_TAG, "onPreviewRequestRemoved - sequenceId " + sequenceId);
            Optional.ofNullable(mPreviewStateCallback)
                    .ifPresent(cb -> cb.onPreviewRequestRemoved(sequenceId, mCamDevice));
        }
    };

    /**
     * The null check follows super(), so MakerBase's constructor and this class's field
     * initializers have already run when a null context is rejected.
     */
    protected PhotoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);

        ConditionChecker.checkNotNull(context, "context");
    }

    @Override
    public int getMakerType() {
        return MAKER_TYPE_PHOTO;
    }

    /**
     * Returns the config stored by the last connect; the second and third configs are refreshed
     * only on a connect where that slot has a compressed or uncompressed format.
     */
    @Override
    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        return mFirstCompPicCbImgSizeConfig;
    }

    @Override
    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        return mSecondCompPicCbImgSizeConfig;
    }

    @Override
    public PicCbImgSizeConfig getThirdPicCbImgSizeConfig() {
        return mThirdCompPicCbImgSizeConfig;
    }

    /**
     * Attaches a preview surface to a connected session. Its size must equal the size recorded at
     * connect, because the session's streams were configured for that size.
     */
    @Override
    public synchronized void addMainPreviewSurface(Surface previewSurface)
            throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "addMainPreviewSurface - %s", previewSurface);

        ConditionChecker.checkNotNull(previewSurface, "mainPreviewSurface");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        Size previewSurfaceSize;
        try {
            // An abandoned buffer queue becomes InvalidOperationException here, whereas the
            // connect-time size check raises IllegalArgumentException for the same case.
            previewSurfaceSize = NativeUtils.getSurfaceSize(previewSurface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail", e);
        }

        // A session connected without a preview size recorded null here, so a surface with a real
        // size is refused.
        if (!Objects.equals(mMainPreviewSurfaceSize, previewSurfaceSize)) {
            throw new IllegalArgumentException(String.format(Locale.UK, "mainPreviewSurfaceSize %s " +
                    "is not equal with previous size %s getting in connectCamDevice", previewSurfaceSize,
                    mMainPreviewSurfaceSize));
        }

        try {
            mCamDevice.addMainPreviewSurface(previewSurface);
        } catch (CamDeviceException e) {
            // Only the ILLEGAL_ARGUMENT type is mapped to IllegalArgumentException; every other
            // device error becomes InvalidOperationException.
            if (e.getType() == CamDeviceException.Type.ILLEGAL_ARGUMENT) {
                throw new IllegalArgumentException("mainPreviewSurface is invalid - " + e);
            }

            throw new InvalidOperationException("addMainPreviewSurface fail", e);
        }

        // Stored only after the device accepted the surface, so a failed add keeps the previous
        // surface.
        mMainPreviewSurface = previewSurface;

        // A maker that draws the preview itself needs the private surface of the new one.
        if (!mPreviewUpdateByHal) {
            preparePrivateSurfaces(mCamDevice.getCamCapability());
        }

        // The key takes effect at the next repeating start.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, true);
    }

    /**
     * Validates the configuration, records surfaces, sizes and stream options, builds request
     * builders and session keys, starts initialization and requests the capture session. The
     * second and third size configs may be null, but a present one must carry a size; the main
     * preview size may be given directly or taken from the surface.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice,
            DeviceConfiguration deviceConfiguration, MakerInterface.StateCallback stateCallback,
            Handler eventHandler) throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(stateCallback)));

        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "FirstPicCbImgSizeConfig");
        ConditionChecker.checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(), "FirstPicCbImgSizeConfig-Size");
        Optional.ofNullable(deviceConfiguration.getSecondPicCbImgSizeConfig())
                .ifPresent(c -> ConditionChecker.checkNotNull(c.getSize(), "SecondPicCbImgSizeConfig-Size"));
        Optional.ofNullable(deviceConfiguration.getThirdPicCbImgSizeConfig())
                .ifPresent(c -> ConditionChecker.checkNotNull(c.getSize(), "ThirdPicCbImgSizeConfig-Size"));
        ConditionChecker.checkNotNull(stateCallback, "callback");

        // Every size check and the state transition check run before any field is changed, so a
        // rejected configuration leaves the maker as it was.
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        // Connecting the same device again is a reconnect, which releases the previous maker.
        final boolean reconnectingDevice = camDevice.equals(mCamDevice);

        getCamDeviceSessionState().checkTransitState(reconnectingDevice
                ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);

        // Session events go to the state callback on the given handler, or on mEventHandler when
        // the handler is null.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(stateCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));

        // An explicit preview size wins over the surface's own size; with neither, the size stays
        // null, no preview callback forwarders are prepared later, and preview depth gets no size.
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

        mCamDevice = camDevice;
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mExtraSurface = deviceConfiguration.getExtraSurface();
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();

        // Example: a second config with physical id "2" gives 2 | (2 << 16) = 0x20002; with
        // dynamic FOV the option becomes 0x202 whatever the id. When neither second format is set,
        // the option keeps its previous value.
        if (mSecondCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                mSecondUnCompPicCbImageFormat != ImageFormat.UNKNOWN) {
            mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();
            // The option is reset to 2 before OR-ing, so bits of an earlier connect do not stay.
            // With dynamic FOV flag 0x200 stands for the second stream; otherwise its physical id
            // goes from bit 16.
            mSecondCompPicCbOption = 2;
            Optional.ofNullable(mSecondCompPicCbImgSizeConfig).ifPresent(c -> {
                if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                    mSecondCompPicCbOption |= 0x200;
                } else if (c.getPhysicalId() != null) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric physical id,
                    // which propagates out of connectCamDevice after the device fields were
                    // already assigned.
                    mSecondCompPicCbOption |= Integer.parseInt(c.getPhysicalId()) << 16;
                }
            });
        }
        // The uncompressed second picture always shares the compressed option, including when the
        // slot has no format.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;

        if (mThirdCompPicCbImageFormat != ImageFormat.UNKNOWN ||
                mThirdUnCompPicCbImageFormat != ImageFormat.UNKNOWN) {
            mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();
            // The third slot gets no dynamic FOV flag; only the physical id from bit 16 is added,
            // so id "3" gives 0x30002.
            mThirdCompPicCbOption = 2;
            Optional.ofNullable(mThirdCompPicCbImgSizeConfig).filter(c -> c.getPhysicalId() != null)
                    .ifPresent(c -> mThirdCompPicCbOption |= Integer.parseInt(c.getPhysicalId()) << 16);
        }
        mThirdUnCompPicCbOption = mThirdCompPicCbOption;

        // Stored as given; this class does not itself read it.
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();

        // The smallest thumbnail in the first picture's ratio; null means no thumbnail stream.
        mThumbnailCbImageSize = ImageUtils.getMinimumSizeInRatio(
                mFirstCompPicCbImgSizeConfig.getSize(), camCapability.getSamsungScalerAvailableThumbnailSizes());
        // Preview depth needs both a preview depth format and a preview size; the picture depth
        // size below depends only on its format.
        mPreviewDepthCbImageSize = (mPreviewDepthCbImageFormat != ImageFormat.UNKNOWN && mainPreviewSurfaceSize != null)
                ? ImageUtils.getNearestSizeInRatio(mainPreviewSurfaceSize,
                camCapability.getSamsungDepthAvailableDepthSizes(mPreviewDepthCbImageFormat)) : null;
        mPictureDepthCbImageSize = (mPictureDepthCbImageFormat != ImageFormat.UNKNOWN)
                ? ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                camCapability.getSamsungDepthAvailableDepthSizes(mPictureDepthCbImageFormat)) : null;

        // This must come after mCamDevice is assigned; it only logs while mCamDevice is null.
        createMakerRequestBuilder();

        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());

        // On a reconnect the previous maker's processes are disabled and its nodes released before
        // the initialize thread starts again, so the new initialization does not begin while the
        // old nodes are held.
        if (reconnectingDevice) {
            enableProcesses(false);

            TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // Initialization runs on its own thread alongside session creation; the session callbacks
        // and both failure paths below join it before touching the maker.
        startInitializeMakerThread();

        SurfaceConfig surfaceConfig = new SurfaceConfig(
                new PreviewSurfaceConfig(mMainPreviewSurface, mMainPreviewSurfaceOption, null,
                        mainPreviewSurfaceSize, deviceConfiguration.getMainPreviewSurfaceSource()),
                null,
                new ExtraSurfaceConfig(mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal));

        // The preview callback streams use the main preview size.
        PreviewCbConfig previewCbConfig = new PreviewCbConfig(
                new ImageCbConfig(mMainPreviewCbImageFormat, mainPreviewSurfaceSize, mMainPreviewCbOption, null),
                camCapability.getSamsungFeatureSubPreviewCbAvailable()
                        ? new ImageCbConfig(mSubPreviewCbImageFormat, mainPreviewSurfaceSize, mSubPreviewCbOption, null)
                        : null);

        // Preview and picture depth configs are always passed; an UNKNOWN format with a null size
        // stands for no depth stream.
        DepthCbConfig depthCbConfig = new DepthCbConfig(
                new ImageCbConfig(mPreviewDepthCbImageFormat, mPreviewDepthCbImageSize, mPreviewDepthCbOption, null),
                new ImageCbConfig(mPictureDepthCbImageFormat, mPictureDepthCbImageSize, mPictureDepthCbOption, null));

        try {
            // All three picture slots, the thumbnail stream, depth streams, request builders and
            // the session callback go into one SessionConfig; a slot whose formats are both
            // UNKNOWN still gets a config carrying those formats.
            camDevice.createCaptureSession(new SessionConfig(surfaceConfig, previewCbConfig,
                    createPicCbConfig(mFirstCompPicCbImageFormat, mFirstUnCompPicCbImageFormat,
                            mFirstCompPicCbImgSizeConfig, mFirstCompPicCbOption, mFirstUnCompPicCbOption),
                    createPicCbConfig(mSecondCompPicCbImageFormat, mSecondUnCompPicCbImageFormat,
                            mSecondCompPicCbImgSizeConfig, mSecondCompPicCbOption, mSecondUnCompPicCbOption),
                    createPicCbConfig(mThirdCompPicCbImageFormat, mThirdUnCompPicCbImageFormat,
                            mThirdCompPicCbImgSizeConfig, mThirdCompPicCbOption, mThirdUnCompPicCbOption),
                    new ImageCbConfig(mThumbnailCbImageFormat, mThumbnailCbImageSize, mThumbnailCbOption, null),
                    depthCbConfig,
                    new BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap, null),
                    buildCameraParameter(deviceConfiguration.getParameters()),
                    getCamDeviceSessionStateCallback()));
        } catch (CamDeviceException e) {
            // On failure the state is not advanced; the initialize thread is joined so that
            // releaseMaker sees every node it built.
            joinInitializeMakerThread();

            releaseMaker();

            // Device errors are wrapped, while a CamAccessException is rethrown unchanged below.
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException cae) {
            joinInitializeMakerThread();

            releaseMaker();

            throw cae;
        }

        // Enabled only when a preview surface was configured; a surface added later through
        // addMainPreviewSurface enables the key then.
        mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                mMainPreviewSurface != null);

        // When the HAL does not update the preview, the maker draws it from the main preview
        // callback into private surfaces, and that callback repeats for the extra surface.
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE,
                    mExtraSurface != null);
        } else {
            preparePrivateSurfaces(camCapability);
            mRepeatingModeManager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                    mExtraSurface != null);
        }

        // CONNECTING or RECONNECTING is set last; the session callbacks move the state on.
        setCamDeviceSessionState(reconnectingDevice
                ? CamDeviceSessionState.RECONNECTING : CamDeviceSessionState.CONNECTING);
    }

    /**
     * The compressed and uncompressed pictures of a slot share its size.
     */
    private static PicCbConfig createPicCbConfig(int compFormat, int unCompFormat,
            PicCbImgSizeConfig sizeConfig, int compOption, int unCompOption) {
        // A slot without a size config gets null sizes for both its compressed and uncompressed
        // pictures.
        Size size = sizeConfig != null ? sizeConfig.getSize() : null;

        return new PicCbConfig(new ImageCbConfig(compFormat, size, compOption, null),
                new ImageCbConfig(unCompFormat, size, unCompOption, null), null);
    }

    /**
     * Asks the device to close the session; the teardown itself happens in onDeviceClosed or
     * onDisconnected.
     */
    @Override
    public synchronized void disconnectCamDevice() {
        CLog.v(PHOTO_BASE_TAG, "disconnectCamDevice");

        getCamDeviceSessionState().checkTransitState(CamDeviceSessionState.DISCONNECTING);

        try {
            mCamDevice.closeCaptureSession();
        } catch (CamDeviceException e) {
            // If closing fails the state is left unchanged and the caller gets
            // InvalidOperationException.
            throw new InvalidOperationException("closeCaptureSession fail", e);
        }

        // DISCONNECTING is set only after the close request succeeded; onDeviceClosed or
        // onDisconnected finishes the teardown.
        setCamDeviceSessionState(CamDeviceSessionState.DISCONNECTING);
    }

    /** Dump the latest repeating capture result if exists. */
    @Override
    public void dumpLatestRepeatingCaptureResult() {
        // Not synchronized, so it can run while a session callback holds the maker lock; getNow
        // reads the stored result without waiting.
        DebugUtils.dumpCaptureResult(mLatestRepeatingCaptureResult.getNow());
    }

    /**
     * The list is cached per runtime class, so each subclass gets its own list.
     */
    @Override
    public List<MakerPrivateCommand> getAvailableMakerPrivateCommands() {
        // Arrays.asList yields a fixed-size list, so callers cannot add or remove entries of the
        // cached list shared by the class.
        return AVAILABLE_PRIVATE_COMMANDS_MAP.computeIfAbsent(getClass(),
                c -> Arrays.asList(getAvailableMakerPrivateCommandsInternal()));
    }

    @Override
    public List<MakerPrivateKey> getAvailableMakerPrivateKeys() {
        return AVAILABLE_PRIVATE_KEYS_MAP.computeIfAbsent(getClass(),
                c -> Arrays.asList(getAvailableMakerPrivateKeysInternal()));
    }

    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        // Not synchronized and non-blocking; it returns the TotalCaptureResult last stored by
        // onPreviewCaptureResult, typed as a CaptureResult.
        return mLatestRepeatingCaptureResult.getNow();
    }

    /**
     * Reads the value from the preview request builder of the current device, which every
     * setPublicSetting writes. Returns null when no such builder exists.
     */
    @Override
    public synchronized <T> T getPublicSetting(CaptureRequest.Key<T> key) {
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // Builders are keyed by a pair whose first item is a camera id; the first entry in
        // iteration order whose id equals the current device's id answers.
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> entryMap
                : mPreviewRequestBuilderMap.entrySet()) {
            if (Objects.equals(entryMap.getKey().first, mCamDevice.getId())) {
                return SemCaptureRequest.get(entryMap.getValue(), key);
            }
        }

        return null;
    }

    @Override
    public synchronized Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    /**
     * Restarts the existing preview repeating through the device without recomputing the request
     * counts and returns the device's value.
     */
    @Override
    public synchronized int restartPreviewRepeating() throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "restartPreviewRepeating");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            return mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("restartPreviewRepeating fail", e);
        }
    }

    @Override
    public void setPictureCallback(MakerInterface.PictureCallback pictureCallback, Handler eventHandler) {
        CLog.v(PHOTO_BASE_TAG, "setPictureCallback " + pictureCallback);

        mPictureCallback = CallbackForwarder.PictureCallbackForwarder.newInstance(pictureCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public void setThumbnailCallback(MakerInterface.ThumbnailCallback thumbnailCallback, Handler eventHandler) {
        CLog.v(PHOTO_BASE_TAG, "setThumbnailCallback " + thumbnailCallback);

        mThumbnailCallback = CallbackForwarder.ThumbnailCallbackForwarder.newInstance(thumbnailCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public void setRawPictureCallback(MakerInterface.RawPictureCallback rawPictureCallback, Handler eventHandler) {
        CLog.v(PHOTO_BASE_TAG, "setRawPictureCallback " + rawPictureCallback);

        mRawPictureCallback = CallbackForwarder.RawPictureCallbackForwarder.newInstance(rawPictureCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    /**
     * Command handling belongs to setPrivateCommandInternal; this only checks for null and the
     * CONNECTED state, under the maker lock.
     */
    @Override
    public synchronized int setPrivateCommand(MakerPrivateCommand privateCommand) {
        CLog.v(PHOTO_BASE_TAG, "setPrivateCommand - %s", privateCommand);

        ConditionChecker.checkNotNull(privateCommand, "privateCommand");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        return setPrivateCommandInternal(privateCommand);
    }

    @Override
    public synchronized <T> void setTrigger(CaptureRequest.Key<T> key, T value)
            throws CamAccessException {
        ConditionChecker.checkNotNull(key, "CaptureRequest key");
        // The key is checked before logging because the log prints it; the value may be null or an
        // array, which deepToString prints element by element.
        CLog.v(PHOTO_BASE_TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            mCamDevice.setTrigger(key, value);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setTrigger fail", e);
        }
    }

    /**
     * Requires CONNECTED; the trigger goes with the next preview request, ahead of a picture.
     */
    @Override
    public synchronized void setAePrecaptureTrigger(int aePrecaptureTrigger) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setAePrecaptureTrigger(%d)", aePrecaptureTrigger);
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.setAePrecaptureTrigger(aePrecaptureTrigger);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setAePrecaptureTrigger fail", e);
        }
    }

    /**
     * AF and AE precapture triggers are handed to the device together in one call, under the same
     * CONNECTED check.
     */
    @Override
    public synchronized void setAfAndAePrecaptureTrigger(int afTrigger, int aePrecaptureTrigger)
            throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setAfAndAePrecaptureTrigger(%d, %d)", afTrigger, aePrecaptureTrigger);
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.setAfAndAePrecaptureTrigger(afTrigger, aePrecaptureTrigger);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setAfAndAePrecaptureTrigger fail", e);
        }
    }

    /**
     * Prepares the preview buffer forwarders and starts preview repeating with one request count
     * per stream, taken from the repeating mode manager at this moment.
     */
    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "startPreviewRepeating");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // Forwarders are prepared before the request is issued, so callback buffers exist for the
        // first frame. A session without a preview size has no preview callback to prepare.
        if (mMainPreviewSurfaceSize != null) {
            try {
                // Example: a 1920x1080 NV21 frame needs 1920*1080*3/2 = 3,110,400 bytes, before
                // any padding getPaddedNV21BufferSize adds; forwarders are skipped when their
                // callback is null.
                prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                        PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
                // The sub preview forwarder is sized from the main preview size, matching the sub
                // callback stream configured at that size in connect.
                prepareBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                        PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            } catch (IllegalArgumentException e) {
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
        }

        try {
            // Each enabled effective mode becomes a count of 1 and each disabled one 0.
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(repeatingCnt(RepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setSubPreviewCbRequestCnt(repeatingCnt(RepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(repeatingCnt(RepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setPreviewDepthRequestCnt(repeatingCnt(RepeatingModeManager.RepeatingMode.PREVIEW_DEPTH))
                    .setArCoreRequestCnt(repeatingCnt(RepeatingModeManager.RepeatingMode.PREVIEW_AR_CORE))
                    .setExtraRequestCnt(repeatingCnt(RepeatingModeManager.RepeatingMode.EXTRA_SURFACE))
                    .build(), mCamDevicePreviewStateCallback);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    /**
     * Example: with REPEATING_KEY_PREVIEW_SURFACE and REPEATING_KEY_LIVE_BEAUTY both set,
     * PREVIEW_SURFACE gives 0 and MAIN_PREVIEW_CALLBACK gives 1, so the device repeats the
     * callback stream instead of the preview surface.
     */
    private int repeatingCnt(RepeatingModeManager.RepeatingMode repeatingMode) {
        return mRepeatingModeManager.isRepeatingModeEnabled(repeatingMode) ? 1 : 0;
    }

    @Override
    public synchronized void stopRepeating() throws CamAccessException {
        // Stops whatever repeating is running on the device; the repeating keys are kept for the
        // next start.
        CLog.i(PHOTO_BASE_TAG, "stopRepeating");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        try {
            mCamDevice.stopRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopRepeating fail", e);
        }
    }

    /**
     * Records the key and, only when the effective mode changed, restarts whichever repeating is
     * running so the new counts apply. Returns the restart's result, or -1 when nothing changed or
     * the repeating state is neither 1 nor 2.
     */
    protected final int applyRepeatingKey(
            RepeatingModeManager.RepeatingKey repeatingKey, boolean enable)
            throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "applyRepeatingKey - %s, enable %b", repeatingKey, enable);

        if (mRepeatingModeManager.enableRepeatingKey(repeatingKey, enable)) {
            int currentState = mCamDevice.getRepeatingState().getId();

            // 1: preview repeating, 2: record repeating (only a maker that records has it)
            if (currentState == 1) {
                return startPreviewRepeating();
            } else if (currentState == 2) {
                return startRecordRepeating();
            }
        }

        return -1;
    }

    /**
     * Throws IllegalArgumentException for the first size the device does not list. Preview,
     * explicit preview size and extra surface are matched against the preview sizes, the recorder
     * surface against the video configurations, and pictures against the JPEG sizes.
     */
    protected final void checkAvailableDeviceConfiguration(CamDevice camDevice,
                                                           DeviceConfiguration deviceConfiguration) {
        CLog.v(PHOTO_BASE_TAG, "checkAvailableDeviceConfiguration");

        final CamCapability camCapability = camDevice.getCamCapability();

        // The stream type narrows the size tables only for sensor crop without dynamic FOV.
        final Integer streamType = (!camCapability.getSamsungFeatureDynamicFovAvailable()
                && camCapability.getSamsungFeatureSensorCropAvailable())
                ? deviceConfiguration.getParameters().getStreamType().getValue() : null;
        // A null stream type is passed when sensor crop is off or dynamic FOV is on, so the size
        // lookups then use no stream type.
        final List<Size> previewSizes = camCapability.getSamsungScalerAvailablePreviewSizes(streamType);

        // When both a main preview surface and an explicit preview size are given, each is checked
        // separately and both must be listed.
        Optional.ofNullable(deviceConfiguration.getMainPreviewSurface())
                .ifPresent(surface -> checkSizeAvailable("previewSize", getSurfaceSize(surface, "previewSurface"), previewSizes));
        Optional.ofNullable(deviceConfiguration.getMainPreviewSurfaceSize())
                .ifPresent(size -> checkSizeAvailable("previewSize", size, previewSizes));
        Optional.ofNullable(deviceConfiguration.getExtraSurface())
                .ifPresent(surface -> checkSizeAvailable("extraSurfaceSize", getSurfaceSize(surface, "extraSurface"), previewSizes));

        Optional.ofNullable(deviceConfiguration.getRecorderSurface()).ifPresent(surface -> {
            Size recorderSurfaceSize = getSurfaceSize(surface, "recorderSurface");
            // Only the size of each video configuration is compared; the first configuration of
            // the same size accepts the surface.
            for (VideoStreamConfig videoStreamConfig : camCapability.getSamsungScalerAvailableVideoConfigurations()) {
                if (Objects.equals(videoStreamConfig.getSize(), recorderSurfaceSize)) {
                    return;
                }
            }
            throw new IllegalArgumentException(String.format(Locale.UK, "recorderSurfaceSize(%s)" +
                    " is not available", recorderSurfaceSize));
        });

        // A picture size is checked only when its slot has a compressed or uncompressed format.
        final List<Size> pictureSizes = camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType);
        checkPictureSizeAvailable(deviceConfiguration.getFirstPicCbImgSizeConfig(),
                mFirstCompPicCbImageFormat, mFirstUnCompPicCbImageFormat, pictureSizes);
        checkPictureSizeAvailable(deviceConfiguration.getSecondPicCbImgSizeConfig(),
                mSecondCompPicCbImageFormat, mSecondUnCompPicCbImageFormat, pictureSizes);
        checkPictureSizeAvailable(deviceConfiguration.getThirdPicCbImgSizeConfig(),
                mThirdCompPicCbImageFormat, mThirdUnCompPicCbImageFormat, pictureSizes);
    }

    /**
     * Turns an abandoned buffer queue into IllegalArgumentException, so a configuration with a
     * dead surface is rejected like one with a wrong size.
     */
    private static Size getSurfaceSize(Surface surface, String name) {
        try {
            return NativeUtils.getSurfaceSize(surface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new IllegalArgumentException("getSurfaceSize for " + name + " fail - " + e);
        }
    }

    /**
     * List.contains uses Size.equals, so width and height must both match exactly; a listed
     * 1920x1080 does not accept 1080x1920.
     */
    private static void checkSizeAvailable(String name, Size size, List<Size> availableSizes) {
        if (!availableSizes.contains(size)) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s(%s) is not available", name, size));
        }
    }

    private static void checkPictureSizeAvailable(PicCbImgSizeConfig sizeConfig, int compFormat, int unCompFormat,
                                                  List<Size> availableSizes) {
        // A slot without a size config or without any format is skipped, so an unused second or
        // third slot never fails the check.
        if (sizeConfig != null && sizeConfig.getSize() != null
                && (compFormat != ImageFormat.UNKNOWN || unCompFormat != ImageFormat.UNKNOWN)) {
            checkSizeAvailable("pictureSize", sizeConfig.getSize(), availableSizes);
        }
    }

    /**
     * A preview builder from the preview template and a picture builder from the still capture
     * template, both for the logical camera.
     */
    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, null);
        } else {
            CLog.e(PHOTO_BASE_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    /**
     * The same callback startPreviewRepeating hands to the device, so a subclass that starts
     * repeating itself gets the same result handling and latest-result storage.
     */
    protected CamDevice.PreviewStateCallback getCamDevicePreviewStateCallback() {
        return mCamDevicePreviewStateCallback;
    }

    /**
     * Read when the session is created, so a maker that replaced the callback gets its own.
     */
    protected CamDevice.SessionStateCallback getCamDeviceSessionStateCallback() {
        return mCamDeviceSessionStateCallback;
    }

    /**
     * Installs the device callbacks when the session is configured. The fields are read now, so a
     * maker sets its own in its constructor.
     */
    protected void setCamDeviceCallbacks() {
        // The device callback fields are read at this moment; the preview depth callback may be
        // null for makers without a preview depth stream.
        mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
        mCamDevice.setSubPreviewCallback(mCamDeviceSubPreviewCallback);
        mCamDevice.setPictureCallback(mCamDevicePictureCallback);
        mCamDevice.setThumbnailCallback(mCamDeviceThumbnailCallback);
        mCamDevice.setPreviewDepthCallback(mCamDevicePreviewDepthCallback);
    }

    /**
     * The end of a session: the maker is released with its forwarders and private surfaces, and
     * the device is let go.
     */
    private void releaseSession() {
        // Order: the maker's nodes first, then both buffer forwarders, then the private surfaces,
        // and last the keys and device reference, so the device is still set while releaseMaker
        // runs.
        TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
        releaseMaker();
        TraceWrapper.traceEnd();

        releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
        releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
        mPrivateMainPreviewSurface = null;
        mPrivateExtraSurface = null;

        // reset keeps the client's preview callback bits, so a callback set before disconnecting
        // still repeats on the next session.
        mRepeatingModeManager.reset();
        mCamDevice = null;
    }

    /**
     * Makes sure the callback forwarder uses a live buffer forwarder of the requested size,
     * concurrency and mode, reusing the referenced one when it still fits.
     */
    protected final void prepareBufferCallbackForwarder(
            BufferCallbackForwarder forwarder, MutableReference<BufferForwarder> forwarderRef,
            int bufferSize, int maxConcurrentThread, int forwardMode) {
        CLog.v(PHOTO_BASE_TAG, "prepareBufferCallbackForwarder - %s, %s, bufferSize %d, " +
                        "maxConcurrentThread %d, forwardMode %d", forwarder, forwarderRef, bufferSize,
                maxConcurrentThread, forwardMode);

        // With no callback registered, nothing is allocated.
        if (forwarder == null) {
            return;
        }

        // The checks come after the null return, so a missing callback never fails on a zero size.
        ConditionChecker.checkPositive(bufferSize, "bufferSize");
        ConditionChecker.checkPositive(maxConcurrentThread, "maxConcurrentThread");

        BufferForwarder bufferForwarder = forwarderRef.get();
        // A released forwarder cannot be reused, and an incompatible one, for example after a
        // change in preview size, is released before it is replaced.
        if (bufferForwarder != null) {
            if (bufferForwarder.isReleased()) {
                bufferForwarder = null;
            } else if (!bufferForwarder.isCompatibleWith(bufferSize, maxConcurrentThread, forwardMode)) {
                bufferForwarder.release();
                bufferForwarder = null;
            }
        }

        if (bufferForwarder == null) {
            bufferForwarder = new BufferForwarder(bufferSize, maxConcurrentThread, forwardMode);

            forwarderRef.set(bufferForwarder);
        }

        // The comparison avoids resetting the callback's forwarder on later starts when it already
        // uses this buffer forwarder.
        if (!bufferForwarder.equals(forwarder.getBufferForwarder())) {
            forwarder.setBufferForwarder(bufferForwarder);
        }
    }

    /**
     * Detaches and releases the buffer forwarder the callback uses, then releases the referenced
     * one and clears the reference; a null callback or empty reference is skipped.
     */
    protected void releaseBufferCallbackForwarder(BufferCallbackForwarder bufferCallbackForwarder,
                                                  MutableReference<BufferForwarder> bufferForwarderRef) {
        CLog.v(PHOTO_BASE_TAG, "releaseBufferCallbackForwarder - %s, %s", bufferCallbackForwarder,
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
     * Allowed in any state. While not CONNECTED it only records the key and returns -1; the next
     * startPreviewRepeating picks the key up. A null previewCallback disables the key but a
     * forwarder wrapper is still built.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback,
            Handler eventHandler) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setMainPreviewCallback(%s)",
                Integer.toHexString(System.identityHashCode(previewCallback)));

        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(previewCallback,
                        Optional.ofNullable(eventHandler).orElse(mEventHandler)));

        return applyPreviewCallbackKey(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, previewCallback != null);
    }

    @Override
    public synchronized int setSubPreviewCallback(MakerInterface.PreviewCallback previewCallback,
            Handler eventHandler) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setSubPreviewCallback(%s)",
                Integer.toHexString(System.identityHashCode(previewCallback)));

        mSubPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(previewCallback,
                        Optional.ofNullable(eventHandler).orElse(mEventHandler)));

        return applyPreviewCallbackKey(mSubPreviewCallback, mSubPreviewBufferForwarderRef,
                RepeatingModeManager.REPEATING_KEY_SUB_PREVIEW_CALLBACK, previewCallback != null);
    }

    /**
     * When CONNECTED, prepares the forwarder for the current preview size and applies the key,
     * possibly restarting repeating; otherwise it only records the key.
     */
    private int applyPreviewCallbackKey(BufferCallbackForwarder forwarder,
            MutableReference<BufferForwarder> forwarderRef, RepeatingModeManager.RepeatingKey repeatingKey,
            boolean enable) throws CamAccessException {
        if (getCamDeviceSessionState().compareState(CamDeviceSessionState.CONNECTED)) {
            if (mMainPreviewSurfaceSize != null) {
                try {
                    prepareBufferCallbackForwarder(forwarder, forwarderRef,
                            ImageUtils.getPaddedNV21BufferSize(mMainPreviewSurfaceSize),
                            PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
                } catch (IllegalArgumentException e) {
                    throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
                }
            }

            // Returns the restart result from applyRepeatingKey, or -1 when the effective mode did
            // not change.
            return applyRepeatingKey(repeatingKey, enable);
        }

        mRepeatingModeManager.enableRepeatingKey(repeatingKey, enable);

        return -1;
    }

    /**
     * Whether the maker draws its processed preview frames into the main preview surface; makers
     * switch it off while the HAL's own preview is shown instead.
     */
    protected void enableProducePreviewFrame(boolean enable) {
        // Only sets the flag; frames already handed to producePreviewFrame after the change follow
        // the new value.
        CLog.i(PHOTO_BASE_TAG, "enableProducePreviewFrame - %b", enable);
        mProducePreviewFrameEnabled = enable;
    }

    /**
     * Draws a processed preview frame into the private surface of the main preview, while that is
     * enabled. A null frame, which a chain gives for a frame it dropped, draws nothing.
     */
    protected void producePreviewFrame(Image previewFrame) {
        // The main private surface exists only when the HAL does not update the preview; with
        // none, produceFrame returns without drawing.
        if (mProducePreviewFrameEnabled) {
            produceFrame(mPrivateMainPreviewSurface, previewFrame);
        }
    }

    /**
     * The extra surface shows the camera's frames as they are.
     */
    protected void produceExtraPreviewFrame(Image previewFrame) {
        produceFrame(mPrivateExtraSurface, previewFrame);
    }

    private void produceFrame(Surface surface, Image frame) {
        // Either a missing private surface or a dropped frame makes the call a no-op.
        if (surface == null || frame == null) {
            return;
        }
        try {
            NativeUtils.produceFrameWithYuv420(surface, frame);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            // An abandoned queue, such as a surface the client destroyed, is logged and the frame
            // is dropped instead of failing the caller.
            CLog.w(PHOTO_BASE_TAG, "produceFrame fail - " + e);
        }
    }

    /**
     * Sets up the private surfaces the maker draws into when the HAL does not update the preview:
     * NV21 frames scaled to the window, turned as the camera turns its own preview buffers.
     */
    protected void preparePrivateSurfaces(CamCapability camCapability) {
        // Called again after addMainPreviewSurface, which replaces both private surfaces,
        // including the extra one.
        mPrivateMainPreviewSurface = createPrivateSurface(mMainPreviewSurface, camCapability);
        mPrivateExtraSurface = createPrivateSurface(mExtraSurface, camCapability);
    }

    private Surface createPrivateSurface(Surface surface, CamCapability camCapability) {
        if (surface == null) {
            return null;
        }
        try {
            // The private surface comes from the client's surface and is set to NV21, scaled to
            // the window and oriented by lens facing and sensor orientation.
            Surface privateSurface = NativeUtils.createPrivateSurface(surface);
            NativeUtils.setSurfaceFormat(privateSurface, ImageFormat.NV21, true);
            NativeUtils.setScalingMode(privateSurface, 1); // NATIVE_WINDOW_SCALING_MODE_SCALE_TO_WINDOW
            NativeUtils.setSurfaceOrientation(privateSurface, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation());
            return privateSurface;
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            // A failure leaves the private surface null, so produceFrame then draws nothing into
            // it.
            CLog.e(PHOTO_BASE_TAG, "createPrivateSurface fail - " + e);
            return null;
        }
    }

    /**
     * Sends the thumbnail that a JPEG picture carries in its EXIF data, for a picture that came
     * without a thumbnail stream. A JPEG without one sends nothing.
     */
    protected void sendJpegThumbnail(ImageBuffer jpegData) {
        // The whole buffer up to its capacity is copied, and the buffer is rewound afterwards so
        // the picture callback reads it from the start.
        byte[] jpeg = new byte[jpegData.capacity()];
        jpegData.rewind();
        jpegData.get(jpeg);
        jpegData.rewind();

        byte[] thumbnail;
        try {
            thumbnail = new ExifInterface(new ByteArrayInputStream(jpeg)).getThumbnailBytes();
        } catch (IOException e) {
            CLog.w(PHOTO_BASE_TAG, "sendJpegThumbnail fail - " + e);
            return;
        }
        if (thumbnail == null) {
            CLog.i(PHOTO_BASE_TAG, "sendJpegThumbnail - no thumbnail in the picture");
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the thumbnail's width and height without building a bitmap; a
        // thumbnail BitmapFactory cannot parse leaves outWidth and outHeight at -1, and that size
        // is still sent.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, options);
        // The callback gets a direct buffer holding a copy of the EXIF thumbnail bytes, rewound to
        // position 0.
        ByteBuffer thumbnailBuffer = ByteBuffer.allocateDirect(thumbnail.length);
        thumbnailBuffer.put(thumbnail).rewind();
        CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PHOTO_BASE_TAG, mThumbnailCallback, thumbnailBuffer,
                ImageFormat.JPEG, new Size(options.outWidth, options.outHeight), mCamDevice);
    }

    /**
     * The four session hooks only log in the base; subclasses override the ones they need.
     */
    @Override
    protected void onCamDeviceConnectFailed() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceConnectFailed");
    }

    @Override
    protected void onCamDeviceConnected() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceConnected");
    }

    @Override
    protected void onCamDeviceDisconnected() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceDisconnected");
    }

    @Override
    protected void onCamDeviceClosed() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceClosed");
    }

    /**
     * Default initialization does nothing but log; makers with nodes build them in their override,
     * which runs on the initialize thread.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(PHOTO_BASE_TAG, "initializeMaker");
    }

    /**
     * Called on reconnect, after a failed session creation, after a failed configuration and at
     * the end of a session, so an override must handle being called when its nodes are already
     * gone.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(PHOTO_BASE_TAG, "releaseMaker");
    }

    /**
     * Tracks which features want each repeating stream. Each mode holds a BitSet of key ids; a
     * mode is busy when any bit is set, and MAIN_PREVIEW_CALLBACK_ONLY overrides the preview
     * surface and callback modes.
     */
    protected static class RepeatingModeManager {
        /**
         * Modes with a single owner use bit 0; only the preview callback modes share their BitSet
         * among several keys.
         */
        protected static final RepeatingKey REPEATING_KEY_PREVIEW_SURFACE
                = new RepeatingKey(0, "PREVIEW_SURFACE", RepeatingMode.PREVIEW_SURFACE);

        protected static final RepeatingKey REPEATING_KEY_EXTRA_SURFACE
                = new RepeatingKey(0, "EXTRA_SURFACE", RepeatingMode.EXTRA_SURFACE);

        protected static final RepeatingKey REPEATING_KEY_RECORD_SURFACE
                = new RepeatingKey(0, "RECORD_SURFACE", RepeatingMode.RECORD_SURFACE);

        protected static final RepeatingKey REPEATING_KEY_SUB_PREVIEW_CALLBACK
                = new RepeatingKey(0, "SUB_PREVIEW_CALLBACK", RepeatingMode.SUB_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_PREVIEW_DEPTH
                = new RepeatingKey(0, "PREVIEW_DEPTH", RepeatingMode.PREVIEW_DEPTH);

        protected static final RepeatingKey REPEATING_KEY_PREVIEW_AR_CORE
                = new RepeatingKey(0, "PREVIEW_AR_CORE", RepeatingMode.PREVIEW_AR_CORE);

        /**
         * The features that read preview frames beside the HAL's own preview each hold a bit of
         * the main preview callback mode.
         */
        protected static final RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK
                = new RepeatingKey(0, "MAIN_PREVIEW_CALLBACK", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        /**
         * Ids 1 to 17 share MAIN_PREVIEW_CALLBACK with the client's own bit 0, so the callback
         * stream repeats while any of these features or the client callback is set.
         */
        protected static final RepeatingKey REPEATING_KEY_EVENT_DRIVEN
                = new RepeatingKey(1, "EVENT_DRIVEN", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_PALM_DETECTION
                = new RepeatingKey(2, "PALM_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_COMPOSITION_GUIDE
                = new RepeatingKey(3, "COMPOSITION_GUIDE", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_DISTANCE_MEASURE
                = new RepeatingKey(4, "DISTANCE_MEASURE", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_LABS_CAPTURE_MODE
                = new RepeatingKey(5, "LABS_CAPTURE_MODE", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_FACE_ALIGNMENT
                = new RepeatingKey(6, "FACE_ALIGNMENT", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_FACE_LANDMARK
                = new RepeatingKey(7, "FACE_LANDMARK", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_FACE_RECOGNITION
                = new RepeatingKey(8, "FACE_RECOGNITION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_HUMAN_TRACKING
                = new RepeatingKey(9, "HUMAN_TRACKING", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_FACIAL_ATTRIBUTE
                = new RepeatingKey(10, "FACIAL_ATTRIBUTE", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_GESTURE_DETECTION
                = new RepeatingKey(11, "GESTURE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_FLAW_DETECTION
                = new RepeatingKey(12, "FLAW_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_FOOD_MAKER
                = new RepeatingKey(13, "FOOD_MAKER", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_QR_CODE_DETECTION
                = new RepeatingKey(14, "QR_CODE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_SCENE_DETECTION
                = new RepeatingKey(15, "SCENE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_STITCHING_MAKER
                = new RepeatingKey(16, "STITCHING_MAKER", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final RepeatingKey REPEATING_KEY_SW_FACE_DETECTION
                = new RepeatingKey(17, "SW_FACE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        /**
         * The features that replace the HAL's preview with frames the maker draws take the
         * preview callback instead of the preview surface.
         */
        protected static final RepeatingKey REPEATING_KEY_MAIN_PREVIEW_CALLBACK_ONLY
                = new RepeatingKey(0, "MAIN_PREVIEW_CALLBACK_ONLY", RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY);

        /**
         * LIVE_BEAUTY and RELIGHT_BEAUTY share MAIN_PREVIEW_CALLBACK_ONLY with bit 0; while any is
         * set, the preview surface count drops to 0 and the callback count rises to 1.
         */
        protected static final RepeatingKey REPEATING_KEY_LIVE_BEAUTY
                = new RepeatingKey(1, "LIVE_BEAUTY", RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY);

        protected static final RepeatingKey REPEATING_KEY_RELIGHT_BEAUTY
                = new RepeatingKey(2, "RELIGHT_BEAUTY", RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY);

        /**
         * This is only the initial BitSet capacity. BitSet grows as needed.
         */
        private static final int MAX_KEY_COUNT = 64;

        /**
         * Filled with one BitSet per mode in the constructor, so get never returns null for any
         * mode.
         */
        private final Map<RepeatingMode, BitSet> mRepeatingModeMap = new EnumMap<>(RepeatingMode.class);

        private final CLog.Tag PHOTO_REPEATING_MODE_MANAGER_TAG;

        public RepeatingModeManager(CLog.Tag userTag) {
            PHOTO_REPEATING_MODE_MANAGER_TAG = userTag;

            for (RepeatingMode repeatingMode : EnumSet.allOf(RepeatingMode.class)) {
                mRepeatingModeMap.put(repeatingMode, new BitSet(MAX_KEY_COUNT));
            }
        }

        /**
         * Returns true only when the key changes an effective mode, which tells the caller whether
         * repeating must be restarted. Keys sharing a mode are OR-ed together, so enabling a second
         * key of a busy mode returns false.
         */
        public synchronized boolean enableRepeatingKey(RepeatingKey repeatingKey, boolean enable) {
            // Example: with nothing set, enabling REPEATING_KEY_LIVE_BEAUTY makes
            // MAIN_PREVIEW_CALLBACK_ONLY busy while MAIN_PREVIEW_CALLBACK is empty, so it returns
            // true. Enabling REPEATING_KEY_PALM_DETECTION next makes MAIN_PREVIEW_CALLBACK busy,
            // but the ONLY mode is set, so it returns false.
            CLog.v(PHOTO_REPEATING_MODE_MANAGER_TAG, "enableRepeating - %s, enable %b",
                    repeatingKey, enable);

            BitSet bitSet = mRepeatingModeMap.get(repeatingKey.mMode);
            // Enabling a key that is already enabled, or disabling one that is already disabled,
            // never reports a change.
            if (bitSet.get(repeatingKey.mId) == enable) {
                return false;
            }

            // Busy means at least one bit is set; the flip below then toggles exactly the key's
            // bit.
            boolean oldModeBusy = !bitSet.isEmpty();
            bitSet.flip(repeatingKey.mId);
            // True only when the mode crossed between empty and non-empty; a flip among other set
            // bits leaves it false.
            boolean repeatingModeChanged = oldModeBusy != !bitSet.isEmpty();

            switch (repeatingKey.mMode) {
                case PREVIEW_SURFACE:
                case MAIN_PREVIEW_CALLBACK:
                    // While a MAIN_PREVIEW_CALLBACK_ONLY key is set, the preview surface reads off
                    // and the callback on whatever these keys say, so they change no count.
                    return repeatingModeChanged && mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
                case MAIN_PREVIEW_CALLBACK_ONLY:
                    // It matters only when it flips the callback count (no callback key is set)
                    // or the preview surface count (a preview surface key is set).
                    return repeatingModeChanged && (mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty()
                            || !mRepeatingModeMap.get(RepeatingMode.PREVIEW_SURFACE).isEmpty());
                default:
                    return repeatingModeChanged;
            }
        }

        /**
         * Computes the effective state that callers turn into a request count of 1 or 0.
         * MAIN_PREVIEW_CALLBACK_ONLY overrides the others: with it set, PREVIEW_SURFACE reads
         * false and MAIN_PREVIEW_CALLBACK reads true.
         */
        public synchronized boolean isRepeatingModeEnabled(RepeatingMode repeatingMode) {
            // Example: with a preview surface key and LIVE_BEAUTY set, PREVIEW_SURFACE gives false
            // and both callback modes give true; with only PALM_DETECTION set,
            // MAIN_PREVIEW_CALLBACK gives true and MAIN_PREVIEW_CALLBACK_ONLY gives true as well.
            CLog.v(PHOTO_REPEATING_MODE_MANAGER_TAG, "isRepeatingModeEnabled - " + repeatingMode);

            boolean busyFlag = !mRepeatingModeMap.get(repeatingMode).isEmpty();
            switch (repeatingMode) {
                case PREVIEW_SURFACE:
                    return busyFlag && mRepeatingModeMap.get(
                            RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
                case MAIN_PREVIEW_CALLBACK:
                // Both callback modes give the same answer, so the callback stream is on whenever
                // either of their BitSets is busy.
                case MAIN_PREVIEW_CALLBACK_ONLY:
                    return !mRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK).isEmpty()
                            || !mRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY).isEmpty();
                default:
                    return busyFlag;
            }
        }

        /**
         * Clears every key in every mode, except the bits of the client's main and sub preview
         * callbacks: those callbacks outlive the session, and their setters record them while
         * disconnected.
         */
        public synchronized void reset() {
            // The two preserved bits are read before clearing and written back afterwards; every
            // other key, including the feature keys sharing those modes, is cleared.
            CLog.v(PHOTO_REPEATING_MODE_MANAGER_TAG, "reset");

            boolean mainPreviewCallback = mRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK)
                    .get(REPEATING_KEY_MAIN_PREVIEW_CALLBACK.mId);
            boolean subPreviewCallback = mRepeatingModeMap.get(RepeatingMode.SUB_PREVIEW_CALLBACK)
                    .get(REPEATING_KEY_SUB_PREVIEW_CALLBACK.mId);

            for (BitSet bitSet : mRepeatingModeMap.values()) {
                bitSet.clear();
            }

            mRepeatingModeMap.get(RepeatingMode.MAIN_PREVIEW_CALLBACK)
                    .set(REPEATING_KEY_MAIN_PREVIEW_CALLBACK.mId, mainPreviewCallback);
            mRepeatingModeMap.get(RepeatingMode.SUB_PREVIEW_CALLBACK)
                    .set(REPEATING_KEY_SUB_PREVIEW_CALLBACK.mId, subPreviewCallback);
        }

        /**
         * The id is a bit position within its mode's BitSet, so ids need only be unique within one
         * mode.
         */
        public static class RepeatingKey {
            /**
             * Bit position in its mode's BitSet; keys of different modes may share an id.
             */
            private final int mId;

            /**
             * Used only in toString for logging.
             */
            private final String mName;

            /**
             * Selects the BitSet the id indexes and the rule enableRepeatingKey applies.
             */
            private final RepeatingMode mMode;

            /**
             * The private constructor lets only code inside PhotoMakerBase create keys, so the
             * constants here are the full set.
             */
            private RepeatingKey(int id, String name, RepeatingMode repeatingMode) {
                mId = id;
                mName = name;
                mMode = repeatingMode;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "%s - id %d, name %s, repeatingMode %s",
                        getClass().getSimpleName(), mId, mName, mMode);
            }
        }

        /**
         * Each mode maps to one request count of a repeating start. RECORD_SURFACE is only sent by
         * record repeating.
         */
        public enum RepeatingMode {
            /**
             * Every constant gets its own BitSet in the constructor; startPreviewRepeating reads
             * each of these modes except RECORD_SURFACE.
             */
            PREVIEW_SURFACE,
            MAIN_PREVIEW_CALLBACK,
            MAIN_PREVIEW_CALLBACK_ONLY,
            SUB_PREVIEW_CALLBACK,
            RECORD_SURFACE,
            EXTRA_SURFACE,
            PREVIEW_DEPTH,
            PREVIEW_AR_CORE
        }
    }
}
