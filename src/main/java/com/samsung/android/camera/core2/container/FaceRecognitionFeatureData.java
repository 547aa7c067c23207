package com.samsung.android.camera.core2.container;

/**
 * The features a face recognition library extracted from a face. They come from and go back to
 * the vendor library as they are; the framework only hands them to the app.
 */
public class FaceRecognitionFeatureData {
}
