package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.net.Uri;
import android.util.Range;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Video makers driven as a camera app drives them, on the camera of MakerTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMakerTest extends MakerTestBase {
    /**
     * Job 1: connect with preview and recorder surfaces, preview, record with a snapshot, back to
     * preview, disconnect. Each repeating request's results come back tagged with the maker's
     * shooting mode, and the snapshot reaches the picture callback as a JPEG of the asked size.
     */
    @Test
    public void videoMakerPreviewsRecordsTakesSnapshotAndDisconnects() throws Exception {
        MakerInterface maker = connect(new VideoMaker(mHandler, mContext),
                new PicCbImgSizeConfig(SIZE, null, null));

        awaitResultsOf(maker, "preview " + maker.startPreviewRepeating(), 3);
        awaitResultsOf(maker, "record " + maker.startRecordRepeating(), 3);
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0L));
        await("picture 64x48");
        awaitResultsOf(maker, "preview " + maker.startPreviewRepeating(), 3);

        maker.disconnectCamDevice();
        await("disconnected");
    }

    /**
     * Job 2: slow motion on a high-speed session previews, then records, at the fps of its range:
     * 120 fps gives bursts of 120 / 60 = 2 record requests, each at the frame duration of 120 fps.
     */
    @Test
    public void slowMotionRecordsInBurstsAtItsFps() throws Exception {
        MakerInterface maker = connect(new SlowMotionVideoMaker(mHandler, mContext), null);
        maker.setPublicSetting(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(120, 120));
        awaitResultsOf(maker, "preview " + maker.startPreviewRepeating(), 13);
        maker.setPrivateSetting(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT, true);
        CaptureResult result = awaitResultsOf(maker, "record " + maker.startRecordRepeating(), 13);
        assertEquals(1_000_000_000L / 120, result.get(CaptureResult.SENSOR_FRAME_DURATION).longValue());
        // Both requests of a burst go to the recorder; one also to the preview and, for event
        // detection, to the preview callback.
        Set<CaptureRequest> burst = new HashSet<>();
        for (long end = System.currentTimeMillis() + 5000; burst.size() < 2 && System.currentTimeMillis() < end; ) {
            burst.add(resultOf(maker, result.getSequenceId(), 13).getRequest());
        }
        assertEquals(2, burst.size());
        assertEquals(4, burst.stream().mapToInt(request -> request.getTargets().size()).sum());
        maker.disconnectCamDevice();
        await("disconnected");
    }

    /**
     * A high-speed maker repeats only at an upper AE target fps of at least 120 that is a
     * multiple of 60, for preview and record alike; with no fps range set there is nothing to
     * batch by.
     */
    @Test
    public void frcSlowMotionRepeatsOnlyAtAHighSpeedFps() throws Exception {
        MakerInterface maker = connect(new FrcSlowMotionVideoMaker(mHandler, mContext), null);
        assertThrows(InvalidOperationException.class, maker::startPreviewRepeating);
        for (int fps : new int[]{90, 150}) {
            maker.setPublicSetting(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(30, fps));
            assertEquals("startHighSpeedPreviewRepeating fail - wrong maxAeTarget(" + fps + ")",
                    assertThrows(InvalidOperationException.class, maker::startPreviewRepeating).getMessage());
            assertEquals("startHighSpeedRecordRepeating fail - wrong maxAeTarget(" + fps + ")",
                    assertThrows(InvalidOperationException.class, maker::startRecordRepeating).getMessage());
        }
    }

    /** Connects the maker with preview and recorder surfaces and waits until it is ready. */
    private MakerInterface connect(MakerInterface maker, PicCbImgSizeConfig pictureSize) throws Exception {
        Callbacks callbacks = new Callbacks();
        maker.setPreviewStateCallback(callbacks, mHandler);
        maker.setRecordStateCallback(callbacks, mHandler);
        maker.setPictureCallback(callbacks, mHandler);
        ImageReader preview = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
        ImageReader recorder = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
        maker.connectCamDevice(mCamDevice, new DeviceConfiguration().setMainPreviewSurface(preview.getSurface())
                .setRecorderSurface(recorder.getSurface()).setPicCbImgSizeConfigs(pictureSize, null, null),
                mStateCallback, mHandler);
        await("connected");
        await("ready");
        return maker;
    }

    /** Waits for the request to be applied, then for a result of it with the maker's shooting mode. */
    private CaptureResult awaitResultsOf(MakerInterface maker, String applied, int shootingMode) throws InterruptedException {
        await(applied);
        return resultOf(maker, Integer.parseInt(applied.substring(applied.indexOf(' ') + 1)), shootingMode);
    }

    private static CaptureResult resultOf(MakerInterface maker, int sequenceId, int shootingMode)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        CaptureResult result = maker.getLatestRepeatingCaptureResult();
        while (result == null || result.getSequenceId() != sequenceId) {
            assertTrue("no result of " + sequenceId, System.currentTimeMillis() < end);
            Thread.sleep(5);
            result = maker.getLatestRepeatingCaptureResult();
        }
        assertEquals(shootingMode, SemCaptureResult.get(result, SemCaptureResult.CONTROL_SHOOTING_MODE).intValue());
        return result;
    }

    /** The maker's callbacks: each event the test waits for goes into the queue as a line. */
    private class Callbacks implements MakerInterface.PreviewStateCallback, MakerInterface.RecordStateCallback,
            MakerInterface.PictureCallback {
        @Override
        public void onPreviewRequestApplied(int requestId, CamDevice camDevice) {
            mEvents.add("preview " + requestId);
        }

        @Override
        public void onPreviewRequestRemoved(int requestId, CamDevice camDevice) {
        }

        @Override
        public void onPreviewRequestError(int requestId, CamDevice camDevice) {
            mEvents.add("preview error");
        }

        @Override
        public void onRecordRequestApplied(int requestId, CamDevice camDevice) {
            mEvents.add("record " + requestId);
        }

        @Override
        public void onRecordRequestRemoved(int requestId, CamDevice camDevice) {
        }

        @Override
        public void onRecordRequestError(int requestId, CamDevice camDevice) {
            mEvents.add("record error");
        }

        @Override
        public void onShutter(Long timestamp, CamDevice camDevice) {
        }

        @Override
        public void onProgress(int progress, CamDevice camDevice) {
        }

        @Override
        public void onError(int errorReason, CamDevice camDevice) {
            mEvents.add("picture error " + errorReason);
        }

        @Override
        public void onPictureTaken(ByteBuffer byteBuffer, MakerInterface.PictureDataInfo pictureDataInfo,
                                   CamDevice camDevice) {
            byte[] jpeg = new byte[byteBuffer.remaining()];
            byteBuffer.get(jpeg);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            mEvents.add("picture " + options.outWidth + "x" + options.outHeight);
        }

        @Override
        public void onProcessingPictureTaken(ByteBuffer byteBuffer, MakerInterface.PictureDataInfo pictureDataInfo,
                                             CamDevice camDevice) {
        }

        @Override
        public void onProcessingFrameCollected(int count, CamDevice camDevice) {
        }

        @Override
        public void onPostProcessingPictureTaken(File resultFile, CamDevice camDevice) {
        }

        @Override
        public void onDraftPostProcessingPictureTaken(Uri resultUri, File resultFile, CamDevice camDevice) {
        }

        @Override
        public void onPostProcessingFrameCollectionCompleted(CamDevice camDevice) {
        }
    }
}
