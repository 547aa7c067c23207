/*
 * Host stand-in for the platform's media provider (authority "media"), which Robolectric doesn't
 * have; a test registers it with Robolectric.setupContentProvider. Rows are kept in memory by id
 * under content://media/VOLUME/images/media. As the platform does, an item inserted with a
 * relative path gets its file at VOLUME/RELATIVE_PATH/DISPLAY_NAME (an item without one at its
 * _data), opened through openFile; "external" and "external_primary" are the external storage
 * directory and any other volume an SD card mounted through ShadowSdCardStorageManager.
 */
package com.samsung.android.camera.core2.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class HostMediaProvider extends ContentProvider {
    private final Map<Long, ContentValues> mRows = new TreeMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File file;
        if (relativePath != null) {
            File volumePath = getVolumePath(uri.getPathSegments().get(0));
            if (volumePath == null) {
                return null;
            }
            file = new File(new File(volumePath, relativePath), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        } else {
            file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        }
        try {
            file.getParentFile().mkdirs();
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long id = mNextId++;
        mRows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The file stays where it was put, whatever _data the values carry.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        row.putAll(values);
        row.put(MediaStore.MediaColumns.DATA, data);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = mRows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    /**
     * One item's row, or every row of the volume, with the columns asked for.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean isItem = uri.getPathSegments().size() > 3;
        for (Map.Entry<Long, ContentValues> entry : mRows.entrySet()) {
            if (!isItem || entry.getKey() == ContentUris.parseId(uri)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = MediaStore.MediaColumns._ID.equals(projection[i]) ? entry.getKey()
                            : entry.getValue().get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static File getVolumePath(String volumeName) {
        if (MediaStore.VOLUME_EXTERNAL.equals(volumeName) || MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volumeName)) {
            return Environment.getExternalStorageDirectory();
        }
        return ShadowSdCardStorageManager.findVolumePath(volumeName);
    }
}
