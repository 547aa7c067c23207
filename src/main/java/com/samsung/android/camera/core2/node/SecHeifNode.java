/*
 * Turns a YUV_420_888 or NV21 picture into the bytes of a HEIF file through the native encoder,
 * and first hands the callback a resized thumbnail of the same picture. processPicture checks the
 * format and reads quality, orientation and thumbnail size from the picture's capture result. It
 * then sends the thumbnail, encodes, and wraps the result in an ImageBuffer whose info copies the
 * input's, with format FORMAT_HEIF and empty stride info. onInitialized queues the init command
 * with the lens facing. Failures are reported through onError with ERROR_INVALID_INPUT or
 * ERROR_ENCODE_FAIL, and the picture is dropped by returning null.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Optional;

/**
 * Encodes YUV pictures (NV21 layout) into HEIF, the picture format -1 of the makers, when they
 * save HEIF rather than JPEG; its thumbnail, packed NV21 of the result's JPEG_THUMBNAIL_SIZE, goes
 * out first. The encoder is a vendor codec library. Pictures that are encoded already pass
 * through, so the node can follow the JPEG node and only one of the two is active.
 */
public class SecHeifNode extends Node {
    private static final CLog.Tag SEC_HEIF_TAG = new CLog.Tag(SecHeifNode.class.getSimpleName());

    public static final int FORMAT_HEIF = -1;
    /**
     * Error codes for NodeCallback.onError: 1 when the input can't be encoded, 2 when the encoder
     * returns nothing or throws.
     */
    public static final int ERROR_INVALID_INPUT = 1;
    public static final int ERROR_ENCODE_FAIL = 2;

    /**
     * Used when the capture result carries no JPEG_QUALITY.
     */
    private static final int DEFAULT_QUALITY = 95;

    /**
     * (lensFacing)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {/*no-op*/};
    /**
     * (picture, its layout, quality, orientation) -> the HEIF file's bytes, null on failure
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_ENCODE =
            new NativeNode.Command<DirectBuffer>(101, DirectBuffer.class, BufferInfo.class, Integer.class, Integer.class) {/*no-op*/};

    private final CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;

    public SecHeifNode(CamCapability camCapability, NodeCallback nodeCallback) {
        super(210, SEC_HEIF_TAG, true);
        ConditionChecker.checkNotNull(camCapability, "camCapability");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mCamCapability = camCapability;
        mNodeCallback = nodeCallback;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        // The command goes into the map before super.onInitialized is called, so the base class
        // gets it along with any commands already there.
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mCamCapability.getLensFacing()});
        super.onInitialized(nativePostInitCommands);
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        ImageInfo imageInfo = picture.getImageInfo();
        int format = imageInfo.getFormat();
        // Already encoded pictures return as they are, with no callback, so a JPEG from an earlier
        // node passes through untouched.
        if (format == ImageFormat.JPEG || format == FORMAT_HEIF) {
            return picture;
        }
        // Only the two YUV layouts with a known size can be described by BufferInfo; any other
        // format, or a missing size, ends in onError and null, so nothing downstream gets this
        // picture.
        if ((format != ImageFormat.YUV_420_888 && format != ImageFormat.NV21) || imageInfo.getSize() == null) {
            CLog.e(SEC_HEIF_TAG, "processPicture fail - format 0x%x, size %s", format, imageInfo.getSize());
            mNodeCallback.onError(ERROR_INVALID_INPUT);
            return null;
        }
        CaptureResult captureResult = imageInfo.getCaptureResult();
        Byte quality = SemCaptureResult.get(captureResult, CaptureResult.JPEG_QUALITY);
        // A missing orientation becomes 0, while a missing quality stays null until the encode
        // call falls back to DEFAULT_QUALITY.
        Integer orientation = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION)).orElse(0);
        BufferInfo bufferInfo = new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo());
        CLog.i(SEC_HEIF_TAG, "processPicture - %s, quality %s, orientation %d", bufferInfo, quality, orientation);

        mNodeCallback.onProgress(0);
        // Rewound so the resize and the encode get the buffer at position 0, whatever an earlier
        // node left.
        picture.rewind();
        // The thumbnail goes out before encoding starts; a missing or non-positive thumbnail size
        // only skips it, and the encode still happens.
        sendThumbnail(picture, bufferInfo, SemCaptureResult.get(captureResult, CaptureResult.JPEG_THUMBNAIL_SIZE));
        DirectBuffer heif;
        try {
            // quality is a Byte, so 90 from the result is passed as the int 90, and null gives 95.
            heif = nativeCall(NATIVE_COMMAND_ENCODE, picture, bufferInfo, quality != null ? (int) quality : DEFAULT_QUALITY, orientation);
        } catch (InvalidOperationException e) {
            CLog.e(SEC_HEIF_TAG, "processPicture fail - %s", e);
            heif = null;
        }
        // A null return and an InvalidOperationException are handled alike, both ending in
        // ERROR_ENCODE_FAIL and null.
        if (heif == null) {
            mNodeCallback.onError(ERROR_ENCODE_FAIL);
            return null;
        }
        // The copy keeps the input's capture result and size; only format and stride change, since
        // the HEIF bytes have no rows.
        ImageInfo heifInfo = new ImageInfo(imageInfo);
        heifInfo.setFormat(FORMAT_HEIF);
        heifInfo.setStrideInfo(ImageInfo.StrideInfo.EMPTY_STRIDE_INFO);
        mNodeCallback.onProgress(100);
        return ImageBuffer.wrap(heif, heifInfo);
    }

    /**
     * Resizes the picture, read with its row stride and height slice, into a packed NV21 buffer of
     * thumbnailSize and hands it to onThumbnail; a failure only logs, so the encode goes on.
     */
    private void sendThumbnail(ImageBuffer picture, BufferInfo bufferInfo, Size thumbnailSize) {
        if (thumbnailSize == null || thumbnailSize.getWidth() <= 0 || thumbnailSize.getHeight() <= 0) {
            CLog.w(SEC_HEIF_TAG, "sendThumbnail skipped - thumbnailSize is %s", thumbnailSize);
            return;
        }
        DirectBuffer thumbnail = ImageUtils.resizeNV21ToPackedNV21(picture, bufferInfo.width, bufferInfo.height,
                bufferInfo.rowStride, bufferInfo.heightSlice, thumbnailSize);
        if (thumbnail != null) {
            mNodeCallback.onThumbnail(thumbnail, ImageFormat.YUV_420_888, thumbnailSize);
        } else {
            CLog.e(SEC_HEIF_TAG, "sendThumbnail fail - resize to %s", thumbnailSize);
        }
    }

    /**
     * onProgress gets 0 before the work and 100 after a successful encode, with no values in
     * between.
     */
    public interface NodeCallback {
        void onProgress(int progress);

        void onError(int error);

        void onThumbnail(DirectBuffer thumbnail, int format, Size size);
    }
}
