/*
 * Holds the settings a single bokeh node reads while it works, each in its own volatile field, so
 * a value set on one thread is seen by the processing thread without a lock. A subclass reads the
 * protected fields directly. The face retouch levels, orientation, face detection flag and effect
 * type stay private behind getters. No setter checks or clamps anything: each stores what it is
 * given, null arrays and sizes included, and each getter returns the last value stored.
 */
package com.samsung.android.camera.core2.node.singleBokeh;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.List;
import java.util.Locale;

/**
 * Blurs the background of preview frames and pictures from one camera and its depth frames, with
 * face retouch levels and special effects on top. The maker keeps the node told of the focus
 * region, the faces the camera found and the light; prepareTakePicture tells it the size and the
 * bokeh state of the picture that comes next.
 */
public abstract class SingleBokehNodeBase extends Node {
    private volatile int mEyeEnlargementLevel;
    private volatile int mFaceColorLevel;
    private volatile int mBokehFaceRetouchLevel;
    private volatile int mSlimFaceLevel;
    private volatile int mDeviceOrientation;
    private volatile boolean mFaceDetectionEnable;
    /**
     * setSpecialEffectInfo writes this type and the protected level below as two separate volatile
     * writes, so a reader may see the new type before the new level lands.
     */
    private volatile int mSpecialEffectType;
    protected volatile int mSpecialEffectLevel;
    protected volatile boolean mSensorCameraLandscape;
    protected volatile boolean mSaveAsFlip;
    protected volatile boolean mLLSProperty;
    protected volatile int mSceneBvProperty;
    protected volatile Size mPictureSize;
    /**
     * Set only by prepareTakePicture, which writes the size first and the state second.
     */
    protected volatile int mPictureBokehState;
    /**
     * The AF regions and the faces of the latest preview, in the crop region's coordinates.
     */
    protected volatile MeteringRectangle[] mAfRegions;
    protected volatile Face[] mPreviewHwFaces;
    /**
     * Shared by setAfRegion and setPreviewHwFaceInfo. Whichever of the two ran last decides both
     * rects, so the stored AF regions may sit beside a crop region that came with the faces, or
     * the other way round.
     */
    protected volatile Rect mCropRegion;
    protected volatile Rect mActiveArraySize;

    protected SingleBokehNodeBase(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        super(nodeId, tag, needNativeNode);
    }

    /**
     * Keeps what the next picture needs. A subclass reads it from the two protected fields.
     */
    public void prepareTakePicture(Size pictureSize, int bokehState) {
        mPictureSize = pictureSize;
        mPictureBokehState = bokehState;
    }

    public void setSaveAsFlipProperty(boolean saveAsFlip) {
        mSaveAsFlip = saveAsFlip;
    }

    public void setLLSProperty(boolean lls) {
        mLLSProperty = lls;
    }

    public void setSceneBvProperty(int sceneBv) {
        mSceneBvProperty = sceneBv;
    }

    /**
     * The three arguments are stored as three writes. The crop region and active array replace
     * those from any earlier setPreviewHwFaceInfo call.
     */
    public void setAfRegion(MeteringRectangle[] afRegions, Rect cropRegion, Rect activeArraySize) {
        mAfRegions = afRegions;
        mCropRegion = cropRegion;
        mActiveArraySize = activeArraySize;
    }

    /**
     * The argument order differs from setAfRegion: here the active array comes before the crop
     * region, so swapping the two rects at a call site goes unnoticed by the compiler.
     */
    public void setPreviewHwFaceInfo(Face[] faces, Rect activeArraySize, Rect cropRegion) {
        mPreviewHwFaces = faces;
        mActiveArraySize = activeArraySize;
        mCropRegion = cropRegion;
    }

    public void setSpecialEffectInfo(int type, int level) {
        mSpecialEffectType = type;
        mSpecialEffectLevel = level;
    }

    public int getSpecialEffectType() {
        return mSpecialEffectType;
    }

    public void setSensorCameraLandscape(boolean landscape) {
        mSensorCameraLandscape = landscape;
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

    public int getBokehFaceRetouchLevel() {
        return mBokehFaceRetouchLevel;
    }

    public void setBokehFaceRetouchLevel(int level) {
        mBokehFaceRetouchLevel = level;
    }

    public int getSlimFaceLevel() {
        return mSlimFaceLevel;
    }

    public void setSlimFaceLevel(int level) {
        mSlimFaceLevel = level;
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    public boolean getFaceDetectionEnable() {
        return mFaceDetectionEnable;
    }

    public void setFaceDetectionEnable(boolean enable) {
        mFaceDetectionEnable = enable;
    }

    /**
     * Every field is public and may be null, since the constructor stores its arguments as given.
     */
    public static class SingleBokehInitParam {
        public Size previewSize;
        public Size depthSize;
        /**
         * The engine mode the maker asks for.
         */
        public Integer mode;
        public CamCapability camCapability;

        public SingleBokehInitParam(Size previewSize, Size depthSize, Integer mode, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.depthSize = depthSize;
            this.mode = mode;
            this.camCapability = camCapability;
        }

        /**
         * The capability is logged by its identity hash in hex, not by its contents. A null mode
         * prints as mode(null), because %d with a null argument prints null.
         */
        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - previewSize(%s), depthSize(%s), mode(%d), camCapability(%s)", getClass().getSimpleName(),
                    previewSize, depthSize, mode, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onError(int error);

        void onPreviewLandmark(int[][] landmarkX, int[][] landmarkY);

        void onSefData(List<byte[]> sefData);

        void onSingleBokehInfoChanged(int singleBokehInfoType, Rect[] focusedRects);

        void onSwFaceDetection(Face[] faces);
    }
}
