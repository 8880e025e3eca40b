/*
 * Puts android.media.MediaPlayer behind IMediaPlayer by forwarding each control and query call to
 * the wrapped player after a null check; queries return 0 or false when there is none. Each
 * listener setter stores the caller's listener and registers one fixed inner adapter on the
 * platform player. That adapter re-sends the event with this wrapper as its source, so callers
 * never see the platform type. The create methods ignore the receiver and return a new wrapper
 * built around a player from MediaPlayer.create.
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Adapts android.media.MediaPlayer to IMediaPlayer. Each instance owns one platform player, which
 * is created in the constructor or taken from MediaPlayer.create, and freed only through release().
 */
public class AndroidMediaPlayerImpl implements IMediaPlayer{

	/**
	 * The player every call is forwarded to; set in the constructor and replaced only inside wrap.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Caller-side listeners, all null until their setter runs; the adapters read them at callback
	 * time, so setting one back to null silences that event without unregistering anything.
	 */
	private OnBufferingUpdateListener  mBufferingUpdateListener = null;
	private OnCompletionListener  mCompletionListener = null;
	private OnErrorListener mErrorListener = null;
	private OnInfoListener mInfoListener = null;
	private OnPreparedListener mPreparedListener = null;
	private OnSeekCompleteListener mSeekCompleteListener = null;
	private OnVideoSizeChangedListener mVideoSizeChangedListener = null;

	public AndroidMediaPlayerImpl(){

		mMediaPlayer = new MediaPlayer();
	}

	/**
	 * The adapters are field initializers, so they exist before the constructor body and before
	 * any setter registers them; each swaps the platform player argument for the enclosing
	 * wrapper.
	 */
	private MediaPlayer.OnBufferingUpdateListener mMediaPlayerBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			
			if(mBufferingUpdateListener != null)
				mBufferingUpdateListener.onBufferingUpdate(AndroidMediaPlayerImpl.this, percent);
		}
	};

	private MediaPlayer.OnCompletionListener mMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			
			if(mCompletionListener != null)
				mCompletionListener.onCompletion(AndroidMediaPlayerImpl.this);
		}
	};

	private MediaPlayer.OnErrorListener mMediaPlayerErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			
			// The boolean goes back to the platform unchanged, and is false with no listener. On
			// MediaPlayer, returning false from onError means the error was not handled, and the
			// completion callback follows.
			return mErrorListener != null && mErrorListener.onError(AndroidMediaPlayerImpl.this, what, extra);
		}
	};

	private MediaPlayer.OnInfoListener mMediaPlayerInfoListener = new MediaPlayer.OnInfoListener() {
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			
			// With no listener this returns false, reporting the info event to the platform as
			// unhandled.
			return mInfoListener != null && mInfoListener.onInfo(AndroidMediaPlayerImpl.this, what, extra);
		}
	};

	private MediaPlayer.OnPreparedListener mMediaPlayerPreparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			
			if(mPreparedListener != null)
				mPreparedListener.onPrepared(AndroidMediaPlayerImpl.this);
		}
	};

	private MediaPlayer.OnSeekCompleteListener mMediaPlayerSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			
			if(mSeekCompleteListener != null)
				mSeekCompleteListener.onSeekComplete(AndroidMediaPlayerImpl.this);
		}
	};

	private MediaPlayer.OnVideoSizeChangedListener mMediaPlayerVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			
			if(mVideoSizeChangedListener != null)
				mVideoSizeChangedListener.onVideoSizeChanged(AndroidMediaPlayerImpl.this, width, height);
		}
	};
	
	@Override
	public void pause() {
		
		// Every forwarding method follows this pattern: skipped when there is no player, otherwise
		// platform exceptions such as IllegalStateException for a call in the wrong player state
		// reach the caller unchanged.
		if(mMediaPlayer != null)
			mMediaPlayer.pause();
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		
		if(mMediaPlayer != null)
			mMediaPlayer.prepare();
	}

	@Override
	public void prepareAsync() {
		
		// Returns before preparation finishes; the finish is only reported if
		// setOnPreparedListener was called, since that is what registers the prepared adapter.
		if(mMediaPlayer != null)
			mMediaPlayer.prepareAsync();
	}

	@Override
	public void release() {
		
		if(mMediaPlayer != null)
			mMediaPlayer.release();
	}

	@Override
	public void reset() {
		
		if(mMediaPlayer != null)
			mMediaPlayer.reset();
	}

	@Override
	public void seekTo(int msec) {
		
		// Seek completion arrives later through the seek-complete adapter, again only once
		// setOnSeekCompleteListener has registered it.
		if(mMediaPlayer != null)
			mMediaPlayer.seekTo(msec);
	}

	@Override
	public void setAudioSessionId(int sessionId) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setAudioSessionId(sessionId);
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setAudioStreamType(streamtype);
	}

	@Override
	public void setAuxEffectSendLevel(float level) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setAuxEffectSendLevel(level);
	}

	@Override
	public void setDataSource(String path)
			throws IllegalArgumentException, IllegalStateException, IOException {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setDataSource(path);
	}

	@Override
	public void setDataSource(Context context, Uri uri)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setDataSource(context, uri);
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length)
			throws IllegalArgumentException, IllegalStateException, IOException {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setDataSource(fd, offset, length);
	}

	@Override
	public void setDataSource(FileDescriptor fd)
			throws IllegalArgumentException, IllegalStateException, IOException {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setDataSource(fd);
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setDisplay(sh);
	}

	@Override
	public void setLooping(boolean looping) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setLooping(looping);
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		
		// The listener is stored before the adapter is registered, so an event firing right after
		// registration already sees it; passing null leaves the adapter registered but it then
		// drops events.
		mBufferingUpdateListener = listener;

		if(mMediaPlayer != null)
			mMediaPlayer.setOnBufferingUpdateListener(mMediaPlayerBufferingUpdateListener);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		
		mCompletionListener = listener;

		if(mMediaPlayer != null)
			mMediaPlayer.setOnCompletionListener(mMediaPlayerCompletionListener);
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		
		mErrorListener = listener;

		if(mMediaPlayer != null)
			mMediaPlayer.setOnErrorListener(mMediaPlayerErrorListener);
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		
		mInfoListener = listener;

		if(mMediaPlayer != null)
			mMediaPlayer.setOnInfoListener(mMediaPlayerInfoListener);
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		
		mPreparedListener = listener;

		if(mMediaPlayer != null)
			mMediaPlayer.setOnPreparedListener(mMediaPlayerPreparedListener);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		
		mSeekCompleteListener = listener;

		if(mMediaPlayer != null)
			mMediaPlayer.setOnSeekCompleteListener(mMediaPlayerSeekCompleteListener);
	}

	@Override
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) {
		
		mVideoSizeChangedListener = listener;

		if(mMediaPlayer != null)
			mMediaPlayer.setOnVideoSizeChangedListener(mMediaPlayerVideoSizeChangedListener);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void setWakeMode(Context context, int mode) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.setWakeMode(context, mode);
	}

	@Override
	public void start() {
		
		if(mMediaPlayer != null)
			mMediaPlayer.start();
	}

	@Override
	public void stop() {
		
		if(mMediaPlayer != null)
			mMediaPlayer.stop();
	}

	@Override
	public void attachAuxEffect(int effectId) {
		
		if(mMediaPlayer != null)
			mMediaPlayer.attachAuxEffect(effectId);
	}

	@Override
	public IMediaPlayer create(Context context, Uri uri,
			SurfaceHolder holder) {
		
		// The receiver is not used or changed; the result is a separate wrapper, or null when
		// MediaPlayer.create returns null.
		return wrap(MediaPlayer.create(context, uri, holder));
	}

	/**
	 * Turns a platform player from MediaPlayer.create into a wrapper; a null input gives a null
	 * result rather than a wrapper with no player.
	 */
	private static IMediaPlayer wrap(MediaPlayer player) {

		if(player == null)
			return null;
		AndroidMediaPlayerImpl impl = new AndroidMediaPlayerImpl();
		// The constructor always makes its own MediaPlayer, so that one is released here before it
		// is overwritten, otherwise its native resources would stay held with no reference left.
		impl.mMediaPlayer.release();
		impl.mMediaPlayer = player;
		return impl;
	}

	@Override
	public IMediaPlayer create(Context context, int resid) {
		
		return wrap(MediaPlayer.create(context, resid));
	}

	@Override
	public IMediaPlayer create(Context context, Uri uri) {
		
		return wrap(MediaPlayer.create(context, uri));
	}

	@Override
	public int getAudioSessionId() {
		
		// When there is no player, 0 is returned for the session id and, in the getters below, for
		// position, duration and video size.
		return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public int getCurrentPosition() {
		
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}

	@Override
	public int getVideoHeight() {
		
		return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
	}

	@Override
	public int getVideoWidth() {
		
		return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
	}

	@Override
	public boolean isLooping() {
		
		return mMediaPlayer != null ? mMediaPlayer.isLooping() : false;
	}

	@Override
	public boolean isPlaying() {
		
		return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
	}

	@Override
	public String getPlayerType() {
		
		// QMediaPlayerFactory.getPlayerType identifies this class with instanceof, not through
		// this value.
		return null;
	}

}
