package com.samsung.android.camera.core2.processor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Local bound service of the post processor. It does no work itself: PostProcessor binds it for
 * as long as it lives and puts it in the foreground while a sequence runs, so that the process is
 * kept alive until the pictures are saved.
 */
public class PostProcessService extends Service {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessService.class.getSimpleName());

    private final LocalBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        PLog.i(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        PLog.i(TAG, "onUnbind");
        return false;
    }

    /**
     * The binder only hands out the service, since its clients run in the same process.
     */
    public class LocalBinder extends Binder {
        public PostProcessService getService() {
            return PostProcessService.this;
        }
    }
}
