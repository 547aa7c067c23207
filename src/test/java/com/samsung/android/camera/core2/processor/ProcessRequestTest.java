/*
 * Checks how a ProcessRequest.Sequence hands out numbered requests and how it ends, using a
 * low-light HDR dynamic-shot condition of three pictures. Each test builds its sequence through
 * the sequence helper. A result file makes it a post-process sequence, and null makes it an
 * immediate one. The tests read each request's counts, bundle and error state, and check the
 * sequence's state flags after each step.
 */
package com.samsung.android.camera.core2.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.processor.ProcessRequest.ProcessType;
import com.samsung.android.camera.core2.processor.ProcessRequest.Sequence;
import com.samsung.android.camera.core2.processor.ProcessRequest.Usage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class ProcessRequestTest {
    /**
     * Puts the LLHDR merge mode above CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT and the picture
     * count 3 in the low bits. This is the condition value given to DynamicShotInfo, and its low
     * bits give the total of 3 that the tests expect.
     */
    private static final int LLHDR_3 = PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE << PublicMetadata.CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT | 3;

    /**
     * Resource images are numbered 1 to the condition's count; the sequence then takes none, nor
     * an error, and is no longer invalid. Its requests carry the sequence as their bundle.
     */
    @Test
    public void immediateSequenceNumbersItsResourceImages() {
        Sequence<String> sequence = sequence(null);
        assertEquals(ProcessType.IMMEDIATE_PROCESS, sequence.getProcessType());
        // An immediate sequence turns a draft away with null, and this does not count as one of
        // its three steps.
        assertNull(sequence.nextRequest(Usage.DRAFT_IMAGE, "draft", null));
        for (int count = 1; count <= 3; count++) {
            assertTrue(sequence.isInProgress());
            ProcessRequest<String> request = sequence.nextRequest(Usage.RESOURCE_IMAGE, "picture", null);
            // Counts start at 1, so the first resource image reads 1 of 3 and the third reads 3 of
            // 3.
            assertEquals(count, request.getCurrentProcessCount());
            assertEquals(3, request.getTotalProcessCount());
            assertSame(sequence, request.getExtraBundle());
        }
        // After the loop, the bundle's maximum YUV input count equals the condition's count of 3.
        assertEquals(3, sequence.get(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT).intValue());
        // A fourth resource image is refused once all three have been issued.
        assertNull(sequence.nextRequest(Usage.RESOURCE_IMAGE, "picture", null));
        assertNull(sequence.errorRequest("late"));
        assertTrue(sequence.isDone());
        assertFalse(sequence.isInProgress());
        // Each new sequence gets its own id, so two sequences built from the same arguments still
        // differ.
        assertNotEquals(sequence.getId(), sequence(null).getId());
    }

    /**
     * A post-process sequence takes one draft, which is not numbered; an error carries the count
     * issued before it, ends the sequence and is given once; a discarded error is no error.
     */
    @Test
    public void postProcessSequenceTakesOneDraftAndEndsOnError() {
        File resultFile = new File("result.jpg");
        Sequence<String> sequence = sequence(resultFile);
        assertEquals(ProcessType.POST_PROCESS, sequence.getProcessType());
        // The result file given to the constructor is stored in the sequence's own bundle under
        // MULTI_PICTURE_DATA_RESULT_FILE.
        assertSame(resultFile, sequence.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE));

        // This one resource image makes the issued count 1. The draft below reports that count
        // without raising it, which is why the error still reads 1.
        sequence.nextRequest(Usage.RESOURCE_IMAGE, "picture", null);
        assertEquals(1, sequence.nextRequest(Usage.DRAFT_IMAGE, "draft", null).getCurrentProcessCount());
        assertNull(sequence.nextRequest(Usage.DRAFT_IMAGE, "draft", null));
        ProcessRequest<String> error = sequence.errorRequest("failed");

        assertEquals(1, error.getCurrentProcessCount());
        assertEquals("failed", error.getErrorReason());
        // The error request carries only its reason and no picture data.
        assertNull(error.getData());
        assertNull(sequence.errorRequest("again"));
        // Once the sequence is in error, further resource images are refused, just as the second
        // error was.
        assertNull(sequence.nextRequest(Usage.RESOURCE_IMAGE, "picture", null));
        assertTrue(sequence.isError());
        assertFalse(sequence.isInProgress());
        // Discarding the error usage turns the request back into a non-error request.
        error.discardErrorUsage();
        assertFalse(error.isErrorRequest());
    }

    private static Sequence<String> sequence(File resultFile) {
        // Both tests share a 64x48 JPEG sequence with an empty key map and the LLHDR_3 condition;
        // only the result file differs between them.
        return new Sequence<>(ImageFormat.JPEG, new Size(64, 48), resultFile,
                new DynamicShotInfo(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, LLHDR_3, 0, 0),
                new ConcurrentHashMap<>(), false);
    }
}
