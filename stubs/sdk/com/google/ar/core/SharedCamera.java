/*
 * Stand-in for ARCore's SharedCamera, which is not served here: a camera shared with no ARCore
 * behind it. ARCore adds no surfaces of its own and its session callback is the app's; with no
 * ARCore to feed, the app surfaces and capture callback it is given have no reader.
 */
package com.google.ar.core;

import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.view.Surface;

import java.util.Collections;
import java.util.List;

public class SharedCamera {
    public List<Surface> getArCoreSurfaces() {
        return Collections.emptyList();
    }

    public CameraCaptureSession.StateCallback createARSessionStateCallback(
            CameraCaptureSession.StateCallback appCallback, Handler handler) {
        return appCallback;
    }

    public void setAppSurfaces(String cameraId, List<Surface> surfaces) {
    }

    public void setCaptureCallback(CameraCaptureSession.CaptureCallback captureCallback, Handler handler) {
    }
}
