// Stand-in for ExoPlayer 2.14.2's fixed track selection (shrunk name v2.h_2): one track of a group;
// k() its index, m() its format, l() the group.
package com.google.android.exoplayer2.v2;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.t2.y0;

public final class h_2 implements k_2 {
    private final y0 group;
    private final int index;

    public h_2(y0 group, int index) {
        this.group = group;
        this.index = index;
    }

    @Override
    public y0 l() {
        return group;
    }

    public int k() {
        return index;
    }

    public d1 m() {
        return group.b(index);
    }
}
