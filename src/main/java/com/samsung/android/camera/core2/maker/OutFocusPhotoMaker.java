package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.outfocus.OutFocusNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;

import java.io.File;
import java.util.Optional;

/**
 * A {@link PhotoMakerBase} implementation for the out-focus (selective focus) shot: a YUV picture
 * goes through the out-focus node, is encoded to JPEG and written into the result file given to
 * {@link #takePicture(File)}. Every event of the shot reaches the OutFocusEventCallback.
 */
class OutFocusPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag OUT_FOCUS_PHOTO_TAG = new CLog.Tag(OutFocusPhotoMaker.class.getSimpleName());

    private OutFocusNodeBase mOutFocusNode;
    private JpegNodeBase mJpegNode;
    private ConverterNode mConverterNode;
    /**
     * The state the out-focus library last reported for the running shot; it goes with the
     * result file. A library that reports none leaves it at 0.
     */
    private volatile int mOutFocusState;

    private final OutFocusNodeBase.NodeCallback mOutFocusNodeCallback = new OutFocusNodeBase.NodeCallback() {
        @Override
        public void onCaptureProgress(int progress, int state) {
            mOutFocusState = state;
            Optional.ofNullable(mOutFocusEventCallback).ifPresent(cb -> cb.onCaptureProgress(progress, state, mCamDevice));
        }

        @Override
        public void onProgress(int progress) {
            Optional.ofNullable(mOutFocusEventCallback).ifPresent(cb -> cb.onProgress(progress, mCamDevice));
        }

        @Override
        public void onError(int error) {
            postErrorCallback(error);
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onProgress(int progress) {
            // The shot's progress is the out-focus node's; its end is reported with the file.
        }

        @Override
        public void onError(int error) {
            postErrorCallback(-1);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
            // No thumbnail is asked of the JPEG node.
        }
    };

    private final ConverterNode.NodeCallback mConverterNodeCallback = () -> postErrorCallback(-1);

    /**
     * The converter is the last node, so this fires once the file is written. Like the panorama
     * maker, it reports 100% before handing over the file.
     */
    private final Node.OutputPort.PortDataCallback<ImageFile> mOutPortPictureFileCallback =
            (file, extra) -> Optional.ofNullable(mOutFocusEventCallback).ifPresent(cb -> {
                cb.onProgress(100, mCamDevice);
                cb.onOutFocusCaptureResult(file, mOutFocusState, mCamDevice);
            });

    public OutFocusPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);
        // The out-focus node works on the uncompressed picture; the maker encodes it itself.
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onShutter(Long timestamp) {
                Optional.ofNullable(mOutFocusEventCallback).ifPresent(cb -> cb.onShutter(timestamp, mCamDevice));
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability,
                                       boolean hasThumbnailImage) {
                CLog.i(OUT_FOCUS_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s", pictureData);
                processPicture(pictureData, extraBundle, camCapability);
            }

            @Override
            public void onError(CaptureFailure captureFailure) {
                postErrorCallback(captureFailure.getReason());
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(OUT_FOCUS_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }
        };
    }

    /**
     * Takes the out-focus shot into resultFile; the file comes back through
     * OutFocusEventCallback.onOutFocusCaptureResult. A folder without room for it is reported as
     * error 4, as the panorama maker does.
     */
    @Override
    public synchronized void takePicture(File resultFile) throws CamAccessException {
        CLog.i(OUT_FOCUS_PHOTO_TAG, "takePicture - resultFile %s", resultFile);
        ConditionChecker.checkNotNull(resultFile, "resultFile");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        // The file is set under the picture lock, which processPicture takes too.
        mPictureProcessLock.lock();
        try {
            mConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(resultFile, null));
            mOutFocusState = 0;

            CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
            requestOptionsBuilder.setFirstUnCompPic(true);
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (StorageNotEnoughException e) {
            postErrorCallback(4);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    private void processPicture(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability) {
        if (mPictureProcessLock.lockIfFlagEnabled()) {
            try {
                // The JPEG node takes the layout from the picture and the EXIF values from the
                // capability.
                JpegNodeBase.CompressConfiguration config = new JpegNodeBase.CompressConfiguration();
                config.camCapability = camCapability;
                mJpegNode.setCompressConfiguration(config);

                // The chain runs out-focus, JPEG, converter; the file callback sits on the end.
                Node.set(mOutFocusNode.INPUTPORT_PICTURE, pictureData, extraBundle);
            } finally {
                mPictureProcessLock.unlock();
            }
        } else {
            CLog.e(OUT_FOCUS_PHOTO_TAG, "processPicture fail - pictureProcess is not enabled");
            postErrorCallback(-1);
        }
    }

    /**
     * With no out-focus event callback the error is dropped.
     */
    private void postErrorCallback(int error) {
        Optional.ofNullable(mOutFocusEventCallback).ifPresent(cb -> cb.onError(error, mCamDevice));
    }

    @Override
    protected void initializeMaker() {
        CLog.i(OUT_FOCUS_PHOTO_TAG, "initializeMaker E");

        mPictureProcessLock.lock();
        try {
            mOutFocusNode = NodeFactory.create(OutFocusNodeBase.class, mOutFocusNodeCallback);
            mOutFocusNode.initialize(true);

            mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            mJpegNode.initialize(true);

            mConverterNode = new ConverterNode(mConverterNodeCallback);
            mConverterNode.initialize(true);
            mConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);

            Node.connectPort(mOutFocusNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
            Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mConverterNode.INPUTPORT_PICTURE);
            Node.setOutputPortDataCallback(mConverterNode.OUTPUTPORT_PICTURE_FILE, mOutPortPictureFileCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        CLog.i(OUT_FOCUS_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(OUT_FOCUS_PHOTO_TAG, "releaseMaker");

        // Each node is released only if present, so repeated calls are harmless.
        mPictureProcessLock.lock();
        try {
            if (mOutFocusNode != null) {
                mOutFocusNode.release();
                mOutFocusNode = null;
            }

            if (mJpegNode != null) {
                mJpegNode.release();
                mJpegNode = null;
            }

            if (mConverterNode != null) {
                mConverterNode.release();
                mConverterNode = null;
            }
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 6;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return OUT_FOCUS_PHOTO_TAG;
    }
}
