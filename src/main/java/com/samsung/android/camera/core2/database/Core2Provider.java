package com.samsung.android.camera.core2.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves core2.db's "files" table under {@link DatabaseHelper#AUTHORITY}: "/files" for the table
 * and "/files/#" for one row. Selections go to SQLite with their arguments as parameters.
 */
public class Core2Provider extends ContentProvider {
    private static final CLog.Tag TAG = new CLog.Tag(Core2Provider.class.getSimpleName());
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(DatabaseHelper.AUTHORITY, DatabaseHelper.FILES_TABLE_NAME, DatabaseHelper.FILES);
        URI_MATCHER.addURI(DatabaseHelper.AUTHORITY, DatabaseHelper.FILES_TABLE_NAME + "/#", DatabaseHelper.FILES_ID);
    }

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Selection where = new Selection(uri, selection, selectionArgs);
        return mDatabaseHelper.getReadableDatabase().query(DatabaseHelper.FILES_TABLE_NAME, projection,
                where.selection, where.selectionArgs, null, null, sortOrder);
    }

    /**
     * Rows are added to the table only, and the new row's Uri carries its id. Returns null when
     * SQLite refuses the row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != DatabaseHelper.FILES) {
            throw new IllegalArgumentException("can't insert into " + uri);
        }
        long id = mDatabaseHelper.getWritableDatabase().insert(DatabaseHelper.FILES_TABLE_NAME, null, values);
        if (id < 0) {
            CLog.e(TAG, "insert is failed : %s", values);
            return null;
        }
        return ContentUris.withAppendedId(DatabaseHelper.CORE2_FILES_TABLE_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Selection where = new Selection(uri, selection, selectionArgs);
        return mDatabaseHelper.getWritableDatabase().update(DatabaseHelper.FILES_TABLE_NAME, values,
                where.selection, where.selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Selection where = new Selection(uri, selection, selectionArgs);
        return mDatabaseHelper.getWritableDatabase().delete(DatabaseHelper.FILES_TABLE_NAME,
                where.selection, where.selectionArgs);
    }

    /**
     * Closes core2.db; only tests call this, as ContentProvider says.
     */
    @Override
    public void shutdown() {
        mDatabaseHelper.close();
    }

    /**
     * No caller asks for the type of a row, so none is given.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A "/files/#" Uri narrows the caller's selection to its row, the id going in as one more
     * argument.
     */
    private static class Selection {
        private final String selection;
        private final String[] selectionArgs;

        private Selection(Uri uri, String selection, String[] selectionArgs) {
            switch (URI_MATCHER.match(uri)) {
                case DatabaseHelper.FILES:
                    this.selection = selection;
                    this.selectionArgs = selectionArgs;
                    break;
                case DatabaseHelper.FILES_ID:
                    this.selection = TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ')';
                    String[] args = selectionArgs == null ? new String[0] : selectionArgs;
                    this.selectionArgs = new String[args.length + 1];
                    this.selectionArgs[0] = uri.getLastPathSegment();
                    System.arraycopy(args, 0, this.selectionArgs, 1, args.length);
                    break;
                default:
                    throw new IllegalArgumentException("unknown uri " + uri);
            }
        }
    }
}
