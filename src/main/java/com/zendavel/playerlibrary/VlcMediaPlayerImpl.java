/*
 * Adapts LibVLC to the IMediaPlayer interface. setDataSource(String) only records a path. prepare,
 * prepareAsync, start and looping all go through readMedia(), which loads that path and starts
 * playing it at once. The constructor starts a looper thread whose handler receives LibVLC events
 * through the shared EventHandler and turns them into completion, error and prepared callbacks.
 * mPlayerStatus is shared between the caller's thread and that handler thread, and the step from
 * PREPARING to PREPARED happens only when the playing event arrives.
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zendavel.debugtools.DebugLog;

import java.io.FileDescriptor;
import java.io.IOException;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Media;
import org.videolan.vlc.Util;

public class VlcMediaPlayerImpl implements IMediaPlayer{
	private static String TAG = "VlcMediaPlayerImpl - ";
	/**
	 * Playback states held in mPlayerStatus; start() and the handler's playing event branch on
	 * them.
	 */
	private static int PLAYER_STATUS_NONE = 0;
	private static int PLAYER_STATUS_PLAY = 1;
	private static int PLAYER_STATUS_PAUSE = 2;
	private static int PLAYER_STATUS_STOP = 3;
	private static int PLAYER_STATUS_PREPARING = 4;
	private static int PLAYER_STATUS_PREPARED = 5;

    private Context mContext = null;
    private LibVLC mLibVLC = null;

    private boolean mIsLooping = false;

    /**
     * Path given to setDataSource(String); readMedia() converts it to a URI on each load, and
     * seekTo() checks its extension.
     */
    private String mCurrentPlaybackPath = "";

    private OnCompletionListener mOnCompletionListener = null;
    private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private OnErrorListener mOnErrorListener = null;
    private OnInfoListener mOnInfoListener = null;
    private OnPreparedListener mOnPreparedListener = null;
    private OnSeekCompleteListener mOnSeekCompleteListener = null;

    /**
     * Handler bound to the constructor's background looper thread; it is registered with
     * EventHandler for LibVLC events and also receives error and release codes posted by this
     * class.
     */
    private android.os.Handler mPlayerHandler = null;
    /**
     * Set by the looper thread once mPlayerHandler exists; the constructor polls it so that the
     * handler exists before a normal construction returns.
     */
    private boolean mHandlerIsReady = false;

    /**
     * Written by the caller's methods and by the playing event on the handler thread.
     */
    private int mPlayerStatus = PLAYER_STATUS_NONE;
    
	@Override
	public void attachAuxEffect(int effectId) {
	}

	@Override
	public IMediaPlayer create(Context context, Uri uri, SurfaceHolder holder) {
		return null;
	}

	@Override
	public IMediaPlayer create(Context context, int resid) {
		return null;
	}

	@Override
	public IMediaPlayer create(Context context, Uri uri) {
		return null;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
        // Stays 0 when there is no LibVLC instance.
        int toReturn = 0;
        if (mLibVLC != null) {
            long currentMS = mLibVLC.getTime();
            if (currentMS == 0) {
                // No time reported yet: derive it from the relative position
                float currentPos = mLibVLC.getPosition();
                // getPosition() is a fraction of the length, so a length of 200000 ms at 0.25
                // gives 50000 ms; the float product is narrowed to long and then to int.
                toReturn = (int) (long) (mLibVLC.getLength() * currentPos);
            } else {
                toReturn = (int) currentMS;
            }
        }
        return toReturn;
	}

	@Override
	public int getDuration() {
        int toReturn = 0;
        if (mLibVLC != null) {
            // Same millisecond units that seekTo() compares against; 0 when there is no instance.
            toReturn = (int) mLibVLC.getLength();
        }
        return toReturn;
	}

	@Override
	public int getVideoHeight() {
		return 0;
	}

	@Override
	public int getVideoWidth() {
		return 0;
	}

	@Override
	public boolean isLooping() {
		return mIsLooping;
	}

	@Override
	public boolean isPlaying() {
        boolean toReturn = false;
        if (mLibVLC != null) {
            toReturn = mLibVLC.isPlaying();
        }
        return toReturn;
	}

	@Override
	public void pause() {
        DebugLog.log(TAG + "call pause()");
        if (mLibVLC != null) {
            mLibVLC.pause();
            // PAUSE is recorded only when an instance exists, so a later start() resumes with
            // play() instead of reloading the media.
            mPlayerStatus = PLAYER_STATUS_PAUSE;
        }		
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
        DebugLog.log(TAG + "call prepare()");
        // PREPARING is set first so that the playing event caused by readMedia() is reported as
        // prepared, and a start() made in the meantime returns without acting.
        mPlayerStatus = PLAYER_STATUS_PREPARING;
        if (mLibVLC != null) {
            // readMedia() starts playback, so preparing also begins playing; this returns without
            // waiting for the prepared event.
            readMedia();
        } else {
            try {
                // The instance is fetched here when the constructor could not get one or release()
                // cleared it.
                mLibVLC = Util.getLibVlcInstance(mContext);
                readMedia();
            } catch (LibVlcException e) {
                DebugLog.log(e);
                // The failure is sent as code 266 through the same handler path as a LibVLC error
                // event, so the OnErrorListener runs on the handler thread.
                mPlayerStatus = PLAYER_STATUS_NONE;
                // MediaPlayerError
                mPlayerHandler.sendEmptyMessage(266);
            }
        }
	}

	@Override
	public void prepareAsync() {
        // Same steps as prepare(); in both, completion is signalled later by the playing event.
        DebugLog.log(TAG + "call prepareAsync");
        mPlayerStatus = PLAYER_STATUS_PREPARING;
        if (mLibVLC != null) {
            readMedia();
        } else {
            try {
                mLibVLC = Util.getLibVlcInstance(mContext);
                readMedia();
            } catch (LibVlcException e) {
                DebugLog.log(e);
                mPlayerStatus = PLAYER_STATUS_NONE;
                // MediaPlayerError
                mPlayerHandler.sendEmptyMessage(266);
            }
        }				
	}

	@Override
	public void release() {
        DebugLog.log(TAG + "call release()");
        // Unregistering first stops LibVLC events from reaching the handler before its looper is
        // told to quit.
        EventHandler.getInstance().removeHandler(mPlayerHandler);
        // MediaPlayerRelease: stops the event handler's looper
        mPlayerHandler.sendEmptyMessage(284);
        if (mLibVLC != null) {
            mLibVLC.stop();
            mPlayerStatus = PLAYER_STATUS_NONE;
            // Clearing the reference makes a later prepare() fetch an instance again.
            mLibVLC = null;
        }			
	}

	@Override
	public void reset() {
        DebugLog.log(TAG + "call reset()");
        if (mLibVLC != null) {
            // Clears the media list and every listener but keeps mCurrentPlaybackPath and the
            // looping flag; nothing changes when there is no instance.
            mLibVLC.getMediaList().clear();
            mPlayerStatus = PLAYER_STATUS_NONE;
            mOnBufferingUpdateListener = null;
            mOnErrorListener = null;
            mOnPreparedListener = null;
            mOnCompletionListener = null;
            mOnSeekCompleteListener = null;
            mOnInfoListener = null;
        }			
	}

	@Override
	public void seekTo(int msec) {
        DebugLog.log(TAG + "call seekTo()");
        // The .ra test runs before the instance check, so such a path skips seeking even when
        // LibVLC is live.
        if (mCurrentPlaybackPath != null &&
                !mCurrentPlaybackPath.equals("") &&
                mCurrentPlaybackPath.endsWith(".ra") ) {
            // Seeking is skipped for .ra files
        }
        else if (mLibVLC != null) {
            // Clamped to the range 0 to length: with a length of 60000, seekTo(90000) becomes
            // 60000 and seekTo(-5) becomes 0.
            int newPos = msec;
            if (newPos > mLibVLC.getLength()) {
                newPos = (int) mLibVLC.getLength();
            } else if (newPos < 0) {
                newPos = 0;
            }
            // LibVLC seeks by fraction, so 15000 of 60000 gives 0.25; with a length of 0 or less
            // the fraction stays 0, the start.
            float percentage = 0;
            if (mLibVLC.getLength() > 0) {
                percentage = (float) newPos / (float) mLibVLC.getLength();
            }
            mLibVLC.setPosition(percentage);
            // Called on the caller's thread right after setPosition, not after LibVLC confirms the
            // seek.
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(this);
            }
        }			
	}

	@Override
	public void setAudioSessionId(int sessionId) {
	}

	@Override
	public void setAudioStreamType(int streamtype) {
	}

	@Override
	public void setAuxEffectSendLevel(float level) {
	}

	@Override
	public void setDataSource(String path) throws IllegalArgumentException,IllegalStateException, IOException {
        // Only stores the path; nothing loads until prepare, prepareAsync or start.
        mCurrentPlaybackPath = path;			
	}

	@Override
	public void setDataSource(Context context, Uri uri)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
	}

	@Override
	public void setDataSource(FileDescriptor fd)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
	}

	@Override
	public void setLooping(boolean looping) {
        // Read on the end-reached event, where it makes the handler reload the media instead of
        // reporting completion.
        mIsLooping = looping;		
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;		
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;		
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;		
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;		
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;	
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
	}

	@Override
	public void setWakeMode(Context context, int mode) {
	}

	@Override
	public void start() {
        DebugLog.log(TAG + "call start()");
        // A paused player resumes in place and a prepared one keeps playing. In any other state the
        // media is loaded again and plays from the start.
        if (mPlayerStatus == PLAYER_STATUS_PAUSE) {
            mLibVLC.play();
        } else if (mPlayerStatus == PLAYER_STATUS_PREPARING) {
            // While preparing, returning keeps PREPARING in place; if PLAY were written now, the
            // playing event would no longer raise onPrepared.
            return;
        } else if (mPlayerStatus != PLAYER_STATUS_PREPARED) {
            readMedia();
        }
        // In the PREPARED case no call is made, since readMedia() already started playback.
        mPlayerStatus = PLAYER_STATUS_PLAY;		
	}

	@Override
	public void stop() {
        DebugLog.log(TAG + "call stop()");
        if (mLibVLC != null) {
            mLibVLC.stop();
            // Unlike pause(), a stopped status makes the next start() reload the media from the
            // beginning.
            mPlayerStatus = PLAYER_STATUS_STOP;
        }			
	}

	@Override
	public String getPlayerType() {
		return null;
	}

    public VlcMediaPlayerImpl(Context context) {
        try {
            mContext = context;
            // A LibVlcException here skips creating the handler thread, leaving mPlayerHandler
            // null.
            mLibVLC = Util.getLibVlcInstance(context);
            if (mPlayerHandler != null) {
                mPlayerHandler.removeCallbacksAndMessages(null);
                mPlayerHandler = null;		
            }
            Thread thread = null;
            if (mPlayerHandler == null) {
                mHandlerIsReady = false;
                thread = new Thread(new Runnable() {
                    public void run() {
                        // Gives the new thread its own looper so the Handler created next binds to
                        // it rather than to the caller's looper.
                        Looper.prepare();
                        mPlayerHandler = new android.os.Handler() {
                        	public void handleMessage(Message msg) {
                        		if (msg != null) {
                        			int event = msg.what;
                                    // Messages with what 0 carry their event code in the bundle
                                    // under event; the codes posted by prepare and release arrive
                                    // in what itself.
                                    if (event == 0 && msg.getData() != null) {
                                        event = msg.getData().getInt("event");
                                    }  		
                        			
                                    DebugLog.log(TAG + "event: " + event);
                        			switch(event) {
                        				case 265: // MediaPlayerEndReached
                                            DebugLog.log(TAG + "MediaPlayerEndReached");
                                            if (mIsLooping && mLibVLC != null) {
                                                // Looping replays by reloading the path, and
                                                // onCompletion is not raised in that case.
                                                readMedia();
                                            } else if (mOnCompletionListener != null) {
                                                mOnCompletionListener.onCompletion(VlcMediaPlayerImpl.this);
                                            }
                        					break;
                        				case 266: // MediaPlayerError
                                            DebugLog.log(TAG + "MediaPlayerError");
                                            if (mOnErrorListener != null) {
                                                // Both extra codes are always 0, so listeners cannot
                                                // tell one error from another.
                                                mOnErrorListener.onError(VlcMediaPlayerImpl.this, 0, 0);
                                            }    					
                        					break;
                        				case 261: // MediaPlayerPaused
                        					DebugLog.log(TAG + "MediaPlayerPaused");
                        					break;
                        				case 260: // MediaPlayerPlaying
                                            DebugLog.log(TAG + "MediaPlayerPlaying");
                                            // onPrepared is raised only from here, because
                                            // readMedia() starts playback at once. A preparing
                                            // player is marked prepared by this event.
                                            if (mPlayerStatus == PLAYER_STATUS_PREPARING) {
                                                mPlayerStatus = PLAYER_STATUS_PREPARED;
                                                // Playback starting while preparing is reported as prepared
                                                if (mOnPreparedListener != null) {
                                                    mOnPreparedListener.onPrepared(VlcMediaPlayerImpl.this);
                                                }
                                            }
                                            break;
                        				case 284: // MediaPlayerRelease
                        					DebugLog.log(TAG + "MediaPlayerRelease");
                                            // Ends Looper.loop() in run(), which lets the thread
                                            // finish.
                                            Looper.myLooper().quit();
                        					break;
                        				case 262: // MediaPlayerStopped
                        					DebugLog.log(TAG + "MediaPlayerStopped");
                        					break;
                        			}
                        		}
                        	}
                        };
                        // The constructor's wait needs only the handler to exist, so the flag is
                        // raised before registration and loop().
                        mHandlerIsReady = true;
                        EventHandler.getInstance().addHandler(mPlayerHandler);
                        Looper.loop();
                    }
                });
                thread.start();
            }
            // Wait until the handler thread has created its handler
            while (thread != null && !mHandlerIsReady) {
                try {
                    // Polls every 100 ms on the constructing thread; an interrupt is logged and
                    // the wait continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                }
            }
        } catch (LibVlcException e) {
            Log.d(TAG, "LibVLC initialisation failed");
        }
    }

    private void readMedia() {
        String path = mCurrentPlaybackPath;
        // Needs a non-null mLibVLC; the path is converted to a URI before it is wrapped in a
        // Media.
        path = LibVLC.PathToURI(path);
        mLibVLC.setMediaList();
        mLibVLC.getMediaList().add(new Media(mLibVLC, path));
        // Playing index 0 raises the playing event, which moves a PREPARING player to PREPARED and
        // calls onPrepared.
        mLibVLC.playIndex(0);
    }	
}
