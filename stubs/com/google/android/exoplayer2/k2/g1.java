// Stand-in for ExoPlayer 2.14.2's AnalyticsListener default-method bodies (shrunk name g1): no-ops.
package com.google.android.exoplayer2.k2;

import java.io.IOException;

/**
 * Each method is an empty static body for one analytics callback, with the listener as its first
 * argument, so calling any of them does nothing, just as the library's default callbacks do
 * nothing.
 */
public final class g1 {
    private g1() {
    }

    public static void x(h1 listener, h1.a eventTime) {}
    public static void a0(h1 listener, h1.a eventTime, int value) {}
    public static void t(h1 listener, h1.a eventTime) {}
    public static void N(h1 listener, h1.a eventTime, int state) {}
    public static void e0(h1 listener, h1.a eventTime, String s, long l) {}
    public static void L(h1 listener, h1.a eventTime, com.google.android.exoplayer2.r1 parameters) {}
    public static void W(h1 listener, h1.a eventTime) {}
    public static void H(h1 listener, h1.a eventTime, com.google.android.exoplayer2.i1 mediaItem, int reason) {}
    public static void G(h1 listener, h1.a eventTime, boolean b) {}
    public static void k(h1 listener, h1.a eventTime, int i, long l, long l1) {}
    public static void I(h1 listener, h1.a eventTime, com.google.android.exoplayer2.j1 mediaMetadata) {}
    public static void e(h1 listener, h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    public static void f(h1 listener, h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    public static void E(h1 listener, h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData, IOException e, boolean b) {}
    public static void n(h1 listener, h1.a eventTime, int i, com.google.android.exoplayer2.m2.d_2 counters) {}
    public static void h(h1 listener, h1.a eventTime, com.google.android.exoplayer2.d1 format, com.google.android.exoplayer2.m2.g_2 evaluation) {}
    public static void h0(h1 listener, h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    public static void c(h1 listener, h1.a eventTime, String s, long l) {}
    public static void J(h1 listener, h1.a eventTime, com.google.android.exoplayer2.r2.a metadata) {}
    public static void T(h1 listener, h1.a eventTime, Object o, long l) {}
    public static void U(h1 listener, h1.a eventTime, int state) {}
    public static void m(h1 listener, h1.a eventTime, int i, com.google.android.exoplayer2.m2.d_2 counters) {}
    public static void a(h1 listener, h1.a eventTime, com.google.android.exoplayer2.l2.p attributes) {}
    public static void P(h1 listener, h1.a eventTime) {}
    public static void z(h1 listener, com.google.android.exoplayer2.s1 player, h1.b events) {}
    public static void l(h1 listener, h1.a eventTime, int i, long l, long l1) {}
    public static void Y(h1 listener, h1.a eventTime, java.util.List list) {}
    public static void Z(h1 listener, h1.a eventTime, int width, int height) {}
    public static void Q(h1 listener, h1.a eventTime, boolean b, int reason) {}
    public static void l0(h1 listener, h1.a eventTime, int w, int h, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
    public static void u(h1 listener, h1.a eventTime) {}
    public static void B(h1 listener, h1.a eventTime, boolean b) {}
    public static void A(h1 listener, h1.a eventTime, boolean b) {}
    public static void b(h1 listener, h1.a eventTime, Exception e) {}
    public static void m0(h1 listener, h1.a eventTime, com.google.android.exoplayer2.y2.a0 videoSize) {}
    public static void q(h1 listener, h1.a eventTime, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    public static void M(h1 listener, h1.a eventTime, int reason) {}
    public static void D(h1 listener, h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    public static void g(h1 listener, h1.a eventTime, com.google.android.exoplayer2.d1 format) {}
    public static void c0(h1 listener, h1.a eventTime, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    public static void r(h1 listener, h1.a eventTime) {}
    public static void y(h1 listener, h1.a eventTime, int state, long l) {}
    public static void g0(h1 listener, h1.a eventTime, com.google.android.exoplayer2.m2.d_2 counters) {}
    public static void S(h1 listener, h1.a eventTime, com.google.android.exoplayer2.s1.f_2 oldPosition, com.google.android.exoplayer2.s1.f_2 newPosition, int reason) {}
    public static void j0(h1 listener, h1.a eventTime, com.google.android.exoplayer2.d1 format) {}
    public static void j(h1 listener, h1.a eventTime, Exception e) {}
    public static void n0(h1 listener, h1.a eventTime, float volume) {}
    public static void X(h1 listener, h1.a eventTime, boolean b) {}
    public static void C(h1 listener, h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    public static void f0(h1 listener, h1.a eventTime, String s) {}
    public static void b0(h1 listener, h1.a eventTime, com.google.android.exoplayer2.t2.z0 trackGroups, com.google.android.exoplayer2.v2.l trackSelections) {}
    public static void p(h1 listener, h1.a eventTime, int i, com.google.android.exoplayer2.d1 format) {}
    public static void i(h1 listener, h1.a eventTime, long l) {}
    public static void i0(h1 listener, h1.a eventTime, long l, int count) {}
    public static void s(h1 listener, h1.a eventTime) {}
    public static void d(h1 listener, h1.a eventTime, String s) {}
    public static void O(h1 listener, h1.a eventTime, com.google.android.exoplayer2.x0 error) {}
    public static void v(h1 listener, h1.a eventTime, int state) {}
    public static void V(h1 listener, h1.a eventTime) {}
    public static void F(h1 listener, h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {}
    public static void K(h1 listener, h1.a eventTime, boolean b, int reason) {}
    public static void k0(h1 listener, h1.a eventTime, com.google.android.exoplayer2.d1 format, com.google.android.exoplayer2.m2.g_2 evaluation) {}
    public static void o(h1 listener, h1.a eventTime, int i, String s, long l) {}
    public static void R(h1 listener, h1.a eventTime, int state) {}
    public static void d0(h1 listener, h1.a eventTime, Exception e) {}
    public static void w(h1 listener, h1.a eventTime, Exception e) {}
}
