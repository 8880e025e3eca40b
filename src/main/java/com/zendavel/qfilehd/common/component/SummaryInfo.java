/*
 * Holds transfer summary counts as strings plus a formatted transfer rate. A null constructor
 * argument leaves that field as "". The queue count is derived on request from the total,
 * completed and failed counts.
 */
package com.zendavel.qfilehd.common.component;

import com.zendavel.common.util.FileSizeConvert;

public class SummaryInfo {
	private String mTotalCount = "";
	private String mCompletedCount = "";
	private String mFailedCount = "";
	private String mIncompleteCount = "";
	private String mTransferRate = "";
	
	public SummaryInfo () {
	}
	
	public SummaryInfo(String total, String completed, String failed, String incomplete, String transferRate) {
		if (total != null) {
			mTotalCount = total;
		}
		
		if (completed != null) {
			mCompletedCount = completed;
		}
		
		if (failed != null) {
			mFailedCount = failed;
		}
		
		if (incomplete != null) {
			mIncompleteCount = incomplete;
		}
		
		if (transferRate != null) {
			// The rate string is parsed as a float, truncated to a long, formatted by
			// FileSizeConvert and given "/s". A non-numeric value throws NumberFormatException.
			mTransferRate = FileSizeConvert.convertToStringRepresentation((long)Float.parseFloat(transferRate)) + "/s"; 
		}
	}
	
	public String getTotalCount() {
		return mTotalCount;
	}
	
	public String getCompletedCount() {
		return mCompletedCount;
	}
	
	public String getFailedCount() {
		return mFailedCount;
	}
	
	public String getIncompleteCount() {
		return mIncompleteCount;
	}
	
	public String getTransferRate() {
		return mTransferRate;
	}
	
	/**
	 * In queue is total minus completed minus failed, e.g. 10, 6 and 1 give "3". The incomplete
	 * count is not used, and an empty or non-numeric count throws NumberFormatException.
	 */
	public String getInQueueCount() {
		int tmpTotal = 0;
		int tmpCompleted = 0;
		int tmpFailed = 0;
		
		tmpTotal = Integer.valueOf(mTotalCount);
		tmpCompleted = Integer.valueOf(mCompletedCount);
		tmpFailed = Integer.valueOf(mFailedCount);
		
		return Integer.toString(tmpTotal-tmpCompleted-tmpFailed);
	}
}
