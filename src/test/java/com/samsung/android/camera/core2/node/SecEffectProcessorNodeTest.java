/*
 * Follows one SecEffectProcessorNode through its life in a picture chain. Before initialize,
 * processFull returns the very input buffer. After initialize, an effect mode and the named "grey"
 * filter from the basic package, the node rewrites the frame. After the chain and then the node
 * are released, initialize throws. The error callback fails the test with the code it receives.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.filter.SemFilterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class SecEffectProcessorNodeTest {
    /**
     * While inactive the node passes pictures through; once initialized it applies "grey": the
     * luma stays and the chroma becomes neutral. Releasing the chain releases the node for good.
     */
    @Test
    public void namedFilterChangesThePixelsAsItSays() {
        SecEffectProcessorNode node = new SecEffectProcessorNode(null, errorCode -> fail("error " + errorCode),
                RuntimeEnvironment.getApplication());
        NodeChain<ImageBuffer, ImageBuffer> chain =
                new NodeChain<>(new NodeChain.Key<ImageBuffer, ImageBuffer>(1, Node.PORT_TYPE_PICTURE) {});
        chain.addNode(node, SecEffectProcessorNode.class, Node.PORT_TYPE_PICTURE);
        // Chroma 60 is away from neutral, so the filter's change to the chroma bytes shows up in
        // the check.
        ImageBuffer frame = NodeTestData.frame(NodeTestData.SIZE, 90, 60, TotalCaptureResultBuilder.newBuilder().build());
        // assertSame proves the uninitialized node hands on the same buffer object, not a copy.
        assertSame(frame, chain.processFull(ImageBuffer.class, frame, new ExtraBundle()));

        node.initialize(true);
        node.setEffectMode(100);
        node.setEffect("grey", SemFilterManager.BASIC_FILTER_PACKAGE, 10);
        // The same frame object goes in again; bytesOf copies the whole output regardless of its
        // position.
        byte[] result = NodeTestData.bytesOf(chain.processFull(ImageBuffer.class, frame, new ExtraBundle()));

        int lumaSize = NodeTestData.SIZE.getWidth() * NodeTestData.SIZE.getHeight();
        assertEquals(lumaSize * 3 / 2, result.length);
        for (int i = 0; i < result.length; i++) {
            // & 0xFF turns the signed byte into 0 to 255 so the comparison with 128 works: luma 90
            // must stay 90 and chroma 60 must become 128.
            assertEquals(i < lumaSize ? 90 : 128, result[i] & 0xFF);
        }

        chain.release();
        // After chain.release the node reports itself uninitialized; the throwing initialize is
        // checked only after node.release.
        assertFalse(node.isInitialized());
        node.release();
        assertThrows(IllegalStateException.class, () -> node.initialize(true));
    }
}
