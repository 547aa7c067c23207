/*
 * Builds a logical and a physical camera with Robolectric's camera shadows, registers both with
 * the shadowed CameraManager, and checks what CamCapability reads from them, including vendor keys
 * that are set and ones left unset.
 */
package com.samsung.android.camera.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CamCapabilityTest {
    /**
     * A logical back camera "0" over physical camera "2", read through CamCapability: framework
     * keys, the vendor size table by stream type, a listed and an unlisted vendor feature, and
     * the neutral answers where the camera lacks a vendor key.
     */
    @Test
    public void readsAnAddedCameraWithItsVendorKeys() throws Exception {
        CameraCharacteristics logical = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowLogical = Shadow.extract(logical);
        shadowLogical.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowLogical.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowLogical.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        // The physical ids are NUL-terminated strings in one byte array, so "2\0" lists the single
        // physical camera "2".
        shadowLogical.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                "2\0".getBytes(StandardCharsets.UTF_8));
        shadowLogical.set(SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES,
                new int[]{PublicMetadata.CONTROL_AVAILABLE_FEATURE_SENSOR_CROP});
        // Triples of stream type, width and height: two FULL sizes and one CROP size, so a
        // filtered list and the full list give different answers.
        shadowLogical.set(SemCameraCharacteristics.SCALER_AVAILABLE_JPEG_PICTURE_SIZES, new int[]{
                PublicMetadata.SENSOR_STREAM_TYPE_FULL, 4000, 3000,
                PublicMetadata.SENSOR_STREAM_TYPE_CROP, 3000, 3000,
                PublicMetadata.SENSOR_STREAM_TYPE_FULL, 4000, 2252});
        CameraCharacteristics physical = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowPhysical = Shadow.extract(physical);
        shadowPhysical.set(SemCameraCharacteristics.SENSOR_INFO_SENSOR_NAME, "S5KGN3");
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Camera "2" is registered too, since the sensor name is set only on its characteristics.
        shadowOf(cameraManager).addCamera("0", logical);
        shadowOf(cameraManager).addCamera("2", physical);

        CamCapability capability = new CamCapability(cameraManager, "0");

        assertEquals("0", capability.getCameraId());
        assertEquals(Collections.singleton("2"), capability.getPhysicalCameraIds());
        assertEquals("S5KGN3", capability.getSamsungSensorInfoSensorName("2"));
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, capability.getLensFacing().intValue());
        assertEquals(90, capability.getSensorOrientation().intValue());
        // Filtering by FULL keeps the first and third triples in table order and drops the
        // 3000x3000 CROP entry.
        assertEquals(Arrays.asList(new Size(4000, 3000), new Size(4000, 2252)),
                capability.getSamsungScalerAvailableJpegPictureSizes(PublicMetadata.SENSOR_STREAM_TYPE_FULL));
        // A null stream type is expected to return every entry, all three.
        assertEquals(3, capability.getSamsungScalerAvailableJpegPictureSizes(null).size());
        // Sensor crop is in the features list; dynamic shot info is not, so it is expected to read
        // false.
        assertTrue(capability.getSamsungFeatureSensorCropAvailable());
        assertFalse(capability.getSamsungFeatureDynamicShotInfoAvailable());

        // These keys are never set: the logical camera has no sensor name and no preview size or
        // flip mode table, so the expected answers are null, an empty list and an empty array.
        assertNull(capability.getSamsungSensorInfoSensorName("0"));
        assertTrue(capability.getSamsungScalerAvailablePreviewSizes(null).isEmpty());
        assertEquals(0, capability.getSamsungScalerFlipAvailableModes().length);
    }
}
