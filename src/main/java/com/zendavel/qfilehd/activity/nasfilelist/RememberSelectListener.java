/*
 * Copies the dialog checkbox state into the static NasFileListFragment.mRememberSelect. The Yes
 * and No listeners read that field when a button is clicked to decide whether to save the choice.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.widget.CompoundButton;

class RememberSelectListener implements CompoundButton.OnCheckedChangeListener {
	final FileObserverWarningRunnable warningRunnable;

	RememberSelectListener(
			FileObserverWarningRunnable fileObserverWarningRunnable) {
		warningRunnable = fileObserverWarningRunnable;
	}

	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            NasFileListFragment.mRememberSelect = true;
        } else {
            NasFileListFragment.mRememberSelect = false;
        }
    }
}
