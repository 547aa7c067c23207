/*
 * Checks a Sequencer whose GET_DATA step has two sub-step conditions. The test starts GET_DATA
 * with data, ends the sub-steps one at a time, and checks the completion callback and
 * isValidSequence after each. Ending a step twice, or ending an unknown key, throws.
 */
package com.samsung.android.camera.core2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SequencerTest {
    /**
     * DepthFoodPhotoMaker's rule: GET_DATA ends only when both of its sub-steps have ended, in
     * either order, and each sub-step ends once.
     */
    @Test
    public void stepWithConditionsEndsWithItsLastSubStep() {
        // The names after the tag are the sequencer's known steps; "UNKNOWN" below is not one of
        // them.
        Sequencer sequencer = new Sequencer("test", "DETECT_AF", "GET_DATA");
        // GET_DATA gets two sub-steps, and each must be ended separately before GET_DATA itself
        // ends.
        sequencer.addCondition("GET_DATA", "GET_PREVIEW", "GET_PREVIEW_DEPTH");
        List<String> completed = new ArrayList<>();
        sequencer.setSequenceCallback(new Sequencer.SequenceCallback() {
            @Override
            public void onSequenceStarted(String sequenceKey) {
            }

            @Override
            public void onSequenceComplete(String sequenceKey) {
                completed.add(sequenceKey);
            }
        });

        sequencer.startSequence("GET_DATA", "afResult");
        // The data given at start is returned for the step while it is running.
        assertEquals("afResult", sequencer.getSequenceData("GET_DATA"));
        sequencer.endSequence("GET_DATA", "GET_PREVIEW_DEPTH");
        // The ended sub-step is no longer valid, while its sibling still is.
        assertFalse(sequencer.isValidSequence("GET_DATA", "GET_PREVIEW_DEPTH"));
        assertTrue(sequencer.isValidSequence("GET_DATA", "GET_PREVIEW"));
        assertTrue(completed.isEmpty());
        // Ending the same sub-step again throws InvalidOperationException instead of being
        // ignored.
        assertThrows(InvalidOperationException.class, () -> sequencer.endSequence("GET_DATA", "GET_PREVIEW_DEPTH"));

        sequencer.endSequence("GET_DATA", "GET_PREVIEW");
        assertEquals(List.of("GET_DATA"), completed);
        // After the last sub-step ends, the whole step is invalid and has been reported exactly
        // once.
        assertFalse(sequencer.isValidSequence("GET_DATA"));
        assertThrows(InvalidOperationException.class, () -> sequencer.endSequence("GET_DATA"));
        // An unknown key gives IllegalArgumentException, a different exception from ending a
        // finished step.
        assertThrows(IllegalArgumentException.class, () -> sequencer.endSequence("UNKNOWN"));
    }
}
