/*
 * Expands capture targets into a list of built CaptureRequests whose length equals the largest
 * requested count. Each target carries a usage, an output Surface, a count and a map of
 * CaptureRequest.Builders. createCaptureRequestGroup makes one CaptureRequestBuilder slot per
 * index, places each target into slots according to the policy, then has each slot build its
 * request. A slot picks a builder from its map using the device id and the physical camera ids of
 * its surfaces. It adds its surfaces, stamps the build number, builds, and removes the surfaces
 * again. The group keeps the slots and their built requests in the same index order.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

class CamDeviceCaptureRequestGroup {
    /**
     * Usages are ordered by value so that putRequestTarget can keep the highest one with a plain
     * numeric comparison: PICTURE above RECORD above PREVIEW.
     */
    static final int USAGE_PREVIEW = 0x0;
    static final int USAGE_RECORD = 0x1;
    static final int USAGE_PICTURE = 0x2;

    static final int POLICY_DISPERSION = 0x0;
    static final int POLICY_CONCENTRATION = 0x1;

    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceCaptureRequestGroup.class.getSimpleName());
    /**
     * Resolved by reflection once, when the class loads. If lookup fails it stays null, and a
     * high-speed build then hits a NullPointerException at invoke, which is rethrown as
     * InvalidOperationException.
     */
    private static Method METHOD_SET_PART_OF_CHS_REQUEST_LIST;

    static {
        try {
            METHOD_SET_PART_OF_CHS_REQUEST_LIST =
                    CaptureRequest.Builder.class.getDeclaredMethod("setPartOfCHSRequestList", boolean.class);
            METHOD_SET_PART_OF_CHS_REQUEST_LIST.setAccessible(true);
        } catch (NoSuchMethodException e) {
            CLog.e(TAG, "METHOD invoke is failed : " + e);
        }
    }

    private final List<CaptureRequest> mCaptureRequestList;
    private final List<CaptureRequestBuilder> mCaptureRequestBuilderList;

    private CamDeviceCaptureRequestGroup(List<CaptureRequest> captureRequest, List<CaptureRequestBuilder> captureRequestBuilderList) {
        mCaptureRequestList = captureRequest;
        mCaptureRequestBuilderList = captureRequestBuilderList;
    }

    static CamDeviceCaptureRequestGroup createCaptureRequestGroup(List<CaptureRequestTarget> requestTargetList, int policy, long requestBuildNumber, boolean isHighSpeedRequests) {
        ConditionChecker.checkNotEmpty(requestTargetList, "requestTargetList");

        // maxRequestCount becomes the largest count, and null entries are rejected. If every count
        // is zero or less, no slots are made and the group holds empty lists.
        int maxRequestCount = 0;
        for (CaptureRequestTarget requestTarget : requestTargetList) {
            if (requestTarget == null) {
                throw new IllegalArgumentException("createCaptureRequestGroup fail - requestTarget in requestTargetList is null");
            }
            if (maxRequestCount < requestTarget.mRequestCount) {
                maxRequestCount = requestTarget.mRequestCount;
            }
        }

        final List<CaptureRequestBuilder> captureRequestBuilderList = new ArrayList<>(maxRequestCount);
        for (int i = 0; i < maxRequestCount; i++) {
            captureRequestBuilderList.add(new CaptureRequestBuilder(i));
        }

        switch (policy) {
            case POLICY_DISPERSION:
                for (CaptureRequestTarget requestTarget : requestTargetList) {
                    if (requestTarget.mRequestCount <= 0) {
                        continue;
                    }

                    // distribute uniform interval according to requestCount
                    final int iterInterval = maxRequestCount / requestTarget.mRequestCount;
                    for (int i = 0, j = 0; i < requestTarget.mRequestCount;
                         i++, j += iterInterval) {
                        captureRequestBuilderList.get(j).putRequestTarget(requestTarget);
                    }
                }
                break;

            // Each target fills slots 0 to count-1, so slot 0 receives every target with a count
            // of at least 1.
            case POLICY_CONCENTRATION:
                for (CaptureRequestTarget requestTarget : requestTargetList) {
                    for (int i = 0; i < requestTarget.mRequestCount; i++) {
                        captureRequestBuilderList.get(i).putRequestTarget(requestTarget);
                    }
                }
                break;

            default:
                throw new IllegalArgumentException(String.format(Locale.UK,
                        "createCaptureRequestGroup fail - policy(%d) is not supported", policy));
        }

        // Under either policy the target with the largest count lands in every slot, so no slot is
        // left without surfaces. A null builder map still makes buildCaptureRequest throw.
        final List<CaptureRequest> captureRequestList = new ArrayList<>();
        for (CaptureRequestBuilder requestBuilder : captureRequestBuilderList) {
            captureRequestList.add(requestBuilder.buildCaptureRequest(requestBuildNumber, isHighSpeedRequests));
        }

        return new CamDeviceCaptureRequestGroup(captureRequestList, captureRequestBuilderList);
    }

    List<CaptureRequestBuilder> getCaptureRequestBuilderList() {
        return mCaptureRequestBuilderList;
    }

    List<CaptureRequest> getCaptureRequestList() {
        return mCaptureRequestList;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(String.format(Locale.UK, "%s - ",
                getClass().getSimpleName()));

        if (mCaptureRequestBuilderList.isEmpty()) {
            stringBuilder.append("empty");
        } else {
            for (CaptureRequestBuilder requestBuilder : mCaptureRequestBuilderList) {
                stringBuilder.append(String.format(Locale.UK, "[%s] ",
                        Objects.toString(requestBuilder)));
            }
            // Removes the space that follows the last "[...]" entry.
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }
        return stringBuilder.toString();
    }

    static class CaptureRequestTarget {
        /**
         * Keyed by a pair of the logical camera id and a set of physical camera ids, matching the
         * lookup key built in buildCaptureRequest.
         */
        private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mBuilderMap;
        private CamDevice mCamDevice;
        private final int mUsage;
        private final Surface mTarget;
        private final int mRequestCount;

        CaptureRequestTarget(CamDevice camDevice, Map<Pair<String, Set<String>>,
                CaptureRequest.Builder> builderMap, int usage, Surface target, int requestCount) {
            super();

            mCamDevice = camDevice;
            mBuilderMap = builderMap;
            mUsage = usage;
            mTarget = target;
            mRequestCount = requestCount;
        }
    }

    static class CaptureRequestBuilder {
        private final int mIndex;

        /**
         * A set, so a Surface that arrives from two targets is added to the request only once.
         */
        private final Set<Surface> mTargetSet = new HashSet<>();

        private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mBuilderMap;

        private int mBuilderUsage;

        private CamDevice mCamDevice;

        private CaptureRequestBuilder(int index) {
            super();

            mIndex = index;
            mBuilderUsage = USAGE_PREVIEW;
        }

        int getBuilderUsage() {
            return mBuilderUsage;
        }

        int getIndex() {
            return mIndex;
        }

        int getTargetCount() {
            return mTargetSet.size();
        }

        Set<Surface> getTargets() {
            return Collections.unmodifiableSet(mTargetSet);
        }

        /**
         * The steps run in a fixed order: add surfaces, set the CHS flag, stamp the build number,
         * build, remove the surfaces, then clear the flag. This leaves the shared builder without
         * this slot's surfaces and flag, so the next slot that picks the same builder does not
         * inherit them.
         */
        private CaptureRequest buildCaptureRequest(long requestBuildNumber, boolean isHighSpeedRequests) {
            if (mBuilderMap == null) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "buildCaptureRequest fail - index %d, builderMap(usage %d) is null", mIndex, mBuilderUsage));
            }

            if (mTargetSet.isEmpty()) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "buildCaptureRequest fail - index %d, targetSet is empty", mIndex));
            }

            List<Pair<OutputConfiguration, String>> outputConfigList =
                    mCamDevice.getOutputConfigurationList();
            // Physical ids are sorted with NumComparator, and surfaces without a physical id add
            // nothing. If no surface has one, the lookup key carries null instead of an empty set.
            Set<String> physicalIds = new TreeSet<>(new StringUtils.NumComparator());
            for (Surface target : mTargetSet) {
                String physicalId = CamDeviceUtils.getPhysicalId(outputConfigList, target);
                if (physicalId != null) {
                    physicalIds.add(physicalId);
                }
            }
            CaptureRequest.Builder builder = SemCaptureRequest.findBuilder(mBuilderMap,
                    new Pair<>(mCamDevice.getId(), physicalIds.isEmpty() ? null : physicalIds));
            if (builder == null) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "buildCaptureRequest fail - index %d, builder(usage %d) is null", mIndex, mBuilderUsage));
            }

            for (Surface target : mTargetSet) {
                builder.addTarget(target);
            }

            if (isHighSpeedRequests) {
                try {
                    METHOD_SET_PART_OF_CHS_REQUEST_LIST.invoke(builder, true);
                } catch (InvocationTargetException e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e.getTargetException()));
                } catch (Exception e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e));
                }
            }

            // The build number is written through the builder map for this device id before
            // build(), so the built request carries it.
            SemCaptureRequest.set(mBuilderMap, mCamDevice.getId(), SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, requestBuildNumber);
            CaptureRequest captureRequest = builder.build();
            for (Surface target : mTargetSet) {
                builder.removeTarget(target);
            }

            if (isHighSpeedRequests) {
                try {
                    METHOD_SET_PART_OF_CHS_REQUEST_LIST.invoke(builder, false);
                } catch (InvocationTargetException e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e.getTargetException()));
                } catch (Exception e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e));
                }
            }
            return captureRequest;
        }

        /**
         * The slot keeps the map of its highest-usage target, and the first target always sets it
         * because the map starts null. For example, PREVIEW then PICTURE gives PICTURE's map,
         * while PICTURE then RECORD keeps PICTURE's. On equal usage the first map stays. The
         * device is always taken from the most recent target.
         */
        private void putRequestTarget(CaptureRequestTarget requestTarget) {
            if (mBuilderUsage < requestTarget.mUsage || mBuilderMap == null) {
                mBuilderUsage = requestTarget.mUsage;
                mBuilderMap = requestTarget.mBuilderMap;
            }

            mCamDevice = requestTarget.mCamDevice;
            mTargetSet.add(requestTarget.mTarget);
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - index %d, builderUsage %d, targetCount %d",
                    getClass().getSimpleName(), mIndex, mBuilderUsage, mTargetSet.size());
        }
    }
}
