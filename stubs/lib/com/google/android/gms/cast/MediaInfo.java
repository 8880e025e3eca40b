/*
 * Stand-in for com.google.android.gms.cast.MediaInfo of Google Play services: a media item to be
 * loaded on a cast device: its URL (content id), MIME type, stream type and metadata.
 */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private int mStreamType = -1;
    private String mContentType = null;
    private MediaMetadata mMetadata = null;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            // Only null is refused; the library also rejects an empty id.
            if (contentId == null)
                throw new IllegalArgumentException("contentId cannot be null");
            mInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            // Any value is accepted; the library throws IllegalArgumentException for an unknown
            // stream type.
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
