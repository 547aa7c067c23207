/*
 * Declares the vendor keys that a capture result can carry, plus a static get that reads them, or
 * framework keys, from a CaptureResult. Each key is built once at class load by
 * PdkUtil.createCaptureResultKey from a tag name and a TypeReference of its value class. Every key
 * field carries both SamsungPublicKey and SamsungVendorKey. get hands the result, the key and
 * CaptureResult::get to getOrNull, inherited from SemCameraMetadata, which turns a null result, a
 * null key or a failing read into a logged null. So the return value alone cannot tell an unset
 * field from an unsupported one.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

/**
 * This class functions as a wrapper of {@link android.hardware.camera2.CaptureResult} to permit access for
 * Samsung-only keys or values.
 */
public final class SemCaptureResult extends SemCameraMetadata {
    /**
     * Log tag passed to getOrNull, so every error this wrapper logs for a null argument or an
     * unsupported key is filed under this class's name.
     */
    private static final String TAG = "SemCaptureResult";

    /**
     * Get a capture result field value. Framework keys may be passed too.
     *
     * @param result The capture result to read.
     * @param key The metadata field to read.
     * @return The value of that key, or {@code null} if the field is not set, the device does not
     * know the key, or an argument is null.
     */
    public static <T> T get(CaptureResult result, CaptureResult.Key<T> key) {
        // The method reference fits getOrNull's BiFunction with CaptureResult as the metadata and
        // CaptureResult.Key<T> as the key, so T passes through with no cast. The checks run in
        // order: result, then key, then the read. For example, get(null, CONTROL_SHOOTING_MODE)
        // logs that the result must not be null and returns null without looking at the key, and
        // get(result, null) logs the key error instead. Any exception from the read itself is
        // caught and logged as an unsupported key.
        return getOrNull(TAG, "result", result, key, CaptureResult::get);
    }

    /**
     * Each key is created once, when the class loads, named and typed like the same-named key of
     * SemCaptureRequest where there is one. A primitive class such as int.class pairs with the
     * boxed type argument.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_AE_EXTRA_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.aeExtraMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Every field from here to the end has the same shape: a tag name, a value class and both
     * annotations. Runtime retention keeps those annotations visible to reflection on the fields.
     * Integer keys return a boxed value that may be null, so unboxing it straight into an int
     * throws NullPointerException when the field is unset or unsupported.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_SCENE_INDEX =
            PdkUtil.createCaptureResultKey("samsung.android.control.beautySceneIndex",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BODY_BEAUTY_BODY_COUNT =
            PdkUtil.createCaptureResultKey("samsung.android.control.bodyBeautyBodyCount",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * The value is an array of MeteringRectangle. A null return means there is no array at all, so
     * check it before reading its length.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_BOKEH_FOCUSED_RECTS =
            PdkUtil.createCaptureResultKey("samsung.android.control.bokehFocusedRects",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.bokehState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BRIGHTNESS_VALUE =
            PdkUtil.createCaptureResultKey("samsung.android.control.brightnessValue",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BURST_SHOT_FPS =
            PdkUtil.createCaptureResultKey("samsung.android.control.burstShotFps",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_COLOR_TEMPERATURE =
            PdkUtil.createCaptureResultKey("samsung.android.control.colorTemperature",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Array keys give null, not an empty array, when the field is missing or unsupported. Code
     * that indexes into the array must test for null and check the length first.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_DATA =
            PdkUtil.createCaptureResultKey("samsung.android.control.dofMultiData",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.dofMultiInfo",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_SINGLE_DATA =
            PdkUtil.createCaptureResultKey("samsung.android.control.dofSingleData",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_CAPTURE_DURATION =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotCaptureDuration",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_CONDITION =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotCondition",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * long.class pairs with the Long type argument, and this is the only scalar Long key in the
     * class. Storing the value in an int needs an explicit narrowing cast, which drops the high 32
     * bits.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> CONTROL_DYNAMIC_SHOT_DEVICE_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotDeviceInfo",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotExtraInfo",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_EV_COMPENSATION_VALUE =
            PdkUtil.createCaptureResultKey("samsung.android.control.evCompensationValue",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * boolean.class pairs with Boolean, so get yields TRUE, FALSE or null.
     * Boolean.TRUE.equals(value) treats null as false, while if (value) throws on null.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_LENS_DIRTY_DETECT =
            PdkUtil.createCaptureResultKey("samsung.android.control.lensDirtyDetect",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.lensDistortionCorrectionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LENS_SUGGESTION =
            PdkUtil.createCaptureResultKey("samsung.android.control.lensSuggestion",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIGHT_CONDITION =
            PdkUtil.createCaptureResultKey("samsung.android.control.lightCondition",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.liveHdrState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_MULTIVIEW_CROP_ROI =
            PdkUtil.createCaptureResultKey("samsung.android.control.multiviewCropRoi",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_MULTIVIEW_SPIN_EFFECT =
            PdkUtil.createCaptureResultKey("samsung.android.control.multiviewSpinEffect",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_MULTIVIEW_TRANSITION_EFFECT =
            PdkUtil.createCaptureResultKey("samsung.android.control.multiviewTransitionEffect",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_OBJECT_TRACKING_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.objectTrackingState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_REPEATING_REQUEST_HINT =
            PdkUtil.createCaptureResultKey("samsung.android.control.repeatingRequestHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * For this String key, an empty string and null are different returns. Null comes from an
     * unset field, an unsupported tag or a null argument.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<String> CONTROL_RUNNING_PHYSICAL_ID =
            PdkUtil.createCaptureResultKey("samsung.android.control.runningPhysicalId",
                    TypeReference.createSpecializedTypeReference(String.class));

    /**
     * long[] keeps the primitive array type, so the elements come back unboxed, but the array
     * itself may still be null.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<long[]> CONTROL_SCENE_DETECTION_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.sceneDetectionInfo",
                    TypeReference.createSpecializedTypeReference(long[].class));

    /**
     * This metadata tag is separate from the parameter-string key
     * SemCameraParameter.CONTROL_SHOOTING_MODE, named "shootingmode". Both carry an Integer, but
     * this one is read from results and the other is written into the "key=value;key=value"
     * string.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SHOOTING_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.shootingMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_SHUTTER_NOTIFICATION =
            PdkUtil.createCaptureResultKey("samsung.android.control.shutterNotification",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_STILL_CAPTURE_PROGRESS =
            PdkUtil.createCaptureResultKey("samsung.android.control.stillCaptureProgress",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER =
            PdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_TOUCH_AE_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.touchAeState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_ZOOM_LOCK_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.zoomLockState",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Another int[] key. On the characteristics side, depth sizes are listed under a separate key,
     * DEPTH_AVAILABLE_DEPTH_SIZES, whose entries are (image format, width, height).
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> DEPTH_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.depth.info",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_FOCUS_LENS_POS_STALL =
            PdkUtil.createCaptureResultKey("samsung.android.lens.focusLensPosStall",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> LENS_INFO_CURRENT_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.lens.info.currentInfo",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SCALER_FLIP_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.scaler.flipMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Rect is given directly as the specialized type, with none of the primitive-to-box pairing
     * used for the int keys.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Rect> SCALER_VALID_IMAGE_REGION =
            PdkUtil.createCaptureResultKey("samsung.android.scaler.validImageRegion",
                    TypeReference.createSpecializedTypeReference(Rect.class));

    /**
     * float.class pairs with Float, so as with the other scalar keys, a null return must be
     * handled before unboxing into a float.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Float> SCALER_ZOOM_RATIO =
            PdkUtil.createCaptureResultKey("samsung.android.scaler.zoomRatio",
                    TypeReference.createSpecializedTypeReference(float.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_CAPTURE_EV =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.captureEv",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * This result tag has the same name stem as "sensor-stream-type" in SemCameraParameter, but it
     * is a result tag rather than a parameter entry. SemCameraCharacteristics documents the sensor
     * stream type as the selector of its (selector, width, height) scaler size entries, so this
     * value lines up with those selectors.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_STREAM_TYPE =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.streamType",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * This is the last key in the list. A new key follows the same shape, boxing a primitive value
     * class into the type argument, for example int.class with CaptureResult.Key<Integer>.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> SENSOR_WDR_SENSITIVITY =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.wdrSensitivity",
                    TypeReference.createSpecializedTypeReference(int[].class));
}
