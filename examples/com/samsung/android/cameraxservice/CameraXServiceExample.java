/*
 * Drives CameraXService through its AIDL interface under Robolectric. A front camera "1" is
 * registered, and the service is built and its binder from onBind wrapped with Stub.asInterface.
 * The client then initializes processor 2 with two ImageReaders as outputs, pushes two preview
 * frames and one picture into the surfaces the service returns, sets a parameter and
 * deinitializes. The client callback and both readers' listeners append to one queue that next()
 * reads in arrival order, each read waiting up to 5 s. The service surfaces are asked for only
 * after initialize, and the picture's capture result is sent before the picture frame.
 */
package com.samsung.android.cameraxservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.samsung.android.camera.standin.ShadowImageReaderStandIn;
import com.samsung.android.cameraxservice.core.CameraXService;
import com.samsung.android.cameraxservice.data.CaptureResultConfig;
import com.samsung.android.cameraxservice.data.ProcessParameters;
import com.samsung.android.cameraxservice.data.ProcessorConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera x service's start: Robolectric builds CameraXService and binds it, and a client with
 * the beauty processor (2) sends it two preview frames of different grey and a picture with its
 * capture result, sets a parameter and deinitializes. Each callback and each frame that reaches
 * the client is printed.
 *
 * <p>Run with {@code mvn -B test -Dtest=CameraXServiceExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraXServiceExample {
    private static final int PROCESSOR_BEAUTY = 2;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    /**
     * Used both as the picture frame's timestamp and as SENSOR_TIMESTAMP in its capture result, so
     * the two carry the same value.
     */
    private static final long PICTURE_TIMESTAMP = 5_000_000L;

    /**
     * What reaches the client, in order: callbacks and frames on its output surfaces.
     */
    private final BlockingQueue<String> mArrivals = new LinkedBlockingQueue<>();

    /**
     * A Stub is a Binder, so it fits into the Bundle with putBinder and is passed back as the
     * first argument of each later service call.
     */
    private final ICameraXServiceCallback.Stub mCallback = new ICameraXServiceCallback.Stub() {
        @Override
        public void onInitialized() {
            mArrivals.add("onInitialized");
        }

        @Override
        public void onDeinitialized() {
            mArrivals.add("onDeinitialized");
        }

        @Override
        public void onError(int error, String message) {
            mArrivals.add(String.format(Locale.UK, "onError(%d, %s)", error, message));
        }

        @Override
        public void onProcessCompleted() {
            mArrivals.add("onProcessCompleted");
        }
    };

    @Test
    public void run() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // The id "1" here matches the camera id given in ProcessorConfig.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", characteristics);
        // The readers' listeners run on this thread, so the test thread can block in next() while
        // frames arrive.
        HandlerThread clientThread = new HandlerThread("client");
        clientThread.start();
        Handler clientHandler = new Handler(clientThread.getLooper());

        ServiceController<CameraXService> controller = Robolectric.buildService(CameraXService.class).create();
        // asInterface on a binder from the same process returns the local stub, so calls go
        // straight to the service without parcelling.
        ICameraXService service = ICameraXService.Stub.asInterface(controller.get().onBind(new Intent()));
        System.out.println("bound CameraXService");

        ImageReader previewOutput = clientOutput("preview", clientHandler);
        ImageReader pictureOutput = clientOutput("picture", clientHandler);
        Bundle info = new Bundle();
        info.putBinder("ClientCallback", mCallback);
        // next() expects onInitialized, or onError if initialization fails.
        service.initialize(new ProcessorConfig(PROCESSOR_BEAUTY, "1", WIDTH, HEIGHT, WIDTH, HEIGHT, 1,
                previewOutput.getSurface(), pictureOutput.getSurface()), info);
        System.out.println("initialize(processor " + PROCESSOR_BEAUTY + ") -> " + next());

        Surface servicePreview = service.getServicePreviewSurface(mCallback);
        for (int grey : new int[]{0x40, 0xc0}) {
            // Each pixel is opaque grey: grey * 0x010101 repeats the value in red, green and blue,
            // so 0x40 gives 0xff404040 and 0xc0 gives 0xffc0c0c0, and the timestamps differ
            // (1000064 and 1000192).
            ShadowImageReaderStandIn.deliver(servicePreview, 1_000_000L + grey, (x, y) -> 0xff000000 | grey * 0x010101);
            System.out.println("preview frame of grey " + grey + " sent -> " + next());
        }

        Surface servicePicture = service.getServicePictureSurface(mCallback);
        service.prepareProcess(mCallback, captureResult(), 90);
        service.prepareCaptureResult(mCallback, 0, captureResult());
        // Red carries y and green carries x, a gradient; the two reads expect the processed
        // picture frame and onProcessCompleted, in whichever order they arrive.
        ShadowImageReaderStandIn.deliver(servicePicture, PICTURE_TIMESTAMP, (x, y) -> 0xff000000 | (y << 16) | (x << 8));
        System.out.println("picture sent with its capture result -> " + next() + ", " + next());

        service.setProcessorParameter(mCallback, new ProcessParameters("default_beauty_level", 6));
        System.out.println("setProcessorParameter(default_beauty_level, 6) sent");

        // next() expects onDeinitialized.
        service.deInitialize(mCallback);
        System.out.println("deInitialize -> " + next());

        controller.destroy();
        clientThread.quitSafely();
        System.out.println("service destroyed");
    }

    /**
     * A client output surface: an image reader that reports each frame drawn on it.
     */
    private ImageReader clientOutput(String name, Handler handler) {
        // With room for 2 images, each image has to be closed after reading; try-with-resources
        // closes it, otherwise acquireNextImage fails once both are held.
        ImageReader reader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(r -> {
            try (Image image = r.acquireNextImage()) {
                mArrivals.add(String.format(Locale.UK, "%s frame %dx%d, mean luma %d, on the client's %s surface", name,
                        image.getWidth(), image.getHeight(), meanLuma(image), name));
            }
        }, handler);
        return reader;
    }

    /**
     * Averages plane 0 (luma) over width times height, indexing by row stride so row padding is
     * skipped and masking with 0xFF so bytes read as 0 to 255; a uniform 0x40 plane gives 64.
     */
    private static long meanLuma(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                sum += plane.getBuffer().get(y * plane.getRowStride() + x) & 0xFF;
            }
        }
        return sum / ((long) image.getWidth() * image.getHeight());
    }

    /**
     * The capture result of the picture, as the client's camera would hand it over.
     */
    private static CaptureResultConfig captureResult() {
        CameraMetadataNative metadata = new CameraMetadataNative();
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, PICTURE_TIMESTAMP);
        return new CaptureResultConfig(metadata, 0);
    }

    private String next() throws InterruptedException {
        String arrival = mArrivals.poll(5, TimeUnit.SECONDS);
        return arrival != null ? arrival : "nothing within 5 s";
    }
}
