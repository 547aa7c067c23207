package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Optional;

/**
 * A node that merges a sequence of pictures into one. It counts the pictures of the running
 * sequence, so processPicture can tell the first frame (count 1) from the last (isMaxInputCount),
 * and a new sequence starts with the picture after the last one.
 */
public abstract class MultiFrameNodeBase extends Node {
    /**
     * 0 when the count comes with each sequence, in the first picture's bundle.
     */
    private final int mFixedMaxInputCount;
    private int mMaxInputCount = 1;
    private int mCurrentCount = 0;

    protected MultiFrameNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
        mFixedMaxInputCount = 0;
    }

    /**
     * For a native node whose sequences always have maxInputCount pictures.
     */
    protected MultiFrameNodeBase(int nodeId, CLog.Tag tag, int maxInputCount) {
        super(nodeId, tag, true);
        mFixedMaxInputCount = maxInputCount;
    }

    @Override
    synchronized ImageBuffer receivePicture(ImageBuffer picture, ExtraBundle extraBundle) {
        if (mCurrentCount >= mMaxInputCount) {
            mCurrentCount = 0;
        }
        mCurrentCount++;
        if (mCurrentCount == 1) {
            // A bundle without the count makes a sequence of one picture.
            mMaxInputCount = mFixedMaxInputCount > 0 ? mFixedMaxInputCount
                    : Optional.ofNullable(extraBundle.get(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT)).orElse(1);
        }
        return super.receivePicture(picture, extraBundle);
    }

    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
        // Node.deinitialize holds the node's lock here.
        mCurrentCount = 0;
    }

    /**
     * The 1-based number of the picture being processed in its sequence.
     */
    public synchronized int getCurrentCount() {
        return mCurrentCount;
    }

    public synchronized int getMaxInputCount() {
        return mMaxInputCount;
    }

    public synchronized boolean isMaxInputCount() {
        return mCurrentCount == mMaxInputCount;
    }
}
