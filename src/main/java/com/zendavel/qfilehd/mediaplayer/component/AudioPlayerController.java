/*
 * Plays a playlist of file items through a single media player taken from a player factory,
 * reporting state changes to a status listener and failures to an error listener. A play request
 * records the current item and posts a delayed runnable on a handler. That runnable starts a
 * worker thread, which builds a local path or remote URL, sets the data source and calls
 * prepareAsync. The player's prepared, completion and error callbacks post further runnables that
 * move the status to prepared and playing, or advance to another item. The current item, the
 * player, the list and the status are read by both the worker thread and the handler runnables,
 * and several methods lock on the controller.
 */
package com.zendavel.qfilehd.mediaplayer.component;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zendavel.cerificate.CertificateHelper;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.HashUtil;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.common.util.StorageHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.debugtools.DebugToast;
import com.zendavel.playerlibrary.IMediaPlayer;
import com.zendavel.playerlibrary.QMediaPlayerFactory;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class AudioPlayerController implements MusicPlayerInterface{	
	private static String Tag						= "[AudioPlayerService] ---> AudioPlayerController ";
	
	/**
	 * The item being played or about to be played. Every index lookup compares it by reference, so
	 * it must be the same object held in mAudioList to be found.
	 */
	private FileItem mCurrentAudioFile 				= null;
    /**
     * Active player, always taken from index 0 of mPlayerList. It is null before the first play
     * and again after releaseMediaPlayer.
     */
    private IMediaPlayer mMediaPlayer = null;
    /**
     * The worker clears this list and adds one Android player whenever mMediaPlayer is null, and
     * releaseMediaPlayer releases each entry in it.
     */
    private ArrayList<IMediaPlayer> mPlayerList = new ArrayList<IMediaPlayer>();
	/**
	 * Worker for the latest play request; each run of playRunnable replaces it.
	 */
	private AudioMediaPlayerThread mCurrentAudioMediaPlayerThread = null;
	private AudioPlayerStatusListener mAudioPlayerStatusListener = null;
	private AudioErrorListener mAudioPlayerErrorListener = null;
	/**
	 * Built without a looper argument, so its runnables run on the thread that constructs the
	 * controller; worker and player callbacks route status changes through it.
	 */
	private final Handler mAudioPlayerHandler = new Handler();
	private int mAudioPlayerStatus 					= PLAYER_STATUS_NONE;
	private int mCurrentAudioLoopStatus 				= LOOP_ALL;
	private int mCurrentShuffleStatus				= SHUFFLE_OFF;
	/**
	 * Position applied once playback starts; -1 means no seek, and each use resets it to -1.
	 */
	private int mPlayThenSeekPos = -1;//default: not seek
	private ArrayList<FileItem> mAudioList = new ArrayList<FileItem>();
	private Context mContext = null;
	private AudioManager mAudioManager = null;
	
    private static final int MESSAGE_DECODER_OPLAYERLIB = 0;
    /**
     * This code is sent by the worker but handleMessage has no case for it, so it causes no
     * action.
     */
    private static final int MESSAGE_DECODER_ANDROIDSDK = 1;
    private static final int MESSAGE_UNSUPPORT_FORMAT = 2;
    
    /**
     * Cleared when the worker is interrupted, so an error queued for the abandoned request does
     * not move the playlist; set again at the start of each play attempt.
     */
    private boolean mPlayNextAfterException = true;
    
	public AudioPlayerController(Context context){
		mContext = context; 
		// The audio manager backs the volume methods, which all work on the music stream.
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	

    /**
     * Created by the unsupported-format branch and cancelled by nextRunnable.
     */
    private Toast mToast = null;
    private Handler mHandler = new Handler() {
    	@Override 
    	public void handleMessage(Message msg) {
    		// Messages are acted on only when handled on the main looper; a controller built on
    		// another looper thread drops them.
    		if ( Looper.myLooper() == Looper.getMainLooper() ) {
    			switch(msg.what){
    			case MESSAGE_DECODER_OPLAYERLIB:
    			{
    				if(mContext!=null)
    					DebugToast.show(mContext, "Decoder oplayer lib", Toast.LENGTH_LONG);
    			}
    			break;
    			case MESSAGE_UNSUPPORT_FORMAT:
    			{
    				if(mContext!=null){
    					mToast = Toast.makeText(mContext, R.string.currently_not_support_this_music_format, Toast.LENGTH_SHORT);
    					mToast.show();
    				}
    				// The one second delay keeps the toast visible before the skip to the next
    				// item.
    				mAudioPlayerHandler.postDelayed(nextRunnable, 1000);
    			}
    			break;
    			}
    		}
    	}
    };
    
	/**
	 * Every status change goes through here. It runs on whichever thread calls it, including the
	 * worker thread when it sets the SSL cache state.
	 */
	private void updatePlayerStatus(int status){
		mAudioPlayerStatus = status;
		if(mAudioPlayerStatusListener != null){
			mAudioPlayerStatusListener.onPlayerStatusChanged(mAudioPlayerStatus);
		}
	}

	/**
	 * Only logs and posts errorHandlingRunnable, so the skip decision happens on the handler
	 * thread; it returns true to report the error as handled.
	 */
	private IMediaPlayer.OnErrorListener audioErrorEvent = new IMediaPlayer.OnErrorListener(){
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			DebugLog.logE("onError"+Integer.toString(what)+" "+Integer.toString(extra));	
			mAudioPlayerHandler.post(errorHandlingRunnable);	
			
			return true;
		}
	};
	
	/**
	 * The two posts run in order, so the status reads PREPARED before startPlayRunnable sets
	 * PLAYING and starts output.
	 */
	private IMediaPlayer.OnPreparedListener audioPreparedEvent = new IMediaPlayer.OnPreparedListener(){
		@Override
		public void onPrepared(IMediaPlayer mp) {
			mAudioPlayerHandler.post(activateRunnable);
			mAudioPlayerHandler.post(startPlayRunnable);
		}
	};
	
	private IMediaPlayer.OnCompletionListener audioPlayCompletedEvent = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mediaPlayer) {
			DebugLog.log("AudioMediaPlayerThread audioPlayCompletedEvent");
			// Passing true makes next skip the single-repeat branch, and makes it stop the player
			// when no further item is chosen.
			next(true);
		}
	};
	
    private IMediaPlayer.OnBufferingUpdateListener audioBufferingUpdateEvent = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        	// Progress is logged for every value except 100.
        	if(percent != 100){
        		DebugLog.log("Buffering "+percent+"%");
        	}
        }
    };
    
	/**
	 * Prepares one item off the handler thread. Each play request makes a new instance holding
	 * that item and, for local files, the open input stream.
	 */
	public class AudioMediaPlayerThread extends Thread {
		private FileItem currentAudioFile = null;
		/**
		 * Stays open while the player reads from its descriptor; it is closed on interrupt or when
		 * setup fails.
		 */
		FileInputStream fs = null;
		
		public AudioMediaPlayerThread(FileItem audioFile) {
			this.currentAudioFile = audioFile;
		}

		public void run(){
			play();
		}
		
		/**
		 * Releases the controller's shared player, not only resources of this thread.
		 */
		public void	destroy(){
			releaseMediaPlayer();
		}
		
		public void	interrupt(){
			// Cleared before interrupting, so any errorHandlingRunnable already queued for this
			// worker does nothing.
			mPlayNextAfterException = false;
			super.interrupt();
			DebugLog.log("AudioMediaPlayerThread interrupt()");
			closeFS();
		}

	    private void closeFS(){
    		if(fs!=null){
	    		try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}	    		
	    }
	    
		private void play(){
			
			if (currentAudioFile == null || currentAudioFile.equals("")){
				// Returns without action when no item is set.
				return ;
            }
			else{
														
				String tmpCurrentPath	= "";
				boolean bIsLocalFile = false;
				if(currentAudioFile != null){
		    		tmpCurrentPath	= currentAudioFile.getPath();
		    	}
				
				String playUrl = tmpCurrentPath;
					    	
				// An empty path skips setup entirely and leaves the status the caller set.
				if (!tmpCurrentPath.equals("")) {
                    if (CommonResource.isLocalFile(tmpCurrentPath)) {
                        // Local items are addressed as directory path plus name; for example path
                        // /sdcard/Music and name a.mp3 give /sdcard/Music/a.mp3. Other paths are
                        // used as the URL unchanged.
                        playUrl = currentAudioFile.getPath() + "/"
                                + currentAudioFile.getName();
                        bIsLocalFile = true;
                    }
			        
			        
			        DebugLog.log("AudioMediaPlayerThread play()");
			        mPlayNextAfterException = true;
			        DebugLog.log("playAudio URL: " + playUrl);
			        
			        // Holding the controller lock during setup makes the synchronized play, pause,
			        // stop and release methods wait until the source and listeners are in place.
			        synchronized (AudioPlayerController.this) {
			        try {
			        	// A URL containing https sets the SSL cache state directly from this
			        	// thread; any other URL posts deactivateRunnable, which sets PREPARING on
			        	// the handler thread.
			        	if(playUrl.contains("https")){
			        		updatePlayerStatus(PLAYER_STATUS_PREPARING_SSL_CACHE_FILE);
			        	} else {
			        		mAudioPlayerHandler.post(deactivateRunnable);		
			        	}
				                              
                        boolean bSetDataSourceSuccess = false;
                        
                        // A player is created only when none exists; an existing one is reset so
                        // it accepts a new data source.
                        if (mMediaPlayer == null){
                            mPlayerList.clear();
                            mPlayerList.add(QMediaPlayerFactory.getMediaPlayer(mContext, QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID));
                        }else{
                        	mMediaPlayer.reset();
                        }
                    	mMediaPlayer = mPlayerList.get(0);
             	
                      	DebugLog.log("Using Media player");
                      	 
                      	mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                        
                        if(bIsLocalFile){                      		
                        	// The Android player gets a file descriptor from an opened stream
                        	// rather than a path, which is why fs is kept on the worker.
                        	if(QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID){
                        		File file = new File(playUrl);
                            	fs = new FileInputStream(file);
								mMediaPlayer.setDataSource(fs.getFD());
								bSetDataSourceSuccess = true;
                        	}else{
                        		String playPath = "file://" + playUrl;
	                            mMediaPlayer.setDataSource(playPath);
                        	} 
                        }
                        else {		
                        	boolean useLocalServer = false;
                        	// An https URL goes through the local transfer server on KitKat or
                        	// later. On older versions it does so only when no server id is set or
                        	// a certificate is stored for that id.
                        	if ( playUrl.startsWith("https") ) { 
                        		if(HelperUtil.isKitKatOrLater()) {
                        			useLocalServer = true;
                        		} else if(mServerId.isEmpty() || (!mServerId.isEmpty() && CertificateHelper.getCertification(mServerId)!= null) ) {                    		
                        			useLocalServer = true;
	                        	}
                        	}
                        	if ( useLocalServer ) {
                        		DebugLog.log("1. playUrl: " + playUrl);
                        		// Replaces the remote URL with one served by the local transfer
                        		// server for the current server id.
                        		playUrl = CommonResource.getUrlFromTransferHttpServer(mContext, playUrl, mServerId);
                        		DebugLog.log("2. playUrl: " + playUrl);                        		
                        	}
                            
                            mMediaPlayer.setDataSource(playUrl);                        	
                            bSetDataSourceSuccess = true;
                        }
                        
                        if(bSetDataSourceSuccess){                        
	                        // Listeners are attached before prepareAsync, so the prepared or error
	                        // callback always has a target.
	                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                        mMediaPlayer.setOnCompletionListener(audioPlayCompletedEvent);
	                        mMediaPlayer.setOnPreparedListener(audioPreparedEvent);
	                        mMediaPlayer.setOnErrorListener(audioErrorEvent);
		                    mMediaPlayer.setOnBufferingUpdateListener(audioBufferingUpdateEvent);					                        							                        
	                        //For realtime streaming play
	                        mMediaPlayer.prepareAsync();
	                        DebugLog.log("AudioMediaPlayerThread prepareAsync: ");
                        } else {
                        	next();
                        }
		                
                        // Looping follows the repeat mode current at setup; setRepeatMode changes
                        // it later on the live player.
                        if (mCurrentAudioLoopStatus == LOOP_SINGLE){
                        	mMediaPlayer.setLooping(true);
                        }else{
                        	mMediaPlayer.setLooping(false);
                        }
			        }catch (Exception ex) {	
			        	DebugLog.log(ex);				        	
			        	DebugLog.logE("AudioMediaPlayerThread Exception play audio");
			        	mAudioPlayerHandler.post(errorHandlingRunnable);
			        	closeFS();
			        }
			        }
				}
	  
			}			
		}
		
		/**
		 * Maps an item to a file in the app cache directory named by the SHA-256 hex of its path,
		 * so the same path always gives the same file.
		 */
		private File getCacheFile(FileItem item){
			String destPath;
			String cacheFileName;
			File destFile;

			destPath = StorageHelper.getCacheDirectory(mContext).getPath();

			cacheFileName = HashUtil.computeSha256HexString(item.getPath());

			destFile = new File(destPath, cacheFileName);

			return destFile;
		}
		

	}
	
	/**
	 * Finds the current item by reference, using index 0 when it is absent. If it is not the last
	 * item, it advances as after completion. Otherwise it releases the player, clears the current
	 * item, reports error -2 and sets NONE. For example, with three items and the failing item at
	 * index 2, the release branch runs.
	 */
	private void exceptionHandle(){
    	DebugLog.log("AudioMediaPlayerThread exceptionHandle()");
		int currentAudioIndex = 0;		
    	for(int i=0; i<mAudioList.size(); i++){
			if (mCurrentAudioFile == mAudioList.get(i)){
				currentAudioIndex = i;
				break;
			}							
		}
    	
    	if(currentAudioIndex < (mAudioList.size()-1)) {
    		next(true);
        }else{
        	   releaseMediaPlayer(); 
        	   mCurrentAudioFile = null;
        	   if(mAudioPlayerErrorListener != null){
        			mAudioPlayerErrorListener.onAudioError(-2, 0);
        	   }
        	   updatePlayerStatus(PLAYER_STATUS_NONE);
           }
	}
	
    /**
     * Starts only an idle player but reports PLAYING in both cases; does nothing without a player.
     */
    private synchronized void playMediaPlayer(){
		if(mMediaPlayer != null) {
			if(!mMediaPlayer.isPlaying()){
				mMediaPlayer.start();
			}
			updatePlayerStatus(PLAYER_STATUS_PLAYING);
		}    	
    }
    
    /**
     * Reports PAUSED even when the player was not playing, as long as a player exists.
     */
    private synchronized void pauseMediaPlayer(){
    	if(mMediaPlayer != null){
	    	if(mMediaPlayer.isPlaying()){
	    		mMediaPlayer.pause();
	    	}   
	    	updatePlayerStatus(PLAYER_STATUS_PAUSED);
    	}
    }
    
    /**
     * Stops any playing entry and releases each one, reusing mMediaPlayer as the loop variable
     * before nulling it. The list keeps the released entries until the worker clears it. NONE is
     * reported only when a player existed.
     */
    private synchronized void releaseMediaPlayer(){
    	if(mMediaPlayer != null) {
        	if(mPlayerList.size() > 0){
	        	for(int i=0; i<mPlayerList.size(); i++){
	        		mMediaPlayer = mPlayerList.get(i);
	        		if (mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
					}
		    		mMediaPlayer.release();
	        	}
        	}
        	mMediaPlayer = null;
        	updatePlayerStatus(PLAYER_STATUS_NONE);
        }    	
    }
    
    /**
     * Pauses and stops only a playing player. An IllegalStateException is logged and STOP is still
     * reported.
     */
    private synchronized void stopMediaPlayer(){
    	if (mMediaPlayer != null) {    	
			try{ 
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.pause();
					mMediaPlayer.stop();
				}
			}catch(IllegalStateException e){
				DebugLog.log(e);
			}
			updatePlayerStatus(PLAYER_STATUS_STOP);
    	}
    }
    
	/**
	 * Stops and resets the player before interrupting the worker, so the player is back in an idle
	 * state when the next worker uses it.
	 */
	private final void interruptAudioPlayerThread() {   
	    if(mMediaPlayer != null) {
	    	stopMediaPlayer();
	    	mMediaPlayer.reset();
	    }
		
		if (mCurrentAudioMediaPlayerThread != null) {
			mCurrentAudioMediaPlayerThread.interrupt();		
		}
	}
	
	private void playback(){
		// Resumes in place only when a worker exists and the status is PAUSED. Otherwise the
		// current item restarts from the beginning, or nothing happens when no item is set.
		if((mCurrentAudioMediaPlayerThread != null) && (mAudioPlayerStatus == PLAYER_STATUS_PAUSED))
        {
			playMediaPlayer();
        }else if(mCurrentAudioFile != null){
        	playback(mCurrentAudioFile);
        }
	}
    
	private void playback(FileItem item) {
		if(mCurrentAudioMediaPlayerThread != null){
			interruptAudioPlayerThread();
		}
		mCurrentAudioFile = item;
		// Cancelling any pending start before posting a new one 100 later means a quick series of
		// requests starts only the last item.
		mAudioPlayerHandler.removeCallbacks(playRunnable);
		updatePlayerStatus(PLAYER_STATUS_PREPARING);
		mAudioPlayerHandler.postDelayed(playRunnable, 100);
		return;
	}
	
	private void playback(FileItem item,int nPosition) {
		if(mCurrentAudioMediaPlayerThread != null){
			interruptAudioPlayerThread();
		}
		mCurrentAudioFile = item;	
		mAudioPlayerHandler.removeCallbacks(playRunnable);
		
		// An ape extension (any case) is not prepared. The unsupported-format message skips to the
		// next item after a second, and the item was already made current, so the skip moves on
		// from it.
		if(mCurrentAudioFile.getExtention().equalsIgnoreCase("ape")){
			mHandler.sendEmptyMessage(MESSAGE_UNSUPPORT_FORMAT);
		}else{		
		updatePlayerStatus(PLAYER_STATUS_PREPARING);
		// Stored for startPlayRunnable, which clamps it to the duration once output has started.
		mPlayThenSeekPos = nPosition;
		mAudioPlayerHandler.postDelayed(playRunnable, 100);
		}
		
	}
	
    /**
     * Called by playRunnable before a new worker starts, so nothing queued for the previous item,
     * such as an error skip, status update, start or seek, runs against the new one.
     */
    private void removeAllCallbacks()
    {
    	if(mAudioPlayerHandler != null){
	    	mAudioPlayerHandler.removeCallbacks(playRunnable);
	    	mAudioPlayerHandler.removeCallbacks(errorHandlingRunnable);
	    	mAudioPlayerHandler.removeCallbacks(deactivateRunnable);
	    	mAudioPlayerHandler.removeCallbacks(activateRunnable);
	    	mAudioPlayerHandler.removeCallbacks(startPlayRunnable);
	    	mAudioPlayerHandler.removeCallbacks(noNetworkHandlingRunnable);
	    	mAudioPlayerHandler.removeCallbacks(playThenSeekRunnable);
    	}
    }
    
	/**
	 * Does nothing once the worker that queued it has been interrupted.
	 */
	Runnable errorHandlingRunnable = new Runnable() {
        public void run() {
        	if(mPlayNextAfterException){
        		exceptionHandle();
        	}
        }
    };
    
    Runnable deactivateRunnable = new Runnable() {
        public void run() {   
        	updatePlayerStatus(PLAYER_STATUS_PREPARING);
        }
    };
        
    Runnable activateRunnable = new Runnable(){
    	public void run(){
    		updatePlayerStatus(PLAYER_STATUS_PREPARED);
    	}
    };
    
    /**
     * Sets PLAYING, starts an idle player, then applies the stored seek clamped to the duration.
     * For example, a stored 90000 with a duration of 60000 seeks to 60000, and -1 seeks to 0. A
     * start failure goes to exceptionHandle and skips the seek.
     */
    Runnable startPlayRunnable = new Runnable() {
        public void run() {
        	updatePlayerStatus(PLAYER_STATUS_PLAYING);
    		if(mMediaPlayer != null){
    			if(!mMediaPlayer.isPlaying()){
    				try{
    					mMediaPlayer.start();
    					DebugLog.log("mediaplayer: start");
    				}catch(Exception ex){
    					DebugLog.logE("mediaplayer: start() error");
    					DebugLog.log(ex);
    					exceptionHandle();
    					return;
    				}
    			}else{
    				DebugLog.log("Media player is playing");
    			}
    		
    			int seekPos = 0;
    			if(mPlayThenSeekPos<0){
    				seekPos = 0;
    			}else if(mPlayThenSeekPos> getDuration()){
    				seekPos = getDuration();
    			}else{
    				seekPos = mPlayThenSeekPos;
    			}
    			
    			// Cleared before seeking, so the next item starts at 0 unless a new position is
    			// stored.
    			mPlayThenSeekPos = -1;
    		
    			mMediaPlayer.seekTo(seekPos);
    		}else{
    			updatePlayerStatus(PLAYER_STATUS_NONE);
    			DebugLog.log("Media player: null and do nothing");
    		}
        }
    };
    
	private boolean isSupportRTT(FileItem item){
		return false;
	}
    
    /**
     * Pauses a playing player, marks PAUSED and reports error -1 to the error listener.
     */
    Runnable noNetworkHandlingRunnable = new Runnable() {
        public void run() 
        {
    		if(mMediaPlayer != null){
		    	if(mMediaPlayer.isPlaying()){
		    		mMediaPlayer.pause();
		    	}
        	}
    		updatePlayerStatus(PLAYER_STATUS_PAUSED);
    		if(mAudioPlayerErrorListener != null){
    			mAudioPlayerErrorListener.onAudioError(-1, 0);
    		}
        }
    };
    
    /**
     * Dismisses the unsupported-format toast and advances as if the track had completed.
     */
    Runnable nextRunnable = new Runnable() {
        public void run() 
        {
        	mToast.cancel();
        	next(true);
        }
    };
    
    /**
     * Applies the same clamped seek as startPlayRunnable, without starting playback.
     */
    Runnable playThenSeekRunnable = new Runnable() {
        public void run() 
        {
         	if(mMediaPlayer != null){
        		int seekPos = 0;
        		if(mPlayThenSeekPos<0){
        			seekPos = 0;
        		}else if(mPlayThenSeekPos> getDuration()){
        			seekPos = getDuration();
        		}else{
        			seekPos = mPlayThenSeekPos;
        		}
        			
        		mPlayThenSeekPos = -1;        		
        		
        		mMediaPlayer.seekTo(seekPos);
        	}
        }
    };
    
	/**
	 * Clears queued runnables and drops the old worker reference, then starts a worker for the
	 * current item. When no item is set it falls back to the first list item, and with an empty
	 * list no worker starts.
	 */
	Runnable playRunnable = new Runnable(){
		public void run(){			
			if(mCurrentAudioMediaPlayerThread != null){
				removeAllCallbacks();
				mCurrentAudioMediaPlayerThread= null;
			}
			    		
			if (mCurrentAudioFile != null) {
				mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(mCurrentAudioFile);
		    }else if((mAudioList != null)  && (mAudioList.size() > 0)){ 		        	
		    	mCurrentAudioFile = mAudioList.get(0);	 		        	
		    	mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(mCurrentAudioFile);
		    }else{
		    	mCurrentAudioMediaPlayerThread = null;
		    }
			
			if(mCurrentAudioMediaPlayerThread != null){
				mCurrentAudioMediaPlayerThread.start();
			}
		}
	};
	
	/**
	 * Returns a uniform index in [0, size), which may equal the current index. Random.nextInt
	 * throws on a bound of 0, so both callers first check that the list is not empty.
	 */
	private int getRandomIndex(){
		int max = mAudioList.size();

		Random r = new Random();
		int result = r.nextInt(max);
		
		int currentAudioIndex = 0;
		
    	for(int i=0; i<mAudioList.size(); i++){
			if (mCurrentAudioFile == mAudioList.get(i)){
				currentAudioIndex = i;
				break;
			}							
		}
		
		if(result == currentAudioIndex){
			int nextIndex = currentAudioIndex+1;
		}
		
		DebugLog.log("Random index: "+result);
		
		return result;
	}
	
	private boolean testNetworkConnective(){
		return NetworkCheck.networkIsAvailable(mContext);
	}
	
    /**
     * Inserts at pos after clamping: a negative pos becomes 0 and a pos beyond the end becomes the
     * list size, so Integer.MAX_VALUE appends. For example, with 4 items and pos 10 the new items
     * go in from index 4, keeping their order.
     */
    private void addToPlayList(ArrayList<FileItem> list, int pos){
    	int addlen = list.size();
    	
    	int listlen = 0;
		if (pos < 0) {
			pos = 0;
		}else if(mAudioList!=null){
			listlen = mAudioList.size();
		}
    	ensurePlayListCapacity(listlen + addlen);
		if (pos > listlen) {
			pos = listlen;
		}

    	for (int i=0;i<addlen;i++){
    		mAudioList.add(pos+i, list.get(i));
    	}
    		
    }
    
	/**
	 * Creates the list if it is null and grows its backing capacity to size before the inserts.
	 */
	private void ensurePlayListCapacity(int size) {
		if (mAudioList == null) {
			mAudioList = new ArrayList<FileItem>();
		}
		if (size > (mAudioList.size())) {
			mAudioList.ensureCapacity(size);
		}
	}
	
	private void notifyChange(final int what) {
		if(mAudioPlayerStatusListener != null){
			 mAudioPlayerStatusListener.notifyChange(what);
		}		
	}
	
	/**
	 * Plays the item now at nIdx, wrapping to the first item when nIdx is past the end; a negative
	 * index or an empty list stops instead. deletePlaylistItems passes the slot of a removed item,
	 * so the item that shifted into it plays.
	 */
	private void playItem(int nIdx){
		if(mAudioList.size() > 0){
			if(nIdx>=0){
				if(nIdx < mAudioList.size())
					playback(mAudioList.get(nIdx));
				else
					playback(mAudioList.get(0));
			}else{
				stopMediaPlayer();
			}	
		}else{
			stopMediaPlayer();
		}
	}
	
    @Override
    public void play() {
        playback();
    }

	@Override
	public void play(FileItem item) {
		playback(item);
	}

	@Override
	public void play(FileItem item,int nPosition) {
		playback(item,nPosition);		
	}
	
    @Override
    public void pause() {
    	pauseMediaPlayer();
    }

    @Override
    public void stop() {
        stopMediaPlayer();
    }

    /**
     * Finds the current item by reference, using 0 when it is not found. Single loop replays the
     * current item, shuffle picks a random one, and otherwise it steps back, wrapping to the last
     * item under LOOP_ALL or stopping at the first item.
     */
    @Override
    public void previous() {
    	FileItem previousAudioFile = null;
    	
		int currentAudioIndex = 0;
		
    	for(int i=0; i<mAudioList.size(); i++){
			if (mCurrentAudioFile == mAudioList.get(i)){
				currentAudioIndex = i;
				break;
			}							
		}
    	if(mAudioList.size() >0 && currentAudioIndex == mAudioList.size()){
    		DebugLog.log("cannot find correct index");
    	}
    	
    	DebugLog.log("Current Audio Index: "+currentAudioIndex);
  	
    	if(mCurrentAudioFile != null){
    		if (mCurrentAudioFile.getName() != null){
    			DebugLog.log("Audio List Size: "+mAudioList.size());  
    		}
    	}
      
        if (mCurrentAudioLoopStatus == LOOP_SINGLE && mAudioList.size() > 0){
        	previousAudioFile = mAudioList.get(currentAudioIndex);
        }else if (mCurrentShuffleStatus == SHUFFLE_ON && mAudioList.size() > 0){
        	previousAudioFile = mAudioList.get(getRandomIndex());
        }else{
        	if((currentAudioIndex-1) >= 0) {
                previousAudioFile = mAudioList.get(currentAudioIndex-1);
            }else if(mCurrentAudioLoopStatus == LOOP_ALL && mAudioList.size() > 0){
            	previousAudioFile = mAudioList.get(mAudioList.size()-1);
            }
            else{
            	stop();
            	return;
            }
        }
        
        if(previousAudioFile != null){
        	DebugLog.log("Previous Audio File: "+previousAudioFile.getName());
        }
        play(previousAudioFile);
    }

    @Override
    public void next() {
    	next(false);
    }

    /**
     * The playcompleted flag separates an automatic advance from a user request. For example, with
     * three items, the current at index 2 and LOOP_ALL set, both kinds move to index 0.
     */
    private void next(boolean playcompleted) {
    	FileItem nextAudioFile = null;

		int currentAudioIndex = 0;
		
    	for(int i=0; i<mAudioList.size(); i++){
			if (mCurrentAudioFile == mAudioList.get(i)){
				currentAudioIndex = i;
				break;
			}							
		}
    	
    	if(mAudioList.size() >0 && currentAudioIndex == mAudioList.size()){
    		DebugLog.log("cannot find correct index");
    	}
    	
    	DebugLog.log("Current Audio Index: "+currentAudioIndex);
  	
    	if(mCurrentAudioFile != null){
    		if (mCurrentAudioFile.getName() != null){
    			DebugLog.log("Current Audio File: "+mCurrentAudioFile.getName());
    			DebugLog.log("Audio List Size: "+mAudioList.size());  
    		}
    	}
    	    	       	
        // Repeat mode 1 replays the same item on a manual next, shuffle 1 picks at random, mode 2
        // wraps to the first item, and other modes stop at the end.
        if (mCurrentAudioLoopStatus == LOOP_SINGLE && !playcompleted && mAudioList.size() > 0){
        	nextAudioFile = mAudioList.get(currentAudioIndex);
        }else if (mCurrentShuffleStatus == SHUFFLE_ON && mAudioList.size() > 0){
        	nextAudioFile = mAudioList.get(getRandomIndex());
        }else{
        	if(currentAudioIndex < (mAudioList.size()-1)) {
                nextAudioFile = mAudioList.get(currentAudioIndex+1);
            }else if(mCurrentAudioLoopStatus == LOOP_ALL && mAudioList.size() > 0){
            	nextAudioFile = mAudioList.get(0);
            }
            else{
            	// A manual next at the end of a non-wrapping list leaves the current playback
            	// running.
            	if(playcompleted){
	                stopMediaPlayer();
            	}
            	return;
            }
        }
        
        if(nextAudioFile != null){
        	DebugLog.log("Next Audio File: "+nextAudioFile.getName());
        }
        play(nextAudioFile);
    }
	
    @Override
    public void reset() {
    	// clearPlaylist also interrupts the worker, so no pending error skip can restart playback
    	// after the reset.
    	stopMediaPlayer();
    	mCurrentAudioFile = null;
    	clearPlaylist();
    	updatePlayerStatus(PLAYER_STATUS_NONE);
    }

    @Override
    public void release() {        
    	// The worker is interrupted first, so an error it has queued is ignored once the player is
    	// released.
    	interruptAudioPlayerThread();
    	releaseMediaPlayer();
    	updatePlayerStatus(PLAYER_STATUS_NONE);
    }

    @Override
    public void setRepeatMode(int mode){
    	mCurrentAudioLoopStatus = mode;
    	// Applies the new looping state to the live player at once; without a player it takes
    	// effect on the next setup.
    	if(mMediaPlayer!=null){
	    	if (mCurrentAudioLoopStatus  == LOOP_SINGLE){
	        	mMediaPlayer.setLooping(true);
	        }else{
	        	mMediaPlayer.setLooping(false);
	        }
    	}
    }

    @Override
    public void setShuffleMode(int mode) {
        mCurrentShuffleStatus = mode;
    }

    @Override
	public void setPlayerStatusListener(AudioPlayerStatusListener AudioPlayerStatusListener) {
		this.mAudioPlayerStatusListener = AudioPlayerStatusListener;		
	}
    
    @Override
	public void setErrorListener(AudioErrorListener AudioErrorListener) {
		this.mAudioPlayerErrorListener = AudioErrorListener;		
	}
    
    @Override
	public int getPlayerStatus() {
		return this.mAudioPlayerStatus;		
	}
    
	@Override	
    public FileItem getCurrentPlaybackFile() {
		// When no item is current and the status is NONE or STOP, the first list item becomes
		// current, so a later play() starts from it.
		if(mCurrentAudioFile == null && mAudioList.size() > 0){
			if(mAudioPlayerStatus == PLAYER_STATUS_NONE || mAudioPlayerStatus == PLAYER_STATUS_STOP){
				mCurrentAudioFile = mAudioList.get(0);
			}
		}			
        return mCurrentAudioFile;
    }
	
	@Override
    public void clearPlaylist(){
    	if(mAudioList != null){
    		mAudioList.clear();
    		mCurrentAudioFile = null;
    	}
    	// The player is stopped and reset here but not released.
    	interruptAudioPlayerThread();
    }


    @Override
    public int seek(int pos) {
    	// Clamps to [0, duration] and returns the position used, or 0 without a player.
    	// getDuration gives 0 unless the player is playing or PAUSED, so a seek during preparation
    	// is clamped to 0.
    	if(mMediaPlayer != null){
	    	if(pos<0){
	    		pos = 0;
	    	}
	    	if(pos > getDuration()){
	    		pos = getDuration();
	    	}
	    	mMediaPlayer.seekTo(pos);
    	}else{
    		pos = 0;
    	}
    	return pos;
    }
    
    @Override
    public int getRepeatMode(){
    	return mCurrentAudioLoopStatus;
    }

    @Override
    public int getShuffleMode(){
    	return mCurrentShuffleStatus;
    }

    @Override
    public void addPlaylistItems(ArrayList<FileItem> it, int curr){
    	synchronized(this) {
    		// Mode 1 inserts right after the current item: with 5 items and the current at 2, the
    		// new items start at 3. When the current item is last they are appended. When it is
    		// not found, playPos stays -1 and they go in at the front. Mode 0 inserts at the front
    		// and any other value appends.
    		if(curr == 1) {
                int playPos = -1;
    			if(mAudioList!=null){				
				if(mCurrentAudioFile != null){
					for(int i=0; i<mAudioList.size(); i++){
						if (mCurrentAudioFile == mAudioList.get(i)){
							playPos = i;
							break;
						}							
					}
				}

				int listLen = mAudioList.size();
    			if (playPos + 1 < listLen) {
    				addToPlayList(it, playPos + 1);
                }else if(mAudioList.size()==0){
    				addToPlayList(it, 0);
                } else {
    				addToPlayList(it, Integer.MAX_VALUE);
                }
    			}
			} else if(curr == 0){
                addToPlayList(it,0);
            } else {
                addToPlayList(it,Integer.MAX_VALUE);
            }
    		// 65536 is passed unchanged to the status listener.
    		notifyChange(65536);
    	}
    }

    @Override
    public void deletePlaylistItems(ArrayList<FileItem> it){
    	synchronized(this) {    		
    		// Removes every reference-equal copy of each item, scanning backward so a removal does
    		// not shift indices still to be visited. An emptied list goes on to clearPlaylist.
    		if (it != null && it.size() > 0) {    		
	   			for(FileItem item : it) {    				
	                for (int i = mAudioList.size()-1; i >= 0; i--) {
	                	if (item == mAudioList.get(i)) {
	                		mAudioList.remove(i);
	                		
	                		if(item == mCurrentAudioFile){
	                			playItem(i);
	                		}	                		
	                    }
	                }
	    		}    			
    		}
    		
    		if(mAudioList.size()==0){
    			clearPlaylist();
    		}
    	}
    }
 
    @Override
    public ArrayList<FileItem> getPlaylist(){
    	// Returns the internal list itself, so changes made by callers change the playlist.
    	return mAudioList;
    }
    
    @Override
    public int getDuration(){
    	int tmpMax = 0;
    	try{
	    	// Returns 0 unless the player is playing or the status is PAUSED, and also when the
	    	// call throws.
	    	if(mMediaPlayer != null && ((mMediaPlayer.isPlaying() || mAudioPlayerStatus == PLAYER_STATUS_PAUSED))){ 
	    		tmpMax = mMediaPlayer.getDuration();
	    	}
    	}catch(Exception ex){
    		DebugLog.log(ex);
    	}
    	return tmpMax;
    }
    
    @Override
    public int getCurrentPosition(){
    	int tmpCurrent = 0;
    	try{
	    	// Uses the same state check as getDuration and returns 0 in the same cases.
	    	if(mMediaPlayer != null && ((mMediaPlayer.isPlaying() || mAudioPlayerStatus == PLAYER_STATUS_PAUSED))){ 
	    		tmpCurrent = mMediaPlayer.getCurrentPosition();
	    	}
    	}catch(Exception ex){
    		DebugLog.log(ex);
    	}
    	return tmpCurrent;
    }
    
    @Override
	public void changeAudioListData(int index, FileItem itemData) {
		if(this.mAudioList != null) {
			// ArrayList.set throws for an index outside the list; the replacement keeps the index
			// but not reference identity with the current item.
			this.mAudioList.set(index, itemData);
		}
	}
    
    @Override
	public void setVolume(int volume){
    	// Clamps into [0, max]; for example, with a max of 15 a request of 20 sets 15 and -3 sets
    	// 0. Flags 0 change the level without showing volume UI.
    	int canSetVolume = volume;
    	int maxStreamVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	
    	if(canSetVolume > maxStreamVolume){
    		canSetVolume = maxStreamVolume;
    	}else if(canSetVolume<0){
    		canSetVolume = 0;
    	}
    		
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, canSetVolume, 0);
	}
    
    @Override
	public int getMaxVolume(){
    	int maxStreamVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	return maxStreamVolume;
	}
    
    @Override
	public int getCurrentVolume(){
    	int currentStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	return currentStreamVolume;
	}
    
    @Override
	public boolean isPlaying(){
    	if(mMediaPlayer!=null){
    		return mMediaPlayer.isPlaying();
    	}else{
    		return false;
    	}
	}
	
	public void setHandlerCallback(Handler handler){
		
	}
	
	public void initStatus(){
		
	}
	
	public void deinitStatus(){
		
	}

	@Override
	public boolean isNowPlayinglistReady() {
		return true;
	}


	@Override
	public boolean isPlayerStatusReady() {
		return true;
	}

	private boolean mNowPlayingListReady = false;
	private boolean mPlayerStatusReady = false;

	/**
	 * Empty until setServerId receives a non-empty id; used for the certificate lookup and the
	 * transfer-server URL.
	 */
	private String mServerId = "";

	public Session getSession() {
		return mSession;
	}

	public void setSession(Session session) {
		this.mSession = session;
	}

	private Session mSession = null;

	public void setServerId(String serverId) {
		// Null or empty ids are ignored, so an id set earlier is kept.
		if( serverId != null && !serverId.isEmpty() ) {
			mServerId = serverId;
		}
	}

	public void retryToDownloadCacheFile() {
	}
}
