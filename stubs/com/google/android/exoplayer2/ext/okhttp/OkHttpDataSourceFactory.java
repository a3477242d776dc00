// Stand-in for ExoPlayer 2.11's OkHttpDataSourceFactory (not served here): a plain holder.
package com.google.android.exoplayer2.ext.okhttp;

import okhttp3.CacheControl;
import okhttp3.Call;

public final class OkHttpDataSourceFactory {
    /**
     * All three arguments are dropped, and no requests are made through them.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, CacheControl cacheControl) {
    }
}
