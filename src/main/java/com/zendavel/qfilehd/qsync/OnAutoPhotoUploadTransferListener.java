/*
 * Callback that receives an upload index and its transfer progress as a float.
 */
package com.zendavel.qfilehd.qsync;

public interface OnAutoPhotoUploadTransferListener {
	public void onAutoPhotoUploadTransfer(int uploadIndex, float transferProgress);
}
