package com.samsung.android.camera.core2.node;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Puts the panorama description of a stitched picture (the photo-sphere XMP properties: how big
 * the whole panorama is and which part of it the picture holds) into the JPEG file that passes
 * through the file port, as an XMP packet in an APP1 segment after the JPEG's JFIF and EXIF
 * segments, where viewers look for it.
 */
public class XMPInjectorNode extends Node {
    private static final CLog.Tag XMP_INJECTOR_TAG = new CLog.Tag(XMPInjectorNode.class.getSimpleName());

    private static final String XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0";
    private static final String EXIF_HEADER = "Exif\0";
    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_APP0 = 0xE0;
    private static final int MARKER_APP1 = 0xE1;
    private static final int MAX_SEGMENT_LENGTH = 0xFFFF;

    private final NodeCallback mNodeCallback;
    private volatile XMPConfiguration mXMPConfiguration;

    public XMPInjectorNode(NodeCallback nodeCallback) {
        super(130, XMP_INJECTOR_TAG, false);
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mNodeCallback = nodeCallback;
    }

    public void setXMPConfiguration(XMPConfiguration xmpConfiguration) {
        mXMPConfiguration = xmpConfiguration;
    }

    /**
     * Switches the injection on or off for the pictures that follow; while off, files pass
     * unchanged.
     */
    public void setActivate(boolean activate) {
        initialize(activate);
    }

    @Override
    protected ImageFile processPictureFile(ImageFile pictureFile, ExtraBundle extraBundle) {
        XMPConfiguration configuration = mXMPConfiguration;
        if (configuration == null) {
            CLog.w(XMP_INJECTOR_TAG, "processPictureFile - no XMP configuration, %s passes unchanged", pictureFile);
            return pictureFile;
        }
        try {
            byte[] jpeg = Files.readAllBytes(pictureFile.toPath());
            Files.write(pictureFile.toPath(), insertXmp(jpeg, configuration.toXmpPacket()));
        } catch (IOException | IllegalArgumentException e) {
            CLog.e(XMP_INJECTOR_TAG, "processPictureFile fail - %s : %s", pictureFile, e);
            mNodeCallback.onError();
            return null;
        }
        CLog.i(XMP_INJECTOR_TAG, "processPictureFile - %s into %s", configuration, pictureFile);
        return pictureFile;
    }

    /**
     * The JPEG with the packet's APP1 segment after its leading JFIF (APP0) and EXIF (APP1)
     * segments.
     */
    private static byte[] insertXmp(byte[] jpeg, String xmpPacket) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != MARKER_SOI) {
            throw new IllegalArgumentException("not a JPEG");
        }
        byte[] payload = (XMP_NAMESPACE + xmpPacket).getBytes(StandardCharsets.UTF_8);
        if (payload.length + 2 > MAX_SEGMENT_LENGTH) {
            throw new IllegalArgumentException("XMP packet too long : " + payload.length);
        }
        int offset = 2;
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF && isLeadingSegment(jpeg, offset)) {
            offset += 2 + (((jpeg[offset + 2] & 0xFF) << 8) | (jpeg[offset + 3] & 0xFF));
        }
        offset = Math.min(offset, jpeg.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + payload.length + 4);
        out.write(jpeg, 0, offset);
        int segmentLength = payload.length + 2;
        out.write(new byte[]{(byte) 0xFF, (byte) MARKER_APP1, (byte) (segmentLength >> 8), (byte) segmentLength}, 0, 4);
        out.write(payload, 0, payload.length);
        out.write(jpeg, offset, jpeg.length - offset);
        return out.toByteArray();
    }

    private static boolean isLeadingSegment(byte[] jpeg, int offset) {
        int marker = jpeg[offset + 1] & 0xFF;
        if (marker == MARKER_APP0) {
            return true;
        }
        int headerStart = offset + 4;
        return marker == MARKER_APP1 && headerStart + EXIF_HEADER.length() <= jpeg.length
                && new String(jpeg, headerStart, EXIF_HEADER.length(), StandardCharsets.ISO_8859_1).equals(EXIF_HEADER);
    }

    /**
     * The panorama as it is stored: the stitched part (cropped) within the whole sweep (full),
     * and whether the sweep went up or down (1) rather than sideways (0).
     */
    public static class XMPConfiguration {
        private final Size mCroppedSize;
        private final Size mFullSize;
        private final int mVertical;

        public XMPConfiguration(Size croppedSize, Size fullSize, int vertical) {
            mCroppedSize = croppedSize;
            mFullSize = fullSize;
            mVertical = vertical;
        }

        /**
         * The stitched part is centred in the whole sweep. Panorama viewers pan sideways only, so
         * a vertical sweep is not offered to them.
         */
        String toXmpPacket() {
            return String.format(Locale.UK, "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                            + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                            + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                            + " GPano:UsePanoramaViewer=\"%s\" GPano:ProjectionType=\"cylindrical\""
                            + " GPano:CroppedAreaImageWidthPixels=\"%d\" GPano:CroppedAreaImageHeightPixels=\"%d\""
                            + " GPano:FullPanoWidthPixels=\"%d\" GPano:FullPanoHeightPixels=\"%d\""
                            + " GPano:CroppedAreaLeftPixels=\"%d\" GPano:CroppedAreaTopPixels=\"%d\"/>"
                            + "</rdf:RDF></x:xmpmeta>",
                    mVertical == 1 ? "False" : "True",
                    mCroppedSize.getWidth(), mCroppedSize.getHeight(), mFullSize.getWidth(), mFullSize.getHeight(),
                    (mFullSize.getWidth() - mCroppedSize.getWidth()) / 2, (mFullSize.getHeight() - mCroppedSize.getHeight()) / 2);
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "XMPConfiguration - cropped %s, full %s, vertical %d", mCroppedSize, mFullSize, mVertical);
        }
    }

    public interface NodeCallback {
        void onError();
    }
}
