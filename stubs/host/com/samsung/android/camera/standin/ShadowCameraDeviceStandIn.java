/*
 * Camera stand-in, device side: Robolectric's camera device (opened through ShadowCameraManager,
 * which needs the camera added by addCamera) with sessions that answer captures
 * (ShadowCaptureSessionStandIn). As on a device, a new session closes the one before, closing the
 * device closes its session, and builders for physical cameras can be made.
 */
package com.samsung.android.camera.standin;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.SessionConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDeviceStandIn extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl mDevice;
    private CameraCaptureSessionImpl mSession;

    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType, Set<String> physicalCameraIdSet) {
        checkIfCameraClosedOrInError();
        return new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, mDevice.getId(), physicalCameraIdSet);
    }

    @Override
    @Implementation
    protected synchronized void createCaptureSession(SessionConfiguration configuration) {
        checkIfCameraClosedOrInError();
        closeSession();
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", configuration.getStateCallback());
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", mDevice);
        ((ShadowCaptureSessionStandIn) Shadow.extract(session)).configure(mDevice.getId(), configuration);
        mSession = session;
    }

    @Override
    @Implementation
    protected synchronized void close() {
        closeSession();
        super.close();
    }

    private void closeSession() {
        if (mSession != null) {
            ((ShadowCaptureSessionStandIn) Shadow.extract(mSession)).closeByDevice();
            mSession = null;
        }
    }
}
