// Stand-in for ExoPlayer 2.14.2's PlaybackParameters (shrunk name r1): playback speed (a) and pitch (b).
package com.google.android.exoplayer2;

public final class r1 {
    public static final r1 d = new r1(1f, 1f);

    public final float a;
    public final float b;

    public r1(float speed, float pitch) {
        this.a = speed;
        this.b = pitch;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof r1 && ((r1) o).a == a && ((r1) o).b == b;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(a) * 31 + Float.floatToIntBits(b);
    }
}
