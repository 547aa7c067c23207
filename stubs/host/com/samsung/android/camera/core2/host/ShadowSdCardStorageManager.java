/*
 * Host stand-in (Robolectric shadow): answers the hidden StorageManager.getVolumes, which
 * Robolectric leaves to a storage service it doesn't have, with the SD card volumes a test mounts.
 */
package com.samsung.android.camera.core2.host;

import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(StorageManager.class)
public class ShadowSdCardStorageManager extends ShadowStorageManager {
    private static final List<VolumeInfo> sVolumes = new ArrayList<>();

    /**
     * A mounted public volume on an SD card disk, at path, which the kernel sees at internalPath.
     */
    public static synchronized void mountSdCard(String fsUuid, File path, File internalPath) {
        VolumeInfo volume = new VolumeInfo("public:" + fsUuid, VolumeInfo.TYPE_PUBLIC,
                new DiskInfo("disk:" + fsUuid, DiskInfo.FLAG_SD), null);
        volume.fsUuid = fsUuid;
        volume.path = path.getAbsolutePath();
        volume.internalPath = internalPath.getAbsolutePath();
        volume.state = VolumeInfo.STATE_MOUNTED;
        sVolumes.add(volume);
    }

    /**
     * The directory of the mounted volume of that (lowercase) fs uuid; null when none is.
     */
    public static synchronized File findVolumePath(String fsUuid) {
        for (VolumeInfo volume : sVolumes) {
            if (volume.fsUuid.equalsIgnoreCase(fsUuid)) {
                return volume.getPath();
            }
        }
        return null;
    }

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        synchronized (ShadowSdCardStorageManager.class) {
            return new ArrayList<>(sVolumes);
        }
    }

    @Resetter
    public static synchronized void reset() {
        sVolumes.clear();
        ShadowStorageManager.reset();
    }
}
