/*
 * Stand-in for android.support.v7.app.MediaRouteActionProvider of the support library's media
 * router (mediarouter-v7): the menu item's action provider that shows a MediaRouteButton for its
 * route selector. A menu names it as the item's actionProviderClass.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector mSelector = null;
    private MediaRouteButton mButton = null;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    /**
     * A null selector is simply stored here; the library's provider throws
     * IllegalArgumentException for it.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
        if (mButton != null)
            mButton.setRouteSelector(selector);
    }

    @Override
    public View onCreateActionView() {
        mButton = new MediaRouteButton(getContext());
        mButton.setRouteSelector(mSelector);
        return mButton;
    }
}
