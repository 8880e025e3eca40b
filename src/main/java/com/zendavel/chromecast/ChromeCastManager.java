/*
 * Runs one Cast session for the app: it finds receivers through MediaRouter, connects a
 * GoogleApiClient to the chosen device, launches the receiver application and drives a
 * RemoteMediaPlayer on it. A route selection reaches onDeviceSelected, which builds and connects
 * the client. ConnectionCallbacks.onConnected then launches the app, and
 * ApplicationConnectionResultCallback attaches the media channel and asks for status. The media
 * commands load, play, pause, stop and seek share the mOperationReady gate, so one runs until a
 * status update or a failure reopens it, while a one-second main-thread poll pushes state and
 * seekbar positions to the listeners. Every event goes out to the registered MediaCastListenerImpl
 * set, and failures pass through showErrorDialog; the instance comes only from initialize and is
 * released by deInitialize.
 */
package com.zendavel.chromecast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zendavel.debugtools.DebugLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that is also the DeviceSelectionListener of its own route callback, so route selection
 * and unselection both end up in setSelectedDevice.
 */
public class ChromeCastManager implements DeviceSelectionListener {
    /**
     * Prefix on every log line here, and the base of the suffixed tag built by
     * ApplicationConnectionResultCallback.
     */
    public static final String TAG                            = "[QNAP]---";
    /**
     * Delay between refresh ticks: TimeUnit turns one second into 1000 ms, narrowed to int for
     * Handler.postDelayed.
     */
    private static final int   REFRESH_INTERVAL_MS            = (int) TimeUnit.SECONDS.toMillis(1);

    /**
     * Local playback states held in mPlaybackState. onRemoteMediaPlayerStatusUpdated copies
     * MediaStatus.getPlayerState() into that field without converting it, so checks such as the
     * PLAYER_STATE_IDLE comparison depend on these numbers matching the SDK's.
     */
    public final static int    PLAYER_STATE_NONE              = 0;
    public final static int    PLAYER_STATE_IDLE              = 1;
    public final static int    PLAYER_STATE_PLAYING           = 2;
    public final static int    PLAYER_STATE_PAUSED            = 3;
    public final static int    PLAYER_STATE_BUFFERING         = 4;
    public final static int    PLAYER_STATE_STOP              = 5;
    
    /**
     * Operation codes passed as the third argument of showErrorDialog and from there to each
     * listener's onFailed, telling the listener which request failed.
     */
    public final static int    OPERATION_LOAD                     = 0;
    public final static int    OPERATION_PLAY                     = 1;
    public final static int    OPERATION_PAUSE                    = 2;
    public final static int    OPERATION_STOP                     = 3;
    public final static int    OPERATION_SEEK                     = 4;
    public final static int    OPERATION_VOLUME                   = 5;
    public final static int    OPERATION_CHROMECAST_CONNECTION    = 6;
    public final static int    OPERATION_APPLICATION_CONNECTION   = 7;
    public final static int    OPERATION_SYNC_MEDIA_STATUS        = 8;

    /**
     * Codes used when no SDK status exists; in other cases the SDK's Status.getStatusCode()
     * travels in the same argument, so listeners can also see values other than these two.
     */
    public final static int    STATUS_SUCCESS                     = 0;
    public final static int    STATUS_FAILURE                     = 1;


    /**
     * Results of isContentChanged, sent to listeners with each metadata update; that method shows
     * how each one is chosen.
     */
    public final static int    CONTENT_CHANGE_NONE                = 0;
    public final static int    CONTENT_CHANGE_BY_OTHER_APP        = 1;
    public final static int    CONTENT_CHANGE_BY_OWNER_APP        = 2;
    public final static int    CONTENT_CHANGE_BY_OWNER_APP_AND_DIFF_DEVICE = 3;

    /**
     * Content-type codes; setPlayMediaContent hands its contenttype argument unchanged to
     * CastUtils.buildMediaInfo.
     */
    public final static int    CONTENT_TYPE_STREAMING             = 0;
    public final static int    CONTENT_TYPE_LOCAL_FILE            = 1;

    /**
     * Cleared by the first initialize when Google Play Services is unavailable, and nothing here
     * sets it back to true. The manager is built either way, so callers who need the check must
     * read this flag.
     */
    public static boolean      SUPPORT_GOOGLE_PLAYSERVICE         = true;
    /**
     * Friendly name of the selected device, returned by getConnectDeviceName; it is empty before
     * any selection and again after the device-unselected path of setSelectedDevice.
     */
    private String SELECT_DEVICE_NAME = "";

    /* Holds the singleton of this class */
    private static ChromeCastManager sInstance       = null;
    /**
     * Receiver application ID. It forms the route selector's control category and names the app
     * that launchApp starts.
     */
    private String                   mApplicationId  = "";
    /**
     * Bound to the main looper, so the refresh runnable and the work posted by the connection
     * callbacks all run on the UI thread.
     */
    private Handler                  mHandler        = null;
    /**
     * Used for string resources, for building GoogleApiClient and for the error dialog. setContext
     * and clearContext can swap or clear it, so each of those paths reads it at the moment it
     * runs.
     */
    private Context                  mContext        = null;
    private MediaRouter              mMediaRouter    = null;
    private MediaRouteSelector       mMediaRouteSelector = null;
    private CastMediaRouterCallback  mMediaRouterCallback = null;
    private CastListener             mCastListener         = null;
    private ConnectionCallbacks      mConnectionCallbacks  = null;
    private ConnectionFailedListener mConnectionFailedListener = null;

    /**
     * Null until a device is selected and reset to null when the device is unselected. A
     * suspension keeps it, so the client can reconnect on its own.
     */
    private GoogleApiClient          mApiClient               = null;
    private CastDevice               mSelectedDevice          = null;
    /**
     * Media control channel, created by attachMediaPlayer and set to null by detachMediaPlayer;
     * while it is null every media command returns early.
     */
    private RemoteMediaPlayer        mRemoteMediaPlayer       = null;
    /**
     * Set only by a successful application launch; isApplicationConnected reports whether it is
     * present.
     */
    private ApplicationMetadata      mAppMetadata             = null;
    /**
     * MediaInfo built by setPlayMediaContent; loadMedia sends it, and isContentChanged compares it
     * with what the receiver reports.
     */
    private MediaInfo                mSelectedMedia           = null;
    /**
     * Per-device ID and package name that setPlayMediaContent puts into every MediaInfo, which
     * lets isContentChanged tell who placed the remote media.
     */
    private String                   mUniqueId                = "";
    private String                   mAppPackageName          = "";
    /**
     * Item last passed to setPlayMediaContent; only its MIME type is read, to keep the operation
     * gate open for images.
     */
    private CastMediaItem            mCurrentCastMeidaItem    = null;
    /**
     * Session of the launched receiver app, which stopApplication needs; the device-unselected
     * path clears it.
     */
    private String                   mSessionId;

    /**
     * Set when the connection is suspended and consumed by the next onConnected, which then either
     * resumes the media state or tears it down.
     */
    private boolean                  mWaitingForReconnect = false;
    /**
     * Passed as stopAppOnExit when a route is unselected, and so decides whether the receiver app
     * is stopped; setStopOnDisconnect sets it.
     */
    private boolean                  mDestroyOnDisconnect = false;
    /**
     * When true, showErrorDialog only notifies listeners and shows no dialog; updateFailControl
     * sets it.
     */
    private boolean                  mHandleErrorDialogByApp = false;    
    private long                     mStreamingTime       = 0;
    /**
     * Duration from setMediaDuration. The end-of-media check only tests it for non-zero, so
     * onMediaPlayEnd is sent only after a caller has set it.
     */
    private long                     mMediaTotalDuration  = 0;
    /**
     * Current local playback state, read by getPlayerState, isRemoteMoviePlaying,
     * isRemoteMovieIdle and the seekbar refresh.
     */
    private int                      mPlaybackState       = PLAYER_STATE_NONE;
    /**
     * While true, refresh ticks still poll the player status but skip the seekbar update.
     */
    private boolean                  mSeeking             = false;
    /**
     * One-command gate shared by loadMedia, play, pause, stop, seekAndPlay and seek: each returns
     * early while it is false and clears it before sending. It opens again when a status update
     * reports a non-idle state or an image, when showErrorDialog runs, or when a new device is
     * selected.
     */
    private boolean                  mOperationReady      = true;
    /**
     * Registered listeners. A set from Collections.synchronizedSet still needs its lock held while
     * iterating, which is why every loop below synchronizes on it. Each listener call has its own
     * try, so one listener that throws does not stop the rest from being told.
     */
    private Set<MediaCastListenerImpl>  mMediaConsumers   = Collections.synchronizedSet(new HashSet<MediaCastListenerImpl>());

    /**
     * One refresh tick pulls the player status, pushes the seekbar unless a seek is under way,
     * then reschedules itself. The result is a poll every REFRESH_INTERVAL_MS until
     * cancelRefreshTimer removes it.
     */
    private Runnable                 mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerStatus();
            if (!mSeeking) {
                refreshSeekBarStatus();
            }
            // startRefreshTimer cancels before it posts, so at most one tick is ever pending.
            startRefreshTimer();
        }
    };

    /**
     * Private, so instances come only from initialize. The route callback is registered at once
     * with active scanning, so discovery starts as soon as the manager exists.
     */
    private ChromeCastManager(Context context, String applicationId) {
        DebugLog.log(TAG + "ChromeCastManager is instantiated");
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mApplicationId = applicationId;
        DebugLog.log(TAG + "Application ID is: " + mApplicationId);

        mMediaRouter = MediaRouter.getInstance(context);
        // Only routes whose receiver supports this application ID match the selector, so the route
        // button and the callback ignore every other device.
        mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(mApplicationId)).build();
        mMediaRouterCallback = new CastMediaRouterCallback(context);
        // Sends selection events back to onDeviceSelected.
        mMediaRouterCallback.setDeviceSelectionListener(this);
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        mConnectionCallbacks = new ConnectionCallbacks();
        mConnectionFailedListener = new ConnectionFailedListener();
        mCastListener = new CastListener();
        // Captured once here; setPlayMediaContent stamps both values into every MediaInfo it
        // builds.
        mUniqueId = CastUtils.getUniqueID(context);
        mAppPackageName = mContext.getApplicationContext().getPackageName();

        DebugLog.log(TAG + "ChromeCastManager deviceId:" + mUniqueId);
        DebugLog.log(TAG + "ChromeCastManager AppPackageName:" + mAppPackageName);
    }

    /**
     * Initializes the connectivity manager with the given application ID and
     * the context for this instance 
     */
    public static synchronized ChromeCastManager initialize(Context context, String applicationId) {
        // Only the first call creates the instance. Later calls ignore their arguments and return
        // the existing one, so a new context or application ID needs deInitialize first.
        if (sInstance == null) {
            DebugLog.log(TAG + "New instance of ChromeCastManager is created");
            // A missing or outdated Play Services only logs and clears SUPPORT_GOOGLE_PLAYSERVICE;
            // construction still goes ahead.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                String msg = "Couldn't find the appropriate version of Goolge Play Services";
                DebugLog.log(TAG + msg);
                SUPPORT_GOOGLE_PLAYSERVICE = false;
            }
            sInstance = new ChromeCastManager(context, applicationId);
        }
        return sInstance;
    }

    /**
     * Unitializes the manager and releases all the resources.
     */
    public static synchronized void deInitialize() {
        // Order matters: polling stops, the state goes idle, and the channel is unbound before the
        // route callback loses its link to this instance. The router callback is then removed
        // from MediaRouter and the API client is disconnected.
        if (sInstance != null) {
            sInstance.cancelRefreshTimer();
            sInstance.clearMediaState();
            // detachMediaPlayer runs while mApiClient is still set, because unregistering the
            // channel callbacks needs the client.
            sInstance.detachMediaPlayer();
            sInstance.mMediaRouterCallback.setDeviceSelectionListener(null);
            sInstance.mMediaRouter.removeCallback(sInstance.mMediaRouterCallback);
            if (sInstance.mApiClient != null) {
                sInstance.mApiClient.disconnect();
                sInstance.mApiClient = null;
            }
            // A later initialize builds a fresh instance and registers a new route callback.
            sInstance = null;
        }
    }

    /**
     * Adds the MediaRouter button to the menu. This method should be called from
     * within the {@code onCreateOptionsMenu()} method of the Activity.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        // The menu item must carry a MediaRouteActionProvider; when it has none, the item is
        // returned with no selector attached.
        MenuItem mediaRouteMenuItem  = menu.findItem(menuResourceId);
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);

        if (mediaRouteActionProvider != null) {
            mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
        }

        return mediaRouteMenuItem;
    }

    @SuppressLint("NewApi")
    public MenuItem addCustomMediaRouterButton(Menu menu, int menuResourceId) {
        DebugLog.log(TAG + "addCustomMediaRouterButton");

        MenuItem mediaRouteMenuItem = menu.findItem(menuResourceId);
        // Variant for a menu item whose action view is a MediaRouteButton. The cast throws
        // ClassCastException for any other view type, and a null view leaves the item as it is.
        MediaRouteButton mediaRouteButton  = (MediaRouteButton)mediaRouteMenuItem.getActionView();
        if (mediaRouteButton != null) {
            mediaRouteButton.setRouteSelector(mMediaRouteSelector);
        }

        return mediaRouteMenuItem;
    }

    /**
     * Ties active discovery to UI visibility: showing the UI re-adds the callback with active
     * scanning, and hiding it removes the callback.
     */
    public void onUiVisibilityChanged(boolean visible) {
        if (visible) {
        	if (mMediaRouter!=null && mMediaRouterCallback!=null) {
	            DebugLog.log(TAG + "onUiVisibilityChanged() addCallback called");
                CastMediaRouterCallback.resetCount();
	            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        	}
        } else {
            if (mMediaRouter != null) {
	            DebugLog.log(TAG + "onUiVisibilityChanged() removeCallback called");
	            mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Replaces the context used for strings, new API clients and dialogs; showErrorDialog casts it
     * to Activity when it shows a dialog.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void clearContext() {
        mContext = null;
    }
    
    /**
     * Clears the context only when the given one is the one held, so an old activity's teardown
     * does not drop a context that a newer activity has set.
     */
    public void clearContext(Context context) {
        if (mContext!=null && mContext==context) {
            mContext = null;
        }
    }

    /**
     * Single entry point for connecting and disconnecting: a null device tears the session down,
     * and a non-null device starts a new GoogleApiClient connection. That connection then
     * continues in ConnectionCallbacks and ApplicationConnectionResultCallback.
     */
    private void setSelectedDevice(CastDevice device, boolean stopAppOnExit) {
        DebugLog.log(TAG + "setSelectedDevice()");
        if (device != null) {
            DebugLog.log(TAG + "------device name:"  + device.getFriendlyName());
        }
        mSelectedDevice = device;

        if (mSelectedDevice == null) {
            // Errors while stopping the receiver app are only logged, so the teardown below always
            // continues.
            try {
                if (isConnected()) {
                    // stopApplication needs a connected client, so it runs before the client is
                    // disconnected further down.
                    if (stopAppOnExit) {
                        DebugLog.log(TAG + "Calling stopApplication");
                        stopApplication();
                    }
                }
            } catch (IllegalStateException e) {
                DebugLog.log(TAG + "Failed to stop the application after disconnecting route" + e);
            } catch (Exception e) {
                DebugLog.log(TAG + "Failed to stop the application after disconnecting route" + e);
            }
            
            SELECT_DEVICE_NAME = "";
            // The media channel is dropped and polling stopped before the client goes away, since
            // detaching uses mApiClient.
            detachMediaPlayer();
            cancelRefreshTimer();

            // A client that is still connecting, and not yet connected, is disconnected and
            // nulled here as well.
            if (isConnected() || isConnecting()) {
                mApiClient.disconnect();
                mApiClient = null;
            }
            mAppMetadata = null;
            mSessionId = null;
            
            // Reselecting the default route makes the local device the active output again.
            if (mMediaRouter != null) {
                mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
            }

            // Listeners hear of the disconnect last, after the client, metadata and session ID are
            // cleared.
            synchronized(mMediaConsumers) {
                for (MediaCastListenerImpl consumer : mMediaConsumers) {
                    try {
                        consumer.onDeviceDisconnected();
                    } catch (Exception e) {
                        DebugLog.log(TAG + "onDeviceDisconnected(): Failed to inform"+e);
                    }
                }
            }
            return;
        }

        SELECT_DEVICE_NAME = device.getFriendlyName();
        // A new device starts with the gate open, so a command left pending on an earlier device
        // cannot block it.
        mOperationReady = true;
        // Listeners get onDeviceConnected as soon as the route is chosen, before the API client
        // connects or the receiver app launches.
        synchronized(mMediaConsumers) {
            for (MediaCastListenerImpl consumer : mMediaConsumers) {
                try {
                    consumer.onDeviceConnected(mSelectedDevice);
                } catch (Exception e) {
                    DebugLog.log(TAG + "onDeviceConnected(): Failed to inform"+e);
                }
            }
        }

        try {
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastListener);
            apiOptionsBuilder.setVerboseLoggingEnabled(true);

            // The client carries mCastListener for device events, while mConnectionCallbacks and
            // mConnectionFailedListener receive the outcome of connect(), which completes
            // asynchronously.
            mApiClient = new GoogleApiClient.Builder(mContext)
                                            .addApi(Cast.API, apiOptionsBuilder.build())
                                            .addConnectionCallbacks(mConnectionCallbacks)
                                            .addOnConnectionFailedListener(mConnectionFailedListener).build();
            mApiClient.connect();
        } catch (IllegalStateException e) {
            DebugLog.log(TAG + "error while creating a device controller e:" + e);
            showErrorDialog(mContext.getString(R.string.error_app_launch_failed), STATUS_FAILURE, OPERATION_APPLICATION_CONNECTION);
        }
    }

    /**
     * Called through DeviceSelectionListener by the route callback. A null device means the route
     * was unselected, and mDestroyOnDisconnect decides whether the receiver app is stopped.
     */
    @Override
    public void onDeviceSelected(CastDevice device) {
        DebugLog.log(TAG + "onDeviceSelected()");
        //device could be null
        setSelectedDevice(device, mDestroyOnDisconnect);
    }

    /**
     * Forwards the route callback's device count to listeners; the route argument is not used.
     */
    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo route, int count) {
        DebugLog.log(TAG + "onCastDeviceDetected()");
        synchronized(mMediaConsumers) {
            for (MediaCastListenerImpl consumer : mMediaConsumers) {
                try {
                    consumer.onMediaRouterCount(count);
                } catch (Exception e) {
                    DebugLog.log(TAG + "onMediaRouterCount(): Failed to inform"+e);
                }
            }
        }
    }

    /******************************************************************************************************/
    /***************************************** Callbacks **************************************************/
    /******************************************************************************************************/

    /*
     * The callbacks that we need to register with ChromeCast APIs
     */

    /**
     * Cast listener that listens for any status changes.
     */
    private class CastListener extends Cast.Listener {

        /**
         * Volume changes go to listeners on the 0–100 scale that getDeviceVolume returns.
         */
        @Override
        public void onVolumeChanged() {
            double volume = getDeviceVolume();
            DebugLog.log(TAG + "onVolumeChanged() volume:" + volume);
            synchronized(mMediaConsumers) {
                for (MediaCastListenerImpl consumer : mMediaConsumers) {
                    try {
                        consumer.onVolumeChanged(volume);
                    } catch (Exception e) {
                        DebugLog.log(TAG + "onVolumeChanged(): Failed to inform"+e);
                    }
                }
            }
        }

        /**
         * The status string is fetched only for logging, and listeners are told that it changed
         * without getting a value. Both the Cast API and the client must exist; state and null
         * errors from the call are logged and swallowed.
         */
        @Override
        public void onApplicationStatusChanged() {
            DebugLog.log(TAG + "onApplicationStatusChanged");
            if (Cast.CastApi != null && mApiClient != null) {
                try {
                    String status = Cast.CastApi.getApplicationStatus(mApiClient);
                    DebugLog.log(TAG + "onApplicationStatusChanged; status=" + status);
                    synchronized(mMediaConsumers) {
                        for (MediaCastListenerImpl consumer : mMediaConsumers) {
                            try {
                                consumer.onApplicationStatusChanged();
                            } catch (Exception e) {
                                DebugLog.log(TAG + "onApplicationStatusChanged(): Failed to inform"+e);
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    DebugLog.log(TAG + "error IllegalStateException status:" + e);
                } catch (NullPointerException e) {
                    DebugLog.log(TAG + "error null pointer:" + e);
                }
            }
        }

        /**
         * Listeners get the SDK error code first, then the default route is selected so output
         * returns to the local device.
         */
        @Override
        public void onApplicationDisconnected(int errorCode) {
            DebugLog.log(TAG + "onApplicationDisconnected: statusCode=" +  errorCode);
            synchronized(mMediaConsumers) {
                for (MediaCastListenerImpl consumer : mMediaConsumers) {
                    try {
                        consumer.onApplicationDisconnected(errorCode);
                    } catch (Exception e) {
                        DebugLog.log(TAG + "onApplicationDisconnected(): Failed to inform"+e);
                    }
                }
            }

            if (mMediaRouter != null) {
                mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
            }
        }
    }

    /**
     * Handles the asynchronous connect() started in setSelectedDevice. Both callbacks post to
     * mHandler, so their state changes run on the main thread alongside the refresh ticks.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(final Bundle connectionHint) {
            DebugLog.log(TAG + "ConnectionCallbacks.onConnected");
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Work goes ahead when the client is connected or the field is null; launchApp
                    // checks isConnected itself and returns early in the null case.
                    if ((mApiClient == null || mApiClient.isConnected()) && Cast.CastApi != null) {
                        try {
                            Cast.CastApi.requestStatus(mApiClient);
                            // The app is launched on every connect, reconnects included, and the
                            // result arrives in ApplicationConnectionResultCallback.
                            launchApp();
                        } catch (IOException e) {
                            DebugLog.log(TAG + "error requesting status:" + e);
                        } catch (NullPointerException e) {
                            DebugLog.log(TAG + "error null pointer:" + e);
                        } catch (IllegalStateException e) {
                            DebugLog.log(TAG + "error requesting status" + e);
                        }

                        // Only a connect that follows onConnectionSuspended takes this branch; the
                        // first connect after setSelectedDevice skips it.
                        if (mWaitingForReconnect) {
                            mWaitingForReconnect = false;

                            // Check if the receiver app is still running
                            if ((connectionHint != null)
                                    && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                                // When the receiver reports the app gone, the media state is torn
                                // down, polling stays off and isApplicationConnected turns false.
                                DebugLog.log(TAG + "App is no longer running");
                                detachMediaPlayer();
                                mAppMetadata = null;
                                clearMediaState();
                                cancelRefreshTimer();
                            } else {
                                // Re-create the custom message channel
                                attachMediaPlayer();
                                // Status is requested on the re-created channel and polling
                                // resumes, undoing what onConnectionSuspended stopped.
                                requestMediaStatus();
                                startRefreshTimer();
                            }
                        }
                    }
                }
            });
        }

        /**
         * The client is kept so it can reconnect and call onConnected again. Until then polling
         * stops and the channel is dropped, and mWaitingForReconnect makes that later onConnected
         * restore them.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            DebugLog.log(TAG + "ConnectionCallbacks.onConnectionSuspended");
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mWaitingForReconnect = true;
                    cancelRefreshTimer();
                    detachMediaPlayer();
                }
            });
        }
    }

    /**
     * A connection failure sets playback to idle, stops polling and reports
     * OPERATION_CHROMECAST_CONNECTION, while mApiClient and mSelectedDevice stay set.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            DebugLog.log(TAG + "onConnectionFailed");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearMediaState();
                    cancelRefreshTimer();
                    // mContext is read when the posted runnable runs, so it must still be set at
                    // that point.
                    showErrorDialog(mContext.getString(R.string.error_no_device_connection), STATUS_FAILURE, OPERATION_CHROMECAST_CONNECTION);
                }
            });
        }
    }

    /**
     * Receives the outcome of launchApplication. On success it binds the media channel, stores the
     * metadata and session ID, and asks for media status. On failure it reports the SDK status
     * code with OPERATION_APPLICATION_CONNECTION.
     */
    private final class ApplicationConnectionResultCallback implements ResultCallback<Cast.ApplicationConnectionResult> {
        private final String mClassTag;

        public ApplicationConnectionResultCallback(String suffix) {
            // The suffix sets this callback's log lines apart; for example, "LaunchApp" gives TAG
            // + "_LaunchApp".
            mClassTag = TAG + "_" + suffix;
        }

        @Override
        public void onResult(Cast.ApplicationConnectionResult result) {
            Status status = result.getStatus();
            int statusCode = status.getStatusCode();
            DebugLog.log(TAG + "onResult statusCode:" + statusCode);
            if (status.isSuccess()) {
                ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                String sessionId = result.getSessionId();
                String applicationStatus = result.getApplicationStatus();
                boolean wasLaunched = result.getWasLaunched();
                DebugLog.log(mClassTag + "application name: " + applicationMetadata.getName() + ", status: " + applicationStatus
                        + ", sessionId: " + sessionId + ", wasLaunched: " + wasLaunched);


                DebugLog.log(TAG + "onResult name:" + applicationMetadata.getName());
                // The channel is attached before status is requested, because requestMediaStatus
                // returns early when there is no media player.
                attachMediaPlayer();

                mAppMetadata = applicationMetadata;
                // Kept for stopApplication, which stops exactly this session.
                mSessionId = sessionId;
                requestMediaStatus();
            } else {
                showErrorDialog(mContext.getString(R.string.error_app_launch_failed), statusCode, OPERATION_APPLICATION_CONNECTION);
            }
        }
    }

    /******************************************************************************************************/
    /************************************* MediaPlayer Related ********************************************/
    /******************************************************************************************************/
    private void attachMediaPlayer() {
        // Creates and binds the media channel only when none exists, so repeated calls from a
        // launch result and a reconnect reuse the same player.
        DebugLog.log(TAG + "attachMediaPlayer()");
        if (mRemoteMediaPlayer == null) {
            mRemoteMediaPlayer = new RemoteMediaPlayer();
            mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                @Override
                public void onStatusUpdated() {
                    DebugLog.log(TAG + "MediaControlChannel.onStatusUpdated()");
                    // The field is checked again because detachMediaPlayer can set it to null
                    // while this player object still exists.
                    if (mRemoteMediaPlayer != null) {
                        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                        if (mediaStatus != null) {
                        	DebugLog.log(TAG+"MediaControlChannel status:"+mediaStatus.getPlayerState());
                        	DebugLog.log(TAG+"MediaControlChannel idle reason:"+mediaStatus.getIdleReason());
                        }
                        // Local state, the operation gate and the listeners are all updated before
                        // the end-of-media test below.
                        onRemoteMediaPlayerStatusUpdated();
                        
                        // Media counts as finished only when the receiver is idle with reason
                        // FINISHED and a duration was set; an idle state for any other reason does
                        // not raise onMediaPlayEnd.
                        if (mediaStatus!=null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && mMediaTotalDuration!=0 && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                        	// media is end
                        	clearMediaState();
                            // Polling stops at the end of the media and restarts only when
                            // something calls startRefreshTimer again.
                            cancelRefreshTimer();
                            synchronized(mMediaConsumers) {
                                for (MediaCastListenerImpl consumer : mMediaConsumers) {
                                    try {
                                        consumer.onMediaPlayEnd();
                                    } catch (Exception e) {
                                        DebugLog.log(TAG + "onMediaPlayEnd(): Failed to inform"+e);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Metadata updates are only logged; content-change detection runs from the status
            // listener instead.
            mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                @Override
                public void onMetadataUpdated() {
                    DebugLog.log(TAG + "MediaControlChannel.onMetadataUpdated");
                }
            });

            try {
                // Registering the player under its namespace is what routes receiver messages into
                // it. Failures are logged but the player object is kept, so later calls will not
                // retry while the field is set.
                Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
            } catch (IOException e) {
                DebugLog.log(TAG + "Exception while launching application e:" + e);
            } catch (NullPointerException e) {
                DebugLog.log(TAG + "error null pointer:" + e);
            } catch (IllegalStateException e) {
                DebugLog.log(TAG + "error requesting status" + e);
            }
        }
    }

    private void detachMediaPlayer() {
        // Unregistering needs the client and is skipped when there is no player or no Cast API;
        // only IOException is caught here.
        if ((mRemoteMediaPlayer != null) && (Cast.CastApi != null)) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
            } catch (IOException e) {
                DebugLog.log(TAG + "Exception while detaching media player e:" + e);
            }
        }
        // Nulled in every case, so the next attachMediaPlayer builds a new player and media
        // commands return early in the meantime.
        mRemoteMediaPlayer = null;
    }

    /**
     * Asks the receiver to launch mApplicationId over a connected client. The result is handled
     * asynchronously by ApplicationConnectionResultCallback, and exceptions are only logged.
     */
    private void launchApp() {
        DebugLog.log(TAG + "onLaunchAppClicked()");
        if (!isConnected()) {
            DebugLog.log(TAG + "launchApp() client is not connect");
            return;
        }
        
        try {
            Cast.CastApi.launchApplication(mApiClient, mApplicationId).setResultCallback(new ApplicationConnectionResultCallback("LaunchApp"));
        } catch (IllegalStateException e) {
            DebugLog.logE(TAG + "Problem occurred with media during loading e:" + e);
        } catch (NullPointerException e) {
            DebugLog.log(TAG + "error null pointer:" + e);
        } catch (Exception e) {
            DebugLog.logE(TAG + "Problem opening media during loading e:" + e);
        }
    }

    /**
     * Stops the receiver session recorded by the last successful launch. Only a failed result is
     * reported, through onApplicationStopFailed with the SDK status code. It does not go through
     * showErrorDialog, so the operation gate is left as it was.
     */
    public void stopApplication() {
        DebugLog.log(TAG + "stopApplication()");
        if (!isConnected()) {
            DebugLog.log(TAG + "stopApplication() client is not connect");
            return;
        }
        
        try {
            Cast.CastApi.stopApplication(mApiClient, mSessionId).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.isSuccess()) {
                                DebugLog.log(TAG + "stopApplication -> onResult: stopping application failed");
                                synchronized(mMediaConsumers) {
                                    for (MediaCastListenerImpl consumer : mMediaConsumers) {
                                        try {
                                            consumer.onApplicationStopFailed(result.getStatusCode());
                                        } catch (Exception e) {
                                            DebugLog.log(TAG + "onApplicationStopFailed(): Failed to inform"+e);
                                        }
                                    }
                                }
                            } else {
                                DebugLog.log(TAG + "stopApplication -> onResult Stopped application successfully");
                            }
                        }
                    }
               );
        } catch (IllegalStateException e) {
            DebugLog.logE(TAG + "Problem occurred with media during loading e:" + e);
        } catch (NullPointerException e) {
            DebugLog.log(TAG + "error null pointer:" + e);
        } catch (Exception e) {
            DebugLog.logE(TAG + "Problem opening media during loading e:" + e);
        }
    }

    
    /**
     * Asks the receiver for its current media status; a successful answer tells listeners
     * onRemoteMediaInvoke, and a missing player makes the call a no-op.
     */
    private void requestMediaStatus() {
        DebugLog.log(TAG + "requestMediaStatus()");
        if (mRemoteMediaPlayer == null) {
            DebugLog.log(TAG + "requestMediaStatus() mRemoteMediaPlayer == null");
            return;
        }
        
        try {
            mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        DebugLog.log(TAG + "requestStatus onResult()");
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            synchronized(mMediaConsumers) {
                                for (MediaCastListenerImpl consumer : mMediaConsumers) {
                                    try {
                                        consumer.onRemoteMediaInvoke();
                                    } catch (Exception e) {
                                        DebugLog.log(TAG + "onRemoteMediaInvoke(): Failed to inform"+e);
                                    }
                                }
                            }
                        } else {
                            DebugLog.log(TAG + "Unable to request status: " + status.getStatusCode());
                        }
                    }
                }
            );
        } catch (IllegalStateException e) {
            DebugLog.logE(TAG + "Problem occurred with media during loading e:" + e);
            // A state error is reported as OPERATION_SYNC_MEDIA_STATUS, while other exceptions are
            // only logged.
            showErrorDialog(mContext.getString(R.string.failed_status_request), STATUS_FAILURE, OPERATION_SYNC_MEDIA_STATUS);
        } catch (NullPointerException e) {
            DebugLog.log(TAG + "error null pointer:" + e);
        } catch (Exception e) {
            DebugLog.logE(TAG + "Problem opening media during loading e:" + e);
        }
    }

    /**
     * Resets only the local playback state to idle; the timer, the gate and the media channel are
     * left untouched.
     */
    public void clearMediaState() {
        mPlaybackState = PLAYER_STATE_IDLE;
    }

    /******************************************************************************************************/
    /************************************* MediaPlayer Related ********************************************/
    /******************************************************************************************************/

    public void loadMedia(boolean autoPlay, long position) {
        // Sends mSelectedMedia to the receiver, starting at position and playing at once if
        // autoPlay is set. The checks run in order: connection, then media and player, then the
        // gate, so the gate is claimed only after both prerequisite checks pass.
        DebugLog.log(TAG + "loadMedia()");
        if (!isConnected()) {
            DebugLog.log(TAG + "loadMedia() client is not connect");
            return;
        }

        if (mSelectedMedia == null || mRemoteMediaPlayer == null) {
            DebugLog.log(TAG + "Trying to play a video with no active media session");
            showErrorDialog(mContext.getString(R.string.failed_to_load), STATUS_FAILURE, OPERATION_LOAD);
            return;
        }

        DebugLog.log(TAG + "loadMedia start to load id:" + mSelectedMedia.getContentId());

        if(!mOperationReady) {
            DebugLog.log(TAG + "loadMedia command is processing, wait for status update callback.");
            return;
        }
        // Closed here and reopened by a status update or by showErrorDialog; a successful result
        // callback alone does not reopen it.
        mOperationReady = false;

        try {
            // Only failed results are acted on here; success shows up through the player's status
            // listener.
            mRemoteMediaPlayer.load(mApiClient, mSelectedMedia, autoPlay, position).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    Status status = result.getStatus();
                    if (!status.isSuccess()) {
                        String errorMessage = mContext.getString(R.string.failed_to_load);
                        DebugLog.log(TAG + errorMessage + " failed: " + status.getStatusCode());
                        showErrorDialog(errorMessage, status.getStatusCode(), OPERATION_LOAD);
                    }
                }
            });
        } catch (IllegalStateException e) {
            DebugLog.logE(TAG + "Problem occurred with media during loading e:" + e);
            showErrorDialog(mContext.getString(R.string.failed_to_load), STATUS_FAILURE, OPERATION_LOAD);
        } catch (Exception e) {
            DebugLog.logE(TAG + "Problem opening media during loading e:" + e);
            showErrorDialog(mContext.getString(R.string.failed_to_load), STATUS_FAILURE, OPERATION_LOAD);
        }
    }

    /**
     * Resumes playback on the receiver after the same connection, player and gate checks as
     * loadMedia.
     */
    public void play() {
        DebugLog.log(TAG + "play()");
        if (!isConnected()) {
            DebugLog.log(TAG + "Trying to play a content but client is not connect");
            return;
        }
        if (mRemoteMediaPlayer == null) {
            DebugLog.log(TAG + "Trying to play a video with no active media session");
            showErrorDialog(mContext.getString(R.string.mediaop_play), STATUS_FAILURE, OPERATION_PLAY);
            return;
        }

        // A receiver that is already playing returns here, before the gate, so a repeated call
        // neither claims the gate nor sends a command.
        if (mRemoteMediaPlayer.getMediaStatus() != null && 
            mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            //already playing, no operate
            return;
        }
        
        if(!mOperationReady) {
            DebugLog.log(TAG + "Play command is processing, wait for status update callback.");
            return;
        }
        mOperationReady = false;

        try {
            mRemoteMediaPlayer.play(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    DebugLog.log(TAG + "play() onResult");
                    Status status = result.getStatus();
                    if (!status.isSuccess()) {
                        String errorMessage = mContext.getString(R.string.mediaop_play);
                        DebugLog.log(TAG + errorMessage + " failed: " + status.getStatusCode());
                        showErrorDialog(errorMessage, status.getStatusCode(), OPERATION_PLAY);
                    }
                }
            });
        } catch (IllegalStateException e) {
            showErrorDialog(mContext.getString(R.string.mediaop_play), STATUS_FAILURE, OPERATION_PLAY);
        } catch (Exception e) {
            showErrorDialog(mContext.getString(R.string.mediaop_play), STATUS_FAILURE, OPERATION_PLAY);
        }
    }

    /**
     * Pauses the receiver after the same checks as play.
     */
    public void pause() {
        DebugLog.log(TAG + "pause()");
        if (!isConnected()) {
            DebugLog.log(TAG + "Trying to pause a content but client is not connect");
            return;
        }
        if (mRemoteMediaPlayer == null) {
            DebugLog.log(TAG + "Trying to pause a video with no active media session");
            showErrorDialog(mContext.getString(R.string.mediaop_pause), STATUS_FAILURE, OPERATION_PAUSE);
            return;
        }

        // A receiver that is already paused returns here, leaving the gate and the receiver
        // untouched.
        if (mRemoteMediaPlayer.getMediaStatus() != null && 
            mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
            //already pause, no operate
            return;
        }
        DebugLog.log(TAG + "pause() befiore mOperationReady:"+mOperationReady);
        if(!mOperationReady) {
            DebugLog.log(TAG + "Pause command is processing, wait for status update callback.");
            return;
        }
        mOperationReady = false;

        try {
            mRemoteMediaPlayer.pause(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    DebugLog.log(TAG + "pause() onResult");
                    Status status = result.getStatus();
                    if (!status.isSuccess()) {
                        String errorMessage = mContext.getString(R.string.mediaop_pause);
                        DebugLog.log(TAG + errorMessage + " failed: " + status.getStatusCode());
                        showErrorDialog(errorMessage, status.getStatusCode(), OPERATION_PAUSE);
                    }
                }
            });
        } catch (IllegalStateException e) {
            showErrorDialog(mContext.getString(R.string.mediaop_pause), STATUS_FAILURE, OPERATION_PAUSE);
        } catch (Exception e) {
            showErrorDialog(mContext.getString(R.string.mediaop_pause), STATUS_FAILURE, OPERATION_PAUSE);
        }
    }

    /**
     * Stops the receiver's media. Unlike play and pause there is no current-state check, so the
     * command is sent whenever the gate is open.
     */
    public void stop() {
        DebugLog.log(TAG + "stop()");
        if (!isConnected()) {
            DebugLog.log(TAG + "Trying to stop a content but client is not connect");
            return;
        }
        if (mRemoteMediaPlayer == null) {
            DebugLog.logE(TAG + "Trying to stop a video with no active media session");
            showErrorDialog(mContext.getString(R.string.mediaop_stop), STATUS_FAILURE, OPERATION_STOP);
            return;
        }

        if(!mOperationReady) {
            DebugLog.log(TAG + "Stop command is processing, wait for status update callback.");
            return;
        }
        mOperationReady = false;

        try {
            mRemoteMediaPlayer.stop(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    Status status = result.getStatus();
                    if (!status.isSuccess()) {
                        String errorMessage = mContext.getString(R.string.mediaop_stop);
                        DebugLog.log(TAG + errorMessage + " failed: " + status.getStatusCode());
                        showErrorDialog(errorMessage, status.getStatusCode(), OPERATION_STOP);
                    }
                }
            });
        } catch (IllegalStateException e) {
            showErrorDialog(mContext.getString(R.string.mediaop_stop), STATUS_FAILURE, OPERATION_STOP);
        } catch (Exception e) {
            showErrorDialog(mContext.getString(R.string.mediaop_stop), STATUS_FAILURE, OPERATION_STOP);
        }
    }

    /**
     * Seeks to pos, passing 1 as the resume state, and reports failures as OPERATION_SEEK. A
     * missing player is reported as a failure here, while seek returns silently.
     */
    public void seekAndPlay(long pos) {
        DebugLog.log(TAG + "seekAndPlay attempting to seek media");
        if (!isConnected()) {
            DebugLog.log(TAG + "Trying to seek And Play a content but client is not connect");
            return;
        }
        if (mRemoteMediaPlayer == null) {
            DebugLog.log(TAG + "Trying to seekAndPlay a video with no active media session");
            showErrorDialog(mContext.getString(R.string.mediaop_seek), STATUS_FAILURE, OPERATION_SEEK);
            return;
        }

        if(!mOperationReady) {
            DebugLog.log(TAG + "seekAndPlay command is processing, wait for status update callback.");
            return;
        }
        mOperationReady = false;

        try {
            mRemoteMediaPlayer.seek(mApiClient, pos, 1).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    Status status = result.getStatus();
                    if (!status.isSuccess()) {
                        String errorMessage = mContext.getString(R.string.mediaop_seek);
                        DebugLog.log(TAG + errorMessage + " failed: " + status.getStatusCode());
                        showErrorDialog(errorMessage, status.getStatusCode(), OPERATION_SEEK);
                    }
                }
            });
        } catch (IllegalStateException e) {
            showErrorDialog(mContext.getString(R.string.mediaop_seek), STATUS_FAILURE, OPERATION_SEEK);
        } catch (Exception e) {
            showErrorDialog(mContext.getString(R.string.mediaop_seek), STATUS_FAILURE, OPERATION_SEEK);
        }
    }

    /**
     * Same as seekAndPlay except that it passes resume state 0, and a missing player returns with
     * no listener callback.
     */
    public void seek(long pos) {
        DebugLog.log(TAG + "seek attempting to seek media");
        if (!isConnected()) {
            DebugLog.log(TAG + "Trying to seek a content but client is not connect");
            return;
        }
        if (mRemoteMediaPlayer == null) {
            DebugLog.log(TAG + "Trying to seek a video with no active media session");
            return;
        }

        if(!mOperationReady) {
            DebugLog.log(TAG + "seek command is processing, wait for status update callback.");
            return;
        }
        mOperationReady = false;

        try {
            mRemoteMediaPlayer.seek(mApiClient, pos, 0).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    Status status = result.getStatus();
                    if (!status.isSuccess()) {
                        String errorMessage = mContext.getString(R.string.mediaop_seek);
                        DebugLog.log(TAG + errorMessage + " failed: " + status.getStatusCode());
                        showErrorDialog(errorMessage, status.getStatusCode(), OPERATION_SEEK);
                    }
                }
            });
        } catch (IllegalStateException e) {
            showErrorDialog(mContext.getString(R.string.mediaop_seek), STATUS_FAILURE, OPERATION_SEEK);
        } catch (Exception e) {
            showErrorDialog(mContext.getString(R.string.mediaop_seek), STATUS_FAILURE, OPERATION_SEEK);
        }
    }

    /**
     * Takes volume on a 0–100 scale and sends it divided by 100, so 40 becomes 0.4. It does not
     * use the media gate, but a state error passes its message to showErrorDialog, which reopens
     * the gate.
     */
    public void setVolume(double volume) {
        DebugLog.log(TAG + "setVolume() volume:" + volume);

        if (!isConnected()) {
            DebugLog.log(TAG + "Trying to setVolume but client is not connect");
            return;
        }
        try {
            Cast.CastApi.setVolume(mApiClient, volume / 100);
        } catch (IOException e) {
            DebugLog.logE(TAG + "Unable to change volume e:" + e);
        } catch (IllegalStateException e) {
            showErrorDialog(e.getMessage(), STATUS_FAILURE, OPERATION_VOLUME);
        }
    }

    /**
     * Reverses setVolume's scale, so a device level of 0.4 comes back as 40.0; the result is 0.0
     * when not connected.
     */
    public final double getDeviceVolume() {
        return (isConnected()) ? Cast.CastApi.getVolume(mApiClient) * 100 : 0.0;
    }

    /******************************************************************************************************/
    /*************************************** Floating Menu Related ****************************************/
    /******************************************************************************************************/
    /**
     * Refreshes the SeekBar status, as well as the play-time and total duration
     * text boxes
     */
    private void refreshSeekBarStatus() {
        // Skipped while buffering, when not connected, or when the duration is 0 or less, so
        // listeners get positions only for media of known length. Both values are narrowed from
        // long milliseconds to int, which stays exact up to Integer.MAX_VALUE, about 24.8 days; 90
        // s into a one-hour item sends 90000 and 3600000.
        if(mPlaybackState != PLAYER_STATE_BUFFERING) {
            if(isConnected()) {
                int totalDuration = (int) getMediaDuration();
                if (totalDuration>0) {
                    try {
                        int currentPos = (int) getCurrentMediaPosition();
                        synchronized(mMediaConsumers) {
                            for (MediaCastListenerImpl consumer : mMediaConsumers) {
                                try {
                                    consumer.updateSeekbar(currentPos, totalDuration);
                                } catch (Exception e) {
                                    DebugLog.log(TAG + "updateSeekbar(): Failed to inform"+e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.log(TAG + "Failed to get current media position e:" +e);
                    }
                }
            }
        }
    }

    /*
     * This method takes a snapshot of the playback status of the media session
     * and update the buttons and status bar accordingly
     */
    private void updatePlayerStatus() {
        // Polled state sync. It needs a player, selected media and a status snapshot, and without
        // any of these it returns without notifying anyone.
        if(checkRemoteMediaPlayerAvailable() == false) {
            return;
        }
        if (mSelectedMedia == null) {
            DebugLog.log(TAG + "media content is null, so will not proceed");
            return;
        }

        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
        if (mediaStatus == null) {
            DebugLog.log(TAG + "mediaStatus is null, so will not proceed");
            return;
        }

        int playerStatus = mediaStatus.getPlayerState();
        // Only the four known SDK states are mapped; any other value leaves mPlaybackState as it
        // was, and listeners then get that earlier state.
        switch (playerStatus) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                if(mPlaybackState != PLAYER_STATE_PLAYING) {
                    mPlaybackState = PLAYER_STATE_PLAYING;
                }
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                if(mPlaybackState != PLAYER_STATE_PAUSED) {
                    mPlaybackState = PLAYER_STATE_PAUSED;
                }
                break;
                
            case MediaStatus.PLAYER_STATE_IDLE:
                if(mPlaybackState != PLAYER_STATE_IDLE) {
                    mPlaybackState = PLAYER_STATE_IDLE;
                }
                break;
                
            case MediaStatus.PLAYER_STATE_BUFFERING:
                if(mPlaybackState != PLAYER_STATE_BUFFERING) {
                    mPlaybackState = PLAYER_STATE_BUFFERING;
                }
                break;
        }

        // Listeners get the state on every tick, whether or not it changed.
        synchronized(mMediaConsumers) {
            for (MediaCastListenerImpl consumer : mMediaConsumers) {
                try {
                    consumer.updateMediaStatus(mPlaybackState);
                } catch (Exception e) {
                    DebugLog.log(TAG + "updateMediaStatus(): Failed to inform"+e);
                }
            }
        }
    }

    /**
     * This method is called when we are notified by the underlying MediaControl
     * API that the status of the media session has been updated. It will then
     * proceed to update the UIs accordingly.
     */
    private void onRemoteMediaPlayerStatusUpdated() {
        // Push-driven counterpart of updatePlayerStatus, called from the player's status listener.
        // Unlike the poll it does not need selected media, and it also reopens the operation gate
        // and runs content-change detection.
        DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated() reached");
        
        if (mApiClient == null) {
            DebugLog.log(TAG + "mApiClient is null, so will not proceed");
            return;
        }

        if (mRemoteMediaPlayer == null) {
            DebugLog.log(TAG + "RemoteMediaPlayer is null, so will not proceed");
            return;
        }

        if (mRemoteMediaPlayer.getMediaStatus() == null) {
            DebugLog.log(TAG + "RemoteMediaPlayer.getMediaStatus() is null, so will not proceed");
            // With no status snapshot the state becomes PLAYER_STATE_NONE and listeners are not
            // told.
            mPlaybackState = PLAYER_STATE_NONE;
            return;
        }
        // Copied unconverted from MediaStatus, which relies on the local constants sharing its
        // numbering.
        mPlaybackState = mRemoteMediaPlayer.getMediaStatus().getPlayerState();

        //Any non-idle state makes the next operation ready; an image stays idle, so it is ready as well.
        if(mPlaybackState != PLAYER_STATE_IDLE || (mCurrentCastMeidaItem!=null&&mCurrentCastMeidaItem.getMimeType().startsWith("image/"))) {
            mOperationReady = true;
        }

        synchronized(mMediaConsumers) {
            for (MediaCastListenerImpl consumer : mMediaConsumers) {
                try {
                    consumer.onRemoteMediaPlayerStatusUpdated(mPlaybackState);
                } catch (Exception e) {
                    DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated(): Failed to inform"+e);
                }
            }
        }
        
        // The metadata comparison runs after every status update, since the SDK's metadata
        // listener only logs.
        onRemoteMediaPlayerMetadataUpdated();
    }

    /**
     * Sends listeners the CONTENT_CHANGE code computed from the local media and the remote media.
     */
    private void onRemoteMediaPlayerMetadataUpdated() {
        DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated() reached");
        int isContentChangeByOther = isContentChanged();
        synchronized(mMediaConsumers) {
            for (MediaCastListenerImpl consumer : mMediaConsumers) {
                try {
                    consumer.onRemoteMediaPlayerMetadataUpdated(isContentChangeByOther);
                } catch (Exception e) {
                    DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated(): Failed to inform"+e);
                }
            }
        }
    }

    /**
     * Compares the media this app selected with what the receiver reports, and any missing value
     * stays an empty string. When the content IDs differ and the remote one is not empty, a
     * different appPackageName gives CONTENT_CHANGE_BY_OTHER_APP. The same package with a
     * different uniqueID gives CONTENT_CHANGE_BY_OWNER_APP_AND_DIFF_DEVICE, and otherwise the
     * result is CONTENT_CHANGE_BY_OWNER_APP. Equal IDs or an empty remote ID give
     * CONTENT_CHANGE_NONE.
     */
    private int isContentChanged() {
        String currentPlayingID = "";
        String currentRemoteMediaContentId = "";
        String currentPlayingUniqueID = "";
        String currentRemoteMediaUniqueId = "";
        String currentPlayingAppPackageName = "";
        String currentRemoteMediaAppPackageName = "";
        MediaInfo selectedMedia = null;
        MediaInfo mediaInfo = null;
        MediaMetadata metadata = null;

        if(mSelectedMedia!=null){
            selectedMedia = mSelectedMedia;
            currentPlayingID = selectedMedia.getContentId();
            DebugLog.log(TAG + "onMetadataUpdated local media contentId:" + currentPlayingID);
            if(selectedMedia.getMetadata()!=null) {
                DebugLog.log(TAG + "onMetadataUpdated local media title:" + selectedMedia.getMetadata().getString(MediaMetadata.KEY_TITLE));
                currentPlayingUniqueID = selectedMedia.getMetadata().getString("uniqueID");
                DebugLog.log(TAG + "onMetadataUpdated local media uniqueID:" + currentPlayingUniqueID);
                currentPlayingAppPackageName = selectedMedia.getMetadata().getString("appPackageName");
                DebugLog.log(TAG + "onMetadataUpdated local media appPackageName:" + currentPlayingAppPackageName);
            }
        }
        
        // Null without a connected client and player, which leaves every remote value empty and
        // the result CONTENT_CHANGE_NONE.
        mediaInfo = getRemoteMediaInformation();
        if(mediaInfo!=null) {
            currentRemoteMediaContentId = mediaInfo.getContentId();
            metadata = mediaInfo.getMetadata();
            DebugLog.log(TAG + "onMetadataUpdated remote media contentId:" + currentRemoteMediaContentId);
            if(metadata!=null) {
                DebugLog.log(TAG+"onMetadataUpdated remote media title:"+metadata.getString(MediaMetadata.KEY_TITLE));
                currentRemoteMediaUniqueId = metadata.getString("uniqueID");
                DebugLog.log(TAG + "onMetadataUpdated remote media uniqueID:" + currentRemoteMediaUniqueId);
                currentRemoteMediaAppPackageName = metadata.getString("appPackageName");
                DebugLog.log(TAG + "onMetadataUpdated remote media appPackageName:" + currentRemoteMediaAppPackageName);
            }
        }

        // The flag holds true when the two content IDs differ. For example, local "a" with package
        // P and ID U1 against remote "b" with P and U2 returns
        // CONTENT_CHANGE_BY_OWNER_APP_AND_DIFF_DEVICE.
        boolean iSameVideoID = !currentPlayingID.equals(currentRemoteMediaContentId);
        if(iSameVideoID && currentRemoteMediaContentId.length() > 0) {
            boolean iSameDeviceID = !currentPlayingAppPackageName.equals(currentRemoteMediaAppPackageName);
            if(iSameDeviceID) {
                return CONTENT_CHANGE_BY_OTHER_APP;
            }else{
                boolean iSameRemoteMediaUniqueID = !currentPlayingUniqueID.equals(currentRemoteMediaUniqueId); 
                if(iSameRemoteMediaUniqueID){
                    return CONTENT_CHANGE_BY_OWNER_APP_AND_DIFF_DEVICE;
                }
                return CONTENT_CHANGE_BY_OWNER_APP;
            }
        }
        return CONTENT_CHANGE_NONE;
    }

    /**
     * True only for a non-null client that reports connected; a client that is still connecting
     * counts as not connected.
     */
    public boolean isConnected() {
        return !(mApiClient == null || !mApiClient.isConnected());
    }
    
    public boolean isConnecting() {
        return (mApiClient != null && mApiClient.isConnecting());
    }

    /**
     * Shows whether the receiver app launch succeeded, apart from the client's own connection
     * state.
     */
    public boolean isApplicationConnected() {
        return !(mAppMetadata == null);
    }
    
    /**
     * Acts only on a connected client and always stops the receiver app, whatever
     * setStopOnDisconnect chose.
     */
    public void disconnect() {
        if (isConnected()) {
            setSelectedDevice(null, true);
        }
    }
    
    private boolean checkRemoteMediaPlayerAvailable() {
        // make sure our MediaPlayer instance is not null if the calls below are
        // going to succeed.
        return mRemoteMediaPlayer != null;
    }

    public final int getPlayerState() {
        return mPlaybackState;
    }
    
    /**
     * Cancels first so only one tick is ever queued; the first tick fires one interval later.
     */
    public void startRefreshTimer() {
        cancelRefreshTimer();
        mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
    }

    public void cancelRefreshTimer() {
        // Besides the refresh runnable, removeCallbacksAndMessages(null) drops every pending post
        // on mHandler, including connection-callback work that has not run yet.
        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.removeCallbacksAndMessages(null);
    }
    
    public String getConnectDeviceName(){
        return SELECT_DEVICE_NAME;
    }

    /**
     * Takes effect on the next route unselection; disconnect ignores it.
     */
    public final void setStopOnDisconnect(boolean stopOnExit) {
        mDestroyOnDisconnect = stopOnExit;
    }

    /**
     * Stores the item and builds the MediaInfo that loadMedia sends, stamped with this device's ID
     * and package name. It must run before loadMedia, which otherwise reports a load failure.
     */
    public void setPlayMediaContent(CastMediaItem mediaItem, int contenttype) {
        mCurrentCastMeidaItem = mediaItem;
        mSelectedMedia = CastUtils.buildMediaInfo(mContext, mediaItem, contenttype, mUniqueId, mAppPackageName);
        
    }

    /**
     * The end-of-media check only tests this value for non-zero.
     */
    public void setMediaDuration(long duration) {
        mMediaTotalDuration = duration;
    }

    public void setStreamingTime(long time) {
        mStreamingTime = time;
    }

    /******************************************************************************************************/
    /*************************************** Utility Methods **********************************************/
    /******************************************************************************************************/

    public long getMediaDuration() {
        // Both position getters return 0 without a connected client and player; otherwise they
        // pass on the SDK's millisecond values.
        if (isConnected() && checkRemoteMediaPlayerAvailable()) {
            return mRemoteMediaPlayer.getStreamDuration();
        } else {
            return 0;
        }
    }

    public long getCurrentMediaPosition() {
        if (isConnected() && checkRemoteMediaPlayerAvailable()) {
            return mRemoteMediaPlayer.getApproximateStreamPosition();
        } else {
            return 0;
        }
    }

    /**
     * Null without a connected client and player.
     */
    public MediaInfo getRemoteMediaInformation() {
        if (isConnected() && checkRemoteMediaPlayerAvailable()) {
            return mRemoteMediaPlayer.getMediaInfo();
        } else {
            return null;
        }
    }

    /**
     * Both answer from the cached mPlaybackState rather than a fresh status, and both are false
     * when not connected.
     */
    public boolean isRemoteMoviePlaying() {
        return isConnected() && (mPlaybackState == PLAYER_STATE_PLAYING); 
    }

    public boolean isRemoteMovieIdle() {
        return isConnected() && (mPlaybackState == PLAYER_STATE_IDLE); 
    }

    /**
     * May be null whenever no channel is attached.
     */
    public final RemoteMediaPlayer getRemoteMediaPlayer(){
        return mRemoteMediaPlayer;
    }

    /**
     * Passing true hands error display to the app, and showErrorDialog then only calls onFailed.
     */
    public void updateFailControl(boolean handleByApp){
        mHandleErrorDialogByApp = handleByApp;
    }

    /**
     * Delegates to the static route counter that CastMediaRouterCallback keeps.
     */
    public int getRouteCount(){
        return CastMediaRouterCallback.getRounterCount();
    }

    /******************************************************************************************************/
    /*************************************** Callback Handler Related *************************************/
    /******************************************************************************************************/
    public synchronized void setCastListener(MediaCastListenerImpl mMediaListener) {
        // A null listener is ignored, and adding an equal listener twice keeps one entry, because
        // the set goes by equals and hashCode.
        DebugLog.log(TAG + "setCastListener");
        if (mMediaListener != null) {
            synchronized(mMediaConsumers) {
                mMediaConsumers.add(mMediaListener);
            }
            DebugLog.log(TAG + "Successfully added the new CastConsumer, now listener size:" + mMediaConsumers.size());
        }
    }

    /**
     * Mirrors setCastListener; removing a null or absent listener changes nothing.
     */
    public synchronized void removeCastListener(MediaCastListenerImpl mMediaListener) {
        DebugLog.log(TAG + "removeCastListener");
        if (null != mMediaListener) {
            synchronized(mMediaConsumers) {
                mMediaConsumers.remove(mMediaListener);
            }
            DebugLog.log(TAG + "Successfully remove CastConsumer, now listener size:" + mMediaConsumers.size());
        }
    }

    /******************************************************************************************************/
    /****************************************** UI Related ************************************************/
    /******************************************************************************************************/
    /*
        * The method that takes care of displaying error dialogs based on
        * different types of errors.
        */

    private final void showErrorDialog(final String errorString, final int statusCode, final int operation) {
        // Any failure reopens the operation gate first, so the command that failed does not block
        // the next media command.
        mOperationReady = true;
        
        // Listeners always get onFailed with the message, a status code (STATUS_FAILURE or the
        // SDK's) and the OPERATION code.
        synchronized(mMediaConsumers) {
            for (MediaCastListenerImpl consumer : mMediaConsumers) {
                try {
                    consumer.onFailed(errorString, statusCode, operation);
                } catch (Exception e) {
                    DebugLog.log(TAG + "showErrorDialog(): Failed to inform"+e);
                }
            }
        }

        // The built-in dialog appears only when the app has not taken over error handling and a
        // context is set; mContext must then be an Activity for the cast to succeed.
        if (!mHandleErrorDialogByApp && mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Context applicationContext = mContext.getApplicationContext();
                    // Built from the application context rather than the activity, so showing it
                    // depends on the TYPE_SYSTEM_ALERT window type set below, which Android allows
                    // only with the SYSTEM_ALERT_WINDOW permission.
                    AlertDialog.Builder builder = new AlertDialog.Builder(applicationContext);
                    builder.setTitle(R.string.error);
                    builder.setMessage(errorString);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    alert.show();
                }
            });
        }
    }
}
