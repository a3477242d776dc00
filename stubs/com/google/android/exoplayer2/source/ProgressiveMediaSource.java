// Stand-in for ExoPlayer 2.11's ProgressiveMediaSource (not served here): a source that holds its Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ProgressiveMediaSource implements MediaSource {

    public static final class Factory {
        /**
         * The data source factory is ignored; the player reads the Uri itself.
         */
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }

    public final Uri uri;

    private ProgressiveMediaSource(Uri uri) {
        this.uri = uri;
    }
}
