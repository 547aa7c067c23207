/*
 * Stand-in for the vendor's animated-GIF encoder, which is not available off the device. It
 * encodes for real, through the JDK's ImageIO GIF writer: start opens the file, each addFrameTP
 * writes one frame (synchronously; the thread-pool size, dither and write function settings are
 * not used, ImageIO picks the palette), and finish closes the file. The delay is taken in
 * milliseconds; a repeat count of 0 loops for ever and a negative one writes no loop block.
 */
package com.quramsoft.agifEncoder;

import android.graphics.Bitmap;

import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class QuramAGIFEncoder {
    private static final String[] DISPOSAL_METHODS = {"none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious"};

    private int mDelayMs;
    private int mDispose;
    private int mLeft;
    private int mTop;
    private int mRepeat = -1;
    private int mGlobalWidth;
    private int mGlobalHeight;
    private int mWidth;
    private int mHeight;
    private int mTransparent = -1;
    private ImageWriter mWriter;
    private ImageOutputStream mOutput;
    private boolean mFirstFrame;

    public void setMaxTaskTP(int maxTask) {
    }

    public void setDelay(int delayMs) {
        mDelayMs = delayMs;
    }

    public void setDispose(int dispose) {
        mDispose = dispose;
    }

    public void setPosition(int left, int top) {
        mLeft = left;
        mTop = top;
    }

    public void setRepeat(int repeat) {
        mRepeat = repeat;
    }

    public void setGlobalSize(int width, int height) {
        mGlobalWidth = width;
        mGlobalHeight = height;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setTransparent(int color) {
        mTransparent = color;
    }

    public void setWriteFunc(int writeFunc) {
    }

    public void setDither(int dither) {
    }

    public synchronized boolean start(String filePath) {
        try {
            mWriter = ImageIO.getImageWritersByFormatName("gif").next();
            mOutput = ImageIO.createImageOutputStream(new File(filePath));
            mWriter.setOutput(mOutput);
            IIOMetadata streamMetadata = mWriter.getDefaultStreamMetadata(null);
            String format = streamMetadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) streamMetadata.getAsTree(format);
            IIOMetadataNode screen = child(root, "LogicalScreenDescriptor");
            screen.setAttribute("logicalScreenWidth", String.valueOf(mGlobalWidth));
            screen.setAttribute("logicalScreenHeight", String.valueOf(mGlobalHeight));
            streamMetadata.setFromTree(format, root);
            mWriter.prepareWriteSequence(streamMetadata);
            mFirstFrame = true;
            return true;
        } catch (IOException | RuntimeException e) {
            // Frees the writer and closes the file; the sequence never began, so finish fails.
            finish();
            return false;
        }
    }

    public synchronized boolean addFrameTP(Bitmap bitmap) {
        if (mWriter == null) {
            return false;
        }
        try {
            int[] pixels = new int[mWidth * mHeight];
            bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            BufferedImage image = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, mWidth, mHeight, pixels, 0, mWidth);

            IIOMetadata metadata = mWriter.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            IIOMetadataNode descriptor = child(root, "ImageDescriptor");
            descriptor.setAttribute("imageLeftPosition", String.valueOf(mLeft));
            descriptor.setAttribute("imageTopPosition", String.valueOf(mTop));
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            control.setAttribute("disposalMethod", DISPOSAL_METHODS[Math.max(0, Math.min(3, mDispose))]);
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", mTransparent >= 0 ? "TRUE" : "FALSE");
            control.setAttribute("transparentColorIndex", String.valueOf(Math.max(0, mTransparent)));
            control.setAttribute("delayTime", String.valueOf(mDelayMs / 10));
            if (mFirstFrame && mRepeat >= 0) {
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, (byte) (mRepeat & 0xFF), (byte) ((mRepeat >> 8) & 0xFF)});
                child(root, "ApplicationExtensions").appendChild(loop);
            }
            metadata.setFromTree(format, root);
            mWriter.writeToSequence(new IIOImage(image, null, metadata), null);
            mFirstFrame = false;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public synchronized boolean finish() {
        if (mWriter == null) {
            return false;
        }
        try (ImageOutputStream output = mOutput) {
            mWriter.endWriteSequence();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            mWriter.dispose();
            mWriter = null;
            mOutput = null;
        }
    }

    /**
     * The child of the metadata tree with the given name, added when the tree has none.
     */
    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) {
                return (IIOMetadataNode) node;
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        parent.appendChild(node);
        return node;
    }
}
