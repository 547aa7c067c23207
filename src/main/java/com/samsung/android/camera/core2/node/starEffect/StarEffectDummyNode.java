package com.samsung.android.camera.core2.node.starEffect;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the star effect base when no star effect library is configured: data passes through
 * unchanged.
 */
public class StarEffectDummyNode extends StarEffectNodeBase {
    private static final CLog.Tag STAR_EFFECT_DUMMY_TAG = new CLog.Tag(StarEffectDummyNode.class.getSimpleName());

    public StarEffectDummyNode() {
        super(-1, STAR_EFFECT_DUMMY_TAG, false);
    }
}
