/*
 * Checks ConverterNode in both directions and its output-file check. One instance turns a picture
 * buffer into a file, and a second reads that file back into a buffer. The first node's file port
 * is connected to the second's input, so a single Node.set runs both and the callback sees the
 * final buffer. Each node's error callback fails the test. The second test shows that setOutputObj
 * throws StorageNotEnoughException for a file whose folder is missing.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConverterNodeTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A picture written into the file and read back is the same bytes with the same ImageInfo.
     */
    @Test
    public void pictureRoundTripsThroughItsFile() throws Exception {
        ConverterNode toFile = new ConverterNode(() -> fail("error"));
        ConverterNode toBuffer = new ConverterNode(() -> fail("error"));
        toFile.initialize(true);
        toBuffer.initialize(true);
        // setPortType picks the kind of data each instance reads and writes; the two calls mirror
        // each other, so the pair goes picture to file and back to picture.
        toFile.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
        toBuffer.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);
        File file = mFolder.newFile("picture.jpg");
        // The target file is bound before any picture is set; it lives in the rule's temporary
        // folder, which JUnit deletes after the test.
        toFile.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(file, null));
        Node.connectPort(toFile.OUTPUTPORT_PICTURE_FILE, toBuffer.INPUTPORT_PICTURE_FILE);
        List<ImageBuffer> results = new ArrayList<>();
        // Collects every buffer the second node puts out; one picture in should give exactly one
        // entry.
        Node.setOutputPortDataCallback(toBuffer.OUTPUTPORT_PICTURE, (data, extra) -> results.add(data));

        ImageBuffer picture = NodeTestData.frame(70);
        Node.set(toFile.INPUTPORT_PICTURE, picture, new ExtraBundle());

        assertEquals(1, results.size());
        // The file holds exactly the buffer's capacity in bytes: for the 64x48 NV21 frame,
        // 64*48*3/2 = 4608.
        assertEquals(picture.capacity(), file.length());
        assertArrayEquals(NodeTestData.bytesOf(picture), NodeTestData.bytesOf(results.get(0)));
        // Besides the bytes, the size and the format recorded in ImageInfo must also survive the
        // trip through the file.
        assertEquals(picture.getImageInfo().getSize(), results.get(0).getImageInfo().getSize());
        assertEquals(picture.getImageInfo().getFormat(), results.get(0).getImageInfo().getFormat());
    }

    /**
     * A folder without room (here one that does not exist) is refused when the file is set.
     */
    @Test
    public void outputFileWithoutRoomIsRefused() {
        ConverterNode node = new ConverterNode(() -> fail("error"));
        // The subfolder "missing" is never created, so the path has no folder to write into.
        File file = new File(mFolder.getRoot(), "missing/picture.jpg");
        // The exception comes from setOutputObj itself, before any picture is sent and without
        // initialize being called.
        assertThrows(StorageNotEnoughException.class, () -> node.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(file, null)));
    }
}
