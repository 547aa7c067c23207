package com.samsung.android.camera.core2.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.PixelCopy;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies of Image planes into direct memory, and the work on Surfaces that the frameworks'
 * producers need.
 *
 * <p>A Java Surface takes pixels only through lockCanvas/unlockCanvasAndPost, which always fills
 * RGBA buffers of the window's size, and gives them back only through PixelCopy. So frames are
 * converted to bitmaps and drawn, scaled to the window, with the transform that
 * {@link #setSurfaceOrientation} asked for.
 */
public final class NativeUtils {
    private static final CLog.Tag TAG = new CLog.Tag(NativeUtils.class.getSimpleName());
    private static final long PIXEL_COPY_TIMEOUT_MS = 1000;

    /**
     * The buffer transform of each surface set up by setSurfaceOrientation: degrees clockwise,
     * and whether the frame is mirrored first.
     */
    private static final Map<Surface, Transform> sSurfaceTransforms = Collections.synchronizedMap(new WeakHashMap<>());

    private NativeUtils() {
    }

    /**
     * Thrown when the surface's consumer is gone, i.e. the surface is released.
     */
    public static class BufferQueueAbandonedException extends Exception {
        public BufferQueueAbandonedException(String message) {
            super(message);
        }
    }

    /**
     * Everything here is done in Java with the platform's Surface, PixelCopy and Bitmap, so there
     * is no native library to load. The call stays so that callers keep their start-up order.
     */
    public static void loadLibrary() {
    }

    public static Size getSurfaceSize(Surface surface) throws BufferQueueAbandonedException {
        checkValid(surface);
        try {
            Point size = surface.getDefaultSize();
            return new Size(size.x, size.y);
        } catch (IllegalStateException e) {
            throw new BufferQueueAbandonedException("getSurfaceSize - " + e.getMessage());
        }
    }

    /**
     * A Java Surface can't open a second producer connection on its window, so the surface itself
     * is the private one; what the set* calls ask for is kept for the frames produced through this
     * class.
     */
    public static Surface createPrivateSurface(Surface surface) throws BufferQueueAbandonedException {
        checkValid(surface);
        return surface;
    }

    /**
     * lockCanvas only hands out RGBA buffers, and the produceFrame calls convert their frames to
     * RGB before drawing, so the format is checked and logged but can't be applied.
     */
    public static void setSurfaceFormat(Surface surface, int format, boolean cpuAccess) throws BufferQueueAbandonedException {
        checkValid(surface);
        CLog.i(TAG, "setSurfaceFormat - %s : format 0x%x (cpuAccess %b) is drawn as RGBA", surface, format, cpuAccess);
    }

    public static void setScalingMode(Surface surface, int scalingMode) throws BufferQueueAbandonedException {
        checkValid(surface);
        try {
            surface.setScalingMode(scalingMode);
        } catch (IllegalStateException e) {
            throw new BufferQueueAbandonedException("setScalingMode - " + e.getMessage());
        }
    }

    /**
     * The transform the camera gives its preview buffers: front frames are mirrored, then each is
     * turned clockwise by the sensor orientation.
     */
    public static void setSurfaceOrientation(Surface surface, int lensFacing, int sensorOrientation)
            throws BufferQueueAbandonedException {
        checkValid(surface);
        sSurfaceTransforms.put(surface, new Transform(sensorOrientation, lensFacing == CameraCharacteristics.LENS_FACING_FRONT));
    }

    public static void produceFrameWithNV21(Surface surface, ImageBuffer imageBuffer, int width, int height, int rowStride,
            int heightSlice) throws BufferQueueAbandonedException {
        checkValid(surface);
        drawFrame(surface, ImageUtils.convertNV21ToArgb(imageBuffer.byteBuffer(), width, height, rowStride, heightSlice),
                width, height);
    }

    public static void produceFrameWithYuv420(Surface surface, Image image) throws BufferQueueAbandonedException {
        checkValid(surface);
        ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(image);
        drawFrame(surface, ImageUtils.convertNV21ToArgb(getByteBufferfromImage(image), image.getWidth(), image.getHeight(),
                strideInfo.getRowStride(), strideInfo.getHeightSlice()), image.getWidth(), image.getHeight());
    }

    /**
     * Reads the surface's last frame through PixelCopy and writes it as packed NV21 into the buffer
     * from index 0. Failures are runtime exceptions.
     */
    public static void putByteBufferFromSurface(Surface surface, ByteBuffer nv21Buffer) {
        Size size;
        try {
            size = getSurfaceSize(surface);
        } catch (BufferQueueAbandonedException e) {
            throw new IllegalStateException(e);
        }
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        int[] copyResult = {PixelCopy.ERROR_TIMEOUT};
        CountDownLatch copied = new CountDownLatch(1);
        // The listener needs a looper that is not the caller's, which waits here.
        HandlerThread thread = new HandlerThread(TAG.toString());
        thread.start();
        try {
            PixelCopy.request(surface, bitmap, result -> {
                copyResult[0] = result;
                copied.countDown();
            }, new Handler(thread.getLooper()));
            copied.await(PIXEL_COPY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            thread.quitSafely();
        }
        if (copyResult[0] != PixelCopy.SUCCESS) {
            throw new IllegalStateException("putByteBufferFromSurface - PixelCopy failed with " + copyResult[0]);
        }
        int[] argb = new int[size.getWidth() * size.getHeight()];
        bitmap.getPixels(argb, 0, size.getWidth(), 0, 0, size.getWidth(), size.getHeight());
        bitmap.recycle();
        writeArgbAsNV21(argb, size.getWidth(), size.getHeight(), nv21Buffer);
    }

    /**
     * The image's bytes in direct memory: a YUV_420_888 image as NV21 in the layout
     * {@link ImageInfo.StrideInfo#StrideInfo(Image)} gives, any single-plane image (JPEG, RAW,
     * depth) as its plane holds it.
     */
    public static ByteBuffer getByteBufferfromImage(Image image) {
        int capacity;
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(image);
            capacity = ImageUtils.getNV21BufferSize(strideInfo.getRowStride(), strideInfo.getHeightSlice());
        } else {
            capacity = singlePlane(image).remaining();
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
        copyImage(image, buffer);
        return buffer;
    }

    public static DirectBuffer getDirectBufferfromImage(Image image) {
        return new DirectBuffer(getByteBufferfromImage(image));
    }

    /**
     * Writes the image as getByteBufferfromImage lays it out into dst from index 0.
     */
    static void copyImage(Image image, ByteBuffer dst) {
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ImageUtils.writeYuv420AsNV21(image, dst, new ImageInfo.StrideInfo(image).getRowStride());
        } else {
            ByteBuffer plane = singlePlane(image);
            dst.put(0, plane, 0, plane.remaining());
        }
    }

    private static ByteBuffer singlePlane(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes.length != 1) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "format 0x%x with %d planes can't be copied", image.getFormat(), planes.length));
        }
        ByteBuffer plane = planes[0].getBuffer().duplicate();
        plane.rewind();
        return plane;
    }

    private static void checkValid(Surface surface) throws BufferQueueAbandonedException {
        if (!ConditionChecker.checkNotNull(surface, "surface").isValid()) {
            throw new BufferQueueAbandonedException(surface + " is abandoned");
        }
    }

    /**
     * Draws the frame over the whole window, transformed as set for the surface.
     */
    private static void drawFrame(Surface surface, int[] argb, int width, int height) throws BufferQueueAbandonedException {
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas;
        try {
            canvas = surface.lockCanvas(null);
        } catch (IllegalStateException | Surface.OutOfResourcesException e) {
            frame.recycle();
            throw new BufferQueueAbandonedException("lockCanvas - " + e.getMessage());
        }
        try {
            Matrix matrix = new Matrix();
            Transform transform = sSurfaceTransforms.get(surface);
            if (transform != null) {
                if (transform.mMirror) {
                    matrix.postScale(-1, 1, width / 2f, height / 2f);
                }
                matrix.postRotate(transform.mDegrees, width / 2f, height / 2f);
            }
            RectF bounds = new RectF(0, 0, width, height);
            matrix.mapRect(bounds);
            matrix.postTranslate(-bounds.left, -bounds.top);
            if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
                matrix.postScale(canvas.getWidth() / bounds.width(), canvas.getHeight() / bounds.height());
            }
            canvas.drawBitmap(frame, matrix, null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
            frame.recycle();
        }
    }

    /**
     * ARGB to NV21 with the full-range BT.601 (JFIF) matrix; V/U from each pair's top-left pixel.
     */
    private static void writeArgbAsNV21(int[] argb, int width, int height, ByteBuffer nv21) {
        int chromaStart = width * height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                nv21.put(row * width + col, (byte) ((77 * r + 150 * g + 29 * b) >> 8));
                if (row % 2 == 0 && col % 2 == 0 && row + 1 < height && col + 1 < width) {
                    int index = chromaStart + row / 2 * width + col;
                    nv21.put(index, (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128));
                    nv21.put(index + 1, (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128));
                }
            }
        }
    }

    private static final class Transform {
        private final int mDegrees;
        private final boolean mMirror;

        private Transform(int degrees, boolean mirror) {
            mDegrees = degrees;
            mMirror = mirror;
        }
    }
}
