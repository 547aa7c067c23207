/*
 * Builds the image post-processing node chains and sets them up for each capture. The constructor
 * adds dynamic shot mode entries to the inherited key map and registers a factory for the common
 * image enhancement chain. createNodeChain first builds a linear post-processing pipeline headed
 * by the content detector chain, then connects each dynamic shot chain in front of that head.
 * configureNodeChain turns the post-processing nodes on or off from capture result metadata and
 * the sequence's maker private keys, and initializes the dynamic shot nodes that are not yet
 * initialized. The head chain is kept in a field that createNodeChain sets and release clears, so
 * createNodeChain must run before configureNodeChain.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;
import android.util.Pair;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.UwDistortionCorrectionNode;
import com.samsung.android.camera.core2.node.allInFocus.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.commonImageEnhancement.CommonImgEnhanceNodeBase;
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
import com.samsung.android.camera.core2.util.MemoryUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class IppNodeController extends NodeController {
    /**
     * Head of the post-processing pipeline, which is the content detector chain. Dynamic shot
     * chains feed into it, and it is also registered under NODE_CHAIN_KEY_SINGLE. It stays null
     * until createNodeChain runs and becomes null again after release.
     */
    private NodeChain<ImageBuffer, ImageBuffer> mFirstPostProcessingNodeChain;

    /**
     * Order in which post-processing chains are linked, each feeding the next. The first key is
     * the head chain, which createPostProcessingNodeChain registers before walking this list.
     */
    private final List<NodeChain.Key<ImageBuffer, ImageBuffer>> mConnectPostNodeChainList = Arrays.asList(
            NODE_CHAIN_KEY_CONT_DETECTOR,
            NODE_CHAIN_KEY_LOCAL_TM,
            NODE_CHAIN_KEY_SR_DEBLUR,
            NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION,
            NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR);

    public IppNodeController(Context context) {
        super(context);

        //NodeChain#for CommonImgEnhanceNode

        DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.put(100, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
        // Keys 100 and 101 both map to the high resolution chain. createNodeChain builds a chain
        // only once per key, so the repeat adds no second chain.
        DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.put(101, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
        DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.put(120, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_COMMON_IMG_ENHANCE));
        DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.put(121, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_COMMON_IMG_ENHANCE));
        DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.put(122, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_COMMON_IMG_ENHANCE));

        // Factory used by createNodeChain for the common image enhancement key. Each call builds a
        // new one-node chain from the given capability.
        mCreateNodeChainMap.put(
                NODE_CHAIN_KEY_COMMON_IMG_ENHANCE,
                (camCapability) -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_COMMON_IMG_ENHANCE);
                    CommonImgEnhanceNodeBase commonImgEnhanceNodeBase = NodeFactory.create(CommonImgEnhanceNodeBase.class,
                            new CommonImgEnhanceNodeBase.CommonImgEnhanceParam((CamCapability) camCapability),
                            new CommonImgEnhanceNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle processSequence) {
                                    // An error reported by the node is rethrown as an exception
                                    // that names the chain key id and the sequence id. Progress
                                    // reports are ignored.
                                    throw new InvalidOperationException(String.format(Locale.UK, "error occurred in commonImgEnhanceNodeBase which is in nodeChain(key id: %d) with sequence(id %d)",
                                            NODE_CHAIN_KEY_COMMON_IMG_ENHANCE.getId(), getProcessSequenceId(processSequence)));
                                }

                                @Override
                                public void onProgress(ExtraBundle processSequence, int preProgress) {
                                }
                            });
                    nodeChain.addNode(commonImgEnhanceNodeBase, CommonImgEnhanceNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                }
        );
    }

    @Override
    public void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int nodeChainFormat, ImageInfo imageInfo, CamCapability camCapability) {
        // Must run first, because each dynamic shot chain below connects to the head chain this
        // call sets.
        createPostProcessingNodeChain(camCapability);

        // The same key can appear under several modes, for example common image enhancement under
        // 120, 121 and 122. The containNodeChain check builds and registers it only the first
        // time. NODE_CHAIN_KEY_SINGLE is skipped because its chain is the head itself rather than
        // one made by a factory.
        for (Map.Entry<Integer, DynamicShotNodeChainInfo> entry : DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.entrySet()) {
            NodeChain.Key<ImageBuffer, ImageBuffer> key = entry.getValue().nodeChainKey;
            if (key != NODE_CHAIN_KEY_SINGLE && !containNodeChain(mNodeChainMap, key)) {
                // A key with no factory in mCreateNodeChainMap fails here with a
                // NullPointerException instead of being skipped.
                NodeChain<ImageBuffer, ImageBuffer> nodeChain = Objects.requireNonNull(mCreateNodeChainMap.get(key)).apply(camCapability);
                registerNodeChain(mNodeChainMap, key, nodeChain);

                // Output of the dynamic shot chain flows into the post-processing pipeline.
                nodeChain.connectNodeChain(mFirstPostProcessingNodeChain);

                try {
                    // Eager initialization happens only at memory level 3 or higher. Otherwise the
                    // node is initialized later in configureNodeChain, whose isInitialized checks
                    // avoid doing it twice. A failed initialize is swallowed and the chain stays
                    // registered.
                    if (MemoryUtils.getDeviceMemoryLevel() >= 3) {
                        nodeChain.initialize(true, true);
                    }
                } catch (IllegalStateException ignore) {
                }
            }
        }
        // Registered last, so a single capture enters the pipeline directly at its head.
        registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE, mFirstPostProcessingNodeChain);
    }

    private void createPostProcessingNodeChain(CamCapability camCapability) {
        // The head chain is created and registered without a containNodeChain check, unlike the
        // chains that follow.
        NodeChain<ImageBuffer, ImageBuffer> nodeChain = Objects.requireNonNull(mCreateNodeChainMap.get(NODE_CHAIN_KEY_CONT_DETECTOR)).apply(camCapability);
        registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR, nodeChain);

        mFirstPostProcessingNodeChain = nodeChain;

        NodeChain<ImageBuffer, ImageBuffer> preNodeChain = mFirstPostProcessingNodeChain;
        // A key that is already registered is skipped without being linked. The next new chain
        // then connects to the last new one, so the skipped chain is left out of the pipeline. On
        // a fresh map the result is content detector, local tone map, SR deblur, ultra lens
        // distortion, then filter effect.
        for (NodeChain.Key<ImageBuffer, ImageBuffer> key : mConnectPostNodeChainList) {
            if (containNodeChain(mNodeChainMap, key))
                continue;

            nodeChain = Objects.requireNonNull(mCreateNodeChainMap.get(key)).apply(camCapability);
            registerNodeChain(mNodeChainMap, key, nodeChain);
            preNodeChain.connectNodeChain(nodeChain);
            preNodeChain = nodeChain;
        }
    }

    @Override
    public void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int nodeChainFormat, ImageInfo imageInfo, CamCapability camCapability, ExtraBundle processSequence) {
        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - configureNodeChain E");
        // ContDetectorNodeBase
        ContDetectorNodeBase contDetectorNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR).getNode(ContDetectorNodeBase.class);
        if (contDetectorNode != null) {
            try {
                contDetectorNode.initialize(PublicMetadata.getDsExtraInfoNeedContDet(Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0)));
            } catch (IllegalStateException ignore) {
            }
        }

        // LocaltmNodeBase
        LocaltmNodeBase localtmNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_LOCAL_TM).getNode(LocaltmNodeBase.class);
        if (localtmNode != null) {
            try {
                localtmNode.initialize(PublicMetadata.getDsExtraInfoNeedLTM(Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0)));
            } catch (IllegalStateException ignore) {
            }
        }

        // SrDeblurNodeBase
        SrDeblurNodeBase srDeblurNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SR_DEBLUR).getNode(SrDeblurNodeBase.class);
        if (srDeblurNode != null) {
            try {
                srDeblurNode.initialize(PublicMetadata.getDsExtraInfoNeedSrDeblur(Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0)));
            } catch (IllegalStateException ignore) {
            }
        }

        // ENABLE_UWDC_ARC decides which node class to look up in the distortion chain. Only a
        // correction mode of exactly 1 passes true; a missing key or any other value passes false.
        try {
            if (NodeFeature.ENABLE_UWDC_ARC) {
                UwDistortionCorrectionNode uwDistortionCorrectionNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION).getNode(UwDistortionCorrectionNode.class);
                if (uwDistortionCorrectionNode != null) {
                    Integer correctionMode = SemCaptureResult.get(imageInfo.getCaptureResult(), SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
                    uwDistortionCorrectionNode.initialize(Objects.equals(correctionMode, Integer.valueOf(1)));
                }
            } else {
                UltraLensDistortionNodeBase nodeBase = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION).getNode(UltraLensDistortionNodeBase.class);
                if (nodeBase != null) {
                    Integer correctionMode = SemCaptureResult.get(imageInfo.getCaptureResult(), SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
                    nodeBase.initialize(Objects.equals(correctionMode, Integer.valueOf(1)));
                }
            }

        } catch (IllegalStateException ignore) {
        }

        // If the sequence has no maker private keys, the filter node is left as it was on the
        // previous capture.
        ConcurrentHashMap<MakerPrivateKey<?>, Object> fKeyMap = processSequence.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (fKeyMap != null) {
            Pair<String, String> pair = (Pair) fKeyMap.get(MakerPrivateKey.FILTER_ID);
            // Intensity defaults to 10 and mode to 0 when their keys are absent. A mode of 0 turns
            // the filter off, so the node passes pictures on unchanged.
            int intensity = Optional.ofNullable((Integer) fKeyMap.get(MakerPrivateKey.FILTER_INTENSITY)).orElse(10);
            int mode = Optional.ofNullable((Integer) fKeyMap.get(MakerPrivateKey.FILTER_MODE)).orElse(0);

            // random case, Filter family id is null even if applied, this should be handle
            if (pair != null && pair.first != null && mode != 0/*Off*/) {
                //initialize
                SecEffectProcessorNode effectProcessorNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR).getNode(SecEffectProcessorNode.class);
                if (effectProcessorNode != null) {
                    try {
                        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - configureNodeChain Filter id : " + pair + ", Intensity : " + intensity + ", Mode : " + mode);
                        effectProcessorNode.initialize(true);
                        effectProcessorNode.setEffectMode(mode);
                        effectProcessorNode.setEffect(pair.first, pair.second, intensity);
                    } catch (IllegalStateException ignore) {}
                }
            } else if (mode == 0/*Off*/) {
                SecEffectProcessorNode effectProcessorNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR).getNode(SecEffectProcessorNode.class);
                if (effectProcessorNode != null && effectProcessorNode.isInitialized()) {
                    effectProcessorNode.initialize(false);
                }
            }
        }

        // Init MfHdr node
        MfHdrNodeBase mfHdrNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_MF_HDR).getNode(MfHdrNodeBase.class);
        if (mfHdrNode != null && !mfHdrNode.isInitialized()) {
            try {
                mfHdrNode.initialize(true, true);
            } catch (IllegalStateException ignore) {}
        }

        // Init LlHdr node
        LlHdrNodeBase llHdrNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_LL_HDR).getNode(LlHdrNodeBase.class);
        if (llHdrNode != null && !llHdrNode.isInitialized()) {
            try {
                llHdrNode.initialize(true, true);
            } catch (IllegalStateException ignore) {}
        }

        // Init HifiLls node
        HifiLlsNodeBase hifiLlsNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_HIFI_LLS).getNode(HifiLlsNodeBase.class);
        if (hifiLlsNode != null && !hifiLlsNode.isInitialized()) {
            try {
                hifiLlsNode.initialize(true, true);
            } catch (IllegalStateException ignore) {}
        }

        // Init HighRes node
        HighResNodeBase highResNodeBase = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_HIGH_RES).getNode(HighResNodeBase.class);
        if (highResNodeBase != null && !highResNodeBase.isInitialized()) {
            try {
                highResNodeBase.initialize(true, true);
            } catch (IllegalStateException ignore) {}
        }

        // Init CommonImgEnhanceNodeBase
        CommonImgEnhanceNodeBase commonImgEnhanceNodeBase = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_COMMON_IMG_ENHANCE).getNode(CommonImgEnhanceNodeBase.class);
        if (commonImgEnhanceNodeBase != null && !commonImgEnhanceNodeBase.isInitialized()) {
            try {
                commonImgEnhanceNodeBase.initialize(true, true);
            } catch (IllegalStateException ignore) {}
        }

        // Init AllInFocusNodeBase
        AllInFocusNodeBase allInFocusNodeBase = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ALL_IN_FOCUS).getNode(AllInFocusNodeBase.class);
        if (allInFocusNodeBase != null && !allInFocusNodeBase.isInitialized()) {
            try {
                allInFocusNodeBase.initialize(true, true);
            } catch (IllegalStateException ignore) {}
        }

        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - configureNodeChain X");
    }

    @Override
    public void release() {
        // The head reference is cleared after the base release, so createNodeChain must run again
        // before the next configureNodeChain.
        super.release();
        mFirstPostProcessingNodeChain = null;
    }
}
