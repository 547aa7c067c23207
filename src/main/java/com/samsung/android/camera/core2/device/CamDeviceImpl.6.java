package com.samsung.android.camera.core2.device;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.device.CamDeviceCaptureRequestGroup.CaptureRequestTarget;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.CamDeviceException.Type;
import com.samsung.android.camera.core2.util.CLog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Session-facing half of the camera device. Every mutable field below is guarded by
 * mInterfaceLock, and each start method does its checks, request building and state switch under
 * that one lock.
 */
class CamDeviceImpl extends CamDevice {
    @Nullable
    @GuardedBy("mInterfaceLock")
    private CamDeviceRepeatingState mRepeatingState = mRepeatingStopped;

    /**
     * Built once and reused. setRepeatingState switches between these two objects and never
     * creates new ones.
     */
    private final CamDeviceRepeatingState mRepeatingPreview = new CamDeviceRepeatingStatePreview(this);
    private final CamDeviceRepeatingState mRepeatingRecord = new CamDeviceRepeatingStateRecord(this);

    private final Object mInterfaceLock = new Object();

    @GuardedBy("mInterfaceLock")
    @Nullable
    private CameraCaptureSession mCaptureSession;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private Surface mRecordSurface;

    /**
     * The CHS counts are written only by startHighSpeedRecordRepeating and the plain counts only
     * by startPreviewRepeating, so starting one mode leaves the other mode's last counts
     * untouched.
     */
    @GuardedBy("mInterfaceLock")
    private int mCHSRecordRequestCnt;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private ImageReader mMainPreviewImageReader;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private Surface mMainPreviewSurface;

    @GuardedBy("mInterfaceLock")
    private int mMainCHSPreviewRequestCnt;

    @GuardedBy("mInterfaceLock")
    private int mMainCHSPreviewCbRequestCnt;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private ImageReader mSubPreviewImageReader;

    @GuardedBy("mInterfaceLock")
    private int mSubCHSPreviewCbRequestCnt;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private Surface mExtraSurface;

    @GuardedBy("mInterfaceLock")
    private int mCHSExtraRequestCnt;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private CamDevice.PreviewStateCallback mLatestPreviewStateCallback;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private CamDevice.RecordStateCallback mLatestRecordStateCallback;

    @GuardedBy("mInterfaceLock")
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private ImageReader mPreviewDepthImageReader;

    @GuardedBy("mInterfaceLock")
    private int mMainPreviewCbRequestCnt;

    @GuardedBy("mInterfaceLock")
    private int mMainPreviewRequestCnt;

    @GuardedBy("mInterfaceLock")
    private int mSubPreviewCbRequestCnt;

    @GuardedBy("mInterfaceLock")
    private int mPreviewDepthRequestCnt;

    @GuardedBy("mInterfaceLock")
    private int mExtraRequestCnt;

    @GuardedBy("mInterfaceLock")
    private int mArCoreRequestCnt;

    @GuardedBy("mInterfaceLock")
    @Nullable
    private Handler mBackgroundHandler;

    private final CLog.Tag TAG;
    private final SharedCamera mSharedCamera;
    private final boolean mIsSupportArCore;

    @Override
    public int startHighSpeedRecordRepeating(@NonNull CamDeviceRequestCnt camDeviceRequestCnt,
                                             @Nullable CamDevice.RecordStateCallback recordStateCallback)
            throws CamDeviceException, CamAccessException {
        // Every precondition is checked before any field changes, so a rejected call leaves the
        // previous counts, callback and repeating state as they were.
        synchronized (mInterfaceLock) {
            CLog.i(TAG,
                    "startHighSpeedRecordRepeating E - record %d, mainPreviewCb %d, subPreviewCb %d, mainPreview %d, extra %d, Cb %s",
                    camDeviceRequestCnt.getRecordRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(recordStateCallback))
            );
            CamDeviceChecker.checkNotNull(
                    mCaptureSession, Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(
                    mRecordRequestBuilderMap, Type.NO_REQUEST_BUILDER);
            // Session mode 1 is the high-speed session
            if (1 != getSessionMode()) {
                throw new CamDeviceException(
                        Type.INVALID_OPERATION, "SessionMode is not HighSpeed");
            }
            if (mIsSupportArCore) {
                throw new CamDeviceException(
                        Type.UNSUPPORTED_OPERATION,
                        "startHighSpeedRecordRepeating isn't supported in ArCoreCamDevice");
            }

            // A surface or reader is only required when its count is positive. A count of zero
            // skips both the check and the target.
            if (camDeviceRequestCnt.getRecordRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mRecordSurface, Type.NO_RECORD_SURFACE);
            }
            if (camDeviceRequestCnt.getMainPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mMainPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getSubPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mSubPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getExtraRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mExtraSurface, Type.NO_EXTRA_SURFACE);
            }

            // These counts are stored before the group is built and the burst is submitted, so if
            // either step throws, the new values stay in place while the repeating state does not
            // change.
            mCHSRecordRequestCnt = camDeviceRequestCnt.getRecordRequestCnt();
            mMainCHSPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mMainCHSPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubCHSPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mCHSExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            List<CaptureRequestTarget> requestTargetList = new ArrayList<>();
            // Every high-speed target, preview ones included, draws from mRecordRequestBuilderMap.
            if (mCHSRecordRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mRecordSurface, mCHSRecordRequestCnt));
            }
            if (mMainCHSPreviewRequestCnt > 0) {
                // A null main preview surface is not an error. The target is left out with a
                // warning, and the burst goes ahead with the remaining surfaces.
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CaptureRequestTarget(this,
                            mRecordRequestBuilderMap, 1,
                            mMainPreviewSurface, mMainCHSPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startHighSpeedRecordRepeating - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }
            // The reader was checked non-null above whenever this count is positive.
            if (mMainCHSPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mMainPreviewImageReader.getSurface(), mMainCHSPreviewCbRequestCnt));
            }
            if (mSubCHSPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mSubPreviewImageReader.getSurface(), mSubCHSPreviewCbRequestCnt));
            }
            if (mCHSExtraRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(this,
                        mRecordRequestBuilderMap, 1,
                        mExtraSurface, mCHSExtraRequestCnt));
            }
            CamDeviceCaptureRequestGroup requestGroup;
            try {
                // Each call uses up a build number, even if group creation then fails. Argument
                // errors from the group factory are reported as INVALID_OPERATION.
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0,
                        getAndIncreaseRequestBuildNumber(), true);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            CamDeviceRecCaptureCallback recordCaptureCallback
                    = new CamDeviceRecCaptureCallback(this, recordStateCallback);
            int sequenceId;
            try {
                // setRepeatingBurst replaces whatever repeating request the session had, so this
                // also ends an active preview burst.
                sequenceId = mCaptureSession.setRepeatingBurst(
                        requestGroup.getCaptureRequestList(),
                        recordCaptureCallback,
                        mBackgroundHandler);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            // The callback is registered only after the burst was accepted, so a failed start
            // leaves no stray callback registered.
            registerCamDeviceCaptureCallback(recordCaptureCallback);

            // The latest callback and the repeating state are updated last, only on success.
            mLatestRecordStateCallback = recordStateCallback;
            setRepeatingState(mRepeatingRecord);
            CLog.i(TAG, "startHighSpeedRecordRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public void setAePrecaptureTrigger(int precaptureTrigger)
            throws CamDeviceException, CamAccessException {
        // mIsSupportArCore is final, so this check needs no lock.
        if (mIsSupportArCore) {
            throw new CamDeviceException(
                    Type.UNSUPPORTED_OPERATION,
                    "setAePrecaptureTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            // The trigger goes to whichever repeating state is current, and the sequence id it
            // returns is only logged.
            CLog.i(TAG, "setAePrecaptureTrigger(%d) - sequenceId %d",
                    precaptureTrigger,
                    mRepeatingState.setAePrecaptureTrigger(precaptureTrigger));
        }
    }

    @Override
    public int startPreviewRepeating(
            @NonNull CamDeviceRequestCnt camDeviceRequestCnt,
            @Nullable CamDevice.PreviewStateCallback previewStateCallback)
            throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG,
                    "startPreviewRepeating E - mainPreviewCb %d, subPreviewCb %d, mainPreview %d, previewDepth %d, arCore %d, extra %d, Cb %s",
                    camDeviceRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceRequestCnt.getPreviewDepthRequestCnt(),
                    camDeviceRequestCnt.getArCoreRequestCnt(),
                    camDeviceRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(previewStateCallback))
            );
            CamDeviceChecker.checkNotNull(
                    mCaptureSession, Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(
                    mPreviewRequestBuilderMap, Type.NO_REQUEST_BUILDER);
            // Session mode 1 is the high-speed session
            if (1 == getSessionMode()) {
                throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is highSpeed");
            }
            if (camDeviceRequestCnt.getMainPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mMainPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getSubPreviewCbRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mSubPreviewImageReader, Type.NO_PREVIEW_IMAGE_READER);
            }
            if (camDeviceRequestCnt.getPreviewDepthRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mPreviewDepthImageReader, Type.NO_PREVIEW_DEPTH_READER);
            }
            if (camDeviceRequestCnt.getExtraRequestCnt() > 0) {
                CamDeviceChecker.checkNotNull(
                        mExtraSurface, Type.NO_EXTRA_SURFACE);
            }

            // As in the high-speed path, the counts are stored before the ArCore check and the
            // burst, so a later throw leaves these values in place.
            mMainPreviewCbRequestCnt = camDeviceRequestCnt.getMainPreviewCbRequestCnt();
            mSubPreviewCbRequestCnt = camDeviceRequestCnt.getSubPreviewCbRequestCnt();
            mMainPreviewRequestCnt = camDeviceRequestCnt.getMainPreviewRequestCnt();
            mPreviewDepthRequestCnt = camDeviceRequestCnt.getPreviewDepthRequestCnt();
            mArCoreRequestCnt = camDeviceRequestCnt.getArCoreRequestCnt();
            mExtraRequestCnt = camDeviceRequestCnt.getExtraRequestCnt();

            List<CaptureRequestTarget> requestTargetList = new ArrayList<>();
            if (mMainPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mMainPreviewImageReader.getSurface(), mMainPreviewCbRequestCnt));
            }
            if (mSubPreviewCbRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mSubPreviewImageReader.getSurface(), mSubPreviewCbRequestCnt));
            }
            if (mMainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    requestTargetList.add(new CaptureRequestTarget(
                            this, mPreviewRequestBuilderMap, 0,
                            mMainPreviewSurface, mMainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startPreviewRepeating - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }
            if (mPreviewDepthRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mPreviewDepthImageReader.getSurface(), mPreviewDepthRequestCnt));
            }
            if (mArCoreRequestCnt > 0) {
                // This check comes after the counts are stored. A positive ArCore count on a
                // non-ArCore device therefore updates mArCoreRequestCnt and then throws.
                if (!mIsSupportArCore) {
                    throw new CamDeviceException(Type.INVALID_OPERATION,
                            "arCoreRequestCnt must be zero in normal camDevice");
                }
                // Every surface returned by the shared camera gets the same count. For example,
                // two surfaces with a count of 3 add two targets of 3 each.
                for (Surface surface : mSharedCamera.getArCoreSurfaces()) {
                    requestTargetList.add(new CaptureRequestTarget(
                            this, mPreviewRequestBuilderMap, 0,
                            surface, mArCoreRequestCnt));
                }
            }
            if (mExtraRequestCnt > 0) {
                requestTargetList.add(new CaptureRequestTarget(
                        this, mPreviewRequestBuilderMap, 0,
                        mExtraSurface, mExtraRequestCnt));
            }
            CamDeviceCaptureRequestGroup requestGroup;
            try {
                // Preview passes false as the last argument, where the high-speed path passes
                // true.
                requestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        requestTargetList, 0, getAndIncreaseRequestBuildNumber(), false);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            CamDevicePrevCaptureCallback previewCaptureCallback
                    = new CamDevicePrevCaptureCallback(this, previewStateCallback);
            // The shared camera gets the same callback instance before the burst starts, and only
            // when this request actually targets ArCore surfaces.
            if (mIsSupportArCore && camDeviceRequestCnt.getArCoreRequestCnt() > 0) {
                mSharedCamera.setCaptureCallback(previewCaptureCallback, mBackgroundHandler);
            }
            int sequenceId;
            try {
                sequenceId = mCaptureSession.setRepeatingBurst(
                        requestGroup.getCaptureRequestList(),
                        previewCaptureCallback,
                        mBackgroundHandler);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(Type.INVALID_OPERATION, e);
            }

            // Registration and the state switch follow a successful setRepeatingBurst only, as in
            // the high-speed path.
            registerCamDeviceCaptureCallback(previewCaptureCallback);

            mLatestPreviewStateCallback = previewStateCallback;
            setRepeatingState(mRepeatingPreview);
            CLog.i(TAG, "startPreviewRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

}
