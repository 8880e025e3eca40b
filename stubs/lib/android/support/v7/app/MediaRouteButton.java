/*
 * Stand-in for android.support.v7.app.MediaRouteButton of the support library's media router
 * (mediarouter-v7): the cast button. A click shows a dialog listing the routes that match its
 * selector (choosing one selects it), which scans actively for routes while it shows, as the
 * library's chooser dialog does; while such a route is selected, the dialog offers to disconnect
 * instead (back to the default route).
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * This stub draws nothing, only a plain View, whereas the library's button draws the cast
 * indicator.
 */
public class MediaRouteButton extends View {
    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector = null;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRouter = MediaRouter.getInstance(context);
        setClickable(true);
    }

    /**
     * A null selector is accepted here, so a click then shows nothing and returns false; the
     * library throws IllegalArgumentException for a null selector.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mSelector == null)
            return false;
        final MediaRouter.RouteInfo selected = mRouter.getSelectedRoute();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (selected.matchesSelector(mSelector)) {
            builder.setTitle(selected.getName())
                    .setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mRouter.selectRoute(mRouter.getDefaultRoute());
                        }
                    });
        } else {
            final MediaRouter.Callback scan = new MediaRouter.Callback() {
            };
            mRouter.addCallback(mSelector, scan, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mRouter.removeCallback(scan);
                }
            });
            final ArrayList<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
            for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
                if (route.matchesSelector(mSelector))
                    routes.add(route);
            }
            String[] names = new String[routes.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = routes.get(i).getName();
            builder.setTitle("Cast to")
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mRouter.selectRoute(routes.get(which));
                        }
                    });
        }
        builder.setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }
}
