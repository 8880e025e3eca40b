/*
 * Android service that fronts two playback back ends, a local streaming controller and a
 * Chromecast controller, and forwards every control, playlist and query call to whichever one the
 * static mOutputMode selects; for any other mode, calls do nothing and queries return fixed
 * defaults. Status events from the active controller come back through one shared listener, which
 * fans them out to registered UI listeners, drives a once-a-second refresh loop and shows or
 * cancels the ongoing notification. Notification buttons send intents back to onStart, which maps
 * them onto the same play, pause, next, previous and stop calls. Mode, controllers, session,
 * context and server id are static, so every instance and the static helpers see the same state.
 * onCreate must run before control calls have any effect, because it builds the controllers and
 * wires their listeners and handler.
 */
package com.zendavel.qfilehd.mediaplayer.component;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.AudioSimpleAdapter;
import com.zendavel.qfilehd.mediaplayer.AudioPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Also registered in onCreate as an accelerometer listener through the legacy SensorListener
 * interface, and as a phone-state listener that pauses the streaming controller during calls.
 */
public class AudioPlayerService extends Service implements SensorListener{
    private static AudioPlayerService sInstance = null;
    private static String  Tag 							= "[AudioPlayerService] --->";

	public static final int OUTPUTMODE_STREAMING 		= 0;
	public static final int OUTPUTMODE_NAS_AUDIO_OUTPUT = 1;
	public static final int OUTPUTMODE_DMC_DEVICE_DLNA = 2;
	public static final int OUTPUTMODE_DMC_DEVICE_AIRPLAY = 3;
	public static final int OUTPUTMODE_CHROMECAST = 4;

	private static ArrayList<FileItem> audioList = null;
	private static FileItem currentAudioFile = null;
	
	private static String serverId = ""; 	

	private static MediaPlayer mediaPlayer = null;
	

	private static Session mSession = null;


	private static AudioSimpleAdapter audioSimpleAdapter = null;
	private static AudioPlayerController mAudioPlayerCtrl = null;
	private static ChromecastController mChromecastController = null;
	/**
	 * Static and shared; every dispatch method branches on it, and only OUTPUTMODE_STREAMING and
	 * OUTPUTMODE_CHROMECAST reach a controller.
	 */
	private static int mOutputMode = OUTPUTMODE_STREAMING;

	/**
	 * Gate for resumePlayer: a call going idle resumes playback only while this is true, and
	 * resumePlayer clears it so it resumes at most once.
	 */
	private boolean mResumeRequired = false;	
    private final Handler handler = new Handler();
    private final int NF_ID = 10;
    private AudioTelephoneListener mTelephoneListener = null;
	private NotificationManager mNotificationManager = null;

	private static LinearLayout listModeLayout = null;
	private static FrameLayout albumModeLayout = null;
	private static boolean audioPlayerFinished = false;
	private static int bufferingPercent = 0;	
	private static Context mContext = null;
	
	private PlayMode currentPlayMode = PlayMode.ALBUM;
	
	/**
	 * Highlights the FrameLayout that holds the touched ImageButton on ACTION_DOWN and clears it
	 * on ACTION_UP; returning false leaves the touch unconsumed so the button's own click handling
	 * still runs.
	 */
	private  View.OnTouchListener buttonOnTouch = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageButton btn = (ImageButton) v.findViewById(v.getId());
			FrameLayout audioPreviousLayout = (FrameLayout)btn.getParent();
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					  audioPreviousLayout.setBackgroundResource(R.drawable.ic_light_50);
					
					break;
				case MotionEvent.ACTION_UP:
					audioPreviousLayout.setBackgroundColor(Color.TRANSPARENT);
					break;

				default:
					break;
			}
			return false;
		}
	};
	/**
	 * Activity-side handler that receives messages relayed by serviceHandlerCallback; null means
	 * controller messages are dropped.
	 */
	private Handler mHandlerCallback = null;

	/**
	 * Writes the static session and pushes it only to the Chromecast controller; the streaming
	 * controller receives the session in onCreate, so a session set before onCreate reaches both,
	 * one set later reaches only Chromecast.
	 */
	public void setSession(Session session)
	{
		this.mSession = session;

		if( (mSession != null) && (mChromecastController != null) )
		{
			mChromecastController.setSession(session);
		}		
	}

	/**
	 * Returns a new Session object constructed from the stored one rather than the stored instance
	 * itself.
	 */
	public Session getSession()
	{
		return new Session(mSession);
	}
	
	/**
	 * The stored context also controls the notification: while it is non-null the status listener
	 * cancels the notification instead of showing it.
	 */
	public void setContext(Context context)
	{
		this.mContext = context;

		if( (mContext != null) && (mChromecastController != null) )
		{
			mChromecastController.setContext(context);
		}
	}

	/**
	 * Lazily builds the shared instance under the class lock so concurrent first calls get the
	 * same object; an instance made here with the plain constructor has not gone through onCreate,
	 * so it relies on controllers created by a system-started instance.
	 */
	static synchronized AudioPlayerService getInstance() 
	{ 
		if (sInstance == null) 
		{ 
			sInstance = new AudioPlayerService();
		} 
		return sInstance; 
	}

	/**
	 * Local binding: the returned ServiceBinder hands clients this same object through getService.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override 
	public boolean onUnbind(Intent intent) 
	{
		return super.onUnbind(intent); 
	} 
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Call-state events go to AudioTelephoneListener, which pauses on ringing or off-hook and
		// may resume on idle.
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephoneListener = new AudioTelephoneListener();
		telephonyMgr.listen(mTelephoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		sensorMgr = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		boolean result = sensorMgr.registerListener(
				this, 
				SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_GAME);
		
		// A false result means the accelerometer could not be registered, so the registration is
		// dropped again.
		if (result == false) {
			// no support 
			sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		}
		
		// Both controllers are created unconditionally and stored in static fields, replacing any
		// from an earlier service instance.
		mAudioPlayerCtrl = new AudioPlayerController(AudioPlayerService.this);
		mChromecastController = new ChromecastController(getApplicationContext());
		// Applies the persisted output mode before listeners are attached; this also emits status
		// 13 and the current status to any UI listeners already registered.
		switchOutputMode(CommonResource.getRenderDeviceOutputMode(), CommonResource.getOutputDeviceInfo() );
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The shared status listener is attached to both controllers, but it forwards events only
		// while the mode is streaming or Chromecast.
		if( mAudioPlayerCtrl != null )
		{			
			mAudioPlayerCtrl.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
			
			if( mSession != null )
				mAudioPlayerCtrl.setSession(mSession);
		}
		
		if( mChromecastController != null )
		{			
			mChromecastController.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);

			if( mSession != null )
				mChromecastController.setSession(mSession);

			if( mContext != null )
				mChromecastController.setContext(mContext);
		}

		// Must follow controller creation: it hands serviceHandlerCallback to both controllers so
		// their messages reach mHandlerCallback.
		setInternalHandlerCallback();
	}
	
	
    /**
     * Tears down in reverse of onCreate: stop the refresh loop, drop sensor and phone listeners,
     * release both controllers, then remove the notification with id 111111.
     */
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        DebugLog.log(Tag + "status" + "service on destroy");
        doUpdatePlayProgress(false);
        if (sensorMgr != null) {
        	sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        	sensorMgr = null;
        }
        if (mTelephoneListener != null) {
        	TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	telephonyMgr.listen(mTelephoneListener, PhoneStateListener.LISTEN_NONE);
        	mTelephoneListener = null;
        }
		internalControllerRelease();		
		
		if( mNotificationManager != null )
		{
            mNotificationManager.cancel(111111);
		}
    }
    
    /**
     * Removes the playback notification without changing playback state.
     */
    public void hideNotificationBar()
    {
        //hide the notification bar
        if( mNotificationManager != null )
        {
            mNotificationManager.cancel(111111);
        }
    }
    
    /**
     * Accepts two forms of request: a "command" extra using the CMD_ constants, or an intent
     * action using the ACTION_ constants sent by the notification buttons. Every request is
     * ignored unless the streaming controller exists, even in Chromecast mode.
     */
    @Override
	public void onStart(Intent intent, int startId) 
	{
        super.onStart(intent, startId);
        if (intent != null) 
        {
        	String action = intent.getAction();
        	String cmd = intent.getStringExtra(CMD_NAME);
        	
        	if( mAudioPlayerCtrl != null )
        	{
	            if (CMD_NEXT.equals(cmd) || ACTION_PLAY_NEXT.equals(action)) 
	            {
	            	playNext();
	            } 
	            else if (CMD_PREVIOUS.equals(cmd) || ACTION_PLAY_PREVIOUS.equals(action)) 
	            {
	            	playPrevious();
	            } 
	            else if (CMD_TOGGLE_PLAY_PAUSE.equals(cmd) || ACTION_PLAY_PAUSE.equals(action)) 
	            {
	                // One toggle intent serves both the play and pause buttons, so the current
	                // status decides the direction here.
	                if (isPlaying()) 
	                {
	                    pause();
	                } 
	                else 
	                {
	                    play();
	                }
	            } 
	            else if (CMD_PAUSE.equals(cmd)) 
	            {
	                pause();
	            } 
	            else if (CMD_STOP.equals(cmd) || ACTION_STOP.equals(action)) 
	            {
	                // Stop also clears the notification so no ongoing entry remains for a stopped
	                // player.
	                stop();
	                if( mNotificationManager != null )
	                {
	                    mNotificationManager.cancel(111111);
	                }
	            }
        	}
        }
    }
    
	/**
	 * Sets the static mode and moves the service's error listener onto the selected controller,
	 * detaching it from the other. Modes 1 to 3 change the mode but leave both error listeners as
	 * they were. deviceInfo is not read here.
	 */
	public void switchOutputMode( int outputMode, OutputDeviceInfo deviceInfo )
	{
		mOutputMode = outputMode;		
		
		if( mOutputMode == OUTPUTMODE_STREAMING )
		{
			if( mAudioPlayerCtrl != null )
			{
				mAudioPlayerCtrl.setErrorListener(mAudioErrorListener);
			}
			
			if( mChromecastController != null )
			{
				mChromecastController.setErrorListener(null);
			}
		}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
		{
			if( mAudioPlayerCtrl != null )
			{
				mAudioPlayerCtrl.setErrorListener(null);
			}
			
			if( mChromecastController != null )
			{
				mChromecastController.setErrorListener(mAudioErrorListener);
			}
		}
		
		// Status 13 is sent first so UI listeners refresh immediately, then the real status of the
		// newly selected controller keeps them and the progress loop in step.
		doOnPlayerStatusChanged(13); //refresh UI;
		doOnPlayerStatusChanged(getCurrentPlayerStatus());
	}
	
	public int getOutputMode()
	{
		return mOutputMode;
	}
	
	/**
	 * Like every control method below, this reaches only the controller for the current mode; in
	 * any other mode nothing happens apart from the log line.
	 */
	public void stop() 
	{
		if( mOutputMode == OUTPUTMODE_STREAMING )
		{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.stop();
		}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
		{
			if( mChromecastController != null )
			{
				mChromecastController.stop();
			}
		}
		
		DebugLog.log(Tag + "status: Stop");
	}
	
	public void setShuffleMode(int shuffleMode)
	{
		if( mOutputMode == OUTPUTMODE_STREAMING )
		{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.setShuffleMode(shuffleMode);
		}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
		{
			if( mChromecastController != null )
			{
				mChromecastController.setShuffleMode(shuffleMode);
			}
		}
	}
	
	public void setRepeatMode(int repeatMode)
	{
		if( mOutputMode == OUTPUTMODE_STREAMING )
		{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.setRepeatMode(repeatMode);
		}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
		{
			if( mChromecastController != null )
			{
				mChromecastController.setRepeatMode(repeatMode);
			}
		}
		
	}
	


	/**
	 * Values accepted in the CMD_NAME extra by onStart; CMD_PAUSE exists only in this form and has
	 * no matching action.
	 */
	public final static String CMD_NAME 		= "command";
	public final static String CMD_TOGGLE_PLAY_PAUSE 		= "toggleplaypause";
	public final static String CMD_PAUSE 		= "pause";
	public final static String CMD_STOP 		= "stop";
	public final static String CMD_NEXT 		= "next";
	public final static String CMD_PREVIOUS 	= "previous";

	/**
	 * Actions set on the notification PendingIntents; because actions differ, the PendingIntents
	 * stay distinct even though all use request code 0.
	 */
	public final static String ACTION_PLAY_PAUSE 	= "com.zendavel.qfilehd.mediaplayer.audioplayer.play_pause";
	public final static String ACTION_STOP 		= "com.zendavel.qfilehd.mediaplayer.audioplayer.stop";
	public final static String ACTION_PLAY_NEXT 	= "com.zendavel.qfilehd.mediaplayer.audioplayer.play_next";
	public final static String ACTION_PLAY_PREVIOUS= "com.zendavel.qfilehd.mediaplayer.audioplayer.play_previous";

	/**
	 * Copy-on-write so the notify loops can run while a listener adds or removes itself from
	 * inside its callback.
	 */
	private List<AudioPlayerStatusListener> mPlayerStatusListenerList = new CopyOnWriteArrayList<AudioPlayerStatusListener>();
	/**
	 * enableCtrl true registers the listener once (duplicates are ignored), false removes it;
	 * removing an unregistered listener has no effect.
	 */
	public void setOnPlayerStatusChangeListener(boolean enableCtrl, AudioPlayerStatusListener listener)
	{
		if( enableCtrl == false )
		{
			mPlayerStatusListenerList.remove(listener);
		}
		else
		{
			if( mPlayerStatusListenerList.contains(listener) == false )
			{
				mPlayerStatusListenerList.add(listener);
			}
		}
	}

	/**
	 * Same register/unregister rule as the status listeners; these receive errors from whichever
	 * controller switchOutputMode attached mAudioErrorListener to.
	 */
	private List<AudioErrorListener> mAudioErrorListenerList = new CopyOnWriteArrayList<AudioErrorListener>();
	public void setOnAudioErrorListener(boolean enableCtrl, AudioErrorListener listener)
	{
		if( enableCtrl == false )
		{
			mAudioErrorListenerList.remove(listener);
		}
		else
		{
			if( mAudioErrorListenerList.contains(listener) == false )
			{
				mAudioErrorListenerList.add(listener);
			}
		}
	}	
	
	
	/**
	 * Returns the controller's seek result, or -1 when the mode has no controller or the
	 * controller is null.
	 */
	public int seek(int msec)
	{
		int rtnVal = -1;
		
		if( mOutputMode == OUTPUTMODE_STREAMING )
		{
			if( mAudioPlayerCtrl != null )
				rtnVal = mAudioPlayerCtrl.seek(msec);
		}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
		{
			if( mChromecastController != null )
				rtnVal = mChromecastController.seek(msec);
		}

		// Sent whatever the seek result, so listeners redraw the position straight away instead of
		// waiting for the next one-second tick.
		doOnPlayerStatusChanged(13);
		
		return rtnVal;
	}

	public void playPrevious()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.previous();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.previous();
    	}
	}

	
	public void playNext()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.next();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.next();
    	}

	}
	
	public void playFile(FileItem file)
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
			{				
				mAudioPlayerCtrl.play(file);
			}
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
			{
				mChromecastController.play(file);
			}
    	}
	}
	
	
	public void play()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.play();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )				
			{
				mChromecastController.play();
			}
    	}
	}

	public void pause() 
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.pause();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.pause();
    	}
	}
	
	/**
	 * Fallback values when no controller serves the mode: shuffle 0, repeat 2, duration, position
	 * and status 0.
	 */
	public int getShuffleMode()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				return mAudioPlayerCtrl.getShuffleMode();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				return mChromecastController.getShuffleMode();
    	}
    	
    	return 0;
	}
	
	public int getRepeatMode()
    {	
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				return mAudioPlayerCtrl.getRepeatMode();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				return mChromecastController.getRepeatMode();
    	}
    	
    	return 2;
    }
	
	public int getDuration() 
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				return mAudioPlayerCtrl.getDuration();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				return mChromecastController.getDuration();
    	}
		
		return 0;
	}
	
	public int getCurrentPosition()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				return mAudioPlayerCtrl.getCurrentPosition();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				return mChromecastController.getCurrentPosition();
    	}
    	
    	return 0;
	}
	
	/**
	 * isPlaying, the notification builders and doOnPlayerStatusChanged all read this status; 1 is
	 * the value they treat as playing.
	 */
	public int getCurrentPlayerStatus()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				return mAudioPlayerCtrl.getPlayerStatus();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				return mChromecastController.getPlayerStatus();
    	}
		
		return 0;
	}
	public int comparePosition=0;
	public int updateCount=0;
    /**
     * Set once in the constructor; a Binder subclass so onBind can return it to local clients.
     */
    private final IBinder mBinder;
    public class ServiceBinder extends Binder {
        public AudioPlayerService getService() {
        	
            return AudioPlayerService.this;
        }
    }
	public AudioPlayerService()
	{
		mBinder = new ServiceBinder();
	}
    	
	/**
	 * A null title yields "" even when a name exists, because the outer check requires a title; a
	 * title of "" falls back to the file name. Example: title "", name "a.mp3" gives "a.mp3";
	 * title null gives "".
	 */
	public String getTitleName()
	{
		String titleName = "";
		
        FileItem currentFile = AudioPlayerService.getCurrentPlaybackFile();
        if(currentFile != null && currentFile.getTitle()!= null)
        {
        	if( (currentFile.getTitle() != null) && (currentFile.getTitle().equals("") == false) )
        		titleName = currentFile.getTitle();
        	else
        	{
        		if( currentFile.getName() != null )
        			titleName = currentFile.getName();
        	}
        }
        
        return titleName;
	}
	
	public String getFileName()
	{
		String fileName = "";
		
        FileItem currentFile = AudioPlayerService.getCurrentPlaybackFile();
        if(currentFile != null && currentFile.getName()!= null)
        {
        	fileName = currentFile.getName();
        }
        
        return fileName;
	}
	
	/**
	 * Finds the current file's position by comparing paths against each playlist entry, returning
	 * the first match or -1 if there is no playlist, no current file or no match.
	 */
	public int getCurrentAudioIndex() {
		int currentAudioIndex = -1;
    	ArrayList<FileItem> audioList = null;
    	FileItem currentPlayFile = null;
    	
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
			{
				audioList = mAudioPlayerCtrl.getPlaylist();
				currentPlayFile = mAudioPlayerCtrl.getCurrentPlaybackFile();
			}
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
			{
				audioList = mChromecastController.getPlaylist();
				currentPlayFile = mChromecastController.getCurrentPlaybackFile();
			}
    	}
    	
		if( (audioList != null) && (audioList.size() > 0) && (currentPlayFile != null) )
		{
			for ( int i = 0; i < audioList.size(); i++) 
			{
				// Entries with an empty path are skipped and can never match.
				if (audioList.get(i).getPath().equals("") == false)
				{
					String fullPath = audioList.get(i).getPath(); 
					String currentFileFullPath = currentPlayFile.getPath();
					
					// For entries CommonResource.isLocalFile accepts, only "/" plus the name is
					// compared, so a local file matches by name regardless of directory; e.g.
					// entry name "a.mp3" and current name "a.mp3" both become "/a.mp3".
					if( CommonResource.isLocalFile(audioList.get(i).getPath()) )
					{
						fullPath = "/" + audioList.get(i).getName();
						currentFileFullPath = "/" + currentPlayFile.getName();
					}

					if( fullPath.equals(currentFileFullPath) ) 
					{
						currentAudioIndex = i;
						DebugLog.log(Tag + "getCurrentAudioIndex: " + currentAudioIndex);
						break;
					}
				}
			}
		}
		
		return currentAudioIndex;
	}

	
	
	public void clearPlaylist()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.clearPlaylist();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.clearPlaylist();
    	}
	}
	
    public static FileItem getCurrentAudioFile()
    {
    	return getCurrentPlaybackFile();
    }

    
    /**
     * True only for status 1; any other status, including the 0 returned when no controller serves
     * the mode, counts as not playing.
     */
    public boolean isPlaying()
    {
    	return (getCurrentPlayerStatus() == 1);
    }
    
    /**
     * A null item is logged and ignored; playFile, by contrast, forwards whatever it is given.
     */
    public void play(FileItem fileItem)
    {
    	if( fileItem != null )
    	{    		
	    	if( mOutputMode == OUTPUTMODE_STREAMING )
	    	{
				if( mAudioPlayerCtrl != null )
					mAudioPlayerCtrl.play(fileItem);
	    	}
			else if( mOutputMode == OUTPUTMODE_CHROMECAST )
	    	{
				if( mChromecastController != null )
					mChromecastController.play(fileItem);
	    	}
    	}
    	else
    	{
    		DebugLog.log(Tag + "play(): file item is null");
    	}
    }    

    public void play(FileItem fileItem, int startPos)
    {    	
    	if( fileItem != null )
    	{    		
	    	if( mOutputMode == OUTPUTMODE_STREAMING )
	    	{
				if( mAudioPlayerCtrl != null )
					mAudioPlayerCtrl.play(fileItem, startPos);
	    	}
			else if( mOutputMode == OUTPUTMODE_CHROMECAST )
	    	{
				if( mChromecastController != null )
					mChromecastController.play(fileItem, startPos);
	    	}
    	}
    	else
    	{
    		DebugLog.log(Tag + "play(): file item is null");
    	}    	
    }
    
    public void setVolume(int progress)
    {
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.setVolume(progress);
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.setVolume(progress);
    	}
    }
    
    /**
     * Negative controller volumes are clamped to 0; getMaxVolume returns the controller value
     * without clamping.
     */
    public int getCurrentVolume()
    {
    	int currentVolume = 0;
    	
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				currentVolume = mAudioPlayerCtrl.getCurrentVolume();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				currentVolume = mChromecastController.getCurrentVolume();
    	}
    	
    	if( currentVolume < 0 )
    		currentVolume = 0;
    	
    	return currentVolume;
    }
    
    public int getMaxVolume()
    {
    	int maxVolume = 0;
    	
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				maxVolume = mAudioPlayerCtrl.getMaxVolume();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				maxVolume = mChromecastController.getMaxVolume();
    	}

    	return maxVolume;
    }

    /**
     * The handler given here receives controller messages relayed by serviceHandlerCallback.
     */
    public void setHandlerCallback(Handler handlerCallback)
	{
		mHandlerCallback  = handlerCallback;
	}
	
	/**
	 * Passes the list and action code straight to the active controller's addPlaylistItems.
	 */
	public void enqueue(ArrayList<FileItem> audioList, int action) {
		if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.addPlaylistItems(audioList, action);
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.addPlaylistItems(audioList, action);
    	}
		
	}
	
	/**
	 * Null or empty lists are ignored before any controller is called.
	 */
	public void deletePlaylistItems(ArrayList<FileItem> audioList)
	{
		if( (audioList != null) && (audioList.size() > 0) )
		{
			if( mOutputMode == OUTPUTMODE_STREAMING )
	    	{
				if( mAudioPlayerCtrl != null )
					mAudioPlayerCtrl.deletePlaylistItems(audioList);
	    	}
			else if( mOutputMode == OUTPUTMODE_CHROMECAST )
	    	{
				if( mChromecastController != null )
					mChromecastController.deletePlaylistItems(audioList);
	    	}
		}
	}
	
	/**
	 * Returns the list object the active controller gives back, or null when the mode has no
	 * controller; the lock guards only the mode check and lookup, not later use of the list.
	 */
	public ArrayList<FileItem> getQueue() {
		synchronized (this)
		{
			ArrayList<FileItem> nowPlaylist = null;
			if( mOutputMode == OUTPUTMODE_STREAMING )
	    	{
				if( mAudioPlayerCtrl != null )
					nowPlaylist = mAudioPlayerCtrl.getPlaylist();
	    	}
			else if( mOutputMode == OUTPUTMODE_CHROMECAST )
	    	{
				if( mChromecastController != null )
					nowPlaylist = mChromecastController.getPlaylist();
	    	}
			
			return nowPlaylist;
		}
	}
	
	/**
	 * Writes a static flag, so the value is shared across all instances.
	 */
	public void notifyAudioPlayerFinish()
	{
		this.audioPlayerFinished = true;
	}
	
	/**
	 * True when the static mediaPlayer exists and is either playing or AudioPlayer reports PAUSED;
	 * a null mediaPlayer makes it false without consulting AudioPlayer.
	 */
	public static synchronized boolean isWorking() {
		return mediaPlayer != null && (mediaPlayer.isPlaying() ||(AudioPlayer.getCurrentPlayerStatus().equals(SystemConfig.PlayerStatus.PAUSED)));
	}
	
	/**
	 * False when there is no current file, the current file's path is null, or the argument is
	 * null; otherwise path equality decides. Each getCurrentAudioFile call re-queries the active
	 * controller.
	 */
	public static boolean iSamesAudio(FileItem currentFile)
	{
		boolean isSameAudio = false;
		
		if(( getCurrentAudioFile()!= null && (getCurrentAudioFile() == null || getCurrentAudioFile().getPath() != null) && currentFile != null))
			isSameAudio = getCurrentAudioFile().getPath().equals(currentFile.getPath());
				
		return isSameAudio;
	}
	
	/**
	 * Previous and current accelerometer readings kept between onSensorChanged calls; lastUpdate
	 * starts at -1 so the first reading always passes the time gate.
	 */
	private float x,y,z,last_x,last_y,last_z;
	private long lastUpdate = -1;
	private SensorManager sensorMgr;
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}
	/**
	 * Readings from other sensors are ignored; accelerometer readings are throttled and turned
	 * into a change rate.
	 */
	@Override
	public void onSensorChanged(int sensor, float[] values) {
	
		if (sensor != SensorManager.SENSOR_ACCELEROMETER)
			return;
		long curTime = System.currentTimeMillis();
		// only allow one update every 150ms.
		long diffTime = (curTime - lastUpdate);
		if (diffTime > 150) {
			lastUpdate = curTime;
			x = values[SensorManager.DATA_X];
			y = values[SensorManager.DATA_Y];
			z = values[SensorManager.DATA_Z];
			// Rate of change of the summed axes scaled per 10000 ms; e.g. a sum change of 3.0 over
			// 200 ms gives 3 / 200 * 10000 = 150.
			float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
			
			last_x = x;
			last_y = y;
			last_z = z;
		}
	}

	/**
	 * Forwards an index and item to the active controller's changeAudioListData.
	 */
	public void changeAudioListStatus(int latestPlayItem, FileItem itemData) 
	{	
		if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
			{
				mAudioPlayerCtrl.changeAudioListData(latestPlayItem, itemData);
			}
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.changeAudioListData(latestPlayItem, itemData);
    	}
		
	}
	
	public void reset()
	{
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				mAudioPlayerCtrl.reset();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				mChromecastController.reset();
    	}
	}

    /**
     * Forces streaming mode and resets only the streaming controller; error-listener wiring from
     * the last switchOutputMode call is not changed here.
     */
    public void resetAll()
    {
    	mOutputMode = OUTPUTMODE_STREAMING;
    	
		if( mAudioPlayerCtrl != null )
		{
			mAudioPlayerCtrl.reset();
		}
    }
	
	/**
	 * Both readiness checks return false when the mode has no controller or the controller is
	 * null.
	 */
	public boolean isNowPlayinglistReady()
	{
		boolean isNowPlaylistReady = false;
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				isNowPlaylistReady = mAudioPlayerCtrl.isNowPlayinglistReady();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				isNowPlaylistReady = mChromecastController.isNowPlayinglistReady();
    	}
		
		return isNowPlaylistReady;
	}
	

	public boolean isPlayerStatusReady()
	{
		boolean isPlayerStatusReady = false;
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				isPlayerStatusReady = mAudioPlayerCtrl.isPlayerStatusReady();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				isPlayerStatusReady = mChromecastController.isPlayerStatusReady();
    	}
		
		return isPlayerStatusReady;
	}
	
	
	/**
	 * Always acts on the streaming controller, whatever the current mode.
	 */
	private void resumePlayer()
	{
		if (mResumeRequired)
		{
			mResumeRequired = false;
			if( mAudioPlayerCtrl != null )
			{
				mAudioPlayerCtrl.play();
			}
		}
	}
	
	/**
	 * Pauses the streaming controller unconditionally; it does not set mResumeRequired.
	 */
	private void pausePlayer()
	{
		if( mAudioPlayerCtrl != null )
		{
			mAudioPlayerCtrl.pause();
		}
	}
	
	/**
	 * Maps phone call states onto pause and resume; states outside the three listed are ignored.
	 */
	class AudioTelephoneListener extends PhoneStateListener
    {
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) 
    	{
    		super.onCallStateChanged(state, incomingNumber);
    		
    		switch( state )
    		{
	            case TelephonyManager.CALL_STATE_IDLE:
	            	DebugLog.log(Tag + "CALL_STATE_IDLE");
	            	resumePlayer();
	            	break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
	            	DebugLog.log(Tag + "CALL_STATE_OFFHOOK");
	            	pausePlayer();
	                break;
	            case TelephonyManager.CALL_STATE_RINGING:
	            	DebugLog.log(Tag + "CALL_STATE_RINGING");
	            	pausePlayer();
	                break;
    		}
    	}
    }
	
	private enum PlayMode
	{
		ALBUM,
		LIST
	}
	
	/**
	 * Single listener attached to both controllers; it relays status and change events to UI
	 * listeners only in streaming or Chromecast mode, then updates the notification.
	 */
	private final AudioPlayerStatusListener mAudioPlayerCtrlStatusListener = new AudioPlayerStatusListener()
	{
		@Override
		public void onPlayerStatusChanged(int mediaPlayerStatus)
		{
	    	if( (mOutputMode == OUTPUTMODE_STREAMING) || (mOutputMode == OUTPUTMODE_CHROMECAST) )
	    	{
	    		doOnPlayerStatusChanged(mediaPlayerStatus);
	    	}
			
			// The playlist size checked here always comes from the streaming controller, whichever
			// mode is active.
			if( (mAudioPlayerCtrl != null) && (mNotificationManager != null) )
			{				
				// Show the notification only when no activity context is set and there is something to show.
				if( (((mediaPlayerStatus != 0) && (mediaPlayerStatus != 3)) || (mAudioPlayerCtrl.getPlaylist().size() > 0)) &&
					(mContext == null) )
				{
					showNotification();
				}
				else
				{
					mNotificationManager.cancel(111111);
				}
			}
		}	    
		
		// Relays controller change events to every registered status listener under the same mode
		// check.
		@Override
		public void notifyChange(int event)
		{
	    	if( (mOutputMode == OUTPUTMODE_STREAMING) || (mOutputMode == OUTPUTMODE_CHROMECAST) )
	    	{
	    		doNotifyChange(event);
	    	}
		}	    
	};
	
    /**
     * Attached only to the controller for the active mode by switchOutputMode; returns whether any
     * registered error listener reported the error as handled.
     */
    private final AudioErrorListener mAudioErrorListener = new AudioErrorListener()
    {
		@Override
		public boolean onAudioError(int what, int extra)
		{			
			return doOnAudioError(what, extra);
		}
    };


    /**
     * Exceptions from building or posting the notification are logged and swallowed, so they do
     * not propagate into the status callback that calls this.
     */
    public void showNotification()
    {
    	try
    	{
	        // SDK level 10 and lower get a plain layout without buttons; newer levels get the
	        // button layout wired to service intents.
	        if (Build.VERSION.SDK_INT <= 10)
	        {
	        	showGingerbreadNotification();
	        }
	        else
	        {
	        	showHoneyCombNotification();	
	        }
        }
        catch(Exception e)
        {
        	DebugLog.log(e);
        }
    }
    
	/**
	 * Builds the notification fields directly because this path predates NotificationCompat; the
	 * text shows "Play:" only for status 1 and "Pause:" for every other shown status.
	 */
	@SuppressWarnings("deprecation")
	private void showGingerbreadNotification()
	{
		int playbackStatus = getCurrentPlayerStatus();
		
		// No notification for these player states.
		if( (playbackStatus == 0) || (playbackStatus == 3) )
		{
			return;
		}
		
        Notification notification = new Notification();
        
        Intent intent = new Intent(this, AudioPlayer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.audio_player_notification);
        
        String currentAudioFileTitle = "";
        String currentAudioFileName = "";
        String currentAudioFileArtist = "";
        String currentAudioFileAlbum = "";
        if( getCurrentAudioFile() != null )
        {
        	if( getCurrentAudioFile().getTitle() != null )
        		currentAudioFileTitle = getCurrentAudioFile().getTitle();
        	else
        		currentAudioFileTitle = "";
        	
        	if( getCurrentAudioFile().getName() != null )
        		currentAudioFileName = getCurrentAudioFile().getName();
        	else
        		currentAudioFileName = "";
        	
        	if( getCurrentAudioFile().getArtist() != null )
        		currentAudioFileArtist = getCurrentAudioFile().getArtist();
        	else
        		currentAudioFileArtist = "";      	

        	if( getCurrentAudioFile().getAlbum() != null )
        		currentAudioFileAlbum = getCurrentAudioFile().getAlbum();
        	else
        		currentAudioFileAlbum = "";        	
        }
        
        // Title is preferred for display; an empty title falls back to the file name, and missing
        // artist or album leave that side of " - " empty.
        DebugLog.log( currentAudioFileTitle.equals("") ? currentAudioFileName : currentAudioFileTitle );
        
        String statusString = ((playbackStatus == 1) ? "Play:" : "Pause:");
        contentView.setTextViewText(R.id.textView_CurrentStatus, statusString);        
        contentView.setTextViewText(R.id.textView_Title, 
        		currentAudioFileTitle.equals("") ? currentAudioFileName : currentAudioFileTitle );
        contentView.setTextViewText(R.id.textView_AlbumAtristInfo, 
        		currentAudioFileArtist + " - " + currentAudioFileAlbum);
                
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        notification.icon = R.drawable.q;
        // Ongoing so the user cannot swipe it away while playback continues; alert-once so
        // reposting on each status change does not re-alert.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
        notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
        
        DebugLog.log("NOTIFICATION_AUDIO_SERVICE_ID: " + 111111);
        CommonResource.setCurrentAudioPlayerNotification( 111111 );
        
        if( mNotificationManager != null )
        {
        	mNotificationManager.notify(111111, notification);
        }
	}

    
    /**
     * Builds a service PendingIntent that redelivers the action to onStart; FLAG_UPDATE_CURRENT
     * reuses an existing PendingIntent with the same action and refreshes its extras.
     */
    private PendingIntent generatePendingIntentByAction(String action)
    {
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.setAction(action);
        PendingIntent pendintIntent =  PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
       
        return pendintIntent;
    }
    
	/**
	 * Unlike the older builder, this one branches on status: 4 shows a progress bar without
	 * controls, 1 and 2 show controls, and any other status removes the notification.
	 */
	@SuppressLint("NewApi")
	private void showHoneyCombNotification() 
	{
		String currentAudioFileTitle = "";
		String currentAudioFileName = "";
		int playbackStatus = getCurrentPlayerStatus();
		
		// No notification for these player states.
		if( (playbackStatus == 0) || (playbackStatus == 3) )
		{
			return;
		}
		
        if( getCurrentAudioFile() != null )
        {
        	if( getCurrentAudioFile().getTitle() != null )
        		currentAudioFileTitle = getCurrentAudioFile().getTitle();
        	else
        		currentAudioFileTitle = "";
        	
        	if( getCurrentAudioFile().getName() != null )
        		currentAudioFileName = getCurrentAudioFile().getName();
        	else
        		currentAudioFileName = "";        	
        }
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Intent intent = new Intent(this, AudioPlayer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Tapping the notification body opens the AudioPlayer activity, bringing an existing
		// instance to the front.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		builder.setSmallIcon(R.drawable.q);
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);        
        //Adding actions
        PendingIntent MediaPreviousOnCickPI = generatePendingIntentByAction(ACTION_PLAY_PREVIOUS);
        PendingIntent MediaPlayPausePI = generatePendingIntentByAction(ACTION_PLAY_PAUSE);
        PendingIntent MediaNextOnCickPI = generatePendingIntentByAction(ACTION_PLAY_NEXT);
        PendingIntent MediaStopPI = generatePendingIntentByAction(ACTION_STOP);        

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.audio_player_controls_notification);
        
        String statusString = ((playbackStatus == 1) ? "Play:" : "Pause:");
        contentView.setTextViewText(R.id.textView_CurrentStatus, statusString);
        contentView.setTextViewText(R.id.textView_Title, 
        		currentAudioFileTitle.equals("") ? currentAudioFileName : currentAudioFileTitle );
        
        // Status 4 hides all playback buttons and clears their click intents so nothing can be
        // triggered from the notification in that state.
        if( playbackStatus == 4 )
        {
	    	contentView.setViewVisibility(R.id.progressBar_Preparing, View.VISIBLE);
            contentView.setViewVisibility(R.id.imageButton_Previous, View.GONE);
            contentView.setViewVisibility(R.id.imageButton_Play, View.GONE);
            contentView.setViewVisibility(R.id.imageButton_Pause, View.GONE);
            contentView.setViewVisibility(R.id.imageButton_Next, View.GONE);            

            contentView.setOnClickPendingIntent(R.id.imageButton_Play, null);
            contentView.setOnClickPendingIntent(R.id.imageButton_Pause, null);
            contentView.setOnClickPendingIntent(R.id.imageButton_Next, null);            
        }
        else if( (playbackStatus == 1) || (playbackStatus == 2) )
        {
        	contentView.setViewVisibility(R.id.progressBar_Preparing, View.GONE);
            contentView.setViewVisibility(R.id.imageButton_Previous, View.VISIBLE);
            contentView.setViewVisibility(R.id.imageButton_Play, View.VISIBLE);
            contentView.setViewVisibility(R.id.imageButton_Pause, View.VISIBLE);
            contentView.setViewVisibility(R.id.imageButton_Next, View.VISIBLE);        	
            
            // Exactly one of play and pause stays visible: pause while status is 1, play while
            // status is 2.
            if( playbackStatus == 1 )
            {
                contentView.setViewVisibility(R.id.imageButton_Play, View.GONE);
                contentView.setViewVisibility(R.id.imageButton_Pause, View.VISIBLE);
            }
            else if( playbackStatus == 2 )
            {
                contentView.setViewVisibility(R.id.imageButton_Play, View.VISIBLE);
                contentView.setViewVisibility(R.id.imageButton_Pause, View.GONE);
            }
            
            // Play and pause share the toggle intent; onStart picks the direction from isPlaying.
            contentView.setOnClickPendingIntent(R.id.imageButton_Previous, MediaPreviousOnCickPI);
            contentView.setOnClickPendingIntent(R.id.imageButton_Play, MediaPlayPausePI);
            contentView.setOnClickPendingIntent(R.id.imageButton_Pause, MediaPlayPausePI);
            contentView.setOnClickPendingIntent(R.id.imageButton_Next, MediaNextOnCickPI);        
        }
        else
        {
            // Any status other than 1, 2 or 4 removes the notification instead of posting one.
            if( mNotificationManager != null )
            {
                mNotificationManager.cancel(111111);
            }
            
            return;
        }
        
        // The close button is wired to ACTION_STOP, which stops playback and cancels the
        // notification in onStart.
        contentView.setViewVisibility(R.id.imageButton_Close, View.VISIBLE);
        contentView.setOnClickPendingIntent(R.id.imageButton_Close, MediaStopPI);
        
        builder.setContent(contentView);
        
        // Records the id in CommonResource before posting.
        CommonResource.setCurrentAudioPlayerNotification( 111111 );
        
        if( mNotificationManager != null )
        {
            mNotificationManager.notify(111111, builder.build());
        }
	}
    
	
	/**
	 * Starts the one-second refresh loop on status 1 and stops it on 0, 2 or 3; other values such
	 * as 4 or 13 leave the loop as it is. Every status is then passed to all registered listeners.
	 */
	private void doOnPlayerStatusChanged(int mediaPlayerStatus)
	{
		switch( mediaPlayerStatus )
		{
			case 0:
			case 2:				
			case 3:
	    		doUpdatePlayProgress(false);	    				    			
				break;
			
			case 1:	    		
				doUpdatePlayProgress(true);
				break;
		}	
		
		// Safe to iterate while listeners unregister themselves because the list is copy-on-write.
		for(AudioPlayerStatusListener listener : mPlayerStatusListenerList)
		{
			listener.onPlayerStatusChanged(mediaPlayerStatus);
		}
	}
	
    private void doNotifyChange(int event)
    {    	
    	for(AudioPlayerStatusListener listener : mPlayerStatusListenerList)
		{
			listener.notifyChange(event);
		}
    }
	
	/**
	 * Every listener is called even after one handles the error; the result is true if any
	 * returned true, false if none did or none is registered.
	 */
	private boolean doOnAudioError(int what, int extra)
	{
		boolean rtnVal = false;
		
		for(AudioErrorListener listener : mAudioErrorListenerList)
		{
			if( listener.onAudioError(what, extra) )
			{
				rtnVal = true;
			}
		}
		
		return rtnVal;
	}	
	
	private Handler mHandler = new Handler();
	
	/**
	 * Emits status 13 to listeners, then reposts itself for one second later, giving a steady tick
	 * until doUpdatePlayProgress(false) removes it.
	 */
	private Runnable mUpdatePlayProgressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			AudioPlayerService.this.doOnPlayerStatusChanged(13);
			// Start looping job again
			mHandler.postDelayed(AudioPlayerService.this.mUpdatePlayProgressRunnable, 1000);
		}
	};
    
    private void doUpdatePlayProgress(boolean enable)
    {
    	// removeCallbacks drops every pending post of the runnable, so one false call stops the
    	// loop however many times it was started.
    	if( enable == true )
    		mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000);
    	else
    		mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
    }

    /* start of Handler for internal audio player status change */
    private void setInternalHandlerCallback()
    {
		// Both controllers share one relay handler, so messages from either reach the activity
		// only through mHandlerCallback.
		if( mAudioPlayerCtrl != null )
		{
			mAudioPlayerCtrl.setHandlerCallback(serviceHandlerCallback);
		}    	
		
		if( mChromecastController != null )
		{
			mChromecastController.setHandlerCallback(serviceHandlerCallback);
		}
    }
    
	/**
	 * Releases both controllers regardless of mode; called from onDestroy.
	 */
	private void internalControllerRelease()
	{
		if( mAudioPlayerCtrl != null )
		{
			mAudioPlayerCtrl.release();
		}

		if( mChromecastController != null )
		{
			mChromecastController.release();
		}
	}
	
	/**
	 * Relays controller messages to mHandlerCallback only when running on the main looper and a
	 * callback is set; dispatchMessage runs the target synchronously here instead of queuing it.
	 */
	private Handler serviceHandlerCallback = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
    		if( (Looper.myLooper() == Looper.getMainLooper()) && (mHandlerCallback != null) )
			{
				mHandlerCallback.dispatchMessage(msg);
			}    
        }
    };
    /* end of Handler*/
    
    private static FileItem getCurrentPlaybackFile()
    {
    	// Static so the static helpers can reach it; reads the static mode and controllers and
    	// returns null for any other mode or a missing controller.
    	FileItem currentFile = null;
    	if( mOutputMode == OUTPUTMODE_STREAMING )
    	{
			if( mAudioPlayerCtrl != null )
				currentFile = mAudioPlayerCtrl.getCurrentPlaybackFile();
    	}
		else if( mOutputMode == OUTPUTMODE_CHROMECAST )
    	{
			if( mChromecastController != null )
				currentFile = mChromecastController.getCurrentPlaybackFile();
    	}
    	
    	return currentFile;
    }

	public static String getServerId() {
		return serverId;
	}

	/**
	 * Writes the static server id and pushes it to both controllers regardless of the current
	 * mode.
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;

		if( mAudioPlayerCtrl != null )
		{
			mAudioPlayerCtrl.setServerId(this.serverId);
		}
		
		if( mChromecastController != null )
		{
			mChromecastController.setServerId(this.serverId);
		}		
	}
}
