/*
 * Keeps accepted server certificates in a static map keyed by server id, and mirrors every add or
 * remove into its own SQLite table. That keeps lookups in memory while the set survives restarts.
 * loadCertificateFromDB must run before getCertification can see certificates stored in an earlier
 * session. All map access synchronizes on the map itself, because several threads may touch it.
 */
package com.zendavel.cerificate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendavel.debugtools.DebugLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * The NAS certificates that the user accepted, by server id. They live in memory and in a small
 * database of their own, which loadCertificateFromDB reads at start. HttpRequestSSLUtil adds a
 * certificate when the user has accepted the server's one, and trusts it on later connections.
 */
public class CertificateHelper {
	private static final String DB_NAME = "certificate.db";
	private static final String TABLE = "certificate";
	/**
	 * Shared by every caller and guarded by its own monitor; a server has at most one certificate,
	 * so a later put replaces the earlier one.
	 */
	private static final HashMap<String, X509Certificate> mCertificates = new HashMap<String, X509Certificate>();
	/**
	 * Holds the application context, so a static field never keeps an Activity alive.
	 */
	private static Context mContext = null;

	public static void setContext(Context context) {
		mContext = (context != null) ? context.getApplicationContext() : null;
	}

	public static void loadCertificateFromDB(Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new CertificateDBHelper(context).getReadableDatabase();
			cursor = db.query(TABLE, new String[] { "server_id", "certificate" }, null, null, null, null, null);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			synchronized (mCertificates) {
				// Clearing and refilling under the lock means a reader sees either the old set or
				// the new one. An exception partway through still leaves only the rows read before
				// it.
				mCertificates.clear();
				while (cursor.moveToNext()) {
					// The blob holds the encoded bytes written by addCertification through
					// getEncoded(), parsed back into an X509Certificate.
					X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cursor.getBlob(1)));
					mCertificates.put(cursor.getString(0), cert);
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
	}

	// The accepted certificate of the server, or null when there is none.
	public static X509Certificate getCertification(String serverId) {
		synchronized (mCertificates) {
			return mCertificates.get(serverId);
		}
	}

	// Keeps cert as the accepted certificate of the server, replacing an earlier one.
	public static void addCertification(String serverId, X509Certificate cert, Context context) {
		synchronized (mCertificates) {
			mCertificates.put(serverId, cert);
		}
		// The stored application context comes first here; the context passed in is the fallback.
		Context ctx = (mContext != null) ? mContext : context;
		// With no context at all, the certificate is kept only in memory and is gone after a
		// restart.
		if (ctx == null)
			return;
		SQLiteDatabase db = null;
		try {
			db = new CertificateDBHelper(ctx).getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("server_id", serverId);
			values.put("certificate", cert.getEncoded());
			// server_id is the primary key, so replace overwrites an existing row for the same
			// server instead of failing.
			db.replace(TABLE, null, values);
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	public static void removeCertification(String serverId, Context context) {
		synchronized (mCertificates) {
			mCertificates.remove(serverId);
		}
		SQLiteDatabase db = null;
		try {
			// Unlike addCertification, the context passed in comes first here and mContext is the
			// fallback.
			db = new CertificateDBHelper(context != null ? context : mContext).getWritableDatabase();
			db.delete(TABLE, "server_id = ?", new String[] { serverId });
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	private static class CertificateDBHelper extends SQLiteOpenHelper {
		CertificateDBHelper(Context context) {
			// Version 1 with an empty onUpgrade, so any schema change needs onUpgrade filled in
			// first.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (server_id TEXT PRIMARY KEY, certificate BLOB NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
