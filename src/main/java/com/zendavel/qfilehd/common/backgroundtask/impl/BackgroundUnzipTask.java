/*
 * Describes a server-side extract job identified by a pid, built through a Builder with the
 * session, pid, start time, source, destination and file list, and drawn by its own
 * BackgroundUnzipTaskItemDrawer. queryStatus fetches the extract state from ZipController into the
 * inherited state field when every required value is set; otherwise it only writes a debug log
 * line. cancel goes to ZipController without any checks. hasCompleted lets the drawer tell success
 * from failure once the job has stopped processing.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ZipController;

import java.util.ArrayList;

public class BackgroundUnzipTask extends BackgroundTaskBase {

	/**
	 * Unset values keep a null session, pid -1 and empty strings, and any of these makes
	 * queryStatus skip the server call.
	 */
	public static class Builder {

		private Session session = null;
		private int pid = -1;
		private String startTime = "";
		private String mFrom = "";
		private String mTo = "";
		private ArrayList<String> mFiles;
		
		public Builder() {
			
		}
		
		public Builder setSession(Session session) {
			
			this.session = new Session(session);
			return this;
		} 

		public Builder setPid(int pid) {
			
			this.pid = pid;
			return this;
		}
		
		public Builder setSource(String src) {
			
			this.mFrom = src;
			return this;
		}
		
		public Builder setDestination(String dest) {
			
			this.mTo = dest;
			return this;
		}
		
		public Builder setStartTime(String startTime) {
			
			this.startTime = startTime;
			return this;
		}
		
		/**
		 * Clears and refills one list that the built task shares, so calling this after build()
		 * changes that task's files too. A null argument throws from addAll.
		 */
		public Builder setFileList(ArrayList<String> files) {
			
			if( mFiles == null ) {
				
				mFiles= new ArrayList<String>();			
			} else {
				mFiles.clear();
			}
			
			mFiles.addAll(files);			
			return this;
		}		
		
		public BackgroundUnzipTask build() {
			
			return new BackgroundUnzipTask(this);
		}
	}	
	
	private String mFrom;
	private String mTo;
	private ArrayList<String> mFiles;
	
	private BackgroundUnzipTaskItemDrawer mDrawer;
	
    public BackgroundUnzipTask(Builder builder) {
    	super(builder.session, builder.pid, builder.startTime);
    	this.mFrom = builder.mFrom;
    	this.mTo = builder.mTo;
        this.mFiles = builder.mFiles;
    	this.mDrawer = new BackgroundUnzipTaskItemDrawer(this);
    }

    public String getFrom() {
    	
    	return mFrom;
    }
    
    public String getTo() {
    	
    	return mTo;
    }
    
    public ArrayList<String> getFiles() {
    	
    	return mFiles;
    }
    
    @Override
    public void queryStatus() {
    	
		if( !checkPrecondition() ) {
			DebugLog.log("~NO!!!");
			
		} else {
			state = ZipController.getExtractStatus(session, String.valueOf(pid));
		}
    }
    
    @Override
    public void cancel() {
    	
		ZipController.cancelExtractTask(session, String.valueOf(pid));     	
    }
    
    @Override
	public BackgroundTaskItemDrawer getItemDrawer() {	
		return mDrawer;
	}    
    
    /**
     * Compares the raw status with STATUS_SUCCESS instead of asking the state object, as the move
     * drawer does through the state's own hasCompleted.
     */
    public boolean hasCompleted() {
        return state.getStatus() == NasDaemonTaskState.STATUS_SUCCESS; // 1 == Finished
    }

	/**
	 * Needs every field set and at least one file; a failure here leaves the previous state in
	 * place.
	 */
	private boolean checkPrecondition() {
		
		boolean ret = true;
		
		ret = (session != null 
				&& pid >= 0 
				&& !mFrom.isEmpty()
				&& !mTo.isEmpty()
				&& ( mFiles != null && mFiles.size() != 0 ) 
				&& !startTime.isEmpty());		
	
		return ret;
	}
}
