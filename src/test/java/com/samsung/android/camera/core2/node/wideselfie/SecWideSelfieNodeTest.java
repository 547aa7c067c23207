/*
 * Checks that NodeFactory resolves WideSelfieNodeBase to SecWideSelfieNode and that the node
 * stitches a sweep of preview frames. Frames whose value rises with x go through a one-node
 * preview chain after startCapture. The recorder logs notifications, the thumbnail size and the
 * result size, and completes a future with the stitched buffer. No stopCapture is called: the
 * capture ends by itself with the third frame, and the test waits on the future.
 */
package com.samsung.android.camera.core2.node.wideselfie;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeTestData;
import com.samsung.android.camera.core2.node.wideselfie.samsung.v1.SecWideSelfieNode;
import com.samsung.android.camera.core2.util.DirectBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SecWideSelfieNodeTest {
    /**
     * The vendor list's wide_selfie.samsung.v1 serves the base. A 90 degree lens sweeps two frame
     * widths, so the third frame ends the capture; with flip stitching the two frames come out
     * side by side and mirrored.
     */
    @Test
    public void stitchesTheSweepIntoAMirroredWideSelfie() throws Exception {
        WideSelfieNodeBase.WideSelfieInitParam initParam = new WideSelfieNodeBase.WideSelfieInitParam();
        initParam.horizontalViewAngle = 90;
        initParam.previewSize = NodeTestData.SIZE;
        initParam.thumbnailSize = new Size(32, 24);
        List<String> events = new ArrayList<>();
        CompletableFuture<DirectBuffer> result = new CompletableFuture<>();
        WideSelfieNodeBase node = NodeFactory.create(WideSelfieNodeBase.class, initParam, new Recorder(events, result));
        // Pins the concrete class the factory picked.
        assertEquals(SecWideSelfieNode.class, node.getClass());
        node.initialize(true);
        // Flip stitching is enabled after initialize and before startCapture.
        node.setFlipStitchingEnable(true);
        NodeChain<Image, Image> previewChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
        previewChain.addNode(node, WideSelfieNodeBase.class, Node.PORT_TYPE_PREVIEW);

        node.startCapture();
        for (int i = 0; i < 3; i++) {
            // The pixel at (x, y) has the value x, so each column 0 to 63 can be recognised in the
            // output.
            previewChain.process(NodeTestData.image(NodeTestData.SIZE, (x, y) -> x));
        }
        // Blocks up to 10 seconds; an error callback makes get throw instead.
        byte[] stitched = NodeTestData.bytesOf(result.get(10, TimeUnit.SECONDS));

        // The third frame brings notify 1. The result is two 64-wide frames, 128 x 48, and the
        // thumbnail keeps width 32 with height 32 * 48 / 128 = 12.
        assertEquals(List.of("notify 0", "notify 0", "notify 1", "thumbnail 32x12", "result 128x48"), events);
        for (int x = 0; x < 128; x++) {
            // Each 64-wide half is mirrored: x = 0 reads 63, x = 63 reads 0, and x = 64 starts
            // again at 63. Values 0 to 63 fit a byte unchanged.
            assertEquals(63 - x % 64, stitched[x]);
        }
        node.release();
    }

    /**
     * Logs only results, thumbnails and notifications; an error fails the future, and every other
     * callback is ignored.
     */
    private static class Recorder implements WideSelfieNodeBase.NodeCallback {
        private final List<String> mEvents;
        private final CompletableFuture<DirectBuffer> mResult;

        Recorder(List<String> events, CompletableFuture<DirectBuffer> result) {
            mEvents = events;
            mResult = result;
        }

        public void onWideSelfieCaptureResult(DirectBuffer result, Size resultSize, File tempFile, byte[] extraData) {
            mEvents.add("result " + resultSize);
            // Completing the future releases the get the test is blocked in.
            mResult.complete(result);
        }

        public void onWideSelfieThumbnailData(DirectBuffer thumbnail, Size thumbnailSize) {
            mEvents.add("thumbnail " + thumbnailSize);
        }

        public void onWideSelfieNotify(int message) {
            mEvents.add("notify " + message);
        }

        public void onWideSelfieError(int error) {
            mResult.completeExceptionally(new AssertionError("error " + error));
        }

        public void onWideSelfieNeedStillCapture(WideSelfieNodeBase wideSelfieNode) {
        }

        public void onWideSelfieStillCapturePoint(Point capturedPoint) {
        }

        public void onWideSelfieLivePreviewData(byte[] livePreviewData) {
        }

        public void onWideSelfieUIImageData(byte[] uiImageData) {
        }

        public void onWideSelfieProgressStitching(int progress) {
        }

        public void onWideSelfieDirectionChanged(int direction) {
        }

        public void onWideSelfieRectChanged(byte[] rect) {
        }
    }
}
