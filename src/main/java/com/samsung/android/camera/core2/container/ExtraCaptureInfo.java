package com.samsung.android.camera.core2.container;

/**
 * What a multi-frame processing library is told about a capture besides the images. The fields
 * are public because the native side reads them by name.
 */
public class ExtraCaptureInfo {
    public String cameraId;
    public String sensorName;
    public int captureType;
    public int processType;
    public int rowStride;
    public int heightSlice;
    public long sceneDetectionInfo;
}
