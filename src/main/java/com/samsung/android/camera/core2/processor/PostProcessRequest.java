package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.DirectBufferPool;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.MemoryUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The post processor's own copy of a caller's request, which it keeps while the request waits in
 * the queue: the caller reuses its frames as soon as process() returns. The picture goes into a
 * buffer of the main pool, or, on a device with the least memory, into a temp file that is read
 * back when the post thread first asks for the data. A sequence's depth image, which its last step
 * carries, is copied into the sub pool.
 */
public class PostProcessRequest extends ProcessRequest<ImageBuffer> {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessRequest.class.getSimpleName());
    private static final String TEMP_FILE_PREFIX = "ppp_request_";

    private final NodeChain.Key<ImageBuffer, ImageBuffer> mNodeChainKey;
    private final ImageInfo mImageInfo;
    private final DirectBufferPool mMainBufferPool;
    private final DirectBufferPool mSubBufferPool;
    private Path mTempFilePath;
    private DirectBuffer mDataBuffer;
    private ImageBuffer mData;
    private DirectBuffer mDepthBuffer;

    private PostProcessRequest(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                               ProcessRequest<ImageBuffer> processRequest,
                               DirectBufferPool mainBufferPool, DirectBufferPool subBufferPool) {
        // A request's bundle is its sequence, so the copy belongs to the same sequence.
        super((Sequence<ImageBuffer>) processRequest.getExtraBundle(), processRequest.getUsage(), null,
                processRequest.getCamCapability(), processRequest.getCurrentProcessCount(),
                processRequest.getErrorReason());
        mNodeChainKey = nodeChainKey;
        ImageBuffer data = processRequest.getData();
        mImageInfo = data != null && data.getImageInfo() != null ? new ImageInfo(data.getImageInfo()) : null;
        mMainBufferPool = mainBufferPool;
        mSubBufferPool = subBufferPool;
    }

    /**
     * An error request carries no picture and is copied as it is.
     *
     * @throws InvalidOperationException when the picture can't be written to its temp file.
     */
    public static PostProcessRequest asPostProcessRequest(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                                          ProcessRequest<ImageBuffer> processRequest,
                                                          DirectBufferPool mainBufferPool,
                                                          DirectBufferPool subBufferPool, File filesDir) {
        PostProcessRequest postProcessRequest = new PostProcessRequest(nodeChainKey, processRequest,
                mainBufferPool, subBufferPool);
        ImageBuffer data = processRequest.getData();
        if (data != null) {
            data.rewind();
            if (MemoryUtils.getDeviceMemoryLevel() <= 1) {
                postProcessRequest.mTempFilePath = filesDir.toPath().resolve(String.format(Locale.UK, "%s%d_%d_%s",
                        TEMP_FILE_PREFIX, processRequest.getSequenceId(), processRequest.getCurrentProcessCount(),
                        processRequest.getUsage()));
                try {
                    data.get(postProcessRequest.mTempFilePath.toFile());
                } catch (IOException e) {
                    FileUtils.deleteFiles(postProcessRequest.mTempFilePath);
                    throw new InvalidOperationException("can't keep " + processRequest, e);
                }
            } else {
                postProcessRequest.mDataBuffer = mainBufferPool.obtainBuffer(data.capacity());
                data.get(postProcessRequest.mDataBuffer);
            }
            data.rewind();
        }
        postProcessRequest.copyDepthImage();
        return postProcessRequest;
    }

    /**
     * Deletes what a post thread that ended unexpectedly left in filesDir.
     */
    public static void removeProcessTempFiles(File filesDir) {
        File[] tempFiles = filesDir.listFiles((dir, name) -> name.startsWith(TEMP_FILE_PREFIX));
        if (tempFiles != null) {
            for (File tempFile : tempFiles) {
                PLog.i(TAG, "removeProcessTempFiles - " + tempFile);
                FileUtils.deleteFiles(tempFile.toPath());
            }
        }
    }

    /**
     * The depth image is on the sequence, where the maker may free it once its last picture is
     * handed over, so the sequence gets a copy instead.
     */
    private void copyDepthImage() {
        ExtraBundle sequence = getExtraBundle();
        ImageBuffer depth = sequence.get(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH);
        if (depth == null || getUsage() != Usage.RESOURCE_IMAGE || getCurrentProcessCount() < getTotalProcessCount()) {
            return;
        }
        mDepthBuffer = mSubBufferPool.obtainBuffer(depth.capacity());
        depth.rewind();
        depth.get(mDepthBuffer);
        depth.rewind();
        sequence.put(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH, ImageBuffer.wrap(mDepthBuffer, depth.getImageInfo()));
    }

    /**
     * A picture kept in a temp file is read back into the main pool here, on the post thread.
     *
     * @throws InvalidOperationException when the temp file can't be read.
     */
    @Override
    public synchronized ImageBuffer getData() {
        if (mData == null && mTempFilePath != null) {
            try (FileChannel channel = FileChannel.open(mTempFilePath)) {
                mDataBuffer = mMainBufferPool.obtainBuffer((int) channel.size());
                ByteBuffer target = mDataBuffer.rentByteBuffer();
                try {
                    while (target.hasRemaining() && channel.read(target) >= 0) {
                        // reads until the buffer is full
                    }
                } finally {
                    mDataBuffer.returnByteBuffer(target);
                }
            } catch (IOException e) {
                throw new InvalidOperationException("can't read " + mTempFilePath, e);
            } finally {
                FileUtils.deleteFiles(mTempFilePath);
                mTempFilePath = null;
            }
        }
        if (mData == null && mDataBuffer != null) {
            mData = ImageBuffer.wrap(mDataBuffer, mImageInfo);
        }
        return mData;
    }

    public NodeChain.Key<ImageBuffer, ImageBuffer> getNodeChainKey() {
        return mNodeChainKey;
    }

    /**
     * The ImageInfo of the picture; null for an error request.
     */
    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public File getResultFile() {
        return getExtraBundle().get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE);
    }

    /**
     * Gives the buffers back to their pools and deletes the temp file; the request has no data
     * after this.
     */
    public synchronized void releaseData() {
        if (mDataBuffer != null) {
            mMainBufferPool.returnBuffer(mDataBuffer);
            mDataBuffer = null;
        }
        if (mDepthBuffer != null) {
            mSubBufferPool.returnBuffer(mDepthBuffer);
            mDepthBuffer = null;
        }
        if (mTempFilePath != null) {
            FileUtils.deleteFiles(mTempFilePath);
            mTempFilePath = null;
        }
        mData = null;
    }
}
