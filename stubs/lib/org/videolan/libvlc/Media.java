/*
 * Stand-in for org.videolan.libvlc.Media of the native VLC library (libVLC for Android, 0.x
 * API): one media location with what the player learnt about it (length, last time, chosen
 * tracks). The length is known once LibVLC has opened the location (see LibVLC).
 */
package org.videolan.libvlc;

public class Media {
    private final String mLocation;
    private long mLength = 0;
    private long mTime = 0;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;

    /**
     * Ignores the LibVLC argument and reads nothing here, while libVLC's Media reads the track
     * information with it.
     */
    public Media(LibVLC libVLC, String location) {
        mLocation = location;
    }

    public long getTime() {
        return mTime;
    }

    public long getLength() {
        return mLength;
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    public int getSpuTrack() {
        return mSpuTrack;
    }

    String getLocation() {
        return mLocation;
    }

    void setLength(long length) {
        mLength = length;
    }

    /* written by the stand-in's MediaDatabase */
    public void setTime(long time) {
        mTime = time;
    }

    public void setAudioTrack(int track) {
        mAudioTrack = track;
    }

    public void setSpuTrack(int track) {
        mSpuTrack = track;
    }
}
