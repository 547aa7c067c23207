package com.samsung.android.camera.core2;

/**
 * Values of the maker private settings whose value is one of a fixed set. Each carries the number
 * the maker hands on to its node.
 */
public final class PrivateMetadata {
    private PrivateMetadata() {
    }

    /**
     * Commands to the composition guide engine.
     */
    public enum CompositionGuideCommand {
        RESET_ENGINE(1),
        CHECK_STABLE_TO_RESET(2);

        private final int mValue;

        CompositionGuideCommand(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The composition guide engine mode; OFF (-1) turns the guide off, any other mode on.
     */
    public enum CompositionGuideMode {
        OFF(-1),
        ON(0);

        private final int mValue;

        CompositionGuideMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The experimental capture mode; star effect and smart scan exclude each other.
     */
    public enum LabsCaptureMode {
        OFF(0),
        STAR_EFFECT(1),
        SMART_SCAN(2);

        private final int mValue;

        LabsCaptureMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
