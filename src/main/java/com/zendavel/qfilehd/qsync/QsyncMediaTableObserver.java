/*
 * Watches a content URI and reports the newest row whenever its id rises above the highest id seen
 * so far. The constructor records the current highest _ID. Each onChange queries that value again
 * and, only if it grew, reads the DATA path of that row and passes the id and path to the
 * listener. mMaxId is the only state carried from one call to the next.
 */
package com.zendavel.qfilehd.qsync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.zendavel.debugtools.DebugLog;

public class QsyncMediaTableObserver extends ContentObserver {
    private Uri                 mUri;
    private Context				mContext;
    /**
     * Highest _ID seen so far; -1 means no row, which is also the value an empty table yields.
     */
    private int					mMaxId = -1;
    private ImageVideoContentUpdateListener		mImageVideoContentUpdateListener;

    public QsyncMediaTableObserver(Handler handler) {
        super(handler);
    }

    public QsyncMediaTableObserver(Handler handler,
                                   Context context,
                                   Uri uri,
                                   ImageVideoContentUpdateListener imageVideoContentUpdateListener) {
        this(handler);
        mContext = context;
        mUri = uri;
        mImageVideoContentUpdateListener = imageVideoContentUpdateListener;
        // mMaxId is always -1 at this point, because the field initializer has run and the
        // one-argument constructor leaves it unchanged, so the baseline query always runs and rows
        // present at construction are not reported.
        if(mMaxId < 0) {
        	mMaxId = getLatestMediaRecordId();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // database change
        int latestMediaId = getLatestMediaRecordId();
        DebugLog.log("latestMediaId: " + latestMediaId + ", mMaxId: " + mMaxId);
        // For example, with mMaxId 120, a latest id of 119 sets mMaxId to 119 and returns without
        // notifying, while a latest id of 121 goes on to the path lookup.
        if(latestMediaId <= mMaxId) {
        	mMaxId = latestMediaId;
        	return;
        }
        // Must be set before the path lookup, because that method builds its URI from mMaxId.
        mMaxId = latestMediaId;
        
        String filePath = getLatestCapturedRecordFilePath();
        
        DebugLog.log("filePath: " + filePath);
        if(filePath.length() > 0 &&
           mImageVideoContentUpdateListener != null) {
            // Only the highest id is reported, even if several rows appeared before this callback
            // ran.
            mImageVideoContentUpdateListener.notifyImageVideoContentChanged(this, mMaxId, filePath);
        }
    }

    public Uri getUri() {
        return mUri;
    }

    private int getLatestMediaRecordId() {
    	ContentResolver contentResolver = mContext.getContentResolver();
        String[] columns = {MediaStore.MediaColumns._ID};
        Cursor cursor = contentResolver.query(mUri, 
        									  columns, 
        									  null, 
        									  null, 
        									  MediaStore.MediaColumns._ID + " DESC");
        int id = -1;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
            	id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            }
            cursor.close();
        }
        return id;
    }
    
    private String getLatestCapturedRecordFilePath() {
    	ContentResolver contentResolver = mContext.getContentResolver();
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        // Appends the id to the table URI, so id 121 gives a URI ending in /121 that selects that
        // single row.
        Uri image = ContentUris.withAppendedId(mUri, mMaxId);
        Cursor cursor = contentResolver.query(image, 
        									  columns, 
        									  null, 
        									  null, 
        									  null);
        // Stays empty when the query returns null or no row; onChange then skips the listener.
        String filePath = "";
        if(cursor != null) {
            if(cursor.moveToFirst()) {
            	filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return filePath;
    }
}
