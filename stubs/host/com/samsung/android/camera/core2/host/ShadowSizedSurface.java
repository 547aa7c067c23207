/*
 * Host stand-in (Robolectric shadow): gives a Surface the size of its consumer, which Robolectric's
 * own ShadowSurface leaves at 0x0. A surface made from a SurfaceTexture has the texture's default
 * buffer size; the surface of an ImageReader (Robolectric's FakeSurface) has the reader's size.
 */
package com.samsung.android.camera.core2.host;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

@Implements(Surface.class)
public class ShadowSizedSurface extends ShadowSurface {
    @RealObject
    private Surface mRealSurface;

    @Implementation
    protected Point getDefaultSize() {
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture != null) {
            ShadowSizedSurfaceTexture shadowTexture = Shadow.extract(surfaceTexture);
            return new Point(shadowTexture.mWidth, shadowTexture.mHeight);
        }
        if (mRealSurface.getClass().getName().equals("org.robolectric.shadows.ShadowImageReader$FakeSurface")) {
            Object shadowImageReader = ReflectionHelpers.getField(mRealSurface, "this$0");
            ImageReader imageReader = ReflectionHelpers.getField(shadowImageReader, "imageReader");
            return new Point(imageReader.getWidth(), imageReader.getHeight());
        }
        return new Point();
    }

    /**
     * Keeps the size that SurfaceTexture.setDefaultBufferSize sets.
     */
    @Implements(SurfaceTexture.class)
    public static class ShadowSizedSurfaceTexture extends ShadowSurfaceTexture {
        private int mWidth;
        private int mHeight;

        @Implementation
        protected void setDefaultBufferSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }
}
