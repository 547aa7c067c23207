package com.samsung.android.camera.core2.processor;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.DynamicShotInfo.DynamicShotMode;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.processor.nodeContoller.PppNodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager.SDCardStorageAwareFile;
import com.samsung.android.camera.core2.processor.util.SEFInterface;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBufferPool;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.MutableReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PostProcessor extends ProcessorBase {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessor.class.getSimpleName());
    /**
     * VERSION 30 is for Android 11
     */
    private static final int R_OS_VERSION = 30;
    private static final Path ROOT_DATA_DIRECTORY_PATH = Paths.get("/data");
    private static final Path SECURE_DIRECTORY_PATH = ROOT_DATA_DIRECTORY_PATH.resolve("sec/camera");
    private static final Uri SEC_MEDIA_PROVIDER_URI = Uri.parse("content://secmedia/media");

    private final Context mContext;
    private final DirectBufferPool mProcessMainBufferPool;
    private final DirectBufferPool mProcessSubBufferPool;
    private final SDCardStorageVolumeManager mSDCardStorageVolumeManager;
    /**
     * Holds drafts that are saved but not yet claimed by completeSequence or errorSequence. Its
     * monitor also guards mLateDraftImageHandleRequestMap.
     */
    private final SparseArray<DraftImageFileInfo> mSequenceIdDraftImageFileInfoMap = new SparseArray<>();
    /**
     * An instruction for a draft still being saved when its sequence ends. It is REMOVE when a
     * result was saved and RECOVERY when the sequence failed. SavingDraftImageTask consumes it and
     * removes it.
     */
    private final SparseArray<LateDraftImageHandleRequest> mLateDraftImageHandleRequestMap = new SparseArray<>();
    private final ReentrantLock mRequestStackLock = new ReentrantLock();
    private final Condition mRequestStackCondition = mRequestStackLock.newCondition();
    private final ProcessSequenceStack<PostProcessRequest> mRequestStack = new ProcessSequenceStack<>();
    private final PostProcessThread mPostProcessThread;
    private final ProcessRequestCollectionTracker mProcessRequestCollectionTracker = new ProcessRequestCollectionTracker();
    private final ProcessCallbackSequencer mProcessCallbackSequencer = new ProcessCallbackSequencer();
    private final ScheduledExecutorService mSavingDraftImageThreadPool = Executors.newSingleThreadScheduledExecutor();
    private final PostProcessorServiceConnection mServiceConnection = new PostProcessorServiceConnection();

    private PostProcessNotification mPostProcessNotification;
    private ProcessCallback mProcessorCallback;
    private ProcessorStatusCallback mProcessorStatusCallback;
    private int mTotalRequestCount;
    private int mProcessedRequestCount;
    private boolean mIsPostProcessorActivated = false;
    private volatile PostProcessThreadExitState mThreadExitState = PostProcessThreadExitState.NONE;

    /**
     * Throws InvalidOperationException when binding fails. The service arrives later through
     * mServiceConnection, so an early sequence may find none. A failure to create the notification
     * is only logged. The thread starts last, after the pools and managers it uses.
     */
    public PostProcessor(Context context) {
        super(new PppNodeController(context));
        PLog.i(TAG, "PostProcess(context %s)", context);
        mContext = context;
        try {
            mPostProcessNotification = new PostProcessNotification(context);
        } catch (Exception exception) {
            PLog.e(TAG, "PostProcessor - can't create PostProcessNotification : " + exception);
        }
        Intent bindIntent = new Intent(context, PostProcessService.class);
        if (!context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            throw new InvalidOperationException("PostProcessor can't bind service");
        }
        mSDCardStorageVolumeManager = new SDCardStorageVolumeManager(context);
        mProcessMainBufferPool = new DirectBufferPool(context);
        mProcessSubBufferPool = new DirectBufferPool(context, 1, 2);
        MotionPhotoManager.getInstance().onCreate();

        mPostProcessThread = new PostProcessThread();
        mPostProcessThread.start();
    }

    /**
     * Blocks the caller until the current blocking sequence ends. It then holds the post thread
     * before its next sequence until resume() or resumeAfter().
     */
    public void pause() {
        mPostProcessThread.waitForNextSequenceState(PostProcessSequenceState.PAUSED);
    }

    public void resume() {
        mPostProcessThread.notifySequenceStateChanged(PostProcessSequenceState.PAUSED, 0);
    }

    /**
     * Returns null when millisDelay is 0 or less, or after the thread has shut down its scheduler.
     */
    public ScheduledFuture resumeAfter(long millisDelay) {
        return mPostProcessThread.notifySequenceStateChanged(PostProcessSequenceState.PAUSED, millisDelay);
    }

    private void unbindService() {
        PLog.i(TAG, "unbindService");
        mContext.unbindService(mServiceConnection);
    }

    /**
     * Only asks for an exit. The thread leaves once the stack is empty between sequences.
     */
    public void tryDeinitialize() {
        PLog.i(TAG, "tryDeinitialize");
        mPostProcessThread.requestExit();
    }

    /**
     * May block while the thread leaves an idle wait. Returns false once the thread has exited.
     */
    public boolean tryRecycle() {
        boolean isRecyclable = mPostProcessThread.cancelExitRequest();
        PLog.i(TAG, "tryRecycle - " + isRecyclable);
        return isRecyclable;
    }

    public void setProcessorCallback(ProcessCallback callback) {
        mProcessorCallback = callback;
    }

    public void setProcessorStatusCallback(ProcessorStatusCallback processorStatusCallback) {
        mProcessorStatusCallback = processorStatusCallback;
    }

    public void prepareMotionPhotoPPP(int sequenceId, long timeStamp, int deviceOrientation) {
        MotionPhotoManager.getInstance().prepareMotionPhotoPPP(sequenceId, timeStamp, deviceOrientation);
    }

    /**
     * Save Draft one by one, decide Post Processing and stack
     *
     * @param processRequest received data and request information
     */
    public void process(ProcessRequest<ImageBuffer> processRequest) {
        PLog.i(TAG, "%s process sequenceId %d processCount %d/%d", processRequest.getUsage(),
                processRequest.getSequenceId(), processRequest.getCurrentProcessCount(),
                processRequest.getTotalProcessCount());

        // Tracked before dispatch, and the switch below reads getUsage() after this call.
        if (mProcessRequestCollectionTracker.trackAndCheckIfCollected(processRequest)) {
            mProcessCallbackSequencer.forwardCallbackByRequestCollectionCompleted(
                    processRequest.getSequenceId(), mProcessorCallback);
        }

        switch (processRequest.getUsage()) {
            case DRAFT_IMAGE:
                saveDraftImage(processRequest);
                break;
            case RESOURCE_IMAGE:
            case ERROR:
                addPostProcessRequestAndNotify(PostProcessRequest.asPostProcessRequest(
                        mNodeController.getNodeChainKey(processRequest.getMode()),
                        processRequest, mProcessMainBufferPool, mProcessSubBufferPool,
                        mContext.getFilesDir()));
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Draft images are saved sequentially on a single thread pool.
     *
     * @param processRequest received data and request information
     */
    private void saveDraftImage(ProcessRequest<ImageBuffer> processRequest) {
        try {
            // The single-thread executor saves drafts in submission order, off the caller's
            // thread. After endThread has shut it down, a rejected task is only logged, and no
            // draft event reaches the sequencer for that id.
            mSavingDraftImageThreadPool.submit(new SavingDraftImageTask(processRequest));
        } catch (RejectedExecutionException e) {
            PLog.w(TAG, "can't submit SavingDraftImageTask with sequence(id %d)", processRequest.getSequenceId());
        }
    }

    private void addPostProcessRequestAndNotify(PostProcessRequest postProcessRequest) {
        mRequestStackLock.lock();
        try {
            mRequestStack.add(postProcessRequest);
            // Wakes the post thread only if it is waiting for requests.
            mRequestStackCondition.signal(); // If no element in queue, it will wake up to handle a PostProcessRequest

            countTotalRequest(postProcessRequest);
        } finally {
            mRequestStackLock.unlock();
        }
    }

    /**
     * Called under mRequestStackLock. The total grows by a sequence's full count on its first
     * request, where currentProcessCount is 1. An error in a mode without incomplete merge takes
     * off the steps that won't come: with a total of 5 and an error at count 2, the total drops by
     * 3. An error with count 0 changes nothing.
     */
    private void countTotalRequest(PostProcessRequest postProcessRequest) {
        if (postProcessRequest.isErrorRequest()
                && !NodeController.isSupportIncompleteMerge(postProcessRequest.getMode())) {
            if (postProcessRequest.getCurrentProcessCount() > 0) {
                mTotalRequestCount -= (postProcessRequest.getTotalProcessCount()
                        - postProcessRequest.getCurrentProcessCount());
            }
        } else {
            if (postProcessRequest.getCurrentProcessCount() == 1) {
                mTotalRequestCount += postProcessRequest.getTotalProcessCount();
            }
        }
    }

    /**
     * Runs on the post-process thread before the first request is taken. It handles drafts left by
     * a process that ended before their sequences finished.
     */
    private void recoveryDraftImageFiles() {
        if (!Files.exists(SECURE_DIRECTORY_PATH)) {
            return;
        }
        mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();

        /** find draft image data file in secure directory */
        try {
            Files.walkFileTree(SECURE_DIRECTORY_PATH, new FileVisitor<Path>() {
                // Matches fake draft files made by SavingDraftImageTask: that prefix, at least one
                // character, then a .jpg, .jpeg or .heic extension.
                private PathMatcher mDraftImageFileMatcher = FileSystems.getDefault()
                        .getPathMatcher("regex:^(!@#\\$%\\^).+\\.(jpg|jpeg|heic)$");

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Only the top level of the secure directory is scanned. Subdirectories are
                    // skipped.
                    return dir.equals(SECURE_DIRECTORY_PATH) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (mDraftImageFileMatcher.matches(file.getFileName())) {
                        recoveryDraftImageFile(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            PLog.e(TAG, "recoveryDraftImageFiles is failed : " + e);
        }
    }

    private void recoveryDraftImageFile(Path fakeDraftImageFilePath) {
        /** restore data from fake draft image data file */
        String[] draftImageFileDataElements;
        try {
            draftImageFileDataElements = new String(Files.readAllBytes(fakeDraftImageFilePath),
                    StandardCharsets.UTF_8).split("\\|\\|");
        } catch (Exception e) {
            PLog.e(TAG, "recoveryDraftImageFile is failed : can't read %s, %s",
                    fakeDraftImageFilePath, e);
            FileUtils.deleteFiles(fakeDraftImageFilePath);
            return;
        }

        // With fewer than four fields there is no real draft path or result path, so only the fake
        // file is deleted.
        if (draftImageFileDataElements.length < 4) {
            PLog.e(TAG, "recoveryDraftImageFile is failed : %s has invalid data with Elements %s",
                    fakeDraftImageFilePath, Arrays.toString(draftImageFileDataElements));
            FileUtils.deleteFiles(fakeDraftImageFilePath);
            return;
        }

        Uri replacedUri = Uri.parse(draftImageFileDataElements[0]);
        Uri originUri = Uri.parse(draftImageFileDataElements[1]);
        Path realDraftImageFilePath = Paths.get(draftImageFileDataElements[2]);
        Path resultImageFilePath = Paths.get(draftImageFileDataElements[3]);

        // The result path is converted to the real draft's extension, so the recovered file
        // matches the format actually stored.
        String draftImageFileExt = FileUtils.extractFileExtension(realDraftImageFilePath.toString());
        Path resultImageFileFilePathWithDraftImageFileExt =
                FileUtils.convertFileExtension(resultImageFilePath, draftImageFileExt);

        Uri core2Uri = null;
        // The fifth field is optional. The sixth is read only from R on.
        if (draftImageFileDataElements.length > 4) {
            core2Uri = Uri.parse(draftImageFileDataElements[4]);
        }
        Uri secMPUri = null;
        if (Build.VERSION.SDK_INT >= R_OS_VERSION && draftImageFileDataElements.length > 5) {
            secMPUri = Uri.parse(draftImageFileDataElements[5]);
        }
        recoveryDraftImageFile(new DraftImageFileInfo(replacedUri, originUri, core2Uri, secMPUri,
                realDraftImageFilePath, fakeDraftImageFilePath, resultImageFileFilePathWithDraftImageFileExt));
    }

    /**
     * Promotes a draft to the final picture when its sequence never completed. In each failure
     * branch the draft files are deleted only after the matching media row was deleted, so a
     * surviving row keeps its files.
     */
    private void recoveryDraftImageFile(DraftImageFileInfo draftImageFileInfo) {
        /** Check the real draft image data file.
         * If draft image data file is not found in the secure directory,
         * it means this is already complete strategy.
         */
        Path draftImageFileDataPath;
        if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
            draftImageFileDataPath = PostProcessDBHelper.getDataPathFromDB(mContext, draftImageFileInfo.core2Uri);
        } else {
            draftImageFileDataPath = PostProcessDBHelper.getDataPathFromDB(mContext, draftImageFileInfo.replacedUri);
        }
        // A null data path, or one outside the secure directory, means the row already points at a
        // final file. In that case only the draft files are deleted.
        if (draftImageFileDataPath == null
                || !draftImageFileDataPath.startsWith(SECURE_DIRECTORY_PATH)) {
            PLog.i(TAG, "recoveryDraftImageFile : skip complete result file %s",
                    draftImageFileDataPath == null ? " - dataPath is null" : draftImageFileInfo.replacedUri);
            FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                    draftImageFileInfo.fakeDraftImageFilePath);
            return;
        }

        /** create result file */
        Path recoveryResultImageFilePath;
        try {
            recoveryResultImageFilePath = FileUtils.regeneratePathIfExistsAndCreate(
                    draftImageFileInfo.resultImageFilePath, "rw-rw-rw-");
        } catch (Exception e) {
            PLog.e(TAG, "recoveryDraftImageFile is failed : can't create result file because " + e);
            if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.secMPUri)) {
                    FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                            draftImageFileInfo.fakeDraftImageFilePath);
                }
            } else {
                if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.originUri)) {
                    FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                            draftImageFileInfo.fakeDraftImageFilePath);
                }
            }
            if (draftImageFileInfo.core2Uri != null) {
                PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
            }
            return;
        }

        // Before R, the draft bytes become the result by a move. From R on, they are copied into a
        // new MediaStore item below.
        if (Build.VERSION.SDK_INT < R_OS_VERSION) {
            /** move the real draft image data file to result file */
            try {
                Files.move(draftImageFileInfo.realDraftImageFilePath, recoveryResultImageFilePath,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                PLog.e(TAG, "recoveryDraftImageFile is failed : " + e);
                if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.originUri)) {
                    FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                            draftImageFileInfo.fakeDraftImageFilePath, recoveryResultImageFilePath);
                }
                if (draftImageFileInfo.core2Uri != null) {
                    PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
                }
                return;
            }
        }

        PLog.i(TAG, "recoveryDraftImageFile : move result file for %s", draftImageFileInfo.replacedUri);
        ContentValues contentValues = new ContentValues();
        mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();
        SDCardStorageAwareFile resultSDCardStorageAwareFile = new SDCardStorageAwareFile(recoveryResultImageFilePath.toFile());
        PostProcessDBHelper.setContentFileValues(contentValues, resultSDCardStorageAwareFile,
                resultSDCardStorageAwareFile, false);
        Uri mpUri;

        if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
            PLog.i(TAG, "group_id : " + ((draftImageFileInfo.replacedUri != null) ? ContentUris.parseId(draftImageFileInfo.replacedUri) : 0L));
            // group_id links the new MediaStore row to the id of the draft's row, or to 0 when
            // there is none.
            contentValues.put("group_id", ((draftImageFileInfo.replacedUri != null) ? ContentUris.parseId(draftImageFileInfo.replacedUri) : 0L));
            mpUri = PostProcessDBHelper.insertToDB(mContext, replacedQosStyleUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    resultSDCardStorageAwareFile.isSDCardStorageFile), contentValues);
            if (mpUri != null) {
                try {
                    FileUtils.saveFromFileToUri(mContext, draftImageFileInfo.realDraftImageFilePath, mpUri);
                } catch (Exception e) {
                    PLog.e(TAG, "recoveryDraftImageFile is failed : " + e);
                    if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.secMPUri)) {
                        FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                                draftImageFileInfo.fakeDraftImageFilePath, recoveryResultImageFilePath);
                    }
                    PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
                    return;
                }
                PLog.i(TAG, "recoveryDraftImageFile : recovery is done for %s", draftImageFileInfo.replacedUri);
            } else {
                // The MediaStore insert failed, so this falls back to moving the draft file to the
                // result path.
                try {
                    Files.move(draftImageFileInfo.realDraftImageFilePath, recoveryResultImageFilePath,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    PLog.e(TAG, "recoveryDraftImageFile is failed : " + e);
                    if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.secMPUri)) {
                        FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                                draftImageFileInfo.fakeDraftImageFilePath, recoveryResultImageFilePath);
                    }
                    PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
                    return;
                }
            }
            // Reached only after one of the two branches above succeeded. The core2 row is updated
            // next and deleted if that update fails.
            FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath, draftImageFileInfo.fakeDraftImageFilePath);
            if (PostProcessDBHelper.updateToDB(mContext, draftImageFileInfo.core2Uri, contentValues)) {
                PostProcessDBHelper.sendNotification(mContext, draftImageFileInfo.core2Uri);
            } else {
                PLog.e(TAG, "PostProcessThread - completeSequence is failed : updateToDB for core2 is failed");
                PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
            }

        } else {
            // Before R, core2 is updated first and then replacedUri is marked complete. The draft
            // files are removed only after that second update succeeds.
            if (draftImageFileInfo.core2Uri != null) {
                if (PostProcessDBHelper.updateToDB(mContext, draftImageFileInfo.core2Uri, contentValues)) {
                    PostProcessDBHelper.sendNotification(mContext, draftImageFileInfo.core2Uri);
                } else {
                    PLog.e(TAG, "PostProcessThread - completeSequence is failed : updateToDB for core2 is failed");
                    PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
                }
            }
            /** update replacedUri to completed state */
            if (PostProcessDBHelper.updateToDB(mContext, draftImageFileInfo.replacedUri, contentValues)) {
                PostProcessDBHelper.sendIntentToGallery(mContext, draftImageFileInfo.replacedUri, draftImageFileInfo.core2Uri, contentValues);

                FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                        draftImageFileInfo.fakeDraftImageFilePath);
                PLog.i(TAG, "recoveryDraftImageFile : recovery is done for %s", draftImageFileInfo.replacedUri);
            } else {
                PLog.e(TAG, "recoveryDraftImageFile is failed : updateToDB is failed");
                if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.originUri)) {
                    FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                            draftImageFileInfo.fakeDraftImageFilePath);
                }
            }
        }
    }

    private void sendProcessProgressCallback(ProcessResult<ImageBuffer> result, int progressPercent) {
        ProcessCallback processorCallback = mProcessorCallback;
        if (processorCallback != null) {
            processorCallback.onProcessProgress(result, progressPercent);
        } else {
            PLog.w(TAG, "can't invoke onProcessProgress, callback is null");
        }
    }

    private void sendProcessErrorCallback(int sequenceId) {
        ProcessCallback processorCallback = mProcessorCallback;
        if (processorCallback != null) {
            processorCallback.onProcessError(sequenceId);
        } else {
            PLog.w(TAG, "can't invoke onProcessError, callback is null");
        }
    }

    /**
     * get real URI
     *
     * @param baseUri     base URI
     * @param isSDStorage if true, return URI of the SD card storage volume
     * @return real URI
     */
    private Uri replacedQosStyleUri(Uri baseUri, boolean isSDStorage) {
        if (baseUri == null) {
            return null;
        } else if (isSDStorage) {
            if (SDCardStorageVolumeManager.isSdCardStorageVolumeInfoLoaded()) {
                return Uri.parse(baseUri.toString().replaceFirst("external|external_primary",
                        SDCardStorageVolumeManager.getSdCardStorageVolumeFsUuid()));
            } else {
                PLog.e(TAG, "replacedQosStyleUri is failed for %s : sd card storage volume info isn't loaded",
                        baseUri);
                return null;
            }
        } else {
            return Uri.parse(baseUri.toString().replaceFirst("external", "external_primary"));
        }
    }

    /**
     * NONE runs normally. REQUESTED ends the thread at the next empty wait between sequences.
     * CANCELED_REQUEST wakes the thread once to loop again and is then reset to NONE.
     */
    private enum PostProcessThreadExitState {
        NONE,
        CANCELED_REQUEST,
        REQUESTED
    }

    /**
     * Only the two shared instances below exist. Callers test them with isRecoveryRequest and
     * isRemoveRequest.
     */
    private static class LateDraftImageHandleRequest {
        private final static int REQUEST_RECOVERY = 0;
        private final static int REQUEST_REMOVE = 1;

        private final static LateDraftImageHandleRequest RECOVERY_HANDLE_REQUEST = new LateDraftImageHandleRequest(REQUEST_RECOVERY);
        private final static LateDraftImageHandleRequest REMOVE_HANDLE_REQUEST = new LateDraftImageHandleRequest(REQUEST_REMOVE);

        private final int mRequest;

        private LateDraftImageHandleRequest(int request) {
            mRequest = request;
        }

        private boolean isRecoveryRequest() {
            return mRequest == REQUEST_RECOVERY;
        }

        private boolean isRemoveRequest() {
            return mRequest == REQUEST_REMOVE;
        }
    }

    /**
     * The real draft file holds the image bytes. The fake file holds the recovery text.
     * resultImageFilePath is the target for the final picture.
     */
    private static class DraftImageFileInfo {
        private final Uri replacedUri;
        private final Uri originUri;
        private final Uri core2Uri;
        private final Uri secMPUri;
        private final Path realDraftImageFilePath;
        private final Path fakeDraftImageFilePath;
        private final Path resultImageFilePath;

        private DraftImageFileInfo(Uri replacedUri, Uri originUri, Uri core2Uri, Uri secMPUri,
                                   Path realDraftImageFilePath, Path fakeDraftImageFilePath,
                                   Path resultImageFilePath) {
            this.replacedUri = replacedUri;
            this.originUri = originUri;
            this.core2Uri = core2Uri;
            this.secMPUri = secMPUri;
            this.realDraftImageFilePath = realDraftImageFilePath;
            this.fakeDraftImageFilePath = fakeDraftImageFilePath;
            this.resultImageFilePath = resultImageFilePath;
        }
    }

    /**
     * Encodes the draft through NODE_CHAIN_KEY_DRAFT_JPEG on the saver thread and writes the
     * secure files and rows. It then hands over to the sequence under the map lock.
     */
    private class SavingDraftImageTask implements Runnable {
        private final int mSequenceId;
        private ImageBuffer mBuffer;
        private final Path mResultFilePath;
        private final CamCapability mCamCapability;
        private final ExtraBundle mExtraBundle;

        private SavingDraftImageTask(ProcessRequest<ImageBuffer> processRequest) {
            mSequenceId = processRequest.getSequenceId();
            mBuffer = ImageBuffer.copyFrom(processRequest.getData());
            mResultFilePath = processRequest.getExtraBundle().get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE).toPath();
            mCamCapability = processRequest.getCamCapability();
            mExtraBundle = processRequest.getExtraBundle();
        }

        @Override
        public void run() {
            PLog.i(TAG, "saveDraftImageTask - run E");
            Path realDraftImageFilePath = null;
            Path fakeDraftImageFilePath = null;
            Uri replacedUri = null;
            Uri originUri = null;
            Uri core2Uri = null;
            Uri secMPUri = null;
            try {
                /** create secure directory */
                try {
                    FileUtils.createDirectories(SECURE_DIRECTORY_PATH);
                } catch (Exception e) {
                    PLog.e(TAG, "SavingDraftImageTask - create secure directory is failed : " + e);
                    throw new InvalidOperationException("can't create secureDirectory");
                }

                /** encode draft image */
                mBuffer.rewind();

                mNodeController.createDraftJpegProcessingNodeChain(mCamCapability);

                mNodeController.configureDraftJpegProcessingNodeChain(mBuffer.getImageInfo(),
                        mCamCapability, mExtraBundle);

                ImageBuffer draftBuffer = mNodeController.getNodeChain(NodeController.NODE_CHAIN_KEY_DRAFT_JPEG).processFull(
                        ImageBuffer.class, mBuffer, mExtraBundle);
                if (draftBuffer == null) {
                    throw new InvalidOperationException("NODE_CHAIN_KEY_DRAFT_JPEG - processFull fail : buffer is null");
                }
                mBuffer = draftBuffer;

                String draftImageFileExt = "jpg";
                ImageInfo imageInfo = mBuffer.getImageInfo();
                // HEIC output gets a .heic name. Everything else, including an absent ImageInfo,
                // stays jpg.
                if (imageInfo != null && imageInfo.getFormat() == ImageFormat.HEIC) {
                    draftImageFileExt = "heic";
                }

                /** create draft image data file */
                try {
                    realDraftImageFilePath = FileUtils.regeneratePathIfExistsAndCreate(SECURE_DIRECTORY_PATH.resolve(
                            String.format(Locale.UK, "%s_temp.%s", FileUtils.getFileName(mResultFilePath), draftImageFileExt)),
                            "rw-rw----");
                } catch (Exception e) {
                    PLog.e(TAG, "saveDraftImageTask - realDraftImageFile's regenerate file path is failed : " + e);
                    throw new InvalidOperationException("can't create realDraftImageFilePath");
                }
                mBuffer.rewind();
                mBuffer.get(realDraftImageFilePath.toFile());

                /** create fake draft image data file for recovery */
                try {
                    // The name is the prefix followed by the real draft's file name. "%%" in the
                    // format yields a single '%', so the name begins with the prefix that the
                    // recovery regex matches.
                    fakeDraftImageFilePath = FileUtils.createFile(
                            SECURE_DIRECTORY_PATH.resolve(String.format(Locale.UK, "!@#$%%^%s", realDraftImageFilePath.getFileName())),
                            "rw-rw----");
                } catch (Exception e) {
                    PLog.e(TAG, "saveDraftImageTask - fakeDraftImageFile's createFile is failed : " + e);
                    throw new InvalidOperationException("can't create fakeDraftImageFilePath");
                }

                // Uses the same monitor as completeSequence, errorSequence and
                // saveFromImageResult. So for any sequence, either the draft is already in the map
                // when the sequence ends, or a late instruction is already waiting when the draft
                // gets here.
                synchronized (mSequenceIdDraftImageFileInfoMap) {
                    PLog.i(TAG, "saveDraftImageTask - synchronized(mSequenceIdDraftImageFileInfoMap) E");
                    LateDraftImageHandleRequest lateDraftImageHandleRequest = mLateDraftImageHandleRequestMap.get(mSequenceId);
                    // The final result already exists, so both draft files are dropped and the
                    // pairing is told the draft was skipped.
                    if (lateDraftImageHandleRequest != null && lateDraftImageHandleRequest.isRemoveRequest()) {
                        PLog.w(TAG, "saveDraftImageTask - get late draft image and remove");
                        FileUtils.deleteFiles(realDraftImageFilePath, fakeDraftImageFilePath);
                        mLateDraftImageHandleRequestMap.remove(mSequenceId);
                        mProcessCallbackSequencer.forwardCallbackByDraftImageSkipped(
                                mSequenceId, mProcessorCallback);
                        return;
                    }

                    mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();
                    SDCardStorageAwareFile fakeDraftSDCardStorageAwareFile =
                            new SDCardStorageAwareFile(fakeDraftImageFilePath.toFile());
                    SDCardStorageAwareFile resultSDCardStorageAwareFile =
                            new SDCardStorageAwareFile(mResultFilePath.toFile());

                    // The rows point at the fake file with the draft flag set, and they are
                    // created before the fake file holds any text.
                    ContentValues contentValues = PostProcessDBHelper.createContentValues(mContext,
                            fakeDraftSDCardStorageAwareFile, imageInfo, mCamCapability,
                            resultSDCardStorageAwareFile, true, null, 0);

                    DraftImageFileInfo draftImageFileInfo;
                    // From R on, the sec media row comes first and its id is stored as
                    // sec_media_id, or -1 when the insert returned null. The core2 row comes next,
                    // and replacedUri is derived from the sec media row.
                    if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                        secMPUri = PostProcessDBHelper.insertToDB(mContext, SEC_MEDIA_PROVIDER_URI, contentValues);
                        contentValues.put("sec_media_id", secMPUri != null ? ContentUris.parseId(secMPUri) : -1L);
                        core2Uri = PostProcessDBHelper.insertToDB(mContext, DatabaseHelper.CORE2_FILES_TABLE_URI, contentValues);
                        replacedUri = replacedQosStyleUri(secMPUri, resultSDCardStorageAwareFile.isSDCardStorageFile);
                        draftImageFileInfo = new DraftImageFileInfo(replacedUri, originUri, core2Uri, secMPUri,
                                realDraftImageFilePath, fakeDraftImageFilePath, mResultFilePath);
                    } else {
                        // Before R, the MediaStore row itself is the draft and its id goes to
                        // media_id. A null replacedUri aborts the save through the catch below.
                        originUri = PostProcessDBHelper.insertToDB(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        contentValues.put("media_id", originUri != null ? ContentUris.parseId(originUri) : -1L);
                        core2Uri = PostProcessDBHelper.insertToDB(mContext, DatabaseHelper.CORE2_FILES_TABLE_URI, contentValues);
                        replacedUri = replacedQosStyleUri(originUri, resultSDCardStorageAwareFile.isSDCardStorageFile);
                        if (replacedUri == null) {
                            throw new InvalidOperationException("replacedUri is null");
                        }
                        draftImageFileInfo = new DraftImageFileInfo(replacedUri, originUri, core2Uri, secMPUri,
                                realDraftImageFilePath, fakeDraftImageFilePath, mResultFilePath);
                    }


                    // The sequence already failed, so the fresh draft is promoted to the final
                    // picture at once and is never put in the map.
                    if (lateDraftImageHandleRequest != null
                            && lateDraftImageHandleRequest.isRecoveryRequest()) {
                        PLog.w(TAG, "saveDraftImageTask - get late draft image and recovery");
                        recoveryDraftImageFile(draftImageFileInfo);
                        mLateDraftImageHandleRequestMap.remove(mSequenceId);
                    } else {
                        mSequenceIdDraftImageFileInfoMap.put(mSequenceId, draftImageFileInfo);
                    }
                    PLog.i(TAG, "saveDraftImageTask - synchronized(mSequenceIdDraftImageFileInfoMap) X");
                }
            } catch (Exception e) {
                PLog.e(TAG, "saveDraftImageTask is failed : " + e);
                FileUtils.deleteFiles(realDraftImageFilePath, fakeDraftImageFilePath);
                mProcessCallbackSequencer.forwardCallbackByDraftImageSkipped(
                        mSequenceId, mProcessorCallback);
                return;
            } finally {
                mBuffer.release();
            }

            /** write data to fake draft image data file */
            try {
                // This is written only now because the text records the URIs inserted above. The
                // fields are joined by "||" in this order: replacedUri, originUri, real draft
                // path, result path, core2Uri, and from R on secMPUri. From R on, the second field
                // is written as null. recoveryDraftImageFile(Path) reads the fields by these
                // positions.
                String fakeDraftImageFileData;
                if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                    fakeDraftImageFileData = String.format(Locale.UK, "%s||%s||%s||%s||%s||%s",
                            replacedUri, null, realDraftImageFilePath, mResultFilePath, core2Uri, secMPUri);
                } else {
                    fakeDraftImageFileData = String.format(Locale.UK, "%s||%s||%s||%s||%s",
                            replacedUri, originUri, realDraftImageFilePath, mResultFilePath, core2Uri);
                }
                PLog.v(TAG, "saveDraftImageTask - fakeDraftImageFileData : " + fakeDraftImageFileData);
                Files.write(fakeDraftImageFilePath, fakeDraftImageFileData.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.WRITE);
            } catch (Exception e) {
                // A failed write is only logged and the draft still counts as saved. Recovery at a
                // later start then rejects the fake file, because it has too few fields.
                PLog.e(TAG, "saveDraftImageTask is failed during writing fakeDraftImageFile : " + e);
            }

            // From R on, originUri is never set in this task, so this callback receives a null
            // URI.
            mProcessCallbackSequencer.forwardCallbackByDraftImageSaved(
                    mSequenceId, originUri, mResultFilePath.toFile(), mProcessorCallback);
            PLog.i(TAG, "saveDraftImageTask - run X");
        }
    }

    /**
     * Request collection completion and draft image saving happen asynchronously.
     * This class makes sure that onRequestCollectionCompleted is invoked only after
     * both have happened, so onDraftPictureSaved is always called first.
     */
    private static class ProcessCallbackSequencer {
        /**
         * Keyed by sequence id. It holds the first of the two events until the second arrives,
         * then the entry is removed.
         */
        private final SparseArray<SequenceCondition> mSequenceConditions = new SparseArray<>();

        /**
         * Returns true only when the draft event was recorded earlier for this id. Otherwise it
         * records the collection event and returns false. A second collection event for the same
         * id finds its own entry, removes it and also returns false.
         */
        private synchronized boolean requestCollectionCompleted(int sequenceId) {
            SequenceCondition sequenceCondition = mSequenceConditions.get(sequenceId);
            boolean isDraftImageSaved;
            if (sequenceCondition != null) {
                isDraftImageSaved = sequenceCondition.isDraftImageSaved;
                mSequenceConditions.remove(sequenceId);
            } else {
                isDraftImageSaved = false;
                mSequenceConditions.put(sequenceId, new SequenceCondition(false, true));
            }
            return isDraftImageSaved;
        }

        /**
         * Mirror of requestCollectionCompleted. It returns true only when the collection event
         * came first, and a repeated draft event removes its own entry and returns false.
         */
        private synchronized boolean draftImageSaved(int sequenceId) {
            SequenceCondition sequenceCondition = mSequenceConditions.get(sequenceId);
            boolean isRequestCollectionCompleted;
            if (sequenceCondition != null) {
                isRequestCollectionCompleted = sequenceCondition.isRequestCollectionCompleted;
                mSequenceConditions.remove(sequenceId);
            } else {
                isRequestCollectionCompleted = false;
                mSequenceConditions.put(sequenceId, new SequenceCondition(true, false));
            }
            return isRequestCollectionCompleted;
        }

        private void forwardCallbackByRequestCollectionCompleted(
                int sequenceId, ProcessCallback processCallback) {
            if (requestCollectionCompleted(sequenceId)) {
                if (processCallback != null) {
                    processCallback.onRequestCollectionCompleted(sequenceId);
                } else {
                    PLog.w(TAG, "can't invoke onRequestCollectionCompleted, callback is null");
                }
            }
        }

        /**
         * onDraftPictureSaved goes out before the pairing check, so once both events are in it
         * always precedes onRequestCollectionCompleted.
         */
        private void forwardCallbackByDraftImageSaved(int sequenceId, Uri savedDraftImageUri,
                                                      File resultFilePath, ProcessCallback processCallback) {
            if (processCallback != null) {
                processCallback.onDraftPictureSaved(sequenceId, savedDraftImageUri, resultFilePath);
            } else {
                PLog.w(TAG, "can't invoke onDraftPictureSaved, callback is null");
            }

            if (draftImageSaved(sequenceId)) {
                if (processCallback != null) {
                    processCallback.onRequestCollectionCompleted(sequenceId);
                } else {
                    PLog.w(TAG, "can't invoke onRequestCollectionCompleted, callback is null");
                }
            }
        }

        /**
         * A draft that was dropped or failed still counts as the draft event, so
         * onRequestCollectionCompleted is not held back for ever. No onDraftPictureSaved is sent.
         */
        private void forwardCallbackByDraftImageSkipped(
                int sequenceId, ProcessCallback processCallback) {
            if (draftImageSaved(sequenceId)) {
                if (processCallback != null) {
                    processCallback.onRequestCollectionCompleted(sequenceId);
                } else {
                    PLog.w(TAG, "can't invoke onRequestCollectionCompleted, callback is null");
                }
            }
        }

        private static class SequenceCondition {
            private boolean isDraftImageSaved;
            private boolean isRequestCollectionCompleted;

            private SequenceCondition(boolean isDraftImageSaved, boolean isRequestCollectionCompleted) {
                this.isDraftImageSaved = isDraftImageSaved;
                this.isRequestCollectionCompleted = isRequestCollectionCompleted;
            }
        }
    }

    /**
     * Tracks per sequence whether all resource image requests and the draft image have been collected.
     */
    private static class ProcessRequestCollectionTracker {
        private final SparseArray<CollectionTrackInfo> mCollectStatus = new SparseArray<>();

        /**
         * Each sequence gets totalProcessCount + 1 bits. Bit i stands for resource image i + 1,
         * since currentProcessCount starts at 1. The last bit, at index totalProcessCount, stands
         * for the draft image. With a total of 3, resource images set bits 0 to 2 and the draft
         * sets bit 3. The fourth distinct bit completes the sequence, and its entry is dropped. A
         * repeated index sets the same bit again and adds nothing.
         */
        private synchronized boolean trackAndCheckIfCollected(ProcessRequest processRequest) {
            CollectionTrackInfo collectionTrackInfo = mCollectStatus.get(processRequest.getSequenceId());
            if (collectionTrackInfo == null) {
                collectionTrackInfo = new CollectionTrackInfo(processRequest.getTotalProcessCount() + 1);
                mCollectStatus.put(processRequest.getSequenceId(), collectionTrackInfo);
            }
            switch (processRequest.getUsage()) {
                case DRAFT_IMAGE:
                    collectionTrackInfo.collect(processRequest.getTotalProcessCount());
                    break;
                case ERROR:
                    // An error fills the draft slot only when every resource-image bit is already
                    // set, and then its error usage is discarded. process() reads getUsage() only
                    // after this call, so the switch there sees whatever discardErrorUsage leaves.
                    // Otherwise the bits stay as they are and the sequence stays uncollected here.
                    if (collectionTrackInfo.isCollectedExceptLast()) {
                        collectionTrackInfo.collect(processRequest.getTotalProcessCount());
                        processRequest.discardErrorUsage();
                    }
                    break;
                case RESOURCE_IMAGE:
                    collectionTrackInfo.collect(processRequest.getCurrentProcessCount() - 1);
                    break;
                default:
                    // do nothing
                    break;
            }
            boolean isCollected = collectionTrackInfo.isCollected();
            if (isCollected) {
                mCollectStatus.remove(processRequest.getSequenceId());
            }
            return isCollected;
        }

        private static class CollectionTrackInfo {
            private final int mCollectionCount;
            private final BitSet mCollectionChecker;

            private CollectionTrackInfo(int collectionCount) {
                mCollectionCount = collectionCount;
                mCollectionChecker = new BitSet(collectionCount);
            }

            private void collect(int index) {
                mCollectionChecker.set(index);
            }

            private boolean isCollected() {
                // cardinality counts distinct set bits, so duplicate requests never push a
                // sequence over the line.
                return mCollectionChecker.cardinality() >= mCollectionCount;
            }

            private boolean isCollectedExceptLast() {
                // Looks at bits 0 to mCollectionCount - 2, that is every resource-image slot but
                // not the draft slot. With a count of 4 it needs bits 0, 1 and 2.
                return mCollectionChecker.get(0, mCollectionCount - 1).cardinality() >= mCollectionCount - 1;
            }
        }
    }

    class PostProcessThread extends Thread {
        private final ReentrantLock mThreadStateLock = new ReentrantLock();
        private final Condition mThreadStateCond = mThreadStateLock.newCondition();
        private final ReentrantLock mSequenceLock = new ReentrantLock(true);
        private final Condition mSequencePauseCond = mSequenceLock.newCondition();
        private final Condition mSequenceRunningCond = mSequenceLock.newCondition();
        private final Timer mDraftImageFileDeleteTimer = new Timer();
        private final ScheduledExecutorService mSequenceStateNotifyThreadPool =
                Executors.newScheduledThreadPool(1);

        private volatile PostProcessThreadState mThreadState = PostProcessThreadState.INIT;
        private volatile PostProcessSequenceState mSequenceState = PostProcessSequenceState.IDLE;

        private volatile boolean mIsServiceForeground;

        PostProcessThread() {
            setName("PostProcessThread");
        }

        @Override
        public void run() {
            PLog.w(TAG, "PostProcessThread - run thread");
            PLog.removeExceededPLogFiles();
            PostProcessRequest.removeProcessTempFiles(mContext.getFilesDir());
            recoveryDraftImageFiles();
            PostProcessDBHelper.clearExpiredData(mContext);
            while (true) {
                // Reports IDLE on every pass. This also wakes a cancelExitRequest caller waiting
                // on CANCELED_EXIT.
                changeThreadState(PostProcessThreadState.IDLE);
                MutableReference<PostProcessThreadExitState> threadExitStateRef = new MutableReference<>(PostProcessThreadExitState.NONE);
                PostProcessRequest postProcessRequest = waitAndGetRequest(threadExitStateRef);
                // A null request with CANCELED_REQUEST means the exit was withdrawn, so the loop
                // goes back to IDLE. Any other exit state ends the thread.
                if (postProcessRequest == null) {
                    if (PostProcessThreadExitState.CANCELED_REQUEST == threadExitStateRef.get()) {
                        continue;
                    } else {
                        break;
                    }
                }

                // An error request at the start means nothing of this sequence was processed. The
                // draft is recovered and the sequence closed without building a chain or starting
                // the foreground service.
                if (postProcessRequest.isErrorRequest()) {
                    PLog.e(TAG, "PostProcessThread - detect error request(sequence id %d, dsMode %s, reason %s), when start Sequence",
                            postProcessRequest.getSequenceId(), DynamicShotMode.getDsModeName(postProcessRequest.getMode()),
                            postProcessRequest.getErrorReason());
                    errorSequence(postProcessRequest.getSequenceId(), postProcessRequest.getMode());
                    continue;
                } else {
                    changeThreadState(PostProcessThreadState.RUNNING);
                }

                // onProcessorActive fires once per busy period. endSequence clears the flag when
                // the stack drains.
                if (!mIsPostProcessorActivated) {
                    mIsPostProcessorActivated = true;
                    ProcessorStatusCallback callback = mProcessorStatusCallback;
                    if (callback != null) {
                        callback.onProcessorActive();
                    } else {
                        PLog.w(TAG, "can't invoke onProcessorActive, callback is null");
                    }
                }

                // Blocks here while paused. The resulting state tells pause() whether to wait for
                // this sequence.
                waitForNextSequenceState(isNonBlockingSequence(postProcessRequest.getMode())
                        ? PostProcessSequenceState.NON_BLOCKING_RUNNING : PostProcessSequenceState.RUNNING);

                PLog.i(TAG, "PostProcessThread - start sequence(id %d, mode %s)", postProcessRequest.getSequenceId(),
                        DynamicShotMode.getDsModeName(postProcessRequest.getMode()));

                // Only the first sequence of a busy period promotes the service, because
                // mIsServiceForeground stops repeats.
                startForegroundService();

                mNodeController.createNodeChain(postProcessRequest.getNodeChainKey(),
                        postProcessRequest.getResultFormat(), postProcessRequest.getImageInfo(),
                        postProcessRequest.getCamCapability()
                );

                mNodeController.configureNodeChain(postProcessRequest.getNodeChainKey(),
                        postProcessRequest.getResultFormat(), postProcessRequest.getImageInfo(),
                        postProcessRequest.getCamCapability(), postProcessRequest.getExtraBundle()
                );

                boolean wasError = false;
                while (true) {
                    ProcessResult<ImageBuffer> postProcessResult;
                    try {
                        CLog.d(CLog.PERFORMANCE_TAG, "Capture - PostProcessor Process(sequenceId %d, processCount %d/%d, mode %s) : Start[%d]",
                                postProcessRequest.getSequenceId(), postProcessRequest.getCurrentProcessCount(),
                                postProcessRequest.getTotalProcessCount(),
                                DynamicShotMode.getDsModeName(postProcessRequest.getMode()), System.currentTimeMillis());

                        // Each request is one step of the sequence, and only the last step returns
                        // data.
                        postProcessResult = PostProcessor.super.process(
                                postProcessRequest.getNodeChainKey(), postProcessRequest, ImageBuffer.class);

                        CLog.d(CLog.PERFORMANCE_TAG, "Capture - PostProcessor Process : End[%d]", System.currentTimeMillis());
                        // In a mode with incomplete merge, an error request is still fed to the
                        // chain. wasError makes endSequence take the error path even when a result
                        // comes out.
                        if (postProcessRequest.isErrorRequest()) {
                            wasError = true;
                        } else {
                            verifyProcessResult(postProcessResult);
                        }
                    } catch (IllegalArgumentException | InvalidOperationException e) {
                        PLog.e(TAG, "PostProcessThread - error occurred during sequenceId %d, processCount %d/%d, dsMode %s : %s",
                                postProcessRequest.getSequenceId(), postProcessRequest.getCurrentProcessCount(),
                                postProcessRequest.getTotalProcessCount(),
                                DynamicShotMode.getDsModeName(postProcessRequest.getMode()), e);
                        wasError = true;
                        // success process must be finished after error occurred
                        if (postProcessRequest.isErrorRequest()) {
                            // but, if error occurred from error request, break immediately before dead lock
                            PLog.e(TAG, "PostProcessThread - exception during processing error request(sequence id %d)", postProcessRequest.getSequenceId());
                            // An error request has no more requests behind it, so draining would
                            // block for ever.
                            break;
                        }
                        int leftRequestCount = postProcessRequest.getTotalProcessCount() - postProcessRequest.getCurrentProcessCount();
                        for (int i = 0; i < leftRequestCount; i++) {
                            PLog.e(TAG, "PostProcessThread - leftRequestCount = %d/%d", i, leftRequestCount);
                            PostProcessRequest errorRequest = waitAndGetRequest(null);
                            endRequest(errorRequest);
                            // check error in sequence
                            if (errorRequest.isErrorRequest()) {
                                PLog.e(TAG, "PostProcessThread - detect error request(sequence id %d, dsMode %s, reason %s) during internal error",
                                        postProcessRequest.getSequenceId(),
                                        DynamicShotMode.getDsModeName(postProcessRequest.getMode()),
                                        postProcessRequest.getErrorReason());
                                break;
                            }
                        }
                        break;
                    } finally {
                        endRequest(postProcessRequest);
                    }
                    PLog.i(TAG, "PostProcessThread - progress: sequenceId %d, processCount %d/%d",
                            postProcessResult.getSequenceId(), postProcessRequest.getCurrentProcessCount(),
                            postProcessRequest.getTotalProcessCount());
                    sendProcessProgressCallback(postProcessResult, CalculationUtils.percentage(
                            postProcessRequest.getCurrentProcessCount(),
                            postProcessRequest.getTotalProcessCount())
                    );
                    countProcessedRequestAndNotifyProgress();

                    // Non-null data marks the last step. verifyProcessResult enforces this for
                    // non-error requests.
                    if (postProcessResult.getData() != null) {
                        completeSequence(postProcessRequest.getResultFile(),
                                postProcessRequest.getCamCapability(),
                                postProcessResult,
                                Optional.ofNullable(postProcessRequest.getExtraBundle().get(ExtraBundle.INFO_PROCESSED_OPTION)).orElse(0));
                        break;
                    }
                    // Waits for the next step of the same sequence and ignores exit requests.
                    postProcessRequest = waitAndGetRequest(null);
                    if (postProcessRequest.isErrorRequest()) {
                        PLog.e(TAG, "PostProcessThread - detect error request(sequence id %d, dsMode %s, reason %s) in sequence",
                                postProcessRequest.getSequenceId(),
                                DynamicShotMode.getDsModeName(postProcessRequest.getMode()),
                                postProcessRequest.getErrorReason());
                        // With incomplete merge the loop goes on and passes the error request to
                        // the chain.
                        if (!NodeController.isSupportIncompleteMerge(postProcessRequest.getMode())) {
                            wasError = true;
                            break;
                        }
                    }
                }
                // postProcessRequest is the last request taken, which carries the same sequence
                // id.
                endSequence(postProcessRequest.getSequenceId(), postProcessRequest.getMode(), wasError);
            }
            endThread();
            PLog.w(TAG, "PostProcessThread - exit thread");
        }

        /**
         * Only the first call to endThread does work, because changeThreadState(EXIT) returns
         * false after that.
         */
        @Override
        protected void finalize() {
            PLog.i(TAG, "PostProcessThread - finalize");
            endThread();
        }

        /**
         * Saves the final result and settles the draft. Under the map lock it claims the sequence:
         * a stored draft entry is removed, or else a late REMOVE (success) or RECOVERY (failure)
         * is left for SavingDraftImageTask. Before R the buffer is written inside the lock. From R
         * on it is written afterwards through saveImage.
         */
        private void completeSequence(File resultFile, CamCapability camCapability,
                                      ProcessResult<ImageBuffer> processResult, int procOption) {
            PLog.i(TAG, "PostProcessThread - completeSequence(sequenceId %d)", processResult.getSequenceId());
            DraftImageFileInfo draftImageFileInfo;
            Path resultFilePath;
            synchronized (mSequenceIdDraftImageFileInfoMap) {
                PLog.i(TAG, "PostProcessThread - completeSequence : synchronized(mSequenceIdDraftImageFileInfoMap) E");
                draftImageFileInfo = mSequenceIdDraftImageFileInfoMap.get(processResult.getSequenceId());

                try {
                    // From R on, this only picks a free name, because the bytes go through the
                    // MediaStore item. Before R the file is created with rw-rw-rw-.
                    if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                        resultFilePath = new File(FileUtils.regenerateFileNameIfExists(resultFile.getAbsolutePath())).toPath();
                    } else {
                        resultFilePath = FileUtils.regeneratePathIfExistsAndCreate(resultFile.toPath(), "rw-rw-rw-");
                    }
                } catch (Exception e) {
                    if (resultFile == null) {
                        PLog.e(TAG, "PostProcessThread - completeSequence is failed : resultFile is null");
                    } else {
                        PLog.e(TAG, "PostProcessThread - completeSequence is failed : can't create resultFile(%s) because %s",
                                resultFile.toPath(), e);
                    }
                    // The draft and its fake file stay on disk, so recovery at the next start can
                    // still promote them.
                    if (draftImageFileInfo != null) {
                        mSequenceIdDraftImageFileInfoMap.remove(processResult.getSequenceId());
                    } else {
                        mLateDraftImageHandleRequestMap.put(processResult.getSequenceId(),
                                LateDraftImageHandleRequest.RECOVERY_HANDLE_REQUEST);
                    }
                    sendProcessErrorCallback(processResult.getSequenceId());
                    return;
                }
                if (Build.VERSION.SDK_INT < R_OS_VERSION) {
                    // When this returns false, saveFromImageResult has already settled the draft
                    // and reported the error. It enters the monitor held here again, and Java
                    // monitors are reentrant.
                    if (!saveFromImageResult(draftImageFileInfo, resultFilePath, processResult, null)) {
                        return;
                    }
                    PLog.i(TAG, "PostProcessThread - completeSequence : save result file %s", resultFilePath);
                }

                if (draftImageFileInfo != null) {
                    mSequenceIdDraftImageFileInfoMap.remove(processResult.getSequenceId());
                } else {
                    mLateDraftImageHandleRequestMap.put(processResult.getSequenceId(),
                            LateDraftImageHandleRequest.REMOVE_HANDLE_REQUEST);
                }
                PLog.i(TAG, "PostProcessThread - completeSequence : synchronized(mSequenceIdDraftImageFileInfoMap) X");
            }

            mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();
            SDCardStorageAwareFile resultSDCardStorageAwareFile =
                    new SDCardStorageAwareFile(resultFilePath.toFile());
            Uri uri = null;
            ContentValues contentValues = PostProcessDBHelper.createContentValues(mContext,
                    resultSDCardStorageAwareFile, processResult.getData().getImageInfo(),
                    camCapability, resultSDCardStorageAwareFile, false,
                    processResult.getExtraBundle().get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE), procOption);
            if (draftImageFileInfo != null) {
                if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                    uri = saveImage(processResult, replacedQosStyleUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resultSDCardStorageAwareFile.isSDCardStorageFile),
                            draftImageFileInfo.secMPUri, draftImageFileInfo, contentValues, resultSDCardStorageAwareFile.path,
                            camCapability, procOption, true);
                    if (uri == null) {
                        return;
                    }
                } else {
                    // Before R, MediaStore.Images.Media.SIZE is read again after
                    // MotionPhotoManager.store, so the row records the file length at that point.
                    if (MotionPhotoManager.getInstance().isMotionPhotoEnabled(processResult.getSequenceId())) {
                        MotionPhotoManager.getInstance().store(processResult.getSequenceId(), contentValues, new Bundle());
                        contentValues.put(MediaStore.Images.Media.SIZE, resultSDCardStorageAwareFile.file.length());
                    }
                    updateCore2DB(draftImageFileInfo, contentValues);
                    if (PostProcessDBHelper.updateToDB(mContext, draftImageFileInfo.replacedUri, contentValues)) {
                        PLog.i(TAG, "PostProcessThread - completeSequence : sequence is done %s", resultFilePath);
                        uri = draftImageFileInfo.originUri;
                        // The draft files are removed 10000 ms later on the timer thread.
                        mDraftImageFileDeleteTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                        draftImageFileInfo.realDraftImageFilePath);
                            }
                        }, 10000);
                    } else {
                        PLog.e(TAG, "PostProcessThread - completeSequence : updateToDB is failed");
                        if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.originUri)) {
                            FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                    draftImageFileInfo.realDraftImageFilePath);
                        }
                    }
                }
            } else {
                // No draft was stored for this sequence yet. The result is inserted as a new row
                // and reported as the saved draft, so the callback pairing still completes.
                PLog.i(TAG, "PostProcessThread - draftImageFileInfo is null");
                Uri replacedUri = replacedQosStyleUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        resultSDCardStorageAwareFile.isSDCardStorageFile);
                if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                    uri = saveImage(processResult, replacedUri,
                            PostProcessDBHelper.insertToDB(mContext, SEC_MEDIA_PROVIDER_URI, contentValues), null,
                            contentValues, resultSDCardStorageAwareFile.path, camCapability, procOption, false);
                    if (uri == null) {
                        return;
                    }
                } else {
                    if (MotionPhotoManager.getInstance().isMotionPhotoEnabled(processResult.getSequenceId())) {
                        MotionPhotoManager.getInstance().store(processResult.getSequenceId(), contentValues, new Bundle());
                        contentValues.put(MediaStore.Images.Media.SIZE, resultSDCardStorageAwareFile.file.length());
                    }
                    uri = PostProcessDBHelper.insertToDB(mContext, replacedUri, contentValues);
                    PLog.i(TAG, "PostProcessThread - completeSequence : replacedUri %s,  mediaUri %s", replacedUri, uri);
                }
                if (uri != null) {
                    PLog.i(TAG, "PostProcessThread - completeSequence : sequence is done %s", resultFilePath);
                    mProcessCallbackSequencer.forwardCallbackByDraftImageSaved(
                            processResult.getSequenceId(), uri, resultFilePath.toFile(), mProcessorCallback);
                } else {
                    PLog.e(TAG, "PostProcessThread - completeSequence : insertToDB is failed");
                }
            }

            // Before R, the gallery intent and the NEW_PICTURE broadcast go out here. From R on,
            // saveImage's row updates and media scan do that job.
            if (Build.VERSION.SDK_INT < R_OS_VERSION) {
                if (uri != null) {
                    PostProcessDBHelper.sendIntentToGallery(mContext, uri, draftImageFileInfo != null
                            ? draftImageFileInfo.core2Uri : null, contentValues);
                    Intent intent = new Intent("android.hardware.action.NEW_PICTURE", uri);
                    mContext.sendBroadcast(intent);
                } else {
                    PLog.e(TAG, "PostProcessThread - completeSequence : uri is null, can't send intent to gallery and broadcast");
                }
            }

            ProcessCallback processCallback = mProcessorCallback;
            if (processCallback != null) {
                processCallback.onProcessCompleted(processResult, resultFilePath.toFile());
            } else {
                PLog.w(TAG, "PostProcessThread - completeSequence : can't invoke onProcessCompleted, callback is null");
            }
        }

        /**
         * insert Mp to DB
         */
        Uri insertMediaDB(ContentValues contentValues, Uri replacedUri, Uri secMpUri) {
            // Mutates contentValues, and the caller keeps using the same object afterwards.
            // group_id is the sec media row id, or 0 when there is none. IS_PENDING 1 hides the
            // item from other apps until updateMpDB sets it to 0. DATA is dropped so
            // RELATIVE_PATH, "DCIM/Camera/", decides the location.
            PostProcessDBHelper.removeSamsungCameraValue(contentValues);

            long groupId = 0;
            if (secMpUri != null) {
                groupId = ContentUris.parseId(secMpUri);
            }
            PLog.i(TAG, "saveImage - group_id : " + groupId);
            contentValues.put("group_id", groupId);

            contentValues = new ContentValues(contentValues);

            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");

            contentValues.remove(MediaStore.Images.Media.DATA);

            return PostProcessDBHelper.insertToDB(mContext, replacedUri, contentValues);
        }

        /**
         * when mpUri is not null, write the result to mpUri,
         * when mpUri is null, write the result to resultFilePath.
         */
        boolean saveFileFromUri(Uri mpUri, Uri secMpUri, DraftImageFileInfo draftImageFileInfo, Path resultFilePath,
                                ProcessResult<ImageBuffer> processResult) {
            // If the write fails, the sec media row is deleted, and the draft files go only if
            // that delete succeeded. Without a MediaStore item, the same cleanup runs and the
            // buffer is written straight to resultFilePath.
            if (mpUri != null) {
                if (!saveFromImageResult(draftImageFileInfo, resultFilePath, processResult, mpUri)) {
                    PLog.e(TAG, "saveFileFromUri - saveFromImageResult is failed");
                    if (secMpUri != null) {
                        if (PostProcessDBHelper.deleteToDB(mContext, secMpUri) && draftImageFileInfo != null) {
                            FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                    draftImageFileInfo.realDraftImageFilePath);
                        }
                    }
                    return false;
                }
                if (draftImageFileInfo != null) {
                    mDraftImageFileDeleteTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                    draftImageFileInfo.realDraftImageFilePath);
                        }
                    }, 10000);
                }
            } else {
                PLog.w(TAG, "saveFileFromUri - insertToDB is failed : try saveFromImageResult");
                if (secMpUri != null) {
                    if (PostProcessDBHelper.deleteToDB(mContext, secMpUri) && draftImageFileInfo != null) {
                        FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                draftImageFileInfo.realDraftImageFilePath);
                    }
                }

                if (!saveFromImageResult(draftImageFileInfo, resultFilePath, processResult, null)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * save motionphoto
         */
        void storeMotionPhoto(Uri mpUri, ProcessResult<ImageBuffer> processResult, ContentValues contentValues, Path resultFilePath) {
            // Opens the MediaStore item read-write and hands the descriptor over under "pfd".
            // Without an item nothing is stored, and a failed open is only logged.
            if (MotionPhotoManager.getInstance().isMotionPhotoEnabled(processResult.getSequenceId())) {
                try {
                    if (mpUri != null) {
                        Bundle extra = new Bundle();
                        extra.putParcelable("pfd", mContext.getContentResolver().openFileDescriptor(mpUri, "rw"));
                        MotionPhotoManager.getInstance().store(processResult.getSequenceId(), contentValues, extra);
                        contentValues.put(MediaStore.Images.Media.SIZE, resultFilePath.toFile().length());
                    } else {
                        PLog.w(TAG, "storeMotionPhoto - MotionPhotoManager : mpUri is null");
                    }
                } catch (FileNotFoundException e) {
                    PLog.e(TAG, "storeMotionPhoto - MotionPhotoManager openFileDescriptor is failed : " + e.toString());
                }
            }
        }

        /**
         * update Mp to DB
         */
        private void updateMpDB(Uri secMpUri, ContentValues contentValues, Uri mpUri) {
            // IS_PENDING 0 publishes the item. It updates the MediaStore item when there is one,
            // otherwise the sec media row. A failed update deletes that row.
            contentValues = new ContentValues(contentValues);
            PostProcessDBHelper.removeSamsungCameraValue(contentValues);
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            if (mpUri != null) {
                if (PostProcessDBHelper.updateToDB(mContext, mpUri, contentValues)) {
                    PLog.i(TAG, "updateMpDB - Mp update done");
                } else {
                    PLog.e(TAG, "updateMpDB - saveImage is failed : updateToDB for Mp is failed");
                    PostProcessDBHelper.deleteToDB(mContext, mpUri);
                }
            } else if (secMpUri != null) {
                if (PostProcessDBHelper.updateToDB(mContext, secMpUri, contentValues)) {
                    PLog.i(TAG, "updateMpDB - secMp update done");
                } else {
                    PLog.e(TAG, "updateMpDB - saveImage is failed : updateToDB for secMp is failed");
                    PostProcessDBHelper.deleteToDB(mContext, secMpUri);
                }
            }
        }

        /**
         * add SEF information (UTC time, mobile country code, ultra wide lens data)
         */
        void addSefInImage(ProcessResult<ImageBuffer> processResult, ContentValues contentValues, Path resultFilePath,
                           CamCapability camCapability, int procOption) {
            int imageFormat = processResult.getData().getImageInfo().getFormat();
            // jpeg image
            if (imageFormat == -1 || imageFormat == ImageFormat.JPEG) {
                Optional.ofNullable(contentValues.get(MediaStore.Images.Media.DATE_TAKEN))
                        .ifPresent(timeMillis -> SEFInterface.insertUTCToSEF(resultFilePath.toFile(), (Long) timeMillis));
                SEFInterface.insertMobileCountryCodeDataToSEF(mContext, resultFilePath.toFile());

                // add UltraLensWide SEF information
                SEFInterface.insertUltraLensWideDataToSEF(resultFilePath.toFile(),
                        processResult.getData().getImageInfo().getCaptureResult(), camCapability, procOption);
            }
        }

        /**
         * update core 2 DB
         */
        private void updateCore2DB(DraftImageFileInfo draftImageFileInfo, ContentValues contentValues) {
            if (draftImageFileInfo != null && draftImageFileInfo.core2Uri != null) {
                if (PostProcessDBHelper.updateToDB(mContext, draftImageFileInfo.core2Uri, contentValues)) {
                    PostProcessDBHelper.sendNotification(mContext, draftImageFileInfo.core2Uri);
                } else {
                    PLog.e(TAG, "updateCore2DB is failed");
                    PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
                }
            }
        }

        /**
         * get result to Mp
         * 1. insert Mp to DB
         * 2. get file to Mp
         * 3. store motion photo
         * 4. update Mp to DB
         * 5. add SEF information
         * 6. update core2 if needs
         */
        private Uri saveImage(ProcessResult<ImageBuffer> processResult, Uri replacedUri,
                              Uri secMpUri, DraftImageFileInfo draftImageFileInfo,
                              ContentValues contentValues, Path resultFilePath,
                              CamCapability camCapability, int procOption, boolean isNeedToUpdateCore2DB) {
            Uri mpUri;

            // 1. insert Mp to DB
            mpUri = insertMediaDB(contentValues, replacedUri, secMpUri);

            // 2. write buffer to Mp
            if (!saveFileFromUri(mpUri, secMpUri, draftImageFileInfo, resultFilePath, processResult)) return null;

            // 3. store motion photo
            storeMotionPhoto(mpUri, processResult, contentValues, resultFilePath);

            // 4. update Mp to DB
            updateMpDB(secMpUri, contentValues, mpUri);

            // 5. add SEF information
            addSefInImage(processResult, contentValues, resultFilePath, camCapability, procOption);

            // 6. update core2 DB
            if (isNeedToUpdateCore2DB) {
                updateCore2DB(draftImageFileInfo, contentValues);
            }

            // Scans resultFilePath with no MIME type and no completion callback.
            MediaScannerConnection.scanFile(mContext,
                    new String[]{resultFilePath.toString()}, null, null);

            return mpUri;
        }

        /**
         * Writes the buffer to the file, or to the MediaStore item when uri is set. On failure it
         * settles the draft the way completeSequence does, deletes the result file and sends the
         * error callback.
         */
        private boolean saveFromImageResult(DraftImageFileInfo draftImageFileInfo, Path resultFilePath, ProcessResult<ImageBuffer> processResult, Uri uri) {
            PLog.i(TAG, "saveFromImageResult E");
            synchronized (mSequenceIdDraftImageFileInfoMap) {
                try {
                    PLog.i(TAG, "saveFromImageResult : uri = " + uri);
                    ImageBuffer processedImageBuffer = processResult.getData();
                    processedImageBuffer.rewind();
                    if (uri == null) {
                        processedImageBuffer.get(resultFilePath.toFile());
                    } else {
                        processedImageBuffer.get(mContext.getContentResolver().openFileDescriptor(uri, "rw"));
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "saveFromImageResult is failed : " + e);
                    if (draftImageFileInfo != null) {
                        mSequenceIdDraftImageFileInfoMap.remove(processResult.getSequenceId());
                    } else {
                        mLateDraftImageHandleRequestMap.put(processResult.getSequenceId(),
                                LateDraftImageHandleRequest.RECOVERY_HANDLE_REQUEST);
                    }
                    FileUtils.deleteFiles(resultFilePath);
                    sendProcessErrorCallback(processResult.getSequenceId());
                    return false;
                }
            }
            PLog.i(TAG, "saveFromImageResult X");
            return true;
        }

        /**
         * Teardown runs once. It waits up to 3000 ms for the scheduler and 5000 ms for the draft
         * saver, then forces them down. Cancelling the timer drops pending draft deletions, and
         * the service is unbound last.
         */
        private void endThread() {
            PLog.i(TAG, "PostProcessThread - endThread");
            if (!changeThreadState(PostProcessThreadState.EXIT)) {
                return;
            }
            mPostProcessNotification.cancelNotification();
            MotionPhotoManager.getInstance().onDestroy();
            stopForegroundService();
            releaseBufferPool(false);
            mNodeController.release();
            if (!mSequenceStateNotifyThreadPool.isTerminated()) {
                try {
                    mSequenceStateNotifyThreadPool.shutdown();
                    if (!mSequenceStateNotifyThreadPool.awaitTermination(3000, TimeUnit.MILLISECONDS)) {
                        PLog.e(TAG, "PostProcessThread - endThread is failed : sequenceStateNotifyThreadPool can't be terminated in 3000 millis, try to shutdown forcefully");
                        mSequenceStateNotifyThreadPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    PLog.e(TAG, "PostProcessThread - endThread is failed : getting interrupt during wait for shutdown sequenceStateNotifyThreadPool, try to shutdown forcefully");
                    mSequenceStateNotifyThreadPool.shutdownNow();
                }
            }
            if (!mSavingDraftImageThreadPool.isTerminated()) {
                try {
                    mSavingDraftImageThreadPool.shutdown();
                    if (!mSavingDraftImageThreadPool.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                        PLog.e(TAG, "PostProcessThread - savingDraftImageThreadPool can't be terminated in 5000 millis, try to shutdown forcefully");
                        mSavingDraftImageThreadPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    PLog.e(TAG, "PostProcessThread - getting interrupt during wait for shutdown savingDraftImageThreadPool, try to shutdown forcefully");
                    mSavingDraftImageThreadPool.shutdownNow();
                }
            }
            mDraftImageFileDeleteTimer.cancel();
            mDraftImageFileDeleteTimer.purge();
            unbindService();
        }

        /**
         * Flags the exit and wakes the request wait. It also ends a pause so a held thread can
         * carry on. The thread leaves only once the stack is empty between sequences. Nothing
         * happens when an exit is already requested.
         */
        void requestExit() {
            PLog.i(TAG, "PostProcessThread - requestExit");
            if (!changeThreadExitState(PostProcessThreadExitState.REQUESTED, true)) {
                return;
            }
            notifySequenceStateChanged(PostProcessSequenceState.PAUSED, 0);
        }

        /**
         * Withdraws an exit request and returns false once the thread has reached EXIT. In INIT or
         * RUNNING, clearing the flag is enough, because the thread reads it only in an idle wait.
         * In IDLE the thread may be blocked or already leaving. It is woken with CANCELED_REQUEST,
         * and this caller waits until the thread reports IDLE, RUNNING or EXIT.
         */
        boolean cancelExitRequest() {
            boolean isAvailable;
            // Holds mThreadStateLock while changeThreadExitState takes mRequestStackLock. Code
            // that takes them in the opposite order could deadlock against this.
            mThreadStateLock.lock();
            try {
                PLog.i(TAG, "PostProcessThread - cancelExitRequest threadState %s", mThreadState);
                switch (mThreadState) {
                    case INIT:
                    case RUNNING:
                        changeThreadExitState(PostProcessThreadExitState.NONE, false);
                        return true;
                    case EXIT:
                        return false;
                    case IDLE:
                        changeThreadExitState(PostProcessThreadExitState.CANCELED_REQUEST, true);
                        // CANCELED_EXIT is set without a signal. The loop below waits for the
                        // thread's own changeThreadState, which does signal.
                        mThreadState = PostProcessThreadState.CANCELED_EXIT;
                        break;
                    default:
                        // do nothing
                }
                while (PostProcessThreadState.IDLE != mThreadState && PostProcessThreadState.RUNNING != mThreadState
                        && PostProcessThreadState.EXIT != mThreadState) {
                    PLog.w(TAG, "PostProcessThread - cancelExitRequest await : threadState %s", mThreadState);
                    mThreadStateCond.awaitUninterruptibly();
                }
                isAvailable = PostProcessThreadState.EXIT != mThreadState;
            } finally {
                mThreadStateLock.unlock();
            }
            return isAvailable;
        }

        private boolean changeThreadExitState(PostProcessThreadExitState nextExitState, boolean isSignal) {
            mRequestStackLock.lock();
            try {
                if (mThreadExitState == nextExitState) {
                    return false;
                }

                PLog.i(TAG, "PostProcessThread - changeThreadExitState(nextState %s, notify %b)", nextExitState, isSignal);
                mThreadExitState = nextExitState;
                if (isSignal) {
                    mRequestStackCondition.signal();
                }
            } finally {
                mRequestStackLock.unlock();
            }
            return true;
        }

        private boolean changeThreadState(PostProcessThreadState nextState) {
            mThreadStateLock.lock();
            try {
                if (mThreadState == nextState) {
                    return false;
                }

                PLog.i(TAG, "PostProcessThread - changeThreadState(nextState %s)", nextState);
                mThreadState = nextState;
                mThreadStateCond.signalAll();
            } finally {
                mThreadStateLock.unlock();
            }
            return true;
        }

        /**
         * Ends a state and wakes the matching waiter. A completeState of RUNNING or
         * NON_BLOCKING_RUNNING wakes a pause() caller waiting for a sequence to end. PAUSED wakes
         * the post thread waiting to start a sequence. The state goes back to IDLE.
         */
        ScheduledFuture notifySequenceStateChanged(
                final PostProcessSequenceState completeState, long millisDelay) {
            final Condition signalCond;
            switch (completeState) {
                case RUNNING:
                case NON_BLOCKING_RUNNING:
                    signalCond = mSequencePauseCond;
                    break;
                default:
                    signalCond = mSequenceRunningCond;
                    break;
            }
            ScheduledFuture scheduleFuture = null;
            // A zero or negative delay runs inline and returns null.
            if (millisDelay <= 0) {
                PLog.i(TAG, "PostProcessThread - notifySequenceStateChanged(completeState %s, delay %d ms)", completeState, millisDelay);
                mSequenceLock.lock();
                try {
                    // Nothing needs ending when the state is IDLE. When a non-blocking sequence
                    // ends while a pause is in place, the pause stays in effect, because pause()
                    // never waited for that sequence.
                    if (PostProcessSequenceState.IDLE == mSequenceState
                            || (PostProcessSequenceState.PAUSED == mSequenceState
                            && PostProcessSequenceState.NON_BLOCKING_RUNNING == completeState)) {
                        return scheduleFuture;
                    }
                    mSequenceState = PostProcessSequenceState.IDLE;
                    signalCond.signal();
                } finally {
                    mSequenceLock.unlock();
                }
                return scheduleFuture;
            }
            try {
                // A delayed change runs on the one-thread scheduler, and the returned future lets
                // the caller cancel a pending resume. Once that scheduler is shut down, this
                // returns null.
                scheduleFuture = mSequenceStateNotifyThreadPool.schedule(new NotifySequenceStateChangedTask(
                        this, completeState, millisDelay, signalCond), millisDelay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                PLog.w(TAG, "PostProcessThread - notifySequenceStateChanged(completeState %s, delay %d ms), ppp thread is done, return null", completeState, millisDelay);
            }
            return scheduleFuture;
        }

        /**
         * The delayed change of notifySequenceStateChanged, which NotifySequenceStateChangedTask
         * runs on the scheduler.
         */
        void notifySequenceStateChangedAfterDelay(final PostProcessSequenceState completeState, long millisDelay,
                                                  final Condition signalCond) {
            PLog.i(TAG, "PostProcessThread - notifySequenceStateChanged(completeState %s, delay %d ms)", completeState, millisDelay);
            mSequenceLock.lock();
            try {
                if (PostProcessSequenceState.IDLE == mSequenceState
                        || (PostProcessSequenceState.PAUSED == mSequenceState
                        && PostProcessSequenceState.NON_BLOCKING_RUNNING == completeState)) {
                    return;
                }
                mSequenceState = PostProcessSequenceState.IDLE;
                signalCond.signal();
            } finally {
                mSequenceLock.unlock();
            }
        }

        /**
         * Waiting for RUNNING blocks while PAUSED. Waiting for PAUSED blocks only while the state
         * is RUNNING, so pause() returns at once during a NON_BLOCKING_RUNNING sequence. The wait
         * is uninterruptible, so only notifySequenceStateChanged ends it.
         */
        private void waitForNextSequenceState(PostProcessSequenceState nextState) {
            final PostProcessSequenceState checkState;
            final Condition waitCond;
            switch (nextState) {
                case RUNNING:
                case NON_BLOCKING_RUNNING:
                    checkState = PostProcessSequenceState.PAUSED;
                    waitCond = mSequenceRunningCond;
                    break;
                default:
                    checkState = PostProcessSequenceState.RUNNING;
                    waitCond = mSequencePauseCond;
                    break;
            }
            mSequenceLock.lock();
            try {
                while (checkState == mSequenceState) {
                    PLog.w(TAG, "PostProcessThread - waitForNextSequenceState await : checkState %s, sequenceState %s", checkState, mSequenceState);
                    waitCond.awaitUninterruptibly();
                }
                // The waiter sets the new state itself once its wait is over.
                mSequenceState = nextState;
            } finally {
                mSequenceLock.unlock();
            }
        }

        /**
         * The modes listed here run as NON_BLOCKING_RUNNING, which pause() doesn't wait for.
         */
        private boolean isNonBlockingSequence(int dsMode) {
            switch (dsMode) {
                case 80:
                case 81:
                case 82:
                case 83:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * With a reference, used between sequences, an empty stack plus a pending exit state ends
         * the wait with null and reports that state. CANCELED_REQUEST is reset to NONE so it wakes
         * the thread only once. With null, used inside a sequence, the exit state is ignored and
         * the call blocks until a request arrives.
         */
        private PostProcessRequest waitAndGetRequest(
                MutableReference<PostProcessThreadExitState> threadExitStateRef) {
            mRequestStackLock.lock();
            try {
                PostProcessRequest postProcessRequest;
                // A queued request is taken before the exit state is checked, so queued work is
                // finished before an exit takes effect.
                while (null == (postProcessRequest = mRequestStack.poll())) {
                    if (null != threadExitStateRef) {
                        if (PostProcessThreadExitState.NONE != mThreadExitState) {
                            threadExitStateRef.set(mThreadExitState);
                            if (PostProcessThreadExitState.CANCELED_REQUEST == mThreadExitState) {
                                // changeThreadExitState takes mRequestStackLock again. The lock is
                                // reentrant, so this does not block.
                                changeThreadExitState(PostProcessThreadExitState.NONE, false);
                            }
                            return postProcessRequest;
                        }
                    }
                    PLog.w(TAG, "PostProcessThread - waitAndGetRequest(checkThreadExitState %b) await", null != threadExitStateRef);
                    mRequestStackCondition.awaitUninterruptibly();
                }
                return postProcessRequest;
            } finally {
                mRequestStackLock.unlock();
            }
        }

        /**
         * Only the last step carries data. With a total of 3, steps 1 and 2 must return null and
         * step 3 non-null. The exception sends the sequence into the drain path in run().
         */
        private void verifyProcessResult(ProcessResult<ImageBuffer> processResult) {
            if (processResult.getCurrentProcessCount() < processResult.getTotalProcessCount()) {
                if (processResult.getData() != null) {
                    throw new IllegalArgumentException("processResult data must be null when currentProcessCount is less than totalProcessCount");
                }
            } else {
                if (processResult.getData() == null) {
                    throw new IllegalArgumentException("processResult data must not be null when currentProcessCount is equal with totalProcessCount");
                }
            }
        }

        /**
         * Both counters are read under mRequestStackLock, the lock countTotalRequest writes under.
         * The notification therefore shows progress across every queued sequence.
         */
        private void countProcessedRequestAndNotifyProgress() {
            int processedRequestCount;
            int totalRequestCount;
            mRequestStackLock.lock();
            try {
                processedRequestCount = ++mProcessedRequestCount;
                totalRequestCount = mTotalRequestCount;
            } finally {
                mRequestStackLock.unlock();
            }
            PLog.w(TAG, "PostProcessThread - notify progress %d%%, processedRequestCount %d, totalRequestCount %d",
                    CalculationUtils.percentage(processedRequestCount, totalRequestCount),
                    processedRequestCount, totalRequestCount
            );
            mPostProcessNotification.setProgressAndNotify(
                    processedRequestCount, totalRequestCount);
        }

        /**
         * Frees the request's data and recycles its watermark bitmap, if any.
         */
        private void endRequest(PostProcessRequest postProcessRequest) {
            postProcessRequest.releaseData();
            Bitmap waterMarkBitmap = postProcessRequest.getExtraBundle().get(ExtraBundle.WATERMARK_DATA_BITMAP);
            if (waterMarkBitmap != null) {
                waterMarkBitmap.recycle();
            }
        }

        private void releaseBufferPool(boolean isSequenceEnd) {
            mProcessMainBufferPool.releaseBuffers(isSequenceEnd);
            mProcessSubBufferPool.releaseBuffers(isSequenceEnd);
        }

        /**
         * Promotes the stored draft to the final picture, or leaves RECOVERY for a draft still
         * being saved. It then forces the current sequence complete in the stack and reports the
         * error.
         */
        private void errorSequence(int sequenceId, int dsMode) {
            PLog.e(TAG, "PostProcessThread - error sequence(id %d, dsMode 0x%X)", sequenceId, dsMode);
            synchronized (mSequenceIdDraftImageFileInfoMap) {
                DraftImageFileInfo draftImageFileInfo = mSequenceIdDraftImageFileInfoMap.get(sequenceId);
                if (draftImageFileInfo != null) {
                    recoveryDraftImageFile(draftImageFileInfo);
                    mSequenceIdDraftImageFileInfoMap.remove(sequenceId);
                } else {
                    mLateDraftImageHandleRequestMap.put(sequenceId,
                            LateDraftImageHandleRequest.RECOVERY_HANDLE_REQUEST);
                }
            }
            mRequestStack.setForcedCurrentSequenceComplete();
            sendProcessErrorCallback(sequenceId);
        }

        /**
         * super.endSequence runs first. Ending the sequence state then lets a waiting pause()
         * return. Counters are reset and onProcessorReady sent only when the stack is empty. The
         * error path always releases mNodeController and the foreground service. A successful
         * sequence does so only when nothing is queued.
         */
        private void endSequence(int sequenceId, int dsMode, boolean wasError) {
            PLog.i(TAG, "PostProcessThread - end sequence(id %d, dsMode 0x%X, wasError %b)", sequenceId, dsMode, wasError);
            PostProcessor.super.endSequence();
            notifySequenceStateChanged(isNonBlockingSequence(dsMode) ? PostProcessSequenceState.NON_BLOCKING_RUNNING
                    : PostProcessSequenceState.RUNNING, 0);
            boolean isRequestStackEmpty;
            if (wasError) {
                errorSequence(sequenceId, dsMode);
            }
            mRequestStackLock.lock();
            try {
                isRequestStackEmpty = mRequestStack.isEmpty();
                PLog.i(TAG, "PostProcessThread - end sequence : isRequestStackEmpty = " + isRequestStackEmpty);
                if (isRequestStackEmpty) {
                    mProcessedRequestCount = 0;
                    mTotalRequestCount = 0;
                    mIsPostProcessorActivated = false;
                    ProcessorStatusCallback callback = mProcessorStatusCallback;
                    if (callback != null) {
                        callback.onProcessorReady();
                    } else {
                        PLog.w(TAG, "can't invoke onProcessorReady, callback is null");
                    }
                }
            } finally {
                mRequestStackLock.unlock();
            }
            if (wasError) {
                mPostProcessNotification.cancelNotification();
                stopForegroundService();
                releaseBufferPool(true);
                mNodeController.release();
            } else {
                if (isRequestStackEmpty) {
                    mPostProcessNotification.cancelNotification();
                    stopForegroundService();
                    releaseBufferPool(true);
                }
            }
        }

        /**
         * Needs a connected service. Before onServiceConnected, or after the binding died, the
         * sequence runs without foreground and the problem is only logged.
         */
        private void startForegroundService() {
            PostProcessService service = mServiceConnection.getService();
            if (null != service) {
                if (!mIsServiceForeground) {
                    Notification notification = mPostProcessNotification.buildNotification();
                    if (notification != null) {
                        try {
                            PLog.i(TAG, "PostProcessThread - startForeground Start");
                            service.startForeground(100, notification);
                            mIsServiceForeground = true;
                        } catch (Exception e) {
                            PLog.e(TAG, "PostProcessThread - startForegroundService is failed : " + e);
                        }
                    } else {
                        PLog.e(TAG, "PostProcessThread - startForegroundService is failed : notification is null");
                    }
                }
            } else {
                PLog.e(TAG, "PostProcessThread - startForegroundService is failed : service is null");
            }
        }

        private void stopForegroundService() {
            PostProcessService service = mServiceConnection.getService();
            if (null != service) {
                if (mIsServiceForeground) {
                    try {
                        service.stopForeground(true);
                        PLog.i(TAG, "PostProcessThread - stopForeground End");
                        mIsServiceForeground = false;
                    } catch (Exception e) {
                        PLog.e(TAG, "PostProcessThread - stopForegroundService is failed : " + e);
                    }
                }
            } else {
                PLog.i(TAG, "PostProcessThread - stopForegroundService is failed : service is null");
            }
        }
    }

    private static class PostProcessorServiceConnection implements ServiceConnection {
        /**
         * volatile because binding callbacks arrive on the main thread while the post thread reads
         * the field.
         */
        private volatile PostProcessService mService;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            PLog.i(TAG, "PostProcessorServiceConnection - onServiceConnected(component %s)", componentName);
            PostProcessService.LocalBinder binder = (PostProcessService.LocalBinder) iBinder;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            PLog.i(TAG, "PostProcessorServiceConnection - onServiceDisconnected(component %s)", componentName);
            mService = null;
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            PLog.e(TAG, "PostProcessorServiceConnection - onBindingDied(component %s)", componentName);
            mService = null;
        }

        public PostProcessService getService() {
            return mService;
        }
    }

    /**
     * IDLE means nothing is running. RUNNING is a sequence that pause() waits for, and
     * NON_BLOCKING_RUNNING one it doesn't wait for. PAUSED holds the thread before its next
     * sequence.
     */
    enum PostProcessSequenceState {
        IDLE,
        RUNNING,
        NON_BLOCKING_RUNNING,
        PAUSED
    }

    /**
     * CANCELED_EXIT is set only by cancelExitRequest and lasts until the thread next reports a
     * state.
     */
    private enum PostProcessThreadState {
        INIT,
        IDLE,
        CANCELED_EXIT,
        RUNNING,
        EXIT
    }
}
