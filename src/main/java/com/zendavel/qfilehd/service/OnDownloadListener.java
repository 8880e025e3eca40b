package com.zendavel.qfilehd.service;

/**
 * Sizes are int, so totals above Integer.MAX_VALUE cannot be reported.
 */
public interface OnDownloadListener
{
    /**
     * Call back for download status
     * @param task_id   task id
     * @param total     total size of this download
     * @param current   current download size
     * @param status    download status
     */
    public void onDoanload(int task_id, int total, int current, int status);
}
