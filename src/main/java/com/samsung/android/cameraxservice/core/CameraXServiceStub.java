/*
 * Binder entry point that moves each remote call onto the single interface handler thread and
 * hands it to the CameraXClientManager singleton. Calls that return nothing post a Runnable and
 * return at once. The two surface getters block the calling binder thread through AsyncGetter for
 * up to 5 seconds while the lookup runs on that thread. Each client is identified by the binder it
 * passes in the "ClientCallback" bundle entry. That binder is also registered as the death cookie,
 * so a dead client is cleaned up through the same deInitialize path. The interface thread must be
 * started before the first getInstance, because the constructor reads the handler once and every
 * call posts to it.
 */
package com.samsung.android.cameraxservice.core;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.util.Log;
import android.view.Surface;

import com.samsung.android.cameraxservice.ICameraXService;
import com.samsung.android.cameraxservice.ICameraXServiceCallback;
import com.samsung.android.cameraxservice.data.CaptureResultConfig;
import com.samsung.android.cameraxservice.data.ProcessParameters;
import com.samsung.android.cameraxservice.data.ProcessorConfig;
import com.samsung.android.cameraxservice.util.AsyncGetter;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Stub implement of {@link com.samsung.android.cameraxservice.ICameraXService.Stub}
 */
public class CameraXServiceStub extends ICameraXService.Stub {
    private static final String TAG = CameraXServiceStub.class.getSimpleName();

    private static CameraXServiceStub sInstance;

    private Handler mInterfaceHandler;

    /**
     * The cookie is the client binder stored by initialize; a callback registered without a cookie
     * is ignored on death.
     */
    private final RemoteCallbackList<ICameraXServiceCallback> mRemoteCallbackList =
            new RemoteCallbackList<ICameraXServiceCallback>() {
                @Override
                public void onCallbackDied(ICameraXServiceCallback callback, Object cookie) {
                    if (cookie != null) {
                        Log.e(TAG, "client <" + cookie + "> died!");
                        handleProcessDeath((IBinder) cookie);
                    }
                }
            };

    /**
     * Death is routed through deInitialize so the cleanup is posted and runs on the interface
     * thread like every other client change.
     */
    private void handleProcessDeath(IBinder clientBinder) {
        deInitialize(clientBinder);
    }

    /**
     * Get instance method with singleton design pattern.
     * @param serviceContext  service instance
     * @return instance of {@link CameraXServiceStub}
     */
    public static synchronized CameraXServiceStub getInstance(Service serviceContext) {
        // Only the first call builds the stub; later calls ignore their serviceContext argument
        // until clearInstance resets the field.
        if (sInstance == null) {
            sInstance = new CameraXServiceStub(serviceContext);
        }

        return sInstance;
    }

    private CameraXServiceStub(Service serviceContext) {
        // The handler is read once here; if CameraXThreadManager.initServiceThread has not run yet
        // this is null and every later post fails.
        mInterfaceHandler = CameraXThreadManager.getInstance().getInterfaceHandler();

        CameraXClientManager.getInstance().configure(mInterfaceHandler, serviceContext);
    }

    @Override
    public void initialize(ProcessorConfig config, Bundle info) {
        mInterfaceHandler.post(new Runnable() {
            @Override
            public void run() {
                // This binder is the client's identity: later calls pass the same binder to look
                // up the client in CameraXClientManager.
                IBinder clientBinder = info.getBinder("ClientCallback");
                ICameraXServiceCallback clientCallback = ICameraXServiceCallback.Stub.asInterface(clientBinder);
                // register death monitor
                mRemoteCallbackList.register(clientCallback, clientBinder);
                // register client monitor
                CameraXClientManager.getInstance().initialize(clientBinder, config, clientCallback);
            }
        });
    }

    @Override
    public void deInitialize(IBinder clientBinder) {
        mInterfaceHandler.post(new Runnable() {
            @Override
            public void run() {
                // An unknown binder does nothing, so an explicit deInitialize followed by the
                // client's death does not clean up twice.
                CameraXClient client = CameraXClientManager.getInstance().getClient(clientBinder);
                if (client != null) {
                    ICameraXServiceCallback clientCallback = client.getClientCallback();
                    // unregister death monitor
                    mRemoteCallbackList.unregister(clientCallback);

                    // remove and destroy client
                    CameraXClientManager.getInstance().deInitialize(clientBinder);
                }
            }
        });
    }

    @Override
    public void prepareProcess(IBinder clientBinder, CaptureResultConfig config, int orientation) {
        mInterfaceHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraXClientManager.getInstance().prepareProcess(clientBinder, config, orientation);
            }
        });
    }

    @Override
    public void prepareCaptureResult(IBinder clientBinder, int index, CaptureResultConfig config) {
        mInterfaceHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraXClientManager.getInstance().prepareCaptureResult(clientBinder, index, config);
            }
        });
    }

    @Override
    public void setProcessorParameter(IBinder clientBinder, ProcessParameters parameter) {
        mInterfaceHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraXClientManager.getInstance().setProcessorParameter(clientBinder, parameter);
            }
        });
    }

    @Override
    public Surface getServicePreviewSurface(IBinder clientBinder) {
        // The calling binder thread waits until the callable has run on the interface thread,
        // behind any posted work, or until 5 seconds pass.
        return AsyncGetter.postAndGet(mInterfaceHandler, new Callable<Surface>() {
            @Override
            public Surface call() throws Exception {
                return CameraXClientManager.getInstance().getServicePreviewSurface(clientBinder);
            }
        }, 5L, TimeUnit.SECONDS);
    }

    @Override
    public Surface getServicePictureSurface(IBinder clientBinder) {
        return AsyncGetter.postAndGet(mInterfaceHandler, new Callable<Surface>() {
            @Override
            public Surface call() throws Exception {
                return CameraXClientManager.getInstance().getServicePictureSurface(clientBinder);
            }
        }, 5L, TimeUnit.SECONDS);
    }

    /**
     * Resetting the field lets the next getInstance build a fresh stub with a new handler.
     */
    private static synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * Killing the callback list unregisters every client so no further death callbacks arrive;
     * after the handler is nulled, this stub must not receive more calls.
     */
    void release() {
        clearInstance();
        mRemoteCallbackList.kill();
        mInterfaceHandler = null;
        CameraXClientManager.getInstance().release();
    }
}
