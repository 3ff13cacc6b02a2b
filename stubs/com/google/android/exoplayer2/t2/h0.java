// Stand-in for ExoPlayer 2.14.2's MediaSourceEventListener default-method bodies (shrunk name h0): no-ops.
package com.google.android.exoplayer2.t2;

public final class h0 {
    private h0() {
    }

    public static void a(i0 listener, int windowIndex, g0.a mediaPeriodId, c0 mediaLoadData) {}
    public static void b(i0 listener, int windowIndex, g0.a mediaPeriodId, c0 mediaLoadData) {}
}
