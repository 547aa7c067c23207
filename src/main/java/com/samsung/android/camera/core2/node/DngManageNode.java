/*
 * Turns one raw picture into a finished DNG byte array in memory. loadDngMetadata and
 * setThumbnailBuffer store the capture result, the camera capability, the raw size and an RGB
 * thumbnail under the node's lock, and processPicture reads them to write the file. writeDng fills
 * two Ifd tables first, then measures them to fix the strip offsets, and only then writes the
 * header, both directories, the raw strip and the thumbnail strip in that order. The thumbnail is
 * dropped after each picture, while the metadata stays until it is loaded again.
 */
package com.samsung.android.camera.core2.node;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.os.Build;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs a RAW_SENSOR picture (16-bit samples, rows packed) into a DNG file: the raw image in the
 * first IFD with what a raw developer needs to read it (colour filter pattern, black and white
 * levels, colour matrix, white balance as shot, orientation, exposure), and the thumbnail, 8-bit
 * RGB, in the second. The maker loads the metadata and the thumbnail of each picture before the
 * picture; the thumbnail is used for that picture only. The framework's DngCreator writes through
 * a native library that is not there off the device, so the file is written here.
 */
public class DngManageNode extends Node {
    private static final CLog.Tag DNG_MANAGE_TAG = new CLog.Tag(DngManageNode.class.getSimpleName());

    /**
     * TIFF field type codes, written into each entry's type field. The entry's count is the number
     * of values of that type, not a byte length.
     */
    private static final int TIFF_BYTE = 1;
    private static final int TIFF_ASCII = 2;
    private static final int TIFF_SHORT = 3;
    private static final int TIFF_LONG = 4;
    private static final int TIFF_RATIONAL = 5;
    private static final int TIFF_SRATIONAL = 10;

    private static final int TAG_NEW_SUBFILE_TYPE = 254;
    private static final int TAG_IMAGE_WIDTH = 256;
    private static final int TAG_IMAGE_LENGTH = 257;
    private static final int TAG_BITS_PER_SAMPLE = 258;
    private static final int TAG_COMPRESSION = 259;
    private static final int TAG_PHOTOMETRIC_INTERPRETATION = 262;
    private static final int TAG_MAKE = 271;
    private static final int TAG_MODEL = 272;
    private static final int TAG_STRIP_OFFSETS = 273;
    private static final int TAG_ORIENTATION = 274;
    private static final int TAG_SAMPLES_PER_PIXEL = 277;
    private static final int TAG_ROWS_PER_STRIP = 278;
    private static final int TAG_STRIP_BYTE_COUNTS = 279;
    private static final int TAG_PLANAR_CONFIGURATION = 284;
    private static final int TAG_DATE_TIME = 306;
    private static final int TAG_CFA_REPEAT_PATTERN_DIM = 33421;
    private static final int TAG_CFA_PATTERN = 33422;
    private static final int TAG_EXPOSURE_TIME = 33434;
    private static final int TAG_F_NUMBER = 33437;
    private static final int TAG_ISO_SPEED_RATINGS = 34855;
    private static final int TAG_FOCAL_LENGTH = 37386;
    private static final int TAG_DNG_VERSION = 50706;
    private static final int TAG_DNG_BACKWARD_VERSION = 50707;
    private static final int TAG_UNIQUE_CAMERA_MODEL = 50708;
    private static final int TAG_BLACK_LEVEL_REPEAT_DIM = 50713;
    private static final int TAG_BLACK_LEVEL = 50714;
    private static final int TAG_WHITE_LEVEL = 50717;
    private static final int TAG_COLOR_MATRIX1 = 50721;
    private static final int TAG_AS_SHOT_NEUTRAL = 50728;

    private static final int PHOTOMETRIC_RGB = 2;
    private static final int PHOTOMETRIC_CFA = 32803;
    /**
     * Covers the byte-order mark, the magic 42 and the 4-byte offset of the first IFD, so the raw
     * IFD always starts at byte 8.
     */
    private static final int TIFF_HEADER_SIZE = 8;
    /**
     * One 16-bit sample per pixel, so a 4000x3000 raw is 4000*3000*2 = 24,000,000 bytes.
     */
    private static final int RAW_BYTES_PER_SAMPLE = 2;

    private final NodeCallback mNodeCallback;
    private TotalCaptureResult mCaptureResult;
    private CamCapability mCamCapability;
    private Size mRawSize;
    /**
     * Null means the next DNG gets no thumbnail IFD at all.
     */
    private byte[] mThumbnailRgb;
    private Size mThumbnailSize;

    public DngManageNode(NodeCallback nodeCallback) {
        // The false means the node has no native peer, so the whole file is written in Java.
        super(150, DNG_MANAGE_TAG, false);
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mNodeCallback = nodeCallback;
    }

    /**
     * The result and camera the next picture's DNG tags come from, and the raw picture's size.
     */
    public synchronized void loadDngMetadata(TotalCaptureResult captureResult, CamCapability camCapability, Size rawSize) {
        // These stay until the next call, so a picture that comes without a new load reuses the
        // previous picture's tags.
        mCaptureResult = captureResult;
        mCamCapability = camCapability;
        mRawSize = rawSize;
    }

    /**
     * Takes the next picture's thumbnail from a packed NV21 frame of the given size, scaled to the
     * target size when there is one.
     */
    public synchronized void setThumbnailBuffer(DirectBuffer thumbnail, Size thumbnailSize, Size targetSize) {
        // The output takes the target size, while the source is always read at thumbnailSize.
        Size size = targetSize != null ? targetSize : thumbnailSize;
        // The buffer is handed back in the finally block even if the conversion throws.
        ByteBuffer nv21 = thumbnail.rentByteBuffer();
        nv21.rewind();
        int[] argb;
        try {
            argb = ImageUtils.convertNV21ToArgb(nv21, thumbnailSize.getWidth(), thumbnailSize.getHeight(),
                    thumbnailSize.getWidth(), thumbnailSize.getHeight());
        } finally {
            thumbnail.returnByteBuffer(nv21);
        }
        byte[] rgb = new byte[size.getWidth() * size.getHeight() * 3];
        for (int y = 0; y < size.getHeight(); y++) {
            for (int x = 0; x < size.getWidth(); x++) {
                // Nearest-neighbour sampling with integer division. Scaling 640x480 to 320x240,
                // output pixel (x 10, y 5) reads source row 5*480/240 = 10 and column 10*640/320 =
                // 20.
                int pixel = argb[(y * thumbnailSize.getHeight() / size.getHeight()) * thumbnailSize.getWidth()
                        + x * thumbnailSize.getWidth() / size.getWidth()];
                int index = (y * size.getWidth() + x) * 3;
                // Red sits in bits 16-23, green in 8-15 and blue in 0-7. Alpha is dropped, and
                // each byte cast keeps only the low 8 bits.
                rgb[index] = (byte) (pixel >> 16);
                rgb[index + 1] = (byte) (pixel >> 8);
                rgb[index + 2] = (byte) pixel;
            }
        }
        mThumbnailRgb = rgb;
        mThumbnailSize = size;
    }

    @Override
    protected synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        ImageInfo imageInfo = picture.getImageInfo();
        // A size given to loadDngMetadata takes precedence over the size in the picture's own
        // info.
        Size size = mRawSize != null ? mRawSize : imageInfo.getSize();
        int rawLength = size == null ? 0 : size.getWidth() * size.getHeight() * RAW_BYTES_PER_SAMPLE;
        // A larger buffer is allowed, and only its first rawLength bytes are copied as packed
        // rows. A missing size, zero size or short buffer reports onError and returns null, so
        // nothing goes downstream.
        if (rawLength <= 0 || picture.capacity() < rawLength) {
            CLog.e(DNG_MANAGE_TAG, "processPicture fail - raw size %s, %d bytes", size, picture.capacity());
            mNodeCallback.onError();
            return null;
        }
        byte[] raw = new byte[rawLength];
        // Rewinding before and after leaves the incoming buffer's position at 0 for any other
        // holder.
        picture.rewind();
        picture.get(raw);
        picture.rewind();

        byte[] dng = writeDng(size, raw);
        // Cleared so a later picture without its own thumbnail is written without one rather than
        // with a stale one.
        mThumbnailRgb = null;
        mThumbnailSize = null;
        CLog.i(DNG_MANAGE_TAG, "processPicture - %s raw, %d bytes of DNG", size, dng.length);
        ImageBuffer result = ImageBuffer.allocate(dng.length, new ImageInfo(imageInfo));
        result.put(dng);
        result.rewind();
        return result;
    }

    private byte[] writeDng(Size size, byte[] raw) {
        // The file layout is header | raw IFD and its values | thumbnail IFD and its values | raw
        // strip | thumbnail strip. For example, IFD sizes of 500 and 200 give rawOffset 708, and a
        // 24,000,000-byte raw puts the thumbnail at 24,000,708.
        Ifd rawIfd = createRawIfd(size);
        Ifd thumbnailIfd = mThumbnailRgb == null ? null : createThumbnailIfd();
        int rawOffset = TIFF_HEADER_SIZE + rawIfd.size() + (thumbnailIfd == null ? 0 : thumbnailIfd.size());
        // Replacing the placeholder with another 4-byte LONG keeps size() unchanged, so the
        // offsets computed above stay valid.
        rawIfd.putLong(TAG_STRIP_OFFSETS, rawOffset);
        int length = rawOffset + raw.length;
        if (thumbnailIfd != null) {
            thumbnailIfd.putLong(TAG_STRIP_OFFSETS, length);
            length += mThumbnailRgb.length;
        }

        ByteBuffer out = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        // "II" marks little-endian, followed by the magic 42 and the first IFD's offset.
        out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(TIFF_HEADER_SIZE);
        int thumbnailIfdOffset = TIFF_HEADER_SIZE + rawIfd.size();
        // The raw IFD's next-IFD field links to the thumbnail IFD, and 0 ends the chain.
        rawIfd.write(out, thumbnailIfd == null ? 0 : thumbnailIfdOffset);
        if (thumbnailIfd != null) {
            thumbnailIfd.write(out, 0);
        }
        // The strips must be written in the same order their offsets were computed; the buffer
        // then ends exactly at its capacity.
        out.put(raw);
        if (thumbnailIfd != null) {
            out.put(mThumbnailRgb);
        }
        return out.array();
    }

    private Ifd createRawIfd(Size size) {
        Ifd ifd = new Ifd();
        // NewSubfileType 0 marks the full-resolution image, and 1 on the thumbnail marks a
        // reduced-resolution one.
        ifd.putLong(TAG_NEW_SUBFILE_TYPE, 0);
        ifd.putLong(TAG_IMAGE_WIDTH, size.getWidth());
        ifd.putLong(TAG_IMAGE_LENGTH, size.getHeight());
        ifd.putShort(TAG_BITS_PER_SAMPLE, 16);
        ifd.putShort(TAG_COMPRESSION, 1);
        ifd.putShort(TAG_PHOTOMETRIC_INTERPRETATION, PHOTOMETRIC_CFA);
        ifd.putAscii(TAG_MAKE, Build.MANUFACTURER);
        ifd.putAscii(TAG_MODEL, Build.MODEL);
        // Placeholder so that size() counts this entry before writeDng knows the real offset.
        ifd.putLong(TAG_STRIP_OFFSETS, 0);
        ifd.putShort(TAG_SAMPLES_PER_PIXEL, 1);
        // A single strip holds every row, which is why one offset and one byte count are enough.
        ifd.putLong(TAG_ROWS_PER_STRIP, size.getHeight());
        // The product is formed in long, then stored as a 32-bit LONG by putLong.
        ifd.putLong(TAG_STRIP_BYTE_COUNTS, (long) size.getWidth() * size.getHeight() * RAW_BYTES_PER_SAMPLE);
        ifd.putShort(TAG_PLANAR_CONFIGURATION, 1);
        // TIFF DateTime format, 19 characters plus a NUL. It is the time of writing, not of
        // capture; Locale.UK keeps the digits ASCII.
        ifd.putAscii(TAG_DATE_TIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.UK).format(new Date()));
        ifd.putShort(TAG_CFA_REPEAT_PATTERN_DIM, 2, 2);
        ifd.put(TAG_CFA_PATTERN, TIFF_BYTE, 4, getCfaPattern());
        ifd.put(TAG_DNG_VERSION, TIFF_BYTE, 4, new byte[]{1, 4, 0, 0});
        ifd.put(TAG_DNG_BACKWARD_VERSION, TIFF_BYTE, 4, new byte[]{1, 1, 0, 0});
        ifd.putAscii(TAG_UNIQUE_CAMERA_MODEL, Build.MANUFACTURER + " " + Build.MODEL);

        CamCapability camCapability = mCamCapability;
        BlackLevelPattern blackLevelPattern = camCapability == null ? null : camCapability.getSensorBlackLevelPattern();
        if (blackLevelPattern != null) {
            ifd.putShort(TAG_BLACK_LEVEL_REPEAT_DIM, 2, 2);
            // getOffsetForIndex takes (column, row), so these come out row by row: top-left,
            // top-right, bottom-left, bottom-right, matching the 2x2 repeat dimensions.
            ifd.putLong(TAG_BLACK_LEVEL, blackLevelPattern.getOffsetForIndex(0, 0), blackLevelPattern.getOffsetForIndex(1, 0),
                    blackLevelPattern.getOffsetForIndex(0, 1), blackLevelPattern.getOffsetForIndex(1, 1));
        }
        Integer whiteLevel = camCapability == null ? null : camCapability.getSensorInfoWhiteLevel();
        // With no white level from the camera, the full 16-bit range 65535 is used.
        ifd.putLong(TAG_WHITE_LEVEL, whiteLevel != null ? whiteLevel : 0xFFFF);
        ColorSpaceTransform colorTransform = camCapability == null ? null : camCapability.getSensorColorTransform1();
        Rational[] colorMatrix = new Rational[9];
        for (int i = 0; i < colorMatrix.length; i++) {
            // Without a calibration the sensor's colours are taken for XYZ.
            colorMatrix[i] = colorTransform != null ? colorTransform.getElement(i % 3, i / 3) : new Rational(i % 4 == 0 ? 1 : 0, 1);
        }
        ifd.putRational(TAG_COLOR_MATRIX1, TIFF_SRATIONAL, colorMatrix);

        TotalCaptureResult result = mCaptureResult;
        // Each value missing from the result simply leaves its tag out, except orientation, which
        // falls back to 0 degrees.
        Rational[] neutral = SemCaptureResult.get(result, CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
        if (neutral != null) {
            ifd.putRational(TAG_AS_SHOT_NEUTRAL, TIFF_RATIONAL, neutral);
        }
        Integer jpegOrientation = SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION);
        ifd.putShort(TAG_ORIENTATION, JpegNodeBase.toExifOrientation(jpegOrientation == null ? 0 : jpegOrientation));
        Long exposureTime = SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime != null) {
            // Nanoseconds divided by 1000 give microseconds over 1,000,000. For example,
            // 16,666,666 ns becomes 16666/1000000 s, clamped to the int range.
            ifd.putRational(TAG_EXPOSURE_TIME, TIFF_RATIONAL, new Rational((int) Math.min(exposureTime / 1000, Integer.MAX_VALUE), 1000000));
        }
        Float aperture = SemCaptureResult.get(result, CaptureResult.LENS_APERTURE);
        if (aperture != null) {
            // Kept to two decimals, so f/1.8 is written as 180/100. The focal length below is
            // handled the same way, so 4.3 mm becomes 430/100.
            ifd.putRational(TAG_F_NUMBER, TIFF_RATIONAL, new Rational(Math.round(aperture * 100), 100));
        }
        Integer sensitivity = SemCaptureResult.get(result, CaptureResult.SENSOR_SENSITIVITY);
        if (sensitivity != null) {
            // ISO is a SHORT, so values above 65535 are clamped.
            ifd.putShort(TAG_ISO_SPEED_RATINGS, Math.min(sensitivity, 0xFFFF));
        }
        Float focalLength = SemCaptureResult.get(result, CaptureResult.LENS_FOCAL_LENGTH);
        if (focalLength != null) {
            ifd.putRational(TAG_FOCAL_LENGTH, TIFF_RATIONAL, new Rational(Math.round(focalLength * 100), 100));
        }
        return ifd;
    }

    private Ifd createThumbnailIfd() {
        Ifd ifd = new Ifd();
        ifd.putLong(TAG_NEW_SUBFILE_TYPE, 1);
        ifd.putLong(TAG_IMAGE_WIDTH, mThumbnailSize.getWidth());
        ifd.putLong(TAG_IMAGE_LENGTH, mThumbnailSize.getHeight());
        // Three SHORTs take 6 bytes, more than fit inline, so this value is stored after the
        // directory.
        ifd.putShort(TAG_BITS_PER_SAMPLE, 8, 8, 8);
        ifd.putShort(TAG_COMPRESSION, 1);
        ifd.putShort(TAG_PHOTOMETRIC_INTERPRETATION, PHOTOMETRIC_RGB);
        ifd.putLong(TAG_STRIP_OFFSETS, 0);
        ifd.putShort(TAG_SAMPLES_PER_PIXEL, 3);
        ifd.putLong(TAG_ROWS_PER_STRIP, mThumbnailSize.getHeight());
        // The strip is width*height*3 bytes of interleaved RGB.
        ifd.putLong(TAG_STRIP_BYTE_COUNTS, mThumbnailRgb.length);
        ifd.putShort(TAG_PLANAR_CONFIGURATION, 1);
        return ifd;
    }

    /**
     * The colours (0 red, 1 green, 2 blue) of a 2x2 block, row by row; RGGB when the camera does
     * not say.
     */
    private byte[] getCfaPattern() {
        // A missing capability, a missing arrangement, and any arrangement other than the three
        // listed below all give RGGB.
        Integer arrangement = mCamCapability == null ? null : mCamCapability.getSensorInfoColorFilterArrangement();
        switch (arrangement == null ? CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB : arrangement) {
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG:
                return new byte[]{1, 0, 2, 1};
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG:
                return new byte[]{1, 2, 0, 1};
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR:
                return new byte[]{2, 1, 1, 0};
            default:
                return new byte[]{0, 1, 1, 2};
        }
    }

    /**
     * The entries of one TIFF image file directory, in tag order, little-endian. Values longer
     * than four bytes follow the directory, each at an even offset.
     */
    private static final class Ifd {
        /**
         * TreeMap keeps entries in ascending tag order, as TIFF requires. Putting an existing tag
         * again replaces its entry.
         */
        private final Map<Integer, Entry> mEntries = new TreeMap<>();

        void put(int tag, int type, int count, byte[] value) {
            mEntries.put(tag, new Entry(type, count, value));
        }

        void putShort(int tag, int... values) {
            ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int value : values) {
                // Only the low 16 bits are kept, so 32803 is stored with the same bits even though
                // it is negative as a short.
                buffer.putShort((short) value);
            }
            put(tag, TIFF_SHORT, values.length, buffer.array());
        }

        void putLong(int tag, long... values) {
            ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (long value : values) {
                buffer.putInt((int) value);
            }
            put(tag, TIFF_LONG, values.length, buffer.array());
        }

        void putRational(int tag, int type, Rational... values) {
            ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
            for (Rational value : values) {
                // Numerator then denominator, 32 bits each. The same bytes serve RATIONAL and
                // SRATIONAL; only the type code differs.
                buffer.putInt(value.getNumerator()).putInt(value.getDenominator());
            }
            put(tag, type, values.length, buffer.array());
        }

        void putAscii(int tag, String value) {
            // The NUL is counted in the count. Characters outside ASCII become '?' under US_ASCII
            // encoding.
            byte[] bytes = (value + "\0").getBytes(StandardCharsets.US_ASCII);
            put(tag, TIFF_ASCII, bytes.length, bytes);
        }

        /**
         * The bytes of the directory and of its values.
         */
        int size() {
            // 2 bytes for the entry count, 12 per entry and 4 for the next offset, plus each value
            // longer than 4 bytes rounded up to even. For example, 5 bytes count as 6 and 20 as
            // 20.
            int size = 2 + mEntries.size() * 12 + 4;
            for (Entry entry : mEntries.values()) {
                size += entry.value.length > 4 ? (entry.value.length + 1) & ~1 : 0;
            }
            return size;
        }

        /**
         * Writes the directory at the buffer's position and its values after it.
         */
        void write(ByteBuffer out, int nextIfdOffset) {
            int start = out.position();
            // Offsets are taken from the buffer position, so they are file offsets only when the
            // buffer starts at the file's first byte, as in writeDng.
            int valueOffset = start + 2 + mEntries.size() * 12 + 4;
            out.putShort((short) mEntries.size());
            for (Map.Entry<Integer, Entry> mapEntry : mEntries.entrySet()) {
                Entry entry = mapEntry.getValue();
                out.putShort(mapEntry.getKey().shortValue()).putShort((short) entry.type).putInt(entry.count);
                if (entry.value.length <= 4) {
                    // A value of 4 bytes or fewer sits inside the entry, left-aligned and
                    // zero-padded.
                    out.put(entry.value).put(new byte[4 - entry.value.length]);
                } else {
                    out.putInt(valueOffset);
                    // Uses the same even rounding as size() and the padding loop below, so every
                    // stored offset lands where its value is written.
                    valueOffset += (entry.value.length + 1) & ~1;
                }
            }
            out.putInt(nextIfdOffset);
            for (Entry entry : mEntries.values()) {
                if (entry.value.length > 4) {
                    // Adds one zero byte after an odd-length value to keep the next value on an
                    // even offset.
                    out.put(entry.value).put(new byte[entry.value.length & 1]);
                }
            }
        }
    }

    private static final class Entry {
        final int type;
        final int count;
        final byte[] value;

        Entry(int type, int count, byte[] value) {
            this.type = type;
            this.count = count;
            this.value = value;
        }
    }

    /**
     * Called when a picture's buffer cannot hold the raw size; the node then returns null.
     */
    public interface NodeCallback {
        void onError();
    }
}
