package com.samsung.android.camera.core2.util;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs named steps one after another. A step is running from startSequence until endSequence; a
 * step can carry data, and can be tied to sub-steps (addCondition) that each end on their own: the
 * step ends when the last of them has ended.
 */
public class Sequencer {
    private final CLog.Tag mTag;
    private final Set<String> mKeys;
    private final Map<String, String[]> mConditions = new HashMap<>();

    private String mRunningKey;
    private Object mRunningData;
    private final Set<String> mPendingConditions = new HashSet<>();
    private SequenceCallback mSequenceCallback;

    public interface SequenceCallback {
        void onSequenceStarted(@NonNull String sequenceKey);

        void onSequenceComplete(@NonNull String sequenceKey);
    }

    public Sequencer(String name, String... keys) {
        mTag = new CLog.Tag(name);
        mKeys = new HashSet<>(Arrays.asList(keys));
    }

    public synchronized void addCondition(String key, String... conditionKeys) {
        checkKey(key);
        mConditions.put(key, conditionKeys);
    }

    public synchronized void setSequenceCallback(SequenceCallback callback) {
        mSequenceCallback = callback;
    }

    public void startSequence(String key) {
        startSequence(key, null);
    }

    /**
     * Starts the step; a step that was running is dropped without its complete callback.
     */
    public void startSequence(String key, Object data) {
        SequenceCallback callback;
        synchronized (this) {
            checkKey(key);
            mRunningKey = key;
            mRunningData = data;
            mPendingConditions.clear();
            String[] conditionKeys = mConditions.get(key);
            if (conditionKeys != null) {
                mPendingConditions.addAll(Arrays.asList(conditionKeys));
            }
            callback = mSequenceCallback;
        }
        CLog.d(mTag, "startSequence - %s", key);
        if (callback != null) {
            callback.onSequenceStarted(key);
        }
    }

    public synchronized Object getSequenceData(String key) {
        return key.equals(mRunningKey) ? mRunningData : null;
    }

    public synchronized boolean isValidSequence(String key) {
        return key.equals(mRunningKey);
    }

    /**
     * Whether the step runs and its sub-step has not ended yet.
     */
    public synchronized boolean isValidSequence(String key, String conditionKey) {
        return key.equals(mRunningKey) && mPendingConditions.contains(conditionKey);
    }

    /**
     * @throws IllegalArgumentException the key is not one of this sequencer's
     * @throws InvalidOperationException the step is not running
     */
    public void endSequence(String key) {
        synchronized (this) {
            checkRunning(key);
            clearSequence();
        }
        onEnded(key);
    }

    /**
     * Ends one sub-step; the step ends with its last sub-step.
     */
    public void endSequence(String key, String conditionKey) {
        synchronized (this) {
            checkRunning(key);
            if (!mPendingConditions.remove(conditionKey)) {
                throw new InvalidOperationException(conditionKey + " of " + key + " is not pending");
            }
            if (!mPendingConditions.isEmpty()) {
                return;
            }
            mRunningKey = null;
            mRunningData = null;
        }
        onEnded(key);
    }

    public synchronized void clearSequence() {
        mRunningKey = null;
        mRunningData = null;
        mPendingConditions.clear();
    }

    private void onEnded(String key) {
        SequenceCallback callback;
        synchronized (this) {
            callback = mSequenceCallback;
        }
        CLog.d(mTag, "endSequence - %s", key);
        if (callback != null) {
            callback.onSequenceComplete(key);
        }
    }

    private void checkKey(String key) {
        if (!mKeys.contains(key)) {
            throw new IllegalArgumentException("unknown sequence " + key);
        }
    }

    private void checkRunning(String key) {
        checkKey(key);
        if (!key.equals(mRunningKey)) {
            throw new InvalidOperationException(key + " is not running, running " + mRunningKey);
        }
    }
}
