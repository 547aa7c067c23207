/*
 * Gives each maker test one back camera "0" registered with Robolectric's camera manager, opens it
 * as a CamDevice whose callbacks run on a dedicated handler thread, and closes both after the
 * test. The two callback objects here, and the subclasses' own callbacks, turn events into lines
 * in mEvents. await reads that queue on the test thread, so a test starts an action on the maker
 * and then waits for the named events in the order they arrive. openCamDevice runs before each
 * test through @Before, so mCamDevice and mHandler are set before any test body uses them.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.device.CamDeviceConfig;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the maker tests share: camera "0" of the camera stand-in, a back camera with preview,
 * picture and video sizes of 64x48, opened as a CamDevice on a handler thread. Every callback puts
 * a line into one queue, so a test reads the events in the order they came.
 */
abstract class MakerTestBase {
    /**
     * Every preview, picture and video size registered below is this one size, and the subclasses
     * check results against it.
     */
    static final Size SIZE = new Size(64, 48);

    /**
     * Callbacks add to the queue from the handler thread while the test thread polls it, so it
     * must be a thread-safe queue; its blocking poll also gives await its timeout.
     */
    final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Created in openCamDevice on mHandlerThread's looper, and handed to the device and the makers
     * so their callbacks are posted there.
     */
    Handler mHandler;
    CameraManager mCameraManager;
    CamDevice mCamDevice;
    private HandlerThread mHandlerThread;

    /**
     * Turns each maker state change into a line; the error line carries the error code, so its
     * text varies with the code.
     */
    final MakerInterface.StateCallback mStateCallback = new MakerInterface.StateCallback() {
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
            mEvents.add("makerError " + error);
        }
    };

    /**
     * Records only "opened", the event open waits for; closed, disconnected and error events are
     * dropped.
     */
    final CamDevice.StateCallback mDeviceStateCallback = new CamDevice.StateCallback() {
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

    @Before
    public void openCamDevice() throws Exception {
        mCameraManager = mContext.getSystemService(CameraManager.class);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Going through Robolectric's shadow lets the keys below, vendor keys included, be set
        // directly on the characteristics.
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Each size list is a stream type followed by a width and a height, here one 64x48 entry;
        // the same array serves both preview and JPEG picture sizes.
        int[] sizes = {PublicMetadata.SENSOR_STREAM_TYPE_FULL, SIZE.getWidth(), SIZE.getHeight()};
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_PREVIEW_SIZES, sizes);
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_JPEG_PICTURE_SIZES, sizes);
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS,
                new int[]{30, SIZE.getWidth(), SIZE.getHeight()});
        // Registers the characteristics under id "0", the id that CamCapability and open use.
        shadowOf(mCameraManager).addCamera("0", characteristics);

        mHandlerThread = new HandlerThread("Maker");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // The config carries mDeviceStateCallback and mHandler, so the "opened" line that open
        // waits for is added on the handler thread.
        open(CamDeviceFactory.create(new CamDeviceConfig(mContext, new CamCapability(mCameraManager, "0"),
                mDeviceStateCallback, null, mHandler)));
    }

    /** Opens camera "0" for the device, which the test then holds. */
    void open(CamDevice camDevice) throws Exception {
        // Stored before openCamera so the field already holds this device when its state callback
        // fires; a test that swaps devices calls open again.
        mCamDevice = camDevice;
        mCameraManager.openCamera("0", mCamDevice.getCameraDeviceStateCallback(), mHandler);
        await("opened");
    }

    @After
    public void closeCamDevice() {
        // Closes whichever device open stored last, including one a test opened in place of the
        // default.
        mCamDevice.close();
        // quitSafely still runs the messages that are already due before the looper stops.
        mHandlerThread.quitSafely();
    }

    /** Passes over the events before this one. */
    void await(String event) throws InterruptedException {
        String next;
        do {
            // Each poll has its own 5 s limit, so the whole wait can run longer while other events
            // keep arriving; skipped events are removed, so a later await for one of them will not
            // find it.
            next = mEvents.poll(5, TimeUnit.SECONDS);
            assertTrue("no " + event + " within 5 s", next != null);
        } while (!event.equals(next));
    }
}
