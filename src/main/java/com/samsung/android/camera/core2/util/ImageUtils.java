package com.samsung.android.camera.core2.util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.renderscript.RenderScript;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Size choices and conversions of NV21 frames.
 *
 * <p>NV21 here is a Y plane of rowStride x heightSlice bytes followed by rows of interleaved V/U
 * pairs for every second line. ByteBuffer arguments are read and written from index 0 whatever
 * their position, as native code sees direct memory.
 */
public final class ImageUtils {
    private static final CLog.Tag TAG = new CLog.Tag(ImageUtils.class.getSimpleName());

    /**
     * Two ratios closer than this are the same ratio (1.3333334 and 4/3, 1.7777778 and 16/9).
     */
    private static final float RATIO_TOLERANCE = 0.01f;

    /**
     * Camera HALs align the rows of preview frames to 64 bytes, and their planes to 64 lines at
     * most; a padded buffer holds any such frame.
     */
    private static final int PADDING_ALIGNMENT = 64;

    private ImageUtils() {
    }

    public static float getRatio(Size size) {
        return (float) size.getWidth() / size.getHeight();
    }

    public static boolean compareRatio(float ratio, float otherRatio) {
        return Math.abs(ratio - otherRatio) < RATIO_TOLERANCE;
    }

    /**
     * Of the sizes with the ratio nearest to the target's, the one nearest to it in area; null
     * when there is no usable size.
     */
    public static Size getNearestSizeInRatio(Size targetSize, List<Size> sizes) {
        if (targetSize == null || sizes == null) {
            return null;
        }
        float targetRatio = getRatio(targetSize);
        Size nearestRatioSize = sizes.stream().filter(ImageUtils::isUsable)
                .min(Comparator.comparingDouble(size -> Math.abs(getRatio(size) - targetRatio))).orElse(null);
        if (nearestRatioSize == null) {
            return null;
        }
        float nearestRatio = getRatio(nearestRatioSize);
        long targetArea = area(targetSize);
        return sizes.stream().filter(size -> isUsable(size) && compareRatio(getRatio(size), nearestRatio))
                .min(Comparator.comparingLong(size -> Math.abs(area(size) - targetArea))).orElse(null);
    }

    /**
     * The smallest size with the target's ratio, or null.
     */
    public static Size getMinimumSizeInRatio(Size targetSize, List<Size> sizes) {
        return getSizeInRatio(targetSize, sizes, size -> true, false);
    }

    /**
     * The largest size with the target's ratio, or null.
     */
    public static Size getMaximumSizeInRatio(Size targetSize, List<Size> sizes) {
        return getSizeInRatio(targetSize, sizes, size -> true, true);
    }

    /**
     * The largest size with the target's ratio that fits in the target; when none fits, the
     * smallest size with that ratio, or null.
     */
    public static Size getLimitedMaximumSizeInRatio(Size targetSize, List<Size> sizes) {
        Size size = getSizeInRatio(targetSize, sizes, candidate -> candidate.getWidth() <= targetSize.getWidth()
                && candidate.getHeight() <= targetSize.getHeight(), true);
        return size != null ? size : getMinimumSizeInRatio(targetSize, sizes);
    }

    private static Size getSizeInRatio(Size targetSize, List<Size> sizes, Predicate<Size> filter, boolean maximum) {
        if (targetSize == null || sizes == null) {
            return null;
        }
        float targetRatio = getRatio(targetSize);
        Comparator<Size> byArea = Comparator.comparingLong(ImageUtils::area);
        return sizes.stream().filter(size -> isUsable(size) && compareRatio(getRatio(size), targetRatio) && filter.test(size))
                .max(maximum ? byArea : byArea.reversed()).orElse(null);
    }

    /**
     * The given width and the height that keeps the size's ratio, rounded to an even number as
     * NV21 needs.
     */
    public static Size getNearestSizeWithFixedWidth(Size size, int width) {
        int height = Math.round((float) width * size.getHeight() / size.getWidth() / 2) * 2;
        return new Size(width, height);
    }

    private static boolean isUsable(Size size) {
        return size != null && size.getWidth() > 0 && size.getHeight() > 0;
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    /**
     * The size of a packed NV21 frame.
     */
    public static int getNV21BufferSize(Size size) {
        return getNV21BufferSize(ConditionChecker.checkPositive(size.getWidth(), "width"),
                ConditionChecker.checkPositive(size.getHeight(), "height"));
    }

    /**
     * The size of an NV21 frame whose rows and planes are padded the way a camera HAL pads them.
     */
    public static int getPaddedNV21BufferSize(Size size) {
        return getNV21BufferSize(align(ConditionChecker.checkPositive(size.getWidth(), "width")),
                align(ConditionChecker.checkPositive(size.getHeight(), "height")));
    }

    static int getNV21BufferSize(int rowStride, int heightSlice) {
        return rowStride * heightSlice + rowStride * ((heightSlice + 1) / 2);
    }

    private static int align(int value) {
        return (value + PADDING_ALIGNMENT - 1) / PADDING_ALIGNMENT * PADDING_ALIGNMENT;
    }

    /**
     * Copies an NV21 frame laid out as src's StrideInfo says into dst without padding. dst's
     * ImageInfo, if it has one, then tells the packed layout.
     */
    public static void convertNV21ToPackedNV21(ImageBuffer src, ImageBuffer dst) {
        ImageInfo srcInfo = src.getImageInfo();
        Size size = srcInfo.getSize();
        ImageInfo.StrideInfo strideInfo = srcInfo.getStrideInfo();
        int rowStride = Math.max(strideInfo.getRowStride(), size.getWidth());
        int heightSlice = Math.max(strideInfo.getHeightSlice(), size.getHeight());
        copyNV21(src.byteBuffer(), rowStride, heightSlice, dst.byteBuffer(), size.getWidth(), size.getHeight());
        if (dst.getImageInfo() != null) {
            dst.getImageInfo().setStrideInfo(new ImageInfo.StrideInfo(size));
        }
    }

    /**
     * Writes a YUV_420_888 image as packed NV21 into dst, whatever the row and pixel strides of
     * its planes, and sets dst's ImageInfo to the image's size, timestamp and the packed layout.
     */
    public static void convertFlexibleYuvToPackedNV21(Image image, ImageBuffer dst) {
        writeYuv420AsNV21(image, dst.byteBuffer(), image.getWidth());
        Size size = new Size(image.getWidth(), image.getHeight());
        dst.setImageInfo(new ImageInfo(size, image.getFormat(), image.getTimestamp(),
                dst.getImageInfo() == null ? null : dst.getImageInfo().getCaptureResult(), new ImageInfo.StrideInfo(size)));
    }

    /**
     * Writes the three planes of a YUV_420_888 image as NV21 with the given row stride into dst
     * from index 0. Each plane is read with its own row and pixel strides, so planar, semi-planar
     * and padded layouts all come out the same.
     */
    static void writeYuv420AsNV21(Image image, ByteBuffer dst, int dstRowStride) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("not a YUV_420_888 image: format " + image.getFormat());
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            if (yPixelStride == 1) {
                dst.put(row * dstRowStride, y, row * yRowStride, width);
            } else {
                for (int col = 0; col < width; col++) {
                    dst.put(row * dstRowStride + col, y.get(row * yRowStride + col * yPixelStride));
                }
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        int chromaStart = dstRowStride * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = chromaStart + row * dstRowStride + col * 2;
                dst.put(index, v.get(row * vRowStride + col * vPixelStride));
                dst.put(index + 1, u.get(row * uRowStride + col * uPixelStride));
            }
        }
    }

    /**
     * Copies the width x height part of an NV21 frame from one layout into another.
     */
    private static void copyNV21(ByteBuffer src, int srcRowStride, int srcHeightSlice, ByteBuffer dst, int width, int height) {
        int dstChromaStart = width * height;
        int srcChromaStart = srcRowStride * srcHeightSlice;
        for (int row = 0; row < height; row++) {
            dst.put(row * width, src, row * srcRowStride, width);
        }
        for (int row = 0; row < height / 2; row++) {
            dst.put(dstChromaStart + row * width, src, srcChromaStart + row * srcRowStride, width / 2 * 2);
        }
    }

    /**
     * Scales an NV21 frame to a packed NV21 frame of outWidth x outHeight, taking for each output
     * pixel the nearest input pixel (and V/U pair). False when a size is not positive or a buffer
     * is too small.
     */
    public static boolean quramResizeNV21ToPackedNV21(ByteBuffer src, ByteBuffer dst, int width, int height,
            int rowStride, int heightSlice, int outWidth, int outHeight) {
        if (width <= 0 || height <= 0 || outWidth <= 0 || outHeight <= 0 || rowStride < width || heightSlice < height) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - invalid size %dx%d (%d, %d) -> %dx%d",
                    width, height, rowStride, heightSlice, outWidth, outHeight);
            return false;
        }
        int srcChromaStart = rowStride * heightSlice;
        if (src.capacity() < srcChromaStart + rowStride * (height / 2)
                || dst.capacity() < getNV21BufferSize(new Size(outWidth, outHeight))) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - buffer too small (src %d, dst %d)", src.capacity(), dst.capacity());
            return false;
        }
        for (int row = 0; row < outHeight; row++) {
            int srcRow = (int) ((long) row * height / outHeight);
            for (int col = 0; col < outWidth; col++) {
                dst.put(row * outWidth + col, src.get(srcRow * rowStride + (int) ((long) col * width / outWidth)));
            }
        }
        int dstChromaStart = outWidth * outHeight;
        for (int row = 0; row < outHeight / 2; row++) {
            int srcRow = (int) ((long) row * (height / 2) / (outHeight / 2));
            for (int col = 0; col < outWidth / 2; col++) {
                int srcIndex = srcChromaStart + srcRow * rowStride + (int) ((long) col * (width / 2) / (outWidth / 2)) * 2;
                int dstIndex = dstChromaStart + row * outWidth + col * 2;
                dst.put(dstIndex, src.get(srcIndex));
                dst.put(dstIndex + 1, src.get(srcIndex + 1));
            }
        }
        return true;
    }

    /**
     * The NV21 frame scaled as quramResizeNV21ToPackedNV21 scales it, into a new packed NV21
     * buffer of outSize; null when it can't be scaled.
     */
    public static DirectBuffer resizeNV21ToPackedNV21(DirectBuffer src, int width, int height, int rowStride, int heightSlice,
            Size outSize) {
        DirectBuffer dst = DirectBuffer.allocate(getNV21BufferSize(outSize));
        ByteBuffer srcBytes = src.rentByteBuffer();
        ByteBuffer dstBytes = dst.rentByteBuffer();
        boolean resized = quramResizeNV21ToPackedNV21(srcBytes, dstBytes, width, height, rowStride, heightSlice,
                outSize.getWidth(), outSize.getHeight());
        src.returnByteBuffer(srcBytes);
        dst.returnByteBuffer(dstBytes);
        return resized ? dst : null;
    }

    /**
     * The largest size of the frame's aspect ratio within the bound, in even numbers and at least
     * 2x2, as an NV21 thumbnail needs.
     */
    public static Size getSizeToFit(Size size, Size bound) {
        float scale = Math.min((float) bound.getWidth() / size.getWidth(), (float) bound.getHeight() / size.getHeight());
        return new Size(Math.max(2, (int) (size.getWidth() * scale) & ~1), Math.max(2, (int) (size.getHeight() * scale) & ~1));
    }

    /**
     * Converts a packed NV21 frame to an ARGB_8888 bitmap. The conversion is done here in Java, so
     * the RenderScript context is not needed.
     */
    public static Bitmap convertYuvToRGB(RenderScript renderScript, byte[] nv21, int width, int height) {
        return Bitmap.createBitmap(convertNV21ToArgb(ByteBuffer.wrap(nv21), width, height, width, height),
                width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * NV21 to ARGB with the full-range BT.601 (JFIF) matrix that camera YUV uses.
     */
    public static int[] convertNV21ToArgb(ByteBuffer nv21, int width, int height, int rowStride, int heightSlice) {
        int[] argb = new int[width * height];
        int chromaStart = rowStride * heightSlice;
        for (int row = 0; row < height; row++) {
            int chromaRow = chromaStart + Math.min(row / 2, height / 2 - 1) * rowStride;
            for (int col = 0; col < width; col++) {
                int luma = nv21.get(row * rowStride + col) & 0xff;
                int chroma = chromaRow + Math.min(col / 2, width / 2 - 1) * 2;
                int v = (nv21.get(chroma) & 0xff) - 128;
                int u = (nv21.get(chroma + 1) & 0xff) - 128;
                int r = clamp(luma + ((359 * v) >> 8));
                int g = clamp(luma - ((88 * u + 183 * v) >> 8));
                int b = clamp(luma + ((454 * u) >> 8));
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Rotates the bitmap clockwise by the orientation and scales it to width x height, the size
     * the caller expects after the rotation.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int width, int height, int orientation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated.getWidth() != width || rotated.getHeight() != height) {
            rotated = Bitmap.createScaledBitmap(rotated, width, height, true);
        }
        return rotated;
    }

    /**
     * True for a missing or empty rectangle, or one that starts outside the image.
     */
    public static boolean isInvalidRect(Rect rect) {
        return Objects.isNull(rect) || rect.isEmpty() || rect.left < 0 || rect.top < 0;
    }
}
