/*
 * An immutable pair of context and callback, assembled by a Builder. Only this package reads them
 * back, through package-private getters.
 */
package com.zendavel.shareserverinfo.controller;

import android.content.Context;

import com.zendavel.shareserverinfo.ShareServerProfileCallback;

/**
 * What ShareServerProfileController works with: the app's context and the app's server store as
 * callback.
 */
public class ShareServerProfileConfiguration {
	private final Context mContext;
	private final ShareServerProfileCallback mCallback;

	private ShareServerProfileConfiguration(Builder builder) {
		mContext = builder.mContext;
		mCallback = builder.mCallback;
	}

	Context getContext() {
		return mContext;
	}

	ShareServerProfileCallback getCallback() {
		return mCallback;
	}

	public static class Builder {
		private Context mContext;
		/**
		 * Stays null unless setCallback is called. The sync then still updates the shared store
		 * but skips every change to the app's own profiles.
		 */
		private ShareServerProfileCallback mCallback = null;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setCallback(ShareServerProfileCallback callback) {
			mCallback = callback;
			return this;
		}

		public ShareServerProfileConfiguration build() {
			return new ShareServerProfileConfiguration(this);
		}
	}
}
