/*
 * Falls into two groups: commands the fragment forwards to the host (play through hideActionBar)
 * and reports of the player's state (onPlayerPlay through onSelectQualityItem). The fragment does
 * not decide what a command does. The host acts on it and then learns what happened through the
 * report methods.
 */
package com.zendavel.media;

/**
 * Implemented by the activity that hosts a player fragment. The fragments hand user commands
 * (play, seek, volume...) to the host through it, so that the host can route them to the local
 * player or to a remote one, and they report the player's events back the same way.
 */
public interface IPlayerCallback {
	public void play();

	public void pause();

	public void stop();

	public void next();

	public void previous();

	public void forward();

	public void backward();

	/**
	 * The time is in milliseconds.
	 */
	public void seek(long time);

	public void changeVolumn(int volumn);

	public void hideActionBar(boolean hide);

	public void onPlayerPlay();

	public void onPlayerPause();

	public void onPlayerStop();

	public void onPlayerEnd();

	public void onVideoOut();

	public void encounterError();

	public void handlePlayError();

	/**
	 * position is the index in the quality list; playPosition is the time in milliseconds at which
	 * the new quality should resume.
	 */
	public void onSelectQualityItem(int position, long playPosition);
}
