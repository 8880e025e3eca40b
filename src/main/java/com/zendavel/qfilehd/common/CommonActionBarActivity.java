/*
 * Base activity with the support action bar that picks up the server passed by the launching
 * intent and offers a helper for hiding menu items.
 */
package com.zendavel.qfilehd.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qfilehd.common.component.Server;

/**
 * Base of the screens with the support action bar. SelServer is the server the screen works for,
 * taken from the "server" extra when the screen is created; mActionBar is the support action bar
 * of the screen (null when the theme has none). mCastManager is set by the players that cast.
 */
public class CommonActionBarActivity extends ActionBarActivity {
	protected Server SelServer = null;
	protected ActionBar mActionBar = null;
	protected ChromeCastManager mCastManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// Without a "server" extra the field becomes null, so subclasses must allow for a
			// missing server.
			SelServer = intent.getParcelableExtra("server");
		}
		mActionBar = getSupportActionBar();
	}

	public Server getServer() {
		return SelServer;
	}

	public void setServer(Server server) {
		SelServer = server;
	}

	/**
	 * Hides every item of the menu, e.g. while a drawer is open.
	 */
	public void hideAllMenuItems(Menu menu) {
		// A null menu is ignored.
		if (menu == null)
			return;
		for (int i = 0; i < menu.size(); i++) {
			// Items are hidden, not removed, so calling setVisible(true) on them brings them back.
			menu.getItem(i).setVisible(false);
		}
	}
}
