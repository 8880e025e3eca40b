/*
 * Stand-in for com.google.android.gms.cast.MediaStatus of Google Play services: a snapshot of the
 * media session on a cast device.
 */
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final MediaInfo mMediaInfo;
    private final int mPlayerState;
    private final int mIdleReason;

    MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason) {
        mMediaInfo = mediaInfo;
        mPlayerState = playerState;
        mIdleReason = idleReason;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    /**
     * Package-private here; the library's getMediaInfo is public.
     */
    MediaInfo getMediaInfo() {
        return mMediaInfo;
    }
}
