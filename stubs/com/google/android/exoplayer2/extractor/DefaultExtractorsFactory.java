// Stand-in for ExoPlayer 2.11's DefaultExtractorsFactory (not served here): a plain holder.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
