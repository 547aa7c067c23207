/*
 * Holds a fixed set of capture-request key/value settings plus flags that pick which outputs
 * (preview, nine picture readers, thumbnail, depth) a capture request should target. The nested
 * Builder gathers settings and flags, and build() freezes them into an immutable instance. A
 * caller first uses addTarget to attach the flagged surfaces to the request builder matching the
 * camera and physical ids, then passes the returned pair to submitOptions to write the settings.
 * removeTarget later detaches the same surfaces. PictureRequestType maps a picture type and format
 * pair to the matching Builder flag setter.
 */
package com.samsung.android.camera.core2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Pair;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.device.CamDeviceUtils;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class CamDeviceRequestOptions {
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceRequestOptions.class.getSimpleName());

    /**
     * Unmodifiable copy of the builder's map, keeping the builder's insertion order, which is the
     * order submitOptions writes the keys in.
     */
    private final Map<CaptureRequest.Key, Object> mOptions;

    /**
     * Each flag below chooses whether the matching surface is added in addTarget, removed in
     * removeTarget and counted in getPicTargetCount (all except preview).
     */
    private final boolean mPreview;

    private final boolean mFirstCompPic;
    private final boolean mFirstUnCompPic;
    private final boolean mFirstRawPic;
    private final boolean mSecondCompPic;
    private final boolean mSecondUnCompPic;
    private final boolean mSecondRawPic;
    private final boolean mThirdCompPic;
    private final boolean mThirdUnCompPic;
    private final boolean mThirdRawPic;

    private final boolean mThumbnail;

    private final boolean mPicDepth;

    /**
     * Private, so instances come only from Builder.build, which passes an already-copied
     * unmodifiable map.
     */
    private CamDeviceRequestOptions(Map<CaptureRequest.Key, Object> options,
                                   boolean preview, boolean firstCompPic,
                                   boolean firstUnCompPic, boolean firstRawPic,
                                   boolean secondCompPic, boolean secondUnCompPic, boolean secondRawPic,
                                   boolean thirdCompPic, boolean thirdUnCompPic, boolean thirdRawPic,
                                   boolean thumbnail,
                                   boolean picDepth) {
        mOptions = options;

        mPreview = preview;

        mFirstCompPic = firstCompPic;
        mFirstUnCompPic = firstUnCompPic;
        mFirstRawPic = firstRawPic;
        mSecondCompPic = secondCompPic;
        mSecondUnCompPic = secondUnCompPic;
        mSecondRawPic = secondRawPic;
        mThirdCompPic = thirdCompPic;
        mThirdUnCompPic = thirdUnCompPic;
        mThirdRawPic = thirdRawPic;

        mThumbnail = thumbnail;

        mPicDepth = picDepth;
    }

    public static Builder createRequestOptions() {
        return new Builder();
    }

    /**
     * Writes every stored option into the request builder and returns the values each key had just
     * before being overwritten, in the same key order. The pair is the one addTarget returns: its
     * second element is the physical-id set (or null) that SemCaptureRequest.set receives with
     * each key.
     */
    public Map<CaptureRequest.Key, Object> submitOptions(
            @NonNull Pair<CaptureRequest.Builder, Set<String>> builder) {
        Map<CaptureRequest.Key, Object> oldOptions = new LinkedHashMap<>();
        for (Map.Entry<CaptureRequest.Key, Object> option : mOptions.entrySet()) {
            // Read the current value before the set below replaces it; reversing the two calls
            // would record the new value instead of the old one.
            Object value = SemCaptureRequest.get(builder.first, option.getKey());
            CLog.v(TAG, "backup oldOption key : " + option.getKey() + " value : " + value);
            oldOptions.put(option.getKey(), value);

            SemCaptureRequest.set(builder.first, builder.second, option.getKey(), option.getValue());
        }
        return oldOptions;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (mOptions.isEmpty()) {
            stringBuilder.append("empty");
        } else {
            for (Map.Entry<CaptureRequest.Key, Object> entry : mOptions.entrySet()) {
                // Only the last dot-separated part of the key name is printed, so a key named
                // "a.b.mode" shows as "mode".
                String[] requestKeyName = entry.getKey().getName().split("\\.");

                Object value = entry.getValue();
                // The hex suffix is added only for integer types; for a null value %X formats as
                // "null", so the text ends in "[0xnull]".
                boolean integral = value == null || value instanceof Integer || value instanceof Long
                        || value instanceof Short || value instanceof Byte;
                stringBuilder.append(
                        String.format(Locale.UK,"(%s : %s%s), ",
                                requestKeyName[requestKeyName.length - 1],
                                StringUtils.deepToString(value),
                                integral ? String.format(Locale.UK, "[0x%X]", value) : ""));
            }
            // Drops the trailing ", " left by the last entry; this runs only in the non-empty
            // branch, so the loop has appended at least one entry.
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }

        if (mPreview) {
            stringBuilder.append(String.format(Locale.UK, ",(Preview:%s)", Objects.toString(mPreview)));
        }
        if (mFirstCompPic) {
            stringBuilder.append(String.format(Locale.UK, ",(FirstCompPic:%s)", Objects.toString(mFirstCompPic)));
        }
        if (mFirstUnCompPic) {
            stringBuilder.append(String.format(Locale.UK, ",(FirstUnCompPic:%s)", Objects.toString(mFirstUnCompPic)));
        }
        if (mFirstRawPic) {
            stringBuilder.append(String.format(Locale.UK, ",(FirstRawPic:%s)", Objects.toString(mFirstRawPic)));
        }
        if (mSecondCompPic) {
            stringBuilder.append(String.format(Locale.UK, ",(SecondCompPic:%s)", Objects.toString(mSecondCompPic)));
        }
        if (mSecondUnCompPic) {
            stringBuilder.append(String.format(Locale.UK, ",(SecondUnCompPic:%s)", Objects.toString(mSecondUnCompPic)));
        }
        if (mSecondRawPic) {
            stringBuilder.append(String.format(Locale.UK, ",(SecondRawPic:%s)", Objects.toString(mSecondRawPic)));
        }
        if (mThirdCompPic) {
            stringBuilder.append(String.format(Locale.UK, ",(ThirdCompPic:%s)", Objects.toString(mThirdCompPic)));
        }
        if (mThirdUnCompPic) {
            stringBuilder.append(String.format(Locale.UK, ",(ThirdUnCompPic:%s)", Objects.toString(mThirdUnCompPic)));
        }
        if (mThirdRawPic) {
            stringBuilder.append(String.format(Locale.UK, ",(ThirdRawPic:%s)", Objects.toString(mThirdRawPic)));
        }

        if (mThumbnail) {
            stringBuilder.append(String.format(Locale.UK, ",(Thumbnail:%s)", Objects.toString(mThumbnail)));
        }
        if (mPicDepth) {
            stringBuilder.append(String.format(Locale.UK, ",(PicDepth:%s)", Objects.toString(mPicDepth)));
        }
        return stringBuilder.toString();
    }

    /**
     * Collects the surface of each flagged output, finds the request builder keyed by the camera
     * id and the sorted set of physical ids those surfaces belong to, adds all the surfaces to it
     * and returns that builder with the id set. The id set is null when no surface maps to a
     * physical id, and the same null-or-set value serves as both the lookup key and the returned
     * second element.
     */
    public Pair<CaptureRequest.Builder, Set<String>> addTarget(
            @NonNull Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
            @NonNull String cameraId,
            List<Pair<OutputConfiguration, String>> outputConfigList,
            @Nullable Surface preview,
            BlockingImageReader firstCompPic,
            BlockingImageReader firstUnCompPic,
            BlockingImageReader firstRawPic,
            BlockingImageReader secondCompPic,
            BlockingImageReader secondUnCompPic,
            BlockingImageReader secondRawPic,
            BlockingImageReader thirdCompPic,
            BlockingImageReader thirdUnCompPic,
            BlockingImageReader thirdRawPic,
            BlockingImageReader thumbnail,
            BlockingImageReader picDepth) throws CamDeviceException {
        List<Surface> targetList = new ArrayList<>();
        // The TreeSet removes duplicate ids and orders them with NumComparator, so several
        // surfaces on the same physical camera add one id and the key does not depend on the order
        // surfaces were checked.
        Set<String> physicalIds = new TreeSet<>(new StringUtils.NumComparator());
        // A null preview surface is skipped without error even when the preview flag is set,
        // unlike the picture readers below.
        if (mPreview) {
            Optional.ofNullable(preview).ifPresent(surface -> {
                targetList.add(surface);
                // Surfaces with no physical id in outputConfigList add nothing to the set; with
                // only such surfaces the lookup key becomes (cameraId, null).
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, surface)).ifPresent(physicalIds::add);
            });
        }
        // A flagged reader that is null makes getSurface throw; any exception in this block, from
        // any of the nine picture slots, becomes NO_PICTURE_IMAGE_READER.
        try {
            if (mFirstCompPic) {
                targetList.add(firstCompPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, firstCompPic.getSurface())).ifPresent(physicalIds::add);
            }
            if (mFirstUnCompPic) {
                targetList.add(firstUnCompPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, firstUnCompPic.getSurface())).ifPresent(physicalIds::add);
            }
            if (mFirstRawPic) {
                targetList.add(firstRawPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, firstRawPic.getSurface())).ifPresent(physicalIds::add);
            }

            if (mSecondCompPic) {
                targetList.add(secondCompPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, secondCompPic.getSurface())).ifPresent(physicalIds::add);
            }
            if (mSecondUnCompPic) {
                targetList.add(secondUnCompPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, secondUnCompPic.getSurface())).ifPresent(physicalIds::add);
            }
            if (mSecondRawPic) {
                targetList.add(secondRawPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, secondRawPic.getSurface())).ifPresent(physicalIds::add);
            }

            if (mThirdCompPic) {
                targetList.add(thirdCompPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, thirdCompPic.getSurface())).ifPresent(physicalIds::add);
            }
            if (mThirdUnCompPic) {
                targetList.add(thirdUnCompPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, thirdUnCompPic.getSurface())).ifPresent(physicalIds::add);
            }
            if (mThirdRawPic) {
                targetList.add(thirdRawPic.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, thirdRawPic.getSurface())).ifPresent(physicalIds::add);
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_IMAGE_READER);
        }

        try {
            if (mThumbnail) {
                targetList.add(thumbnail.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, thumbnail.getSurface())).ifPresent(physicalIds::add);
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_THUMBNAIL_IMAGE_READER);
        }

        try {
            if (mPicDepth) {
                targetList.add(picDepth.getSurface());
                Optional.ofNullable(CamDeviceUtils.getPhysicalId(outputConfigList, picDepth.getSurface())).ifPresent(physicalIds::add);
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_DEPTH_READER);
        }

        // Surfaces are only gathered up to this point, so if no builder matches and the exception
        // below is thrown, no builder has had targets added.
        CaptureRequest.Builder builder = SemCaptureRequest.findBuilder(builderMap, new Pair<>(cameraId, physicalIds.isEmpty()? null : physicalIds));
        if (builder == null) {
            throw new CamDeviceException(CamDeviceException.Type.NO_REQUEST_BUILDER);
        }

        // Targets are added in collection order: preview, the nine picture readers from first to
        // third, then thumbnail and depth.
        for (Surface target : targetList) {
            builder.addTarget(target);
        }
        return new Pair<>(builder, physicalIds.isEmpty()? null : physicalIds);
    }

    /**
     * Detaches the same flagged surfaces that addTarget attached, without any physical-id lookup,
     * and maps failures to the same exception types. Removals run one by one, so when a later
     * reader throws, the earlier ones have already been removed from the builder.
     */
    public void removeTarget(@NonNull CaptureRequest.Builder builder,
                             @Nullable Surface preview,
                             BlockingImageReader firstCompPic,
                             BlockingImageReader firstUnCompPic,
                             BlockingImageReader firstRawPic,
                             BlockingImageReader secondCompPic,
                             BlockingImageReader secondUnCompPic,
                             BlockingImageReader secondRawPic,
                             BlockingImageReader thirdCompPic,
                             BlockingImageReader thirdUnCompPic,
                             BlockingImageReader thirdRawPic,
                             BlockingImageReader thumbnail,
                             BlockingImageReader picDepth) throws CamDeviceException {
        // As in addTarget, a null preview is ignored rather than reported.
        if (mPreview && Objects.nonNull(preview)) {
            builder.removeTarget(preview);
        }
        try {
            if (mFirstCompPic) {
                builder.removeTarget(firstCompPic.getSurface());
            }

            if (mFirstUnCompPic) {
                builder.removeTarget(firstUnCompPic.getSurface());
            }

            if (mFirstRawPic) {
                builder.removeTarget(firstRawPic.getSurface());
            }

            if (mSecondCompPic) {
                builder.removeTarget(secondCompPic.getSurface());
            }

            if (mSecondUnCompPic) {
                builder.removeTarget(secondUnCompPic.getSurface());
            }

            if (mSecondRawPic) {
                builder.removeTarget(secondRawPic.getSurface());
            }

            if (mThirdCompPic) {
                builder.removeTarget(thirdCompPic.getSurface());
            }

            if (mThirdUnCompPic) {
                builder.removeTarget(thirdUnCompPic.getSurface());
            }

            if (mThirdRawPic) {
                builder.removeTarget(thirdRawPic.getSurface());
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_IMAGE_READER);
        }

        try {
            if (mThumbnail) {
                builder.removeTarget(thumbnail.getSurface());
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_THUMBNAIL_IMAGE_READER);
        }

        try {
            if (mPicDepth) {
                builder.removeTarget(picDepth.getSurface());
            }
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.NO_PICTURE_DEPTH_READER);
        }
    }

    /**
     * Counts the set flags other than preview, so thumbnail and depth count as picture targets.
     * Example: first compressed picture plus thumbnail gives 2, and preview alone gives 0.
     */
    public int getPicTargetCount() {
        int cnt = 0;
        if (mFirstCompPic) {
            cnt = cnt + 1;
        }
        if (mFirstUnCompPic) {
            cnt = cnt + 1;
        }
        if (mFirstRawPic) {
            cnt = cnt + 1;
        }
        if (mSecondCompPic) {
            cnt = cnt + 1;
        }
        if (mSecondUnCompPic) {
            cnt = cnt + 1;
        }
        if (mSecondRawPic) {
            cnt = cnt + 1;
        }
        if (mThirdCompPic) {
            cnt = cnt + 1;
        }
        if (mThirdUnCompPic) {
            cnt = cnt + 1;
        }
        if (mThirdRawPic) {
            cnt = cnt + 1;
        }
        if (mThumbnail) {
            cnt = cnt + 1;
        }
        if (mPicDepth) {
            cnt = cnt + 1;
        }
        return cnt;
    }

    public boolean hasThumbnail() {
        return mThumbnail;
    }

    public boolean hasFirstCompPic() {
        return mFirstCompPic;
    }

    public boolean hasFirstUnCompPic() {
        return mFirstUnCompPic;
    }

    public boolean hasFirstRawPic() {
        return mFirstRawPic;
    }

    public boolean hasSecondCompPic() {
        return mSecondCompPic;
    }

    public boolean hasSecondUnCompPic() {
        return mSecondUnCompPic;
    }

    public boolean hasSecondRawPic() {
        return mSecondRawPic;
    }

    public boolean hasThirdCompPic() {
        return mThirdCompPic;
    }

    public boolean hasThirdUnCompPic() {
        return mThirdUnCompPic;
    }

    public boolean hasThirdRawPic() {
        return mThirdRawPic;
    }

    public boolean hasPicDepth() {
        return mPicDepth;
    }

    public boolean hasPreview() {
        return mPreview;
    }

    /**
     * Each constant except UNKNOWN pairs one picture type and format with the Builder setter for
     * that slot. UNKNOWN leaves all three fields null.
     */
    public enum PictureRequestType {
        UNKNOWN,
        FIRST_COMP(MakerInterface.PicType.FIRST, MakerInterface.PicFormat.COMP, Builder::setFirstCompPic),
        FIRST_UN_COMP(MakerInterface.PicType.FIRST, MakerInterface.PicFormat.UN_COMP, Builder::setFirstUnCompPic),
        FIRST_RAW(MakerInterface.PicType.FIRST, MakerInterface.PicFormat.RAW, Builder::setFirstRawPic),
        SECOND_COMP(MakerInterface.PicType.SECOND, MakerInterface.PicFormat.COMP, Builder::setSecondCompPic),
        SECOND_UN_COMP(MakerInterface.PicType.SECOND, MakerInterface.PicFormat.UN_COMP, Builder::setSecondUnCompPic),
        SECOND_RAW(MakerInterface.PicType.SECOND, MakerInterface.PicFormat.RAW, Builder::setSecondRawPic),
        THIRD_COMP(MakerInterface.PicType.THIRD, MakerInterface.PicFormat.COMP, Builder::setThirdCompPic),
        THIRD_UN_COMP(MakerInterface.PicType.THIRD, MakerInterface.PicFormat.UN_COMP, Builder::setThirdUnCompPic),
        THIRD_RAW(MakerInterface.PicType.THIRD, MakerInterface.PicFormat.RAW, Builder::setThirdRawPic),
        ;

        MakerInterface.PicType picType;
        MakerInterface.PicFormat picFormat;
        PicRequestOption picRequestOption;

        PictureRequestType() {}

        PictureRequestType(MakerInterface.PicType picType, MakerInterface.PicFormat picFormat,
                           PicRequestOption picRequestOption) {
            this.picType = picType;
            this.picFormat = picFormat;
            this.picRequestOption = picRequestOption;
        }

        /**
         * Does a linear search over the constants. Each of the nine non-UNKNOWN constants has a
         * distinct type/format pair, so at most one matches and findAny cannot pick between
         * several. Null inputs, or a pair not in the table, give UNKNOWN.
         */
        public static PictureRequestType getPictureRequestType(MakerInterface.PicType picType,
                                                               MakerInterface.PicFormat picFormat) {
            return Arrays.stream(PictureRequestType.values())
                    .filter(requestOptionType ->
                            requestOptionType.picType == picType &&
                                    requestOptionType.picFormat == picFormat)
                    .findAny()
                    .orElse(UNKNOWN);
        }

        /**
         * UNKNOWN has no setter, so the early return prevents a NullPointerException and makes an
         * unmapped pair a silent no-op.
         */
        public void setPictureRequestOption(Builder builder, boolean enable) {
            if (this == UNKNOWN) {
                return;
            }

            picRequestOption.set(builder, enable);
        }

        /**
         * Matched by the Builder flag setters through the method references above: the builder is
         * the receiver and enable is the new flag value.
         */
        public interface PicRequestOption {
            void set(Builder builder, boolean enable);
        }
    }

    /**
     * Gathers options and flags under its own lock for put, remove, clear and build; each build
     * returns a separate immutable snapshot, so the builder can be changed and reused afterwards.
     */
    public static class Builder {
        /**
         * A LinkedHashMap keeps first-insertion order; putting an existing key again replaces its
         * value but keeps its original position.
         */
        private final Map<CaptureRequest.Key, Object> mOptions = new LinkedHashMap<>();

        private boolean mMainPreview;

        private boolean mFirstCompPic;
        private boolean mFirstUnCompPic;
        private boolean mFirstRawPic;
        private boolean mSecondCompPic;
        private boolean mSecondUnCompPic;
        private boolean mSecondRawPic;
        private boolean mThirdCompPic;
        private boolean mThirdUnCompPic;
        private boolean mThirdRawPic;

        private boolean mThumbnail;

        private boolean mPicDepth;

        private Builder() {
            mMainPreview = false;

            mFirstCompPic = false;
            mFirstUnCompPic = false;
            mFirstRawPic = false;
            mSecondCompPic = false;
            mSecondUnCompPic = false;
            mSecondRawPic = false;
            mThirdCompPic = false;
            mThirdUnCompPic = false;
            mThirdRawPic = false;
            mThumbnail = false;
            mPicDepth = false;
        }

        /**
         * Copies the map before wrapping it, so later put, remove or clear on this builder do not
         * change options already built.
         */
        public synchronized CamDeviceRequestOptions build() {
            return new CamDeviceRequestOptions(Collections.unmodifiableMap(new LinkedHashMap<>(mOptions)),
                    mMainPreview, mFirstCompPic, mFirstUnCompPic, mFirstRawPic,
                    mSecondCompPic, mSecondUnCompPic, mSecondRawPic, mThirdCompPic, mThirdUnCompPic, mThirdRawPic,
                    mThumbnail, mPicDepth);
        }

        /**
         * Builds with the given flags, and also stores them in this builder, so a later
         * no-argument build() reuses these flags rather than those set earlier by the setters.
         */
        public synchronized CamDeviceRequestOptions build(boolean mainPreview,
                                                          boolean firstCompPic, boolean firstUnCompPic, boolean firstRawPic,
                                                          boolean secondCompPic, boolean secondUnCompPic, boolean secondRawPic,
                                                          boolean thirdCompPic, boolean thirdUnCompPic, boolean thirdRawPic,
                                                          boolean thumbnail,
                                                          boolean picDepth) {
            // The local variable shadows the field; only the local is replaced by the copy, and
            // the builder's own map stays modifiable.
            Map<CaptureRequest.Key, Object> mOptions = this.mOptions;
            mOptions = Collections.unmodifiableMap(new LinkedHashMap<>(mOptions));

            mMainPreview = mainPreview;

            mFirstCompPic = firstCompPic;
            mFirstUnCompPic = firstUnCompPic;
            mFirstRawPic = firstRawPic;
            mSecondCompPic = secondCompPic;
            mSecondUnCompPic = secondUnCompPic;
            mSecondRawPic = secondRawPic;
            mThirdCompPic = thirdCompPic;
            mThirdUnCompPic = thirdUnCompPic;
            mThirdRawPic = thirdRawPic;

            mThumbnail = thumbnail;

            mPicDepth = picDepth;

            return new CamDeviceRequestOptions(mOptions,
                    mMainPreview, mFirstCompPic, mFirstUnCompPic, mFirstRawPic,
                    mSecondCompPic, mSecondUnCompPic, mSecondRawPic, mThirdCompPic, mThirdUnCompPic, mThirdRawPic,
                    mThumbnail,
                    mPicDepth);
        }

        /**
         * Returns the builder to the state the constructor leaves: no options and every flag
         * false.
         */
        public synchronized void clear() {
            mOptions.clear();

            mMainPreview = false;
            mFirstCompPic = false;
            mFirstUnCompPic = false;
            mFirstRawPic = false;
            mSecondCompPic = false;
            mSecondUnCompPic = false;
            mSecondRawPic = false;
            mThirdCompPic = false;
            mThirdUnCompPic = false;
            mThirdRawPic = false;
            mThumbnail = false;
            mPicDepth = false;
        }

        /**
         * The generic signature ties each value's type to its key's type, which lets submitOptions
         * hand values back untyped and still match their keys.
         */
        public synchronized <T> void put(CaptureRequest.Key<T> key, T value) {
            mOptions.put(key, value);
        }

        /**
         * Returns the removed value, or null when the key was not present.
         */
        public synchronized <T> T remove(CaptureRequest.Key<T> key) {
            return (T) mOptions.remove(key);
        }

        public void setFirstCompPic(boolean firstCompPic) {
            mFirstCompPic = firstCompPic;
        }

        public void setFirstUnCompPic(boolean firstUnCompPic) {
            mFirstUnCompPic = firstUnCompPic;
        }

        public void setFirstRawPic(boolean firstRawPic) {
            mFirstRawPic = firstRawPic;
        }

        public void setSecondCompPic(boolean secondCompPic) {
            mSecondCompPic = secondCompPic;
        }

        public void setSecondUnCompPic(boolean secondUnCompPic) {
            mSecondUnCompPic = secondUnCompPic;
        }

        public void setSecondRawPic(boolean secondRawPic) {
            mSecondRawPic = secondRawPic;
        }

        public void setThirdCompPic(boolean thirdCompPic) {
            mThirdCompPic = thirdCompPic;
        }

        public void setThirdUnCompPic(boolean thirdUnCompPic) {
            mThirdUnCompPic = thirdUnCompPic;
        }

        public void setThirdRawPic(boolean thirdRawPic) {
            mThirdRawPic = thirdRawPic;
        }

        public void setThumbnail(boolean thumbnail) {
            mThumbnail = thumbnail;
        }

        public void setPicDepth(boolean picDepth) {
            mPicDepth = picDepth;
        }

        public void setMainPreview(boolean preview) {
            mMainPreview = preview;
        }

        /**
         * Picks the setter through PictureRequestType; an unknown type/format pair leaves every
         * flag unchanged and reports nothing.
         */
        public void setPictureRequestOption(MakerInterface.PicType picType, MakerInterface.PicFormat picFormat,
                                            boolean enable) {
            PictureRequestType pictureRequestType = PictureRequestType.getPictureRequestType(picType, picFormat);
            pictureRequestType.setPictureRequestOption(this, enable);
        }
    }
}
