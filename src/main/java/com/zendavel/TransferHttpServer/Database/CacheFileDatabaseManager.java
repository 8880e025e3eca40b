/*
 * A single process-wide instance holds one CacheFileDBHelper and reference-counts a shared
 * writable database. initializeInstance must run before getInstance, which otherwise throws. Each
 * openDatabase call must be matched by closeDatabase: the first open obtains the database and the
 * last close closes it. deinitializeInstance closes the database and helper regardless of the
 * count and clears the instance, so a later initializeInstance builds a fresh one.
 */
package com.zendavel.TransferHttpServer.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class CacheFileDatabaseManager {
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase.
	 */
	private AtomicInteger    mOpenCounter = new AtomicInteger();
	private static CacheFileDatabaseManager    mInstance = null;
	private CacheFileDBHelper  	mDatabaseHelper = null;
	private SQLiteDatabase 		mDatabase = null;

	public static synchronized void initializeInstance(Context context) {
		// Later calls are ignored, so the helper keeps the context from the first call.
		if (mInstance == null) {
			mInstance = new CacheFileDatabaseManager();
			mInstance.mDatabaseHelper = new CacheFileDBHelper(context);	
		}
	}

	public static synchronized void deinitializeInstance() {
		if (mInstance != null) {
			// close both database and helper if already opened
			if (mInstance.mDatabase != null)
				mInstance.mDatabase.close();
			if (mInstance.mDatabaseHelper != null)
				mInstance.mDatabaseHelper.close();
			mInstance = null;
		}
	}
	
	public static synchronized CacheFileDatabaseManager getInstance(){
        if (mInstance == null){
            throw new IllegalStateException(CacheFileDatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }

        return mInstance;
    }	  

	/**
	 * Example: open, open, close moves the count 1, 2, 1, and the database stays open until a
	 * second close brings it to 0.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		// increase by 1
		if (mOpenCounter.incrementAndGet() == 1)
			mDatabase = mDatabaseHelper.getWritableDatabase();
		return mDatabase;
	}
	
	public synchronized void closeDatabase() {
		// decrease by 1
		if (mOpenCounter.decrementAndGet() == 0) {
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	public synchronized CacheFileDBHelper getHelper(){
		return mDatabaseHelper;
	}
}
