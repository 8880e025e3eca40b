/*
 * Shared base for background tasks: holds the session, server pid, start time and last known
 * NasDaemonTaskState. Its queryStatus and cancel do nothing and it has no drawer; subclasses
 * override these.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import com.zendavel.qfilehd.common.backgroundtask.BackgroundTask;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;

public class BackgroundTaskBase implements BackgroundTask {

	protected Session session = new Session();
	protected int pid = -1;
	protected String startTime = "";
	protected NasDaemonTaskState state = new NasDaemonTaskState();
	
	public BackgroundTaskBase(Session session, int pid, String startTime) {
		
		this.session = session;
		this.pid = pid;
		this.startTime = startTime;
	}

	/**
	 * Each call builds a new Session from the stored one rather than handing out the field itself.
	 */
	public Session getSession() {
		
		return new Session(this.session);
	}

	public int getPid() {
		
		return this.pid;
	}
	
	public String getStartTime() {
		
		return this.startTime;
	}

	public NasDaemonTaskState getState() {
		
		return this.state;
	}
	
	public void setState(NasDaemonTaskState state) {
		
		this.state = state;
	}
	
	/**
	 * Delegates to the stored state, so passing null to setState makes this throw.
	 */
	public boolean isProcessing() {
		
		return this.state.isProcessing();
	}
	
	@Override
	public void queryStatus() {
	}
	
	@Override
	public void cancel() {
	}
	
	@Override
	public BackgroundTaskItemDrawer getItemDrawer() {	
		
		return null;
	}

}
