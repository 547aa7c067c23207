package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.processor.util.SEFInterface;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes the extended data of a shot (its SEF data) into the picture file that passes through the
 * file port: a stitched shot's information and its motion clip, the depth data of a bokeh shot.
 * The maker sets what to write for each picture with setSefProcess, from one of the create
 * factories; a process is used for one picture only, and a file that comes without one passes
 * unchanged. Pictures on the picture port always pass unchanged.
 */
public class SefNode extends Node {
    private static final CLog.Tag SEF_TAG = new CLog.Tag(SefNode.class.getSimpleName());

    /**
     * The data types of the blocks, as the picture's readers (the gallery, PostProcessDBHelper)
     * look them up.
     */
    private static final int DATA_TYPE_MOTION_INFO = 2304;
    private static final int DATA_TYPE_MOTION_VIDEO = 2305;
    private static final int DATA_TYPE_SINGLE_SHOT_BOKEH_INFO = 2880;

    private final NodeCallback mNodeCallback;
    private SefProcess mSefProcess;

    public SefNode(NodeCallback nodeCallback) {
        super(110, SEF_TAG, false);
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mNodeCallback = nodeCallback;
    }

    /**
     * The shot information of a stitched shot (1: panorama, 2: wide selfie) and, when there is
     * one, the clip of its sweep.
     */
    public static SefProcess createMotionSefProcess(int shotType, String videoPath, byte[] sefInfo) {
        return file -> {
            String shotName = getShotName(shotType);
            boolean written = sefInfo == null
                    || SEFInterface.addData(file, shotName + "_Info", sefInfo, DATA_TYPE_MOTION_INFO) != 0;
            if (written && videoPath != null) {
                written = SEFInterface.addData(file, shotName + "_Video", new File(videoPath), DATA_TYPE_MOTION_VIDEO) != 0;
            }
            return written;
        };
    }

    /**
     * The data of a dual camera bokeh shot, one block of each data type the map holds.
     */
    public static SefProcess createDualBokehSefProcess(int shotType, Map<Integer, byte[]> sefDataMap) {
        return file -> {
            for (Map.Entry<Integer, byte[]> entry : sefDataMap.entrySet()) {
                String keyName = String.format(Locale.UK, "%s_%d", getShotName(shotType), entry.getKey());
                if (SEFInterface.addData(file, keyName, entry.getValue(), entry.getKey()) == 0) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * The data of a single camera bokeh shot with a special effect, its blocks in list order.
     */
    public static SefProcess createBokehSpecialSefProcess(int shotType, List<byte[]> sefDataList) {
        List<byte[]> blocks = new ArrayList<>(sefDataList);
        return file -> {
            for (int i = 0; i < blocks.size(); i++) {
                String keyName = String.format(Locale.UK, "%s_Info_%d", getShotName(shotType), i);
                if (SEFInterface.addData(file, keyName, blocks.get(i), DATA_TYPE_SINGLE_SHOT_BOKEH_INFO) == 0) {
                    return false;
                }
            }
            return true;
        };
    }

    private static String getShotName(int shotType) {
        switch (shotType) {
            case 1:
                return "Panorama";
            case 2:
                return "WideSelfie";
            case 4:
                return "SingleBokeh";
            case 5:
                return "DualBokeh";
            default:
                return "Shot" + shotType;
        }
    }

    /**
     * Sets what is written into the next picture file.
     */
    public synchronized void setSefProcess(SefProcess sefProcess) {
        mSefProcess = sefProcess;
    }

    @Override
    protected ImageFile processPictureFile(ImageFile pictureFile, ExtraBundle extraBundle) {
        SefProcess sefProcess;
        synchronized (this) {
            sefProcess = mSefProcess;
            mSefProcess = null;
        }
        if (sefProcess == null) {
            CLog.i(SEF_TAG, "processPictureFile - no SEF data for %s", pictureFile);
            return pictureFile;
        }
        if (!sefProcess.process(pictureFile)) {
            CLog.e(SEF_TAG, "processPictureFile fail - can't write the SEF data into %s", pictureFile);
            mNodeCallback.onError();
            return null;
        }
        CLog.i(SEF_TAG, "processPictureFile - SEF data written into %s", pictureFile);
        return pictureFile;
    }

    /**
     * Writes a shot's SEF data into a file; false when a block could not be written.
     */
    public interface SefProcess {
        boolean process(File file);
    }

    public interface NodeCallback {
        void onError();
    }
}
