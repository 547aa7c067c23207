package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.util.Rational;
import android.util.Size;

import java.util.Locale;

/**
 * Gathers the metadata that a JPEG's EXIF is written from when the picture is encoded in software
 * rather than by the camera.
 */
public final class JpegUtils {
    private JpegUtils() {
    }

    /**
     * The camera characteristics the EXIF needs.
     */
    public static class CamCapability {
        public final Rational aeCompensationStep;
        public final float[] availableApertures;

        public CamCapability(Rational aeCompensationStep, float[] availableApertures) {
            this.aeCompensationStep = aeCompensationStep;
            this.availableApertures = availableApertures;
        }
    }

    /**
     * What the caller knows better than the capture result.
     */
    public static class ExternalJpegMetadata {
        /**
         * Clockwise degrees to write as the orientation; negative keeps the result's
         * JPEG_ORIENTATION.
         */
        public int extOrientation = -1;
        /**
         * The shot mode that made the picture, 0 for a normal shot.
         */
        public int shotType;
    }

    /**
     * The EXIF values of one picture. Values the capture result does not carry are null.
     */
    public static class JpegMetadata {
        public Size size;
        public int orientation;
        public int shotType;
        /**
         * Wall-clock time of loading, for DateTime; the sensor timestamp is not a date.
         */
        public long dateTimeMillis;
        public Long exposureTimeNs;
        public Integer sensitivity;
        public Float aperture;
        public Float maxAperture;
        public Float focalLength;
        public Rational exposureBias;
        public Integer flashState;
        public Integer awbMode;
        public Location location;
        /**
         * The thumbnail size to embed; null when no thumbnail is asked for or the result has none.
         */
        public Size thumbnailSize;

        @Override
        public String toString() {
            return String.format(Locale.UK, "JpegMetadata[size %s, orientation %d, shotType %d, exposure %s ns, iso %s, "
                            + "f/%s (max %s), focal %s, bias %s, flash %s, awb %s, location %s, thumbnail %s]",
                    size, orientation, shotType, exposureTimeNs, sensitivity, aperture, maxAperture, focalLength,
                    exposureBias, flashState, awbMode, location, thumbnailSize);
        }
    }

    /**
     * Reads the EXIF values from the picture's ImageInfo and capture result, letting the external
     * values win. The thumbnail size is taken only when withThumbnail is set.
     */
    public static JpegMetadata loadJpegMetadata(ImageInfo imageInfo, CamCapability camCapability,
            ExternalJpegMetadata externalJpegMetadata, boolean withThumbnail) {
        JpegMetadata metadata = new JpegMetadata();
        TotalCaptureResult result = imageInfo.getCaptureResult();
        metadata.size = imageInfo.getSize();
        metadata.dateTimeMillis = System.currentTimeMillis();
        if (result != null) {
            metadata.orientation = valueOrZero(result.get(CaptureResult.JPEG_ORIENTATION));
            metadata.exposureTimeNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            metadata.sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            metadata.aperture = result.get(CaptureResult.LENS_APERTURE);
            metadata.focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
            metadata.flashState = result.get(CaptureResult.FLASH_STATE);
            metadata.awbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
            metadata.location = result.get(CaptureResult.JPEG_GPS_LOCATION);
            Integer compensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            if (compensation != null && camCapability != null && camCapability.aeCompensationStep != null) {
                metadata.exposureBias = new Rational(compensation * camCapability.aeCompensationStep.getNumerator(),
                        camCapability.aeCompensationStep.getDenominator());
            }
            if (withThumbnail) {
                metadata.thumbnailSize = result.get(CaptureResult.JPEG_THUMBNAIL_SIZE);
            }
        }
        if (camCapability != null && camCapability.availableApertures != null) {
            for (float aperture : camCapability.availableApertures) {
                metadata.maxAperture = metadata.maxAperture == null ? aperture : Math.min(metadata.maxAperture, aperture);
            }
        }
        if (externalJpegMetadata != null) {
            if (externalJpegMetadata.extOrientation >= 0) {
                metadata.orientation = externalJpegMetadata.extOrientation;
            }
            metadata.shotType = externalJpegMetadata.shotType;
        }
        return metadata;
    }

    private static int valueOrZero(Integer value) {
        return value == null ? 0 : value;
    }
}
