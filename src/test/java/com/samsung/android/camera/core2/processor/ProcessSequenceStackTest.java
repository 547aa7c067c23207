/*
 * Checks the order in which a ProcessSequenceStack releases requests from several two-picture
 * sequences. Requests are added out of step order and across sequences, then polled one at a time.
 * The stack releases only the requests of one current sequence until that sequence has all its
 * steps, ends in an error or is forced complete.
 */
package com.samsung.android.camera.core2.processor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.processor.ProcessRequest.Sequence;
import com.samsung.android.camera.core2.processor.ProcessRequest.Usage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class ProcessSequenceStackTest {
    /**
     * The latest sequence goes first, its steps in order whatever order they came in; the other
     * sequence then waits for its missing step rather than let a third one in; an error ends it,
     * and what comes of it after the end is dropped.
     */
    @Test
    public void handsOutOneSequenceAtATimeLatestFirst() {
        Sequence<String> first = sequence();
        Sequence<String> second = sequence();
        Sequence<String> third = sequence();
        ProcessSequenceStack<ProcessRequest<String>> stack = new ProcessSequenceStack<>();
        // first1 is issued first, then both of second's steps. second2 is added before second1 to
        // check that the stack restores step order.
        ProcessRequest<String> first1 = first.nextRequest(Usage.RESOURCE_IMAGE, "1", null);
        ProcessRequest<String> second1 = second.nextRequest(Usage.RESOURCE_IMAGE, "1", null);
        ProcessRequest<String> second2 = second.nextRequest(Usage.RESOURCE_IMAGE, "2", null);
        stack.add(first1);
        stack.add(second2);
        stack.add(second1);

        // second is the latest sequence, so its step 1 comes out ahead of first1, even though
        // first1 was added earlier.
        assertSame(second1, stack.poll());
        assertSame(second2, stack.poll());
        assertSame(first1, stack.poll());
        stack.add(third.nextRequest(Usage.RESOURCE_IMAGE, "1", null));
        // third's step 1 is held back because first is now current and is still missing its step
        // 2.
        assertNull(stack.poll());

        ProcessRequest<String> error = first.errorRequest("failed");
        stack.add(error);
        // The error completes first, so the error is released and first ends.
        assertSame(error, stack.poll());
        // Re-adding first1 after first has ended is dropped, so the next poll gives third's
        // waiting step instead.
        stack.add(first1);
        assertSame(third, stack.poll().getExtraBundle());
        // Forcing third complete makes the stack drop third's later step 2, which leaves the stack
        // empty.
        stack.setForcedCurrentSequenceComplete();
        stack.add(third.nextRequest(Usage.RESOURCE_IMAGE, "2", null));
        assertTrue(stack.isEmpty());
        assertNull(stack.poll());
    }

    private static Sequence<String> sequence() {
        // Each sequence is a two-picture LLHDR sequence with a result file, so it needs both steps
        // before it is done.
        return new Sequence<>(0, null, new File("result.jpg"), new DynamicShotInfo(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE,
                PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE << PublicMetadata.CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT | 2, 0, 0),
                new ConcurrentHashMap<>(), false);
    }
}
