/*
 * Receives camera2 capture-session events for one burst picture request and passes them on.
 * Burst-level notifications (applied, error, removed) go to the BurstPictureCallback, posted on
 * the device's send-picture handler. Each completed result is paired with picture data through the
 * device's timestamp-keyed table, and every result is forwarded to the preview state callback.
 * State is shared with CamDeviceImpl through its request-info table keyed by CaptureRequest, its
 * timestamp-to-picture-data table and its capture state. A sequence that ends, whether completed
 * or aborted, resets the capture state and clears this request's entry.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.Objects;
import java.util.Optional;

class CamDeviceBurstPicCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CLog.Tag TAG;

    private final CamDeviceImpl mCamDeviceImpl;
    private final CamCapability mCamCapability;
    private final CaptureRequest mCaptureRequest;
    private final CamDevice.BurstPictureCallback mBurstPictureCallback;
    private final CamDevice.PreviewStateCallback mPreviewStateCallback;
    /**
     * Set on the first completed result so that onBurstRequestApplied is posted at most once per
     * instance. It is never reset.
     */
    private boolean isCaptureRequestApplied;

    CamDeviceBurstPicCaptureCallback(CamDeviceImpl camDeviceImpl,
            CamDevice.BurstPictureCallback burstPictureCallback,
            CaptureRequest captureRequest) {
        super();

        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(burstPictureCallback, "burstPictureCallback");
        ConditionChecker.checkNotNull(captureRequest, "captureRequest");

        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mBurstPictureCallback = burstPictureCallback;
        // The preview callback is read once here, so one registered on the device after this
        // instance is constructed is not used by it.
        mPreviewStateCallback = mCamDeviceImpl.getLatestPreviewStateCallback();
        mCaptureRequest = captureRequest;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
            CaptureRequest request, TotalCaptureResult result) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureCompleted - session %s, request %s, " +
                "timestamp %s, sequenceId %d, frameNumber %d", session, request,
                result.get(CaptureResult.SENSOR_TIMESTAMP), result.getSequenceId(),
                result.getFrameNumber());

        // If the handler is null or post returns false, the failure is only logged. The flag is
        // still set, so onBurstRequestApplied is not retried on later results.
        if (!isCaptureRequestApplied) {
            Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            int sequenceId = result.getSequenceId();
            if (sendPictureHandler == null || !sendPictureHandler.post(
                    () -> mBurstPictureCallback.onBurstRequestApplied(sequenceId))) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - can't post BurstPictureCallback " +
                        "onBurstRequestApplied");
            }
            isCaptureRequestApplied = true;
        }

        // A result without a sensor timestamp cannot be matched with picture data. It is logged
        // and skipped for pictures but still reaches the preview callback below.
        Long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timeStamp != null) {
            // The lookup is keyed by the exact CaptureRequest object. If no entry is found, the
            // early return also skips the preview callback for this result.
            CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.
                    getPictureRequestInfoMappingTable().get(request);
            if (requestInfo == null) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - requestInfo is null " +
                        "for timeStamp %d", timeStamp);
                return;
            }
            // The result is stored first; if picture data for this timestamp is already there,
            // it gets the metadata and is sent right away.
            CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable()
                    .putIfAbsent(timeStamp, new CamDeviceUtils.PictureData(result, requestInfo));
            // A null return means the new entry was inserted and nothing is sent from here. A
            // non-null return is the entry that was already stored for this timestamp.
            Optional.ofNullable(pictureData)
                    .ifPresent(data -> {
                        data.setPictureMetaData(result, requestInfo);
                        mCamDeviceImpl.sendPictureCallback(data);
                    });
        } else {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - timestamp is null");
        }

        Optional.ofNullable(mPreviewStateCallback)
                .ifPresent(callback -> {
                    callback.onPreviewCaptureResult(result, mCamCapability);
                });
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
            CaptureFailure failure) {
        CLog.e(TAG, "BurstPicCaptureCallback onCaptureFailed - session %s, request %s, " +
                        "sequenceId %d, frameNumber %d, reason %d", session, request,
                failure.getSequenceId(), failure.getFrameNumber(), failure.getReason());

        // Only REASON_ERROR failures reach the client. Other reasons, such as REASON_FLUSHED, are
        // only logged.
        if (failure.getReason() == CaptureFailure.REASON_ERROR) {
            Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            if (sendPictureHandler == null || !sendPictureHandler.post(
                    () -> mBurstPictureCallback.onBurstRequestError(failure))) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureFailed - can't post BurstPictureCallback " +
                        "onBurstRequestError");
            }
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
            CaptureResult partialResult) {
        // Without the shutter-notification feature, every partial result is forwarded. With it,
        // partials whose CONTROL_SHUTTER_NOTIFICATION is TRUE are withheld, while partials where
        // the key is FALSE or absent (null, which Objects.equals handles) are forwarded.
        if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            Optional.ofNullable(mPreviewStateCallback)
                    .ifPresent(callback -> {
                        callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
                    });
        } else {
            Boolean shutterNotification = SemCaptureResult.get(
                    partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION);

            if (!Objects.equals(shutterNotification, Boolean.TRUE)) {
                Optional.ofNullable(mPreviewStateCallback)
                        .ifPresent(callback -> {
                            callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
                        });
            }
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                session, sequenceId);

        // Abort and normal completion do the same cleanup: remove the request info, set the
        // capture state to 0 and post onBurstRequestRemoved. The client therefore gets the removal
        // signal however the sequence ends.
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(mCaptureRequest);
        mCamDeviceImpl.setCaptureState(0);
        Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(
                () -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureSequenceAborted - can't post BurstPictureCallback " +
                    "onBurstRequestRemoved");
        }
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
            long frameNumber) {
        CLog.i(TAG,
                "BurstPicCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d, " +
                        "frameNumber %d", session, sequenceId, frameNumber);

        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(mCaptureRequest);
        mCamDeviceImpl.setCaptureState(0);
        Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(
                () -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureSequenceCompleted - can't post " +
                    "BurstPictureCallback onBurstRequestRemoved");
        }
    }

    /**
     * Start events are not used for burst pictures.
     */
    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
    }

}
