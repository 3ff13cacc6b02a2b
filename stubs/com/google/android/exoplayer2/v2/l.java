// Stand-in for ExoPlayer 2.14.2's TrackSelectionArray (shrunk name v2.l): one selection per renderer
// (a of them), null where a renderer plays nothing.
package com.google.android.exoplayer2.v2;

public final class l {
    public final int a;
    private final k_2[] selections;

    public l(k_2... selections) {
        this.selections = selections;
        this.a = selections.length;
    }

    public k_2 a(int index) {
        return selections[index];
    }
}
