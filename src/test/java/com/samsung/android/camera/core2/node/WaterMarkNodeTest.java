/*
 * Checks that the watermark node draws a bitmap into a picture buffer in place and changes exactly
 * the luma bytes the mark covers. The mark and its position are set before initialize, and a black
 * frame goes through the input port. The whole buffer is then checked byte by byte: luma first,
 * then the chroma that follows it.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.ImageBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaterMarkNodeTest {
    /**
     * An opaque white 4x4 mark at (62, 2) of the 64x48 black picture whitens the two columns that
     * fit and nothing else; the chroma stays neutral.
     */
    @Test
    public void watermarkPixelsAreInThePicture() {
        WaterMarkNode node = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(null), () -> fail("error"));
        Bitmap mark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        node.setWaterMarkImage(mark);
        // On the 64-wide picture the mark starts at column 62, so only columns 62 and 63 of its 4
        // fit; it covers rows 2 to 5.
        node.setPaddingPosition(new Point(62, 2));
        node.initialize(true);
        ImageBuffer picture = NodeTestData.frame(0);

        Node.set(node.INPUTPORT_PICTURE, picture, new ExtraBundle());

        byte[] bytes = NodeTestData.bytesOf(picture);
        int width = NodeTestData.SIZE.getWidth();
        int lumaSize = width * NodeTestData.SIZE.getHeight();
        for (int i = 0; i < bytes.length; i++) {
            // Example: i = 2 * 64 + 62 = 190 is marked, while i = 6 * 64 + 62 = 446 and i = 2 * 64
            // + 61 = 189 are not.
            boolean marked = i < lumaSize && i % width >= 62 && i / width >= 2 && i / width < 6;
            // Every byte past the luma plane must stay 128, the neutral chroma value, so the white
            // mark adds no colour.
            assertEquals("byte " + i, i < lumaSize ? (marked ? 255 : 0) : 128, bytes[i] & 0xFF);
        }
    }
}
