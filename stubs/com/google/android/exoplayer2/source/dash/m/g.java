// Stand-in for ExoPlayer 2.14.2's DASH Period (shrunk name source.dash.m.g): id, start and adaptation sets.
package com.google.android.exoplayer2.source.dash.m;

import java.util.List;

public final class g {
    public final String id;
    public final long startMs;
    public final List<a> adaptationSets;

    public g(String id, long startMs, List<a> adaptationSets) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = adaptationSets;
    }
}
