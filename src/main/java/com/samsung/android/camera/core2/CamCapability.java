package com.samsung.android.camera.core2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
import com.samsung.android.camera.core2.container.VideoStreamConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What a camera can do, read once from its characteristics and from those of its physical
 * cameras: the framework keys and the vendor keys of {@link SemCameraCharacteristics}. A camera
 * that lacks a vendor key gets the neutral answer: false, an empty list or array, 0 or null, so
 * that callers take their plain path on a camera without the vendor extensions.
 */
public class CamCapability {
    private static final CLog.Tag TAG = new CLog.Tag(CamCapability.class.getSimpleName());

    private final String mCameraId;
    private final CameraCharacteristics mCharacteristics;
    private final Set<String> mPhysicalCameraIds;
    private final Map<String, CameraCharacteristics> mPhysicalCharacteristics = new HashMap<>();

    public CamCapability(CameraManager cameraManager, String cameraId) throws CamAccessException {
        mCameraId = cameraId;
        try {
            mCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            // Only a logical multi-camera has physical ids. The framework fails the question
            // outright for a camera that lists no capabilities at all, so it is asked only here.
            mPhysicalCameraIds = getCapabilityLogicalMultiCamera()
                    ? mCharacteristics.getPhysicalCameraIds() : Collections.emptySet();
            for (String physicalId : mPhysicalCameraIds) {
                mPhysicalCharacteristics.put(physicalId, cameraManager.getCameraCharacteristics(physicalId));
            }
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        }
        CLog.i(TAG, "CamCapability - cameraId %s, physicalCameraIds %s", cameraId, mPhysicalCameraIds);
    }

    public String getCameraId() {
        return mCameraId;
    }

    public Integer getLensFacing() {
        return get(CameraCharacteristics.LENS_FACING);
    }

    public Integer getSensorOrientation() {
        return get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * The crop stream reads a smaller part of the sensor, which the camera lists on its own; a
     * camera that does not list it, and every other stream type (null included), gets the full
     * active array.
     */
    public Rect getSensorInfoActiveArraySize(Integer streamType) {
        if (Objects.equals(streamType, PublicMetadata.SENSOR_STREAM_TYPE_CROP)) {
            Rect cropActiveArraySize = get(SemCameraCharacteristics.SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE);
            if (cropActiveArraySize != null) {
                return cropActiveArraySize;
            }
        }
        return get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    public Range<Long> getSensorInfoExposureTimeRange() {
        return get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    }

    /**
     * The order of the colour filters on the sensor's 2x2 pixel blocks, one of the
     * SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_* values.
     */
    public Integer getSensorInfoColorFilterArrangement() {
        return get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
    }

    public Integer getSensorInfoWhiteLevel() {
        return get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
    }

    public BlackLevelPattern getSensorBlackLevelPattern() {
        return get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
    }

    /**
     * From CIE XYZ to the sensor's colour space under the first reference illuminant.
     */
    public ColorSpaceTransform getSensorColorTransform1() {
        return get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
    }

    public Set<String> getPhysicalCameraIds() {
        return mPhysicalCameraIds;
    }

    public boolean getCapabilityLogicalMultiCamera() {
        return contains(get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
    }

    /**
     * Partial results are worth waiting for only when a result comes in more than one part.
     */
    public boolean getRequestPartialResultAvailable() {
        Integer partialResultCount = get(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT);
        return partialResultCount != null && partialResultCount > 1;
    }

    public List<String> getAvailableSamsungSessionKeyNames() {
        String[] names = get(SemCameraCharacteristics.REQUEST_AVAILABLE_SESSION_KEY_NAMES);
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }

    public Rational getControlAeCompensationStep() {
        return get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    }

    /**
     * Compensation steps per EV. It is taken as denominator over numerator, not as 1 / step, so a
     * step of 1/3 gives exactly 3 and an EV offset times it truncates to the intended step count.
     */
    public float getControlAeCompensationStepReciprocal() {
        Rational step = getControlAeCompensationStep();
        if (step == null || step.getNumerator() == 0) {
            return 0f;
        }
        return (float) step.getDenominator() / step.getNumerator();
    }

    public float[] getLensInfoAvailableApertures() {
        float[] apertures = get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        return apertures == null ? new float[0] : apertures;
    }

    public List<Size> getJpegAvailableThumbnailSizes() {
        Size[] sizes = get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
        return sizes == null ? Collections.emptyList() : Arrays.asList(sizes);
    }

    /**
     * Largest first, so that the first entry is the full sensor size.
     */
    public List<Size> getRawPictureSizes() {
        StreamConfigurationMap map = get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.RAW_SENSOR);
        if (sizes == null) {
            return Collections.emptyList();
        }
        List<Size> rawSizes = new ArrayList<>(Arrays.asList(sizes));
        rawSizes.sort(Comparator.comparingLong((Size size) -> (long) size.getWidth() * size.getHeight()).reversed());
        return rawSizes;
    }

    public List<Size> getSamsungScalerAvailableJpegPictureSizes(Integer streamType) {
        return getSizes(mCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_JPEG_PICTURE_SIZES, streamType);
    }

    public List<Size> getSamsungScalerAvailablePreviewSizes(Integer streamType) {
        return getSizes(mCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_SIZES, streamType);
    }

    public List<Size> getSamsungScalerAvailableThumbnailSizes() {
        return getSizes(mCharacteristics, SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_SIZES, null);
    }

    public List<Size> getSamsungScalerAvailableTetraFirstJpegPictureSizes(String physicalId, Integer streamType) {
        return getSizes(getCharacteristics(physicalId),
                SemCameraCharacteristics.SCALER_AVAILABLE_TETRA_FIRST_JPEG_PICTURE_SIZES, streamType);
    }

    public List<Size> getSamsungDepthAvailableDepthSizes(int format) {
        return getSamsungDepthAvailableDepthSizes(null, format);
    }

    public List<Size> getSamsungDepthAvailableDepthSizes(String physicalId, int format) {
        return getSizes(getCharacteristics(physicalId), SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_SIZES, format);
    }

    public List<SuperNightRawStreamConfig> getSamsungScalerAvailableSuperNightRawStreamConfigs() {
        List<SuperNightRawStreamConfig> configs = new ArrayList<>();
        for (int[] entry : getTableEntries(mCharacteristics,
                SemCameraCharacteristics.SCALER_AVAILABLE_SUPER_NIGHT_RAW_STREAM_CONFIGURATIONS)) {
            configs.add(new SuperNightRawStreamConfig(entry[0], new Size(entry[1], entry[2])));
        }
        return configs;
    }

    public List<VideoStreamConfig> getSamsungScalerAvailableVideoConfigurations() {
        List<VideoStreamConfig> configs = new ArrayList<>();
        for (int[] entry : getTableEntries(mCharacteristics,
                SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS)) {
            configs.add(new VideoStreamConfig(new Size(entry[1], entry[2]), entry[0]));
        }
        return configs;
    }

    public int[] getSamsungScalerFlipAvailableModes() {
        int[] modes = get(SemCameraCharacteristics.SCALER_FLIP_AVAILABLE_MODES);
        return modes == null ? new int[0] : modes;
    }

    public float[] getSamsungControlLlHdrEvCompensationList() {
        float[] evList = get(SemCameraCharacteristics.CONTROL_LL_HDR_EV_COMPENSATION_LIST);
        return evList == null ? new float[0] : evList;
    }

    public float[] getSamsungControlMfHdrEvCompensationList() {
        float[] evList = get(SemCameraCharacteristics.CONTROL_MF_HDR_EV_COMPENSATION_LIST);
        return evList == null ? new float[0] : evList;
    }

    public float getSamsungLensInfoHorizontalViewAngle(float ratio) {
        return getViewAngle(SemCameraCharacteristics.LENS_INFO_HORIZONTAL_VIEW_ANGLES, ratio);
    }

    public float getSamsungLensInfoVerticalViewAngle(float ratio) {
        return getViewAngle(SemCameraCharacteristics.LENS_INFO_VERTICAL_VIEW_ANGLES, ratio);
    }

    /**
     * @throws IllegalArgumentException when the camera names no main physical camera.
     */
    public String getSamsungLogicalMultiCameraMainPhysicalId() {
        return ConditionChecker.checkNotNull(get(SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID),
                "mainPhysicalId");
    }

    /**
     * The id may be this camera's or one of its physical cameras'; any other id gives null.
     */
    public String getSamsungSensorInfoSensorName(String id) {
        CameraCharacteristics characteristics = getCharacteristics(id);
        return characteristics == null ? null
                : SemCameraCharacteristics.get(characteristics, SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME);
    }

    /**
     * Live HDR is there when the camera offers a mode besides off (0).
     */
    public boolean getSamsungControlLiveHdrAvailable() {
        return hasModeBesidesOff(get(SemCameraCharacteristics.CONTROL_LIVE_HDR_AVAILABLE_MODES));
    }

    /**
     * Phase-detection AF data is there when the camera offers a mode besides off (0).
     */
    public boolean getSamsungControlPafAvailable() {
        return hasModeBesidesOff(get(SemCameraCharacteristics.CONTROL_PAF_AVAILABLE_MODES));
    }

    public boolean getSamsungFeatureAePriorityModeAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_AE_PRIORITY_MODE);
    }

    public boolean getSamsungFeatureBodyBeautyAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_BODY_BEAUTY);
    }

    public boolean getSamsungFeatureBokehAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH);
    }

    public boolean getSamsungFeatureBokehSpecialEffectAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_BOKEH_SPECIAL_EFFECT);
    }

    public boolean getSamsungFeatureDynamicFovAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_FOV);
    }

    public boolean getSamsungFeatureDynamicShotDeviceInfoAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_DEVICE_INFO);
    }

    public boolean getSamsungFeatureDynamicShotInfoAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO);
    }

    public boolean getSamsungFeatureFrcSsmAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_FRC_SSM);
    }

    public boolean getSamsungFeatureMaxRawSizeOnly() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_MAX_RAW_SIZE_ONLY);
    }

    public boolean getSamsungFeatureNeedRecordPreAlloc() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_NEED_RECORD_PRE_ALLOC);
    }

    public boolean getSamsungFeatureNoPreviewVideoSnap() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_NO_PREVIEW_VIDEO_SNAP);
    }

    public boolean getSamsungFeatureSecondPictureConfigAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG);
    }

    public boolean getSamsungFeatureSensorCropAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SENSOR_CROP);
    }

    public boolean getSamsungFeatureShutterNotificationAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTIFICATION);
    }

    public boolean getSamsungFeatureSingleCamSupportMultiRawStream() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SINGLE_CAM_SUPPORT_MULTI_RAW_STREAM);
    }

    public boolean getSamsungFeatureStpSupportYuvCaptureOnly() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_YUV_CAPTURE_ONLY);
    }

    public boolean getSamsungFeatureSubPreviewCbAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB);
    }

    public boolean getSamsungFeatureSuperNightPPPAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_PPP);
    }

    public boolean getSamsungFeatureSuperSlowMotionAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SUPER_SLOW_MOTION);
    }

    public boolean getSamsungFeatureSupportLiteNightInAutoMode() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_AUTO_MODE);
    }

    public boolean getSamsungFeatureVideoBokehAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_VIDEO_BOKEH);
    }

    public boolean getSamsungFeatureVideoPreviewCb() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_VIDEO_PREVIEW_CB);
    }

    public boolean getSamsungFeatureZoomLockAvailable() {
        return isFeatureAvailable(PublicMetadata.CONTROL_AVAILABLE_FEATURE_ZOOM_LOCK);
    }

    private <T> T get(CameraCharacteristics.Key<T> key) {
        return SemCameraCharacteristics.get(mCharacteristics, key);
    }

    /**
     * Null stands for this camera, as does its own id; a physical id gives that camera's
     * characteristics, any other id null.
     */
    private CameraCharacteristics getCharacteristics(String id) {
        if (id == null || id.equals(mCameraId)) {
            return mCharacteristics;
        }
        return mPhysicalCharacteristics.get(id);
    }

    /**
     * The vendor features are the CONTROL_AVAILABLE_FEATURE_* numbers the camera lists.
     */
    private boolean isFeatureAvailable(int feature) {
        return contains(get(SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES), feature);
    }

    /**
     * The (selector, width, height) entries of a vendor size table, in table order. A missing
     * table, or a missing camera, has none; an entry cut short at the end is dropped.
     */
    private static List<int[]> getTableEntries(CameraCharacteristics characteristics,
                                               CameraCharacteristics.Key<int[]> key) {
        int[] table = characteristics == null ? null : SemCameraCharacteristics.get(characteristics, key);
        List<int[]> entries = new ArrayList<>();
        if (table != null) {
            for (int i = 0; i + 2 < table.length; i += 3) {
                entries.add(new int[]{table[i], table[i + 1], table[i + 2]});
            }
        }
        return entries;
    }

    /**
     * The sizes of the entries whose selector matches, each once; a null selector takes every
     * entry.
     */
    private static List<Size> getSizes(CameraCharacteristics characteristics, CameraCharacteristics.Key<int[]> key,
                                       Integer selector) {
        List<Size> sizes = new ArrayList<>();
        for (int[] entry : getTableEntries(characteristics, key)) {
            Size size = new Size(entry[1], entry[2]);
            if ((selector == null || selector == entry[0]) && !sizes.contains(size)) {
                sizes.add(size);
            }
        }
        return sizes;
    }

    /**
     * The angle of the entry whose aspect ratio is nearest to the asked one; 0 when the camera
     * lists none.
     */
    private float getViewAngle(CameraCharacteristics.Key<float[]> key, float ratio) {
        float[] table = get(key);
        float viewAngle = 0f;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; table != null && i + 1 < table.length; i += 2) {
            float distance = Math.abs(table[i] - ratio);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                viewAngle = table[i + 1];
            }
        }
        return viewAngle;
    }

    private static boolean contains(int[] values, int value) {
        return values != null && Arrays.stream(values).anyMatch(v -> v == value);
    }

    private static boolean hasModeBesidesOff(int[] modes) {
        return modes != null && Arrays.stream(modes).anyMatch(mode -> mode != 0);
    }
}
