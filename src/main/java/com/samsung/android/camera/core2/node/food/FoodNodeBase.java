package com.samsung.android.camera.core2.node.food;

import android.graphics.PointF;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Finds the food region around a seed point (where the user focused) and reports it through
 * onFoodResultRegion.
 */
public abstract class FoodNodeBase extends Node {
    private volatile PointF mSeedPoint;
    /**
     * The region to show when focusing fails; null when the serving node has none.
     */
    protected volatile int[] mDefaultFoodResultRegion;

    protected FoodNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public PointF getSeedPoint() {
        return mSeedPoint;
    }

    public void setSeedPoint(PointF seedPoint) {
        mSeedPoint = seedPoint;
    }

    public int[] getDefaultFoodResultRegion() {
        return mDefaultFoodResultRegion;
    }

    public interface NodeCallback {
        void onFoodResultRegion(int[] foodResultRegion);
    }
}
