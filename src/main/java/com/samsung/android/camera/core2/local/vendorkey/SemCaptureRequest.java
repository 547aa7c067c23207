/*
 * Reads and writes capture request fields on camera2 CaptureRequest.Builder objects, and declares
 * a catalogue of extra request keys built from name strings. Builders are addressed either one at
 * a time or through a map whose keys pair a logical camera ID with a set of physical camera IDs.
 * The map-based get and set find builders by comparing only the first element of each map key with
 * the given camera ID, then hand off to the single-builder versions, which call the builder and
 * catch any exception. Every helper reports bad input by logging and returning null or doing
 * nothing, never by throwing, so a null result can mean an unset field, a failed lookup or a
 * rejected key. findBuilder differs in that it needs the exact map key, logical ID and physical
 * set together.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Pair;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class functions as a wrapper of {@link android.hardware.camera2.CaptureRequest} to permit access for Samsung-only keys or values.
 */
public final class SemCaptureRequest extends SemCameraMetadata {
    /**
     * Log tag shared by every error message here; the helpers report failures only through Log.e,
     * so a caller sees no exception and must rely on the return value or the log.
     */
    private static final String TAG = "SemCaptureRequest";

    /**
     * Get a capture request field value.
     *
     * <p>The field definitions can be found in {@link android.hardware.camera2.CaptureRequest}.</p>
     *
     * @param builder A capture request builder as returned by
     * {@link android.hardware.camera2.CameraDevice#createCaptureRequest}.
     * @param key The metadata field to read.
     * @return The value of that key, or {@code null} if the field is not set.
     */
    public static <T> T get(CaptureRequest.Builder builder,
                            CaptureRequest.Key<T> key) {
        // Argument checks run before the builder is touched, so a null builder or key gives a
        // logged error and a null return rather than a NullPointerException.
        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return null;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        // Starts at null so that the value returned after a caught exception matches the value for
        // an unset field; callers cannot tell those two cases apart.
        T value = null;
        try {
            value = builder.get(key);
        } catch (Exception e) {
            // Any exception is caught here, not just the kind named in the message, and the
            // message always names the key, whatever the real cause was.
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }

        return value;
    }

    /**
     * Get a capture request field value.
     *
     * @param builderMap The capture request builder map.
     * @param cameraId The targeted camera ID.
     * @param key The metadata field to read.
     * @return The value of that key, or {@code null} if the field is not set.
     */
    public static <T> T get(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
                            String cameraId,
                            CaptureRequest.Key<T> key) {
        // The checks mirror those of the single-builder get, plus a check for an empty map, and
        // each failure returns null after a log line.
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        // An empty map gets its own log line; without this check the loop below would find nothing
        // and return null with no message.
        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return null;
        }

        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return null;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        T value = null;

        // Entries are scanned in the map's own iteration order and only the logical ID
        // (Pair.first) is compared, so the physical set is ignored. Example: with entries
        // ("0",{"2"}) to builder A and ("0",{"3"}) to builder B, get(map, "0", key) reads from
        // whichever of A or B the map yields first and never looks at the other.
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> entry : builderMap.entrySet()) {
            // Objects.equals lets a map key whose first element is null be compared without
            // throwing; such an entry matches only a null cameraId, which the check above already
            // rejects.
            if (Objects.equals(entry.getKey().first, cameraId)) {
                CaptureRequest.Builder builder = entry.getValue();

                // Handing off to the single-builder get reuses its checks, so a null builder
                // stored in the map also ends in a logged null.
                value = get(builder, key);
                // The scan stops at the first match, unlike the map-based set, which writes every
                // builder whose logical ID matches.
                break;
            }
        }

        // Null here also covers the case where no entry's first element equals cameraId, and that
        // case is not logged.
        return value;
    }

    /**
     * Set a capture request field to a value. The field definitions can be
     * found in {@link android.hardware.camera2.CaptureRequest}.
     *
     * @param builder A capture request builder as returned by
     * {@link android.hardware.camera2.CameraDevice#createCaptureRequest}.
     * @param physicalIds If not null, physical camera keys will also be set.
     * @param key Key to set.
     * @param value Value to set.
     */
    public static <T> void set(CaptureRequest.Builder builder,
                               Set<String> physicalIds,
                               CaptureRequest.Key<T> key,
                               T value) {
        // The same null checks as get, but failures end in a plain return, so the builder is left
        // unchanged and nothing tells the caller.
        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // The logical field is written before any physical one. If that first call throws, the
        // physical loop never runs; if one physical ID throws partway, IDs already written keep
        // the new value while the rest are skipped.
        try {
            builder.set(key, value);

            // A null set means only the logical field is written; an empty set has the same effect
            // because the loop body never runs.
            if (physicalIds != null) {
                for (String physicalId : physicalIds) {
                    // Each physical ID in the set receives the same value as the logical request
                    // field.
                    builder.setPhysicalCameraKey(key, value, physicalId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
    }

    /**
     * Set a capture request field to a value.
     *
     * @param builderMap The capture request builder map.
     * @param cameraId The targeted camera ID.
     * @param key Key to set.
     * @param value Value to set.
     */
    public static <T> void set(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
                               String cameraId,
                               CaptureRequest.Key<T> key,
                               T value) {
        // Checks follow the same order as the map-based get: the map, its emptiness, cameraId,
        // then key, each ending in a log line and a return.
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return;
        }

        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return;
        }

        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // Unlike get, every entry whose first element matches is updated, each with its own
        // physical set taken from mapKey.second. Example: entries ("0",{"2","3"}) to A and
        // ("1",null) to B, with cameraId "0", set the key on A and as a physical key for "2" and
        // "3"; B is untouched.
        for (Pair<String, Set<String>> mapKey : builderMap.keySet()) {
            if (Objects.equals(mapKey.first, cameraId)) {
                // A second lookup with the same map key; if the map holds a null builder there,
                // the single-builder set logs the problem and returns without writing.
                CaptureRequest.Builder builder = builderMap.get(mapKey);

                set(builder, mapKey.second, key, value);
            }
        }
    }

    /**
     * Set a capture request field to a value. The field definitions can
     * be found in {@link android.hardware.camera2.CaptureRequest}.
     *
     * @param builder A capture request builder as returned by
     * {@link android.hardware.camera2.CameraDevice#createCaptureRequest}.
     * @param physicalIds Physical camera keys will be set if not null.
     * @param key Key to set.
     * @param value Value to set.
     */
    public static <T> void setPhysicalCameraKey(CaptureRequest.Builder builder,
                                                Set<String> physicalIds,
                                                CaptureRequest.Key<T> key,
                                                T value) {
        // Same checks as set, each failure ending in a log line and an early return.
        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // Unlike set, the logical request field is left as it was; only the per-physical-camera
        // values are written, all with the same value.
        try {
            // A null physicalIds makes the whole call a no-op with no log line, since only a null
            // builder or key is reported.
            if (physicalIds != null) {
                for (String physicalId : physicalIds) {
                    builder.setPhysicalCameraKey(key, value, physicalId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
    }

    /**
     * Find the targeted capture request builder.
     *
     * @param builderMap The capture request builder map.
     * @param builderMapKey The targeted capture request builder map key.
     * @return The targeted capture request builder.
     */
    public static CaptureRequest.Builder findBuilder(Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
                                                     Pair<String, Set<String>> builderMapKey) {
        // Both checks return null, as does a missing key, so callers must test the result before
        // using the builder.
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        if (builderMapKey == null) {
            Log.e(TAG, "IllegalArgumentException - builderMapKey must not be null");
            return null;
        }

        // Exact lookup: android.util.Pair equality compares both the logical ID and the physical
        // set, so a key whose set differs in content misses and yields null, whereas get and set
        // match on the logical ID alone. A stored null builder looks the same as a missing key.
        return builderMap.get(builderMapKey);
    }

    /**
     * Each constant below passes a name string and a type reference to
     * PdkUtil.createCaptureRequestKey; most scalar keys pass a primitive class literal such as
     * int.class while the field is typed with the boxed form, here Integer, which is the T that
     * get returns and set accepts.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_AE_EXTRA_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.aeExtraMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_RETOUCH_LEVEL =
            PdkUtil.createCaptureRequestKey("samsung.android.control.beautyFaceRetouchLevel",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_SKIN_COLOR =
            PdkUtil.createCaptureRequestKey("samsung.android.control.beautyFaceSkinColor",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Array-valued key: the int array passes through get and set unchanged, and no length or
     * content check is made in this class.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_BODY_BEAUTY_PARAMETERS =
            PdkUtil.createCaptureRequestKey("samsung.android.control.bodyBeautyParameters",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BOKEH_BLUR_STRENGTH =
            PdkUtil.createCaptureRequestKey("samsung.android.control.bokehBlurStrength",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * A class literal cannot express Pair<Integer, Integer>, so an anonymous TypeReference
     * subclass is passed here instead; it is the only key in this class built that way rather than
     * through createSpecializedTypeReference.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Pair<Integer, Integer>> CONTROL_BOKEH_SPECIAL_EFFECT_INFO =
            PdkUtil.createCaptureRequestKey("samsung.android.control.bokehSpecialEffectInfo",
                    new TypeReference<Pair<Integer, Integer>>() {});

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BURST_SHOT_FPS =
            PdkUtil.createCaptureRequestKey("samsung.android.control.burstShotFps",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAPTURE_HINT =
            PdkUtil.createCaptureRequestKey("samsung.android.control.captureHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAPTURE_PHYSICAL_ID =
            PdkUtil.createCaptureRequestKey("samsung.android.control.capturePhysicalId",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_COLOR_TEMPERATURE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.colorTemperature",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Boolean keys pass boolean.class, the same primitive-literal pattern as the Integer keys.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_DUAL_CAMERA_DISABLE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.dualCameraDisable",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Long keys pass long.class; the value is handled as a boxed Long by get and set.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_DYNAMIC_SHOT_DEVICE_INFO =
            PdkUtil.createCaptureRequestKey("samsung.android.control.dynamicShotDeviceInfo",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO =
            PdkUtil.createCaptureRequestKey("samsung.android.control.dynamicShotExtraInfo",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT =
            PdkUtil.createCaptureRequestKey("samsung.android.control.dynamicShotHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey("samsung.android.control.dynamicSwVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * The value is a raw byte array; this class neither reads nor checks its contents or length.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<byte[]> CONTROL_GESTURE_INFO =
            PdkUtil.createCaptureRequestKey("samsung.android.control.gestureInfo",
                    TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * Another Long key built from long.class, under the same control name prefix as its
     * neighbours.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_LATEST_PREVIEW_TIMESTAMP =
            PdkUtil.createCaptureRequestKey("samsung.android.control.latestPreviewTimestamp",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.lensDistortionCorrectionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIGHT_CONDITION_ENABLE_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.lightConditionEnableMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIVE_HDR_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.liveHdrMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_METERING_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.meteringMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_MULTI_AF_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.multiAfMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Typed as an array of the framework's MeteringRectangle, imported above;
     * CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS further down uses the same element type.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<MeteringRectangle[]> CONTROL_MULTIVIEW_CROP_ROI =
            PdkUtil.createCaptureRequestKey("samsung.android.control.multiviewCropRoi",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    /**
     * Like CONTROL_BODY_BEAUTY_PARAMETERS, this and the next key carry int arrays passed through
     * without checks.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_MULTIVIEW_SPIN_EFFECT =
            PdkUtil.createCaptureRequestKey("samsung.android.control.multiviewSpinEffect",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_MULTIVIEW_TRANSITION_EFFECT =
            PdkUtil.createCaptureRequestKey("samsung.android.control.multiviewTransitionEffect",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_PAF_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.pafMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_PERSONAL_PRESET_INDEX =
            PdkUtil.createCaptureRequestKey("samsung.android.control.personalPresetIndex",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_DR_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.recordingDrMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_EXTRA_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.recordingExtraMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MAX_FPS =
            PdkUtil.createCaptureRequestKey("samsung.android.control.recordingMaxFps",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MOTION_SPEED_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.recordingMotionSpeedMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_REPEATING_REQUEST_HINT =
            PdkUtil.createCaptureRequestKey("samsung.android.control.repeatingRequestHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Long-valued key built from long.class, handled by get and set as a boxed Long.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_REQUEST_BUILD_NUMBER =
            PdkUtil.createCaptureRequestKey("samsung.android.control.requestBuildNumber",
                    TypeReference.createSpecializedTypeReference(long.class));

    /**
     * Unlike the other array keys, this one carries long elements, so its reference uses
     * long[].class.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<long[]> CONTROL_SCENE_DETECTION_INFO =
            PdkUtil.createCaptureRequestKey("samsung.android.control.sceneDetectionInfo",
                    TypeReference.createSpecializedTypeReference(long[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SHOOTING_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.shootingMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SSM_SHOT_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.ssmShotMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SSRM_HINT =
            PdkUtil.createCaptureRequestKey("samsung.android.control.ssrmHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_STILL_CAPTURE_TRIGGER =
            PdkUtil.createCaptureRequestKey("samsung.android.control.stillCaptureTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_NIGHT_SHOT_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.superNightShotMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Same MeteringRectangle array type as CONTROL_MULTIVIEW_CROP_ROI, so values can be built from
     * the same rectangle objects.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<MeteringRectangle[]> CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS =
            PdkUtil.createCaptureRequestKey("samsung.android.control.superSlowMotionAutoDetectRegions",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.superSlowMotionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER =
            PdkUtil.createCaptureRequestKey("samsung.android.control.superSlowMotionTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Boolean key, built from boolean.class like the other Boolean keys above.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_SW_SUPER_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey("samsung.android.control.swSuperVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Byte> CONTROL_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey("samsung.android.control.swVideoStabilization",
                    TypeReference.createSpecializedTypeReference(Byte.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_TRANSIENT_ACTION =
            PdkUtil.createCaptureRequestKey("samsung.android.control.transientAction",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE =
            PdkUtil.createCaptureRequestKey("samsung.android.control.videoBeautyFace",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_WB_LEVEL =
            PdkUtil.createCaptureRequestKey("samsung.android.control.wbLevel",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_ZOOM_IN_OUT_PHOTO =
            PdkUtil.createCaptureRequestKey("samsung.android.control.zoomInOutPhoto",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Float keys pass float.class; get returns the value as a boxed Float.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Float> CONTROL_ZOOM_JUMP_TARGET_RATIO =
            PdkUtil.createCaptureRequestKey("samsung.android.control.zoomJumpTargetRatio",
                    TypeReference.createSpecializedTypeReference(float.class));

    /**
     * The keys from here on use depth, lens, scaler and sensor name prefixes instead of control,
     * and are built the same way.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> DEPTH_FILTER_TYPE =
            PdkUtil.createCaptureRequestKey("samsung.android.depth.filterType",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_FOCUS_LENS_POS_STALL =
            PdkUtil.createCaptureRequestKey("samsung.android.lens.focusLensPosStall",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.lens.opticalStabilizationOperationMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SCALER_FLIP_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.scaler.flipMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Second Float key, again from float.class, with the same boxed handling in get and set.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Float> SCALER_ZOOM_RATIO =
            PdkUtil.createCaptureRequestKey("samsung.android.scaler.zoomRatio",
                    TypeReference.createSpecializedTypeReference(float.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_SENSOR_FLIP_MODE =
            PdkUtil.createCaptureRequestKey("samsung.android.sensor.sensorFlipMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Last key in the catalogue; like the others it is a static final field, so the PdkUtil call
     * runs once, when the class is initialised.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_STREAM_TYPE =
            PdkUtil.createCaptureRequestKey("samsung.android.sensor.streamType",
                    TypeReference.createSpecializedTypeReference(int.class));
}
