/*
 * Keeps a process-wide registry of CameraXClient objects keyed by the remote caller's IBinder and
 * routes each service call to the matching client. Only one client is active: initialize tears
 * down the current one before registering and starting the new one. configure must run before
 * initialize, because each new client is built from the handler, context and CameraManager it
 * stores. A call for an unknown binder reports error 3 through the most recently registered
 * callback, except in the surface getters, which return null.
 */
package com.samsung.android.cameraxservice.core;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.samsung.android.cameraxservice.ICameraXServiceCallback;
import com.samsung.android.cameraxservice.data.CaptureResultConfig;
import com.samsung.android.cameraxservice.data.ProcessParameters;
import com.samsung.android.cameraxservice.data.ProcessorConfig;

import java.util.Map;

public class CameraXClientManager {

    private static final String TAG = CameraXClientManager.class.getSimpleName();

    private static CameraXClientManager sInstance;

    /**
     * Set by every initialize, so lookup failures for any binder are reported to the latest
     * caller's callback rather than to the binder that made the call.
     */
    private ICameraXServiceCallback mClientCallback;
    private final Map<IBinder, CameraXClient> mClients = new ArrayMap<>();
    /**
     * The client most recently started by initialize; cleared when that client's binder is
     * deinitialized.
     */
    private CameraXClient mActiveClient;
    private Handler mInterfaceHandler;
    private Context mContext;
    private CameraManager mCameraManager;

    // Singleton, private constructor
    private CameraXClientManager() {}

    /**
     * Synchronized so concurrent first calls share one instance; release clears it, so the next
     * call builds a fresh, unconfigured manager.
     */
    public static synchronized CameraXClientManager getInstance() {

        if (sInstance == null) {
            sInstance = new CameraXClientManager();
        }

        return sInstance;
    }

    public void configure(@NonNull final Handler interfaceHandler,
            @NonNull final Context context) {

        mInterfaceHandler = interfaceHandler;
        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * If newClient.initialize fails, the client is already registered and stays in ERROR while
     * still becoming active, so a later deInitialize for its binder can find and reset it. The old
     * client's teardown notifies its own stored callback, not the new one.
     */
    public void initialize(@NonNull final IBinder client, @NonNull final ProcessorConfig config,
            @NonNull final ICameraXServiceCallback callback) {
        mClientCallback = callback;

        final CameraXClient newClient =
                new CameraXClient(client, mContext, mInterfaceHandler, config, mClientCallback,
                        mCameraManager);

        if (mActiveClient != null) {
            Log.d(TAG, "initialize - serving another client, deInitialize "
                    + mActiveClient.getClientBinder());
            deInitialize(mActiveClient.getClientBinder());
        }

        // add to running list, once the previous client is removed, as it may have the same binder
        addClient(newClient);

        newClient.initialize();

        mActiveClient = newClient;
    }

    /**
     * The entry is removed before teardown, so a second call for the same binder reports
     * not-found. Binders are compared by reference when clearing mActiveClient, so an unrelated
     * binder leaves the active client in place.
     */
    public void deInitialize(@NonNull final IBinder client) {
        final CameraXClient targetClient = removeClient(client);

        if (targetClient == null) {
            Log.e(TAG, "deInitialize - can't find client for <" + client + ">");
            if (mClientCallback != null) {
                try {
                    mClientCallback.onError(3,
                            "can't find client");
                } catch (RemoteException ex) {
                    Log.e(TAG,
                            "deInitialize - can't forward onError(), RemoteException occurred!, "
                                    + ex);
                }
            }
            return;
        }

        targetClient.deInitialize();

        if (mActiveClient != null) {
            if (mActiveClient.getClientBinder() == client) {
                mActiveClient = null;
            }
        }
    }

    /**
     * Finding the client is the only check here; state rules are enforced inside CameraXClient.
     */
    public void prepareProcess(@NonNull final IBinder client, @NonNull final CaptureResultConfig data, int jpegRotation) {
        final CameraXClient targetClient = getClient(client);

        if (targetClient == null) {
            Log.e(TAG, "prepareProcess - can't find client for <" + client + ">");
            if (mClientCallback != null) {
                try {
                    mClientCallback.onError(3,
                            "can't find client");
                } catch (RemoteException ex) {
                    Log.e(TAG,
                            "prepareProcess - can't forward onError(), RemoteException occurred!, "
                                    + ex);
                }
            }
            return;
        }

        targetClient.prepareProcess(data, jpegRotation);
    }

    public void prepareCaptureResult(@NonNull final IBinder client, @NonNull final int id, @NonNull final CaptureResultConfig data) {
        final CameraXClient targetClient = getClient(client);

        if (targetClient == null) {
            Log.e(TAG, "prepareCaptureResult - can't find client for <" + client + ">");
            if (mClientCallback != null) {
                try {
                    mClientCallback.onError(3,
                            "can't find client");
                } catch (RemoteException ex) {
                    Log.e(TAG,
                            "prepareCaptureResult - can't forward onError(), RemoteException occurred!, "
                                    + ex);
                }
            }
            return;
        }

        targetClient.prepareCaptureResult(id, data);
    }

    public void setProcessorParameter(@NonNull final IBinder client, @NonNull final ProcessParameters params) {
        final CameraXClient targetClient = getClient(client);

        if (targetClient == null) {
            Log.e(TAG, "setProcessorParameter - can't find client for <" + client + ">");
            if (mClientCallback != null) {
                try {
                    mClientCallback.onError(3,
                            "can't find client");
                } catch (RemoteException ex) {
                    Log.e(TAG,
                            "setProcessorParameter - can't forward onError(), RemoteException occurred!, "
                                    + ex);
                }
            }
            return;
        }

        targetClient.setProcessorParameter(params);
    }

    /**
     * Returns null for an unknown binder without calling onError, unlike the other forwarding
     * methods.
     */
    public Surface getServicePreviewSurface(@NonNull final IBinder client) {
        final CameraXClient targetClient = getClient(client);

        if (targetClient == null) {
            Log.e(TAG, "getServicePreviewSurface - can't find client for <" + client + ">");
            return null;
        }

        return targetClient.getServicePreviewSurface();
    }

    public Surface getServicePictureSurface(@NonNull final IBinder client) {
        final CameraXClient targetClient = getClient(client);

        if (targetClient == null) {
            Log.e(TAG, "getServicePictureSurface - can't find client for <" + client + ">");
            return null;
        }

        return targetClient.getServicePictureSurface();
    }

    public CameraXClient getClient(@NonNull final IBinder client) {
        return mClients.get(client);
    }

    private CameraXClient removeClient(@NonNull final IBinder client) {
        return mClients.remove(client);
    }

    /**
     * put replaces any entry with the same binder and returns the replaced client, which the
     * caller here ignores.
     */
    private CameraXClient addClient(@NonNull final CameraXClient newClient) {
        return mClients.put(newClient.getClientBinder(), newClient);
    }

    private static synchronized void clearInstance() {

        sInstance = null;
    }

    /**
     * Clears the singleton at once, while the teardown of every registered client is queued on the
     * interface handler and runs later on that thread.
     */
    public void release() {

        clearInstance();

        mInterfaceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final IBinder client : mClients.keySet()) {
                    deInitialize(client);
                }
            }
        });
    }
}
