/*
 * Stand-in for com.google.android.gms.cast.RemoteMediaPlayer of Google Play services: the media
 * channel to the receiver application on a cast device. Its commands go to the device through the
 * connected client; once it is bound with Cast.CastApi.setMessageReceivedCallbacks it receives the
 * device's media status (the listeners run on the main looper).
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    private CastReceiver mReceiver = null;
    private MediaStatus mStatus = null;
    private OnStatusUpdatedListener mStatusListener = null;
    private OnMetadataUpdatedListener mMetadataListener = null;

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        return Cast.receiverOf(client).load(mediaInfo, autoplay, playPosition);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return Cast.receiverOf(client).play();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return Cast.receiverOf(client).pause();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return Cast.receiverOf(client).stop();
    }

    /** resumeState: 0 unchanged, 1 play, 2 pause. */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        return Cast.receiverOf(client).seek(position, resumeState);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return Cast.receiverOf(client).requestMediaStatus();
    }

    public synchronized long getApproximateStreamPosition() {
        // Position and duration are read straight from the in-process device clock; the real
        // player estimates them from the last media status it received.
        return mReceiver != null ? mReceiver.getStreamPosition() : 0;
    }

    public synchronized long getStreamDuration() {
        return mReceiver != null ? mReceiver.getStreamDuration() : 0;
    }

    public synchronized MediaStatus getMediaStatus() {
        return mStatus;
    }

    public synchronized MediaInfo getMediaInfo() {
        return mStatus != null ? mStatus.getMediaInfo() : null;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataListener = listener;
    }

    synchronized void setReceiver(CastReceiver receiver) {
        mReceiver = receiver;
        if (receiver == null)
            mStatus = null;
    }

    /** A status from the device (on the main looper). */
    void onStatus(MediaStatus status, boolean metadataChanged) {
        synchronized (this) {
            mStatus = status;
        }
        if (metadataChanged && mMetadataListener != null)
            mMetadataListener.onMetadataUpdated();
        if (mStatusListener != null)
            mStatusListener.onStatusUpdated();
    }

    static final class ChannelResult implements MediaChannelResult {
        private final Status mStatus;

        ChannelResult(int statusCode) {
            mStatus = new Status(statusCode);
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }
}
