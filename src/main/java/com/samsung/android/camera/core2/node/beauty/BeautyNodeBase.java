/*
 * Holds every beauty setting the makers set, each in its own volatile field, and decides from
 * those values whether a picture or preview frames would be changed, so a node extending the base
 * only has to apply them. The two need checks combine the node's activation, the bypass flag and
 * hasBeautyEffect, and the preview check also needs the preview switch. The light and exposure
 * properties of preview results sit beside the levels for the engine to read. BeautyInitParam
 * carries the setup values, and NodeCallback carries errors, preview measurements, relight data
 * and software face detection back to the maker.
 */
package com.samsung.android.camera.core2.node.beauty;

import android.graphics.Point;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Face beauty on preview frames and pictures. The makers set the levels here; the node that
 * serves the base applies them, so the base keeps them and tells the makers whether a preview or
 * a picture has any beauty work to do, which decides whether a YUV picture is taken at all.
 */
public abstract class BeautyNodeBase extends Node {
    /**
     * Each field is volatile, so a value written by a setter on one thread is seen by the
     * processing thread. A reader of several fields, such as hasBeautyEffect, may still see some
     * old and some new values.
     */
    private volatile int mSkinBrightLevel;
    private volatile int mEyeEnlargementLevel;
    private volatile int mFaceColorLevel;
    private volatile int mBeautyFaceRetouchLevel;
    private volatile int mBeautySmoothnessLevel;
    private volatile int mSlimFaceLevel;
    /**
     * mRelightLevel, mReshapeAutoSupport and mSelfieToneMode are not read by hasBeautyEffect, so
     * none of them alone makes a picture or preview need beauty.
     */
    private volatile int mRelightLevel;
    private volatile int mReshapeAutoSupport;
    private volatile int mReshapeCheekLevel;
    private volatile int mReshapeChinLevel;
    private volatile int mReshapeEyeLevel;
    private volatile int mReshapeLipLevel;
    private volatile int mReshapeNoseLevel;
    private volatile int mSelfieToneMode;
    private volatile int mSmartBeautyLevel;
    private volatile int mDeviceOrientation;
    /**
     * While true, hasBeautyEffect returns false whatever the levels and switches are.
     */
    private volatile boolean mBeautyEffectIgnore;
    /**
     * Turns off both need checks even when levels are set, separately from mBeautyEffectIgnore.
     */
    private volatile boolean mBeautyBypass;
    private volatile boolean mBeautyStrEnable;
    private volatile boolean mRelightEnabled;
    private volatile boolean mSmartBeautyEnable;
    private volatile boolean mFaceDetectionEnable;
    private volatile boolean mPreviewBeautyEnable;
    /**
     * Starts at (0, 0) so the getter never returns null before the first set. The setter stores
     * the reference it gets, null included, without copying it.
     */
    private volatile Point mRelightDirection = new Point(0, 0);

    /**
     * Light and exposure state of the latest preview result, which a beauty engine tunes its
     * strength by.
     */
    protected volatile boolean mLLSProperty;
    protected volatile int mSceneBvProperty;
    protected volatile int mIsoProperty;

    protected BeautyNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    /**
     * True when a picture taken now would be changed by beauty.
     */
    public boolean needPictureBeauty() {
        // Example: activated, bypass off, smoothness 2 and every other level 0 gives true. The
        // same state with bypass on gives false.
        return isActivated() && !mBeautyBypass && hasBeautyEffect();
    }

    /**
     * True when preview frames would be changed by beauty; the makers produce preview frames for
     * the node only then.
     */
    public boolean needPreviewBeauty() {
        // Differs from needPictureBeauty only by also requiring mPreviewBeautyEnable, so preview
        // beauty can be off while pictures still get beauty.
        return isActivated() && mPreviewBeautyEnable && !mBeautyBypass && hasBeautyEffect();
    }

    private boolean hasBeautyEffect() {
        if (mBeautyEffectIgnore) {
            return false;
        }
        // The bitwise OR of the levels is positive only when at least one level is positive and
        // none is negative. For example, 0 | 3 | 0 = 3 passes, while all zeros give 0 and fail. A
        // negative level sets the sign bit, so -1 | 3 = -1 and the check fails.
        int levels = mSkinBrightLevel | mEyeEnlargementLevel | mFaceColorLevel | mBeautyFaceRetouchLevel
                | mBeautySmoothnessLevel | mSlimFaceLevel | mReshapeCheekLevel | mReshapeChinLevel
                | mReshapeEyeLevel | mReshapeLipLevel | mReshapeNoseLevel;
        // Relight counts by its switch alone, whatever mRelightLevel holds. Smart beauty counts
        // only when its switch is on and its level is above zero.
        return levels > 0 || mRelightEnabled || (mSmartBeautyEnable && mSmartBeautyLevel > 0);
    }

    public void setPreviewBeautyEnable(boolean enable) {
        mPreviewBeautyEnable = enable;
    }

    public void setLLSProperty(boolean lls) {
        mLLSProperty = lls;
    }

    public void setSceneBvProperty(int sceneBv) {
        mSceneBvProperty = sceneBv;
    }

    public void setIsoProperty(int iso) {
        mIsoProperty = iso;
    }

    public int getSkinBrightLevel() {
        return mSkinBrightLevel;
    }

    public void setSkinBrightLevel(int level) {
        mSkinBrightLevel = level;
    }

    public int getEyeEnlargementLevel() {
        return mEyeEnlargementLevel;
    }

    public void setEyeEnlargementLevel(int level) {
        mEyeEnlargementLevel = level;
    }

    public int getFaceColorLevel() {
        return mFaceColorLevel;
    }

    public void setFaceColorLevel(int level) {
        mFaceColorLevel = level;
    }

    public int getBeautyFaceRetouchLevel() {
        return mBeautyFaceRetouchLevel;
    }

    public void setBeautyFaceRetouchLevel(int level) {
        mBeautyFaceRetouchLevel = level;
    }

    public int getBeautySmoothnessLevel() {
        return mBeautySmoothnessLevel;
    }

    public void setBeautySmoothnessLevel(int level) {
        mBeautySmoothnessLevel = level;
    }

    public int getSlimFaceLevel() {
        return mSlimFaceLevel;
    }

    public void setSlimFaceLevel(int level) {
        mSlimFaceLevel = level;
    }

    public int getRelightLevel() {
        return mRelightLevel;
    }

    public void setRelightLevel(int level) {
        mRelightLevel = level;
    }

    public int getReshapeAutoSupport() {
        return mReshapeAutoSupport;
    }

    public void setReshapeAutoSupport(int support) {
        mReshapeAutoSupport = support;
    }

    public int getReshapeCheekLevel() {
        return mReshapeCheekLevel;
    }

    public void setReshapeCheekLevel(int level) {
        mReshapeCheekLevel = level;
    }

    public int getReshapeChinLevel() {
        return mReshapeChinLevel;
    }

    public void setReshapeChinLevel(int level) {
        mReshapeChinLevel = level;
    }

    public int getReshapeEyeLevel() {
        return mReshapeEyeLevel;
    }

    public void setReshapeEyeLevel(int level) {
        mReshapeEyeLevel = level;
    }

    public int getReshapeLipLevel() {
        return mReshapeLipLevel;
    }

    public void setReshapeLipLevel(int level) {
        mReshapeLipLevel = level;
    }

    public int getReshapeNoseLevel() {
        return mReshapeNoseLevel;
    }

    public void setReshapeNoseLevel(int level) {
        mReshapeNoseLevel = level;
    }

    public int getSelfieToneMode() {
        return mSelfieToneMode;
    }

    public void setSelfieToneMode(int mode) {
        mSelfieToneMode = mode;
    }

    public int getSmartBeautyLevel() {
        return mSmartBeautyLevel;
    }

    public void setSmartBeautyLevel(int level) {
        mSmartBeautyLevel = level;
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public void setDeviceOrientation(int orientation) {
        mDeviceOrientation = orientation;
    }

    public boolean getBeautyEffectIgnore() {
        return mBeautyEffectIgnore;
    }

    public void setBeautyEffectIgnore(boolean ignore) {
        mBeautyEffectIgnore = ignore;
    }

    public boolean getBeautyBypass() {
        return mBeautyBypass;
    }

    public void setBeautyBypass(boolean bypass) {
        mBeautyBypass = bypass;
    }

    public boolean getBeautyStrEnable() {
        return mBeautyStrEnable;
    }

    public void setBeautyStrEnable(boolean enable) {
        mBeautyStrEnable = enable;
    }

    public boolean getRelightEnabled() {
        return mRelightEnabled;
    }

    public void setRelightEnabled(boolean enable) {
        mRelightEnabled = enable;
    }

    public boolean getSmartBeautyEnable() {
        return mSmartBeautyEnable;
    }

    public void setSmartBeautyEnable(boolean enable) {
        mSmartBeautyEnable = enable;
    }

    public boolean getFaceDetectionEnable() {
        return mFaceDetectionEnable;
    }

    public void setFaceDetectionEnable(boolean enable) {
        mFaceDetectionEnable = enable;
    }

    public Point getRelightDirection() {
        return mRelightDirection;
    }

    public void setRelightDirection(Point direction) {
        mRelightDirection = direction;
    }

    /**
     * Setup values for the node that serves the base. The fields are public and can be changed
     * after construction.
     */
    public static class BeautyInitParam {
        public Size previewSize;
        public CamCapability camCapability;
        /**
         * An engine option that the video, Instagram and ST makers switch on; the node serving the
         * base reads it when it sets its engine up.
         */
        public boolean option;

        public BeautyInitParam(Size previewSize, CamCapability camCapability) {
            // The two-argument form leaves the engine option off.
            this(previewSize, camCapability, false);
        }

        public BeautyInitParam(Size previewSize, CamCapability camCapability, boolean option) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
            this.option = option;
        }

        @Override
        public String toString() {
            // camCapability is printed as its identity hash in hex, which tells instances apart
            // without calling its own toString.
            return String.format(Locale.UK, "%s - previewSize(%s), camCapability(%s), option(%b)", getClass().getSimpleName(),
                    previewSize, Integer.toHexString(System.identityHashCode(camCapability)), option);
        }
    }

    /**
     * Callbacks that the serving node raises toward the maker that created it.
     */
    public interface NodeCallback {
        void onError();

        /**
         * A value the engine measured on a preview frame, by key (1: the brightness it applied).
         */
        void onPreviewProcessResult(int key, Object value);

        /**
         * Gets one RelightTransformData entry per element of the array the engine produced.
         */
        void onRelightData(RelightTransformData[] relightTransformData);

        /**
         * Reports the faces that the engine found in software rather than the camera's own face
         * detection.
         */
        void onSwFaceDetection(Face[] faces);
    }
}
