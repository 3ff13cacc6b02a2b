// Stand-in for ExoPlayer 2.14.2's ClippingMediaSource (shrunk name t2.q): plays [startUs, endUs) of a
// source; endUs Long.MIN_VALUE means to the end.
package com.google.android.exoplayer2.t2;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.s0;

import java.io.IOException;
import java.util.List;

public final class q extends m {
    private final g0 source;
    private final long startUs;
    private final long endUs;

    public q(g0 source, long startUs, long endUs) {
        this.source = source;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    @Override
    public z0 prepareSource() throws IOException {
        return source.prepareSource();
    }

    /**
     * A start at or past the end gives a duration of 0 here, whereas ExoPlayer's clipping source
     * fails with an IllegalClippingException.
     */
    @Override
    public long durationUs() {
        long duration = source.durationUs();
        long end = endUs == Long.MIN_VALUE ? duration : duration == s0.TIME_UNSET ? endUs : Math.min(endUs, duration);
        return end == s0.TIME_UNSET ? s0.TIME_UNSET : Math.max(0, end - startUs);
    }

    @Override
    public long offsetUs() {
        return source.offsetUs() + startUs;
    }

    @Override
    public void loadSelected(List<d1> formats) throws IOException {
        source.loadSelected(formats);
    }
}
