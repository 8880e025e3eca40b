/*
 * Describes a background compression job on a server. A Builder collects the session, process id,
 * start time, source, destination and file list. The built task polls and cancels the server-side
 * job through ZipController, passing the pid as a string. A drawer bound to the task at
 * construction renders it in the task list. Polling runs only once every builder field has been
 * filled in.
 */
package com.zendavel.qfilehd.common.backgroundtask.impl;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ZipController;

import java.util.ArrayList;

public class BackgroundZipTask extends BackgroundTaskBase {
	/**
	 * Fluent builder: each setter returns the builder itself, so calls chain before build().
	 */
	public static class Builder {
		private Session session = null;
		private int pid = -1;
		private String startTime = "";
		private String from = "";
		private String to = "";
		private ArrayList<String> files;

		public Builder() {
		}

		public Builder setSession(final Session session) {
			this.session = new Session(session);
			return this;
		}

		public Builder setPid(final int pid) {
			this.pid = pid;
			return this;
		}

		public Builder setSource(final String src) {
			this.from = src;
			return this;
		}

		public Builder setDestination(final String dest) {
			this.to = dest;
			return this;
		}

		public Builder setStartTime(final String startTime) {
			this.startTime = startTime;
			return this;
		}

		/**
		 * The builder owns its list: the first call creates it, and later calls clear and refill
		 * it. A null argument makes addAll throw NullPointerException.
		 */
		public Builder setFileList(final ArrayList<String> files) {
			if (this.files == null) {
				this.files = new ArrayList<String>();
			} else {
				this.files.clear();
			}
			this.files.addAll(files);
			return this;
		}

		public BackgroundZipTask build() {
			return new BackgroundZipTask(this);
		}
	};

	private String from = "";
	private String to = "";
	private ArrayList<String> files = null;
	private BackgroundZipTaskItemDrawer mDrawer = null;

	public BackgroundZipTask(final Builder builder) {
		super(builder.session, builder.pid, builder.startTime);

		from = builder.from;
		to = builder.to;
		// Keeps the builder's list object itself, so calling setFileList again on the same builder
		// also changes this task's files.
		files = builder.files;
		mDrawer = new BackgroundZipTaskItemDrawer(this);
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

	@Override
	public void queryStatus() {
		// Skips the poll, leaving state unchanged, when any required field is missing.
		if (!checkPrecondition()) {
			DebugLog.log("~NO!!!");
			return;
		}

		state = ZipController.getCompressStatus(session, String.valueOf(pid));
	}

	@Override
	public void cancel() {
		ZipController.cancelCompressTask(session, String.valueOf(pid));
	}

	@Override
	public BackgroundTaskItemDrawer getItemDrawer() {
		return mDrawer;
	}

	public boolean hasCompleted() {
		return state.getStatus() == NasDaemonTaskState.STATUS_SUCCESS;
	}

	/**
	 * True only when a session is set, pid is non-negative, source, destination and start time are
	 * non-empty, and at least one file is listed.
	 */
	private boolean checkPrecondition() {
		return !(session == null || pid < 0 || from.isEmpty() || to.isEmpty() ||
				files == null || files.size() == 0 || startTime.isEmpty());
	}
}
