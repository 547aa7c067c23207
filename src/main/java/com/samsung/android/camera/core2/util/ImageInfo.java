package com.samsung.android.camera.core2.util;

import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import java.util.Locale;

/**
 * What a frame's bytes are: size, format, sensor timestamp, the capture result it was taken with,
 * its memory layout, the picture reader it came from and debug data for the JPEG's APP4 segment.
 *
 * <p>YUV_420_888 frames are held as NV21 (Y rows, then interleaved V/U rows) in the layout the
 * StrideInfo gives; the format stays YUV_420_888.
 */
public class ImageInfo {
    private Size mSize;
    private int mFormat;
    private final long mTimestamp;
    private TotalCaptureResult mCaptureResult;
    private StrideInfo mStrideInfo;
    private int mImageReaderType;
    private byte[] mExtraDebugInfoApp4;

    public ImageInfo(Size size, int format, long timestamp, TotalCaptureResult captureResult, StrideInfo strideInfo) {
        mSize = size;
        mFormat = format;
        mTimestamp = timestamp;
        mCaptureResult = captureResult;
        mStrideInfo = strideInfo;
    }

    public ImageInfo(Image image, TotalCaptureResult captureResult) {
        this(new Size(image.getWidth(), image.getHeight()), image.getFormat(), image.getTimestamp(), captureResult,
                new StrideInfo(image));
    }

    public ImageInfo(ImageInfo imageInfo) {
        this(imageInfo.mSize, imageInfo.mFormat, imageInfo.mTimestamp, imageInfo.mCaptureResult, imageInfo.mStrideInfo);
        mImageReaderType = imageInfo.mImageReaderType;
        mExtraDebugInfoApp4 = imageInfo.mExtraDebugInfoApp4;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public int getFormat() {
        return mFormat;
    }

    public void setFormat(int format) {
        mFormat = format;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public TotalCaptureResult getCaptureResult() {
        return mCaptureResult;
    }

    public void setCaptureResult(TotalCaptureResult captureResult) {
        mCaptureResult = captureResult;
    }

    public StrideInfo getStrideInfo() {
        return mStrideInfo;
    }

    public void setStrideInfo(StrideInfo strideInfo) {
        mStrideInfo = strideInfo;
    }

    /**
     * The picture reader slot the frame came from: 1, 2 or 3 for the first, second and third
     * picture readers, 0 for any other source (see BlockingImageReader).
     */
    public int getImageReaderType() {
        return mImageReaderType;
    }

    public void setImageReaderType(int imageReaderType) {
        mImageReaderType = imageReaderType;
    }

    /**
     * Algorithm debug data that the JPEG encoder writes as an APP4 segment; null when there is
     * none.
     */
    public byte[] getExtraDebugInfoApp4() {
        return mExtraDebugInfoApp4;
    }

    public void setExtraDebugInfoApp4(byte[] extraDebugInfoApp4) {
        mExtraDebugInfoApp4 = extraDebugInfoApp4;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "ImageInfo[size %s, format 0x%x, timestamp %d, %s, readerType %d, app4 %d bytes]",
                mSize, mFormat, mTimestamp, mStrideInfo, mImageReaderType,
                mExtraDebugInfoApp4 == null ? 0 : mExtraDebugInfoApp4.length);
    }

    /**
     * The memory layout of a frame: rows of rowStride pixels, heightSlice rows in the luma plane
     * (for NV21 the chroma rows follow at rowStride * heightSlice). A packed frame has no padding.
     */
    public static class StrideInfo {
        /**
         * For data without rows, such as JPEG: nothing to skip.
         */
        public static final StrideInfo EMPTY_STRIDE_INFO = new StrideInfo(new Size(0, 0));

        private final Size mSize;
        private final int mRowStride;
        private final int mHeightSlice;

        public StrideInfo(Size size) {
            this(size, size.getWidth(), size.getHeight());
        }

        public StrideInfo(Size size, int rowStride, int heightSlice) {
            mSize = size;
            mRowStride = rowStride;
            mHeightSlice = heightSlice;
        }

        /**
         * The layout in which NativeUtils copies the image: its first plane's row stride (in
         * pixels) and no rows of padding, since an Image does not show its planes' vertical
         * padding. Compressed images, whose plane has no rows, are packed.
         */
        public StrideInfo(Image image) {
            this(new Size(image.getWidth(), image.getHeight()), rowStrideOf(image), image.getHeight());
        }

        private static int rowStrideOf(Image image) {
            Image.Plane[] planes = image.getPlanes();
            if (planes.length == 0 || planes[0].getRowStride() == 0) {
                return image.getWidth();
            }
            return planes[0].getRowStride() / Math.max(1, planes[0].getPixelStride());
        }

        public int getRowStride() {
            return mRowStride;
        }

        public int getHeightSlice() {
            return mHeightSlice;
        }

        public boolean isPackedFormat() {
            return mRowStride == mSize.getWidth() && mHeightSlice == mSize.getHeight();
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "StrideInfo[%s, rowStride %d, heightSlice %d]", mSize, mRowStride, mHeightSlice);
        }
    }
}
