// Stand-in for ExoPlayer 2.14.2's MergingMediaSource (shrunk name t2.l0): plays sources side by side
// (e.g. DASH plus side-loaded subtitles); their track groups are joined and the first one sets the duration.
package com.google.android.exoplayer2.t2;

import com.google.android.exoplayer2.d1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class l0 extends m {
    private final g0[] sources;

    public l0(g0... sources) {
        this.sources = sources;
    }

    @Override
    public z0 prepareSource() throws IOException {
        List<y0> groups = new ArrayList<>();
        for (g0 source : sources) {
            z0 part = source.prepareSource();
            for (int i = 0; i < part.f; i++) groups.add(part.b(i));
        }
        return new z0(groups.toArray(new y0[0]));
    }

    @Override
    public long durationUs() {
        return sources[0].durationUs();
    }

    @Override
    public long offsetUs() {
        return sources[0].offsetUs();
    }

    @Override
    public void loadSelected(List<d1> formats) throws IOException {
        for (g0 source : sources) source.loadSelected(formats);
    }
}
