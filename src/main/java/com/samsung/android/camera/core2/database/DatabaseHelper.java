/*
 * Creates, opens and upgrades the SQLite database "core2.db", which holds a single "files" table
 * of media records, and exports the content URIs under which that table is addressed. Android's
 * SQLiteOpenHelper calls onCreate when the database file does not exist yet and onUpgrade when the
 * stored version is below DB_VERSION. onUpgrade first checks the requested versions against
 * getDatabaseVersion, then applies the schema steps starting from the old version.
 */
package com.samsung.android.camera.core2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.samsung.android.camera.core2.util.CLog;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String AUTHORITY = "com.samsung.android.camera.core2";
    public static final String FILES_TABLE_NAME = "files";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CORE2_FILES_TABLE_URI = Uri.withAppendedPath(AUTHORITY_URI, FILES_TABLE_NAME);

    public static final int FILES = 1;
    public static final int FILES_ID = 2;

    private static final CLog.Tag TAG = new CLog.Tag(DatabaseHelper.class.getSimpleName());
    private static final String CORE2_DATABASE_NAME = "core2.db";
    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on existing databases, so each
     * increase needs a matching step there.
     */
    private static final int DB_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, CORE2_DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.i(TAG, "onCreate");
        // The CREATE runs inside a transaction. It is committed only if execSQL returns, and
        // endTransaction in finally always closes it. On SQLiteException the transaction rolls
        // back and the error is only logged, so onCreate returns normally without the table.
        try {
            db.beginTransaction();
            // The column list already includes sec_media_id, so a freshly created database matches
            // version 2 and never needs the upgrade step.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + FILES_TABLE_NAME + '('
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "media_id INTEGER,"
                    + "sec_media_id INTEGER,"
                    + "_data TEXT,"
                    + "volume_name TEXT,"
                    + "title TEXT,"
                    + "_display_name TEXT,"
                    + "bucket_id TEXT,"
                    + "bucket_display_name TEXT,"
                    + "group_id INTEGER,"
                    + "_size INTEGER,"
                    + "datetime INTEGER,"
                    + "datetaken INTEGER,"
                    + "date_modified INTEGER,"
                    + "latitude DOUBLE,"
                    + "longitude DOUBLE,"
                    + "orientation INTEGER DEFAULT 0,"
                    + "media_type INTEGER,"
                    + "sef_file_type INTEGER DEFAULT -1,"
                    + "mime_type TEXT,"
                    + "width INTEGER,"
                    + "height INTEGER,"
                    + "is_drm INTEGER  "
                    + ')');
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            CLog.e(TAG, "Error happened during executing SQL: " + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CLog.i(TAG, "onUpgrade E - from: " + oldVersion + " to: " + newVersion);

        // newVersion must equal DB_VERSION and oldVersion must not exceed it. Either violation
        // logs and throws IllegalArgumentException, which aborts the database open.
        int curentVersion = getDatabaseVersion();
        if (newVersion != curentVersion) {
            CLog.e(TAG, "Illegal update request. Got " + newVersion + ", expected " + curentVersion);
            throw new IllegalArgumentException();
        } else if (oldVersion > newVersion) {
            CLog.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to " +
                    newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // upgradeTo walks forward one schema step at a time. For example, oldVersion 1 runs the
        // ALTER that adds sec_media_id and moves to 2, while oldVersion 2 runs nothing.
        int upgradeTo = oldVersion;
        if (upgradeTo < 2) {
            db.execSQL("ALTER TABLE " + FILES_TABLE_NAME + " ADD COLUMN sec_media_id INTEGER;");
            upgradeTo = 2;
        }

        CLog.i(TAG, "onUpgrade X - version upgrade to " + upgradeTo + "is done");
    }

    /**
     * Logs and returns the constant DB_VERSION, which onUpgrade compares with the version the
     * helper was asked to reach.
     */
    private int getDatabaseVersion() {
        CLog.i(TAG, "Database version :", DB_VERSION);
        return DB_VERSION;
    }

}
