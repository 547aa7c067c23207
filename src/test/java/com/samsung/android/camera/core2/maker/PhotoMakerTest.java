package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Environment;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.database.Core2Provider;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.device.CamDeviceConfig;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.host.HostMediaProvider;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.processor.PostProcessService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Photo makers as a camera app drives them, each built directly on camera "0" of the camera
 * stand-in, with a preview of 64x48 and pictures of the same size. Every callback puts a line into
 * one queue, so a test reads the events in the order they came.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoMakerTest {
    private static final Size SIZE = new Size(64, 48);
    /** Low-light HDR of three pictures, which the test device's LLHDR node merges. */
    private static final int LLHDR_3 = PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE
            << PublicMetadata.CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT | 3;

    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final ImageReader mPreviewSurface = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private CamDevice mCamDevice;
    private byte[] mPicture;

    private final MakerInterface.StateCallback mStateCallback = new MakerInterface.StateCallback() {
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
        }

        @Override
        public void onMakerError(MakerInterface maker, int error, CamDevice camDevice) {
            mEvents.add("makerError " + error);
        }
    };

    private final MakerInterface.PictureCallback mPictureCallback = new MakerInterface.PictureCallback() {
        @Override
        public void onShutter(Long timestamp, CamDevice camDevice) {
        }

        @Override
        public void onProgress(int progress, CamDevice camDevice) {
        }

        @Override
        public void onError(int errorReason, CamDevice camDevice) {
            mEvents.add("error " + errorReason);
        }

        @Override
        public void onPictureTaken(ByteBuffer byteBuffer, MakerInterface.PictureDataInfo info, CamDevice camDevice) {
            mEvents.add(picture("picture", byteBuffer, info));
        }

        @Override
        public void onProcessingPictureTaken(ByteBuffer byteBuffer, MakerInterface.PictureDataInfo info, CamDevice camDevice) {
            mEvents.add(picture("processing picture", byteBuffer, info));
        }

        @Override
        public void onProcessingFrameCollected(int count, CamDevice camDevice) {
            mEvents.add("collected " + count);
        }

        @Override
        public void onPostProcessingPictureTaken(File resultFile, CamDevice camDevice) {
            mEvents.add("post processing picture " + resultFile.getName());
        }

        @Override
        public void onDraftPostProcessingPictureTaken(Uri resultUri, File resultFile, CamDevice camDevice) {
            mEvents.add("draft " + resultFile.getName());
        }

        @Override
        public void onPostProcessingFrameCollectionCompleted(CamDevice camDevice) {
            mEvents.add("collection completed");
        }
    };

    @Before
    public void openCamDevice() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        int[] sizes = {PublicMetadata.SENSOR_STREAM_TYPE_FULL, SIZE.getWidth(), SIZE.getHeight()};
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_SIZES, sizes);
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_JPEG_PICTURE_SIZES, sizes);
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);

        mHandlerThread = new HandlerThread("PhotoMakerTest");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mCamDevice = CamDeviceFactory.create(new CamDeviceConfig(RuntimeEnvironment.getApplication(),
                new CamCapability(cameraManager, "0"), new CamDevice.StateCallback() {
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
                }, null, mHandler));
        cameraManager.openCamera("0", mCamDevice.getCameraDeviceStateCallback(), mHandler);
        await("opened");
    }

    @After
    public void closeCamDevice() {
        mCamDevice.close();
        mHandlerThread.quitSafely();
    }

    /**
     * Job 1: the maker connects, repeats preview with results, takes a picture whose JPEG the
     * picture callback gets, and disconnects.
     */
    @Test
    public void sportsMakerConnectsPreviewsTakesAPictureAndDisconnects() throws Exception {
        SportsPhotoMaker maker = new SportsPhotoMaker(mHandler, RuntimeEnvironment.getApplication());
        maker.setPictureCallback(mPictureCallback, null);
        connect(maker);

        maker.startPreviewRepeating();
        for (int i = 0; i < 50 && maker.getLatestRepeatingCaptureResult() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(maker.getLatestRepeatingCaptureResult());

        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));
        await("picture JPEG 64x48");
        assertEquals(SIZE.getWidth(), ImageIO.read(new ByteArrayInputStream(mPicture)).getWidth());

        maker.disconnectCamDevice();
        await("disconnected");
    }

    /**
     * Job 2: a processing picture of a low-light HDR shot collects its three frames, which the
     * in-process processor merges; the maker encodes the result as the processing picture.
     */
    @Test
    public void autoMakerProcessesAMultiFramePictureInProcess() throws Exception {
        AutoPhotoMaker maker = new AutoPhotoMaker(mHandler, RuntimeEnvironment.getApplication());
        maker.setPictureCallback(mPictureCallback, null);
        connect(maker);
        maker.startPreviewRepeating();

        maker.takeProcessingPicture(new DynamicShotInfo(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, LLHDR_3, 0, 0));

        await("collected 33");
        await("collected 66");
        await("collected 100");
        await("processing picture JPEG 64x48");
        maker.disconnectCamDevice();
        await("disconnected");
    }

    /**
     * Job 3: a post-processing picture has its frames collected once its draft is saved (from R
     * on the draft is only in the vendor media database, so no draft URI reaches the client), and
     * the post-processing service merges the three frames into the result file.
     */
    @Test
    public void autoMakerPostProcessesAMultiFramePictureIntoTheResultFile() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PostProcessService service = Robolectric.buildService(PostProcessService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PostProcessService.class), service.onBind(null));
        Robolectric.setupContentProvider(Core2Provider.class, DatabaseHelper.AUTHORITY);
        Robolectric.setupContentProvider(HostMediaProvider.class, "media");
        MakerInterface.bindMakerService(application);
        shadowOf(Looper.getMainLooper()).idle();
        AutoPhotoMaker maker = new AutoPhotoMaker(mHandler, application);
        maker.setPictureCallback(mPictureCallback, null);
        connect(maker);
        maker.startPreviewRepeating();
        File resultFile = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/night.jpg");

        maker.takePostProcessingPicture(new DynamicShotInfo(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, LLHDR_3, 0, 0),
                resultFile);

        await("collection completed");
        await("post processing picture night.jpg");
        assertEquals(SIZE.getWidth(), ImageIO.read(resultFile).getWidth());
        maker.disconnectCamDevice();
        await("disconnected");
        MakerInterface.unbindMakerService();
        // The service is unbound once the post processor has finished its queue.
        for (int i = 0; i < 100 && shadowOf(application).getUnboundServiceConnections().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Job 4: the out-focus shot goes through the out-focus node and the JPEG node into its result
     * file, which the out-focus event callback gets after the shutter and the 100% progress.
     */
    @Test
    public void outFocusMakerTakesItsShotIntoTheResultFile() throws Exception {
        OutFocusPhotoMaker maker = new OutFocusPhotoMaker(mHandler, RuntimeEnvironment.getApplication());
        maker.setOutFocusEventCallback(new MakerInterface.OutFocusEventCallback() {
            @Override
            public void onCaptureProgress(int progress, int state, CamDevice camDevice) {
                mEvents.add("capture progress " + progress);
            }

            @Override
            public void onProgress(int progress, CamDevice camDevice) {
                mEvents.add("progress " + progress);
            }

            @Override
            public void onShutter(Long timestamp, CamDevice camDevice) {
                mEvents.add("shutter");
            }

            @Override
            public void onOutFocusCaptureResult(File resultFile, int state, CamDevice camDevice) {
                mEvents.add("result " + resultFile.getName() + " state " + state);
            }

            @Override
            public void onError(int error, CamDevice camDevice) {
                mEvents.add("error " + error);
            }
        }, null);
        connect(maker);
        maker.startPreviewRepeating();
        File resultFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outfocus.jpg");

        maker.takePicture(resultFile);

        await("shutter");
        await("progress 100");
        await("result outfocus.jpg state 0");
        assertEquals(SIZE.getWidth(), ImageIO.read(resultFile).getWidth());
        maker.disconnectCamDevice();
        await("disconnected");
    }

    private void connect(PhotoMakerBase maker) throws Exception {
        maker.connectCamDevice(mCamDevice, new DeviceConfiguration()
                        .setMainPreviewSurface(mPreviewSurface.getSurface())
                        .setPicCbImgSizeConfigs(new PicCbImgSizeConfig(SIZE, null, null), null, null)
                        .setPictureEncodeFormat(ImageFormat.JPEG)
                        .setParameters(new DeviceConfiguration.Parameters()),
                mStateCallback, null);
        await("connected");
    }

    private String picture(String kind, ByteBuffer byteBuffer, MakerInterface.PictureDataInfo info) {
        mPicture = new byte[byteBuffer.remaining()];
        byteBuffer.get(mPicture);
        return String.format("%s %s %dx%d", kind, info.getImageFormat() == ImageFormat.JPEG ? "JPEG" : info.getImageFormat(),
                info.getSize().getWidth(), info.getSize().getHeight());
    }

    /**
     * Waits for the event, skipping those before it.
     */
    private void await(String event) throws InterruptedException {
        String next;
        do {
            next = mEvents.poll(5, TimeUnit.SECONDS);
        } while (next != null && !next.equals(event));
        assertEquals(event, next);
    }
}
