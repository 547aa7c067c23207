/*
 * Runs the native face correction in place on a YUV_420_888 or NV21 picture and returns the same
 * buffer whether or not it succeeded. onInitialized queues the init command with the lens facing
 * and the absolute path of the app's files directory. processPicture reads the JPEG orientation
 * and the face rectangles from the picture's capture result, rewinds the buffer and calls the
 * engine. A false result and an InvalidOperationException both go to onError with
 * ERROR_CORRECTION_FAIL, but the picture is still passed on, so a failure never drops the shot.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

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

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

/**
 * Corrects the stretching that a wide front lens gives faces near the picture's edges, in the YUV
 * picture itself (NV21 layout) before it is encoded. The correction is a vendor library, which
 * gets the faces of the capture result with the picture; other formats pass unchanged, and so
 * does a picture the library fails on, after onError.
 */
public class SecSelfieCorrectionNode extends Node {
    private static final CLog.Tag SEC_SELFIE_CORRECTION_TAG = new CLog.Tag(SecSelfieCorrectionNode.class.getSimpleName());

    public static final int ERROR_CORRECTION_FAIL = 1;

    /**
     * (lensFacing, the engine's data folder)
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class, String.class) {/*no-op*/};
    /**
     * (picture, its layout, jpegOrientation, faces in active array coordinates) -> whether the
     * picture was corrected in place
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS =
            new NativeNode.Command<Boolean>(101, DirectBuffer.class, BufferInfo.class, Integer.class, Rect[].class) {/*no-op*/};

    private final CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;
    /**
     * Used only for its files directory, whose absolute path the engine gets at init.
     */
    private final Context mContext;

    public SecSelfieCorrectionNode(CamCapability camCapability, NodeCallback nodeCallback, Context context) {
        super(320, SEC_SELFIE_CORRECTION_TAG, true);
        ConditionChecker.checkNotNull(camCapability, "camCapability");
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        ConditionChecker.checkNotNull(context, "context");
        mCamCapability = camCapability;
        mNodeCallback = nodeCallback;
        mContext = context;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        nativePostInitCommands.put(NATIVE_COMMAND_INIT, new Object[]{mCamCapability.getLensFacing(), mContext.getFilesDir().getAbsolutePath()});
        super.onInitialized(nativePostInitCommands);
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        ImageInfo imageInfo = picture.getImageInfo();
        // Every other format, JPEG included, returns unchanged without calling the engine.
        if (imageInfo.getFormat() != ImageFormat.NV21 && imageInfo.getFormat() != ImageFormat.YUV_420_888) {
            return picture;
        }
        CaptureResult captureResult = imageInfo.getCaptureResult();
        // A missing orientation is taken as 0.
        Integer jpegOrientation = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION)).orElse(0);
        // With no face statistics the engine gets an empty array rather than null; two detected
        // faces become two Rects in the same order.
        Face[] faces = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES)).orElse(new Face[0]);
        // Only the bounds are kept; Face's score and landmarks are not passed on.
        Rect[] faceRects = Arrays.stream(faces).map(Face::getBounds).toArray(Rect[]::new);
        CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture - %s, orientation %d, %d faces", imageInfo, jpegOrientation, faceRects.length);
        try {
            // Rewound so the buffer is handed over at position 0, whatever an earlier node left.
            picture.rewind();
            if (!nativeCall(NATIVE_COMMAND_PROCESS, picture, new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo()),
                    jpegOrientation, faceRects)) {
                // A false result becomes the same exception as a native failure, so both paths
                // share one log line and one onError call.
                throw new InvalidOperationException("selfie correction fail");
            }
        } catch (InvalidOperationException e) {
            CLog.e(SEC_SELFIE_CORRECTION_TAG, "processPicture fail - %s", e);
            mNodeCallback.onError(ERROR_CORRECTION_FAIL);
        }
        // Returned on success and failure alike, so the next node always gets a picture.
        return picture;
    }

    public interface NodeCallback {
        void onError(int error);
    }
}
