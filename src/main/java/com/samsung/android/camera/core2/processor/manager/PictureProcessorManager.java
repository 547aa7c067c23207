package com.samsung.android.camera.core2.processor.manager;

import android.content.Context;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.processor.ImmediateProcessor;
import com.samsung.android.camera.core2.processor.PostProcessor;
import com.samsung.android.camera.core2.processor.ProcessCallback;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.ProcessorStatusCallback;
import com.samsung.android.camera.core2.processor.nodeContoller.IppNodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The one place pictures are handed to for processing. A sequence without a result file is
 * processed immediately, in this process, through the chains of IppNodeController; one with a
 * result file goes to the PostProcessor, which saves the result there in the background.
 */
public class PictureProcessorManager implements ProcessorManagerInterface {
    private static final CLog.Tag TAG = new CLog.Tag(PictureProcessorManager.class.getSimpleName());

    private static PictureProcessorManager sInstance;

    private final PostProcessCallbackRouter mPostProcessCallbackRouter = new PostProcessCallbackRouter();
    private final Set<ProcessorStatusCallback> mPostProcessorStatusCallbacks = new CopyOnWriteArraySet<>();
    private final ProcessorStatusCallback mPostProcessorStatusCallback = new ProcessorStatusCallback() {
        @Override
        public void onProcessorActive() {
            mPostProcessorStatusCallbacks.forEach(ProcessorStatusCallback::onProcessorActive);
        }

        @Override
        public void onProcessorReady() {
            mPostProcessorStatusCallbacks.forEach(ProcessorStatusCallback::onProcessorReady);
        }
    };

    private ImmediateProcessor mImmediateProcessor;
    private ImmediateProcessCallback mImmediateProcessCallback;
    private PostProcessor mPostProcessor;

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
     * and its outcome goes to the ImmediateProcessCallback; a post-process sequence is queued to
     * the post processor, which reports to the ProcessCallback set for it. A null request, which a
     * maker passes on when its sequence takes no more, is ignored.
     *
     * @throws InvalidOperationException if no processor is set up for the request
     */
    public synchronized void process(ProcessRequest<ImageBuffer> processRequest) {
        if (processRequest == null) {
            PLog.w(TAG, "process - request is null, ignore");
            return;
        }
        if (processRequest.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS) {
            if (mPostProcessor == null) {
                throw new InvalidOperationException("post processor is not initialized, can't process " + processRequest);
            }
            mPostProcessor.process(processRequest);
            return;
        }
        if (mImmediateProcessor == null) {
            throw new InvalidOperationException("immediate processor is not initialized, can't process " + processRequest);
        }
        mImmediateProcessor.process(processRequest, mImmediateProcessCallback);
    }

    /**
     * Starts post processing for the process (MakerInterface.bindMakerService): the PostProcessor
     * binds PostProcessService. One that was asked to exit but still runs is taken back instead of
     * a second one being started.
     */
    public synchronized void initializePPP(Context context) {
        PLog.i(TAG, "initializePPP - context %s", context);
        if (mPostProcessor != null && mPostProcessor.tryRecycle()) {
            return;
        }
        mPostProcessor = new PostProcessor(context);
        mPostProcessor.setProcessorCallback(mPostProcessCallbackRouter);
        mPostProcessor.setProcessorStatusCallback(mPostProcessorStatusCallback);
    }

    /**
     * True once initializePPP has started post processing for the process.
     */
    public synchronized boolean isPostProcessorInitialized() {
        return mPostProcessor != null;
    }

    /**
     * The post processor finishes what is queued, then exits and unbinds its service.
     */
    public synchronized void deinitializePPP() {
        PLog.i(TAG, "deinitializePPP");
        if (mPostProcessor != null) {
            mPostProcessor.tryDeinitialize();
        }
    }

    /**
     * Blocks until the running sequence, if it is a blocking one, ends; the post processor then
     * holds its next sequence until resumePPP. The manager's lock is not held meanwhile, so
     * pictures can still be handed in.
     */
    public void pausePPP() {
        PostProcessor postProcessor = getPostProcessor();
        if (postProcessor != null) {
            postProcessor.pause();
        }
    }

    public void resumePPP() {
        PostProcessor postProcessor = getPostProcessor();
        if (postProcessor != null) {
            postProcessor.resume();
        }
    }

    private synchronized PostProcessor getPostProcessor() {
        return mPostProcessor;
    }

    /**
     * Who started a post-process sequence gets its reports; set before its first request.
     */
    public void setPostProcessCallback(int sequenceId, ProcessCallback callback) {
        mPostProcessCallbackRouter.put(sequenceId, callback);
    }

    public void addPostProcessorStatusCallback(ProcessorStatusCallback callback) {
        mPostProcessorStatusCallbacks.add(callback);
    }

    public void removePostProcessorStatusCallback(ProcessorStatusCallback callback) {
        mPostProcessorStatusCallbacks.remove(callback);
    }

    /**
     * Hands each report of the post processor to the callback set for its sequence. A sequence is
     * forgotten once it failed, or once it both completed and had all its pictures taken in, which
     * can come in either order.
     */
    private static class PostProcessCallbackRouter implements ProcessCallback {
        private final SparseArray<ProcessCallback> mCallbackMap = new SparseArray<>();
        private final SparseBooleanArray mHalfDoneMap = new SparseBooleanArray();

        private synchronized void put(int sequenceId, ProcessCallback callback) {
            mCallbackMap.put(sequenceId, callback);
        }

        private synchronized ProcessCallback get(int sequenceId, boolean isEnd, boolean isError) {
            ProcessCallback callback = mCallbackMap.get(sequenceId);
            if (callback == null) {
                PLog.w(TAG, "no ProcessCallback for sequence(id %d)", sequenceId);
            } else if (isError || (isEnd && mHalfDoneMap.get(sequenceId))) {
                mCallbackMap.remove(sequenceId);
                mHalfDoneMap.delete(sequenceId);
            } else if (isEnd) {
                mHalfDoneMap.put(sequenceId, true);
            }
            return callback;
        }

        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress) {
            ProcessCallback callback = get(processResult.getSequenceId(), false, false);
            if (callback != null) {
                callback.onProcessProgress(processResult, progress);
            }
        }

        @Override
        public void onProcessError(int sequenceId) {
            ProcessCallback callback = get(sequenceId, true, true);
            if (callback != null) {
                callback.onProcessError(sequenceId);
            }
        }

        @Override
        public void onRequestCollectionCompleted(int sequenceId) {
            ProcessCallback callback = get(sequenceId, true, false);
            if (callback != null) {
                callback.onRequestCollectionCompleted(sequenceId);
            }
        }

        @Override
        public void onDraftPictureSaved(int sequenceId, Uri draftUri, File resultFile) {
            ProcessCallback callback = get(sequenceId, false, false);
            if (callback != null) {
                callback.onDraftPictureSaved(sequenceId, draftUri, resultFile);
            }
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> processResult, File resultFile) {
            ProcessCallback callback = get(processResult.getSequenceId(), true, false);
            if (callback != null) {
                callback.onProcessCompleted(processResult, resultFile);
            }
        }
    }
}
