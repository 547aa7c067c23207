package com.samsung.android.camera.core2.node.food.saliencyFood;

import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Finds the food region by saliency on background preview frames.
 */
public abstract class SaliencyFoodNodeBase extends FoodNodeBase {
    protected SaliencyFoodNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
