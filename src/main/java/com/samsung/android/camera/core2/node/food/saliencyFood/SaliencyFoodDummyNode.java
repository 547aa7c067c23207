package com.samsung.android.camera.core2.node.food.saliencyFood;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the saliency food base when no saliency food library is configured: data passes through
 * unchanged.
 */
public class SaliencyFoodDummyNode extends SaliencyFoodNodeBase {
    private static final CLog.Tag SALIENCY_FOOD_DUMMY_TAG = new CLog.Tag(SaliencyFoodDummyNode.class.getSimpleName());

    public SaliencyFoodDummyNode() {
        super(-1, SALIENCY_FOOD_DUMMY_TAG, false);
    }
}
