/*
 * A one-method callback that deleteAppServerInfo takes, so the store can report a cancel.
 */
package com.zendavel.shareserverinfo;

/**
 * Told when the user cancels the removal of a shared server profile.
 */
public interface ProcessListenerInterface {
	void onCancelled();
}
