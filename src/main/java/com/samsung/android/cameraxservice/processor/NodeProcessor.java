package com.samsung.android.cameraxservice.processor;

import android.media.Image;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * What the beauty and the bokeh processor share: one node, made by the subclass, that serves both
 * the client's preview frames and its pictures, each through a chain of its own port type, as the
 * makers run it.
 */
abstract class NodeProcessor<N extends Node> {
    private final String mTag;
    protected final Size mPreviewSize;
    protected final CamCapability mCamCapability;
    protected N mNode;
    private NodeChain<Image, Image> mPreviewNodeChain;
    private NodeChain<ImageBuffer, ImageBuffer> mPictureNodeChain;
    /**
     * Set by the node's error callback; a picture during which the node reported an error fails.
     */
    private volatile boolean mNodeFailed;

    NodeProcessor(String tag, Size previewSize, CamCapability camCapability) {
        mTag = tag;
        mPreviewSize = previewSize;
        mCamCapability = camCapability;
    }

    /**
     * Initializes the node made by the subclass and puts it in the preview and the picture chain.
     *
     * @throws IllegalStateException if the node can't be initialized
     */
    void startNode(N node, Class<N> nodeClass, boolean activate) {
        mNode = node;
        mNode.initialize(activate, true);

        mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
        });
        mPreviewNodeChain.addNode(mNode, nodeClass, Node.PORT_TYPE_PREVIEW);
        mPictureNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, ImageBuffer>(2, Node.PORT_TYPE_PICTURE) {
        });
        mPictureNodeChain.addNode(mNode, nodeClass, Node.PORT_TYPE_PICTURE);
    }

    void onNodeError(int error) {
        Log.e(mTag, "node onError " + error);
        mNodeFailed = true;
    }

    /**
     * Releases the node; the processor is not used again.
     */
    public void deinitialize() {
        Log.d(mTag, "deinitialize");

        if (mPreviewNodeChain != null) {
            mPreviewNodeChain.release();
            mPreviewNodeChain = null;
        }
        if (mPictureNodeChain != null) {
            mPictureNodeChain.release();
            mPictureNodeChain = null;
        }
        mNode = null;
    }

    /**
     * @return the frame the node gives back, to be drawn on the client's preview surface
     */
    public Image processPreviewImage(Image image) {
        return mPreviewNodeChain.process(image);
    }

    /**
     * @return the processed picture, or null when the node failed or put nothing out
     */
    public ImageBuffer processPictureImage(ImageBuffer imageBuffer) {
        mNodeFailed = false;
        ImageBuffer result;
        try {
            result = mPictureNodeChain.process(imageBuffer);
        } catch (InvalidOperationException e) {
            Log.e(mTag, "processPictureImage - node failed, " + e);
            return null;
        }
        return mNodeFailed ? null : result;
    }
}
