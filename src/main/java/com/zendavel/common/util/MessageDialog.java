/*
 * Thin front for DialogManager: the title and message ids are turned into text here, while the
 * button id is passed on as an id.
 */
package com.zendavel.common.util;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Message dialogs given by string resource ids, shown through DialogManager.
 */
public class MessageDialog {

	/**
	 * A separate type so callers need not implement the framework listener; it gets the same
	 * dialog and button index.
	 */
	public interface onClickPositiveButtonListener {
		void onClick(DialogInterface dialog, int which);
	}

	public static void show(Activity activity, int titleResId, int messageResId) {
		DialogManager.showMessageDialog(activity, activity.getString(titleResId), activity.getString(messageResId));
	}

	public static void show(Activity activity, int titleResId, int messageResId, int positiveBtnResId, final onClickPositiveButtonListener listener) {
		DialogManager.showMessageDialog(activity, activity.getString(titleResId), activity.getString(messageResId), positiveBtnResId,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null listener makes the click a no-op here.
						if (listener != null)
							listener.onClick(dialog, which);
					}
				});
	}
}
