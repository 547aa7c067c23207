/*
 * Serves as the repeating state used while a record repeating request runs, and forwards every
 * operation to the shared CamDeviceImpl, which holds the capture session, handler, request
 * builders, surfaces and callback tables. applySettings restarts the record repeating request in
 * either high-speed or normal form. setAfTrigger and setTrigger submit a one-off burst built from
 * the record request list with extra keys, then register its callback. stopRepeating moves the
 * device to the stopped state before aborting captures. takePicture builds a still capture that
 * also targets the record surface, records its bookkeeping, submits it, and always detaches the
 * added targets afterwards.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps no state apart from the device reference, so each call reads the current session,
 * callbacks and readers from CamDeviceImpl at the moment it runs.
 */
class CamDeviceRepeatingStateRecord extends CamDeviceRepeatingState {

    private final CLog.Tag TAG = new CLog.Tag("RepeatingRecord");

    /**
     * Set once in the constructor; every method reads the session, handler, builders and callback
     * tables through this reference.
     */
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStateRecord(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public final int getId() {
        return 2;
    }

    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "applySettings");
        // The initial 0 is always overwritten, because both branches below assign the restart
        // result.
        int realReqsId = 0;

        // Constrained high-speed sessions need their own restart path; every other session mode
        // takes the normal record restart, and the id that path returns is passed back to the
        // caller.
        if (CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED == mCamDeviceImpl.getSessionMode()) {
            realReqsId = mCamDeviceImpl.restartHighSpeedRecordRepeatingInternal();
        } else {
            realReqsId = mCamDeviceImpl.restartRecordRepeatingInternal();
        }

        return realReqsId;
    }

    @Override
    public void setParameters(CameraDevice cameraDevice, String parameterOption) throws
            CamDeviceException, CamAccessException {
        CLog.i(TAG, "setParameters(%s)", parameterOption);

        // CameraAccessException and SecurityException become CamAccessException; any other
        // exception, runtime ones included, becomes an INVALID_OPERATION CamDeviceException.
        try {
            SemCameraParameter.applyToCameraDevice(cameraDevice, parameterOption);
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    @Override
    public int setAfTrigger(int mode) throws CamDeviceException, CamAccessException {
        CameraCaptureSession cameraCaptureSession = mCamDeviceImpl.getCaptureSession();
        // Both the session and the latest record callback are checked before any request is built,
        // so a failed check submits nothing.
        CamDeviceChecker.checkNotNull(cameraCaptureSession,
                CamDeviceException.Type.NO_CAPTURE_SESSION);

        CamDevice.RecordStateCallback curRecordCallback =
                mCamDeviceImpl.getLatestRecordStateCallback();
        CamDeviceChecker.checkNotNull(curRecordCallback,
                CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");

        // Only CONTROL_AF_TRIGGER is added, so every other key comes from the record requests that
        // createRecordCaptureRequestList builds.
        Map<CaptureRequest.Key, Object> triggerList = new HashMap<>();
        triggerList.put(CaptureRequest.CONTROL_AF_TRIGGER, mode);

        // The boolean tells the builder whether the session is constrained high speed, so the
        // request list matches the session type.
        List<CaptureRequest> reqList =
                mCamDeviceImpl.createRecordCaptureRequestList(triggerList,
                        CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED ==
                                mCamDeviceImpl.getSessionMode());

        // Only the first request of the list is dumped; an empty list skips the dump.
        if (DEBUG && reqList.size() > 0) {
            DebugUtils.dumpCaptureRequest(reqList.get(0));
        }

        // Wraps the current record callback so the results of this burst are reported through it.
        CamDeviceRecSingleCaptureCallback callback = new
                CamDeviceRecSingleCaptureCallback(mCamDeviceImpl,
                curRecordCallback);

        int sequenceId = 0;
        try {
            sequenceId = cameraCaptureSession.captureBurst(reqList,
                    callback, mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }

        // Registered only after captureBurst returns; if submission throws, the callback is never
        // registered.
        mCamDeviceImpl.registerCamDeviceCaptureCallback(callback);
        return sequenceId;
    }

    @Override
    public <T> int setTrigger(CaptureRequest.Key<T> key, T value) throws
            CamDeviceException, CamAccessException {

        // A null key is accepted: it only changes the log line and leaves the trigger map empty.
        if (key != null) {
            CLog.i(TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));
        } else {
            CLog.i(TAG, "setTrigger - empty");
        }

        CameraCaptureSession cameraCaptureSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cameraCaptureSession,
                CamDeviceException.Type.NO_CAPTURE_SESSION);

        CamDevice.RecordStateCallback curRecordCallback =
                mCamDeviceImpl.getLatestRecordStateCallback();
        CamDeviceChecker.checkNotNull(curRecordCallback,
                CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");

        Map<CaptureRequest.Key, Object> triggerList = new HashMap<>();
        // The entry is added only for a non-null key, and the value may be null. With a null key
        // the burst carries just the record requests' own settings.
        Optional.ofNullable(key).ifPresent(k->triggerList.put(k,value));

        List<CaptureRequest> reqList =
                mCamDeviceImpl.createRecordCaptureRequestList(triggerList,
                        CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED ==
                                mCamDeviceImpl.getSessionMode());

        if (DEBUG && reqList.size() > 0) {
            DebugUtils.dumpCaptureRequest(reqList.get(0));
        }

        CamDeviceRecSingleCaptureCallback callback = new
                CamDeviceRecSingleCaptureCallback(mCamDeviceImpl,
                curRecordCallback);

        int sequenceId = 0;
        try {
            sequenceId = cameraCaptureSession.captureBurst(reqList,
                    callback, mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }

        // As in setAfTrigger, registration follows a successful submission, and the returned
        // sequence id identifies this burst.
        mCamDeviceImpl.registerCamDeviceCaptureCallback(callback);
        return sequenceId;
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");

        CameraCaptureSession cameraCaptureSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cameraCaptureSession,
                CamDeviceException.Type.NO_CAPTURE_SESSION);

        // The state switches to stopped before abortCaptures runs, so the device counts as stopped
        // even when the abort then throws.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());

        try {
            TraceWrapper.traceBegin("AbortCapture");
            cameraCaptureSession.abortCaptures();
            TraceWrapper.traceEnd();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException,
            CamAccessException {
        CLog.i(TAG, "takePicture requestOptions : %s", requestOptions);
        CameraCaptureSession cameraCaptureSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(cameraCaptureSession,
                CamDeviceException.Type.NO_CAPTURE_SESSION);

        // Picture builders are keyed by pairs of a string and a set of strings; addTarget below
        // picks the entry that this request will use.
        Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderMap =
                mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(requestBuilderMap,
                CamDeviceException.Type.NO_REQUEST_BUILDER);

        // Callbacks are looked up by the current session object, so entries stored under a
        // different session are not found here.
        CamDevice.PictureCallback curPictureCallback =
                mCamDeviceImpl.getPictureCbMappingTable().
                        get(cameraCaptureSession);
        CamDeviceChecker.checkNotNull(curPictureCallback,
                CamDeviceException.Type.INVALID_OPERATION,
                "can't find picture callback on current session");

        int sessionMode = mCamDeviceImpl.getSessionMode();
        // Still capture during recording is allowed only in a normal session. For example, a
        // constrained high-speed session, or any unknown mode, is rejected before any builder is
        // touched.
        switch (sessionMode) {
            case CameraDevice.SESSION_OPERATION_MODE_NORMAL:
                break;

            case CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED:
            default:
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION,
                        "sessionMode is not default");
        }

        // Thumbnail and depth callbacks are required only when the options ask for them; otherwise
        // they stay null and are stored as null in the CallbackHolder.
        CamDevice.ThumbnailCallback curThumbnailCallback = null;
        if (requestOptions.hasThumbnail()) {
            curThumbnailCallback = mCamDeviceImpl.getThumbnailCbMappingTable().get(cameraCaptureSession);
            CamDeviceChecker.checkNotNull(curThumbnailCallback,
                    CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        CamDevice.PictureDepthCallback curPictureDepthCallback = null;
        if (requestOptions.hasPicDepth()) {
            curPictureDepthCallback = mCamDeviceImpl.getPictureDepthCbMappingTable().get(cameraCaptureSession);
            CamDeviceChecker.checkNotNull(curPictureDepthCallback,
                    CamDeviceException.Type.INVALID_OPERATION,
                    "can't find pictureDepth callback on current session");
        }

        // The main preview surface wins when main preview requests exist. Otherwise the preview
        // callback reader's surface is used, if such requests exist and the reader is present.
        // Failing both, the capture gets no preview target.
        Surface curPreviewSurface = null;
        if (mCamDeviceImpl.getMainPreviewRequestCnt() > 0) {
            curPreviewSurface = mCamDeviceImpl.getMainPreviewSurface();
        } else if (mCamDeviceImpl.getMainPreviewCbRequestCnt() > 0) {
            if (mCamDeviceImpl.getMainPreviewImageReader() != null) {
                curPreviewSurface = mCamDeviceImpl.getMainPreviewImageReader().getSurface();
            }
        }

        Pair<CaptureRequest.Builder, Set<String>> curCaptureBuilder = null;
        int sequenceId;

        try {
            // The build number is fetched and incremented on every call, before targets are added,
            // so it advances even when the capture later fails.
            SemCaptureRequest.set(requestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            // The returned pair holds the chosen builder in first and its set of strings in
            // second; both are reused to restore options and to remove targets.
            curCaptureBuilder =
                    requestOptions.addTarget(requestBuilderMap,
                            mCamDeviceImpl.getId(),
                            mCamDeviceImpl.getOutputConfigurationList(),
                            curPreviewSurface,
                            mCamDeviceImpl.getFirstCompPicImageReader(),
                            mCamDeviceImpl.getFirstUnCompPicImageReader(),
                            mCamDeviceImpl.getFirstRawPicImageReader(),
                            mCamDeviceImpl.getSecondCompPicImageReader(),
                            mCamDeviceImpl.getSecondUnCompPicImageReader(),
                            mCamDeviceImpl.getSecondRawPicImageReader(),
                            mCamDeviceImpl.getThirdCompPicImageReader(),
                            mCamDeviceImpl.getThirdUnCompPicImageReader(),
                            mCamDeviceImpl.getThirdRawPicImageReader(),
                            mCamDeviceImpl.getThumbnailImageReader(),
                            mCamDeviceImpl.getPictureDepthImageReader());

            // Adding the record surface makes the still frame also go to the recording output, and
            // finally removes it again.
            curCaptureBuilder.first.addTarget(mCamDeviceImpl.getRecordSurface());

            // submitOptions returns the values it replaced. After build() takes a snapshot, those
            // values are written back, so the shared builder keeps its earlier settings for later
            // requests.
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(curCaptureBuilder);
            CaptureRequest captureRequest = curCaptureBuilder.first.build();

            for (Map.Entry<CaptureRequest.Key, ?> elem : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + elem.getKey() + " value : " + elem.getValue());
                SemCaptureRequest.set(curCaptureBuilder.first, curCaptureBuilder.second, elem.getKey(), elem.getValue());
            }

            Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> pictureRequestInfoMappingTable =
                    mCamDeviceImpl.getPictureRequestInfoMappingTable();
            // The built request is the key, so the picture callback can find the target count,
            // thumbnail flag and callbacks for each result of this exact request.
            pictureRequestInfoMappingTable.put(captureRequest,
                    new CamDeviceUtils.PictureRequestInfo(
                            requestOptions.getPicTargetCount(),
                            requestOptions.hasThumbnail(),
                            new CamDeviceUtils.CallbackHolder<>(curPictureCallback, curThumbnailCallback, curPictureDepthCallback),
                            1,
                            1));

            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(captureRequest);
            }

            CamDevicePicCaptureCallback callback =
                    new CamDevicePicCaptureCallback(mCamDeviceImpl,
                            curPictureCallback);

            // The capture runs on the device's background handler, and the returned sequence id is
            // what the caller receives.
            sequenceId = cameraCaptureSession.capture(captureRequest, callback,
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            // Targets are removed whether submission succeeded or threw. When addTarget itself
            // failed, curCaptureBuilder is still null and nothing is removed.
            if (curCaptureBuilder != null) {
                requestOptions.removeTarget(curCaptureBuilder.first,
                        curPreviewSurface,
                        mCamDeviceImpl.getFirstCompPicImageReader(),
                        mCamDeviceImpl.getFirstUnCompPicImageReader(),
                        mCamDeviceImpl.getFirstRawPicImageReader(),
                        mCamDeviceImpl.getSecondCompPicImageReader(),
                        mCamDeviceImpl.getSecondUnCompPicImageReader(),
                        mCamDeviceImpl.getSecondRawPicImageReader(),
                        mCamDeviceImpl.getThirdCompPicImageReader(),
                        mCamDeviceImpl.getThirdUnCompPicImageReader(),
                        mCamDeviceImpl.getThirdRawPicImageReader(),
                        mCamDeviceImpl.getThumbnailImageReader(),
                        mCamDeviceImpl.getPictureDepthImageReader());
                curCaptureBuilder.first.removeTarget(mCamDeviceImpl.getRecordSurface());
            }
        }

        // The capture state is set only after a successful submission, because any exception above
        // leaves the method before this line.
        mCamDeviceImpl.setCaptureState(1);
        return sequenceId;
    }

    @Override
    public String toString() {
        return "REPEATING_RECORD";
    }
}
