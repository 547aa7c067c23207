/*
 * Checks two multi-frame nodes, common image enhancement and low-light HDR, each alone in a
 * picture chain built through NodeFactory. Fed a sequence of three frames, each must hold back the
 * first two and put out a frame only for the last. Both tests go through one helper. The helper
 * also checks the progress and error reports gathered by the Recorder field, which both nodes
 * receive as their callback. The HDR test also checks the capture type the node leaves in the
 * bundle.
 */
package com.samsung.android.camera.core2.node;

import static com.samsung.android.camera.core2.node.NodeTestData.SIZE;
import static com.samsung.android.camera.core2.node.NodeTestData.bytesOf;
import static com.samsung.android.camera.core2.node.NodeTestData.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.commonImageEnhancement.CommonImgEnhanceNodeBase;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MultiFrameNodeTest {
    /**
     * JUnit runs each test on a fresh instance, so the recorder's lists start empty for every
     * test.
     */
    private final NodeTestData.Recorder mRecorder = new NodeTestData.Recorder();

    @Test
    public void commonImageEnhancementMergesASequenceIntoOneFrame() throws Exception {
        CamCapability camCapability = NodeTestData.backCamera();
        mergesIntoOneFrame(NodeTestData.pictureChain(NodeFactory.create(CommonImgEnhanceNodeBase.class,
                new CommonImgEnhanceNodeBase.CommonImgEnhanceParam(camCapability), mRecorder), CommonImgEnhanceNodeBase.class),
                camCapability);
    }

    @Test
    public void lowLightHdrMergesASequenceIntoOneFrame() throws Exception {
        CamCapability camCapability = NodeTestData.backCamera();
        ExtraBundle bundle = mergesIntoOneFrame(NodeTestData.pictureChain(NodeFactory.create(LlHdrNodeBase.class,
                new LlHdrNodeBase.LlHdrInitParam(camCapability), mRecorder), LlHdrNodeBase.class), camCapability);
        // The helper returns the bundle shared by all three calls; the capture type read here was
        // put there by the node, since sequence() does not set it, and must be 0.
        assertEquals(0, bundle.get(ExtraBundle.INFO_CAPTURE_TYPE).intValue());
    }

    /**
     * Three pictures, the first with a face: only the last puts out a frame (the stand-in's merge
     * is the last picture), and the native progress reaches the callback.
     */
    private ExtraBundle mergesIntoOneFrame(NodeChain<ImageBuffer, ImageBuffer> chain, CamCapability camCapability) {
        // The same bundle goes with all three frames, telling the node the sequence holds 3
        // pictures and which camera took them.
        ExtraBundle bundle = NodeTestData.sequence(3, camCapability);
        // The bounds are in the 4000x3000 active-array coordinates of backCamera, well inside the
        // array, with a score of 90.
        Face face = new Face.Builder().setBounds(new Rect(1000, 1000, 2000, 2000)).setScore(90).build();
        TotalCaptureResult withFace = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.STATISTICS_FACES, new Face[]{face}).build();
        // Kept in a variable so its bytes can be compared with the chain's output.
        ImageBuffer last = frame(30);

        // processFull returns null while the node is still gathering frames of the sequence.
        assertNull(chain.processFull(ImageBuffer.class, frame(SIZE, 10, 128, withFace), bundle));
        assertNull(chain.processFull(ImageBuffer.class, frame(20), bundle));
        ImageBuffer result = chain.processFull(ImageBuffer.class, last, bundle);

        // Compared by bytes, not by identity, so a copy of the last frame passes as well.
        assertArrayEquals(bytesOf(last), bytesOf(result));
        assertEquals(SIZE, result.getImageInfo().getSize());
        // Exactly one progress report, of 100, over the whole sequence.
        assertEquals(Collections.singletonList(100), mRecorder.progress);
        assertTrue(mRecorder.errors.isEmpty());
        return bundle;
    }
}
