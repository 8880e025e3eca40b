/*
 * Adds setIconResource to AlertDialog.Builder and returns the subclass type, so a chain can keep
 * calling it after setting the icon.
 */
package com.zendavel.qfilehd.common;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's confirmation dialog: an AlertDialog whose builder also takes the icon as a resource.
 */
public class StyledDialog {
	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}

		public Builder setIconResource(int iconId) {
			setIcon(iconId);
			return this;
		}
	}
}
