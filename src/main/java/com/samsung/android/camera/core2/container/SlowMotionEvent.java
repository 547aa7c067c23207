package com.samsung.android.camera.core2.container;

/**
 * A motion event a slow motion event finder detected in a recording. It comes from the vendor
 * library as it is; the framework only hands it to the app.
 */
public class SlowMotionEvent {
}
