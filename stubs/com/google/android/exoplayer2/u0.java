// Stand-in for ExoPlayer 2.14.2's DefaultLoadControl (shrunk name u0): buffer sizes. The stand-in player
// reports its buffered position as at most maxBufferMs ahead of the playing position.
package com.google.android.exoplayer2;

public final class u0 {
    final int maxBufferMs;

    u0(int maxBufferMs) {
        this.maxBufferMs = maxBufferMs;
    }

    /** Builder. */
    public static final class a {
        private int maxBufferMs = 50000;

        public a b(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public u0 a() {
            return new u0(maxBufferMs);
        }
    }
}
