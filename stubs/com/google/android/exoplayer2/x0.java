// Stand-in for ExoPlayer 2.14.2's ExoPlaybackException (shrunk name x0): a playback failure of type f,
// 0 source (h() gives the IOException), 1 renderer (g() gives the Exception), 2 unexpected (i()).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class x0 extends Exception {
    public final int f;

    public x0(int type, Throwable cause) {
        super(cause);
        this.f = type;
    }

    public IOException h() {
        if (f != 0) throw new IllegalStateException();
        return (IOException) getCause();
    }

    public Exception g() {
        if (f != 1) throw new IllegalStateException();
        return (Exception) getCause();
    }

    public RuntimeException i() {
        if (f != 2) throw new IllegalStateException();
        return (RuntimeException) getCause();
    }
}
