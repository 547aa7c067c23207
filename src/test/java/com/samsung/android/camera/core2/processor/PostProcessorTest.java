/*
 * Runs the post processor against Robolectric's service binding, content providers and main
 * looper. setUp binds PostProcessService's binder through the application shadow, installs
 * core2.db's provider and the host media provider, and registers the recorder with the
 * process-wide PictureProcessorManager; tearDown undoes this in reverse. Each test binds through
 * MakerInterface, then either hands in a sequence or leaves draft files behind. It then polls with
 * await, since the work runs on the processor's own thread. Results are checked on disk, in
 * core2.db and in MediaStore through query.
 */
package com.samsung.android.camera.core2.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.database.Core2Provider;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.host.HostMediaProvider;
import com.samsung.android.camera.core2.host.ShadowSdCardStorageManager;
import com.samsung.android.camera.core2.node.NodeTestData;
import com.samsung.android.camera.core2.processor.ProcessRequest.Sequence;
import com.samsung.android.camera.core2.processor.ProcessRequest.Usage;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.media.SemExtendedFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Post processing as MakerInterface.bindMakerService starts it: PictureProcessorManager's
 * PostProcessor with PostProcessService bound through the application, core2.db through its
 * provider and MediaStore through the host's media provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdCardStorageManager.class)
public class PostProcessorTest {
    /**
     * An absolute host path where the recovery test plants drafts; it is cleared both before and
     * after each test.
     */
    private static final Path SECURE_DIRECTORY = Paths.get("/data/sec/camera");
    /**
     * Puts the LLHDR merge mode above the condition bit shift and a count of 3 in the low bits,
     * giving (mode << shift) | 3. postProcess hands in exactly three resource frames to match.
     */
    private static final int LLHDR_3 = PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE << PublicMetadata.CONTROL_DS_CONDITION_MODE_BIT_SHIFT_CNT | 3;

    @Rule
    public TemporaryFolder mTemporaryFolder = new TemporaryFolder();

    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * Serves as both the per-sequence process callback and the manager's status callback.
     */
    private final Recorder mRecorder = new Recorder();
    private PostProcessService mService;
    private Core2Provider mCore2Provider;
    private CamCapability mCamCapability;

    @Before
    public void setUp() throws Exception {
        // Drafts that other tests' post processors had not yet removed would be recovered here.
        clearSecureDirectory();
        // Registering the created service's binder makes a bindService for that component reach
        // this instance.
        mService = Robolectric.buildService(PostProcessService.class).create().get();
        shadowOf(mApplication).setComponentNameAndServiceForBindService(
                new ComponentName(mApplication, PostProcessService.class), mService.onBind(null));
        mCore2Provider = Robolectric.setupContentProvider(Core2Provider.class, DatabaseHelper.AUTHORITY);
        Robolectric.setupContentProvider(HostMediaProvider.class, "media");
        mCamCapability = NodeTestData.backCamera();
        // PictureProcessorManager is shared across tests, so the recorder must be removed again in
        // tearDown.
        PictureProcessorManager.getInstance().addPostProcessorStatusCallback(mRecorder);
    }

    @After
    public void tearDown() throws Exception {
        // Removed first, so the unbind below reports nothing into this test's recorder.
        PictureProcessorManager.getInstance().removePostProcessorStatusCallback(mRecorder);
        // Unbinding waits for the queue, as unbindFinishesTheQueueFirst shows, so no work runs
        // over into the next test.
        unbindMakerServiceAndWait();
        // Runs what the unbind posted to the main looper before the shadows and provider are
        // reset.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSdCardStorageManager.reset();
        mCore2Provider.shutdown();
        clearSecureDirectory();
    }

    private static void clearSecureDirectory() throws IOException {
        if (Files.exists(SECURE_DIRECTORY)) {
            // Deletes only the directory's direct entries; the directory itself stays.
            try (var files = Files.list(SECURE_DIRECTORY)) {
                files.forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * The draft is saved and reported before the collection, the three frames are merged and
     * encoded into the result file with a core2.db row and a MediaStore item, the service is in the
     * foreground meanwhile with the queue's progress in its notification, and the post thread's
     * callbacks come in PostProcessor's order.
     */
    @Test
    public void postProcessesASequenceIntoTheResultFile() throws Exception {
        // Under Robolectric the external storage directory is a host folder, so the JPEG can be
        // read back with ImageIO.
        File resultFile = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/night.jpg");
        bindMakerService();
        Sequence<ImageBuffer> sequence = postProcess(resultFile);

        // ready is the last event the post thread reports for the queue.
        await(() -> mRecorder.mEvents.contains("ready"));
        // Progress goes 33, 66, 100 over three frames. Each progress callback sees the
        // notification one step behind, 0/0 then 1/3 then 2/3, and completion sees 3/3.
        assertEquals(Arrays.asList("active", "progress 33 notified 0/0", "progress 66 notified 1/3",
                "progress 100 notified 2/3", "completed " + resultFile + " notified 3/3", "ready"), mRecorder.mPostThreadEvents);
        // The draft is reported before the sequence's collection completes; postProcess withholds
        // the frames until then.
        assertTrue(mRecorder.mEvents.indexOf("draft saved " + resultFile)
                < mRecorder.mEvents.indexOf("collected " + sequence.getId()));
        // The foreground notification uses id 100, the same id notified() reads; by the end the
        // service has left the foreground.
        assertEquals(100, shadowOf(mService).getLastForegroundNotificationId());
        assertTrue(shadowOf(mService).isForegroundStopped());

        BufferedImage picture = ImageIO.read(resultFile);
        assertEquals(NodeTestData.SIZE.getWidth(), picture.getWidth());
        assertEquals(resultFile.getPath(), query(DatabaseHelper.CORE2_FILES_TABLE_URI, "_data").get(0));
        // is_pending reads "0", so the MediaStore item has been published.
        assertEquals(Arrays.asList("night.jpg", "0"),
                query(MediaStore.Images.Media.getContentUri("external_primary"), "_display_name", "is_pending"));
    }

    /**
     * A draft, its recovery file and its core2.db row left behind as by a crash become the picture
     * when the next PostProcessor starts, in a result folder that does not exist yet.
     */
    @Test
    public void recoversADraftLeftByACrash() throws Exception {
        // The Recovered folder does not exist yet, so recovery has to create it.
        File resultFile = new File(Environment.getExternalStorageDirectory(), "DCIM/Recovered/lost.jpg");
        Files.createDirectories(SECURE_DIRECTORY);
        Path draft = SECURE_DIRECTORY.resolve("lost_temp.jpg");
        // Sits next to the draft in the same directory, under the draft's name with a prefix.
        Path recovery = SECURE_DIRECTORY.resolve("!@#$%^lost_temp.jpg");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", draft.toFile());
        ContentValues values = new ContentValues();
        values.put("_data", recovery.toString());
        values.put("sef_file_type", 2928);
        // The row points at the recovery file; the recovery must rewrite its _data to the result
        // path.
        Uri core2Uri = mApplication.getContentResolver().insert(DatabaseHelper.CORE2_FILES_TABLE_URI, values);
        // Six fields joined by "||": a media URI, the text null, the draft path, the result path,
        // the core2.db row's URI and the media URI again. The 7 that ends the media URI reappears
        // as group_id below.
        Files.write(recovery, String.join("||", "content://secmedia/media/7", "null", draft.toString(),
                resultFile.getPath(), core2Uri.toString(), "content://secmedia/media/7").getBytes(StandardCharsets.UTF_8));
        // Read before binding, because the recovery moves the draft and deletes it.
        byte[] draftBytes = Files.readAllBytes(draft);

        bindMakerService();

        // Polls until the core2.db row's _data names the result file.
        await(() -> resultFile.getPath().equals(query(core2Uri, "_data").get(0)));
        // The result file holds the draft's bytes unchanged.
        assertArrayEquals(draftBytes, Files.readAllBytes(resultFile.toPath()));
        assertFalse(Files.exists(draft) || Files.exists(recovery));
        assertEquals(Arrays.asList("lost.jpg", "7"),
                query(MediaStore.Images.Media.getContentUri("external_primary"), "_display_name", "group_id"));
    }

    /**
     * Unbinding with a sequence queued lets the queue finish before the service is unbound.
     */
    @Test
    public void unbindFinishesTheQueueFirst() throws Exception {
        File resultFile = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/queued.jpg");
        bindMakerService();
        postProcess(resultFile);

        // There is no wait for ready here: the unbind itself must block until the queued sequence
        // is done.
        unbindMakerServiceAndWait();

        assertTrue(mRecorder.mEvents.contains("completed " + resultFile + " notified 3/3"));
        assertTrue(resultFile.length() > 0);
    }

    /**
     * A picture whose result file is on a mounted SD card is saved there through the card's
     * MediaStore volume, and the SEF data added to it is found again.
     */
    @Test
    public void savesToAnSdCardWithSefData() throws Exception {
        // The folder is named like a volume id and is mounted below as the SD card, with its raw
        // path.
        File sdCard = mTemporaryFolder.newFolder("ABCD-1234");
        ShadowSdCardStorageManager.mountSdCard("ABCD-1234", sdCard, new File("/mnt/media_rw/ABCD-1234"));
        File resultFile = new File(sdCard, "DCIM/Camera/sd.jpg");
        bindMakerService();
        postProcess(resultFile);

        await(() -> mRecorder.mEvents.contains("ready"));
        // The SEF data is found in the file on the card.
        assertTrue(SemExtendedFormat.hasData(resultFile, 2561));
        assertNotNull(ImageIO.read(resultFile));
        // The card's MediaStore volume is the id in lower case, and the item's volume_name says
        // the same.
        assertEquals(Arrays.asList("sd.jpg", "abcd-1234"),
                query(MediaStore.Images.Media.getContentUri("abcd-1234"), "_display_name", "volume_name"));
    }

    private void bindMakerService() {
        MakerInterface.bindMakerService(mApplication);
        // Idling the main looper delivers the service connection that the bind set up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void unbindMakerServiceAndWait() throws InterruptedException {
        MakerInterface.unbindMakerService();
        // The shadow lists connections once they are unbound, so a non-empty list means unbinding
        // has finished.
        await(() -> !shadowOf(mApplication).getUnboundServiceConnections().isEmpty());
    }

    /**
     * A low-light HDR sequence of three frames and its draft, handed in as a maker does; the frames
     * once the draft is saved, so that the sequence can't complete before.
     */
    private Sequence<ImageBuffer> postProcess(File resultFile) throws InterruptedException {
        // A JPEG sequence at the frames' size whose result goes to resultFile, with the LLHDR
        // condition packed above.
        Sequence<ImageBuffer> sequence = new Sequence<>(ImageFormat.JPEG, NodeTestData.SIZE, resultFile,
                new DynamicShotInfo(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE, LLHDR_3, 0, 0),
                new ConcurrentHashMap<>(), false);
        PictureProcessorManager manager = PictureProcessorManager.getInstance();
        // Set before the first request so the draft report already reaches the recorder.
        manager.setPostProcessCallback(sequence.getId(), mRecorder);
        // The draft picture is the first request of the sequence.
        manager.process(sequence.nextRequest(Usage.DRAFT_IMAGE, NodeTestData.frame(50), mCamCapability));
        await(() -> mRecorder.mEvents.contains("draft saved " + resultFile));
        for (int i = 1; i <= 3; i++) {
            // Three resource frames, 10, 20 and 30, matching the count of 3 in LLHDR_3.
            manager.process(sequence.nextRequest(Usage.RESOURCE_IMAGE, NodeTestData.frame(i * 10), mCamCapability));
        }
        return sequence;
    }

    /**
     * The first row's columns as text.
     */
    private List<String> query(Uri uri, String... columns) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor; a null cursor or no rows leaves the list empty.
        try (Cursor cursor = mApplication.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < columns.length; i++) {
                    // getString returns any column as text, so is_pending 0 comes back as "0".
                    values.add(cursor.getString(i));
                }
            }
        }
        return values;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 tries 50 ms apart, about 15 seconds. The final assert re-evaluates the
        // condition, so a timeout fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Records the callbacks, with the notification's progress where the post thread reports.
     */
    private class Recorder implements ProcessCallback, ProcessorStatusCallback {
        /**
         * Synchronized because the post thread appends while the test thread reads with contains
         * and indexOf.
         */
        private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
        private final List<String> mPostThreadEvents = Collections.synchronizedList(new ArrayList<>());

        /**
         * Post-thread events go to both lists, so mPostThreadEvents holds just their order while
         * mEvents interleaves them with the others.
         */
        private void onPostThread(String event) {
            mEvents.add(event);
            mPostThreadEvents.add(event);
        }

        private String notified() {
            // Reads notification 100's progress and maximum from its extras, as "progress/max", or
            // "null" when no such notification has been posted.
            Notification notification = shadowOf(mApplication.getSystemService(NotificationManager.class)).getNotification(100);
            return notification == null ? "null" : notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        }

        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress) {
            onPostThread("progress " + progress + " notified " + notified());
        }

        @Override
        public void onProcessError(int sequenceId) {
            onPostThread("error " + sequenceId);
        }

        @Override
        public void onRequestCollectionCompleted(int sequenceId) {
            // Logged only in mEvents, so its place relative to the draft report can be compared.
            mEvents.add("collected " + sequenceId);
        }

        @Override
        public void onDraftPictureSaved(int sequenceId, Uri draftUri, File resultFile) {
            mEvents.add("draft saved " + resultFile);
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> processResult, File resultFile) {
            onPostThread("completed " + resultFile + " notified " + notified());
        }

        @Override
        public void onProcessorActive() {
            onPostThread("active");
        }

        @Override
        public void onProcessorReady() {
            onPostThread("ready");
        }
    }
}
