package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the device layer: the physical camera of an output, reader reuse, and the pieces
 * that join a picture's capture result with its images.
 */
public class CamDeviceUtils {
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceUtils.class.getSimpleName());

    private CamDeviceUtils() {
    }

    /**
     * @return the physical camera id the output of this surface was configured with, or null
     *         when it has none or the surface is not an output of the list
     */
    public static String getPhysicalId(List<Pair<OutputConfiguration, String>> outputConfigurationList, Surface surface) {
        if (outputConfigurationList != null) {
            for (Pair<OutputConfiguration, String> outputConfiguration : outputConfigurationList) {
                if (outputConfiguration.first.getSurfaces().contains(surface)) {
                    return outputConfiguration.second;
                }
            }
        }
        return null;
    }

    /**
     * A reader can be kept for a new session when it makes images of the size and format asked.
     */
    static boolean checkBlockingImageReader(BlockingImageReader blockingImageReader, Size size, int format) {
        return blockingImageReader != null && size != null
                && blockingImageReader.getWidth() == size.getWidth()
                && blockingImageReader.getHeight() == size.getHeight()
                && blockingImageReader.getImageFormat() == format;
    }

    /**
     * What is known of a picture request when it is made: how many images it targets (pictures,
     * thumbnail and depth), whether one is a thumbnail, the callbacks, and its place in a
     * multi-picture list (index from 1, of total).
     */
    static class PictureRequestInfo {
        private final int mPicTargetCount;
        private final boolean mHasThumbnail;
        private final CallbackHolder<?> mCallbackHolder;
        private final int mPictureIndex;
        private final int mTotalPictureCount;

        PictureRequestInfo(int picTargetCount, boolean hasThumbnail, CallbackHolder<?> callbackHolder,
                           int pictureIndex, int totalPictureCount) {
            mPicTargetCount = picTargetCount;
            mHasThumbnail = hasThumbnail;
            mCallbackHolder = callbackHolder;
            mPictureIndex = pictureIndex;
            mTotalPictureCount = totalPictureCount;
        }

        int getPicTargetCount() {
            return mPicTargetCount;
        }

        int getPictureIndex() {
            return mPictureIndex;
        }

        int getTotalPictureCount() {
            return mTotalPictureCount;
        }
    }

    /**
     * The callbacks a picture request answers to: its picture callback (single, multi or burst)
     * and, when it asked for them, the thumbnail and picture depth callbacks.
     */
    static class CallbackHolder<T> {
        private final T mCallback;
        private final CamDevice.ThumbnailCallback mThumbnailCallback;
        private final CamDevice.PictureDepthCallback mPictureDepthCallback;

        CallbackHolder(T callback, CamDevice.ThumbnailCallback thumbnailCallback,
                       CamDevice.PictureDepthCallback pictureDepthCallback) {
            mCallback = callback;
            mThumbnailCallback = thumbnailCallback;
            mPictureDepthCallback = pictureDepthCallback;
        }

        T getCallback() {
            return mCallback;
        }

        CamDevice.ThumbnailCallback getThumbnailCallback() {
            return mThumbnailCallback;
        }

        CamDevice.PictureDepthCallback getPictureDepthCallback() {
            return mPictureDepthCallback;
        }
    }

    /**
     * One picture, found by its sensor timestamp: the capture result with its request's info, and
     * the images of the same timestamp waiting to be sent. Result and images arrive on different
     * threads in any order; images can be sent once the result is there, and the picture is done
     * when as many images as the request targeted have been sent.
     */
    static class PictureData {
        private final long mTimestamp;
        private final List<ImageGroup> mImageGroups = new ArrayList<>();
        private TotalCaptureResult mCaptureResult;
        private PictureRequestInfo mPictureRequestInfo;
        private int mDrainedImageCount;
        private boolean mDiscarded;

        PictureData(TotalCaptureResult captureResult, PictureRequestInfo pictureRequestInfo) {
            this(captureResult.get(CaptureResult.SENSOR_TIMESTAMP));
            setPictureMetaData(captureResult, pictureRequestInfo);
        }

        PictureData(long timestamp) {
            mTimestamp = timestamp;
        }

        synchronized void setPictureMetaData(TotalCaptureResult captureResult, PictureRequestInfo pictureRequestInfo) {
            mCaptureResult = captureResult;
            mPictureRequestInfo = pictureRequestInfo;
        }

        synchronized void addImageGroup(ImageGroup imageGroup) {
            imageGroup.mPictureData = this;
            mImageGroups.add(imageGroup);
        }

        long getTimestamp() {
            return mTimestamp;
        }

        synchronized boolean isPossibleToDrainImageGroups() {
            return mPictureRequestInfo != null && !mImageGroups.isEmpty();
        }

        synchronized Iterable<ImageGroup> getImageGroups() {
            return new ArrayList<>(mImageGroups);
        }

        synchronized CallbackHolder<?> getCallbackHolder() {
            return mPictureRequestInfo.mCallbackHolder;
        }

        synchronized boolean hasThumbnailTarget() {
            return mPictureRequestInfo.mHasThumbnail;
        }

        synchronized int getPictureIndex() {
            return mPictureRequestInfo.getPictureIndex();
        }

        synchronized int getTotalPictureCount() {
            return mPictureRequestInfo.getTotalPictureCount();
        }

        /**
         * The waiting images leave this picture: sent, or with force, closed unsent, and the
         * picture is given up.
         */
        synchronized void drainImageGroups(boolean force) {
            if (force) {
                mImageGroups.forEach(ImageGroup::closeImage);
                mDiscarded = true;
            }
            mDrainedImageCount += mImageGroups.size();
            mImageGroups.clear();
        }

        synchronized boolean isDrainedAll() {
            return mDiscarded || (mPictureRequestInfo != null && mDrainedImageCount >= mPictureRequestInfo.getPicTargetCount());
        }

        synchronized TotalCaptureResult getCaptureResult() {
            return mCaptureResult;
        }

        synchronized String dumpDebugString() {
            return String.format(Locale.UK, "PictureData(timestamp %d, result %b, waiting images %d, sent %d of %s)",
                    mTimestamp, mCaptureResult != null, mImageGroups.size(), mDrainedImageCount,
                    mPictureRequestInfo == null ? "?" : String.valueOf(mPictureRequestInfo.getPicTargetCount()));
        }

        /**
         * An image of the picture with the reader it came from; type 0 picture, 1 thumbnail, 2
         * picture depth. The image is the reader's until it is taken or closed.
         */
        static class ImageGroup {
            private final int mType;
            private final BlockingImageReader mImageReader;
            private Image mImage;
            private PictureData mPictureData;

            ImageGroup(int type, Image image, BlockingImageReader imageReader) {
                mType = type;
                mImage = image;
                mImageReader = imageReader;
            }

            int getType() {
                return mType;
            }

            /**
             * Copies the image, with the picture's capture result and reader slot, into an
             * ImageBuffer and closes it; null when the reader has closed the image first.
             */
            ImageBuffer takeImageBuffer() {
                synchronized (mImageReader) {
                    if (mImage == null) {
                        return null;
                    }
                    try {
                        ImageInfo imageInfo = new ImageInfo(mImage, mPictureData.getCaptureResult());
                        imageInfo.setImageReaderType(mImageReader.getImageReaderType());
                        return ImageBuffer.wrap(NativeUtils.getDirectBufferfromImage(mImage), imageInfo);
                    } catch (IllegalStateException e) {
                        CLog.e(TAG, "takeImageBuffer - image of %s is gone : %s", mImageReader, e);
                        return null;
                    } finally {
                        closeImage();
                    }
                }
            }

            void closeImage() {
                synchronized (mImageReader) {
                    if (mImage != null) {
                        mImage.close();
                        mImage = null;
                    }
                }
            }
        }
    }
}
