// Stand-in for ExoPlayer 2.11's MediaSource (not served here).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
