/*
 * Builds an animated GIF from a burst of NV21 camera frames. The caller first runs
 * prepareTakePicture, then feeds frames through processPicture, and ends with stopPicture. Each
 * frame is resized on the capture thread and parked in a map under its index. A task on a
 * single-thread pool then converts the frame to RGB, rotates it and hands it to the encoder.
 * stopPicture waits for the last task, finishes the encoder, builds a JPEG thumbnail from frame 0
 * and reports the file through NodeCallback. STATE guards the sequence IDLE, then
 * CAPTURE_PREPARED, then CAPTURING, then back to IDLE.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.renderscript.RenderScript;
import android.util.Size;

import com.quramsoft.agifEncoder.QuramAGIFEncoder;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AgifNode extends Node {
    private static final CLog.Tag AGIF_TAG = new CLog.Tag(AgifNode.class.getSimpleName());
    private final NodeCallback mNodeCallback;
    private final Size mAgifResultSize;
    private final int mMaxCaptureCount;
    private final Context mContext;
    /**
     * Holds the resized NV21 bytes of each frame from the moment processPicture stores them until
     * its worker task has encoded and removed them. It is concurrent because the capture thread
     * puts while the worker thread removes.
     */
    private final Map<Integer, byte[]> mJpegDataHashMap = new ConcurrentHashMap<>();
    QuramAGIFEncoder mEncoder;
    private int mLastOrientation;
    /**
     * A single thread runs the tasks in submission order, so frames reach the encoder in capture
     * order. Once the last submitted future completes, every earlier frame is done too.
     */
    private ExecutorServiceEx mAgifThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private STATE mState = STATE.IDLE;
    private int mCaptureCount;
    private File mResultFile;
    private int mResultWidth;
    private int mResultHeight;
    private int mPlaySpeed;
    private volatile Size mThumbnailSize;
    /**
     * Set only by the task for frame 0, before rotation, and read in makeAgif to build the
     * thumbnail.
     */
    private volatile Bitmap mLatestAgifBitmap;
    private RenderScript mRenderScript;
    /**
     * Future of the most recently submitted frame task, which stopPicture waits on.
     */
    private volatile Future<Boolean> mLastFuture;

    /**
     * Bundles the resources required in the process of generating agif
     */
    public AgifNode(Size agifImageSize, int maxCaptureCount, NodeCallback callback,
                    Context context) {
        super(250, AGIF_TAG, false);
        ConditionChecker.checkNotNull(agifImageSize, "agifImageSize");
        ConditionChecker.checkNotNull(callback, "callback");
        ConditionChecker.checkNotNull(context, "context");

        mAgifResultSize = agifImageSize;
        mNodeCallback = callback;
        mMaxCaptureCount = maxCaptureCount;
        mThumbnailSize = null;
        mContext = context;
    }

    public synchronized void cancelPicture() {
        CLog.v(AGIF_TAG, "cancelPicture");
        mState = STATE.IDLE;
    }

    public synchronized int getCurrentCaptureCount() {
        return mCaptureCount;
    }

    public synchronized boolean isCapturing() {
        CLog.v(AGIF_TAG, "isCapturing");
        return mState == STATE.CAPTURING;
    }

    /**
     * Prepare to take agif
     * Set the file path for agif generation and the time interval between frames.
     *
     * @param resultFile agif file path to be generated
     * @param playSpeed  time interval between frames
     * @return {@code true}, if agif preparation is successful. {@code false}, if agif preparation fails.
     */
    public synchronized boolean prepareTakePicture(File resultFile, int playSpeed) {
        CLog.v(AGIF_TAG, "prepareTakePicture");
        // Preparation is accepted only from IDLE, so a second call while prepared or capturing
        // returns false and changes nothing.
        if (!mState.check(STATE.IDLE)) {
            return false;
        }
        ConditionChecker.checkNotNull(resultFile, "resultFile");

        // The encoder and RenderScript are created once and reused across captures; RenderScript
        // is destroyed only in release.
        if (mEncoder == null) {
            mEncoder = new QuramAGIFEncoder();
        }

        mResultFile = resultFile;
        mJpegDataHashMap.clear();
        mState = STATE.CAPTURE_PREPARED;
        mCaptureCount = 0;
        mPlaySpeed = playSpeed;
        if (mRenderScript == null) {
            mRenderScript = RenderScript.create(mContext);
        }

        return true;
    }

    /**
     * Process ImageBuffer generated in Node to add a frame to the agif file.
     *
     * @param src  ImageBuffer generated in Node
     * @param dest extra bundle of the picture
     * @return the input picture
     */
    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer src, ExtraBundle dest) {
        CLog.i(AGIF_TAG, "processPicture E");
        // Frames are accepted in CAPTURE_PREPARED and CAPTURING; after stop or cancel they pass
        // through untouched.
        if (mState.check(STATE.IDLE)) {
            CLog.e(AGIF_TAG, "processPicture skip - invalid state : " + mState.name());
            return src;
        }

        ImageInfo imageInfo = src.getImageInfo();
        CaptureResult captureResult = imageInfo.getCaptureResult();

        Rect imageRegion = SemCaptureResult.get(captureResult,
                SemCaptureResult.SCALER_VALID_IMAGE_REGION);
        // A missing or invalid valid-region rect falls back to the full picture size.
        if (ImageUtils.isInvalidRect(imageRegion)) {
            CLog.i(AGIF_TAG, "processPicture: Valid Image Region is null or " +
                    "invalid. so, it made by input picture size.");
            imageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(),
                    imageInfo.getSize().getHeight());
        }
        CLog.i(AGIF_TAG, "processPicture: Picture Size=%s, StrideInfo=%s, Valid Image Region=%s",
                imageInfo.getSize(), imageInfo.getStrideInfo(), imageRegion);

        // The first frame sets up the encoder with its JPEG orientation, using 0 when the result
        // has none, and records the thumbnail size. Because this reads mResultFile,
        // prepareTakePicture must have run first.
        if (mCaptureCount == 0) {
            Integer jpegOrientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
            if (jpegOrientation == null) {
                jpegOrientation = 0;
                CLog.e(AGIF_TAG, "JPEG_ORIENTATION is null");
            }
            prepareAgifEncoder(jpegOrientation);
            mThumbnailSize = SemCaptureResult.get(captureResult, CaptureResult.JPEG_THUMBNAIL_SIZE);
        }

        // Frames past the limit are returned unchanged and not counted. With a limit of 20, frames
        // 0 to 19 are encoded and the 21st is ignored.
        if (mCaptureCount < mMaxCaptureCount) {
            Size imageSize = imageInfo.getSize();
            if (imageSize == null) {
                CLog.e(AGIF_TAG, "imageSize is null");
                return src;
            }

            ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();

            ByteBuffer srcByteBuffer = src.rentByteBuffer();
            // The output is a packed NV21 frame at mAgifResultSize with no row padding, so the
            // source row stride and slice height are passed separately for the resize.
            ByteBuffer resultByteBuffer =
                    ByteBuffer.allocate(ImageUtils.getNV21BufferSize(mAgifResultSize));
            boolean result = ImageUtils.quramResizeNV21ToPackedNV21(
                    srcByteBuffer,
                    resultByteBuffer,
                    imageSize.getWidth(),
                    imageSize.getHeight(),
                    strideInfo.getRowStride(),
                    strideInfo.getHeightSlice(),
                    mAgifResultSize.getWidth(),
                    mAgifResultSize.getHeight());
            if (!result){
                CLog.e(AGIF_TAG, "quramResizeNV21 failed");
                // On failure the source buffer is still returned, and neither the count nor the
                // state moves.
                src.returnByteBuffer(srcByteBuffer);
                return src;
            }
            src.returnByteBuffer(srcByteBuffer);
            // allocate() gives a heap buffer, so array() exposes its backing bytes directly.
            mJpegDataHashMap.put(mCaptureCount, resultByteBuffer.array());
            // processAgif looks the frame up by index, so the put must come first. Every frame
            // uses the orientation recorded from frame 0.
            processAgif(mCaptureCount, mLastOrientation);
            // CAPTURING is reached only after a frame has been queued, which lets stopPicture rely
            // on mLastFuture being set.
            mState = STATE.CAPTURING;
            mCaptureCount++;
            mNodeCallback.onProgress(mCaptureCount);
        }
        CLog.i(AGIF_TAG, "processPicture X");
        return src;
    }

    @Override
    public void release() {
        CLog.v(AGIF_TAG, "release");
        // The pool is shut down before RenderScript is destroyed, because pending frame tasks use
        // RenderScript.
        mAgifThreadPool.shutdownSafely(AGIF_TAG, 3L);

        if (mRenderScript != null) {
            mRenderScript.destroy();
            mRenderScript = null;
        }
        super.release();
    }

    public synchronized void stopPicture() {
        // Stopping before any frame was queued only resets the state; no file is finished or
        // reported.
        if (!mState.check(STATE.CAPTURING)) {
            CLog.e(AGIF_TAG, "agif is not capturing : " + mState.name());
            mState = STATE.IDLE;
            return;
        }
        mState = STATE.IDLE;
        try {
            // Waits up to 3 seconds for the last frame task. On timeout or any task error the
            // exception is logged and the GIF is neither finished nor reported.
            boolean res = mLastFuture.get(3, TimeUnit.SECONDS);
            if (res) {
                makeAgif();
            }
        } catch (Exception e) {
            CLog.e(AGIF_TAG, "agif task future error");
        }
    }

    private void makeAgif() {
        CLog.i(AGIF_TAG, "makeAgif E");

        // A failed finish is only logged; the thumbnail and completion callbacks still run.
        boolean res = mEncoder.finish();
        if (!res) {
            CLog.e(AGIF_TAG, "QURAM : finish error");
        }
        Size thumbnailSize = mThumbnailSize;
        Bitmap lastBitmap = mLatestAgifBitmap;
        // The unrotated frame-0 bitmap is scaled to JPEG_THUMBNAIL_SIZE and compressed as JPEG at
        // quality 98. It is copied into a direct buffer and rewound so the reader starts at
        // position 0.
        if (thumbnailSize != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(lastBitmap,
                    thumbnailSize.getWidth(),
                    thumbnailSize.getHeight(),
                    true);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 98, bos);
            ByteBuffer resultThumbnail = ByteBuffer.allocateDirect(bos.size());
            resultThumbnail.put(bos.toByteArray());
            resultThumbnail.rewind();
            mNodeCallback.onThumbnail(resultThumbnail, thumbnailSize);
        } else {
            CLog.e(AGIF_TAG, "thumbnailSize is null");
        }
        if (mResultFile != null) {
            // Reports the dimensions after any orientation swap, not mAgifResultSize.
            mNodeCallback.onComplete(mResultFile, new Size(mResultWidth, mResultHeight));
        }
        mJpegDataHashMap.clear();
        CLog.i(AGIF_TAG, "makeAgif X");
    }

    private void prepareAgifEncoder(int orientation) {
        String filePath = mResultFile.getAbsolutePath();
        mLastOrientation = orientation;
        // At 90 or 270 degrees the width and height swap. For example, a 640x480 size at
        // orientation 90 gives a 480x640 GIF.
        if (orientation == 0 || orientation == 180) {
            mResultWidth = mAgifResultSize.getWidth();
            mResultHeight = mAgifResultSize.getHeight();
        } else {
            mResultWidth = mAgifResultSize.getHeight();
            mResultHeight = mAgifResultSize.getWidth();
        }
        // All settings are applied before start, which opens the output path; a start failure is
        // only logged.
        mEncoder.setMaxTaskTP(3);
        mEncoder.setDelay(mPlaySpeed);
        mEncoder.setDispose(0);
        mEncoder.setPosition(0, 0);
        mEncoder.setRepeat(0);
        mEncoder.setGlobalSize(mResultWidth, mResultHeight);
        mEncoder.setSize(mResultWidth, mResultHeight);
        mEncoder.setTransparent(-1);
        mEncoder.setWriteFunc(2);
        mEncoder.setDither(1);
        CLog.i(AGIF_TAG, "prepareAgifEncoder: mAgifImageSize is " + mAgifResultSize + ", filePath :" + filePath);
        boolean res = mEncoder.start(filePath);
        if (!res) {
            CLog.e(AGIF_TAG, "QURAM : start error");
        }
    }

    private void processAgif(final int captureCount, final int orientation) {
        // The array is read on the calling thread now, so the task keeps its own reference even
        // after the map entry is later removed.
        final byte[] nv21Data = mJpegDataHashMap.get(captureCount);
        Callable<Boolean> createGifFileTask = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CLog.i(AGIF_TAG, "processAgif E " + captureCount);
                Bitmap bitmap = ImageUtils.convertYuvToRGB(mRenderScript,
                        nv21Data,
                        mAgifResultSize.getWidth(),
                        mAgifResultSize.getHeight());

                // Frame 0 is kept before rotation, so the thumbnail has the sensor orientation.
                if (captureCount == 0) {
                    mLatestAgifBitmap = bitmap;
                }
                // Rotation maps the frame to mResultWidth x mResultHeight so it matches the size
                // the encoder was given.
                bitmap = ImageUtils.rotateBitmap(bitmap, mResultWidth, mResultHeight, orientation);

                boolean res = mEncoder.addFrameTP(bitmap);
                if (!res) {
                    CLog.e(AGIF_TAG, "QURAM : addFrame error");
                }
                // The two-argument remove deletes the entry only if it still maps to this array.
                // An entry refilled under the same index after a clear and a new prepare is left
                // alone.
                mJpegDataHashMap.remove(captureCount, nv21Data);
                CLog.i(AGIF_TAG, "processAgif X " + captureCount);
                // The task returns true even when addFrameTP fails, so stopPicture still finishes
                // the file.
                return true;
            }
        };
        mLastFuture = mAgifThreadPool.submit(createGifFileTask);
    }

    private enum STATE {
        IDLE,
        CAPTURE_PREPARED,
        CAPTURING;

        public boolean check(STATE state) {
            return this == state;
        }
    }

    /**
     * onProgress runs on the thread calling processPicture, and onThumbnail and onComplete run on
     * the thread calling stopPicture.
     */
    public interface NodeCallback {
        void onProgress(int count);

        void onThumbnail(ByteBuffer byteBuffer, Size thumbnailSize);

        void onComplete(File file, Size size);
    }
}
