/*
 * processPicture first reads the configuration once and picks the strides and quality. It may then
 * build and send a thumbnail, converts the NV21 pixels to ARGB and compresses them, and lets
 * onCompressed change the bytes before wrapping them in a new JPEG ImageBuffer. Progress goes to
 * the callback as 0 before the work and 100 on success; any failure reports an error code and
 * returns null, which drops the picture. writeExif and toExifOrientation are public static
 * helpers, and an onCompressed override such as ExternalJpegNode's calls writeExif to add EXIF.
 */
package com.samsung.android.camera.core2.node.jpeg;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.media.ExifInterface;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Compresses YUV pictures (NV21 layout) into JPEG as the CompressConfiguration set before the
 * picture says, sends the thumbnail first when it is asked for, and hands the JPEG on. A picture
 * that is JPEG already passes through.
 *
 * The framework's YuvImage encoder has no implementation on this host (Robolectric), so the
 * pixels are compressed by the JDK's ImageIO JPEG writer.
 */
public abstract class JpegNodeBase extends Node {
    /**
     * A static tag for the static helpers, which have no node to ask for its tag.
     */
    private static final CLog.Tag TAG = new CLog.Tag(JpegNodeBase.class.getSimpleName());

    /**
     * The only compress type the makers use: a baseline JPEG at the quality the picture was
     * requested with.
     */
    public static final int COMPRESS_TYPE_NORMAL = 0;

    /**
     * Codes passed to onError: invalid input for an unsupported format or compress type, compress
     * failure for any exception while encoding.
     */
    public static final int ERROR_INVALID_INPUT = 1;
    public static final int ERROR_COMPRESS_FAIL = 2;

    /**
     * Used when the picture's capture result carries no JPEG_QUALITY.
     */
    private static final int DEFAULT_JPEG_QUALITY = 95;
    /**
     * The JPEG writer's native metadata format, in which APP segments appear as children of
     * markerSequence.
     */
    private static final String JPEG_METADATA_FORMAT = "javax_imageio_jpeg_image_1.0";
    /**
     * The APP4 marker code, set as a decimal string on each inserted segment.
     */
    private static final int APP4_MARKER = 0xE4;
    /**
     * A JPEG segment holds at most 65535 bytes, its two length bytes included.
     */
    private static final int MAX_SEGMENT_DATA_SIZE = 65533;

    /**
     * Called without a null check for every picture, so it must not be null.
     */
    private final NodeCallback mNodeCallback;
    /**
     * Starts as the defaults, so a picture that comes before any setCompressConfiguration gets no
     * thumbnail, and its strides come from its size when it carries no StrideInfo.
     */
    private volatile CompressConfiguration mCompressConfiguration = new CompressConfiguration();

    protected JpegNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode, NodeCallback nodeCallback) {
        super(nodeId, tag, needNativeNode);
        mNodeCallback = nodeCallback;
    }

    /**
     * Applies to the pictures that come after it.
     */
    public void setCompressConfiguration(CompressConfiguration compressConfiguration) {
        mCompressConfiguration = compressConfiguration;
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        ImageInfo imageInfo = picture.getImageInfo();
        int format = imageInfo.getFormat();
        // A JPEG needs no compression and no thumbnail, so it goes on unchanged and no progress is
        // reported.
        if (format == ImageFormat.JPEG) {
            return picture;
        }
        // Read once into a local, so this picture uses one configuration throughout even if
        // setCompressConfiguration swaps it meanwhile.
        CompressConfiguration config = mCompressConfiguration;
        // The NV21 reading below is only done for these two formats; anything else, or a compress
        // type other than normal, drops the picture with ERROR_INVALID_INPUT.
        if ((format != ImageFormat.YUV_420_888 && format != ImageFormat.NV21) || config.compressType != COMPRESS_TYPE_NORMAL) {
            CLog.e(getNodeTag(), "processPicture fail - format 0x%x, compressType %d", format, config.compressType);
            mNodeCallback.onError(ERROR_INVALID_INPUT);
            return null;
        }

        // 0 is reported before the thumbnail; 100 comes only after the JPEG is built, never on
        // failure.
        mNodeCallback.onProgress(0);
        // The picture's StrideInfo tells its layout as the nodes before this one left it (the effect
        // node packs the frame, for one); the configured strides, which the makers take from the
        // frame as the camera gave it, stand in when the picture carries none.
        Size size = imageInfo.getSize();
        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
        // A 4000x3000 picture without StrideInfo and with the default strides of 0 uses rowStride
        // 4000 and heightSlice 3000; a configured rowStride of 4032 would be kept, being the
        // larger.
        int rowStride = strideInfo != null ? strideInfo.getRowStride() : Math.max(config.rowStride, size.getWidth());
        int heightSlice = strideInfo != null ? strideInfo.getHeightSlice() : Math.max(config.heightSlice, size.getHeight());
        Byte requestedQuality = SemCaptureResult.get(imageInfo.getCaptureResult(), CaptureResult.JPEG_QUALITY);
        // The Byte is widened to int here; compress later clamps the value into 1-100.
        int quality = requestedQuality != null ? requestedQuality : DEFAULT_JPEG_QUALITY;
        CLog.i(getNodeTag(), "processPicture - %s, rowStride %d, heightSlice %d, quality %d, thumbnail %b",
                size, rowStride, heightSlice, quality, config.addThumbnail);

        // Rewound before its bytes are rented so the pixels are read from the start.
        picture.rewind();
        ByteBuffer nv21 = picture.rentByteBuffer();
        try {
            // The thumbnail is made from the same NV21 bytes before the full picture is
            // compressed, so it reaches the callback first; an IOException while making it fails
            // the whole picture.
            if (config.addThumbnail) {
                sendThumbnail(nv21, size, rowStride, heightSlice, imageInfo.getCaptureResult(), config.format, quality);
            }
            // The strides go only to the conversion; compress receives exactly width x height ARGB
            // values.
            byte[] jpeg = compress(ImageUtils.convertNV21ToArgb(nv21, size.getWidth(), size.getHeight(), rowStride, heightSlice),
                    size, quality, imageInfo.getExtraDebugInfoApp4());
            // Subclasses may replace the bytes here, and the returned array, not the first one, is
            // what goes on.
            jpeg = onCompressed(jpeg, imageInfo, config);

            // Built from the input's info, then marked as JPEG with empty stride info, since the
            // compressed bytes have no row layout.
            ImageInfo jpegInfo = new ImageInfo(imageInfo);
            jpegInfo.setFormat(ImageFormat.JPEG);
            jpegInfo.setStrideInfo(ImageInfo.StrideInfo.EMPTY_STRIDE_INFO);
            // Allocated to the exact JPEG length and rewound after the put so readers start at
            // byte 0.
            ImageBuffer result = ImageBuffer.allocate(jpeg.length, jpegInfo);
            result.put(jpeg);
            result.rewind();
            mNodeCallback.onProgress(100);
            return result;
        } catch (IOException | RuntimeException e) {
            CLog.e(getNodeTag(), "processPicture fail - %s", e);
            mNodeCallback.onError(ERROR_COMPRESS_FAIL);
            return null;
        } finally {
            // Runs on every path, the failing returns included, so the rented buffer always goes
            // back.
            picture.returnByteBuffer(nv21);
        }
    }

    /**
     * What a node does with the compressed picture before it goes on, such as writing its EXIF.
     */
    protected byte[] onCompressed(byte[] jpeg, ImageInfo imageInfo, CompressConfiguration config) throws IOException {
        return jpeg;
    }

    /**
     * The thumbnail has the JPEG_THUMBNAIL_SIZE of the picture's result and the configured format:
     * packed NV21 (YUV_420_888), RGBA (FLEX_RGBA_8888) or JPEG.
     */
    private void sendThumbnail(ByteBuffer nv21, Size size, int rowStride, int heightSlice, CaptureResult captureResult,
                               int format, int quality) throws IOException {
        Size thumbnailSize = SemCaptureResult.get(captureResult, CaptureResult.JPEG_THUMBNAIL_SIZE);
        // A missing or non-positive size skips only the thumbnail; the picture is still
        // compressed.
        if (thumbnailSize == null || thumbnailSize.getWidth() <= 0 || thumbnailSize.getHeight() <= 0) {
            CLog.e(getNodeTag(), "sendThumbnail fail - thumbnailSize is %s", thumbnailSize);
            return;
        }
        // Sized for a packed NV21 frame of the thumbnail size, which is why the conversion below
        // passes the width and height as the strides.
        ByteBuffer thumbnail = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(thumbnailSize));
        // A failed resize likewise drops only the thumbnail.
        if (!ImageUtils.quramResizeNV21ToPackedNV21(nv21, thumbnail, size.getWidth(), size.getHeight(), rowStride, heightSlice,
                thumbnailSize.getWidth(), thumbnailSize.getHeight())) {
            CLog.e(getNodeTag(), "sendThumbnail fail - resize to %s", thumbnailSize);
            return;
        }
        byte[] data;
        // RGBA and JPEG both start from ARGB of the packed thumbnail; a JPEG thumbnail is
        // compressed at the picture's quality and without APP4 data.
        if (format == ImageFormat.FLEX_RGBA_8888 || format == ImageFormat.JPEG) {
            int[] argb = ImageUtils.convertNV21ToArgb(thumbnail, thumbnailSize.getWidth(), thumbnailSize.getHeight(),
                    thumbnailSize.getWidth(), thumbnailSize.getHeight());
            data = format == ImageFormat.JPEG ? compress(argb, thumbnailSize, quality, null) : toRgba(argb);
        } else {
            // Any other configured format falls back to packed NV21 and is reported as
            // YUV_420_888, so onThumbnail's format matches the bytes sent.
            format = ImageFormat.YUV_420_888;
            data = new byte[thumbnail.capacity()];
            thumbnail.get(data);
        }
        // Copied into a DirectBuffer of the exact length and rewound, so the receiver reads from
        // byte 0.
        DirectBuffer buffer = DirectBuffer.allocate(data.length);
        buffer.put(data);
        buffer.rewind();
        mNodeCallback.onThumbnail(buffer, format, thumbnailSize);
    }

    private static byte[] toRgba(int[] argb) {
        // Four bytes per pixel in R, G, B, A order: for example, 0x80102030 becomes 0x10, 0x20,
        // 0x30, 0x80.
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return rgba;
    }

    /**
     * Baseline JPEG of the pixels at the quality (1-100), with the debug data, if any, in APP4
     * segments right after the JFIF header.
     */
    private static byte[] compress(int[] argb, Size size, int quality, byte[] app4) throws IOException {
        // TYPE_INT_RGB ignores the alpha byte of each value, and setRGB reads the array with a
        // scan width equal to the picture width, so the array must hold width x height values.
        BufferedImage image = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, size.getWidth(), size.getHeight(), argb, 0, size.getWidth());
        // Takes the first JPEG writer ImageIO has; next() throws NoSuchElementException when there
        // is none, which processPicture catches as a RuntimeException.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Explicit mode must be set before setCompressionQuality may be called.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 95 becomes 0.95; out-of-range values are clamped first, so 0 becomes 0.01
            // and 120 becomes 1.0.
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            // Left null when there is no debug data, so the writer uses its default metadata.
            IIOMetadata metadata = null;
            if (app4 != null && app4.length > 0) {
                metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
                IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(JPEG_METADATA_FORMAT);
                IIOMetadataNode markerSequence = (IIOMetadataNode) tree.getElementsByTagName("markerSequence").item(0);
                org.w3c.dom.Node firstMarker = markerSequence.getFirstChild();
                // Split into chunks of at most MAX_SEGMENT_DATA_SIZE bytes, so 100000 bytes give
                // segments of 65533 and 34467. Each chunk is inserted before the same original
                // first marker, so the chunks keep their order and come ahead of the writer's own
                // markers.
                for (int offset = 0; offset < app4.length; offset += MAX_SEGMENT_DATA_SIZE) {
                    IIOMetadataNode segment = new IIOMetadataNode("unknown");
                    segment.setAttribute("MarkerTag", String.valueOf(APP4_MARKER));
                    segment.setUserObject(Arrays.copyOfRange(app4, offset, Math.min(app4.length, offset + MAX_SEGMENT_DATA_SIZE)));
                    markerSequence.insertBefore(segment, firstMarker);
                }
                // The edits reach the metadata only through setFromTree.
                metadata.setFromTree(JPEG_METADATA_FORMAT, tree);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the image stream, which flushes it into the byte array
            // before toByteArray reads it.
            try (ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(imageOutputStream);
                writer.write(null, new IIOImage(image, null, metadata), param);
            }
            return out.toByteArray();
        } finally {
            // The writer is released on success and on failure.
            writer.dispose();
        }
    }

    /**
     * Writes the EXIF of the metadata into the JPEG through ExifInterface, which edits files
     * only, so the JPEG passes through a temporary file.
     */
    public static byte[] writeExif(byte[] jpeg, JpegUtils.JpegMetadata metadata) throws IOException {
        // Each call gets its own temporary file, and finally deletes it whether the EXIF was
        // written or not.
        File file = File.createTempFile("exif", ".jpg");
        try {
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file);
            // Orientation and date-time are always written, the other tags only when the metadata
            // has them; the date is formatted in the JVM's default time zone.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(toExifOrientation(metadata.orientation)));
            exif.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.UK).format(new Date(metadata.dateTimeMillis)));
            if (metadata.size != null) {
                exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(metadata.size.getWidth()));
                exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(metadata.size.getHeight()));
            }
            if (metadata.exposureTimeNs != null) {
                // Nanoseconds become seconds: 33333333 ns is written as 0.033333333.
                exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, String.valueOf(metadata.exposureTimeNs / 1e9));
            }
            if (metadata.sensitivity != null) {
                exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, String.valueOf(metadata.sensitivity));
            }
            if (metadata.aperture != null) {
                exif.setAttribute(ExifInterface.TAG_F_NUMBER, String.valueOf(metadata.aperture));
            }
            // For example, f/1.8 gives round(200 x log2 1.8) = round(169.6) = 170, written as
            // 170/100.
            if (metadata.maxAperture != null) {
                // APEX aperture value: 2 log2(f-number).
                exif.setAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE,
                        String.format(Locale.UK, "%d/100", Math.round(200 * Math.log(metadata.maxAperture) / Math.log(2))));
            }
            if (metadata.focalLength != null) {
                // Millimetres as a rational over 1000: 4.3 mm is written as 4300/1000.
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, String.format(Locale.UK, "%d/1000", Math.round(metadata.focalLength * 1000)));
            }
            if (metadata.exposureBias != null) {
                exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, metadata.exposureBias.toString());
            }
            if (metadata.flashState != null) {
                // Only FLASH_STATE_FIRED counts as fired; every other state is written as 0.
                exif.setAttribute(ExifInterface.TAG_FLASH, metadata.flashState == CaptureResult.FLASH_STATE_FIRED ? "1" : "0");
            }
            if (metadata.awbMode != null) {
                // EXIF white balance is 0 for auto and 1 for any other AWB mode.
                exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, metadata.awbMode == CaptureResult.CONTROL_AWB_MODE_AUTO ? "0" : "1");
            }
            if (metadata.location != null) {
                double latitude = metadata.location.getLatitude();
                double longitude = metadata.location.getLongitude();
                // Coordinates are written unsigned, with N/S and E/W carrying the sign: latitude
                // -33.5 becomes 33/1,30/1,0/1000 with reference S.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(latitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
                if (metadata.location.hasAltitude()) {
                    double altitude = metadata.location.getAltitude();
                    // Altitude is likewise unsigned with a reference: -12.5 m becomes 12500/1000
                    // with reference 1, below sea level.
                    exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.format(Locale.UK, "%d/1000", Math.round(Math.abs(altitude) * 1000)));
                    exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
                }
            }
            // saveAttributes rewrites the file, which is then read back whole as the result.
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            // A failed delete is only logged; the result is still returned, or the exception still
            // thrown.
            if (!file.delete()) {
                CLog.w(TAG, "writeExif - can't delete %s", file);
            }
        }
    }

    /**
     * Degrees, minutes and seconds as the three rationals of an EXIF GPS coordinate.
     */
    private static String toExifDegrees(double coordinate) {
        // For 12.3456: degrees 12; 0.3456 x 60 = 20.736 gives minutes 20; 0.736 x 60000 = 44160
        // gives 12/1,20/1,44160/1000. The sign is dropped, and the caller writes it as the
        // reference tag.
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        return String.format(Locale.UK, "%d/1,%d/1,%d/1000", degrees, minutes, Math.round((value - minutes) * 60000));
    }

    /**
     * The EXIF orientation (the TIFF Orientation tag's value) of a picture that is shown upright
     * when turned by the clockwise degrees.
     */
    public static int toExifOrientation(int degrees) {
        // Normalised into 0-359 first, so -90 becomes 270 and 450 becomes 90; anything not a right
        // angle, such as 45, maps to normal.
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Defaults: normal compress type, zero strides (the picture's size is used instead), a
     * YUV_420_888 thumbnail format, no thumbnail, and null capability and external metadata.
     */
    public static class CompressConfiguration {
        public int compressType = COMPRESS_TYPE_NORMAL;
        /**
         * The layout of the picture as the camera gave it; see processPicture.
         */
        public int rowStride;
        public int heightSlice;
        /**
         * The format of the thumbnail: YUV_420_888 (packed NV21), FLEX_RGBA_8888 or JPEG.
         */
        public int format = ImageFormat.YUV_420_888;
        /**
         * For the EXIF values that come from the camera rather than the result.
         */
        public CamCapability camCapability;
        public boolean addThumbnail;
        /**
         * processPicture doesn't read this itself; it reaches onCompressed with the configuration,
         * where ExternalJpegNode uses it.
         */
        public JpegUtils.ExternalJpegMetadata extJpegMetadata;

        @Override
        public String toString() {
            // Leaves out the capability and the external metadata.
            return String.format(Locale.UK, "CompressConfiguration - compressType %d, rowStride %d, heightSlice %d, format 0x%x, thumbnail %b",
                    compressType, rowStride, heightSlice, format, addThumbnail);
        }
    }

    /**
     * onProgress gets 0 and 100, onError one of the ERROR_ codes, and onThumbnail the bytes with
     * the format they actually have.
     */
    public interface NodeCallback {
        void onProgress(int progress);

        void onError(int error);

        void onThumbnail(DirectBuffer thumbnail, int format, Size size);
    }
}
