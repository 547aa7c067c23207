/*
 * Implements the preview repeating state of the camera device: while preview repeats, it restarts
 * or stops the repeating request, submits single and multi-frame still captures, starts a
 * repeating burst picture request, and sends one-shot focus and exposure trigger requests. All
 * mutable state lives in the shared CamDeviceImpl: the current capture session, the shared picture
 * request builders, the per-session callback tables, the picture request info table, the capture
 * state and the repeating state. Each picture method follows one order: validate, choose a preview
 * surface, stamp builder fields, add targets and options, build, restore options, register request
 * info, submit, then strip targets in a finally block. Trigger methods merge their keys into the
 * preview request list from CamDeviceImpl, submit it as one burst, and register the capture
 * callback only after submission succeeds.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class reflects preview, still capture and focus control
 */
class CamDeviceRepeatingStatePreview extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingPreview");
    /**
     * Upper bound, in milliseconds, on the wait after abortCaptures in restartPreviewRepeating;
     * the await result is ignored, so the restart goes ahead once 100 ms pass even if the latch
     * never opened.
     */
    private static final int WAITING_ON_READY_TIMEOUT = 100;
    /**
     * Owner of every session, builder, reader and table this state touches; each method reads them
     * fresh from here on every call, so this object keeps no session of its own.
     */
    private final CamDeviceImpl mCamDeviceImpl;
    /**
     * Constructor for RepeatingStatePreview
     *
     * @param camDeviceImpl reference of CamDeviceImpl
     */
    CamDeviceRepeatingStatePreview(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public final int getId() {
        // State id for this repeating state; a different repeating state object is reached through
        // getRepeatingStateStopped and getRepeatingStatePicture on the owner.
        return 1;
    }

    @Override
    public String toString() {
        return "REPEATING_PREVIEW";
    }


    /**
     * Rebuilds the preview repeating request straight away without aborting captures first, unlike
     * restartPreviewRepeating, so in-flight captures are not discarded.
     */
    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "applySettings");
        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    /**
     * Discards pending and in-progress captures, waits briefly for the device latch, then rebuilds
     * the preview repeating request; CameraAccessException and SecurityException become
     * CamAccessException, IllegalStateException becomes an INVALID_OPERATION CamDeviceException.
     */
    @Override
    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "restartPreviewRepeating");
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        // Throws NO_CAPTURE_SESSION before anything is aborted when no session is open.
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        try {
            TraceWrapper.traceBegin("AbortCapture");
            currentSession.abortCaptures();
            try {
                // The wait is bounded to WAITING_ON_READY_TIMEOUT, and an interrupt is only
                // logged, so the restart below runs in every case where abortCaptures did not
                // throw.
                mCamDeviceImpl.setCamDeviceReadyLatchEnable().await(WAITING_ON_READY_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                CLog.e(TAG, "restartPreviewRepeating - Interrupted while waiting latch.");
            }
            TraceWrapper.traceEnd();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
        // Reached only after the abort step completed without an exception; its return value is
        // handed back to the caller unchanged.
        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    /**
     * Moves the owner to the stopped repeating state and aborts the session's captures, which
     * under camera2 also clears the repeating request.
     */
    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        // The state is switched before the abort, so even if abortCaptures throws and is rethrown
        // below, the owner already reports the stopped state.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            TraceWrapper.traceBegin("AbortCapture");
            currentSession.abortCaptures();
            TraceWrapper.traceEnd();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /**
     * Builds one picture request per option and submits them together as one burst; needs a
     * session, the shared builder map, and a multi picture callback registered for this exact
     * session, and returns the burst's sequence id.
     */
    @Override
    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptions) throws CamDeviceException, CamAccessException {
        int sequenceId;
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        Map<Pair<String, Set<String>>, CaptureRequest.Builder> captureBuilderMap = mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(captureBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
        CamDevice.MultiPictureCallback multiPictureCallback =
                (CamDevice.MultiPictureCallback) mCamDeviceImpl.getMultiPictureCbMappingTable().get(currentSession);
        CamDeviceChecker.checkNotNull(multiPictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find multi picture callback on current session");

        // Only session mode 0 is allowed here; any other mode fails before any builder is touched.
        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        // Capture state 1 is what this method and takePicture set after submitting, so a second
        // multi picture call is refused while that state is still 1.
        if (1 == mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "pending capture request exist");
        }

        // Preview surface choice: main preview surface when there are main preview requests, else
        // the main preview callback reader's surface when such requests exist and the reader is
        // present, else null; e.g. counts 0 and 2 with a reader give the reader's surface. The
        // same surface is later passed to removeTarget.
        Surface lastSurface = null;
        Surface previewSurface;
        if (mCamDeviceImpl.getMainPreviewRequestCnt() > 0) {
            lastSurface = mCamDeviceImpl.getMainPreviewSurface();
            previewSurface = lastSurface;
        } else if (mCamDeviceImpl.getMainPreviewCbRequestCnt() > 0 && mCamDeviceImpl.getMainPreviewImageReader() != null){
            previewSurface = mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        } else {
            previewSurface = lastSurface;
        }

        // The latest preview timestamp is written into the shared builders before building and
        // reset to 0 after all requests are built, so only requests built in this call carry it.
        long latestPreviewTimestamp = mCamDeviceImpl.getLatestPreviewTimestamp();
        CLog.i(TAG, "takeMultiPicture - latestPreviewTimestamp : "+latestPreviewTimestamp);

        // Declared outside the try so the finally block can strip targets from the last builder
        // that was used, even when an exception stops the loop partway.
        CamDeviceRequestOptions requestOption = null;
        Pair<CaptureRequest.Builder, Set<String>> outBuilder = null; // to remove target
        try {
            // The build number is fetched and incremented once and set on the builder map before
            // the loop, so every request in this burst carries the same build number.
            SemCaptureRequest.set(captureBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            SemCaptureRequest.set(captureBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, latestPreviewTimestamp);
            List<CaptureRequest> requestList = new ArrayList<>();
            Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> requestInfoMap = mCamDeviceImpl.getPictureRequestInfoMappingTable();

            // The index is 1-based because it is stored as the request's position beside the
            // total; three options give positions 1 of 3, 2 of 3 and 3 of 3.
            for (int i = 1; i <= requestOptions.size(); ++i) {
                requestOption = requestOptions.get(i - 1);
                // addTarget picks a builder from the shared map for this device id and attaches
                // the outputs this option asks for; it returns that builder paired with a set of
                // strings that is later passed to SemCaptureRequest.set when restoring options.
                outBuilder = requestOption.addTarget(captureBuilderMap, mCamDeviceImpl.getId(),
                        mCamDeviceImpl.getOutputConfigurationList(),
                        previewSurface,
                        mCamDeviceImpl.getFirstCompPicImageReader(), mCamDeviceImpl.getFirstUnCompPicImageReader(), mCamDeviceImpl.getFirstRawPicImageReader(),
                        mCamDeviceImpl.getSecondCompPicImageReader(), mCamDeviceImpl.getSecondUnCompPicImageReader(), mCamDeviceImpl.getSecondRawPicImageReader(),
                        mCamDeviceImpl.getThirdCompPicImageReader(), mCamDeviceImpl.getThirdUnCompPicImageReader(), mCamDeviceImpl.getThirdRawPicImageReader(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
                // submitOptions writes this option's values into the builder and returns the
                // values they replaced, which are written back after build so the next option
                // starts from the earlier settings.
                Map<CaptureRequest.Key, Object> oldOptions = requestOption.submitOptions(outBuilder);
                // build takes a snapshot, so restoring options and removing targets afterwards
                // leaves this request unchanged.
                CaptureRequest request = outBuilder.first.build();
                if (DEBUG) DebugUtils.dumpCaptureRequest(request);
                requestList.add(request);
                // Thumbnail and depth callbacks are looked up only when the option asks for them,
                // and a missing registration leaves null in the holder rather than failing.
                int targetCount = requestOption.getPicTargetCount();
                boolean hasThumbnail = requestOption.hasThumbnail();
                CamDevice.ThumbnailCallback thumbnailCallback = null;
                CamDevice.PictureDepthCallback pictureDepthCallback = null;
                if (hasThumbnail) {
                    thumbnailCallback = (CamDevice.ThumbnailCallback) mCamDeviceImpl.getThumbnailCbMappingTable().get(currentSession);
                }
                if (requestOption.hasPicDepth()) {
                    pictureDepthCallback = (CamDevice.PictureDepthCallback) mCamDeviceImpl.getPictureDepthCbMappingTable().get(currentSession);
                }
                CamDeviceUtils.CallbackHolder<CamDevice.MultiPictureCallback> allCallback =
                        new CamDeviceUtils.CallbackHolder<>(multiPictureCallback, thumbnailCallback, pictureDepthCallback);
                // Registered under the built request itself, so later handling for this request
                // can find its target count, thumbnail flag, callbacks and place in the burst.
                requestInfoMap.put(request, new CamDeviceUtils.PictureRequestInfo(targetCount, hasThumbnail, allCallback, i, requestOptions.size()));

                for (Map.Entry<CaptureRequest.Key, ?> entry : oldOptions.entrySet()) {
                    CLog.v(TAG, "restore oldOption key : " + entry.getKey() + " value : " + entry.getValue());
                    SemCaptureRequest.set(outBuilder.first, outBuilder.second, entry.getKey(), entry.getValue());
                }
                // Targets are stripped at the end of every iteration so the next option's builder
                // starts without this option's outputs.
                requestOption.removeTarget(outBuilder.first, previewSurface,
                        mCamDeviceImpl.getFirstCompPicImageReader(), mCamDeviceImpl.getFirstUnCompPicImageReader(), mCamDeviceImpl.getFirstRawPicImageReader(),
                        mCamDeviceImpl.getSecondCompPicImageReader(), mCamDeviceImpl.getSecondUnCompPicImageReader(), mCamDeviceImpl.getSecondRawPicImageReader(),
                        mCamDeviceImpl.getThirdCompPicImageReader(), mCamDeviceImpl.getThirdUnCompPicImageReader(), mCamDeviceImpl.getThirdRawPicImageReader(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
            // Clears the timestamp on the shared builders once the whole list is built, before
            // submission.
            SemCaptureRequest.set(captureBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, 0L);
            // All requests go out as one burst on the owner's background handler; the returned
            // sequence id is what this method returns.
            sequenceId = currentSession.captureBurst(requestList,
                    new CamDeviceMultiPicCaptureCallback(mCamDeviceImpl, multiPictureCallback),
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            // Runs on success and on failure; it strips the targets of the most recent builder, so
            // an exception midway through the loop does not leave outputs attached to the shared
            // builder. With an empty option list outBuilder stays null and this is skipped.
            if (outBuilder != null && requestOption != null) {
                requestOption.removeTarget(outBuilder.first, previewSurface,
                        mCamDeviceImpl.getFirstCompPicImageReader(), mCamDeviceImpl.getFirstUnCompPicImageReader(), mCamDeviceImpl.getFirstRawPicImageReader(),
                        mCamDeviceImpl.getSecondCompPicImageReader(), mCamDeviceImpl.getSecondUnCompPicImageReader(), mCamDeviceImpl.getSecondRawPicImageReader(),
                        mCamDeviceImpl.getThirdCompPicImageReader(), mCamDeviceImpl.getThirdUnCompPicImageReader(), mCamDeviceImpl.getThirdRawPicImageReader(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        // Set only after captureBurst returns normally; any exception above leaves the capture
        // state unchanged.
        mCamDeviceImpl.setCaptureState(1);
        return sequenceId;
    }

    /**
     * Builds and submits one still capture request from the shared builders and returns its
     * sequence id; thumbnail and depth callbacks must be registered for the current session when
     * the options request them, otherwise INVALID_OPERATION is thrown before any builder is
     * changed.
     */
    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        int sequenceId;
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        Map<Pair<String, Set<String>>, CaptureRequest.Builder> captureBuilderMap = mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(captureBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
        CamDevice.PictureCallback pictureCallback =
                (CamDevice.PictureCallback) mCamDeviceImpl.getPictureCbMappingTable().get(currentSession);
        CamDeviceChecker.checkNotNull(pictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find picture callback on current session");

        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        CamDevice.ThumbnailCallback thumbnailCallback = null;
        if (requestOptions.hasThumbnail()) {
            thumbnailCallback =
                    (CamDevice.ThumbnailCallback)mCamDeviceImpl.getThumbnailCbMappingTable().get(currentSession);
            CamDeviceChecker.checkNotNull(thumbnailCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        CamDevice.PictureDepthCallback pictureDepthCallback = null;
        if (requestOptions.hasPicDepth()) {
            pictureDepthCallback =
                    (CamDevice.PictureDepthCallback)mCamDeviceImpl.getPictureDepthCbMappingTable().get(currentSession);
            CamDeviceChecker.checkNotNull(pictureDepthCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find pictureDepth callback on current session");
        }

        // Same preview surface choice as in takeMultiPicture: main preview surface, else the main
        // preview callback reader's surface, else null.
        Surface lastSurface = null;
        Surface previewSurface;
        if (mCamDeviceImpl.getMainPreviewRequestCnt() > 0) {
            lastSurface = mCamDeviceImpl.getMainPreviewSurface();
            previewSurface = lastSurface;
        } else if (mCamDeviceImpl.getMainPreviewCbRequestCnt() > 0 && mCamDeviceImpl.getMainPreviewImageReader() != null){
            previewSurface = mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        } else {
            previewSurface = lastSurface;
        }

        long latestPreviewTimestamp = mCamDeviceImpl.getLatestPreviewTimestamp();
        CLog.i(TAG, "takePicture - latestPreviewTimestamp : "+latestPreviewTimestamp);
        Pair<CaptureRequest.Builder, Set<String>> outBuilder = null; // to remove target
        try {
            // Build number and preview timestamp are stamped on the shared builders before
            // addTarget, so the built request carries both.
            SemCaptureRequest.set(captureBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            SemCaptureRequest.set(captureBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, latestPreviewTimestamp);
            outBuilder = requestOptions.addTarget(captureBuilderMap, mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(),
                    previewSurface,
                    mCamDeviceImpl.getFirstCompPicImageReader(), mCamDeviceImpl.getFirstUnCompPicImageReader(), mCamDeviceImpl.getFirstRawPicImageReader(),
                    mCamDeviceImpl.getSecondCompPicImageReader(), mCamDeviceImpl.getSecondUnCompPicImageReader(), mCamDeviceImpl.getSecondRawPicImageReader(),
                    mCamDeviceImpl.getThirdCompPicImageReader(), mCamDeviceImpl.getThirdUnCompPicImageReader(), mCamDeviceImpl.getThirdRawPicImageReader(),
                    mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(outBuilder);
            CaptureRequest request = outBuilder.first.build();
            // Restores the values that submitOptions replaced, leaving the shared builder as it
            // was before this option; the built request keeps the option values.
            for (Map.Entry<CaptureRequest.Key, ?> entry : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + entry.getKey() + " value : " + entry.getValue());
                SemCaptureRequest.set(outBuilder.first, outBuilder.second, entry.getKey(), entry.getValue());
            }
            // Timestamp reset happens before submission, so an exception from capture below still
            // leaves the builders at 0.
            SemCaptureRequest.set(captureBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, 0L);
            Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> requestInfoMap = mCamDeviceImpl.getPictureRequestInfoMappingTable();
            CamDeviceUtils.CallbackHolder<CamDevice.PictureCallback> allCallback =
                    new CamDeviceUtils.CallbackHolder<>(pictureCallback, thumbnailCallback, pictureDepthCallback);
            // Recorded as position 1 of a total of 1, since this request is submitted on its own.
            requestInfoMap.put(request, new CamDeviceUtils.PictureRequestInfo(requestOptions.getPicTargetCount(), requestOptions.hasThumbnail(), allCallback, 1, 1));

            if (DEBUG) DebugUtils.dumpCaptureRequest(request);
            // Single capture with a picture callback wrapper; on success the finally block still
            // strips the targets and capture state becomes 1.
            sequenceId = currentSession.capture(request,
                    new CamDevicePicCaptureCallback(mCamDeviceImpl, pictureCallback),
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            // Skipped when addTarget itself failed, because no builder was returned to clean.
            if (outBuilder != null) {
                requestOptions.removeTarget(outBuilder.first, previewSurface,
                        mCamDeviceImpl.getFirstCompPicImageReader(), mCamDeviceImpl.getFirstUnCompPicImageReader(), mCamDeviceImpl.getFirstRawPicImageReader(),
                        mCamDeviceImpl.getSecondCompPicImageReader(), mCamDeviceImpl.getSecondUnCompPicImageReader(), mCamDeviceImpl.getSecondRawPicImageReader(),
                        mCamDeviceImpl.getThirdCompPicImageReader(), mCamDeviceImpl.getThirdUnCompPicImageReader(), mCamDeviceImpl.getThirdRawPicImageReader(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
        }

        mCamDeviceImpl.setCaptureState(1);
        return sequenceId;
    }

    /**
     * Applies a parameter string to the camera device through SemCameraParameter; it needs no
     * capture session. Access and security failures become CamAccessException, and any other
     * exception becomes an INVALID_OPERATION CamDeviceException.
     */
    @Override
    public void setParameters(CameraDevice cameraDevice, String parameters)
            throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setParameters(%s)", parameters);
        try {
            SemCameraParameter.applyToCameraDevice(cameraDevice, parameters);
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /**
     * Sends the preview request list once with CONTROL_AF_TRIGGER set to afTriggerId, through the
     * latest preview state callback; the flag passed to createPreviewCaptureRequestList is true
     * only for session mode 1, and no session mode is refused here.
     */
    @Override
    public int setAfTrigger(int afTriggerId) throws CamDeviceException, CamAccessException {
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        CamDevice.PreviewStateCallback previewStateCallback = mCamDeviceImpl.getLatestPreviewStateCallback();
        CamDeviceChecker.checkNotNull(previewStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AF_TRIGGER, afTriggerId);
        List<CaptureRequest> requestList =
                mCamDeviceImpl.createPreviewCaptureRequestList(metaMap, (1 == mCamDeviceImpl.getSessionMode()));
        // Only the first request of the list is dumped, and only when the list is not empty.
        if (DEBUG && requestList.size() > 0) DebugUtils.dumpCaptureRequest(requestList.get(0));

        CamDevicePrevSingleCaptureCallback previewStateCaptureCallback =
                new CamDevicePrevSingleCaptureCallback(mCamDeviceImpl, previewStateCallback);
        int sequenceId;
        try {
            sequenceId = currentSession.captureBurst(requestList,
                    previewStateCaptureCallback,
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }

        // Registration follows a successful captureBurst, so a failed submission leaves no
        // callback registered.
        mCamDeviceImpl.registerCamDeviceCaptureCallback(previewStateCaptureCallback);
        return sequenceId;
    }

    /**
     * Sends the preview request list once with CONTROL_AE_PRECAPTURE_TRIGGER set; session mode 1,
     * which the error text calls high speed, is refused, so the list is always built with false.
     */
    @Override
    public int setAePrecaptureTrigger(int aeTriggerId) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAePrecaptureTrigger(%d)", aeTriggerId);
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        CamDevice.PreviewStateCallback previewStateCallback = mCamDeviceImpl.getLatestPreviewStateCallback();
        CamDeviceChecker.checkNotNull(previewStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");

        if (1 == mCamDeviceImpl.getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is highSpeed");
        }

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, aeTriggerId);
        List<CaptureRequest> requestList = mCamDeviceImpl.createPreviewCaptureRequestList(metaMap, false);
        if (DEBUG && requestList.size() > 0) DebugUtils.dumpCaptureRequest(requestList.get(0));

        CamDevicePrevSingleCaptureCallback previewStateCaptureCallback =
                new CamDevicePrevSingleCaptureCallback(mCamDeviceImpl, previewStateCallback);
        int sequenceId;
        try {
            sequenceId = currentSession.captureBurst(requestList,
                    previewStateCaptureCallback,
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }

        mCamDeviceImpl.registerCamDeviceCaptureCallback(previewStateCaptureCallback);
        return sequenceId;
    }

    /**
     * Puts both trigger keys into one map, so every request in the submitted list carries the AF
     * trigger and the AE precapture trigger together; session mode 1 is refused as for the AE
     * trigger alone.
     */
    @Override
    public int setAfAndAePrecaptureTrigger(int afTriggerId, int aeTriggerId)
            throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfAndAePrecaptureTrigger(%d)(%d)", afTriggerId, aeTriggerId);
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        CamDevice.PreviewStateCallback previewStateCallback = mCamDeviceImpl.getLatestPreviewStateCallback();
        CamDeviceChecker.checkNotNull(previewStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");

        if (1 == mCamDeviceImpl.getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is highSpeed");
        }

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AF_TRIGGER, afTriggerId);
        metaMap.put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, aeTriggerId);
        List<CaptureRequest> requestList = mCamDeviceImpl.createPreviewCaptureRequestList(metaMap, false);
        if (DEBUG && requestList.size() > 0) DebugUtils.dumpCaptureRequest(requestList.get(0));

        CamDevicePrevSingleCaptureCallback previewStateCaptureCallback =
                new CamDevicePrevSingleCaptureCallback(mCamDeviceImpl, previewStateCallback);
        int sequenceId;
        try {
            sequenceId = currentSession.captureBurst(requestList,
                    previewStateCaptureCallback,
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }

        mCamDeviceImpl.registerCamDeviceCaptureCallback(previewStateCaptureCallback);
        return sequenceId;
    }

    /**
     * Generic single-key trigger: a null key leaves the map empty, so plain preview requests are
     * sent and still reported through the preview state callback; as with the AF trigger, session
     * mode 1 is allowed and selects the true flag.
     */
    @Override
    public <T> int setTrigger(CaptureRequest.Key<T> triggerKey, T triggerValue)
            throws CamDeviceException, CamAccessException {
        if (triggerKey != null) {
            CLog.i(TAG, "setTrigger - %s : %s", triggerKey, StringUtils.deepToString(triggerValue));
        } else {
            CLog.i(TAG, "setTrigger - empty");
        }
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        CamDevice.PreviewStateCallback previewStateCallback = mCamDeviceImpl.getLatestPreviewStateCallback();
        CamDeviceChecker.checkNotNull(previewStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        // Adds the key only when it is non-null; triggerValue is stored as given, even when null.
        Optional.ofNullable(triggerKey).ifPresent(key -> {
            metaMap.put(key, triggerValue);
        });
        List<CaptureRequest> requestList =
                mCamDeviceImpl.createPreviewCaptureRequestList(metaMap, (1 == mCamDeviceImpl.getSessionMode()));
        if (DEBUG && requestList.size() > 0) DebugUtils.dumpCaptureRequest(requestList.get(0));

        CamDevicePrevSingleCaptureCallback previewStateCaptureCallback =
                new CamDevicePrevSingleCaptureCallback(mCamDeviceImpl, previewStateCallback);
        int sequenceId;
        try {
            sequenceId = currentSession.captureBurst(requestList,
                    previewStateCaptureCallback,
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }

        mCamDeviceImpl.registerCamDeviceCaptureCallback(previewStateCaptureCallback);
        return sequenceId;
    }

    /**
     * Replaces the preview repeating request with a repeating picture request and switches the
     * owner to the picture repeating state; unlike the one-shot captures it requires the main
     * preview surface itself and throws NO_PREVIEW_SURFACE without one.
     */
    @Override
    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "startBurstPictureRepeating requestOptions : %s", requestOptions);
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        Surface previewSurface = mCamDeviceImpl.getMainPreviewSurface();
        CamDeviceChecker.checkNotNull(previewSurface, CamDeviceException.Type.NO_PREVIEW_SURFACE);
        Map<Pair<String, Set<String>>, CaptureRequest.Builder> captureBuilderMap = mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(captureBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
        CamDevice.BurstPictureCallback burstPictureCallback =
                (CamDevice.BurstPictureCallback) mCamDeviceImpl.getBurstPictureCbMappingTable().get(currentSession);
        CamDeviceChecker.checkNotNull(burstPictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find burst picture callback on current session");

        // Refused while capture state is 1, and also for any session mode other than 0.
        if (1 == mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "pending capture request exist");
        }

        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        CamDevice.ThumbnailCallback thumbnailCallback = null;
        if (requestOptions.hasThumbnail()) {
            thumbnailCallback =
                    (CamDevice.ThumbnailCallback)mCamDeviceImpl.getThumbnailCbMappingTable().get(currentSession);
            CamDeviceChecker.checkNotNull(thumbnailCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        int sequenceId;
        Pair<CaptureRequest.Builder, Set<String>> outBuilder = null; // to remove target
        try {
            // Only the build number is stamped here; the preview timestamp is not set on this
            // request.
            SemCaptureRequest.set(captureBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            outBuilder = requestOptions.addTarget(captureBuilderMap, mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(),
                    previewSurface,
                    mCamDeviceImpl.getFirstCompPicImageReader(), mCamDeviceImpl.getFirstUnCompPicImageReader(), mCamDeviceImpl.getFirstRawPicImageReader(),
                    mCamDeviceImpl.getSecondCompPicImageReader(), mCamDeviceImpl.getSecondUnCompPicImageReader(), mCamDeviceImpl.getSecondRawPicImageReader(),
                    mCamDeviceImpl.getThirdCompPicImageReader(), mCamDeviceImpl.getThirdUnCompPicImageReader(), mCamDeviceImpl.getThirdRawPicImageReader(),
                    mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(outBuilder);
            CaptureRequest request = outBuilder.first.build();
            for (Map.Entry<CaptureRequest.Key, ?> entry : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + entry.getKey() + " value : " + entry.getValue());
                SemCaptureRequest.set(outBuilder.first, outBuilder.second, entry.getKey(), entry.getValue());
            }
            Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> requestInfoMap = mCamDeviceImpl.getPictureRequestInfoMappingTable();
            // The depth slot is always null, so this repeating request reports pictures and
            // thumbnails only.
            CamDeviceUtils.CallbackHolder<CamDevice.BurstPictureCallback> allCallback =
                    new CamDeviceUtils.CallbackHolder<>(burstPictureCallback, thumbnailCallback, null);
            // Recorded as position 1 of 1 against the one request that repeats, which is also
            // handed to the burst callback.
            requestInfoMap.put(request, new CamDeviceUtils.PictureRequestInfo(requestOptions.getPicTargetCount(), requestOptions.hasThumbnail(), allCallback, 1, 1));

            if (DEBUG) DebugUtils.dumpCaptureRequest(request);
            // setRepeatingRequest replaces the current repeating request, so preview frames now
            // come from this picture request.
            sequenceId =  currentSession.setRepeatingRequest(request,
                    new CamDeviceBurstPicCaptureCallback(mCamDeviceImpl, burstPictureCallback, request),
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            if (outBuilder != null) {
                requestOptions.removeTarget(outBuilder.first, previewSurface,
                        mCamDeviceImpl.getFirstCompPicImageReader(), mCamDeviceImpl.getFirstUnCompPicImageReader(), mCamDeviceImpl.getFirstRawPicImageReader(),
                        mCamDeviceImpl.getSecondCompPicImageReader(), mCamDeviceImpl.getSecondUnCompPicImageReader(), mCamDeviceImpl.getSecondRawPicImageReader(),
                        mCamDeviceImpl.getThirdCompPicImageReader(), mCamDeviceImpl.getThirdUnCompPicImageReader(), mCamDeviceImpl.getThirdRawPicImageReader(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
        }

        // Both updates happen only after the repeating request was accepted; from then on calls go
        // through the picture repeating state object.
        mCamDeviceImpl.setCaptureState(1);
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStatePicture());
        return sequenceId;
    }
}
