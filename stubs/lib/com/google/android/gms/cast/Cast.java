/*
 * Stand-in for com.google.android.gms.cast.Cast of Google Play services: the cast API (Cast.API to
 * build a GoogleApiClient for one CastDevice, Cast.CastApi to launch, join and stop the receiver
 * application and to set the volume). The device's side runs in this process (CastReceiver); the
 * calls throw IllegalStateException when the client is not connected, as the service does.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final Api<CastOptions> API = new Api<CastOptions>();

    public static final CastApi CastApi = new CastApiImpl();

    /**
     * Empty here, so nothing can ever be delivered through it; the library's callback declares
     * onMessageReceived(CastDevice, String, String).
     */
    public interface MessageReceivedCallback {
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public interface CastApi {
        void requestStatus(GoogleApiClient client) throws IOException;

        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

        PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        double getVolume(GoogleApiClient client);

        String getApplicationStatus(GoogleApiClient client);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;
    }

    /** Device events; they run on the main looper. */
    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        final CastDevice mDevice;
        final Listener mListener;

        private CastOptions(CastDevice device, Listener listener) {
            mDevice = device;
            mListener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            if (device == null)
                throw new IllegalArgumentException("CastDevice parameter cannot be null");
            return new Builder(device, listener);
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            private Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            /** The in-process device has no protocol log to make verbose. */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(mDevice, mListener);
            }
        }
    }

    /** The options of a connected client; IllegalStateException when it is not connected. */
    static CastOptions optionsOf(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        CastOptions options = client.getApiOptions(API);
        if (options == null)
            throw new IllegalStateException("GoogleApiClient is not built with Cast.API");
        return options;
    }

    static CastReceiver receiverOf(GoogleApiClient client) {
        return CastReceiver.of(optionsOf(client).mDevice);
    }

    private static final class CastApiImpl implements CastApi {
        @Override
        public void requestStatus(GoogleApiClient client) throws IOException {
            receiverOf(client).requestStatus(client);
        }

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            return receiverOf(client).launchApplication(client, optionsOf(client).mListener, applicationId);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            return receiverOf(client).stopApplication(sessionId);
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            receiverOf(client).setVolume(volume);
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return receiverOf(client).getVolume();
        }

        @Override
        public String getApplicationStatus(GoogleApiClient client) {
            return receiverOf(client).getApplicationStatus();
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            receiverOf(client).bind(namespace, callbacks);
        }

        /** Unbinding from a client that is already gone is a no-op. */
        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            if (client == null)
                return;
            CastOptions options = client.getApiOptions(API);
            if (options != null)
                CastReceiver.of(options.mDevice).unbind(namespace);
        }
    }
}
