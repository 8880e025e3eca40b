/*
 * Part of the stand-in for Google Play services' cast API: the cast device itself (one per device
 * id, living in this process), standing in for a networked cast receiver. It runs one receiver
 * application at a time and, inside it, one media session:
 * - launchApplication starts the application (or joins it when it already runs), stopApplication
 *   ends it; the device volume is kept between 0.0 and 1.0.
 * - load fetches the media URL (HTTP GET; a cast device can only reach URLs) to know that it
 *   exists and its size. An image is then shown: the session stays IDLE (reason NONE). Audio and
 *   video play on a clock over a length taken from the size at a nominal 1 Mbit/s
 *   (length in ms = bytes * 1000 / 125000), ending IDLE with reason FINISHED. A URL that cannot
 *   be fetched fails the load (status 2100) and leaves the session IDLE with reason ERROR.
 * - play, pause, stop and seek change the session; commands without a loaded media fail with
 *   status 2001 (invalid request), commands without a running application with 2005.
 * Every change is sent as a MediaStatus to the bound RemoteMediaPlayers, and application status
 * and volume changes to the Cast.Listener of each client that launched or joined the application,
 * all on the main looper.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

final class CastReceiver {
    private static final long BYTES_PER_SECOND = 125000;
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_INVALID_REQUEST = 2001;
    private static final int STATUS_APPLICATION_NOT_RUNNING = 2005;
    private static final int STATUS_FAILED = 2100;

    private static final HashMap<String, CastReceiver> sReceivers = new HashMap<String, CastReceiver>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mApplicationId = null;
    private String mSessionId = null;
    private double mVolume = 1.0;
    private final ArrayList<GoogleApiClient> mClients = new ArrayList<GoogleApiClient>();
    private final ArrayList<Cast.Listener> mListeners = new ArrayList<Cast.Listener>();
    private final ArrayList<RemoteMediaPlayer> mPlayers = new ArrayList<RemoteMediaPlayer>();

    private MediaInfo mMedia = null;
    private int mPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mDuration = 0;
    /** position at mStartUptime while playing, else the position */
    private long mPosition = 0;
    private long mStartUptime = 0;
    private int mLoadSerial = 0;

    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (CastReceiver.this) {
                if (mPlayerState != MediaStatus.PLAYER_STATE_PLAYING)
                    return;
                long position = getStreamPosition();
                if (position < mDuration) {
                    mHandler.postDelayed(this, mDuration - position);
                    return;
                }
                mPosition = mDuration;
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
                sendMediaStatus(false);
            }
        }
    };

    static synchronized CastReceiver of(CastDevice device) {
        CastReceiver receiver = sReceivers.get(device.getDeviceId());
        if (receiver == null) {
            receiver = new CastReceiver();
            sReceivers.put(device.getDeviceId(), receiver);
        }
        return receiver;
    }

    // ---- receiver application ----

    synchronized PendingResult<Cast.ApplicationConnectionResult> launchApplication(GoogleApiClient client, Cast.Listener listener, String applicationId) {
        boolean launched = !applicationId.equals(mApplicationId);
        if (launched) {
            endMediaSession();
            mApplicationId = applicationId;
            mSessionId = UUID.randomUUID().toString();
        }
        if (!mClients.contains(client)) {
            mClients.add(client);
            mListeners.add(listener);
        }
        PendingResult<Cast.ApplicationConnectionResult> result = new PendingResult<Cast.ApplicationConnectionResult>();
        // The metadata name here is the application id itself, whereas the real service reports
        // the receiver application's display name from ApplicationMetadata.getName.
        result.setResult(new ConnectionResult(new ApplicationMetadata(mApplicationId), getApplicationStatus(), mSessionId, launched));
        notifyListeners(LISTENER_APPLICATION_STATUS);
        return result;
    }

    synchronized PendingResult<Status> stopApplication(String sessionId) {
        PendingResult<Status> result = new PendingResult<Status>();
        if (mSessionId == null || (sessionId != null && !sessionId.equals(mSessionId))) {
            result.setResult(new Status(STATUS_APPLICATION_NOT_RUNNING));
            return result;
        }
        endMediaSession();
        mApplicationId = null;
        mSessionId = null;
        notifyListeners(LISTENER_APPLICATION_STATUS);
        mClients.clear();
        mListeners.clear();
        result.setResult(new Status(STATUS_SUCCESS));
        return result;
    }

    synchronized void requestStatus(GoogleApiClient client) {
        notifyListeners(LISTENER_APPLICATION_STATUS);
        notifyListeners(LISTENER_VOLUME);
    }

    synchronized String getApplicationStatus() {
        // These two status texts are fixed by the stub; on a real device the running receiver
        // application chooses its own status text.
        return mApplicationId == null ? "" : (mMedia == null ? "Ready to cast" : "Now casting");
    }

    synchronized void setVolume(double volume) {
        mVolume = Math.max(0.0, Math.min(1.0, volume));
        notifyListeners(LISTENER_VOLUME);
    }

    synchronized double getVolume() {
        return mVolume;
    }

    synchronized void bind(String namespace, Cast.MessageReceivedCallback callbacks) {
        if (RemoteMediaPlayer.NAMESPACE.equals(namespace) && callbacks instanceof RemoteMediaPlayer) {
            RemoteMediaPlayer player = (RemoteMediaPlayer) callbacks;
            if (!mPlayers.contains(player))
                mPlayers.add(player);
            player.setReceiver(this);
        }
    }

    synchronized void unbind(String namespace) {
        if (!RemoteMediaPlayer.NAMESPACE.equals(namespace))
            return;
        for (RemoteMediaPlayer player : mPlayers)
            player.setReceiver(null);
        mPlayers.clear();
    }

    // ---- media session ----

    synchronized PendingResult<RemoteMediaPlayer.MediaChannelResult> load(final MediaInfo media, final boolean autoplay, final long position) {
        final PendingResult<RemoteMediaPlayer.MediaChannelResult> result = new PendingResult<RemoteMediaPlayer.MediaChannelResult>();
        if (mApplicationId == null) {
            result.setResult(new RemoteMediaPlayer.ChannelResult(STATUS_APPLICATION_NOT_RUNNING));
            return result;
        }
        mMedia = media;
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        mDuration = 0;
        mPosition = 0;
        sendMediaStatus(true);
        final int serial = ++mLoadSerial;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long size;
                try {
                    size = fetchSize(media.getContentId());
                } catch (IOException e) {
                    size = -1;
                }
                loaded(serial, result, size, autoplay, position);
            }
        }, "Cast receiver load").start();
        return result;
    }

    private synchronized void loaded(int serial, PendingResult<RemoteMediaPlayer.MediaChannelResult> result, long size, boolean autoplay, long position) {
        if (serial != mLoadSerial) {
            result.setResult(new RemoteMediaPlayer.ChannelResult(STATUS_FAILED));
            return;
        }
        if (size < 0) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
            result.setResult(new RemoteMediaPlayer.ChannelResult(STATUS_FAILED));
        } else if (mMedia.getContentType() != null && mMedia.getContentType().startsWith("image/")) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
            result.setResult(new RemoteMediaPlayer.ChannelResult(STATUS_SUCCESS));
        } else {
            mDuration = size * 1000 / BYTES_PER_SECOND;
            mPosition = Math.max(0, Math.min(position, mDuration));
            setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            result.setResult(new RemoteMediaPlayer.ChannelResult(STATUS_SUCCESS));
        }
        sendMediaStatus(false);
        notifyListeners(LISTENER_APPLICATION_STATUS);
    }

    synchronized PendingResult<RemoteMediaPlayer.MediaChannelResult> play() {
        int code = checkSession(false);
        if (code == STATUS_SUCCESS) {
            if (mPlayerState == MediaStatus.PLAYER_STATE_PAUSED)
                setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            sendMediaStatus(false);
        }
        return channelResult(code);
    }

    synchronized PendingResult<RemoteMediaPlayer.MediaChannelResult> pause() {
        int code = checkSession(false);
        if (code == STATUS_SUCCESS) {
            if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING)
                setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            sendMediaStatus(false);
        }
        return channelResult(code);
    }

    synchronized PendingResult<RemoteMediaPlayer.MediaChannelResult> stop() {
        int code = checkSession(true);
        if (code == STATUS_SUCCESS) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
            sendMediaStatus(false);
        }
        return channelResult(code);
    }

    synchronized PendingResult<RemoteMediaPlayer.MediaChannelResult> seek(long position, int resumeState) {
        int code = checkSession(false);
        if (code == STATUS_SUCCESS) {
            int state = mPlayerState;
            if (resumeState == 1)
                state = MediaStatus.PLAYER_STATE_PLAYING;
            else if (resumeState == 2)
                state = MediaStatus.PLAYER_STATE_PAUSED;
            mPosition = Math.max(0, Math.min(position, mDuration));
            setState(state, MediaStatus.IDLE_REASON_NONE);
            sendMediaStatus(false);
        }
        return channelResult(code);
    }

    synchronized PendingResult<RemoteMediaPlayer.MediaChannelResult> requestMediaStatus() {
        if (mApplicationId == null)
            return channelResult(STATUS_APPLICATION_NOT_RUNNING);
        if (mMedia != null)
            sendMediaStatus(false);
        return channelResult(STATUS_SUCCESS);
    }

    synchronized long getStreamPosition() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING)
            return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartUptime);
        return mPosition;
    }

    synchronized long getStreamDuration() {
        return mDuration;
    }

    // ---- helpers ----

    /**
     * A loaded, playable (not image, not failed) media in a running application; play, pause and
     * seek also need it not to be idle (finished or stopped).
     */
    private int checkSession(boolean allowIdle) {
        if (mApplicationId == null)
            return STATUS_APPLICATION_NOT_RUNNING;
        if (mMedia == null || mPlayerState == MediaStatus.PLAYER_STATE_BUFFERING || mDuration <= 0)
            return STATUS_INVALID_REQUEST;
        if (!allowIdle && mPlayerState == MediaStatus.PLAYER_STATE_IDLE)
            return STATUS_INVALID_REQUEST;
        return STATUS_SUCCESS;
    }

    private PendingResult<RemoteMediaPlayer.MediaChannelResult> channelResult(int code) {
        PendingResult<RemoteMediaPlayer.MediaChannelResult> result = new PendingResult<RemoteMediaPlayer.MediaChannelResult>();
        result.setResult(new RemoteMediaPlayer.ChannelResult(code));
        return result;
    }

    /** Moves the clock into the new state and arms the end check while playing. */
    private void setState(int state, int idleReason) {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING)
            mPosition = getStreamPosition();
        mPlayerState = state;
        mIdleReason = idleReason;
        mHandler.removeCallbacks(mEndCheck);
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            mStartUptime = SystemClock.uptimeMillis();
            mHandler.postDelayed(mEndCheck, mDuration - mPosition);
        }
    }

    private void endMediaSession() {
        mLoadSerial++;
        if (mMedia != null) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_INTERRUPTED);
            sendMediaStatus(false);
        }
        mMedia = null;
        mDuration = 0;
        mPosition = 0;
    }

    private void sendMediaStatus(final boolean metadataChanged) {
        final MediaStatus status = new MediaStatus(mMedia, mPlayerState, mIdleReason);
        for (final RemoteMediaPlayer player : new ArrayList<RemoteMediaPlayer>(mPlayers)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    player.onStatus(status, metadataChanged);
                }
            });
        }
    }

    private static final int LISTENER_APPLICATION_STATUS = 0;
    private static final int LISTENER_VOLUME = 1;

    private void notifyListeners(final int event) {
        for (int i = 0; i < mListeners.size(); i++) {
            final GoogleApiClient client = mClients.get(i);
            final Cast.Listener listener = mListeners.get(i);
            if (listener == null)
                continue;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!client.isConnected())
                        return;
                    if (event == LISTENER_VOLUME)
                        listener.onVolumeChanged();
                    else
                        listener.onApplicationStatusChanged();
                }
            });
        }
    }

    /** The size of the media at a URL: its Content-Length, else the bytes of its body. */
    private static long fetchSize(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null)
                return Long.parseLong(contentLength.trim());
            long size = 0;
            InputStream body = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = body.read(buffer)) > 0; )
                    size += n;
            } finally {
                body.close();
            }
            return size;
        } finally {
            connection.disconnect();
        }
    }

    private static final class ConnectionResult implements Cast.ApplicationConnectionResult {
        private final ApplicationMetadata mMetadata;
        private final String mApplicationStatus;
        private final String mSessionId;
        private final boolean mWasLaunched;

        ConnectionResult(ApplicationMetadata metadata, String applicationStatus, String sessionId, boolean wasLaunched) {
            mMetadata = metadata;
            mApplicationStatus = applicationStatus;
            mSessionId = sessionId;
            mWasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus() {
            // Every launch or join succeeds in this stub, unlike the real service, which can
            // answer a launch with an error status.
            return new Status(STATUS_SUCCESS);
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return mMetadata;
        }

        @Override
        public String getApplicationStatus() {
            return mApplicationStatus;
        }

        @Override
        public String getSessionId() {
            return mSessionId;
        }

        @Override
        public boolean getWasLaunched() {
            return mWasLaunched;
        }
    }
}
