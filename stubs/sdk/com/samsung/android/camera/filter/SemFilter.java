/*
 * Stand-in for the vendor framework's effect filter, which is not available off the device: a
 * named filter that maps each NV21 sample (luma, or one chroma component) to its filtered value.
 */
package com.samsung.android.camera.filter;

public class SemFilter {
    static final int PLANE_Y = 0;
    static final int PLANE_V = 1;
    static final int PLANE_U = 2;

    private final String mFilterName;
    private final String mPackageName;
    private final SampleMapper mSampleMapper;

    SemFilter(String filterName, String packageName, SampleMapper sampleMapper) {
        mFilterName = filterName;
        mPackageName = packageName;
        mSampleMapper = sampleMapper;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    int map(int sample, int plane) {
        return mSampleMapper.map(sample, plane);
    }

    interface SampleMapper {
        int map(int sample, int plane);
    }
}
