// Stand-in for ExoPlayer 2.14.2's track selection factory passed to DefaultTrackSelector (shrunk name
// v2.d_2.b). The stand-in selector makes fixed selections, so it carries nothing.
package com.google.android.exoplayer2.v2;

public final class d_2 {
    private d_2() {
    }

    public static final class b {
    }
}
