package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Holds the requests of the queued sequences and hands them out one sequence at a time. The
 * sequence in progress gives its steps in order, and none of another sequence comes out before it
 * ends: with its last step, with its error request, or when it is forced complete. Among the
 * sequences waiting, the one whose first request came last is taken first (a stack), so the
 * latest picture is finished first.
 */
public class ProcessSequenceStack<E extends ProcessRequest<?>> {
    private static final CLog.Tag TAG = new CLog.Tag(ProcessSequenceStack.class.getSimpleName());
    private static final int NO_SEQUENCE = -1;
    /**
     * Steps by their number; an error request carries the number of steps issued before it, so
     * it goes after them.
     */
    private final Comparator<E> mStepOrder = Comparator.<E>comparingInt(ProcessRequest::getCurrentProcessCount)
            .thenComparing(ProcessRequest::isErrorRequest);

    private final Map<Integer, PriorityQueue<E>> mSequenceRequestMap = new HashMap<>();
    private final Deque<Integer> mWaitingSequenceIds = new ArrayDeque<>();
    /**
     * Requests that come after their sequence ended would otherwise start it again, so they are
     * dropped.
     */
    private final Set<Integer> mEndedSequenceIds = new HashSet<>();
    private int mCurrentSequenceId = NO_SEQUENCE;
    private int mCurrentProcessCount;

    public synchronized void add(E request) {
        int sequenceId = request.getSequenceId();
        if (mEndedSequenceIds.contains(sequenceId)) {
            PLog.w(TAG, "add - drop %s, its sequence is ended", request);
            return;
        }
        PriorityQueue<E> requests = mSequenceRequestMap.get(sequenceId);
        if (requests == null) {
            requests = new PriorityQueue<>(mStepOrder);
            mSequenceRequestMap.put(sequenceId, requests);
            if (sequenceId != mCurrentSequenceId) {
                mWaitingSequenceIds.addFirst(sequenceId);
            }
        }
        requests.add(request);
    }

    /**
     * @return the next step of the sequence in progress, or of the latest waiting sequence when
     * none is; null while that step has not come yet or nothing is queued.
     */
    public synchronized E poll() {
        if (mCurrentSequenceId == NO_SEQUENCE) {
            Integer sequenceId = mWaitingSequenceIds.pollFirst();
            if (sequenceId == null) {
                return null;
            }
            mCurrentSequenceId = sequenceId;
            mCurrentProcessCount = 0;
        }
        PriorityQueue<E> requests = mSequenceRequestMap.get(mCurrentSequenceId);
        E request = requests != null ? requests.peek() : null;
        if (request == null || !isNextStep(request)) {
            return null;
        }
        requests.poll();
        if (requests.isEmpty()) {
            mSequenceRequestMap.remove(mCurrentSequenceId);
        }
        mCurrentProcessCount = request.getCurrentProcessCount();
        if (request.isErrorRequest() || mCurrentProcessCount >= request.getTotalProcessCount()) {
            endCurrentSequence();
        }
        return request;
    }

    public synchronized boolean isEmpty() {
        return mSequenceRequestMap.isEmpty();
    }

    /**
     * Ends the sequence in progress, e.g. after it failed.
     */
    public synchronized void setForcedCurrentSequenceComplete() {
        if (mCurrentSequenceId != NO_SEQUENCE) {
            PLog.i(TAG, "setForcedCurrentSequenceComplete - sequence(id %d)", mCurrentSequenceId);
            endCurrentSequence();
        }
    }

    /**
     * An error request follows every step issued before it, so it is due once they are all out.
     */
    private boolean isNextStep(E request) {
        return request.isErrorRequest() ? request.getCurrentProcessCount() <= mCurrentProcessCount
                : request.getCurrentProcessCount() == mCurrentProcessCount + 1;
    }

    /**
     * What is still queued of the sequence is dropped, so it can't keep the stack from being empty.
     */
    private void endCurrentSequence() {
        PriorityQueue<E> leftRequests = mSequenceRequestMap.remove(mCurrentSequenceId);
        if (leftRequests != null) {
            PLog.w(TAG, "endCurrentSequence - drop %s", leftRequests);
        }
        mEndedSequenceIds.add(mCurrentSequenceId);
        mCurrentSequenceId = NO_SEQUENCE;
    }
}
