// Stand-in for ExoPlayer 2.14.2's TrackGroup (shrunk name t2.y0): f formats of one kind (b(i) gives
// one), the track type they are for (1 audio, 2 video, 3 text) and, for text, the cues once loaded.
package com.google.android.exoplayer2.t2;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.u2.c;

import java.util.List;

public final class y0 {
    public final int f;
    public final int type;
    private final d1[] formats;
    private volatile List<c> cues;

    public y0(int type, d1... formats) {
        this.type = type;
        this.formats = formats;
        this.f = formats.length;
    }

    public d1 b(int index) {
        return formats[index];
    }

    /** Text cues in media time, null until loaded. */
    public List<c> cues() {
        return cues;
    }

    void setCues(List<c> cues) {
        this.cues = cues;
    }
}
