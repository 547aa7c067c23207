package com.samsung.android.camera.core2.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A CamDevice from CamDeviceFactory on camera "0" of the camera stand-in. Every callback puts a
 * line into one queue, so a test reads the events in the order they came.
 */
@RunWith(RobolectricTestRunner.class)
public class CamDeviceTest {
    private static final Size SIZE = new Size(64, 48);

    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewBuilders = new HashMap<>();
    private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordBuilders = new HashMap<>();
    private final ImageReader mPreviewSurface = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
    private HandlerThread mHandlerThread;
    private CamDevice mCamDevice;

    private final CamDevice.StateCallback mStateCallback = new CamDevice.StateCallback() {
        @Override
        public void onCameraDeviceOpened(CamDevice camDevice) {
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

    private final CamDevice.SessionStateCallback mSessionCallback = new CamDevice.SessionStateCallback() {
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
    private final RepeatingCallback mRepeatingCallback = new RepeatingCallback();

    @Before
    public void openCamDevice() throws Exception {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        mHandlerThread = new HandlerThread("StateCallback");
        mHandlerThread.start();
        Handler handler = new Handler(mHandlerThread.getLooper());
        mCamDevice = CamDeviceFactory.create(new CamDeviceConfig(RuntimeEnvironment.getApplication(),
                new CamCapability(cameraManager, "0"), mStateCallback, null, handler));
        cameraManager.openCamera("0", mCamDevice.getCameraDeviceStateCallback(), handler);
    }

    @After
    public void closeCamDevice() {
        mCamDevice.close();
        mHandlerThread.quitSafely();
    }

    /** Job 1: the opened camera is reported on the caller's handler, and requests can be built. */
    @Test
    public void openReportsOpenedOnTheCallersHandler() throws Exception {
        assertEquals("opened true", next());
        CaptureRequest.Builder builder = mCamDevice.createRequestBuilder(CameraDevice.TEMPLATE_PREVIEW, null);
        assertEquals(0, builder.build().getTargets().size());
    }

    /**
     * Job 2: preview repeats to the preview surface and the preview callback reader; a callback
     * frame comes with the timestamp of its result, and applySettings carries a changed builder
     * into the results of the request it starts.
     */
    @Test
    public void previewDeliversResultsAndFramesAndAppliesSettings() throws Exception {
        createSession(mPreviewSurface.getSurface(), null, new SessionConfig.ImageCbConfig(ImageFormat.YUV_420_888, SIZE, 1, null));
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        mCamDevice.setMainPreviewCallback((image, camCapability) ->
                frames.add(image.getWidth() + "x" + image.getHeight() + " " + image.getTimestamp()));
        int sequenceId = mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create().setMainPreviewRequestCnt(1)
                .setMainPreviewCbRequestCnt(1).build(), mRepeatingCallback);

        assertEquals("applied " + sequenceId, next());
        TotalCaptureResult result = nextOf(TotalCaptureResult.class);
        assertEquals(sequenceId, result.getSequenceId());
        assertNull(result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
        String frame = "64x48 " + result.get(CaptureResult.SENSOR_TIMESTAMP);
        await(frames, frame);

        mPreviewBuilders.get(new Pair<>("0", null)).set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 2);
        int appliedSequenceId = mCamDevice.applySettings();
        await(mEvents, "applied " + appliedSequenceId);
        result = nextOf(TotalCaptureResult.class);
        assertEquals(appliedSequenceId, result.getSequenceId());
        assertEquals(2, result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION).intValue());
    }

    /**
     * Job 3: record repeats on the record surface, and each trigger goes to the device in one
     * request: the repeating requests before and after carry none. An AE precapture is for
     * pictures before they are taken, so the record state takes it only as a plain trigger key.
     */
    @Test
    public void recordRepeatsAndEachTriggerReachesTheDeviceOnce() throws Exception {
        ImageReader recorder = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
        createSession(mPreviewSurface.getSurface(), recorder.getSurface(), null);
        int sequenceId = mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create().setRecordRequestCnt(1)
                .setMainPreviewRequestCnt(1).build(), mRepeatingCallback);
        assertEquals(2, mCamDevice.getRepeatingState().getId());
        await(mEvents, "applied " + sequenceId);

        assertEquals(CamDeviceException.Type.INVALID_OPERATION, assertThrows(CamDeviceException.class,
                () -> mCamDevice.setAePrecaptureTrigger(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)).getType());
        mCamDevice.setAfTrigger(CaptureRequest.CONTROL_AF_TRIGGER_START);
        mCamDevice.setTrigger(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        mCamDevice.setTrigger(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        Map<String, Integer> triggers = new HashMap<>();
        int triggerSequencesEnded = 0;
        int repeatingResultsAfter = 0;
        while (repeatingResultsAfter < 3) {
            Object event = next();
            if (event instanceof TotalCaptureResult) {
                TotalCaptureResult result = (TotalCaptureResult) event;
                String trigger = result.get(CaptureResult.CONTROL_AF_TRIGGER) + "/"
                        + result.get(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER);
                triggers.merge(trigger, 1, Integer::sum);
                assertEquals(result.getSequenceId() == sequenceId, trigger.equals("null/null"));
                repeatingResultsAfter += triggerSequencesEnded == 3 ? 1 : 0;
            } else if (event.toString().startsWith("removed")) {
                triggerSequencesEnded++;
            }
        }
        assertEquals(1, triggers.get(CaptureRequest.CONTROL_AF_TRIGGER_START + "/null").intValue());
        assertEquals(1, triggers.get("null/" + CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START).intValue());
        assertEquals(1, triggers.get(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL + "/null").intValue());
    }

    /**
     * Job 4: stopRepeating, closeCaptureSession and close each report in turn; then the device
     * refuses what needs a repeating request, a session or the camera, and closing again does
     * nothing.
     */
    @Test
    public void stopCloseSessionAndCloseReportInOrderThenCallsFail() throws Exception {
        createSession(mPreviewSurface.getSurface(), null, null);
        CamDeviceRequestCnt previewOnly = CamDeviceRequestCnt.create().setMainPreviewRequestCnt(1).build();
        int sequenceId = mCamDevice.startPreviewRepeating(previewOnly, mRepeatingCallback);
        await(mEvents, "applied " + sequenceId);

        mCamDevice.stopRepeating();
        await(mEvents, "removed " + sequenceId);
        assertEquals("ready", nextOf(String.class));
        mCamDevice.closeCaptureSession();
        assertEquals("sessionDisconnected", nextOf(String.class));
        mCamDevice.close();
        assertEquals("closed", nextOf(String.class));

        assertEquals(CamDeviceException.Type.INVALID_OPERATION, assertThrows(CamDeviceException.class,
                () -> mCamDevice.setAfTrigger(CaptureRequest.CONTROL_AF_TRIGGER_START)).getType());
        assertEquals(CamDeviceException.Type.NO_CAPTURE_SESSION, assertThrows(CamDeviceException.class,
                () -> mCamDevice.startPreviewRepeating(previewOnly, mRepeatingCallback)).getType());
        assertEquals(CamDeviceException.Type.INVALID_OPERATION, assertThrows(CamDeviceException.class,
                () -> mCamDevice.createRequestBuilder(CameraDevice.TEMPLATE_PREVIEW, null)).getType());
        mCamDevice.close();
        assertNull(mEvents.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * A session needs its callback; an image callback config of unknown format makes no reader,
     * so the preview callback has nothing to repeat to; and a session without a preview surface
     * has no preview to repeat or to complete later.
     */
    @Test
    public void repeatingNeedsTheSessionsOutputs() throws Exception {
        SessionConfig.ImageCbConfig unknownFormat = new SessionConfig.ImageCbConfig(ImageFormat.UNKNOWN, SIZE, 1, null);
        assertEquals(CamDeviceException.Type.ILLEGAL_ARGUMENT, assertThrows(CamDeviceException.class,
                () -> mCamDevice.createCaptureSession(sessionConfig(null, null, unknownFormat, null))).getType());
        createSession(null, null, unknownFormat);
        mCamDevice.setMainPreviewCallback((image, camCapability) -> mEvents.add("frame"));

        assertEquals(CamDeviceException.Type.NO_PREVIEW_IMAGE_READER, assertThrows(CamDeviceException.class,
                () -> mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create().setMainPreviewCbRequestCnt(1).build(),
                        mRepeatingCallback)).getType());
        assertEquals(CamDeviceException.Type.INVALID_OPERATION, assertThrows(CamDeviceException.class,
                () -> mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create().setMainPreviewRequestCnt(1).build(),
                        mRepeatingCallback)).getType());
        assertEquals(CamDeviceException.Type.NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION, assertThrows(
                CamDeviceException.class, () -> mCamDevice.addMainPreviewSurface(mPreviewSurface.getSurface())).getType());
        assertEquals(0, mCamDevice.getRepeatingState().getId());
    }

    private Object next() throws InterruptedException {
        return next(mEvents);
    }

    private static Object next(BlockingQueue<?> queue) throws InterruptedException {
        Object event = queue.poll(5, TimeUnit.SECONDS);
        assertTrue("no event within 5 s", event != null);
        return event;
    }

    /** The next event of the type; events of other types before it are passed over. */
    private <T> T nextOf(Class<T> type) throws InterruptedException {
        Object event;
        do {
            event = next();
        } while (!type.isInstance(event));
        return type.cast(event);
    }

    /** Passes over the events before this one. */
    private static void await(BlockingQueue<?> queue, Object event) throws InterruptedException {
        while (!event.equals(next(queue))) {
            // passed over
        }
    }

    /** Opens, then makes a session with these outputs (null for none) and waits until it is ready. */
    private void createSession(Surface previewSurface, Surface recordSurface, SessionConfig.ImageCbConfig previewCbConfig)
            throws Exception {
        assertEquals("opened true", next());
        mPreviewBuilders.put(new Pair<>("0", null), mCamDevice.createRequestBuilder(CameraDevice.TEMPLATE_PREVIEW, null));
        mRecordBuilders.put(new Pair<>("0", null), mCamDevice.createRequestBuilder(CameraDevice.TEMPLATE_RECORD, null));
        mCamDevice.createCaptureSession(sessionConfig(previewSurface, recordSurface, previewCbConfig, mSessionCallback));
        assertEquals("configured", next());
        assertEquals("ready", next());
    }

    private SessionConfig sessionConfig(Surface previewSurface, Surface recordSurface,
                                        SessionConfig.ImageCbConfig previewCbConfig,
                                        CamDevice.SessionStateCallback sessionCallback) {
        return new SessionConfig(
                new SessionConfig.SurfaceConfig(new SessionConfig.PreviewSurfaceConfig(previewSurface, 1, null, null, null),
                        new SessionConfig.DefaultSurfaceConfig(recordSurface, 1, null), null),
                new SessionConfig.PreviewCbConfig(previewCbConfig, null), null, null, null,
                new SessionConfig.BuilderConfig(mPreviewBuilders, null, mRecordBuilders),
                SemCameraParameter.createBuilder().setParameter(SemCameraParameter.CONTROL_SHOOTING_MODE, 0).build(),
                sessionCallback);
    }

    private class RepeatingCallback implements CamDevice.PreviewStateCallback, CamDevice.RecordStateCallback {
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
