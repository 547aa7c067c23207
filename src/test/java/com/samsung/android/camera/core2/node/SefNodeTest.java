/*
 * Checks a node that adds SEF data blocks to picture files in place. Each test builds the node
 * with an error callback that appends to a list, initializes it, and hooks the picture-file output
 * port to a result list. It then sets a process and pushes files through the input port with
 * Node.set. The checks afterwards read the files on disk through SemExtendedFormat and compare raw
 * bytes, so the assertions are about the file given as input, not a copy.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.media.SemExtendedFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SefNodeTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The process set for a picture writes its blocks behind the picture's bytes, where they are
     * found again; the next file, set no process, passes unchanged.
     */
    @Test
    public void sefDataIsWrittenAndFoundAgain() throws Exception {
        List<String> errors = new ArrayList<>();
        // The error callback only appends a marker, so errors.size() counts how many times the
        // node reported a failure.
        SefNode node = new SefNode(() -> errors.add("error"));
        node.initialize(true);
        List<ImageFile> results = new ArrayList<>();
        // results is asserted right after the Node.set calls with no waiting, so the test relies
        // on the output callback running within set.
        Node.setOutputPortDataCallback(node.OUTPUTPORT_PICTURE_FILE, (data, extra) -> results.add(data));
        // JPEG start and end markers around three payload bytes; both files get these same seven
        // bytes, so the untouched one can later be compared whole.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File file = mFolder.newFile("dual.jpg");
        Files.write(file.toPath(), picture);
        File other = mFolder.newFile("other.jpg");
        Files.write(other.toPath(), picture);

        // The process is set once, before either picture, with two keys carrying one and two
        // bytes; the assertion on other shows it is used up by the first picture.
        node.setSefProcess(SefNode.createDualBokehSefProcess(5, Map.of(2736, new byte[]{7}, 2784, new byte[]{8, 9})));
        Node.set(node.INPUTPORT_PICTURE_FILE, ImageFile.wrap(file, null), new ExtraBundle());
        Node.set(node.INPUTPORT_PICTURE_FILE, ImageFile.wrap(other, null), new ExtraBundle());

        assertEquals(2, results.size());
        assertTrue(SemExtendedFormat.isValidFile(file));
        assertTrue(SemExtendedFormat.hasData(file, 2736));
        assertTrue(SemExtendedFormat.hasData(file, 2784));
        // 2752 is not a key in the map, so only the keys the process was given are found in the
        // file.
        assertFalse(SemExtendedFormat.hasData(file, 2752));
        byte[] written = Files.readAllBytes(file.toPath());
        // Only the first picture.length bytes are compared, because the blocks sit after the
        // picture's bytes and make the file longer.
        byte[] start = new byte[picture.length];
        System.arraycopy(written, 0, start, 0, start.length);
        assertArrayEquals(picture, start);
        assertArrayEquals(picture, Files.readAllBytes(other.toPath()));
        assertTrue(errors.isEmpty());
    }

    /**
     * A block that can't be written (the sweep's clip is missing) fails the picture.
     */
    @Test
    public void missingMotionClipFailsThePicture() throws Exception {
        List<String> errors = new ArrayList<>();
        SefNode node = new SefNode(() -> errors.add("error"));
        node.initialize(true);
        List<ImageFile> results = new ArrayList<>();
        Node.setOutputPortDataCallback(node.OUTPUTPORT_PICTURE_FILE, (data, extra) -> results.add(data));
        // Created empty; no picture bytes are written into it before it is handed to the node.
        File file = mFolder.newFile("panorama.jpg");

        // The clip path names a file under the temporary root that is never created, so the block
        // built from it cannot be written.
        node.setSefProcess(SefNode.createMotionSefProcess(1, new File(mFolder.getRoot(), "none.mp4").getPath(), new byte[]{1}));
        Node.set(node.INPUTPORT_PICTURE_FILE, ImageFile.wrap(file, null), new ExtraBundle());

        // No output and exactly one error for the picture.
        assertTrue(results.isEmpty());
        assertEquals(1, errors.size());
        // Data under 2304 is in the file even though the picture failed, so the failure does not
        // remove what the process had already written.
        assertTrue(SemExtendedFormat.hasData(file, 2304));
    }
}
