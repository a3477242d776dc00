// Stand-in for ExoPlayer 2.11's PlaybackParameters (not served here): a plain holder.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
