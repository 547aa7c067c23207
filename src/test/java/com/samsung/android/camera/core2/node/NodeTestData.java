/*
 * Builds the inputs and reads back the outputs the node tests share. Cameras come from
 * Robolectric's shadows of CameraCharacteristics and CameraManager. Pictures are NV21 ImageBuffers
 * filled with constant luma and chroma, and preview images implement android.media.Image over
 * direct buffers. Outputs are read back as byte arrays or recorded through one callback class that
 * serves three node interfaces. The state that outlives a call is the camera registered with the
 * shadow CameraManager and the Recorder's lists.
 */
package com.samsung.android.camera.core2.node;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.allInFocus.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.commonImageEnhancement.CommonImgEnhanceNodeBase;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

/**
 * Cameras, frames and bundles for the node tests.
 */
public final class NodeTestData {
    /**
     * Default frame size: 64x48 gives 3072 luma bytes and 4608 bytes in all for NV21.
     */
    public static final Size SIZE = new Size(64, 48);

    private NodeTestData() {
    }

    /**
     * Back camera "0" with a 4000x3000 active array.
     */
    public static CamCapability backCamera() throws Exception {
        // A fresh characteristics object per call; the shadow lets the test set values that the
        // real class only exposes for reading.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registered as camera "0"; CamCapability is built from the same CameraManager and id, so
        // the two must match.
        shadowOf(cameraManager).addCamera("0", characteristics);
        return new CamCapability(cameraManager, "0");
    }

    /**
     * A packed NV21 frame of the size, luma and chroma bytes all set to the given values, with the
     * capture result.
     */
    public static ImageBuffer frame(Size size, int luma, int chroma, TotalCaptureResult captureResult) {
        int lumaSize = size.getWidth() * size.getHeight();
        // NV21 holds a full luma plane followed by interleaved chroma at quarter resolution, half
        // as many bytes again: 64x48 gives 3072 + 1536 = 4608.
        byte[] bytes = new byte[lumaSize * 3 / 2];
        Arrays.fill(bytes, 0, lumaSize, (byte) luma);
        // The range from lumaSize to the end is the chroma part, so one value sets both V and U
        // samples.
        Arrays.fill(bytes, lumaSize, bytes.length, (byte) chroma);
        ImageBuffer frame = ImageBuffer.allocate(bytes.length,
                new ImageInfo(size, ImageFormat.NV21, luma, captureResult, new ImageInfo.StrideInfo(size)));
        frame.put(bytes);
        // put leaves the position at the end; rewinding lets readers start at byte 0.
        frame.rewind();
        return frame;
    }

    public static ImageBuffer frame(int luma) {
        // Chroma 128 is the neutral midpoint, so these frames are grey at the given brightness,
        // with an empty capture result.
        return frame(SIZE, luma, 128, TotalCaptureResultBuilder.newBuilder().build());
    }

    /**
     * The bundle a processor gives each picture of a sequence of count pictures.
     */
    public static ExtraBundle sequence(int count, CamCapability camCapability) {
        ExtraBundle bundle = new ExtraBundle();
        // Tells a multi-frame node how many pictures make up the sequence.
        bundle.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT, count);
        bundle.put(ExtraBundle.INFO_CAMCAPABILITY, camCapability);
        return bundle;
    }

    public static Image image(Size size, int luma) {
        // The operator ignores x and y, giving constant luma everywhere.
        return image(size, (x, y) -> luma);
    }

    /**
     * A YUV_420_888 preview image of the size whose luma at (x, y) is the given value, its chroma
     * neutral.
     */
    public static Image image(Size size, IntBinaryOperator luma) {
        ByteBuffer lumaPlane = ByteBuffer.allocateDirect(size.getWidth() * size.getHeight());
        // One chroma plane of a quarter of the luma size: 64x48 gives 768 bytes, one per 2x2
        // block.
        ByteBuffer chromaPlane = ByteBuffer.allocateDirect(size.getWidth() * size.getHeight() / 4);
        for (int i = 0; i < lumaPlane.capacity(); i++) {
            // Index i maps to column i % width and row i / width; with width 64, i = 130 gives (2,
            // 2).
            lumaPlane.put(i, (byte) luma.applyAsInt(i % size.getWidth(), i / size.getWidth()));
        }
        for (int i = 0; i < chromaPlane.capacity(); i++) {
            chromaPlane.put(i, (byte) 128);
        }
        // U and V share one buffer, both at 128, each with half the luma row stride and a pixel
        // stride of 1, so each plane reads as a planar quarter-size plane.
        Image.Plane[] planes = {plane(lumaPlane, size.getWidth()), plane(chromaPlane, size.getWidth() / 2),
                plane(chromaPlane, size.getWidth() / 2)};
        // The anonymous Image reports a fixed timestamp of 1 and no transform, and close does
        // nothing, so a node closing it leaves the buffers in place.
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return size.getWidth(); }
            public int getHeight() { return size.getHeight(); }
            public long getTimestamp() { return 1; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    /**
     * Pixel stride 1 means the samples of a row are adjacent in the buffer.
     */
    private static Image.Plane plane(ByteBuffer buffer, int rowStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * Copies from 0 to capacity regardless of the buffer's position or limit, then rewinds again
     * so the caller can read the buffer afterwards.
     */
    public static byte[] bytesOf(DirectBuffer buffer) {
        byte[] bytes = new byte[buffer.capacity()];
        buffer.rewind();
        buffer.get(bytes);
        buffer.rewind();
        return bytes;
    }

    /**
     * A chain on the picture port holding the one node, initialized and activated.
     */
    public static <N extends Node> NodeChain<ImageBuffer, ImageBuffer> pictureChain(N node, Class<N> cls) {
        NodeChain<ImageBuffer, ImageBuffer> chain =
                new NodeChain<>(new NodeChain.Key<ImageBuffer, ImageBuffer>(1, Node.PORT_TYPE_PICTURE) {});
        chain.addNode(node, cls, Node.PORT_TYPE_PICTURE);
        // Initialized here, so callers can pass frames straight to processFull.
        chain.initialize(true, true);
        return chain;
    }

    /**
     * Records what the multi-frame nodes report.
     */
    public static class Recorder implements AllInFocusNodeBase.NodeCallback, CommonImgEnhanceNodeBase.NodeCallback,
            LlHdrNodeBase.NodeCallback {
        /**
         * Both lists keep every report in arrival order; the tests expect errors empty and
         * progress to hold the values reported.
         */
        public final List<ExtraBundle> errors = new ArrayList<>();
        public final List<Integer> progress = new ArrayList<>();

        @Override
        public void onError(ExtraBundle extraBundle) {
            errors.add(extraBundle);
        }

        @Override
        public void onProgress(ExtraBundle extraBundle, int progress) {
            this.progress.add(progress);
        }
    }
}
