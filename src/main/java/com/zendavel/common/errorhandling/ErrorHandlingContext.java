/*
 * Mutable state of one operation, shared between the thread running the request and any thread
 * that may cancel it. The flags and the connection are volatile, so a cancel from another thread
 * is seen at once; the extra-info map is guarded by its own lock instead. The request thread
 * stores its open connection through setHttpUrlConnection before blocking on it, and checks
 * isCancelled() once it returns.
 */
package com.zendavel.common.errorhandling;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Status of one operation (login or a NAS call): its error code and the state that the steps of
 * the operation hand to each other. cancel() marks it cancelled and disconnects the connection
 * handed to it, so a blocked request returns at once.
 */
public class ErrorHandlingContext {
	private volatile int mErrorCode = 0;
	private volatile boolean mCancelled = false;
	private volatile boolean mBreakFlag = false;
	/**
	 * Synchronized on itself because HashMap is not safe for concurrent put and get; values are
	 * untyped, so callers cast what they read back.
	 */
	private final HashMap<String, Object> mExtraInfo = new HashMap<String, Object>();
	private volatile HttpURLConnection mHttpUrlConnection = null;
	private volatile VlinkController mVlinkController = null;
	private String mLastConnectIP = "";
	private String mNewIP = "";
	private long mLoginProcessTime = 0;
	private String mCertificateCommonName = "";

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	// Clears the error code only; the cancel flag (resetCancel), the break flag and the other
	// state stay, as callers reset between the steps of one operation.
	public void reset() {
		mErrorCode = 0;
	}

	public void cancel() {
		mCancelled = true;
		// Reading the field once into a local means a setHttpUrlConnection(null) from the request
		// thread, between the check and disconnect, cannot cause a NullPointerException.
		HttpURLConnection conn = mHttpUrlConnection;
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * cancel() never clears the flag, so a context reused after a cancel stays cancelled until
	 * this is called.
	 */
	public void resetCancel() {
		mCancelled = false;
	}

	public boolean getBreakFlag() {
		return mBreakFlag;
	}

	public void setBreakFlag(boolean breakFlag) {
		mBreakFlag = breakFlag;
	}

	public Object getExtraInfo(String key) {
		synchronized (mExtraInfo) {
			return mExtraInfo.get(key);
		}
	}

	public void setExtraInfo(String key, Object value) {
		synchronized (mExtraInfo) {
			mExtraInfo.put(key, value);
		}
	}

	// The connection of the request in progress, or null when none is open.
	public void setHttpUrlConnection(HttpURLConnection conn) {
		mHttpUrlConnection = conn;
	}

	public void setVlinkController(VlinkController vlinkController) {
		mVlinkController = vlinkController;
	}

	public String getLastConnectIP() {
		return mLastConnectIP;
	}

	public void setLastConnectIP(String ip) {
		mLastConnectIP = ip;
	}

	public String getNewIP() {
		return mNewIP;
	}

	public void setNewIP(String ip) {
		mNewIP = ip;
	}

	public long getLoginProcessTime() {
		return mLoginProcessTime;
	}

	public void setLoginProcessTime(long time) {
		mLoginProcessTime = time;
	}

	public String getCertificateCommonName() {
		return mCertificateCommonName;
	}

	public void setCertificateCommonName(String commonName) {
		mCertificateCommonName = commonName;
	}
}
