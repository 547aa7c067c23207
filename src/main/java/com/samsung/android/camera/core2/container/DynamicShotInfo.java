/*
 * Carries four values that are fixed at construction and read through getters. toString is the
 * only place they are interpreted: the processing mode goes through DynamicShotMode.getDsModeName,
 * and the other three values are printed as hex. The nested enum maps PublicMetadata DS mode
 * numbers back to names for those log lines.
 */
package com.samsung.android.camera.core2.container;

import com.samsung.android.camera.core2.PublicMetadata;

import java.util.Locale;

/**
 * How the camera wants the next picture taken: the processing mode the maker derived, and the
 * dynamic shot condition, extra info and device info the camera reported with its result. See
 * PublicMetadata for how the condition and the extra info are packed.
 */
public class DynamicShotInfo {
    /**
     * The processing mode splits in two: bits outside CONTROL_DS_EXTRA_INFO_MODE_BIT_MASK name a
     * DynamicShotMode, and bits inside it are shot mode flags.
     */
    private final int mProcessingMode;
    private final int mDsCondition;
    private final int mDsExtraInfo;
    private final long mDsDeviceInfo;

    /**
     * Values are stored as given with no range check, so an unknown mode is only noticed when it
     * is printed as a bare number.
     */
    public DynamicShotInfo(int processingMode, int dsCondition, int dsExtraInfo, long dsDeviceInfo) {
        mProcessingMode = processingMode;
        mDsCondition = dsCondition;
        mDsExtraInfo = dsExtraInfo;
        mDsDeviceInfo = dsDeviceInfo;
    }

    public int getProcessingMode() {
        return mProcessingMode;
    }

    public int getDsCondition() {
        return mDsCondition;
    }

    public int getDsExtraInfo() {
        return mDsExtraInfo;
    }

    public long getDsDeviceInfo() {
        return mDsDeviceInfo;
    }

    @Override
    public String toString() {
        // %x prints a negative int in two's complement, so a dsCondition of -1 shows as ffffffff.
        // dsDeviceInfo is a long, so it can print up to 16 hex digits.
        return String.format(Locale.UK, "DynamicShotInfo(processingMode %s, dsCondition 0x%x, dsExtraInfo 0x%x, "
                        + "dsDeviceInfo 0x%x)", DynamicShotMode.getDsModeName(mProcessingMode), mDsCondition,
                mDsExtraInfo, mDsDeviceInfo);
    }

    /**
     * The dynamic shot modes, PublicMetadata.CONTROL_DS_MODE_* by name, for logs.
     */
    public enum DynamicShotMode {
        /**
         * Each constant holds the PublicMetadata value it names, and the lookup in getDsModeName
         * matches on that value alone. If two constants ever shared a value, the one declared
         * first would win because the loop breaks on the first match.
         */
        SINGLE(PublicMetadata.CONTROL_DS_MODE_SINGLE),
        HIFI_PICK(PublicMetadata.CONTROL_DS_MODE_HIFI_PICK),
        HIFI_MERGE_DEBLUR(PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_DEBLUR),
        HIFI_MERGE_OIS(PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_OIS),
        HIFI_MERGE_SR(PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_SR),
        HIFI_MERGE_ZSL(PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_ZSL),
        HIFI_MERGE_FLASH(PublicMetadata.CONTROL_DS_MODE_HIFI_MERGE_FLASH),
        MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_MFHDR_MERGE),
        MFHDR_REMOSAIC_MERGE(PublicMetadata.CONTROL_DS_MODE_MFHDR_REMOSAIC_MERGE),
        QM3_LOIS_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM3_LOIS_MFHDR_MERGE),
        QM4_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM4_MFHDR_MERGE),
        QM5_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM5_MFHDR_MERGE),
        QM6_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM6_MFHDR_MERGE),
        QM7_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM7_MFHDR_MERGE),
        QZM5_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QZM5_MFHDR_MERGE),
        QZM7_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QZM7_MFHDR_MERGE),
        LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_LLHDR_MERGE),
        QM3_LOIS_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM3_LOIS_LLHDR_MERGE),
        QM4_LZSR_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM4_LZSR_LLHDR_MERGE),
        QM5_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM5_LLHDR_MERGE),
        QM6_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM6_LLHDR_MERGE),
        QM7_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QM7_LLHDR_MERGE),
        QZM5_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QZM5_LLHDR_MERGE),
        QZM7_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_QZM7_LLHDR_MERGE),
        DEBLUR_VEHDR_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_DEBLUR_VEHDR_LLHDR_MERGE),
        DUAL_BOKEH_LLS(PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_LLS),
        DUAL_BOKEH_HDR(PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_HDR),
        DUAL_BOKEH_LLHDR(PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_LLHDR),
        DUAL_BOKEH_SR(PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_SR),
        DUAL_BOKEH_SR_HDR(PublicMetadata.CONTROL_DS_MODE_DUAL_BOKEH_SR_HDR),
        DEBLUR_VENR_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_DEBLUR_VENR_LLHDR_MERGE),
        MF_SR_MERGE(PublicMetadata.CONTROL_DS_MODE_MF_SR_MERGE),
        MF_SR_MERGE_REMOSAIC(PublicMetadata.CONTROL_DS_MODE_MF_SR_MERGE_REMOSAIC),
        SUPER_NIGHT_HANDHELD(PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_HANDHELD),
        SUPER_NIGHT_TRIPOD(PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD),
        SUPER_NIGHT_TRIPOD_LE(PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_TRIPOD_LE),
        SUPER_NIGHT_EXTREME_DARK(PublicMetadata.CONTROL_DS_MODE_SUPER_NIGHT_EXTREME_DARK),
        HIGHRES_MERGE(PublicMetadata.CONTROL_DS_MODE_HIGHRES_MERGE),
        HIGHRES_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_HIGHRES_LLHDR_MERGE),
        LITE_MERGE(PublicMetadata.CONTROL_DS_MODE_LITE_MERGE),
        LITE_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_LITE_LLHDR_MERGE),
        AIF_MERGE(PublicMetadata.CONTROL_DS_MODE_AIF_MERGE),
        COMMON_MERGE(PublicMetadata.CONTROL_DS_MODE_COMMON_MERGE),
        COMMON_LLHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_COMMON_LLHDR_MERGE),
        COMMON_MFHDR_MERGE(PublicMetadata.CONTROL_DS_MODE_COMMON_MFHDR_MERGE);

        private final int mValue;

        DynamicShotMode(int value) {
            mValue = value;
        }

        /**
         * Names the DS mode in the low half of a processing mode. Shot mode bits in the high half
         * (CONTROL_DS_EXTRA_INFO_MODE_*) are added in hex, e.g. "LLHDR_MERGE|0x10000"; a number
         * that is no mode is given as it is.
         */
        public static String getDsModeName(int processingMode) {
            // Clearing the mask bits leaves the DS mode, and keeping only them leaves the shot
            // mode flags. For example, a processing mode of LLHDR_MERGE's value with 0x10000 set
            // gives dsMode equal to LLHDR_MERGE's value and shotModes 0x10000.
            int dsMode = processingMode & ~PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_BIT_MASK;
            int shotModes = processingMode & PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_BIT_MASK;
            // The decimal number is the fallback name. An unmatched dsMode of 999 stays "999", or
            // becomes "999|0x10000" when shot mode bits are present.
            String name = Integer.toString(dsMode);
            // values() returns a new array on each call, and the scan walks the 45 constants in
            // declaration order.
            for (DynamicShotMode mode : values()) {
                if (mode.mValue == dsMode) {
                    name = mode.name();
                    break;
                }
            }
            // With no shot mode bits the bare name is returned, so SINGLE with nothing else set
            // prints just "SINGLE".
            return shotModes == 0 ? name : String.format(Locale.UK, "%s|0x%x", name, shotModes);
        }
    }
}
