package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.device.CamDeviceConfig;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A video maker driven as a camera app drives it, on camera "0" of the camera stand-in. The
 * maker's callbacks put lines into one queue, so the test reads them in the order they came.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMakerTest {
    private static final Size SIZE = new Size(64, 48);

    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private CamDevice mCamDevice;

    @Before
    public void openCamDevice() throws Exception {
        CameraManager cameraManager = mContext.getSystemService(CameraManager.class);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        int[] sizes = {0, SIZE.getWidth(), SIZE.getHeight()};
        shadowCharacteristics.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_SIZES, sizes);
        shadowCharacteristics.set(SemCameraCharacteristics.SCALER_AVAILABLE_JPEG_PICTURE_SIZES, sizes);
        shadowCharacteristics.set(SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS,
                new int[]{30, SIZE.getWidth(), SIZE.getHeight()});
        shadowOf(cameraManager).addCamera("0", characteristics);
        mHandlerThread = new HandlerThread("Maker");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        CamDevice.StateCallback opened = new CamDevice.StateCallback() {
            @Override
            public void onCameraDeviceOpened(CamDevice camDevice) {
                mEvents.add("opened");
            }

            @Override
            public void onCameraDeviceClosed(CamDevice camDevice) {
            }

            @Override
            public void onCameraDeviceDisconnected(CamDevice camDevice) {
            }

            @Override
            public void onCameraDeviceError(CamDevice camDevice, int error) {
            }
        };
        mCamDevice = CamDeviceFactory.create(new CamDeviceConfig(mContext, new CamCapability(cameraManager, "0"),
                opened, null, mHandler));
        cameraManager.openCamera("0", mCamDevice.getCameraDeviceStateCallback(), mHandler);
        await("opened");
    }

    @After
    public void closeCamDevice() {
        mCamDevice.close();
        mHandlerThread.quitSafely();
    }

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
                callbacks, mHandler);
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

    /** Passes over the events before this one. */
    private void await(String event) throws InterruptedException {
        String next;
        do {
            next = mEvents.poll(5, TimeUnit.SECONDS);
            assertTrue("no " + event + " within 5 s", next != null);
        } while (!event.equals(next));
    }

    /** The maker's callbacks: each event the test waits for goes into the queue as a line. */
    private class Callbacks implements MakerInterface.StateCallback, MakerInterface.PreviewStateCallback,
            MakerInterface.RecordStateCallback, MakerInterface.PictureCallback {
        @Override
        public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
            mEvents.add("connected");
        }

        @Override
        public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
            mEvents.add("disconnected");
        }

        @Override
        public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
            mEvents.add("connectFailed");
        }

        @Override
        public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
            mEvents.add("ready");
        }

        @Override
        public void onMakerError(MakerInterface maker, int error, CamDevice camDevice) {
            mEvents.add("error " + error);
        }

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
