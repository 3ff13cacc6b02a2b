// Stand-in for ExoPlayer 2.14.2's DefaultTrackSelector (shrunk name v2.f_2): keeps the parameters (f_2.d_3,
// changed through the builder f_2.e_2 and J/K) and selects one track per renderer: the override (f_2.f_3)
// when one is set, nothing for a disabled renderer, else the first group (for audio and text, the first in
// the preferred language; text only then) and in it the highest bitrate within the maximum video bitrate.
package com.google.android.exoplayer2.v2;

import android.content.Context;

import com.google.android.exoplayer2.t2.y0;
import com.google.android.exoplayer2.t2.z0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class f_2 extends j_2 {
    private volatile d_3 parameters = new e_2(null).a();

    public f_2(Context context, d_2.b trackSelectionFactory) {
    }

    public d_3 s() {
        return parameters;
    }

    public void J(d_3 parameters) {
        this.parameters = parameters;
        invalidate();
    }

    public void K(e_2 builder) {
        J(builder.a());
    }

    /** SelectionOverride: group index a, track indices b. */
    public static final class f_3 {
        public final int a;
        public final int[] b;

        public f_3(int groupIndex, int... tracks) {
            this.a = groupIndex;
            this.b = tracks;
        }
    }

    /** Parameters; h() gives a builder starting from them, l(r, groups) tells whether an override is set. */
    public static final class d_3 {
        final Set<Integer> disabled;
        final Map<Integer, Map<z0, f_3>> overrides;
        final String language;
        final int maxVideoBitrate;
        /** Kept flags set by e_2.j and e_2.i; the stand-in selection does not use them. */
        final boolean flagJ;
        final boolean flagI;

        d_3(e_2 builder) {
            disabled = new HashSet<>(builder.disabled);
            overrides = copy(builder.overrides);
            language = builder.language;
            maxVideoBitrate = builder.maxVideoBitrate;
            flagJ = builder.flagJ;
            flagI = builder.flagI;
        }

        public e_2 h() {
            return new e_2(this);
        }

        public boolean l(int renderer, z0 groups) {
            return override(renderer, groups) != null;
        }

        f_3 override(int renderer, z0 groups) {
            Map<z0, f_3> forRenderer = overrides.get(renderer);
            return forRenderer == null ? null : forRenderer.get(groups);
        }
    }

    /** ParametersBuilder. */
    public static final class e_2 {
        private final Set<Integer> disabled;
        private final Map<Integer, Map<z0, f_3>> overrides;
        private String language;
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private boolean flagJ;
        private boolean flagI;

        e_2(d_3 from) {
            disabled = from == null ? new HashSet<>() : new HashSet<>(from.disabled);
            overrides = from == null ? new HashMap<>() : copy(from.overrides);
            if (from != null) {
                language = from.language;
                maxVideoBitrate = from.maxVideoBitrate;
                flagJ = from.flagJ;
                flagI = from.flagI;
            }
        }

        /** Disables (or enables) a renderer. */
        public e_2 p(int renderer, boolean disabled) {
            if (disabled) this.disabled.add(renderer);
            else this.disabled.remove(renderer);
            return this;
        }

        /** Clears the overrides of a renderer. */
        public e_2 g(int renderer) {
            overrides.remove(renderer);
            return this;
        }

        public e_2 q(int renderer, z0 groups, f_3 override) {
            overrides.computeIfAbsent(renderer, r -> new HashMap<>()).put(groups, override);
            return this;
        }

        /** Preferred audio (and text) language. */
        public e_2 m(String language) {
            this.language = language;
            return this;
        }

        public e_2 l(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public e_2 j(boolean value) {
            flagJ = value;
            return this;
        }

        public e_2 i(boolean value) {
            flagI = value;
            return this;
        }

        public d_3 a() {
            return new d_3(this);
        }
    }

    private static Map<Integer, Map<z0, f_3>> copy(Map<Integer, Map<z0, f_3>> overrides) {
        Map<Integer, Map<z0, f_3>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<z0, f_3>> entry : overrides.entrySet()) copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        return copy;
    }

    @Override
    public l select(a mapped) {
        d_3 params = parameters;
        k_2[] selections = new k_2[mapped.c()];
        for (int r = 0; r < mapped.c(); r++) {
            z0 groups = mapped.e(r);
            if (params.disabled.contains(r) || groups.f == 0) continue;
            f_3 override = params.override(r, groups);
            if (override != null) {
                if (override.a < groups.f && override.b.length > 0 && override.b[0] < groups.b(override.a).f) {
                    selections[r] = new h_2(groups.b(override.a), override.b[0]);
                }
                continue;
            }
            int type = mapped.type(r);
            y0 group = null;
            for (int g = 0; g < groups.f && type != 2 && group == null; g++) {
                if (inLanguage(groups.b(g), params.language)) group = groups.b(g);
            }
            if (group == null && type != 3) group = groups.b(0);
            if (group != null) selections[r] = new h_2(group, best(group, type == 2 ? params.maxVideoBitrate : Integer.MAX_VALUE));
        }
        return new l(selections);
    }

    private static boolean inLanguage(y0 group, String language) {
        if (language == null || language.isEmpty()) return false;
        for (int t = 0; t < group.f; t++) {
            String trackLanguage = group.b(t).w;
            if (trackLanguage != null && (trackLanguage.equalsIgnoreCase(language) || trackLanguage.toLowerCase().startsWith(language.toLowerCase() + "-"))) return true;
        }
        return false;
    }

    /** The highest bitrate within maxBitrate, else the lowest. */
    private static int best(y0 group, int maxBitrate) {
        int best = -1;
        int lowest = 0;
        for (int t = 0; t < group.f; t++) {
            int bitrate = group.b(t).v_2;
            if (bitrate <= maxBitrate && (best < 0 || bitrate > group.b(best).v_2)) best = t;
            if (bitrate < group.b(lowest).v_2) lowest = t;
        }
        return best >= 0 ? best : lowest;
    }
}
