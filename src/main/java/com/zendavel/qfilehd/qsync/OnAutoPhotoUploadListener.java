/*
 * Callback that receives three counts: new data, total to upload, and the number uploaded so far.
 */
package com.zendavel.qfilehd.qsync;

public interface OnAutoPhotoUploadListener {
	public void onAutoPhotoUpload(int newDataCount, int totalUploadCount, int uploadedCount);
}
