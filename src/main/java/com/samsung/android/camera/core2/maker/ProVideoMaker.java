/*
 * Runs pro-mode video with still capture while a session is running. The constructor sets preview
 * callback frames to YUV_420_888 and sets mFirstCompPicCbImageFormat to JPEG. takePicture sends
 * one capture request through the camera device. It requires the CONNECTED session state and is
 * synchronized on the maker.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

/**
 * Class for PRO_VIDEO maker
 */
class ProVideoMaker extends VideoMakerBase {

    private static final CLog.Tag PRO_VIDEO_TAG = new CLog.Tag(ProVideoMaker.class.getSimpleName());

    @Override
    protected int getMakerIndex() {
        return 35;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_VIDEO_TAG;
    }

    public ProVideoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }

    /**
     * call this for take picture on PRO MODE video session, when main preview running
     * @param dynamicShotInfo The related info for take picture
     * @throws CamAccessException It's thrown when device access is interrupted or invalid state or unexpected reasons
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // The capture targets the running physical id when one is set, otherwise the logical
        // camera id. The chosen id is parsed as an integer before the state check, so a
        // non-numeric id throws NumberFormatException first.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder proRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        proRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        try {
            // The main preview stream joins the capture unless the capability reports no-preview
            // video snapshots; the first comp picture stream is always requested.
            if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
                proRequestOptionsBuilder.setMainPreview(true);
            }
            proRequestOptionsBuilder.setFirstCompPic(true);
            mCamDevice.takePicture(proRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // A device-level failure is wrapped as InvalidOperationException.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }
}
