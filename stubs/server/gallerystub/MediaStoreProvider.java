/*
 * Stands in for the device's media store (the "media" content provider behind android.provider.MediaStore): the
 * images and video tables of the internal and external volumes, one row per file with its _id, _data (path) and
 * date_modified. A row added by insert is announced to the observers of its table, as the gallery does when a
 * photo is taken. The scan_file call (MediaStore.scanFile) adds the file that it names to the images or video table,
 * by the type its name tells, and answers with the new row's address.
 */
package gallerystub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// Created with a null path, the database lives in memory only, so every row is lost when
		// the process ends, unlike the device's media store, which keeps its rows across restarts.
		db = SQLiteDatabase.create(null);
		return true;
	}

	/** content://media/<volume>/<images|video>/media[/<id>] is the table <volume>_<images|video>. */
	private String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		String table = s.get(0) + "_" + s.get(1);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_modified INTEGER)");
		return table;
	}

	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 3;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (isRow(uri)) {
			selection = "_id = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isRow(uri)) {
			selection = "_id = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		int n = db.delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (isRow(uri)) {
			selection = "_id = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		int n = db.update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
			return super.call(method, arg, extras);
		}
		File file = new File(arg);
		// Any name that guessContentTypeFromName does not type as video, audio and unknown types
		// included, is put in the images table here, where Android's media scanner files such
		// files by their real kind.
		String type = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		Bundle result = new Bundle();
		// MediaStore.scanFile reads the row's address under Intent.EXTRA_STREAM.
		result.putParcelable(Intent.EXTRA_STREAM, insert(type != null && type.startsWith("video/")
				? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().get(1).equals("video") ? "video/*" : "image/*";
	}
}
