package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.io.IOException;

/**
 * Writes the EXIF of a JPEG that was made outside the JPEG node (a stitched panorama), from the
 * metadata the maker loaded for it, through ExifInterface as the JPEG node does. The maker sets
 * the configuration before each picture; pictures that are not JPEG, and JPEGs without a
 * configuration, pass unchanged.
 */
public class ExifManageNode extends Node {
    private static final CLog.Tag EXIF_MANAGE_TAG = new CLog.Tag(ExifManageNode.class.getSimpleName());

    /**
     * The EXIF of the JPEG becomes that of the configuration's metadata.
     */
    public static final int WRITE_TYPE_OVERWRITE = 100;

    private final NodeCallback mNodeCallback;
    private volatile ExifConfiguration mExifConfiguration;

    public ExifManageNode(NodeCallback nodeCallback) {
        super(120, EXIF_MANAGE_TAG, false);
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mNodeCallback = nodeCallback;
    }

    public void setExifConfiguration(ExifConfiguration exifConfiguration) {
        mExifConfiguration = exifConfiguration;
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        ExifConfiguration configuration = mExifConfiguration;
        ImageInfo imageInfo = picture.getImageInfo();
        if (imageInfo.getFormat() != ImageFormat.JPEG || configuration == null || configuration.jpegMetadata == null) {
            CLog.w(EXIF_MANAGE_TAG, "processPicture - %s passes unchanged, configuration %s", imageInfo, configuration);
            return picture;
        }
        if (configuration.writeType != WRITE_TYPE_OVERWRITE) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture fail - unknown write type %d", configuration.writeType);
            mNodeCallback.onError();
            return null;
        }
        try {
            byte[] jpeg = new byte[picture.capacity()];
            picture.rewind();
            picture.get(jpeg);
            picture.rewind();
            byte[] result = JpegNodeBase.writeExif(jpeg, configuration.jpegMetadata);
            CLog.i(EXIF_MANAGE_TAG, "processPicture - %s", configuration.jpegMetadata);
            ImageBuffer exifPicture = ImageBuffer.allocate(result.length, new ImageInfo(imageInfo));
            exifPicture.put(result);
            exifPicture.rewind();
            return exifPicture;
        } catch (IOException | RuntimeException e) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture fail - %s", e);
            mNodeCallback.onError();
            return null;
        }
    }

    public static class ExifConfiguration {
        public int writeType;
        public JpegUtils.JpegMetadata jpegMetadata;

        @Override
        public String toString() {
            return "ExifConfiguration - writeType " + writeType + ", " + jpegMetadata;
        }
    }

    public interface NodeCallback {
        void onError();
    }
}
