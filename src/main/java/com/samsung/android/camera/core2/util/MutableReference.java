package com.samsung.android.camera.core2.util;

/**
 * A holder whose value can be changed, e.g. from inside a lambda.
 */
public class MutableReference<T> {
    private T mValue;

    public MutableReference(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }

    public void clear() {
        mValue = null;
    }
}
