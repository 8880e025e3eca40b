/*
 * Retry timing for failed transfers, given as a fixed back-off table in seconds.
 */
package com.zendavel.common.policy;

public class TransferPolicy {
	/**
	 * Back-off steps, in seconds, between automatic retries of failed transfers. Each round
	 * moves one step on and stays on the last entry.
	 */
	public static final int[] THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS = { 30, 60, 120, 300, 600 };
}
