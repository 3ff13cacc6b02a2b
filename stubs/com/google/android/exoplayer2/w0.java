// Stand-in for ExoPlayer 2.14.2's DefaultRenderersFactory (shrunk name w0): the renderers a player gets,
// as track types: video (2), audio (1), text (3).
package com.google.android.exoplayer2;

import android.content.Context;

public final class w0 {
    public w0(Context context) {
    }

    /** Extension renderer mode; the stand-in has no extension renderers, so it changes nothing. */
    public w0 i(int mode) {
        return this;
    }

    int[] rendererTypes() {
        return new int[] {2, 1, 3};
    }
}
