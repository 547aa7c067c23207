package com.samsung.android.camera.core2.node.food.depthFood;

import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Finds the food region from preview frames and the depth map fed to INPUTPORT_DEPTHMAP.
 */
public abstract class DepthFoodNodeBase extends FoodNodeBase {
    protected DepthFoodNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
