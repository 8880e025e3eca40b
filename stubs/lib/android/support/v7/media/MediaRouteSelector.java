/*
 * Stand-in for android.support.v7.media.MediaRouteSelector of the support library's media router
 * (mediarouter-v7): the control categories that a route must offer to be shown.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * equals is not overridden, so two selectors with the same categories are unequal here; the
 * library's selector compares their categories.
 */
public final class MediaRouteSelector {
    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> categories) {
        mControlCategories = Collections.unmodifiableList(categories);
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public static final class Builder {
        private final ArrayList<String> mCategories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            if (category == null)
                throw new IllegalArgumentException("category must not be null");
            if (!mCategories.contains(category))
                mCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(mCategories));
        }
    }
}
