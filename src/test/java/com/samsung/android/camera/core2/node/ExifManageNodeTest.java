/*
 * Runs a plain JPEG through ExifManageNode in overwrite mode and reads the result with
 * ExifInterface. It checks that an external orientation of 270 comes out as ORIENTATION_ROTATE_270
 * and that the output is still tagged as JPEG. The JPEG comes from ImageIO and the metadata from
 * JpegUtils.loadJpegMetadata. The configuration is set on the initialized node before the picture
 * is sent.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.ImageFormat;
import android.media.ExifInterface;
import android.util.Size;

import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.JpegUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ExifManageNodeTest {
    /**
     * The orientation the maker loads into the metadata (a stitched picture's own) is the one the
     * JPEG's EXIF says afterwards.
     */
    @Test
    public void exifOrientationIsWrittenAndReadBack() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A black 16x8 RGB image encoded by the JDK gives a real JPEG byte stream whose size
        // matches the ImageInfo below.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        ImageInfo imageInfo = new ImageInfo(new Size(16, 8), ImageFormat.JPEG, 0,
                TotalCaptureResultBuilder.newBuilder().build(), ImageInfo.StrideInfo.EMPTY_STRIDE_INFO);
        // The buffer is sized to exactly the encoded bytes, so its capacity and its content agree.
        ImageBuffer picture = ImageBuffer.allocate(jpeg.size(), imageInfo);
        picture.put(jpeg.toByteArray());
        // put leaves the position at the end; rewinding makes the node read from the first byte.
        picture.rewind();
        JpegUtils.ExternalJpegMetadata externalJpegMetadata = new JpegUtils.ExternalJpegMetadata();
        // The capture result is empty, so the orientation to write is given here as external
        // metadata.
        externalJpegMetadata.extOrientation = 270;
        ExifManageNode.ExifConfiguration configuration = new ExifManageNode.ExifConfiguration();
        configuration.writeType = ExifManageNode.WRITE_TYPE_OVERWRITE;
        configuration.jpegMetadata = JpegUtils.loadJpegMetadata(imageInfo, null, externalJpegMetadata, false);
        ExifManageNode node = new ExifManageNode(() -> fail("error"));
        node.initialize(true);
        node.setExifConfiguration(configuration);
        ImageBuffer[] output = new ImageBuffer[1];
        // The array slot lets the lambda store the buffer the node puts out for the assertions
        // below.
        Node.setOutputPortDataCallback(node.OUTPUTPORT_PICTURE, (data, extra) -> output[0] = data);

        Node.set(node.INPUTPORT_PICTURE, picture);

        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(NodeTestData.bytesOf(output[0])));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The node must keep the output tagged as JPEG after rewriting its EXIF.
        assertEquals(ImageFormat.JPEG, output[0].getImageInfo().getFormat());
    }
}
