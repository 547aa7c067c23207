package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;

/**
 * What a CamDevice is made from: the app's context, the capability of the camera to open (its
 * id names the camera), the callback for the camera's state and, optionally, the id of the camera
 * used before (sent to the device as a switch from it) and the handler the callback runs on.
 */
public class CamDeviceConfig {
    private final Context mContext;
    private final CamCapability mCamCapability;
    private final CamDevice.StateCallback mStateCallback;
    private final String mLastCameraId;
    private Handler mHandler;

    /**
     * @param lastCameraId the camera the app used before, or null
     * @param handler      the handler for stateCallback, or null for the creating thread's looper
     *                     (the main looper when it has none)
     */
    public CamDeviceConfig(Context context, CamCapability camCapability, CamDevice.StateCallback stateCallback,
                           String lastCameraId, Handler handler) {
        mContext = context;
        mCamCapability = camCapability;
        mStateCallback = stateCallback;
        mLastCameraId = lastCameraId;
        mHandler = handler;
    }

    public Context getContext() {
        return mContext;
    }

    public CamCapability getCamCapability() {
        return mCamCapability;
    }

    public CamDevice.StateCallback getStateCallback() {
        return mStateCallback;
    }

    public String getLastCameraId() {
        return mLastCameraId;
    }

    public Handler getHandler() {
        return mHandler;
    }

    void setHandler(Handler handler) {
        mHandler = handler;
    }
}
