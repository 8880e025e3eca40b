/*
 * Stand-in for android.support.v7.media.MediaRouter of the support library's media router
 * (mediarouter-v7), with the cast route provider that Google Play services adds to it.
 *
 * Routes: the default route (this device's speaker and screen, no control category) and one route
 * per cast device on the network. This machine has no network discovery, so the cast devices on
 * the network are a setting: the system property "cast.devices" holds their friendly names,
 * comma-separated (unset: no cast device). Each cast route offers CastMediaControlIntent
 * .CATEGORY_CAST, which matches a selector category "CATEGORY_CAST/<application id>", and carries
 * its CastDevice in its extras.
 *
 * An active scan (addCallback with CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) reads the setting again:
 * new devices are added and gone ones removed. Callbacks hear only of routes that match their
 * selector; route added/removed events arrive on the main looper, selection events at once.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;

    /** The setting naming the cast devices on the network. */
    public static final String CAST_DEVICES_PROPERTY = "cast.devices";

    private static MediaRouter sInstance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final RouteInfo mDefaultRoute = new RouteInfo("default", "Phone", new Bundle(), new ArrayList<String>());
    private final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final ArrayList<CallbackRecord> mCallbacks = new ArrayList<CallbackRecord>();
    private RouteInfo mSelectedRoute = mDefaultRoute;

    private MediaRouter() {
        mRoutes.add(mDefaultRoute);
    }

    /**
     * The context is ignored and any thread may call this; the library throws
     * IllegalArgumentException for a null context and IllegalStateException when called off the
     * main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null)
            sInstance = new MediaRouter();
        return sInstance;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public synchronized RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public synchronized List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
    }

    /**
     * A null route is silently ignored here, whereas the library throws IllegalArgumentException.
     */
    public void selectRoute(RouteInfo route) {
        RouteInfo old;
        synchronized (this) {
            if (route == null || route == mSelectedRoute || !mRoutes.contains(route))
                return;
            old = mSelectedRoute;
            mSelectedRoute = route;
        }
        for (CallbackRecord record : callbacks()) {
            if (old.matchesSelector(record.mSelector))
                record.mCallback.onRouteUnselected(this, old);
        }
        for (CallbackRecord record : callbacks()) {
            if (route.matchesSelector(record.mSelector))
                record.mCallback.onRouteSelected(this, route);
        }
    }

    /**
     * A null selector or null callback is accepted here; the library throws
     * IllegalArgumentException for either.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        synchronized (this) {
            CallbackRecord record = null;
            for (CallbackRecord r : mCallbacks) {
                if (r.mCallback == callback)
                    record = r;
            }
            if (record == null) {
                record = new CallbackRecord(callback);
                mCallbacks.add(record);
            }
            record.mSelector = selector;
        }
        if ((flags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0)
            scan();
    }

    /**
     * A null callback is silently ignored here; the library throws IllegalArgumentException for
     * it.
     */
    public synchronized void removeCallback(Callback callback) {
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            if (mCallbacks.get(i).mCallback == callback)
                mCallbacks.remove(i);
        }
    }

    /** Brings the cast routes in line with the cast devices on the network. */
    private void scan() {
        ArrayList<String> names = new ArrayList<String>();
        String setting = System.getProperty(CAST_DEVICES_PROPERTY, "");
        for (String name : setting.split(",")) {
            if (name.trim().length() > 0 && !names.contains(name.trim()))
                names.add(name.trim());
        }
        final ArrayList<RouteInfo> added = new ArrayList<RouteInfo>();
        final ArrayList<RouteInfo> removed = new ArrayList<RouteInfo>();
        synchronized (this) {
            for (RouteInfo route : new ArrayList<RouteInfo>(mRoutes)) {
                if (route != mDefaultRoute && !names.remove(route.getName())) {
                    mRoutes.remove(route);
                    removed.add(route);
                }
            }
            for (String name : names) {
                Bundle extras = new Bundle();
                new CastDevice("cast-" + name, name).putInBundle(extras);
                ArrayList<String> categories = new ArrayList<String>();
                categories.add(CastMediaControlIntent.CATEGORY_CAST);
                RouteInfo route = new RouteInfo("cast-" + name, name, extras, categories);
                mRoutes.add(route);
                added.add(route);
            }
        }
        if (added.isEmpty() && removed.isEmpty())
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RouteInfo route : removed) {
                    if (route == getSelectedRoute())
                        selectRoute(mDefaultRoute);
                    for (CallbackRecord record : callbacks()) {
                        if (route.matchesSelector(record.mSelector))
                            record.mCallback.onRouteRemoved(MediaRouter.this, route);
                    }
                }
                for (RouteInfo route : added) {
                    for (CallbackRecord record : callbacks()) {
                        if (route.matchesSelector(record.mSelector))
                            record.mCallback.onRouteAdded(MediaRouter.this, route);
                    }
                }
            }
        });
    }

    private synchronized ArrayList<CallbackRecord> callbacks() {
        return new ArrayList<CallbackRecord>(mCallbacks);
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector;

        CallbackRecord(Callback callback) {
            mCallback = callback;
        }
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final Bundle mExtras;
        private final List<String> mControlCategories;

        RouteInfo(String id, String name, Bundle extras, List<String> controlCategories) {
            mId = id;
            mName = name;
            mExtras = extras;
            mControlCategories = controlCategories;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        /**
         * True when the route offers one of the selector's categories, a category "X" also
         * serving "X/<anything>" (a cast device serves every receiver application).
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            // A null selector gives false here, whereas the library throws
            // IllegalArgumentException.
            if (selector == null)
                return false;
            for (String wanted : selector.getControlCategories()) {
                for (String offered : mControlCategories) {
                    if (wanted.equals(offered) || wanted.startsWith(offered + "/"))
                        return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + mId + ", name=" + mName + " }";
        }
    }
}
