/*
 * Camera stand-in, image side: an ImageReader whose surface takes frames from the stand-in camera
 * (ShadowCaptureSessionStandIn) or from a canvas drawn on it (the drawn bitmap with its matrix),
 * and whose images have real planes of the reader's size and format; PixelCopy reads the surface's
 * last frame back. Robolectric's own reader hands out images without planes, and its legacy
 * canvas draws no pixels.
 */
package com.samsung.android.camera.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPixelCopy;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

@Implements(ImageReader.class)
public class ShadowImageReaderStandIn {
    /** Results of nativeImageSetup, as ImageReader reads them. */
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    private static final Map<Surface, ImageReader> sReaders = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader mReader;
    private final ArrayDeque<Frame> mQueuedFrames = new ArrayDeque<>();
    private final Set<Image> mAcquiredImages = new HashSet<>();
    private Surface mSurface;
    private boolean mClosed;
    /** The pixels of the last frame queued on the surface, for PixelCopy. */
    private IntBinaryOperator mLastFrame;

    /**
     * What a camera does to an output: one frame of the reader's size and format, drawn from
     * {@code argb}, with the given timestamp. A surface that is not a reader's has no consumer
     * here, so its frame goes nowhere.
     */
    public static void deliver(Surface surface, long timestamp, IntBinaryOperator argb) {
        ImageReader reader = sReaders.get(surface);
        if (reader != null) {
            ((ShadowImageReaderStandIn) Shadow.extract(reader)).queue(timestamp, argb);
        }
    }

    @Implementation
    protected synchronized Surface nativeGetSurface() {
        if (mSurface == null) {
            mSurface = new ReaderSurface();
            sReaders.put(mSurface, mReader);
        }
        return mSurface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
        if (mAcquiredImages.size() >= mReader.getMaxImages()) {
            return ACQUIRE_MAX_IMAGES;
        }
        Frame frame = mQueuedFrames.poll();
        if (frame == null) {
            return ACQUIRE_NO_BUFS;
        }
        mAcquiredImages.add(image);
        ((ShadowSurfaceImageStandIn) Shadow.extract(image)).mFrame = frame;
        ReflectionHelpers.setField(image, "mTimestamp", frame.mTimestamp);
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
        mAcquiredImages.remove(image);
    }

    @Implementation
    protected synchronized void nativeClose() {
        mClosed = true;
        mQueuedFrames.clear();
        sReaders.remove(mSurface);
    }

    /**
     * Like a buffer queue, a reader holds at most maxImages buffers: while the consumer keeps them
     * all, a new frame finds no buffer and is dropped.
     */
    private void queue(long timestamp, IntBinaryOperator argb) {
        synchronized (this) {
            if (mClosed || mQueuedFrames.size() + mAcquiredImages.size() >= mReader.getMaxImages()) {
                return;
            }
            mQueuedFrames.add(new Frame(mReader.getImageFormat(), mReader.getWidth(), mReader.getHeight(), timestamp, argb));
            mLastFrame = argb;
        }
        // The native side announces a frame this way; the reader posts it to its listener.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(mReader)));
    }

    /**
     * The reader's input: valid until the reader closes, of the reader's size, and what is drawn
     * on it between lockCanvas and unlockCanvasAndPost becomes a frame.
     */
    private final class ReaderSurface extends Surface {
        @Override
        public boolean isValid() {
            synchronized (ShadowImageReaderStandIn.this) {
                return !mClosed;
            }
        }

        @Override
        public Point getDefaultSize() {
            return new Point(mReader.getWidth(), mReader.getHeight());
        }

        @Override
        public Canvas lockCanvas(Rect inOutDirty) {
            return new FrameCanvas(mReader.getWidth(), mReader.getHeight());
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            FrameCanvas frameCanvas = (FrameCanvas) canvas;
            queue(System.nanoTime(), (x, y) -> frameCanvas.mPixels[y * frameCanvas.mWidth + x]);
        }
    }

    /**
     * A window buffer to draw on. Robolectric's legacy canvas changes no pixels, so the bitmap
     * draw that frames are produced with is done here: each pixel takes the bitmap's pixel that
     * the matrix maps onto its centre (nearest sample), others stay transparent black.
     */
    private static final class FrameCanvas extends Canvas {
        private final int mWidth;
        private final int mHeight;
        private final int[] mPixels;

        FrameCanvas(int width, int height) {
            mWidth = width;
            mHeight = height;
            mPixels = new int[width * height];
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            Matrix inverse = new Matrix();
            if (!matrix.invert(inverse)) {
                return;
            }
            float[] m = new float[9];
            inverse.getValues(m);
            int sourceWidth = bitmap.getWidth();
            int sourceHeight = bitmap.getHeight();
            int[] source = new int[sourceWidth * sourceHeight];
            bitmap.getPixels(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    float cx = x + 0.5f;
                    float cy = y + 0.5f;
                    int sx = (int) Math.floor(m[Matrix.MSCALE_X] * cx + m[Matrix.MSKEW_X] * cy + m[Matrix.MTRANS_X]);
                    int sy = (int) Math.floor(m[Matrix.MSKEW_Y] * cx + m[Matrix.MSCALE_Y] * cy + m[Matrix.MTRANS_Y]);
                    if (sx >= 0 && sx < sourceWidth && sy >= 0 && sy < sourceHeight) {
                        mPixels[y * mWidth + x] = source[sy * sourceWidth + sx];
                    }
                }
            }
        }
    }

    /** One buffer: its planes as a camera lays them out for the format. */
    static final class Frame {
        final long mTimestamp;
        final Image.Plane[] mPlanes;

        Frame(int format, int width, int height, long timestamp, IntBinaryOperator argb) {
            mTimestamp = timestamp;
            switch (format) {
                case ImageFormat.YUV_420_888:
                    // NV21 memory seen as YUV_420_888: a Y plane, then V and U interleaved, so the
                    // chroma planes share one buffer with a pixel stride of 2. Full-range BT.601
                    // (JFIF), as camera YUV is.
                    int ySize = width * height;
                    ByteBuffer yuv = ByteBuffer.allocateDirect(ySize + ySize / 2);
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int c = argb.applyAsInt(x, y);
                            yuv.put(y * width + x, (byte) luma(c));
                            if ((x & 1) == 0 && (y & 1) == 0) {
                                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                                int vu = ySize + (y / 2) * width + x;
                                yuv.put(vu, (byte) Math.min(255, ((128 * r - 107 * g - 21 * b + 128) >> 8) + 128));
                                yuv.put(vu + 1, (byte) Math.min(255, ((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128));
                            }
                        }
                    }
                    mPlanes = new Image.Plane[] {
                            new Plane(width, 1, slice(yuv, 0, ySize)),
                            new Plane(width, 2, slice(yuv, ySize + 1, ySize / 2 - 1)),
                            new Plane(width, 2, slice(yuv, ySize, ySize / 2 - 1))};
                    break;
                case ImageFormat.JPEG:
                    mPlanes = new Image.Plane[] {new Plane(0, 0, jpeg(width, height, argb))};
                    break;
                case ImageFormat.PRIVATE:
                    mPlanes = new Image.Plane[0];
                    break;
                default:
                    // RAW_SENSOR, DEPTH16 and the other one-plane formats: the luma, widened to
                    // the format's sample size (10 bits in 16 for RAW).
                    int pixelStride = Math.max(1, ImageFormat.getBitsPerPixel(format) / 8);
                    ByteBuffer data = ByteBuffer.allocateDirect(width * height * pixelStride).order(ByteOrder.nativeOrder());
                    for (int i = 0; i < width * height; i++) {
                        int sample = luma(argb.applyAsInt(i % width, i / width)) << 2;
                        for (int k = 0; k < pixelStride; k++) {
                            data.put((byte) (k == 0 ? sample : k == 1 ? sample >> 8 : 0));
                        }
                    }
                    data.rewind();
                    mPlanes = new Image.Plane[] {new Plane(width * pixelStride, pixelStride, data)};
            }
        }

        private static int luma(int c) {
            return (77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF) + 128) >> 8;
        }

        private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
            ByteBuffer copy = buffer.duplicate();
            copy.position(offset).limit(offset + length);
            return copy.slice();
        }

        private static ByteBuffer jpeg(int width, int height, IntBinaryOperator argb) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, argb.applyAsInt(x, y));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ByteBuffer data = ByteBuffer.allocateDirect(out.size());
            data.put(out.toByteArray()).rewind();
            return data;
        }
    }

    private static final class Plane extends Image.Plane {
        private final int mRowStride;
        private final int mPixelStride;
        private final ByteBuffer mBuffer;

        Plane(int rowStride, int pixelStride, ByteBuffer buffer) {
            mRowStride = rowStride;
            mPixelStride = pixelStride;
            mBuffer = buffer;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }

    /**
     * PixelCopy of a reader's surface: the last frame queued on it, scaled from the source
     * rectangle to the bitmap (nearest sample); with no frame yet, ERROR_SOURCE_NO_DATA. Other
     * surfaces are left to Robolectric.
     */
    @Implements(PixelCopy.class)
    public static class ShadowPixelCopyStandIn extends ShadowPixelCopy {
        @Implementation
        protected static void request(Surface source, Rect sourceRect, Bitmap dest,
                                      PixelCopy.OnPixelCopyFinishedListener listener, Handler listenerThread) {
            ImageReader reader = sReaders.get(source);
            if (reader == null) {
                ShadowPixelCopy.request(source, sourceRect, dest, listener, listenerThread);
                return;
            }
            IntBinaryOperator frame;
            ShadowImageReaderStandIn shadow = Shadow.extract(reader);
            synchronized (shadow) {
                frame = shadow.mLastFrame;
            }
            int result = PixelCopy.ERROR_SOURCE_NO_DATA;
            if (frame != null) {
                Rect rect = sourceRect != null ? sourceRect : new Rect(0, 0, reader.getWidth(), reader.getHeight());
                int width = dest.getWidth();
                int height = dest.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = frame.applyAsInt(rect.left + x * rect.width() / width,
                                rect.top + y * rect.height() / height);
                    }
                }
                dest.setPixels(pixels, 0, width, 0, 0, width, height);
                result = PixelCopy.SUCCESS;
            }
            int copyResult = result;
            listenerThread.post(() -> listener.onPixelCopyFinished(copyResult));
        }
    }

    /** An acquired image: the frame nativeImageSetup gave it, seen through its own buffers. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowSurfaceImageStandIn {
        @RealObject
        private Image mImage;
        private Frame mFrame;

        @Implementation
        protected int nativeGetWidth() {
            return ((ImageReader) ReflectionHelpers.getField(mImage, "this$0")).getWidth();
        }

        @Implementation
        protected int nativeGetHeight() {
            return ((ImageReader) ReflectionHelpers.getField(mImage, "this$0")).getHeight();
        }

        @Implementation
        protected int nativeGetFormat(int readerFormat) {
            return readerFormat;
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (!(boolean) ReflectionHelpers.getField(mImage, "mIsImageValid")) {
                throw new IllegalStateException("Image is already closed");
            }
            Image.Plane[] planes = new Image.Plane[mFrame.mPlanes.length];
            for (int i = 0; i < planes.length; i++) {
                Image.Plane plane = mFrame.mPlanes[i];
                planes[i] = new Plane(plane.getRowStride(), plane.getPixelStride(), plane.getBuffer().duplicate());
            }
            return planes;
        }
    }
}
