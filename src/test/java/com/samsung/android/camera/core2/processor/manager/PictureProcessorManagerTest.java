/*
 * Drives the shared PictureProcessorManager singleton with whole picture sequences and records
 * what its immediate-process callback reports. setUp initializes the singleton with the
 * back-camera capability and installs a callback. That callback writes progress, error and
 * completion lines to mEvents and each completed frame to mOutputs. tearDown deinitializes the
 * singleton after each test. Each test builds a Sequence from a dynamic-shot mode and a picture
 * count, pushes its pictures one request at a time, and then compares the event list and the
 * output bytes.
 */
package com.samsung.android.camera.core2.processor.manager;

import static com.samsung.android.camera.core2.node.NodeTestData.SIZE;
import static com.samsung.android.camera.core2.node.NodeTestData.bytesOf;
import static com.samsung.android.camera.core2.node.NodeTestData.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.ImageFormat;
import android.util.Pair;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.node.NodeTestData;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.filter.SemFilterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class PictureProcessorManagerTest {
    /**
     * Events are stored in the order the callback received them, as "progress id percent", "error
     * id" or "completed id". Tests compare the whole list, so an extra or missing callback fails
     * them.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Holds completed frames, one per completed sequence, in completion order.
     */
    private final List<ImageBuffer> mOutputs = new ArrayList<>();
    private CamCapability mCamCapability;

    @Before
    public void setUp() throws Exception {
        mCamCapability = NodeTestData.backCamera();
        // Initialization comes before the callback is set and before any process call. The same
        // capability is passed again with each request in push.
        PictureProcessorManager.getInstance().initialize(mCamCapability, RuntimeEnvironment.getApplication());
        PictureProcessorManager.getInstance().setImmediateProcessCallback(new ProcessorManagerInterface.ImmediateProcessCallback() {
            @Override
            public void onProcessError(int sequenceId) {
                mEvents.add("error " + sequenceId);
            }

            @Override
            public void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress) {
                mEvents.add("progress " + processResult.getSequenceId() + " " + progress);
            }

            @Override
            public void onProcessCompleted(ProcessResult<ImageBuffer> processResult) {
                mEvents.add("completed " + processResult.getSequenceId());
                mOutputs.add(processResult.getData());
            }
        });
    }

    @After
    public void tearDown() {
        // The manager is a singleton shared by every test, so it is deinitialized after each one.
        PictureProcessorManager.getInstance().deinitialize();
    }

    /**
     * The LLHDR chain holds the test device's low-light HDR node, which puts out one merged frame
     * after the last picture.
     */
    @Test
    public void lowLightHdrSequenceGivesOneMergedFrame() {
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, 3);
        ImageBuffer last = frame(30);

        push(sequence, frame(10), frame(20), last);

        int id = sequence.getId();
        // Progress is the issued count over the total in whole percent: 1/3 gives 33, 2/3 gives 66
        // and 3/3 gives 100. A single completion follows.
        assertEquals(Arrays.asList("progress " + id + " 33", "progress " + id + " 66", "progress " + id + " 100",
                "completed " + id), mEvents);
        // The merged frame is a new buffer, but it holds the last picture's bytes at the test
        // frame size.
        assertNotSame(last, mOutputs.get(0));
        assertEquals(SIZE, mOutputs.get(0).getImageInfo().getSize());
        assertArrayEquals(bytesOf(last), bytesOf(mOutputs.get(0)));
    }

    @Test
    public void singleShotGoesThroughTheSingleChain() {
        // Count 0 with single mode: one picture still gives progress 100 and a completion.
        ProcessRequest.Sequence<ImageBuffer> sequence = sequence(PublicMetadata.CONTROL_DS_MODE_SINGLE, 0);
        ImageBuffer picture = frame(10);

        push(sequence, picture);

        assertEquals(Arrays.asList("progress " + sequence.getId() + " 100", "completed " + sequence.getId()), mEvents);
        assertEquals(SIZE, mOutputs.get(0).getImageInfo().getSize());
        assertArrayEquals(bytesOf(picture), bytesOf(mOutputs.get(0)));
    }

    /**
     * The chains live on between sequences: a picture with the "negative" filter comes out
     * inverted, and the next one with the filter mode Off comes out as it went in.
     */
    @Test
    public void filterTurnedOffStaysOff() {
        ConcurrentHashMap<MakerPrivateKey<?>, Object> keys = new ConcurrentHashMap<>();
        // The filter id pairs the filter name with its package. FILTER_MODE is non-zero here and
        // set to 0 for the second sequence.
        keys.put(MakerPrivateKey.FILTER_ID, new Pair<>("negative", SemFilterManager.BASIC_FILTER_PACKAGE));
        keys.put(MakerPrivateKey.FILTER_MODE, 100);
        ProcessRequest.Sequence<ImageBuffer> filtered = sequence(PublicMetadata.CONTROL_DS_MODE_SINGLE, 0, keys);
        ImageBuffer picture = frame(10);
        byte[] input = bytesOf(picture);
        push(filtered, picture);
        // The & 0xFF reads the output byte as unsigned before comparing it with 255 minus the
        // input, so an input of 10 would read back as 245.
        assertEquals(255 - input[0], bytesOf(mOutputs.get(0))[0] & 0xFF);

        // The key map is the same one with only the mode changed to 0, so the filter id is still
        // present and the mode alone decides.
        keys.put(MakerPrivateKey.FILTER_MODE, 0);
        ProcessRequest.Sequence<ImageBuffer> off = sequence(PublicMetadata.CONTROL_DS_MODE_SINGLE, 0, keys);
        ImageBuffer next = frame(20);
        push(off, next);
        assertArrayEquals(bytesOf(next), bytesOf(mOutputs.get(1)));
    }

    /**
     * An error request, then a node failing on a picture shorter than its size: each sequence is
     * reported once, its later pictures are dropped, and the next sequence is merged from its own
     * pictures only.
     */
    @Test
    public void failedSequencesAreReportedAndTheNextOneRuns() {
        ProcessRequest.Sequence<ImageBuffer> aborted = sequence(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, 3);
        // aborted gets one of its three pictures, reported as 33, before its error.
        push(aborted, frame(10));
        // The error request goes through process like any picture and yields one "error" event,
        // with no completion.
        PictureProcessorManager.getInstance().process(aborted.errorRequest("capture failed"));
        ProcessRequest.Sequence<ImageBuffer> broken = sequence(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, 3);
        // The buffer holds 16 bytes, while its info claims the full SIZE in NV21, so the node
        // processing it fails.
        ImageBuffer shortFrame = ImageBuffer.allocate(16, new ImageInfo(SIZE, ImageFormat.NV21, 1,
                TotalCaptureResultBuilder.newBuilder().build(), new ImageInfo.StrideInfo(SIZE)));
        // frame(20) follows the failing picture in a failed sequence and produces no event.
        push(broken, shortFrame, frame(20));
        // A two-picture sequence, so its progress reads 50 and then 100.
        ProcessRequest.Sequence<ImageBuffer> next = sequence(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, 2);
        ImageBuffer last = frame(40);
        push(next, frame(30), last);

        assertEquals(Arrays.asList("progress " + aborted.getId() + " 33", "error " + aborted.getId(),
                "error " + broken.getId(), "progress " + next.getId() + " 50", "progress " + next.getId() + " 100",
                "completed " + next.getId()), mEvents);
        // The merged output equals next's last picture, which shows that no frame from the two
        // failed sequences got in.
        assertArrayEquals(bytesOf(last), bytesOf(mOutputs.get(0)));
    }

    private static ProcessRequest.Sequence<ImageBuffer> sequence(int dsMode, int pictureCount) {
        return sequence(dsMode, pictureCount, new ConcurrentHashMap<>());
    }

    private static ProcessRequest.Sequence<ImageBuffer> sequence(int dsMode, int pictureCount,
                                                                 ConcurrentHashMap<MakerPrivateKey<?>, Object> keys) {
        // The condition puts the mode above CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT and the
        // picture count in the low bits. A null result file makes each sequence immediate, which
        // fits the immediate-process callback.
        return new ProcessRequest.Sequence<>(ImageFormat.JPEG, SIZE, null,
                new DynamicShotInfo(dsMode, dsMode << PublicMetadata.CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT | pictureCount, 0, 0),
                keys, false);
    }

    private void push(ProcessRequest.Sequence<ImageBuffer> sequence, ImageBuffer... pictures) {
        for (ImageBuffer picture : pictures) {
            // Each picture becomes the sequence's next resource-image request, numbered in push
            // order.
            PictureProcessorManager.getInstance().process(
                    sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, picture, mCamCapability));
        }
    }
}
