package com.samsung.android.camera.core2.node;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.nio.ByteBuffer;

/**
 * Draws the app's watermark image into YUV pictures (NV21 layout, before they are encoded), its
 * top-left corner at the padding position in the picture's pixels, blended by the image's alpha.
 * The parts that fall outside the picture are left out. Without an image, and for other formats,
 * the picture passes unchanged. A picture that comes with its own watermark in the bundle (a
 * post-processed one, whose maker has moved on) gets that one.
 */
public class WaterMarkNode extends Node {
    private static final CLog.Tag WATER_MARK_TAG = new CLog.Tag(WaterMarkNode.class.getSimpleName());

    private final NodeCallback mNodeCallback;
    private volatile Bitmap mWaterMarkImage;
    private volatile Point mPaddingPosition = new Point(0, 0);

    public WaterMarkNode(WaterMarkInitParam initParam, NodeCallback nodeCallback) {
        super(140, WATER_MARK_TAG, false);
        ConditionChecker.checkNotNull(nodeCallback, "nodeCallback");
        mNodeCallback = nodeCallback;
        CLog.i(WATER_MARK_TAG, "WaterMarkNode - lensFacing %s",
                initParam.camCapability == null ? null : initParam.camCapability.getLensFacing());
    }

    public Bitmap getWaterMarkImage() {
        return mWaterMarkImage;
    }

    public void setWaterMarkImage(Bitmap waterMarkImage) {
        mWaterMarkImage = waterMarkImage;
    }

    public Point getPaddingPosition() {
        return mPaddingPosition;
    }

    public void setPaddingPosition(Point paddingPosition) {
        mPaddingPosition = paddingPosition == null ? new Point(0, 0) : paddingPosition;
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        Bitmap waterMark = extraBundle.get(ExtraBundle.WATERMARK_DATA_BITMAP);
        if (waterMark == null) {
            waterMark = mWaterMarkImage;
        }
        ImageInfo imageInfo = picture.getImageInfo();
        int format = imageInfo.getFormat();
        if (waterMark == null || (format != ImageFormat.NV21 && format != ImageFormat.YUV_420_888)) {
            CLog.i(WATER_MARK_TAG, "processPicture - nothing to draw : image %s, format 0x%x", waterMark, format);
            return picture;
        }
        if (waterMark.isRecycled() || imageInfo.getSize() == null) {
            CLog.e(WATER_MARK_TAG, "processPicture fail - recycled image %b, size %s", waterMark.isRecycled(), imageInfo.getSize());
            mNodeCallback.onError();
            return null;
        }
        Point position = mPaddingPosition;
        CLog.i(WATER_MARK_TAG, "processPicture - %dx%d image at %s on %s", waterMark.getWidth(), waterMark.getHeight(), position, imageInfo);
        picture.rewind();
        ByteBuffer nv21 = picture.rentByteBuffer();
        try {
            draw(waterMark, position, nv21, new BufferInfo(picture, imageInfo.getSize(), imageInfo.getStrideInfo()));
        } finally {
            picture.returnByteBuffer(nv21);
        }
        return picture;
    }

    /**
     * Blends each watermark pixel into the luma of its picture pixel, and the pixel on even
     * coordinates into the chroma pair (V, U) that its 2x2 block shares.
     */
    private static void draw(Bitmap waterMark, Point position, ByteBuffer nv21, BufferInfo bufferInfo) {
        int chromaStart = bufferInfo.rowStride * bufferInfo.heightSlice;
        int width = waterMark.getWidth();
        int height = waterMark.getHeight();
        int[] pixels = new int[width * height];
        waterMark.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = Math.max(0, -position.y); y < height && position.y + y < bufferInfo.height; y++) {
            for (int x = Math.max(0, -position.x); x < width && position.x + x < bufferInfo.width; x++) {
                int pixel = pixels[y * width + x];
                int alpha = Color.alpha(pixel);
                if (alpha == 0) {
                    continue;
                }
                int px = position.x + x;
                int py = position.y + y;
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // Full-range BT.601, the matrix of camera YUV.
                blend(nv21, py * bufferInfo.rowStride + px, 0.299f * r + 0.587f * g + 0.114f * b, alpha);
                if (px % 2 == 0 && py % 2 == 0) {
                    int chroma = chromaStart + (py / 2) * bufferInfo.rowStride + px;
                    blend(nv21, chroma, 128f + 0.5f * r - 0.418688f * g - 0.081312f * b, alpha);
                    blend(nv21, chroma + 1, 128f - 0.168736f * r - 0.331264f * g + 0.5f * b, alpha);
                }
            }
        }
    }

    private static void blend(ByteBuffer nv21, int index, float value, int alpha) {
        int old = nv21.get(index) & 0xFF;
        int blended = Math.round((value * alpha + old * (255 - alpha)) / 255f);
        nv21.put(index, (byte) Math.max(0, Math.min(255, blended)));
    }

    public static class WaterMarkInitParam {
        public CamCapability camCapability;

        public WaterMarkInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }
    }

    public interface NodeCallback {
        void onError();
    }
}
