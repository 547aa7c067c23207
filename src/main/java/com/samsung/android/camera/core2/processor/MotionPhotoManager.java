package com.samsung.android.camera.core2.processor;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;

import java.io.IOException;

/**
 * Keeps, per post-processed sequence, that its picture is to be saved as a motion photo: from
 * prepareMotionPhotoPPP until the picture is stored. Its life follows the post processors, so a
 * recycled or newly created PostProcessor finds what was prepared before.
 */
public class MotionPhotoManager {
    private static final CLog.Tag TAG = new CLog.Tag(MotionPhotoManager.class.getSimpleName());
    private static final MotionPhotoManager INSTANCE = new MotionPhotoManager();

    private final SparseArray<Long> mPreparedTimeStampMap = new SparseArray<>();
    private int mUserCount;

    private MotionPhotoManager() {
    }

    public static MotionPhotoManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new PostProcessor may start while an old one is still ending, so the entries are kept
     * until the last one is destroyed.
     */
    public synchronized void onCreate() {
        mUserCount++;
        PLog.i(TAG, "onCreate - userCount %d", mUserCount);
    }

    public synchronized void onDestroy() {
        mUserCount = Math.max(0, mUserCount - 1);
        PLog.i(TAG, "onDestroy - userCount %d", mUserCount);
        if (mUserCount == 0) {
            mPreparedTimeStampMap.clear();
        }
    }

    public synchronized void prepareMotionPhotoPPP(int sequenceId, long timeStamp, int deviceOrientation) {
        PLog.i(TAG, "prepareMotionPhotoPPP - sequenceId %d, timeStamp %d, deviceOrientation %d",
                sequenceId, timeStamp, deviceOrientation);
        mPreparedTimeStampMap.put(sequenceId, timeStamp);
    }

    public synchronized boolean isMotionPhotoEnabled(int sequenceId) {
        return mPreparedTimeStampMap.get(sequenceId) != null;
    }

    /**
     * Ends the sequence's motion photo. The clip is matched to the picture by the prepared
     * timestamp; this program records no clips, so none is found and the picture stays a still
     * one. The "pfd" of the saved item, if given, belongs to this call and is closed here.
     */
    public void store(int sequenceId, ContentValues contentValues, Bundle extra) {
        Long timeStamp;
        synchronized (this) {
            timeStamp = mPreparedTimeStampMap.get(sequenceId);
            mPreparedTimeStampMap.remove(sequenceId);
        }
        // The typed getParcelable is API 33, above the manifest's minSdkVersion 29.
        ParcelFileDescriptor pfd = extra.getParcelable("pfd");
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                PLog.w(TAG, "store - can't close pfd : " + e);
            }
        }
        if (timeStamp == null) {
            PLog.w(TAG, "store - sequence(id %d) is not prepared", sequenceId);
            return;
        }
        PLog.w(TAG, "store - no clip recorded at timeStamp %d for %s, sequence(id %d) is saved as a still picture",
                timeStamp, contentValues.getAsString("_display_name"), sequenceId);
    }
}
