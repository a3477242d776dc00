// Stand-in for ExoPlayer 2.11's DefaultTrackSelector (not served here): a plain holder.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

public class DefaultTrackSelector {
    public DefaultTrackSelector(Context context) {
    }
}
