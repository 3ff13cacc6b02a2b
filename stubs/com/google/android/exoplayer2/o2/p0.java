// Stand-in for ExoPlayer 2.14.2's UnsupportedDrmException (shrunk name o2.p0): f is the reason,
// 1 for a DRM scheme the stand-in CDM (j0) does not know.
package com.google.android.exoplayer2.o2;

public final class p0 extends Exception {
    public final int f;

    public p0(int reason) {
        super("unsupported DRM, reason " + reason);
        this.f = reason;
    }
}
