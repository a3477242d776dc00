// Stand-in for ExoPlayer 2.11's HttpDataSource (not served here): its exception, carrying the DataSpec.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource {

    class HttpDataSourceException extends IOException {
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, DataSpec dataSpec) {
            super(message);
            this.dataSpec = dataSpec;
        }
    }
}
