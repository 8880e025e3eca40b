/*
 * Declares the contract for an audio player that works over a list of FileItem entries: playback
 * control, seeking, volume, loop and shuffle modes, list editing, and status and error listeners.
 * The int constants supply the codes that these methods take and return. The interface holds no
 * state and fixes no call order, so both are left to implementations.
 */
package com.zendavel.qfilehd.mediaplayer.component;

import android.os.Handler;

import com.zendavel.qfilehd.common.component.FileItem;

import java.util.ArrayList;

public interface MusicPlayerInterface {

    /**
     * Status codes are consecutive ints from 0 to 13, each distinct within this set.
     */
    public static final int PLAYER_STATUS_NONE          = 0;
    public static final int PLAYER_STATUS_PLAYING       = 1;
    public static final int PLAYER_STATUS_PAUSED        = 2;
    public static final int PLAYER_STATUS_STOP          = 3;
    public static final int PLAYER_STATUS_PREPARING     = 4;
    public static final int PLAYER_STATUS_PREPARED      = 5;
    public static final int PLAYER_STATUS_NEXT_AUDIO    = 6;
    public static final int PLAYER_STATUS_PREVIOUS_AUDIO= 7;
    public static final int PLAYER_STATUS_FILE_CHANGE   = 8;
    public static final int PLAYER_STATUS_OPERATION_PROCESSING  = 9;
    public static final int PLAYER_STATUS_PREPARING_SSL_CACHE_FILE = 10;
    public static final int PLAYER_STATUS_NOW_PLAYING_LIST_READY   = 11;
    public static final int PLAYER_STATUS_PLAYER_STATUS_READY      = 12;
    public static final int PLAYER_STATUS_PROGRESS_CHANGED          = 13;


    /**
     * Loop and shuffle codes reuse 0 to 2, which overlap the status values, so a bare int means
     * something only in the context of the method that produced it.
     */
    public static final int LOOP_NONE  = 0;
    public static final int LOOP_SINGLE = 1;
    public static final int LOOP_ALL = 2;

    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;

    public static final int  ENQUEUE_POSITION_FIRST = 0;        // insert (play) the item(s) at the beginning of the play queue.
    public static final int  ENQUEUE_POSITION_CURRENT_NEXT = 1; // insert (play) the item(s) after the currently playing item in the queue of play.
    public static final int  ENQUEUE_POSITION_LAST = 2;         // insert (play) the item(s) at the end of the play queue.

    /**
     * 0x10000 is 65536, well above every other constant here, so it cannot be mistaken for a
     * status, loop, shuffle or enqueue code.
     */
    public static final int  NOTIFY_QUEUE_CHANGED = 0x10000;

    void initStatus();

    void deinitStatus();

    /**
     * This overload names no queue position, so where the item goes is left to the implementation.
     */
    void play(FileItem fileItem);

    void play(FileItem fileItem, int enqueuePosition);

    void stop();

    void pause();

    void play();

    int getDuration();

    int getCurrentPosition();

    int seek(int delta);

    void setPlayerStatusListener(AudioPlayerStatusListener listener);
    void setErrorListener(AudioErrorListener audioErrorListener);

    int getPlayerStatus();
    boolean isPlaying();

    void setShuffleMode(int mode);

    int getShuffleMode();

    void setRepeatMode(int mode);

    int getRepeatMode();

    ArrayList<FileItem> getPlaylist();

    boolean isPlayerStatusReady();
    boolean isNowPlayinglistReady();

    FileItem getCurrentPlaybackFile();

    void clearPlaylist();

    /**
     * Shares the enqueue position codes with play; the list parameter is an ArrayList, not any
     * List.
     */
    void addPlaylistItems(ArrayList<FileItem> list, int enqueuePosition);

    void deletePlaylistItems(ArrayList<FileItem> list);

    void previous();

    void next();

    void changeAudioListData(int position, FileItem fileItem);

    void setHandlerCallback(Handler callback);

    void setVolume(int percentageValue);

    int getCurrentVolume();

    int getMaxVolume();

    void reset();

    void release();
}
