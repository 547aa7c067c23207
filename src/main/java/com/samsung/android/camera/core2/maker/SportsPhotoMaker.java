/*
 * Sets up a photo maker whose main preview and thumbnail callbacks use YUV_420_888 and whose first
 * composite picture is JPEG, and issues still captures tagged with dynamic-shot hints. takePicture
 * resolves the physical camera to capture from and requires a CONNECTED session. It then builds
 * one request holding the optional dynamic-shot keys, the capture physical id and the picture and
 * thumbnail targets, and hands it to the camera device. Device failures reach the caller as
 * InvalidOperationException.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

/**
 * A {@link PhotoMakerBase} implementation.
 *
 * <p>This class should be used to create apps related to Sports Photo</p>
 */
class SportsPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag SPORTS_PHOTO_TAG = new CLog.Tag(SportsPhotoMaker.class.getSimpleName());

    public SportsPhotoMaker(Handler cameraHandler, Context context) {
        super(cameraHandler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
    } 

    /**
     * Request to take picture
     */
    @Override
    synchronized public void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SPORTS_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo,
                mRunningPhysicalId, mDFovStreamType);

        // Uses the running physical id when one is set, otherwise the logical camera id; parseInt
        // throws NumberFormatException for a non-numeric id. The field is assigned before the
        // state check, so it changes even when that check throws.
        String physicalId = Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId());
        mCapturePhysicalId = Integer.parseInt(physicalId);

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        CamCapability camCapability = mCamDevice.getCamCapability();
        // The dynamic-shot keys are sent only when the device reports support. Only in that case
        // does the extra info also decide whether the main preview joins the capture; otherwise
        // this builder never sets the main preview.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            // Device info is a separate capability that depends on the outer one, so it is checked
            // only inside that branch.
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            requestOptionsBuilder.setMainPreview(
                    PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        requestOptionsBuilder.setFirstCompPic(true);
        // A thumbnail is requested only when a thumbnail callback size has been configured; with a
        // null size the capture produces the composite picture alone.
        requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            // A CamDeviceException is wrapped so callers only handle InvalidOperationException for
            // device-side failures.
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected int getMakerIndex() {
        // Fixed index that this maker reports to the base class.
        return 15;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SPORTS_PHOTO_TAG;
    }
}
