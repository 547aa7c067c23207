/*
 * Host stand-in (Robolectric shadow): lets camera metadata be moved, as the framework's
 * CaptureResult(CameraMetadataNative, int) constructor does with its argument. Robolectric keeps
 * the entries in its shadow and leaves the native swap undone, so a result built that way would
 * come out empty; here swap exchanges the two shadows' entries.
 */
package com.samsung.android.camera.core2.host;

import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraMetadataNative;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(CameraMetadataNative.class)
public class ShadowMovableCameraMetadata extends ShadowCameraMetadataNative {
    @Implementation
    protected void swap(CameraMetadataNative other) {
        Map<Object, Object> mine = entries(this);
        Map<Object, Object> theirs = entries(Shadow.extract(other));
        Map<Object, Object> kept = new HashMap<>(mine);
        mine.clear();
        mine.putAll(theirs);
        theirs.clear();
        theirs.putAll(kept);
    }

    private static Map<Object, Object> entries(ShadowCameraMetadataNative shadow) {
        return ReflectionHelpers.getField(shadow, "characteristics");
    }
}
