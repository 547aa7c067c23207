/*
 * Stand-in for the vendor framework's effect filter list, which is not available off the device.
 * It serves three basic filters (grey, sepia, negative) and one face filter that leaves the
 * pixels as they are (there is no face model here); there are no user-generated filters.
 */
package com.samsung.android.camera.filter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SemFilterManager {
    public static final String BASIC_FILTER_PACKAGE = "com.samsung.android.camera.filter.basic";

    private static final int FILTER_TYPE_BASIC = 100;
    private static final int FILTER_TYPE_FACIAL = 101;

    /**
     * Sepia keeps the luma and gives every pixel the chroma of a mid-grey sepia tone.
     */
    private static final int SEPIA_U = 106;
    private static final int SEPIA_V = 143;

    public SemFilterManager(Context context) {
    }

    public List<SemFilter> getAvailableFilters(int filterType) {
        List<SemFilter> filters = new ArrayList<>();
        if (filterType == FILTER_TYPE_BASIC) {
            filters.add(new SemFilter("grey", BASIC_FILTER_PACKAGE,
                    (sample, plane) -> plane == SemFilter.PLANE_Y ? sample : 128));
            filters.add(new SemFilter("sepia", BASIC_FILTER_PACKAGE,
                    (sample, plane) -> plane == SemFilter.PLANE_Y ? sample : plane == SemFilter.PLANE_U ? SEPIA_U : SEPIA_V));
            filters.add(new SemFilter("negative", BASIC_FILTER_PACKAGE, (sample, plane) -> 255 - sample));
        } else if (filterType == FILTER_TYPE_FACIAL) {
            filters.add(new SemFilter("face_shape_correction", BASIC_FILTER_PACKAGE, (sample, plane) -> sample));
        }
        return filters;
    }
}
