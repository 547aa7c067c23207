/*
 * Checks the static get and set helpers of SemCaptureRequest and SemCaptureResult against camera2
 * metadata objects under Robolectric. The request test makes one builder and reads a key back
 * three ways: through the logical key, through the physical key of id "2", and through a map
 * lookup by logical camera id. The result test builds a TotalCaptureResult holding one vendor key
 * and one framework key and reads both through the same helper.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SemCaptureMetadataTest {
    /**
     * set writes the logical key, then the physical ids; a physical id the builder does not know
     * stops there without undoing the logical write. Null arguments give null or do nothing.
     */
    @Test
    public void requestSetAndGetFollowTheirRules() {
        // The builder has logical id "0" and the physical id set {"2"}, so "2" is the only
        // physical id it knows.
        CaptureRequest.Builder builder = new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0",
                Collections.singleton("2"));

        // Writes 1 to the logical key and to physical id "2"; both reads below give 1.
        SemCaptureRequest.set(builder, Collections.singleton("2"), SemCaptureRequest.CONTROL_AE_EXTRA_MODE, 1);
        assertEquals(Integer.valueOf(1), SemCaptureRequest.get(builder, SemCaptureRequest.CONTROL_AE_EXTRA_MODE));
        assertEquals(Integer.valueOf(1), builder.getPhysicalCameraKey(SemCaptureRequest.CONTROL_AE_EXTRA_MODE, "2"));

        // "9" is not one of the builder's physical ids, yet the logical value still becomes 2, as
        // the next assertion requires.
        SemCaptureRequest.set(builder, Collections.singleton("9"), SemCaptureRequest.CONTROL_AE_EXTRA_MODE, 2);
        assertEquals(Integer.valueOf(2), SemCaptureRequest.get(builder, SemCaptureRequest.CONTROL_AE_EXTRA_MODE));

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap = new HashMap<>();
        builderMap.put(new Pair<>("0", Collections.singleton("2")), builder);
        // The lookup finds the builder by logical id "0" alone, even though its map key also holds
        // {"2"}; id "1" has no entry and gives null.
        assertEquals(Integer.valueOf(2),
                SemCaptureRequest.get(builderMap, "0", SemCaptureRequest.CONTROL_AE_EXTRA_MODE));
        assertNull(SemCaptureRequest.get(builderMap, "1", SemCaptureRequest.CONTROL_AE_EXTRA_MODE));

        // The casts choose the overloads that take a single builder.
        SemCaptureRequest.set((CaptureRequest.Builder) null, null, SemCaptureRequest.CONTROL_AE_EXTRA_MODE, 3);
        assertNull(SemCaptureRequest.get((CaptureRequest.Builder) null, SemCaptureRequest.CONTROL_AE_EXTRA_MODE));
        assertNull(SemCaptureRequest.get(builder, null));
    }

    /**
     * A result answers vendor and framework keys alike; an unset key, a null result and a null key
     * all give null.
     */
    @Test
    public void resultGetGivesNullForWhatItCannotAnswer() {
        // The vendor value packs 30 into the upper 16 bits and 5 into the lower 16, so (30 << 16)
        // | 5 = 1966085; get must return exactly that Integer.
        CaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION, (30 << 16) | 5)
                .set(CaptureResult.SENSOR_TIMESTAMP, 1000L)
                .build();

        assertEquals(Integer.valueOf((30 << 16) | 5),
                SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION));
        assertEquals(Long.valueOf(1000L), SemCaptureResult.get(result, CaptureResult.SENSOR_TIMESTAMP));
        // CONTROL_LIGHT_CONDITION is never set on this result, so this checks the unset case.
        assertNull(SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION));
        assertNull(SemCaptureResult.get(null, SemCaptureResult.CONTROL_LIGHT_CONDITION));
        assertNull(SemCaptureResult.get(result, null));
    }
}
