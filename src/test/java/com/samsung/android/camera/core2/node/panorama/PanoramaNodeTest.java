/*
 * Drives the panorama node with preview images through a one-node preview chain. The init
 * parameters fix the lens, the preview size and the thumbnail size. Callbacks record direction
 * changes, notifications and thumbnails in a list, and complete a future with the capture result
 * or an error. The calls go in order: startCapture, three frames, stopCapture. The result arrives
 * asynchronously, so the test waits on the future with a timeout before decoding the JPEG.
 */
package com.samsung.android.camera.core2.node.panorama;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeTestData;
import com.samsung.android.camera.core2.util.DirectBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PanoramaNodeTest {
    /**
     * Three preview frames fed during a capture are stitched into a JPEG three frames wide,
     * after a thumbnail that fits the thumbnail size; each frame taken and the direction are told.
     */
    @Test
    public void stitchesTheFramesOfACaptureIntoAWiderJpeg() throws Exception {
        PanoramaNodeBase.PanoramaInitParam initParam = new PanoramaNodeBase.PanoramaInitParam();
        initParam.maxHorizontalRate = 9;
        initParam.maxFrameCount = 5000;
        initParam.lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        initParam.cameraOrientation = 90;
        initParam.previewSize = NodeTestData.SIZE;
        initParam.thumbnailSize = new Size(32, 24);
        List<String> events = new ArrayList<>();
        // completeExceptionally makes get throw, so an error code from the node shows up as the
        // test's failure.
        CompletableFuture<PanoramaNodeBase.PanoramaCaptureResult> result = new CompletableFuture<>();
        PanoramaNodeBase panoramaNode = NodeFactory.create(PanoramaNodeBase.class, initParam, new PanoramaNodeBase.NodeCallback() {
            public void onPanoramaNotify(int message) {
                events.add("notify " + message);
            }

            public void onPanoramaDirectionChanged(int direction) {
                events.add("direction " + direction);
            }

            public void onPanoramaRectChanged(Point point) {
            }

            public void onPanoramaProgressStitching(int progress) {
            }

            public void onPanoramaCaptureResult(PanoramaNodeBase.PanoramaCaptureResult captureResult) {
                result.complete(captureResult);
            }

            public void onPanoramaThumbnailData(DirectBuffer thumbnail, Size thumbnailSize) {
                events.add("thumbnail " + thumbnailSize);
            }

            public void onPanoramaLivePreviewData(byte[] livePreviewData) {
            }

            public void onPanoramaUIImageData(byte[] uiImageData) {
            }

            public void onPanoramaError(int error) {
                result.completeExceptionally(new AssertionError("error " + error));
            }
        });
        panoramaNode.initialize(true);
        // The key carries the preview port type, the same type addNode uses on the next line.
        NodeChain<Image, Image> previewChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
        previewChain.addNode(panoramaNode, PanoramaNodeBase.class, Node.PORT_TYPE_PREVIEW);

        panoramaNode.startCapture();
        for (int i = 0; i < 3; i++) {
            // Each frame is a 64x48 image filled with the value 150.
            previewChain.process(NodeTestData.image(NodeTestData.SIZE, 150));
        }
        // stopCapture comes after all three frames, so the stitch covers each of them.
        panoramaNode.stopCapture();
        // Waits at most 10 seconds; an error callback rethrows here.
        PanoramaNodeBase.PanoramaCaptureResult captureResult = result.get(10, TimeUnit.SECONDS);

        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(NodeTestData.bytesOf(captureResult.jpegData)));
        // Three 64-wide frames side by side give 192 x 48, matching both the decoded JPEG and the
        // reported size.
        assertEquals(new Size(3 * 64, 48), new Size(decoded.getWidth(), decoded.getHeight()));
        assertEquals(new Size(3 * 64, 48), captureResult.jpegSize);
        assertEquals(90, captureResult.jpegOrientation);
        // The direction is reported once, before the frames, then one notify 0 per frame. The
        // thumbnail keeps the requested width 32 and scales the height by the 192x48 result: 32 *
        // 48 / 192 = 8.
        assertEquals(List.of("direction 1", "notify 0", "notify 0", "notify 0", "thumbnail 32x8"), events);
        panoramaNode.release();
    }
}
