/*
 * Drives an AgifNode through one burst and checks the file it writes. The test prepares a cache
 * file, feeds three NV21 frames of rising luma to the picture port, then stops and releases the
 * node. It checks that onComplete reported that one file, and that the JDK's GIF reader finds
 * three 32x24 frames in it. Progress and thumbnail callbacks are ignored.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class AgifNodeTest {
    @Test
    public void burstBecomesAnAnimatedGif() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "burst.gif");
        List<File> completed = new ArrayList<>();
        // The node is built for 32x24 and a count of 3, while the frames fed are 64x48, so the
        // GIF's frame size checked at the end comes from this Size rather than from the input
        // frames.
        AgifNode node = new AgifNode(new Size(32, 24), 3, new AgifNode.NodeCallback() {
            @Override
            public void onProgress(int count) {
            }

            @Override
            public void onThumbnail(ByteBuffer byteBuffer, Size thumbnailSize) {
            }

            @Override
            public void onComplete(File resultFile, Size size) {
                completed.add(resultFile);
            }
        }, context);
        node.initialize(true);

        assertTrue(node.prepareTakePicture(file, 100));
        // luma takes 40, 100 and 160, with 220 ending the loop, giving exactly three frames to
        // match the count of 3 and the three images asserted below.
        for (int luma = 40; luma < 220; luma += 60) {
            Node.set(node.INPUTPORT_PICTURE, NodeTestData.frame(luma));
        }
        node.stopPicture();
        node.release();

        // Checked only after stopPicture and release, so it confirms one completion with the
        // prepared file.
        assertEquals(Collections.singletonList(file), completed);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            // getNumImages(true) scans the whole stream, so the frames are actually counted.
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                assertEquals(new Size(32, 24), new Size(reader.getWidth(i), reader.getHeight(i)));
            }
        }
    }
}
