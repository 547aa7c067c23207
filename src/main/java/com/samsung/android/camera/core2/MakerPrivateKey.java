/*
 * Defines typed keys for a maker's private settings: each public constant wraps the constant of
 * the nested ID enum with the same name, and its type argument states the value type a maker
 * expects. A key stores only its ID; the type argument exists at compile time only, so nothing
 * here checks a value against it. Makers switch on getID(), while getName() and toString() give
 * the enum name for logs. With a private constructor, equals left to Object and exactly one
 * constant per ID, keys compare by identity and work as hash map keys.
 */
package com.samsung.android.camera.core2;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;

/**
 * A typed key of a maker's private settings, the settings that drive the maker's own nodes
 * (beauty, detection, watermark and so on) rather than the camera device. A maker switches on
 * {@link #getID()} to find the setting; the type argument is the type of the value the maker
 * expects for it.
 */
public final class MakerPrivateKey<T> {
    /**
     * Beauty levels, like the other *_LEVEL keys, are plain Integers; this class puts no range on
     * them.
     */
    public static final MakerPrivateKey<Integer> BEAUTY_BRIGHTEN_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_BRIGHTEN_LEVEL);
    public static final MakerPrivateKey<Boolean> BEAUTY_EFFECT_IGNORE = new MakerPrivateKey<>(ID.BEAUTY_EFFECT_IGNORE);
    public static final MakerPrivateKey<Integer> BEAUTY_EYE_ENLARGE_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_EYE_ENLARGE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_FACE_COLOR_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_FACE_COLOR_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_FACE_RETOUCH_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_FACE_RETOUCH_LEVEL);
    /**
     * The relight direction is an android.graphics.Point, an int x and y pair rather than a level;
     * it relates to BEAUTY_RELIGHT_LEVEL and ENABLE_RELIGHT_BEAUTY by name only, since nothing in
     * this class ties the three keys together.
     */
    public static final MakerPrivateKey<Point> BEAUTY_RELIGHT_DIRECTION =
            new MakerPrivateKey<>(ID.BEAUTY_RELIGHT_DIRECTION);
    public static final MakerPrivateKey<Integer> BEAUTY_RELIGHT_LEVEL = new MakerPrivateKey<>(ID.BEAUTY_RELIGHT_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_AUTO_SUPPORT =
            new MakerPrivateKey<>(ID.BEAUTY_RESHAPE_AUTO_SUPPORT);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_CHEEK_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_RESHAPE_CHEEK_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_CHIN_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_RESHAPE_CHIN_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_EYE_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_RESHAPE_EYE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_LIP_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_RESHAPE_LIP_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_NOSE_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_RESHAPE_NOSE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SELFIE_TONE_MODE =
            new MakerPrivateKey<>(ID.BEAUTY_SELFIE_TONE_MODE);
    public static final MakerPrivateKey<Integer> BEAUTY_SLIM_FACE_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_SLIM_FACE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SMOOTHNESS_LEVEL =
            new MakerPrivateKey<>(ID.BEAUTY_SMOOTHNESS_LEVEL);
    /**
     * Takes a PrivateMetadata.CompositionGuideCommand, whose getValue() gives the number handed on
     * to the node: RESET_ENGINE is 1 and CHECK_STABLE_TO_RESET is 2.
     */
    public static final MakerPrivateKey<PrivateMetadata.CompositionGuideCommand> COMPOSITION_GUIDE_COMMAND =
            new MakerPrivateKey<>(ID.COMPOSITION_GUIDE_COMMAND);
    /**
     * Takes a PrivateMetadata.CompositionGuideMode: OFF carries -1 and ON carries 0, so a maker
     * forwarding getValue() sends -1 to turn the guide off.
     */
    public static final MakerPrivateKey<PrivateMetadata.CompositionGuideMode> COMPOSITION_GUIDE_MODE =
            new MakerPrivateKey<>(ID.COMPOSITION_GUIDE_MODE);
    /**
     * Stores whatever Integer the caller passes; the key fixes neither a unit nor a range.
     */
    public static final MakerPrivateKey<Integer> DEVICE_ORIENTATION = new MakerPrivateKey<>(ID.DEVICE_ORIENTATION);
    public static final MakerPrivateKey<Boolean> DISABLE_SURFACE_UPDATING =
            new MakerPrivateKey<>(ID.DISABLE_SURFACE_UPDATING);
    /**
     * The *_INTERVAL keys are all Long, and this class gives them no unit.
     */
    public static final MakerPrivateKey<Long> DISTANCE_MEASURE_INTERVAL =
            new MakerPrivateKey<>(ID.DISTANCE_MEASURE_INTERVAL);
    /**
     * Every ENABLE_* key is a Boolean switch; the MODE, TYPE, LEVEL and INTERVAL keys of the same
     * feature are separate keys, and nothing in this class links them.
     */
    public static final MakerPrivateKey<Boolean> ENABLE_BEAUTY_BYPASS = new MakerPrivateKey<>(ID.ENABLE_BEAUTY_BYPASS);
    public static final MakerPrivateKey<Boolean> ENABLE_BEAUTY_STR = new MakerPrivateKey<>(ID.ENABLE_BEAUTY_STR);
    public static final MakerPrivateKey<Boolean> ENABLE_DISTANCE_MEASURE =
            new MakerPrivateKey<>(ID.ENABLE_DISTANCE_MEASURE);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_ALIGNMENT =
            new MakerPrivateKey<>(ID.ENABLE_FACE_ALIGNMENT);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_LANDMARK = new MakerPrivateKey<>(ID.ENABLE_FACE_LANDMARK);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_RECOGNITION =
            new MakerPrivateKey<>(ID.ENABLE_FACE_RECOGNITION);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_SHAPE_CORRECTION =
            new MakerPrivateKey<>(ID.ENABLE_FACE_SHAPE_CORRECTION);
    public static final MakerPrivateKey<Boolean> ENABLE_FACIAL_ATTRIBUTE =
            new MakerPrivateKey<>(ID.ENABLE_FACIAL_ATTRIBUTE);
    public static final MakerPrivateKey<Boolean> ENABLE_FLIP_STITCHING =
            new MakerPrivateKey<>(ID.ENABLE_FLIP_STITCHING);
    public static final MakerPrivateKey<Boolean> ENABLE_GESTURE_DETECTION =
            new MakerPrivateKey<>(ID.ENABLE_GESTURE_DETECTION);
    public static final MakerPrivateKey<Boolean> ENABLE_HAND_GESTURE_DETECTION =
            new MakerPrivateKey<>(ID.ENABLE_HAND_GESTURE_DETECTION);
    public static final MakerPrivateKey<Boolean> ENABLE_HUMAN_TRACKING =
            new MakerPrivateKey<>(ID.ENABLE_HUMAN_TRACKING);
    public static final MakerPrivateKey<Boolean> ENABLE_INTELLIGENT_GUIDE =
            new MakerPrivateKey<>(ID.ENABLE_INTELLIGENT_GUIDE);
    public static final MakerPrivateKey<Boolean> ENABLE_MOTION_STITCHING =
            new MakerPrivateKey<>(ID.ENABLE_MOTION_STITCHING);
    public static final MakerPrivateKey<Boolean> ENABLE_PALM_DETECTION =
            new MakerPrivateKey<>(ID.ENABLE_PALM_DETECTION);
    public static final MakerPrivateKey<Boolean> ENABLE_QR_CODE_DETECTION =
            new MakerPrivateKey<>(ID.ENABLE_QR_CODE_DETECTION);
    public static final MakerPrivateKey<Boolean> ENABLE_RELIGHT_BEAUTY =
            new MakerPrivateKey<>(ID.ENABLE_RELIGHT_BEAUTY);
    public static final MakerPrivateKey<Boolean> ENABLE_SLOWMOTION_EVENT_DETECT =
            new MakerPrivateKey<>(ID.ENABLE_SLOWMOTION_EVENT_DETECT);
    public static final MakerPrivateKey<Boolean> ENABLE_SMART_BEAUTY = new MakerPrivateKey<>(ID.ENABLE_SMART_BEAUTY);
    public static final MakerPrivateKey<Boolean> ENABLE_SW_FACE_DETECTION =
            new MakerPrivateKey<>(ID.ENABLE_SW_FACE_DETECTION);
    public static final MakerPrivateKey<Boolean> ENABLE_WATERMARK = new MakerPrivateKey<>(ID.ENABLE_WATERMARK);
    public static final MakerPrivateKey<Integer> FACE_ALIGNMENT_TYPE = new MakerPrivateKey<>(ID.FACE_ALIGNMENT_TYPE);
    public static final MakerPrivateKey<Integer> FACE_LANDMARK_MODE = new MakerPrivateKey<>(ID.FACE_LANDMARK_MODE);
    public static final MakerPrivateKey<Integer> FACE_LANDMARK_TYPE = new MakerPrivateKey<>(ID.FACE_LANDMARK_TYPE);
    /**
     * Boolean despite the MODE in its name, unlike the Integer *_MODE keys such as
     * FACE_LANDMARK_MODE; SLOWMOTION_EVENT_DETECT_MODE is likewise Boolean.
     */
    public static final MakerPrivateKey<Boolean> FACIAL_ATTRIBUTE_EXPRESSION_MODE =
            new MakerPrivateKey<>(ID.FACIAL_ATTRIBUTE_EXPRESSION_MODE);
    public static final MakerPrivateKey<Long> FACIAL_ATTRIBUTE_INTERVAL =
            new MakerPrivateKey<>(ID.FACIAL_ATTRIBUTE_INTERVAL);
    /**
     * An android.util.Pair of two Strings; the Pair's fields are final, so changing either part
     * means setting a new Pair.
     */
    public static final MakerPrivateKey<Pair<String, String>> FILTER_ID = new MakerPrivateKey<>(ID.FILTER_ID);
    public static final MakerPrivateKey<Integer> FILTER_INTENSITY = new MakerPrivateKey<>(ID.FILTER_INTENSITY);
    public static final MakerPrivateKey<Integer> FILTER_MODE = new MakerPrivateKey<>(ID.FILTER_MODE);
    /**
     * A PointF, so the position is given in float coordinates; the coordinate space is not fixed
     * here.
     */
    public static final MakerPrivateKey<PointF> FOOD_SHOT_FOCUS_POSITION =
            new MakerPrivateKey<>(ID.FOOD_SHOT_FOCUS_POSITION);
    public static final MakerPrivateKey<Long> GESTURE_DETECTION_INTERVAL =
            new MakerPrivateKey<>(ID.GESTURE_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> GESTURE_DETECTION_MODE =
            new MakerPrivateKey<>(ID.GESTURE_DETECTION_MODE);
    public static final MakerPrivateKey<Long> HAND_GESTURE_DETECTION_INTERVAL =
            new MakerPrivateKey<>(ID.HAND_GESTURE_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> HUMAN_TRACKING_MODE = new MakerPrivateKey<>(ID.HUMAN_TRACKING_MODE);
    /**
     * Takes a PrivateMetadata.LabsCaptureMode, where OFF is 0, STAR_EFFECT is 1 and SMART_SCAN is
     * 2; since one key holds a single value, star effect and smart scan cannot be set at the same
     * time.
     */
    public static final MakerPrivateKey<PrivateMetadata.LabsCaptureMode> LABS_CAPTURE_MODE =
            new MakerPrivateKey<>(ID.LABS_CAPTURE_MODE);
    public static final MakerPrivateKey<Long> PALM_DETECTION_INTERVAL =
            new MakerPrivateKey<>(ID.PALM_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> PALM_DETECTION_MODE = new MakerPrivateKey<>(ID.PALM_DETECTION_MODE);
    /**
     * Float factors; the key itself accepts any float, 0 included.
     */
    public static final MakerPrivateKey<Float> PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR =
            new MakerPrivateKey<>(ID.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR);
    public static final MakerPrivateKey<Float> PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR =
            new MakerPrivateKey<>(ID.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR);
    public static final MakerPrivateKey<Long> QR_CODE_DETECTION_INTERVAL =
            new MakerPrivateKey<>(ID.QR_CODE_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> QR_CODE_DETECTION_MODE =
            new MakerPrivateKey<>(ID.QR_CODE_DETECTION_MODE);
    public static final MakerPrivateKey<Integer> SCENE_DETECTION_MODE = new MakerPrivateKey<>(ID.SCENE_DETECTION_MODE);
    public static final MakerPrivateKey<Boolean> SET_SENSOR_LANDSCAPE = new MakerPrivateKey<>(ID.SET_SENSOR_LANDSCAPE);
    /**
     * A Pair of two Integers, with no meaning given to first or second in this class.
     */
    public static final MakerPrivateKey<Pair<Integer, Integer>> SINGLE_BOKEH_SPECIAL_EFFECT_INFO =
            new MakerPrivateKey<>(ID.SINGLE_BOKEH_SPECIAL_EFFECT_INFO);
    public static final MakerPrivateKey<Boolean> SLOWMOTION_EVENT_DETECT_MODE =
            new MakerPrivateKey<>(ID.SLOWMOTION_EVENT_DETECT_MODE);
    public static final MakerPrivateKey<Integer> SMART_BEAUTY_LEVEL = new MakerPrivateKey<>(ID.SMART_BEAUTY_LEVEL);
    /**
     * A float[] of no fixed length; arrays are mutable, so changing the array after setting it
     * also changes what any holder of that same array sees.
     */
    public static final MakerPrivateKey<float[]> SMART_SCAN_CORNER = new MakerPrivateKey<>(ID.SMART_SCAN_CORNER);
    public static final MakerPrivateKey<Long> SMART_SCAN_INTERVAL = new MakerPrivateKey<>(ID.SMART_SCAN_INTERVAL);
    public static final MakerPrivateKey<Integer> SUPPORTED_SCENE_MODE = new MakerPrivateKey<>(ID.SUPPORTED_SCENE_MODE);
    public static final MakerPrivateKey<Bitmap> WATERMARK_IMAGE = new MakerPrivateKey<>(ID.WATERMARK_IMAGE);
    /**
     * A Point, like BEAUTY_RELIGHT_DIRECTION, so the padding is given as int x and y.
     */
    public static final MakerPrivateKey<Point> WATERMARK_PADDING_POSITION =
            new MakerPrivateKey<>(ID.WATERMARK_PADDING_POSITION);

    /**
     * The only state of a key; being final, a key never changes which setting it names.
     */
    private final ID mID;

    /**
     * Private, so the constants above are the only keys; a new setting needs both a constant here
     * and an ID with the same name.
     */
    private MakerPrivateKey(ID id) {
        mID = id;
    }

    /**
     * Makers switch on this value, since an enum switch picks out each setting by name.
     */
    public ID getID() {
        return mID;
    }

    /**
     * The enum constant's name, which matches the name of the public constant that wraps it:
     * BEAUTY_SMOOTHNESS_LEVEL gives "BEAUTY_SMOOTHNESS_LEVEL".
     */
    public String getName() {
        return mID.name();
    }

    /**
     * Logs show only the bare setting name, with neither the value nor the type.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * One constant per key, of the same name.
     */
    public enum ID {
        /**
         * Kept in the same alphabetical order as the constants above; ordinals follow this order,
         * so inserting an ID shifts the ordinal of every later one.
         */
        BEAUTY_BRIGHTEN_LEVEL,
        BEAUTY_EFFECT_IGNORE,
        BEAUTY_EYE_ENLARGE_LEVEL,
        BEAUTY_FACE_COLOR_LEVEL,
        BEAUTY_FACE_RETOUCH_LEVEL,
        BEAUTY_RELIGHT_DIRECTION,
        BEAUTY_RELIGHT_LEVEL,
        BEAUTY_RESHAPE_AUTO_SUPPORT,
        BEAUTY_RESHAPE_CHEEK_LEVEL,
        BEAUTY_RESHAPE_CHIN_LEVEL,
        BEAUTY_RESHAPE_EYE_LEVEL,
        BEAUTY_RESHAPE_LIP_LEVEL,
        BEAUTY_RESHAPE_NOSE_LEVEL,
        BEAUTY_SELFIE_TONE_MODE,
        BEAUTY_SLIM_FACE_LEVEL,
        BEAUTY_SMOOTHNESS_LEVEL,
        COMPOSITION_GUIDE_COMMAND,
        COMPOSITION_GUIDE_MODE,
        DEVICE_ORIENTATION,
        DISABLE_SURFACE_UPDATING,
        DISTANCE_MEASURE_INTERVAL,
        ENABLE_BEAUTY_BYPASS,
        ENABLE_BEAUTY_STR,
        ENABLE_DISTANCE_MEASURE,
        ENABLE_FACE_ALIGNMENT,
        ENABLE_FACE_LANDMARK,
        ENABLE_FACE_RECOGNITION,
        ENABLE_FACE_SHAPE_CORRECTION,
        ENABLE_FACIAL_ATTRIBUTE,
        ENABLE_FLIP_STITCHING,
        ENABLE_GESTURE_DETECTION,
        ENABLE_HAND_GESTURE_DETECTION,
        ENABLE_HUMAN_TRACKING,
        ENABLE_INTELLIGENT_GUIDE,
        ENABLE_MOTION_STITCHING,
        ENABLE_PALM_DETECTION,
        ENABLE_QR_CODE_DETECTION,
        ENABLE_RELIGHT_BEAUTY,
        ENABLE_SLOWMOTION_EVENT_DETECT,
        ENABLE_SMART_BEAUTY,
        ENABLE_SW_FACE_DETECTION,
        ENABLE_WATERMARK,
        FACE_ALIGNMENT_TYPE,
        FACE_LANDMARK_MODE,
        FACE_LANDMARK_TYPE,
        FACIAL_ATTRIBUTE_EXPRESSION_MODE,
        FACIAL_ATTRIBUTE_INTERVAL,
        FILTER_ID,
        FILTER_INTENSITY,
        FILTER_MODE,
        FOOD_SHOT_FOCUS_POSITION,
        GESTURE_DETECTION_INTERVAL,
        GESTURE_DETECTION_MODE,
        HAND_GESTURE_DETECTION_INTERVAL,
        HUMAN_TRACKING_MODE,
        LABS_CAPTURE_MODE,
        PALM_DETECTION_INTERVAL,
        PALM_DETECTION_MODE,
        PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR,
        PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR,
        QR_CODE_DETECTION_INTERVAL,
        QR_CODE_DETECTION_MODE,
        SCENE_DETECTION_MODE,
        SET_SENSOR_LANDSCAPE,
        SINGLE_BOKEH_SPECIAL_EFFECT_INFO,
        SLOWMOTION_EVENT_DETECT_MODE,
        SMART_BEAUTY_LEVEL,
        SMART_SCAN_CORNER,
        SMART_SCAN_INTERVAL,
        SUPPORTED_SCENE_MODE,
        WATERMARK_IMAGE,
        WATERMARK_PADDING_POSITION
    }
}
