// Stand-in for ExoPlayer 2.14.2's VideoSize (shrunk name y2.a0): width a, height b, rotation c, pixel ratio d.
package com.google.android.exoplayer2.y2;

public final class a0 {
    public final int a;
    public final int b;
    public final int c;
    public final float d;

    public a0(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.a = width;
        this.b = height;
        this.c = unappliedRotationDegrees;
        this.d = pixelWidthHeightRatio;
    }
}
