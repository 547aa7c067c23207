/*
 * Makes video-mode still captures. It sets YUV preview frames and JPEG for all three composite
 * picture callbacks, and takePicture sends one composite picture request tagged with the capture
 * physical camera id.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

class DirectorsVideoMaker extends VideoMakerBase {
    private static final CLog.Tag DIRECTORS_VIDEO_TAG = new CLog.Tag(DirectorsVideoMaker.class.getSimpleName());

    public DirectorsVideoMaker(@NonNull Handler handler, @NonNull Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(DIRECTORS_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // Uses the running physical camera id when one is set, otherwise the device camera id,
        // parsed as an integer.
        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));
        // The session state is checked against CONNECTED before the request is built.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        CamDeviceRequestOptions.Builder directorsRequestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();
        directorsRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        try {
            // The main preview is added as a target unless the device reports no-preview video
            // snap.
            if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
                directorsRequestOptionsBuilder.setMainPreview(true);
            }
            // Requests the composite format, using the picture type that getPicType gives for it.
            directorsRequestOptionsBuilder.setPictureRequestOption(
                    getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
            mCamDevice.takePicture(directorsRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException with the cause attached.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected int getMakerIndex() {
        return 32;
    }

    @NonNull
    @Override
    protected CLog.Tag getMakerTag() {
        return DIRECTORS_VIDEO_TAG;
    }
}
