package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Turns a picture into a picture file or a picture file into a picture, so that nodes that work on
 * files (XMP, SEF) can sit in a picture chain. setPortType says which way: the data arriving on
 * the input type leaves on the output type. A buffer is written into the file set by setOutputObj
 * and goes on as that file, with the buffer's ImageInfo; a file is read whole into a new buffer
 * with the file's ImageInfo.
 */
public class ConverterNode extends Node {
    private static final CLog.Tag CONVERTER_TAG = new CLog.Tag(ConverterNode.class.getSimpleName());

    /**
     * The room a folder must have left for a picture file to be written into it.
     */
    private static final long MIN_FREE_SPACE_BYTES = 20L * 1024 * 1024;

    private final NodeCallback mNodeCallback;
    private volatile PortType<?> mInputPortType;
    private volatile PortType<?> mOutputPortType;
    private volatile ImageFile mOutputFile;

    public ConverterNode(NodeCallback nodeCallback) {
        super(100, CONVERTER_TAG, false);
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mNodeCallback = nodeCallback;
    }

    public void setPortType(PortType<?> inputPortType, PortType<?> outputPortType) {
        CLog.i(CONVERTER_TAG, "setPortType - %s to %s", inputPortType, outputPortType);
        mInputPortType = inputPortType;
        mOutputPortType = outputPortType;
    }

    /**
     * Sets the file that the pictures are written into from now on.
     *
     * @throws StorageNotEnoughException if the file's folder has no room for a picture
     */
    public void setOutputObj(PortType<ImageFile> portType, ImageFile outputFile) {
        ConditionChecker.checkNotNull(outputFile, "outputFile");
        File folder = outputFile.getAbsoluteFile().getParentFile();
        // A folder that does not exist has no usable space either.
        long usableSpace = folder.getUsableSpace();
        if (usableSpace < MIN_FREE_SPACE_BYTES) {
            throw new StorageNotEnoughException(String.format(Locale.UK, "%s has %d bytes left, %d needed",
                    folder, usableSpace, MIN_FREE_SPACE_BYTES));
        }
        CLog.i(CONVERTER_TAG, "setOutputObj - %s : %s", portType, outputFile);
        mOutputFile = outputFile;
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        if (mInputPortType != PORT_TYPE_PICTURE || mOutputPortType != PORT_TYPE_PICTURE_FILE) {
            return picture;
        }
        ImageFile outputFile = mOutputFile;
        if (outputFile == null) {
            CLog.e(CONVERTER_TAG, "processPicture fail - no output file is set");
            mNodeCallback.onError();
            return null;
        }
        try {
            picture.rewind();
            picture.get(outputFile);
            picture.rewind();
        } catch (IOException e) {
            CLog.e(CONVERTER_TAG, "processPicture fail - can't write %s : %s", outputFile, e);
            mNodeCallback.onError();
            return null;
        }
        CLog.i(CONVERTER_TAG, "processPicture - %s into %s", picture, outputFile);
        sendToOutputPort(PORT_TYPE_PICTURE_FILE, ImageFile.wrap(outputFile, picture.getImageInfo()), extraBundle);
        return null;
    }

    @Override
    protected ImageFile processPictureFile(ImageFile pictureFile, ExtraBundle extraBundle) {
        if (mInputPortType != PORT_TYPE_PICTURE_FILE || mOutputPortType != PORT_TYPE_PICTURE) {
            return pictureFile;
        }
        ImageBuffer picture;
        try {
            byte[] bytes = Files.readAllBytes(pictureFile.toPath());
            // A file that did not come from a buffer is taken for an encoded picture.
            ImageInfo imageInfo = pictureFile.getImageInfo() != null ? new ImageInfo(pictureFile.getImageInfo())
                    : new ImageInfo(new Size(0, 0), ImageFormat.JPEG, 0, null, ImageInfo.StrideInfo.EMPTY_STRIDE_INFO);
            picture = ImageBuffer.allocate(bytes.length, imageInfo);
            picture.put(bytes);
            picture.rewind();
        } catch (IOException | IllegalArgumentException e) {
            CLog.e(CONVERTER_TAG, "processPictureFile fail - can't read %s : %s", pictureFile, e);
            mNodeCallback.onError();
            return null;
        }
        CLog.i(CONVERTER_TAG, "processPictureFile - %s into %s", pictureFile, picture);
        sendToOutputPort(PORT_TYPE_PICTURE, picture, extraBundle);
        return null;
    }

    public interface NodeCallback {
        void onError();
    }
}
