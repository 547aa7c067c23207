/*
 * Holds, for each output a camera request can target, how many requests of a repeating burst go to
 * it, as an immutable value. Callers get a Builder from create(), chain its setters and call
 * build(), which copies the builder's seven counts into final fields that the getters return. A
 * count whose setter is never called keeps the int default of 0, so an output is left out unless
 * it is set.
 */
package com.samsung.android.camera.core2;

import java.util.Locale;

/**
 * How many requests of a repeating burst target each output: 0 leaves the output out. Counts
 * above 1 matter in high-speed sessions, where one burst spreads several frames over them.
 */
public class CamDeviceRequestCnt {
    private final int mMainPreviewCbRequestCnt;
    private final int mSubPreviewCbRequestCnt;
    private final int mMainPreviewRequestCnt;
    private final int mPreviewDepthRequestCnt;
    private final int mArCoreRequestCnt;
    private final int mExtraRequestCnt;
    private final int mRecordRequestCnt;

    /**
     * Copies the builder's values at build time, so setter calls made on the same builder
     * afterwards don't change this instance.
     */
    private CamDeviceRequestCnt(Builder builder) {
        mMainPreviewCbRequestCnt = builder.mMainPreviewCbRequestCnt;
        mSubPreviewCbRequestCnt = builder.mSubPreviewCbRequestCnt;
        mMainPreviewRequestCnt = builder.mMainPreviewRequestCnt;
        mPreviewDepthRequestCnt = builder.mPreviewDepthRequestCnt;
        mArCoreRequestCnt = builder.mArCoreRequestCnt;
        mExtraRequestCnt = builder.mExtraRequestCnt;
        mRecordRequestCnt = builder.mRecordRequestCnt;
    }

    /**
     * The only way to get a Builder, since the Builder constructor is private.
     */
    public static Builder create() {
        return new Builder();
    }

    public int getMainPreviewCbRequestCnt() {
        return mMainPreviewCbRequestCnt;
    }

    public int getSubPreviewCbRequestCnt() {
        return mSubPreviewCbRequestCnt;
    }

    public int getMainPreviewRequestCnt() {
        return mMainPreviewRequestCnt;
    }

    public int getPreviewDepthRequestCnt() {
        return mPreviewDepthRequestCnt;
    }

    public int getArCoreRequestCnt() {
        return mArCoreRequestCnt;
    }

    public int getExtraRequestCnt() {
        return mExtraRequestCnt;
    }

    public int getRecordRequestCnt() {
        return mRecordRequestCnt;
    }

    @Override
    public String toString() {
        // Locale.UK keeps the %d digits in ASCII whatever the device locale is, so the log text
        // reads the same everywhere.
        return String.format(Locale.UK, "%s - mainPreviewCb %d, subPreviewCb %d, mainPreview %d, previewDepth %d, "
                        + "arCore %d, extra %d, record %d", getClass().getSimpleName(), mMainPreviewCbRequestCnt,
                mSubPreviewCbRequestCnt, mMainPreviewRequestCnt, mPreviewDepthRequestCnt, mArCoreRequestCnt,
                mExtraRequestCnt, mRecordRequestCnt);
    }

    public static class Builder {
        private int mMainPreviewCbRequestCnt;
        private int mSubPreviewCbRequestCnt;
        private int mMainPreviewRequestCnt;
        private int mPreviewDepthRequestCnt;
        private int mArCoreRequestCnt;
        private int mExtraRequestCnt;
        private int mRecordRequestCnt;

        private Builder() {
        }

        /**
         * No range check is made here or in the other setters: zero, negative or large counts are
         * stored exactly as given.
         */
        public Builder setMainPreviewCbRequestCnt(int count) {
            mMainPreviewCbRequestCnt = count;
            return this;
        }

        public Builder setSubPreviewCbRequestCnt(int count) {
            mSubPreviewCbRequestCnt = count;
            return this;
        }

        public Builder setMainPreviewRequestCnt(int count) {
            mMainPreviewRequestCnt = count;
            return this;
        }

        public Builder setPreviewDepthRequestCnt(int count) {
            mPreviewDepthRequestCnt = count;
            return this;
        }

        public Builder setArCoreRequestCnt(int count) {
            mArCoreRequestCnt = count;
            return this;
        }

        public Builder setExtraRequestCnt(int count) {
            mExtraRequestCnt = count;
            return this;
        }

        public Builder setRecordRequestCnt(int count) {
            mRecordRequestCnt = count;
            return this;
        }

        /**
         * May be called more than once; each call returns a new instance holding the counts set so
         * far, so one builder can produce several variants.
         */
        public CamDeviceRequestCnt build() {
            return new CamDeviceRequestCnt(this);
        }
    }
}
