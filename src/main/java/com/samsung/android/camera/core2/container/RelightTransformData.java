package com.samsung.android.camera.core2.container;

/**
 * The relighting transform a beauty library computed for a frame. It comes from the vendor library
 * as it is; the framework only hands it to the app.
 */
public class RelightTransformData {
}
