/*
 * Works out, once per process during class initialization, which concrete node class implements
 * each node base class. The entries come from four sources: a fixed JPEG pair, a fixed panorama
 * default, a fixed table of dummy fallbacks, and a comma-separated vendor library list read from a
 * floating feature. The static block parses each list item as TYPE.VENDOR.OPMAJOR{_MINOR} and maps
 * it through nested switches to class names. Parsing also records vendor and version for each
 * chosen implementation class, and it can turn on the public ENABLE flags. After initialization
 * the four getters are plain HashMap lookups keyed by Class, and each returns null when there is
 * no entry.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and static lookups, so nothing here needs an instance. Field order
 * matters: TAG and the maps are declared above the static block, so Java initializes them first
 * and the block can log and write into them.
 */
public class NodeFeature {
    /**
     * Declared first so every map initializer and the static block can log through it. A
     * declaration placed after them would still be null when they run, because this is not a
     * compile-time constant.
     */
    private static final CLog.Tag TAG = new CLog.Tag(NodeFeature.class.getSimpleName());

    /**
     * Fully qualified names that are resolved with Class.forName when the maps are built. Because
     * classes are loaded by name, a renamed or moved class shows up only as a caught exception and
     * a log line, not as a compile error.
     */
    private static final String BASIC_JPEG_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.jpeg.BasicJpegNode";
    private static final String EXTERNAL_JPEG_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.jpeg.ExternalJpegNode";

    /**
     * The panorama base is a key in the default map and can also be a key in the target map when
     * the vendor list names a panorama library. PANORAMA_NODE is what getDefaultNodeClass returns
     * for that base.
     */
    private static final String PANORAMA_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase";
    private static final String PANORAMA_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.panorama.PanoramaNode";
    private static final String SEC_V1_PANORAMA_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.panorama.samsung.v1.SecPanoramaNode";
    private static final String SEC_V2_PANORAMA_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.panorama.samsung.v2.SecPanoramaNode";

    private static final String SEC_V4_BEAUTY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.beauty.samsung.v4.SecBeautyNode";
    /**
     * Despite its name, this constant holds the v3 package path, and the beauty case for
     * "samsung.v3" is the one that selects it.
     */
    private static final String SEC_V2_BEAUTY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.beauty.samsung.v3.SecBeautyNode";

    /**
     * Vendor implementation names. Each one is selected by a case for one TYPE and opInfo
     * combination in the static block and becomes the primary of a TargetNodeClasses entry.
     */
    private static final String ARC_V1_FACE_LANDMARK_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v1.ArcFaceLandmarkNode";

    private static final String ARC_V2_FACE_LANDMARK_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v2.ArcFaceLandmarkNode";

    private static final String ARC_V1_FACE_ALIGNMENT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceAlignment.arcsoft.v1.ArcFaceAlignmentNode";

    private static final String ARC_V1_FACE_RECOGNITION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRecognition.arcsoft.v1.ArcFaceRecognitionNode";

    private static final String SEC_FACIAL_ATTRIBUTE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.facialAttribute.samsung.v1.FacialAttributeNode";

    private static final String SEC_GESTURE_ATTRIBUTE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.gestureAttribute.samsung.v1.GestureAttributeNode";

    private static final String SEC_HAND_GESTURE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.handGesture.samsung.v1.SecHandGestureNode";

    private static final String ARC_V1_HUMAN_TRACKING_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.arcsoft.v1.ArcHumanTrackingNode";
    private static final String ARC_V2_HUMAN_TRACKING_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.arcsoft.v2.ArcHumanTrackingNode";

    private static final String ARC_V1_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v1.ArcMfHdrNode";
    private static final String ARC_V2_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v2.ArcMfHdrNode";
    private static final String ARC_V3_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v3.ArcMfHdrNode";

    private static final String MPI_V1_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.mpi.v1.MpiMfHdrNode";

    private static final String ARC_V1_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.arcsoft.v1.ArcLlHdrNode";
    private static final String ARC_V2_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.arcsoft.v2.ArcLlHdrNode";
    private static final String ARC_V3_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.arcsoft.v3.ArcLlHdrNode";

    private static final String MPI_V1_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.mpi.v1.MpiLlHdrNode";

    private static final String MPI_V1_HIFILLS_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.hifills.mpi.v1.MpiHifiLlsNode";

    private static final String SRIB_SCENE_DETECION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sceneDetection.samsung.v1.SribSceneDetectionNode";

    private static final String SRIB_OUTFOCUS_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.outfocus.samsung.v1.SribOutFocusNode";

    private static final String SEC_V1_EVENT_DETECION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.eventDetection.samsung.v1.SecEventDetectionNode";

    private static final String SEC_V1_SALIENCY_FOOD_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.saliencyFood.samsung.v1.SecSaliencyFoodNode";
    private static final String SEC_V1_DEPTH_FOOD_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.depthFood.samsung.v1.SecDepthFoodNode";

    private static final String SEC_V1_INTELLIGENT_GUIDE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.intelligentGuide.samsung.v1.IntelligentGuideNode";

    private static final String SEC_V1_SINGLE_BOKEH_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.samsung.v1.SecSingleBokehNode";

    private static final String SEC_V2_SINGLE_BOKEH_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.samsung.v2.SecSingleBokehNode";

    private static final String SEC_V1_DUAL_BOKEH_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.dualBokeh.samsung.v1.SecDualBokehNode";

    private static final String SEC_V1_WIDE_SELFIE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.wideselfie.samsung.v1.SecWideSelfieNode";
    private static final String SRIB_V1_STAR_EFFECT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.starEffect.samsung.v1.SribStarEffectNode";

    private static final String SEC_V1_LOCAL_TM_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.localtm.samsung.v1.SecLocaltmNode";

    private static final String SRCB_V1_SMART_SCAN_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.smartScan.samsung.v1.SrcbSmartScanNode";
    private static final String SRCB_V2_SMART_SCAN_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.smartScan.samsung.v2.SrcbSmartScanNode";

    private static final String SEC_V1_ULTRA_LENS_DISTORTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.ultraLensDistortion.samsung.v1.UltraLensDistortionNode";

    private static final String ARC_V1_SUPER_NIGHT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.arcsoft.v1.ArcSuperNightNode";
    private static final String ARC_V2_SUPER_NIGHT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.arcsoft.v2.ArcSuperNightNode";
    private static final String MPI_V1_SUPER_NIGHT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.mpi.v1.MpiSuperNightNode";
    private static final String MPI_V2_SUPER_NIGHT_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.mpi.v2.MpiSuperNightNode";

    private static final String ARC_V1_SUPER_RESOLUTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolution.arcsoft.v1.ArcSuperResolutionNode";
    private static final String ARC_V2_SUPER_RESOLUTION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolution.arcsoft.v2.ArcSuperResolutionNode";

    private static final String SEC_V1_SW_ISP_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.swIsp.samsung.v1.SecSwIspNode";

    private static final String ARC_V1_HIGH_RES_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.highRes.arcsoft.v1.ArcHighResNode";

    private static final String ARC_V1_COMMON_IMG_ENHANCE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.commonImageEnhancement.arcsoft.v1.ArcCommonImgEnhanceNode";

    /**
     * The v2 name is declared before v1 here. The order of these constants has no effect, because
     * each is picked by its own opInfo label in the srDeblur case.
     */
    private static final String SEC_V2_SR_DEBLUR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.srDeblur.samsung.v2.SecSrDeblurNode";
    private static final String SEC_V1_SR_DEBLUR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.srDeblur.samsung.v1.SecSrDeblurNode";

    private static final String SEC_V1_CONT_DETECTOR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.contentsDetector.samsung.v1.SecContDetectorNode";

    private static final String SEC_V1_HUMAN_SEGMENTATION_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanSegmentation.samsung.v1.SecHumanSegmentationNode";

    private static final String ARC_V1_ALL_IN_FOCUS_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.allInFocus.arcsoft.v1.ArcAllInFocusNode";

    /**
     * Base class names are the keys callers look things up by. Most are shared between the dummy
     * map and the target map, so one base can resolve to both a vendor implementation and a
     * fallback.
     */
    private static final String JPEG_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.jpeg.JpegNodeBase";
    private static final String BEAUTY_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.beauty.BeautyNodeBase";
    /**
     * Dummy class names, each paired with its base in BASE_DUMMY_NODE_CLASS_MAP.
     */
    private static final String BEAUTY_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.beauty.BeautyDummyNode";
    private static final String HUMAN_TRACKING_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase";
    private static final String HUMAN_TRACKING_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanTracking.HumanTrackingDummyNode";
    private static final String FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase";
    private static final String FACIAL_ATTRIBUTE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeDummyNode";
    private static final String GESTURE_ATTRIBUTE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase";
    private static final String GESTURE_ATTRIBUTE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeDummyNode";
    private static final String HAND_GESTURE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase";
    private static final String HAND_GESTURE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.handGesture.HandGestureDummyNode";
    private static final String FACE_ALIGNMENT_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase";
    private static final String FACE_ALIGNMENT_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentDummyNode";
    private static final String FACE_LANDMARK_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase";
    private static final String FACE_LANDMARK_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkDummyNode";
    private static final String FACE_RECOGNITION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase";
    private static final String FACE_RECOGNITION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionDummyNode";
    private static final String MFHDR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase";
    private static final String MFHDR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.MfHdrDummyNode";

    private static final String LLHDR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase";
    private static final String LLHDR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.LlHdrDummyNode";

    private static final String HIFILLS_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase";
    private static final String HIFILLS_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.hifills.HifiLlsDummyNode";

    private static final String SCENE_DETECION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase";
    private static final String SCENE_DETECION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionDummyNode";
    private static final String OUTFOCUS_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.outfocus.OutFocusNodeBase";
    private static final String OUTFOCUS_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.outfocus.OutFocusDummyNode";
    private static final String EVENT_DETECION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase";
    private static final String EVENT_DETECION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.eventDetection.EventDetectionDummyNode";

    /**
     * Two bases under one food package. Both are filled by the single "food" TYPE in the static
     * block, and both also have dummies.
     */
    private static final String SALIENCY_FOOD_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase";
    private static final String SALIENCY_FOOD_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodDummyNode";
    private static final String DEPTH_FOOD_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase";
    private static final String DEPTH_FOOD_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.food.depthFood.DepthFoodDummyNode";

    private static final String INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase";
    private static final String INTELLIGENT_GUIDE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideDummyNode";

    private static final String SINGLE_BOKEH_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase";
    private static final String SINGLE_BOKEH_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.singleBokeh.SingleBokehDummyNode";

    private static final String DUAL_BOKEH_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase";
    private static final String DUAL_BOKEH_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.dualBokeh.DualBokehDummyNode";

    /**
     * The wide-selfie base has no dummy counterpart, so getDummyNodeClass returns null for it.
     */
    private static final String WIDE_SELFIE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase";
    private static final String STAR_EFFECT_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase";
    private static final String STAR_EFFECT_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.starEffect.StarEffectDummyNode";

    private static final String LOCAL_TM_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase";
    private static final String LOCAL_TM_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.localtm.LocaltmDummyNode";

    private static final String SMART_SCAN_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase";
    private static final String SMART_SCAN_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.smartScan.SmartScanDummyNode";

    private static final String ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase";
    private static final String ULTRA_LENS_DISTORTION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionDummyNode";

    /**
     * Super night base. Its target can come from either the arcsoft or the mpi family, depending
     * on the VENDOR part of the list item.
     */
    private static final String SUPER_NIGHT_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase";
    private static final String SUPER_NIGHT_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superNight.SuperNightDummyNode";

    private static final String SW_ISP_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.swIsp.SwIspNodeBase";
    private static final String SW_ISP_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.swIsp.SwIspDummyNode";

    private static final String SUPER_RESOLUTION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase";
    private static final String SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.superResolution.SuperResolutionDummyNode";

    private static final String HIGH_RES_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.highRes.HighResNodeBase";
    private static final String HIGH_RES_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.highRes.HighResDummyNode";

    private static final String COMMON_IMG_ENHANCE_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.commonImageEnhancement.CommonImgEnhanceNodeBase";
    private static final String COMMON_IMG_ENHANCE_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.commonImageEnhancement.CommonImgEnhanceDummyNode";

    private static final String SR_DEBLUR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase";
    private static final String SR_DEBLUR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.srDeblur.SrDeblurDummyNode";

    private static final String CONT_DETECTOR_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase";
    private static final String CONT_DETECTOR_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.contentsDetector.ContDetectorDummyNode";

    /**
     * Human segmentation likewise has a base name but no dummy name, so it can appear only in the
     * target map, through the human_segmentation case.
     */
    private static final String HUMAN_SEGMENTATION_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase";

    private static final String ALL_IN_FOCUS_BASE_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.allInFocus.AllInFocusNodeBase";
    private static final String ALL_IN_FOCUS_DUMMY_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.allInFocus.AllInFocusDummyNode";

    /**
     * Public mutable flags that start false here. Only the static block's selfie_correction,
     * swuwdc and sw_isp cases set them to true. Their initializers must stay textually above the
     * static block: if moved below it, Java would run the "= false" after the block and wipe out
     * what parsing set.
     */
    public static boolean ENABLE_SELFIE_CORRECTION = false;

    public static boolean ENABLE_UWDC_ARC = false;
    public static boolean ENABLE_SW_ISP = false;

    /**
     * Seeded through a double-brace anonymous HashMap with one JPEG entry. It is the only entry
     * whose alternative is non-null, because every vendor entry the static block adds passes null.
     * The static block later calls putAll into this same map, so a vendor item for a base that is
     * already present replaces that entry.
     */
    private static final Map<Class, TargetNodeClasses> BASE_TARGET_NODE_CLASS_MAP = new HashMap<Class, TargetNodeClasses>() {{
        try {
            put(Class.forName(JPEG_BASE_NODE_CLASS_NAME), new TargetNodeClasses(Class.forName(EXTERNAL_JPEG_NODE_CLASS_NAME), Class.forName(BASIC_JPEG_NODE_CLASS_NAME)));
        } catch (Exception e) {
            // If either JPEG class fails to load, the exception is logged and the map stays empty.
            // Class initialization still completes and the static block can still add vendor
            // entries.
            CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - %s", e);
        }
    }};
    /**
     * Keyed by the resolved implementation class (TargetNodeClasses.primary), not by the base
     * class. Only the static block fills it, so the JPEG classes seeded above have no version info
     * and look up as null.
     */
    private static final Map<Class, NodeVersionInfo> NODE_VERSION_INFO_MAP = new HashMap<>();

    /**
     * Panorama is the only base with a default, so getDefaultNodeClass returns null for any other
     * base.
     */
    private static final Map<Class, Class> BASE_DEFAULT_NODE_CLASS_MAP = new HashMap<Class, Class>() {{
        try {
            put(Class.forName(PANORAMA_BASE_NODE_CLASS_NAME), Class.forName(PANORAMA_NODE_CLASS_NAME));
        } catch (Exception e) {
            CLog.e(TAG, "Fail to map BASE/DEFAULT NODE CLASS - %s", e);
        }
    }};

    /**
     * All puts share one try. If any Class.forName throws, the pairs already put stay and every
     * pair after the failing one is skipped, with a single log line. Example: if the facial
     * attribute dummy fails to load, beauty and human tracking are mapped, and everything from
     * facial attribute onward is absent.
     */
    private static final Map<Class, Class> BASE_DUMMY_NODE_CLASS_MAP = new HashMap<Class, Class>() {{
        try {
            put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME), Class.forName(BEAUTY_DUMMY_NODE_CLASS_NAME));

            put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME), Class.forName(HUMAN_TRACKING_DUMMY_NODE_CLASS_NAME));

            put(Class.forName(FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME), Class.forName(FACIAL_ATTRIBUTE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(GESTURE_ATTRIBUTE_BASE_NODE_CLASS_NAME), Class.forName(GESTURE_ATTRIBUTE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HAND_GESTURE_BASE_NODE_CLASS_NAME), Class.forName(HAND_GESTURE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_ALIGNMENT_BASE_NODE_CLASS_NAME), Class.forName(FACE_ALIGNMENT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME), Class.forName(FACE_LANDMARK_DUMMY_NODE_CLASS_NAME));

            put(Class.forName(FACE_RECOGNITION_BASE_NODE_CLASS_NAME), Class.forName(FACE_RECOGNITION_DUMMY_NODE_CLASS_NAME));

            put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME), Class.forName(MFHDR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME), Class.forName(LLHDR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HIFILLS_BASE_NODE_CLASS_NAME), Class.forName(HIFILLS_DUMMY_NODE_CLASS_NAME));

            put(Class.forName(SCENE_DETECION_BASE_NODE_CLASS_NAME), Class.forName(SCENE_DETECION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(OUTFOCUS_BASE_NODE_CLASS_NAME), Class.forName(OUTFOCUS_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(EVENT_DETECION_BASE_NODE_CLASS_NAME), Class.forName(EVENT_DETECION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SALIENCY_FOOD_BASE_NODE_CLASS_NAME), Class.forName(SALIENCY_FOOD_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(DEPTH_FOOD_BASE_NODE_CLASS_NAME), Class.forName(DEPTH_FOOD_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME), Class.forName(INTELLIGENT_GUIDE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME), Class.forName(SINGLE_BOKEH_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(DUAL_BOKEH_BASE_NODE_CLASS_NAME), Class.forName(DUAL_BOKEH_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(STAR_EFFECT_BASE_NODE_CLASS_NAME), Class.forName(STAR_EFFECT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(LOCAL_TM_BASE_NODE_CLASS_NAME), Class.forName(LOCAL_TM_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME), Class.forName(SMART_SCAN_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME), Class.forName(ULTRA_LENS_DISTORTION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME), Class.forName(SUPER_NIGHT_DUMMY_NODE_CLASS_NAME));

            put(Class.forName(SW_ISP_BASE_NODE_CLASS_NAME), Class.forName(SW_ISP_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME), Class.forName(SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HIGH_RES_BASE_NODE_CLASS_NAME), Class.forName(HIGH_RES_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(COMMON_IMG_ENHANCE_BASE_NODE_CLASS_NAME), Class.forName(COMMON_IMG_ENHANCE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME), Class.forName(SR_DEBLUR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(CONT_DETECTOR_BASE_NODE_CLASS_NAME), Class.forName(CONT_DETECTOR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(ALL_IN_FOCUS_BASE_NODE_CLASS_NAME), Class.forName(ALL_IN_FOCUS_DUMMY_NODE_CLASS_NAME));
        } catch (Exception e) {
            CLog.e(TAG, "Fail to map BASE/DUMMY NODE CLASS - %s", e);
        }
    }};

    /**
     * The pair of implementation classes for one base. Primary is what NODE_VERSION_INFO_MAP is
     * keyed by; alternative is non-null only in the seeded JPEG entry. Both fields are final and
     * set once in the constructor, so callers cannot re-point a shared instance returned by
     * getTargetNodeClasses.
     */
    public static class TargetNodeClasses {
        public final Class primary;
        public final Class alternative;

        public TargetNodeClasses(Class primary, Class alternative) {
            this.primary = primary;
            this.alternative = alternative;
        }
    }

    /**
     * Vendor and version parsed from one vendor list item. minorVersion is 0 when the item has no
     * _MINOR suffix, so "x.arcsoft.v1" and "x.arcsoft.v1_0" give equal fields. One instance is
     * shared by every implementation class that one item maps, such as both food classes.
     */
    public static class NodeVersionInfo {
        public final String vendor;
        public final int majorVersion;
        public final int minorVersion;

        public NodeVersionInfo(String vendor, int majorVersion, int minorVersion) {
            this.vendor = vendor;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }
    }

    static {
        // Reads the vendor library list once and splits it on commas without trimming. An item
        // such as " mfhdr.arcsoft.v1" with a leading space fails the pattern, because \S+ cannot
        // match whitespace, and is logged as an invalid feature. An empty string splits into one
        // empty item, which also fails to match and is logged.
        String[] libInfoList = FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_CAMERA_CONFIG_VENDOR_LIB_INFO").split(",");
        // The pattern must match the whole item. Group 1 is TYPE, group 2 is VENDOR, group 3 is
        // the non-digit OP prefix, group 4 holds the MAJOR digits, and the optional group 5 holds
        // the MINOR digits after an underscore. Example: "face_alignment.arcsoft.v1_2" gives
        // face_alignment, arcsoft, v, 1, 2. Because group 1 is greedy, any extra dots land in
        // TYPE: "a.b.arcsoft.v1" gives TYPE "a.b", which then hits the unknown-type branch.
        Pattern libPattern = Pattern.compile("(\\S+)\\.(\\S+)\\.(\\D+)(\\d+)(?:_(\\d+))?");

        // One Matcher is created for the first item and reset for each later one, so the loop does
        // not build a new Matcher per item. reset(libInfo) rebinds it to the new input and clears
        // the previous match state, so groups never carry over between items.
        Matcher libMatcher = null;
        for (String libInfo : libInfoList) {
            if (libMatcher == null) {
                libMatcher = libPattern.matcher(libInfo);
            } else {
                libMatcher.reset(libInfo);
            }

            // [TYPE].[VENDOR].[OP][MAJOR]{_[MINOR]}
            if (libMatcher.matches()) {
                // Everything from number parsing to Class.forName sits inside this try, so a
                // malformed number or a missing class drops only the current item and the loop
                // goes on. Integer.parseInt throws on a digit run beyond int range, such as a
                // MAJOR of "99999999999", and that case ends in the catch below.
                try {
                    // TYPE
                    String type = libMatcher.group(1);
                    // VENDOR
                    String vendor = libMatcher.group(2);
                    // OP
                    String op = libMatcher.group(3);
                    // MAJOR
                    int major = Integer.parseInt(libMatcher.group(4));
                    // MINOR
                    int minor = libMatcher.group(5) != null ? Integer.parseInt(libMatcher.group(5)) : 0;

                    // Builds the key the inner switches match: VENDOR, ".", OP and MAJOR, plus "_"
                    // and MINOR only when MINOR is above zero. Example: arcsoft, v, 2, 1 gives
                    // "arcsoft.v2_1", while arcsoft, v, 1, 0 gives "arcsoft.v1". Leading zeros
                    // vanish too, so "v01" becomes "v1". The fixed Locale keeps %d in ASCII digits
                    // whatever the device locale, so the result can equal the case labels.
                    String opInfo = String.format(Locale.UK, "%s.%s%d", vendor, op, major);
                    if (minor > 0) {
                        opInfo = opInfo.concat("_" + minor);
                    }

                    // Logged before the switch, so every item that matched the pattern appears in
                    // the log with its normalized opInfo, even when it maps nothing.
                    CLog.i(TAG, "NODE_VERSION_INFO [%s] %s", type, opInfo);

                    // Entries are collected in a local map and merged only after the switch
                    // finishes. An item with two lookups, like food, therefore contributes nothing
                    // at all if its second Class.forName throws, rather than half its entries.
                    Map<Class, TargetNodeClasses> targetNodeClassesMap = new HashMap<>();
                    NodeVersionInfo nodeVersionInfo = new NodeVersionInfo(vendor, major, minor);
                    // The outer switch picks the TYPE and each inner switch picks the opInfo. A
                    // known TYPE with an unlisted opInfo leaves the local map empty and logs
                    // nothing. An unknown TYPE falls to default, is logged, and moves on to the
                    // next item without touching either shared map.
                    switch (type) {
                        case "beauty":
                            switch (opInfo) {
                                case "samsung.v3":
                                    targetNodeClassesMap.put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_BEAUTY_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v4":
                                    targetNodeClassesMap.put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V4_BEAUTY_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "face_landmark":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_LANDMARK_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                    targetNodeClassesMap.put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_FACE_LANDMARK_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "face_alignment":
                            switch (opInfo) {
                                // The minor releases v1_1 and v1_2 reuse the v1 class. Any other
                                // minor, such as v1_3, matches no label and maps nothing.
                                case "arcsoft.v1":
                                case "arcsoft.v1_1":
                                case "arcsoft.v1_2":
                                    targetNodeClassesMap.put(Class.forName(FACE_ALIGNMENT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_ALIGNMENT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "face_recognition":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(FACE_RECOGNITION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_RECOGNITION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "facial_attribute":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_FACIAL_ATTRIBUTE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "gesture_attribute":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(GESTURE_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_GESTURE_ATTRIBUTE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "hand_gesture":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(HAND_GESTURE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_HAND_GESTURE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // Four TYPE spellings share one base key. When the list carries several of
                        // them, the last matching item's class wins in the target map, while
                        // NODE_VERSION_INFO_MAP keeps one entry per distinct class, again with the
                        // last writer winning. Example: human_tracking_body.arcsoft.v1 followed by
                        // human_tracking_face.arcsoft.v2 leaves the base mapped to the v2 class,
                        // and both classes have version info.
                        case "human_tracking":
                        case "human_tracking_body":
                        case "human_tracking_face":
                        case "human_tracking_hand":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                case "arcsoft.v1_1":
                                case "arcsoft.v1_2":
                                    targetNodeClassesMap.put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_HUMAN_TRACKING_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                case "arcsoft.v2_1":
                                    targetNodeClassesMap.put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_HUMAN_TRACKING_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // The panorama base also has a fixed default in
                        // BASE_DEFAULT_NODE_CLASS_MAP. These cases add a vendor target alongside
                        // it, and each getter reads its own map independently.
                        case "panorama":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(PANORAMA_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_PANORAMA_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2":
                                    targetNodeClassesMap.put(Class.forName(PANORAMA_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_PANORAMA_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "single_bokeh":
                            switch (opInfo) {
                                case "samsung.v1":
                                case "samsung.v1_1":
                                    targetNodeClassesMap.put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SINGLE_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2":
                                    targetNodeClassesMap.put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_SINGLE_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "dual_bokeh":
                            switch (opInfo) {
                                case "samsung.v1":
                                case "samsung.v1_1":
                                    targetNodeClassesMap.put(Class.forName(DUAL_BOKEH_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_DUAL_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "wide_selfie":
                            switch (opInfo) {
                                case "samsung.v1":
                                case "samsung.v1_1":
                                    targetNodeClassesMap.put(Class.forName(WIDE_SELFIE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_WIDE_SELFIE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // One base with four possible implementations, chosen by VENDOR and MAJOR
                        // together. For example, "mfhdr.mpi.v1" selects the mpi class and
                        // "mfhdr.arcsoft.v3" selects the arcsoft v3 class. A minor suffix such as
                        // arcsoft.v2_1 matches no label here.
                        case "mfhdr":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                    targetNodeClassesMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v3":
                                    targetNodeClassesMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V3_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v1":
                                    targetNodeClassesMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V1_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "llhdr":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                    targetNodeClassesMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v3":
                                    targetNodeClassesMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V3_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v1":
                                    targetNodeClassesMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V1_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "hifills":
                            switch (opInfo) {
                                case "mpi.v1":
                                    targetNodeClassesMap.put(Class.forName(HIFILLS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V1_HIFILLS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "scene_detection":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(SCENE_DETECION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_SCENE_DETECION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "outfocus":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(OUTFOCUS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_OUTFOCUS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "event_detection":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(EVENT_DETECION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_EVENT_DETECION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // One item fills two bases. Both entries receive the same NodeVersionInfo
                        // instance in the loop after the switch.
                        case "food":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(SALIENCY_FOOD_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SALIENCY_FOOD_NODE_CLASS_NAME), null));
                                    targetNodeClassesMap.put(Class.forName(DEPTH_FOOD_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_DEPTH_FOOD_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "intelligent_guide":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_INTELLIGENT_GUIDE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "star_effect":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(STAR_EFFECT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_V1_STAR_EFFECT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "localtm":
                            switch (opInfo) {
                                case "samsung.v1":
                                case "samsung.v1_1":
                                    targetNodeClassesMap.put(Class.forName(LOCAL_TM_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_LOCAL_TM_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "smart_scan":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRCB_V1_SMART_SCAN_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2":
                                    targetNodeClassesMap.put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRCB_V2_SMART_SCAN_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "swldc":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_ULTRA_LENS_DISTORTION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "super_night":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                    targetNodeClassesMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v1":
                                    targetNodeClassesMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V1_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v2":
                                    targetNodeClassesMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V2_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "sw_isp":
                            switch (opInfo) {
                                case "samsung.v1":
                                    // The flag is assigned before the two Class.forName calls. It
                                    // therefore stays true even if either lookup throws and the
                                    // item's map entry is discarded.
                                    ENABLE_SW_ISP = true;
                                    targetNodeClassesMap.put(Class.forName(SW_ISP_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SW_ISP_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // Sets its flag for any VENDOR and version and maps no class. The local
                        // map stays empty, so no version info is recorded.
                        case "selfie_correction":
                            ENABLE_SELFIE_CORRECTION = true;
                            break;
                        // arcsoft.v2_1 shares the v2 class. The NodeVersionInfo stored for that
                        // class keeps minor 1 for v2_1 and 0 for plain v2, so getNodeVersionInfo
                        // can tell them apart.
                        case "super_resolution":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_SUPER_RESOLUTION_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2":
                                case "arcsoft.v2_1":
                                    targetNodeClassesMap.put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_SUPER_RESOLUTION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "high_res":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(HIGH_RES_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_HIGH_RES_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "image_enhance":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(COMMON_IMG_ENHANCE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_COMMON_IMG_ENHANCE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // TYPE labels are case-sensitive, and this one is camel-case "srDeblur".
                        // An item spelled "sr_deblur" would hit default and be logged as unmapped.
                        case "srDeblur":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SR_DEBLUR_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2":
                                    targetNodeClassesMap.put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_SR_DEBLUR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        // Only arcsoft.v1 turns the flag on, and the explicit default makes any
                        // other opInfo a no-op. As with selfie_correction, no class is mapped.
                        case "swuwdc":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    ENABLE_UWDC_ARC = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Human segmentation has no dummy entry, so this case is the only way its
                        // base gets any registered class.
                        case "human_segmentation":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(HUMAN_SEGMENTATION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_HUMAN_SEGMENTATION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "cont_detector":
                            switch (opInfo) {
                                case "samsung.v1":
                                    targetNodeClassesMap.put(Class.forName(CONT_DETECTOR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_CONT_DETECTOR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        case "all_in_focus":
                            switch (opInfo) {
                                case "arcsoft.v1":
                                    targetNodeClassesMap.put(Class.forName(ALL_IN_FOCUS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_ALL_IN_FOCUS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;
                        default:
                            CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - can't find class for [%s] %s", type, opInfo);
                            // continue skips the merge below. The catch is not involved, because
                            // nothing throws on this path.
                            continue;
                    }
                    // putAll overwrites, so a later list item for the same base replaces an
                    // earlier item's entry. Version info is keyed by primary only, since
                    // alternative is always null for entries built in this block.
                    BASE_TARGET_NODE_CLASS_MAP.putAll(targetNodeClassesMap);
                    for (TargetNodeClasses targetNodeClasses : targetNodeClassesMap.values()) {
                        NODE_VERSION_INFO_MAP.put(targetNodeClasses.primary, nodeVersionInfo);
                    }
                } catch (Exception e) {
                    // Catches ClassNotFoundException from Class.forName and NumberFormatException
                    // from parseInt alike. The exception is logged and only this item is skipped.
                    CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - %s", e);
                }
            } else {
                // Reached by items that fail the whole-item pattern, such as "beauty.v4" with only
                // one dot, or an item with surrounding spaces.
                CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - invalid feature: %s", libInfo);
            }
        }
    }

    /**
     * Only the panorama base returns non-null. Any other class returns null, and so does a null
     * argument, since the map holds no null key.
     */
    public static Class getDefaultNodeClass(Class baseNodeClass) {
        return BASE_DEFAULT_NODE_CLASS_MAP.get(baseNodeClass);
    }

    /**
     * Returns the fallback class for a base. It returns null for a base without a dummy (wide
     * selfie, human segmentation, JPEG, panorama), and also when the dummy map initializer stopped
     * early on a failed class lookup.
     */
    public static Class getDummyNodeClass(Class baseNodeClass) {
        return BASE_DUMMY_NODE_CLASS_MAP.get(baseNodeClass);
    }

    /**
     * Expects an implementation class as found in TargetNodeClasses.primary, not a base class.
     * Passing a base class or an alternative returns null, and so does passing the seeded JPEG
     * primary.
     */
    public static NodeVersionInfo getNodeVersionInfo(Class targetNodeClass) {
        return NODE_VERSION_INFO_MAP.get(targetNodeClass);
    }

    /**
     * Returns the shared entry for a base: vendor entries carry a null alternative, and the JPEG
     * entry carries both classes. A null result means no list item mapped a class to this base and
     * the base is not the seeded JPEG one.
     */
    public static TargetNodeClasses getTargetNodeClasses(Class baseNodeClass) {
        return BASE_TARGET_NODE_CLASS_MAP.get(baseNodeClass);
    }
}
