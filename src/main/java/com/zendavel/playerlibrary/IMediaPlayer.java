/*
 * Gives one player-neutral contract matching the android.media.MediaPlayer call set, so code can
 * drive any implementation the factory returns. Callbacks are typed by the nested listener
 * interfaces, which pass an IMediaPlayer as the event source.
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

public interface IMediaPlayer {
	
	public interface OnBufferingUpdateListener
	{
		/**
		 * In AndroidMediaPlayerImpl, percent is the platform's buffering percentage passed through
		 * unchanged.
		 */
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}
	
	public interface OnCompletionListener
	{
		void onCompletion(IMediaPlayer mp);
	}
	
	public interface OnErrorListener
	{
		/**
		 * The returned boolean is the handled flag; AndroidMediaPlayerImpl hands it straight back
		 * to the platform player.
		 */
		boolean onError(IMediaPlayer mp, int what, int extra);
	}
	
	public interface OnInfoListener
	{
		/**
		 * As with onError, the result says whether the info event was handled;
		 * AndroidMediaPlayerImpl returns it to the platform.
		 */
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}
	
	public interface OnPreparedListener
	{
		void onPrepared(IMediaPlayer mp);
	}
	
	public interface OnSeekCompleteListener
	{
		void onSeekComplete(IMediaPlayer mp);
	}
	
	public interface OnVideoSizeChangedListener
	{
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
	}
	
	public void pause();
	
	public void prepare() throws IllegalStateException, IOException;
	
	public void prepareAsync();
	
	public void release();
	
	public void reset();
	
	public void seekTo(int msec);
	
	public void setAudioSessionId(int sessionId);
	
	public void setAudioStreamType(int streamtype);
	
	public void setAuxEffectSendLevel(float level);
	
	public void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException;
	
	void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;
	
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IllegalArgumentException, IllegalStateException, IOException;
	
	public void setDataSource(FileDescriptor fd) throws IllegalArgumentException, IllegalStateException, IOException;
	
	public void setDisplay(SurfaceHolder sh);
	
	public void setLooping(boolean looping);
	
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
	
	public void setOnCompletionListener(OnCompletionListener listener);
	
	public void setOnErrorListener(OnErrorListener listener);
	
	public void setOnInfoListener(OnInfoListener listener);
	
	public void setOnPreparedListener(OnPreparedListener listener);
	
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener);
	
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
	
	public void setScreenOnWhilePlaying(boolean screenOn);
	
	public void setVolume(float leftVolume, float rightVolume);
	
	public void setWakeMode(Context context, int mode);
	
	public void start();
	
	public void stop();
	
	public void attachAuxEffect(int effectId);
	
	/**
	 * Instance methods that build another player; AndroidMediaPlayerImpl leaves the receiver
	 * untouched and returns null when the platform cannot create one.
	 */
	IMediaPlayer create(Context context, Uri uri, SurfaceHolder holder);
	
	IMediaPlayer create(Context context, int resid);
	
	IMediaPlayer create(Context context, Uri uri);
	
	public int getAudioSessionId();
	
	/**
	 * AndroidMediaPlayerImpl returns the platform position, which MediaPlayer gives in
	 * milliseconds, the same unit seekTo takes.
	 */
	public int getCurrentPosition();
	
	public int getDuration();
	
	public int getVideoHeight();
	
	public int getVideoWidth();
	
	boolean isLooping();
	
	public boolean isPlaying();
	
	/**
	 * AndroidMediaPlayerImpl returns null here, so callers needing the type should use
	 * QMediaPlayerFactory.getPlayerType.
	 */
	String getPlayerType();
}
