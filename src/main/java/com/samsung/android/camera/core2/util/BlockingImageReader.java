package com.samsung.android.camera.core2.util;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.Locale;

/**
 * A picture ImageReader with the physical camera it takes pictures from and its reader slot (1,
 * 2 or 3 for the first, second and third picture readers, 0 for the others).
 *
 * <p>Acquiring and closing block each other on this object, so the reader can't be closed while
 * an image is being taken from it on the reader's handler thread; once closed, acquiring gives
 * null instead of throwing.
 */
public class BlockingImageReader {
    private static final CLog.Tag TAG = new CLog.Tag(BlockingImageReader.class.getSimpleName());

    private final ImageReader mImageReader;
    private final int mImageReaderType;
    private volatile String mPhysicalId;
    private boolean mClosed;

    public BlockingImageReader(ImageReader imageReader, String physicalId, int imageReaderType) {
        mImageReader = imageReader;
        mPhysicalId = physicalId;
        mImageReaderType = imageReaderType;
    }

    public void setPhysicalId(String physicalId) {
        mPhysicalId = physicalId;
    }

    public int getImageReaderType() {
        return mImageReaderType;
    }

    public int getWidth() {
        return mImageReader.getWidth();
    }

    public int getHeight() {
        return mImageReader.getHeight();
    }

    public int getImageFormat() {
        return mImageReader.getImageFormat();
    }

    public Surface getSurface() {
        return mImageReader.getSurface();
    }

    public void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        mImageReader.setOnImageAvailableListener(listener, handler);
    }

    /**
     * The next image in order, or null when there is none or the reader is closed.
     */
    public synchronized Image acquireNextImage() {
        if (mClosed) {
            CLog.w(TAG, "acquireNextImage - reader (type %d, physical id %s) is closed", mImageReaderType, mPhysicalId);
            return null;
        }
        return mImageReader.acquireNextImage();
    }

    public synchronized void close() {
        mClosed = true;
        mImageReader.close();
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "BlockingImageReader[%dx%d, format 0x%x, type %d, physical id %s]",
                getWidth(), getHeight(), getImageFormat(), mImageReaderType, mPhysicalId);
    }
}
