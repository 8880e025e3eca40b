/*
 * Stand-in for org.videolan.vlc.WeakHandler of the VLC for Android app: a Handler that holds its
 * owner through a weak reference, so that a pending message does not keep the owner alive.
 */
package org.videolan.vlc;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return mOwner.get();
    }
}
