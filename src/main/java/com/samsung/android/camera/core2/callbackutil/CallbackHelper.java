/*
 * Static helpers pass camera-core capture results on to maker callback interfaces without holding
 * any state. Each helper logs the call under the given tag, and returns quietly if the callback or
 * a required argument is null. Data-bearing helpers then branch on the image format. ImageBuffer
 * data is copied into a newly allocated direct ByteBuffer, with YUV_420_888 repacked to NV21 on
 * the thumbnail and ST paths, and the result is sent with a DataInfo or PictureDataInfo built from
 * the buffer's ImageInfo. An unsupported format is logged as an error and the callback is not
 * called.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.ImageFormat;
import android.media.Image;
import android.net.Uri;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CLog.Tag;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Provide safe and unified way to callback.
 */
public class CallbackHelper {

    /**
     * Thumbnail forwarding comes in two forms. The ImageBuffer overloads copy the data into a
     * buffer the callback keeps, while the ByteBuffer overloads hand the caller's own buffer
     * through untouched.
     */
    public static final class ThumbnailCallbackHelper {

        /**
         * Called when thumbnail data is ready. YUV data is repacked to NV21, other supported formats are copied as is.
         * A format of -1 is forwarded like JPEG.
         */
        public static void onThumbnailTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.ThumbnailCallback thumbnailCallback, ImageBuffer
                thumbnailData, CamDevice camDevice) {
            // The callback is logged as its identity hash in hex rather than through toString, so
            // the same instance can be matched across log lines whatever its toString prints.
            CLog.i(tag, "ThumbnailCallbackHelper onThumbnailTaken - ThumbnailCallback(%s), thumbnailData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), thumbnailData, camDevice);
            // A null callback or null data ends the call after the entry log, before any buffer is
            // allocated; the receiver gets no notice.
            if (thumbnailCallback == null || thumbnailData == null) {
                return;
            }

            // One ImageInfo supplies the format that picks the branch, the stride info that picks
            // copy or conversion, and the size reported in DataInfo.
            ImageInfo thumbnailDataImageInfo = thumbnailData.getImageInfo();
            switch (thumbnailDataImageInfo.getFormat()) {
                // A format of -1 shares the plain-copy branch with FLEX_RGBA_8888 and JPEG, so its
                // bytes reach the callback unconverted.
                case -1:
                case ImageFormat.FLEX_RGBA_8888:
                case ImageFormat.JPEG:
                    // The destination is sized from capacity() rather than from the bytes
                    // remaining, so it can take the whole source once the source is rewound to
                    // position 0.
                    ByteBuffer thumbnailBuffer = ByteBuffer.allocateDirect(thumbnailData.capacity());
                    // Rewinding first makes the copy start at byte 0, whatever position the
                    // producer left the source at.
                    thumbnailData.rewind();
                    thumbnailData.get(thumbnailBuffer);
                    // The source is rewound again after the read so later readers of the same
                    // ImageBuffer start from the beginning.
                    thumbnailData.rewind();
                    // Filling the destination moves its position forward; rewinding sets it back
                    // to 0 so the callback reads the copy from its first byte.
                    thumbnailBuffer.rewind();
                    // The callback receives the new direct buffer, not the source, so its data
                    // does not change when the source ImageBuffer is reused.
                    thumbnailCallback.onThumbnailTaken(thumbnailBuffer,
                            new MakerInterface.ThumbnailCallback.DataInfo(thumbnailDataImageInfo.getFormat(), thumbnailDataImageInfo.getSize()), camDevice);
                    break;
                // YUV frames do not take the plain copy; they are rewritten into a packed NV21
                // buffer first.
                case ImageFormat.YUV_420_888:
                    // The output is sized by getNV21BufferSize for the reported width and height,
                    // not by the source capacity, because its layout is packed NV21 rather than
                    // the source's stride layout.
                    ByteBuffer thumbnailNv21Buffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(thumbnailDataImageInfo.getSize()));
                    thumbnailData.rewind();
                    // If the stride info says the data is already packed, the bytes are copied as
                    // they are. Otherwise convertNV21ToPackedNV21 rewrites them into the new
                    // buffer.
                    if (thumbnailDataImageInfo.getStrideInfo().isPackedFormat()) {
                        thumbnailData.get(thumbnailNv21Buffer);
                    } else {
                        // The new direct buffer is wrapped as an ImageBuffer only so it can serve
                        // as the conversion's target; the ByteBuffer itself is what gets
                        // forwarded.
                        ImageUtils.convertNV21ToPackedNV21(thumbnailData, ImageBuffer.wrap(thumbnailNv21Buffer, false, null));
                    }
                    // Both buffers are rewound, as in the plain-copy branch: the source for its
                    // owner and the NV21 copy for the callback.
                    thumbnailData.rewind();
                    thumbnailNv21Buffer.rewind();
                    // DataInfo still carries the source format value YUV_420_888, although the
                    // buffer now holds packed NV21 bytes.
                    thumbnailCallback.onThumbnailTaken(thumbnailNv21Buffer,
                            new MakerInterface.ThumbnailCallback.DataInfo(thumbnailDataImageInfo.getFormat(), thumbnailDataImageInfo.getSize()), camDevice);
                    break;
                // Any other format is only logged; the callback is not called, so that thumbnail
                // never reaches it.
                default:
                    CLog.e(tag, "ThumbnailCallbackHelper onThumbnailTaken - unsupported thumbnailFormat %d", thumbnailDataImageInfo.getFormat());
            }
        }

        /**
         * Called when thumbnail data is ready. The buffer is forwarded without copying.
         */
        public static void onThumbnailTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.ThumbnailCallback thumbnailCallback, ByteBuffer
                thumbnailData, int thumbnailFormat, android.util.Size thumbnailSize, CamDevice camDevice) {
            // Only the callback identity and device are logged here; the ByteBuffer is not, unlike
            // the ImageBuffer overload.
            CLog.i(tag, "ThumbnailCallbackHelper onThumbnailTaken - thumbnailCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), camDevice);
            // thumbnailSize is checked as well as the buffer, because DataInfo is built straight
            // from it and nothing else supplies a size here.
            if (thumbnailCallback == null || thumbnailData == null || thumbnailSize == null) {
                return;
            }

            // The format comes from the caller, not from the buffer, so the value passed is the
            // only thing deciding whether the call goes through.
            switch (thumbnailFormat) {
                case -1:
                // YUV_420_888 is accepted here without any NV21 repacking. The callback gets the
                // bytes in whatever layout the caller's buffer has.
                case ImageFormat.YUV_420_888:
                case ImageFormat.FLEX_RGBA_8888:
                case ImageFormat.JPEG:
                    // The caller's ByteBuffer is forwarded as is, with its current position and
                    // limit, and the callback shares it with the caller.
                    thumbnailCallback.onThumbnailTaken(thumbnailData,
                            new MakerInterface.ThumbnailCallback.DataInfo(thumbnailFormat, thumbnailSize), camDevice);
                    break;
                default:
                    CLog.e(tag, "ThumbnailCallbackHelper onThumbnailTaken - unsupported thumbnailFormat %d", thumbnailFormat);
            }
        }

        /**
         * Called when draft thumbnail data is ready. Only YUV data is supported and it is repacked to NV21.
         */
        public static void onDraftThumbnailTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.ThumbnailCallback thumbnailCallback, ImageBuffer draftThumbnailData,
                                                 CamDevice camDevice) {
            // Draft thumbnails take the same logging and null checks as full thumbnails, but
            // accept fewer formats.
            CLog.i(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - ThumbnailCallback(%s), draftThumbnailData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(thumbnailCallback)), draftThumbnailData, camDevice);
            if (thumbnailCallback == null || draftThumbnailData == null) {
                return;
            }
            ImageInfo draftThumbnailDataImageInfo = draftThumbnailData.getImageInfo();
            // Only YUV_420_888 is handled for drafts; JPEG, FLEX_RGBA_8888 and -1, which the
            // full-thumbnail path takes, fall to the error branch here.
            switch (draftThumbnailDataImageInfo.getFormat()) {
                case ImageFormat.YUV_420_888:
                    // The draft is repacked exactly like a full YUV thumbnail: an NV21-sized
                    // direct buffer, then a straight copy or a conversion depending on packing.
                    ByteBuffer draftThumbnailBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(draftThumbnailDataImageInfo.getSize()));
                    draftThumbnailData.rewind();
                    if (draftThumbnailDataImageInfo.getStrideInfo().isPackedFormat()) {
                        draftThumbnailData.get(draftThumbnailBuffer);
                    } else {
                        ImageUtils.convertNV21ToPackedNV21(draftThumbnailData, ImageBuffer.wrap(draftThumbnailBuffer, false, null));
                    }
                    draftThumbnailData.rewind();
                    draftThumbnailBuffer.rewind();
                    // The draft goes to onDraftThumbnailTaken on the same callback object, so one
                    // receiver handles both the draft and the final thumbnail.
                    thumbnailCallback.onDraftThumbnailTaken(draftThumbnailBuffer,
                            new MakerInterface.ThumbnailCallback.DataInfo(draftThumbnailDataImageInfo.getFormat(), draftThumbnailDataImageInfo.getSize()), camDevice);
                    break;
                default:
                    // A draft in any other format is dropped after this log, and the callback is
                    // not told.
                    CLog.e(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - unsupported thumbnailFormat %d", draftThumbnailDataImageInfo.getFormat());
            }
        }

        /**
         * Called when draft thumbnail data is ready. Only YUV data is supported; the buffer is forwarded without copying.
         */
        public static void onDraftThumbnailTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.ThumbnailCallback thumbnailCallback, ByteBuffer
                draftThumbnailData, int thumbnailFormat, android.util.Size thumbnailSize, CamDevice camDevice) {
            CLog.i(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - thumbnailCallback(%s), camDevice: %s", Integer.toHexString(System.identityHashCode(thumbnailCallback)), camDevice);
            // As in the full-thumbnail ByteBuffer overload, a null size ends the call, because
            // DataInfo needs one.
            if (thumbnailCallback == null || draftThumbnailData == null || thumbnailSize == null) {
                return;
            }

            switch (thumbnailFormat) {
                // Only YUV_420_888 is forwarded, and the caller's buffer is passed without a copy
                // or repacking.
                case ImageFormat.YUV_420_888:
                    thumbnailCallback.onDraftThumbnailTaken(draftThumbnailData, new MakerInterface.ThumbnailCallback.DataInfo(thumbnailFormat, thumbnailSize), camDevice);
                    break;
                default:
                    CLog.e(tag, "ThumbnailCallbackHelper onDraftThumbnailTaken - unsupported thumbnailFormat %d", thumbnailFormat);
                    break;
            }
        }
    }

    /**
     * Picture helpers cover the main capture result, the in-progress result, post-processing
     * results and simple status events for a MakerInterface.PictureCallback.
     */
    public static class PictureCallbackHelper {

        /**
         * Called when a picture is taken. The picture data is copied into a new direct buffer.
         */
        public static void onPictureTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, ImageBuffer pictureData,
                                          ExtraBundle extraBundle, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onPictureTaken - pictureCallback(%s), pictureData %s, camDevice: %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), pictureData, camDevice);
            // A null callback or null data ends the call after logging, so no copy is made.
            if (pictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo onPictureTakenData = pictureData.getImageInfo();
            switch (onPictureTakenData.getFormat()) {
                // -1, YUV_420_888 and JPEG all take the same plain copy here. YUV is not repacked
                // on this path, so the callback gets the source layout.
                case -1:
                case ImageFormat.YUV_420_888:
                case ImageFormat.JPEG:
                    // The copy is sized from capacity() so the whole buffer fits once the source
                    // is rewound to position 0.
                    ByteBuffer onPictureTakenBuffer = ByteBuffer.allocateDirect(pictureData.capacity());
                    pictureData.rewind();
                    pictureData.get(onPictureTakenBuffer);
                    // The source is rewound after the read, and the copy is rewound just below so
                    // the callback reads from byte 0.
                    pictureData.rewind();
                    onPictureTakenBuffer.rewind();
                    // The processed option comes from extraBundle under INFO_PROCESSED_OPTION. If
                    // the key is present with 2, the value sent is 2; if get returns null, 0 is
                    // sent.
                    pictureCallback.onPictureTaken(onPictureTakenBuffer,
                            new MakerInterface.PictureDataInfo(onPictureTakenData.getFormat(), onPictureTakenData.getSize(), onPictureTakenData.getCaptureResult(),
                                    extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION).intValue() : 0),
                            camDevice);
                    break;
                default:
                    CLog.e(tag, "PictureCallbackHelper onPictureTaken - unsupported pictureFormat %d", onPictureTakenData.getFormat());
            }
        }

        /**
         * Called with picture data that is still being processed. The picture data is copied into a new direct buffer.
         */
        public static void onProcessingPictureTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, ImageBuffer
                pictureData, ExtraBundle extraBundle, CamDevice camDevice) {
            // The processing variant logs under its own name so the two picture paths can be told
            // apart in logs.
            CLog.i(tag, "PictureCallbackHelper onProcessingPictureTaken - pictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), pictureData, camDevice);
            if (pictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo onProcessingPictureTakenData = pictureData.getImageInfo();
            // It accepts the same formats and makes the same copy as onPictureTaken; only the
            // callback method differs.
            switch (onProcessingPictureTakenData.getFormat()) {
                case -1:
                case ImageFormat.YUV_420_888:
                case ImageFormat.JPEG:
                    ByteBuffer onProcessingPictureTakenBuffer = ByteBuffer.allocateDirect(pictureData.capacity());
                    pictureData.rewind();
                    pictureData.get(onProcessingPictureTakenBuffer);
                    pictureData.rewind();
                    onProcessingPictureTakenBuffer.rewind();
                    // The data goes to onProcessingPictureTaken, with the processed option taken
                    // from extraBundle the same way, falling back to 0.
                    pictureCallback.onProcessingPictureTaken(onProcessingPictureTakenBuffer,
                            new MakerInterface.PictureDataInfo(onProcessingPictureTakenData.getFormat(), onProcessingPictureTakenData.getSize(),
                                    onProcessingPictureTakenData.getCaptureResult(), extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extraBundle.get(ExtraBundle
                                    .INFO_PROCESSED_OPTION).intValue() : 0),
                            camDevice);
                    break;
                default:
                    CLog.e(tag, "PictureCallbackHelper onProcessingPictureTaken - unsupported pictureFormat %d", onProcessingPictureTakenData.getFormat());
            }
        }

        /**
         * Called when draft postprocessing is completed. Nothing is forwarded without a resultUri.
         */
        public static void onDraftPostProcessingPictureTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, Uri
                resultUri, File resultFile, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onDraftPostProcessingPictureTaken - pictureCallback(%s), resultUri %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), resultUri, camDevice);
            // Only the Uri is required. resultFile may be null and is passed to the callback as it
            // is.
            if (pictureCallback == null || resultUri == null) {
                return;
            }

            // Nothing is copied or checked beyond the nulls above; the Uri and File objects go
            // straight through.
            pictureCallback.onDraftPostProcessingPictureTaken(resultUri, resultFile, camDevice);
        }

        /**
         * Called when postprocessing is completed. Nothing is forwarded without a resultFile.
         */
        public static void onPostProcessingPictureTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, File resultFile,
                                                        CamDevice camDevice) {
            // This call carries no image data; only the File, and the device, travel to the
            // callback.
            CLog.i(tag, "PictureCallbackHelper onPostProcessingPictureTaken - pictureCallback(%s), resultFile %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), resultFile, camDevice);
            // Here the File is the required value, so a null File drops the call even though a
            // callback is present.
            if (pictureCallback == null || resultFile == null) {
                return;
            }
            pictureCallback.onPostProcessingPictureTaken(resultFile, camDevice);
        }

        /**
         * Forwards an error reason to the picture callback.
         */
        public static void onError(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, int reason, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onError - pictureCallback(%s), reason %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), reason, camDevice);
            // Optional.ofNullable gives the null check: a null callback means the lambda never
            // runs, while the reason code is passed unchanged.
            Optional.ofNullable(pictureCallback).ifPresent(callback -> callback.onError(reason, camDevice));
        }

        /**
         * Forwards the processing progress to the picture callback.
         */
        public static void onProgress(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, int progress, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onProgress - pictureCallback(%s), progress %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), progress, camDevice);
            // The progress value is passed on without checking its range, so the callback sees
            // exactly what the caller gave.
            Optional.ofNullable(pictureCallback).ifPresent(callback -> callback.onProgress(progress, camDevice));
        }

        /**
         * Forwards the processing frame collection progress to the picture callback.
         */
        public static void onProcessingFrameCollected(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, int progress, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onProcessingFrameCollected - pictureCallback(%s), progress %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), progress, camDevice);
            // This forwards frame-collection progress unchanged, on the same null-tolerant pattern
            // as onProgress.
            Optional.ofNullable(pictureCallback).ifPresent(callback -> callback.onProcessingFrameCollected(progress, camDevice));
        }

        /**
         * Called when post processing frame collection is completed.
         */
        public static void onPostProcessingFrameCollectionCompleted(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, CamDevice camDevice) {
            CLog.i(tag, "PictureCallbackHelper onPostProcessingFrameCollectionCompleted - pictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);
            // This sends a completion signal with only the device, and does nothing when the
            // callback is null.
            Optional.ofNullable(pictureCallback).ifPresent(callback -> callback.onPostProcessingFrameCollectionCompleted(camDevice));
        }

        /**
         * Forwards the shutter timestamp to the picture callback.
         */
        public static void onShutter(@androidx.annotation.NonNull Tag tag, MakerInterface.PictureCallback pictureCallback, Long timeStamp, CamDevice camDevice) {
            // The timestamp is not logged here, only the callback and device.
            CLog.i(tag, "PictureCallbackHelper onShutter - pictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(pictureCallback)), camDevice);
            // timeStamp is a boxed Long and is not checked, so a null timestamp reaches the
            // callback as null.
            Optional.ofNullable(pictureCallback).ifPresent(callback -> callback.onShutter(timeStamp, camDevice));
        }
    }

    /**
     * Status helpers relay the post processor's active and ready signals to a
     * MakerInterface.PostProcessorStatusCallback.
     */
    public static class PostProcessorStatusCallbackHelper {

        /**
         * Called when the post processor becomes active.
         */
        public static void onPostProcessorActive(@androidx.annotation.NonNull Tag tag, MakerInterface.PostProcessorStatusCallback postProcessorStatusCallback,
                                                 CamDevice camDevice) {
            // This helper logs the callback through its toString instead of an identity hash,
            // unlike the picture helpers.
            CLog.i(tag, "PostProcessorCallbackHelper onPostProcessorActive - PostProcessorCallbackHelper %s, camDevice %s",
                    postProcessorStatusCallback, camDevice);
            // A null callback is skipped; otherwise onPostProcessorActive is called with just the
            // device.
            Optional.ofNullable(postProcessorStatusCallback).ifPresent(callback -> callback.onPostProcessorActive(camDevice));
        }

        /**
         * Called when the post processor is ready.
         */
        public static void onPostProcessorReady(@androidx.annotation.NonNull Tag tag, MakerInterface.PostProcessorStatusCallback postProcessorStatusCallback,
                                                CamDevice camDevice) {
            CLog.i(tag, "PostProcessorCallbackHelper onPostProcessorReady - PostProcessorCallbackHelper %s, camDevice %s",
                    postProcessorStatusCallback, camDevice);
            // The ready signal follows the same pattern as the active signal and carries no other
            // data.
            Optional.ofNullable(postProcessorStatusCallback).ifPresent(callback -> callback.onPostProcessorReady(camDevice));
        }
    }

    /**
     * These helpers serve MakerInterface.STPictureCallback, covering errors, sequence completion,
     * picture data and completion or cancel events.
     */
    public static class STPictureCallbackHelper {

        /**
         * Forwards an error to the STPictureCallback.
         */
        public static void onError(@androidx.annotation.NonNull Tag tag, MakerInterface.STPictureCallback sTPictureCallback, int error, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallback onError - sTPictureCallback(%s), error %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), error, camDevice);
            // The error code is passed unchanged, and nothing happens when the callback is null.
            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> callback.onError(error, camDevice));
        }

        /**
         * Called when a capture sequence is completed; forwarded as onPictureSequenceCompleted.
         */
        public static void onCaptureSequenceCompleted(@androidx.annotation.NonNull Tag tag, MakerInterface.STPictureCallback sTPictureCallback, int
                sequenceId, long frameNumber, CamDevice camDevice) {
            // frameNumber appears only in the log; the callback is not given it.
            CLog.i(tag, "STPictureCallbackHelper onCaptureSequenceCompleted - sTPictureCallback(%s), sequenceId %d, framenumber %d, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), sequenceId, frameNumber, camDevice);
            // A capture-sequence completion is delivered under a different callback name,
            // onPictureSequenceCompleted, with only the sequence id and device.
            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> callback.onPictureSequenceCompleted(sequenceId, camDevice));
        }

        /**
         * Called with unprocessed picture data. YUV data is repacked to NV21, other supported formats are copied as is.
         */
        public static void onUnProcessedPictureTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.STPictureCallback sTPictureCallback, ImageBuffer
                pictureData, ExtraBundle extraBundle, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onUnProcessedPictureTaken - sTPictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), pictureData, camDevice);
            // A null callback or null data returns before any allocation.
            if (sTPictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo onPictureTakenData = pictureData.getImageInfo();
            switch (onPictureTakenData.getFormat()) {
                // On the ST path, unlike PictureCallbackHelper, YUV data is repacked into packed
                // NV21 before it is delivered.
                case ImageFormat.YUV_420_888:
                    ByteBuffer onPictureTakenNv21Buffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(onPictureTakenData.getSize()));
                    pictureData.rewind();
                    // If the data is already packed it is copied directly; otherwise
                    // convertNV21ToPackedNV21 writes it into the NV21-sized buffer.
                    if (onPictureTakenData.getStrideInfo().isPackedFormat()) {
                        pictureData.get(onPictureTakenNv21Buffer);
                    } else {
                        ImageUtils.convertNV21ToPackedNV21(pictureData, ImageBuffer.wrap(onPictureTakenNv21Buffer, false, null));
                    }
                    pictureData.rewind();
                    onPictureTakenNv21Buffer.rewind();

                    // This five-argument PictureDataInfo also carries getImageReaderType(), which
                    // the ST onPictureTaken path does not pass. The processed option still falls
                    // back to 0 when absent.
                    MakerInterface.PictureDataInfo nv21Info = new MakerInterface.PictureDataInfo(onPictureTakenData.getFormat(), onPictureTakenData.getSize(),
                            onPictureTakenData.getCaptureResult(), extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION)
                            .intValue() : 0, onPictureTakenData.getImageReaderType());
                    sTPictureCallback.onUnProcessedPictureTaken(onPictureTakenNv21Buffer, nv21Info, camDevice);
                    break;
                case -1:
                // -1 and JPEG are copied byte for byte into a capacity-sized direct buffer, with
                // no conversion.
                case ImageFormat.JPEG:
                    ByteBuffer onPictureTakenBuffer = ByteBuffer.allocateDirect(pictureData.capacity());
                    pictureData.rewind();
                    pictureData.get(onPictureTakenBuffer);
                    pictureData.rewind();
                    onPictureTakenBuffer.rewind();

                    // This is built the same way as the NV21 case, including the image reader
                    // type, so both branches describe the data the same way.
                    MakerInterface.PictureDataInfo info = new MakerInterface.PictureDataInfo(onPictureTakenData.getFormat(), onPictureTakenData.getSize(),
                            onPictureTakenData.getCaptureResult(), extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION)
                            .intValue() : 0, onPictureTakenData.getImageReaderType());
                    sTPictureCallback.onUnProcessedPictureTaken(onPictureTakenBuffer, info, camDevice);
                    break;
                default:
                    // An unsupported format is only logged, and onUnProcessedPictureTaken is not
                    // called.
                    CLog.e(tag, "STPictureCallbackHelper onUnProcessedPictureTaken - unsupported pictureFormat %d", onPictureTakenData.getFormat());
            }
        }

        /**
         * Called when a picture is taken. YUV data is repacked to NV21, other supported formats are copied as is.
         */
        public static void onPictureTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.STPictureCallback sTPictureCallback, ImageBuffer pictureData,
                                          ExtraBundle extraBundle, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onPictureTaken - sTPictureCallback(%s), pictureData %s, camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), pictureData, camDevice);
            if (sTPictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo onPictureTakenData = pictureData.getImageInfo();
            // The branching matches onUnProcessedPictureTaken: YUV is repacked, while -1 and JPEG
            // are copied.
            switch (onPictureTakenData.getFormat()) {
                case ImageFormat.YUV_420_888:
                    // This buffer is sized for packed NV21 from the image size, not from the
                    // source's capacity.
                    ByteBuffer onPictureTakenBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(onPictureTakenData.getSize()));
                    pictureData.rewind();
                    if (onPictureTakenData.getStrideInfo().isPackedFormat()) {
                        pictureData.get(onPictureTakenBuffer);
                    } else {
                        ImageUtils.convertNV21ToPackedNV21(pictureData, ImageBuffer.wrap(onPictureTakenBuffer, false, null));
                    }
                    pictureData.rewind();
                    onPictureTakenBuffer.rewind();
                    // The four-argument PictureDataInfo omits the image reader type; the processed
                    // option falls back to 0 when extraBundle lacks it.
                    sTPictureCallback.onPictureTaken(onPictureTakenBuffer,
                            new MakerInterface.PictureDataInfo(onPictureTakenData.getFormat(), onPictureTakenData.getSize(), onPictureTakenData.getCaptureResult(),
                                    extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION).intValue() : 0),
                            camDevice);
                    break;
                case -1:
                case ImageFormat.JPEG:
                    // A second buffer name is needed because both switch cases share one scope;
                    // this one is sized from the source capacity.
                    ByteBuffer onPictureTakenBuffer2 = ByteBuffer.allocateDirect(pictureData.capacity());
                    pictureData.rewind();
                    pictureData.get(onPictureTakenBuffer2);
                    pictureData.rewind();
                    onPictureTakenBuffer2.rewind();

                    // The copy is sent with the original format value, so the receiver can tell
                    // JPEG from -1.
                    sTPictureCallback.onPictureTaken(onPictureTakenBuffer2,
                            new MakerInterface.PictureDataInfo(onPictureTakenData.getFormat(), onPictureTakenData.getSize(), onPictureTakenData.getCaptureResult(),
                                    extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION).intValue() : 0),
                            camDevice);
                    break;
                default:
                    CLog.e(tag, "STPictureCallbackHelper onPictureTaken - unsupported pictureFormat %d", onPictureTakenData.getFormat());
            }
        }

        /**
         * Called when taking a picture is completed.
         */
        public static void onPictureTakeCompleted(@androidx.annotation.NonNull Tag tag, MakerInterface.STPictureCallback sTPictureCallback, Uri resultUri, File
                resultFile, Integer groupId, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onPictureTakeCompleted - sTPictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);
            // resultUri, resultFile and groupId are passed as given, nulls included; only the
            // callback itself is checked.
            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> callback.onPictureTakeCompleted(resultUri, resultFile, groupId, camDevice));
        }

        /**
         * Called when taking a picture is canceled.
         */
        public static void onPictureTakeCanceled(@androidx.annotation.NonNull Tag tag, MakerInterface.STPictureCallback sTPictureCallback, CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onPictureTakeCanceled - sTPictureCallback(%s), camDevice : %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);
            // A cancel carries nothing but the device.
            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> callback.onPictureTakeCanceled(camDevice));
        }

        /**
         * Forwards the shutter timestamp to the STPictureCallback.
         */
        public static void onShutter(@androidx.annotation.NonNull Tag tag, MakerInterface.STPictureCallback sTPictureCallback, Long timeStamp,
                                     CamDevice camDevice) {
            CLog.i(tag, "STPictureCallbackHelper onShutter - sTPictureCallback(%s), camDevice %s",
                    Integer.toHexString(System.identityHashCode(sTPictureCallback)), camDevice);
            // As in the picture helper, the Long timestamp is passed on without a null check.
            Optional.ofNullable(sTPictureCallback).ifPresent(callback -> callback.onShutter(timeStamp, camDevice));
        }
    }

    /**
     * Raw capture forwarding accepts only RAW_SENSOR data and always copies it.
     */
    public static final class RawPictureCallbackHelper {

        /**
         * Called when a RAW picture is taken. Only RAW_SENSOR data is supported and it is copied into a new direct buffer.
         */
        public static void onPictureTaken(@androidx.annotation.NonNull Tag tag, MakerInterface.RawPictureCallback rawPictureCallback, ImageBuffer
                pictureData, ExtraBundle extraBundle, CamDevice camDevice) {
            // The callback is logged with toString here, not with an identity hash.
            CLog.i(tag, "RawPictureCallbackHelper onPictureTaken - rawPictureCallback %s, pictureData %s, camDevice %s",
                    rawPictureCallback, pictureData, camDevice);
            if (rawPictureCallback == null || pictureData == null) {
                return;
            }

            ImageInfo onRawPictureTakenData = pictureData.getImageInfo();
            switch (onRawPictureTakenData.getFormat()) {
                // Only RAW_SENSOR is accepted; every other format, YUV and JPEG included, goes to
                // the error branch.
                case ImageFormat.RAW_SENSOR:
                    // The raw bytes are copied in full into a direct buffer sized from capacity(),
                    // after rewinding the source, and are not repacked.
                    ByteBuffer onRawPictureTakenBuffer = ByteBuffer.allocateDirect(pictureData.capacity());
                    pictureData.rewind();
                    pictureData.get(onRawPictureTakenBuffer);
                    pictureData.rewind();
                    onRawPictureTakenBuffer.rewind();
                    // The format is written as the RAW_SENSOR constant, which in this branch
                    // equals the value read from ImageInfo.
                    rawPictureCallback.onPictureTaken(onRawPictureTakenBuffer,
                            new MakerInterface.PictureDataInfo(ImageFormat.RAW_SENSOR, onRawPictureTakenData.getSize(), onRawPictureTakenData.getCaptureResult(),
                                    extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION) != null ? extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION).intValue() : 0),
                            camDevice);
                    break;
                default:
                    CLog.e(tag, "RawPictureCallbackHelper onPictureTaken - unsupported pictureFormat: %d", onRawPictureTakenData.getFormat());
            }
        }
    }

    public static class PreviewCallbackHelper {

        /**
         * Called when the camera preview data is ready. Only YUV frames are forwarded.
         */
        public static void onPreviewFrame(@androidx.annotation.NonNull Tag tag, BufferCallbackForwarder.PreviewBufferCallbackForwarder
                previewCallbackForwarder, Image previewData, CamDevice camDevice) {
            // Unlike the other helpers, this one logs nothing on entry; only a frame in an
            // unsupported format produces a log line.
            if (previewCallbackForwarder == null || previewData == null) {
                return;
            }

            // The format is read from the android.media.Image itself, since preview frames come as
            // Image rather than ImageBuffer.
            switch (previewData.getFormat()) {
                case ImageFormat.YUV_420_888:
                    // The Image object itself goes to the forwarder, with no copy made by this
                    // helper.
                    previewCallbackForwarder.onPreviewFrame(previewData, camDevice);
                    break;
                default:
                    CLog.e(tag, "PreviewCallbackHelper onPreviewFrame - unsupported previewFormat %d", previewData.getFormat());
            }
        }
    }

    /**
     * Burst helpers deliver through a BurstPictureBufferCallbackForwarder, either via its buffer
     * forwarder or straight to its target.
     */
    public static final class BurstPictureCallbackHelper {

        /**
         * Called when a burst picture sequence has started.
         */
        public static void onBurstPictureStarted(@androidx.annotation.NonNull Tag tag, BufferCallbackForwarder.BurstPictureBufferCallbackForwarder
                burstPictureCallbackForwarder, int sequenceId, CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper onBurstPictureStarted - burstPictureCallbackForwarder %s sequenceId %d camDevice %s",
                    burstPictureCallbackForwarder, sequenceId, camDevice);
            // getTarget() is cast to MakerInterface.BurstPictureCallback; a target of another type
            // would throw ClassCastException inside the lambda.
            Optional.ofNullable(burstPictureCallbackForwarder).ifPresent(callback -> ((MakerInterface.BurstPictureCallback) callback.getTarget()).onBurstPictureStarted(sequenceId, camDevice));
        }

        /**
         * Called when a burst picture sequence has completed.
         */
        public static void onBurstPictureCompleted(@androidx.annotation.NonNull Tag tag, BufferCallbackForwarder.BurstPictureBufferCallbackForwarder
                burstPictureCallbackForwarder, int sequenceId, CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper onBurstPictureCompleted - burstPictureCallbackForwarder %s sequenceId %d camDevice %s",
                    burstPictureCallbackForwarder, sequenceId, camDevice);
            // Completion takes one of two routes. If a buffer forwarder exists, the forwarder's
            // own onBurstPictureCompleted is called with only the sequence id; otherwise the
            // target is called directly with the device.
            if (burstPictureCallbackForwarder != null) {
                if (burstPictureCallbackForwarder.getBufferForwarder() != null) {
                    burstPictureCallbackForwarder.onBurstPictureCompleted(sequenceId);
                } else {
                    burstPictureCallbackForwarder.getTarget().onBurstPictureCompleted(sequenceId, camDevice);
                }
            }
        }

        /**
         * Called when burst picture data is ready. Only JPEG data is supported; without a buffer forwarder
         * the data is copied and sent to the target directly.
         */
        public static void onBurstPictureTaken(@androidx.annotation.NonNull Tag tag, BufferCallbackForwarder.BurstPictureBufferCallbackForwarder
                burstPictureCallbackForwarder, ImageBuffer pictureData, CamDevice camDevice) {
            CLog.i(tag, "BurstPictureCallbackHelper onBurstPictureTaken - burstPictureCallbackForwarder %s, pictureData %s, camDevice %s",
                    burstPictureCallbackForwarder, pictureData, camDevice);
            // A null forwarder or null data returns before any format check.
            if (burstPictureCallbackForwarder == null || pictureData == null) {
                return;
            }

            ImageInfo onBurstPictureData = pictureData.getImageInfo();
            switch (onBurstPictureData.getFormat()) {
                // Only JPEG burst frames are delivered; other formats are logged and dropped.
                case ImageFormat.JPEG:
                    // If a buffer forwarder is present, the ImageBuffer itself goes to the
                    // forwarder, and this helper makes no copy.
                    if (burstPictureCallbackForwarder.getBufferForwarder() != null) {
                        burstPictureCallbackForwarder.onBurstPictureTaken(pictureData, camDevice);
                    } else {
                        // The E and X log lines bracket the direct path, so its timing can be read
                        // from the log.
                        CLog.i(tag, "direct forward without bufferForwarder E");
                        // Without a buffer forwarder, the frame is copied into a capacity-sized
                        // direct buffer, starting from byte 0 after the rewind below.
                        ByteBuffer onBurstPictureBuffer = ByteBuffer.allocateDirect(pictureData.capacity());
                        pictureData.rewind();
                        pictureData.get(onBurstPictureBuffer);
                        // Only the destination is rewound after the copy; the source is left at
                        // the position the read moved it to.
                        onBurstPictureBuffer.rewind();
                        // The three-argument PictureDataInfo carries format, size and capture
                        // result, with no processed option, since this method has no ExtraBundle.
                        burstPictureCallbackForwarder.getTarget().onBurstPictureTaken(onBurstPictureBuffer,
                                new MakerInterface.PictureDataInfo(onBurstPictureData.getFormat(), onBurstPictureData.getSize(), onBurstPictureData.getCaptureResult()),
                                camDevice);
                        CLog.i(tag, "direct forward without bufferForwarder  X");
                    }
                    break;
                default:
                    // A non-JPEG burst frame is logged and never reaches the forwarder or its
                    // target.
                    CLog.e(tag, "BurstPictureCallbackHelper onBurstPictureTaken - unsupported pictureFormat %d", onBurstPictureData.getFormat());
            }
        }
    }
}
