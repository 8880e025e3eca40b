/*
 * Describes one delete job by session, process id, start time, source folder and file list, and is
 * built through Builder. The builder can also supply the initial NasDaemonTaskState. Unlike the
 * copy task, it starts with a state object taken from the builder, so drawers can read a status
 * before any query.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;

import java.util.ArrayList;

public class BackgroundDeleteTask extends BackgroundTaskBase {
	private String from;
	private String to;
	private ArrayList<String> files;
	private BackgroundDeleteTaskItemDrawer mDrawer = null;

	public static class Builder {
		private Session session;
		private int pid;
		private String startTime;
		private String from;
		private String to;
		private ArrayList<String> files;
		private NasDaemonTaskState state;

		public Builder() {
			this.session = null;
			this.pid = -1;
			this.startTime = "";
			this.from = "";
			this.to = "";
			// Gives every task a fresh state object even if setState() is never called.
			this.state = new NasDaemonTaskState();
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
			this.from = src;
			return this;
		}

		public Builder setDestination(String dest) {
			this.to = dest;
			return this;
		}

		public Builder setStartTime(String startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder setFileList(ArrayList<String> files) {
			if (this.files == null) {
				this.files = new ArrayList<String>();
			}
			else {
				this.files.clear();
			}
			this.files.addAll(files);
			return this;
		}

		public Builder setState(NasDaemonTaskState state) {
			// Replaces the default; the built task holds this exact object.
			this.state = state;
			return this;
		}

		public BackgroundDeleteTask build() {
			return new BackgroundDeleteTask(this);
		}
	}

	public BackgroundDeleteTask(Builder builder) {
		super(builder.session, builder.pid, builder.startTime);
		this.from = builder.from;
		this.to = builder.to;
		this.files = builder.files;
		// Assigned after super(...), so it replaces whatever state the base constructor set.
		this.state = builder.state;
		mDrawer = new BackgroundDeleteTaskItemDrawer(this);
	}

	public String getFrom() {
		return from;
	}
	
	public String getTo() {
		return to;
	}
	
	public ArrayList<String> getFiles() {
		return files;
	}

	public void queryStatus() {
		if (checkPrecondition()) {
		}
	}

	public void cancel() {
	}

	@Override
	public BackgroundTaskItemDrawer getItemDrawer() {
		return mDrawer;
	}

	/**
	 * Requires a session, a source, a non-empty file list and a start time. Unlike the copy task,
	 * pid and destination are not checked.
	 */
	private boolean checkPrecondition() {
		if (session == null || from.isEmpty() || files == null || files.size() == 0 || startTime.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
}
