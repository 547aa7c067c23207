package com.samsung.android.camera.core2.util;

import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * A frame's bytes in direct memory together with the ImageInfo that says what they are.
 */
public class ImageBuffer extends DirectBuffer {
    private ImageInfo mImageInfo;

    private ImageBuffer(ByteBuffer buffer, ImageInfo imageInfo) {
        super(buffer);
        mImageInfo = imageInfo;
    }

    public static ImageBuffer allocate(int capacity, ImageInfo imageInfo) {
        return new ImageBuffer(ByteBuffer.allocateDirect(ConditionChecker.checkPositive(capacity, "capacity")), imageInfo);
    }

    /**
     * Shares the memory of the DirectBuffer, from its start; nothing is copied.
     */
    public static ImageBuffer wrap(DirectBuffer directBuffer, ImageInfo imageInfo) {
        ByteBuffer buffer = directBuffer.byteBuffer().duplicate();
        buffer.rewind();
        return new ImageBuffer(buffer, imageInfo);
    }

    /**
     * Takes the bytes between the buffer's position and limit: a copy of them when copy is set,
     * else the buffer's own memory, which must then be direct.
     */
    public static ImageBuffer wrap(ByteBuffer byteBuffer, boolean copy, ImageInfo imageInfo) {
        if (copy) {
            ImageBuffer imageBuffer = allocate(byteBuffer.remaining(), imageInfo);
            imageBuffer.byteBuffer().put(byteBuffer.duplicate()).rewind();
            return imageBuffer;
        }
        if (!byteBuffer.isDirect()) {
            throw new IllegalArgumentException("ImageBuffer.wrap - a shared ByteBuffer must be direct");
        }
        return new ImageBuffer(byteBuffer.slice(), imageInfo);
    }

    /**
     * A copy of all the source's bytes and of its ImageInfo, so it can outlive the source.
     */
    public static ImageBuffer copyFrom(ImageBuffer source) {
        ByteBuffer bytes = source.byteBuffer().duplicate();
        bytes.rewind();
        return wrap(bytes, true, source.getImageInfo() == null ? null : new ImageInfo(source.getImageInfo()));
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    void setImageInfo(ImageInfo imageInfo) {
        mImageInfo = imageInfo;
    }

    /**
     * Replaces the content with the image's planes, copied as NativeUtils copies them, and the
     * ImageInfo with the image's. The position stays at the start of the frame.
     */
    public void putAndUpdateImageInfo(Image image, TotalCaptureResult captureResult) {
        ByteBuffer buffer = byteBuffer().duplicate();
        buffer.rewind();
        NativeUtils.copyImage(image, buffer);
        mImageInfo = new ImageInfo(image, captureResult);
    }

    /**
     * Writes the bytes from the position on into the file, which is created or truncated.
     */
    public void get(File file) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            write(channel);
        }
    }

    /**
     * Writes the bytes from the position on into the file behind the descriptor, cuts the file to
     * them and closes the descriptor.
     */
    public void get(ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        try (ParcelFileDescriptor descriptor = parcelFileDescriptor) {
            FileChannel channel = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
            write(channel);
            channel.truncate(channel.position());
        }
    }

    private void write(FileChannel channel) throws IOException {
        ByteBuffer buffer = byteBuffer();
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + mImageInfo;
    }
}
