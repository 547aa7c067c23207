package com.samsung.android.camera.core2.util;

import java.io.File;

/**
 * A file that holds an encoded picture, with the ImageInfo of that picture when it is known.
 */
public class ImageFile extends File {
    private final ImageInfo mImageInfo;

    private ImageFile(File file, ImageInfo imageInfo) {
        super(file.getPath());
        mImageInfo = imageInfo;
    }

    public static ImageFile wrap(File file, ImageInfo imageInfo) {
        return new ImageFile(file, imageInfo);
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }
}
