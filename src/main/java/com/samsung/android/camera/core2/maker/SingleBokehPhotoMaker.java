/*
 * Builds single-camera bokeh photos. Preview frames pass through a palm-detection background chain
 * and a bokeh preview chain. Captured pictures are JPEG-encoded, run through the bokeh node and
 * re-encoded, and for a bokeh state of 0 they are also routed through a temporary file and the SEF
 * node before reaching the client. Node callbacks record the latest preview bokeh state, focused
 * rects, faces and landmarks, and each take* method copies these into capture-time fields so later
 * picture callbacks use the values from the moment of capture. Pictures arrive either through the
 * multi-picture callback, which queues requests to the shared picture processor, or through the
 * single picture callback, which feeds the node graph directly.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Keeps two sets of preview state: "latest" fields written by node callbacks and capture fields
 * copied from them when a picture is requested. Every node, chain and executor field is created in
 * initializeMaker and set to null in releaseMaker, so each is null before initialization and after
 * release.
 */
class SingleBokehPhotoMaker extends ProcessingPhotoMakerBase {
    /**
     * Log tag used for every message and every CallbackHelper call in this maker, and returned by
     * getMakerTag.
     */
    private static final CLog.Tag SINGLE_BOKEH_PHOTO_TAG = new CLog.Tag(SingleBokehPhotoMaker.class.getSimpleName());
    /**
     * Chain holding only the bokeh node on the preview port; the preview callback hands its
     * processed output to producePreviewFrame.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Bokeh node shared by the preview chain and the picture graph; picture input comes either
     * from mPreJpegNode or directly from the single picture callback.
     */
    private SingleBokehNodeBase mSingleBokehNode;
    /**
     * Runs the palm-detection chain on each preview buffer; built with the main preview surface
     * size.
     */
    private BackgroundNodeChainExecutor mSingleBokehBgNodeChainExecutor;
    /**
     * Writes a picture buffer into mTempSef so the SEF node can work on a file.
     */
    private ConverterNode mBufferToFileConverterNode;
    /**
     * Reads the file produced by the SEF node back into a picture buffer for
     * mOutPortPictureCallback.
     */
    private ConverterNode mFileToBufferConverterNode;
    /**
     * Encodes the incoming YUV picture without a thumbnail before it reaches the bokeh node; used
     * only when the capture bokeh state is 0.
     */
    private JpegNodeBase mPreJpegNode;
    /**
     * Encodes the bokeh node output, or the raw YUV picture when no bokeh pass is needed, with a
     * thumbnail; its output goes to mOutPortJpegCallback.
     */
    private JpegNodeBase mResultJpegNode;
    private SefNode mSefNode;
    private DmcPalmNode mDmcPalmNode;
    /**
     * Temporary file in the app files directory that links the buffer-to-file converter and the
     * SEF node; deleted in releaseMaker.
     */
    private ImageFile mTempSef;
    /**
     * Faces from the last software face detection; copied into mPreviewFaces when a picture is
     * taken.
     */
    private Face[] mLatestPreviewFaces;
    /**
     * Landmark arrays from the last onPreviewLandmark call; a capture copies both X and Y
     * together.
     */
    private int[][] mLatestLandmarkX;
    private int[][] mLatestLandmarkY;
    /**
     * Focused rects from the last bokeh info callback, compared with each new report to decide
     * whether the client is notified.
     */
    private Rect[] mLatestFocusedRects;
    /**
     * Volatile so a capture sees the most recent state written by the bokeh node callback. It
     * stays at -1 until onSingleBokehInfoChanged runs for the first time.
     */
    private volatile int mLatestPreviewBokehState = -1;
    /**
     * Bokeh state frozen at capture time. A value of 0 selects the pre-JPEG, bokeh, SEF route; any
     * other value skips the pre-JPEG and SEF steps.
     */
    private volatile int mCaptureBokehState;
    /**
     * Capture-time copies of the latest faces and landmarks, attached to the picture's bundle or
     * sequence when the picture arrives.
     */
    private Face[] mPreviewFaces;
    private int[][] mLandmarkX;
    private int[][] mLandmarkY;
    /**
     * Compressed picture size chosen when a capture starts. It is compared against the valid input
     * size and stamped on the final SEF output.
     */
    private Size mResultCaptureSize;

    /**
     * Constructor
     *
     * @param handler The handler
     * @param context The context
     */
    public SingleBokehPhotoMaker(Handler handler, Context context) {
        // The formats below request YUV preview and uncompressed pictures, because this maker does
        // its own JPEG encoding around the bokeh node. The JPEG formats serve the compressed path.
        super(handler, context);

        // format setting
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        // Each of the three picture types pairs a JPEG compressed format with a YUV uncompressed
        // format.
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Set to false here; the base class decides what this setting controls.
        mPreviewUpdateByHal = Boolean.FALSE;

        // Preview frames are processed only while the preview lock flag is enabled; frames that
        // arrive before initialization or during release are dropped without a client callback.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The palm background chain sees the frame first, with an empty bundle, before
                    // the bokeh preview chain modifies the image.
                    mSingleBokehBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    // The frame produced by the bokeh preview chain is the one published as the
                    // processed preview frame.
                    producePreviewFrame(mPreviewNodeChain.process(previewData));
                    produceExtraPreviewFrame(previewData);

                    // The client preview callback receives the original previewData object, after
                    // both chains have run on it.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(SINGLE_BOKEH_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Handles pictures from a multi-request capture. Each result is matched against the
        // current sequence id and then turned into a ProcessRequest for the shared
        // PictureProcessorManager instead of being pushed into the local node graph.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {
            @Override
            public void onError(CaptureFailure failure, int index, int count) {
                CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onError - reason %d", failure.getReason());

                ProcessRequest.Sequence<ImageBuffer> sequence;

                // The sequence id and the sequence are read together under the same lock, so a new
                // capture cannot swap the sequence between the check and the read.
                synchronized (mCurrentPictureProcessLock) {
                    if (failure.getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onError - sequenceId is not equal with current sequence");
                        return;
                    }

                    sequence = mCurrentPictureProcessSequence;
                }

                // errorRequest may return null; the client error callback fires only when an error
                // request was actually produced, and that request is processed first.
                Optional.ofNullable(sequence.errorRequest(String.format(Locale.UK,
                        "%s : getting onError sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d",
                        SingleBokehPhotoMaker.this.getMakerTag(), failure.getSequenceId(), failure.getFrameNumber(), index, count, failure.getReason())))
                        .ifPresent(request -> {
                            PictureProcessorManager.getInstance().process(request);
                            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
                        });
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage, int index, int count) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b, requestIndex %d, requestListSize %d", pictureData, hasThumbnailImage, index, count);

                ProcessRequest.Sequence<ImageBuffer> sequence;

                synchronized (mCurrentPictureProcessLock) {
                    // A picture from an older or different sequence is rejected, and the client
                    // gets a generic error with reason 0.
                    if (pictureData.getImageInfo().getCaptureResult().getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - sequenceId is not equal with current sequence");
                        CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                        return;
                    }

                    sequence = mCurrentPictureProcessSequence;
                }

                // A missing or already failed sequence is dropped without a client callback,
                // because the failure has already been reported; a finished sequence, checked
                // next, does report an error.
                if (sequence == null || sequence.isError()) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - %s, ignore callback",
                            sequence == null ? "sequence is null" : "sequence got error");
                    return;
                }

                if (sequence.isDone()) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - already sequence is done");
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }

                ImageInfo pictureDataImageInfo = pictureData.getImageInfo();

                // Only YUV and JPEG pictures are processed. YUV becomes the resource image for
                // bokeh processing, and JPEG becomes the draft image.
                switch (pictureDataImageInfo.getFormat()) {
                    case ImageFormat.YUV_420_888: {
                        TotalCaptureResult result = pictureDataImageInfo.getCaptureResult();
                        // The valid image region from the result may be smaller than the buffer.
                        // When the result does not carry one, the whole buffer is used.
                        Rect validImgRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

                        if (validImgRegion == null) {
                            CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken: Valid Image Region is null or invalid. so, it made by input picture size.");
                            int width = pictureDataImageInfo.getSize().getWidth();
                            int height = pictureDataImageInfo.getSize().getHeight();
                            validImgRegion = new Rect(0, 0, width, height);
                        }

                        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken: Picture Size=%s, Valid Image Region=%s", pictureDataImageInfo.getSize(),
                                validImgRegion);

                        final Size inputPictureSize;

                        // An invalid region falls back to the full size. For example, a 4000x3000
                        // buffer with a region of (0,0,4000,2250) gives an input size of
                        // 4000x2250.
                        if (ImageUtils.isInvalidRect(validImgRegion)) {
                            inputPictureSize = pictureDataImageInfo.getSize();
                        } else {
                            inputPictureSize = new Size(validImgRegion.width(), validImgRegion.height());
                        }

                        // Reports collection progress as a percentage; index 1 of count 4 gives
                        // (int)(0.25 * 100) = 25.
                        CallbackHelper.PictureCallbackHelper.onProcessingFrameCollected(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, (int) (index / (float) count * 100),
                                mCamDevice);

                        // The unlock in finally pairs only with a successful lockIfFlagEnabled; if
                        // processing is disabled, the else branch turns the picture into an error
                        // request.
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                // The keep-origin and crop flags are set only for bokeh state 0.
                                // In the 4000x2250 inside 4000x3000 example, the sizes differ, so
                                // NEED_CROP_PICTURE is also set.
                                if (Objects.equals(mCaptureBokehState, 0)) {
                                    sequence.set(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, Boolean.TRUE);

                                    if (!Objects.equals(inputPictureSize, pictureDataImageInfo.getSize())) {
                                        sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, Boolean.TRUE);
                                    }
                                }

                                // The preview status is always stored. Faces, landmarks and
                                // preview size are stored only when present, and landmarks only
                                // when both X and Y exist.
                                sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS, mCaptureBokehState);
                                Optional.ofNullable(mPreviewFaces)
                                        .ifPresent(faces -> sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES, faces));
                                Optional.ofNullable(mLandmarkX)
                                        .ifPresent(landmarkX -> Optional.ofNullable(mLandmarkY)
                                                .ifPresent(landmarkY -> {
                                                    sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X, landmarkX);
                                                    sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y, landmarkY);
                                                }));
                                Optional.ofNullable(mMainPreviewSurfaceSize)
                                        .ifPresent(size -> sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE, size));

                                // Submits the YUV buffer as the resource image of the current
                                // sequence, together with the capture-time metadata set above.
                                PictureProcessorManager.getInstance().process(sequence.nextRequest(
                                        ProcessRequest.Usage.RESOURCE_IMAGE,
                                        pictureData,
                                        camCapability));
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - pictureProcess is not enabled");

                            // The maker is disconnected but an image still arrived, so the
                            // sequence is failed with the format in the message, and the client is
                            // told when an error request exists.
                            Optional.ofNullable(sequence.errorRequest(String.format(Locale.UK, "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                    getMakerTag(), pictureDataImageInfo.getFormat())))
                                    .ifPresent(request -> {
                                        PictureProcessorManager.getInstance().process(request);
                                        CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                    });
                        }
                    }
                    break;
                    // A JPEG in a multi-picture capture is queued as the draft image, with no
                    // capture-time metadata attached.
                    case ImageFormat.JPEG: {
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                PictureProcessorManager.getInstance().process(sequence.nextRequest(
                                        ProcessRequest.Usage.DRAFT_IMAGE,
                                        pictureData,
                                        camCapability));
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - pictureProcess is not enabled");

                            Optional.ofNullable(sequence.errorRequest(String.format(Locale.UK, "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                    getMakerTag(), pictureDataImageInfo.getFormat())))
                                    .ifPresent(request -> {
                                        PictureProcessorManager.getInstance().process(request);
                                        CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                    });
                        }
                    }
                    break;

                    // Pictures in any other format are only logged; no request is queued and the
                    // client is not notified.
                    default:
                        CLog.w(SINGLE_BOKEH_PHOTO_TAG, "unsupported format(" + pictureDataImageInfo.getFormat() + ").");
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onPictureDepth(ImageBuffer depthData, CamCapability camCapability) {

            }
        };

        // Handles a single picture by configuring both JPEG nodes and pushing the buffer into the
        // local node graph. The result then reaches the client through mOutPortJpegCallback or
        // mOutPortPictureCallback.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onError(CaptureFailure singleBokehFailure) {
                CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, singleBokehFailure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // When processing is disabled, the picture is not used and the client receives
                // error reason 0.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo singleBokehImageInfo = pictureData.getImageInfo();

                        TotalCaptureResult result = singleBokehImageInfo.getCaptureResult();
                        Rect validImgRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

                        // Same valid-region fallback as the multi-picture path: a missing region
                        // becomes a rectangle covering the full picture.
                        if (validImgRegion == null) {
                            CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken: Valid Image Region is null or invalid. so, it made by input picture size.");
                            int width = singleBokehImageInfo.getSize().getWidth();
                            int height = singleBokehImageInfo.getSize().getHeight();
                            validImgRegion = new Rect(0, 0, width, height);
                        }

                        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken: Picture Size=%s, Valid Image Region=%s", singleBokehImageInfo.getSize(),
                                validImgRegion);

                        final Size inputPictureSize;

                        if (ImageUtils.isInvalidRect(validImgRegion)) {
                            inputPictureSize = singleBokehImageInfo.getSize();
                        } else {
                            inputPictureSize = new Size(validImgRegion.width(), validImgRegion.height());
                        }

                        // Only YUV input is handled, because both JPEG nodes are configured here
                        // from the picture's stride and height slice.
                        if (singleBokehImageInfo.getFormat() == ImageFormat.YUV_420_888) {
                            // The result encoder embeds a thumbnail; its onThumbnail callback
                            // forwards that thumbnail to the client.
                            JpegNodeBase.CompressConfiguration resultConfig = new JpegNodeBase.CompressConfiguration();
                            {
                                resultConfig.compressType = 0;
                                resultConfig.camCapability = camCapability;
                                resultConfig.addThumbnail = true;
                                resultConfig.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                resultConfig.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                            }
                            mResultJpegNode.setCompressConfiguration(resultConfig);

                            // The pre encoder skips the thumbnail, since its output only feeds the
                            // bokeh node.
                            JpegNodeBase.CompressConfiguration preConfig = new JpegNodeBase.CompressConfiguration();
                            {
                                preConfig.compressType = 0;
                                preConfig.camCapability = camCapability;
                                preConfig.addThumbnail = false;
                                preConfig.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                preConfig.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                            }
                            mPreJpegNode.setCompressConfiguration(preConfig);

                            // For state 0 the picture goes pre-JPEG, bokeh, result JPEG, then SEF,
                            // carrying the metadata it needs; the bundle's PREVIEW_STATUS of 0
                            // later selects the SEF route.
                            if (Objects.equals(mCaptureBokehState, 0)) {
                                if (!Objects.equals(inputPictureSize, singleBokehImageInfo.getSize())) {
                                    extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, Boolean.TRUE);
                                }
                                // These keys are put into the caller's extraBundle, which travels
                                // with the picture into the pre-JPEG node.
                                extraBundle.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, Boolean.TRUE);
                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS, mCaptureBokehState);

                                if (mPreviewFaces != null) {
                                    extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES, mPreviewFaces);
                                }
                                if (mLandmarkX != null && mLandmarkY != null) {
                                    extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X, mLandmarkX);
                                }
                                if (mLandmarkX != null && mLandmarkY != null) {
                                    extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y, mLandmarkY);
                                }

                                if (mMainPreviewSurfaceSize != null) {
                                    extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE, mMainPreviewSurfaceSize);
                                }
                                Node.set(mPreJpegNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                            } else if (Objects.equals(inputPictureSize, mResultCaptureSize)) {
                                Node.set(mResultJpegNode.INPUTPORT_PICTURE, pictureData);
                            } else {
                                // Otherwise the raw YUV goes into the bokeh node, whose output
                                // feeds the result JPEG node through the connection made in
                                // initializeMaker.
                                Node.set(mSingleBokehNode.INPUTPORT_PICTURE, pictureData);
                            }
                        } else {
                            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + singleBokehImageInfo.getFormat());
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }
        };
    }

    /**
     * Fixed index this maker reports to the base class.
     */
    @Override
    protected int getMakerIndex() {
        return 25;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SINGLE_BOKEH_PHOTO_TAG;
    }

    /**
     * Snapshots preview state, reads the flip mode from the latest repeating result, and prepares
     * the bokeh node before the base class starts the capture, so every picture callback sees
     * consistent values.
     */
    @Override
    public synchronized void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        // The preview fields are copied before anything can fail, so they are updated even when
        // the timeout below aborts the capture.
        mCaptureBokehState = mLatestPreviewBokehState;
        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;

        CaptureResult latestCaptureResult;

        try {
            // Waits at most 3 seconds for a repeating result. On timeout the client gets error 0
            // and no capture is issued.
            latestCaptureResult = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            return;
        }

        // A missing flip mode counts as 0. Any of the low two bits marks the picture for flipped
        // saving: 2 gives true, 4 gives false.
        int scalerFlipMode = Optional.ofNullable(SemCaptureResult.get(latestCaptureResult, SemCaptureResult.SCALER_FLIP_MODE))
                .orElse(0);
        mSingleBokehNode.setSaveAsFlipProperty((scalerFlipMode & 3) != 0);

        // Picks the size configuration of the compressed picture type: THIRD uses the third
        // config, SECOND the second, and any other type the first.
        mResultCaptureSize = (Objects.equals(MakerInterface.PicType.THIRD, getPicType(MakerInterface.PicFormat.COMP))
                ? mThirdCompPicCbImgSizeConfig
                : (Objects.equals(MakerInterface.PicType.SECOND, getPicType(MakerInterface.PicFormat.COMP))
                ? mSecondCompPicCbImgSizeConfig
                : mFirstCompPicCbImgSizeConfig))
                .getSize();

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takeProcessingPicture: CaptureBokehState=%d, ResultPictureSize=%s", mCaptureBokehState, mResultCaptureSize);
        // The bokeh node must know the result size and capture state before the picture arrives.
        mSingleBokehNode.prepareTakePicture(mResultCaptureSize, mCaptureBokehState);

        // The capture is started only after the bokeh node is prepared.
        super.takeProcessingPicture(dynamicShotInfo);
    }

    /**
     * Only refreshes the capture-time snapshot. Unlike the other take methods, it neither reads
     * the flip mode nor calls prepareTakePicture before delegating.
     */
    @Override
    public synchronized void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File resultFile) throws CamAccessException {
        mCaptureBokehState = mLatestPreviewBokehState;
        mResultCaptureSize = (Objects.equals(MakerInterface.PicType.THIRD, getPicType(MakerInterface.PicFormat.COMP))
                ? mThirdCompPicCbImgSizeConfig
                : (Objects.equals(MakerInterface.PicType.SECOND, getPicType(MakerInterface.PicFormat.COMP))
                ? mSecondCompPicCbImgSizeConfig
                : mFirstCompPicCbImgSizeConfig))
                .getSize();
        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePostProcessingPicture: CaptureBokehState=%d, ResultPictureSize=%s", mCaptureBokehState, mResultCaptureSize);
        super.takePostProcessingPicture(dynamicShotInfo, resultFile);
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // Uses the running physical id when set, otherwise the device's camera id; either must be
        // a decimal integer string or parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        // The session must be connected before waiting for a result or building a request.
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CaptureResult latestCaptureResult;

        try {
            // Same 3-second wait as takeProcessingPicture; a timeout reports error 0 and issues no
            // capture.
            latestCaptureResult = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            return;
        }

        int scalerFlipMode = Optional.ofNullable(SemCaptureResult.get(latestCaptureResult, SemCaptureResult.SCALER_FLIP_MODE))
                .orElse(0);
        mSingleBokehNode.setSaveAsFlipProperty((scalerFlipMode & 3) != 0);

        // The request carries dynamic-shot hints, the capture physical id and an uncompressed
        // picture output.
        CamDeviceRequestOptions.Builder singleBokehRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic-shot keys are added only when the device reports support. Device info is added
        // only when that is separately supported, and the preview target follows the extra info.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            singleBokehRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            singleBokehRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                singleBokehRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            singleBokehRequestOptionsBuilder.setMainPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        singleBokehRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

        // Requests the uncompressed picture type, so the single picture callback receives YUV that
        // this maker encodes itself.
        singleBokehRequestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);

        // The snapshot is taken after the request is built and just before the capture, so it
        // reflects the newest preview state.
        mCaptureBokehState = mLatestPreviewBokehState;
        mResultCaptureSize = (Objects.equals(MakerInterface.PicType.THIRD, getPicType(MakerInterface.PicFormat.COMP))
                ? mThirdCompPicCbImgSizeConfig
                : (Objects.equals(MakerInterface.PicType.SECOND, getPicType(MakerInterface.PicFormat.COMP))
                ? mSecondCompPicCbImgSizeConfig
                : mFirstCompPicCbImgSizeConfig))
                .getSize();
        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePicture: CaptureBokehState=%d, ResultPictureSize=%s", mCaptureBokehState, mResultCaptureSize);
        // Prepares the bokeh node with this capture's size and state before the device can deliver
        // the picture.
        mSingleBokehNode.prepareTakePicture(mResultCaptureSize, mCaptureBokehState);

        try {
            // Device failures are rethrown as InvalidOperationException with the original
            // exception as the cause.
            mCamDevice.takePicture(singleBokehRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Pushes per-frame hints from preview results into the bokeh node. Each value is applied only
     * when both the value and the node exist, so results arriving before initialization or after
     * release are ignored.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        Integer singleBokehLightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
        if (singleBokehLightCondition != null && mSingleBokehNode != null) {
            // A light condition of 16 or more turns the LLS property on; 15 or below turns it off.
            mSingleBokehNode.setLLSProperty(16 <= singleBokehLightCondition);
        }

        Integer singleBokehSceneIndex = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
        if (singleBokehSceneIndex != null && mSingleBokehNode != null) {
            mSingleBokehNode.setSceneBvProperty(singleBokehSceneIndex);
        }

        Integer streamType = null;
        // The stream type is read only when sensor crop is supported; otherwise null is passed
        // when looking up the active array size.
        if (camCapability.getSamsungFeatureSensorCropAvailable()) {
            streamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
        }

        Rect cropRegion = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
        // The crop region and active array are passed with the AF regions and faces so the node
        // can map them into its own coordinates.
        Rect sensorInfoActiveArraySize = camCapability.getSensorInfoActiveArraySize(streamType);

        MeteringRectangle[] singleBokehAfRegion = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_REGIONS);

        if (singleBokehAfRegion != null && mSingleBokehNode != null) {
            mSingleBokehNode.setAfRegion(singleBokehAfRegion, cropRegion, sensorInfoActiveArraySize);
        }

        Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
        if (faces != null && mSingleBokehNode != null) {
            mSingleBokehNode.setPreviewHwFaceInfo(faces, sensorInfoActiveArraySize, cropRegion);
        }
    }

    /**
     * Returns the parent's keys followed by the keys this maker adds, built once and cached in
     * mAvailableMakerPrivateKeys.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) { // Initialize once
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            // Eleven keys are added; with, say, 5 parent keys the cached array holds 16 entries,
            // the parent's first.
            MakerPrivateKey[] privateKeys = new MakerPrivateKey[]{
                    MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SET_SENSOR_LANDSCAPE,
                    MakerPrivateKey.SINGLE_BOKEH_SPECIAL_EFFECT_INFO,
            };
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + privateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length, privateKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    /**
     * Sets the 0x20000 bit on top of the parent's value; a parent value of 0x1 gives 0x20001.
     */
    @Override
    protected int getDsExtraInfo(CaptureResult result) {
        return super.getDsExtraInfo(result) | 0x20000;
    }

    /**
     * Parent keys are answered by the parent. The keys in the switch below read their current
     * value from the bokeh or palm node, and any other key throws UnsupportedOperationException.
     */
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {

        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        switch (privateKey.getID()) {
            case BEAUTY_EYE_ENLARGE_LEVEL:
                // These casts box the node getters into the generic result; the caller's type must
                // match the key's declared type.
                return (T) (Integer) mSingleBokehNode.getEyeEnlargementLevel();
            case BEAUTY_FACE_COLOR_LEVEL:
                return (T) (Integer) mSingleBokehNode.getFaceColorLevel();
            case BEAUTY_FACE_RETOUCH_LEVEL:
                return (T) (Integer) mSingleBokehNode.getBokehFaceRetouchLevel();
            case BEAUTY_SLIM_FACE_LEVEL:
                return (T) (Integer) mSingleBokehNode.getSlimFaceLevel();
            case DEVICE_ORIENTATION:
                return (T) (Integer) mSingleBokehNode.getDeviceOrientation();
            case ENABLE_PALM_DETECTION:
                return (T) (Boolean) mDmcPalmNode.isActivated();
            case ENABLE_SW_FACE_DETECTION:
                return (T) (Boolean) mSingleBokehNode.getFaceDetectionEnable();
            case PALM_DETECTION_INTERVAL:
                return (T) (Long) mDmcPalmNode.getInterval();
            case PALM_DETECTION_MODE:
                return (T) (Integer) mDmcPalmNode.getMode();
            case SINGLE_BOKEH_SPECIAL_EFFECT_INFO:
                return (T) (Integer) mSingleBokehNode.getSpecialEffectType();
        }

        throw new UnsupportedOperationException(String.format(Locale.UK,
                "privateKey: %s is not supported in %s",
                privateKey.toString(), this.getClass().getSimpleName()));
    }

    /**
     * The parent setter always runs first. Its result is returned unless a detection key replaces
     * it with the result of updating the repeating request.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> singleBokehPrivateKey, T value) {
        int singleBokehResult = super.setPrivateSettingInternal(singleBokehPrivateKey, value);

        try {
            // Bokeh and palm node settings are applied here. Only the palm-detection and
            // software-face-detection keys also change the repeating request.
            switch (singleBokehPrivateKey.getID()) {
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mSingleBokehNode.setEyeEnlargementLevel((Integer) value);
                    break;
                case BEAUTY_FACE_COLOR_LEVEL:
                    mSingleBokehNode.setFaceColorLevel((Integer) value);
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mSingleBokehNode.setBokehFaceRetouchLevel((Integer) value);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mSingleBokehNode.setSlimFaceLevel((Integer) value);
                    break;
                // Orientation is sent to both the bokeh node and the palm node so their face and
                // palm outputs agree.
                case DEVICE_ORIENTATION:
                    mSingleBokehNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // true sets palm mode 2 and false sets mode 0; the boolean also turns the
                    // repeating palm-detection key on or off.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    singleBokehResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mSingleBokehNode.setFaceDetectionEnable((Boolean) value);
                    singleBokehResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // The repeating palm-detection key follows the boolean that setMode returns,
                    // not the mode value itself.
                    Integer mode = (Integer) value;
                    boolean repeatingEnable = mDmcPalmNode.setMode(mode);
                    singleBokehResult = applyRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                case SINGLE_BOKEH_SPECIAL_EFFECT_INFO:
                    // The value must be a Pair of two Integers, passed in order as the two
                    // special-effect arguments.
                    Pair<Integer, Integer> level = (Pair<Integer, Integer>) value;
                    mSingleBokehNode.setSpecialEffectInfo(level.first, level.second);
                    break;
                case SET_SENSOR_LANDSCAPE:
                    mSingleBokehNode.setSensorCameraLandscape((Boolean) value);
                    break;
                default:
                    // Keys without their own case are accepted only when the parent supports them;
                    // any other key throws UnsupportedOperationException, which the catch clauses
                    // below do not handle.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), singleBokehPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s",
                                singleBokehPrivateKey.toString(), this.getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(SINGLE_BOKEH_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return singleBokehResult;
    }

    /**
     * Creates the nodes and wires the picture graph under both locks, then builds the preview
     * chain and the palm background chain under the preview lock only. The preview lock is taken
     * first, the same order releaseMaker uses.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "initializeMaker E");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();

            CamCapability camCapability = mCamDevice.getCamCapability();

            try {
                // The temp file is created in the app files directory and later becomes the
                // converter's output object.
                mTempSef = ImageFile.wrap(FileUtils.createFile(new File(mContext.getFilesDir(), "single_bokeh_temp.jpg")), null);

                // The bokeh node is sized from the main preview surface and the preview depth
                // callback size, so both must already be set by the base initialization.
                mSingleBokehNode = NodeFactory.create(SingleBokehNodeBase.class,
                        new SingleBokehNodeBase.SingleBokehInitParam(
                                mMainPreviewSurfaceSize,
                                mPreviewDepthCbImageSize,
                                Integer.valueOf(4),
                                camCapability),
                        mSingleBokehNodeCallback);

                // An IllegalStateException from bokeh initialization is swallowed, so the
                // remaining nodes are still created and wired.
                try {
                    mSingleBokehNode.initialize(true, true);
                } catch (IllegalStateException e) {
                    // an initialization failure of the bokeh node is tolerated
                }

                mPreJpegNode = NodeFactory.create(JpegNodeBase.class, mPreJpegNodeCallback);
                mPreJpegNode.initialize(true, true);

                mResultJpegNode = NodeFactory.create(JpegNodeBase.class, mResultJpegNodeCallback);
                mResultJpegNode.initialize(true, true);

                // Converts picture buffers into files, with mTempSef as the fixed output target.
                mBufferToFileConverterNode = new ConverterNode(mConverterNodeCallback);
                mBufferToFileConverterNode.initialize(true);
                mBufferToFileConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
                mBufferToFileConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, mTempSef);

                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);

                // Converts the SEF node's file output back into a picture buffer.
                mFileToBufferConverterNode = new ConverterNode(mConverterNodeCallback);
                mFileToBufferConverterNode.initialize(true);
                mFileToBufferConverterNode.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);

                // Picture route: pre JPEG to bokeh to result JPEG. The single picture callback can
                // also enter at the bokeh node or the result JPEG node.
                Node.connectPort(mPreJpegNode.OUTPUTPORT_PICTURE, mSingleBokehNode.INPUTPORT_PICTURE);
                Node.connectPort(mSingleBokehNode.OUTPUTPORT_PICTURE, mResultJpegNode.INPUTPORT_PICTURE);

                // Result JPEG output goes to mOutPortJpegCallback, which decides between the SEF
                // route and direct delivery.
                Node.setOutputPortDataCallback(mResultJpegNode.OUTPUTPORT_PICTURE, mOutPortJpegCallback);

                // SEF route: buffer to file, SEF node, then file to buffer, with the final buffer
                // sent to mOutPortPictureCallback.
                Node.connectPort(mBufferToFileConverterNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);
                Node.connectPort(mSefNode.OUTPUTPORT_PICTURE_FILE, mFileToBufferConverterNode.INPUTPORT_PICTURE_FILE);

                Node.setOutputPortDataCallback(mFileToBufferConverterNode.OUTPUTPORT_PICTURE, mOutPortPictureCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // Preview chain with the bokeh node only; the anonymous Key subclass carries the
            // chain's generic types.
            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mSingleBokehNode, SingleBokehNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Live beauty is turned on in the repeating request, and processed preview frames are
            // produced from now on.
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);

            // The palm node uses the preview size, lens facing and sensor orientation; its results
            // reach the client through mPalmNodeCallback.
            mDmcPalmNode = new DmcPalmNode(
                    mMainPreviewSurfaceSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback);

            NodeChain<ImageBuffer, Void> SingleBokehBgPrevNodeChain =
                    new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            SingleBokehBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The executor runs this chain for every preview frame that passes the preview lock.
            mSingleBokehBgNodeChainExecutor = new BackgroundNodeChainExecutor(SingleBokehBgPrevNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Releases under the preview lock, then the picture lock, the same order as initializeMaker.
     * Each field is set to null after release so a second call skips it.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mBufferToFileConverterNode != null) {
                    mBufferToFileConverterNode.release();
                    mBufferToFileConverterNode = null;
                }

                if (mFileToBufferConverterNode != null) {
                    mFileToBufferConverterNode.release();
                    mFileToBufferConverterNode = null;
                }

                if (mPreJpegNode != null) {
                    mPreJpegNode.release();
                    mPreJpegNode = null;
                }
                if (mResultJpegNode != null) {
                    mResultJpegNode.release();
                    mResultJpegNode = null;
                }

                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }

                if (mSingleBokehNode != null) {
                    mSingleBokehNode.release();
                    mSingleBokehNode = null;
                }

                // The temp file field is cleared only when deletion succeeds; otherwise it keeps
                // its reference.
                if (mTempSef != null) {
                    boolean ismTempSefDeleted = mTempSef.delete();
                    if (ismTempSefDeleted) {
                        mTempSef = null;
                    }
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The preview chain and the palm executor are released while the preview lock is held,
            // so no preview callback is using them.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mSingleBokehBgNodeChainExecutor != null) {
                mSingleBokehBgNodeChainExecutor.release();
                mSingleBokehBgNodeChainExecutor = null;
            }

            // The palm node is only dropped here; it belongs to the background chain released
            // above.
            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    /**
     * Shared by both converter nodes; any conversion failure reaches the client as picture error
     * 0.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /**
     * Forwards each palm rect and its timestamp to the palm detection listener, if one is set.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(callback -> {
                callback.onPalmDetection(timestamp, palmRect, mCamDevice);
            });
        }
    };

    /**
     * Thumbnails and progress from the pre encoder are ignored, since its output only feeds the
     * bokeh node; errors become picture error 0.
     */
    private final JpegNodeBase.NodeCallback mPreJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onThumbnail(DirectBuffer dBuf, int format, Size size) {

        }

        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int percent) {

        }
    };

    /**
     * Callbacks for the final encoder, which produces the thumbnail and the last part of the
     * progress.
     */
    private final JpegNodeBase.NodeCallback mResultJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onThumbnail(DirectBuffer dBuf, int format, Size size) {
            // The thumbnail buffer is described with a row stride equal to its width and a height
            // slice equal to its height, and it has no capture result.
            ImageBuffer thumbnailImageBuffer = ImageBuffer.wrap(
                    dBuf,
                    new ImageInfo(
                            size,
                            format,
                            0,
                            null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight())));

            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SINGLE_BOKEH_PHOTO_TAG, mThumbnailCallback, thumbnailImageBuffer, mCamDevice);
        }

        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int percent) {
            // Maps encoder progress onto the 90 to 100 range: 50 percent gives 90 + 5 = 95, and
            // 100 percent gives 100.
            CallbackHelper.PictureCallbackHelper.onProgress(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 90 + (percent / 10), mCamDevice);
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /**
     * Sends bokeh state 0 pictures through the SEF route with their bundle; any other picture goes
     * straight to the client as the final JPEG.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortJpegCallback = (data, bundle) -> {
        CLog.v(SINGLE_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + data);

        if (Objects.equals(bundle.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS), 0)) {
            Node.set(mBufferToFileConverterNode.INPUTPORT_PICTURE, data, bundle);
        } else {
            CallbackHelper.PictureCallbackHelper.onPictureTaken(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, data, bundle, mCamDevice);
        }
    };

    /**
     * Final step of the SEF route: the buffer read back from the file is labelled as a JPEG of the
     * capture's result size before delivery.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortPictureCallback = (data, bundle) -> {
        CLog.v(SINGLE_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + data);

        data.getImageInfo().setFormat(ImageFormat.JPEG);
        data.getImageInfo().setSize(mResultCaptureSize);

        CallbackHelper.PictureCallbackHelper.onPictureTaken(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback,
                data,
                bundle,
                mCamDevice);
    };

    /**
     * Events from the bokeh node that update the latest preview state and route errors.
     */
    private final SingleBokehNodeBase.NodeCallback mSingleBokehNodeCallback = new SingleBokehNodeBase.NodeCallback() {
        @Override
        public void onError(int errorType) {
            // Types 1 and 3 fail the picture with reason 0, type 2 goes to the bokeh event
            // listener with its type, and any other value is ignored.
            switch (errorType) {
                case 1:
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    break;
                case 2:
                    MakerInterface.SingleBokehEventCallback singleBokehEventCallback = mSingleBokehEventCallback;
                    if (singleBokehEventCallback != null) {
                        singleBokehEventCallback.onError(errorType, mCamDevice);
                    }
                    break;
                case 3:
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    break;
            }
        }

        // Notifies the listener only when the state or the focused rects change, then always
        // records both; with no listener set, they are still recorded.
        @Override
        public void onSingleBokehInfoChanged(int singleBokehInfoType, Rect[] focusedRects) {
            Optional.ofNullable(mSingleBokehEventCallback).ifPresent(callback -> {
                // Arrays.equals compares element by element, so a new array with equal rects does
                // not trigger a callback.
                if (!Objects.equals(mLatestPreviewBokehState, singleBokehInfoType) || !Arrays.equals(mLatestFocusedRects, focusedRects)) {
                    callback.onSingleBokehInfoChanged(singleBokehInfoType, focusedRects, mCamDevice);
                    if (!Objects.equals(mLatestPreviewBokehState, singleBokehInfoType)) {
                        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "onSingleBokehInfoChanged %d", singleBokehInfoType);
                    }
                }
            });
            mLatestFocusedRects = focusedRects;
            mLatestPreviewBokehState = singleBokehInfoType;
        }

        @Override
        public void onPreviewLandmark(int[][] landmarkX, int[][] landmarkY) {
            mLatestLandmarkX = landmarkX;
            mLatestLandmarkY = landmarkY;
        }

        // Stores SEF content produced by the bokeh node; the SEF node applies it when the temp
        // file passes through.
        @Override
        public void onSefData(List<byte[]> sefData) {
            mSefNode.setSefProcess(SefNode.createBokehSpecialSefProcess(4, sefData));
        }

        // Forwards the faces to the listener, if any, and keeps them for the next capture
        // snapshot.
        @Override
        public void onSwFaceDetection(Face[] faces) {
            Optional.ofNullable(mSwFaceDetectionEventCallback).ifPresent(callback -> {
                callback.onSwFaceDetection(faces, mCamDevice);
            });
            mLatestPreviewFaces = faces;
        }
    };
}
