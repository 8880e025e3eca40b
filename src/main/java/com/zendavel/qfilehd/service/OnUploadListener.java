package com.zendavel.qfilehd.service;

/**
 * Sizes are int, so totals above Integer.MAX_VALUE cannot be reported.
 */
public interface OnUploadListener {
    /**
     * Call back for upload status
     * @param task_id   task id
     * @param total     total size of this upload
     * @param current   uploaded size
     * @param status    upload status
     */
    public void onUpload(int task_id, int total, int current, int status);
}
