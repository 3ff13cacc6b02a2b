// Stand-in for ExoPlayer 2.14.2's SimpleExoPlayer (shrunk name f2), built by f2.b. C0() prepares the media
// source set by I0: state 2 (buffering); on a loading thread the source reads its manifest, the track
// selector picks the tracks and the source loads them (media files, subtitles, DRM keys); then, on the main
// looper: tracks (W), video size (e), decoder names (analytics u/R) and state 3 (ready). Failures reach v(x0)
// and leave the player idle (1). The position moves with the main looper clock (SystemClock.uptimeMillis)
// while playing and ready; reaching the duration gives state 4 (ended). Text cues of the selected text track
// go to the text outputs as the position passes them. The volume (g) is only kept and reported to M. Listener
// calls run on the main looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.k2.h1;
import com.google.android.exoplayer2.o2.x;
import com.google.android.exoplayer2.t2.g0;
import com.google.android.exoplayer2.t2.y0;
import com.google.android.exoplayer2.u2.c;
import com.google.android.exoplayer2.u2.k_2;
import com.google.android.exoplayer2.v2.f_2;
import com.google.android.exoplayer2.v2.h_2;
import com.google.android.exoplayer2.v2.j_2;
import com.google.android.exoplayer2.v2.l;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simulates a player on the main looper rather than decoding media: each load runs on a new daemon
 * thread, and the generation counters drop results that a later prepare, stop, failure or release
 * has overtaken. Listeners only hear about errors, tracks, video size, state, play-when-ready,
 * parameters and volume; analytics listeners only hear about decoder setup.
 */
public final class f2 implements z0 {
    /** Builder. */
    public static final class b {
        private final Context context;
        private final w0 renderersFactory;
        private f_2 trackSelector;
        private u0 loadControl;

        public b(Context context, w0 renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public b z(f_2 trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public b y(u0 loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public f2 x() {
            return new f2(renderersFactory.rendererTypes(),
                    trackSelector != null ? trackSelector : new f_2(context, new com.google.android.exoplayer2.v2.d_2.b()),
                    loadControl != null ? loadControl : new u0.a().a());
        }
    }

    /** Work of a loading thread. */
    private interface Loading {
        void run() throws IOException;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int[] rendererTypes;
    private final f_2 trackSelector;
    private final u0 loadControl;
    private final List<s1.e_2> listeners = new CopyOnWriteArrayList<>();
    private final List<h1> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<k_2> textOutputs = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::tick;
    private final String[] decoders;
    private SurfaceView surfaceView;
    private g0 source;
    private int state = 1;
    private boolean playWhenReady;
    private r1 parameters = r1.d;
    private float volume = 1f;
    /** Position at anchorMs (uptime), ms. */
    private long positionMs;
    private long anchorMs = SystemClock.uptimeMillis();
    private long durationMs = s0.TIME_UNSET;
    /** Media time at which the window starts (clipping), ms. */
    private long offsetMs;
    private com.google.android.exoplayer2.t2.z0 trackGroups = new com.google.android.exoplayer2.t2.z0();
    private j_2.a mapped;
    private l selections;
    private List<c> shownCues = Collections.emptyList();
    private com.google.android.exoplayer2.y2.a0 videoSize;
    /** Bumped by prepare, stop, failure and release: results of older loads are dropped. */
    private int loadGeneration;
    /** Bumped by each new selection: only the latest one is applied. */
    private int selectionGeneration;
    private boolean released;

    private f2(int[] rendererTypes, f_2 trackSelector, u0 loadControl) {
        this.rendererTypes = rendererTypes;
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        this.decoders = new String[rendererTypes.length];
        this.selections = new l(new com.google.android.exoplayer2.v2.k_2[rendererTypes.length]);
        trackSelector.setInvalidationListener(() -> handler.post(this::reselect));
    }

    public void p0(s1.e_2 listener) {
        listeners.add(listener);
    }

    public void l0(h1 listener) {
        analyticsListeners.add(listener);
    }

    public void r0(k_2 output) {
        textOutputs.add(output);
    }

    /**
     * The view is only stored and dropped on release; nothing is ever drawn on it, whereas the
     * library's player renders video onto its surface.
     */
    public void P0(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void I0(g0 mediaSource, boolean resetPosition) {
        source = mediaSource;
        if (resetPosition) {
            positionMs = 0;
            anchorMs = SystemClock.uptimeMillis();
        }
    }

    public void C0() {
        if (released || source == null) return;
        int generation = ++loadGeneration;
        selectionGeneration++;
        g0 media = source;
        setState(2);
        startLoading(generation, () -> {
            com.google.android.exoplayer2.t2.z0 groups = media.prepareSource();
            j_2.a info = trackSelector.map(rendererTypes, groups);
            l chosen = trackSelector.select(info);
            media.loadSelected(formats(chosen));
            long durationUs = media.durationUs();
            long offsetUs = media.offsetUs();
            handler.post(() -> {
                if (generation == loadGeneration) onPrepared(groups, info, chosen, durationUs, offsetUs);
            });
        });
    }

    private void onPrepared(com.google.android.exoplayer2.t2.z0 groups, j_2.a info, l chosen, long durationUs, long offsetUs) {
        trackGroups = groups;
        mapped = info;
        durationMs = durationUs == s0.TIME_UNSET ? s0.TIME_UNSET : durationUs / 1000;
        offsetMs = offsetUs / 1000;
        if (durationMs != s0.TIME_UNSET) positionMs = Math.min(positionMs, durationMs);
        trackSelector.activate(info);
        apply(chosen);
        setState(3);
        // the parameters may have changed while loading
        handler.post(this::reselect);
    }

    /** Selects again under the selector's current parameters; a changed selection is loaded, then applied. */
    private void reselect() {
        if (released || mapped == null || (state != 3 && state != 4)) return;
        l chosen = trackSelector.select(mapped);
        if (same(chosen, selections)) return;
        int generation = ++selectionGeneration;
        int load = loadGeneration;
        List<d1> added = formats(chosen);
        added.removeAll(formats(selections));
        if (added.isEmpty()) {
            apply(chosen);
            return;
        }
        g0 media = source;
        startLoading(load, () -> {
            media.loadSelected(added);
            handler.post(() -> {
                if (generation == selectionGeneration && load == loadGeneration) apply(chosen);
            });
        });
    }

    private void startLoading(int generation, Loading loading) {
        Thread thread = new Thread(() -> {
            try {
                loading.run();
            } catch (IOException e) {
                fail(generation, new x0(0, e));
            } catch (x.a e) {
                fail(generation, new x0(1, e));
            } catch (RuntimeException e) {
                fail(generation, new x0(2, e));
            }
        }, "f2-loader");
        thread.setDaemon(true);
        thread.start();
    }

    private void fail(int generation, x0 error) {
        handler.post(() -> {
            if (generation != loadGeneration || released) return;
            loadGeneration++;
            for (s1.e_2 listener : listeners) listener.v(error);
            setState(1);
        });
    }

    private void apply(l chosen) {
        selections = chosen;
        for (s1.e_2 listener : listeners) listener.W(trackGroups, chosen);
        for (int r = 0; r < rendererTypes.length; r++) {
            d1 format = chosen.a(r) instanceof h_2 ? ((h_2) chosen.a(r)).m() : null;
            if (format == null) continue;
            // The name is made up from the format's codecs or MIME type rather than taken from a
            // real codec, e.g. codecs "avc1.64001f" on a video renderer gives family avc1, mapped
            // to c2.android.avc.decoder.
            String decoder = decoderName(rendererTypes[r], format);
            if (decoder != null && !decoder.equals(decoders[r])) {
                decoders[r] = decoder;
                long now = SystemClock.elapsedRealtime();
                h1.a time = new h1.a();
                // Only these two decoder callbacks ever reach analytics listeners, with an empty
                // event time and a setup duration of 0; the library's player also reports playback
                // state, loads, errors and many other events and times the codec setup.
                for (h1 listener : analyticsListeners) {
                    if (rendererTypes[r] == 2) listener.u(time, decoder, now, 0);
                    if (rendererTypes[r] == 1) listener.R(time, decoder, now, 0);
                }
            }
            // The size is taken from the selected format's width and height, with rotation 0 and
            // pixel ratio 1, not from decoded frames as in the library.
            if (rendererTypes[r] == 2 && format.m > 0 && format.h > 0
                    && (videoSize == null || videoSize.a != format.m || videoSize.b != format.h)) {
                videoSize = new com.google.android.exoplayer2.y2.a0(format.m, format.h, 0, 1f);
                for (s1.e_2 listener : listeners) listener.e(videoSize);
            }
        }
        updateCues();
        schedule();
    }

    private void setState(int newState) {
        if (state == newState) return;
        freeze();
        state = newState;
        for (s1.e_2 listener : listeners) listener.S(newState);
        updateCues();
        schedule();
    }

    /** Fixes the moving position, before anything that changes how it moves. */
    private void freeze() {
        positionMs = x();
        anchorMs = SystemClock.uptimeMillis();
    }

    /** Runs at the next cue boundary or at the end. */
    private void tick() {
        updateCues();
        if (durationMs != s0.TIME_UNSET && x() >= durationMs) {
            setState(4);
            return;
        }
        schedule();
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        if (!d()) return;
        long position = x();
        long next = durationMs == s0.TIME_UNSET ? Long.MAX_VALUE : durationMs;
        y0 text = selectedGroup(3);
        List<c> cues = text != null ? text.cues() : null;
        if (cues != null) {
            for (c cue : cues) {
                if (cue.startMs - offsetMs > position) next = Math.min(next, cue.startMs - offsetMs);
                if (cue.endMs - offsetMs > position) next = Math.min(next, cue.endMs - offsetMs);
            }
        }
        if (next == Long.MAX_VALUE) return;
        handler.postDelayed(tick, Math.max(1, (long) Math.ceil((next - position) / parameters.a)));
    }

    private void updateCues() {
        List<c> showing = new ArrayList<>();
        y0 text = selectedGroup(3);
        List<c> cues = text != null && (state == 3 || state == 4) ? text.cues() : null;
        if (cues != null) {
            long mediaMs = x() + offsetMs;
            for (c cue : cues) {
                if (cue.startMs <= mediaMs && mediaMs < cue.endMs) showing.add(cue);
            }
        }
        if (showing.equals(shownCues)) return;
        shownCues = showing;
        for (k_2 output : textOutputs) output.F(showing);
    }

    private y0 selectedGroup(int type) {
        for (int r = 0; r < rendererTypes.length; r++) {
            if (rendererTypes[r] == type && selections.a(r) != null) return selections.a(r).l();
        }
        return null;
    }

    private static List<d1> formats(l chosen) {
        List<d1> formats = new ArrayList<>();
        for (int r = 0; r < chosen.a; r++) {
            if (chosen.a(r) instanceof h_2) formats.add(((h_2) chosen.a(r)).m());
        }
        return formats;
    }

    private static boolean same(l one, l other) {
        for (int r = 0; r < one.a; r++) {
            com.google.android.exoplayer2.v2.k_2 a = one.a(r);
            com.google.android.exoplayer2.v2.k_2 b = other.a(r);
            if (a == null && b == null) continue;
            if (!(a instanceof h_2) || !(b instanceof h_2) || a.l() != b.l() || ((h_2) a).k() != ((h_2) b).k()) return false;
        }
        return true;
    }

    /** A platform-style decoder name for the format's codec; null when the format names none. */
    private static String decoderName(int type, d1 format) {
        String codecs = format.codecs != null ? format.codecs : "";
        for (String codec : codecs.toLowerCase(Locale.US).split(",")) {
            String family = codec.trim().split("\\.")[0];
            boolean audio = family.matches("mp4a|opus|ac-3|ec-3|flac|vorbis");
            if (family.isEmpty() || audio != (type == 1) || family.matches("stpp|wvtt")) continue;
            switch (family) {
                case "avc1": case "avc3": family = "avc"; break;
                case "hev1": case "hvc1": family = "hevc"; break;
                case "vp09": family = "vp9"; break;
                case "av01": family = "av1"; break;
                case "mp4a": family = "aac"; break;
                default: break;
            }
            return "c2.android." + family + ".decoder";
        }
        String mime = format.sampleMimeType;
        return mime != null && mime.startsWith(type == 1 ? "audio/" : "video/") ? "c2.android." + mime.substring(6) + ".decoder" : null;
    }

    @Override
    public long x() {
        if (!d()) return positionMs;
        long position = positionMs + (long) ((SystemClock.uptimeMillis() - anchorMs) * parameters.a);
        return durationMs == s0.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long e() {
        return durationMs;
    }

    @Override
    public void f(long position) {
        if (released) return;
        long target = Math.max(0, position);
        if (durationMs != s0.TIME_UNSET) target = Math.min(target, durationMs);
        positionMs = target;
        anchorMs = SystemClock.uptimeMillis();
        if (state != 3 && state != 4) return;
        int newState = durationMs != s0.TIME_UNSET && target >= durationMs ? 4 : 3;
        if (newState != state) {
            setState(newState);
        } else {
            updateCues();
            schedule();
        }
    }

    @Override
    public boolean d() {
        return playWhenReady && state == 3;
    }

    @Override
    public void c(boolean play) {
        if (released || play == playWhenReady) return;
        freeze();
        playWhenReady = play;
        for (s1.e_2 listener : listeners) listener.T(play, 1);
        schedule();
    }

    @Override
    public void b(r1 playbackParameters) {
        r1 value = playbackParameters != null ? playbackParameters : r1.d;
        if (released || value.equals(parameters)) return;
        freeze();
        parameters = value;
        for (s1.e_2 listener : listeners) listener.f(value);
        schedule();
    }

    @Override
    public void g(float volume) {
        if (released || volume == this.volume) return;
        this.volume = volume;
        for (s1.e_2 listener : listeners) listener.M(volume);
    }

    @Override
    public int n() {
        return rendererTypes.length;
    }

    @Override
    public int w(int renderer) {
        return rendererTypes[renderer];
    }

    @Override
    public l v() {
        return selections;
    }

    @Override
    public long k() {
        long position = x();
        if (state != 3 && state != 4) return position;
        // The buffered position is the play position plus the load control's maximum buffer,
        // capped at the duration, rather than the end of the media actually loaded as in the
        // library; e.g. position 10000, maxBufferMs 50000 and duration 30000 give 30000.
        long buffered = position + loadControl.maxBufferMs;
        return durationMs == s0.TIME_UNSET ? buffered : Math.min(buffered, durationMs);
    }

    @Override
    public int m() {
        return state;
    }

    @Override
    public void stop() {
        if (released) return;
        loadGeneration++;
        selectionGeneration++;
        setState(1);
    }

    @Override
    public void a() {
        if (released) return;
        freeze();
        released = true;
        loadGeneration++;
        selectionGeneration++;
        state = 1;
        handler.removeCallbacks(tick);
        trackSelector.setInvalidationListener(null);
        listeners.clear();
        analyticsListeners.clear();
        textOutputs.clear();
        surfaceView = null;
    }
}
