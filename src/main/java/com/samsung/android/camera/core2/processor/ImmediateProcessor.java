package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.DynamicShotInfo.DynamicShotMode;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.manager.ProcessorManagerInterface.ImmediateProcessCallback;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * Processes sequences at once, on the caller's thread: each resource image runs through the chain
 * of its mode before process returns, and the callback hears of the progress, the result or the
 * error. So the caller may close its picture as soon as process returns.
 *
 * A failed sequence is reported once; its later requests are dropped. The chains are released
 * after a failure, since a multi-frame node may still hold pictures of the cut-short sequence,
 * and are built anew for the next sequence.
 */
public class ImmediateProcessor extends ProcessorBase {
    private static final CLog.Tag TAG = new CLog.Tag(ImmediateProcessor.class.getSimpleName());

    private int mFailedSequenceId = NO_SEQUENCE_ID;

    public ImmediateProcessor(NodeController nodeController) {
        super(nodeController);
    }

    /**
     * Builds every chain up front from the capability, so the first shot doesn't wait for it.
     */
    public synchronized void prepare(CamCapability camCapability, int format) {
        mNodeController.createNodeChain(NodeController.NODE_CHAIN_KEY_SINGLE, format, null, camCapability);
    }

    public synchronized void process(ProcessRequest<ImageBuffer> processRequest, ImmediateProcessCallback callback) {
        PLog.i(TAG, "process - %s", processRequest);
        int sequenceId = processRequest.getSequenceId();
        if (sequenceId == mFailedSequenceId) {
            PLog.w(TAG, "process - sequence(id %d) failed already, drop %s", sequenceId, processRequest.getUsage());
            return;
        }
        switch (processRequest.getUsage()) {
            case RESOURCE_IMAGE:
                processResourceImage(processRequest, callback);
                break;
            case ERROR:
                PLog.e(TAG, "process - error request of sequence(id %d) : %s", sequenceId, processRequest.getErrorReason());
                failSequence(sequenceId, callback);
                break;
            default:
                // A draft image is saved only by post processing.
                PLog.w(TAG, "process - %s is not processed immediately", processRequest.getUsage());
                break;
        }
    }

    private void processResourceImage(ProcessRequest<ImageBuffer> processRequest, ImmediateProcessCallback callback) {
        int sequenceId = processRequest.getSequenceId();
        int runningSequenceId = getRunningSequenceId();
        if (processRequest.getCurrentProcessCount() == 1) {
            // A sequence whose pictures stopped coming is given up when the next one starts.
            if (runningSequenceId != NO_SEQUENCE_ID) {
                PLog.e(TAG, "process - sequence(id %d) is cut short by sequence(id %d)", runningSequenceId, sequenceId);
                failSequence(runningSequenceId, callback);
            }
        } else if (runningSequenceId != sequenceId) {
            PLog.w(TAG, "process - sequence(id %d) didn't start here, drop %s", sequenceId, processRequest);
            return;
        }

        ProcessResult<ImageBuffer> result;
        try {
            NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey = mNodeController.getNodeChainKey(processRequest.getMode());
            if (nodeChainKey == null) {
                throw new InvalidOperationException("no node chain processes mode "
                        + DynamicShotMode.getDsModeName(processRequest.getMode()));
            }
            if (processRequest.getCurrentProcessCount() == 1) {
                if (mNodeController.getNodeChain(nodeChainKey) == null) {
                    mNodeController.createNodeChain(nodeChainKey, processRequest.getResultFormat(),
                            processRequest.getData().getImageInfo(), processRequest.getCamCapability());
                }
                mNodeController.configureNodeChain(nodeChainKey, processRequest.getResultFormat(),
                        processRequest.getData().getImageInfo(), processRequest.getCamCapability(),
                        processRequest.getExtraBundle());
            }
            result = process(nodeChainKey, processRequest, ImageBuffer.class);
        } catch (IllegalArgumentException | InvalidOperationException e) {
            PLog.e(TAG, "process - error occurred during %s : %s", processRequest, e);
            failSequence(sequenceId, callback);
            return;
        }

        if (callback != null) {
            callback.onProcessProgress(result, CalculationUtils.percentage(result.getCurrentProcessCount(),
                    result.getTotalProcessCount()));
        }
        if (result.getData() != null) {
            endSequence();
            PLog.i(TAG, "process - sequence(id %d) is completed", sequenceId);
            if (callback != null) {
                callback.onProcessCompleted(result);
            } else {
                PLog.w(TAG, "can't invoke onProcessCompleted, callback is null");
            }
        }
    }

    /**
     * The error of a sequence that is not the running one, as one that never started, leaves the
     * running one alone.
     */
    private void failSequence(int sequenceId, ImmediateProcessCallback callback) {
        mFailedSequenceId = sequenceId;
        int runningSequenceId = getRunningSequenceId();
        if (runningSequenceId == NO_SEQUENCE_ID || runningSequenceId == sequenceId) {
            endSequence();
            mNodeController.release();
        }
        if (callback != null) {
            callback.onProcessError(sequenceId);
        } else {
            PLog.w(TAG, "can't invoke onProcessError, callback is null");
        }
    }

    public synchronized void release() {
        endSequence();
        mNodeController.release();
    }
}
