/*
 * Contract for a long-running task that can be polled, cancelled and drawn.
 */
package com.zendavel.qfilehd.common.backgroundtask;

public interface BackgroundTask {
	public void queryStatus();
	public void cancel();
	public BackgroundTaskItemDrawer getItemDrawer();
}
