package com.samsung.android.camera.core2.device;

import android.media.ImageReader;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the preview, depth, thumbnail and picture ImageReaders of a session. Each create method
 * builds or reuses one reader, and each clear method closes it and drops any table entry for it.
 */
class CamDeviceImpl extends CamDevice {
    private ImageReader mMainPreviewImageReader;
    private ImageReader mSubPreviewImageReader;
    private ImageReader mPreviewDepthImageReader;
    private BlockingImageReader mPictureDepthImageReader;
    private BlockingImageReader mThumbnailImageReader;

    /**
     * ConcurrentHashMap rejects null keys and values, so only non-null readers and callbacks may
     * be stored here.
     */
    private final Map<ImageReader, CamDevice.PreviewCallback> mPreviewCbMappingTable = new ConcurrentHashMap<>();
    private final Map<ImageReader, CamDevice.PreviewDepthCallback> mPreviewDepthCbMappingTable = new ConcurrentHashMap<>();
    /**
     * Holds at most one BlockingImageReader per picture request type. Putting a new reader for a
     * type replaces the entry for that type.
     */
    private final Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> mPicImageReaderMap = new ConcurrentHashMap<>();

    private final CLog.Tag TAG;

    /**
     * Picks the handler that each reader's image-available listener runs on, through
     * getImageReaderHandler.
     */
    private enum ImageReaderHandlerType {
        MAIN_PREVIEW,
        SUB_PREVIEW,
        FIRST_COMPRESSED_PICTURE,
        FIRST_UNCOMPRESSED_PICTURE,
        FIRST_RAW_PICTURE,
        SECOND_COMPRESSED_PICTURE,
        SECOND_UNCOMPRESSED_PICTURE,
        SECOND_RAW_PICTURE,
        THIRD_COMPRESSED_PICTURE,
        THIRD_UNCOMPRESSED_PICTURE,
        THIRD_RAW_PICTURE,
        PREVIEW_DEPTH,
        PICTURE_DEPTH,
        THUMBNAIL,
    }

    //image reader
    private void createThirdCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        // Reuses the current reader when its size and format still match, and then only the
        // physical id changes. Otherwise the old reader is closed and replaced.
        BlockingImageReader imageReader = getThirdCompPicImageReader();
        if (CamDeviceUtils.checkBlockingImageReader(imageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThirdCompPicImageReader - reuse");
            imageReader.setPhysicalId(config.getPhysicalId());
        } else {
            // The old reader is closed and removed from the map before the new one is put, so a
            // replaced reader is never left open.
            clearThirdCompPicImageReader();

            CLog.i(TAG, "createThirdCompPicImageReader - create");
            // Up to 5 images can be acquired from this reader at once. ImageReader.newInstance
            // rejects a width, height or count below 1.
            imageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 5),
                    config.getPhysicalId(),
                    3);
            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.THIRD_COMP, imageReader);
            imageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, imageReader, 0), getImageReaderHandler(ImageReaderHandlerType.THIRD_COMPRESSED_PICTURE));
        }
    }

    private void createThirdUnCompPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader imageReader = getThirdUnCompPicImageReader();
        if (CamDeviceUtils.checkBlockingImageReader(imageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThirdUnCompPicImageReader - reuse");
            imageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearThirdUnCompPicImageReader();

            // The buffer depth comes from mYuvPictureImageReaderMaxImageCnt instead of the fixed 5
            // used for the compressed reader, so that count must be at least 1.
            CLog.i(TAG, "createThirdUnCompPicImageReader - create(cnt:%d)", mYuvPictureImageReaderMaxImageCnt);
            imageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), mYuvPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    3);
            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.THIRD_UN_COMP, imageReader);
            imageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, imageReader, 0), getImageReaderHandler(ImageReaderHandlerType.THIRD_UNCOMPRESSED_PICTURE));
        }
    }

    private void createThirdRawPicImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        BlockingImageReader imageReader = getThirdRawPicImageReader();
        if (CamDeviceUtils.checkBlockingImageReader(imageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThirdRawPicImageReader - reuse");
            imageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearThirdRawPicImageReader();

            // The buffer depth comes from mRawPictureImageReaderMaxImageCnt, which must be at
            // least 1 for newInstance to accept it.
            CLog.i(TAG, "createThirdRawPicImageReader - create(cnt:%d)", mRawPictureImageReaderMaxImageCnt);
            imageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), mRawPictureImageReaderMaxImageCnt),
                    config.getPhysicalId(),
                    3);
            mPicImageReaderMap.put(CamDeviceRequestOptions.PictureRequestType.THIRD_RAW, imageReader);
            imageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, imageReader, 0), getImageReaderHandler(ImageReaderHandlerType.THIRD_RAW_PICTURE));
        }
    }

    /**
     * This always builds a new reader that holds at most 3 images. Unlike the picture readers, it
     * has no size and format reuse check.
     */
    private void createPreviewDepthImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        CLog.i(TAG, "createPreviewDepthImageReader");
        mPreviewDepthImageReader = ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 3);
        mPreviewDepthImageReader.setOnImageAvailableListener(new CamDevicePrevTypeImgAvailableCallback(this, 10), getImageReaderHandler(ImageReaderHandlerType.PREVIEW_DEPTH));
    }

    /**
     * Follows the same reuse rule as the picture readers. The reader is kept in its own field
     * rather than in mPicImageReaderMap, so the map-based clear methods never touch it.
     */
    private void createPictureDepthImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        if (CamDeviceUtils.checkBlockingImageReader(mPictureDepthImageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createPictureDepthImageReader - reuse");
            mPictureDepthImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearPictureDepthImageReader();

            CLog.i(TAG, "createPictureDepthImageReader - create");
            mPictureDepthImageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 5), config.getPhysicalId(), 0);
            mPictureDepthImageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, mPictureDepthImageReader, 2), getImageReaderHandler(ImageReaderHandlerType.PICTURE_DEPTH));
        }
    }

    private void createThumbnailImageReader(CamDevice.SessionConfig.ImageCbConfig config) throws CamDeviceException {
        if (CamDeviceUtils.checkBlockingImageReader(mThumbnailImageReader, config.getImageSize(), config.getImageFormat())) {
            CLog.i(TAG, "createThumbnailImageReader - reuse");
            mThumbnailImageReader.setPhysicalId(config.getPhysicalId());
        } else {
            clearThumbnailImageReader();

            CLog.i(TAG, "createThumbnailImageReader - create");
            mThumbnailImageReader = new BlockingImageReader(ImageReader.newInstance(config.getImageSize().getWidth(), config.getImageSize().getHeight(), config.getImageFormat(), 5), config.getPhysicalId(), 0);
            mThumbnailImageReader.setOnImageAvailableListener(new CamDevicePicTypeImgAvailableCallback(this, mThumbnailImageReader, 1), getImageReaderHandler(ImageReaderHandlerType.THUMBNAIL));
        }
    }

    private void clearMainPreviewImageReader() {
        if (mMainPreviewImageReader != null) {
            // The table is keyed by the reader instance, so the entry must be removed while the
            // field still refers to it.
            mPreviewCbMappingTable.remove(mMainPreviewImageReader);

            // Locking on the reader makes the close and the nulling of the field exclusive with
            // any other block that synchronizes on the same reader object.
            synchronized (mMainPreviewImageReader) {
                CLog.i(TAG, "clearMainPreviewImageReader");

                mMainPreviewImageReader.close();
                mMainPreviewImageReader = null;
            }
        }
    }

    private void clearSubPreviewImageReader() {
        if (mSubPreviewImageReader != null) {
            mPreviewCbMappingTable.remove(mSubPreviewImageReader);

            synchronized (mSubPreviewImageReader) {
                CLog.i(TAG, "clearSubPreviewImageReader");

                mSubPreviewImageReader.close();
                mSubPreviewImageReader = null;
            }
        }
    }

    /**
     * Does nothing when the getter yields null. Otherwise it closes the reader and drops its map
     * entry, so the next create call builds a fresh reader.
     */
    private void clearFirstCompPicImageReader() {
        Optional.ofNullable(getFirstCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP);
        });
    }

    private void clearFirstUnCompPicImageReader() {
        Optional.ofNullable(getFirstUnCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP);
        });
    }

    private void clearFirstRawPicImageReader() {
        Optional.ofNullable(getFirstRawPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.FIRST_RAW);
        });
    }

    private void clearSecondCompPicImageReader() {
        Optional.ofNullable(getSecondCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.SECOND_COMP);
        });
    }

    private void clearSecondUnCompPicImageReader() {
        Optional.ofNullable(getSecondUnCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP);
        });
    }

    private void clearSecondRawPicImageReader() {
        Optional.ofNullable(getSecondRawPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.SECOND_RAW);
        });
    }

    private void clearThirdCompPicImageReader() {
        Optional.ofNullable(getThirdCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.THIRD_COMP);
        });
    }

    private void clearThirdUnCompPicImageReader() {
        Optional.ofNullable(getThirdUnCompPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.THIRD_UN_COMP);
        });
    }

    private void clearThirdRawPicImageReader() {
        Optional.ofNullable(getThirdRawPicImageReader()).ifPresent(imageReader -> {
            imageReader.close();
            mPicImageReaderMap.remove(CamDeviceRequestOptions.PictureRequestType.THIRD_RAW);
        });
    }

    /**
     * Uses the same order as the preview readers: first the depth callback entry keyed by this
     * reader is dropped, then the reader is closed under its own lock.
     */
    private void clearPreviewDepthImageReader() {
        if (mPreviewDepthImageReader != null) {
            mPreviewDepthCbMappingTable.remove(mPreviewDepthImageReader);

            synchronized (mPreviewDepthImageReader) {
                CLog.i(TAG, "clearPreviewDepthImageReader");

                mPreviewDepthImageReader.close();
                mPreviewDepthImageReader = null;
            }
        }
    }

    /**
     * There is no table entry to remove for this reader. It is only closed under its own lock, and
     * then the field is nulled.
     */
    private void clearPictureDepthImageReader() {
        if (mPictureDepthImageReader != null) {
            synchronized (mPictureDepthImageReader) {
                CLog.i(TAG, "clearPictureDepthImageReader");

                mPictureDepthImageReader.close();
                mPictureDepthImageReader = null;
            }
        }
    }

    /**
     * Like the picture depth reader, the thumbnail reader has no map entry. It is closed under its
     * own lock, and then the field is nulled.
     */
    private void clearThumbnailImageReader() {
        if (mThumbnailImageReader != null) {
            synchronized (mThumbnailImageReader) {
                CLog.i(TAG, "clearThumbnailImageReader");

                mThumbnailImageReader.close();
                mThumbnailImageReader = null;
            }
        }
    }
}
