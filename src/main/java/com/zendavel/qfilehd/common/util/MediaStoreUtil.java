/*
 * Looks up MediaStore records through the ContentResolver, finding either the newest record id in
 * a collection or the file path for a given id. Both queries close their cursor in finally. They
 * return a default, -1 or an empty string, when no row is found or the query fails.
 */
package com.zendavel.qfilehd.common.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zendavel.debugtools.DebugLog;

public class MediaStoreUtil {

    public static int getLatestMediaRecordId(Context context, Uri uri) {
        int mediaRecordId = -1;
        Cursor cursor = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = {MediaStore.MediaColumns._ID};
            // Sorting by _ID in descending order puts the highest id first, so the first row is
            // taken as the latest record.
            String orderBy = String.format("%s DESC", MediaStore.MediaColumns._ID);
            cursor = contentResolver.query(uri, projection, null, null, orderBy);

            if (cursor != null && cursor.moveToFirst()) {
                mediaRecordId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            }

        } catch (Exception e) {
            DebugLog.log(e);
            mediaRecordId = -1;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaRecordId;
    }

    public static String getFilePathById(Context context, Uri uri , int mediaRecordId) {
        String filePath = "";
        Cursor cursor = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
            // Appending the id to the collection URI makes the query target that single record,
            // and its DATA column holds the file path.
            Uri targetUri = ContentUris.withAppendedId(uri, mediaRecordId);
            cursor = contentResolver.query(targetUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }

        } catch (Exception e) {
            DebugLog.log(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }
}
