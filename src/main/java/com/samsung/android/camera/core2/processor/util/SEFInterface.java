/*
 * Writes tagged metadata records into media files through SemExtendedFormat and picks the format
 * options from the target file's extension. The two addData overloads wrap the library call and
 * log IOException. The insert methods build specific payloads (capture UTC time, network country
 * code, ultra-wide distortion data) and send them through addData with fixed key names and type
 * codes. The ultra-wide payload depends on a comma-separated floating feature string that is read
 * once, when the class is initialized. getMimeType separately maps capture formats to MIME
 * strings.
 */
package com.samsung.android.camera.core2.processor.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.telephony.TelephonyManager;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;
import com.samsung.android.media.SemExtendedFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Objects;

public class SEFInterface {
    private static final CLog.Tag TAG = new CLog.Tag(SEFInterface.class.getSimpleName());

    /**
     * The string is split once, at class initialization. The first two fields are reused in the
     * ultra-wide payload, and the second must equal the sensor name of the running camera.
     */
    private static final String[] mSwLensDistortionCorrectionFeatureArray =
            FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_COMMON_CONFIG_SWLENS_DISTORTION_CORRECTION").split(",");

    /**
     * Returns the library's result, or 0 when the write throws IOException. Other exceptions reach
     * the caller.
     */
    public static int addData(File path, String key, byte[] buffer, int encoding) {
        int success = 0;
        try {
            success = SemExtendedFormat.addData(path, key, buffer, encoding, getOptionsByFileExtension(FileUtils.getFileExtension(path.toPath())));
        } catch (IOException e) {
            CLog.e(TAG, "addData is failed - file %s, keyName %s, dataType %d : %s", path, key, encoding, e);
        }
        return success;
    }

    public static int addData(File path, String key, File sourceFile, int encoding) {
        int success = 0;
        try {
            success = SemExtendedFormat.addData(path, key, sourceFile, encoding, getOptionsByFileExtension(FileUtils.getFileExtension(path.toPath())));
        } catch (IOException e) {
            CLog.e(TAG, "addData is failed - file %s, keyName %s, dataFile %s, dataType %d : %s", path, key, sourceFile, encoding, e);
        }
        return success;
    }

    public static void insertUTCToSEF(File file, long utcTime) {
        // The timestamp is stored as its decimal text in the default charset, so 12345 becomes the
        // bytes of "12345".
        addData(file, "Image_UTC_Data", String.valueOf(utcTime).getBytes(Charset.defaultCharset()), 2561);
    }

    public static void insertMobileCountryCodeDataToSEF(Context context, File file) {
        String MCCData = getMcc(context);
        // Nothing is written when no country code could be derived.
        if (MCCData != null) {
            addData(file, "MCC_Data", MCCData.getBytes(Charset.defaultCharset()), 2721);
        } else {
            CLog.w(TAG, "insertMobileCountryCodeDataToSEF - skip : MCCData is null");
        }
    }

    public static void insertUltraLensWideDataToSEF(File file, CaptureResult captureResult, CamCapability deviceCapability, int processedOption) {
        if (deviceCapability != null && captureResult != null) {
            // With fewer than two comma-separated fields there is nothing to compare or write, so
            // the method stops before it reads the capture result.
            if (mSwLensDistortionCorrectionFeatureArray.length < 2) {
                CLog.w(TAG, "insertUltraLensWideDataToSEF is failed - featureArray is invalid : length %d", mSwLensDistortionCorrectionFeatureArray.length);
                return;
            }

            final Integer ultra = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
            final String cameraId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            String sensorName = "";
            if (cameraId != null) {
                sensorName = deviceCapability.getSamsungSensorInfoSensorName(cameraId);
            }
            final Float zoomRatio = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            // The payload is field0,field1,zoomRatio. A missing zoom ratio is written as the text
            // "null".
            String sefData = mSwLensDistortionCorrectionFeatureArray[0] + "," +
                    mSwLensDistortionCorrectionFeatureArray[1] + "," + zoomRatio;
            // Writing is skipped when the running sensor differs from the configured one, when the
            // correction mode is non-zero and bit 0 of processedOption is set, or whenever bit 1
            // is set. Example: processedOption 2 always skips, 1 skips only with a non-zero mode,
            // and 0 writes if the sensor matches.
            if (!Objects.equals(sensorName, mSwLensDistortionCorrectionFeatureArray[1]) ||
                    (ultra != null && !Objects.equals(ultra, 0) && (processedOption & 1) == 1) ||
                    (processedOption & 2) == 2) {
                CLog.w(TAG, "insertUltraLensWideDataToSEF" +
                        " - skip : sefData %s, ultra %d, cameraId %s, sensorName %s, processedOption %d",
                        sefData, ultra, cameraId, sensorName, processedOption);
                return;
            }

            addData(file, "UltraWide_PhotoEditor_Data", sefData.getBytes(Charset.defaultCharset()), 2912);
        } else {
            CLog.w(TAG, "insertUltraLensWideDataToSEF is failed - argument is invalid");
        }
    }

    /**
     * Takes the first three characters of the network operator string, but only when that string
     * is longer than three characters. For example, "12345" gives "123", while "123" or an empty
     * string gives null.
     */
    private static String getMcc(Context context) {
        String MCCData = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String MCCCode = telephonyManager.getNetworkOperator();
        if (MCCCode != null && MCCCode.length() > 3) {
            MCCData = MCCCode.substring(0, 3);
        }
        return MCCData;
    }

    // Base option is 1; mp4 adds 4, heif/heic add 2
    private static int getOptionsByFileExtension(String extension) {
        // Matching is exact and case-sensitive, so ".HEIC" falls to the default of 1. A null
        // extension throws from the switch.
        switch (extension) {
            case ".jpg": {
                return 1;
            }
            case ".mp4": {
                return 4 | 1;
            }
            case ".heif":
            case ".heic": {
                return 2 | 1;
            }
            case ".gif": {
                return 1;
            }
            default: {
                return 1;
            }
        }
    }

    public static String getMimeType(int format) {
        switch (format) {
            // -1 is treated here as HEIF. Any format other than this and JPEG yields an empty
            // string.
            case -1:
                return "image/heif";
            case ImageFormat.JPEG:
                return "image/jpeg";
            default:
                return "";
        }
    }
}
