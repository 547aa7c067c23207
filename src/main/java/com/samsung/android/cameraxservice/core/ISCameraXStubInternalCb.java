/*
 * Internal callbacks for processing progress by frame id, the finished image buffer, and errors.
 */
package com.samsung.android.cameraxservice.core;

import com.samsung.android.camera.core2.util.ImageBuffer;

public interface ISCameraXStubInternalCb {
    void onProcessProgressed(int frameId);
    void onProcessCompleted(ImageBuffer imageBuffer);
    void onError(int err, String errMessage);
}
