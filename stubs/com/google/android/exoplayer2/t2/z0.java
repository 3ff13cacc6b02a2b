// Stand-in for ExoPlayer 2.14.2's TrackGroupArray (shrunk name t2.z0): f track groups, b(i) one of them,
// c(group) its index (-1 when absent).
package com.google.android.exoplayer2.t2;

public final class z0 {
    public final int f;
    private final y0[] groups;

    public z0(y0... groups) {
        this.groups = groups;
        this.f = groups.length;
    }

    public y0 b(int index) {
        return groups[index];
    }

    public int c(y0 group) {
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] == group) return i;
        }
        return -1;
    }
}
