/*
 * Drives the all-in-focus node through NodeTestData's picture chain. NodeFactory picks the
 * implementation of AllInFocusNodeBase for the back camera's capability. A bundle marks each frame
 * as part of a sequence of three, and processFull returns null until the node hands a picture on.
 * The recorder passed to the factory collects the bundles reported on error.
 */
package com.samsung.android.camera.core2.node.allInFocus;

import static com.samsung.android.camera.core2.node.NodeTestData.SIZE;
import static com.samsung.android.camera.core2.node.NodeTestData.bytesOf;
import static com.samsung.android.camera.core2.node.NodeTestData.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeTestData;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ArcAllInFocusNodeTest {
    /**
     * Shared between the node, which gets it through the factory, and the assertions; its errors
     * list holds the bundles the node reported.
     */
    private final NodeTestData.Recorder mRecorder = new NodeTestData.Recorder();
    private CamCapability mCamCapability;
    private NodeChain<ImageBuffer, ImageBuffer> mChain;

    @Before
    public void setUp() throws Exception {
        // Built in setUp, so each test gets a fresh chain and node with no sequence state from an
        // earlier test.
        mCamCapability = NodeTestData.backCamera();
        mChain = NodeTestData.pictureChain(NodeFactory.create(AllInFocusNodeBase.class,
                new AllInFocusNodeBase.AllInFocusInitParam(mCamCapability), mRecorder), AllInFocusNodeBase.class);
    }

    /**
     * The node processes on the second-to-last picture (the stand-in leaves it as it is) and hands
     * the result on with the last one.
     */
    @Test
    public void returnsTheProcessedFrameOnTheLastOfASequence() {
        // The same bundle object goes with every frame of the sequence.
        ExtraBundle bundle = NodeTestData.sequence(3, mCamCapability);
        ImageBuffer second = frame(20);

        assertNull(mChain.processFull(ImageBuffer.class, frame(10), bundle));
        assertNull(mChain.processFull(ImageBuffer.class, second, bundle));
        // Only this third call returns a picture; the two before it return null.
        ImageBuffer result = mChain.processFull(ImageBuffer.class, frame(30), bundle);

        // The output carries the second frame's bytes, not the third's.
        assertArrayEquals(bytesOf(second), bytesOf(result));
        assertEquals(SIZE, result.getImageInfo().getSize());
        assertTrue(mRecorder.errors.isEmpty());
    }

    /**
     * The vendor library refuses a frame shorter than its size says; the node reports the
     * picture's bundle and puts nothing out.
     */
    @Test
    public void failingNativeStepReachesOnError() {
        ExtraBundle bundle = NodeTestData.sequence(3, mCamCapability);
        // The buffer holds width * height bytes, only a luma plane, while its info claims NV21 at
        // full size, which needs width * height * 3 / 2. For 64x48 that is 3072 bytes against
        // 4608.
        ImageBuffer lumaOnly = ImageBuffer.allocate(SIZE.getWidth() * SIZE.getHeight(),
                new ImageInfo(SIZE, ImageFormat.NV21, 0, frame(0).getImageInfo().getCaptureResult(), new ImageInfo.StrideInfo(SIZE)));

        assertNull(mChain.processFull(ImageBuffer.class, lumaOnly, bundle));
        // Exactly one error, and it carries the very bundle passed in.
        assertEquals(Collections.singletonList(bundle), mRecorder.errors);
    }
}
