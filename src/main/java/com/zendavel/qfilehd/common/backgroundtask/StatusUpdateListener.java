/*
 * Callback receiving a task whose status or list membership just changed.
 */
package com.zendavel.qfilehd.common.backgroundtask;

public interface StatusUpdateListener {
	public void onUpdate(BackgroundTask task);
}
