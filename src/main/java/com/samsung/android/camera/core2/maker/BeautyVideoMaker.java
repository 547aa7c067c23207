/*
 * Builds a video-mode camera maker that runs face beauty on still snapshots taken during
 * recording, and palm and hand-gesture detection on preview frames. Each preview frame from the
 * device first runs through a background node chain holding the palm and hand-gesture nodes, then
 * goes to the client preview callback. JPEG pictures pass straight to the client. YUV pictures go
 * into the beauty node, whose output port feeds the JPEG node, and the encoded result reaches the
 * client through mEncodeResultCallback. initializeMaker builds and wires every node while holding
 * both process locks, releaseMaker tears them down under the same locks, and private settings map
 * keys onto node getters and setters, some of which also update repeating requests.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Locale;
import java.util.Optional;

/**
 * To support face beauty in video JPEG.
 */
public class BeautyVideoMaker extends VideoMakerBase {
    /**
     * Used for every log line and CallbackHelper call in this maker, and returned by getMakerTag.
     */
    private static final CLog.Tag BEAUTY_VIDEO_TAG = new CLog.Tag(BeautyVideoMaker.class.getSimpleName());

    /**
     * Created in initializeMaker and set to null in releaseMaker; applyBeautyProperty reads it
     * into a local and null-checks it, so a capture result arriving after release is skipped.
     */
    private BeautyNodeBase mBeautyNode;
    /**
     * Receives the beauty node's picture output through the port connection made in
     * initializeMaker; its compress configuration is replaced for each YUV picture before that
     * picture enters the beauty node.
     */
    private JpegNodeBase mJpegNode;
    /**
     * Runs the palm and hand-gesture chain once for each preview frame that passes the preview
     * lock.
     */
    private BackgroundNodeChainExecutor mBeautyBgNodeChainExecutor;
    /**
     * releaseMaker only drops this reference and the hand-gesture one below; it calls release on
     * the executor that wraps their chain, not on these nodes directly.
     */
    private DmcPalmNode mDmcPalmNode;
    private HandGestureNodeBase mHandGestureNode;

    public BeautyVideoMaker(Handler handler, Context context) {
        super(handler, context);

        // this override the setting of MakerBase
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        // Picture callback
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        // Uncompressed pictures are YUV; takePicture asks for UN_COMP when the beauty node needs
        // picture beauty, and onPictureTaken's YUV branch handles those buffers.
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        // mCamDeviceMainPreviewCallback start
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            // If the lock cannot be taken because preview processing is disabled, the frame is
            // dropped with no callback; otherwise detection runs on the frame before the client
            // sees it.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mBeautyBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(BEAUTY_VIDEO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
        // mCamDeviceMainPreviewCallback end

        // mCamDevicePictureCallback start
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extra, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // The picture lock stays held for the whole format dispatch; if picture processing
                // is disabled, the client gets an error with code 0 instead of a picture.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        // JPEG buffers go to the client unchanged, YUV buffers go through beauty
                        // and encoding, and any other format gets no callback here.
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.JPEG:
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_VIDEO_TAG, mPictureCallback, pictureData, extra, mCamDevice);
                                break;
                            case ImageFormat.YUV_420_888:
                                // Uncompressed picture goes through beauty and JPEG encoding,
                                // the result is delivered by mEncodeResultCallback
                                JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                                // Row stride and height slice come from the buffer itself so the
                                // encoder reads padded YUV planes correctly; the configuration is
                                // set before the picture is handed to the beauty node so the JPEG
                                // node already holds it when the beauty output reaches it.
                                compressConfiguration.compressType = 0;
                                compressConfiguration.camCapability = camCapability;
                                compressConfiguration.addThumbnail = true;
                                compressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                compressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConfiguration);
                                // The finished JPEG does not come back here; it arrives later
                                // through mEncodeResultCallback on the JPEG node's output port.
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData);
                                break;
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(BEAUTY_VIDEO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(BEAUTY_VIDEO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };
        // mCamDevicePictureCallback end
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(BEAUTY_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // Uses the running physical id when one is set, or else the camera id from the capability;
        // for example, a null running id and camera id "0" give 0, and a non-numeric id makes
        // parseInt throw NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        // Check state
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        // A main preview target is added to the still request unless the capability reports
        // no-preview video snapshot support.
        if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
            requestOptionsBuilder.setMainPreview(true);
        }
        // The format chosen here decides which branch of onPictureTaken runs: UN_COMP gives a YUV
        // buffer that gets beauty, and COMP gives a JPEG that is delivered as is.
        if (mBeautyNode.needPictureBeauty()) {
            requestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.UN_COMP), MakerInterface.PicFormat.UN_COMP, true);
        } else {
            requestOptionsBuilder.setPictureRequestOption(getPicType(MakerInterface.PicFormat.COMP), MakerInterface.PicFormat.COMP, true);
        }
        try {
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException with the original
            // exception as cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        // Preview results and recording results both update the beauty node's light state, so it
        // stays current in either stream.
        applyBeautyProperty(captureResult);
    }

    @Override
    protected void onRecordResult(CaptureResult captureResult, CamCapability camCapability) {
        applyBeautyProperty(captureResult);
    }

    private void applyBeautyProperty(CaptureResult captureResult) {
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // A light condition of 16 or more turns the LLS property on, so 16 gives true and
                // 15 gives false; a result without the key leaves the previous setting unchanged.
                beautyNode.setLLSProperty(16 <= lightCondition);
            }
        }
    }

    /**
     * Only errors are forwarded, reported to the picture callback with code 0; face detection,
     * relight and preview-process results from the beauty node are ignored.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
        }

        @Override
        public void onRelightData(RelightTransformData[] relightData) {
        }

        @Override
        public void onPreviewProcessResult(int processCode, Object output) {
        }
    };

    /**
     * Thumbnails from the encoder are ignored, and encoder errors are reported with code 0 rather
     * than the node's own error code.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onThumbnail(DirectBuffer thumbnailImage, int format, Size jpegSize) {
        }

        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Encoder progress is squeezed into the last tenth of the picture progress with
            // integer division; for progress from 0 to 100, 0 gives 90, 55 gives 95 and 100 gives
            // 100.
            CallbackHelper.PictureCallbackHelper.onProgress(BEAUTY_VIDEO_TAG, mPictureCallback, 90 + progress / 10, mCamDevice);
        }
    };

    /**
     * Final delivery point for beauty-processed pictures: the JPEG node's encoded buffer and its
     * extras are passed to the client picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (portData, extra) -> {
        CLog.v(BEAUTY_VIDEO_TAG, "onDataReceived : mEncodeJpeg " + portData);
        CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_VIDEO_TAG, mPictureCallback, portData, extra, mCamDevice);
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            // If no palm detection callback is registered, the detected rectangle is dropped.
            Optional.ofNullable(mPalmDetectionEventCallback)
                    .ifPresent(callback -> callback.onPalmDetection(timestamp, palmRect, mCamDevice));
        }
    };

    private final HandGestureNodeBase.NodeCallback mHandGestureCallback = new HandGestureNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            // Errors and detected gestures are both dropped when no hand-gesture event callback is
            // registered.
            Optional.ofNullable(mHandGestureEventCallback)
                    .ifPresent(callback -> callback.onError(error, mCamDevice));
        }

        @Override
        public void onGestureDetected(byte[] data) {
            Optional.ofNullable(mHandGestureEventCallback)
                    .ifPresent(callback -> callback.onGestureDetected(data, mCamDevice));
        }
    };

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // These seven keys are the ones handled by both the get and set switches below.
        return new MakerPrivateKey[]{
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE,
                MakerPrivateKey.ENABLE_HAND_GESTURE_DETECTION,
                MakerPrivateKey.HAND_GESTURE_DETECTION_INTERVAL,
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        // Each case boxes the node's value and casts it to T, so the caller's key type must match
        // the boxed type; any key outside the switch throws UnsupportedOperationException.
        switch (privateKey.getID()) {
            case BEAUTY_FACE_RETOUCH_LEVEL:
                return (T) (Integer) mBeautyNode.getBeautyFaceRetouchLevel();
            case DEVICE_ORIENTATION:
                return (T) (Integer) mBeautyNode.getDeviceOrientation();
            case ENABLE_PALM_DETECTION:
                return (T) (Boolean) mDmcPalmNode.isActivated();
            case PALM_DETECTION_INTERVAL:
                return (T) (Long) mDmcPalmNode.getInterval();
            case PALM_DETECTION_MODE:
                return (T) (Integer) mDmcPalmNode.getMode();
            case ENABLE_HAND_GESTURE_DETECTION:
                return (T) (Boolean) mHandGestureNode.isActivated();
            case HAND_GESTURE_DETECTION_INTERVAL:
                return (T) (Long) mHandGestureNode.getInterval();
            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // Stays -1 for keys that do not touch repeating requests; otherwise it holds the bits
        // returned by applyRepeatingKey.
        int applyBits = -1;
        try {
            switch (privateKey.getID()) {
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;
                case DEVICE_ORIENTATION:
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    // One orientation value is sent to the beauty, palm and hand-gesture nodes
                    // together so they stay consistent.
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mHandGestureNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    if ((Boolean) value) {
                        // true sets palm mode 2 and false sets mode 0, and the repeating
                        // palm-detection key then follows the same boolean.
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    applyBits = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // Here the value returned by setMode, not the requested mode, decides whether
                    // the repeating palm-detection key is enabled.
                    boolean repeatEnable = mDmcPalmNode.setMode((Integer) value);
                    applyBits = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatEnable);
                    break;
                case ENABLE_HAND_GESTURE_DETECTION:
                    if ((Boolean) value) {
                        // Enabling initializes the hand-gesture node and disabling deinitializes
                        // it, before the repeating key is updated to match.
                        mHandGestureNode.initialize(true, true);
                    } else {
                        mHandGestureNode.deinitialize();
                    }
                    applyBits = applyRepeatingKey(RepeatingModeManager.REPEATING_KEY_HAND_GESTURE_DETECTION, (Boolean) value);
                    break;
                case HAND_GESTURE_DETECTION_INTERVAL:
                    mHandGestureNode.setInterval((Long) value);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            // A wrong value type or a bad node state is only logged; since every assignment to
            // applyBits is the last step of its case, the method then returns -1.
            CLog.w(BEAUTY_VIDEO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // Access failures are not swallowed but rethrown as InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return applyBits;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(BEAUTY_VIDEO_TAG, "initializeMaker E");

        CamCapability camCapability = mCamDevice.getCamCapability();
        // Locks are taken preview first, then picture, the same order releaseMaker uses, so the
        // two methods never wait on each other in opposite order.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // beauty
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                        new BeautyNodeBase.BeautyInitParam(mMainPreviewSurfaceSize, camCapability, true),
                        mBeautyNodeCallback);
                // Each node is initialized right after creation, before any port is connected to
                // it.
                mBeautyNode.initialize(true, true);

                // jpeg
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                // set node connection
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                // The picture lock is released once the picture path is wired, while the preview
                // lock stays held until the background executor exists, so the preview callback,
                // which takes the same lock, never runs against a half-built chain.
                mPictureProcessLock.unlock();
            }

            // palm detection
            mDmcPalmNode = new DmcPalmNode(mMainPreviewSurfaceSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            mHandGestureNode = NodeFactory.create(HandGestureNodeBase.class,
                    new HandGestureNodeBase.HandGestureInitParam(mMainPreviewSurfaceSize, camCapability),
                    mHandGestureCallback);

            // The chain takes preview ImageBuffers, produces no output, and holds the palm node
            // followed by the hand-gesture node, both on the background preview port type.
            NodeChain<ImageBuffer, Void> backgroundPreviewNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(2,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            backgroundPreviewNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundPreviewNodeChain.addNode(mHandGestureNode, HandGestureNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor is built for the main preview surface size, the same size given to the
            // palm and hand-gesture nodes.
            mBeautyBgNodeChainExecutor = new BackgroundNodeChainExecutor(backgroundPreviewNodeChain, mMainPreviewSurfaceSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(BEAUTY_VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(BEAUTY_VIDEO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Each null check lets release run after a partial initialization or a second call
                // without failing.
                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mBeautyBgNodeChainExecutor != null) {
                    mBeautyBgNodeChainExecutor.release();
                    mBeautyBgNodeChainExecutor = null;
                }
                // These two are only dereferenced; no release call is made on them at this point.
                mDmcPalmNode = null;
                mHandGestureNode = null;
            } finally {
                mPictureProcessLock.unlock();
            }
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return 3;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BEAUTY_VIDEO_TAG;
    }
}
