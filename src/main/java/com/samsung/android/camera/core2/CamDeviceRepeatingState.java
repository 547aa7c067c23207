/*
 * Gives each repeating state of a camera device a default for every operation that throws
 * CamDeviceException of type INVALID_OPERATION, so a concrete state overrides only what it allows.
 * The single abstract method, getId, is the one each state must supply.
 */
package com.samsung.android.camera.core2;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;

import java.util.List;

/**
 * What a CamDevice is repeating (stopped 0, preview 1, record 2, burst picture 3) and so what it
 * can do now: the device hands each call to its current state. An operation a state does not
 * override is not possible in it and fails with INVALID_OPERATION.
 */
public abstract class CamDeviceRepeatingState {
    /**
     * Dumps the requests a state builds, for debugging.
     */
    protected static final boolean DEBUG = false;

    /**
     * The only method without a default; each subclass returns its own number from the set in the
     * class comment.
     */
    public abstract int getId();

    public int applySettings() throws CamDeviceException, CamAccessException {
        throw unsupported("applySettings");
    }

    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        throw unsupported("restartPreviewRepeating");
    }

    public void setParameters(CameraDevice cameraDevice, String parameters) throws CamDeviceException, CamAccessException {
        throw unsupported("setParameters");
    }

    public int setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException {
        throw unsupported("setAfTrigger");
    }

    public int setAePrecaptureTrigger(int aePrecaptureTrigger) throws CamDeviceException, CamAccessException {
        throw unsupported("setAePrecaptureTrigger");
    }

    public int setAfAndAePrecaptureTrigger(int afTrigger, int aePrecaptureTrigger)
            throws CamDeviceException, CamAccessException {
        throw unsupported("setAfAndAePrecaptureTrigger");
    }

    /**
     * Generic so that the value type is checked against the key at compile time; unlike
     * CamDevice.setTrigger, this returns an int.
     */
    public <T> int setTrigger(CaptureRequest.Key<T> key, T value) throws CamDeviceException, CamAccessException {
        throw unsupported("setTrigger");
    }

    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException {
        throw unsupported("startBurstPictureRepeating");
    }

    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        throw unsupported("stopBurstPictureRepeating");
    }

    public void stopRepeating() throws CamDeviceException, CamAccessException {
        throw unsupported("stopRepeating");
    }

    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        throw unsupported("takePicture");
    }

    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList)
            throws CamDeviceException, CamAccessException {
        throw unsupported("takeMultiPicture");
    }

    /**
     * Returns the exception rather than throwing it, so every default reads "throw
     * unsupported(...)" and the compiler sees that no value is returned. The message joins the
     * operation name and this state's toString, for example "takePicture isn't supported in "
     * followed by the state.
     */
    private CamDeviceException unsupported(String operation) {
        return new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION,
                operation + " isn't supported in " + this);
    }
}
