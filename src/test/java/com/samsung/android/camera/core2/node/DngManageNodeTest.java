/*
 * Builds a DNG with DngManageNode from an 8x4 RAW_SENSOR buffer and inspects the bytes it puts
 * out. The bytes must start with a little-endian TIFF header. ExifInterface must read back the
 * width, height, orientation and the manufacturer. The raw samples must sit unchanged at the strip
 * offset the file declares. The capture metadata and a small thumbnail are loaded before the
 * picture is set, and the output callback captures the single buffer produced.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Size;

import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DngManageNodeTest {
    /**
     * The DNG reads as a TIFF: its first image is the raw picture, with the size and orientation
     * loaded, and its strip holds the raw samples unchanged.
     */
    @Test
    public void dngFileIsReadableAsTiff() throws Exception {
        Size rawSize = new Size(8, 4);
        // Two bytes per raw sample: 8x4 pixels give 64 bytes.
        byte[] raw = new byte[rawSize.getWidth() * rawSize.getHeight() * 2];
        for (int i = 0; i < raw.length; i++) {
            // Each byte holds its own index, 0 to 63, so a shifted or reordered strip fails the
            // final comparison.
            raw[i] = (byte) i;
        }
        // A JPEG_ORIENTATION of 90 in the capture result is what must come out as
        // ORIENTATION_ROTATE_90 in the file.
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.JPEG_ORIENTATION, 90).build();
        DngManageNode node = new DngManageNode(() -> fail("error"));
        node.initialize(true);
        ImageBuffer[] output = new ImageBuffer[1];
        Node.setOutputPortDataCallback(node.OUTPUTPORT_PICTURE, (data, extra) -> output[0] = data);
        // Metadata and thumbnail are supplied before the picture is set below, with the shadowed
        // back camera's capability and the raw size.
        node.loadDngMetadata(result, NodeTestData.backCamera(), rawSize);
        // The thumbnail is a 4x2 NV21 frame, luma 200 and neutral chroma, sharing the same capture
        // result.
        node.setThumbnailBuffer(NodeTestData.frame(new Size(4, 2), 200, 128, result), new Size(4, 2), null);

        ImageBuffer picture = ImageBuffer.allocate(raw.length,
                new ImageInfo(rawSize, ImageFormat.RAW_SENSOR, 0, result, ImageInfo.StrideInfo.EMPTY_STRIDE_INFO));
        picture.put(raw);
        Node.set(node.INPUTPORT_PICTURE, picture);

        byte[] dng = NodeTestData.bytesOf(output[0]);
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(dng));
        assertEquals(8, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(4, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // 'I','I' followed by 42, 0 is the TIFF little-endian byte-order mark and magic number.
        assertArrayEquals(new byte[]{'I', 'I', 42, 0}, Arrays.copyOf(dng, 4));
        assertEquals(Build.MANUFACTURER, exif.getAttribute(ExifInterface.TAG_MAKE));
        // The offset is read from the file itself, so the check does not assume where the node
        // places the strip.
        int stripOffset = exif.getAttributeInt(ExifInterface.TAG_STRIP_OFFSETS, 0);
        assertArrayEquals(raw, Arrays.copyOfRange(dng, stripOffset, stripOffset + raw.length));
    }
}
