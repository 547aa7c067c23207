/*
 * Shared constants; the high-speed maker validates requested fps against the first two.
 */
package com.samsung.android.camera.core2.maker;

public interface MakerFeature {
    int HIGH_SPEED_MIN_RECORDING_FPS = 120;
    int HIGH_SPEED_PREVIEW_FPS = 60;
    int AGIF_IMAGE_WIDTH = 640;
    int AGIF_BURST_PICTURE_MAX_COUNT = 30;
}
