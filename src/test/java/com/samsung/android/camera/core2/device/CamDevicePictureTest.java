/*
 * Each test builds a session with a JPEG picture reader and a YUV thumbnail reader, starts
 * preview, then drives one picture path and turns every callback into a line in a blocking queue.
 * The lines carry format, decoded size and timestamp, so one string compare checks both the
 * content and the matching timestamps. Where callback threads may race, events are keyed by kind
 * or sorted before they are compared. Preview applied events are awaited in mEvents, and picture
 * events in mPictures.
 */
package com.samsung.android.camera.core2.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDevice.SessionConfig;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.standin.ShadowCaptureSessionStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/**
 * Pictures of a CamDevice on the camera stand-in, taken while preview repeats: each picture joins
 * its capture result and images by sensor timestamp before it reaches the picture callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class CamDevicePictureTest extends CamDeviceTestBase {
    /**
     * Used for the JPEG reader and expected back as the decoded size, so the encoder's output size
     * is checked, not just the buffer's info.
     */
    private static final Size PICTURE_SIZE = new Size(160, 120);

    /** Picture events as lines: kind, then what the callback got. */
    private final BlockingQueue<String> mPictures = new LinkedBlockingQueue<>();

    /**
     * Shared by the single-picture tests; the sequence id and frame number are dropped so
     * completion compares as one fixed word.
     */
    private final CamDevice.PictureCallback mPictureCallback = new CamDevice.PictureCallback() {
        @Override
        public void onShutter(Long timestamp) {
            mPictures.add("shutter " + timestamp);
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability,
                                   boolean hasThumbnailImage) {
            // The timestamp that describe adds lets the test match this picture to the shutter
            // event.
            mPictures.add("picture " + describe(pictureData) + " thumb " + hasThumbnailImage + " extra " + (extraBundle != null));
        }

        @Override
        public void onError(CaptureFailure captureFailure) {
            mPictures.add("error " + captureFailure.getReason());
        }

        @Override
        public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
            mPictures.add("completed");
        }
    };

    /** Job 1: shutter, a JPEG of the asked size with its thumbnail, then the end of the sequence. */
    @Test
    public void takePictureDeliversShutterJpegThumbnailAndSequenceEnd() throws Exception {
        startPreviewWithPictureReaders();
        mCamDevice.setPictureCallback(mPictureCallback);
        mCamDevice.takePicture(pictureOptions(true));

        // Four events are expected: shutter, picture, thumbnail and completed; the thumbnail
        // arrives through the thumbnail callback set at session start, in the same queue.
        Map<String, String> events = nextPictureEvents(4);
        // For "shutter 123" this leaves "123", which the picture and thumbnail lines must end
        // with.
        String timestamp = events.get("shutter").substring("shutter ".length());
        assertEquals("picture JPEG 160x120 " + timestamp + " thumb true extra true", events.get("picture"));
        assertEquals("thumbnail YUV 64x48 " + timestamp, events.get("thumbnail"));
        assertEquals("completed", events.get("completed"));
    }

    /**
     * Job 2: two requests in one burst, each picture with its place in the list and whether its
     * own request asked for a thumbnail.
     */
    @Test
    public void takeMultiPictureDeliversEachPictureWithIndexAndCount() throws Exception {
        startPreviewWithPictureReaders();
        mCamDevice.setMultiPictureCallback(new CamDevice.MultiPictureCallback() {
            @Override
            public void onShutter(Long timestamp) {
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage,
                                       int index, int count) {
                mPictures.add("picture " + index + "/" + count + " " + pictureData.getImageInfo().getSize()
                        + " thumb " + hasThumbnailImage);
            }

            @Override
            public void onError(CaptureFailure captureFailure, int index, int count) {
                mPictures.add("error " + index + "/" + count);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                mPictures.add("completed");
            }

            @Override
            public void onPictureDepth(ImageBuffer depthData, CamCapability camCapability) {
            }
        });
        // Only the second request asks for a thumbnail, so the test expects index 1 of 2 without
        // one, 2 of 2 with one, and a single thumbnail.
        mCamDevice.takeMultiPicture(Arrays.asList(pictureOptions(false), pictureOptions(true)));

        // The callback threads send in any order: the end of the sequence may pass a picture.
        String[] events = new String[4];
        for (int i = 0; i < events.length; i++) {
            // The thumbnail's size and timestamp are cut off, e.g. "thumbnail YUV 64x48 123"
            // becomes "thumbnail YUV", which leaves only stable text.
            events[i] = next(mPictures).toString().replaceAll("YUV.*", "YUV");
        }
        // Sorting removes the arrival order: completed comes first, then both pictures by index,
        // then the thumbnail.
        Arrays.sort(events);
        assertEquals("[completed, picture 1/2 160x120 thumb false, picture 2/2 160x120 thumb true, thumbnail YUV]",
                Arrays.toString(events));
    }

    /**
     * Job 3: a burst repeats pictures in place of the preview until it is stopped; then its
     * request is removed and the preview repeats again.
     */
    @Test
    public void burstDeliversPicturesUntilStoppedThenPreviewRepeats() throws Exception {
        startPreviewWithPictureReaders();
        mCamDevice.setBurstPictureCallback(new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage) {
                mPictures.add("picture " + describe(pictureData));
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                mPictures.add("applied " + sequenceId);
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                mPictures.add("removed " + sequenceId);
            }

            @Override
            public void onBurstRequestError(CaptureFailure captureFailure) {
                mPictures.add("error");
            }
        });
        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        builder.setMainPreview(true);
        builder.setFirstCompPic(true);
        int sequenceId = mCamDevice.startBurstPictureRepeating(builder.build());
        // The burst takes the repeating slot; the test expects state id 3 while it runs and 1
        // again once preview is back.
        assertEquals(3, mCamDevice.getRepeatingState().getId());
        await(mPictures, "applied " + sequenceId);
        // Each of the next three pictures must be a decodable 160x120 JPEG; startsWith skips the
        // timestamp, which differs each time.
        for (int i = 0; i < 3; i++) {
            assertTrue(next(mPictures).toString().startsWith("picture JPEG 160x120"));
        }

        // Stopping returns the sequence id of the preview that resumes; the burst's removal comes
        // in mPictures under the burst's own id, and the preview's applied event comes in mEvents.
        int previewSequenceId = mCamDevice.stopBurstPictureRepeating();
        await(mPictures, "removed " + sequenceId);
        assertEquals(1, mCamDevice.getRepeatingState().getId());
        await(mEvents, "applied " + previewSequenceId);
    }

    /** Job 5: a capture the camera fails reaches the picture callback's onError. */
    @Test
    public void failedCaptureReachesOnError() throws Exception {
        startPreviewWithPictureReaders();
        mCamDevice.setPictureCallback(mPictureCallback);
        ShadowCaptureSessionStandIn session = Shadow.extract(((CamDeviceImpl) mCamDevice).getCaptureSession());
        session.failNextCapture();
        mCamDevice.takePicture(pictureOptions(false));

        // A failed capture still ends its sequence: the error line comes first, then completed,
        // and the capture state is expected back at 0.
        assertEquals("error " + CaptureFailure.REASON_ERROR, next(mPictures));
        assertEquals("completed", next(mPictures));
        assertEquals(0, mCamDevice.getCaptureState());
    }

    /**
     * A session with preview, a JPEG reader in the first picture slot and a YUV thumbnail reader,
     * its thumbnail callback set, and preview repeating.
     */
    private void startPreviewWithPictureReaders() throws Exception {
        // Preview goes to mPreviewSurface; the JPEG reader at PICTURE_SIZE fills the first picture
        // slot, and the YUV reader at SIZE serves thumbnails.
        createSession(sessionConfig(mPreviewSurface.getSurface(), null, null,
                new SessionConfig.PicCbConfig(new SessionConfig.ImageCbConfig(ImageFormat.JPEG, PICTURE_SIZE, 1, null),
                        null, null),
                new SessionConfig.ImageCbConfig(ImageFormat.YUV_420_888, SIZE, 1, null), mSessionCallback));
        // Thumbnails land in mPictures too, so the tests see them mixed in with the picture
        // events.
        mCamDevice.setThumbnailCallback((thumbnailData, camCapability) ->
                mPictures.add("thumbnail " + describe(thumbnailData)));
        // One main preview request repeats; waiting for its applied event makes every picture here
        // a capture taken while preview runs.
        int sequenceId = mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create().setMainPreviewRequestCnt(1).build(),
                mRepeatingCallback);
        await(mEvents, "applied " + sequenceId);
    }

    private static CamDeviceRequestOptions pictureOptions(boolean thumbnail) {
        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        builder.setFirstCompPic(true);
        builder.setThumbnail(thumbnail);
        // The options are logged with their values, a Float among them.
        builder.put(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        return builder.build();
    }

    /** Events by kind, in whatever order the callback threads sent them. */
    private Map<String, String> nextPictureEvents(int count) throws InterruptedException {
        Map<String, String> events = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String event = next(mPictures).toString();
            // Keyed by the first word, so two events of one kind keep only the last; the count
            // must equal the number of distinct kinds.
            events.put(event.split(" ")[0], event);
        }
        return events;
    }

    /** Format, size (a JPEG's as decoded) and timestamp of a picture. */
    private static String describe(ImageBuffer imageBuffer) {
        String format = "YUV";
        Size size = imageBuffer.getImageInfo().getSize();
        // Only a JPEG is decoded; a YUV buffer reports the size from its ImageInfo.
        if (imageBuffer.getImageInfo().getFormat() == ImageFormat.JPEG) {
            // capacity and rewind read the whole buffer from its start, whatever position an
            // earlier read left.
            byte[] bytes = new byte[imageBuffer.capacity()];
            imageBuffer.rewind();
            imageBuffer.get(bytes);
            try {
                // ImageIO.read returns null for bytes it can't read, so getWidth then throws and
                // the catch reports undecodable.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                format = "JPEG";
                size = new Size(image.getWidth(), image.getHeight());
            } catch (Exception e) {
                format = "undecodable";
            }
        }
        // E.g. "JPEG 160x120 123456", the form the tests compare against.
        return format + " " + size + " " + imageBuffer.getImageInfo().getTimestamp();
    }
}
