/*
 * Stand-in for the vendor framework's DVFS manager (CPU core and frequency boost locks), which is
 * not available off the device. It keeps each lock's value and whether it is acquired, and offers
 * tables of supported values; it changes nothing on the machine.
 */
package com.samsung.android.os;

import android.content.Context;

public class SemDvfsManager {
    private static final int[] SUPPORTED_CORE_NUMBERS = {8, 6, 4, 2};
    private static final int[] SUPPORTED_FREQUENCIES = {2400000, 1800000, 1200000, 600000};
    private static final int[] SUPPORTED_FREQUENCIES_FOR_SSRM = {2000000, 1500000, 1000000, 500000};
    /** The lock type of a minimum core count, as the caller asks for "TEMP_CORE_NUM_MIN". */
    private static final int TYPE_CORE_NUM_MIN = 14;

    private final int mType;
    private int mDvfsValue;
    private boolean mAcquired;

    private SemDvfsManager(int type) {
        mType = type;
    }

    public static SemDvfsManager createInstance(Context context, String name, int type) {
        return new SemDvfsManager(type);
    }

    public int[] getSupportedFrequency() {
        return (mType == TYPE_CORE_NUM_MIN ? SUPPORTED_CORE_NUMBERS : SUPPORTED_FREQUENCIES).clone();
    }

    public int[] getSupportedFrequencyForSsrm() {
        return SUPPORTED_FREQUENCIES_FOR_SSRM.clone();
    }

    public void setDvfsValue(int value) {
        mDvfsValue = value;
    }

    public void acquire(int timeoutMillis) {
        mAcquired = true;
    }

    public void release() {
        mAcquired = false;
    }
}
