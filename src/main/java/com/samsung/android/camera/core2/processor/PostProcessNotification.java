package com.samsung.android.camera.core2.processor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;

/**
 * The notification shown while pictures are post processed. Its id is the one the service is put
 * in the foreground with, so progress updates change the foreground notification itself.
 */
public class PostProcessNotification {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessNotification.class.getSimpleName());
    private static final int NOTIFICATION_ID = 100;
    private static final String CHANNEL_ID = "post_process";
    private static final String CHANNEL_NAME = "Picture processing";
    private static final String TITLE = "Processing pictures";

    private final NotificationManager mNotificationManager;
    private final Notification.Builder mBuilder;

    /**
     * Must not throw: PostProcessor uses the instance without a null check.
     */
    public PostProcessNotification(Context context) {
        mNotificationManager = context.getSystemService(NotificationManager.class);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        }
        mBuilder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(TITLE)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
    }

    /**
     * Starts with an indeterminate bar, since nothing has been processed when a sequence starts.
     */
    public synchronized Notification buildNotification() {
        return mBuilder.setProgress(0, 0, true).build();
    }

    /**
     * The counts run over every queued sequence, so the bar shows the whole queue's progress.
     */
    public synchronized void setProgressAndNotify(int processed, int total) {
        if (mNotificationManager == null || total <= 0) {
            PLog.w(TAG, "setProgressAndNotify - skip : processed %d, total %d", processed, total);
            return;
        }
        mNotificationManager.notify(NOTIFICATION_ID,
                mBuilder.setProgress(total, Math.min(processed, total), false).build());
    }

    public synchronized void cancelNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
