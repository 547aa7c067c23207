package com.samsung.android.camera.core2.node.food.depthFood;

import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * Finds the food region from preview frames and the depth map fed to INPUTPORT_DEPTHMAP.
 */
public abstract class DepthFoodNodeBase extends FoodNodeBase {
    /**
     * The depth frame that goes with the preview frames.
     */
    public static final PortType<ImageBuffer> PORT_TYPE_DEPTHMAP = createCustomPortType("DEPTHMAP");

    public final InputPort<ImageBuffer> INPUTPORT_DEPTHMAP = addInputPort(PORT_TYPE_DEPTHMAP);

    protected DepthFoodNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }
}
