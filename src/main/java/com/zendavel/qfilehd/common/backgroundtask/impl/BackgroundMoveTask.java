/*
 * Describes a server-side move job identified by a pid. A Builder collects the session, pid, start
 * time, source, destination and file list, and build() hands them to the task, which then creates
 * its own list-item drawer. queryStatus asks ListController for the job state and stores it in the
 * inherited state field, but only while every required value is set. cancel asks ListController to
 * stop the job, and the drawer reads the paths, files and state back through the getters.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.ListController;

import java.util.ArrayList;

public class BackgroundMoveTask extends BackgroundTaskBase {

	/**
	 * Holds values until build(). Unset fields keep a null session, pid -1 and empty strings, and
	 * any of these makes queryStatus skip its server query.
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
		 * Reuses one list: a second call clears it and refills it. The built task keeps this same
		 * list, so calling this after build() also changes that task's files. A null argument
		 * throws from addAll.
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
		
		public BackgroundMoveTask build() {
			
			return new BackgroundMoveTask(this);
		}
	}	
	
	private String mFrom;
	private String mTo;
	private ArrayList<String> mFiles;
	
	private BackgroundMoveTaskItemDrawer mDrawer;
	
    public BackgroundMoveTask(Builder builder) {
    	super(builder.session, builder.pid, builder.startTime);
    	this.mFrom = builder.mFrom;
    	this.mTo = builder.mTo;
        this.mFiles = builder.mFiles;
    	this.mDrawer = new BackgroundMoveTaskItemDrawer(this);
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
    	
		// When the checks fail, the previous state is kept unchanged.
		if( checkPrecondition() ) {
			state = ListController.getMoveStatus(session, String.valueOf(pid));
		}
    }
    
    @Override
    public void cancel() {
    	
		ListController.cancelMoveTask(session, String.valueOf(pid));    	
    }
    
    @Override
	public BackgroundTaskItemDrawer getItemDrawer() {	
		return mDrawer;
	}    
	
	/**
	 * Used only by queryStatus; cancel sends the pid to the server without these checks.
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
