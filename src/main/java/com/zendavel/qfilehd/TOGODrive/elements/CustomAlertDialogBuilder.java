/*
 * Builds its alerts in the light device-default alert theme through the two-argument constructor
 * of AlertDialog.Builder; callers use it exactly like the platform builder.
 */
package com.zendavel.qfilehd.TOGODrive.elements;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog.Builder of the device screens: the same builder in the light device-default dialog
 * theme.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	public CustomAlertDialogBuilder(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
