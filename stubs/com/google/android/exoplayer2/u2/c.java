// Stand-in for ExoPlayer 2.14.2's Cue (shrunk name u2.c): caption text (a), plus the media-time span in
// which the stand-in player shows it.
package com.google.android.exoplayer2.u2;

public final class c {
    public final CharSequence a;
    public final long startMs;
    public final long endMs;

    public c(CharSequence text, long startMs, long endMs) {
        this.a = text;
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
