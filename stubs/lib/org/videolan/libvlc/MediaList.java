/*
 * Stand-in for org.videolan.libvlc.MediaList of the native VLC library (libVLC for Android, 0.x
 * API): the list of media that LibVLC.playIndex plays from.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class MediaList {
    private final ArrayList<Media> mMedia = new ArrayList<Media>();

    public synchronized void add(Media media) {
        mMedia.add(media);
    }

    public synchronized void clear() {
        mMedia.clear();
    }

    public synchronized int size() {
        return mMedia.size();
    }

    /**
     * libVLC returns 0 when the item was a playlist (e.g. an .m3u file) that it replaced with its
     * entries, -1 otherwise. The stand-in reads no playlist formats, so no item ever expands.
     */
    public int expandMedia(int position) {
        return -1;
    }

    synchronized Media get(int position) {
        if (position < 0 || position >= mMedia.size())
            return null;
        return mMedia.get(position);
    }
}
