/*
 * Defines the common base for all-in-focus multi-frame nodes, along with the value types that
 * subclasses pass around. These are an init parameter carrying the camera capability, a runtime
 * type chosen from the processing type, per-capture parameters sent to native code, and an error
 * callback. Subclasses take a stream id, a log tag and a flag for whether a native node is needed,
 * and may override reconfigure to take a new capability.
 */
package com.samsung.android.camera.core2.node.allInFocus;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class AllInFocusNodeBase extends MultiFrameNodeBase {
    protected AllInFocusNodeBase(int streamId, CLog.Tag tag, boolean needNativeNode) {
        super(streamId, tag, needNativeNode);
    }

    /**
     * Does nothing by default, so a node that does not override it keeps its old capability after
     * reconfiguration.
     */
    public void reconfigure(AllInFocusInitParam initParam) {
        // Override this method to support reconfiguration
    }

    public static class AllInFocusInitParam {
        public CamCapability camCapability;

        public AllInFocusInitParam(CamCapability capability) {
            camCapability = capability;
        }

        @Override
        public String toString() {
            // Logs the capability by identity hash rather than by contents, so two params can be
            // told apart by which capability object they hold.
            return String.format(Locale.UK, "%s - camCapability(%s)", this.getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public enum RuntimeType {
        NORMAL,
        LIGHT;

        /**
         * Only the immediate process type maps to LIGHT, and every other value, including unknown
         * ones, maps to NORMAL.
         */
        public static RuntimeType getType(int type) {
            if (type == ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS) {
                return LIGHT;
            }
            return NORMAL;
        }
    }

    /**
     * Holds per-capture values that are sent to native processing together with face rectangles;
     * the no-argument constructor leaves every field at zero.
     */
    public static class AllInFocusCaptureParam {
        public int jpegOrientation;
        public int centerDepth;
        public int planeAngle;
        public long firstTimeStamp;

        public AllInFocusCaptureParam() {
        }

        public AllInFocusCaptureParam(int jpegOrientation, int centerDepth, int planeAngle, long firstTimeStamp) {
            this.jpegOrientation = jpegOrientation;
            this.centerDepth = centerDepth;
            this.planeAngle = planeAngle;
            this.firstTimeStamp = firstTimeStamp;
        }

        @Override
        public String toString() {
            return "AllInFocusCaptureParam{" +
                    "jpegOrientation=" + jpegOrientation +
                    ", centerDepth=" + centerDepth +
                    ", planeAngle=" + planeAngle +
                    ", firstTimeStamp=" + firstTimeStamp +
                    '}';
        }
    }

    /**
     * Receives the frame's extra bundle when processing fails, so the caller can tell which
     * request errored.
     */
    public interface NodeCallback {
        void onError(ExtraBundle extraBundle);
    }
}
