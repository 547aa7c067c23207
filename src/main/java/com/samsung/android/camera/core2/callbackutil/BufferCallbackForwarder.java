package com.samsung.android.camera.core2.callbackutil;

import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Passes frames to a maker callback that takes them as ByteBuffers. With a {@link BufferForwarder}
 * set, a frame goes in one of its pooled buffers and is delivered on its threads; without one, it
 * is copied into a buffer of its own and delivered at once.
 */
public abstract class BufferCallbackForwarder<T> {
    private final T mTarget;
    private volatile BufferForwarder mBufferForwarder;

    BufferCallbackForwarder(T target) {
        mTarget = target;
    }

    public T getTarget() {
        return mTarget;
    }

    public BufferForwarder getBufferForwarder() {
        return mBufferForwarder;
    }

    public void setBufferForwarder(BufferForwarder bufferForwarder) {
        mBufferForwarder = bufferForwarder;
    }

    /**
     * Copies size bytes by fill (which writes from index 0) and delivers them; a frame too large
     * for the forwarder's buffers gets a buffer of its own.
     */
    void forward(int size, Consumer<ByteBuffer> fill, Consumer<ByteBuffer> delivery) {
        Consumer<ByteBuffer> fillFrame = buffer -> {
            fill.accept(buffer);
            buffer.position(0).limit(size);
        };
        BufferForwarder bufferForwarder = mBufferForwarder;
        if (bufferForwarder == null || size > bufferForwarder.getBufferSize()) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            fillFrame.accept(buffer);
            delivery.accept(buffer);
        } else {
            bufferForwarder.forward(fillFrame, delivery);
        }
    }

    /**
     * Preview frames, as packed NV21, for a MakerInterface.PreviewCallback. The DataInfo keeps the
     * image's own format and timestamp.
     */
    public static class PreviewBufferCallbackForwarder extends BufferCallbackForwarder<MakerInterface.PreviewCallback> {
        private PreviewBufferCallbackForwarder(MakerInterface.PreviewCallback target) {
            super(target);
        }

        /**
         * @return null for a null target
         */
        public static PreviewBufferCallbackForwarder newInstance(MakerInterface.PreviewCallback target) {
            return target == null ? null : new PreviewBufferCallbackForwarder(target);
        }

        public void onPreviewFrame(Image previewData, CamDevice camDevice) {
            Size size = new Size(previewData.getWidth(), previewData.getHeight());
            MakerInterface.PreviewCallback.DataInfo dataInfo =
                    new MakerInterface.PreviewCallback.DataInfo(size, previewData.getTimestamp(), previewData.getFormat());
            forward(ImageUtils.getNV21BufferSize(size),
                    buffer -> ImageUtils.convertFlexibleYuvToPackedNV21(previewData, ImageBuffer.wrap(buffer, false, null)),
                    buffer -> getTarget().onPreviewFrame(buffer, dataInfo, camDevice));
        }
    }

    /**
     * Burst pictures for a MakerInterface.BurstPictureCallback; the end of the burst is delivered
     * after its pictures, to the device they came from.
     */
    public static class BurstPictureBufferCallbackForwarder extends BufferCallbackForwarder<MakerInterface.BurstPictureCallback> {
        private volatile CamDevice mCamDevice;

        private BurstPictureBufferCallbackForwarder(MakerInterface.BurstPictureCallback target) {
            super(target);
        }

        /**
         * @return null for a null target
         */
        public static BurstPictureBufferCallbackForwarder newInstance(MakerInterface.BurstPictureCallback target) {
            return target == null ? null : new BurstPictureBufferCallbackForwarder(target);
        }

        public void onBurstPictureTaken(ImageBuffer pictureData, CamDevice camDevice) {
            mCamDevice = camDevice;
            ImageInfo imageInfo = pictureData.getImageInfo();
            MakerInterface.PictureDataInfo pictureDataInfo = new MakerInterface.PictureDataInfo(imageInfo.getFormat(),
                    imageInfo.getSize(), imageInfo.getCaptureResult());
            forward(pictureData.capacity(), buffer -> {
                pictureData.rewind();
                pictureData.get(buffer);
                pictureData.rewind();
            }, buffer -> getTarget().onBurstPictureTaken(buffer, pictureDataInfo, camDevice));
        }

        public void onBurstPictureCompleted(int sequenceId) {
            BufferForwarder bufferForwarder = getBufferForwarder();
            Runnable delivery = () -> getTarget().onBurstPictureCompleted(sequenceId, mCamDevice);
            if (bufferForwarder == null) {
                delivery.run();
            } else {
                bufferForwarder.forwardAfterPending(delivery);
            }
        }
    }
}
