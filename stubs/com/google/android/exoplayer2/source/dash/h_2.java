// Stand-in for ExoPlayer 2.14.2's DashUtil (shrunk name source.dash.h_2): f loads and parses an MPD;
// c gives the format carrying a Period's DRM data (its first video Representation, else the first one).
// The key id is in the MPD, so c loads nothing; it throws p0 for a scheme the stand-in CDM does not know.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.o2.p0;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.source.dash.m.a;
import com.google.android.exoplayer2.source.dash.m.b;
import com.google.android.exoplayer2.source.dash.m.g;
import com.google.android.exoplayer2.w2.n;
import com.google.android.exoplayer2.w2.q;

import java.io.IOException;

public final class h_2 {
    private h_2() {
    }

    public static b f(n dataSource, Uri uri) throws IOException {
        return b.parse(dataSource.load(new q(uri)), uri.toString());
    }

    public static d1 c(n dataSource, g period) throws IOException, p0 {
        d1 format = null;
        for (a set : period.adaptationSets) {
            if (set.formats.isEmpty()) continue;
            if (set.type == 2) {
                format = set.formats.get(0);
                break;
            }
            if (format == null) format = set.formats.get(0);
        }
        if (format != null && format.drmScheme != null && !s0.d.equals(format.drmScheme)) throw new p0(1);
        return format;
    }
}
