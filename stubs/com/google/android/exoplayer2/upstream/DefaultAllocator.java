// Stand-in for ExoPlayer 2.11's DefaultAllocator (not served here): a plain holder.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    public final int individualAllocationSize;

    /**
     * trimOnReset is ignored here.
     */
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
