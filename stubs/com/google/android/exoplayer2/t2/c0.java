// Stand-in for ExoPlayer 2.14.2's MediaLoadData (shrunk name t2.c0): a data type (1 media, 3 DRM key,
// 4 manifest) and b track type (1 audio, 2 video, 3 text, -1 none).
package com.google.android.exoplayer2.t2;

public final class c0 {
    public final int a;
    public final int b;

    public c0(int dataType, int trackType) {
        this.a = dataType;
        this.b = trackType;
    }
}
