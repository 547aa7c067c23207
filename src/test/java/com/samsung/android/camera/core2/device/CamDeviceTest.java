package com.samsung.android.camera.core2.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDevice.SessionConfig;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.exception.CamDeviceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Open, preview, record, triggers, stop and close of a CamDevice on the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CamDeviceTest extends CamDeviceTestBase {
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
     * Job 4: a high-speed session repeats preview, then record, in batches of the asked count at
     * the fps of the builders' target range: each result tells the frame duration of 120 fps.
     */
    @Test
    public void highSpeedPreviewAndRecordRepeatAtTheRequestedFps() throws Exception {
        ImageReader recorder = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
        openAndMakeBuilders();
        Range<Integer> fps = new Range<>(120, 120);
        mPreviewBuilders.values().forEach(builder -> builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps));
        mRecordBuilders.values().forEach(builder -> builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps));
        mCamDevice.createHighSpeedCaptureSession(sessionConfig(mPreviewSurface.getSurface(), recorder.getSurface(), null,
                mSessionCallback));
        assertEquals("configured", next());

        int previewSequenceId = mCamDevice.startHighSpeedPreviewRepeating(
                CamDeviceRequestCnt.create().setMainPreviewRequestCnt(2).build(), mRepeatingCallback);
        assertBatchOfTwoAt120Fps(previewSequenceId, false);
        int recordSequenceId = mCamDevice.startHighSpeedRecordRepeating(
                CamDeviceRequestCnt.create().setMainPreviewRequestCnt(2).setRecordRequestCnt(2).build(), mRepeatingCallback);
        assertEquals(2, mCamDevice.getRepeatingState().getId());
        assertBatchOfTwoAt120Fps(recordSequenceId, true);
    }

    /** Four results of the sequence: two requests in turn, each at 120 fps, recording or not. */
    private void assertBatchOfTwoAt120Fps(int sequenceId, boolean recording) throws InterruptedException {
        Set<CaptureRequest> requests = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            TotalCaptureResult result;
            do {
                result = nextOf(TotalCaptureResult.class);
            } while (result.getSequenceId() != sequenceId);
            assertEquals(1_000_000_000L / 120, result.get(CaptureResult.SENSOR_FRAME_DURATION).longValue());
            assertEquals(recording ? 2 : 1, result.getRequest().getTargets().size());
            requests.add(result.getRequest());
        }
        assertEquals(2, requests.size());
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

    /** Opens, then makes a session with these outputs (null for none) and waits until it is ready. */
    private void createSession(Surface previewSurface, Surface recordSurface, SessionConfig.ImageCbConfig previewCbConfig)
            throws Exception {
        createSession(sessionConfig(previewSurface, recordSurface, previewCbConfig, mSessionCallback));
    }

    private SessionConfig sessionConfig(Surface previewSurface, Surface recordSurface,
                                        SessionConfig.ImageCbConfig previewCbConfig,
                                        CamDevice.SessionStateCallback sessionCallback) {
        return sessionConfig(previewSurface, recordSurface, previewCbConfig, null, null, sessionCallback);
    }
}
