/*
 * Checks that the XMP injector writes a panorama packet into a JPEG file in place. A black 32x8
 * JPEG is written with ImageIO, and the node gets cropped and full sizes. The file goes through
 * the input port, and its bytes are then searched as text and decoded again.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.ImageFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class XMPInjectorNodeTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The panorama's XMP packet lands in the JPEG, which still decodes as before.
     */
    @Test
    public void xmpPacketIsInTheOutputJpeg() throws Exception {
        File file = mFolder.newFile("panorama.jpg");
        ImageIO.write(new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB), "jpeg", file);
        XMPInjectorNode node = new XMPInjectorNode(() -> fail("error"));
        node.initialize(true);
        // A 30x8 crop inside a 40x10 full panorama. The offsets asserted below match a centred
        // crop: (40 - 30) / 2 = 5 and (10 - 8) / 2 = 1.
        node.setXMPConfiguration(new XMPInjectorNode.XMPConfiguration(new Size(30, 8), new Size(40, 10), 0));

        Node.set(node.INPUTPORT_PICTURE_FILE, ImageFile.wrap(file, null), new ExtraBundle());

        // ISO_8859_1 maps each byte to exactly one char, so the binary JPEG can be searched with
        // contains without decoding errors.
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The XMP segment header is the namespace string, a NUL byte, and then the packet's root
        // element directly.
        assertTrue(content.contains("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta"));
        assertTrue(content.contains("GPano:CroppedAreaImageWidthPixels=\"30\""));
        assertTrue(content.contains("GPano:FullPanoHeightPixels=\"10\" GPano:CroppedAreaLeftPixels=\"5\" GPano:CroppedAreaTopPixels=\"1\""));
        // The width still decodes as 32, so the inserted segment left the image data readable.
        assertEquals(32, ImageIO.read(file).getWidth());
    }
}
