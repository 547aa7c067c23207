/*
 * Binds CameraXService under Robolectric and drives it through the ICameraXService binder
 * interface with one or more Client objects. setUp registers front camera "0" with a sensor
 * orientation of 270, starts the client handler thread that the output readers deliver on, creates
 * the service and wraps its binder. tearDown destroys the service and stops that thread. Tests
 * initialize a processor, read the events the service sends back through the client callback, push
 * frames into surfaces owned by the service, and check the frames that arrive on the client's
 * preview and picture readers. Some tests read ProcessorImpl singleton fields by reflection to
 * check the chosen mode and the beauty settings.
 */
package com.samsung.android.cameraxservice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.os.RemoteException;
import android.view.Surface;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.standin.ShadowImageReaderStandIn;
import com.samsung.android.cameraxservice.ICameraXService;
import com.samsung.android.cameraxservice.ICameraXServiceCallback;
import com.samsung.android.cameraxservice.data.CaptureResultConfig;
import com.samsung.android.cameraxservice.data.ProcessParameters;
import com.samsung.android.cameraxservice.data.ProcessorConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The service as Android binds it, driven through ICameraXService by a client whose output
 * surfaces are image readers.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraXServiceTest {
    /**
     * Both readers and every size in the processor config use 64x48.
     */
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    private ServiceController<CameraXService> mController;
    private ICameraXService mService;
    private HandlerThread mClientThread;
    private Client mClient;

    /**
     * A client: its callback records what the service reports, and its output readers what the
     * service draws.
     */
    private class Client extends ICameraXServiceCallback.Stub {
        /**
         * Each callback becomes one string. next waits up to 5 seconds, so a missing callback
         * returns null and fails the assert instead of hanging the test.
         */
        final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
        final BlockingQueue<Image> mPreviewFrames = new LinkedBlockingQueue<>();
        final BlockingQueue<Image> mPictureFrames = new LinkedBlockingQueue<>();
        /**
         * Fields initialize in declaration order, so these readers are created after the queues
         * they feed. mClientThread must already be running, which setUp ensures by starting it
         * before creating a Client.
         */
        final ImageReader mPreviewOutput = output(mPreviewFrames);
        final ImageReader mPictureOutput = output(mPictureFrames);
        DeathRecipient mDeathRecipient;

        private ImageReader output(BlockingQueue<Image> frames) {
            // maxImages is 2, so each frame must be closed after reading to free a slot for the
            // next one.
            ImageReader reader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2);
            // The listener runs on the client thread and moves each arriving frame into the given
            // queue.
            reader.setOnImageAvailableListener(r -> frames.add(r.acquireNextImage()), new Handler(mClientThread.getLooper()));
            return reader;
        }

        void initialize(int processorId) throws RemoteException {
            Bundle info = new Bundle();
            // The service finds this client's callback in the bundle under "ClientCallback".
            info.putBinder("ClientCallback", this);
            // Passes the processor id, camera id "0", the 64x48 sizes, and the preview and picture
            // reader surfaces as the service's output targets.
            mService.initialize(new ProcessorConfig(processorId, "0", WIDTH, HEIGHT, WIDTH, HEIGHT, 2,
                    mPreviewOutput.getSurface(), mPictureOutput.getSurface()), info);
        }

        String next() throws InterruptedException {
            return mEvents.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onInitialized() {
            mEvents.add("onInitialized");
        }

        @Override
        public void onDeinitialized() {
            mEvents.add("onDeinitialized");
        }

        @Override
        public void onError(int error, String message) {
            mEvents.add("onError " + error + " " + message);
        }

        @Override
        public void onProcessCompleted() {
            mEvents.add("onProcessCompleted");
        }

        /**
         * A local binder never dies by itself; the recipient is kept so the test can kill it.
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            mDeathRecipient = recipient;
        }
    }

    @Before
    public void setUp() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Registers camera "0" with the system CameraManager, so the "0" in the processor config
        // resolves to this front camera.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);

        mClientThread = new HandlerThread("client");
        mClientThread.start();
        mController = Robolectric.buildService(CameraXService.class).create();
        // Wrapping the binder from onBind with asInterface gives the same interface a remote
        // client uses, but here the calls stay in process.
        mService = ICameraXService.Stub.asInterface(mController.get().onBind(new Intent()));
        mClient = new Client();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the client thread stops, so readers still have their
        // looper while the service shuts down.
        mController.destroy();
        mClientThread.quitSafely();
    }

    private static CaptureResultConfig result(long timestamp) {
        // Only the sensor timestamp is set. The tests give it the same value as the timestamp of
        // the frame they deliver, which ties a result to its picture.
        CameraMetadataNative metadata = new CameraMetadataNative();
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        return new CaptureResultConfig(metadata, 1);
    }

    @Test
    public void initializesTheKnownProcessorsOnly() throws Exception {
        // Ids 1, 2 and 3 each initialize and deinitialize cleanly. Id 9 below is none of them and
        // fails with error 3.
        for (int processorId : new int[]{1, 2, 3}) {
            mClient.initialize(processorId);
            assertEquals("processor " + processorId, "onInitialized", mClient.next());
            mService.deInitialize(mClient);
            assertEquals("onDeinitialized", mClient.next());
        }

        mClient.initialize(9);
        assertEquals("onError 3 initializing of ProcessorImpl is failed", mClient.next());
    }

    /**
     * Frames of two grey levels reach the client's preview reader with their own luma on every
     * pixel, drawn through the front camera's transform over the whole window.
     */
    @Test
    public void previewFramesReachTheClientsPreviewSurface() throws Exception {
        for (int processorId : new int[]{2, 3}) {
            mClient.initialize(processorId);
            assertEquals("onInitialized", mClient.next());
            Surface previewSurface = mService.getServicePreviewSurface(mClient);

            for (int grey : new int[]{0x40, 0xc0}) {
                // The pixel colour is opaque with equal red, green and blue: grey 0x40 gives
                // 0xff404040, whose luma is 0x40.
                ShadowImageReaderStandIn.deliver(previewSurface, 1000L + grey, (x, y) -> 0xff000000 | grey * 0x010101);
                Image frame = mClient.mPreviewFrames.poll(5, TimeUnit.SECONDS);
                assertNotNull("processor " + processorId, frame);
                ByteBuffer luma = frame.getPlanes()[0].getBuffer();
                for (int i = 0; i < WIDTH * HEIGHT; i++) {
                    // A tolerance of 2 allows for rounding in the RGB-to-YUV conversion.
                    assertEquals("processor " + processorId + " grey " + grey, grey, luma.get(i) & 0xFF, 2);
                }
                // Closing frees the reader slot; with maxImages 2, unclosed frames would block
                // later ones.
                frame.close();
            }

            mService.deInitialize(mClient);
            assertEquals("onDeinitialized", mClient.next());
        }
    }

    @Test
    public void aPictureWithItsResultReachesThePictureSurfaceAndOneWithoutFails() throws Exception {
        mClient.initialize(2);
        assertEquals("onInitialized", mClient.next());
        Surface pictureSurface = mService.getServicePictureSurface(mClient);

        // prepareProcess gives the condition result and a rotation of 90. prepareCaptureResult
        // gives the result for picture index 0 with the same timestamp as the frame delivered
        // next.
        mService.prepareProcess(mClient, result(2000L), 90);
        mService.prepareCaptureResult(mClient, 0, result(2000L));
        ShadowImageReaderStandIn.deliver(pictureSurface, 2000L, (x, y) -> 0xff808080);
        assertEquals("onProcessCompleted", mClient.next());
        Image picture = mClient.mPictureFrames.poll(5, TimeUnit.SECONDS);
        assertNotNull(picture);
        assertEquals(WIDTH, picture.getWidth());
        assertEquals(HEIGHT, picture.getHeight());
        picture.close();

        mService.prepareProcess(mClient, result(3000L), 90);
        // No prepareCaptureResult is given for 3000, so this picture has no result and processing
        // fails with error 2.
        ShadowImageReaderStandIn.deliver(pictureSurface, 3000L, (x, y) -> 0xff808080);
        assertEquals("onError 2 processImage of ProcessorImpl is failed", mClient.next());
    }

    /**
     * The mode of a dynamic shot is the upper half of its condition: the low-light HDR condition
     * (mode 30, two pictures) gives one frame after the second picture, by the LLHDR chain.
     */
    @Test
    public void aDynamicShotRunsTheChainOfItsMode() throws Exception {
        mClient.initialize(1);
        assertEquals("onInitialized", mClient.next());
        Surface pictureSurface = mService.getServicePictureSurface(mClient);
        CaptureResultConfig condition = result(4000L);
        // The condition is followed by two capture results, indices 0 and 1, one per picture, each
        // timestamped to match its frame.
        condition.getMetadataNative().set(CaptureResultKey.RESULT_DYNAMIC_SHOT_CONDITION, (30 << 16) | 2);
        condition.getMetadataNative().set(CaptureResultKey.RESULT_DYNAMIC_SHOT_EXTRA_INFO, 0);

        mService.prepareProcess(mClient, condition, 0);
        mService.prepareCaptureResult(mClient, 0, result(4000L));
        mService.prepareCaptureResult(mClient, 1, result(5000L));
        ShadowImageReaderStandIn.deliver(pictureSurface, 4000L, (x, y) -> 0xff808080);
        ShadowImageReaderStandIn.deliver(pictureSurface, 5000L, (x, y) -> 0xff808080);
        // Two pictures give a single completion and a single output frame.
        assertEquals("onProcessCompleted", mClient.next());
        assertNotNull(mClient.mPictureFrames.poll(5, TimeUnit.SECONDS));
        // mProcessSequence is read by reflection, and its mode shows which chain processed the
        // shot.
        ProcessRequest.Sequence<?> sequence = ReflectionHelpers.getField(ProcessorImpl.getInstance(), "mProcessSequence");
        assertEquals(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, sequence.getMode());
    }

    @Test
    public void parametersReachTheBeautyProcessor() throws Exception {
        mClient.initialize(2);
        assertEquals("onInitialized", mClient.next());

        // Both parameters are sent before any other call, and the service serves them in order
        // ahead of the surface request.
        mService.setProcessorParameter(mClient, new ProcessParameters("support_smart_beauty", true));
        mService.setProcessorParameter(mClient, new ProcessParameters("default_beauty_level", 5));
        // Served in order on one thread: once the surface is back, the parameters are set.
        mService.getServicePreviewSurface(mClient);
        BeautyNodeBase node = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ProcessorImpl.getInstance(), "mBeautyProcessor"), "mNode");
        assertTrue(node.getSmartBeautyEnable());
        assertEquals(5, node.getBeautyFaceRetouchLevel());
    }

    @Test
    public void clientsAreTornDownOnDeInitializeAndOnDeath() throws Exception {
        mClient.initialize(2);
        assertEquals("onInitialized", mClient.next());
        mService.deInitialize(mClient);
        assertEquals("onDeinitialized", mClient.next());
        // After deInitialize the binder is no longer a known client, so this call reports error 3
        // through the same callback.
        mService.setProcessorParameter(mClient, new ProcessParameters("default_beauty_level", 5));
        assertEquals("onError 3 can't find client", mClient.next());

        // Initializing again before deInitialize tears the running session down and serves the
        // new one under the same binder.
        mClient.initialize(2);
        assertEquals("onInitialized", mClient.next());
        // Initializing with processor 3 while processor 2 is running first deinitializes the old
        // session, so two events follow in that order.
        mClient.initialize(3);
        assertEquals("onDeinitialized", mClient.next());
        assertEquals("onInitialized", mClient.next());
        mService.deInitialize(mClient);
        assertEquals("onDeinitialized", mClient.next());

        // A second Client has its own readers and its own event queue, separate from mClient.
        Client other = new Client();
        other.initialize(3);
        assertEquals("onInitialized", other.next());
        // Calling the kept recipient acts as if the client process died, and the service tears
        // that client down as it does on deInitialize.
        other.mDeathRecipient.binderDied();
        assertEquals("onDeinitialized", other.next());
    }
}
