package com.samsung.android.camera.core2.device;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

/**
 * Reflective constructors used by both createOutputConfiguration overloads. Calling either
 * overload while its constructor is null throws NullPointerException rather than
 * CamDeviceException.
 */
class CamDeviceImpl extends CamDevice {

    static private Constructor<?> CONSTRUCTOR_OUTPUT_CONFIGURATION = null;
    static private Constructor<?> CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION = null;

    /**
     * Each value gets its own lazily started HandlerThread in getImageReaderHandler, so readers of
     * different types never share a looper.
     */
    private enum ImageReaderHandlerType {
        MAIN_PREVIEW,
        SUB_PREVIEW,
        FIRST_COMPRESSED_PICTURE,
        FIRST_UNCOMPRESSED_PICTURE,
        FIRST_RAW_PICTURE,
        SECOND_COMPRESSED_PICTURE,
        SECOND_UNCOMPRESSED_PICTURE,
        SECOND_RAW_PICTURE,
        THIRD_COMPRESSED_PICTURE,
        THIRD_UNCOMPRESSED_PICTURE,
        THIRD_RAW_PICTURE,
        PREVIEW_DEPTH,
        PICTURE_DEPTH,
        THUMBNAIL
    }

    private BlockingImageReader mPictureDepthImageReader;
    private BlockingImageReader mThumbnailImageReader;

    private Handler mSendPictureHandler;
    private Handler mSendThumbnailHandler;

    private final Map<CameraCaptureSession, PictureCallback> mPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, MultiPictureCallback> mMultiPictureCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, ThumbnailCallback> mThumbnailCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CameraCaptureSession, PictureDepthCallback> mPictureDepthCbMappingTable = new ConcurrentHashMap<>();
    private final Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> mPictureRequestInfoMappingTable = new ConcurrentHashMap<>();
    /**
     * This is a skip list sorted by timestamp, so checkDiscardPictureData can take every entry
     * older than a cutoff with headMap.
     */
    private final ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> mTimestampToPictureDataMappingTable = new ConcurrentSkipListMap<>();

    private final CamDeviceRepeatingState mRepeatingStopped = new CamDeviceRepeatingStateStopped(this);
    private final CamDeviceRepeatingState mRepeatingPreview = new CamDeviceRepeatingStatePreview(this);
    private final CamDeviceRepeatingState mRepeatingPicture = new CamDeviceRepeatingStatePicture(this);
    private final CamDeviceRepeatingState mRepeatingRecord = new CamDeviceRepeatingStateRecord(this);

    private final Object mInterfaceLock = new Object();
    private final Object mImageReaderHandlerThreadLock = new Object();
    /**
     * EnumMap is not thread-safe. Every access goes through mImageReaderHandlerThreadLock.
     */
    private final Map<ImageReaderHandlerType, Pair<HandlerThread, Handler>> mImageReaderHandlerThreadMap = new EnumMap<>(ImageReaderHandlerType.class);
    /**
     * Guarded by synchronizing on the list itself, not on mInterfaceLock.
     */
    private final List<CamDeviceCaptureCallback> mCamDeviceCaptureCallbackList = new ArrayList<>();
    private final CLog.Tag TAG;
    /**
     * Written under mInterfaceLock, but getSessionMode reads it without the lock. A value of 1
     * selects the high speed restart path.
     */
    private int mSessionMode = 0;
    private final StateCallback mStateCallback;
    private CameraCaptureSession mCaptureSession;

    private PreviewStateCallback mLatestPreviewStateCallback;
    private RecordStateCallback mLatestRecordStateCallback;

    private Surface mMainPreviewSurface;
    private int mArCoreRequestCnt;
    private Surface mRecordSurface;
    private int mRecordRequestCnt;
    private int mMainCHSPreviewRequestCnt;
    private int mCHSRecordRequestCnt;
    private Surface mExtraSurface;


    private int mMainPreviewRequestCnt, mMainPreviewCbRequestCnt, mMainCHSPreviewCbRequestCnt;
    private int mSubPreviewCbRequestCnt, mSubCHSPreviewCbRequestCnt;
    private int mExtraRequestCnt, mCHSExtraRequestCnt;
    private int mPreviewDepthRequestCnt;

    private final Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> mPicImageReaderMap = new ConcurrentHashMap<>();
    /**
     * Starts at count 0, so await returns at once until setCamDeviceReadyLatchEnable arms a new
     * latch.
     */
    private CountDownLatch mCamDeviceReadyLatch = new CountDownLatch(0);

    /**
     * Reuses a latch that is still pending (count 1), so every caller waits on the same one. A
     * latch that has already been released is replaced by a fresh count-1 latch.
     */
    CountDownLatch setCamDeviceReadyLatchEnable() {
        if (mCamDeviceReadyLatch.getCount() == 1) {
            return mCamDeviceReadyLatch;
        } else {
            mCamDeviceReadyLatch = new CountDownLatch(1);
            return mCamDeviceReadyLatch;
        }
    }

    CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    Map<CamDeviceRequestOptions.PictureRequestType, BlockingImageReader> getPicImageReaderMap() {
        return mPicImageReaderMap;
    }

    BlockingImageReader getFirstCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP);
    }

    BlockingImageReader getFirstUnCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP);
    }

    BlockingImageReader getFirstRawPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.FIRST_RAW);
    }

    BlockingImageReader getSecondCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.SECOND_COMP);
    }

    BlockingImageReader getSecondUnCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP);
    }

    BlockingImageReader getSecondRawPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.SECOND_RAW);
    }

    BlockingImageReader getThirdCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.THIRD_COMP);
    }

    BlockingImageReader getThirdUnCompPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.THIRD_UN_COMP);
    }

    BlockingImageReader getThirdRawPicImageReader() {
        return mPicImageReaderMap.get(CamDeviceRequestOptions.PictureRequestType.THIRD_RAW);
    }

    Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> getPictureRequestInfoMappingTable() {
        return mPictureRequestInfoMappingTable;
    }

    Map<CameraCaptureSession, PictureCallback> getPictureCbMappingTable() {
        return mPictureCbMappingTable;
    }

    Map<CameraCaptureSession, MultiPictureCallback> getMultiPictureCbMappingTable() {
        return mMultiPictureCbMappingTable;
    }

    Map<CameraCaptureSession, PictureDepthCallback> getPictureDepthCbMappingTable() {
        return mPictureDepthCbMappingTable;
    }

    /**
     * The first check runs without the lock. The reader is read again under mInterfaceLock before
     * it is returned. Returns null when no reader is set.
     */
    BlockingImageReader getPictureDepthImageReader() {
        if (mPictureDepthImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mPictureDepthImageReader != null) {
                    return mPictureDepthImageReader;
                }
            }
        }
        return null;
    }

    Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    Surface getRecordSurface() {
        return mRecordSurface;
    }

    Surface getExtraSurface() {
        return mExtraSurface;
    }

    CamDeviceRepeatingState getRepeatingStatePicture() {
        return mRepeatingPicture;
    }

    CamDeviceRepeatingState getRepeatingStatePreview() {
        return mRepeatingPreview;
    }

    CamDeviceRepeatingState getRepeatingStateRecord() {
        return mRepeatingRecord;
    }

    CamDeviceRepeatingState getRepeatingStateStopped() {
        return mRepeatingStopped;
    }

    int getSessionMode() {
        return mSessionMode;
    }

    private void setSessionMode(int sessionMode) {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setSessionMode - sessionMode " + sessionMode);
            mSessionMode = sessionMode;
        }
    }

    StateCallback getStateCallback() {
        return mStateCallback;
    }

    Map<CameraCaptureSession, ThumbnailCallback> getThumbnailCbMappingTable() {
        return mThumbnailCbMappingTable;
    }

    /**
     * Same unlocked check, then a check under the lock, as getPictureDepthImageReader. Returns
     * null when no thumbnail reader is set.
     */
    BlockingImageReader getThumbnailImageReader() {
        if (mThumbnailImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mThumbnailImageReader != null) {
                    return mThumbnailImageReader;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the high speed record request from the CHS counters. Unlike the normal record path,
     * it passes no preview depth or ArCore counts. Throws INVALID_OPERATION if no record callback
     * was kept for this session.
     */
    int restartHighSpeedRecordRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartHighSpeedRecordRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");
            return startHighSpeedRecordRepeating(CamDeviceRequestCnt.create()
                .setRecordRequestCnt(mCHSRecordRequestCnt)
                .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                .setExtraRequestCnt(mCHSExtraRequestCnt)
                .build(), mLatestRecordStateCallback);
        }
    }

    int restartPreviewRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartPreviewRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestPreviewStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");
            // session mode 1: high speed session
            if (1 == getSessionMode()) {
                return startHighSpeedPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                    .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                    .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                    .setExtraRequestCnt(mCHSExtraRequestCnt)
                    .build(), mLatestPreviewStateCallback);
            } else {
                return startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                    .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                    .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                    .setPreviewDepthRequestCnt(mPreviewDepthRequestCnt)
                    .setArCoreRequestCnt(mArCoreRequestCnt)
                    .setExtraRequestCnt(mExtraRequestCnt)
                    .build(), mLatestPreviewStateCallback);
            }
        }
    }

    /**
     * Uses the normal (non-CHS) counters with the last kept record callback. Throws
     * INVALID_OPERATION if that callback is null.
     */
    int restartRecordRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartRecordRepeatingInternal");
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");
            return startRecordRepeating(CamDeviceRequestCnt.create()
                .setRecordRequestCnt(mRecordRequestCnt)
                .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                .setExtraRequestCnt(mExtraRequestCnt)
                .build(), mLatestRecordStateCallback);
        }
    }

    private OutputConfiguration createOutputConfiguration(Surface surface, int option) throws CamDeviceException {
        try {
            // Arguments are surface group NONE, the surface, 0, then the caller's option, in that
            // order.
            return (OutputConfiguration) CONSTRUCTOR_OUTPUT_CONFIGURATION.newInstance(
                OutputConfiguration.SURFACE_GROUP_ID_NONE, surface, 0, option);
        } catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (InvocationTargetException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.getTargetException().toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /**
     * Deferred form: it takes only a size and a consumer class, so no Surface is needed yet.
     */
    private <T> OutputConfiguration createOutputConfiguration(Size surfaceSize, Class<T> klass, int option) throws CamDeviceException {
        try {
            return (OutputConfiguration) CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION
                .newInstance(surfaceSize, klass, option);
        } catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (InvocationTargetException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.getTargetException().toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /**
     * The first call for a type starts its thread and caches the handler. Later calls return the
     * same handler. Creation happens under the lock, so two callers never start two threads for
     * one type.
     */
    private Handler getImageReaderHandler(ImageReaderHandlerType handlerType) {
        CLog.i(TAG, "getImageReaderHandler - " + handlerType);
        synchronized (mImageReaderHandlerThreadLock) {
            Pair<HandlerThread, Handler> imageReaderHandlerThreadPair = mImageReaderHandlerThreadMap.get(handlerType);
            if (imageReaderHandlerThreadPair == null) {
                HandlerThread handlerThread = new HandlerThread("IReader-" + handlerType.toString());
                CLog.i(TAG, "startImageReaderHandlerThread-" + handlerType.toString());
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                imageReaderHandlerThreadPair = new Pair<>(handlerThread, handler);
                mImageReaderHandlerThreadMap.put(handlerType, imageReaderHandlerThreadPair);
            }

            return imageReaderHandlerThreadPair.second;
        }
    }

    void registerCamDeviceCaptureCallback(CamDeviceCaptureCallback camDeviceCaptureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            mCamDeviceCaptureCallbackList.add(camDeviceCaptureCallback);
        }
    }

    void unregisterCamDeviceCaptureCallback(CamDeviceCaptureCallback camDeviceCaptureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            // Forwarding is switched off before removal, under the same lock, so the callback
            // stops forwarding even if a capture result is already in flight on it.
            camDeviceCaptureCallback.disableForwardCallback();
            mCamDeviceCaptureCallbackList.remove(camDeviceCaptureCallback);
        }
    }

    private void clearCamDeviceCaptureCallbacks() {
        synchronized (mCamDeviceCaptureCallbackList) {
            for (CamDeviceCaptureCallback camDeviceCaptureCallback : mCamDeviceCaptureCallbackList) {
                camDeviceCaptureCallback.disableForwardCallback();
            }
            mCamDeviceCaptureCallbackList.clear();
        }
    }

    void sendPictureCallback(CamDeviceUtils.PictureData pictureData) {
        // Locking on the PictureData makes the drainable check, the posting and
        // drainImageGroups(false) happen as one step. Two callers therefore cannot drain the same
        // groups twice.
        synchronized (pictureData) {
            if (!pictureData.isPossibleToDrainImageGroups()) {
                return;
            }

            CLog.i(TAG, "sendPictureCallback - pictureData timestamp %d", pictureData.getTimestamp());
            for (CamDeviceUtils.PictureData.ImageGroup imageGroup : pictureData.getImageGroups()) {
                // image group type: 0 picture, 1 thumbnail, 2 picture depth
                switch (imageGroup.getType()) {
                    case 0:
                        // The field is read once into a local, so the null check and the post use
                        // the same handler.
                        Handler sendPictureHandler = mSendPictureHandler;
                        if (sendPictureHandler == null || !sendPictureHandler.post(new CamDeviceSendPictureRunnable(this,
                            imageGroup, pictureData.getCallbackHolder().getCallback(),
                            pictureData.hasThumbnailTarget(), pictureData.getPictureIndex(),
                            pictureData.getTotalPictureCount()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post imageGroup(timestamp %d) via sendPictureRunnable", sendPictureHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    case 1:
                        Handler sendThumbnailHandler = mSendThumbnailHandler;
                        if (sendThumbnailHandler == null || !sendThumbnailHandler.post(new CamDeviceSendThumbnailRunnable(this,
                            imageGroup, pictureData.getCallbackHolder().getThumbnailCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendThumbnailHandler(%s) is null or can't post imageGroup(timestamp %d) via sendThumbnailRunnable", sendThumbnailHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    case 2:
                        // Picture depth groups go through the picture handler, not a separate one.
                        Handler sendPictureDepthHandler = mSendPictureHandler;
                        if (sendPictureDepthHandler == null || !sendPictureDepthHandler.post(new CamDeviceSendPictureDepthRunnable(this,
                            imageGroup, pictureData.getCallbackHolder().getPictureDepthCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post imageGroup(timestamp %d) via sendPictureDepthRunnable", sendPictureDepthHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    default:
                        CLog.e(TAG, "sendPictureCallback - invalid imageGroup(timestamp %d) type(%d)", pictureData.getTimestamp(), imageGroup.getType());
                        imageGroup.closeImage();
                }
            }
            // Called with false after normal delivery. checkDiscardPictureData uses true for
            // entries it throws away.
            pictureData.drainImageGroups(false);
        }

        // Runs outside the PictureData lock. It may drain other, older PictureData entries.
        checkDiscardPictureData(pictureData);
    }

    /**
     * Removes the base entry once all its groups are drained. Then it discards every pending entry
     * more than 5 s older than the base.
     */
    private void checkDiscardPictureData(CamDeviceUtils.PictureData basePictureData) {
        final long DISCARD_THRESHOLD_TIME_MS = 5000L; // 5 sec
        // 5000 ms * 1,000,000 = 5,000,000,000 ns, the same unit as the map keys.
        final long DISCARD_THRESHOLD_TIME_NS = DISCARD_THRESHOLD_TIME_MS * 1000000L;

        long basePictureDataTimestamp = basePictureData.getTimestamp();

        if (basePictureData.isDrainedAll()) {
            CLog.i(TAG, "checkDiscardPictureData - timestamp(%d) removed at TimestampToPictureDataMappingTable.", basePictureData.getTimestamp());
            mTimestampToPictureDataMappingTable.remove(basePictureDataTimestamp);
        }

        // Skips the scan when the base timestamp is 5 s or less, so the cutoff below stays above
        // zero.
        if(basePictureDataTimestamp <= DISCARD_THRESHOLD_TIME_NS) {
            return;
        }

        // headMap is exclusive and is a live view. For a base of 12,000,000,000 ns, the cutoff is
        // 7,000,000,000, and only keys strictly below that are taken.
        ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> headTimestampToPictureDataMappingTable =
                mTimestampToPictureDataMappingTable.headMap(basePictureDataTimestamp - DISCARD_THRESHOLD_TIME_NS);
        if (headTimestampToPictureDataMappingTable.isEmpty()) {
            return;
        }

        final int PENDING_PICTURE_DATA_WARNING_COUNT = 20;
        // More than 20 stale entries only logs a warning. All of them are still discarded.
        if (headTimestampToPictureDataMappingTable.size() > PENDING_PICTURE_DATA_WARNING_COUNT) {
            CLog.w(TAG, "checkDiscardPictureData - warning!! there are too many pending picture data : %d", headTimestampToPictureDataMappingTable.size());
        }

        for (CamDeviceUtils.PictureData discardedPictureData : headTimestampToPictureDataMappingTable.values()) {
            // Force-drains the stale entry so its images are released even though they were never
            // delivered.
            discardedPictureData.drainImageGroups(true);
            CLog.e(TAG, "checkDiscardPictureData - %s is discarded", discardedPictureData.dumpDebugString());
        }
        // Clearing the view removes these entries from mTimestampToPictureDataMappingTable itself.
        headTimestampToPictureDataMappingTable.clear();
    }

}
