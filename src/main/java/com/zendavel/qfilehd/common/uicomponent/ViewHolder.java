/*
 * Holds one list row's email, copy and delete views, checkbox, path and position.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.view.View;
import android.widget.CheckBox;

public class ViewHolder {
	public View	mbuttonEmail;
	public View	mbuttonCopy;
	public View	mbuttonDelete;
	public CheckBox cBox;
	public String mPath;
	public int position;

}
