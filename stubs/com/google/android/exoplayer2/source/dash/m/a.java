// Stand-in for ExoPlayer 2.14.2's DASH AdaptationSet (shrunk name source.dash.m.a): its id, track type
// (1 audio, 2 video, 3 text, -1 other), and per Representation the format and its BaseURL file (absolute;
// null when the Representation names none).
package com.google.android.exoplayer2.source.dash.m;

import com.google.android.exoplayer2.d1;

import java.util.List;

public final class a {
    public final String id;
    public final int type;
    public final List<d1> formats;
    public final List<String> urls;

    public a(String id, int type, List<d1> formats, List<String> urls) {
        this.id = id;
        this.type = type;
        this.formats = formats;
        this.urls = urls;
    }
}
