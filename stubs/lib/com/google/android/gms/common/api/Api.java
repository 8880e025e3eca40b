/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services: names an API that a
 * GoogleApiClient is built with, together with its options.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
