/*
 * Stand-in for the vendor framework's effect filter processor, which is not available off the
 * device: it applies the selected SemFilter to an NV21 picture, blended with the original by the
 * "intensity" parameter (0 to 100, 100 when unset), and returns the picture packed.
 */
package com.samsung.android.camera.filter;

public class SemFilterBufferedProcessor {
    private static final int FULL_INTENSITY = 100;

    private SemFilter mFilter;
    private int mIntensity = FULL_INTENSITY;

    public void initialize() {
        mFilter = null;
        mIntensity = FULL_INTENSITY;
    }

    public void setFilter(SemFilter filter) {
        mFilter = filter;
    }

    /**
     * Takes "key=value" pairs separated by commas; only intensity changes the pixels here.
     */
    public void setFilterParameter(String parameter) {
        for (String pair : parameter.split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].trim().equals("intensity")) {
                mIntensity = Math.max(0, Math.min(FULL_INTENSITY, Integer.parseInt(keyValue[1].trim())));
            }
        }
    }

    /**
     * @param format the picture format; 1, NV21, is the only one served here
     * @param flip   not used by this stand-in
     */
    public byte[] processImage(byte[] input, int width, int height, int format, int rowStride, int heightSlice, boolean flip) {
        if (format != 1) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        byte[] output = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            System.arraycopy(input, row * rowStride, output, row * width, width);
        }
        for (int row = 0; row < height / 2; row++) {
            System.arraycopy(input, rowStride * heightSlice + row * rowStride, output, width * height + row * width, width);
        }
        if (mFilter != null) {
            for (int i = 0; i < output.length; i++) {
                int plane = i < width * height ? SemFilter.PLANE_Y : (i % 2 == 0 ? SemFilter.PLANE_V : SemFilter.PLANE_U);
                int sample = output[i] & 0xFF;
                output[i] = (byte) (sample + (mFilter.map(sample, plane) - sample) * mIntensity / FULL_INTENSITY);
            }
        }
        return output;
    }

    public void release() {
        mFilter = null;
    }
}
