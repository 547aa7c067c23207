/*
 * Builds and configures the post processor's node chains. The constructor registers factories for
 * the super night chain, shared by four DS modes, and for the result and draft JPEG chains.
 * createNodeChain builds the fixed post-processing list, linked in order, and puts the sequence's
 * own chain in front of its head. configureNodeChain then switches each chain on or off from the
 * picture's capture result and sets up the JPEG node. All chains live in the shared mNodeChainMap,
 * so configuring reads the chains that creating registered.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * The chains of the post processor. A sequence runs through the chain of its DS mode, then the
 * post-processing chains and last the JPEG chain, whose picture PostProcessor saves as it is. The
 * draft JPEG chain, used on the draft saver thread while the post thread runs the others, has its
 * own JPEG node.
 */
public class PppNodeController extends NodeController {
    private static final CLog.Tag TAG = new CLog.Tag(PppNodeController.class.getSimpleName());
    /**
     * Both keys belong only to this controller. The other chain keys used here come from
     * NodeController.
     */
    private static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_RESULT_JPEG =
            new NodeChain.Key<ImageBuffer, ImageBuffer>(14, Node.PORT_TYPE_PICTURE) {
            };
    private static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SUPER_NIGHT =
            new NodeChain.Key<ImageBuffer, ImageBuffer>(15, Node.PORT_TYPE_PICTURE) {
            };

    /**
     * The link order after the chain of the DS mode; the JPEG chain ends it.
     */
    private final List<NodeChain.Key<ImageBuffer, ImageBuffer>> mConnectPostNodeChainList = Arrays.asList(
            NODE_CHAIN_KEY_CONT_DETECTOR,
            NODE_CHAIN_KEY_LOCAL_TM,
            NODE_CHAIN_KEY_SR_DEBLUR,
            NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION,
            NODE_CHAIN_KEY_RESULT_JPEG);

    /**
     * Night shots are processed only after the shot, so only here.
     */
    public PppNodeController(Context context) {
        super(context);
        // All four super night modes map to one key, so they share one chain once it is built.
        putDynamicShotModes(NODE_CHAIN_KEY_SUPER_NIGHT, PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD,
                PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD, PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_LE,
                PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK);
        // This factory ignores the capability and always builds the same single-node chain.
        putSingleNodeChainFactory(NODE_CHAIN_KEY_SUPER_NIGHT, SuperNightNodeBase.class,
                camCapability -> NodeFactory.create(SuperNightNodeBase.class));
        // Both JPEG keys go through the same builder, so the result and draft chains each get
        // their own JpegNodeBase. Each lambda also passes its key into the builder for the error
        // message.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_RESULT_JPEG, camCapability -> createJpegNodeChain(NODE_CHAIN_KEY_RESULT_JPEG));
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_DRAFT_JPEG, camCapability -> createJpegNodeChain(NODE_CHAIN_KEY_DRAFT_JPEG));
    }

    private static NodeChain<ImageBuffer, ImageBuffer> createJpegNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey) {
        NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(nodeChainKey);
        // Progress and thumbnail callbacks are left empty, so a JPEG node reports only errors.
        nodeChain.addNode(NodeFactory.create(JpegNodeBase.class, new JpegNodeBase.NodeCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(int error) {
                // An error is thrown from the callback instead of being passed on. For example,
                // error 3 in the result chain gives "error(3) occurred in jpegNodeBase which is in
                // nodeChain(key id: 14)".
                throw new InvalidOperationException(String.format(Locale.UK,
                        "error(%d) occurred in jpegNodeBase which is in nodeChain(key id: %d)", error, nodeChainKey.getId()));
            }

            @Override
            public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
            }
        }), JpegNodeBase.class, Node.PORT_TYPE_PICTURE);
        return nodeChain;
    }

    /**
     * Builds what is not built yet of the sequence's chain and the chains after it. A single shot
     * enters at the head of the post-processing chains. A mode without a chain (null key) gets
     * none, so processing its sequence fails.
     */
    @Override
    public void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int nodeChainFormat,
                                ImageInfo imageInfo, CamCapability camCapability) {
        // This holds the previous entry of the link list, so each newly built chain can be
        // connected behind it.
        NodeChain<ImageBuffer, ImageBuffer> preNodeChain = null;
        for (NodeChain.Key<ImageBuffer, ImageBuffer> key : mConnectPostNodeChainList) {
            // Chains already in the map are kept as they are. A missing key with no factory fails
            // with NullPointerException from requireNonNull.
            if (!containNodeChain(mNodeChainMap, key)) {
                NodeChain<ImageBuffer, ImageBuffer> nodeChain = Objects.requireNonNull(mCreateNodeChainMap.get(key)).apply(camCapability);
                registerNodeChain(mNodeChainMap, key, nodeChain);
                // The first entry of the list has no predecessor, so nothing is connected in front
                // of it.
                if (preNodeChain != null) {
                    preNodeChain.connectNodeChain(nodeChain);
                }
            }
            // The chain is read from the map rather than the local, so an already built chain
            // still serves as the predecessor of one built after it.
            preNodeChain = getNodeChain(mNodeChainMap, key);
        }
        NodeChain<ImageBuffer, ImageBuffer> firstPostNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR);
        // Keys are compared by identity. A single shot has no chain of its own, so its key is
        // registered to the same chain object as the head of the list.
        if (nodeChainKey == NODE_CHAIN_KEY_SINGLE) {
            registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE, firstPostNodeChain);
        } else if (nodeChainKey != null && !containNodeChain(mNodeChainMap, nodeChainKey)) {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = Objects.requireNonNull(mCreateNodeChainMap.get(nodeChainKey)).apply(camCapability);
            registerNodeChain(mNodeChainMap, nodeChainKey, nodeChain);
            // Only a newly built mode chain is linked to the head of the post-processing list.
            nodeChain.connectNodeChain(firstPostNodeChain);
        }
    }

    /**
     * The DS mode's chain is switched on; each post-processing chain as the picture's dynamic shot
     * extra info asks.
     */
    @Override
    public void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int nodeChainFormat,
                                   ImageInfo imageInfo, CamCapability camCapability, ExtraBundle processSequence) {
        // If the vendor key is missing from the capture result, the extra info counts as 0.
        int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(),
                SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
        // A null key is logged as id -1.
        CLog.i(TAG, "configureNodeChain - key id %d, dsExtraInfo 0x%x", nodeChainKey != null ? nodeChainKey.getId() : -1,
                dsExtraInfo);
        // The single key shares the CONT_DETECTOR chain. Skipping it leaves that chain's
        // activation to the flag on the next lines.
        if (nodeChainKey != null && nodeChainKey != NODE_CHAIN_KEY_SINGLE) {
            initializeNodeChain(nodeChainKey, true);
        }
        // Each post-processing chain is switched by its own bit test of the extra info, in the
        // same order the chains are linked.
        initializeNodeChain(NODE_CHAIN_KEY_CONT_DETECTOR, PublicMetadata.getDsExtraInfoNeedContDet(dsExtraInfo));
        initializeNodeChain(NODE_CHAIN_KEY_LOCAL_TM, PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo));
        initializeNodeChain(NODE_CHAIN_KEY_SR_DEBLUR, PublicMetadata.getDsExtraInfoNeedSrDeblur(dsExtraInfo));
        initializeNodeChain(NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION,
                PublicMetadata.getDsExtraInfoNeedUltraLensDistortion(dsExtraInfo));
        // The result JPEG chain is always configured and switched on, whatever the extra info
        // says.
        configureJpegNodeChain(NODE_CHAIN_KEY_RESULT_JPEG, camCapability);
    }

    @Override
    public void createDraftJpegProcessingNodeChain(CamCapability camCapability) {
        // The draft chain is built once and connected to no other chain, so it runs on its own.
        if (!containNodeChain(mNodeChainMap, NODE_CHAIN_KEY_DRAFT_JPEG)) {
            registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_DRAFT_JPEG,
                    Objects.requireNonNull(mCreateNodeChainMap.get(NODE_CHAIN_KEY_DRAFT_JPEG)).apply(camCapability));
        }
    }

    @Override
    public void configureDraftJpegProcessingNodeChain(ImageInfo imageInfo, CamCapability camCapability,
                                                      ExtraBundle processSequence) {
        configureJpegNodeChain(NODE_CHAIN_KEY_DRAFT_JPEG, camCapability);
    }

    private void configureJpegNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, CamCapability camCapability) {
        // The compress configuration carries only the capability. It is set on the JPEG node
        // before the chain is initialized.
        JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
        compressConfiguration.camCapability = camCapability;
        getNodeChain(mNodeChainMap, nodeChainKey).getNode(JpegNodeBase.class).setCompressConfiguration(compressConfiguration);
        initializeNodeChain(nodeChainKey, true);
    }

    /**
     * A node already initialized keeps its state and only changes whether it is activated.
     */
    private void initializeNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, boolean activate) {
        // An IllegalStateException from one node is swallowed, so the remaining nodes of the chain
        // are still initialized.
        for (Node node : getNodeChain(mNodeChainMap, nodeChainKey).getNodeList()) {
            try {
                node.initialize(activate);
            } catch (IllegalStateException ignore) {
            }
        }
    }
}
