package com.samsung.android.camera.core2.node.food.depthFood;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the depth food base when no depth food library is configured: data passes through
 * unchanged.
 */
public class DepthFoodDummyNode extends DepthFoodNodeBase {
    private static final CLog.Tag DEPTH_FOOD_DUMMY_TAG = new CLog.Tag(DepthFoodDummyNode.class.getSimpleName());

    public DepthFoodDummyNode() {
        super(-1, DEPTH_FOOD_DUMMY_TAG, false);
    }
}
