/*
 * Stand-in for org.videolan.vlc.MediaDatabase of the VLC for Android app: its media library,
 * which remembers, per local media, the last time and the chosen audio and subtitle tracks. The
 * app's library holds the media found in local storage; in this stand-in the library gets a local
 * (file://) media when LibVLC opens it. It lives in memory for the process.
 */
package org.videolan.vlc;

import android.content.Context;

import org.videolan.libvlc.Media;

import java.util.HashMap;

public class MediaDatabase {
    public enum mediaColumn {
        MEDIA_TIME, MEDIA_AUDIOTRACK, MEDIA_SPUTRACK
    }

    private static MediaDatabase sInstance = null;

    private final HashMap<String, Media> mMedia = new HashMap<String, Media>();

    /**
     * Ignores the context, which the app's MediaDatabase uses to open its SQLite database.
     */
    public static synchronized MediaDatabase getInstance(Context context) {
        if (sInstance == null)
            sInstance = new MediaDatabase();
        return sInstance;
    }

    public synchronized boolean mediaItemExists(String location) {
        return mMedia.containsKey(location);
    }

    public synchronized Media getMedia(String location) {
        return mMedia.get(location);
    }

    /** value is a Number: a time in ms for MEDIA_TIME, a track id for the track columns. */
    public synchronized void updateMedia(String location, mediaColumn column, Object value) {
        Media media = mMedia.get(location);
        if (media == null || !(value instanceof Number))
            return;
        switch (column) {
            case MEDIA_TIME:
                media.setTime(((Number) value).longValue());
                break;
            case MEDIA_AUDIOTRACK:
                media.setAudioTrack(((Number) value).intValue());
                break;
            case MEDIA_SPUTRACK:
                media.setSpuTrack(((Number) value).intValue());
                break;
        }
    }

    /** Used by the LibVLC stand-in: a local media joins the library when it is opened. */
    public synchronized void addMedia(String location, Media media) {
        if (!mMedia.containsKey(location))
            mMedia.put(location, media);
    }
}
