/*
 * Applies camera filter effects to captured YUV pictures as one node of the capture pipeline,
 * handing the pixel work to a SemFilterBufferedProcessor. onInitialized creates the filter manager
 * and processor, and onDeinitialized releases them. While the processor is null, setEffectMode and
 * setEffect log an error and change nothing, and processPicture passes pictures through. Callers
 * pick a mode with setEffectMode, which either loads a filter list or installs the first face
 * filter at once, and then choose a filter and intensity with setEffect. processPicture reads that
 * shared state under the object lock. For face shape correction it first sends the largest
 * detected face to the processor through setFaceInfo.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.filter.SemFilter;
import com.samsung.android.camera.filter.SemFilterBufferedProcessor;
import com.samsung.android.camera.filter.SemFilterManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SecEffectProcessorNode extends Node {
    /**
     * Public mode value for face shape correction; unlike the other modes, selecting it installs a
     * filter immediately rather than waiting for setEffect.
     */
    public static final int EFFECT_MODE_FACE_SHAPE_CORRECTION = 0x000001BF;
    private static final CLog.Tag SEC_EFFECT_PROCESSOR_TAG = new CLog.Tag(SecEffectProcessorNode.class.getSimpleName());
    /**
     * Error code passed to NodeCallback.onError when a picture has no size.
     */
    private final int ERROR_UNKNOWN = 0;
    private final int EFFECT_MODE_NONE = 0;
    private final int EFFECT_MODE_BASIC = 100;
    private final int EFFECT_MODE_USER_GENERATED = 102;
    private final NodeCallback mNodeCallback;
    private SemFilterManager mSemFilterManager;
    private SemFilterBufferedProcessor mSemFilterBufferedProcessor;
    /**
     * Filters for basic mode, filled by setEffectMode(EFFECT_MODE_BASIC) and searched by
     * setEffect; null until that mode has been selected once.
     */
    private List<SemFilter> mSemFilterList;
    /**
     * Filters for user-generated mode, filled by setEffectMode(EFFECT_MODE_USER_GENERATED) and
     * searched by name only in setEffect.
     */
    private List<SemFilter> mSemMyFilterList;
    private CamCapability mCamCapability;
    private Context mContext;

    /**
     * Read by setEffect and processPicture; it stays NONE until setEffectMode is called, so
     * pictures pass through unfiltered until then.
     */
    private int mEffectMode = EFFECT_MODE_NONE;
    /**
     * Name of the last filter accepted by setEffect, used only in logs; cleared when setEffect
     * runs in a mode without a filter list.
     */
    private String mFilterName = null;
    /**
     * Intensity exactly as the caller gave it; it is scaled by FILTER_INTENSITY_INTERVAL only when
     * sent to the processor.
     */
    private int mFilterIntensity;
    int FILTER_INTENSITY_INTERVAL = 10;

    public SecEffectProcessorNode(CamCapability camCapability, NodeCallback nodeCallback, Context context) {
        super(310, SEC_EFFECT_PROCESSOR_TAG, false);
        mCamCapability = camCapability;
        mNodeCallback = nodeCallback;
        mContext = context;
    }

    /**
     * Replaces the fallback capability used when a picture's extra bundle carries none; the
     * processor and filters are left as they are.
     */
    public void reconfigure(CamCapability camCapability) {
        mCamCapability = camCapability;
    }

    public synchronized int getEffectMode() {
        return mEffectMode;
    }

    /**
     * Requires onInitialized to have run first. Basic and user-generated modes only refresh their
     * filter lists, so a filter must still be chosen with setEffect afterwards.
     */
    public synchronized void setEffectMode(int effectMode) {
        if (mSemFilterBufferedProcessor != null) {
            switch (effectMode) {
                case EFFECT_MODE_BASIC: {
                    CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_BASIC");
                    mSemFilterList = mSemFilterManager.getAvailableFilters(100);
                    break;
                }
                case EFFECT_MODE_FACE_SHAPE_CORRECTION: {
                    CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_FACE_SHAPE_CORRECTION");
                    List<SemFilter> semFacialFilterList = mSemFilterManager.getAvailableFilters(101);
                    mSemFilterBufferedProcessor.setFilter(semFacialFilterList.get(0));
                    break;
                }
                case EFFECT_MODE_USER_GENERATED: {
                    CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_USER_GENERATED");
                    mSemMyFilterList = mSemFilterManager.getAvailableFilters(102);
                    break;
                }
                default: {
                    CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode fail - invalid effect mode");
                    break;
                }
            }
            // Once the processor exists, the mode is stored for any value, including one the
            // switch rejected; setEffect and processPicture then take their own invalid-mode
            // branches.
            mEffectMode = effectMode;
        } else {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode fail : not initialized");
        }
    }

    /**
     * Looks up the filter in the list loaded for the current mode, installs it and sends the
     * scaled intensity. The intensity field is set before the search, so it changes even when no
     * filter matches.
     */
    public synchronized void setEffect(String filterID, String packageName, int intensity) {
        if (mSemFilterBufferedProcessor != null) {
            mFilterIntensity = intensity;

            if (mEffectMode == EFFECT_MODE_BASIC) {
                boolean alreadyHas = false;
                int i = 0;
                // This pass only logs every candidate; the next loop does the matching.
                for (i = 0; i < mSemFilterList.size(); i++) {
                    CLog.v(SEC_EFFECT_PROCESSOR_TAG, "mSemFilterList %d : FilterName %s, FilterPackage %s", i,
                            mSemFilterList.get(i).getFilterName(), mSemFilterList.get(i).getPackageName());
                }
                // Basic filters must match on both name and package. After the break, i still
                // holds the matching index, and the first match in list order wins.
                for (i = 0; i < mSemFilterList.size(); i++) {
                    if (Objects.equals(mSemFilterList.get(i).getFilterName(), filterID)
                        && Objects.equals(mSemFilterList.get(i).getPackageName(), packageName)) {
                        alreadyHas = true;
                        break;
                    }
                }
                if (alreadyHas) {
                    mFilterName = filterID;
                    mSemFilterBufferedProcessor.setFilter(mSemFilterList.get(i));
                    CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffect - FilterName : %s, FilterPackage : %s, Index %d", filterID, packageName, i);

                    // For example, intensity 5 becomes the parameter string "intensity=50".
                    String param = "intensity="+(FILTER_INTENSITY_INTERVAL*mFilterIntensity);
                    mSemFilterBufferedProcessor.setFilterParameter(param);
                } else {
                    CLog.e(SEC_EFFECT_PROCESSOR_TAG, "Could not find a matching filterID(%s, %s) in FilterList.", filterID, packageName);
                }
            } else if (mEffectMode == EFFECT_MODE_USER_GENERATED) {
                boolean alreadyHas = false;
                int i = 0;
                for (i = 0; i < mSemMyFilterList.size(); i++) {
                    CLog.v(SEC_EFFECT_PROCESSOR_TAG, "mSemMyFilterList %d : %s", i, mSemMyFilterList.get(i).getFilterName());
                }
                for (i = 0; i < mSemMyFilterList.size(); i++) {
                    // User-generated filters match on name alone, so when names repeat, the first
                    // in the list is used.
                    if (Objects.equals(mSemMyFilterList.get(i).getFilterName(), filterID)) {
                        alreadyHas = true;
                        break;
                    }
                }
                if (alreadyHas) {
                    mFilterName = filterID;
                    mSemFilterBufferedProcessor.setFilter(mSemMyFilterList.get(i));
                    CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffect - FilterName %s, Index %d", filterID, i);

                    String param = "intensity="+(FILTER_INTENSITY_INTERVAL*mFilterIntensity);
                    mSemFilterBufferedProcessor.setFilterParameter(param);
                } else {
                    CLog.e(SEC_EFFECT_PROCESSOR_TAG, "Could not find a matching filterID(%s) in MyFilterList.", filterID);
                }
            } else {
                // Any other mode, face shape correction included, selects no filter here and
                // clears the stored name.
                mFilterName = null;
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffect fail - invalid effect mode");
            }

        } else {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffect fail : not initialized");
        }
    }

    /**
     * Only NV21 and YUV_420_888 pictures are filtered. Other formats, an unknown mode or a null
     * processor return the input buffer unchanged. A missing size is the only failure reported
     * through the callback, and in that case null is returned.
     */
    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle extraInfo) {
        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture E");
        ImageInfo imageInfo = imageBuffer.getImageInfo();
        int format = imageInfo.getFormat();
        Size imageSize = imageInfo.getSize();
        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
        if (imageSize == null) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "pictureSize is null");
            mNodeCallback.onError(ERROR_UNKNOWN);
            return null;
        }

        TotalCaptureResult result = imageInfo.getCaptureResult();
        switch (format) {
            case ImageFormat.NV21:
            case ImageFormat.YUV_420_888:
                switch (mEffectMode) {
                    case EFFECT_MODE_BASIC:
                    case EFFECT_MODE_USER_GENERATED:
                        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture : effect mode=%d, filterId=%s, intensity=%d, picture size=%s, %s",
                                mEffectMode, mFilterName, mFilterIntensity, imageSize, strideInfo);
                        if (mSemFilterBufferedProcessor != null) {
                            imageBuffer = processImage(imageBuffer);
                        }
                        break;
                    case EFFECT_MODE_FACE_SHAPE_CORRECTION:
                        if (mSemFilterBufferedProcessor != null) {
                            // A capability carried in the picture's extra bundle takes precedence
                            // over the one set by the constructor or reconfigure.
                            CamCapability camCapability = Optional.ofNullable(extraInfo.get(ExtraBundle.INFO_CAMCAPABILITY))
                                    .map(CamCapability.class::cast).orElse(mCamCapability);
                            // Face shape correction runs only for front-facing lenses; pictures
                            // from other lenses are returned untouched.
                            if (camCapability.getLensFacing() == CameraCharacteristics.LENS_FACING_FRONT) {
                                Integer sensorStreamType = null;
                                // The stream type is read only when sensor crop is supported;
                                // otherwise null is passed to getSensorInfoActiveArraySize.
                                if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                                    sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
                                }

                                Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
                                Integer flipMode = SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE);
                                boolean needHorizontalMirroring = false;
                                if (flipMode != null) {
                                    // flip mode 1 means a horizontally flipped image
                                    needHorizontalMirroring = flipMode.equals(1);
                                }

                                // When setFaceInfo finds no usable face, it sends no face
                                // parameters, and the picture is returned unfiltered.
                                boolean found = setFaceInfo(faces, camCapability.getSensorInfoActiveArraySize(sensorStreamType), needHorizontalMirroring);
                                if (found) {
                                    imageBuffer = processImage(imageBuffer);
                                }
                            }
                        }
                        break;
                    default:
                        CLog.e(SEC_EFFECT_PROCESSOR_TAG, "process fail - invalid effect mode");
                        break;
                }
                break;
            default:
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "process fail - unsupported format = " + format);
        }
        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture X");
        return imageBuffer;
    }

    /**
     * Returns true only after it has sent face parameters to the processor. It returns false early
     * when the node is not activated, when no faces are given or when the processor is null. It
     * reads the processor field once into a local and uses only that copy.
     */
    public boolean setFaceInfo(Face[] faces, Rect activeArraySize, boolean isCamera2HorizontalMirror) {
        if (!isActivated()) {
            return false;
        }

        if (faces == null) {
            CLog.w(SEC_EFFECT_PROCESSOR_TAG, "faces is null");
            return false;
        }

        if (faces.length == 0) {
            CLog.w(SEC_EFFECT_PROCESSOR_TAG, "faces.length is 0");
            return false;
        }

        SemFilterBufferedProcessor bufferedProcessor = mSemFilterBufferedProcessor;
        if (bufferedProcessor == null) {
            return false;
        }

        // FA carries the total number of detected faces, although only the largest face's
        // rectangle is sent.
        int facePropertiesCount = faces.length;

        // select biggest face
        Rect faceRect = faces[0].getBounds();
        // Because faces[0] is preselected and the comparison is strictly greater, all-zero areas
        // still yield faces[0], and on a tie the earlier face is kept. Example: bounds of 100x100
        // and 200x150 give areas 10000 and 30000, so the second face is chosen.
        int maxArea = 0;
        for (Face face : faces) {
            int area = face.getBounds().width() * face.getBounds().height();
            if (area > maxArea) {
                maxArea = area;
                faceRect = face.getBounds();
            }
        }

        // Mirroring is applied in active array coordinates, before the rectangle is normalized
        // against the same array width and height.
        if (isCamera2HorizontalMirror) {
            CalculationUtils.convertRectToHorizontalFlippedRect(faceRect,
                    new Size(activeArraySize.width(), activeArraySize.height()));
        }
        CalculationUtils.convertRectImageBaseToNormalizeArrayBase(faceRect, activeArraySize.width(),
                activeArraySize.height());
        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "normalize face rect : " + faceRect);

        // Locale.UK keeps the numbers in ASCII digits whatever the device locale is; for example,
        // two detected faces produce a string starting "FA=2,".
        String faceinfos = String.format(Locale.UK, "FA=%d,LE=%d,TO=%d,RI=%d,BO=%d,PP=%d", facePropertiesCount,
                faceRect.left, faceRect.top, faceRect.right, faceRect.bottom, 1);
        bufferedProcessor.setFilterParameter(faceinfos);
        return true;
    }

    /**
     * Copies the whole buffer into an array and has the processor return a filtered array, passing
     * the input's width, height, row stride and height slice. The result is wrapped in a new
     * buffer whose info is copied from the input.
     */
    private ImageBuffer processImage(ImageBuffer imageBuffer) {
        ImageInfo imageInfo = imageBuffer.getImageInfo();
        Size imageSize = imageInfo.getSize();
        ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();

        byte[] inputImage = new byte[imageBuffer.capacity()];
        imageBuffer.get(inputImage);
        // Rewinding restores the input buffer's position after the bulk read.
        imageBuffer.rewind();

        byte[] resultImage = mSemFilterBufferedProcessor.processImage(inputImage, imageSize.getWidth(),
                imageSize.getHeight(), 1, strideInfo.getRowStride(), strideInfo.getHeightSlice(), false);

        // When capture dumps are enabled, the filtered bytes are also written to a file named
        // after the picture size, such as EffectAppliedImage_4000x3000.nv21 for a 4000x3000
        // picture.
        if (FileUtils.isDumpCaptureImageEnabled()) {
            String fileName = String.format(Locale.UK, "EffectAppliedImage_%dx%d.nv21", imageSize.getWidth(), imageSize.getHeight());
            FileUtils.dumpToFile(resultImage, fileName);
        }

        // The result image has an unpadded stride, so the stride information passed to the next node is reset.
        ImageInfo resultInfo = new ImageInfo(imageBuffer.getImageInfo());
        resultInfo.setStrideInfo(new ImageInfo.StrideInfo(imageSize));

        // The new buffer is sized to the processor's output rather than the input capacity, and it
        // is rewound so the next node reads from its start.
        ImageBuffer resultImageBuffer = ImageBuffer.allocate(resultImage.length, resultInfo);
        resultImageBuffer.put(resultImage);
        resultImageBuffer.rewind();
        return resultImageBuffer;
    }

    /**
     * Drops the filter manager and releases the processor; the filter lists, mode, filter name and
     * intensity are kept.
     */
    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
        mSemFilterManager = null;
        // The released processor is cleared, so no setter or picture uses it before
        // onInitialized creates a new one.
        if (mSemFilterBufferedProcessor != null) {
            mSemFilterBufferedProcessor.release();
            mSemFilterBufferedProcessor = null;
        }
    }

    /**
     * Creates a new manager and processor on every initialization. The filter lists still come
     * from the earlier manager until setEffectMode runs again.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> info) {
        super.onInitialized(info);
        mSemFilterManager = new SemFilterManager(mContext);
        mSemFilterBufferedProcessor = new SemFilterBufferedProcessor();
        mSemFilterBufferedProcessor.initialize();
    }

    /**
     * Lets the owner learn about failures; processPicture calls it only with ERROR_UNKNOWN.
     */
    public interface NodeCallback {
        void onError(int errorCode);
    }
}
