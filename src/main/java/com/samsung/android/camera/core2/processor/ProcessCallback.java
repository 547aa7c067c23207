package com.samsung.android.camera.core2.processor;

import android.net.Uri;

import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;

/**
 * What the post processor reports about a sequence, by its id. For each sequence
 * onDraftPictureSaved comes before onRequestCollectionCompleted, and the sequence ends with
 * onProcessCompleted or onProcessError.
 */
public interface ProcessCallback {
    void onProcessProgress(ProcessResult<ImageBuffer> processResult, int progress);

    void onProcessError(int sequenceId);

    /**
     * Every picture of the sequence, the draft included, has been taken in.
     */
    void onRequestCollectionCompleted(int sequenceId);

    /**
     * @param draftUri the MediaStore item of the draft; null from R on, where the draft is only in
     *                 the vendor media database.
     */
    void onDraftPictureSaved(int sequenceId, Uri draftUri, File resultFile);

    void onProcessCompleted(ProcessResult<ImageBuffer> processResult, File resultFile);
}
