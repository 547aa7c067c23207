/*
 * Base for photo makers that run on a camera device supporting ArCore. connectCamDevice checks the
 * device, configuration and callback, checks the session-state transition, stores the callback
 * forwarder and device, builds preview request builders, and sets session keys. On a reconnect it
 * releases the earlier resources, then starts the init thread and creates a capture session that
 * has only a main preview surface. Only after the session is created does it enable the ArCore
 * preview repeating key and record the new state. Several settings and trigger calls are disabled
 * here: some return -1, some only log, and setSubPreviewCallback throws.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.TraceWrapper;

import java.util.Optional;

public abstract class ArCorePhotoMakerBase extends PhotoMakerBase {
    /**
     * Set during construction through an overridable call, so a subclass's getMakerTag must not
     * depend on its own instance fields, which are not yet initialised.
     */
    private final CLog.Tag ARCORE_PHOTO_TAG = getMakerTag();

    protected ArCorePhotoMakerBase(Handler eventHandler,
            Context context) {
        super(eventHandler, context);
    }

    /**
     * Applies nothing; only logs and returns -1.
     */
    @Override
    public int applySettings() throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support applySettings");
        return -1;
    }

    /**
     * Throws on a null device or on a device whose isSupportArCore is false.
     */
    protected void checkCamDeviceSupportArCore(CamDevice camDevice)
            throws IllegalArgumentException {
        ConditionChecker.checkNotNull(camDevice, "camDevice");

        //check support ArCore feature
        if (!camDevice.isSupportArCore()) {
            throw new IllegalArgumentException("camDevice must support ArCore in this maker which extends ArCorePhotoMakerBase");
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice,
                    mPreviewRequestBuilderMap,
                    3,
                    null);
        } else {
            CLog.e(ARCORE_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }

    }

    @Override
    public synchronized void connectCamDevice(CamDevice camDevice,
            DeviceConfiguration deviceConfiguration,
            MakerInterface.StateCallback callback, Handler eventHandler)
            throws CamAccessException {
        CLog.i(ARCORE_PHOTO_TAG, "connectCamDevice - %s, %s, %s",
                camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(callback)));

        //check null and available CamDevice
        checkCamDeviceSupportArCore(camDevice);

        //check null DeviceConfiguration
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");

        //check null CameraParameter
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(),
                "parameters in deviceConfiguration");

        //check null MakerInterface.StateCallback
        ConditionChecker.checkNotNull(callback, "callback");

        // check available deviceConfiguration
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);

        MakerBase.CamDeviceSessionState sessionState;
        // Computed before mCamDevice is replaced; a reconnect means the same device as the one
        // currently held.
        boolean reconnect = camDevice.equals(mCamDevice);

        sessionState = getCamDeviceSessionState();
        // The transition is checked before any field is modified.
        sessionState.checkTransitState(reconnect ? CamDeviceSessionState.RECONNECTING
                : CamDeviceSessionState.CONNECTING);

        // state init
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(
                callback, Optional.ofNullable(eventHandler).orElse(mEventHandler));

        // set CamDevice, creator of session builder
        mCamDevice = camDevice;

        // create request builder
        createMakerRequestBuilder();

        // set session keys
        setSessionKeys(
                camDevice.getCamCapability().getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());


        // disable processes and release all resources for reconnect.
        if (reconnect) {
            // Done only on reconnect, after the new builders and session keys are set but before a
            // new init thread starts.
            enableProcesses(false);
            TraceWrapper.traceBegin(ARCORE_PHOTO_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }

        // start init thread.
        startInitializeMakerThread();

        // create SessionConfig
        CamDevice.SessionConfig.SurfaceConfig surfaceConfig
                = new CamDevice.SessionConfig.SurfaceConfig(
                // preview
                new CamDevice.SessionConfig.PreviewSurfaceConfig(
                        null,
                        mMainPreviewSurfaceOption,
                        null,
                        null,
                        null
                ),
                null,
                null
        );

        // The picture builder map is handed over alongside the preview map, though only the
        // preview map is filled in this method.
        CamDevice.SessionConfig.BuilderConfig builderConfig
                = new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap,
                mPictureRequestBuilderMap,
                null);

        // create session
        try {
            // Apart from the surface config, builder config, camera parameters and session state
            // callback, every slot of the session config is null.
            camDevice.createCaptureSession(
                    new CamDevice.SessionConfig(
                            surfaceConfig,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            builderConfig,
                            buildCameraParameter(deviceConfiguration.getParameters()),
                            getCamDeviceSessionStateCallback()
                    )
            );
        } catch (CamDeviceException e) {
            // The init thread is joined before releaseMaker so the release does not run alongside
            // it; device errors are rethrown as InvalidOperationException.
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            // Access errors get the same cleanup but are rethrown unchanged.
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }

        // Reached only when session creation did not throw, after which the RECONNECTING or
        // CONNECTING state is recorded.
        mRepeatingModeManager.enableRepeatingKey(
                PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_PREVIEW_AR_CORE, true);

        // set session state
        setCamDeviceSessionState(reconnect ? CamDeviceSessionState.RECONNECTING
                : CamDeviceSessionState.CONNECTING);
    }

    /**
     * Restarts nothing; only logs and returns -1.
     */
    @Override
    public int restartPreviewRepeating() throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support restartPreviewRepeating");
        return -1;
    }

    /**
     * Only logs; nothing is thrown despite the throws clause.
     */
    @Override
    public void setAfTrigger(int trigger) throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAfTrigger");
    }

    /**
     * Only logs; neither trigger value is used.
     */
    @Override
    public void setAfAndAePrecaptureTrigger(int afTrigger, int aePrecaptureTrigger) throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAfAndAePrecaptureTrigger");
    }

    /**
     * Only logs; the trigger value is ignored.
     */
    @Override
    public void setAePrecaptureTrigger(int trigger) throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAePrecaptureTrigger");
    }

    @Override
    public int setSubPreviewCallback(MakerInterface.PreviewCallback previewCallback,
            Handler eventHandler) {
        // Unlike the trigger methods, this one throws rather than only logging.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSubPreviewCallback");
    }

    @Override
    protected int getMakerIndex() {
        // Every ArCore maker reports index 0.
        return 0;
    }
}
