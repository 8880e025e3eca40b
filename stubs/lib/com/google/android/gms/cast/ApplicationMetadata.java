/*
 * Stand-in for com.google.android.gms.cast.ApplicationMetadata of Google Play services: the
 * receiver application running on a cast device.
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String mName;

    ApplicationMetadata(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
