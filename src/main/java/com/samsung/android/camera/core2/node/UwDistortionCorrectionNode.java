package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;
import java.util.Optional;

/**
 * The ultra-wide distortion correction of the vendor list's "swuwdc.arcsoft.v1" entry
 * (NodeFeature.ENABLE_UWDC_ARC): straightens the lens distortion of the ultra wide camera in the
 * YUV picture itself (NV21 layout), for the part of the sensor the picture shows. The correction
 * is a vendor library; IppNodeController looks the node up in the ultra lens distortion chain and
 * activates it for the pictures whose result asks for the correction. Other formats pass
 * unchanged, and so does a picture the library fails on, after onError.
 */
public class UwDistortionCorrectionNode extends Node {
    private static final CLog.Tag UW_DISTORTION_CORRECTION_TAG = new CLog.Tag(UwDistortionCorrectionNode.class.getSimpleName());

    public static final int ERROR_CORRECTION_FAIL = 1;

    /**
     * (activeArraySize)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Rect.class) {/*no-op*/};
    /**
     * (picture, its layout, crop region, zoom ratio) -> whether the picture was corrected in place
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS =
            new NativeNode.Command<Boolean>(101, DirectBuffer.class, BufferInfo.class, Rect.class, Float.class) {/*no-op*/};

    private final CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;

    public UwDistortionCorrectionNode(CamCapability camCapability, NodeCallback nodeCallback) {
        super(330, UW_DISTORTION_CORRECTION_TAG, true);
        ConditionChecker.checkNotNull(camCapability, "camCapability");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mCamCapability = camCapability;
        mNodeCallback = nodeCallback;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mCamCapability.getSensorInfoActiveArraySize(null)});
        super.onInitialized(nativePostInitCommands);
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        ImageInfo imageInfo = picture.getImageInfo();
        if (imageInfo.getFormat() != ImageFormat.NV21 && imageInfo.getFormat() != ImageFormat.YUV_420_888) {
            return picture;
        }
        CaptureResult captureResult = imageInfo.getCaptureResult();
        Rect cropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
        Float zoomRatio = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO)).orElse(1f);
        CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture - %s, crop %s, zoom %.2f", imageInfo, cropRegion, zoomRatio);
        try {
            picture.rewind();
            if (!nativeCall(NATIVE_COMMAND_PROCESS, picture, new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo()),
                    cropRegion, zoomRatio)) {
                throw new InvalidOperationException("distortion correction fail");
            }
        } catch (InvalidOperationException e) {
            CLog.e(UW_DISTORTION_CORRECTION_TAG, "processPicture fail - %s", e);
            mNodeCallback.onError(ERROR_CORRECTION_FAIL);
        }
        return picture;
    }

    public interface NodeCallback {
        void onError(int error);
    }
}
