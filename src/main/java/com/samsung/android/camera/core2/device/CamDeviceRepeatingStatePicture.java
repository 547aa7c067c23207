package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Repeating state while a burst shot repeats in place of the preview (entered from the preview
 * state by startBurstPictureRepeating). It ends by stopping the burst, which puts the preview
 * back, or by stopping repeating altogether.
 */
class CamDeviceRepeatingStatePicture extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingPicture");
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStatePicture(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public final int getId() {
        return 3;
    }

    /**
     * The repeating preview request replaces the burst one, so the burst's sequence ends and the
     * device is back in the preview state.
     */
    @Override
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopBurstPictureRepeating");
        CamDeviceChecker.checkNotNull(mCamDeviceImpl.getCaptureSession(), CamDeviceException.Type.NO_CAPTURE_SESSION);
        mCamDeviceImpl.setCaptureState(0);
        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    /**
     * Stops as the preview does: the device is stopped and what is in flight is aborted.
     */
    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        mCamDeviceImpl.getRepeatingStatePreview().stopRepeating();
    }

    @Override
    public String toString() {
        return "REPEATING_PICTURE";
    }
}
