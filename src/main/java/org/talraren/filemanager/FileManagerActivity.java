/*
 * Browses local folders below a fixed root and acts on a tapped file according to the launch mode.
 * onCreate reads the extras, loads the mime table and starts the first scan. browseTo cancels any
 * running DirectoryScanner and starts a new one; its message 500 rebuilds the adapter in
 * showDirectoryContents, while its 502 messages only redraw, because the thumbnail is already set
 * on the shared item. mCurrentDirectory changes at once in browseTo, but the rows change only when
 * the listing arrives. Taps, Back and the select button all read mCurrentDirectory and mMode, and
 * the mode never changes after onCreate.
 */
package org.talraren.filemanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Browser of a local folder and the folders below it. It starts in the "FOLDER" extra, or in the
 * download folder when there is none, and never goes above that folder. A tap on a folder opens
 * it; a tap on a file depends on "MODE":
 * 0 and 4 (upload from the download folder or an SD card): the file is queued for upload to the
 * "server" extra's current NAS folder and the upload center opens;
 * 1 (local download folder, "limit" and "header" extras): the file is opened, or, when the screen
 * was started for a result (a pick for another app), returned as the result's data Uri;
 * 5 (choosing the download folder): files are only shown; the select button stores the folder
 * shown as the download folder and returns it (the result's "FOLDER" extra and data Uri).
 */
public class FileManagerActivity extends CommonActivity {

	private static final int MODE_UPLOAD_FROM_DOWNLOAD_FOLDER = 0;
	private static final int MODE_LOCAL_FOLDER = 1;
	private static final int MODE_UPLOAD_FROM_SD_CARD = 4;
	private static final int MODE_CHOOSE_DOWNLOAD_FOLDER = 5;

	/**
	 * Taken from the "MODE" extra and 0 when the extra is missing, so an intent without it behaves
	 * as an upload from the download folder.
	 */
	private int mMode = MODE_UPLOAD_FROM_DOWNLOAD_FOLDER;
	/**
	 * Back never climbs above this folder; it is set once in onCreate.
	 */
	private File mRootDirectory = null;
	private File mCurrentDirectory = null;
	/**
	 * Left null when the mime table can't be parsed, and the scanner then makes no thumbnails.
	 */
	private MimeTypes mMimeTypes = null;
	private DirectoryScanner mDirectoryScanner = null;
	private List<IconifiedText> mDirectoryEntries = new ArrayList<IconifiedText>();

	private TextView mPathTextView = null;
	private ListView mListView = null;
	private TextView mEmptyTextView = null;
	private IconifiedTextListAdapter mAdapter = null;

	/**
	 * Created on the UI thread with the activity, so scanner messages are handled there and can
	 * touch the views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 500:
					showDirectoryContents((DirectoryContents) msg.obj);
					break;
				case 502:
					// An image got its thumbnail.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_file_manager);

		Intent intent = getIntent();
		mMode = intent.getIntExtra("MODE", MODE_UPLOAD_FROM_DOWNLOAD_FOLDER);
		String folder = intent.getStringExtra("FOLDER");
		// A missing "FOLDER" extra falls back to SystemConfig.getDownloadPath.
		mRootDirectory = new File(folder != null ? folder : SystemConfig.getDownloadPath(this));
		mCurrentDirectory = mRootDirectory;

		// The table must be loaded before browseTo, which hands it to the first scanner.
		getMimeTypes();

		String header = intent.getStringExtra("header");
		if (header != null) {
			((TextView) findViewById(R.id.textView_FileManagerHeader)).setText(header);
		}
		String limit = intent.getStringExtra("limit");
		if (limit != null) {
			showFolderSize(limit);
		}

		Button selectButton = (Button) findViewById(R.id.button_FileManagerSelect);
		// The select button appears only in mode 5; its listener is set in every mode, but it
		// can't be reached while the button is gone.
		selectButton.setVisibility(mMode == MODE_CHOOSE_DOWNLOAD_FOLDER ? View.VISIBLE : View.GONE);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseFolder();
			}
		});

		mPathTextView = (TextView) findViewById(R.id.textView_FileManagerPath);
		mEmptyTextView = (TextView) findViewById(R.id.textView_FileManagerEmpty);
		mListView = (ListView) findViewById(R.id.listView_FileManager);
		mListView.setOnItemClickListener(itemClickListener);

		// The upload service binds in the background; starting it now has it ready for the tap.
		if ((mMode == MODE_UPLOAD_FROM_DOWNLOAD_FOLDER || mMode == MODE_UPLOAD_FROM_SD_CARD) && CommonResource.getUploadService() == null) {
			CommonResource.startUploadService(this);
		}

		// The first scan starts only after the views are found, since browseTo writes the path
		// text and the listing fills mListView.
		browseTo(mCurrentDirectory);
	}

	@Override
	protected void onDestroy() {
		if (mDirectoryScanner != null) {
			// The running scan posts no further listing or thumbnail to this finished screen.
			mDirectoryScanner.cancel = true;
		}
		super.onDestroy();
	}

	/**
	 * Back goes up one folder, and leaves the screen from the starting folder.
	 */
	@Override
	public void onBackPressed() {
		// File.equals compares paths, so climbing back up matches the root. A null parent, at the
		// file system root, also leaves the screen instead of failing.
		if (!mCurrentDirectory.equals(mRootDirectory) && mCurrentDirectory.getParentFile() != null) {
			browseTo(mCurrentDirectory.getParentFile());
		} else {
			super.onBackPressed();
		}
	}

	private void getMimeTypes() {
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		try {
			// On a parse error the exception is only logged and mMimeTypes stays null.
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Shows "limit / Used size" for the download folder; the size is added up off the UI thread.
	 */
	private void showFolderSize(final String limit) {
		final TextView sizeTextView = (TextView) findViewById(R.id.textView_FileManagerSize);
		final File folder = mRootDirectory;
		new Thread(new Runnable() {
			public void run() {
				// Adds up every file below the root, which is why it runs on a worker thread.
				long size = org.talraren.util.FileSizeConvert.getFileSize(folder);
				final String sizeString = limit + " / " + getString(R.string.used) + " "
						+ com.zendavel.common.util.FileSizeConvert.convertToStringRepresentation(size);
				// A TextView may be changed only on the UI thread, so the finished text is posted
				// back there.
				runOnUiThread(new Runnable() {
					public void run() {
						sizeTextView.setText(sizeString);
					}
				});
			}
		}).start();
	}

	private void browseTo(File directory) {
		// Cancelling the previous scanner first keeps its late listing from overwriting the folder
		// asked for now.
		if (mDirectoryScanner != null) {
			mDirectoryScanner.cancel = true;
		}
		mCurrentDirectory = directory;
		mPathTextView.setText(directory.getAbsolutePath());
		// No writable or folder-only filtering is applied, so every subfolder and file that can be
		// read is listed.
		mDirectoryScanner = new DirectoryScanner(directory, this, mHandler, mMimeTypes, "", false, false);
		mDirectoryScanner.start();
	}

	/**
	 * Folders first, then files. An empty folder shows the empty notice instead of the list.
	 */
	private void showDirectoryContents(DirectoryContents contents) {
		// Cleared because the scan has finished, so a later browseTo does not flag a thread that
		// already ended.
		mDirectoryScanner = null;
		mDirectoryEntries = new ArrayList<IconifiedText>();
		// Rows are ordered as SD card entries, then folders, then files, each group already sorted
		// by the scanner.
		mDirectoryEntries.addAll(contents.listSdCard);
		mDirectoryEntries.addAll(contents.listDir);
		mDirectoryEntries.addAll(contents.listFile);

		// A fresh adapter is made per listing; its rows are the items in mDirectoryEntries, which
		// 502 thumbnails update in place.
		mAdapter = new IconifiedTextListAdapter(this);
		mAdapter.setListItems(mDirectoryEntries, mListView.hasTextFilter());
		mListView.setAdapter(mAdapter);
		mListView.setVisibility(mDirectoryEntries.size() > 0 ? View.VISIBLE : View.GONE);
		mEmptyTextView.setVisibility(mDirectoryEntries.size() > 0 ? View.GONE : View.VISIBLE);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			IconifiedText item = mAdapter.getItem(position);
			// The file is rebuilt from the folder shown and the row's name, not from the item's
			// stored path.
			File file = FileUtils.getFile(mCurrentDirectory.getAbsolutePath(), item.getText());
			// Folders open in every mode. In mode 5 none of the file branches match, so a tap on a
			// file does nothing.
			if (file.isDirectory()) {
				browseTo(file);
			} else if (getCallingActivity() != null && mMode == MODE_LOCAL_FOLDER) {
				Intent result = new Intent();
				result.setData(FileUtils.getUri(file));
				setResult(RESULT_OK, result);
				finish();
			} else if (mMode == MODE_UPLOAD_FROM_DOWNLOAD_FOLDER || mMode == MODE_UPLOAD_FROM_SD_CARD) {
				uploadFile(file);
			} else if (mMode == MODE_LOCAL_FOLDER) {
				openFile(file);
			}
		}
	};

	private void openFile(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileUtils.getUri(file), mMimeTypes.getMimeType(file.getName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the Uri and type, a short toast is shown instead of a crash.
			Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Queues the file on the upload service for the current NAS folder, starts the service and
	 * opens the upload center. While the service is still binding the tap does nothing.
	 */
	private void uploadFile(File file) {
		UploadService uploadService = CommonResource.getUploadService();
		if (uploadService == null) {
			DebugLog.log("Upload service not bound yet");
			return;
		}
		// A persisted upload list is dropped before the first item goes into an empty queue.
		if (uploadService.getUploadList().size() == 0) {
			getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE).edit().clear().commit();
		}
		uploadService.addUploadItem(SelServer, FileItem.valueOf(file), CommonResource.getCurrentFolderPath(), true);

		Intent intentUploadService = new Intent();
		intentUploadService.putExtra("server", SelServer);
		intentUploadService.setClass(this, UploadService.class);
		// The service is started only after the item is queued, with the same server extra.
		startService(intentUploadService);

		Intent intentUploadCenter = new Intent();
		intentUploadCenter.setClass(this, UploadCenter.class);
		startActivity(intentUploadCenter);
		// finish closes the browser, so Back from the upload center does not return to it.
		finish();
	}

	/**
	 * Stores the folder shown, with a trailing "/", as the download folder and returns it.
	 */
	private void chooseFolder() {
		// For example, "/storage/sdcard1/Download" is stored and returned as
		// "/storage/sdcard1/Download/", while the data Uri is built from the File without the
		// slash.
		String folderPath = mCurrentDirectory.getAbsolutePath() + "/";
		SharedPreferences.Editor editor = getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(SystemConfig.PREFERENCES_DOWNLOAD_FOLDER_PATH, folderPath);
		// commit writes synchronously, so the stored path is in place before the screen finishes
		// with its result.
		editor.commit();

		Intent result = new Intent();
		result.putExtra("FOLDER", folderPath);
		result.setData(Uri.fromFile(mCurrentDirectory));
		setResult(RESULT_OK, result);
		finish();
	}
}
