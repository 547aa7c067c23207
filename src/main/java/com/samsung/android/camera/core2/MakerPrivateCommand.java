package com.samsung.android.camera.core2;

/**
 * A one-shot command to a maker's own nodes, as opposed to a setting that stays. A maker lists the
 * commands it takes and switches on {@link #getID()} to carry one out.
 */
public final class MakerPrivateCommand {
    public static final MakerPrivateCommand REQUEST_SLOWMOTION_EVENT_RESULT =
            new MakerPrivateCommand(ID.REQUEST_SLOWMOTION_EVENT_RESULT);

    private final ID mID;

    private MakerPrivateCommand(ID id) {
        mID = id;
    }

    public ID getID() {
        return mID;
    }

    @Override
    public String toString() {
        return mID.name();
    }

    /**
     * One constant per command, of the same name.
     */
    public enum ID {
        REQUEST_SLOWMOTION_EVENT_RESULT
    }
}
