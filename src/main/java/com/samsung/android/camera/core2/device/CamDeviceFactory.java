package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.os.Handler;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.CamDeviceException;

/**
 * Makes CamDevices, whose implementation is private to this package. The Android camera is then
 * opened by the caller with the device's {@link CamDevice#getCameraDeviceStateCallback()}, and
 * the device is ready at {@link CamDevice.StateCallback#onCameraDeviceOpened}.
 */
public final class CamDeviceFactory {
    private CamDeviceFactory() {
    }

    /**
     * @throws CamDeviceException ILLEGAL_ARGUMENT when the context, callback or capability is
     *                            missing
     */
    public static CamDevice create(CamDeviceConfig camDeviceConfig) throws CamDeviceException {
        return new CamDeviceImpl(camDeviceConfig);
    }

    /**
     * A device whose camera is shared with an ARCore session; every argument but the handler is
     * required.
     */
    public static CamDevice create(Context context, Session sharedSession, SharedCamera sharedCamera,
                                   CamDevice.StateCallback stateCallback, CamCapability camCapability, Handler handler)
            throws CamDeviceException {
        return new CamDeviceImpl(context, sharedSession, sharedCamera, stateCallback, camCapability, handler);
    }
}
