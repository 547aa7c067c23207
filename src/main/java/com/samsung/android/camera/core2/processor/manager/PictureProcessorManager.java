package com.samsung.android.camera.core2.processor.manager;

import android.content.Context;
import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.processor.ImmediateProcessor;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.nodeContoller.IppNodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * The one place pictures are handed to for processing. A sequence without a result file is
 * processed immediately, in this process, through the chains of IppNodeController.
 */
public class PictureProcessorManager implements ProcessorManagerInterface {
    private static final CLog.Tag TAG = new CLog.Tag(PictureProcessorManager.class.getSimpleName());

    private static PictureProcessorManager sInstance;

    private ImmediateProcessor mImmediateProcessor;
    private ImmediateProcessCallback mImmediateProcessCallback;

    private PictureProcessorManager() {
    }

    public static synchronized PictureProcessorManager getInstance() {
        if (sInstance == null) {
            sInstance = new PictureProcessorManager();
        }
        return sInstance;
    }

    /**
     * Sets up the immediate processor for the camera of the capability, with its chains built. A
     * processor set up before is released first.
     */
    public synchronized void initialize(CamCapability camCapability, Context context) {
        PLog.i(TAG, "initialize - context %s", context);
        if (mImmediateProcessor != null) {
            mImmediateProcessor.release();
        }
        mImmediateProcessor = new ImmediateProcessor(new IppNodeController(context));
        mImmediateProcessor.prepare(camCapability, ImageFormat.YUV_420_888);
    }

    public synchronized void setImmediateProcessCallback(ImmediateProcessCallback callback) {
        mImmediateProcessCallback = callback;
    }

    /**
     * Releases the immediate processor and its chains; the callback goes with it.
     */
    public synchronized void deinitialize() {
        PLog.i(TAG, "deinitialize");
        if (mImmediateProcessor != null) {
            mImmediateProcessor.release();
            mImmediateProcessor = null;
        }
        mImmediateProcessCallback = null;
    }

    /**
     * Processes one request of a sequence. An immediate sequence is processed before this returns
     * and its outcome goes to the ImmediateProcessCallback. A null request, which a maker passes
     * on when its sequence takes no more, is ignored.
     *
     * @throws InvalidOperationException if no processor is set up for the request
     */
    public synchronized void process(ProcessRequest<ImageBuffer> processRequest) {
        if (processRequest == null) {
            PLog.w(TAG, "process - request is null, ignore");
            return;
        }
        if (processRequest.getProcessType() != ProcessRequest.ProcessType.IMMEDIATE_PROCESS) {
            throw new InvalidOperationException("post processor is not initialized, can't process " + processRequest);
        }
        if (mImmediateProcessor == null) {
            throw new InvalidOperationException("immediate processor is not initialized, can't process " + processRequest);
        }
        mImmediateProcessor.process(processRequest, mImmediateProcessCallback);
    }
}
