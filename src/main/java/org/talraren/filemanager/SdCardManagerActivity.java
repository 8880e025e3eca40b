/*
 * Shows one row for each storage path that exists and sends a tapped card on to a browser screen.
 * onCreate fills the rows from StorageHelper.mPaths. The click listener builds the next intent
 * from mMode, passing on "server", "MODE" and the card path as "FOLDER". It reuses the file
 * manager layout with its own header and without the select button.
 */
package org.talraren.filemanager;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.common.util.StorageHelper;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.globalsettings.ChooseDownloadFolderPathActivity;
import com.zendavel.qfilehd.activity.globalsettings.ChooseSDCardSubFolderDialog;
import com.zendavel.qfilehd.common.CommonActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the storage cards. A tap on a card opens it in FileManagerActivity with the same "MODE"
 * (4: upload from the card, 5: choose the download folder) and "server", the card as "FOLDER".
 * In mode 5 a card the app can't write to (see ChooseSDCardSubFolderDialog.isWritablePath) goes
 * to ChooseDownloadFolderPathActivity instead, which offers the app's own folder on it, and this
 * screen closes (that screen's back reopens it).
 */
public class SdCardManagerActivity extends CommonActivity {

	private static final int MODE_CHOOSE_DOWNLOAD_FOLDER = 5;

	/**
	 * Read from the "MODE" extra, 0 when missing, and passed on unchanged.
	 */
	private int mMode = 0;
	private IconifiedTextListAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_file_manager);
		mMode = getIntent().getIntExtra("MODE", 0);

		((TextView) findViewById(R.id.textView_FileManagerHeader)).setText(R.string.str_sd_card);
		((Button) findViewById(R.id.button_FileManagerSelect)).setVisibility(View.GONE);

		List<IconifiedText> cards = new ArrayList<IconifiedText>();
		StorageHelper.determineStorageOptions();
		// When mPaths is null no rows are added and the empty notice shows.
		if (StorageHelper.mPaths != null) {
			Drawable folderIcon = getResources().getDrawable(R.drawable.ico_folder);
			for (int i = 0; i < StorageHelper.mPaths.length; i++) {
				File card = new File(StorageHelper.mPaths[i]);
				// Paths that don't exist are skipped.
				if (card.exists()) {
					// The card's path also goes into the info field, so the row shows its path
					// where a file row would show a size; the click reads the path back from
					// getAbsolutePath.
					cards.add(new IconifiedText(card.getName(), card.getAbsolutePath(), folderIcon, new Date(card.lastModified()), true, card.getAbsolutePath()));
				}
			}
		}

		mAdapter = new IconifiedTextListAdapter(this);
		mAdapter.setListItems(cards, false);
		ListView listView = (ListView) findViewById(R.id.listView_FileManager);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(cardClickListener);
		listView.setVisibility(cards.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.textView_FileManagerEmpty).setVisibility(cards.size() > 0 ? View.GONE : View.VISIBLE);
	}

	private AdapterView.OnItemClickListener cardClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String cardPath = mAdapter.getItem(position).getAbsolutePath();
			Intent intent = new Intent();
			// Only mode 5 checks writability; in mode 4 every card opens in the browser, writable
			// or not.
			if (mMode == MODE_CHOOSE_DOWNLOAD_FOLDER && !ChooseSDCardSubFolderDialog.isWritablePath(cardPath)) {
				intent.setClass(SdCardManagerActivity.this, ChooseDownloadFolderPathActivity.class);
			} else {
				intent.setClass(SdCardManagerActivity.this, FileManagerActivity.class);
			}
			intent.putExtra("server", SelServer);
			intent.putExtra("MODE", mMode);
			// The card path goes as "FOLDER" to either target, and FileManagerActivity makes it
			// the folder where Back stops.
			intent.putExtra("FOLDER", cardPath);
			startActivity(intent);
			// In mode 4 this screen stays below the browser, so Back from the card's root returns
			// to the card list.
			if (mMode == MODE_CHOOSE_DOWNLOAD_FOLDER) {
				finish();
			}
		}
	};
}
