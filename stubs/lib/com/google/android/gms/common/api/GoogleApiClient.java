/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services: the
 * connection to the services named by its Apis. The stand-in's services run in this process (see
 * com.google.android.gms.cast.Cast), so connect() succeeds on the next main-looper turn; the
 * callbacks run on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    /** The options this client was built with for the given Api (used by the stand-in's services). */
    public abstract <O extends Api.ApiOptions> O getApiOptions(Api<O> api);

    public static final class Builder {
        private final HashMap<Api<?>, Api.ApiOptions> mApis = new HashMap<Api<?>, Api.ApiOptions>();
        private final ArrayList<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        /**
         * The context is neither stored nor checked here, while the library's Builder needs it to
         * reach Google Play services.
         */
        public Builder(Context context) {
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connecting to an in-process service cannot fail, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            // No Api is required here; the library's build() throws IllegalArgumentException when
            // addApi was never called.
            return new Client(new HashMap<Api<?>, Api.ApiOptions>(mApis), new ArrayList<ConnectionCallbacks>(mCallbacks));
        }
    }

    private static final class Client extends GoogleApiClient {
        private static final int DISCONNECTED = 0;
        private static final int CONNECTING = 1;
        private static final int CONNECTED = 2;

        private final HashMap<Api<?>, Api.ApiOptions> mApis;
        private final ArrayList<ConnectionCallbacks> mCallbacks;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private int mState = DISCONNECTED;

        Client(HashMap<Api<?>, Api.ApiOptions> apis, ArrayList<ConnectionCallbacks> callbacks) {
            mApis = apis;
            mCallbacks = callbacks;
        }

        @Override
        public synchronized void connect() {
            if (mState != DISCONNECTED)
                return;
            mState = CONNECTING;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Client.this) {
                        if (mState != CONNECTING)
                            return;
                        mState = CONNECTED;
                    }
                    for (ConnectionCallbacks callbacks : mCallbacks)
                        callbacks.onConnected(null);
                }
            });
        }

        @Override
        public synchronized void disconnect() {
            mState = DISCONNECTED;
        }

        @Override
        public synchronized boolean isConnected() {
            return mState == CONNECTED;
        }

        @Override
        public synchronized boolean isConnecting() {
            return mState == CONNECTING;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <O extends Api.ApiOptions> O getApiOptions(Api<O> api) {
            return (O) mApis.get(api);
        }
    }
}
