/*
 * Runs a multi-frame all-in-focus capture through a native node. The first frame sets up native
 * state with the lens facing and runtime type, and every frame except the last is handed over with
 * SET_IMAGE. The second-to-last frame is also copied into a reusable direct buffer, capture info
 * and face rectangles are sent, and native processing writes its result into that buffer. The
 * result is returned only when the final frame arrives. A native callback stores debug bytes that
 * are attached to the result's image info, and failed native calls are reported through
 * NodeCallback.
 */
package com.samsung.android.camera.core2.node.allInFocus.arcsoft.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.SemSystemProperties;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.allInFocus.AllInFocusNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ArcAllInFocusNode extends AllInFocusNodeBase {
    private static final CLog.Tag ARC_AIF_V1_TAG = new CLog.Tag("V1/" + ArcAllInFocusNode.class.getSimpleName());

    /**
     * The argument classes fix what nativeCall must pass for each command, and the generic type is
     * what it returns; only PROCESS_AIF yields a value, a success flag.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class, Integer.class) {/*no-op*/};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_IMAGE = new NativeNode.Command<Void>(101, DirectBuffer.class, BufferInfo.class, Integer.class) {/*no-op*/};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_INFO = new NativeNode.Command<Void>(102, Rect[].class, AllInFocusNodeBase.AllInFocusCaptureParam.class) {/*no-op*/};
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_AIF = new NativeNode.Command<Boolean>(103, DirectBuffer.class, BufferInfo.class) {/*no-op*/};

    /**
     * Required to be non-null by the constructor; it gets the failing frame's extra bundle.
     */
    private final NodeCallback mNodeCallback;
    //reconfigure
    private int mLensFacing;
    /**
     * Replaced by reconfigure; read for lens facing, flip modes, sensor crop support and active
     * array size.
     */
    private CamCapability mCamCapability;
    //runtime
    private ImageBuffer mResultImageBuffer;
    /**
     * Reallocated only when the picture capacity changes, so same-size captures reuse it;
     * deinitialize drops it.
     */
    private DirectBuffer mResult; // copy of the last input frame, handed to native processing and holding its output
    /**
     * Taken from frame 1; it prefixes every dump file name of one capture and is sent to native
     * code as firstTimeStamp.
     */
    private long mFirstTimestamp = 0L;
    /**
     * Re-read from a system property on each frame; only the value 1 enables dumps.
     */
    private int mNeedDump = 0;

    /**
     * Assigned only by the native debug-info callback, and attached to the result when it is
     * non-empty.
     */
    private byte[] mDebugInfo = null;

    /**
     * The init param must be non-null because its capability is read at once; lens facing is
     * cached from it.
     */
    public ArcAllInFocusNode(AllInFocusInitParam allInFocusInitParam, NodeCallback nodeCallback) {
        super(3400100, ARC_AIF_V1_TAG, true);
        ConditionChecker.checkNotNull(nodeCallback, "callback");
        mCamCapability = allInFocusInitParam.camCapability;
        mNodeCallback = nodeCallback;

        mLensFacing = mCamCapability.getLensFacing();
    }



    /**
     * Changes take effect at the next frame-1 INIT and in later face conversions.
     */
    @Override
    public void reconfigure(AllInFocusInitParam allInFocusInitParam) {
        CLog.i(ARC_AIF_V1_TAG, "reconfigure - %s", allInFocusInitParam);
        this.mCamCapability = allInFocusInitParam.camCapability;
        mLensFacing = mCamCapability.getLensFacing();
    }

    /**
     * Call order matters: frames come in with counts 1 through max. With max 5, frames 1 to 4 go
     * to SET_IMAGE, frame 4 is also copied and processed, frames 1 to 4 return null, and frame 5
     * returns the result built at frame 4.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(ARC_AIF_V1_TAG, "processPicture E - (cur = %d, total = %d)", getCurrentCount(), getMaxInputCount());
        ImageInfo imageInfo = picture.getImageInfo();
        TotalCaptureResult captureResult = imageInfo.getCaptureResult();
        try {
            // Frame 1 starts a new capture, so the previous result is cleared and native state is
            // set up again.
            if (getCurrentCount() == 1) {
                mFirstTimestamp = picture.getImageInfo().getTimestamp();
                mResultImageBuffer = null;
                // A missing process type falls back to immediate, which maps to LIGHT; native code
                // gets ordinal 1 for LIGHT and 0 for NORMAL.
                Integer processType = Optional.ofNullable(extraBundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE))
                        .orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
                nativeCall(NATIVE_COMMAND_INIT, mLensFacing, RuntimeType.getType(processType).ordinal());
            }

            // Dumping runs before any native call for this frame, so the input is written even
            // when processing later fails.
            dumpAifInputImage(picture);
            // These lens values are only logged and do not affect processing.
            Integer lensState = SemCaptureResult.get(captureResult, CaptureResult.LENS_STATE);
            Integer lensStallPos = SemCaptureResult.get(captureResult, SemCaptureResult.LENS_FOCUS_LENS_POS_STALL);
            CLog.i(ARC_AIF_V1_TAG, "processPicture - LENS_STATE : " + lensState + ", LENS_POS_STALL = " + lensStallPos);

            BufferInfo bufferInfo = null;
            // The final frame is never given to native code; it only marks the end of the capture.
            if (getCurrentCount() != getMaxInputCount()) {
                bufferInfo = new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo());
                nativeCall(NATIVE_COMMAND_SET_IMAGE, picture, bufferInfo, getCurrentCount());
            }
            // Processing runs one frame early, on count max-1, using that frame as both input and
            // output buffer.
            if (getCurrentCount() == getMaxInputCount() - 1) {
                // Capacity is compared so a change in picture size forces a new buffer instead of
                // an overrun.
                if (mResult == null || mResult.capacity() != picture.capacity()) {
                    mResult = DirectBuffer.allocate(picture.capacity());
                }
                picture.get(mResult);
                // The position is reset so native code reads the copy from its start.
                mResult.rewind();
                // Faces, orientation and depth are sent before PROCESS_AIF so the processing call
                // has them.
                setAllInFocusCaptureInfo(imageInfo, captureResult);

                // bufferInfo is non-null here because max-1 never equals max, so the SET_IMAGE
                // branch already ran for this frame. A false return becomes an exception that the
                // catch below turns into onError and a null result.
                if (!nativeCall(NATIVE_COMMAND_PROCESS_AIF, mResult, bufferInfo)) {
                    throw new InvalidOperationException("processAif fail");
                }

                // Rewound after native writes so the dump and the wrapped image read from the
                // start.
                mResult.rewind();
                if (mNeedDump == 1) {
                    FileUtils.dumpToFile(mResult, mFirstTimestamp + "_output_" + imageInfo.getSize() + ".nv21");
                    mResult.rewind();
                }

                // The result reuses the image info of frame max-1, not that of the final frame.
                mResultImageBuffer = ImageBuffer.wrap(mResult, imageInfo);
                if (mDebugInfo != null && mDebugInfo.length > 0) {
                    mResultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
                }
            }
            // Returns the buffer built on the previous frame; if that step failed it stays null
            // from frame 1.
            if (getCurrentCount() == getMaxInputCount()) {
                CLog.i(ARC_AIF_V1_TAG, "processPicture - MaxInputCount dump");
                if (mNeedDump == 1) {
                    picture.rewind();
                    ByteBuffer byteBuffer = picture.rentByteBuffer();
                    FileUtils.dumpToFile(byteBuffer, mFirstTimestamp + "_last_frame_dump_" + getCurrentCount() + "_" + imageInfo.getSize() + "_" + imageInfo.getTimestamp() + ".nv21");
                    picture.returnByteBuffer(byteBuffer);
                    picture.rewind();
                }
                CLog.i(ARC_AIF_V1_TAG, "processPicture X");
                return mResultImageBuffer;
            }
        } catch (InvalidOperationException e) {
            // Only InvalidOperationException is caught here; the capture reports its error and
            // yields null.
            CLog.e(ARC_AIF_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(extraBundle);
            return null;
        }
        CLog.i(ARC_AIF_V1_TAG, "processPicture X");
        // Intermediate frames yield no image.
        return null;
    }

    /**
     * Writes the current frame to a file when dumps are enabled; file names group frames by
     * mFirstTimestamp.
     */
    private void dumpAifInputImage(ImageBuffer picture) {
        try {
            // A missing or non-numeric property throws and is ignored, leaving mNeedDump at its
            // previous value.
            mNeedDump = Integer.valueOf(SemSystemProperties.get("sec.camera.AIF_DUMP"));
        } catch (Exception e) {
            // ignore
        }
        if (mNeedDump == 1) {
            // Rewinding before renting and after returning leaves the picture at its start for the
            // native calls that follow.
            picture.rewind();
            ByteBuffer byteBuffer = picture.rentByteBuffer();
            FileUtils.dumpToFile(byteBuffer, mFirstTimestamp + "_dump_" + getCurrentCount() + "_" + picture.getImageInfo().getSize() + "_" + picture.getImageInfo().getTimestamp() + ".nv21");
            picture.returnByteBuffer(byteBuffer);
            picture.rewind();
        }
    }

    /**
     * Builds the capture param with defaults for missing metadata and sends it to native code
     * together with the face rectangles.
     */
    private void setAllInFocusCaptureInfo(ImageInfo imageInfo, TotalCaptureResult captureResult) {
        CLog.i(ARC_AIF_V1_TAG, "processPicture - setAllInFocusCaptureInfo");
        AllInFocusCaptureParam allInFocusCaptureParam = new AllInFocusCaptureParam();
        allInFocusCaptureParam.firstTimeStamp = mFirstTimestamp;
        allInFocusCaptureParam.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION)).orElse(0);
        // A missing array or one with fewer than 3 entries becomes zeros; index 1 is unused. For
        // example, {120, 5, 30} gives centerDepth 120 and planeAngle 30.
        int[] depthInfoArray = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.DEPTH_INFO)).filter(array -> array.length > 2).orElse(new int[]{0, 0, 0});
        allInFocusCaptureParam.centerDepth = depthInfoArray[0];
        allInFocusCaptureParam.planeAngle = depthInfoArray[2];
        CLog.i(ARC_AIF_V1_TAG, allInFocusCaptureParam.toString());
        nativeCall(NATIVE_COMMAND_SET_INFO, getFaceInfo(captureResult, imageInfo.getSize()), allInFocusCaptureParam);
    }

    /**
     * Maps face bounds from active-array coordinates to picture coordinates, mirroring them first
     * when the frame was flipped; returns null when the result carries no faces.
     */
    private Rect[] getFaceInfo(CaptureResult captureResult, Size pictureSize) {
        CLog.i(ARC_AIF_V1_TAG, "setFaceInfo");
        Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
        boolean isHorizontalFlipped = false;
        // Flip mode is read only when more than one flip mode is available; otherwise faces are
        // treated as unflipped.
        if (mCamCapability.getSamsungScalerFlipAvailableModes().length > 1) {
            Integer flipMode = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE);
            isHorizontalFlipped = Objects.equals(flipMode, 1);
        }

        Integer sensorStreamType = null;
        // The stream type selects which active array size applies; it stays null when sensor crop
        // is unsupported.
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            sensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        }
        Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

        if (faces != null) {
            Rect[] rectFaces = new Rect[faces.length];
            CLog.i(ARC_AIF_V1_TAG, "setFaceInfo: face num=" + faces.length);
            int i = 0;
            // The loop only counts faces.length times; each slot is filled through index i, not
            // through the loop variable.
            for (Rect rect : rectFaces) {
                rect = faces[i].getBounds();
                if (isHorizontalFlipped) {
                    // The flip uses the full active-array size and is applied before the
                    // crop-region mapping.
                    CalculationUtils.convertRectToHorizontalFlippedRect(rect, new Size(activeArraySize.width(), activeArraySize.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(rect, pictureSize, activeArraySize
                        , captureResult.get(CaptureResult.SCALER_CROP_REGION));
                rectFaces[i++] = rect;
            }
            return rectFaces;
        }
        return null;
    }

    /**
     * The debug-info callback is registered only after base initialization.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        super.onInitialized(nativePostInitCommands);
        setNativeCallback(mAIFDebugInfoNativeCallback);
    }

    @Override
    public void deinitialize() {
        mResult = null;
        super.deinitialize();
    }

    /**
     * Copies the native bytes into a new array so the stored debug info does not share the array
     * passed in; null clears it.
     */
    private final NativeNode.NativeCallback mAIFDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] data, Void Arg2, Void Arg3) {
            if (data != null) {
                CLog.i(getNodeTag(), "AIFDebugInfoNativeCallback: debugInfo size=" + data.length);
                mDebugInfo = new byte[data.length];
                System.arraycopy(data, 0, mDebugInfo, 0, data.length);
            } else {
                CLog.i(getNodeTag(), "AIFDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };
}
