/*
 * Declares what a camera device implementation must offer and the types that pass data in and out
 * of it. A caller builds a SessionConfig from nested surface, image-reader, depth and
 * request-builder configs and hands it to one of the session-creating methods. It then starts
 * repeating preview, record or burst requests, sends triggers and takes pictures. Results and
 * images come back through the callback interfaces. The only state held here is the output list
 * and the two reader image counts, which subclasses fill while making a session.
 * MainPreviewCallback is the one concrete callback: it repacks each preview Image into a packed
 * NV21 buffer that it reuses from frame to frame.
 */
package com.samsung.android.camera.core2;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A camera opened for the makers: its capture session with the outputs of a {@link SessionConfig},
 * the repeating preview and record requests, triggers and pictures. Instances come from
 * {@code device.CamDeviceFactory}; the Android camera is opened with
 * {@link #getCameraDeviceStateCallback()}, and {@link StateCallback#onCameraDeviceOpened} says when
 * it can be used.
 */
public abstract class CamDevice {
    /**
     * Static, so the nested SessionConfig.dump can log under this class's tag without an outer
     * instance.
     */
    private static final CLog.Tag TAG = new CLog.Tag(CamDevice.class.getSimpleName());

    /**
     * The outputs of the current session, each with the physical camera id it was tagged with, in
     * the order they are handed to camera2. Rebuilt by every session creation.
     */
    protected final List<Pair<OutputConfiguration, String>> mOutputConfigurationList = new ArrayList<>();
    /**
     * Images a YUV or RAW picture reader may hold at once; session creation sets them from the
     * device's memory, and RAW keeps this default unless the device needs more.
     */
    protected int mYuvPictureImageReaderMaxImageCnt = 5;
    protected int mRawPictureImageReaderMaxImageCnt = 2;

    /**
     * Returns the live list, not a copy, so a caller sees it change when the next session rebuilds
     * it, and any change the caller makes goes into the device's own list.
     */
    public List<Pair<OutputConfiguration, String>> getOutputConfigurationList() {
        return mOutputConfigurationList;
    }

    /**
     * An image callback config asks for a reader only with a known format and a size to make it
     * with; null means "none".
     */
    protected boolean checkValidImageCbConfig(SessionConfig.ImageCbConfig imageCbConfig) {
        // The && chain short-circuits in order, so each getter runs only once the checks before it
        // have passed; a null config or a null size returns false instead of throwing. For
        // example, a JPEG format with size 0x480 gives false at the width test, while JPEG with
        // 4000x3000 passes all five tests.
        return imageCbConfig != null
                && imageCbConfig.getImageFormat() != ImageFormat.UNKNOWN
                && imageCbConfig.getImageSize() != null
                && imageCbConfig.getImageSize().getWidth() > 0
                && imageCbConfig.getImageSize().getHeight() > 0;
    }

    /**
     * Like most session and request calls below, this declares both CamDeviceException and
     * CamAccessException as checked exceptions, so a caller has to handle or rethrow both.
     */
    public abstract void addMainPreviewSurface(Surface mainPreviewSurface) throws CamDeviceException, CamAccessException;

    public abstract int applySettings() throws CamDeviceException, CamAccessException;

    /**
     * Declares no checked exception, so it can be called from cleanup code without a try block.
     */
    public abstract void close();

    /**
     * Only CamDeviceException is declared here, not CamAccessException.
     */
    public abstract void closeCaptureSession() throws CamDeviceException;

    public abstract void createCaptureSession(SessionConfig sessionConfig) throws CamDeviceException, CamAccessException;

    public abstract void createHighSpeedCaptureSession(SessionConfig sessionConfig)
            throws CamDeviceException, CamAccessException;

    /**
     * Returns a camera2 CaptureRequest.Builder; the template int and the physical id set have the
     * same types as the parameters of camera2's CameraDevice.createCaptureRequest(int, Set).
     */
    public abstract CaptureRequest.Builder createRequestBuilder(int cameraDeviceTemplate, Set<String> physicalCameraIdSet)
            throws CamDeviceException, CamAccessException;

    public abstract CamCapability getCamCapability();

    public abstract CameraDevice.StateCallback getCameraDeviceStateCallback();

    public abstract int getCaptureState();

    public abstract String getId();

    /**
     * The returned CamDeviceRepeatingState names its kind through getId, and its methods that a
     * state does not override throw INVALID_OPERATION.
     */
    public abstract CamDeviceRepeatingState getRepeatingState();

    /**
     * These expose ARCore's Session and SharedCamera objects, the ARCore types that let one camera
     * feed both the app and an ARCore session.
     */
    public abstract Session getArCoreSharedSession();

    public abstract SharedCamera getArCoreShareCamera();

    public abstract boolean isSupportArCore();

    public abstract int restartPreviewRepeating() throws CamDeviceException, CamAccessException;

    /**
     * SessionStateCallback has a matching onSurfacePrepared(Surface) event for a surface passed
     * here.
     */
    public abstract void prepareSurface(Surface surface) throws CamDeviceException, CamAccessException;

    public abstract void setParameters(String parameters) throws CamDeviceException, CamAccessException;

    public abstract void setPictureCallback(PictureCallback pictureCallback);

    public abstract void setMultiPictureCallback(MultiPictureCallback multiPictureCallback);

    public abstract void setBurstPictureCallback(BurstPictureCallback burstPictureCallback);

    public abstract void setPictureDepthCallback(PictureDepthCallback pictureDepthCallback);

    public abstract void setMainPreviewCallback(PreviewCallback previewCallback);

    public abstract void setSubPreviewCallback(PreviewCallback previewCallback);

    public abstract void setPreviewDepthCallback(PreviewDepthCallback previewDepthCallback);

    public abstract void setThumbnailCallback(ThumbnailCallback thumbnailCallback);

    public abstract void setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException;

    public abstract void setAePrecaptureTrigger(int precaptureTrigger) throws CamDeviceException, CamAccessException;

    public abstract void setAfAndAePrecaptureTrigger(int afTrigger, int aePrecaptureTrigger)
            throws CamDeviceException, CamAccessException;

    /**
     * The type parameter ties the value to its key, so a CaptureRequest.Key<Integer> accepts only
     * an Integer at compile time.
     */
    public abstract <T> void setTrigger(CaptureRequest.Key<T> key, T trigger) throws CamDeviceException, CamAccessException;

    public abstract int startPreviewRepeating(CamDeviceRequestCnt camDeviceRequestCnt,
                                              PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract int startHighSpeedPreviewRepeating(CamDeviceRequestCnt camDeviceRequestCnt,
                                                       PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract int startRecordRepeating(CamDeviceRequestCnt camDeviceRequestCnt,
                                             RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException;

    public abstract int startHighSpeedRecordRepeating(CamDeviceRequestCnt camDeviceRequestCnt,
                                                      RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException;

    /**
     * Starting takes one options object and stopping takes none; BurstPictureCallback has applied,
     * removed and error events shaped like those of the preview and record callbacks.
     */
    public abstract int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException;

    public abstract int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException;

    public abstract void stopRepeating() throws CamDeviceException, CamAccessException;

    /**
     * Returns nothing, although takeMultiPicture here and CamDeviceRepeatingState.takePicture both
     * return an int.
     */
    public abstract void takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException;

    public abstract int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList)
            throws CamDeviceException, CamAccessException;

    /**
     * Events of the camera itself, delivered on the handler the device was made with.
     */
    public interface StateCallback {
        void onCameraDeviceOpened(CamDevice camDevice);

        void onCameraDeviceClosed(CamDevice camDevice);

        void onCameraDeviceDisconnected(CamDevice camDevice);

        void onCameraDeviceError(CamDevice camDevice, int error);
    }

    /**
     * Events of the capture session, delivered in order on the device's session callback thread:
     * onDisconnected when the session is replaced or closed, onDeviceClosed when the device is.
     */
    public interface SessionStateCallback {
        void onConfigured();

        void onConfigureFailed();

        void onReady();

        void onSurfacePrepared(Surface surface);

        void onDisconnected();

        void onDeviceClosed();
    }

    /**
     * Results of the repeating preview request and of the triggers sent with it. A request is
     * applied with its first result and removed when its sequence ends.
     */
    public interface PreviewStateCallback {
        void onPreviewCaptureResult(TotalCaptureResult totalCaptureResult, CamCapability camCapability);

        /**
         * A partial CaptureResult here, as opposed to the TotalCaptureResult above: camera2
         * delivers partial results of a frame before its total result.
         */
        void onPreviewPartialCaptureResult(CaptureResult partialCaptureResult, CamCapability camCapability);

        void onPreviewRequestApplied(int sequenceId);

        void onPreviewRequestRemoved(int sequenceId);

        void onPreviewRequestError(CaptureFailure captureFailure);
    }

    /**
     * The same as {@link PreviewStateCallback}, for the repeating record request.
     */
    public interface RecordStateCallback {
        void onRecordCaptureResult(TotalCaptureResult totalCaptureResult, CamCapability camCapability);

        void onRecordPartialCaptureResult(CaptureResult partialCaptureResult, CamCapability camCapability);

        void onRecordRequestApplied(int sequenceId);

        void onRecordRequestRemoved(int sequenceId);

        void onRecordRequestError(CaptureFailure captureFailure);
    }

    public interface PictureCallback {
        void onShutter(Long timestamp);

        void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability,
                            boolean hasThumbnailImage);

        /**
         * CaptureFailure is the camera2 type that carries the reason, frame number and sequence id
         * of a failed capture.
         */
        void onError(CaptureFailure captureFailure);

        /**
         * The arguments match camera2's onCaptureSequenceCompleted: the id of the finished
         * sequence and the number of its last frame.
         */
        void onPictureSequenceCompleted(int sequenceId, long frameNumber);
    }

    /**
     * Pictures of one takeMultiPicture call; index (from 1) and count place each in the list.
     */
    public interface MultiPictureCallback {
        void onShutter(Long timestamp);

        void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage,
                            int index, int count);

        void onError(CaptureFailure captureFailure, int index, int count);

        void onPictureSequenceCompleted(int sequenceId, long frameNumber);

        /**
         * Same shape as PictureDepthCallback.onPictureDepth, so a multi-picture receiver gets
         * depth data through this one interface.
         */
        void onPictureDepth(ImageBuffer depthData, CamCapability camCapability);
    }

    public interface BurstPictureCallback {
        void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage);

        void onBurstRequestApplied(int sequenceId);

        void onBurstRequestRemoved(int sequenceId);

        void onBurstRequestError(CaptureFailure captureFailure);
    }

    public interface ThumbnailCallback {
        void onThumbnailTaken(ImageBuffer thumbnailData, CamCapability camCapability);
    }

    public interface PictureDepthCallback {
        void onPictureDepth(ImageBuffer depthData, CamCapability camCapability);
    }

    /**
     * A preview callback frame; the image is the reader's and is closed when this returns.
     */
    public interface PreviewCallback {
        void onPreviewFrame(Image previewData, CamCapability camCapability);
    }

    public interface PreviewDepthCallback {
        void onPreviewDepth(Image previewDepthData, CamCapability camCapability);
    }

    /**
     * A preview callback that takes each frame as packed NV21 in an {@link ImageBuffer}. The buffer
     * is reused for the next frame, so a receiver that keeps the data copies it.
     */
    public abstract static class MainPreviewCallback implements PreviewCallback {
        /**
         * Made on the first frame and kept across frames; it is replaced only when the frame size
         * changes, so its ImageInfo size is always the size it was allocated for.
         */
        private ImageBuffer mPreviewBuffer;

        public abstract void onPreviewImageAvailable(ImageBuffer previewBuffer, CamCapability camCapability);

        @Override
        public void onPreviewFrame(Image previewData, CamCapability camCapability) {
            // Built from each frame so that a resize, for example from 1920x1080 to 1280x720, is
            // caught before the conversion writes into a buffer of the old size.
            Size size = new Size(previewData.getWidth(), previewData.getHeight());
            // Allocates when there is no buffer yet or the size differs. NV21 holds a full-size Y
            // plane plus an interleaved VU plane of half that size, so a 1920x1080 frame needs
            // 1920*1080*3/2 = 3,110,400 bytes. A same-size frame reuses the buffer and overwrites
            // the previous frame's bytes.
            if (mPreviewBuffer == null || !size.equals(mPreviewBuffer.getImageInfo().getSize())) {
                mPreviewBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(size), new ImageInfo(previewData, null));
            }
            ImageUtils.convertFlexibleYuvToPackedNV21(previewData, mPreviewBuffer);
            // Rewinds after the write, so the receiver's reads begin at the start of the frame
            // rather than where writing stopped.
            mPreviewBuffer.rewind();
            // Called synchronously while the Image is still open; the subclass gets the repacked
            // copy, which stays valid after the Image is closed but only until the next frame.
            onPreviewImageAvailable(mPreviewBuffer, camCapability);
        }
    }

    /**
     * What a session is made of: the preview surface (ready, or deferred by size), record and
     * extra surfaces, the readers for preview callbacks, three picture slots (compressed,
     * uncompressed and RAW each), thumbnail and depth, the request builders, the vendor parameters
     * and the session callback. A null nested config stands for "none": the constructors put an
     * empty one in its place.
     */
    public static class SessionConfig {
        /**
         * Every field is final and is set once by the main constructor below.
         */
        public final SurfaceConfig surfaceConfig;
        public final PreviewCbConfig previewCbConfig;
        public final PicCbConfig firstPicCbConfig;
        public final PicCbConfig secondPicCbConfig;
        public final PicCbConfig thirdPicCbConfig;
        public final ImageCbConfig thumbnailCbConfig;
        public final DepthCbConfig depthCbConfig;
        public final BuilderConfig builderConfig;
        public final SemCameraParameter cameraParameter;
        public final SessionStateCallback callback;

        public SessionConfig(SurfaceConfig surfaceConfig, PreviewCbConfig previewCbConfig,
                             PicCbConfig firstPicCbConfig, PicCbConfig secondPicCbConfig, PicCbConfig thirdPicCbConfig,
                             ImageCbConfig thumbnailCbConfig, DepthCbConfig depthCbConfig, BuilderConfig builderConfig,
                             SemCameraParameter cameraParameter, SessionStateCallback callback) {
            // Only the preview-callback, picture, depth and builder configs get empty objects for
            // null; surfaceConfig, thumbnailCbConfig, cameraParameter and callback are stored as
            // given and may be null, so code reading those four must check for null.
            this.surfaceConfig = surfaceConfig;
            // An empty PreviewCbConfig has null main and sub configs, which
            // checkValidImageCbConfig reports as invalid.
            this.previewCbConfig = previewCbConfig != null ? previewCbConfig : new PreviewCbConfig(null, null);
            // Each picture slot gets its own empty PicCbConfig, so its three getters return null
            // while the slot itself is never null.
            this.firstPicCbConfig = firstPicCbConfig != null ? firstPicCbConfig : new PicCbConfig(null, null, null);
            this.secondPicCbConfig = secondPicCbConfig != null ? secondPicCbConfig : new PicCbConfig(null, null, null);
            this.thirdPicCbConfig = thirdPicCbConfig != null ? thirdPicCbConfig : new PicCbConfig(null, null, null);
            // Left null when absent: call sites must guard before calling its getters, though
            // checkValidImageCbConfig accepts it directly since it tests for null first.
            this.thumbnailCbConfig = thumbnailCbConfig;
            this.depthCbConfig = depthCbConfig != null ? depthCbConfig : new DepthCbConfig(null, null);
            // An empty BuilderConfig returns null for all three maps, which its own comment reads
            // as no builders of that kind.
            this.builderConfig = builderConfig != null ? builderConfig : new BuilderConfig(null, null, null);
            this.cameraParameter = cameraParameter;
            this.callback = callback;
        }

        /**
         * Passes null for thumbnail and depth, so depthCbConfig becomes an empty DepthCbConfig and
         * thumbnailCbConfig stays null.
         */
        public SessionConfig(SurfaceConfig surfaceConfig, PreviewCbConfig previewCbConfig,
                             PicCbConfig firstPicCbConfig, PicCbConfig secondPicCbConfig, PicCbConfig thirdPicCbConfig,
                             BuilderConfig builderConfig, SemCameraParameter cameraParameter, SessionStateCallback callback) {
            this(surfaceConfig, previewCbConfig, firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig, null, null,
                    builderConfig, cameraParameter, callback);
        }

        /**
         * Preview-only form: the three picture slots, thumbnail and depth are all passed as null
         * and handled as the main constructor decides.
         */
        public SessionConfig(SurfaceConfig surfaceConfig, PreviewCbConfig previewCbConfig, BuilderConfig builderConfig,
                             SemCameraParameter cameraParameter, SessionStateCallback callback) {
            this(surfaceConfig, previewCbConfig, null, null, null, null, null, builderConfig, cameraParameter, callback);
        }

        /**
         * Writes four info lines; builderConfig and callback are not printed.
         */
        public void dump() {
            CLog.i(TAG, "SessionConfig - %s", surfaceConfig);
            CLog.i(TAG, "SessionConfig - previewCb %s", previewCbConfig);
            CLog.i(TAG, "SessionConfig - firstPicCb %s, secondPicCb %s, thirdPicCb %s",
                    firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig);
            // depthCbConfig is printed without a label because DepthCbConfig.toString already
            // names both of its fields.
            CLog.i(TAG, "SessionConfig - thumbnailCb %s, %s, parameter %s", thumbnailCbConfig, depthCbConfig,
                    cameraParameter);
        }

        /**
         * Any of the three configs may be null; String.format prints a null %s argument as "null".
         */
        public static class SurfaceConfig {
            private final PreviewSurfaceConfig mMainPreviewSurfaceConfig;
            private final DefaultSurfaceConfig mRecordSurfaceConfig;
            private final ExtraSurfaceConfig mExtraSurfaceConfig;

            public SurfaceConfig(PreviewSurfaceConfig mainPreviewSurfaceConfig, DefaultSurfaceConfig recordSurfaceConfig,
                                 ExtraSurfaceConfig extraSurfaceConfig) {
                mMainPreviewSurfaceConfig = mainPreviewSurfaceConfig;
                mRecordSurfaceConfig = recordSurfaceConfig;
                mExtraSurfaceConfig = extraSurfaceConfig;
            }

            public PreviewSurfaceConfig getMainPreviewSurfaceConfig() {
                return mMainPreviewSurfaceConfig;
            }

            public DefaultSurfaceConfig getRecordSurfaceConfig() {
                return mRecordSurfaceConfig;
            }

            public ExtraSurfaceConfig getExtraSurfaceConfig() {
                return mExtraSurfaceConfig;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "mainPreview %s, record %s, extra %s",
                        mMainPreviewSurfaceConfig, mRecordSurfaceConfig, mExtraSurfaceConfig);
            }
        }

        /**
         * A surface output with its stream option (vendor bits for the HAL) and physical camera id.
         */
        public static class DefaultSurfaceConfig {
            private final Surface mSurface;
            /**
             * Boxed, so it can be null; the %x in toString then prints "0xnull" instead of
             * throwing.
             */
            private final Integer mStreamOption;
            private final String mPhysicalId;

            public DefaultSurfaceConfig(Surface surface, Integer streamOption, String physicalId) {
                mSurface = surface;
                mStreamOption = streamOption;
                mPhysicalId = physicalId;
            }

            public Surface getSurface() {
                return mSurface;
            }

            public Integer getStreamOption() {
                return mStreamOption;
            }

            public String getPhysicalId() {
                return mPhysicalId;
            }

            @Override
            public String toString() {
                // Formatter prints null as "null" for %x, and a value in hex, so a stream option
                // of 16 gives "option 0x10".
                return String.format(Locale.UK, "[%s, option 0x%x, physicalId %s]", mSurface, mStreamOption, mPhysicalId);
            }
        }

        /**
         * The main preview: a surface, or, while the app's surface is not there yet, its size and
         * source class (SurfaceHolder when null) for a deferred output that
         * {@link CamDevice#addMainPreviewSurface} completes.
         */
        public static class PreviewSurfaceConfig extends DefaultSurfaceConfig {
            private final Size mSurfaceSize;
            private final Class<?> mSurfaceSource;

            public PreviewSurfaceConfig(Surface surface, Integer streamOption, String physicalId, Size surfaceSize,
                                        Class<?> surfaceSource) {
                super(surface, streamOption, physicalId);
                mSurfaceSize = surfaceSize;
                mSurfaceSource = surfaceSource;
            }

            public Size getSurfaceSize() {
                return mSurfaceSize;
            }

            public Class<?> getSurfaceSource() {
                return mSurfaceSource;
            }

            @Override
            public String toString() {
                // Appends to the parent's bracketed text, giving for example "[<surface>, option
                // 0x10, physicalId null] size 1920x1080 source null".
                return String.format(Locale.UK, "%s size %s source %s", super.toString(), mSurfaceSize, mSurfaceSource);
            }
        }

        /**
         * A second preview output; with useSharing it shares the main preview's stream.
         */
        public static class ExtraSurfaceConfig extends DefaultSurfaceConfig {
            /**
             * Boxed like the stream option, so "not given" (null) stays distinct from false.
             */
            private final Boolean mUseSharing;

            public ExtraSurfaceConfig(Surface surface, Integer streamOption, String physicalId, Boolean useSharing) {
                super(surface, streamOption, physicalId);
                mUseSharing = useSharing;
            }

            public Boolean getUseSharing() {
                return mUseSharing;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "%s sharing %s", super.toString(), mUseSharing);
            }
        }

        /**
         * An ImageReader output to make: format, size, stream option and physical camera id.
         */
        public static class ImageCbConfig {
            /**
             * Compared with ImageFormat.UNKNOWN by checkValidImageCbConfig, so it holds
             * ImageFormat values.
             */
            private final int mImageFormat;
            private final Size mImageSize;
            private final Integer mStreamOption;
            private final String mPhysicalId;

            public ImageCbConfig(int imageFormat, Size imageSize, Integer streamOption, String physicalId) {
                mImageFormat = imageFormat;
                mImageSize = imageSize;
                mStreamOption = streamOption;
                mPhysicalId = physicalId;
            }

            public int getImageFormat() {
                return mImageFormat;
            }

            public Size getImageSize() {
                return mImageSize;
            }

            public Integer getStreamOption() {
                return mStreamOption;
            }

            public String getPhysicalId() {
                return mPhysicalId;
            }

            @Override
            public String toString() {
                // Both the format and the stream option are printed in hex: ImageFormat.JPEG, for
                // example, shows as format 0x100.
                return String.format(Locale.UK, "[format 0x%x, size %s, option 0x%x, physicalId %s]",
                        mImageFormat, mImageSize, mStreamOption, mPhysicalId);
            }
        }

        /**
         * Either config may be null; the empty one SessionConfig makes has both null.
         */
        public static class PreviewCbConfig {
            private final ImageCbConfig mMainPreviewCbConfig;
            private final ImageCbConfig mSubPreviewCbConfig;

            public PreviewCbConfig(ImageCbConfig mainPreviewCbConfig, ImageCbConfig subPreviewCbConfig) {
                mMainPreviewCbConfig = mainPreviewCbConfig;
                mSubPreviewCbConfig = subPreviewCbConfig;
            }

            public ImageCbConfig getMainPreviewCbConfig() {
                return mMainPreviewCbConfig;
            }

            public ImageCbConfig getSubPreviewCbConfig() {
                return mSubPreviewCbConfig;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "main %s, sub %s", mMainPreviewCbConfig, mSubPreviewCbConfig);
            }
        }

        /**
         * Each of the three reader kinds can be null independently of the others.
         */
        public static class PicCbConfig {
            private final ImageCbConfig mCompPicCbConfig;
            private final ImageCbConfig mUnCompPicCbConfig;
            private final ImageCbConfig mRawPicCbConfig;

            public PicCbConfig(ImageCbConfig compPicCbConfig, ImageCbConfig unCompPicCbConfig, ImageCbConfig rawPicCbConfig) {
                mCompPicCbConfig = compPicCbConfig;
                mUnCompPicCbConfig = unCompPicCbConfig;
                mRawPicCbConfig = rawPicCbConfig;
            }

            public ImageCbConfig getCompPicCbConfig() {
                return mCompPicCbConfig;
            }

            public ImageCbConfig getUnCompPicCbConfig() {
                return mUnCompPicCbConfig;
            }

            public ImageCbConfig getRawPicCbConfig() {
                return mRawPicCbConfig;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "(comp %s, unComp %s, raw %s)",
                        mCompPicCbConfig, mUnCompPicCbConfig, mRawPicCbConfig);
            }
        }

        public static class DepthCbConfig {
            private final ImageCbConfig mPreviewDepthCbConfig;
            private final ImageCbConfig mPictureDepthCbConfig;

            public DepthCbConfig(ImageCbConfig previewDepthCbConfig, ImageCbConfig pictureDepthCbConfig) {
                mPreviewDepthCbConfig = previewDepthCbConfig;
                mPictureDepthCbConfig = pictureDepthCbConfig;
            }

            public ImageCbConfig getPreviewDepthCbConfig() {
                return mPreviewDepthCbConfig;
            }

            public ImageCbConfig getPictureDepthCbConfig() {
                return mPictureDepthCbConfig;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "previewDepth %s, pictureDepth %s",
                        mPreviewDepthCbConfig, mPictureDepthCbConfig);
            }
        }

        /**
         * The makers' request builders for preview, picture and record, each keyed by (camera id,
         * physical ids); a null map means the session has none of that kind.
         */
        public static class BuilderConfig {
            private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
            private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap;
            private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;

            public BuilderConfig(Map<Pair<String, Set<String>>, CaptureRequest.Builder> previewRequestBuilderMap,
                                 Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap,
                                 Map<Pair<String, Set<String>>, CaptureRequest.Builder> recordRequestBuilderMap) {
                // The maps are kept by reference, so later changes to them show through the
                // getters.
                mPreviewRequestBuilderMap = previewRequestBuilderMap;
                mPictureRequestBuilderMap = pictureRequestBuilderMap;
                mRecordRequestBuilderMap = recordRequestBuilderMap;
            }

            public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPreviewRequestBuilderMap() {
                return mPreviewRequestBuilderMap;
            }

            public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPictureRequestBuilderMap() {
                return mPictureRequestBuilderMap;
            }

            public Map<Pair<String, Set<String>>, CaptureRequest.Builder> getRecordRequestBuilderMap() {
                return mRecordRequestBuilderMap;
            }
        }
    }
}
