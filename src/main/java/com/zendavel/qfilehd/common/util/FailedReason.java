/*
 * Immutable pair of a failure category, of which UNKNOWN is the only one, and the Throwable that
 * caused it.
 */
package com.zendavel.qfilehd.common.util;

/**
 * Why an item operation failed, passed to ItemProcessListenerInterface.onProcessingFailed.
 */
public class FailedReason {
	public enum FailedType {
		UNKNOWN
	}

	private final FailedType type;
	private final Throwable cause;

	public FailedReason(FailedType type, Throwable cause) {
		this.type = type;
		this.cause = cause;
	}
}
