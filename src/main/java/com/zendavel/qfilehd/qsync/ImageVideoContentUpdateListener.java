/*
 * Callback that receives the observer, a new media row id and that row's file path.
 */
package com.zendavel.qfilehd.qsync;

public interface ImageVideoContentUpdateListener {
	public void notifyImageVideoContentChanged(QsyncMediaTableObserver qsyncImageVideoTableObserver, int mediaId, String filePath);
}
