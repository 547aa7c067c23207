/*
 * Checks two pieces of PhotoMakerBase bookkeeping without a camera: how RepeatingModeManager
 * decides that enabling or disabling a repeating key needs a new repeating request, and how
 * BasketCollector holds back and releases pictures of a sequence. Both tests call the objects
 * directly on the test thread and assert on return values.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.maker.PhotoMakerBase.RepeatingModeManager;
import com.samsung.android.camera.core2.maker.PhotoMakerBase.RepeatingModeManager.RepeatingMode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Robolectric supplies the Android classes, such as ImageFormat and Size, that these objects use.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoMakerBaseRulesTest {
    /**
     * A key restarts repeating only when it changes what a mode asks for; a key that has the maker
     * draw the preview takes the callback instead of the HAL's preview surface; reset keeps only
     * the client's preview callback.
     */
    @Test
    public void repeatingKeysChangeTheRequestOnlyWhenTheirModeChanges() {
        RepeatingModeManager manager = new RepeatingModeManager(new CLog.Tag("test"));

        // Each true means the modes changed and the repeating request must be rebuilt; preview
        // surface and palm detection are both new here.
        assertTrue(manager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, true));
        assertTrue(manager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, true));
        // False: with palm detection already on, scene detection changes no mode.
        assertFalse(manager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, true));
        assertTrue(manager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true));
        // The preview-surface key is still enabled, but after live beauty its mode is off.
        assertFalse(manager.isRepeatingModeEnabled(RepeatingMode.PREVIEW_SURFACE));
        // False: scene detection is still on and keeps the mode that palm detection shared with
        // it.
        assertFalse(manager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_PALM_DETECTION, false));

        manager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, true);
        manager.reset();

        // After reset only the main preview callback mode remains.
        assertTrue(manager.isRepeatingModeEnabled(RepeatingMode.MAIN_PREVIEW_CALLBACK));
        assertFalse(manager.isRepeatingModeEnabled(RepeatingMode.PREVIEW_SURFACE));
        // Enabling scene detection again after reset still reports no mode change.
        assertFalse(manager.enableRepeatingKey(RepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, true));
    }

    /**
     * The last main picture of a sequence waits for the depth it is processed with; a list takes
     * no more than its count.
     */
    @Test
    public void basketHoldsTheLastPictureUntilTheDepthIsIn() {
        // Two main YUV pictures are expected, plus a list of one DEPTH16 item.
        BasketCollector basketCollector = new BasketCollector(ImageFormat.YUV_420_888, 2)
                .addItemList(0, ImageFormat.DEPTH16, 1);
        ImageBuffer first = item(ImageFormat.YUV_420_888);
        ImageBuffer last = item(ImageFormat.YUV_420_888);

        assertTrue(basketCollector.addItem(first));
        // The first of two main pictures is ready at once, because only the last one waits for the
        // depth.
        assertEquals(Collections.singletonList(first), basketCollector.pollReadyItems());
        assertTrue(basketCollector.addItem(last));
        // The second and last main picture is accepted but held: nothing is ready until the depth
        // arrives.
        assertEquals(Collections.emptyList(), basketCollector.pollReadyItems());
        // A third YUV picture is refused, because the count of two is already full.
        assertFalse(basketCollector.addItem(item(ImageFormat.YUV_420_888)));
        assertTrue(basketCollector.addItem(item(ImageFormat.DEPTH16)));
        // The depth is in, but the collector is not done until its ready items have been polled.
        assertFalse(basketCollector.isDone());

        // The poll yields only the held main picture; the depth item does not appear in the ready
        // list.
        assertEquals(Arrays.asList(last), basketCollector.pollReadyItems());
        assertTrue(basketCollector.isDone());
    }

    private static ImageBuffer item(int format) {
        // Every item is the same 16-byte 4x2 buffer; only the format tells main pictures from
        // depth.
        return ImageBuffer.allocate(16, new ImageInfo(new Size(4, 2), format, 0, null, new ImageInfo.StrideInfo(new Size(4, 2))));
    }
}
