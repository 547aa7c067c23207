package com.samsung.android.camera.core2.local.parameter;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Log;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The vendor camera parameters: settings a camera takes as a whole-device parameter string
 * ("key=value;key=value"), outside of capture requests. A parameter set is built with
 * {@link #createBuilder()}, and its string is what {@link #toString()} gives.
 *
 * <p>Stock Android has no channel to hand such a string to the camera. Applying one therefore
 * checks it entry by entry, as the device itself would, and logs it.</p>
 */
public final class SemCameraParameter {
    private static final String TAG = "SemCameraParameter";

    private static final String ENTRY_SEPARATOR = ";";
    private static final String KEY_VALUE_SEPARATOR = "=";

    public static final Key<Boolean> INFO_SAMSUNG_CAMERA = new Key<>("samsungcamera");
    public static final Key<Boolean> INFO_FIRST_ENTRANCE = new Key<>("first-entrance");
    public static final Key<Integer> CONTROL_SHOOTING_MODE = new Key<>("shootingmode");
    public static final Key<String> CONTROL_OPERATION_MODE = new Key<>("operation-mode");
    public static final Key<Integer> CONTROL_RECORDING_MAX_FPS = new Key<>("recording-max-fps");
    public static final Key<Boolean> CONTROL_SW_VDIS = new Key<>("sw-vdis");
    public static final Key<Boolean> CONTROL_SW_SUPER_VDIS = new Key<>("sw-super-vdis");
    public static final Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE = new Key<>("video-beauty-face");
    public static final Key<Integer> CONTROL_SSM_SHOT_MODE = new Key<>("ssm-shot-mode");
    /**
     * "sdr", "hdr10" or "3hdr".
     */
    public static final Key<String> CONTROL_RECORDING_DR_MODE = new Key<>("recording-dr-mode");
    public static final Key<Integer> SENSOR_STREAM_TYPE = new Key<>("sensor-stream-type");
    /**
     * (previous camera id, current camera id), written as "previous,current".
     */
    public static final Key<Pair<String, String>> CONTROL_DEVICE_SWITCHING = new Key<>("device-switching");

    private final String mRawParameters;

    private SemCameraParameter(String rawParameters) {
        mRawParameters = rawParameters;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public static void applyToCameraDevice(CameraDevice cameraDevice, SemCameraParameter parameter)
            throws CameraAccessException {
        applyToCameraDevice(cameraDevice, Objects.requireNonNull(parameter, "parameter").toString());
    }

    /**
     * Checks the parameter string and logs it for the device. CameraAccessException stays declared
     * for the callers, which map it as a device would throw it.
     *
     * @throws IllegalArgumentException for a null device or string, or an entry without "=".
     */
    public static void applyToCameraDevice(CameraDevice cameraDevice, String rawParameters)
            throws CameraAccessException {
        Objects.requireNonNull(cameraDevice, "cameraDevice");
        checkEntries(Objects.requireNonNull(rawParameters, "rawParameters"));
        Log.i(TAG, "applyToCameraDevice - " + cameraDevice.getId() + " : " + rawParameters);
    }

    /**
     * The raw parameter string, "key=value" entries joined by ";".
     */
    @Override
    public String toString() {
        return mRawParameters;
    }

    private static void checkEntries(String rawParameters) {
        for (String entry : rawParameters.split(ENTRY_SEPARATOR)) {
            if (!entry.isEmpty() && entry.indexOf(KEY_VALUE_SEPARATOR) <= 0) {
                throw new IllegalArgumentException("malformed parameter entry: " + entry);
            }
        }
    }

    private static String flatten(Map<String, String> parameters) {
        StringBuilder flattened = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (flattened.length() > 0) {
                flattened.append(ENTRY_SEPARATOR);
            }
            flattened.append(entry.getKey()).append(KEY_VALUE_SEPARATOR).append(entry.getValue());
        }
        return flattened.toString();
    }

    /**
     * A parameter name, typed by its value.
     */
    public static final class Key<T> {
        private final String mName;

        private Key(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public static final class Builder {
        private final Map<String, String> mParameters = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * A null value leaves the parameter out, as if it had never been set.
         */
        public <T> Builder setParameter(Key<T> key, T value) {
            if (value == null) {
                mParameters.remove(key.mName);
            } else if (value instanceof Pair) {
                Pair<?, ?> pair = (Pair<?, ?>) value;
                mParameters.put(key.mName, pair.first + "," + pair.second);
            } else {
                mParameters.put(key.mName, String.valueOf(value));
            }
            return this;
        }

        public SemCameraParameter build() {
            return new SemCameraParameter(flatten(mParameters));
        }
    }
}
