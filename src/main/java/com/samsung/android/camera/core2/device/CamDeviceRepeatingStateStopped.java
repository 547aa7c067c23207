/*
 * Takes one still picture while the device is in the state with no repeating request running; this
 * state reports id 0. takePicture first checks the capture session, the picture builder map and
 * the callbacks registered for that session, and fails before touching any builder if one is
 * missing. It then stamps a build number, attaches the picture outputs, applies the per-shot
 * options, builds the request and puts the builder's earlier option values back. A
 * PictureRequestInfo keyed by the built request is stored before the request is submitted with
 * capture. Targets are detached in a finally block whenever they were added, and capture state 1
 * is set only after a successful submit.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;

import java.util.Map;
import java.util.Set;

/**
 * One repeating-state implementation; every value it works with is read from the owning
 * CamDeviceImpl rather than kept locally.
 */
class CamDeviceRepeatingStateStopped extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingStopped");
    private final CamDeviceImpl mCamDeviceImpl;
    CamDeviceRepeatingStateStopped(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    /**
     * Fixed id 0 that identifies this state.
     */
    @Override
    public final int getId() {return 0;}

    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException
    {
        CLog.i(TAG, "takePicture requestOptions : %s", requestOptions);
        CameraCaptureSession captureSession = mCamDeviceImpl.getCaptureSession();
        // Throws NO_CAPTURE_SESSION before any builder is changed, so a failed check leaves the
        // builders as they were.
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
        Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap =
                mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(builderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
        // check PictureCallback
        CamDevice.PictureCallback pictureCallback =
                mCamDeviceImpl.getPictureCbMappingTable().get(captureSession);
        // The callback tables are keyed by the session object, so a callback registered for an
        // earlier session does not match the current one.
        CamDeviceChecker.checkNotNull(pictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find picture callback on current session");
        // Only session mode 0 is accepted; any other mode throws INVALID_OPERATION before targets
        // are added.
        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }
        // check ThumbnailCallback
        CamDevice.ThumbnailCallback thumbnailCallback = null;
        // A thumbnail callback is required only when the options ask for a thumbnail; otherwise it
        // stays null and is passed as null into the CallbackHolder.
        if (requestOptions.hasThumbnail()) {
            thumbnailCallback = mCamDeviceImpl.getThumbnailCbMappingTable().get(captureSession);
            CamDeviceChecker.checkNotNull(thumbnailCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        // check PictureDepthCallback
        CamDevice.PictureDepthCallback pictureDepthCallback = null;
        // Same rule for depth: the callback is looked up and required only when hasPicDepth is
        // true.
        if (requestOptions.hasPicDepth()) {
            pictureDepthCallback = mCamDeviceImpl.getPictureDepthCbMappingTable().get(captureSession);
            CamDeviceChecker.checkNotNull(pictureDepthCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find pictureDepth callback on current session");
        }

        // Stays null until addTarget returns, so the finally block can tell whether there are
        // targets to remove.
        Pair<CaptureRequest.Builder, Set<String>> requestBuilder = null;
        int sequenceId;
        try {
            CaptureRequest request;
            // Writes the build number into the builders of the map for this device id;
            // getAndIncrease moves the counter on for the next request.
            SemCaptureRequest.set(builderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            // add target
            requestBuilder = requestOptions.addTarget(
                    builderMap,
                    mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(),
                    null,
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
                    mCamDeviceImpl.getPictureDepthImageReader()
            );

            // set request options and keep the previous ones
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(requestBuilder);
            // Built after submitOptions, so the built request holds the per-shot values while the
            // builder is still shared.
            request = requestBuilder.first.build();

            // restore old options
            for (Map.Entry<CaptureRequest.Key, ?> entry : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + String.valueOf(entry.getKey())
                        + " value : " + entry.getValue());
                // Puts each earlier value back into the shared builder so that per-shot options do
                // not carry over into later requests built from it.
                SemCaptureRequest.set(requestBuilder.first, requestBuilder.second,
                        entry.getKey(), entry.getValue());
            }

            //add PictureRequestInfo
            mCamDeviceImpl.getPictureRequestInfoMappingTable().put(request,
                    new CamDeviceUtils.PictureRequestInfo(
                            requestOptions.getPicTargetCount(),
                            requestOptions.hasThumbnail(),
                            new CamDeviceUtils.CallbackHolder<>(
                                    pictureCallback,
                                    thumbnailCallback,
                                    pictureDepthCallback
                            ),
                            1,
                            1
                    ));
            // The request is dumped only when DEBUG is set.
            if (DEBUG) DebugUtils.dumpCaptureRequest(request);

            // The info entry above is stored before capture, so callbacks posted on the background
            // handler can find it; the returned sequence id is what this method returns.
            sequenceId = captureSession.capture(
                    request,
                    new CamDevicePicCaptureCallback(mCamDeviceImpl, pictureCallback),
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            // Access failures are wrapped in CamAccessException.
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            // A SecurityException gets the same CamAccessException wrapping as an access failure.
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            // State and argument errors from the builder or session are reported as
            // INVALID_OPERATION.
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            // Null when the failure came before or inside addTarget, in which case there is
            // nothing to detach.
            if (requestBuilder != null) {
                requestOptions.removeTarget(
                        requestBuilder.first,
                        null,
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
                        mCamDeviceImpl.getPictureDepthImageReader()
                );
            }
        }
        // Reached only on success; any exception above leaves the capture state unchanged.
        mCamDeviceImpl.setCaptureState(1);
        return sequenceId;
    }

    /**
     * Name used when the state is logged.
     */
    @Override
    public String toString() {return "REPEATING_STOPPED";}
}
