package com.samsung.android.camera.core2.node.sceneDetection;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Serves the scene detection base when no scene detection library is configured: data passes
 * through unchanged.
 */
public class SceneDetectionDummyNode extends SceneDetectionNodeBase {
    private static final CLog.Tag SCENE_DETECTION_DUMMY_TAG = new CLog.Tag(SceneDetectionDummyNode.class.getSimpleName());

    public SceneDetectionDummyNode() {
        super(-1, SCENE_DETECTION_DUMMY_TAG, false);
    }
}
