/*
 * Stand-in for org.videolan.libvlc.LibVLC of the native VLC library (libVLC for Android, 0.x
 * API), which decodes and renders media natively. This stand-in is a plain player that decodes
 * nothing: it opens the location it is given (a file path or an http(s) URL) far enough to know
 * that it exists and how many bytes it has, and then runs a playback clock over the media's
 * length, sending the EventHandler events that the players wait for.
 *
 * Length rule: the stand-in cannot read a container's duration, so it takes the media as a stream
 * of a nominal 1 Mbit/s: length in ms = bytes * 1000 / BYTES_PER_SECOND (125 000 bytes = 1 s).
 * The size is the file's size, or the HTTP Content-Length (the body is counted when there is
 * none). A location that cannot be opened gives MediaPlayerEncounteredError.
 *
 * Events: Playing when playback starts or resumes, Paused, Stopped, PositionChanged every
 * POSITION_INTERVAL_MS while playing, EndReached when the clock reaches the length. The clock
 * follows SystemClock.uptimeMillis and its ticks run on the main looper.
 *
 * The stand-in has no demuxer, so a media has no audio track list; subtitle files added with
 * addSubtitleTrack form the subtitle track list (with VLC's "Disable" entry, id -1).
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.videolan.vlc.MediaDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LibVLC {
    /** The nominal rate of the length rule above: 1 Mbit/s. */
    public static final long BYTES_PER_SECOND = 125000;
    private static final int POSITION_INTERVAL_MS = 250;
    private static final int TIMEOUT_MS = 15000;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_ENDED = 4;
    private static final int STATE_ERROR = 5;

    private static LibVLC sInstance = null;

    private Context mContext;
    private final MediaList mPrimaryList = new MediaList();
    private MediaList mMediaList = mPrimaryList;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Media mMedia = null;
    private int mState = STATE_STOPPED;
    private long mLength = 0;
    /** time at mStartUptime while playing, else the current time */
    private long mTimeBase = 0;
    private long mStartUptime = 0;
    /** a time or a pause asked for while the media is still being opened */
    private long mPendingTime = -1;
    private boolean mPendingPause = false;
    /** raised by every new open or stop, so that an older open result is dropped */
    private int mOpenSerial = 0;

    private Surface mSurface = null;
    private IVideoPlayer mVideoPlayer = null;

    private final LinkedHashMap<Integer, String> mSpuTracks = new LinkedHashMap<Integer, String>();
    private int mSpuTrack = -1;
    private int mNextSpuId = 1;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            synchronized (LibVLC.this) {
                if (mState != STATE_PLAYING)
                    return;
                long time = currentTime();
                if (time >= mLength) {
                    mTimeBase = mLength;
                    mState = STATE_ENDED;
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached);
                    return;
                }
                EventHandler.getInstance().callback(EventHandler.MediaPlayerPositionChanged);
                mHandler.postDelayed(this, Math.min(POSITION_INTERVAL_MS, mLength - time));
            }
        }
    };

    private LibVLC() {
    }

    /** Used by org.videolan.vlc.Util.getLibVlcInstance. */
    public static synchronized LibVLC getInstance(Context context) throws LibVlcException {
        if (context == null)
            throw new LibVlcException("LibVLC needs a context");
        if (sInstance == null) {
            sInstance = new LibVLC();
            sInstance.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return sInstance;
    }

    /**
     * A path without a scheme becomes a file:// URI; a location with a scheme is kept.
     */
    public static String PathToURI(String path) {
        if (path == null || path.contains("://"))
            return path;
        return Uri.fromFile(new File(path)).toString();
    }

    /** Stops everything and starts over with the given context. */
    public static synchronized void restart(Context context) {
        if (sInstance != null) {
            sInstance.destroy();
            if (context != null)
                sInstance.mContext = context;
        }
    }

    public synchronized void destroy() {
        stop();
        mPrimaryList.clear();
        mMediaList = mPrimaryList;
        mMedia = null;
        detachSurface();
    }

    /**
     * The surface and player are only kept. Nothing is drawn into the surface and no
     * MediaPlayerVout event is ever sent, while libVLC renders the video into the surface and
     * reports its size to the player.
     */
    public synchronized void attachSurface(Surface surface, IVideoPlayer player) {
        mSurface = surface;
        mVideoPlayer = player;
    }

    public synchronized void detachSurface() {
        mSurface = null;
        mVideoPlayer = null;
    }

    public MediaList getMediaList() {
        return mMediaList;
    }

    /** Makes the primary list the current one. */
    public void setMediaList() {
        mMediaList = mPrimaryList;
    }

    public synchronized void playIndex(int position) {
        Media media = mMediaList.get(position);
        if (media == null)
            return;
        open(media);
    }

    public synchronized void play() {
        switch (mState) {
            case STATE_PAUSED:
                startClock();
                break;
            case STATE_OPENING:
                mPendingPause = false;
                break;
            case STATE_STOPPED:
            case STATE_ENDED:
            case STATE_ERROR:
                if (mMedia != null)
                    open(mMedia);
                break;
        }
    }

    public synchronized void pause() {
        if (mState == STATE_PLAYING) {
            mTimeBase = currentTime();
            mHandler.removeCallbacks(mTick);
            mState = STATE_PAUSED;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
        } else if (mState == STATE_OPENING) {
            mPendingPause = true;
        }
    }

    public synchronized void stop() {
        mOpenSerial++;
        mHandler.removeCallbacks(mTick);
        if (mState != STATE_STOPPED) {
            mState = STATE_STOPPED;
            mTimeBase = 0;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
        }
    }

    public synchronized boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public synchronized long getTime() {
        if (mState == STATE_PLAYING)
            return Math.min(currentTime(), mLength);
        if (mState == STATE_PAUSED || mState == STATE_ENDED)
            return mTimeBase;
        return 0;
    }

    public synchronized void setTime(long time) {
        long t = Math.max(0, time);
        if (mState == STATE_OPENING) {
            mPendingTime = t;
        } else if (mState == STATE_PAUSED) {
            mTimeBase = Math.min(t, mLength);
        } else if (mState == STATE_PLAYING) {
            mTimeBase = Math.min(t, mLength);
            mStartUptime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mTick);
            mHandler.post(mTick);
        }
    }

    public synchronized long getLength() {
        return mLength;
    }

    public synchronized float getPosition() {
        return mLength > 0 ? (float) getTime() / mLength : 0f;
    }

    public synchronized void setPosition(float position) {
        setTime((long) (position * mLength));
    }

    public int getAudioTracksCount() {
        return 0;
    }

    public Map<Integer, String> getAudioTrackDescription() {
        return new HashMap<Integer, String>();
    }

    public int getAudioTrack() {
        return -1;
    }

    /** There is no audio track to choose; returns -1 as libVLC does for an unknown id. */
    public int setAudioTrack(int index) {
        return -1;
    }

    public synchronized int getSpuTracksCount() {
        return mSpuTracks.size();
    }

    public synchronized Map<Integer, String> getSpuTrackDescription() {
        return new LinkedHashMap<Integer, String>(mSpuTracks);
    }

    public synchronized int getSpuTrack() {
        return mSpuTrack;
    }

    public synchronized int setSpuTrack(int index) {
        if (!mSpuTracks.containsKey(index))
            return -1;
        mSpuTrack = index;
        return 0;
    }

    /** Adds a subtitle file as a new subtitle track of the current media and selects it. */
    public synchronized boolean addSubtitleTrack(String path) {
        if (mMedia == null || path == null || !new File(path).isFile())
            return false;
        if (mSpuTracks.isEmpty())
            mSpuTracks.put(-1, "Disable");
        // The file is only checked to exist. Its name is listed and selected as a track, but the
        // file is never read or shown, while libVLC loads the file and renders its subtitles.
        int id = mNextSpuId++;
        mSpuTracks.put(id, new File(path).getName());
        mSpuTrack = id;
        return true;
    }

    private long currentTime() {
        return mTimeBase + (SystemClock.uptimeMillis() - mStartUptime);
    }

    private void startClock() {
        mStartUptime = SystemClock.uptimeMillis();
        mState = STATE_PLAYING;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    /** Opens the media on a worker thread, then starts playing it (or pauses, if asked to). */
    private void open(final Media media) {
        mHandler.removeCallbacks(mTick);
        if (media != mMedia) {
            mSpuTracks.clear();
            mSpuTrack = -1;
        }
        mMedia = media;
        mState = STATE_OPENING;
        mLength = 0;
        mTimeBase = 0;
        mPendingTime = -1;
        mPendingPause = false;
        final int serial = ++mOpenSerial;
        final String location = media.getLocation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long bytes = -1;
                try {
                    bytes = readSize(location);
                } catch (IOException e) {
                    bytes = -1;
                }
                opened(serial, media, bytes);
            }
        }, "LibVLC open").start();
    }

    private synchronized void opened(int serial, Media media, long bytes) {
        if (serial != mOpenSerial || mState != STATE_OPENING)
            return;
        if (bytes < 0) {
            mState = STATE_ERROR;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
            return;
        }
        // For example, 2 500 000 bytes give 20 000 ms, whatever the media's real duration, which
        // libVLC reads from the media itself.
        mLength = bytes * 1000 / BYTES_PER_SECOND;
        media.setLength(mLength);
        if (media.getLocation().startsWith("file://"))
            MediaDatabase.getInstance(mContext).addMedia(media.getLocation(), media);
        mTimeBase = mPendingTime > 0 ? Math.min(mPendingTime, mLength) : 0;
        if (mPendingPause) {
            mState = STATE_PAUSED;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
        } else {
            startClock();
        }
    }

    /** The number of bytes at a file:// or http(s):// location. */
    private static long readSize(String location) throws IOException {
        if (location == null)
            throw new FileNotFoundException("no location");
        if (location.startsWith("file://")) {
            File file = new File(Uri.parse(location).getPath());
            if (!file.isFile())
                throw new FileNotFoundException(location);
            return file.length();
        }
        if (location.startsWith("http://") || location.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " for " + location);
                String contentLength = connection.getHeaderField("Content-Length");
                long length = contentLength != null ? Long.parseLong(contentLength.trim()) : -1;
                if (length < 0) {
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    length = 0;
                    while ((n = in.read(buffer)) > 0)
                        length += n;
                    in.close();
                }
                return length;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("unsupported location " + location);
    }
}
