package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Runs the steps of process sequences through the chains of a node controller. One sequence runs
 * at a time, from its first step to endSequence, because the multi-frame nodes of a chain gather
 * the pictures of a single sequence.
 */
public abstract class ProcessorBase {
    private static final CLog.Tag TAG = new CLog.Tag(ProcessorBase.class.getSimpleName());
    protected static final int NO_SEQUENCE_ID = -1;

    protected final NodeController mNodeController;
    private int mRunningSequenceId = NO_SEQUENCE_ID;

    protected ProcessorBase(NodeController nodeController) {
        mNodeController = nodeController;
    }

    /**
     * Runs one step of a sequence through the chain of the key, which must be built, and every
     * chain connected after it. The bundle handed to the chain is the request's, with the sequence
     * id and the capability put in. An error request carries no picture and runs no node.
     *
     * @return the step's result: its data is null before the last step, whatever the chain gave,
     * and the sequence's output on the last
     * @throws IllegalArgumentException  if the chain is not built, or another sequence is running
     * @throws InvalidOperationException if a node fails, or the last step gives no output
     */
    protected <I, O> ProcessResult<O> process(NodeChain.Key<I, O> nodeChainKey, ProcessRequest<I> processRequest,
                                              Class<O> resultClass) {
        int sequenceId = processRequest.getSequenceId();
        if (mRunningSequenceId != NO_SEQUENCE_ID && mRunningSequenceId != sequenceId) {
            throw new IllegalArgumentException(String.format(Locale.UK, "sequence(id %d) is running, can't process %s",
                    mRunningSequenceId, processRequest));
        }
        NodeChain<I, O> nodeChain = nodeChainKey != null ? mNodeController.getNodeChain(nodeChainKey) : null;
        if (nodeChain == null) {
            throw new IllegalArgumentException("no node chain is built for " + processRequest);
        }
        mRunningSequenceId = sequenceId;

        ExtraBundle extraBundle = processRequest.getExtraBundle();
        O output = null;
        if (processRequest.getData() != null) {
            extraBundle.put(ExtraBundle.PROCESSOR_INFO_SEQUENCE_ID, sequenceId);
            extraBundle.put(ExtraBundle.INFO_CAMCAPABILITY, processRequest.getCamCapability());
            output = nodeChain.processFull(resultClass, processRequest.getData(), extraBundle);
        }

        if (processRequest.getCurrentProcessCount() < processRequest.getTotalProcessCount()) {
            // A chain whose nodes pass every picture on (dummies) gives one per step; the
            // sequence's output is the last step's.
            if (output != null) {
                PLog.v(TAG, "process - sequence(id %d) step %d/%d output is not the result", sequenceId,
                        processRequest.getCurrentProcessCount(), processRequest.getTotalProcessCount());
                output = null;
            }
        } else if (output == null && !processRequest.isErrorRequest()) {
            throw new InvalidOperationException("node chain gave no output for the last step of " + processRequest);
        }
        return new ProcessResult<>(sequenceId, output, processRequest.getCurrentProcessCount(),
                processRequest.getTotalProcessCount(), extraBundle);
    }

    /**
     * Ends the running sequence, whether it succeeded or failed, so the next can start.
     */
    protected void endSequence() {
        mRunningSequenceId = NO_SEQUENCE_ID;
    }

    /**
     * @return NO_SEQUENCE_ID when no sequence runs
     */
    protected int getRunningSequenceId() {
        return mRunningSequenceId;
    }
}
