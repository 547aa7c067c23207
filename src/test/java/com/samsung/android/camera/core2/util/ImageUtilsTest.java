package com.samsung.android.camera.core2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private static final byte[] PACKED_NV21 = {10, 11, 12, 13, 16, 17, 18, 19, 100, 101, 102, 103};

    /**
     * The preview and picture paths' rule: a YUV_420_888 frame with padded rows and interleaved
     * chroma planes comes out as the same packed NV21 whether it is converted at once or first
     * copied in its own layout and then packed.
     */
    @Test
    public void paddedYuvImageBecomesPackedNV21() {
        Image image = paddedImage();
        ImageBuffer direct = ImageBuffer.allocate(PACKED_NV21.length, null);
        ImageUtils.convertFlexibleYuvToPackedNV21(image, direct);

        ImageBuffer copied = ImageBuffer.wrap(NativeUtils.getByteBufferfromImage(image), false, new ImageInfo(image, null));
        assertFalse(copied.getImageInfo().getStrideInfo().isPackedFormat());
        ImageBuffer packed = ImageBuffer.wrap(ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(new Size(4, 2))), false, null);
        ImageUtils.convertNV21ToPackedNV21(copied, packed);

        for (ImageBuffer result : new ImageBuffer[] {direct, packed}) {
            byte[] bytes = new byte[PACKED_NV21.length];
            result.get(bytes);
            assertArrayEquals(PACKED_NV21, bytes);
        }
    }

    /**
     * 4x2 pixels in rows of 6 bytes; V and U share one buffer with a pixel stride of 2.
     */
    private static Image paddedImage() {
        ByteBuffer y = ByteBuffer.allocateDirect(12);
        for (int i = 0; i < 12; i++) {
            y.put(i, (byte) (10 + i));
        }
        ByteBuffer vu = ByteBuffer.wrap(new byte[] {100, 101, 102, 103, 0, 0});
        ByteBuffer u = vu.duplicate().position(1).slice();
        Image.Plane[] planes = {plane(y, 6, 1), plane(u, 6, 2), plane(vu, 6, 2)};
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return 4; }
            public int getHeight() { return 2; }
            public long getTimestamp() { return 1; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
