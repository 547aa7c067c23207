package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.allInFocus.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Builds, keeps and releases the node chains of a processor. Each chain has a key; a factory per
 * key in mCreateNodeChainMap builds it, and DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP tells which chain
 * processes the pictures of a DS mode. Chains are built on demand and kept in mNodeChainMap until
 * release. The maps are concurrent, because chains can be built and used on more than one thread.
 */
public abstract class NodeController {
    private static final CLog.Tag TAG = new CLog.Tag(NodeController.class.getSimpleName());

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE = pictureChainKey(1);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_DRAFT_JPEG = pictureChainKey(2);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_CONT_DETECTOR = pictureChainKey(3);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_LOCAL_TM = pictureChainKey(4);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SR_DEBLUR = pictureChainKey(5);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION = pictureChainKey(6);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR = pictureChainKey(7);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_HIGH_RES = pictureChainKey(8);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_COMMON_IMG_ENHANCE = pictureChainKey(9);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_MF_HDR = pictureChainKey(10);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_LL_HDR = pictureChainKey(11);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_HIFI_LLS = pictureChainKey(12);
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ALL_IN_FOCUS = pictureChainKey(13);

    /**
     * DS mode to the chain that processes its pictures. Subclasses add their modes.
     */
    protected final Map<Integer, DynamicShotNodeChainInfo> DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP = new ConcurrentHashMap<>();
    protected final Map<NodeChain.Key<ImageBuffer, ImageBuffer>, Function<CamCapability, NodeChain<ImageBuffer, ImageBuffer>>> mCreateNodeChainMap =
            new ConcurrentHashMap<>();
    protected final Map<NodeChain.Key<?, ?>, NodeChain<?, ?>> mNodeChainMap = new ConcurrentHashMap<>();
    protected final Context mContext;

    public NodeController(Context context) {
        mContext = context;

        putDynamicShotModes(NODE_CHAIN_KEY_SINGLE, PublicMetadata.CONTROL_DS_MODE_SINGLE);
        putDynamicShotModes(NODE_CHAIN_KEY_HIFI_LLS, PublicMetadata.CONTROL_DS_MODE_HIFI_PICK,
                PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_DEBLUR, PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_OIS,
                PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_SR, PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_ZSL,
                PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_FLASH);
        putDynamicShotModes(NODE_CHAIN_KEY_MF_HDR, PublicMetadata.CONTROL_DS_MODE_MFHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_MFHDR_REMOSAIC_MERGE, PublicMetadata.CONTROL_DS_MODE_QM3_LOIS_MFHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_QM4_MFHDR_MERGE, PublicMetadata.CONTROL_DS_MODE_QM5_MFHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_QM6_MFHDR_MERGE, PublicMetadata.CONTROL_DS_MODE_QM7_MFHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_QZM5_MFHDR_MERGE, PublicMetadata.CONTROL_DS_MODE_QZM7_MFHDR_MERGE);
        putDynamicShotModes(NODE_CHAIN_KEY_LL_HDR, PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_QM3_LOIS_LLHDR_MERGE, PublicMetadata.CONTROL_DS_MODE_QM4_LZSR_LLHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_QM5_LLHDR_MERGE, PublicMetadata.CONTROL_DS_MODE_QM6_LLHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_QM7_LLHDR_MERGE, PublicMetadata.CONTROL_DS_MODE_QZM5_LLHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_QZM7_LLHDR_MERGE, PublicMetadata.CONTROL_DS_MODE_DEBLUR_VEHDR_LLHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_DEBLUR_VENR_LLHDR_MERGE);
        putDynamicShotModes(NODE_CHAIN_KEY_HIGH_RES, PublicMetadata.CONTROL_DS_MODE_HIGHRES_MERGE,
                PublicMetadata.CONTROL_DS_MODE_HIGHRES_LLHDR_MERGE);
        putDynamicShotModes(NODE_CHAIN_KEY_ALL_IN_FOCUS, PublicMetadata.CONTROL_DS_MODE_AIF_MERGE);

        // The nodes come from NodeFactory, so each is the vendor node the device lists or the
        // base's dummy, which passes pictures through.
        putSingleNodeChainFactory(NODE_CHAIN_KEY_CONT_DETECTOR, ContDetectorNodeBase.class,
                camCapability -> NodeFactory.create(ContDetectorNodeBase.class));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_LOCAL_TM, LocaltmNodeBase.class,
                camCapability -> NodeFactory.create(LocaltmNodeBase.class));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_SR_DEBLUR, SrDeblurNodeBase.class,
                camCapability -> NodeFactory.create(SrDeblurNodeBase.class));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION, UltraLensDistortionNodeBase.class,
                camCapability -> NodeFactory.create(UltraLensDistortionNodeBase.class));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR, SecEffectProcessorNode.class,
                camCapability -> new SecEffectProcessorNode(camCapability, errorCode -> {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "error(%d) occurred in secEffectProcessorNode which is in nodeChain(key id: %d)",
                            errorCode, NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR.getId()));
                }, mContext));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_HIGH_RES, HighResNodeBase.class,
                camCapability -> NodeFactory.create(HighResNodeBase.class));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_MF_HDR, MfHdrNodeBase.class,
                camCapability -> NodeFactory.create(MfHdrNodeBase.class));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_HIFI_LLS, HifiLlsNodeBase.class,
                camCapability -> NodeFactory.create(HifiLlsNodeBase.class));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_LL_HDR, LlHdrNodeBase.class,
                camCapability -> NodeFactory.create(LlHdrNodeBase.class, new LlHdrNodeBase.LlHdrInitParam(camCapability),
                        new LlHdrNodeBase.NodeCallback() {
                            @Override
                            public void onError(ExtraBundle extraBundle) {
                                throwNodeError("llHdrNodeBase", NODE_CHAIN_KEY_LL_HDR, extraBundle);
                            }

                            @Override
                            public void onProgress(ExtraBundle extraBundle, int progress) {
                            }
                        }));
        putSingleNodeChainFactory(NODE_CHAIN_KEY_ALL_IN_FOCUS, AllInFocusNodeBase.class,
                camCapability -> NodeFactory.create(AllInFocusNodeBase.class,
                        new AllInFocusNodeBase.AllInFocusInitParam(camCapability),
                        (AllInFocusNodeBase.NodeCallback) extraBundle ->
                                throwNodeError("allInFocusNodeBase", NODE_CHAIN_KEY_ALL_IN_FOCUS, extraBundle)));
    }

    private static NodeChain.Key<ImageBuffer, ImageBuffer> pictureChainKey(int id) {
        return new NodeChain.Key<ImageBuffer, ImageBuffer>(id, Node.PORT_TYPE_PICTURE) {
        };
    }

    protected void putDynamicShotModes(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int... dsModes) {
        for (int dsMode : dsModes) {
            DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.put(dsMode, new DynamicShotNodeChainInfo(nodeChainKey));
        }
    }

    /**
     * Registers the factory of a chain that holds one node on the picture port.
     */
    protected <N extends Node> void putSingleNodeChainFactory(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                                              Class<N> nodeClass, Function<CamCapability, N> nodeFactory) {
        mCreateNodeChainMap.put(nodeChainKey, camCapability -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(nodeChainKey);
            nodeChain.addNode(nodeFactory.apply(camCapability), nodeClass, Node.PORT_TYPE_PICTURE);
            return nodeChain;
        });
    }

    /**
     * A node's error becomes an exception that carries the chain key id and the sequence id, and
     * that leaves the chain through the processor's process call.
     */
    private void throwNodeError(String nodeName, NodeChain.Key<?, ?> nodeChainKey, ExtraBundle processSequence) {
        throw new InvalidOperationException(String.format(Locale.UK, "error occurred in %s which is in nodeChain(key id: %d) with sequence(id %d)",
                nodeName, nodeChainKey.getId(), getProcessSequenceId(processSequence)));
    }

    /**
     * Whether a sequence of this mode that ends with an error may still be merged from the
     * pictures it got. No chain here can: every multi-frame node merges only a full sequence, so
     * an error always ends the sequence without a result.
     */
    public static boolean isSupportIncompleteMerge(int mode) {
        return false;
    }

    /**
     * The chain for a processing mode: the mode as it is, else its DS mode without the shot mode
     * bits, which choose no chain of their own.
     *
     * @return null when no chain processes the mode
     */
    public NodeChain.Key<ImageBuffer, ImageBuffer> getNodeChainKey(int mode) {
        DynamicShotNodeChainInfo info = Optional.ofNullable(DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.get(mode))
                .orElse(DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.get(mode & ~PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_BIT_MASK));
        return info != null ? info.nodeChainKey : null;
    }

    /**
     * Builds what is not built yet of the key's chain and the chains it is connected to; so this
     * may run for every sequence.
     */
    public abstract void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int nodeChainFormat,
                                         ImageInfo imageInfo, CamCapability camCapability);

    /**
     * Sets up the built chains for the sequence that starts with this picture.
     */
    public abstract void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int nodeChainFormat,
                                            ImageInfo imageInfo, CamCapability camCapability, ExtraBundle processSequence);

    /**
     * Builds the chain that compresses draft pictures, under NODE_CHAIN_KEY_DRAFT_JPEG. Only the
     * post processor saves drafts, so only its controller has one.
     *
     * @throws InvalidOperationException if the controller has no draft chain
     */
    public void createDraftJpegProcessingNodeChain(CamCapability camCapability) {
        throw new InvalidOperationException(getClass().getSimpleName() + " has no draft JPEG chain");
    }

    /**
     * Sets up the draft chain for this draft picture.
     *
     * @throws InvalidOperationException if the controller has no draft chain
     */
    public void configureDraftJpegProcessingNodeChain(ImageInfo imageInfo, CamCapability camCapability,
                                                      ExtraBundle processSequence) {
        throw new InvalidOperationException(getClass().getSimpleName() + " has no draft JPEG chain");
    }

    /**
     * @return null when the chain is not built
     */
    public <I, O> NodeChain<I, O> getNodeChain(NodeChain.Key<I, O> nodeChainKey) {
        return getNodeChain(mNodeChainMap, nodeChainKey);
    }

    /**
     * Releases every built chain and its nodes; the next createNodeChain builds them anew. A chain
     * registered under two keys is released once.
     */
    public void release() {
        CLog.i(TAG, "release - %d node chains", mNodeChainMap.size());
        Set<NodeChain<?, ?>> nodeChains = Collections.newSetFromMap(new IdentityHashMap<>());
        nodeChains.addAll(mNodeChainMap.values());
        mNodeChainMap.clear();
        for (NodeChain<?, ?> nodeChain : nodeChains) {
            nodeChain.release();
        }
    }

    @SuppressWarnings("unchecked")
    protected <I, O> NodeChain<I, O> getNodeChain(Map<NodeChain.Key<?, ?>, NodeChain<?, ?>> nodeChainMap,
                                                  NodeChain.Key<I, O> nodeChainKey) {
        return (NodeChain<I, O>) nodeChainMap.get(nodeChainKey);
    }

    protected boolean containNodeChain(Map<NodeChain.Key<?, ?>, NodeChain<?, ?>> nodeChainMap, NodeChain.Key<?, ?> nodeChainKey) {
        return nodeChainMap.containsKey(nodeChainKey);
    }

    protected <I, O> void registerNodeChain(Map<NodeChain.Key<?, ?>, NodeChain<?, ?>> nodeChainMap,
                                            NodeChain.Key<I, O> nodeChainKey, NodeChain<I, O> nodeChain) {
        nodeChainMap.put(nodeChainKey, nodeChain);
    }

    /**
     * The id of the sequence whose picture the bundle came with; -1 when it carries none.
     */
    protected int getProcessSequenceId(ExtraBundle processSequence) {
        return Optional.ofNullable(processSequence.get(ExtraBundle.PROCESSOR_INFO_SEQUENCE_ID)).orElse(-1);
    }
}
