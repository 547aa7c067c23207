package com.samsung.android.camera.core2.processor;

/**
 * Tells whether the post processor is busy. A busy period starts with the first sequence taken
 * from an empty queue and ends when the queue is empty again.
 */
public interface ProcessorStatusCallback {
    void onProcessorActive();

    void onProcessorReady();
}
