package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Pair;
import android.view.Surface;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.TraceWrapper;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

class CamDeviceImpl extends CamDevice {

    private final Context mContext;

    private final CamDevice.StateCallback mStateCallback;

    private final String mId;

    private final String mLastId;

    private CamDevice.SessionStateCallback mLatestSessionStateCallback;

    private CameraDevice mCameraDevice;

    private CameraCaptureSession mCaptureSession;

    private boolean mIsClosed;

    private HandlerThread mBackgroundHandlerThread;

    private HandlerThread mSendPictureHandlerThread;

    private HandlerThread mSendThumbnailHandlerThread;

    private HandlerThread mSendShutterHandlerThread;

    private HandlerThread mSendSessionCallbackHandlerThread;

    private Handler mBackgroundHandler;

    private Handler mSendPictureHandler;

    private Handler mSendThumbnailHandler;

    private Handler mSendShutterHandler;

    private Handler mSendSessionCallbackHandler;

    private final Object mBackgroundHandlerThreadLock = new Object();

    /**
     * Plain HashMap, so every access goes through mInterfaceLock; the other tables are concurrent
     * and are cleared in onClosed outside that lock.
     */
    private final Map<CameraCaptureSession, CamDevice.SessionStateCallback> mSessionStateCbMappingTable = new HashMap<>();

    private final Map<CameraCaptureSession, CamDevice.PictureCallback> mPictureCbMappingTable = new ConcurrentHashMap<>();

    private final Map<CameraCaptureSession, CamDevice.ThumbnailCallback> mThumbnailCbMappingTable = new ConcurrentHashMap<>();

    private final Map<CameraCaptureSession, CamDevice.BurstPictureCallback> mBurstPictureCbMappingTable = new ConcurrentHashMap<>();

    private final Map<CameraCaptureSession, CamDevice.PictureDepthCallback> mPictureDepthCbMappingTable = new ConcurrentHashMap<>();

    /**
     * Starts at zero so await() returns at once until a new latch is swapped in; onReady counts it
     * down, and countDown on a zero latch has no effect.
     */
    private CountDownLatch mCamDeviceReadyLatch = new CountDownLatch(0);

    private final boolean mIsSupportArCore;

    /**
     * Each HandlerThread is started before getLooper(), which blocks until the looper exists, so
     * no Handler is built on a null looper. Only the Background thread keeps default priority; the
     * delivery threads run at THREAD_PRIORITY_BACKGROUND.
     */
    private void startBackgroundHandlerThread() {
        CLog.i(TAG, "startBackgroundHandlerThread");
        synchronized (mBackgroundHandlerThreadLock) {
            mBackgroundHandlerThread = new HandlerThread("Background");
            CLog.i(TAG, "startBackgroundHandlerThread for backgroundHandlerThread");
            mBackgroundHandlerThread.start();

            mBackgroundHandler = new Handler(mBackgroundHandlerThread.getLooper());

            mSendPictureHandlerThread = new HandlerThread("SendPicture", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendPictureHandlerThread");
            mSendPictureHandlerThread.start();
            mSendPictureHandler = new Handler(mSendPictureHandlerThread.getLooper());

            mSendThumbnailHandlerThread = new HandlerThread("SendThumbnail", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendThumbnailHandlerThread");
            mSendThumbnailHandlerThread.start();
            mSendThumbnailHandler = new Handler(mSendThumbnailHandlerThread.getLooper());

            mSendShutterHandlerThread = new HandlerThread("SendShutter", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendShutterHandlerThread");
            mSendShutterHandlerThread.start();
            mSendShutterHandler = new Handler(mSendShutterHandlerThread.getLooper());

            mSendSessionCallbackHandlerThread = new HandlerThread("SendSessionCallback", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendSessionCallbackHandlerThread");
            mSendSessionCallbackHandlerThread.start();
            mSendSessionCallbackHandler = new Handler(mSendSessionCallbackHandlerThread.getLooper());

        }
    }

    /**
     * quitSafely lets already queued messages run before the thread exits, and join waits for
     * that, so callbacks posted before stop are still delivered. If the join is interrupted,
     * quit() drops whatever is still queued. The fields are nulled in finally either way, and
     * callbacks that read them afterwards log instead of posting.
     */
    private void stopBackgroundHandlerThread() {
        CLog.i(TAG, "stopBackgroundHandlerThread E");
        synchronized (mBackgroundHandlerThreadLock) {
            if (mBackgroundHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for backgroundThread");
                mBackgroundHandlerThread.quitSafely();
                try {
                    mBackgroundHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for backgroundThread - " + e);
                    mBackgroundHandlerThread.quit();
                } finally {
                    mBackgroundHandlerThread = null;
                    mBackgroundHandler = null;
                }
            }

            if (mSendPictureHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendPictureHandlerThread");
                mSendPictureHandlerThread.quitSafely();
                try {
                    mSendPictureHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendPictureHandlerThread - " + e);
                    mSendPictureHandlerThread.quit();
                } finally {
                    mSendPictureHandlerThread = null;
                    mSendPictureHandler = null;
                }
            }

            if (mSendThumbnailHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendThumbnailHandlerThread");
                mSendThumbnailHandlerThread.quitSafely();
                try {
                    mSendThumbnailHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendThumbnailHandlerThread - " + e);
                    mSendThumbnailHandlerThread.quit();
                } finally {
                    mSendThumbnailHandlerThread = null;
                    mSendThumbnailHandler = null;
                }
            }

            if (mSendShutterHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendShutterHandlerThread");
                mSendShutterHandlerThread.quitSafely();
                try {
                    mSendShutterHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendShutterHandlerThread - " + e);
                    mSendShutterHandlerThread.quit();
                } finally {
                    mSendShutterHandlerThread = null;
                    mSendShutterHandler = null;
                }
            }

            if (mSendSessionCallbackHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendSessionCallbackHandlerThread");
                mSendSessionCallbackHandlerThread.quitSafely();
                try {
                    mSendSessionCallbackHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendSessionCallbackHandlerThread - " + e);
                    mSendSessionCallbackHandlerThread.quit();
                } finally {
                    mSendSessionCallbackHandlerThread = null;
                    mSendSessionCallbackHandler = null;
                }
            }
        }
        CLog.i(TAG, "stopBackgroundHandlerThread X");
    }

    /**
     * Keys of mImageReaderHandlerThreadMap; EnumMap iterates them in this declaration order.
     */
    private enum ImageReaderHandlerType {
        MAIN_PREVIEW,
        SUB_PREVIEW,
        FIRST_COMPRESSED_PICTURE,
        FIRST_UNCOMPRESSED_PICTURE,
        FIRST_RAW_PICTURE,
        SECOND_COMPRESSED_PICTURE,
        SECOND_UNCOMPRESSED_PICTURE,
        SECOND_RAW_PICTURE,
        THIRD_COMPRESSED_PICTURE,
        THIRD_UNCOMPRESSED_PICTURE,
        THIRD_RAW_PICTURE,
        PREVIEW_DEPTH,
        PICTURE_DEPTH,
        THUMBNAIL
    }

    private final Object mImageReaderHandlerThreadLock = new Object();

    private final Map<ImageReaderHandlerType, Pair<HandlerThread, Handler>> mImageReaderHandlerThreadMap
        = new EnumMap<>(ImageReaderHandlerType.class);

    /**
     * Threads are stopped one after another in enum order, each drained and joined before the
     * next. The map is cleared only after the loop, because removing entries during the keySet
     * iteration would break it.
     */
    private void stopImageReaderHandlerThread() {
        CLog.i(TAG, "stopImageReaderHandlerThread E");
        synchronized (mImageReaderHandlerThreadLock) {
            for (ImageReaderHandlerType imageReaderHandlerType : mImageReaderHandlerThreadMap.keySet()) {
                CLog.i(TAG, "stopImageReaderHandlerThread " + imageReaderHandlerType);
                HandlerThread imageReaderHandlerThread = mImageReaderHandlerThreadMap.get(imageReaderHandlerType).first;
                imageReaderHandlerThread.quitSafely();
                try {
                    imageReaderHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.e(TAG, "stopImageReaderHandlerThread fail for %s - %s", imageReaderHandlerType, e);
                    imageReaderHandlerThread.quit();
                }
            }
            mImageReaderHandlerThreadMap.clear();
        }
        CLog.i(TAG, "stopImageReaderHandlerThread X");
    }

    private final CLog.Tag TAG;

    /**
     * Wraps one client callback per session creation request. Every client notification goes to
     * the single SendSessionCallback thread, so the client sees them in the order the framework
     * reported them.
     */
    private class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        private final CamDevice.SessionStateCallback mSessionStateCallback;

        CaptureSessionStateCallback(CamDevice.SessionStateCallback sessionStateCallback) {
            mSessionStateCallback = sessionStateCallback;
        }

        @Override
        public void onActive(final CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onActive - session(%s)", Integer.toHexString(System.identityHashCode(session)));
        }

        @Override
        public void onClosed(final CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onClosed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            // Only the current session is cleared here; a stale session closing later must not
            // null out a newer one.
            final CamDevice.SessionStateCallback callback;
            synchronized (mInterfaceLock) {
                if (session.equals(mCaptureSession)) {
                    mCaptureSession = null;
                }
                // An entry exists only if onConfigured stored one, so a session that failed
                // configuration or was configured after close gets no onDisconnected.
                callback = mSessionStateCbMappingTable.remove(session);
            }
            mPictureCbMappingTable.remove(session);
            mThumbnailCbMappingTable.remove(session);
            mBurstPictureCbMappingTable.remove(session);
            mPictureDepthCbMappingTable.remove(session);
            if (callback != null) {
                // Read once into a local because stopBackgroundHandlerThread may null the field
                // from another thread between the check and the post; post returns false once the
                // looper is quitting.
                final Handler postHandler = mSendSessionCallbackHandler;
                if (postHandler != null) {
                    if (!postHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onClosed) - session(%s)",
                                Integer.toHexString(System.identityHashCode(session)));
                        callback.onDisconnected();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onClosed) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onClosed) fail - postHandler is null");
                }
            }
        }

        @Override
        public void onConfigureFailed(final CameraCaptureSession session) {
            // Ends the trace with cookie 0, matching onConfigured, so each creation attempt closes
            // it from whichever outcome arrives.
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            CLog.e(TAG, "CameraCaptureSession StateCallback onConfigureFailed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            synchronized (mInterfaceLock) {
                // The pending creation is over, so the latest callback is dropped; the failed
                // session was never put in the mapping table.
                mLatestSessionStateCallback = null;
                mCaptureSession = null;
            }
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigureFailed) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onConfigureFailed();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - postHandler is null");
            }
        }

        @Override
        public void onConfigured(final CameraCaptureSession session) {
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            synchronized (mInterfaceLock) {
                CLog.i(TAG, "CameraCaptureSession StateCallback onConfigured - session(%s)", Integer.toHexString(System.identityHashCode(session)));

                // Cleared before the closed check so a late session never leaves a pending
                // callback behind.
                mLatestSessionStateCallback = null;
                // A session configured after close is neither kept nor reported, and without a
                // table entry its onClosed will not notify the client either.
                if (mIsClosed) {
                    CLog.e(TAG, "CameraCaptureSession StateCallback onConfigured - CamDevice is closed");
                    return;
                }
                mCaptureSession = session;
                mSessionStateCbMappingTable.put(session, mSessionStateCallback);
            }
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigured) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onConfigured();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigured) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigured) fail - postHandler is null");
            }
        }

        @Override
        public void onReady(final CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onReady - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            // Releases anyone waiting on the latch even when the client callback can no longer be
            // posted.
            mCamDeviceReadyLatch.countDown();
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onReady) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onReady();
                })) {
                    CLog.e(TAG, "post SessionCallback(onReady) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onReady) fail - postHandler is null");
            }
        }

        @Override
        public void onSurfacePrepared(final CameraCaptureSession session, final Surface surface) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onSurfacePrepared - session %s, surface %s", Integer.toHexString(System.identityHashCode(session)), surface);
            final Handler postHandler = mSendSessionCallbackHandler;
            if (postHandler != null) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onSurfacePrepared) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onSurfacePrepared(surface);
                })) {
                    CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - postHandler is null");
            }
        }
    }

    private class CameraDeviceStateCallbacks extends CameraDevice.StateCallback {
        @Override
        public void onClosed(CameraDevice camera) {
            // Unlike onDisconnected and onError, the listener runs while holding mInterfaceLock,
            // so other threads needing the lock wait until it returns.
            synchronized (mInterfaceLock) {
                TraceWrapper.asyncTraceEnd("OpenCamera", 0);
                CLog.i(TAG, "CameraDeviceStateCallbacks onClosed - cameraDevice(%s)",
                        Integer.toHexString(System.identityHashCode(camera)));
                mStateCallback.onCameraDeviceClosed(CamDeviceImpl.this);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The OpenCamera trace is ended on every device outcome, since an open can finish in
            // any of them.
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "CameraDeviceStateCallbacks onDisconnected - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));
            mStateCallback.onCameraDeviceDisconnected(CamDeviceImpl.this);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.e(TAG, "CameraDeviceStateCallbacks onError - cameraDevice(%s), error %d",
                    Integer.toHexString(System.identityHashCode(camera)),
                    error);
            mStateCallback.onCameraDeviceError(CamDeviceImpl.this, error);
        }

        @Override
        public void onOpened(CameraDevice camera) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "CameraDeviceStateCallbacks onOpened E - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));

            // Applied to the device before the listener learns it is open, so anything the
            // listener does afterwards runs with these parameters set.
            SemCameraParameter.Builder parameterBuilder = SemCameraParameter.createBuilder();
            parameterBuilder.setParameter(SemCameraParameter.INFO_FIRST_ENTRANCE, true);
            // The vendor camera flag is set only for listed packages and never when AR Core
            // support is on.
            if (!mIsSupportArCore && PublicMetadata.SAMSUNG_PACKAGES.contains(mContext.getPackageName())) {
                parameterBuilder.setParameter(SemCameraParameter.INFO_SAMSUNG_CAMERA, true);
            }
            // Switching info is sent only when a previous camera id exists, as the pair (previous
            // id, this id).
            Optional.ofNullable(mLastId).ifPresent(lastId-> {
                parameterBuilder.setParameter(SemCameraParameter.CONTROL_DEVICE_SWITCHING, new Pair<>(lastId, mId));
            });

            // A failure here is logged and the open still completes.
            try {
                SemCameraParameter params = parameterBuilder.build();
                CLog.i(TAG, "onOpened - rawParam " + params.toString());
                SemCameraParameter.applyToCameraDevice(camera, params);
            } catch (Exception e) {
                CLog.e(TAG, "SemCameraParameter applyToCameraDevice is failed "  + e);
            }
            // Stored under the lock before the listener is called so it finds the device set.
            synchronized (mInterfaceLock) {
                mCameraDevice = camera;
            }
            mStateCallback.onCameraDeviceOpened(CamDeviceImpl.this);
            CLog.i(TAG, "CameraDeviceStateCallbacks onOpened X - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(camera)));
        }
    }


    private final Object mInterfaceLock = new Object();
}
