/*
 * Renders a background task as a reusable list row and as a detail view, using a supplied context.
 */
package com.zendavel.qfilehd.common.backgroundtask;

import android.content.Context;
import android.view.View;

public interface BackgroundTaskItemDrawer {
	public void setContext(Context context);
	public void setView(View view);
	public View draw();
	public View drawDetail();
}
