/*
 * Carries the outcome of a transfer task: a ReturnCode, an optional exception, an untyped extra
 * payload and the FileItem involved, each set and read through plain accessors.
 */
package com.zendavel.qfilehd.service;

import com.zendavel.qfilehd.common.component.FileItem;

public class QfileTaskResult {

    public enum ReturnCode {
        SUCCESS,
        UNKNOWN,
        FAILED,
        CANCELED,
        SKIPPED,
        INVALIDPARAM,
        AUTHFAILED,
        CONNECTFAILED,
        EXCEPTIONTHROWN,
        INSUFFICIENTSPACE,
        FAILED_WIFI_ONLY,
        FAILED_PERMISSION_DENIED,
        FAILED_SSLCERTIFICATE
    }

    /**
     * Starts as UNKNOWN, so a result on which setError was never called is not mistaken for
     * SUCCESS.
     */
    private ReturnCode mReturnCode = ReturnCode.UNKNOWN;	//result code of the task
    private Object mExtraInfo = null;		//Extra info
    private Exception mException = null;
    /**
     * Public and accessed directly, unlike the other fields.
     */
    public FileItem mFileItem = null;

    public ReturnCode getError(){
        return mReturnCode;
    }
    public void setError(ReturnCode code){
        this.mReturnCode = code;
    }

    public Object getExtraInfo(){
        return mExtraInfo;
    }
    public void setExtraInfo(Object obj){
        this.mExtraInfo = obj;
    }

    public Exception getException(){
        return mException;
    }
    public void setException(Exception ex){
        this.mException = ex;
    }
}
