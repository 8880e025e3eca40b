/*
 * Base activity without an action bar that reads the server from the launching intent, with
 * getServer and setServer wrapping the same field.
 */
package com.zendavel.qfilehd.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.qfilehd.common.component.Server;

/**
 * Base of the plain (no action bar) screens. SelServer is the server the screen works for, taken
 * from the "server" extra when the screen is created; subclasses read and replace it directly.
 */
public class CommonActivity extends Activity {
	protected Server SelServer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing "server" extra leaves the field null, and subclasses must allow for that.
			SelServer = intent.getParcelableExtra("server");
		}
	}

	public Server getServer() {
		return SelServer;
	}

	public void setServer(Server server) {
		SelServer = server;
	}
}
