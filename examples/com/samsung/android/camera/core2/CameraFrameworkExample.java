/*
 * Drives the camera framework end to end under Robolectric, in the order a camera app would. A
 * back camera with one 320x240 size is registered with the shadowed CameraManager, and the
 * post-processing service is wired into bindService. A CamDevice is then created and opened, and
 * an auto photo maker connects it, starts preview, takes a picture and disconnects. Every device,
 * state and picture callback only appends a string to one shared queue, and the test thread reads
 * it with next(), so each printed step waits for the callback it expects and the order of next()
 * calls has to follow the order callbacks arrive.
 */
package com.samsung.android.camera.core2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;

import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.database.Core2Provider;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.device.CamDeviceConfig;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.maker.MakerFactory;
import com.samsung.android.camera.core2.processor.PostProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera framework's start, as a camera app drives it: a back camera is added to the camera
 * stand-in, the maker service is bound, the camera is opened as a CamDevice, and an auto photo
 * maker made by MakerFactory connects, starts preview, takes a picture and disconnects. Each step
 * and what the picture callback got are printed.
 *
 * <p>Run with {@code mvn -B test -Dtest=CameraFrameworkExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFrameworkExample {
    /**
     * The same id goes to addCamera, to CamCapability and to openCamera; if they differ, the
     * camera opened is not the one whose characteristics were set.
     */
    private static final String CAMERA_ID = "0";
    /**
     * Serves as the one listed preview size, the one listed picture size and the preview
     * ImageReader's size, so both streams find a listed size that matches.
     */
    private static final Size SIZE = new Size(320, 240);

    /**
     * What the device and the maker report, in order.
     */
    private final BlockingQueue<String> mArrivals = new LinkedBlockingQueue<>();

    /**
     * Only connect, disconnect, connect failure and maker error are queued, so the next() after
     * connectCamDevice reads whichever of these comes first.
     */
    private final MakerInterface.StateCallback mStateCallback = new MakerInterface.StateCallback() {
        @Override
        public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
            mArrivals.add("onCamDeviceConnected");
        }

        @Override
        public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
            mArrivals.add("onCamDeviceDisconnected");
        }

        @Override
        public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
            mArrivals.add("onCamDeviceConnectFailed");
        }

        // Queues nothing, so readiness never takes a place among the printed arrivals.
        @Override
        public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
        }

        @Override
        public void onMakerError(MakerInterface maker, int error, CamDevice camDevice) {
            mArrivals.add("onMakerError(" + error + ")");
        }
    };

    /**
     * Only shutter, error and the finished picture are queued; progress and the processing
     * callbacks stay empty, which is why takePicture reads two arrivals.
     */
    private final MakerInterface.PictureCallback mPictureCallback = new MakerInterface.PictureCallback() {
        @Override
        public void onShutter(Long timestamp, CamDevice camDevice) {
            mArrivals.add("onShutter(" + timestamp + ")");
        }

        @Override
        public void onProgress(int progress, CamDevice camDevice) {
        }

        @Override
        public void onError(int errorReason, CamDevice camDevice) {
            mArrivals.add("onError(" + errorReason + ")");
        }

        @Override
        public void onPictureTaken(ByteBuffer byteBuffer, MakerInterface.PictureDataInfo info, CamDevice camDevice) {
            // remaining() counts bytes from the buffer's position to its limit; the format prints
            // as JPEG when it equals ImageFormat.JPEG, otherwise as its number, and the info is
            // expected to carry a capture result with SENSOR_TIMESTAMP.
            mArrivals.add(String.format(Locale.UK, "onPictureTaken(%d bytes, %s %dx%d, timestamp %d)", byteBuffer.remaining(),
                    info.getImageFormat() == ImageFormat.JPEG ? "JPEG" : "format " + info.getImageFormat(),
                    info.getSize().getWidth(), info.getSize().getHeight(),
                    info.getCaptureResult().get(CaptureResult.SENSOR_TIMESTAMP)));
        }

        @Override
        public void onProcessingPictureTaken(ByteBuffer byteBuffer, MakerInterface.PictureDataInfo info, CamDevice camDevice) {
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
    };

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = application.getSystemService(CameraManager.class);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        // Values are written through the Robolectric shadow because CameraCharacteristics itself
        // has no setter.
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Vendor size tables are flat (selector, width, height) triples; this single triple makes
        // CamCapability's getSizes return [320x240] for a FULL or null selector and an empty list
        // for any other selector.
        int[] sizes = {PublicMetadata.SENSOR_STREAM_TYPE_FULL, SIZE.getWidth(), SIZE.getHeight()};
        shadowCharacteristics.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_SIZES, sizes);
        shadowCharacteristics.set(SemCameraCharacteristics.SCALER_AVAILABLE_JPEG_PICTURE_SIZES, sizes);
        // Registers the id so that getCameraCharacteristics and openCamera find it; this has to
        // happen before CamCapability is built below.
        shadowOf(cameraManager).addCamera(CAMERA_ID, characteristics);
        System.out.println("added back camera " + CAMERA_ID + " with preview and picture size " + SIZE);

        // Robolectric registers no services of the manifest, so the post-processing service is
        // handed to the binding, and its database provider set up, here.
        PostProcessService service = Robolectric.buildService(PostProcessService.class).create().get();
        // Answers a bindService for this component with the binder that onBind returned, since no
        // manifest service is registered.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PostProcessService.class), service.onBind(null));
        Robolectric.setupContentProvider(Core2Provider.class, DatabaseHelper.AUTHORITY);
        MakerInterface.bindMakerService(application);
        // Runs the work the binding posted to the main looper, so that the connection callback has
        // been delivered before the bound check below.
        shadowOf(Looper.getMainLooper()).idle();
        // A non-empty list of bound connections is printed as the service being bound.
        System.out.println("bindMakerService -> " + (shadowOf(application).getBoundServiceConnections().isEmpty()
                ? "PostProcessService not bound" : "PostProcessService bound"));

        // Camera and maker callbacks run on this thread, not the test thread, so the test thread
        // can block in next() while they are delivered.
        HandlerThread cameraThread = new HandlerThread("camera");
        cameraThread.start();
        Handler handler = new Handler(cameraThread.getLooper());
        // CamCapability reads the characteristics at construction and wraps a
        // CameraAccessException in CamAccessException; of this device callback, only opened and
        // error reach the queue.
        CamDevice camDevice = CamDeviceFactory.create(new CamDeviceConfig(application,
                new CamCapability(cameraManager, CAMERA_ID), new CamDevice.StateCallback() {
                    @Override
                    public void onCameraDeviceOpened(CamDevice camDevice) {
                        mArrivals.add("onCameraDeviceOpened");
                    }

                    @Override
                    public void onCameraDeviceClosed(CamDevice camDevice) {
                    }

                    @Override
                    public void onCameraDeviceDisconnected(CamDevice camDevice) {
                    }

                    @Override
                    public void onCameraDeviceError(CamDevice camDevice, int error) {
                        mArrivals.add("onCameraDeviceError(" + error + ")");
                    }
                }, null, handler));
        // The CamDevice supplies the callback handed to openCamera; next() then waits for
        // onCameraDeviceOpened or onCameraDeviceError.
        cameraManager.openCamera(CAMERA_ID, camDevice.getCameraDeviceStateCallback(), handler);
        System.out.println("open CamDevice " + CAMERA_ID + " -> " + next());

        // The maker is given the same handler as the CamDevice.
        MakerInterface maker = MakerFactory.create(MakerFactory.MAKER_AUTO_PHOTO, handler, application);
        System.out.println("MakerFactory.create(MAKER_AUTO_PHOTO) -> " + maker.getClass().getSimpleName());
        // Set before connecting and before takePicture, so the picture's callbacks have somewhere
        // to go.
        maker.setPictureCallback(mPictureCallback, null);

        // YUV_420_888 with room for 3 images, at the listed preview size.
        ImageReader previewSurface = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
        // Configures the preview surface, the picture callback size, JPEG encoding and default
        // parameters; next() reads connected, connect failure or an error.
        maker.connectCamDevice(camDevice, new DeviceConfiguration()
                        .setMainPreviewSurface(previewSurface.getSurface())
                        .setPicCbImgSizeConfigs(new PicCbImgSizeConfig(SIZE, null, null), null, null)
                        .setPictureEncodeFormat(ImageFormat.JPEG)
                        .setParameters(new DeviceConfiguration.Parameters()),
                mStateCallback, null);
        System.out.println("connectCamDevice -> " + next());

        int sequenceId = maker.startPreviewRepeating();
        CaptureResult previewResult = null;
        // Polls every 20 ms up to 100 times, about 2 s in all, and stops at the first non-null
        // repeating result.
        for (int i = 0; i < 100 && previewResult == null; i++) {
            Thread.sleep(20);
            previewResult = maker.getLatestRepeatingCaptureResult();
        }
        System.out.println("startPreviewRepeating -> sequence " + sequenceId + ", latest preview result at timestamp "
                + (previewResult != null ? previewResult.get(CaptureResult.SENSOR_TIMESTAMP) : "none within 2 s"));

        // The next two arrivals are expected to be onShutter then onPictureTaken; an onError takes
        // one of those places instead.
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));
        System.out.println("takePicture -> " + next() + ", " + next());

        // next() expects onCamDeviceDisconnected here.
        maker.disconnectCamDevice();
        System.out.println("disconnectCamDevice -> " + next());

        camDevice.close();
        MakerInterface.unbindMakerService();
        // quitSafely lets messages already queued on the camera thread run before its looper
        // stops.
        cameraThread.quitSafely();
        System.out.println("CamDevice closed, maker service unbound");
    }

    /**
     * Waits up to 5 s and returns a marker text instead of null, so a callback that never comes
     * shows in the output rather than blocking; later reads may then print the step before.
     */
    private String next() throws InterruptedException {
        String arrival = mArrivals.poll(5, TimeUnit.SECONDS);
        return arrival != null ? arrival : "nothing within 5 s";
    }
}
