/*
 * Serves one file per URI by taking the URI's path as an absolute file path. openFile hands out a
 * read-only descriptor, query reports the file's name and size, and getType looks its name up in a
 * MIME table. insert, delete and update change nothing.
 */
package com.zendavel.qfilehd.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.talraren.filemanager.util.MimeTypeParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves, read-only, the file that a pick (ACTION_GET_CONTENT) downloaded to the tmp folder and returned to the
 * caller as content://com.qnaphd.qfile<absolute path of the file>.
 */
public class DownloadedFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// There is nothing to set up, and true tells Android the provider loaded.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode asked for is ignored, so even a "w" request gets a read-only descriptor. A
		// missing file makes open throw FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	// The type comes from the file name by the app's mime table (res/xml/mimetypes.xml).
	@Override
	public String getType(Uri uri) {
		try {
			// The mime table is parsed again on every call. For a path ending in /tmp/report.pdf,
			// "report.pdf" is the name looked up.
			return new MimeTypeParser().fromXmlResource(getContext().getResources().getXml(R.xml.mimetypes))
					.getMimeType(uri.getLastPathSegment());
		} catch (XmlPullParserException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}
		// This is reached only when the table cannot be read, and null means the type is unknown.
		return null;
	}

	// One row with the name and size of the file, whatever the projection asks.
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = new File(uri.getPath());
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		// For a file that does not exist, length() gives 0, so the row still appears, with size 0.
		cursor.addRow(new Object[] {file.getName(), file.length()});
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This and the two methods below make no change: null and 0 mean nothing was inserted,
		// deleted or updated.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
