package com.samsung.android.camera.core2;

import android.graphics.Bitmap;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extra values that travel with a picture or frame through node chains, processors and picture
 * callbacks. Each value is stored under a typed {@link Key}, so a reader gets it back with its type
 * and without a cast. Bundles are filled and read on different threads, so the store is
 * concurrent. Not final: a process sequence is an ExtraBundle too.
 */
public class ExtraBundle {
    /**
     * The PROCESSOR_INFO_PROCESS_TYPE of a picture processed at once, in the caller's process,
     * rather than later by the post-processing service.
     */
    public static final int PROCESS_TYPE_IMMEDIATE_PROCESS = 0;

    public static final Key<Integer> BEAUTY_CONTROL_PREVIEW_BRIGHTEN = new Key<>("BEAUTY_CONTROL_PREVIEW_BRIGHTEN");
    public static final Key<ConcurrentHashMap<MakerPrivateKey<?>, Object>> CONTROL_MAKER_PRIVATE_KEYS =
            new Key<>("CONTROL_MAKER_PRIVATE_KEYS");
    public static final Key<CamCapability> INFO_CAMCAPABILITY = new Key<>("INFO_CAMCAPABILITY");
    public static final Key<Integer> INFO_CAPTURE_TYPE = new Key<>("INFO_CAPTURE_TYPE");
    public static final Key<Integer> INFO_PROCESSED_OPTION = new Key<>("INFO_PROCESSED_OPTION");
    public static final Key<Size> INFO_RESULT_CAPTURE_SIZE = new Key<>("INFO_RESULT_CAPTURE_SIZE");
    public static final Key<Boolean> JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE = new Key<>("JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE");
    public static final Key<DirectBuffer> MULTI_PICTURE_DATA_EXTRA_IMAGE = new Key<>("MULTI_PICTURE_DATA_EXTRA_IMAGE");
    public static final Key<File> MULTI_PICTURE_DATA_RESULT_FILE = new Key<>("MULTI_PICTURE_DATA_RESULT_FILE");
    public static final Key<ImageBuffer> MULTI_PICTURE_DATA_TOF_DEPTH = new Key<>("MULTI_PICTURE_DATA_TOF_DEPTH");
    public static final Key<Integer> MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT =
            new Key<>("MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT");
    public static final Key<Integer> PROCESSOR_INFO_PROCESS_TYPE = new Key<>("PROCESSOR_INFO_PROCESS_TYPE");
    /**
     * The id of the process sequence a picture belongs to, which a node's error callback reports.
     */
    public static final Key<Integer> PROCESSOR_INFO_SEQUENCE_ID = new Key<>("PROCESSOR_INFO_SEQUENCE_ID");
    public static final Key<int[][]> SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X =
            new Key<>("SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X");
    public static final Key<int[][]> SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y =
            new Key<>("SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y");
    public static final Key<Boolean> SINGLE_BOKEH_INFO_NEED_CROP_PICTURE =
            new Key<>("SINGLE_BOKEH_INFO_NEED_CROP_PICTURE");
    public static final Key<Face[]> SINGLE_BOKEH_INFO_PREVIEW_FACES = new Key<>("SINGLE_BOKEH_INFO_PREVIEW_FACES");
    public static final Key<Size> SINGLE_BOKEH_INFO_PREVIEW_SIZE = new Key<>("SINGLE_BOKEH_INFO_PREVIEW_SIZE");
    public static final Key<Integer> SINGLE_BOKEH_INFO_PREVIEW_STATUS = new Key<>("SINGLE_BOKEH_INFO_PREVIEW_STATUS");
    public static final Key<Bitmap> WATERMARK_DATA_BITMAP = new Key<>("WATERMARK_DATA_BITMAP");

    private final Map<Key<?>, Object> mValues = new ConcurrentHashMap<>();

    /**
     * A new, empty bundle. Bundles are not pooled: they travel on with their pictures, and nothing
     * marks the point where the last reader is done with one.
     */
    public static ExtraBundle obtain() {
        return new ExtraBundle();
    }

    /**
     * @return the value put under the key, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) mValues.get(key);
    }

    /**
     * A null value removes the key, so that get answers null for it as for a key never put.
     */
    public <T> void put(Key<T> key, T value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    @Override
    public String toString() {
        return "ExtraBundle" + mValues;
    }

    /**
     * A key of the bundle. Keys are compared by identity, so each constant is its own key.
     *
     * @param <T> the type of the value stored under the key.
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
}
