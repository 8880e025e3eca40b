/*
 * Represents an on-the-fly video transcode running on the server, built through a Builder that
 * collects the session, pid, username, host and resolution. The task passes an empty start time to
 * BackgroundTaskBase, and its own queryStatus leaves the state untouched. Only cancel reaches the
 * server, through VideoTranscodeController. The paired drawer shows the username, host and
 * resolution.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.VideoTranscodeController;

public class BackgroundOnlineTranscodeTask extends BackgroundTaskBase {

	/**
	 * Defaults are a null session, pid -1 and empty strings. build() does not check them, so a
	 * task built without setSession has a null session.
	 */
	public static class Builder {

		private Session session = null;
		private int pid = -1;
		private String username = "";
		private String host = "";
		private String resolution = "";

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
		
		public Builder setUsername(String name) {
		
			this.username = name;
			return this;
		}
		
		public Builder setHost(String dest) {
			
			this.host = dest;
			return this;
		}
		
		public Builder setResolution(String reso) {
		
			this.resolution = reso;
			return this;
		}
		
		public BackgroundOnlineTranscodeTask build() {
			
			return new BackgroundOnlineTranscodeTask(this);
		}
	}	
	
	private String username = "";
	private String host = "";
	private String resolution = "";
	
	private BackgroundOnlineTranscodeTaskItemDrawer mDrawer;
	
    public BackgroundOnlineTranscodeTask(Builder builder) {
    	super(builder.session, builder.pid, "");
    	this.username = builder.username;
    	this.host = builder.host;
    	this.resolution = builder.resolution;
    	this.mDrawer = new BackgroundOnlineTranscodeTaskItemDrawer(this);
    }

    public String getUsername() {
    	
    	return this.username;
    }
    
    public String getHost() {
    	
    	return this.host;
    }
    
    public String getResolution() {
    	
    	return this.resolution;
    }
    
    /**
     * Returns the same drawer as getItemDrawer, typed as the concrete class so callers can reach
     * setContext and setView without a cast.
     */
    public BackgroundOnlineTranscodeTaskItemDrawer getDrawer() {
		
		return mDrawer;
	}
    
    @Override
    public void queryStatus() {
    	
    }
    
    @Override
    public void cancel() {
    	
    	VideoTranscodeController.cancelOnTheFlyTranscode(session, String.valueOf(pid));    
    }
    
    @Override
	public BackgroundTaskItemDrawer getItemDrawer() {	
		return mDrawer;
	}        
}
