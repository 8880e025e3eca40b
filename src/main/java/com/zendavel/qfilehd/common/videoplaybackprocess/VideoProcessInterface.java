/*
 * Single-method contract for objects that run a video playback step through process().
 */
package com.zendavel.qfilehd.common.videoplaybackprocess;

public interface VideoProcessInterface {
	public void process();
}
