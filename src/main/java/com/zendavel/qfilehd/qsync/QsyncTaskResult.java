/*
 * Mutable result holder for a sync task: a return code, an untyped extra value and an optional
 * exception, each set separately.
 */
package com.zendavel.qfilehd.qsync;

public class QsyncTaskResult {
    
    /**
     * Stays UNKNOWN until setResult is called, so an unset result reads as neither success nor
     * failure.
     */
    private ReturnCode              mReturnCode = ReturnCode.UNKNOWN;
    /**
     * Callers must cast this Object back to whatever type the setter stored.
     */
    private Object              	mExtraInfo = null;
    private Exception				mException = null;
    
    public enum ReturnCode {
        SUCCESS,
        UNKNOWN,
        FAILED,
        CANCELED,
        SKIPPED,
        INVALID_PARAMETER,
        AUTHENTICATION_FAILED,
        CONNECT_FAILED,
        SOURCE_FILE_DELETED,
        FAILED_WIFI_ONLY,
		FAILED_PERMISSION_DENIED,
		EXCEPTION_THROWN,
		UPLOAD_PAUSED,
		FAILED_SSLCERTIFICATE,
    }

    public QsyncTaskResult() {

    }

    public ReturnCode getResult() { 
        return mReturnCode;
    }
    public void setResult(ReturnCode errorCode) {
        mReturnCode = errorCode;
    }
    public Object getExtraInfo() {
        return mExtraInfo;
    }
    public void setExtraInfo(Object extraInfo) {
        mExtraInfo = extraInfo;
    }

    public Exception getException() {
        return mException;
    }
    public void setException(Exception e) {
        mException = e;
    }
}
