/*
 * Drives each kind of photo maker end to end on the camera opened by MakerTestBase: connect with a
 * 64x48 preview surface and 64x48 JPEG pictures, start preview, take a shot, disconnect. Each test
 * waits, through the shared event queue, for the callback lines its shot should produce, and then
 * checks the delivered image by decoding it with ImageIO. mPictureCallback and picture() write the
 * picture's format and size into the queue and keep its bytes in mPicture, which a test reads only
 * after the matching await. The post-processing test also binds PostProcessService and registers
 * content providers before it builds its maker, and the ARCore test replaces the base camera with
 * one shared with an ARCore session.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.util.Size;
import android.view.Surface;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.database.Core2Provider;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.device.CamDeviceFactory;
import com.samsung.android.camera.core2.host.HostMediaProvider;
import com.samsung.android.camera.core2.processor.PostProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Photo makers as a camera app drives them, each built directly on the camera of MakerTestBase,
 * with a preview of 64x48 and pictures of the same size.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoMakerTest extends MakerTestBase {
    /** Low-light HDR of three pictures, which the test device's LLHDR node merges. */
    private static final int LLHDR_3 = PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE
            << PublicMetadata.CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT | 3;

    /**
     * Up to three 64x48 YUV images; connect passes its surface as the main preview target.
     */
    private final ImageReader mPreviewSurface = ImageReader.newInstance(SIZE.getWidth(), SIZE.getHeight(), ImageFormat.YUV_420_888, 3);
    /**
     * Written on the handler thread by picture() just before the line is queued; putting the line
     * into a BlockingQueue happens-before taking it out, so the test thread sees these bytes after
     * await returns.
     */
    private byte[] mPicture;

    /**
     * Only errors, pictures and frame or collection progress become lines; shutter and progress
     * are ignored.
     */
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
            // Only the file name goes into the line, so tests await e.g. "post processing picture
            // night.jpg".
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

    /**
     * Job 1: the maker connects, repeats preview with results, takes a snapshot of the preview (the
     * camera's frame, whose red follows x and green y), takes a picture whose JPEG the picture
     * callback gets, and disconnects.
     */
    @Test
    public void sportsMakerConnectsPreviewsTakesAPictureAndDisconnects() throws Exception {
        SportsPhotoMaker maker = new SportsPhotoMaker(mHandler, mContext);
        maker.setPictureCallback(mPictureCallback, null);
        connect(maker);

        maker.startPreviewRepeating();
        // Waits up to 50 × 20 ms = 1 s for the first repeating result.
        for (int i = 0; i < 50 && maker.getLatestRepeatingCaptureResult() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(maker.getLatestRepeatingCaptureResult());

        // A one-slot array, because the anonymous callback cannot assign a local variable.
        byte[][] snapshot = new byte[1][];
        maker.setPreviewSnapShotCallback(new MakerInterface.PreviewSnapShotCallback() {
            @Override
            public void onPreviewSnapShotTaken(ByteBuffer byteBuffer, Size size, CamDevice camDevice) {
                snapshot[0] = new byte[byteBuffer.remaining()];
                byteBuffer.get(snapshot[0]);
                mEvents.add("snapshot " + size);
            }

            @Override
            public void onError(CamDevice camDevice) {
                mEvents.add("snapshot error");
            }
        }, null);
        // Completes when the line carries the size, "snapshot 64x48".
        maker.takePreviewSnapShot();
        await("snapshot " + SIZE);
        int width = SIZE.getWidth();
        int height = SIZE.getHeight();
        // Full-range luma: red weighs 77 and green 150 of 256.
        assertEquals(77 * (width - 1) / 256.0, (snapshot[0][width - 1] & 0xFF) - (snapshot[0][0] & 0xFF), 1);
        // Index 47 × 64 = 3008 is the first pixel of the last row, assuming rows of exactly 64
        // bytes.
        assertEquals(150 * (height - 1) / 256.0, (snapshot[0][(height - 1) * width] & 0xFF) - (snapshot[0][0] & 0xFF), 1);

        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));
        // Matches the text picture() builds from the picture's format and size.
        await("picture JPEG 64x48");
        // Decoding the bytes proves they are a readable JPEG of the right width.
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
        AutoPhotoMaker maker = new AutoPhotoMaker(mHandler, mContext);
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
        // Creates the service in-process; its binder is then returned to any bindService call for
        // that component.
        PostProcessService service = Robolectric.buildService(PostProcessService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PostProcessService.class), service.onBind(null));
        // The maker's database and the media store are served by these providers, registered under
        // their authorities.
        Robolectric.setupContentProvider(Core2Provider.class, DatabaseHelper.AUTHORITY);
        Robolectric.setupContentProvider(HostMediaProvider.class, "media");
        MakerInterface.bindMakerService(application);
        // Runs the main looper so the service connection is delivered before the maker is built.
        shadowOf(Looper.getMainLooper()).idle();
        // Built on the application, the same context the service binding was set up on.
        AutoPhotoMaker maker = new AutoPhotoMaker(mHandler, application);
        maker.setPictureCallback(mPictureCallback, null);
        connect(maker);
        maker.startPreviewRepeating();
        // The result path lies under DCIM/Camera of external storage.
        File resultFile = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/night.jpg");

        maker.takePostProcessingPicture(new DynamicShotInfo(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, LLHDR_3, 0, 0),
                resultFile);

        // The collection must complete before the result file is reported.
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
        OutFocusPhotoMaker maker = new OutFocusPhotoMaker(mHandler, mContext);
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
        // The result file lies in the app's private files directory.
        File resultFile = new File(mContext.getFilesDir(), "outfocus.jpg");

        maker.takePicture(resultFile);

        // Awaits shutter, then 100% progress, then the result, skipping earlier progress lines.
        await("shutter");
        await("progress 100");
        await("result outfocus.jpg state 0");
        assertEquals(SIZE.getWidth(), ImageIO.read(resultFile).getWidth());
        maker.disconnectCamDevice();
        await("disconnected");
    }

    /**
     * Job 5: on a device shared with ARCore, the ARCore maker previews with ARCore's own surface as
     * the only target of its repeating request; the surface ends with the session.
     */
    @Test
    public void arCoreMakerPreviewsOnArCoresSurface() throws Exception {
        // The base device is closed here because open replaces mCamDevice, and the @After method
        // closes only the device stored last.
        mCamDevice.close();
        SharedCamera sharedCamera = new SharedCamera();
        // The factory builds a device bound to the ARCore session and shared camera; open waits
        // for it to report opened.
        open(CamDeviceFactory.create(mContext, new Session(), sharedCamera, mDeviceStateCallback,
                new CamCapability(mCameraManager, "0"), mHandler));
        ArCoreBasicPhotoMaker maker = new ArCoreBasicPhotoMaker(mHandler, mContext);
        // No main preview surface is configured, so ARCore's surface can be the request's only
        // target.
        maker.connectCamDevice(mCamDevice, new DeviceConfiguration().setParameters(new DeviceConfiguration.Parameters()),
                mStateCallback, null);
        await("connected");

        maker.startPreviewRepeating();
        for (int i = 0; i < 50 && maker.getLatestRepeatingCaptureResult() == null; i++) {
            Thread.sleep(20);
        }
        Surface arCoreSurface = sharedCamera.getArCoreSurfaces().get(0);
        assertTrue(maker.getLatestRepeatingCaptureResult().getRequest().containsTarget(arCoreSurface));
        assertEquals(1, maker.getLatestRepeatingCaptureResult().getRequest().getTargets().size());

        maker.disconnectCamDevice();
        await("disconnected");
        // After disconnect the ARCore surface has been released.
        assertFalse(arCoreSurface.isValid());
    }

    /**
     * Connects with the 64x48 preview surface, 64x48 pictures and JPEG encoding, and returns once
     * "connected" arrives.
     */
    private void connect(PhotoMakerBase maker) throws Exception {
        maker.connectCamDevice(mCamDevice, new DeviceConfiguration()
                        .setMainPreviewSurface(mPreviewSurface.getSurface())
                        .setPicCbImgSizeConfigs(new PicCbImgSizeConfig(SIZE, null, null), null, null)
                        .setPictureEncodeFormat(ImageFormat.JPEG)
                        .setParameters(new DeviceConfiguration.Parameters()),
                mStateCallback, null);
        await("connected");
    }

    /**
     * Copies the buffer's remaining bytes into mPicture before building the line, because the
     * bytes must be read while the callback still owns the buffer.
     */
    private String picture(String kind, ByteBuffer byteBuffer, MakerInterface.PictureDataInfo info) {
        mPicture = new byte[byteBuffer.remaining()];
        byteBuffer.get(mPicture);
        // Locale.UK keeps the digits stable; a JPEG is named, and any other format appears as its
        // number.
        return String.format(Locale.UK, "%s %s %dx%d", kind, info.getImageFormat() == ImageFormat.JPEG ? "JPEG" : info.getImageFormat(),
                info.getSize().getWidth(), info.getSize().getHeight());
    }
}
