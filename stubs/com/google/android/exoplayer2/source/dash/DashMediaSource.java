// Stand-in for ExoPlayer 2.14.2's DashMediaSource, built by its Factory (c(drm) sets the DRM session
// manager, a(item) builds): reads the MPD through the data source; tracks are the first Period's adaptation
// sets. Loading a selected format loads its Representation's BaseURL file in every Period, then, for
// protected content, gets its keys from the session manager.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.o2.b0;
import com.google.android.exoplayer2.o2.x;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.source.dash.m.b;
import com.google.android.exoplayer2.source.dash.m.g;
import com.google.android.exoplayer2.t2.y0;
import com.google.android.exoplayer2.t2.z0;
import com.google.android.exoplayer2.w2.n;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DashMediaSource extends com.google.android.exoplayer2.t2.m {
    private final n dataSource;
    private final Uri uri;
    private final b0 drmSessionManager;
    private volatile b manifest;
    /** Format of the first Period -> {adaptation set index, representation index}. */
    private volatile Map<d1, int[]> positions = new HashMap<>();

    DashMediaSource(n dataSource, Uri uri, b0 drmSessionManager) {
        this.dataSource = dataSource;
        this.uri = uri;
        this.drmSessionManager = drmSessionManager;
    }

    public static final class Factory {
        private final n.a dataSourceFactory;
        private b0 drmSessionManager;

        public Factory(n.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory c(b0 drmSessionManager) {
            this.drmSessionManager = drmSessionManager;
            return this;
        }

        public DashMediaSource a(i1 mediaItem) {
            return new DashMediaSource(dataSourceFactory.a(), mediaItem.uri, drmSessionManager);
        }
    }

    @Override
    public z0 prepareSource() throws IOException {
        // The manifest is fetched and parsed in one blocking call here, whereas ExoPlayer's
        // DashMediaSource loads it asynchronously through its Loader and can refresh it for live
        // streams.
        b loaded = b.parse(load(dataSource, uri, 4, -1), uri.toString());
        if (loaded.e() == 0) throw new p1("DASH manifest without a Period: " + uri);
        // Only the first Period's adaptation sets become track groups here, while ExoPlayer gives
        // every Period its own media period and track groups.
        List<com.google.android.exoplayer2.source.dash.m.a> sets = loaded.d(0).adaptationSets;
        Map<d1, int[]> found = new HashMap<>();
        y0[] groups = new y0[sets.size()];
        for (int s = 0; s < sets.size(); s++) {
            groups[s] = new y0(sets.get(s).type, sets.get(s).formats.toArray(new d1[0]));
            for (int r = 0; r < sets.get(s).formats.size(); r++) found.put(sets.get(s).formats.get(r), new int[] {s, r});
        }
        manifest = loaded;
        positions = found;
        return new z0(groups);
    }

    @Override
    public long durationUs() {
        b loaded = manifest;
        return loaded == null || loaded.durationMs == s0.TIME_UNSET ? s0.TIME_UNSET : loaded.durationMs * 1000;
    }

    @Override
    public void loadSelected(List<d1> formats) throws IOException {
        List<d1> mine = new ArrayList<>();
        for (d1 format : formats) {
            if (positions.containsKey(format)) mine.add(format);
        }
        for (d1 format : mine) {
            int[] at = positions.get(format);
            // Each selected Representation's whole BaseURL file is fetched once per Period, where
            // ExoPlayer instead requests segments one by one as playback needs them.
            for (int p = 0; p < manifest.e(); p++) {
                g period = manifest.d(p);
                if (at[0] >= period.adaptationSets.size()) continue;
                com.google.android.exoplayer2.source.dash.m.a set = period.adaptationSets.get(at[0]);
                if (at[1] < set.urls.size() && set.urls.get(at[1]) != null) load(dataSource, Uri.parse(set.urls.get(at[1])), 1, set.type);
            }
        }
        for (d1 format : mine) {
            if (format.drmScheme == null) continue;
            if (drmSessionManager == null) throw new x.a(new IllegalStateException("Media does not support uuid " + format.drmScheme));
            drmSessionManager.acquireKeys(format);
        }
    }
}
