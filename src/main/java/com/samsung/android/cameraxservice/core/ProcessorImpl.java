/*
 * Routes camera capture and preview frames to one of three back ends picked by the config's
 * processor id: a beauty processor (2), a bokeh processor (3), or the shared picture processor
 * manager (1, 4, 5). A capture runs as initialize once, then prepareProcess, then
 * prepareCaptureResult for each result, then processImage for each image, which pairs an image
 * with its result by sensor timestamp. Beauty and bokeh results go straight to the stub callback;
 * manager results arrive later through the immediate process callback. Beauty and bokeh preview
 * frames are drawn into a private surface made from the config's preview surface, under a lock. A
 * failure flag, once set, makes later capture and preview calls do nothing until prepareProcess or
 * initialize clears it.
 */
package com.samsung.android.cameraxservice.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.processor.manager.ProcessorManagerInterface;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.cameraxservice.data.ProcessParameters;
import com.samsung.android.cameraxservice.data.ProcessorConfig;
import com.samsung.android.cameraxservice.processor.BeautyProcessor;
import com.samsung.android.cameraxservice.processor.BokehProcessor;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessorImpl {
    private static final String TAG = ProcessorImpl.class.getSimpleName();

    /**
     * Created lazily by the synchronized getInstance. The other methods are not synchronized, so
     * callers share this one instance's state.
     */
    private static ProcessorImpl sInstance;

    public static synchronized ProcessorImpl getInstance() {
        if (sInstance == null) {
            sInstance = new ProcessorImpl();
        }
        return sInstance;
    }

    /**
     * Holds capture results keyed by sensor timestamp until an image with the same timestamp
     * arrives. An entry is removed when matched, and the map is emptied by prepareProcess and
     * deInitialize.
     */
    private final LongSparseArray<IndexCaptureResult> mCaptureResultMap = new LongSparseArray<>();
    private Context mContext;
    private ProcessorConfig mConfig;
    private CamCapability mCamCapability;
    // 0: none, 1/4/5: picture processor manager, 2: beauty, 3: bokeh
    private int mProcessorId = 0;
    private ISCameraXStubInternalCb mStubCb;
    private BeautyProcessor mBeautyProcessor;
    private BokehProcessor mBokehProcessor;
    /**
     * Built in prepareProcess only for ids 1, 4 and 5; processImage takes each manager request
     * from it.
     */
    private ProcessRequest.Sequence<ImageBuffer> mProcessSequence;
    /**
     * Failure latch for the current capture. Set by a bad timestamp, a missing match or a
     * processing error; cleared only in initialize and prepareProcess.
     */
    private boolean mIsProcessFailed;

    /**
     * Guards mPreviewOutputSurface, which initialize sets, renderPreviewFrame reads and
     * deInitialize clears, possibly from different threads.
     */
    private final Object mPreviewOutputLock = new Object();
    private Surface mPreviewOutputSurface;

    /**
     * Registered with the picture processor manager in initialize for ids 1, 4 and 5, and forwards
     * its events to the stub callback. Any chain error is reported as code 2.
     */
    private final ProcessorManagerInterface.ImmediateProcessCallback mImmediateProcessCallback = new ProcessorManagerInterface.ImmediateProcessCallback() {
        @Override
        public void onProcessError(int sequenceId) {
            Log.d(TAG, "ProcessorManagerCallback - onProcessError sequenceId " + sequenceId);
            mStubCb.onError(2, "NodeChain Failure");
        }

        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress) {
            Log.d(TAG, String.format(Locale.UK, "ProcessorManagerCallback - onProcessProgressed sequenceId %d, progress %d",
                    processResult.getSequenceId(), progress));
            mStubCb.onProcessProgressed(progress);
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> processResult) {
            Log.d(TAG, "ProcessorManagerCallback - onProcessCompleted sequenceId " + processResult.getSequenceId());
            mStubCb.onProcessCompleted(processResult.getData());
        }
    };

    private ProcessorImpl() {
    }

    /**
     * Stores the config and callback, clears the failure flag and builds the capability for the
     * camera id, then sets up the back end for the id. For example, id 4 initializes the manager
     * and registers the callback, while an id such as 7 logs and returns false. Capability and
     * back-end exceptions of the three caught types also return false.
     */
    public boolean initialize(Context context, ProcessorConfig config,
                              CameraManager cameraManager, String cameraId, ISCameraXStubInternalCb cb) {
        mContext = context;
        mConfig = config;
        mStubCb = cb;
        mIsProcessFailed = false;

        mProcessorId = config.getProcessorId();

        Log.d(TAG, "initialize - processorId " + mProcessorId);

        try {
            mCamCapability = new CamCapability(cameraManager, cameraId);

            switch (mProcessorId) {
                case 2:
                    mBeautyProcessor = new BeautyProcessor(new Size(mConfig.getPreviewWidth(), mConfig.getPreviewHeight()),
                            mCamCapability);
                    mBeautyProcessor.initialize(true);
                    break;
                case 3:
                    mBokehProcessor = new BokehProcessor(new Size(mConfig.getPreviewWidth(), mConfig.getPreviewHeight()),
                            mCamCapability);
                    mBokehProcessor.initialize(true);
                    break;
                case 1:
                case 4:
                case 5:
                    PictureProcessorManager.getInstance().initialize(mCamCapability, context);
                    PictureProcessorManager.getInstance().setImmediateProcessCallback(mImmediateProcessCallback);
                    break;
                default:
                    Log.e(TAG, "initialize - unsupported processorId " + mProcessorId);
                    return false;
            }

            // Once the back end is ready, the return value depends only on the preview surface. A
            // null source surface still counts as success, but an invalid one does not.
            return createPrivatePreviewOutputSurface(config.getPreviewOutputSurface());
        } catch (CamAccessException | InvalidOperationException | IllegalStateException e) {
            Log.d(TAG, "initialize - exception occurred, " + e);
            return false;
        }
    }

    /**
     * Releases the back end for the current id and then resets the id to 0. If the id is already
     * 0, it returns at once without clearing the map or the preview surface.
     */
    public void deInitialize() {
        switch (mProcessorId) {
            case 0:
                Log.e(TAG, "deinitialize - PROCESSOR_ID_NONE");
                return;
            case 2:
                if (mBeautyProcessor != null) {
                    mBeautyProcessor.deinitialize();
                    mBeautyProcessor = null;
                }
                break;
            case 3:
                if (mBokehProcessor != null) {
                    mBokehProcessor.deinitialize();
                    mBokehProcessor = null;
                }
                break;
            case 1:
            case 4:
            case 5:
                PictureProcessorManager.getInstance().deinitialize();
                break;
            default:
                Log.e(TAG, "deinitialize - unsupported processorId " + mProcessorId);
        }

        mCaptureResultMap.clear();
        mProcessorId = 0;

        // Clearing the surface under the lock means a preview render still running either finishes
        // first or then sees null and draws nothing.
        synchronized (mPreviewOutputLock) {
            mPreviewOutputSurface = null;
        }
    }

    /**
     * Readies a new capture. For beauty and bokeh it only passes the orientation on. For the
     * manager ids it reads dynamic shot data from the result and builds a new request sequence.
     * Each path clears pending results and the failure flag.
     */
    public void prepareProcess(CaptureResult result, int orientation) {
        switch (mProcessorId) {
            case 2:
                mBeautyProcessor.setOrientation(orientation);
                mCaptureResultMap.clear();
                mIsProcessFailed = false;
                return;
            case 3:
                mBokehProcessor.setOrientation(orientation);
                mCaptureResultMap.clear();
                mIsProcessFailed = false;
                return;
            case 1:
            case 4:
            case 5:
                break;
            default:
                Log.e(TAG, "prepareProcess - unsupported processorId " + mProcessorId);
                mCaptureResultMap.clear();
                mIsProcessFailed = false;
                return;
        }

        int dynamicShotCondition = result.get(CaptureResultKey.RESULT_DYNAMIC_SHOT_CONDITION);
        int dynamicShotExtraInfo = result.get(CaptureResultKey.RESULT_DYNAMIC_SHOT_EXTRA_INFO);
        // The unsigned shift keeps the top 16 bits with no sign extension. For example, a
        // condition of 0x00030001 gives mode 3.
        int dynamicShotMode = dynamicShotCondition >>> 16;

        long dsDeviceInfo = 0;

        // Device info is read only when the capability reports it as available, and a missing
        // value becomes 0.
        if (mCamCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
            dsDeviceInfo = Optional.ofNullable((Long) result.get(CaptureResultKey.RESULT_DYNAMIC_DEVICE_INFO)).orElse(0L);
        }

        Log.d(TAG, String.format(Locale.UK, "prepareProcess - dynamicShotCondition %d, dynamicShotExtraInfo %d, " +
                        "dynamicShotMode %d, dsDeviceInfo %d", dynamicShotCondition, dynamicShotExtraInfo,
                dynamicShotMode, dsDeviceInfo));

        // Every request in this sequence asks for JPEG output at the configured picture size.
        mProcessSequence = new ProcessRequest.Sequence<>(
                ImageFormat.JPEG,
                new Size(mConfig.getPictureWidth(), mConfig.getPictureHeight()),
                null,
                new DynamicShotInfo(dynamicShotMode, dynamicShotCondition, dynamicShotExtraInfo, dsDeviceInfo),
                new ConcurrentHashMap<>(),
                false);

        mCaptureResultMap.clear();
        mIsProcessFailed = false;
    }

    /**
     * Stores a result so processImage can find it by timestamp. A result with the same timestamp
     * as an earlier one replaces it. Once the failure flag is set, this returns true and ignores
     * the result, so a failure is reported only once.
     */
    public boolean prepareCaptureResult(int index, TotalCaptureResult result) {
        if (mIsProcessFailed) {
            Log.e(TAG, "prepareCaptureResult - processFailed status, ignore");
            return true;
        }

        Long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

        // A missing or non-positive timestamp could never be matched to an image, so the capture
        // is marked failed.
        if (timeStamp == null || timeStamp < 1L) {
            Log.e(TAG, String.format(Locale.UK, "prepareCaptureResult - timeStamp(%s) is null or less than 1", timeStamp));
            mIsProcessFailed = true;
            return false;
        }

        Log.d(TAG, String.format(Locale.UK, "prepareCaptureResult - TotalCaptureResult index %d, timeStamp %s", index, timeStamp));

        mCaptureResultMap.put(timeStamp, new IndexCaptureResult(index, result));

        return true;
    }

    /**
     * Pairs the image with its stored result and sends it to the back end. For example, after a
     * result is stored at timestamp 1000, an image at 1000 finds it and removes it. A second image
     * at 1000 then finds nothing and sets the failure flag.
     */
    public boolean processImage(Image image) {
        if (mIsProcessFailed) {
            Log.e(TAG, "processImage - processFailed status, ignore");
            return true;
        }

        long timeStamp = image.getTimestamp();

        if (timeStamp < 1L) {
            Log.e(TAG, String.format(Locale.UK, "processImage - timestamp(%d) is less than 1", timeStamp));
            mIsProcessFailed = true;
            return false;
        }

        IndexCaptureResult indexCaptureResult = mCaptureResultMap.get(timeStamp);

        if (indexCaptureResult == null) {
            Log.e(TAG, "processImage - can't get IndexCaptureResult with timestamp " + timeStamp);
            mIsProcessFailed = true;
            return false;
        }

        // Removing the entry keeps the map from growing across a burst of images.
        mCaptureResultMap.remove(timeStamp);

        Log.d(TAG, "processImage - image timestamp " + timeStamp);

        // The buffer is described as YUV_420_888 at the configured picture size, not a size read
        // from the image. Strides come from the image itself.
        ImageBuffer inputImageBuffer = ImageBuffer.wrap(
                NativeUtils.getByteBufferfromImage(image),
                false,
                new ImageInfo(
                        new Size(mConfig.getPictureWidth(), mConfig.getPictureHeight()),
                        ImageFormat.YUV_420_888,
                        timeStamp,
                        indexCaptureResult.captureResult,
                        new ImageInfo.StrideInfo(image)));

        ImageBuffer retImageBuffer;

        // Beauty and bokeh work synchronously and hand the result to the stub here. The manager
        // ids fall through to an asynchronous request.
        switch (mProcessorId) {
            case 2:
                retImageBuffer = mBeautyProcessor.processPictureImage(inputImageBuffer);
                if (retImageBuffer == null) {
                    Log.e(TAG, "processImage - processing BeautyProcessor is failed!, retImageBuffer is null");
                    mIsProcessFailed = true;
                    return false;
                } else {
                    Log.d(TAG, "processImage - BeautyProcessor processPictureImage is complete");
                    mStubCb.onProcessCompleted(retImageBuffer);
                    return true;
                }
            case 3:
                retImageBuffer = mBokehProcessor.processPictureImage(inputImageBuffer);
                if (retImageBuffer == null) {
                    Log.e(TAG, "processImage - processing BokehProcessor is failed!, retImageBuffer is null");
                    mIsProcessFailed = true;
                    return false;
                } else {
                    Log.d(TAG, "processImage - BokehProcessor processPictureImage is complete");
                    mStubCb.onProcessCompleted(retImageBuffer);
                    return true;
                }
            case 1:
            case 4:
            case 5:
                break;
            default:
                Log.e(TAG, "processImage - invalid processorId " + mProcessorId);
                mIsProcessFailed = true;
                return false;
        }

        try {
            // Completion, progress and errors for this request come back through
            // mImmediateProcessCallback, so a true return means only that the request was
            // accepted.
            PictureProcessorManager.getInstance().process(mProcessSequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE,
                    inputImageBuffer, mCamCapability));
        } catch (InvalidOperationException e) {
            Log.e(TAG, "processImage - processing in PictureProcessorManager is failed!, " + e);
            mIsProcessFailed = true;
            return false;
        }

        return true;
    }

    /**
     * Only beauty and bokeh draw preview frames. Other ids just log, and the frame is skipped if
     * the processor has been released.
     */
    public void processPreview(Image data) {
        if (mIsProcessFailed) {
            return;
        }

        Image previewFrame;
        switch (mProcessorId) {
            case 2:
                if (mBeautyProcessor != null) {
                    previewFrame = mBeautyProcessor.processPreviewImage(data);
                    renderPreviewFrame(previewFrame);
                }
                break;
            case 3:
                if (mBokehProcessor != null) {
                    previewFrame = mBokehProcessor.processPreviewImage(data);
                    renderPreviewFrame(previewFrame);
                }
                break;
            default:
                Log.e(TAG, "processPreview - unsupported processorId " + mProcessorId);
                break;
        }
    }

    /**
     * Pairs a stored capture result with the index it was given in prepareCaptureResult.
     */
    private static class IndexCaptureResult {
        public int index;
        public TotalCaptureResult captureResult;

        public IndexCaptureResult(int index, TotalCaptureResult captureResult) {
            this.index = index;
            this.captureResult = captureResult;
        }
    }

    /**
     * Replaces any earlier output surface with a private surface made from the source. It sets
     * NV21 format, scale-to-window mode and an orientation from lens facing and sensor
     * orientation. If the buffer queue has been abandoned while these attributes are set, it drops
     * the surface and returns false.
     */
    private boolean createPrivatePreviewOutputSurface(Surface sourcePreviewSurface) {
        synchronized (mPreviewOutputLock) {
            mPreviewOutputSurface = null;

            if (sourcePreviewSurface == null) {
                Log.w(TAG, "createPrivatePreviewOutputSurface - sourcePreviewSurface is null");
                // With no source surface there is nothing to draw to, so preview frames are
                // skipped, yet initialize still succeeds.
                return true;
            } else if (!sourcePreviewSurface.isValid()) {
                Log.w(TAG, "createPrivatePreviewOutputSurface - sourcePreviewSurface is invalid");
                return false;
            }

            try {
                mPreviewOutputSurface = NativeUtils.createPrivateSurface(sourcePreviewSurface);
                NativeUtils.setSurfaceFormat(mPreviewOutputSurface, ImageFormat.NV21, true);
                NativeUtils.setScalingMode(mPreviewOutputSurface, 1); //NATIVE_WINDOW_SCALING_MODE_SCALE_TO_WINDOW
                NativeUtils.setSurfaceOrientation(mPreviewOutputSurface, mCamCapability.getLensFacing(),
                        mCamCapability.getSensorOrientation());
                return true;
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                Log.e(TAG, "createPrivatePreviewOutputSurface - setting attribute is failed, " + e);
                mPreviewOutputSurface = null;
            }

            return false;
        }
    }

    /**
     * Draws a processed frame into the private surface. Errors are logged and swallowed, so a
     * preview failure never sets the capture failure flag.
     */
    private void renderPreviewFrame(Image previewData) {
        if (previewData == null) {
            Log.w(TAG, "renderPreviewFrame - previewData is null");
            return;
        } else if (mProcessorId == 0) {
            Log.e(TAG, "renderPreviewFrame - PROCESSOR_ID_NONE");
            return;
        }

        try {
            synchronized (mPreviewOutputLock) {
                if (mPreviewOutputSurface != null) {
                    NativeUtils.produceFrameWithYuv420(mPreviewOutputSurface, previewData);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "renderPreviewFrame - produceFrameWithNV21 is failed, " + e);
        }
    }

    /**
     * Applies a named parameter to the live back end. Beauty accepts "support_smart_beauty"
     * (Boolean) and "default_beauty_level" (Integer); bokeh accepts only the level. Any other name
     * is ignored, and the manager ids take no parameters. A value of the wrong type makes the cast
     * throw ClassCastException.
     */
    public void setProcessorParameter(ProcessParameters processParameters) {
        switch (mProcessorId) {
            case 1:
            case 4:
            case 5:
                break;
            case 2:
                if (processParameters.getName().equals("support_smart_beauty")) {
                    if (mBeautyProcessor != null) {
                        mBeautyProcessor.enableSmartBeauty((Boolean) processParameters.getValue());
                    }
                }
                if (processParameters.getName().equals("default_beauty_level")) {
                    if (mBeautyProcessor != null) {
                        mBeautyProcessor.setBeautyLevel((Integer) processParameters.getValue());
                    }
                }
                break;
            case 3:
                if (processParameters.getName().equals("default_beauty_level")) {
                    if (mBokehProcessor != null) {
                        mBokehProcessor.setBeautyLevel((Integer) processParameters.getValue());
                    }
                }
                break;
            default:
                Log.e(TAG, "setProcessorParameter - mProcessorId is invaild");
        }
    }
}
