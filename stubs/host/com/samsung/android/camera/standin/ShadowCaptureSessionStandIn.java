/*
 * Camera stand-in, session side: a capture session that answers as a camera device does.
 * Robolectric's own session accepts requests and never answers. Here each request is captured on
 * a device thread, one frame per frame duration of real time (a Handler's delays would wait for
 * Robolectric's clock), the duration of the upper end of the request's CONTROL_AE_TARGET_FPS_RANGE,
 * else of 30 fps, and told in the result's SENSOR_FRAME_DURATION. A high-speed session takes only
 * requests that are part of a high-speed request list, in batches of any size. Per request:
 * onCaptureStarted, one frame (of the reader's size and format, with the same timestamp) into each
 * target ImageReader, onCaptureProgressed and onCaptureCompleted with a TotalCaptureResult that
 * carries SENSOR_TIMESTAMP and the request's own settings. Single captures and bursts go before
 * the repeating request, which repeats until it is replaced or stopped; stopRepeating,
 * abortCaptures, prepare and close answer as a device does. A test can make the next single or
 * burst capture fail (failNextCapture).
 */
package com.samsung.android.camera.standin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {
    private static final int DEFAULT_FPS = 30;
    private static final AtomicInteger sNextSequenceId = new AtomicInteger();

    @RealObject
    private CameraCaptureSessionImpl mSession;
    private String mCameraId;
    private SessionConfiguration mConfiguration;
    private final ArrayDeque<Sequence> mCaptures = new ArrayDeque<>();
    private Sequence mRepeating;
    private boolean mIdle;
    private boolean mClosed;
    private boolean mStopped;
    private long mFrameNumber;
    private long mLastTimestamp;
    private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private boolean mFailNextCapture;

    /** Called by the device when it has made this session: the session is configured and ready. */
    void configure(String cameraId, SessionConfiguration configuration) {
        mCameraId = cameraId;
        mConfiguration = configuration;
        notifyState(callback -> callback.onConfigured(mSession));
        Thread deviceThread = new Thread(this::runDevice, "CameraStandIn-" + cameraId);
        deviceThread.setDaemon(true);
        deviceThread.start();
    }

    /**
     * Called by the device when it closes or makes a new session: nothing more is captured, and
     * onClosed comes at once.
     */
    synchronized void closeByDevice() {
        if (!mStopped) {
            flushCaptures();
            endRepeating();
            mClosed = true;
            mStopped = true;
            notifyState(callback -> callback.onClosed(mSession));
            notifyAll();
        }
    }

    /** The next single or burst request fails with REASON_ERROR: no frames, no result. */
    public synchronized void failNextCapture() {
        mFailNextCapture = true;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, executorOf(handler), false);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(requests, callback, executorOf(handler), false);
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, executorOf(handler), true);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(requests, callback, executorOf(handler), true);
    }

    @Implementation
    protected synchronized void stopRepeating() {
        checkNotClosed();
        endRepeating();
    }

    /** Drops what is queued and the repeating request at once; onReady follows. */
    @Implementation
    protected synchronized void abortCaptures() {
        checkNotClosed();
        flushCaptures();
        endRepeating();
        mIdle = true;
        notifyState(callback -> callback.onReady(mSession));
    }

    @Implementation
    protected synchronized void prepare(Surface surface) {
        checkNotClosed();
        checkConfigured(surface);
        notifyState(callback -> callback.onSurfacePrepared(mSession, surface));
    }

    @Implementation
    protected synchronized void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs) {
        checkNotClosed();
        for (OutputConfiguration outputConfig : outputConfigs) {
            if (outputConfig.getSurfaces().isEmpty()) {
                throw new IllegalArgumentException("Deferred output configuration has no surface");
            }
        }
    }

    /** The repeating request stops; captures already queued complete, then onClosed follows. */
    @Override
    @Implementation
    protected synchronized void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        endRepeating();
        notifyAll();
    }

    private synchronized int submit(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                                    Executor executor, boolean repeating) {
        checkNotClosed();
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("At least one request must be given");
        }
        for (CaptureRequest request : requests) {
            if (mConfiguration.getSessionType() == SessionConfiguration.SESSION_HIGH_SPEED
                    && !request.isPartOfCRequestList()) {
                throw new IllegalArgumentException("Only request lists created by createHighSpeedRequestList() can be "
                        + "submitted to a constrained high speed capture session");
            }
            if (request.getTargets().isEmpty()) {
                throw new IllegalArgumentException("Each request must have at least one Surface target");
            }
            for (Surface target : request.getTargets()) {
                checkConfigured(target);
            }
        }
        Sequence sequence = new Sequence(sNextSequenceId.getAndIncrement(), requests, callback, executor);
        if (repeating) {
            endRepeating();
            mRepeating = sequence;
        } else {
            mCaptures.add(sequence);
        }
        notifyAll();
        return sequence.mId;
    }

    /**
     * The device thread: one frame per interval, the next single or burst request first, else the
     * repeating one. With nothing left it reports onReady once, or onClosed after close.
     */
    private synchronized void runDevice() {
        while (!mStopped) {
            Sequence sequence = mCaptures.isEmpty() ? mRepeating : mCaptures.peek();
            if (sequence == null) {
                if (mClosed) {
                    mStopped = true;
                    notifyState(callback -> callback.onClosed(mSession));
                } else if (!mIdle) {
                    mIdle = true;
                    notifyState(callback -> callback.onReady(mSession));
                }
                waitFor(0);
                continue;
            }
            mIdle = false;
            CaptureRequest request = sequence.mRequests.get(sequence.mNext);
            sequence.mNext = (sequence.mNext + 1) % sequence.mRequests.size();
            sequence.mLastFrameNumber = mFrameNumber++;
            if (mFailNextCapture && sequence != mRepeating) {
                mFailNextCapture = false;
                fail(sequence, request, CaptureFailure.REASON_ERROR, sequence.mLastFrameNumber);
            } else {
                captureFrame(sequence, request);
            }
            if (sequence != mRepeating && sequence.mNext == 0) {
                mCaptures.poll();
                sequence.end();
            }
            waitFor(Math.max(1, frameDuration(request) / 1_000_000));
        }
    }

    /** Waits the whole interval (0: until woken), whatever wakes the thread before. */
    private void waitFor(long intervalMs) {
        long end = System.currentTimeMillis() + intervalMs;
        try {
            do {
                wait(intervalMs == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
            } while (intervalMs > 0 && !mStopped && System.currentTimeMillis() < end);
        } catch (InterruptedException e) {
            mStopped = true;
        }
    }

    private void captureFrame(Sequence sequence, CaptureRequest request) {
        long frameNumber = sequence.mLastFrameNumber;
        long timestamp = mLastTimestamp = Math.max(System.nanoTime(), mLastTimestamp + 1);
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            mAfState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }
        sequence.notify(callback -> callback.onCaptureStarted(mSession, request, timestamp, frameNumber));
        for (Surface target : request.getTargets()) {
            ShadowImageReaderStandIn.deliver(target, timestamp, (x, y) ->
                    0xFF000000 | (x & 0xFF) << 16 | (y & 0xFF) << 8 | (int) (frameNumber * 16 & 0xFF));
        }
        CaptureResult partial = fill(new CaptureResult(mCameraId, new CameraMetadataNative(), request,
                sequence.mId, frameNumber), request, timestamp);
        TotalCaptureResult result = fill(new TotalCaptureResult(mCameraId, new CameraMetadataNative(), request,
                sequence.mId, frameNumber, Collections.singletonList(partial), 0, new PhysicalCaptureResultInfo[0]),
                request, timestamp);
        sequence.notify(callback -> callback.onCaptureProgressed(mSession, request, partial));
        sequence.notify(callback -> callback.onCaptureCompleted(mSession, request, result));
    }

    /**
     * A result's metadata is set after it is made: the result takes its metadata over natively,
     * which leaves values set before behind.
     */
    private <T extends CaptureResult> T fill(T result, CaptureRequest request, long timestamp) {
        CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
        Map<CameraMetadataNative.Key<Object>, Object> settings = ReflectionHelpers.getField(
                Shadow.extract(ReflectionHelpers.getField(request, "mLogicalCameraSettings")), "characteristics");
        settings.forEach(metadata::set);
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        metadata.set(CaptureResult.SENSOR_FRAME_DURATION, frameDuration(request));
        metadata.set(CaptureResult.CONTROL_AF_STATE, mAfState);
        metadata.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        return result;
    }

    private static long frameDuration(CaptureRequest request) {
        Range<Integer> fpsRange = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        return 1_000_000_000L / (fpsRange != null ? fpsRange.getUpper() : DEFAULT_FPS);
    }

    /** Queued requests fail as flushed; their sequences end. */
    private void flushCaptures() {
        for (Sequence sequence : mCaptures) {
            for (int i = sequence.mNext; i < sequence.mRequests.size(); i++) {
                fail(sequence, sequence.mRequests.get(i), CaptureFailure.REASON_FLUSHED, -1);
            }
            sequence.end();
        }
        mCaptures.clear();
    }

    private void fail(Sequence sequence, CaptureRequest request, int reason, long frameNumber) {
        CaptureFailure failure = new CaptureFailure(request, reason, false, sequence.mId, frameNumber, null);
        sequence.notify(callback -> callback.onCaptureFailed(mSession, request, failure));
    }

    private void endRepeating() {
        if (mRepeating != null) {
            mRepeating.end();
            mRepeating = null;
        }
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    private void checkConfigured(Surface surface) {
        for (OutputConfiguration outputConfig : mConfiguration.getOutputConfigurations()) {
            if (outputConfig.getSurfaces().contains(surface)) {
                return;
            }
        }
        throw new IllegalArgumentException("CaptureRequest contains unconfigured Input/Output Surface!");
    }

    private void notifyState(Consumer<CameraCaptureSession.StateCallback> event) {
        CameraCaptureSession.StateCallback callback = mConfiguration.getStateCallback();
        mConfiguration.getExecutor().execute(() -> event.accept(callback));
    }

    private static Executor executorOf(Handler handler) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }
        return handler::post;
    }

    /** The requests of one capture, burst or repeating call, with the callback they answer to. */
    private final class Sequence {
        final int mId;
        final List<CaptureRequest> mRequests;
        final CameraCaptureSession.CaptureCallback mCallback;
        final Executor mExecutor;
        int mNext;
        long mLastFrameNumber = -1;

        Sequence(int id, List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Executor executor) {
            mId = id;
            mRequests = List.copyOf(requests);
            mCallback = callback;
            mExecutor = executor;
        }

        void notify(Consumer<CameraCaptureSession.CaptureCallback> event) {
            if (mCallback != null) {
                mExecutor.execute(() -> event.accept(mCallback));
            }
        }

        /** A sequence that captured no frame was aborted; else it completed with its last frame. */
        void end() {
            long lastFrameNumber = mLastFrameNumber;
            if (lastFrameNumber < 0) {
                notify(callback -> callback.onCaptureSequenceAborted(mSession, mId));
            } else {
                notify(callback -> callback.onCaptureSequenceCompleted(mSession, mId, lastFrameNumber));
            }
        }
    }
}
