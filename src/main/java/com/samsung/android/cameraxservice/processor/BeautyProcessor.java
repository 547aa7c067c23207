package com.samsung.android.cameraxservice.processor;

import android.hardware.camera2.params.Face;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;

/**
 * Face beauty for a client: the beauty node, made as the beauty photo maker makes it, runs on the
 * client's preview frames and pictures with the beauty level and smart beauty the client sets.
 */
public class BeautyProcessor extends NodeProcessor<BeautyNodeBase> {
    private static final String TAG = BeautyProcessor.class.getSimpleName();

    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            onNodeError(0);
        }

        @Override
        public void onPreviewProcessResult(int key, Object value) {
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformData) {
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
        }
    };

    public BeautyProcessor(Size previewSize, CamCapability camCapability) {
        super(TAG, previewSize, camCapability);
    }

    /**
     * Makes the node through NodeFactory; preview beauty is on from the start.
     *
     * @throws com.samsung.android.camera.core2.exception.InvalidOperationException if no beauty
     *         node can be built
     * @throws IllegalStateException if the node can't be initialized
     */
    public void initialize(boolean activate) {
        Log.d(TAG, "initialize - previewSize " + mPreviewSize + ", activate " + activate);

        startNode(NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(mPreviewSize, mCamCapability),
                mBeautyNodeCallback), BeautyNodeBase.class, activate);
        mNode.setPreviewBeautyEnable(true);
    }

    /**
     * The device orientation of the coming picture, by which the node finds the faces upright.
     */
    public void setOrientation(int orientation) {
        Log.d(TAG, "setOrientation - " + orientation);
        mNode.setDeviceOrientation(orientation);
    }

    public void setBeautyLevel(Integer level) {
        Log.d(TAG, "setBeautyLevel - " + level);
        mNode.setBeautyFaceRetouchLevel(level);
    }

    public void enableSmartBeauty(Boolean enable) {
        Log.d(TAG, "enableSmartBeauty - " + enable);
        mNode.setSmartBeautyEnable(enable);
    }
}
