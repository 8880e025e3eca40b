/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play services: a status code,
 * where 0 or less means success.
 */
package com.google.android.gms.common.api;

/**
 * Unlike the library's Status, this holds no status message or resolution.
 */
public final class Status implements Result {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
