package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public operations take mInterfaceLock and pass repeating-dependent work to the current
 * mRepeatingState. Each state object decides how triggers, pictures and stops behave in that mode.
 */
class CamDeviceImpl extends CamDevice {

    private final CLog.Tag TAG;

    private final String mId;

    private final boolean mIsSupportArCore;

    private final CamDeviceRepeatingState mRepeatingRecord = new CamDeviceRepeatingStateRecord(this);

    /**
     * The device starts in the stopped state. Only setRepeatingState switches it, and
     * startRecordRepeating moves it to mRepeatingRecord.
     */
    private CamDeviceRepeatingState mRepeatingState = mRepeatingStopped;


    private int mRecordRequestCnt;
    private int mCHSRecordRequestCnt;
    private int mMainPreviewCbRequestCnt;
    private int mMainCHSPreviewCbRequestCnt;
    private int mSubPreviewCbRequestCnt;
    private int mSubCHSPreviewCbRequestCnt;
    private int mExtraRequestCnt;

    private int mMainPreviewRequestCnt;
    private int mMainCHSPreviewRequestCnt;

    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;

    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;


    private Surface mMainPreviewSurface;

    private ImageReader mMainPreviewImageReader;

    private ImageReader mSubPreviewImageReader;

    private Surface mExtraSurface;

    private Surface mRecordSurface;

    private RecordStateCallback mLatestRecordStateCallback;

    private long mRequestBuildNumber;

    private long mLatestPreviewTimestamp;

    private Handler mBackgroundHandler;

    private CameraCaptureSession mCaptureSession;

    private final Map<CameraCaptureSession, BurstPictureCallback> mBurstPictureCbMappingTable = new ConcurrentHashMap<>();
    /**
     * This guards the request counts, surfaces, builder maps, repeating state and build number for
     * every public call.
     */
    private final Object mInterfaceLock = new Object();

    @Override
    public int startRecordRepeating(CamDeviceRequestCnt camDeviceRequestCnt, RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startRecordRepeating E - record %d, mainPreviewCb %d, subPreviewCb %d, mainPreview %d, " +
                            "extra %d, Cb %s",
                    camDeviceRequestCnt.getRecordRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(recordStateCallback)));

            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            // Only session mode 0 may start record repeating. Any other mode is rejected before
            // anything is changed.
            if (getSessionMode() != 0){
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
            }
            if (mIsSupportArCore) throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "startRecordRepeating isn't supported in ArCoreCamDevice");

            // A surface or reader is required only for targets with a positive count. A count of
            // zero or less leaves that target out of the burst.
            if (camDeviceRequestCnt.getRecordRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            }

            if (camDeviceRequestCnt.getMainPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (camDeviceRequestCnt.getSubPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (camDeviceRequestCnt.getExtraRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(mExtraSurface, CamDeviceException.Type.NO_EXTRA_SURFACE);
            }


            // These counts are kept so that the later create*CaptureRequestList calls can derive
            // their per-target counts from them.
            mRecordRequestCnt = camDeviceRequestCnt.getRecordRequestCnt();
            mMainPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mMainPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();

            // The record target is built from the record builders with 1. All other targets below
            // use the preview builders with 0.
            if (mRecordRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mRecordSurface, mRecordRequestCnt));
            }


            // A missing main preview surface is tolerated: it is logged and skipped instead of
            // throwing, so recording can start before that surface is set.
            if (mMainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mPreviewRequestBuilderMap, 0,
                            mMainPreviewSurface, mMainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startRecordRepeating - mMainPreviewSurface is null, may be in deferred preview " +
                            "surface case");
                }
            }

            // The non-null check above guarantees the reader exists before getSurface is called.
            if (mMainPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mMainPreviewImageReader.getSurface(), mMainPreviewCbRequestCnt));
            }

            if (mSubPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mSubPreviewImageReader.getSurface(), mSubPreviewCbRequestCnt));
            }

            if (mExtraRequestCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mExtraSurface, mExtraRequestCnt));
            }


            CamDeviceCaptureRequestGroup requestGroup;
            try {
                // A build number is consumed even if group creation throws, so numbers can skip
                // values.
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0, getAndIncreaseRequestBuildNumber(), false);
            } catch (IllegalArgumentException e) {
                CLog.e(TAG, "startRecordRepeating - CamDeviceCaptureRequestGroup.createCaptureRequestGroup is failed" +
                        " : " + e.toString());
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }


            CamDeviceRecCaptureCallback recordCaptureCallback =
                    new CamDeviceRecCaptureCallback(this, recordStateCallback);

            List<CaptureRequest> captureRequestList = requestGroup.getCaptureRequestList();

            int sequenceId;

            try {
                // The burst is handed to the session as one repeating burst. Access and security
                // failures surface as CamAccessException. State and argument failures surface as
                // CamDeviceException with INVALID_OPERATION.
                sequenceId = mCaptureSession.setRepeatingBurst(captureRequestList, recordCaptureCallback,
                        mBackgroundHandler);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch(SecurityException e){
                throw new CamAccessException(e);
            }catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // The callback is registered, and the state switched to record, only after
            // setRepeatingBurst returns. If the call throws, the repeating state and latest
            // callback stay as they were.
            registerCamDeviceCaptureCallback(recordCaptureCallback);

            mLatestRecordStateCallback = recordStateCallback;

            setRepeatingState(mRepeatingRecord);

            CLog.i(TAG, "startRecordRepeating X - sequenceId %d", sequenceId);

            return sequenceId;
        }
    }

    @Override
    public <T> void setTrigger(CaptureRequest.Key<T> key, T trigger) throws CamDeviceException, CamAccessException {
        // The ArCore check needs no lock because mIsSupportArCore is final.
        if (mIsSupportArCore) throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "setTrigger isn't supported in ArCoreCamDevice");
        synchronized (mInterfaceLock) {
            // The current repeating state sends the trigger. Its sequence id is only logged, not
            // returned.
            CLog.i(TAG, "setTrigger %s : %s - sequenceId : %d", key, StringUtils.deepToString(trigger),
                    mRepeatingState.setTrigger(key, trigger));
        }
    }

    @Override
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            int sequenceId = mRepeatingState.stopBurstPictureRepeating();

            CLog.i(TAG, "stopBurstPictureRepeating - sequenceId %d", sequenceId);

            return sequenceId;
        }
    }


    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "stopRepeating");

            mRepeatingState.stopRepeating();
        }
    }

    @Override
    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "takeMultiPicture - requestOptionsList size %d", requestOptionsList.size());

            // The index runs from 1 so that the log numbers the options from one.
            for(int i=1; i<=requestOptionsList.size(); i++) {
                CamDeviceRequestOptions requestOptions = requestOptionsList.get(i-1);

                CLog.i(TAG, "    takeMultiPicture - requestOptionsList(%d) - %s ", i, requestOptions);
            }

            int sequenceId = mRepeatingState.takeMultiPicture(requestOptionsList);

            CLog.i(TAG, "takeMultiPicture - sequenceId %d", sequenceId);

            return sequenceId;
        }
    }

    @Override
    public void takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            int sequenceId = mRepeatingState.takePicture(requestOptions);

            CLog.i(TAG, "takePicture - requestOptions %s sequenceId %d", requestOptions, sequenceId);
        }
    }

    @Override
    public String toString() {
        // A fixed locale keeps the formatted text the same whatever the device locale.
        return String.format(Locale.UK, "%s - id(%s)", this.getClass().getSimpleName(), getId());
    }


    List<CaptureRequest> createPreviewCaptureRequestList(Map<CaptureRequest.Key, Object> metaMap, boolean isHighSpeedRequests)
            throws CamDeviceException {

        synchronized (mInterfaceLock) {

            int previewCbCnt;
            int subPreviewCbCnt;
            int previewCnt;

            if (isHighSpeedRequests) {
                previewCbCnt = mMainCHSPreviewCbRequestCnt;
                subPreviewCbCnt = mSubCHSPreviewCbRequestCnt;
                previewCnt = mMainCHSPreviewRequestCnt;
            }else {
                // Outside high-speed mode, each target gets at most one request, whatever count
                // startRecordRepeating stored. For example, a stored main preview callback count
                // of 4 gives 1, and 0 stays 0. In high-speed mode, the CHS counts are used as they
                // are.
                previewCbCnt = mMainPreviewCbRequestCnt > 0 ? 1 : 0;
                subPreviewCbCnt = mSubPreviewCbRequestCnt > 0 ? 1 : 0;
                previewCnt = mMainPreviewRequestCnt > 0 ? 1 : 0;
            }

            // Only the builder map and the readers are checked here. A missing main preview
            // surface is handled further down.
            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            if (previewCbCnt > 0) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            if (subPreviewCbCnt > 0) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();


            // Targets are added in this order: main callback, sub callback, then main preview.
            // startRecordRepeating adds the main preview before the callbacks.
            if (previewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mMainPreviewImageReader.getSurface(), previewCbCnt));
            }

            if (subPreviewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mPreviewRequestBuilderMap, 0,
                        mSubPreviewImageReader.getSurface(), subPreviewCbCnt));
            }


            if (previewCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mPreviewRequestBuilderMap, 0,
                            mMainPreviewSurface, previewCnt));
                } else {
                    CLog.w(TAG, "createPreviewCaptureRequestList - mMainPreviewSurface is null, may be in deferred " +
                            "preview surface case");
                }
            }

            // Apply the given meta while building, then restore the previous values
            Map<CaptureRequest.Key, Object> originMetaData = new HashMap<>();

            // Each key's current builder value is saved before it is overwritten, so the loop
            // below can put it back. metaMap must not be null. Keys are unique, so each original
            // is saved once.
            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: metaMap.entrySet()) {
                originMetaData.put(metaEntry.getKey(),
                        SemCaptureRequest.get(mPreviewRequestBuilderMap, mId, metaEntry.getKey()));
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }

            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0, getAndIncreaseRequestBuildNumber(), isHighSpeedRequests);
            } catch(IllegalArgumentException e){
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // The override is undone only after the requests are built. The built requests keep
            // the overridden values, while the builders return to their earlier state for later
            // repeating requests.
            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: originMetaData.entrySet()) {
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }
            CLog.i(TAG, "createPreviewCaptureRequestList - captureRequest list size %d",
                    requestGroup.getCaptureRequestList().size());

            return requestGroup.getCaptureRequestList();
        }
    }

    /**
     * Like createPreviewCaptureRequestList, but every target, including the preview callbacks and
     * main preview, is built from the record builders with 1 instead of 0.
     */
    List<CaptureRequest> createRecordCaptureRequestList(Map<CaptureRequest.Key, Object> metaMap, boolean isHighSpeedRequests)
            throws CamDeviceException {

        synchronized (mInterfaceLock) {
            int recordCnt;
            int previewCbCnt;
            int subPreviewCbCnt;
            int previewCnt;

            if (isHighSpeedRequests) {
                recordCnt = mCHSRecordRequestCnt;
                previewCbCnt = mMainCHSPreviewCbRequestCnt;
                subPreviewCbCnt = mSubCHSPreviewCbRequestCnt;
                previewCnt = mMainCHSPreviewRequestCnt;
            } else {
                // As in the preview variant, non-high-speed counts are clamped to 0 or 1, so a
                // record count of 3 yields a single record request.
                recordCnt = mRecordRequestCnt > 0 ? 1 : 0;
                previewCbCnt = mMainPreviewCbRequestCnt > 0 ? 1 : 0;
                subPreviewCbCnt = mSubPreviewCbRequestCnt > 0 ? 1 : 0;
                previewCnt = mMainPreviewRequestCnt > 0 ? 1 : 0;
            }

            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            // A positive count needs its surface or reader, matching the checks in
            // startRecordRepeating.
            if (recordCnt > 0 && mRecordSurface == null)
                throw new CamDeviceException(CamDeviceException.Type.NO_RECORD_SURFACE);

            if (previewCbCnt > 0 && mMainPreviewImageReader == null)
                throw new CamDeviceException(CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);

            if (subPreviewCbCnt > 0 && mSubPreviewImageReader == null)
                throw new CamDeviceException(CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> requestTargetList = new ArrayList<>();


            if (recordCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mRecordSurface, recordCnt));
            }

            if (previewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mMainPreviewImageReader.getSurface(), previewCbCnt));
            }

            if (subPreviewCbCnt > 0) {
                requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mSubPreviewImageReader.getSurface(), subPreviewCbCnt));
            }

            if (previewCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this,
                            mRecordRequestBuilderMap, 1,
                            mMainPreviewSurface, previewCnt));
                } else {
                    CLog.w(TAG, "createRecordCaptureRequestList - mMainPreviewSurface is null, may be in deferred " +
                            "preview surface case");
                }
            }

            // Apply the given meta while building, then restore the previous values
            Map<CaptureRequest.Key, Object> originMetaData = new HashMap<>();

            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: metaMap.entrySet()) {
                originMetaData.put(metaEntry.getKey(),
                        SemCaptureRequest.get(mRecordRequestBuilderMap, mId, metaEntry.getKey()));
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }

            CamDeviceCaptureRequestGroup requestGroup;
            try {
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0,
                        getAndIncreaseRequestBuildNumber(), isHighSpeedRequests);
            } catch(IllegalArgumentException e){
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            for (Map.Entry<CaptureRequest.Key, Object> metaEntry: originMetaData.entrySet()) {
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, metaEntry.getKey(), metaEntry.getValue());
            }
            CLog.i(TAG, "createRecordCaptureRequestList - captureRequest list size %d",
                    requestGroup.getCaptureRequestList().size());


            return requestGroup.getCaptureRequestList();
        }
    }

    /**
     * Post-increment returns the current value and then advances it. For example, if it holds 5,
     * this returns 5 and the next call returns 6. It has no lock of its own, and every caller
     * shown holds mInterfaceLock.
     */
    long getAndIncreaseRequestBuildNumber() {
        return mRequestBuildNumber++;
    }

    long getLatestPreviewTimestamp() {
        return mLatestPreviewTimestamp;
    }

    /**
     * This field is written without mInterfaceLock.
     */
    void setLatestPreviewTimestamp(long timestamp) {
        mLatestPreviewTimestamp = timestamp;
    }

    Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    /**
     * The live concurrent map itself is returned, so callers read and change the same table.
     */
    Map<CameraCaptureSession, BurstPictureCallback> getBurstPictureCbMappingTable() {
        return mBurstPictureCbMappingTable;
    }
}
