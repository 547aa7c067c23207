/*
 * Checks the JPEG node end to end on a padded YUV picture. One callback records progress, errors
 * and thumbnail calls in a single list, in the order they arrive. The compress configuration
 * carries the capability, the thumbnail request and an external orientation. The buffer returned
 * by the chain's process is decoded with ImageIO and read with ExifInterface.
 */
package com.samsung.android.camera.core2.node.jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.media.ExifInterface;
import android.util.Size;

import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeTestData;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.JpegUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class JpegNodeTest {
    /**
     * A grey NV21 picture with padded rows (zeros in the padding) becomes a JPEG of its size and
     * grey, with the maker's orientation in its EXIF; the thumbnail, asked for as packed NV21,
     * comes first at the result's thumbnail size.
     */
    @Test
    public void compressesAPaddedYuvPictureWithExifAndThumbnail() throws Exception {
        List<Object> calls = new ArrayList<>();
        // Every callback appends to calls, so the final list shows both which callbacks ran and in
        // what order.
        JpegNodeBase jpegNode = NodeFactory.create(JpegNodeBase.class, new JpegNodeBase.NodeCallback() {
            public void onProgress(int progress) {
                calls.add(progress);
            }

            public void onError(int error) {
                calls.add("error " + error);
            }

            public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {
                calls.add(size + " " + format + " " + thumbnail.capacity());
            }
        });
        JpegNodeBase.CompressConfiguration config = new JpegNodeBase.CompressConfiguration();
        config.camCapability = NodeTestData.backCamera();
        config.addThumbnail = true;
        config.extJpegMetadata = new JpegUtils.ExternalJpegMetadata();
        // Expected to come back as ORIENTATION_ROTATE_90 in the JPEG's EXIF.
        config.extJpegMetadata.extOrientation = 90;
        jpegNode.setCompressConfiguration(config);

        Size size = NodeTestData.SIZE;
        // Row stride 64 + 16 = 80 and slice height 48 + 8 = 56, so the buffer is 80 * 56 * 3 / 2 =
        // 6720 bytes.
        int rowStride = size.getWidth() + 16;
        int heightSlice = size.getHeight() + 8;
        byte[] nv21 = new byte[rowStride * heightSlice * 3 / 2];
        // Rows 0 to 55 are luma and rows 56 to 83 are chroma. Only luma rows below 48 and chroma
        // rows 56 to 79 are filled, and only their first 64 bytes; everything else stays zero.
        for (int row = 0; row < heightSlice * 3 / 2; row++) {
            boolean chroma = row >= heightSlice;
            if (row < size.getHeight() || (chroma && row < heightSlice + size.getHeight() / 2)) {
                // Luma 200 with chroma 128 gives a uniform grey of level 200.
                Arrays.fill(nv21, row * rowStride, row * rowStride + size.getWidth(), (byte) (chroma ? 128 : 200));
            }
        }
        // The capture result asks for a 32x24 thumbnail; the stride info tells the node about the
        // padding.
        ImageBuffer picture = ImageBuffer.allocate(nv21.length, new ImageInfo(size, ImageFormat.YUV_420_888, 1,
                TotalCaptureResultBuilder.newBuilder().set(CaptureResult.JPEG_THUMBNAIL_SIZE, new Size(32, 24)).build(),
                new ImageInfo.StrideInfo(size, rowStride, heightSlice)));
        picture.put(nv21);

        ImageBuffer jpeg = NodeTestData.pictureChain(jpegNode, JpegNodeBase.class).process(picture);

        // Progress 0 comes first, then the thumbnail: 32x24 as YUV_420_888 with 32 * 24 * 3 / 2 =
        // 1152 bytes. Progress 100 comes last, and no error appears anywhere.
        assertEquals(List.of(0, "32x24 " + ImageFormat.YUV_420_888 + " " + 32 * 24 * 3 / 2, 100), calls);
        assertEquals(ImageFormat.JPEG, jpeg.getImageInfo().getFormat());
        byte[] bytes = NodeTestData.bytesOf(jpeg);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        assertEquals(size, new Size(decoded.getWidth(), decoded.getHeight()));
        // The bottom-right pixel is the last real row and column, next to the zero padding. A red
        // level within 3 of 200 allows for JPEG rounding.
        int red = decoded.getRGB(size.getWidth() - 1, size.getHeight() - 1) >> 16 & 0xff;
        assertTrue("grey " + red, Math.abs(red - 200) <= 3);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }
}
