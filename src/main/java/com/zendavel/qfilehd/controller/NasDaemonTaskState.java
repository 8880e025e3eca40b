/*
 * Holds the progress of a server-side task as read from a JSON reply, and answers whether the task
 * succeeded, is still running or has finished. Fields start at -1 or empty strings until parse or
 * the setters fill them.
 */
package com.zendavel.qfilehd.controller;

import org.json.JSONException;
import org.json.JSONObject;

public class NasDaemonTaskState {
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_ERROR_RESOURCE_FULL = -2;
	public static final int STATUS_FAILED = -3;
	public static final int STATUS_PERMISSION_DENIED = 4;
	public static final int STATUS_FILE_NOT_EXIST = 5;
	public static final int STATUS_PROCESSING = 6;
	
	private int status = STATUS_UNKNOWN;
	private int pid = -1;
	private int percent = -1;
	private String filename = "";
	private String filesize = "";
	
	public NasDaemonTaskState() {
		
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
	
	public boolean isSuccess() {
		return status == STATUS_SUCCESS ? true : false;
	}
	
	/**
	 * Running means status 6, or status 1 with a percent from 0 to 99. Status 1 with percent still
	 * -1 counts as success but as neither running nor complete.
	 */
	public boolean isProcessing() {
		return status == STATUS_PROCESSING || 
				((status == STATUS_SUCCESS) && (percent > -1) && (percent < 100)) ? true : false;
	}
	
	/**
	 * Completion needs both the success status and a percent of 100 or more, so a success reply
	 * without a percent never counts as complete.
	 */
	public boolean hasCompleted() {
		return status == STATUS_SUCCESS && percent >= 100 ? true : false;
	}
	
	/**
	 * Only keys present in the reply overwrite fields, so parsing into a reused object keeps
	 * earlier values for missing keys. A status, pid or percent that is not numeric throws
	 * JSONException.
	 */
	public void parse(String response) throws JSONException {
		
		JSONObject json = new JSONObject(response);
		
		if (json.has("status")) {
			setStatus(json.getInt("status"));
		}
		if (json.has("pid")) {
			setPid(json.getInt("pid"));
		}
		if (json.has("percent")) {
			setPercent(json.getInt("percent"));
		}
		if (json.has("filename")) {
			setFilename(json.getString("filename"));
		}
		if (json.has("filesize")) {
			setFilesize(json.getString("filesize"));
		}
	
	}
}
