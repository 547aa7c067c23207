/*
 * Stand-in for ARCore's SharedCamera, which is not served here: a camera shared with no ARCore
 * tracking behind it. ARCore's own camera surface is a reader of a plain preview size that takes
 * each frame and drops it, as ARCore's camera texture consumes it; each session gets one, released
 * when that session ends. Its session callback forwards to the app's; the app surfaces and capture
 * callback it is given have no reader here.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.Collections;
import java.util.List;

public class SharedCamera {
    private static final int TEXTURE_WIDTH = 640;
    private static final int TEXTURE_HEIGHT = 480;

    private ImageReader mTextureReader;

    /** ARCore's surface for the session being made, or for the current one. */
    public synchronized List<Surface> getArCoreSurfaces() {
        if (mTextureReader == null) {
            mTextureReader = ImageReader.newInstance(TEXTURE_WIDTH, TEXTURE_HEIGHT, ImageFormat.PRIVATE, 2);
        }
        return Collections.singletonList(mTextureReader.getSurface());
    }

    public synchronized CameraCaptureSession.StateCallback createARSessionStateCallback(
            CameraCaptureSession.StateCallback appCallback, Handler handler) {
        // The surface that getArCoreSurfaces gave for this session.
        ImageReader sessionReader = mTextureReader;
        sessionReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image != null) {
                image.close();
            }
        }, handler);
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                appCallback.onConfigured(session);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                release(sessionReader);
                appCallback.onConfigureFailed(session);
            }

            @Override
            public void onReady(CameraCaptureSession session) {
                appCallback.onReady(session);
            }

            @Override
            public void onActive(CameraCaptureSession session) {
                appCallback.onActive(session);
            }

            @Override
            public void onClosed(CameraCaptureSession session) {
                release(sessionReader);
                appCallback.onClosed(session);
            }
        };
    }

    private synchronized void release(ImageReader sessionReader) {
        sessionReader.close();
        if (mTextureReader == sessionReader) {
            mTextureReader = null;
        }
    }

    public void setAppSurfaces(String cameraId, List<Surface> surfaces) {
    }

    public void setCaptureCallback(CameraCaptureSession.CaptureCallback captureCallback, Handler handler) {
    }
}
