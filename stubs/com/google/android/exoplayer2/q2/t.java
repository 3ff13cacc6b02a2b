// Stand-in for ExoPlayer 2.14.2's MediaCodecRenderer (shrunk name q2.t): only its decoder-initialization
// exception is named (VdoDashPlayer maps it to 6122). The stand-in player has no codecs, so nothing throws it.
package com.google.android.exoplayer2.q2;

public final class t {
    private t() {
    }

    public static final class a extends Exception {
        public a(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
