// Stand-in for ExoPlayer 2.14.2's Player (shrunk name s1): the listener interface the project implements and the event types it names.
package com.google.android.exoplayer2;

public interface s1 {
    /** Player.Listener: every callback the project overrides, as a no-op default. */
    interface e_2 {
        default void A() {}
        default void B() {}
        default void C(i1 mediaItem, int reason) {}
        default void E(s1.b events) {}
        default void F(java.util.List cues) {}
        default void L(h2 timeline, int reason) {}
        default void M(float volume) {}
        default void S(int state) {}
        default void T(boolean playWhenReady, int reason) {}
        default void W(com.google.android.exoplayer2.t2.z0 trackGroups, com.google.android.exoplayer2.v2.l trackSelections) {}
        default void Y(j1 mediaMetadata) {}
        default void a(boolean shuffleModeEnabled) {}
        default void b(boolean playWhenReady, int playbackState) {}
        default void b0(int width, int height) {}
        default void c(int repeatMode) {}
        default void c0(com.google.android.exoplayer2.r2.a metadata) {}
        default void e(com.google.android.exoplayer2.y2.a0 videoSize) {}
        default void f(r1 playbackParameters) {}
        default void f0(s1 player, s1.d_2 events) {}
        /**
         * The two positions handed to this callback carry no fields in this stub, unlike
         * ExoPlayer's Player.PositionInfo, which holds the window index and the playback
         * positions.
         */
        default void g(s1.f_2 oldPosition, s1.f_2 newPosition, int reason) {}
        default void h(int repeatMode) {}
        default void j(boolean shuffleModeEnabled) {}
        default void k(int state) {}
        default void k0(com.google.android.exoplayer2.n2.b deviceInfo) {}
        default void l(com.google.android.exoplayer2.l2.p attributes) {}
        default void l0(int volume, boolean muted) {}
        default void n0(boolean isPlaying) {}
        default void q(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
        default void r(java.util.List cues) {}
        default void u(h2 timeline, Object manifest, int reason) {}
        default void v(x0 error) {}
        default void y(boolean isLoading) {}
    }

    /** Events (listener flavour). */
    final class b {
    }

    /** Events (player flavour). */
    final class d_2 {
    }

    /** PositionInfo. */
    final class f_2 {
    }
}
