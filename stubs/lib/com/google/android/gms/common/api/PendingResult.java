/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services: a result
 * that arrives later. The callback runs on the main looper once both the result and the callback
 * are there.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A concrete class with no await or cancel, unlike the abstract PendingResult of Google Play
 * services.
 */
public class PendingResult<R extends Result> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private R mResult = null;
    private ResultCallback<? super R> mCallback = null;

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        mCallback = callback;
        deliver();
    }

    /** Used by the stand-in's services to complete the call. */
    public synchronized void setResult(R result) {
        mResult = result;
        deliver();
    }

    private void deliver() {
        if (mResult == null || mCallback == null)
            return;
        final R result = mResult;
        final ResultCallback<? super R> callback = mCallback;
        mCallback = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
