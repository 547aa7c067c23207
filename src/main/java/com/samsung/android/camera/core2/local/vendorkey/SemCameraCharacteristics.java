package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

/**
 * This class functions as a wrapper of {@link android.hardware.camera2.CameraCharacteristics} to
 * permit access for Samsung-only keys. CamCapability reads the camera through it.
 *
 * <p>The size tables (the *_SIZES and *_CONFIGURATIONS keys) are int arrays of
 * (selector, width, height) entries. The selector is the sensor stream type for the scaler sizes,
 * the image format for the depth sizes, the device id for the super night raw streams and the
 * maximum frame rate for the video configurations. The view angle tables are float arrays of
 * (aspect ratio, degrees) entries.</p>
 */
public final class SemCameraCharacteristics extends SemCameraMetadata {
    private static final String TAG = "SemCameraCharacteristics";

    /**
     * Get a camera characteristics field value. Framework keys may be passed too.
     *
     * @param characteristics The characteristics to read.
     * @param key The metadata field to read.
     * @return The value of that key, or {@code null} if the camera does not list it or an
     * argument is null.
     */
    public static <T> T get(CameraCharacteristics characteristics, CameraCharacteristics.Key<T> key) {
        return getOrNull(TAG, "characteristics", characteristics, key, CameraCharacteristics::get);
    }

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_FEATURES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.availableFeatures",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_LIVE_HDR_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.liveHdrAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_LL_HDR_EV_COMPENSATION_LIST =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.llHdrEvCompensationList",
                    TypeReference.createSpecializedTypeReference(float[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_MF_HDR_EV_COMPENSATION_LIST =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.mfHdrEvCompensationList",
                    TypeReference.createSpecializedTypeReference(float[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_PAF_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.pafAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> DEPTH_AVAILABLE_DEPTH_SIZES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.depth.availableDepthSizes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> LENS_INFO_HORIZONTAL_VIEW_ANGLES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.lens.info.horizontalViewAngles",
                    TypeReference.createSpecializedTypeReference(float[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> LENS_INFO_VERTICAL_VIEW_ANGLES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.lens.info.verticalViewAngles",
                    TypeReference.createSpecializedTypeReference(float[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<String> LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.logicalMultiCamera.mainPhysicalId",
                    TypeReference.createSpecializedTypeReference(String.class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<String[]> REQUEST_AVAILABLE_SESSION_KEY_NAMES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.request.availableSessionKeyNames",
                    TypeReference.createSpecializedTypeReference(String[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_JPEG_PICTURE_SIZES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableJpegPictureSizes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_PREVIEW_SIZES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availablePreviewSizes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableSuperNightRawStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_TETRA_FIRST_JPEG_PICTURE_SIZES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableTetraFirstJpegPictureSizes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_THUMBNAIL_SIZES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableThumbnailSizes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_VIDEO_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableVideoConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_FLIP_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.flipAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Rect> SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.info.cropActiveArraySize",
                    TypeReference.createSpecializedTypeReference(Rect.class));

    @SamsungVendorKey
    public static final CameraCharacteristics.Key<String> SENSOR_INFO_SENSOR_NAME =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.info.sensorName",
                    TypeReference.createSpecializedTypeReference(String.class));
}
