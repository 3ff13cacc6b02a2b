// Stand-in for ExoPlayer 2.14.2's LoadEventInfo (shrunk name t2.z): a is the DataSpec of the load
// (its toString is the URI).
package com.google.android.exoplayer2.t2;

public final class z {
    public final com.google.android.exoplayer2.w2.q a;

    public z(com.google.android.exoplayer2.w2.q dataSpec) {
        this.a = dataSpec;
    }
}
