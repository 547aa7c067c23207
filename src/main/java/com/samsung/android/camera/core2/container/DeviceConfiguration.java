package com.samsung.android.camera.core2.container;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.PublicMetadata;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the app hands a maker when it connects: the output surfaces, the picture sizes and the
 * device parameters. Everything is optional; a maker checks what it needs. The setters return the
 * configuration, so one can be filled in a single expression.
 */
public class DeviceConfiguration {
    private Surface mMainPreviewSurface;
    private Size mMainPreviewSurfaceSize;
    private Class<?> mMainPreviewSurfaceSource;
    private Surface mRecorderSurface;
    private Surface mExtraSurface;
    private PicCbImgSizeConfig mFirstPicCbImgSizeConfig;
    private PicCbImgSizeConfig mSecondPicCbImgSizeConfig;
    private PicCbImgSizeConfig mThirdPicCbImgSizeConfig;
    private int mPictureEncodeFormat = -1;
    private Parameters mParameters = new Parameters();

    public Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    public DeviceConfiguration setMainPreviewSurface(Surface mainPreviewSurface) {
        mMainPreviewSurface = mainPreviewSurface;
        return this;
    }

    /**
     * The size of a preview surface that is not there yet (deferred), null otherwise.
     */
    public Size getMainPreviewSurfaceSize() {
        return mMainPreviewSurfaceSize;
    }

    /**
     * The class of what will give the deferred preview surface, e.g. SurfaceHolder or
     * SurfaceTexture.
     */
    public Class<?> getMainPreviewSurfaceSource() {
        return mMainPreviewSurfaceSource;
    }

    public DeviceConfiguration setDeferredMainPreviewSurface(Size size, Class<?> source) {
        mMainPreviewSurfaceSize = size;
        mMainPreviewSurfaceSource = source;
        return this;
    }

    public Surface getRecorderSurface() {
        return mRecorderSurface;
    }

    public DeviceConfiguration setRecorderSurface(Surface recorderSurface) {
        mRecorderSurface = recorderSurface;
        return this;
    }

    public Surface getExtraSurface() {
        return mExtraSurface;
    }

    public DeviceConfiguration setExtraSurface(Surface extraSurface) {
        mExtraSurface = extraSurface;
        return this;
    }

    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        return mFirstPicCbImgSizeConfig;
    }

    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        return mSecondPicCbImgSizeConfig;
    }

    public PicCbImgSizeConfig getThirdPicCbImgSizeConfig() {
        return mThirdPicCbImgSizeConfig;
    }

    /**
     * The second and third pictures may be null.
     */
    public DeviceConfiguration setPicCbImgSizeConfigs(PicCbImgSizeConfig first, PicCbImgSizeConfig second,
                                                      PicCbImgSizeConfig third) {
        mFirstPicCbImgSizeConfig = first;
        mSecondPicCbImgSizeConfig = second;
        mThirdPicCbImgSizeConfig = third;
        return this;
    }

    /**
     * An ImageFormat, or -1 when the maker keeps its own.
     */
    public int getPictureEncodeFormat() {
        return mPictureEncodeFormat;
    }

    public DeviceConfiguration setPictureEncodeFormat(int pictureEncodeFormat) {
        mPictureEncodeFormat = pictureEncodeFormat;
        return this;
    }

    public Parameters getParameters() {
        return mParameters;
    }

    public DeviceConfiguration setParameters(Parameters parameters) {
        mParameters = parameters;
        return this;
    }

    /**
     * The device parameters of a configuration: the session keys to start the session with, and
     * the values the maker turns into the vendor camera parameters. The defaults are a full-sensor
     * stream, SDR recording, and nothing else set.
     */
    public static class Parameters {
        private Map<CaptureRequest.Key<?>, Object> mSessionKeys = new HashMap<>();
        private StreamType mStreamType = StreamType.FULL;
        private SsmShotMode mSsmShotMode = SsmShotMode.NONE;
        private RecordingDrMode mRecordingDrMode = RecordingDrMode.SDR;
        private int mSwVdis;
        private Integer mMaxFps;
        private Boolean mVideoBeautyFace;
        private Boolean mSwSuperVdis;

        /**
         * Each value must be of its key's type; the maker sets them as they are.
         */
        public Map<CaptureRequest.Key<?>, Object> getSessionKeys() {
            return mSessionKeys;
        }

        public Parameters setSessionKeys(Map<CaptureRequest.Key<?>, Object> sessionKeys) {
            mSessionKeys = sessionKeys;
            return this;
        }

        public StreamType getStreamType() {
            return mStreamType;
        }

        public Parameters setStreamType(StreamType streamType) {
            mStreamType = streamType;
            return this;
        }

        public SsmShotMode getSsmShotMode() {
            return mSsmShotMode;
        }

        public Parameters setSsmShotMode(SsmShotMode ssmShotMode) {
            mSsmShotMode = ssmShotMode;
            return this;
        }

        public RecordingDrMode getRecordingDrMode() {
            return mRecordingDrMode;
        }

        public Parameters setRecordingDrMode(RecordingDrMode recordingDrMode) {
            mRecordingDrMode = recordingDrMode;
            return this;
        }

        /**
         * Software video stabilisation; any value above 0 turns it on.
         */
        public int getSwVdis() {
            return mSwVdis;
        }

        public Parameters setSwVdis(int swVdis) {
            mSwVdis = swVdis;
            return this;
        }

        /**
         * The highest recording frame rate, or null when not set.
         */
        public Integer getMaxFps() {
            return mMaxFps;
        }

        public Parameters setMaxFps(Integer maxFps) {
            mMaxFps = maxFps;
            return this;
        }

        public Boolean getVideoBeautyFace() {
            return mVideoBeautyFace;
        }

        public Parameters setVideoBeautyFace(Boolean videoBeautyFace) {
            mVideoBeautyFace = videoBeautyFace;
            return this;
        }

        public Boolean getSwSuperVdis() {
            return mSwSuperVdis;
        }

        public Parameters setSwSuperVdis(Boolean swSuperVdis) {
            mSwSuperVdis = swSuperVdis;
            return this;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "Parameters(sessionKeys %s, streamType %s, ssmShotMode %s, "
                            + "recordingDrMode %s, swVdis %d, maxFps %s, videoBeautyFace %s, swSuperVdis %s)",
                    mSessionKeys, mStreamType, mSsmShotMode, mRecordingDrMode, mSwVdis, mMaxFps, mVideoBeautyFace,
                    mSwSuperVdis);
        }

        /**
         * Which part of the sensor the streams read: all of it, or a crop of it.
         */
        public enum StreamType {
            FULL(PublicMetadata.SENSOR_STREAM_TYPE_FULL),
            CROP(PublicMetadata.SENSOR_STREAM_TYPE_CROP);

            private final int mValue;

            StreamType(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }

        /**
         * The super slow motion shot mode; NONE when not recording super slow motion.
         */
        public enum SsmShotMode {
            NONE(0),
            MULTI(PublicMetadata.CONTROL_SSM_SHOT_MODE_MULTI),
            SINGLE(PublicMetadata.CONTROL_SSM_SHOT_MODE_SINGLE),
            MULTI_FRC(PublicMetadata.CONTROL_SSM_SHOT_MODE_MULTI_FRC),
            SINGLE_FRC(PublicMetadata.CONTROL_SSM_SHOT_MODE_SINGLE_FRC);

            private final int mValue;

            SsmShotMode(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }

        /**
         * The dynamic range of recordings.
         */
        public enum RecordingDrMode {
            SDR(PublicMetadata.CONTROL_RECORDING_DR_MODE_SDR),
            HDR10(PublicMetadata.CONTROL_RECORDING_DR_MODE_HDR10),
            THREE_HDR(PublicMetadata.CONTROL_RECORDING_DR_MODE_3HDR);

            private final int mValue;

            RecordingDrMode(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }
    }
}
