/*
 * Finds the first mounted SD-card volume by reflective calls on StorageManager's volume API. It
 * caches that volume's public path, internal path and lowercased filesystem UUID in static fields
 * that every instance shares. The static initializer resolves the reflected methods once.
 * refreshSDCardStorageVolumeInfo needs an instance for its StorageManager and must run before the
 * static getters and path helpers return anything but null.
 * replacedReadableSDCardStoragePathString rewrites an internal-path prefix to the public path, and
 * SDCardStorageAwareFile uses the cached paths to classify a file when it is constructed.
 */
package com.samsung.android.camera.core2.processor.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.samsung.android.camera.core2.util.CLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

/** SDCardStorageVolumeManager is responsible for managing meta data related to SD Card storage volume. */
public class SDCardStorageVolumeManager {
    private static final CLog.Tag TAG = new CLog.Tag(SDCardStorageVolumeManager.class.getSimpleName());
    private static final Path ROOT_DATA_DIRECTORY_PATH = Paths.get("/data");

    /**
     * Reflected handles are resolved once in the static block. IsMethodsLoaded becomes true only
     * after all eight lookups succeed, so it guards every invoke below.
     */
    private static Method GetVolumesMethod = null;
    private static Method GetStateMethod = null;
    private static Method GetEnvironmentForStateMethod = null;
    private static Method GetDiskMethod = null;
    private static Method GetPathMethod = null;
    private static Method GetInternalPathMethod = null;
    private static Method GetFsUuidMethod = null;
    private static Method IsSdMethod = null;
    private static boolean IsMethodsLoaded = false;

    static {
        try {
            GetVolumesMethod = StorageManager.class.getMethod("getVolumes");

            final Class<?> StorageVolumeClass = Class.forName("android.os.storage.VolumeInfo");
            GetStateMethod = StorageVolumeClass.getMethod("getState");
            GetEnvironmentForStateMethod = StorageVolumeClass.getMethod("getEnvironmentForState", int.class);
            GetDiskMethod = StorageVolumeClass.getMethod("getDisk");
            GetPathMethod = StorageVolumeClass.getMethod("getPath");
            GetInternalPathMethod = StorageVolumeClass.getMethod("getInternalPath");
            GetFsUuidMethod = StorageVolumeClass.getMethod("getFsUuid");

            final Class<?> DiskInfoClass = Class.forName("android.os.storage.DiskInfo");
            IsSdMethod = DiskInfoClass.getMethod("isSd");

            IsMethodsLoaded = true;
        } catch (Exception e) {
            PLog.e(TAG, "can't load methods for sd card storage volume info : " + e);
        }
    }

    /**
     * These hold the results of the last refresh. They are static so the getters and path helpers
     * work without an instance, and only refreshSDCardStorageVolumeInfo writes them, with no
     * synchronization.
     */
    private static String mSdCardStorageVolumePath = null;
    private static String mSdCardStorageVolumeInternalPath = null;
    private static String mSdCardStorageVolumeFsUuid = null;

    private final StorageManager mStorageManager;

    public SDCardStorageVolumeManager(Context context) {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    public static String getSdCardStorageVolumePath() {
        return mSdCardStorageVolumePath;
    }

    public static String getSdCardStorageVolumeInternalPath() {
        return mSdCardStorageVolumeInternalPath;
    }

    public static String getSdCardStorageVolumeFsUuid() {
        return mSdCardStorageVolumeFsUuid;
    }

    /**
     * This is true only when the last refresh stored all three values. A refresh that stopped at a
     * null internal path or a null UUID leaves partial data, and this returns false.
     */
    public static boolean isSdCardStorageVolumeInfoLoaded() {
        return (mSdCardStorageVolumePath != null && mSdCardStorageVolumeInternalPath != null &&
                mSdCardStorageVolumeFsUuid != null);
    }

    /**
     * The cache is cleared first, so a failed or fruitless refresh leaves all three values null
     * instead of stale values from an earlier card.
     */
    public void refreshSDCardStorageVolumeInfo() {
        mSdCardStorageVolumePath = null;
        mSdCardStorageVolumeInternalPath = null;
        mSdCardStorageVolumeFsUuid = null;

        if (!IsMethodsLoaded) {
            PLog.e(TAG, "refreshSDCardStorageVolumeInfo is failed : reflection methods are not loaded");
            return;
        }

        try {
            final List<Object> volumes = (List<Object>) GetVolumesMethod.invoke(mStorageManager);
            for (Object volumeInfo : volumes) {
                // The numeric volume state is turned into its Environment state string so it can
                // be compared with MEDIA_MOUNTED.
                final int state = (int) GetStateMethod.invoke(volumeInfo);
                final String stateString = (String) GetEnvironmentForStateMethod.invoke(volumeInfo, state);

                if (Environment.MEDIA_MOUNTED.equals(stateString)) {
                    final Object diskInfo = GetDiskMethod.invoke(volumeInfo);
                    // Volumes with no disk are skipped. Only a mounted volume whose disk reports
                    // isSd is taken.
                    if (diskInfo != null && (boolean) IsSdMethod.invoke(diskInfo)) {
                        final File path = (File) GetPathMethod.invoke(volumeInfo);
                        // The first matching SD volume ends the loop even when its path is null,
                        // so a later SD volume is never examined.
                        if (path == null) {
                            break;
                        }
                        mSdCardStorageVolumePath = path.getAbsolutePath();

                        final File internalPath = (File) GetInternalPathMethod.invoke(volumeInfo);
                        if (internalPath == null) {
                            break;
                        }
                        mSdCardStorageVolumeInternalPath = internalPath.getAbsolutePath();

                        // The UUID is lowercased with a fixed locale, so the result does not
                        // depend on the device locale. A null UUID leaves the field null, and the
                        // volume then counts as not loaded.
                        final String fsUuid = (String) GetFsUuidMethod.invoke(volumeInfo);
                        if (fsUuid != null) {
                            mSdCardStorageVolumeFsUuid = fsUuid.toLowerCase(Locale.UK);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A reflection or cast failure ends the refresh, and any fields set before the failure
            // keep their values.
            PLog.e(TAG, "refreshSDCardStorageVolumeInfo is failed : " + e);
            return;
        }

        // This is logged when at least one value was found, including a partial result.
        if (mSdCardStorageVolumePath != null || mSdCardStorageVolumeInternalPath != null || mSdCardStorageVolumeFsUuid != null) {
            PLog.i(TAG, "refreshSDCardStorageVolumeInfo" +
                    " - SdCardStorageVolumePath %s, SdCardStorageVolumeInternalPath %s, SdCardStorageVolumeFsUuid %s",
                    mSdCardStorageVolumePath, mSdCardStorageVolumeInternalPath, mSdCardStorageVolumeFsUuid);
        }
    }

    /**
     * Paths under either cached SD path are SD storage, and paths under primary external storage
     * or /data are not. Any other path, including every path while the cache is empty, is treated
     * as SD storage. Path.startsWith matches whole name elements, so "/a/bc" does not start with
     * "/a/b".
     */
    private static boolean isSDCardStoragePath(Path path) {
        if ((mSdCardStorageVolumePath != null && path.startsWith(mSdCardStorageVolumePath)) ||
                (mSdCardStorageVolumeInternalPath != null && path.startsWith(mSdCardStorageVolumeInternalPath))) {
            return true;
        }

        if (path.startsWith(Environment.getExternalStorageDirectory().toPath()) ||
                path.startsWith(ROOT_DATA_DIRECTORY_PATH)) {
            return false;
        }

        return true;
    }

    public static String replacedReadableSDCardStoragePathString(Path sdStoragePath) {
        if (sdStoragePath == null) {
            return null;
        }

        // When any of the three cached values is missing, this returns null, not the unchanged
        // path.
        if (!isSdCardStorageVolumeInfoLoaded()) {
            PLog.e(TAG, "replacedSDStoragePathString is failed for %s : sd card storage volume info isn't loaded", sdStoragePath);
            return null;
        }

        final String extStoragePathString = getSdCardStorageVolumePath();
        final String extStorageInternalPathString = getSdCardStorageVolumeInternalPath();

        // Example: with internal path "/mnt/int" and public path "/storage/pub",
        // "/mnt/int/DCIM/a.jpg" becomes "/storage/pub/DCIM/a.jpg". A path outside the internal
        // path comes back as its plain string. String.replace swaps every occurrence of the
        // internal path, not only the leading one.
        return (sdStoragePath.startsWith(extStorageInternalPathString)) ?
                sdStoragePath.toString().replace(extStorageInternalPathString, extStoragePathString) : sdStoragePath.toString();
    }

    /**
     * SDCardStorageAwareFile is used to handle a file object that is related to SD Card storage volume and keeps its resources.
     * See {@link File} and {@link Path}
     */
    public static class SDCardStorageAwareFile {
        public final File file;
        public final Path path;
        public final boolean isSDCardStorageFile;

        /**
         * The SD flag is computed once, here, from the cache at that moment, and a later refresh
         * does not update it. A null file throws on toPath.
         */
        public SDCardStorageAwareFile(File file) {
            this.file = file;
            this.path = file.toPath();
            this.isSDCardStorageFile = isSDCardStoragePath(file.toPath());
        }
    }
}
