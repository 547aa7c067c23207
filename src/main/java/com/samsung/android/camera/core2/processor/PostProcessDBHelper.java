/*
 * Builds MediaStore-style column values for post-processed images and wraps the content resolver
 * calls that use them. createContentValues first fills the file, path, volume and bucket columns
 * through setContentFileValues. It then adds timing, size, format and location columns. For
 * non-draft images it also writes extra data into the image file and picks the sef_file_type value
 * from what the file contains. The insert, update, delete and query helpers catch exceptions and
 * report failure as null or false instead of throwing. sendIntentToGallery reads a finished
 * ContentValues back to build a broadcast, and clearExpiredData removes old rows from the core2
 * files table.
 */
package com.samsung.android.camera.core2.processor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.util.DBLog;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.processor.util.SEFInterface;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.media.SemExtendedFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

/**
 * All members are static and the class keeps no state between calls.
 */
public class PostProcessDBHelper {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessDBHelper.class.getSimpleName());

    /**
     * Action of the broadcast built by sendIntentToGallery.
     */
    private static final String ACTION_UPDATE_GALLERY =
            "android.intent.action.POSTPROCESS_COMPLETE";
    /**
     * Age limit used by clearExpiredData, in milliseconds: 60 × 60 × 24 × 30 × 3 × 1000 =
     * 7,776,000,000 ms, which is 90 days.
     */
    private static final long CORE2_EXPIRATION_PERIOD = 60L * 60L * 24L * 30L * 3L * 1000L;

    /**
     * sef_file_type value written for draft images, and clearExpiredData keeps rows that carry it.
     * Being a String, it is spliced into the SQL text as-is.
     */
    private static final String PPP_SEF_FILE_TYPE = "2928";

    private static final String MEDIA_COLUMN_DATA = "_data";
    private static final String MEDIA_COLUMN_LATITUDE = "latitude";
    private static final String MEDIA_COLUMN_LONGITUDE = "longitude";

    private static final String DB_SEF_TYPE = "sef_file_type";

    /**
     * Candidate sef_file_type values. The same numbers are used as data-type keys when probing or
     * adding data in the image file, so the stored column matches what the file holds.
     */
    private static final int DUAL_SHOT_INFO = 2736;
    private static final int DUAL_SHOT_ZOOMINOUT = 2752;
    private static final int DUAL_SHOT_ONLY = 2768;
    private static final int DUAL_SHOT_BOKEH_INFO = 2784;
    private static final int SINGLE_SHOT_BOKEH_INFO = 2880;
    private static final int FRONT_CAM_SELFIE_INFO = 2320;

    /**
     * API level compared against Build.VERSION.SDK_INT to choose between the pre-R and R-and-later
     * column sets.
     */
    private static final int R_OS_VERSION = 30;

    /**
     * destFile supplies the name, size and _data columns, while resultFile supplies the group,
     * volume and bucket columns. A column whose source value is unavailable is logged and left out
     * rather than set to null.
     */
    public static void setContentFileValues(final ContentValues values,
                                            final SDCardStorageVolumeManager.SDCardStorageAwareFile destFile,
                                            final SDCardStorageVolumeManager.SDCardStorageAwareFile resultFile, final boolean isDraftImage) {
        values.put("title", FileUtils.getFileName(destFile.path));
        values.put("_display_name", destFile.file.getName());
        values.put("_size", destFile.file.length());
        if (destFile.isSDCardStorageFile) {
            // SD-card paths are rewritten to the readable form used in the media database. If that
            // mapping returns null, _data is omitted.
            String mediaDBFilePath = SDCardStorageVolumeManager.replacedReadableSDCardStoragePathString(
                    destFile.path);
            if (mediaDBFilePath != null) {
                values.put(MEDIA_COLUMN_DATA, mediaDBFilePath);
            } else {
                PLog.e(TAG, "can't add \"DATA\" to ContentValue for %s : mediaDBFilePath is null",
                        destFile.file);
            }
        } else {
            String mediaDBFilePath = destFile.path.toString();
            values.put(MEDIA_COLUMN_DATA, mediaDBFilePath);
        }
        // Drafts get the special type string and is_drm 1. Other images get is_drm 0 and, before
        // API 30, a placeholder type of -1 that createContentValues may replace.
        if (isDraftImage) {
            values.put(DB_SEF_TYPE, PPP_SEF_FILE_TYPE);
            values.put("is_drm", 1);
        } else {
            if (Build.VERSION.SDK_INT < R_OS_VERSION) {
                values.put(DB_SEF_TYPE, -1);
            }
            values.put("is_drm", 0);
        }

        // Before API 30, group_id is the hash of the lowercased path up to its first dot; for
        // example, /dcim/img_1.jpg hashes /dcim/img_1. A path with no dot, or whose first
        // character is a dot, is logged and skipped.
        if (Build.VERSION.SDK_INT < R_OS_VERSION) {
            String name = resultFile.path.toString().toLowerCase(Locale.US);
            int firstDot = name.indexOf('.');
            if (firstDot > 0) {
                values.put("group_id", name.substring(0, firstDot).hashCode());
            } else {
                PLog.e(TAG, "can't add \"group_id\" to ContentValue for %s : path is invalid",
                        resultFile.path);
            }
        }
        // For SD-card files, volume_name is the card's filesystem UUID, but only once its volume
        // info has loaded; otherwise it is logged and left out. Internal files always get
        // external_primary.
        if (resultFile.isSDCardStorageFile) {
            if (SDCardStorageVolumeManager.isSdCardStorageVolumeInfoLoaded()) {
                values.put("volume_name",
                        SDCardStorageVolumeManager.getSdCardStorageVolumeFsUuid());
            } else {
                PLog.e(TAG, "can't add \"volume_name\" to ContentValue for %s : sd card " +
                                "storage volume info isn't loaded",
                        resultFile.path);
            }
        } else {
            values.put("volume_name", "external_primary");
        }
        // bucket_id is the hash of the lowercased parent directory string, taken after SD-card
        // rewriting. bucket_display_name is that directory's last name element, so /dcim/camera
        // gives camera.
        String mediaDBDirectoryPath;
        Path resultDirectoryPath = resultFile.path.getParent();
        if (resultFile.isSDCardStorageFile) {
            mediaDBDirectoryPath = SDCardStorageVolumeManager.replacedReadableSDCardStoragePathString(
                    resultDirectoryPath);
        } else {
            mediaDBDirectoryPath = resultDirectoryPath.toString();
        }
        if (mediaDBDirectoryPath != null) {
            int bucketId = mediaDBDirectoryPath.toLowerCase(Locale.US).hashCode();
            values.put("bucket_id", bucketId);
            values.put("bucket_display_name",
                    resultDirectoryPath.getFileName().toString());
        } else {
            PLog.e(TAG, "can't add \"BUCKET_ID\" and \"BUCKET_DISPLAY_NAME\" to ContentValue for %s : mediaDBDirectoryPath is null",
                    resultFile.path);
        }
    }

    /**
     * Strips five keys, including the location pair and sef_file_type. Keys that are not present
     * are ignored by ContentValues.remove.
     */
    public static void removeSamsungCameraValue(final ContentValues contentValues) {
        contentValues.remove("datetime");
        contentValues.remove("media_type");
        contentValues.remove(DB_SEF_TYPE);
        contentValues.remove(MEDIA_COLUMN_LATITUDE);
        contentValues.remove(MEDIA_COLUMN_LONGITUDE);
    }

    /**
     * setContentFileValues must run first so that later puts, such as the final _size and the
     * sef_file_type choice, override what it set. When overwriteSize is non-null, it replaces the
     * capture size for width and height.
     */
    public static ContentValues createContentValues(final Context context,
                                                    final SDCardStorageVolumeManager.SDCardStorageAwareFile destFile,
                                                    final ImageInfo pictureInfo, final CamCapability camCapability,
                                                    final SDCardStorageVolumeManager.SDCardStorageAwareFile resultFile, final boolean isDraftImage, final Size overwriteSize, final int processedOption) {
        ContentValues values = new ContentValues();
        setContentFileValues(values, destFile, resultFile, isDraftImage);
        // Capture timestamp is in nanoseconds since boot; convert it to wall-clock milliseconds
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // For example, a wall clock of 10,000,000 ms and elapsedRealtime of 4,000,000 ms give
        // bootTime 6,000,000. A timestamp of 2,000,000,000,000 ns is 2,000,000 ms, so datetaken is
        // 8,000,000.
        long dateTime = bootTime + pictureInfo.getTimestamp() / 1000000;
        values.put("datetaken", dateTime);
        if (isDraftImage) {
            // datetime is written only for drafts; clearExpiredData filters rows on this column.
            values.put("datetime", dateTime);
        }
        // date_modified is in seconds, so the millisecond value is divided by 1000.
        values.put("date_modified", dateTime / 1000);
        values.put("mime_type",
                SEFInterface.getMimeType(pictureInfo.getFormat()));
        values.put("width",
                overwriteSize != null ? overwriteSize.getWidth() : pictureInfo.getSize().getWidth());
        values.put("height",
                overwriteSize != null ? overwriteSize.getHeight() : pictureInfo.getSize().getHeight());
        values.put("orientation",
                SemCaptureResult.get(pictureInfo.getCaptureResult(),
                        CaptureResult.JPEG_ORIENTATION));
        values.put("media_type", "1");

        CaptureResult captureResult = pictureInfo.getCaptureResult();
        if (!isDraftImage) {
            final int imageFormat = pictureInfo.getFormat();
            // Data is written into the file only for non-draft images whose format is -1 or 256.
            if (imageFormat == -1 || imageFormat == 256) {
                SEFInterface.insertUTCToSEF(destFile.file, (bootTime + pictureInfo.getTimestamp() / 1000000));
                SEFInterface.insertMobileCountryCodeDataToSEF(context, destFile.file);
                SEFInterface.insertUltraLensWideDataToSEF(destFile.file, pictureInfo.getCaptureResult(), camCapability, processedOption);
            }

            // Objects.equals copes with a missing shooting-mode key, which yields null and skips
            // this branch. The selfie type set here can be overwritten below by a bokeh type.
            if (Objects.equals(SemCaptureResult.get(pictureInfo.getCaptureResult(),
                    SemCaptureResult.CONTROL_SHOOTING_MODE), 2)) {
                values.put(DB_SEF_TYPE, FRONT_CAM_SELFIE_INFO);
                String sefStr = "Front_Cam_Selfie_Info";
                SEFInterface.addData(destFile.file, sefStr, sefStr.getBytes(Charset.defaultCharset()), FRONT_CAM_SELFIE_INFO);
            }

            // The extra-info flags choose which family of types to look for. In the dual family,
            // the first type found in the file wins, in the order listed. If the file is not a
            // valid extended-format file or no type is found, the earlier value is kept. An
            // IOException is logged and the build continues.
            Integer value = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO);
            if (value != null) {
                if (PublicMetadata.getDsExtraInfoNeedDualBokeh(value)) {
                    try {
                        if (SemExtendedFormat.isValidFile(destFile.file)) {
                            if (SemExtendedFormat.hasData(destFile.file, DUAL_SHOT_INFO)) {
                                values.put(DB_SEF_TYPE, DUAL_SHOT_INFO);
                            } else if (SemExtendedFormat.hasData(destFile.file, DUAL_SHOT_ZOOMINOUT)) {
                                values.put(DB_SEF_TYPE, DUAL_SHOT_ZOOMINOUT);
                            } else if (SemExtendedFormat.hasData(destFile.file, DUAL_SHOT_ONLY)) {
                                values.put(DB_SEF_TYPE, DUAL_SHOT_ONLY);
                            } else if (SemExtendedFormat.hasData(destFile.file, DUAL_SHOT_BOKEH_INFO)) {
                                values.put(DB_SEF_TYPE, DUAL_SHOT_BOKEH_INFO);
                            }
                        }
                    } catch (IOException e) {
                        PLog.e(TAG, "createContentValues is failed : " + e);
                    }
                } else if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(value)) {
                    try {
                        if (SemExtendedFormat.isValidFile(destFile.file)) {
                            if (SemExtendedFormat.hasData(destFile.file, SINGLE_SHOT_BOKEH_INFO)) {
                                values.put(DB_SEF_TYPE, SINGLE_SHOT_BOKEH_INFO);
                            }
                        }
                    } catch (IOException e) {
                        PLog.e(TAG, "createContentValues is failed : " + e);
                    }
                }
            }
            // The SEF type column is not written from R onwards
            if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                // Only the column is dropped; data already added to the file stays.
                values.remove(DB_SEF_TYPE);
            }
        }

        // Location is added for drafts and non-drafts alike whenever the capture result carries
        // GPS data.
        Location location = captureResult.get(CaptureResult.JPEG_GPS_LOCATION);
        if (location != null) {
            values.put(MEDIA_COLUMN_LATITUDE, location.getLatitude());
            values.put(MEDIA_COLUMN_LONGITUDE, location.getLongitude());
        }
        // Length is read again because the file insertions above may have grown the file since
        // setContentFileValues recorded its size.
        values.put("_size", destFile.file.length());
        return values;
    }

    /**
     * Returns the new row's Uri, or null when the resolver returns null or throws, so callers must
     * check for null.
     */
    public static Uri insertToDB(final Context context, final Uri uri,
                                 final ContentValues contentValues) {
        DBLog.i(TAG, DBLog.QueryType.INSERT, uri, " Start: " + System.currentTimeMillis());
        Uri result = null;
        try {
            result = context.getContentResolver().insert(uri, contentValues);
            if (result == null) {
                PLog.i(TAG, "insertToDB is failed : result uri is null");
            }
        } catch (Exception e) {
            PLog.e(TAG, "insertToDB is failed : " + e);
        }
        DBLog.i(TAG, DBLog.QueryType.INSERT, result, " End: " + System.currentTimeMillis());
        return result;
    }

    /**
     * Returns true only when at least one row was deleted; zero rows or an exception yields false.
     * If the call threw, ret stays 0 in the end log.
     */
    public static boolean deleteToDB(final Context context, final Uri uri) {
        DBLog.i(TAG, DBLog.QueryType.DELETE, uri, " Start: " + System.currentTimeMillis());
        int ret = 0;
        boolean result = false;
        try {
            ret = context.getContentResolver().delete(uri, null, null);
            if (ret < 1) {
                PLog.e(TAG, "deleteToDB is failed : can't delete DB, uri %s, ret %d", uri, ret);
            } else {
                result = true;
            }
        } catch (Exception e) {
            PLog.e(TAG, "deleteToDB is failed : " + e);
        }
        DBLog.i(TAG, DBLog.QueryType.DELETE, uri, " End: " + System.currentTimeMillis() + " Count: " + ret);
        return result;
    }

    /**
     * Same contract as deleteToDB: true only if at least one row changed. The end log reads
     * sef_file_type from values and shows null when that key is absent.
     */
    public static boolean updateToDB(final Context context, final Uri uri,
                                     final ContentValues values) {
        DBLog.i(TAG, DBLog.QueryType.UPDATE, uri, " Start: " + System.currentTimeMillis());
        int ret = 0;
        boolean result = false;
        try {
            ret = context.getContentResolver().update(uri, values, null, null);
            if (ret < 1) {
                PLog.e(TAG, "updateToDB is failed : can't update DB, uri %s, ret %d", uri, ret);
            } else {
                result = true;
            }
        } catch (Exception e) {
            PLog.e(TAG, "updateToDB is failed : " + e);
        }
        DBLog.i(TAG, DBLog.QueryType.UPDATE, uri, " End: " + System.currentTimeMillis() + " SEF: " + values.getAsInteger(DB_SEF_TYPE) + " Count: " + ret);
        return result;
    }

    /**
     * Reads _data from the first matching row, and try-with-resources closes the cursor. No row, a
     * null cursor or any exception gives null; a null _data string makes Paths.get throw, which is
     * also caught.
     */
    public static Path getDataPathFromDB(final Context context, final Uri uri) {
        Path result = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MEDIA_COLUMN_DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                result = Paths.get(cursor.getString(0));
            }
        } catch (Exception e) {
            PLog.e(TAG, "getDataPathFromDB is failed : " + e);
            result = null;
        }
        return result;
    }

    /**
     * Sends nothing unless _data is present as a String. Optional extras are added only when their
     * value is a Number, so absent keys, such as sef_file_type removed on API 30 and later, are
     * simply missing from the intent.
     */
    public static void sendIntentToGallery(final Context context, final Uri originUri, final Uri core2Uri, final ContentValues contentValues) {
        Object dataPath = contentValues.get(MEDIA_COLUMN_DATA);
        if (!(dataPath instanceof String)) {
            PLog.e(TAG, "sendIntentToGallery is failed : dataPath is null");
            return;
        }

        File imageFile = new File((String) dataPath);
        Intent intent = new Intent(ACTION_UPDATE_GALLERY);
        if (core2Uri != null) {
            // core2Id is optional, while uri and fileId always come from originUri.
            intent.putExtra("core2Id", ContentUris.parseId(core2Uri));
        }
        intent.putExtra("uri", originUri);
        intent.putExtra("fileId", ContentUris.parseId(originUri));
        intent.putExtra("filePath", imageFile.getAbsolutePath());
        intent.putExtra("fileSize", imageFile.length());
        intent.putExtra("mimeType", contentValues.getAsString("mime_type"));

        // dataPath is reused as a scratch holder for each optional value. Casting to Number
        // selects the Serializable overload of putExtra, so receivers get the boxed object.
        dataPath = contentValues.get("date_modified");
        if (dataPath instanceof Number) {
            intent.putExtra("modifyTime", (Number) dataPath);
        }

        dataPath = contentValues.get(DB_SEF_TYPE);
        if (dataPath instanceof Number) {
            intent.putExtra("sefType", (Number) dataPath);
            // sefSubType is always 0 and is sent only together with sefType.
            intent.putExtra("sefSubType", 0);
        }

        dataPath = contentValues.get("width");
        if (dataPath instanceof Number) {
            intent.putExtra("width", (Number) dataPath);
        }

        dataPath = contentValues.get("height");
        if (dataPath instanceof Number) {
            intent.putExtra("height", (Number) dataPath);
        }

        context.sendBroadcast(intent);
        PLog.i(TAG, "sendIntentToGallery done");
    }

    public static void sendNotification(final Context context, final Uri uri) {
        // A null observer means no registered observer is excluded from the change notification.
        context.getContentResolver().notifyChange(uri, null);
        PLog.i(TAG, "sendNotifyToGallery is done: " + uri);
    }

    /**
     * Deletes core2 rows whose sef_file_type differs from the draft value and whose datetime is
     * older than CORE2_EXPIRATION_PERIOD. For example, with now at 10,000,000,000 ms, rows with
     * datetime below 2,224,000,000 are removed. Rows with a NULL datetime fail the SQL comparison
     * and stay. Only SQLiteException is caught, and count stays 0 in that case.
     */
    public static void clearExpiredData(final Context context) {
        long now = System.currentTimeMillis();
        int count = 0;

        long time_limit = now - CORE2_EXPIRATION_PERIOD;
        String where = DB_SEF_TYPE + " != " + PPP_SEF_FILE_TYPE + " AND datetime < ? ";
        String[] whereArgs = {Long.toString(time_limit)};
        try {
            count = context.getContentResolver().delete(DatabaseHelper.CORE2_FILES_TABLE_URI, where, whereArgs);
        } catch (SQLiteException e) {
            PLog.e(TAG, "clearExpiredData - Unable to delete: " + e.toString());
        }

        PLog.i(TAG, "clearExpiredData - delete count: " + count);
    }

}
