/*
 * Checks NodeFactory's fallback when the vendor list names no library for a base class. For each
 * base in the list, it creates a node with a fixed size and a null callback and expects a class
 * whose simple name ends in DummyNode. It then initializes the node, sends one picture and expects
 * the very same buffer back before releasing the node. JPEG and panorama bases are checked last by
 * comparing exact classes.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase;
import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase;
import com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase;
import com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase;
import com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.ExternalJpegNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.panorama.PanoramaNode;
import com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NodeFactoryDefaultTest {
    /**
     * The test device's vendor list names none of these bases, so each gets its dummy, which is
     * built whatever the makers pass and hands a picture on untouched. JPEG gets ExternalJpegNode
     * and panorama its default node.
     */
    @Test
    public void everyBaseTheMakersUseHasANodeWithoutVendorLibraries() {
        // The list holds 24 bases; adding one here requires that NodeFactory give it a class
        // ending in DummyNode, or the name assertion fails.
        List<Class<? extends Node>> bases = Arrays.asList(BeautyNodeBase.class, SceneDetectionNodeBase.class,
                FaceLandmarkNodeBase.class, FaceAlignmentNodeBase.class, FaceRecognitionNodeBase.class,
                FacialAttributeNodeBase.class, HumanTrackingNodeBase.class, GestureAttributeNodeBase.class,
                HandGestureNodeBase.class, IntelligentGuideNodeBase.class, StarEffectNodeBase.class, SmartScanNodeBase.class,
                DualBokehNodeBase.class, SingleBokehNodeBase.class, SaliencyFoodNodeBase.class, DepthFoodNodeBase.class,
                EventDetectionNodeBase.class, MfHdrNodeBase.class, HifiLlsNodeBase.class, HighResNodeBase.class,
                LocaltmNodeBase.class, SrDeblurNodeBase.class, UltraLensDistortionNodeBase.class, ContDetectorNodeBase.class);
        for (Class<? extends Node> base : bases) {
            // The same two arguments, the 64x48 size and a null, go to every base; none gets its
            // own parameter type here.
            Node node = NodeFactory.create(base, NodeTestData.SIZE, null);
            // The base's simple name is the failure message, so a failing run names the base that
            // got no dummy.
            assertTrue(base.getSimpleName(), node.getClass().getSimpleName().endsWith("DummyNode"));
            ImageBuffer picture = NodeTestData.frame(1);
            ImageBuffer[] output = new ImageBuffer[1];
            // Set before initialize; if the node puts nothing out, output[0] stays null and
            // assertSame reports it under the base's name.
            Node.setOutputPortDataCallback(node.OUTPUTPORT_PICTURE, (data, extraBundle) -> output[0] = data);
            node.initialize(true, true);
            Node.set(node.INPUTPORT_PICTURE, picture);
            // assertSame, not equals: the node must hand on the very buffer it received, not a
            // copy.
            assertSame(base.getSimpleName(), picture, output[0]);
            node.release();
        }

        // The cast gives the null a type, which picks the create overload taking a
        // JpegNodeBase.NodeCallback.
        assertEquals(ExternalJpegNode.class, NodeFactory.create(JpegNodeBase.class, (JpegNodeBase.NodeCallback) null).getClass());
        // Panorama takes an empty init param and a typed null callback, chosen the same way.
        assertEquals(PanoramaNode.class, NodeFactory.create(PanoramaNodeBase.class, new PanoramaNodeBase.PanoramaInitParam(),
                (PanoramaNodeBase.NodeCallback) null).getClass());
    }
}
