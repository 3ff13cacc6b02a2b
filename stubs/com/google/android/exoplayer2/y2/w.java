// Stand-in for ExoPlayer 2.14.2's VideoListener default-method body (shrunk name y2.w): a no-op.
package com.google.android.exoplayer2.y2;

public final class w {
    private w() {
    }

    public static void a(com.google.android.exoplayer2.s1.e_2 listener, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
}
