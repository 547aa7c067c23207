package com.samsung.android.cameraxservice.processor;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.List;

/**
 * Background blur for a client: the single bokeh node, made as the single bokeh photo maker makes
 * it, runs on the client's preview frames and pictures, with the beauty level the client sets as
 * its face retouch level. The client has no depth stream, so the node has no depth size.
 */
public class BokehProcessor extends NodeProcessor<SingleBokehNodeBase> {
    private static final String TAG = BokehProcessor.class.getSimpleName();

    /**
     * The engine mode the single bokeh photo maker asks for.
     */
    private static final int SINGLE_BOKEH_MODE = 4;

    /**
     * The bokeh state of the latest preview, which the maker hands on with each picture.
     */
    private volatile int mLatestPreviewBokehState;

    private final SingleBokehNodeBase.NodeCallback mSingleBokehNodeCallback = new SingleBokehNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            onNodeError(error);
        }

        @Override
        public void onPreviewLandmark(int[][] landmarkX, int[][] landmarkY) {
        }

        @Override
        public void onSefData(List<byte[]> sefData) {
        }

        @Override
        public void onSingleBokehInfoChanged(int singleBokehInfoType, Rect[] focusedRects) {
            mLatestPreviewBokehState = singleBokehInfoType;
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
        }
    };

    public BokehProcessor(Size previewSize, CamCapability camCapability) {
        super(TAG, previewSize, camCapability);
    }

    /**
     * Makes the node through NodeFactory.
     *
     * @throws com.samsung.android.camera.core2.exception.InvalidOperationException if no single
     *         bokeh node can be built
     * @throws IllegalStateException if the node can't be initialized
     */
    public void initialize(boolean activate) {
        Log.d(TAG, "initialize - previewSize " + mPreviewSize + ", activate " + activate);

        startNode(NodeFactory.create(SingleBokehNodeBase.class,
                new SingleBokehNodeBase.SingleBokehInitParam(mPreviewSize, null, SINGLE_BOKEH_MODE, mCamCapability),
                mSingleBokehNodeCallback), SingleBokehNodeBase.class, activate);
    }

    /**
     * The device orientation of the coming picture, by which the node finds the faces upright.
     */
    public void setOrientation(int orientation) {
        Log.d(TAG, "setOrientation - " + orientation);
        mNode.setDeviceOrientation(orientation);
    }

    /**
     * Tells the node the picture's size and the latest preview bokeh state first, as the maker
     * does before each picture.
     */
    @Override
    public ImageBuffer processPictureImage(ImageBuffer imageBuffer) {
        mNode.prepareTakePicture(imageBuffer.getImageInfo().getSize(), mLatestPreviewBokehState);
        return super.processPictureImage(imageBuffer);
    }

    public void setBeautyLevel(Integer level) {
        Log.d(TAG, "setBeautyLevel - " + level);
        mNode.setBokehFaceRetouchLevel(level);
    }
}
