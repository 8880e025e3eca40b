/*
 * Describes one copy job on a NAS by session, process id, start time, source, destination and
 * files, and is built through Builder. queryStatus() fetches the job's state from ListController
 * by pid, and cancel() asks ListController to stop the job. Both use the session given to the
 * builder.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.ListController;

import java.util.ArrayList;

public class BackgroundCopyTask extends BackgroundTaskBase {
	private String from;
	private String to;
	private ArrayList<String> files;
	private BackgroundCopyTaskItemDrawer mDrawer = null;

	public static class Builder {
		private Session session;
		private int pid;
		private String startTime;
		private String from;
		private String to;
		private ArrayList<String> files;

		/**
		 * With pid -1 and empty strings as defaults, checkPrecondition() rejects any task whose
		 * fields were never set.
		 */
		public Builder() {
			this.session = null;
			this.pid = -1;
			this.startTime = "";
			this.from = "";
			this.to = "";
		}

		public Builder setSession(Session session) {
			// Stores a new Session built from the given one, not the caller's instance.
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

		/**
		 * Copies the entries into the builder's own list. A null argument throws
		 * NullPointerException from addAll.
		 */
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

		public BackgroundCopyTask build() {
			return new BackgroundCopyTask(this);
		}
	}

	public BackgroundCopyTask(Builder builder) {
		super(builder.session, builder.pid, builder.startTime);
		this.from = builder.from;
		this.to = builder.to;
		this.files = builder.files;
		mDrawer = new BackgroundCopyTaskItemDrawer(this);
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
			// The pid is sent as its decimal string. If the precondition fails, the task keeps its
			// previous state.
			state = ListController.getCopyStatus(session, String.valueOf(pid));
		}
	}

	public void cancel() {
		ListController.cancelCopyTask(session, String.valueOf(pid));
	}

	@Override
	public BackgroundTaskItemDrawer getItemDrawer() {
		return mDrawer;
	}

	/**
	 * All fields must be set, including a non-empty file list, before the status is queried.
	 */
	private boolean checkPrecondition() {
		if (session == null || pid < 0 || from.isEmpty() || to.isEmpty() || files == null || files.size() == 0 || startTime.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
}
