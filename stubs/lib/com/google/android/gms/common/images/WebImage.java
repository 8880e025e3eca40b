/*
 * Stand-in for com.google.android.gms.common.images.WebImage of Google Play services: an image
 * given by its URL.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    /**
     * Never read back: the library's getUrl, getWidth and getHeight are absent here.
     */
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }
}
