package com.samsung.android.camera.core2.node.jpeg;

import com.samsung.android.camera.core2.util.CLog;

/**
 * The JPEG node the makers get when ExternalJpegNode can't be built: the compressed picture
 * without EXIF.
 */
public class BasicJpegNode extends JpegNodeBase {
    private static final CLog.Tag BASIC_JPEG_TAG = new CLog.Tag(BasicJpegNode.class.getSimpleName());

    public BasicJpegNode(NodeCallback nodeCallback) {
        super(201, BASIC_JPEG_TAG, false, nodeCallback);
    }
}
