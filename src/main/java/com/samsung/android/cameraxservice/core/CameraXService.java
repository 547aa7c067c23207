package com.samsung.android.cameraxservice.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The service Android binds for clients of the camera x service. Every client shares the one
 * stub; its calls run on the interface thread this service starts.
 */
public class CameraXService extends Service {
    private static final String TAG = CameraXService.class.getSimpleName();

    private CameraXServiceStub mStub;

    /**
     * The interface thread is started first, because the stub takes its handler when it is
     * created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        CameraXThreadManager.getInstance().initServiceThread();
        mStub = CameraXServiceStub.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind - " + intent);
        return mStub;
    }

    /**
     * The stub is released first: it posts the teardown of its clients to the interface thread,
     * which runs it before the thread quits.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        mStub.release();
        mStub = null;
        CameraXThreadManager.getInstance().releaseServiceThread();

        super.onDestroy();
    }
}
