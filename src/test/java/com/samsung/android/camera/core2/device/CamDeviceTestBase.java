/*
 * Sets up a CamDevice before each test and closes it after, and gives the tests helpers that read
 * its events back in order. openCamDevice adds camera "0" to Robolectric's CameraManager shadow,
 * starts a HandlerThread, and opens the camera with the CamDevice's own device state callback on
 * that thread's handler. The open then arrives as an "opened" line. openAndMakeBuilders waits for
 * that line and fills the three builder maps, which sessionConfig passes into every SessionConfig,
 * so the builders must exist before a session is made. next, nextOf and await take from mEvents
 * with a five-second limit on each poll.
 */
package com.samsung.android.camera.core2.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDevice.SessionConfig;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the CamDevice tests share: a CamDevice from CamDeviceFactory on camera "0" of the camera
 * stand-in, and its sessions. Every callback puts a line into one queue, so a test reads the
 * events in the order they came.
 */
abstract class CamDeviceTestBase {
    /**
     * Every ImageReader here is made at 64 by 48, so frames from these readers carry that width
     * and height.
     */
    static final Size SIZE = new Size(64, 48);

    /**
     * Holds String lines for state events and TotalCaptureResult objects for results, mixed in
     * arrival order. JUnit makes a new instance for each test method, so each test starts with an
     * empty queue.
     */
    final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    /**
     * Keyed by a camera id paired with a set of physical ids. openAndMakeBuilders puts one entry
     * under ("0", null) in each map, and tests use that same key to reach a builder and change its
     * settings later.
     */
    final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewBuilders = new HashMap<>();
    final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureBuilders = new HashMap<>();
    final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordBuilders = new HashMap<>();
    /**
     * A YUV reader holding up to three images; its surface serves as the preview output in the
     * sessions these tests make.
     */
    final ImageReader mPreviewSurface = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
    HandlerThread mHandlerThread;
    CamDevice mCamDevice;

    /**
     * Given to CamDeviceConfig; each device state becomes one fixed line in the queue.
     */
    private final CamDevice.StateCallback mStateCallback = new CamDevice.StateCallback() {
        @Override
        public void onCameraDeviceOpened(CamDevice camDevice) {
            // Thread.currentThread() is the HandlerThread object itself while its looper runs a
            // message, so the line reads "opened true" only when the callback came through the
            // test's handler.
            mEvents.add("opened " + (Thread.currentThread() == mHandlerThread));
        }

        @Override
        public void onCameraDeviceClosed(CamDevice camDevice) {
            mEvents.add("closed");
        }

        @Override
        public void onCameraDeviceDisconnected(CamDevice camDevice) {
            mEvents.add("disconnected");
        }

        @Override
        public void onCameraDeviceError(CamDevice camDevice, int error) {
            mEvents.add("error");
        }
    };

    /**
     * onSurfacePrepared adds no line, so no test can wait on it; every other session state adds
     * its own line.
     */
    final CamDevice.SessionStateCallback mSessionCallback = new CamDevice.SessionStateCallback() {
        @Override
        public void onConfigured() {
            mEvents.add("configured");
        }

        @Override
        public void onConfigureFailed() {
            mEvents.add("configureFailed");
        }

        @Override
        public void onReady() {
            mEvents.add("ready");
        }

        @Override
        public void onSurfacePrepared(Surface surface) {
        }

        @Override
        public void onDisconnected() {
            mEvents.add("sessionDisconnected");
        }

        @Override
        public void onDeviceClosed() {
            mEvents.add("deviceClosed");
        }
    };

    /** Results of preview and record go in as themselves, the other events as lines. */
    final RepeatingCallback mRepeatingCallback = new RepeatingCallback();

    @Before
    public void openCamDevice() throws Exception {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registering characteristics under "0" is what lets both CamCapability and openCamera
        // below find that camera id.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        mHandlerThread = new HandlerThread("StateCallback");
        mHandlerThread.start();
        Handler handler = new Handler(mHandlerThread.getLooper());
        // The same handler goes to CamDeviceConfig and to openCamera, so the framework's device
        // callbacks and the CamDevice's own state reports both reach the test on that one thread.
        mCamDevice = CamDeviceFactory.create(new CamDeviceConfig(RuntimeEnvironment.getApplication(),
                new CamCapability(cameraManager, "0"), mStateCallback, null, handler));
        // The CameraManager, not CamDevice, starts the open, driving the CamDevice's device state
        // callback; the result comes back asynchronously, which is why tests first read "opened
        // true".
        cameraManager.openCamera("0", mCamDevice.getCameraDeviceStateCallback(), handler);
    }

    @After
    public void closeCamDevice() {
        // close runs before the thread quits; quitSafely still handles messages already due, so a
        // close report queued by then can be delivered.
        mCamDevice.close();
        mHandlerThread.quitSafely();
    }

    Object next() throws InterruptedException {
        return next(mEvents);
    }

    static Object next(BlockingQueue<?> queue) throws InterruptedException {
        // Waits up to five seconds. A null from poll means the time ran out, and the assertion
        // then fails with this message instead of the test hanging.
        Object event = queue.poll(5, TimeUnit.SECONDS);
        assertTrue("no event within 5 s", event != null);
        return event;
    }

    /** The next event of the type; events of other types before it are passed over. */
    <T> T nextOf(Class<T> type) throws InterruptedException {
        Object event;
        // Skipped events are removed from the queue for good. Example: with "applied 3" followed
        // by a result queued, nextOf(TotalCaptureResult.class) drops "applied 3" and returns the
        // result, and a later next() never sees that line.
        do {
            event = next();
        } while (!type.isInstance(event));
        return type.cast(event);
    }

    /** Passes over the events before this one. */
    static void await(BlockingQueue<?> queue, Object event) throws InterruptedException {
        // Matches with equals, so a String event must have exactly the same text. Each miss is
        // consumed, and each poll has its own five-second limit, so a steady stream of other
        // events keeps it waiting.
        while (!event.equals(next(queue))) {
            // passed over
        }
    }

    /** Waits for the camera, then makes the builders the sessions take. */
    void openAndMakeBuilders() throws Exception {
        // Consumes the opened line, so that line must be the first event in the queue when this
        // runs.
        assertEquals("opened true", next());
        // All three builders use the key ("0", null): camera "0" with no physical ids.
        mPreviewBuilders.put(new Pair<>("0", null), mCamDevice.createRequestBuilder(CameraDevice.TEMPLATE_PREVIEW, null));
        mPictureBuilders.put(new Pair<>("0", null), mCamDevice.createRequestBuilder(CameraDevice.TEMPLATE_STILL_CAPTURE, null));
        mRecordBuilders.put(new Pair<>("0", null), mCamDevice.createRequestBuilder(CameraDevice.TEMPLATE_RECORD, null));
    }

    /** Opens, then makes a session with this config and waits until it is ready. */
    void createSession(SessionConfig sessionConfig) throws Exception {
        // Expects exactly "configured" and then "ready" as the next two events; any other line in
        // between, such as "configureFailed", fails the assertion.
        openAndMakeBuilders();
        mCamDevice.createCaptureSession(sessionConfig);
        assertEquals("configured", next());
        assertEquals("ready", next());
    }

    /** A session config of these outputs (null for none) with the test's builders and parameters. */
    SessionConfig sessionConfig(Surface previewSurface, Surface recordSurface, SessionConfig.ImageCbConfig previewCbConfig,
                                SessionConfig.PicCbConfig firstPicCbConfig, SessionConfig.ImageCbConfig thumbnailCbConfig,
                                CamDevice.SessionStateCallback sessionCallback) {
        // Each output is given a count of 1. The preview and record surfaces are passed in even
        // when null, which is how a test asks for a session without that output. The shooting mode
        // parameter is set to 0.
        return new SessionConfig(
                new SessionConfig.SurfaceConfig(new SessionConfig.PreviewSurfaceConfig(previewSurface, 1, null, null, null),
                        new SessionConfig.DefaultSurfaceConfig(recordSurface, 1, null), null),
                new SessionConfig.PreviewCbConfig(previewCbConfig, null), firstPicCbConfig, null, null, thumbnailCbConfig,
                null, new SessionConfig.BuilderConfig(mPreviewBuilders, mPictureBuilders, mRecordBuilders),
                SemCameraParameter.createBuilder().setParameter(SemCameraParameter.CONTROL_SHOOTING_MODE, 0).build(),
                sessionCallback);
    }

    /**
     * Implements both the preview and record callbacks, and each record method forwards to its
     * preview twin. Lines therefore read the same for both, and tests match "applied N" or
     * "removed N" by sequence id alone. Partial results add nothing.
     */
    class RepeatingCallback implements CamDevice.PreviewStateCallback, CamDevice.RecordStateCallback {
        @Override
        public void onPreviewCaptureResult(TotalCaptureResult totalCaptureResult, CamCapability camCapability) {
            mEvents.add(totalCaptureResult);
        }

        @Override
        public void onPreviewPartialCaptureResult(CaptureResult partialCaptureResult, CamCapability camCapability) {
        }

        @Override
        public void onPreviewRequestApplied(int sequenceId) {
            mEvents.add("applied " + sequenceId);
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId) {
            mEvents.add("removed " + sequenceId);
        }

        @Override
        public void onPreviewRequestError(CaptureFailure captureFailure) {
            // Only the failure's sequence id is kept, as "error N".
            mEvents.add("error " + captureFailure.getSequenceId());
        }

        @Override
        public void onRecordCaptureResult(TotalCaptureResult totalCaptureResult, CamCapability camCapability) {
            onPreviewCaptureResult(totalCaptureResult, camCapability);
        }

        @Override
        public void onRecordPartialCaptureResult(CaptureResult partialCaptureResult, CamCapability camCapability) {
        }

        @Override
        public void onRecordRequestApplied(int sequenceId) {
            onPreviewRequestApplied(sequenceId);
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId) {
            onPreviewRequestRemoved(sequenceId);
        }

        @Override
        public void onRecordRequestError(CaptureFailure captureFailure) {
            onPreviewRequestError(captureFailure);
        }
    }
}
