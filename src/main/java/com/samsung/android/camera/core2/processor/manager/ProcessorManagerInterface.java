package com.samsung.android.camera.core2.processor.manager;

import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * The callbacks of the processors that PictureProcessorManager runs.
 */
public interface ProcessorManagerInterface {
    /**
     * Outcomes of sequences processed immediately, in the caller's process. Each step reports its
     * progress; the last one is followed by the result, or a failure by the error instead.
     */
    interface ImmediateProcessCallback {
        void onProcessError(int sequenceId);

        void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress);

        /**
         * The result's data is the sequence's output picture.
         */
        void onProcessCompleted(ProcessResult<ImageBuffer> processResult);
    }
}
