/*
 * Owns the one HandlerThread on which all service interface work is serialized, behind a lazily
 * created singleton. initServiceThread must run before getInterfaceHandler returns a usable
 * handler. releaseServiceThread stops the thread, drops both fields and the singleton, so the next
 * getInstance starts from an empty manager.
 */
package com.samsung.android.cameraxservice.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Handler-Thread (single-thread) manager of camera x service
 */
public class CameraXThreadManager {
    private static final String TAG = CameraXThreadManager.class.getSimpleName();

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private static CameraXThreadManager sInstance;
    private CameraXThreadManager() {

    }

    static synchronized CameraXThreadManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraXThreadManager();
        }

        return sInstance;
    }

    private static synchronized void clearInstance() {
        sInstance = null;
    }

    Handler getInterfaceHandler() {
        return mHandler;
    }

    void initServiceThread() {
        mHandlerThread = new HandlerThread("CameraXService-InterfaceThread");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
    }

    void releaseServiceThread() {
        if (mHandlerThread != null) {
            // quitSafely lets messages already due run first; the join waits at most 5000 ms. If
            // interrupted, quit drops what is left.
            mHandlerThread.quitSafely();
            try {
                mHandlerThread.join(5000);
            } catch (InterruptedException e) {
                Log.e(TAG, "releaseServiceThread failed, quit interface thread - " + e);
                mHandlerThread.quit();
            } finally {
                mHandlerThread = null;
                mHandler = null;
            }
        }

        // Runs even when no thread was started, so the singleton is always dropped.
        clearInstance();
    }
}
