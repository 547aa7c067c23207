package com.samsung.android.camera.core2.node.smartScan;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Looks for a document on background preview frames, at most once an interval, and reports its
 * corners through onSmartScanResult; the app may set the corners the picture is to keep.
 */
public abstract class SmartScanNodeBase extends Node {
    private volatile float[] mCorners;
    private volatile long mInterval;
    /**
     * Set by the serving node with each scan result.
     */
    protected volatile boolean mTextDetected;
    /**
     * False while a picture is being processed, when preview scans should pause.
     */
    protected volatile boolean mPreviewScanEnabled = true;

    protected SmartScanNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    public float[] getCorners() {
        return mCorners;
    }

    public void setCorners(float[] corners) {
        mCorners = corners;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public boolean isTextDetected() {
        return mTextDetected;
    }

    public void enablePreviewScan(boolean enable) {
        mPreviewScanEnabled = enable;
    }

    public interface NodeCallback {
        void onSmartScanResult(boolean isDetected, float[] corners);
    }
}
