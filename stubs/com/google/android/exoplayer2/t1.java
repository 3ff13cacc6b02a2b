// Stand-in for ExoPlayer 2.14.2's Player.EventListener default-method bodies (shrunk name t1): no-ops.
package com.google.android.exoplayer2;

public final class t1 {
    private t1() {
    }

    public static void n(s1.e_2 listener) {}
    public static void j(s1.e_2 listener, boolean playWhenReady, int playbackState) {}
    public static void d(s1.e_2 listener, boolean shuffleModeEnabled) {}
    public static void k(s1.e_2 listener, int state) {}
    public static void q(s1.e_2 listener, h2 timeline, Object manifest, int reason) {}
}
