// Stand-in for ExoPlayer 2.14.2's AnalyticsListener (shrunk name h1): every callback the project overrides, as a no-op default.
package com.google.android.exoplayer2.k2;

import java.io.IOException;

/**
 * Every callback has an empty default body, as in the library, so a listener overrides only the
 * events it needs. The event time a and events b types are empty here, whereas the library's event
 * time carries the timeline, media position and realtime of an event and its events type carries
 * the set of event flags raised together.
 */
public interface h1 {
    /** EventTime. */
    final class a {
    }

    /** Events: the set of events raised together. */
    final class b {
    }

    default void A(h1.a eventTime) {}
    default void B(h1.a eventTime, int value) {}
    default void C(h1.a eventTime) {}
    default void D(h1.a eventTime, int state) {}
    default void E(h1.a eventTime, String s, long l) {}
    default void F(h1.a eventTime, com.google.android.exoplayer2.r1 parameters) {}
    default void G(h1.a eventTime) {}
    default void H(h1.a eventTime, com.google.android.exoplayer2.i1 mediaItem, int reason) {}
    default void I(h1.a eventTime, boolean b) {}
    default void J(h1.a eventTime, int i, long l, long l1) {}
    default void K(h1.a eventTime, com.google.android.exoplayer2.j1 mediaMetadata) {}
    default void L(h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    default void M(h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    default void N(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData, IOException e, boolean b) {}
    default void O(h1.a eventTime, int i, com.google.android.exoplayer2.m2.d_2 counters) {}
    default void P(h1.a eventTime, com.google.android.exoplayer2.d1 format, com.google.android.exoplayer2.m2.g_2 evaluation) {}
    default void Q(h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    default void R(h1.a eventTime, String s, long l, long l1) {}
    default void S(h1.a eventTime, String s, long l) {}
    default void T(h1.a eventTime, com.google.android.exoplayer2.r2.a metadata) {}
    default void U(h1.a eventTime, Object o, long l) {}
    default void V(h1.a eventTime, int state) {}
    default void W(h1.a eventTime, int i, com.google.android.exoplayer2.m2.d_2 counters) {}
    default void X(h1.a eventTime, com.google.android.exoplayer2.l2.p attributes) {}
    default void Y(h1.a eventTime) {}
    default void Z(com.google.android.exoplayer2.s1 player, h1.b events) {}
    default void a(h1.a eventTime, int i, long l, long l1) {}
    default void a0(h1.a eventTime, java.util.List list) {}
    default void b(h1.a eventTime, int width, int height) {}
    default void b0(h1.a eventTime, boolean b, int reason) {}
    default void c(h1.a eventTime, int w, int h, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
    default void c0(h1.a eventTime) {}
    default void d(h1.a eventTime, boolean b) {}
    default void d0(h1.a eventTime, boolean b) {}
    default void e(h1.a eventTime, Exception e) {}
    default void e0(h1.a eventTime, com.google.android.exoplayer2.y2.a0 videoSize) {}
    default void f(h1.a eventTime, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    default void f0(h1.a eventTime, int reason) {}
    default void g(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    default void g0(h1.a eventTime, com.google.android.exoplayer2.d1 format) {}
    default void h(h1.a eventTime, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    default void h0(h1.a eventTime) {}
    default void i(h1.a eventTime, int state, long l) {}
    default void i0(h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    default void j(h1.a eventTime, com.google.android.exoplayer2.s1.f_2 oldPosition, com.google.android.exoplayer2.s1.f_2 newPosition, int reason) {}
    default void j0(h1.a eventTime, com.google.android.exoplayer2.d1 format) {}
    default void k(h1.a eventTime, Exception e) {}
    default void k0(h1.a eventTime, float volume) {}
    default void l(h1.a eventTime, boolean b) {}
    default void l0(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    default void m(h1.a eventTime, String s) {}
    default void m0(h1.a eventTime, com.google.android.exoplayer2.t2.z0 trackGroups, com.google.android.exoplayer2.v2.l trackSelections) {}
    default void n(h1.a eventTime, int i, com.google.android.exoplayer2.d1 format) {}
    default void n0(h1.a eventTime, long l) {}
    default void o(h1.a eventTime, long l, int count) {}
    default void o0(h1.a eventTime) {}
    default void p(h1.a eventTime, String s) {}
    default void p0(h1.a eventTime, com.google.android.exoplayer2.x0 error) {}
    default void q(h1.a eventTime, int state) {}
    default void r(h1.a eventTime) {}
    default void s(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    default void t(h1.a eventTime, boolean b, int reason) {}
    default void u(h1.a eventTime, String s, long l, long l1) {}
    default void v(h1.a eventTime, com.google.android.exoplayer2.d1 format, com.google.android.exoplayer2.m2.g_2 evaluation) {}
    default void w(h1.a eventTime, int i, String s, long l) {}
    default void x(h1.a eventTime, int state) {}
    default void y(h1.a eventTime, Exception e) {}
    default void z(h1.a eventTime, Exception e) {}
}
