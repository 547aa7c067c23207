/*
 * Feeds background preview frames to a native event finder while a finding session is open, and
 * hands the collected events to the callback on request. onInitialized queues the engine init with
 * preview size, lens facing and sensor orientation. initEventFinderNode then starts a session with
 * the current device orientation, after which processBackgroundPreview passes each frame to the
 * engine. mEventFinderInitialized is the shared session flag, and every method that reads or
 * changes it is synchronized, so frames, result requests and start or stop don't interleave.
 * Deinitialization closes an open session before the base class's onDeinitialized runs.
 */
package com.samsung.android.camera.core2.node;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;

/**
 * Finds the moments worth a slow motion clip (motion events) in the background preview frames.
 * The finder is a vendor library. Initializing the node loads the engine; a finding session runs
 * from initEventFinderNode to releaseEventFinder, and requestEventFinderResult hands the events
 * found so far to onEventFinderResult.
 */
public class SrcbEventFinderNode extends Node {
    private static final CLog.Tag SRCB_EVENT_FINDER_TAG = new CLog.Tag(SrcbEventFinderNode.class.getSimpleName());

    /**
     * (previewSize, lensFacing, sensorOrientation)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Size.class, Integer.class, Integer.class) {/*no-op*/};
    /**
     * (deviceOrientation)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_START_FINDER = new NativeNode.Command<Void>(101, Integer.class) {/*no-op*/};
    /**
     * Takes no arguments and ends the session that the start command opened.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_STOP_FINDER = new NativeNode.Command<Void>(102) {/*no-op*/};
    /**
     * (frame, its layout)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_PROCESS =
            new NativeNode.Command<Void>(103, DirectBuffer.class, BufferInfo.class) {/*no-op*/};
    /**
     * Returns the events found so far in the running session; a null return is handed on as an
     * empty array.
     */
    private static final NativeNode.Command<SlowMotionEvent[]> NATIVE_COMMAND_GET_RESULT =
            new NativeNode.Command<SlowMotionEvent[]>(104) {/*no-op*/};

    private final Size mPreviewSize;
    private final Integer mLensFacing;
    private final Integer mSensorOrientation;
    private final NodeCallback mNodeCallback;
    /**
     * Volatile because it is set from outside the frame path; it is read only when a session
     * starts, so a later change has no effect until the next session.
     */
    private volatile int mDeviceOrientation;
    /**
     * True from a successful start until releaseEventFinder; guarded by this object's lock.
     */
    private boolean mEventFinderInitialized;

    public SrcbEventFinderNode(Size previewSize, Integer lensFacing, Integer sensorOrientation, NodeCallback nodeCallback) {
        super(440, SRCB_EVENT_FINDER_TAG, true);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mNodeCallback = nodeCallback;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    /**
     * Starts a finding session; does nothing while the node is not initialized or a session runs.
     */
    public synchronized void initEventFinderNode() {
        // Starting before the base class reports the node initialized, or starting twice, only
        // logs a warning.
        if (!isInitialized() || mEventFinderInitialized) {
            CLog.w(SRCB_EVENT_FINDER_TAG, "initEventFinderNode skipped - initialized %b, finding %b", isInitialized(), mEventFinderInitialized);
            return;
        }
        try {
            nativeCall(NATIVE_COMMAND_START_FINDER, mDeviceOrientation);
            // Set only after the native start returns, so a failed start leaves no session and
            // frames keep passing untouched.
            mEventFinderInitialized = true;
        } catch (InvalidOperationException e) {
            CLog.e(SRCB_EVENT_FINDER_TAG, "initEventFinderNode fail - %s", e);
        }
    }

    public synchronized void releaseEventFinder() {
        if (!mEventFinderInitialized) {
            return;
        }
        // Cleared before the native stop, so even if stopping throws, the node counts the session
        // as closed and a later start can be tried.
        mEventFinderInitialized = false;
        try {
            nativeCall(NATIVE_COMMAND_STOP_FINDER);
        } catch (InvalidOperationException e) {
            CLog.e(SRCB_EVENT_FINDER_TAG, "releaseEventFinder fail - %s", e);
        }
    }

    public synchronized boolean isEventFinderNodeInitialized() {
        return mEventFinderInitialized;
    }

    /**
     * Hands the events of the running session to the callback; without a session there are none
     * to hand.
     */
    public synchronized void requestEventFinderResult() {
        if (!mEventFinderInitialized) {
            CLog.w(SRCB_EVENT_FINDER_TAG, "requestEventFinderResult skipped - no finding session");
            return;
        }
        try {
            SlowMotionEvent[] events = nativeCall(NATIVE_COMMAND_GET_RESULT);
            // Runs under this object's lock, so frame processing and session changes wait until
            // the callback returns.
            mNodeCallback.onEventFinderResult(events != null ? events : new SlowMotionEvent[0]);
        } catch (InvalidOperationException e) {
            CLog.e(SRCB_EVENT_FINDER_TAG, "requestEventFinderResult fail - %s", e);
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mPreviewSize, mLensFacing, mSensorOrientation});
        super.onInitialized(nativePostInitCommands);
    }

    @Override
    protected void onDeinitialized() {
        // Runs before super.onDeinitialized, so the stop command is sent before the base class's
        // own deinitialization.
        releaseEventFinder();
        super.onDeinitialized();
    }

    @Override
    protected synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        // Without a session, frames return at once and the engine is not called.
        if (!mEventFinderInitialized) {
            return preview;
        }
        ImageInfo imageInfo = preview.getImageInfo();
        try {
            nativeCall(NATIVE_COMMAND_PROCESS, preview, new BufferInfo(preview, imageInfo.getSize(), imageInfo.getStrideInfo()));
        } catch (InvalidOperationException e) {
            // A failed frame only logs; the session stays open and the next frame is tried.
            CLog.e(SRCB_EVENT_FINDER_TAG, "processBackgroundPreview fail - %s", e);
        }
        return preview;
    }

    public interface NodeCallback {
        void onEventFinderResult(SlowMotionEvent[] result);
    }
}
