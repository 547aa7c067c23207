package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.ExtraBundle;

import java.util.Locale;

/**
 * What one step of a sequence gave: the data is null before the last step and the sequence's
 * result on the last. The bundle is the one the chain ran with, so it holds what the nodes put.
 */
public class ProcessResult<T> {
    private final int mSequenceId;
    private final T mData;
    private final int mCurrentProcessCount;
    private final int mTotalProcessCount;
    private final ExtraBundle mExtraBundle;

    ProcessResult(int sequenceId, T data, int currentProcessCount, int totalProcessCount, ExtraBundle extraBundle) {
        mSequenceId = sequenceId;
        mData = data;
        mCurrentProcessCount = currentProcessCount;
        mTotalProcessCount = totalProcessCount;
        mExtraBundle = extraBundle;
    }

    public int getSequenceId() {
        return mSequenceId;
    }

    public T getData() {
        return mData;
    }

    public int getCurrentProcessCount() {
        return mCurrentProcessCount;
    }

    public int getTotalProcessCount() {
        return mTotalProcessCount;
    }

    public ExtraBundle getExtraBundle() {
        return mExtraBundle;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "ProcessResult(sequenceId %d, processCount %d/%d, data %s)", mSequenceId,
                mCurrentProcessCount, mTotalProcessCount, mData);
    }
}
