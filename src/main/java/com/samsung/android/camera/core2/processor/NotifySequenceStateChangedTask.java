/*
 * Wraps a delayed sequence-state notification as a Runnable so it can be queued or posted. The
 * constructor captures the thread, state, time and condition, and run passes all four unchanged to
 * the thread's notifySequenceStateChangedAfterDelay.
 */
package com.samsung.android.camera.core2.processor;

import java.util.concurrent.locks.Condition;

public final class NotifySequenceStateChangedTask implements Runnable {
    public final PostProcessor.PostProcessThread thread;
    public final PostProcessor.PostProcessSequenceState state;
    public final long time;
    public final Condition condition;

    public NotifySequenceStateChangedTask(PostProcessor.PostProcessThread thread,
                                          PostProcessor.PostProcessSequenceState state,
                                          long time, Condition condition) {
        this.thread = thread;
        this.state = state;
        this.time = time;
        this.condition = condition;
    }

    @Override
    public final void run() {
        thread.notifySequenceStateChangedAfterDelay(state, time, condition);
    }
}
