/*
 * Drives one camera client through a state machine around the shared ProcessorImpl. initialize
 * moves it from IDLE to INITIALIZED, prepareProcess moves it to PROCESS, and onProcessCompleted
 * brings it back to INITIALIZED. Any error parks the client in ERROR, and deInitialize returns it
 * to IDLE from any other state. Preview frames arrive on a private HandlerThread from one
 * ImageReader and go straight to the processor. Picture frames arrive on the interface handler
 * from a second reader and are re-posted to processImage. Each capture holds the SemDvfsManager
 * locks from prepareProcess until completion or error, and results and errors reach the remote
 * client through ICameraXServiceCallback.
 */
package com.samsung.android.cameraxservice.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.cameraxservice.ICameraXServiceCallback;
import com.samsung.android.cameraxservice.data.CaptureResultConfig;
import com.samsung.android.cameraxservice.data.ProcessParameters;
import com.samsung.android.cameraxservice.data.ProcessorConfig;
import com.samsung.android.os.SemDvfsManager;

import java.util.Locale;

/**
 * Implements ISCameraXStubInternalCb so the processor it registers with in initialize can report
 * completion and errors back here; the lifecycle methods check mState first and reject calls made
 * in the wrong state.
 */
public class CameraXClient implements ISCameraXStubInternalCb {

    private static String TAG = CameraXClient.class.getSimpleName();
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    /**
     * There is no state 2; setProcessorParameter relies on the numeric order, so its "less than
     * STATE_INITIALIZED" test lets both INITIALIZED (1) and PROCESS (3) through.
     */
    private static final int STATE_PROCESS = 3;
    private static final int STATE_ERROR = 4;
    private final Context mContext;
    private final ProcessorConfig mConfig;
    private final Handler mInterfaceHandler;
    private final IBinder mClientBinder;
    /**
     * Not final because deInitialize clears it; once it is null, results and errors are no longer
     * forwarded.
     */
    private ICameraXServiceCallback mClientCallback;
    private final CameraManager mCameraManager;
    private int mState = STATE_IDLE;
    /**
     * The three DVFS managers are created in initialize, released and set to null by
     * releaseDVFSLock after every capture or error, and re-created on demand by prepareProcess.
     */
    private SemDvfsManager mDvfsCoreManager;
    private SemDvfsManager mDvfsFreqManager;
    private SemDvfsManager mDvfsManagerForCstate;
    /**
     * Each reader is made lazily by its surface getter and closed in deInitialize.
     */
    private ImageReader mPreviewImageReader;
    private ImageReader mPictureImageReader;
    private Handler mPreviewHandler; // service preview thread
    private HandlerThread mPreviewHandlerThread;

    /**
     * Only stores references; no thread, reader or DVFS manager is made until initialize.
     */
    public CameraXClient(@NonNull final IBinder client, @NonNull final Context context,
            @NonNull final Handler interfaceHandler, @NonNull final ProcessorConfig config,
            @NonNull final ICameraXServiceCallback callback,
            @NonNull final CameraManager cameraManager) {

        mClientBinder = client;
        mContext = context;
        mConfig = config;
        mInterfaceHandler = interfaceHandler;
        mClientCallback = callback;
        mCameraManager = cameraManager;
    }

    private void initServicePreviewThread() {

        mPreviewHandlerThread = new HandlerThread("CameraXService-PreviewThread");
        mPreviewHandlerThread.start();
        mPreviewHandler = new Handler(mPreviewHandlerThread.getLooper());
    }

    /**
     * quitSafely lets already queued preview messages finish, then join waits at most 5000 ms; if
     * that time runs out, the method continues without error. The fields are cleared in finally so
     * that a later initialize starts a new thread.
     */
    private void releaseServicePreviewThread() {

        if (mPreviewHandlerThread != null) {
            mPreviewHandlerThread.quitSafely();
            try {
                mPreviewHandlerThread.join(5000);
            } catch (InterruptedException e) {
                Log.e(TAG, "releaseServicePreviewThread fail, quit preview thread - " + e);
                // When interrupted, quit drops any pending messages instead of waiting for them.
                mPreviewHandlerThread.quit();
            } finally {
                mPreviewHandlerThread = null;
                mPreviewHandler = null;
            }
        }
    }

    /**
     * Fills the three fields that acquireDVFSLock reads and releaseDVFSLock releases and clears.
     */
    private void initializedDvfsManagers(){
        mDvfsCoreManager = SemDvfsManager.createInstance(mContext, "TEMP_CORE_NUM_MIN", 14);
        mDvfsFreqManager = SemDvfsManager.createInstance(mContext, "TEMP_CPU_FREQ_MIN", 12);
        mDvfsManagerForCstate = SemDvfsManager.createInstance(mContext, "com.samsung.android.cameraxservice", 23);
    }

    public IBinder getClientBinder() {

        return mClientBinder;
    }

    public ICameraXServiceCallback getClientCallback() {

        return mClientCallback;
    }

    public int getState() {

        return mState;
    }

    private void setState(int state) {

        mState = state;
    }

    /**
     * Only an IDLE client may initialize. Calling it again after success finds state 1 and reports
     * error 3, which moves the client to ERROR. From ERROR the call is ignored, so deInitialize is
     * required before any retry.
     */
    public void initialize() {

        Log.d(TAG, String.format("initialize - previewSize %dx%d, pictureSize %dx%d",
                mConfig.getPreviewWidth(), mConfig.getPreviewHeight(),
                mConfig.getPictureWidth(), mConfig.getPictureHeight()));

        if (getState() == STATE_ERROR) {
            Log.e(TAG, "initialize - called in error state, ignore");
            return;
        } else if (getState() != STATE_IDLE) {
            Log.e(TAG, String
                    .format(Locale.UK, "initialize - called in invalid state(%d)", getState()));
            handleOnError(3,
                    String.format(Locale.UK, "initialize is called in invalid state(%d)",
                            getState()));
            return;
        }

        // Initialize engine
        if (!ProcessorImpl.getInstance()
                .initialize(mContext, mConfig, mCameraManager, mConfig.getCameraId(), this)) {
            // On failure the state becomes ERROR through handleOnError, and no thread or DVFS
            // manager has been created yet.
            Log.e(TAG, "initialize - initializing of ProcessorImpl is failed");
            handleOnError(3,
                    "initializing of ProcessorImpl is failed");
            return;
        }

        // The preview thread and DVFS managers are made only after the processor has accepted the
        // config, so a failed start leaves neither behind.
        setState(STATE_INITIALIZED);
        initServicePreviewThread();
        initializedDvfsManagers();

        // Forward message
        try {
            if (mClientCallback != null) {
                mClientCallback.onInitialized();
            }
        } catch (RemoteException e) {
            Log.e(TAG,
                    "initialize - can't forward onInitialized(), RemoteException occurred!, " + e);
        }
    }

    /**
     * Works from INITIALIZED, PROCESS or ERROR. Listeners are detached first so no frame reaches
     * the processor during teardown. The preview thread is stopped before the processor is
     * deinitialized, and the readers are closed only after that.
     */
    public void deInitialize() {

        Log.d(TAG, "deInitialize");

        if (getState() == STATE_IDLE) {
            return;
        }

        if(mPreviewImageReader != null) {
            mPreviewImageReader.setOnImageAvailableListener(null, null);
        }

        if(mPictureImageReader != null) {
            mPictureImageReader.setOnImageAvailableListener(null, null);
        }

        releaseDVFSLock();
        releaseServicePreviewThread();
        ProcessorImpl.getInstance().deInitialize();
        // Setting IDLE here makes an onProcessCompleted that arrives from now on return early.
        setState(STATE_IDLE);

        if (mPreviewImageReader != null) {
            mPreviewImageReader.close();
            mPreviewImageReader = null;
        }
        if (mPictureImageReader != null) {
            mPictureImageReader.close();
            mPictureImageReader = null;
        }

        // Forward message
        try {
            if (mClientCallback != null) {
                mClientCallback.onDeinitialized();
            }
        } catch (RemoteException e) {
            Log.e(TAG,
                    "deInitialize - can't forward onDeinitialized(), RemoteException occurred!, "
                            + e);
        }

        // Cleared last so the onDeinitialized above still reaches the client; afterwards
        // handleOnError and onProcessCompleted have no callback to use.
        mClientCallback = null;
    }

    /**
     * Accepted only in INITIALIZED, so captures cannot overlap: the next one waits until
     * onProcessCompleted returns the state to INITIALIZED. The DVFS locks are taken with the
     * sleep-mode table and a 3000 ms timeout before the processor receives the capture metadata.
     */
    public void prepareProcess(@NonNull final CaptureResultConfig data, int jpegRotation) {

        Log.d(TAG, "prepareProcess");

        if (getState() == STATE_ERROR) {
            Log.e(TAG, "prepareProcess - called in error state, ignore");
            return;
        } else if (getState() != STATE_INITIALIZED) {
            Log.e(TAG, String
                    .format(Locale.UK, "prepareProcess - called in invalid state(%d)", getState()));
            handleOnError(3,
                    String.format(Locale.UK, "prepareProcess is called in invalid state(%d)",
                            getState()));
            return;
        }

        // releaseDVFSLock drops all three managers after each picture, so they are made again.
        if (mDvfsCoreManager == null) {
            initializedDvfsManagers();
        }
        acquireDVFSLock(true ,3000);

        ProcessorImpl.getInstance()
                .prepareProcess(new CaptureResult(data.getMetadataNative(), data.getSequenceId()),
                                jpegRotation);

        setState(STATE_PROCESS);
    }

    /**
     * Valid only while a capture is in progress (PROCESS). The metadata is wrapped with its
     * sequence id and handed to the processor under the given id, and a rejection ends the capture
     * in ERROR with code 3.
     */
    public void prepareCaptureResult(@NonNull final int id, @NonNull final CaptureResultConfig data) {

        Log.d(TAG, "prepareCaptureResult");

        if (getState() == STATE_ERROR) {
            Log.e(TAG, "prepareCaptureResult - called in error state, ignore");
            return;
        } else if (getState() != STATE_PROCESS) {
            Log.e(TAG, String
                    .format(Locale.UK, "prepareCaptureResult - called in invalid state(%d)",
                            getState()));
            handleOnError(3,
                    String.format(Locale.UK, "prepareCaptureResult is called in invalid state(%d)",
                            getState()));
            return;
        }

        if (!ProcessorImpl.getInstance().prepareCaptureResult(id,
                new TotalCaptureResult(data.getMetadataNative(), data.getSequenceId()))) {
            Log.e(TAG, "prepareCaptureResult - prepareCaptureResult of ProcessorImpl is failed");
            handleOnError(3,
                    "prepareCaptureResult of ProcessorImpl is failed");
            return;
        }
    }

    /**
     * Runs on the interface handler, posted by PictureImageAvailableListener. The finally block
     * closes the image on every path, including rejected states, which frees a picture reader slot
     * for the next acquireNextImage.
     */
    public void processImage(@NonNull final Image input) {

        Log.d(TAG, "processImage");

        try {
            if (getState() == STATE_ERROR) {
                Log.e(TAG, "processImage - called in error state, ignore");
                return;
            } else if (getState() != STATE_PROCESS) {
                Log.e(TAG, String
                        .format(Locale.UK, "processImage - called in invalid state(%d)", getState()));
                handleOnError(3,
                        String.format(Locale.UK, "processImage is called in invalid state(%d)",
                                getState()));
                return;
            }

            if (!ProcessorImpl.getInstance().processImage(input)) {
                Log.e(TAG, "processImage - prepareImage of ProcessorImpl is failed");
                handleOnError(2,
                        "processImage of ProcessorImpl is failed");
                return;
            }
        } finally {
            input.close();
        }
    }

    /**
     * Parameters can be set both between captures and during one, since any state above IDLE other
     * than ERROR passes the check.
     */
    public void setProcessorParameter(@NonNull final ProcessParameters params) {

        Log.d(TAG, "setProcessorParameter" + params.toString());

        if (getState() == STATE_ERROR) {
            Log.e(TAG, "setProcessorParameter - called in error state, ignore");
            return;
        } else if (getState() < STATE_INITIALIZED) {
            Log.e(TAG, String
                    .format(Locale.UK, "setProcessorParameter - called in invalid state(%d)",
                            getState()));
            handleOnError(3,
                    String.format(Locale.UK, "setProcessorParameter is called in invalid state(%d)",
                            getState()));
            return;
        }

        ProcessorImpl.getInstance().setProcessorParameter(params);
    }

    /**
     * The reader is created once with five buffers and reused until deInitialize. Its listener
     * runs on mPreviewHandler as it stands at creation, which is the preview thread only if
     * initialize has already run.
     */
    @Nullable
    public Surface getServicePreviewSurface() {

        Log.d(TAG, "getServicePreviewSurface");

        if (mPreviewImageReader == null) {
            mPreviewImageReader = ImageReader
                    .newInstance(mConfig.getPreviewWidth(), mConfig.getPreviewHeight(),
                            ImageFormat.YUV_420_888, 5);
            mPreviewImageReader.setOnImageAvailableListener(new PreviewImageAvailableListener(),
                    mPreviewHandler);
        }

        return mPreviewImageReader.getSurface();
    }

    /**
     * The buffer count comes from getMaxPictureCount and bounds how many picture images can be
     * held open at once. The listener runs on the interface handler, the same thread that later
     * runs processImage.
     */
    @Nullable
    public Surface getServicePictureSurface() {

        Log.d(TAG, "getServicePictureSurface");

        if (mPictureImageReader == null) {
            mPictureImageReader = ImageReader
                    .newInstance(mConfig.getPictureWidth(), mConfig.getPictureHeight(),
                            ImageFormat.YUV_420_888, mConfig.getMaxPictureCount());
            mPictureImageReader.setOnImageAvailableListener(new PictureImageAvailableListener(),
                    mInterfaceHandler);
        }

        return mPictureImageReader.getSurface();
    }

    /**
     * Called by the processor with the finished buffer. The result is written to the client's
     * picture output surface as NV21, using the buffer's own size, row stride and height slice,
     * and then the client is told. Success releases the DVFS locks and returns to INITIALIZED for
     * the next capture; a write or callback failure goes to ERROR with code 2 instead.
     */
    @Override
    public void onProcessCompleted(@NonNull final ImageBuffer result) {

        Log.d(TAG, "onProcessCompleted - write to output surface "
                + mConfig.getPictureOutputSurface());

        // from deinitialize, or after an error.
        if (getState() == STATE_IDLE || getState() == STATE_ERROR) {
            return;
        }

        try {
            if (mClientCallback != null) {
                NativeUtils
                    .produceFrameWithNV21(mConfig.getPictureOutputSurface(), result,
                            result.getImageInfo().getSize().getWidth(),
                            result.getImageInfo().getSize().getHeight(),
                            result.getImageInfo().getStrideInfo().getRowStride(),
                            result.getImageInfo().getStrideInfo().getHeightSlice());
            mClientCallback.onProcessCompleted();
            }
        } catch(InvalidOperationException
                | NativeUtils.BufferQueueAbandonedException e) {

            Log.e(TAG, "onProcessCompleted - produceFrame failed, " + e);
            handleOnError(2, "produceFrame failed");
            return;

        } catch (RemoteException e) {

            Log.e(TAG,
                    "onProcessCompleted - can't forward onProcessCompleted(), RemoteException occurred!, "
                            + e);
            handleOnError(2, "can't forward onProcessCompleted(), RemoteException occurred!");
            return;
        }

        releaseDVFSLock();

        setState(STATE_INITIALIZED);
    }

    @Override
    public void onError(final int errorCode, final String msg) {

        handleOnError(errorCode, msg);
    }

    @Override
    public void onProcessProgressed(int progress) {
    }

    /**
     * Only the first error takes effect: once in ERROR, later errors are logged but neither
     * forwarded nor acted on. DVFS locks are dropped before the state change so an aborted capture
     * does not keep them.
     */
    private void handleOnError(final int errorCode, final String msg) {

        Log.e(TAG,
                String.format(Locale.UK, "handleOnError - errorCode %d, msg %s", errorCode, msg));

        if (getState() == STATE_ERROR) {
            return;
        }

        releaseDVFSLock();

        setState(STATE_ERROR);

        // Forward message
        try {
            if (mClientCallback != null) {
                mClientCallback.onError(errorCode, msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "handleOnError - can't forward onError(), RemoteException occurred!, " + e);
        }
    }

    /**
     * For the core and frequency managers, the first entry of their supported table is set as the
     * value before acquiring for timeout ms. disableSleepMode takes the frequency table from
     * getSupportedFrequencyForSsrm instead of getSupportedFrequency. A missing manager or table
     * only logs and skips that lock, and the third manager is acquired without setting a value.
     */
    private void acquireDVFSLock(final boolean disableSleepMode, final int timeout) {
        Log.d(TAG, "acquireDVFSLock");

        if (mDvfsCoreManager != null) {
            int[] supportedCPUCoreTable = mDvfsCoreManager.getSupportedFrequency();
            if(supportedCPUCoreTable != null) {
                Log.d(TAG, String.format(Locale.UK,"acquireDVFSLock - DvfsCoreManager setDvfsValue %d and aquire %dms",
                        supportedCPUCoreTable[0],timeout));
                mDvfsCoreManager.setDvfsValue(supportedCPUCoreTable[0]);
                mDvfsCoreManager.acquire(timeout);
            } else{
                Log.e(TAG, "acquireDVFSLock - supportedCPUCoreTable is null");
            }
        } else {
            Log.e(TAG, "acquireDVFSLock - DvfsCoreManager is null");
        }

        if (mDvfsFreqManager != null) {
            int[] supportedCPUFreqTable;
            if(disableSleepMode) {
                supportedCPUFreqTable = mDvfsFreqManager.getSupportedFrequencyForSsrm();
            } else{
                supportedCPUFreqTable = mDvfsFreqManager.getSupportedFrequency();
            }

            if(supportedCPUFreqTable != null) {
                Log.d(TAG, String.format(Locale.UK,
                        "acquireDVFSLock - DvfsFreqManager setDvfsValue %d and aquire %dms",
                        supportedCPUFreqTable[0],timeout));
                mDvfsFreqManager.setDvfsValue(supportedCPUFreqTable[0]);
                mDvfsFreqManager.acquire(timeout);
            } else{
                Log.w(TAG, "acquireDVFSLock - supportedCPUFreqTable is null");
            }
        } else {
            Log.e(TAG, "acquireDVFSLock - DvfsFreqManager is null");
        }

        if (mDvfsManagerForCstate != null) {
            Log.d(TAG, String.format(Locale.UK,"acquireDVFSLock - DvfsManagerForCstate aquire %dms",timeout));
            mDvfsManagerForCstate.acquire(timeout);
        }
    }

    /**
     * Releases and nulls every manager, so after each capture or error acquireDVFSLock would find
     * none until prepareProcess re-creates them.
     */
    private void releaseDVFSLock() {
        Log.d(TAG, "releaseDVFSLock");

        if (mDvfsFreqManager != null) {
            mDvfsFreqManager.release();
            mDvfsFreqManager = null;
        }

        if (mDvfsCoreManager != null) {
            mDvfsCoreManager.release();
            mDvfsCoreManager = null;
        }

        if (mDvfsManagerForCstate != null) {
            mDvfsManagerForCstate.release();
            mDvfsManagerForCstate = null;
        }
    }

    /**
     * Static, so it reaches only the ProcessorImpl singleton and not this client's state.
     * acquireLatestImage discards older queued frames, so a slow processor sees the newest preview
     * rather than a backlog.
     */
    private static class PreviewImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(@NonNull ImageReader imageReader) {

            final Image image;
            try {
                image = imageReader.acquireLatestImage();
            } catch(IllegalStateException ex) {
                Log.w(TAG,
                        "preview onImageAvailable - acquireLatestImage is failed, "
                                + ex);
                return;
            }

            if (image != null) {
                // Frames with a timestamp of zero or less are dropped; in either case the image is
                // closed after this branch.
                if(image.getTimestamp() > 0) {
                    ProcessorImpl.getInstance().processPreview(image);
                } else { // Drop invalid image
                    Log.w(TAG, String.format(Locale.UK, "preview onImageAvailable - timestamp(%d) is invalid", image.getTimestamp()));
                }
                image.close();
            } else {
                Log.w(TAG, "preview onImageAvailable - latest image is null");
            }
        }
    }

    /**
     * Unlike the preview listener, every picture must be handled, so acquireNextImage is used and
     * any failure to get or hand off an image moves the client to ERROR with code 2.
     */
    private class PictureImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(@NonNull ImageReader imageReader) {

            final Image image;
            try {
                image = imageReader.acquireNextImage();
            } catch(IllegalStateException ex) {
                Log.e(TAG, "picture onImageAvailable - acquireNextImage is failed, " + ex);
                handleOnError(2, "acquireNextImage is failed");
                return;
            }

            if (image != null) {
                Log.d(TAG,
                        "picture onImageAvailable - timestamp " + image.getTimestamp());
                // processImage runs in a later message rather than inline; if posting fails, the
                // image is closed here because processImage will never run to close it.
                if(!mInterfaceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processImage(image);
                    }
                })) {
                    Log.e(TAG, "picture onImageAvailable - posting processImage is failed");
                    image.close();
                    handleOnError(2, "posting processImage is failed");
                }
            } else {
                Log.e(TAG,
                        "picture onImageAvailable - next image is null");
                handleOnError(2, "next image is null");
            }
        }
    }
}
