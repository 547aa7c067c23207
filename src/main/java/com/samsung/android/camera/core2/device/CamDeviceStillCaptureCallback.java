package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The camera2 events of still captures (takePicture, takeMultiPicture): the shutter, posted on
 * the device's shutter thread; each capture result, joined by its timestamp with the images of
 * the picture (whichever comes first waits in the device's table for the other); failures and
 * the end of the sequence, posted on the picture thread. At the end the requests' infos are
 * dropped and the device may capture again.
 */
abstract class CamDeviceStillCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CLog.Tag TAG;
    protected final CamDeviceImpl mCamDeviceImpl;
    private final Set<CaptureRequest> mRequests = ConcurrentHashMap.newKeySet();

    CamDeviceStillCaptureCallback(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
        TAG = camDeviceImpl.getTAG();
    }

    abstract void onShutter(Long timestamp);

    /**
     * @param requestInfo the failed request's info, null when it is unknown
     */
    abstract void onError(CaptureFailure failure, CamDeviceUtils.PictureRequestInfo requestInfo);

    abstract void onSequenceCompleted(int sequenceId, long frameNumber);

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        mRequests.add(request);
        post(mCamDeviceImpl.getSendShutterHandler(), () -> onShutter(timestamp), "onShutter");
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
        CLog.i(TAG, "%s onCaptureCompleted - timestamp %s, sequenceId %d, frameNumber %d", getClass().getSimpleName(),
                timestamp, result.getSequenceId(), result.getFrameNumber());
        if (timestamp == null || requestInfo == null) {
            CLog.e(TAG, "%s onCaptureCompleted - no timestamp or requestInfo", getClass().getSimpleName());
            return;
        }
        Map<Long, CamDeviceUtils.PictureData> pictureDataTable = mCamDeviceImpl.getTimestampToPictureDataMappingTable();
        CamDeviceUtils.PictureData pictureData = pictureDataTable.putIfAbsent(timestamp,
                new CamDeviceUtils.PictureData(result, requestInfo));
        if (pictureData != null) {
            pictureData.setPictureMetaData(result, requestInfo);
            mCamDeviceImpl.sendPictureCallback(pictureData);
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        CLog.e(TAG, "%s onCaptureFailed - sequenceId %d, frameNumber %d, reason %d", getClass().getSimpleName(),
                failure.getSequenceId(), failure.getFrameNumber(), failure.getReason());
        mRequests.add(request);
        CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
        post(mCamDeviceImpl.getSendPictureHandler(), () -> onError(failure, requestInfo), "onError");
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        onSequenceEnded(sequenceId, frameNumber);
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        onSequenceEnded(sequenceId, CameraCaptureSession.CaptureCallback.NO_FRAMES_CAPTURED);
    }

    private void onSequenceEnded(int sequenceId, long frameNumber) {
        CLog.i(TAG, "%s onSequenceEnded - sequenceId %d, frameNumber %d", getClass().getSimpleName(), sequenceId, frameNumber);
        mCamDeviceImpl.getPictureRequestInfoMappingTable().keySet().removeAll(mRequests);
        mCamDeviceImpl.setCaptureState(0);
        post(mCamDeviceImpl.getSendPictureHandler(), () -> onSequenceCompleted(sequenceId, frameNumber),
                "onPictureSequenceCompleted");
    }

    /**
     * A handler gone with the device, or a post refused by its quitting thread, loses the event;
     * it is logged.
     */
    private void post(Handler handler, Runnable event, String name) {
        if (handler == null || !handler.post(event)) {
            CLog.e(TAG, "%s - can't post %s", getClass().getSimpleName(), name);
        }
    }
}
