// Stand-in for ExoPlayer 2.14.2's MappingTrackSelector (shrunk name v2.j_2): maps track groups to the
// renderers of their type; g() gives the mapping of the media being played (j_2.a).
package com.google.android.exoplayer2.v2;

import com.google.android.exoplayer2.t2.y0;
import com.google.android.exoplayer2.t2.z0;

import java.util.ArrayList;
import java.util.List;

public abstract class j_2 {
    private volatile a current;
    private volatile Runnable invalidationListener;

    /** MappedTrackInfo: c() renderers, e(r) the groups of renderer r, f(r, g, t) the support of a track. */
    public static final class a {
        private final int[] rendererTypes;
        private final z0[] groups;

        a(int[] rendererTypes, z0[] groups) {
            this.rendererTypes = rendererTypes;
            this.groups = groups;
        }

        public int c() {
            return rendererTypes.length;
        }

        public z0 e(int renderer) {
            return groups[renderer];
        }

        /** 4: handled. The stand-in player takes every format its renderers are given. */
        public int f(int renderer, int group, int track) {
            return 4;
        }

        int type(int renderer) {
            return rendererTypes[renderer];
        }
    }

    /** Gives each group to the first renderer of its type; groups no renderer takes are dropped. */
    public a map(int[] rendererTypes, z0 all) {
        z0[] groups = new z0[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            List<y0> mine = new ArrayList<>();
            for (int g = 0; g < all.f; g++) {
                if (all.b(g).type == rendererTypes[r] && firstOfType(rendererTypes, r)) mine.add(all.b(g));
            }
            groups[r] = new z0(mine.toArray(new y0[0]));
        }
        return new a(rendererTypes, groups);
    }

    private static boolean firstOfType(int[] types, int renderer) {
        for (int r = 0; r < renderer; r++) {
            if (types[r] == types[renderer]) return false;
        }
        return true;
    }

    /** Makes the mapping the one g() reports (called when the player starts playing that media). */
    public void activate(a mapped) {
        current = mapped;
    }

    public final a g() {
        return current;
    }

    /** The player's: told when the parameters change, so it selects again. */
    public void setInvalidationListener(Runnable listener) {
        invalidationListener = listener;
    }

    protected final void invalidate() {
        Runnable listener = invalidationListener;
        if (listener != null) listener.run();
    }

    /** One selection per renderer for the mapped groups, under the current parameters. */
    public abstract l select(a mapped);
}
