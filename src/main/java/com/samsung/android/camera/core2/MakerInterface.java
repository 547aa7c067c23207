/*
 * Declares the contract for a camera maker: an object that connects to one or several CamDevice
 * instances, stages public CaptureRequest settings and private keyed settings, applies them, runs
 * repeating preview or record requests, captures stills, and reports results through listener
 * interfaces registered together with a Handler. Two static helpers set up and tear down the
 * picture processor on the PictureProcessorManager returned by getInstance(). Optional features
 * are default methods that throw UnsupportedOperationException, so an implementation overrides
 * only what it supports, and a caller must expect that unchecked exception from any method left at
 * its default. The nested classes hold per-frame values handed to those listeners; a few add
 * static checks on autofocus mode and state, or index constants that name positions in their int
 * and long arrays.
 */
package com.samsung.android.camera.core2;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.StringUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Interface members are implicitly public, fields are implicitly static final, and nested classes
 * and interfaces are implicitly static. Because of that, PictureDataInfo, the various info holders
 * and CompositionGuideInfo can be built without any maker instance, and the constants can be read
 * as MakerInterface.MAKER_TYPE_PHOTO and so on.
 */
public interface MakerInterface {

    /**
     * The two int values this interface defines for a maker type, for comparison with the result
     * of getMakerType(); they differ, so an equality test tells the two kinds apart.
     */
    int MAKER_TYPE_PHOTO = 1;
    int MAKER_TYPE_VIDEO = 2;

    // == static functions ================================================================================================

    /**
     * bindMakerService
     *
     * @param context {@link Context}
     */
    static void bindMakerService(Context context) {
        // The context is checked through ConditionChecker, with the parameter name as the label,
        // before the processor manager is touched.
        ConditionChecker.checkNotNull(context, "context");
        // Paired with unbindMakerService, which calls deinitializePPP on the manager returned by
        // the same getInstance() accessor.
        PictureProcessorManager.getInstance().initializePPP(context);
    }

    /**
     * unbindMakerService
     */
    static void unbindMakerService() {
        // Unlike binding, teardown takes no Context and does no argument check; it only calls the
        // manager's deinitialize step.
        PictureProcessorManager.getInstance().deinitializePPP();
    }

    // == abstract functions ==============================================================================================

    void connectCamDevice(
            CamDevice camDevice,
            DeviceConfiguration configuration,
            MakerInterface.StateCallback stateCallback,
            Handler handler
    ) throws CamAccessException;

    /**
     * Multi-device overload taking one array per argument kind; unlike the single-device form it
     * declares no CamAccessException, so connection problems cannot reach the caller as that
     * checked exception from this call.
     */
    void connectCamDevice(
            CamDevice[] camDevices,
            DeviceConfiguration[] configurations,
            MakerInterface.StateCallback[] stateCallbacks,
            Handler[] handlers
    );

    void disconnectCamDevice();

    <T> int setPrivateSetting(
            MakerPrivateKey<T> key,
            T value
    );

    <T> T getPrivateSetting(
            MakerPrivateKey<T> key
    );

    <T> void setPublicSetting(CaptureRequest.Key<T> key, T value);

    <T> T getPublicSetting(CaptureRequest.Key<T> key);

    List<MakerPrivateCommand> getAvailableMakerPrivateCommands();

    int setPrivateCommand(MakerPrivateCommand makerPrivateCommand);

    /**
     * Declared with the raw MakerPrivateKey type, so the element type parameter is lost and values
     * read through these keys need the typed key to regain it.
     */
    List<MakerPrivateKey> getAvailableMakerPrivateKeys();

    /**
     * May throw CamAccessException, the same checked exception used by the applying and repeating
     * calls below.
     */
    void addMainPreviewSurface(Surface surface) throws CamAccessException;

    Surface getMainPreviewSurface();

    CaptureResult getLatestRepeatingCaptureResult();

    void dumpLatestRepeatingCaptureResult();

    /**
     * Both apply methods return an int and may throw CamAccessException; the second differs only
     * in being named unabortable, and the implementation decides what that means.
     */
    int applySettings() throws CamAccessException;

    int applyUnabortableSettings() throws CamAccessException;

    int startPreviewRepeating() throws CamAccessException;

    void stopRepeating() throws CamAccessException;

    /**
     * Takes a plain int trigger value, whereas setTrigger further down takes any typed
     * CaptureRequest.Key with its matching value.
     */
    void setAfTrigger(int afTrigger) throws CamAccessException;

    /**
     * Registers a SceneDetectionInfoCallback; the similarly named SceneDetectionEventCallback has
     * its own setter, which is a throwing default further down.
     */
    void setSceneDetectionInfoCallback(SceneDetectionInfoCallback sceneDetectionInfoCallback, Handler handler);

    int getMakerType();

    /**
     * SOURCE retention means the compiler discards this annotation, so it has no effect at run
     * time and cannot be read by reflection; it declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MakerType {
    }

    // == interfaces ======================================================================================================

    /**
     * StateCallback
     */
    interface StateCallback {
        /**
         * Values for the error argument of onMakerError. They are not listed in numeric order (0,
         * 10002, 10001, 1000), so match them by name, not by position.
         */
        int MAKER_ERROR_NODE = 0;
        int MAKER_WRAPPER_ERROR_STP_PERMISSION = 10002;
        int MAKER_WRAPPER_ERROR_STP_STORAGE = 10001;
        int MAKER_WRAPPER_ERROR_STP_SERVICE = 1000;

        void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice);

        void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice);

        void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice);

        void onCamDeviceReady(MakerInterface maker, CamDevice camDevice);

        /**
         * The error is a plain int, so the MakerError annotation below is documentation only and
         * the compiler does not restrict the value.
         */
        void onMakerError(MakerInterface maker, int error, CamDevice camDevice);

        /**
         * MakerError
         *
         * @see StateCallback#onMakerError(MakerInterface, int, CamDevice)
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface MakerError {
        }
    }

    /**
     * PictureCallback
     */
    interface PictureCallback {

        /**
         * Values for the errorReason argument of onError: 0 and 1.
         */
        int ERROR_REASON_ERROR = 0;
        int ERROR_REASON_FLUSHED = 1;

        void onShutter(Long timestamp, CamDevice camDevice);

        void onProgress(int progress, CamDevice camDevice);

        void onError(int errorReason, CamDevice camDevice);

        void onPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice);

        void onProcessingPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo,
                CamDevice camDevice);

        void onProcessingFrameCollected(int count, CamDevice camDevice);

        void onPostProcessingPictureTaken(File resultFile, CamDevice camDevice);

        void onDraftPostProcessingPictureTaken(Uri resultUri, File resultFile,
                CamDevice camDevice);

        void onPostProcessingFrameCollectionCompleted(CamDevice camDevice);


        @Retention(RetentionPolicy.SOURCE)
        @interface ErrorReason {
        }
    }

    /**
     * PictureDataInfo
     */
    class PictureDataInfo {
        /**
         * The JPEG (256), YUV_420_888 (35) and RAW_SENSOR (32) numbers equal the Android
         * ImageFormat constants of those names, so they can be compared directly with
         * Image.getFormat(); HEIF uses -1, which lies outside that set.
         */
        public static final int IMAGE_FORMAT_JPEG = 256;
        public static final int IMAGE_FORMAT_YUV_420_888 = 35;
        public static final int IMAGE_FORMAT_HEIF = -1;
        public static final int IMAGE_FORMAT_RAW_SENSOR = 32;

        private int mFormat;
        private CaptureResult mResult;
        private Size mSize;
        /**
         * Bit mask read through getProcessedOption(); it stays 0 unless a constructor or
         * setProcessedOption gives it a value.
         */
        private int mProcessedOption;

        /**
         * Leaves mProcessedOption at 0 and mImageType at IMAGE_TYPE_UNDEFINED from the field
         * initializer.
         */
        public PictureDataInfo(@ImageFormat int mFormat, Size mSize,
                CaptureResult mResult) {
            this.mFormat = mFormat;
            this.mSize = mSize;
            this.mResult = mResult;
        }

        /**
         * Same as the three-argument form plus the processed-option mask; the image type remains
         * IMAGE_TYPE_UNDEFINED.
         */
        public PictureDataInfo(@ImageFormat int mFormat, Size mSize,
                CaptureResult mResult, int option) {
            this.mFormat = mFormat;
            this.mSize = mSize;
            this.mResult = mResult;
            this.mProcessedOption = option;
        }

        /**
         * Only this constructor sets the image type; its assignment runs after the field
         * initializer, so the passed value replaces IMAGE_TYPE_UNDEFINED.
         */
        public PictureDataInfo(@ImageFormat int mFormat, Size mSize,
                CaptureResult mResult, int option, @ImageType int mImageType) {
            this.mFormat = mFormat;
            this.mSize = mSize;
            this.mResult = mResult;
            this.mProcessedOption = option;
            // Assigns the field that is declared further down; Java runs every field initializer
            // before the constructor body, whatever the textual position, so this write is the one
            // that remains.
            this.mImageType = mImageType;
        }

        public CaptureResult getCaptureResult() {
            return mResult;
        }

        /**
         * @return ImageFormat(value) e.g. {@link #IMAGE_FORMAT_JPEG} or {@link #IMAGE_FORMAT_YUV_420_888}
         */
        public @ImageFormat int getImageFormat() {
            return mFormat;
        }

        /**
         * @return ImageType e.g. {@link #IMAGE_TYPE_UNDEFINED} or {@link #IMAGE_TYPE_FIRST}.
         */
        public @ImageType int getImageType() {
            return mImageType;
        }

        public Size getSize() {
            return mSize;
        }

        /**
         * Initialized to 0 (IMAGE_TYPE_UNDEFINED); the two shorter constructors never touch it, so
         * pictures built through them report UNDEFINED.
         */
        @ImageType private int mImageType = IMAGE_TYPE_UNDEFINED;
        /**
         * Image type values 0 to 3, where 0 means undefined and 1 to 3 give first, second and
         * third.
         */
        public static final int IMAGE_TYPE_FIRST = 1;
        public static final int IMAGE_TYPE_SECOND = 2;
        public static final int IMAGE_TYPE_THIRD = 3;
        public static final int IMAGE_TYPE_UNDEFINED = 0;



        /**
         * getProcessedOption
         * @return processedOption
         * <br>
         * bit-0 : ultra wide distortion correction
         */
        public int getProcessedOption() {
            // Test single bits, for example (getProcessedOption() &
            // PROCESSED_OPTION_ULTRA_WIDE_DISTORTION) != 0; with an option of 3, bit 0 is set and
            // the test is true.
            return mProcessedOption;
        }

        /**
         * Replaces the whole mask instead of OR-ing into it, so to add a bit, read the current
         * value, OR the bit in and set the result.
         */
        public void setProcessedOption(int option) {
            this.mProcessedOption = option;
        }

        /**
         * @see #getProcessedOption()
         */
        public static final int PROCESSED_OPTION_ULTRA_WIDE_DISTORTION = 1 << 0;

        /**
         * @see #getImageType
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ImageType {}

        /**
         * @see #getImageFormat
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ImageFormat {}
    }

    /**
     * BurstPictureCallback
     */
    interface BurstPictureCallback {

        void onBurstPictureStarted(int index, CamDevice camDevice);

        void onBurstPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice);

        void onBurstPictureCompleted(int count, CamDevice camDevice);
    }

    /**
     * PreviewCallback
     */
    interface PreviewCallback {

        /**
         * Frame data and its metadata come as two arguments; DataInfo.serialize() turns the
         * metadata into a fixed 20-byte record.
         */
        void onPreviewFrame(ByteBuffer byteBuffer, DataInfo dataInfo, CamDevice camDevice);

        class DataInfo {
            /**
             * All three fields are final and set only in the constructor, so a DataInfo never
             * changes after it is built.
             */
            private final Long mTimeStamp;
            private final Size mSize;
            private final int mFormat;

            /**
             * The format arrives as an Integer and is unboxed into an int field, so a null format
             * throws NullPointerException here; the timestamp stays boxed and may be null until
             * serialize() reads it.
             */
            public DataInfo(Size size, Long timeStamp, Integer format) {
                mSize = size;
                mTimeStamp = timeStamp;
                mFormat = format;
            }

            public Size getSize() {
                return mSize;
            }

            public Long getTimeStamp() {
                return mTimeStamp;
            }

            // layout: timestamp(long), format, width, height (little endian)
            public byte[] serialize() {
                // Capacity is 8 + 3 × 4 = 20 bytes: one long followed by three ints, in
                // little-endian byte order.
                ByteBuffer arrayInfo = ByteBuffer
                        .allocate(Long.BYTES + 3 * Integer.BYTES)
                        .order(ByteOrder.LITTLE_ENDIAN);
                // Absolute puts write at fixed offsets 0, 8, 12 and 16 without moving the buffer
                // position. Example: timestamp 1, format 35 and size 1920×1080 give bytes 01 00 00
                // 00 00 00 00 00, then 23 00 00 00, 80 07 00 00 and 38 04 00 00. A null timestamp
                // throws NullPointerException at longValue().
                arrayInfo.putLong(0, mTimeStamp.longValue());
                arrayInfo.putInt(Long.BYTES, mFormat);
                arrayInfo.putInt(Long.BYTES + Integer.BYTES, mSize.getWidth());
                arrayInfo.putInt(Long.BYTES + 2 * Integer.BYTES, mSize.getHeight());
                ((Buffer) arrayInfo).rewind();

                // allocate() creates a heap buffer, so array() returns its backing array, all 20
                // bytes, regardless of position.
                return arrayInfo.array();
            }
        }
    }

    /**
     * SuperSlowMotionInfoCallback
     */
    interface SuperSlowMotionInfoCallback {

        /**
         * The info object bundles mode, state and trigger; each field is a boxed Integer and may
         * be null.
         */
        void onSuperSlowMotionInfoChanged(Long timestamp, SuperSlowMotionInfo superSlowMotionInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface SuperSlowMotionMode {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface SuperSlowMotionState {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface SuperSlowMotionTrigger {
        }

        /**
         * Stores the three boxed values exactly as passed, null included, and exposes them through
         * getters only.
         */
        class SuperSlowMotionInfo {
            private Integer mSuperSlowMotionMode;
            private Integer mSuperSlowMotionState;
            private Integer mSuperSlowMotionTrigger;

            public SuperSlowMotionInfo(Integer superSlowMotionMode, Integer superSlowMotionState,
                    Integer superSlowMotionTrigger) {
                mSuperSlowMotionMode = superSlowMotionMode;
                mSuperSlowMotionState = superSlowMotionState;
                mSuperSlowMotionTrigger = superSlowMotionTrigger;
            }

            public Integer getSuperSlowMotionMode() {
                return mSuperSlowMotionMode;
            }

            public Integer getSuperSlowMotionState() {
                return mSuperSlowMotionState;
            }

            public Integer getSuperSlowMotionTrigger() {
                return mSuperSlowMotionTrigger;
            }
        }
    }

    /**
     * BokehInfoCallback
     */
    interface BokehInfoCallback {

        /**
         * Timestamp and info are passed separately; BokehInfo itself carries no time.
         */
        void onBokehInfoChanged(Long timestamp, BokehInfo bokehInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface BokehState {
        }

        /**
         * BokehInfo
         */
        class BokehInfo {
            private Integer mBokehState;
            /**
             * Holds the array reference passed to the constructor, and the getter returns the same
             * reference, so changes made by the caller or a reader show up in this object.
             */
            private MeteringRectangle[] mBokehFocusedRects;
            private Rect mBokehCropRegion;

            public BokehInfo(Integer bokehState,
                    MeteringRectangle[] bokehFocusedRects,
                    Rect bokehCropRegion) {
                mBokehState = bokehState;
                mBokehFocusedRects = bokehFocusedRects;
                mBokehCropRegion = bokehCropRegion;
            }

            public Integer getBokehState() {
                return mBokehState;
            }

            public MeteringRectangle[] getBokehFocusedRects() {
                return mBokehFocusedRects;
            }

            public Rect getBokehCropRegion() {
                return mBokehCropRegion;
            }

            @Override
            public String toString() {
                // Locale.UK fixes the formatting so output does not depend on the device's default
                // locale. The state and crop region go through %s, so a null prints as null, while
                // the rectangle array is rendered by StringUtils.deepToString.
                return String.format(Locale.UK, "BokehState : %s " +
                        "BokehFocusedRects : %s " +
                        "BokehCropRegion : %s",
                        mBokehState, StringUtils.deepToString(mBokehFocusedRects), mBokehCropRegion);
            }
        }
    }

    /**
     * DofMultiInfoCallback
     */
    interface DofMultiInfoCallback {

        /**
         * The info arrays are indexed by the DOF_MULTI_INFO_INDEX and DOF_MULTI_DATA_INDEX
         * constants defined in DofMultiInfo.
         */
        void onDofMultiInfoChanged(Long timestamp, DofMultiInfo dofMultiInfo, CamDevice camDevice);

        class DofMultiInfo {
            /**
             * Positions in the dofMultiInfo array (0 to 2); the usage slot at 2 is the one
             * isDofMultiInfoCallbackRequired reads.
             */
            public static final int DOF_MULTI_INFO_INDEX_COLUMN = 0;
            public static final int DOF_MULTI_INFO_INDEX_ROW = 1;
            public static final int DOF_MULTI_INFO_INDEX_USAGE = 2;
            /**
             * Positions in the dofMultiData array, 0 to 3, so a complete data array has at least
             * four elements.
             */
            public static final int DOF_MULTI_DATA_INDEX_MODE = 0;
            public static final int DOF_MULTI_DATA_INDEX_GOAL_POS = 1;
            public static final int DOF_MULTI_DATA_INDEX_RELIABILITY = 2;
            public static final int DOF_MULTI_DATA_INDEX_FOCUSED = 3;
            private Integer mAfState;
            private int[] mDofMultiInfo;
            private int[] mDofMultiData;

            public DofMultiInfo(Integer afState,
                    int[] dofMultiInfo,
                    int[] dofMultiData) {
                mAfState = afState;
                mDofMultiInfo = dofMultiInfo;
                mDofMultiData = dofMultiData;
            }

            /**
             * Returns true only when the AF mode is CONTINUOUS_PICTURE or CONTINUOUS_VIDEO and the
             * usage slot equals 1. A null array returns false at once; a null afMode fails
             * Objects.equals and also gives false.
             */
            public static boolean isDofMultiInfoCallbackRequired(final Integer afMode,
                    int[] dofMultiInfo) {
                if (dofMultiInfo == null)
                    return false; // dofMultiInfo is not available yet.

                // Because && short-circuits, the array is indexed only after the mode matches; an
                // array shorter than three elements then throws ArrayIndexOutOfBoundsException.
                // Example: CONTINUOUS_PICTURE with {4, 3, 1} gives true, while {4, 3, 0} or AF
                // mode AUTO give false.
                return (Objects.equals(afMode, Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
                        || Objects.equals(afMode, Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))) // CAF mode
                        && (1 == dofMultiInfo[DofMultiInfo.DOF_MULTI_INFO_INDEX_USAGE]); // usage is enabled
            }


            public Integer getAfState() {
                return mAfState;
            }

            public int[] getDofMultiData() {
                return mDofMultiData;
            }

            public int[] getDofMultiInfo() {
                return mDofMultiInfo;
            }
        }
    }

    interface SlowMotionEventDetectionEventCallback {

        void onEventDetectionResult(SlowMotionEvent[] events, CamDevice camDevice);
    }

    interface QRCodeDetectionEventCallback {

        /**
         * The QR result comes as a string plus an int array of coordinates, with errors reported
         * separately through onError.
         */
        void onQRCodeDetected(String codeInfo, int[] coords, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);
    }

    interface SmartScanEventCallback {
        /**
         * A boolean result together with a float array; the array layout is not fixed by this
         * interface.
         */
        void onSmartScanResult(boolean value, float[] data, CamDevice camDevice);
    }

    interface WideSelfieEventCallback {

        /**
         * Several wide-selfie events carry raw byte arrays whose layout is not defined by this
         * interface; the capture result comes as a File.
         */
        void onRectChanged(byte[] distort, CamDevice camDevice);

        void onDirectionChanged(int direction, CamDevice camDevice);

        void onMoveSlowly(CamDevice camDevice);

        void onCaptured(CamDevice camDevice);

        void onProgressStitching(int progress, CamDevice camDevice);

        void onCaptureResult(File resultFile, CamDevice camDevice);

        void onError(int errorCode, CamDevice camDevice);

        void onLivePreviewData(byte[] data, CamDevice camDevice);

        void onUIImageData(byte[] data, CamDevice camDevice);

        void onCapturedMaxFrames(CamDevice camDevice);

    }

    interface SceneDetectionEventCallback {
        /**
         * Positions in the long array of onSceneDetectionEvent: 0 timestamp, 1 scene index, 2
         * confidence score, and 3 to 6 the ROI left, top, width and height, so reading the ROI
         * needs at least seven elements.
         */
        int SCENE_DETECTION_INFO_INDEX_TIMESTAMP = 0;
        int SCENE_DETECTION_INFO_INDEX_SCENE_INDEX = 1;
        int SCENE_DETECTION_INFO_INDEX_CONFIDENCE_SCORE = 2;
        int SCENE_DETECTION_INFO_INDEX_ROI_LEFT = 3;
        int SCENE_DETECTION_INFO_INDEX_ROI_TOP = 4;
        int SCENE_DETECTION_INFO_INDEX_ROI_WIDTH = 5;
        int SCENE_DETECTION_INFO_INDEX_ROI_HEIGHT = 6;

        /**
         * An int result comes alongside the long array indexed by the constants above.
         */
        void onSceneDetectionEvent(int result, long[] data, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface SceneDetectionEventSceneIndex {
        }
    }

    interface SceneDetectionInfoCallback {
        /**
         * The scene index is a plain int; its SOURCE-retention annotation adds no check at run
         * time.
         */
        void onSceneDetectionInfo(
                Long timestamp,
                @SceneDetectionInfoSceneIndex int sceneIndex,
                long[] data,
                CamDevice camDevice
        );

        /**
         * SceneDetectionInfoSceneIndex
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface SceneDetectionInfoSceneIndex {
        }
    }

    interface FoodEventCallback {
        void onFoodResultRegion(int[] data, CamDevice camDevice);
    }

    interface IntelligentGuideEventCallback {
        /**
         * The event type is a plain int annotated only at source level.
         */
        void onIntelligentEvent(int type, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface IntelligentGuideEventIndex {
        }
    }

    interface PreviewSnapShotCallback {
        /**
         * The snapshot buffer is paired with its Size, with no format field, unlike the preview
         * and picture callbacks.
         */
        void onPreviewSnapShotTaken(ByteBuffer byteBuffer, Size size, CamDevice camDevice);

        void onError(CamDevice camDevice);
    }

    interface PreviewStateCallback {
        /**
         * Each event carries a request id, so apply, remove and error reports can be matched to a
         * particular request.
         */
        void onPreviewRequestApplied(int requestId, CamDevice camDevice);

        void onPreviewRequestRemoved(int requestId, CamDevice camDevice);

        void onPreviewRequestError(int requestId, CamDevice camDevice);
    }

    interface RecordStateCallback {
        /**
         * Same three-event shape as PreviewStateCallback, but for record requests registered
         * through setRecordStateCallback.
         */
        void onRecordRequestApplied(int requestId, CamDevice camDevice);

        void onRecordRequestRemoved(int requestId, CamDevice camDevice);

        void onRecordRequestError(int requestId, CamDevice camDevice);
    }

    interface StillCaptureProgressCallback {
        /**
         * Progress is a boxed Integer paired with a boxed Long timestamp.
         */
        void onStillCaptureProgressChanged(Long timestamp, Integer progress, CamDevice camDevice);
    }

    interface PostProcessorStatusCallback {
        /**
         * Two separate readiness notifications, both taking only the device.
         */
        void onPostProcessorReady(CamDevice camDevice);
        void onPostProcessorActive(CamDevice camDevice);
    }

    interface SwFaceDetectionEventCallback {
        void onSwFaceDetection(Face[] faces, CamDevice camDevice);
    }

    interface HandGestureEventCallback {

        void onGestureDetected(byte[] data, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);

        /**
         * Each constant is a single bit (2, 8, 16, 32, 64, 128, 256), so several can be combined
         * with | in one int and tested with &; bits 0 and 2 have no constant here.
         */
        int HAND_GESTURE_TYPE_PALM = 1 << 1;
        int HAND_GESTURE_TYPE_VSIGN = 1 << 3;
        int HAND_GESTURE_TYPE_MUTE = 1 << 4;
        int HAND_GESTURE_TYPE_THUMBUP = 1 << 5;
        int HAND_GESTURE_TYPE_SINGLEFINGER = 1 << 6;
        int HAND_GESTURE_TYPE_HEARTONE = 1 << 7;
        int HAND_GESTURE_TYPE_HEARTDOWN = 1 << 8;
    }

    interface GestureAttributeEventCallback {

        void onGestureDetected(byte[] data, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);
    }

    interface FacialAttributeEventCallback {

        void onFacialAttributeResult(long faceCount, byte[] data, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);
    }

    interface SingleBokehEventCallback {

        void onError(int error, CamDevice camDevice);

        /**
         * Faces are given as an array of Rect together with an int state.
         */
        void onSingleBokehInfoChanged(int state, Rect[] faces, CamDevice camDevice);
    }

    interface HumanTrackingEventCallback {
        /**
         * Faces and bodies come as separate Rect arrays beside the raw byte data.
         */
        void onHumanTrackingData(byte[] data, Rect[] trackedHumanFaces, Rect[] trackedHumanBodies, CamDevice camDevice);
    }

    interface FaceLandmarkEventCallback {

        void onFaceLandmarkData(byte[] data, CamDevice camDevice);
    }

    interface FaceAlignmentEventCallback {

        void onFaceAlignmentData(byte[] data, CamDevice camDevice) ;
    }

    interface FaceRecognitionEventCallback {

        /**
         * Feature data is an array of FaceRecognitionFeatureData; errors come through onError with
         * an int code.
         */
        void onExtractFeatureData(FaceRecognitionFeatureData[] featureData, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);
    }

    /**
     * Mirrors much of WideSelfieEventCallback, except that onRectChanged takes two ints instead of
     * a byte array.
     */
    interface PanoramaEventCallback {

        void onLivePreviewData(byte[] data, CamDevice camDevice);

        void onUIImageData(byte[] data, CamDevice camDevice);

        void onRectChanged(int x, int y, CamDevice camDevice);

        void onDirectionChanged(int direction, CamDevice camDevice);

        void onProgressStitching(int progress, CamDevice camDevice);

        void onCaptureResult(File resultFile, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);

        void onCaptured(CamDevice camDevice);

        void onMoveSlowly(CamDevice camDevice);

        void onCapturedMaxFrames(CamDevice camDevice);
    }

    interface ZoomLockStateCallback {
        /**
         * The lock state is a boxed Integer annotated only at source level.
         */
        void onZoomLockStateChanged(Long timestamp, @ZoomLockStates Integer zoomLockState, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface ZoomLockStates {
        }
    }

    interface TouchAeStateCallback {
        void onTouchAeStateChanged(Long timestamp, @TouchAeState Integer touchAeState, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface TouchAeState {
        }
    }

    interface LiveHdrStateCallback {
        void onLiveHdrStateChanged(Long timestamp, @LiveHdrStates Integer liveHdrState, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface LiveHdrStates {
        }
    }

    interface DofSingleInfoCallback {
        void onDofSingleInfoChanged(Long timestamp, DofSingleInfo dofSingleInfo, CamDevice camDevice);

        class DofSingleInfo {
            /**
             * Positions in the lensInfo array (0 to 3).
             */
            public static final int LENS_INFO_INDEX_DRIVER_RESOLUTION = 0;
            public static final int LENS_INFO_INDEX_PAN_POS = 1;
            public static final int LENS_INFO_INDEX_MACRO_POS = 2;
            public static final int LENS_INFO_INDEX_CURRENT_POS = 3;

            /**
             * Positions in the dofSingleData array (0 to 3).
             */
            public static final int DOF_SINGLE_DATA_INDEX_MODE = 0;
            public static final int DOF_SINGLE_DATA_INDEX_GOAL_POS = 1;
            public static final int DOF_SINGLE_DATA_INDEX_RELIABILITY = 2;
            public static final int DOF_SINGLE_DATA_INDEX_DUMMY_VALUE = 3;
            private Integer mAfMode;
            private Integer mAfState;
            private int[] mLensInfo;
            private int[] mDofSingleData;

            public DofSingleInfo(Integer afMode,
                    Integer afState,
                    int[] lensInfo,
                    int[] dofSingleData) {
                mAfMode = afMode;
                mAfState = afState;
                mLensInfo = lensInfo;
                mDofSingleData = dofSingleData;
            }

            /**
             * True only when the AF mode is AUTO or MACRO and the AF state is present and is
             * neither FOCUSED_LOCKED nor NOT_FOCUSED_LOCKED. Example: AUTO with ACTIVE_SCAN gives
             * true, AUTO with FOCUSED_LOCKED gives false, and CONTINUOUS_PICTURE gives false
             * whatever the state.
             */
            public static boolean isDofSingleInfoCallbackRequired(final Integer afMode,
                    final Integer afState) {
                return (Objects.equals(afMode, Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_AUTO))
                        || Objects.equals(afMode, Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_MACRO))) // AUTO or MACRO mode
                        && (afState != null && !Objects.equals(afState, Integer.valueOf(CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED))
                            && !Objects.equals(afState, Integer.valueOf(CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED))); // Neither focused_locked nor not_focused_locked
            }

            public Integer getAfMode() {
                return mAfMode;
            }

            public Integer getAfState() {
                return mAfState;
            }

            public int[] getDofSingleData() {
                return mDofSingleData;
            }

            public int[] getLensInfo() {
                return mLensInfo;
            }
        }
    }

    interface LensInfoCallback {
        void onLensInfoChanged(Long timestamp, LensInfo lensInfo, CamDevice camDevice);

        /**
         * Plain holder of boxed state, aperture and focus distance; each may be null and none is
         * copied or converted.
         */
        class LensInfo {
            private Integer mLensState;
            private Float mLensAperture;
            private Float mLensFocusDistance;

            public LensInfo(Integer lensState,
                    Float lensAperture,
                    Float lensFocusDistance) {
                mLensState = lensState;
                mLensAperture = lensAperture;
                mLensFocusDistance = lensFocusDistance;
            }

            public Float getLensAperture() {
                return mLensAperture;
            }

            public Float getLensFocusDistance() {
                return mLensFocusDistance;
            }

            public Integer getLensState() {
                return mLensState;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface LensState {
        }
    }

    interface BodyBeautyCallback {
        void onBodyBeautyBodyCountChanged(Long timestamp, Integer bodyCount, CamDevice camDevice);
    }

    interface PalmDetectionEventCallback {
        void onPalmDetection(Long timestamp, Rect rect, CamDevice camDevice);
    }

    interface LightConditionCallback {
        /**
         * The annotation name starts with a lowercase letter; it is still an ordinary
         * SOURCE-retention annotation on a boxed Integer.
         */
        void onLightConditionChanged(Long timestamp, @lightCondition Integer lightCondition, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface lightCondition {
        }
    }

    interface DynamicShotInfoCallback {
        void onDynamicShotInfoChanged(Long timestamp, DynamicShotInfo dynamicShotInfo, CamDevice camDevice);

        /**
         * 0 is the only dynamic-shot mode constant declared in this interface.
         */
        int DYNAMIC_SHOT_MODE_SINGLE = 0;
    }

    interface BrightnessValueCallback {
        void onBrightnessValueChanged(Long timestamp, Integer brightnessValue, CamDevice camDevice);
    }

    interface AfInfoCallback {
        void onAfInfoChanged(Long timestamp, AfInfo afInfo, CamDevice camDevice);

        /**
         * Holds the AF regions array by reference, as passed, alongside three boxed AF values.
         */
        class AfInfo {
            private Integer mAfMode;
            private Integer mAfState;
            private Integer mAfTrigger;
            private MeteringRectangle[] mAfRegions;

            public AfInfo(Integer afMode,
                    Integer afState,
                    Integer afTrigger,
                    MeteringRectangle[] afRegions) {
                mAfMode = afMode;
                mAfState = afState;
                mAfTrigger = afTrigger;
                mAfRegions = afRegions;
            }

            public Integer getAfMode() {
                return mAfMode;
            }

            public MeteringRectangle[] getAfRegions() {
                return mAfRegions;
            }

            public Integer getAfState() {
                return mAfState;
            }

            public Integer getAfTrigger() {
                return mAfTrigger;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AfMode {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AfState {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AfTrigger {
        }
    }

    interface AeInfoCallback {
        void onAeInfoChanged(Long timestamp, AeInfo aeInfo, CamDevice camDevice);

        /**
         * Same holder pattern as AfInfo, with an extra AE mode value in place of the trigger.
         */
        class AeInfo {
            private Integer mAeMode;
            private Integer mAeState;
            private MeteringRectangle[] mAeRegions;
            private Integer mAeExtraMode;

            public AeInfo(Integer aeMode,
                    Integer aeState,
                    MeteringRectangle[] aeRegions,
                    Integer aeExtraMode) {
                mAeMode = aeMode;
                mAeState = aeState;
                mAeRegions = aeRegions;
                mAeExtraMode = aeExtraMode;
            }

            public Integer getAeMode() {
                return mAeMode;
            }

            public Integer getAeState() {
                return mAeState;
            }

            public MeteringRectangle[] getAeRegions() {
                return mAeRegions;
            }

            public Integer getAeExtraMode() {
                return mAeExtraMode;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AeExtraMode {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AeState {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AeMode {
        }
    }

    interface SensorSensitivityCallback {
        void onSensorSensitivityChanged(Long timestamp, Integer sensitivity, CamDevice camDevice);
    }

    interface ExposureTimeCallback {
        void onExposureTimeChanged(Long timestamp, Long exposureTime, CamDevice camDevice);
    }

    interface EvCompensationValueCallback {
        void onEvCompensationValueChanged(Long timestamp, Integer evCompensationValue, CamDevice camDevice);
    }

    interface StarEffectEventCallback {
        void onLightDetected(int lightCount, CamDevice camDevice);
    }

    interface DynamicShotCaptureDurationCallback {
        void onDynamicShotCaptureDurationChanged(Long timestamp, Integer captureDuration, CamDevice camDevice);
    }

    interface DistanceMeasureCallback {
        /**
         * Unlike most callbacks here, the timestamp is a primitive long, so it cannot be null.
         */
        void onDistanceMeasureResult(
                long timestamp, boolean success, CamDevice camDevice);
    }

    interface LensSuggestionCallback {
        /**
         * Carries no timestamp, only the boxed suggestion value.
         */
        void onLensSuggestionChanged(Integer lensSuggestion, CamDevice camDevice);
    }

    interface LensDirtyDetectCallback {
        void onLensDirtyDetectChanged(Long timestamp, Boolean lensDirtyDetect, CamDevice camDevice);
    }

    interface MultiViewInfoCallback {
        /**
         * Positions in getMultiViewCropRoiRects(): 0 to 2 for the three lenses, then ROI1 and
         * ROI1_UI at 3 and 4, and ROI2 and ROI2_UI at 5 and 6, so a full array has seven entries.
         */
        int MULTIVIEW_CROP_ROI_INDEX_ULTRA_WIDE = 0;
        int MULTIVIEW_CROP_ROI_INDEX_WIDE = 1;
        int MULTIVIEW_CROP_ROI_INDEX_TELE = 2;
        int MULTIVIEW_CROP_ROI_INDEX_ROI1 = 3;
        int MULTIVIEW_CROP_ROI_INDEX_ROI1_UI = 4;
        int MULTIVIEW_CROP_ROI_INDEX_ROI2 = 5;
        int MULTIVIEW_CROP_ROI_INDEX_ROI2_UI = 6;
        /**
         * Positions in getMultiViewSpinEffect() (0 to 2) and in getMultiViewTransitionEffect() (0
         * and 1).
         */
        int MULTIVIEW_SPIN_EFFECT_INDEX_DIRECTION = 0;
        int MULTIVIEW_SPIN_EFFECT_INDEX_SPEED = 1;
        int MULTIVIEW_SPIN_EFFECT_INDEX_STATE = 2;
        int MULTIVIEW_TRANSITION_EFFECT_INDEX_MODE = 0;
        int MULTIVIEW_TRANSITION_EFFECT_INDEX_STATE = 1;

        void onMultiViewInfoChanged(Long timestamp, MultiViewInfo multiViewInfo, CamDevice camDevice);

        class MultiViewInfo {
            private MeteringRectangle[] mMultiViewCropRoiRects;
            private int[] mMultiViewSpinEffect;
            private int[] mMultiViewTransitionEffect;

            public MultiViewInfo(MeteringRectangle[] multiViewCropRoiRects,
                    int[] multiViewSpinEffect,
                    int[] multiViewTransitionEffect) {
                mMultiViewCropRoiRects = multiViewCropRoiRects;
                mMultiViewSpinEffect = multiViewSpinEffect;
                mMultiViewTransitionEffect = multiViewTransitionEffect;
            }

            public MeteringRectangle[] getMultiViewCropRoiRects() {
                return mMultiViewCropRoiRects;
            }

            public int[] getMultiViewSpinEffect() {
                return mMultiViewSpinEffect;
            }

            public int[] getMultiViewTransitionEffect() {
                return mMultiViewTransitionEffect;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface MultiViewCropRoiStates {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface MultiViewSpinEffectStates {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface MultiViewTransitionEffectStates {
        }
    }

    interface ColorTemperatureCallback {
        void onColorTemperatureChanged(Long timestamp, Integer colorTemperature, CamDevice camDevice);
    }

    interface ObjectTrackingInfoCallback {
        void onObjectTrackingInfoChanged(Long timestamp, ObjectTrackingInfo objectTrackingInfo, CamDevice camDevice);

        /**
         * Combines AF state and regions with a tracking state and a crop region; all are stored as
         * given.
         */
        class ObjectTrackingInfo {
            private Integer mAfState;
            private MeteringRectangle[] mAfRegions;
            private Integer mObjectTrackingState;
            private Rect mCropRegion;

            public ObjectTrackingInfo(Integer afState,
                    MeteringRectangle[] afRegions,
                    Integer objectTrackingState,
                    Rect cropRegion) {
                mAfState = afState;
                mAfRegions = afRegions;
                mObjectTrackingState = objectTrackingState;
                mCropRegion = cropRegion;
            }

            public MeteringRectangle[] getAfRegions() {
                return mAfRegions;
            }

            public Integer getAfState() {
                return mAfState;
            }

            public Integer getObjectTrackingState() {
                return mObjectTrackingState;
            }

            public Rect getCropRegion() {
                return mCropRegion;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface ObjectTrackingState {
        }
    }

    interface FaceDetectionInfoCallback {
        void onFaceDetection(Long timestamp, FaceDetectionInfo faceDetectionInfo, CamDevice camDevice);

        /**
         * Faces and the crop region are kept as passed, so the crop region is available alongside
         * the face rectangles.
         */
        class FaceDetectionInfo {
            private Face[] mFaces;
            private Rect mCropRegion;

            public FaceDetectionInfo(Face[] faces, Rect cropRegion) {
                mFaces = faces;
                mCropRegion = cropRegion;
            }

            public Face[] getFaces() {
                return mFaces;
            }

            public Rect getCropRegion() {
                return mCropRegion;
            }

        }
    }

    /**
     * The default throws UnsupportedOperationException instead of doing nothing; although
     * CamAccessException is declared, a caller using a maker that lacks this feature gets the
     * unchecked exception.
     */
    default int setMainPreviewCallback(PreviewCallback previewCallback, Handler handler)
            throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setMainPreviewCallback");
    }

    default int setSubPreviewCallback(PreviewCallback previewCallback, Handler handler)
            throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSubPreviewCallback");
    }

    /**
     * Same throwing default; picture delivery through PictureCallback is available only from
     * makers that override this.
     */
    default void setPictureCallback(PictureCallback pictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPictureCallback");
    }

    /**
     * Abstract, unlike startRecordRepeating below, so every maker must provide a restart of
     * preview repeating.
     */
    int restartPreviewRepeating() throws CamAccessException;

    default int startRecordRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startRecordRepeating");
    }

    /**
     * The multi-stream variants return int arrays instead of the single int of
     * startPreviewRepeating and applySettings.
     */
    int[] startMultiPreviewRepeating() throws CamAccessException;

    int[] restartMultiPreviewRepeating() throws CamAccessException;

    int[] applyMultiSettings() throws CamAccessException;

    /**
     * Abstract, whereas the record counterpart setRecordStateCallback is a throwing default.
     */
    void setPreviewStateCallback(PreviewStateCallback previewStateCallback, Handler handler);

    default void setRecordStateCallback(RecordStateCallback recordStateCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setRecordStateCallback");
    }

    /**
     * Overloads takePicture(File) further down; a bare null argument is ambiguous between them and
     * does not compile without a cast.
     */
    default void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePicture");
    }

    default void takeProcessingPicture(DynamicShotInfo shotInfo) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeProcessingPicture");
    }

    /**
     * Takes the output File next to the shot info, in contrast with takePicture(DynamicShotInfo).
     */
    default void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File resultFile)
            throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePostProcessingPicture");
    }

    /**
     * Start returns an int and the stop method below takes no arguments.
     */
    default int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps)
            throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startBurstPictureRepeating");
    }

    default int stopBurstPictureRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopBurstPictureRepeating");
    }

    default void setBurstPictureCallback(BurstPictureCallback burstPictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBurstPictureCallback");
    }

    /**
     * Animated-burst variant that also takes a result File and an fps, paired with
     * stopAgifBurstPictureRepeating.
     */
    default int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo,
            File resultFile, int burstFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startAgifBurstPictureRepeating");
    }

    default int stopAgifBurstPictureRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopAgifBurstPictureRepeating");
    }

    default void setBurstShotFpsCallback(BurstShotFpsCallback burstShotFpsCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBurstShotFpsCallback");
    }

    default void setThumbnailCallback(ThumbnailCallback thumbnailCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setThumbnailCallback");
    }

    /**
     * Abstract and paired with the abstract takePreviewSnapShot, so every maker provides snapshot
     * support.
     */
    void setPreviewSnapShotCallback(PreviewSnapShotCallback previewSnapShotCallback,
            Handler handler);

    default void setPostProcessorStatusCallback(PostProcessorStatusCallback postProcessorStatusCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPostProcessorStatusCallback"); }

    void takePreviewSnapShot();

    default void setDistanceMeasureEventCallback(DistanceMeasureCallback distanceMeasureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setCompositionGuideEventCallback");
    }

    default void setCompositionGuideEventCallback(CompositionGuideEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setCompositionGuideEventCallback");
    }

    default void setOutFocusEventCallback(OutFocusEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setOutFocusEventCallback");
    }

    default void setStarEffectEventCallback(StarEffectEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setStarEffectEventCallback");
    }

    default void setSlowMotionEventDetectionEventCallback(SlowMotionEventDetectionEventCallback callback,
            Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSlowMotionEventDetectionEventCallback");
    }

    default void setSceneDetectionEventCallback(SceneDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSceneDetectionEventCallback");
    }

    default void setFoodEventCallback(FoodEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFoodEventCallback");
    }

    default void setIntelligentGuideEventCallback(IntelligentGuideEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setIntelligentGuideEventCallback");
    }

    default void takeRawPicture() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeRawPicture");
    }

    default void setRawPictureCallback(RawPictureCallback rawPictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setRawPictureCallback");
    }

    default void setSwFaceDetectionEventCallback(SwFaceDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSwFaceDetectionEventCallback");
    }

    default void setHandGestureEventCallback(HandGestureEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setHandGestureEventCallback");
    }

    default void setGestureAttributeEventCallback(GestureAttributeEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setGestureAttributeEventCallback");
    }

    default void setFacialAttributeEventCallback(FacialAttributeEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFacialAttributeEventCallback");
    }

    default void setSingleBokehEventCallback(SingleBokehEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSingleBokehEventCallback");
    }

    default void setHumanTrackingEventCallback(HumanTrackingEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setHumanTrackingEventCallback");
    }

    default void setFaceLandmarkEventCallback(FaceLandmarkEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceLandmarkEventCallback");
    }

    default void setFaceAlignmentEventCallback(FaceAlignmentEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceAlignmentEventCallback");
    }

    /**
     * Abstract, so each maker must accept a lens-suggestion listener.
     */
    void setLensSuggestionCallback(LensSuggestionCallback lensSuggestionCallback, Handler handler);

    void setLensDirtyDetectCallback(LensDirtyDetectCallback lensDirtyDetectCallback, Handler handler);

    default void setFaceRecognitionEventCallback(FaceRecognitionEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceRecognitionEventCallback");
    }

    /**
     * The live HDR, touch AE and zoom lock setters are all abstract, while many other event
     * setters are throwing defaults.
     */
    void setLiveHdrStateCallback(LiveHdrStateCallback liveHdrStateCallback, Handler handler);

    void setTouchAeStateCallback(TouchAeStateCallback touchAeState, Handler handler);

    void setZoomLockStateCallback(ZoomLockStateCallback zoomLockState, Handler handler);

    default void setPanoramaEventCallback(PanoramaEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPanoramaEventCallback");
    }

    void setLightConditionCallback(LightConditionCallback lightConditionCallback, Handler handler);

    void setDynamicShotInfoCallback(DynamicShotInfoCallback dynamicShotInfoCallback, Handler handler);

    void setBrightnessValueCallback(BrightnessValueCallback brightnessValueCallback, Handler handler);

    void setAfInfoCallback(AfInfoCallback afInfoCallback, Handler handler);

    void setAeInfoCallback(AeInfoCallback aeInfoCallback, Handler handler);

    void setSensorSensitivityCallback(SensorSensitivityCallback sensorSensitivityCallback, Handler handler);

    void setExposureTimeCallback(ExposureTimeCallback exposureTimeCallback, Handler handler);

    default void setEvCompensationValueCallback(EvCompensationValueCallback evCompensationValueCallback,
            Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setEvCompensationValueCallback");
    }

    default void setBodyBeautyCallback(BodyBeautyCallback bodyBeautyCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBodyBeautyCallback");
    }

    default void setPalmDetectionEventCallback(PalmDetectionEventCallback captureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPalmDetectionEventCallback");
    }

    void setDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback callback, Handler handler);

    /**
     * The last two arguments are plain ints passed along with the shot info and result file.
     */
    default void takeSTPicture(DynamicShotInfo dynamicShotInfo, File resultFile, int wldrIso, int wldrExposureTime) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeSTPicture");
    }

    default void setSTPictureCallback(STPictureCallback stPictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSTPictureCallback");
    }

    default void setDofSingleInfoCallback(DofSingleInfoCallback dofSingleInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setDofSingleInfoCallback");
    }

    default void setBeautyEventCallback(BeautyEventCallback beautyEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBeautyEventCallback");
    }

    default void setMultiViewInfoCallback(MultiViewInfoCallback multiViewInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setMultiViewInfoCallback");
    }

    default void setColorTemperatureCallback(ColorTemperatureCallback colorTemperatureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setColorTemperatureCallback");
    }

    default void setLensInfoCallback(LensInfoCallback lensInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setLensInfoCallback");
    }

    /**
     * Object tracking and face detection info setters are abstract, so every maker takes both
     * listeners.
     */
    void setObjectTrackingInfoCallback(ObjectTrackingInfoCallback objectTrackingInfoCallback, Handler handler);

    void setFaceDetectionInfoCallback(FaceDetectionInfoCallback faceDetectionInfoCallback, Handler handler);

    default void setSmartScanEventCallback(SmartScanEventCallback smartScanEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSmartScanEventCallback");
    }

    default void setAePrecaptureTrigger(int trigger) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAePrecaptureTrigger");
    }

    <T> void setTrigger(CaptureRequest.Key<T> trigger, T triggerState) throws CamAccessException;

    /**
     * Sets AF and AE precapture triggers in one call; the default throws instead of delegating to
     * setAfTrigger and setAePrecaptureTrigger.
     */
    default void setAfAndAePrecaptureTrigger(int afTrigger, int aePrecaptureTrigger) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAfAndAePrecaptureTrigger");
    }

    default void setSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback superSlowMotionInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSuperSlowMotionInfoCallback");
    }

    default void setBokehInfoCallback(BokehInfoCallback bokehInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBokehInfoCallback");
    }

    default void setDofMultiInfoCallback(DofMultiInfoCallback dofMultiInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setDofMultiInfoCallback");
    }

    default void setWideSelfieEventCallback(WideSelfieEventCallback wideSelfieEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setWideSelfieEventCallback");
    }

    default void setAgifEventCallback(AgifEventCallback agifEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAgifEventCallback");
    }

    default void setQRCodeDetectionEventCallback(QRCodeDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setQRCodeDetectionEventCallback");
    }

    default void setStillCaptureProgressCallback(StillCaptureProgressCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setStillCaptureProgressCallback");
    }

    default void cancelTakePicture() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support cancelTakePicture");
    }

    default void stopTakePicture() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopTakePicture");
    }

    /**
     * Takes a CamDevice and returns a MakerInterface; the default throws, so only makers that
     * override it expose linked makers.
     */
    default MakerInterface getLinkedMaker(CamDevice camDevice) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getMaker");
    }

    /**
     * Overload of takePicture(DynamicShotInfo); see the note there about passing null.
     */
    default void takePicture(File resultFile) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePicture with resultFile");
    }

    /**
     * Unlike takePicture(File), this returns an int.
     */
    default int takeStitchingPicture(File resultFile) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeStitchingPicture with resultFile");
    }

    /**
     * Three separate getters, first to third, each a throwing default.
     */
    default PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getFirstPicCbImgSizeConfig");
    }

    default PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getSecondPicCbImgSizeConfig");
    }

    default PicCbImgSizeConfig getThirdPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getThirdPicCbImgSizeConfig");
    }

    /**
     * STPictureCallback
     */
    interface STPictureCallback {

        /**
         * Shares onShutter and onPictureTaken with PictureCallback, and adds unprocessed delivery,
         * sequence completion, cancellation and an errorReason.
         */
        void onShutter(Long timestamp, CamDevice camDevice);

        void onPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice);

        void onUnProcessedPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice);

        void onPictureSequenceCompleted(int sequenceId, CamDevice camDevice);

        /**
         * Completion reports a Uri, a File and a boxed sequence number together.
         */
        void onPictureTakeCompleted(Uri resultURI, File resultFile, Integer sequenceNumber,
                CamDevice camDevice);

        void onPictureTakeCanceled(CamDevice camDevice);

        void onError(int errorReason, CamDevice camDevice);
    }

    interface ThumbnailCallback {

        void onThumbnailTaken(ByteBuffer byteBuffer, DataInfo dataInfo, CamDevice camDevice);

        void onDraftThumbnailTaken(ByteBuffer byteBuffer, DataInfo dataInfo, CamDevice camDevice);

        class DataInfo {
            /**
             * Same numbers as the matching PictureDataInfo constants (256, 35, -1) but declared
             * separately in this class, and with no RAW value.
             */
            public static final int IMAGE_FORMAT_JPEG = 256;
            public static final int IMAGE_FORMAT_YUV_420_888 = 35;
            public static final int IMAGE_FORMAT_HEIF = -1;

            /**
             * Private fields with no setters in this class, so the values stay as constructed even
             * though they are not final.
             */
            private int mFormat;
            private Size mSize;

            public DataInfo(@ImageFormat int format, Size size) {
                mFormat = format;
                mSize = size;
            }

            /**
             * @return format e.g. {@link #IMAGE_FORMAT_JPEG} or {@link #IMAGE_FORMAT_YUV_420_888}
             */
            public int getFormat() {
                return mFormat;
            }

            public Size getSize() {
                return mSize;
            }

            /** @see #getFormat() */
            @Retention(RetentionPolicy.SOURCE)
            public @interface ImageFormat {}
        }
    }

    /**
     * BurstShotFpsCallback
     */
    interface BurstShotFpsCallback {
        void onBurstShotFpsChanged(Long timestamp, Integer fps, CamDevice camDevice);
    }

    interface OutFocusEventCallback {
        /**
         * Capture progress carries a state next to the progress value, and the final result also
         * carries a state with the File.
         */
        void onCaptureProgress(int progress, int state, CamDevice camDevice);

        void onProgress(int progress, CamDevice camDevice);

        void onShutter(Long timestamp, CamDevice camDevice);

        void onOutFocusCaptureResult(File resultFile, int state, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);
    }

    interface BeautyEventCallback {
        /**
         * Relight data arrives as an array of RelightTransformData.
         */
        void onRelightData(RelightTransformData[] relightData, CamDevice camDevice);
    }

    interface AgifEventCallback {
        void onProgress(int progress, CamDevice camDevice);

        /**
         * Start and completion each carry an int count; the result reports both a File and its
         * Size.
         */
        void onAgifBurstPictureStarted(int count, CamDevice camDevice);

        void onAgifBurstPictureCompleted(int count, CamDevice camDevice);

        void onCaptureResult(File resultFile, Size size, CamDevice camDevice);

        void onError(int error, CamDevice camDevice);
    }

    interface RawPictureCallback {
        void onPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice);
    }

    interface CompositionGuideEventCallback {
        void onCompositionGuideEvent(CompositionGuideInfo compositionGuideInfo, CamDevice camDevice);

        class CompositionGuideInfo {
            /**
             * Status values for the status field; 2, 3, 15, 17 and 21 have no constant here.
             */
            public static final int STATUS_NOT_STABLE_SENSOR_AND_BV = 1;
            public static final int STATUS_TARGET_FOUND = 4;
            public static final int STATUS_TARGET_REACHED = 5;
            public static final int STATUS_MOVEMENT_REACHED = 6;
            public static final int STATUS_ROTATION_REACHED = 7;
            public static final int STATUS_TARGET_LOST = 8;
            public static final int STATUS_NO_TARGET_FOUND = 9;
            public static final int STATUS_NEED_RESET = 10;
            public static final int STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING = 11;
            public static final int STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING = 12;
            public static final int STATUS_START_PROCESSING_NEXT_FRAME = 13;
            public static final int STATUS_NOT_STABLE_AF = 14;
            public static final int STATUS_TARGET_REACHED_AF_FOCUSED = 16;
            public static final int STATUS_TARGET_TRACKING = 18;
            public static final int STATUS_CHECK_STABLE_TO_RESET_NO_SUGGESTION = 19;
            public static final int STATUS_IN_PROCESSING = 20;
            public static final int STATUS_CHECK_STOP_MOVING_TO_RESET = 22;

            /**
             * Public mutable fields with no encapsulation, so any holder of the object can change
             * them.
             */
            public float moveX;
            public float moveY;
            public float angle;
            public int status;

            /**
             * Leaves every field at 0; a status of 0 matches none of the STATUS constants.
             */
            public CompositionGuideInfo() {
            }

            public CompositionGuideInfo(float moveX, float moveY, float angle, int status) {
                this.moveX = moveX;
                this.moveY = moveY;
                this.angle = angle;
                this.status = status;
            }
        }
    }

    /**
     * Declaration order fixes ordinal() at 0, 1 and 2, so reordering constants changes any value
     * derived from ordinal().
     */
    enum PicType {
        FIRST,
        SECOND,
        THIRD
    }

    /**
     * Same ordinal rule as PicType: 0, 1 and 2 in declaration order.
     */
    enum PicFormat {
        COMP,
        UN_COMP,
        RAW
    }
}
