package com.samsung.android.camera.core2.processor;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.DynamicShotInfo.DynamicShotMode;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One step of a process sequence: a picture, or the error that ends the sequence, handed to a
 * processor together with the sequence's id, mode, counters and bundle. Requests are made only by
 * their {@link Sequence}, which numbers them.
 */
public class ProcessRequest<T> {
    private final Sequence<T> mSequence;
    private final T mData;
    private final CamCapability mCamCapability;
    private final int mCurrentProcessCount;
    private final String mErrorReason;
    private Usage mUsage;

    ProcessRequest(Sequence<T> sequence, Usage usage, T data, CamCapability camCapability,
                   int currentProcessCount, String errorReason) {
        mSequence = sequence;
        mUsage = usage;
        mData = data;
        mCamCapability = camCapability;
        mCurrentProcessCount = currentProcessCount;
        mErrorReason = errorReason;
    }

    public Usage getUsage() {
        return mUsage;
    }

    /**
     * Turns an error request into one that no processor acts on, for an error that comes after
     * every picture of its sequence is already in.
     */
    public void discardErrorUsage() {
        if (mUsage == Usage.ERROR) {
            mUsage = Usage.DISCARDED_ERROR;
        }
    }

    public boolean isErrorRequest() {
        return mUsage == Usage.ERROR;
    }

    /**
     * Null for every request but an error request.
     */
    public String getErrorReason() {
        return mErrorReason;
    }

    public int getSequenceId() {
        return mSequence.getId();
    }

    /**
     * The number of this resource image in its sequence, from 1. A draft or error request carries
     * the number of resource images issued before it, 0 when there were none.
     */
    public int getCurrentProcessCount() {
        return mCurrentProcessCount;
    }

    public int getTotalProcessCount() {
        return mSequence.getTotalProcessCount();
    }

    /**
     * The processing mode of the sequence: the DS mode, with the shot mode bits in the high half.
     */
    public int getMode() {
        return mSequence.getMode();
    }

    public int getResultFormat() {
        return mSequence.getResultFormat();
    }

    public ProcessType getProcessType() {
        return mSequence.getProcessType();
    }

    /**
     * Null for an error request.
     */
    public T getData() {
        return mData;
    }

    /**
     * The bundle is the sequence itself, so what the maker sets on the sequence, even after this
     * request was made, reaches the nodes that process it.
     */
    public ExtraBundle getExtraBundle() {
        return mSequence;
    }

    public CamCapability getCamCapability() {
        return mCamCapability;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "ProcessRequest(sequenceId %d, usage %s, processCount %d/%d, mode %s)",
                getSequenceId(), mUsage, mCurrentProcessCount, getTotalProcessCount(),
                DynamicShotMode.getDsModeName(getMode()));
    }

    public enum Usage {
        /**
         * A picture the processing chain merges or processes into the result.
         */
        RESOURCE_IMAGE,
        /**
         * A compressed picture saved at once as a stand-in until the result is ready.
         */
        DRAFT_IMAGE,
        /**
         * The sequence failed; no more requests follow.
         */
        ERROR,
        /**
         * An error request that came too late to matter; see discardErrorUsage.
         */
        DISCARDED_ERROR
    }

    /**
     * Where a sequence is processed. The ordinal is the bundle's PROCESSOR_INFO_PROCESS_TYPE, so
     * IMMEDIATE_PROCESS stays first (ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS).
     */
    public enum ProcessType {
        /**
         * In the caller's process, by PictureProcessorManager, which hands the result back.
         */
        IMMEDIATE_PROCESS,
        /**
         * Later, by the post-processing service, which saves the result to the sequence's file.
         */
        POST_PROCESS
    }

    /**
     * The pictures of one shot, from the first request to the last or to an error. The sequence
     * numbers its resource images 1 to the total the dynamic shot condition gives (1 for a single
     * shot) and refuses any request past the total or after an error; a post-process sequence
     * also takes one draft image. It is the bundle of all its requests: the result file, maker
     * keys, result size and picture count are put into it here, and the maker sets more on it.
     */
    public static class Sequence<T> extends ExtraBundle {
        private static final CLog.Tag TAG = new CLog.Tag(Sequence.class.getSimpleName());
        /**
         * Ids are unique in the process, so processors can key their state by id whatever maker
         * made the sequence.
         */
        private static final AtomicInteger sSequenceIdGenerator = new AtomicInteger();

        private final int mId;
        private final int mResultFormat;
        private final Size mResultSize;
        private final int mMode;
        private final int mTotalProcessCount;
        private final boolean mNeedDepth;
        private final ProcessType mProcessType;
        private int mCurrentProcessCount;
        private boolean mIsDraftImageRequested;
        private boolean mIsError;

        /**
         * @param resultFile where the post-processing service saves the result; null for a
         *                   sequence processed immediately.
         */
        public Sequence(int resultFormat, Size resultSize, File resultFile, DynamicShotInfo dynamicShotInfo,
                        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerPrivateKeys, boolean needDepth) {
            mId = sSequenceIdGenerator.incrementAndGet();
            mResultFormat = resultFormat;
            mResultSize = resultSize;
            mMode = dynamicShotInfo.getProcessingMode();
            // A single shot is one picture whatever count the condition carries.
            int dsCondition = dynamicShotInfo.getDsCondition();
            mTotalProcessCount = PublicMetadata.getDsMode(dsCondition) == PublicMetadata.CONTROL_DS_MODE_SINGLE
                    ? 1 : Math.max(1, PublicMetadata.getDsPicCnt(dsCondition));
            mNeedDepth = needDepth;
            mProcessType = resultFile != null ? ProcessType.POST_PROCESS : ProcessType.IMMEDIATE_PROCESS;

            put(MULTI_PICTURE_DATA_RESULT_FILE, resultFile);
            put(CONTROL_MAKER_PRIVATE_KEYS, makerPrivateKeys);
            put(INFO_RESULT_CAPTURE_SIZE, resultSize);
            put(MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT, mTotalProcessCount);
            put(PROCESSOR_INFO_PROCESS_TYPE, mProcessType.ordinal());
        }

        public <V> void set(Key<V> key, V value) {
            put(key, value);
        }

        /**
         * A resource image takes the next number; a draft image, one per post-process sequence,
         * takes none.
         *
         * @return null when the sequence takes no more of this usage: it failed, all its resource
         * images or its draft image are in, or the usage is not a picture.
         */
        public synchronized ProcessRequest<T> nextRequest(Usage usage, T data, CamCapability camCapability) {
            if (mIsError) {
                PLog.w(TAG, "nextRequest(%s) - sequence(id %d) got error", usage, mId);
                return null;
            }
            switch (usage) {
                case RESOURCE_IMAGE:
                    if (mCurrentProcessCount >= mTotalProcessCount) {
                        PLog.w(TAG, "nextRequest(%s) - sequence(id %d) has all %d resource images", usage, mId,
                                mTotalProcessCount);
                        return null;
                    }
                    mCurrentProcessCount++;
                    break;
                case DRAFT_IMAGE:
                    if (mProcessType != ProcessType.POST_PROCESS || mIsDraftImageRequested) {
                        PLog.w(TAG, "nextRequest(%s) - sequence(id %d, %s) takes no draft image", usage, mId,
                                mProcessType);
                        return null;
                    }
                    mIsDraftImageRequested = true;
                    break;
                default:
                    PLog.w(TAG, "nextRequest(%s) - not a picture usage, sequence(id %d)", usage, mId);
                    return null;
            }
            return new ProcessRequest<>(this, usage, data, camCapability, mCurrentProcessCount, null);
        }

        /**
         * Ends the sequence with an error; it issues nothing after this.
         *
         * @return null when the sequence already failed or is done, so an error is reported once
         * and never after the last picture.
         */
        public synchronized ProcessRequest<T> errorRequest(String reason) {
            if (mIsError || isDone()) {
                PLog.w(TAG, "errorRequest - sequence(id %d) is %s, ignore : %s", mId, mIsError ? "error" : "done",
                        reason);
                return null;
            }
            mIsError = true;
            return new ProcessRequest<>(this, Usage.ERROR, null, null, mCurrentProcessCount, reason);
        }

        public synchronized boolean isError() {
            return mIsError;
        }

        /**
         * True once every resource image, and the draft image of a post-process sequence, has been
         * requested.
         */
        public synchronized boolean isDone() {
            return mCurrentProcessCount >= mTotalProcessCount
                    && (mProcessType != ProcessType.POST_PROCESS || mIsDraftImageRequested);
        }

        /**
         * True while the sequence is still waiting for pictures, so a new shot can't start yet.
         */
        public synchronized boolean isInProgress() {
            return !mIsError && !isDone();
        }

        public boolean needDepth() {
            return mNeedDepth;
        }

        public int getId() {
            return mId;
        }

        public int getMode() {
            return mMode;
        }

        public int getResultFormat() {
            return mResultFormat;
        }

        public synchronized int getCurrentProcessCount() {
            return mCurrentProcessCount;
        }

        public int getTotalProcessCount() {
            return mTotalProcessCount;
        }

        public ProcessType getProcessType() {
            return mProcessType;
        }

        @Override
        public synchronized String toString() {
            return String.format(Locale.UK, "Sequence(id %d, mode %s, %s, processCount %d/%d, resultFormat 0x%x, "
                            + "resultSize %s, needDepth %b, draft %b, error %b)", mId, DynamicShotMode.getDsModeName(mMode),
                    mProcessType, mCurrentProcessCount, mTotalProcessCount, mResultFormat, mResultSize, mNeedDepth,
                    mIsDraftImageRequested, mIsError);
        }
    }
}
