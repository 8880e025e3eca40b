/*
 * Callbacks that report the start, cancellation, completion or failure of an item operation.
 */
package com.zendavel.qfilehd.common.util;

public interface ItemProcessListenerInterface {
    void onProcessingStarted();
    void onProcessingCancelled();
    void onProcessingComplete();
    void onProcessingFailed(FailedReason failedReason);
}
