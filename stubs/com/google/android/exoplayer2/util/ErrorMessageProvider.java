// Stand-in for ExoPlayer 2.11's ErrorMessageProvider (not served here).
package com.google.android.exoplayer2.util;

import android.util.Pair;

public interface ErrorMessageProvider<T extends Throwable> {
    Pair<Integer, String> getErrorMessage(T throwable);
}
