package com.samsung.android.camera.core2.node.jpeg;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.io.IOException;

/**
 * The JPEG node the makers get first: its JPEG carries the EXIF of the picture, read from the
 * capture result and the camera capability, with the external metadata the maker set (such as
 * the orientation of a stitched picture) taking precedence.
 */
public class ExternalJpegNode extends JpegNodeBase {
    private static final CLog.Tag EXTERNAL_JPEG_TAG = new CLog.Tag(ExternalJpegNode.class.getSimpleName());

    public ExternalJpegNode(NodeCallback nodeCallback) {
        super(200, EXTERNAL_JPEG_TAG, false, nodeCallback);
    }

    @Override
    protected byte[] onCompressed(byte[] jpeg, ImageInfo imageInfo, CompressConfiguration config) throws IOException {
        CamCapability camCapability = config.camCapability;
        JpegUtils.CamCapability exifCapability = camCapability == null ? null
                : new JpegUtils.CamCapability(camCapability.getControlAeCompensationStep(), camCapability.getLensInfoAvailableApertures());
        return writeExif(jpeg, JpegUtils.loadJpegMetadata(imageInfo, exifCapability, config.extJpegMetadata, false));
    }
}
