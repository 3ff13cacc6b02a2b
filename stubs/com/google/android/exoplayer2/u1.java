// Stand-in for ExoPlayer 2.14.2's Player.EventListener default-method bodies (shrunk name u1): no-ops.
package com.google.android.exoplayer2;

public final class u1 {
    private u1() {
    }

    public static void i(s1.e_2 listener, i1 mediaItem, int reason) {}
    public static void b(s1.e_2 listener, s1.b events) {}
    public static void c(s1.e_2 listener, java.util.List cues) {}
    /**
     * This body is empty, whereas ExoPlayer's default forwards to the deprecated three-argument
     * onTimelineChanged, passing a manifest only when the timeline has exactly one window.
     */
    public static void u(s1.e_2 listener, h2 timeline, int reason) {}
    public static void x(s1.e_2 listener, float volume) {}
    public static void j(s1.e_2 listener, j1 mediaMetadata) {}
    public static void r(s1.e_2 listener, boolean shuffleModeEnabled) {}
    public static void t(s1.e_2 listener, int width, int height) {}
    public static void q(s1.e_2 listener, int repeatMode) {}
    public static void k(s1.e_2 listener, com.google.android.exoplayer2.r2.a metadata) {}
    public static void f(s1.e_2 listener, s1 player, s1.d_2 events) {}
    public static void o(s1.e_2 listener, s1.f_2 oldPosition, s1.f_2 newPosition, int reason) {}
    public static void n(s1.e_2 listener, int repeatMode) {}
    public static void d(s1.e_2 listener, com.google.android.exoplayer2.n2.b deviceInfo) {}
    public static void a(s1.e_2 listener, com.google.android.exoplayer2.l2.p attributes) {}
    public static void e(s1.e_2 listener, int volume, boolean muted) {}
    public static void h(s1.e_2 listener, boolean isPlaying) {}
    public static void s(s1.e_2 listener, java.util.List cues) {}
}
