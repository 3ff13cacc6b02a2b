/*
 * Wraps a media player built from com.google.android.exoplayer2 classes behind the VideoPlayer
 * interface, for one playback session at a time on a reusable instance. prepare stores the
 * PrepareRequest, runs the subclass hook, restarts a 15-second stats heartbeat and, unless the
 * session is sticky or the build is a debug build, starts an ADB monitor; handling
 * MSG_PREPARE_DELAYED then builds the player in startPlayer. The player's state, track, volume and
 * error callbacks are turned into messages on a main-looper Handler, and handleMessage turns those
 * into PlayerListener calls and StatsCalls reports. The flags stopped, released, started and
 * errorReported, plus the play-coverage counters, are shared between the callbacks, the message
 * handler and the two repeating tasks. stop() resets per-session state so prepare can run again,
 * while destroy() drops listeners and ends the repeating tasks; subclasses supply DRM setup, the
 * media source and error mapping.
 */
package app.player.exo;

import static app.util.VdoUtils.logError;
import static app.util.VdoUtils.logInfo;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.f2;
import com.google.android.exoplayer2.h2;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.j1;
import com.google.android.exoplayer2.k2.g1;
import com.google.android.exoplayer2.k2.h1;
import com.google.android.exoplayer2.m2.d_2;
import com.google.android.exoplayer2.m2.g_2;
import com.google.android.exoplayer2.o2.p0;
import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.s1;
import com.google.android.exoplayer2.t1;
import com.google.android.exoplayer2.t2.g0;
import com.google.android.exoplayer2.t2.h0;
import com.google.android.exoplayer2.t2.i0;
import com.google.android.exoplayer2.t2.y0;
import com.google.android.exoplayer2.t2.z0;
import com.google.android.exoplayer2.u0;
import com.google.android.exoplayer2.u1;
import com.google.android.exoplayer2.u2.k_2;
import com.google.android.exoplayer2.v2.j_2;
import com.google.android.exoplayer2.v2.l;
import com.google.android.exoplayer2.w0;
import com.google.android.exoplayer2.x0;

import player.session.telemetry.SessionHandler;
import app.player.PlaybackParams;
import app.player.Player.PlayerListener;
import app.media.TrackInfo;
import app.media.VideoSize;
import app.media.MediaInfo;
import app.media.internal.BitrateEstimator;
import app.media.internal.ErrorCodes;
import app.player.exo.subtitle.SubtitleCue;
import app.safetynet.TokenPrefs;
import app.util.VdoUtils;
import device.adb.AdbMonitor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * handleMessage is the Handler.Callback of this class's own handler, so every message built with
 * handler.obtainMessage is handled there on the main looper.
 */
public abstract class AbstractExoPlayer implements VideoPlayer, Handler.Callback, AdbMonitor.Listener {
    /**
     * Used as the log tag, as the source name in StatsCalls error reports, and as an input to the
     * user agent built in startPlayer.
     */
    private static final String tag = "VdoExo";

    /**
     * These two codes are package-visible so other classes in this package can send them:
     * MSG_ERROR_DELAYED enters the once-per-session fatal path and MSG_PREPARE_DELAYED builds the
     * player.
     */
    static final int MSG_ERROR_DELAYED = 1;
    static final int MSG_PREPARE_DELAYED = 2;
    /**
     * The private codes start at 101, so a single switch in handleMessage can tell them apart from
     * 1 and 2.
     */
    private static final int MSG_PREPARED_DELAYED = 101;
    private static final int MSG_LOAD_DELAYED = 102;
    private static final int MSG_PLAYBACK_ERROR = 103;
    private static final int MSG_TRACKS = 104;
    private static final int MSG_STATE_DELAYED = 105;
    private static final int MSG_STATE_ENDED_DELAYED = 106;
    private static final int MSG_VOLUME_DELAYED = 107;
    private static final int MSG_STATE_ERROR_DELAYED = 108;

    /**
     * Listeners are notified by iterating a copy-on-write snapshot, so a listener may add or
     * remove listeners during a callback, and adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<PlayerListener> listeners;
    /**
     * Set to null by destroy().
     */
    private Context context;

    private SurfaceView surfaceView;
    /**
     * Field initializers run before this body, so forwardingCueListener already holds its lambda
     * when it is copied into cueListenerDefault here.
     */
    AbstractExoPlayer(Context context, SurfaceView view, SessionHandler logger) {
        this.context = context;
        this.surfaceView = view;
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.cueListenerDefault = forwardingCueListener;
        this.listeners = new CopyOnWriteArraySet<>();
        this.subtitleTracks = new ArrayList<>();
        this.statsReporter = logger;
    }
    /**
     * Shared by the progress and heartbeat tasks, every player message and onAdbStateChecked.
     * Because it is bound to the main looper, their work is serialized on that one thread.
     */
    final Handler handler;

    /**
     * Created anew by each startPlayer call and null before the first one; selectTrack,
     * isTextTrackSupported and both track builders return early while it is null.
     */
    private com.google.android.exoplayer2.v2.f_2 trackSelector;

    /**
     * Set by prepare and cleared by stop(). While it is null, the listener notifications that pass
     * session.params are skipped.
     */
    PrepareRequest session;

    /**
     * Returned as-is by getMediaInfo and reset to null by stop().
     */
    MediaInfo mediaInfo;

    final SessionHandler statsReporter;
    /**
     * For non-live sessions this holds session.tracks from startPlayer until the first W callback
     * applies them and clears it. Live sessions leave it null.
     */
    TrackInfo[] pendingTracks;
    /**
     * One monitor per session; prepare and stop() stop the previous one, and destroy() stops
     * whatever is left.
     */
    private AdbMonitor adbMonitor;
    /**
     * Cleared by both stop() and destroy().
     */
    final List<BitrateEstimator.BitrateListener> subtitleTracks;

    /**
     * Together with durationMs, these are reset by stop() when a session ends.
     */
    String mediaId;
    String title;
    String description;

    int durationMs;

    /**
     * Registered on each new player in startPlayer. Every override except R and u passes its
     * arguments unchanged to a static method of g1. R and u send the decoder name to the stats
     * reporter.
     */
    private h1 analyticsListener = new h1() {
        @Override
        public void A(h1.a eventTime) {
            g1.x(this, eventTime);
        }

        @Override
        public void B(h1.a eventTime, int value) {
            g1.a0(this, eventTime, value);
        }

        @Override
        public void C(h1.a eventTime) {
            g1.t(this, eventTime);
        }

        @Override
        public void D(h1.a eventTime, int state) {
            g1.N(this, eventTime, state);
        }

        @Override
        public void E(h1.a eventTime, String s, long l) {
            g1.e0(this, eventTime, s, l);
        }

        @Override
        public void F(h1.a eventTime, r1 parameters) {
            g1.L(this, eventTime, parameters);
        }

        @Override
        public void G(h1.a eventTime) {
            g1.W(this, eventTime);
        }

        @Override
        public void H(h1.a eventTime, i1 mediaItem, int reason) {
            g1.H(this, eventTime, mediaItem, reason);
        }

        @Override
        public void I(h1.a eventTime, boolean b) {
            g1.G(this, eventTime, b);
        }

        @Override
        public void J(h1.a eventTime, int i, long l, long l1) {
            g1.k(this, eventTime, i, l, l1);
        }

        @Override
        public void K(h1.a eventTime, j1 mediaMetadata) {
            g1.I(this, eventTime, mediaMetadata);
        }

        @Override
        public void L(h1.a eventTime, d_2 counters) {
            g1.e(this, eventTime, counters);
        }

        @Override
        public void M(h1.a eventTime, d_2 counters) {
            g1.f(this, eventTime, counters);
        }

        @Override
        public void N(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo,
                com.google.android.exoplayer2.t2.c0 mediaLoadData, IOException e, boolean b) {
            g1.E(this, eventTime, loadEventInfo, mediaLoadData, e, b);
        }

        @Override
        public void O(h1.a eventTime, int i, d_2 counters) {
            g1.n(this, eventTime, i, counters);
        }

        @Override
        public void P(h1.a eventTime, d1 format, g_2 evaluation) {
            g1.h(this, eventTime, format, evaluation);
        }

        @Override
        public void Q(h1.a eventTime, d_2 counters) {
            g1.h0(this, eventTime, counters);
        }

        // Reports the decoder name as the audio decoder and logs it under "acdc". Any exception is
        // caught and logged, so a failing stats call does not reach the code that invoked this
        // listener.
        @Override
        public void R(h1.a eventTime, String decoderName, long l, long l1) {
            try {
                StatsCalls.reportAudioDecoder(statsReporter, decoderName);
                logInfo("acdc", decoderName);
            } catch (Exception e) {
                logError(tag, Log.getStackTraceString(e));
            }
        }

        @Override
        public void S(h1.a eventTime, String s, long l) {
            g1.c(this, eventTime, s, l);
        }

        @Override
        public void T(h1.a eventTime, com.google.android.exoplayer2.r2.a metadata) {
            g1.J(this, eventTime, metadata);
        }

        @Override
        public void U(h1.a eventTime, Object o, long l) {
            g1.T(this, eventTime, o, l);
        }

        @Override
        public void V(h1.a eventTime, int state) {
            g1.U(this, eventTime, state);
        }

        @Override
        public void W(h1.a eventTime, int i, d_2 counters) {
            g1.m(this, eventTime, i, counters);
        }

        @Override
        public void X(h1.a eventTime, com.google.android.exoplayer2.l2.p attributes) {
            g1.a(this, eventTime, attributes);
        }

        @Override
        public void Y(h1.a eventTime) {
            g1.P(this, eventTime);
        }

        @Override
        public void Z(s1 player, h1.b events) {
            g1.z(this, player, events);
        }

        @Override
        public void a(h1.a eventTime, int i, long l, long l1) {
            g1.l(this, eventTime, i, l, l1);
        }

        @Override
        public void a0(h1.a eventTime, List list) {
            g1.Y(this, eventTime, list);
        }

        @Override
        public void b(h1.a eventTime, int width, int height) {
            g1.Z(this, eventTime, width, height);
        }

        @Override
        public void b0(h1.a eventTime, boolean b, int reason) {
            g1.Q(this, eventTime, b, reason);
        }

        @Override
        public void c(h1.a eventTime, int w, int h, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            g1.l0(this, eventTime, w, h, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        @Override
        public void c0(h1.a eventTime) {
            g1.u(this, eventTime);
        }

        @Override
        public void d(h1.a eventTime, boolean b) {
            g1.B(this, eventTime, b);
        }

        @Override
        public void d0(h1.a eventTime, boolean b) {
            g1.A(this, eventTime, b);
        }

        @Override
        public void e(h1.a eventTime, Exception e) {
            g1.b(this, eventTime, e);
        }

        @Override
        public void e0(h1.a eventTime, com.google.android.exoplayer2.y2.a0 videoSize) {
            g1.m0(this, eventTime, videoSize);
        }

        @Override
        public void f(h1.a eventTime, com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            g1.q(this, eventTime, mediaLoadData);
        }

        @Override
        public void f0(h1.a eventTime, int reason) {
            g1.M(this, eventTime, reason);
        }

        @Override
        public void g(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo,
                com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            g1.D(this, eventTime, loadEventInfo, mediaLoadData);
        }

        @Override
        public void g0(h1.a eventTime, d1 format) {
            g1.g(this, eventTime, format);
        }

        @Override
        public void h(h1.a eventTime, com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            g1.c0(this, eventTime, mediaLoadData);
        }

        @Override
        public void h0(h1.a eventTime) {
            g1.r(this, eventTime);
        }

        @Override
        public void i(h1.a eventTime, int state, long l) {
            g1.y(this, eventTime, state, l);
        }

        @Override
        public void i0(h1.a eventTime, d_2 counters) {
            g1.g0(this, eventTime, counters);
        }

        @Override
        public void j(h1.a eventTime, s1.f_2 oldPosition, s1.f_2 newPosition, int reason) {
            g1.S(this, eventTime, oldPosition, newPosition, reason);
        }

        @Override
        public void j0(h1.a eventTime, d1 format) {
            g1.j0(this, eventTime, format);
        }

        @Override
        public void k(h1.a eventTime, Exception e) {
            g1.j(this, eventTime, e);
        }

        @Override
        public void k0(h1.a eventTime, float volume) {
            g1.n0(this, eventTime, volume);
        }

        @Override
        public void l(h1.a eventTime, boolean b) {
            g1.X(this, eventTime, b);
        }

        @Override
        public void l0(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo,
                com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            g1.C(this, eventTime, loadEventInfo, mediaLoadData);
        }

        @Override
        public void m(h1.a eventTime, String s) {
            g1.f0(this, eventTime, s);
        }

        @Override
        public void m0(h1.a eventTime, z0 trackGroups, l trackSelections) {
            g1.b0(this, eventTime, trackGroups, trackSelections);
        }

        @Override
        public void n(h1.a eventTime, int i, d1 format) {
            g1.p(this, eventTime, i, format);
        }

        @Override
        public void n0(h1.a eventTime, long l) {
            g1.i(this, eventTime, l);
        }

        @Override
        public void o(h1.a eventTime, long l, int count) {
            g1.i0(this, eventTime, l, count);
        }

        @Override
        public void o0(h1.a eventTime) {
            g1.s(this, eventTime);
        }

        @Override
        public void p(h1.a eventTime, String s) {
            g1.d(this, eventTime, s);
        }

        @Override
        public void p0(h1.a eventTime, x0 error) {
            g1.O(this, eventTime, error);
        }

        @Override
        public void q(h1.a eventTime, int state) {
            g1.v(this, eventTime, state);
        }

        @Override
        public void r(h1.a eventTime) {
            g1.V(this, eventTime);
        }

        @Override
        public void s(h1.a eventTime, com.google.android.exoplayer2.t2.z loadEventInfo,
                com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            g1.F(this, eventTime, loadEventInfo, mediaLoadData);
        }

        @Override
        public void t(h1.a eventTime, boolean b, int reason) {
            g1.K(this, eventTime, b, reason);
        }

        // Video counterpart of R: it reports the name through reportVideoDecoder, logs it under
        // "vcdc", and catches every exception in the same way.
        @Override
        public void u(h1.a eventTime, String decoderName, long l, long l1) {
            try {
                StatsCalls.reportVideoDecoder(statsReporter, decoderName);
                logInfo("vcdc", decoderName);
            } catch (Exception e) {
                logError(tag, Log.getStackTraceString(e));
            }
        }

        @Override
        public void v(h1.a eventTime, d1 format, g_2 evaluation) {
            g1.k0(this, eventTime, format, evaluation);
        }

        @Override
        public void w(h1.a eventTime, int i, String s, long l) {
            g1.o(this, eventTime, i, s, l);
        }

        @Override
        public void x(h1.a eventTime, int state) {
            g1.R(this, eventTime, state);
        }

        @Override
        public void y(h1.a eventTime, Exception e) {
            g1.d0(this, eventTime, e);
        }

        @Override
        public void z(h1.a eventTime, Exception e) {
            g1.w(this, eventTime, e);
        }
    };
    /**
     * Read afresh by forwardingCueListener on each call, so setCueListener can change it before or
     * after the player has been built.
     */
    private k_2 cueListener;
    /**
     * Starts at 1 and is overwritten by S on each state change; S reads it first, to detect moves
     * into and out of state 2.
     */
    private volatile int playbackState = 1;
    /**
     * Becomes true at the first state 3 of a session, which gates the prepared message, the
     * histogram sizing and the restart of progressTask. stop() resets it.
     */
    private volatile boolean started = false;
    /**
     * Set by the first MSG_ERROR_DELAYED and also by MSG_PREPARED_DELAYED. While it is false,
     * player errors take the fatal onFatalError path; after that they go to onError. stop() resets
     * it.
     */
    private volatile boolean errorReported = false;
    /**
     * Replaced by each startPlayer call, which first calls a() on the previous player. release()
     * calls a() but leaves this reference in place.
     */
    private com.google.android.exoplayer2.z0 player;

    /**
     * Set by stop() and cleared by prepare. While it is true, handleMessage drops error, prepare,
     * ended and prepared messages.
     */
    volatile boolean stopped = false;
    /**
     * Only release() sets this, and nothing in this class clears it. It blocks MSG_PREPARE_DELAYED
     * and suppresses errors with code 6121.
     */
    private boolean released = false;

    /**
     * playSeconds counts progress ticks whose whole second is exactly one more than lastSecond;
     * uniqueSeconds counts the distinct seconds seen. stop() zeroes both, and buildStatsJson sends
     * both.
     */
    private long playSeconds = 0;
    private long uniqueSeconds = 0;
    private long lastSecond = 0;
    /**
     * Holds one visit counter per second of duration. It is sized in S at the first state 3 and
     * stays empty when the duration is unknown or 3 hours or more, which turns off coverage
     * counting.
     */
    private int[] secondHistogram = new int[0];

    /**
     * Polls the player every 500 ms on the main looper, turning position and buffer changes into
     * listener callbacks and updating the coverage counters.
     */
    private Runnable progressTask = new Runnable() {

        // These live inside the runnable, so stop() does not reset them; they carry over into the
        // next session on this instance.
        private long lastPosition = 0;
        private long lastBuffered = 0;

        @Override
        public void run() {
            final long position = getCurrentPosition();
            final long buffered = getBufferedPosition();

            // Listeners are called only when a value changes, so a paused player produces no
            // repeated onPositionUpdate or onBuffering calls.
            if (position != lastPosition) {
                for (PlayerListener listener : listeners) {
                    listener.onPositionUpdate(position);
                }
            }

            if (buffered != lastBuffered) {
                for (PlayerListener listener : listeners) {
                    listener.onBuffering(buffered);
                }
            }

            lastPosition = position;
            lastBuffered = buffered;

            // Whole seconds are truncated, so 12,999 ms gives 12.
            final int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(position);
            final long ls = seconds;
            try {
                // Example: lastSecond is 11 and the position is 12,400 ms, so seconds is 12 and
                // playSeconds rises. If slot 12 was 0 it becomes 1 and uniqueSeconds rises;
                // otherwise the slot just counts up. A second tick within second 12 finds
                // lastSecond already at 12 and counts nothing. A seek from 11 to 40 also counts
                // nothing.
                if (ls == lastSecond + 1) {
                    ++playSeconds;

                    // Seconds past the end of the histogram still add to playSeconds but not to
                    // uniqueSeconds or coverage.
                    if (seconds < secondHistogram.length) {

                        if (secondHistogram[seconds] == 0) {
                            secondHistogram[seconds] = 1;
                            ++uniqueSeconds;
                        } else {
                            ++secondHistogram[seconds];
                        }

                        // Second 0 is never passed to addCoverage, though its histogram slot is
                        // still counted.
                        if (seconds > 0 && statsReporter != null) {
                            statsReporter.addCoverage(seconds);
                        }

                    }
                }
            } catch (RuntimeException e) {
                logError(tag, Log.getStackTraceString(e));
            } finally {
                // Runs even when the counting above throws, so one failed tick does not stop later
                // seconds from matching lastSecond + 1.
                lastSecond = ls;
            }


            // Reschedules itself on every run. It is posted at each session's first ready state,
            // replacing a pending run, and only destroy() ends it.
            handler.postDelayed(progressTask, 500L);
        }
    };

    /**
     * Sends a stats beat built by buildStatsJson every 15 seconds. prepare removes it and then
     * posts it, so only one chain runs; stop() leaves it running, and only destroy() removes it.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (statsReporter != null) {
                    statsReporter.addBeat(buildStatsJson());
                }
            } catch (Exception e) {
                logError(tag, Log.getStackTraceString(e));
            } finally {
                // Rescheduling sits in finally, so a failing beat does not end the chain.
                handler.postDelayed(heartbeatTask, 15000L);
            }
        }
    };

    /**
     * Reached only through MSG_VOLUME_DELAYED, so listeners hear about volume on the main looper.
     */
    private void notifyVolume(float volume) {
        for (PlayerListener listener : listeners) {
            listener.onVolumeChanged(volume);
        }
    }

    /**
     * Applies one TrackInfo to the track selector, and does nothing when no player or selector
     * exists yet. The two DISABLE constants are matched by identity and act on a whole renderer.
     * Any other track has its id split by VdoUtils into renderer, group and track indices, and
     * those become an f_3 override. Each branch reads the current parameters through s().h(),
     * changes them, and hands the builder to K.
     */
    private void selectTrack(TrackInfo track) {
        if (player == null || trackSelector == null) return;

        if (track == TrackInfo.DISABLE_TYPE_3) {
            int rendererIndex = -1;
            // The loop does not break, so the last matching renderer wins: for renderer types 2,
            // 1, 3, 3 the index chosen is 3. When no renderer has type 3, the call returns without
            // a change.
            for (int v = 0; v < player.n(); ++v) {
                if (player.w(v) == 3) {
                    rendererIndex = v;
                }
            }
            if (rendererIndex >= 0) {

                com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
                paramsBuilder.p(rendererIndex, true);
                trackSelector.K(paramsBuilder);

            }
            return;
        }
        // Same last-match renderer search, for type 2, but g(rendererIndex) is applied instead of
        // p(rendererIndex, true).
        if (track == TrackInfo.DISABLE_TYPE_2) {
            int rendererIndex = -1;
            for (int v = 0; v < player.n(); ++v) {
                if (player.w(v) == 2) {
                    rendererIndex = v;
                }
            }
            if (rendererIndex >= 0) {
                com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
                paramsBuilder.g(rendererIndex);
                trackSelector.K(paramsBuilder);
            }
            return;
        }

        final int rendererIndex = VdoUtils.getGroupIndex(track.id);
        final int groupIndex = VdoUtils.getMidValue(track.id);
        final int trackIndex = VdoUtils.getEntryIndex(track.id);

        // A track id that yields any negative index is logged and ignored, leaving the current
        // selection as it was.
        if (rendererIndex < 0 || groupIndex < 0 || trackIndex < 0) {
            logError(tag, String.format(Locale.US, "bad index + [%d, %d, %d]", rendererIndex, groupIndex, trackIndex));
            return;
        }

        final j_2.a mappedInfo = trackSelector.g();
        // When g() returns null, the call ends without changing any parameter.
        if (mappedInfo == null) return;

        final z0 trackGroups = mappedInfo.e(rendererIndex);
        final com.google.android.exoplayer2.v2.f_2.f_3 override = new com.google.android.exoplayer2.v2.f_2.f_3(groupIndex, trackIndex);

        com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
        // This clears any p(rendererIndex, true) set for this renderer by DISABLE_TYPE_3 before q
        // applies the chosen track.
        paramsBuilder.p(rendererIndex, false);
        paramsBuilder.q(rendererIndex, trackGroups, override);
        trackSelector.K(paramsBuilder);
    }

    /**
     * Non-fatal error path, reached through MSG_PLAYBACK_ERROR. Every exception from the stats
     * call is caught, so listeners are still told. Each listener gets onError with a VideoSize
     * built from the code, the message and the detail message, but only while a session is set.
     */
    private void notifyError(PlayerError error) {
        try {
            if (statsReporter != null) {
                StatsCalls.sendError(statsReporter, tag, VdoUtils.getNetworkType(context), error);
            }
        } catch (Exception e) {
            logError(tag, Log.getStackTraceString(e));
        }
        for (PlayerListener listener : listeners) {
            if (session != null) {
                listener.onError(session.params, new VideoSize(error.errorCode, error.errorMessage, error.errorDetails.message));
            }
        }
    }

    private void notifyPlayerState(boolean playWhenReady, int state) {
        for (PlayerListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void notifyTracksChanged(TrackInfo[] availTracks, TrackInfo[] sel) {
        for (PlayerListener listener : listeners) {
            listener.onTracksChanged(availTracks, sel);
        }
    }

    /**
     * Subtitle cues go only to trackListener, not to the PlayerListener set.
     */
    private void notifySubtitles(SubtitleCue[] cues) {
        if (trackListener != null) {
            trackListener.onSubtitles(cues);
        }
    }

    /**
     * Fatal error path, reached only through MSG_ERROR_DELAYED, which lets it run at most once per
     * session. Only JSONException and NullPointerException from the stats call are caught here.
     */
    private void reportError(PlayerError error) {
        try {
            if (statsReporter != null) {
                StatsCalls.sendFatalError(statsReporter, tag, VdoUtils.getNetworkType(context), error);
            }
        } catch (JSONException | NullPointerException e) {
            logError(tag, Log.getStackTraceString(e));
        }

        for (PlayerListener listener : listeners) {
            if (session != null) {
                listener.onFatalError(session.params, new VideoSize(error.errorCode, error.errorMessage, error.errorDetails.message));
            }
        }
    }

    /**
     * Removes the stored revocation key through the TokenPrefs singleton, using this instance's
     * context.
     */
    void clearRevocationKey() {
        TokenPrefs.getInstance().clearRevocationKey(context);
    }

    /**
     * Stores the revocation key in TokenPrefs.
     */
    void saveRevocationKey(String revocationKey) {
        TokenPrefs.getInstance().saveRevocationKey(context, revocationKey);
    }

    /**
     * Builds and starts a new player for the current session; it is called only from
     * MSG_PREPARE_DELAYED, which catches what it throws. The order is: DRM setup, a fresh track
     * selector with language, bitrate, mute and loop settings, the media source with optional
     * clipping, the load control, and the player with its listeners. Then the old player is
     * released, the new one is swapped in, the start position is applied, and playback is started.
     */
    private void startPlayer() {

        // prepareDrm runs only for live sessions on API 18 or higher.
        if (session.params.live && Build.VERSION.SDK_INT >= 18) {
            prepareDrm();
        }

        final com.google.android.exoplayer2.v2.d_2.b bandwidthMeter = new com.google.android.exoplayer2.v2.d_2.b();

        trackSelector = new com.google.android.exoplayer2.v2.f_2(context, bandwidthMeter);

        final String language = session.params.language;

        String audioTrackLang = session.audioLanguage;

        // Live sessions never restore saved tracks, because W returns before the restore step when
        // params.live is set.
        pendingTracks = session.params.live ? null : session.tracks;

        // session.audioLanguage wins over params.language, and the value "none" counts as absent.
        // With audioLanguage "none" and language "en", m("en") is applied; with both empty, no
        // language is set.
        if (audioTrackLang != null && !audioTrackLang.equals("none")) {
            com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
            paramsBuilder.m(audioTrackLang);
            // This step applies the built result of a() through J, while the later steps hand the
            // builder itself to K.
            trackSelector.J(paramsBuilder.a());
        } else if (!VdoUtils.isEmptyString(language)) {
            com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
            paramsBuilder.m(language);
            trackSelector.J(paramsBuilder.a());
        }

        if (!session.params.live) {
            // When maxWidth is positive and below Integer.MAX_VALUE, it is multiplied by 1000 and
            // passed to l, so 800 gives 800,000. Otherwise BitrateEstimator reads session.json and
            // a result of 1500 gives 1,500,000. A non-positive estimate, or a JSON failure, leaves
            // l unset.
            if (session.params.maxWidth > 0 && session.params.maxWidth < Integer.MAX_VALUE) {
                com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
                paramsBuilder.l(session.params.maxWidth * 1000);
                trackSelector.K(paramsBuilder);
            } else {
                try {
                    final int estimatedKbps = new BitrateEstimator(session.json).estimate();
                    logInfo(tag, "dbkbps " + estimatedKbps);
                    if (estimatedKbps > 0) {
                        com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
                        paramsBuilder.l(estimatedKbps * 1000);
                        trackSelector.K(paramsBuilder);
                    }
                } catch (JSONException e) {
                    logError(tag, Log.getStackTraceString(e));
                }
            }

            // Each step starts from s().h(), so settings applied earlier in this method are kept
            // and only the mute and loop values change here.
            com.google.android.exoplayer2.v2.f_2.e_2 paramsBuilder = trackSelector.s().h();
            paramsBuilder.j(session.params.muted);
            paramsBuilder.i(session.params.looping);
            trackSelector.K(paramsBuilder);
        }

        final String ua = VdoUtils.buildUserAgent(context, tag);

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The subclass builds the source from a u factory made with this context and user agent;
        // the loadListener and a new main-looper handler go in with it.
        final g0 baseMediaSource = createMediaSource(new com.google.android.exoplayer2.w2.u(context, ua), loadListener, mainHandler, ua);

        final PlaybackParams params = session.params;

        g0 mediaSource = baseMediaSource;
        final int startPosMs = params.startMs;
        final int endPosMs = params.endMs;
        // Clipping is used only when a start or end is set, with values in microseconds. startMs
        // 5000 and endMs 0 give 5,000,000 and Long.MIN_VALUE; startMs 0 and endMs 60000 give 0 and
        // 60,000,000. An endMs of Integer.MAX_VALUE counts as no end.
        if (startPosMs > 0 || endPosMs > 0) {

            final long startUs = startPosMs > 0 ? startPosMs * 1000L : 0;
            final long endUs = endPosMs > 0 && endPosMs < Integer.MAX_VALUE ? endPosMs * 1000L : Long.MIN_VALUE;

            final com.google.android.exoplayer2.t2.q clipMediaSource = new com.google.android.exoplayer2.t2.q(baseMediaSource, startUs, endUs);
            mediaSource = clipMediaSource;
        }

        final w0 renderersFactory = new w0(context);
        renderersFactory.i(0);

        // maxBuffer starts at 50000 and rises only when maxHeight is larger: maxHeight 720 leaves
        // 50000, while 120000 gives 120000. It is the second of the four values passed to b().
        int maxBuffer = 50000;
        final int maxHeight = session.params.maxHeight;
        if (maxHeight > 0) {
            maxBuffer = Math.max(maxBuffer, maxHeight);
        }

        final u0.a builder = new u0.a();
        builder.b(50000, maxBuffer, 2500, 5000);

        final u0 loadControl = builder.a();

        final f2.b playerBuilder = new f2.b(context, renderersFactory);

        playerBuilder.z(trackSelector);
        playerBuilder.y(loadControl);

        final f2 exoPlayer = playerBuilder.x();

        // All listeners and the surface are attached before the player is stored in the field, so
        // its callbacks are never delivered to a half-built instance.
        exoPlayer.p0(playerListener);
        exoPlayer.P0(surfaceView);
        exoPlayer.r0(cueListenerDefault);
        exoPlayer.l0(analyticsListener);

        // A previous session's player, only stopped by stop(), is released before it is replaced.
        if (player != null) player.a();
        player = exoPlayer;

        // restorePosition, when positive, replaces params.priority. Example: priority 0 and
        // restorePosition 42000 make f(42000) run. With both at 0, f is not called.
        int startPosition = params.priority;

        int restorePosition = session.restorePosition;
        if (restorePosition > 0) {
            startPosition = restorePosition;
        }
        if (startPosition > 0) {
            logInfo(tag, "restore to " + startPosition);
            exoPlayer.f(startPosition);
        }
        // autoPlay goes to c() before I0 and C0, so the play flag is set before the source is
        // prepared.
        exoPlayer.c(params.autoPlay);
        // The second argument is false exactly when f() was called above.
        exoPlayer.I0(mediaSource, startPosition <= 0);
        exoPlayer.C0();
    }


    /**
     * Starts a session without building the player; that happens when MSG_PREPARE_DELAYED is
     * handled. stopped is cleared first, so messages for this session are not dropped. The
     * heartbeat is removed before it is posted, which keeps one chain when prepare runs again. The
     * previous ADB monitor is stopped before it may be replaced.
     */
    @Override
    public void prepare(final PrepareRequest session) {
        stopped = false;
        this.session = session;
        onPrepare(session);
        handler.removeCallbacks(heartbeatTask);
        handler.post(heartbeatTask);
        if (this.adbMonitor != null) {
            this.adbMonitor.stop();
        }
        // A monitor is started only for non-sticky sessions in non-debug builds; when it fires,
        // onAdbStateChecked is called.
        if (!session.params.sticky && !VdoUtils.isDebugBuild(context)) {

            this.adbMonitor = new AdbMonitor(context);

            this.adbMonitor.start(this);
        }
    }

    /**
     * Returns true for each message code listed here and false for any other code.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_ERROR_DELAYED:
                // Errors are dropped once the session is stopped, and errorReported lets only the
                // first error of a session reach reportError.
                if (stopped) return true;

                if (!errorReported) {
                    errorReported = true;
                    reportError((PlayerError) message.obj);
                }
                return true;

            case MSG_PREPARE_DELAYED:
                // Covers a prepare message still queued after stop() or release(), so no player is
                // built for a session that has ended.
                if (stopped || released) {
                    logInfo(tag, "stopped or released, skip start");
                    return true;
                }

                try {
                    startPlayer();
                } catch (Exception | NoClassDefFoundError e) {
                    logError(tag, Log.getStackTraceString(e));

                    ErrorDetail detail = new ErrorDetail("startFail", -1, null, Log.getStackTraceString(e));
                    int code;
                    // Start failures become codes: a p0 whose f is 1 gives 1251, any other p0
                    // gives 6151, and anything else, including NoClassDefFoundError, gives 6101.
                    // The result is sent as MSG_ERROR_DELAYED, so it takes the once-only fatal
                    // path.
                    if (e instanceof p0) {
                        if (((p0) e).f == 1) {
                            code = 1251;
                        } else {
                            code = 6151;
                        }
                    } else {
                        code = 6101;
                    }

                    PlayerError pe = new PlayerError(code, ErrorCodes.lookupErrorName(code), detail);

                    handler.obtainMessage(MSG_ERROR_DELAYED, pe).sendToTarget();
                }
                return true;

            // Non-fatal errors go to onError unless the session is stopped; onAdbStateChecked also
            // sends this message.
            case MSG_PLAYBACK_ERROR:
                if (stopped) return true;

                notifyError((PlayerError) message.obj);
                return true;

            case MSG_TRACKS:
                try {
                    // The Pair is built in W with the available tracks first and the selected
                    // tracks second. A wrong payload type is logged and ignored.
                    @SuppressWarnings("unchecked") Pair<TrackInfo[], TrackInfo[]> res = (Pair<TrackInfo[], TrackInfo[]>) message.obj;
                    notifyTracksChanged(res.first, res.second);
                } catch (ClassCastException e) {
                    logError(tag, Log.getStackTraceString(e));
                }
                return true;

            // arg1 carries the play-when-ready flag as 1 or 0, and arg2 carries the state. Unlike
            // most cases here, this one is delivered even after stop().
            case MSG_STATE_DELAYED:
                notifyPlayerState(message.arg1 != 0, message.arg2);
                return true;

            case MSG_STATE_ENDED_DELAYED:
                if (stopped) return true;

                notifyVideoEnded();
                return true;

            // Errors from v arrive here and are routed by errorReported. Example: an error during
            // the first buffering, before any prepared message, finds it false and goes to
            // MSG_ERROR_DELAYED and onFatalError. After MSG_PREPARED_DELAYED has set it, the same
            // error goes to MSG_PLAYBACK_ERROR and onError.
            case MSG_STATE_ERROR_DELAYED:
                logError(tag, "exo error");

                if (!errorReported) {
                    handler.obtainMessage(MSG_ERROR_DELAYED, message.obj).sendToTarget();
                } else {
                    handler.obtainMessage(MSG_PLAYBACK_ERROR, message.obj).sendToTarget();
                }
                return true;

            case MSG_VOLUME_DELAYED:
                // The payload is the float from M, boxed into a Float by obtainMessage.
                notifyVolume((Float) message.obj);
                return true;

            // arg1 is 1 when S sees the player enter state 2 and 0 when it moves from 2 to 3; the
            // flag goes to sendBuffering.
            case MSG_LOAD_DELAYED:
                try {
                    if (statsReporter != null) {
                        StatsCalls.sendBuffering(statsReporter, message.arg1 == 1);
                    }
                } catch (Exception e) {
                    logError(tag, Log.getStackTraceString(e));
                }
                return true;

            case MSG_PREPARED_DELAYED:
                if (stopped) return true;

                // Setting errorReported here makes every later error in this session non-fatal.
                errorReported = true;
                notifyPrepared();

                // Live sessions with base64 subtitles in the request have them decoded once, at
                // this point.
                if (session.params.live && session.subtitles != null){
                    try {
                        setSubtitlesFromBase64(session.subtitles);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        logError(tag, Log.getStackTraceString(e));
                    }
                }



                return true;
        }
        return false;
    }

    /**
     * Decodes the base64 text without line wrapping as UTF-8, parses it into cues with VdoUtils,
     * and posts them to trackListener. An empty cue list sends nothing.
     */
    void setSubtitlesFromBase64(String subB64) throws UnsupportedEncodingException, JSONException {
        String decodedText = new String(Base64.decode(subB64, Base64.NO_WRAP), "UTF-8");
        SubtitleCue[] cues = VdoUtils.parseTextOverlays(decodedText);
        if (cues.length == 0) return;

        // Posting delivers the cues on the main looper's next turn instead of inside the caller.
        handler.post(() -> AbstractExoPlayer.this.notifySubtitles(cues));
    }

    /**
     * Reads trackSelector into a local once, then finds the last renderer whose w() is 2.
     */
    private boolean isTextTrackSupported() {
        final com.google.android.exoplayer2.v2.f_2 selector = trackSelector;
        if (selector == null || player == null) return false;

        int rendererIndex = -1;

        for (int v = 0; v < player.n(); ++v) {
            if (player.w(v) == 2) {
                rendererIndex = v;
            }
        }

        if (rendererIndex < 0) return false;

        final j_2.a mappedInfo = selector.g();

        if (mappedInfo == null) return false;

        final z0 trackGroups = mappedInfo.e(rendererIndex);

        // True only when a type-2 renderer exists, its groups are known, and
        // l(rendererIndex, groups) is false.
        return trackGroups != null && !selector.s().l(rendererIndex, trackGroups);
    }

    /**
     * Sends the prepared stats event, catching any exception, and then calls onPrepared on each
     * listener while a session exists.
     */
    private void notifyPrepared() {
        try {
            if (statsReporter != null) {
                StatsCalls.sendPrepared(statsReporter);
            }
        } catch (Exception e) {
            logError(tag, Log.getStackTraceString(e));
        }
        for (PlayerListener listener : listeners) {
            if (session != null) {
                listener.onPrepared(session.params);
            }
        }
    }

    /**
     * Lists the tracks currently chosen, one per renderer at most, using player.v() for the
     * selections and g() for the mapped groups. Renderers whose selection is null or not an h_2
     * are skipped. The group index comes from c(sel.l()), and a result of -1 is logged and
     * skipped. An empty array is returned when no player, selector, selections or mapped info
     * exist, or when sels.a is 0.
     */
    private TrackInfo[] buildSelectedTracks() {
        if (player == null || trackSelector == null) return new TrackInfo[0];

        final l sels = player.v();
        final j_2.a info = trackSelector.g();

        if (sels == null || sels.a == 0 || info == null) return new TrackInfo[0];

        final List<TrackInfo> tracks = new ArrayList<>();

        for (int r = 0; r < info.c(); ++r) {
            logInfo(tag, "r " + r);

            final com.google.android.exoplayer2.v2.k_2 sel = sels.a(r);
            if (sel == null || !(sel instanceof com.google.android.exoplayer2.v2.h_2)) continue;

            final com.google.android.exoplayer2.v2.h_2 selection = (com.google.android.exoplayer2.v2.h_2) sel;
            final z0 trackGroups = info.e(r);

            final int groupIndex = trackGroups.c(sel.l());

            if (groupIndex == -1) {
                logError(tag, "unexpected tg");
                continue;
            }

            final int trackIndex = selection.k();

            d1 trackFormat = selection.m();

            tracks.add(VdoUtils.createTrack(r, groupIndex, trackIndex, player.w(r), trackFormat));
        }

        return tracks.toArray(new TrackInfo[0]);
    }

    /**
     * Despite its name, this lists tracks for every renderer, walking renderer, group and track in
     * order. A track is kept only when f() returns 3 or 4 for it, and it is built with its three
     * indices and its renderer's type. selectTrack reads renderer, group and track indices back
     * out of track.id.
     */
    private TrackInfo[] buildVideoTracks() {
        if (player == null || trackSelector == null) return new TrackInfo[0];

        final j_2.a mappedInfo = trackSelector.g();

        if (mappedInfo == null) return new TrackInfo[0];

        final List<TrackInfo> tracks = new ArrayList<>();

        for (int rendererIndex = 0; rendererIndex < mappedInfo.c(); ++rendererIndex) {
            final z0 trackGroups = mappedInfo.e(rendererIndex);
            final int rType = player.w(rendererIndex);
            for (int tg = 0; tg < trackGroups.f; ++tg) {
                final y0 group = trackGroups.b(tg);
                for (int t = 0; t < group.f; ++t) {
                    final int support = mappedInfo.f(rendererIndex, tg, t);
                    if (support == 4 || support == 3) {
                        logInfo(tag, "making track [" + rendererIndex + ", " + tg + ", " + t + "] (" + rType + ")");
                        tracks.add(VdoUtils.createTrack(rendererIndex, tg, t, rType, group.b(t)));
                    }
                }
            }
        }

        return tracks.toArray(new TrackInfo[0]);
    }

    /**
     * Sends a "videoEnded" stats event, catching any exception, and then calls onVideoEnded on
     * each listener while a session exists.
     */
    private void notifyVideoEnded() {
        try {
            if (statsReporter != null) {
                StatsCalls.sendEvent(statsReporter, "videoEnded");
            }
        } catch (Exception e) {
            logError(tag, Log.getStackTraceString(e));
        }
        for (PlayerListener listener : listeners) {
            if (session != null) {
                listener.onVideoEnded(session.params);
            }
        }
    }

    /**
     * Walks the cause chain. Example: a RuntimeException caused by an IllegalStateException whose
     * message contains "setSurface" returns true. A message that matches on any other exception
     * type does not count, and an empty chain returns false.
     */
    boolean isSurfaceError(Throwable t) {
        while (t != null) {
            if (t instanceof IllegalStateException || t instanceof IllegalArgumentException) {
                final String m = t.getMessage();
                if (m != null && m.contains("setSurface")) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Position and buffer are sent in whole seconds. Example: k() 30,500 and x() 12,300 give a
     * buffer of 18,200 ms, sent as 18, with the position sent as 12. A buffered position behind
     * the playhead is clamped to 0. Without a player, both are 0.
     */
    private String buildStatsJson() throws JSONException {
        long buffer = player == null ? 0 : player.k() - player.x();
        if (buffer <= 0) {
            buffer = 0;
        }

        int elapsed = statsReporter == null ? 0 : statsReporter.elapsedTime();
        // The state code, play flags and coverage counters come from this class; the remaining
        // literal arguments are passed to SessionHandler.playbackState as they are.
        return SessionHandler.playbackState(elapsed, player == null ? 0 : (int) (player.x() / 1000), (int) (buffer / 1000), StatsCalls.encodeState(started, getPlaybackStateCode(), isPlaying()),
                (int) playSeconds, (int) uniqueSeconds, 1.0, getPlaybackStateCode() == 2, false, 0, 0, true, true, true).toString();
    }

    @Override
    public TrackInfo[] getVideoTracks() {
        return buildVideoTracks();
    }

    @Override
    public TrackInfo[] getSelectedTracks() {
        return buildSelectedTracks();
    }

    /**
     * States 2, 3 and 4 pass through, and any other value from m(), or no player at all, gives 1.
     * So m() returning 5 gives 1.
     */
    public int getPlaybackStateCode() {
        if (player != null) {
            final int state = player.m();
            switch (state) {
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                default:
                    return 1;
            }
        }

        return 1;

    }

    @Override
    public long getBufferedPosition() {
        return player != null ? player.k() : 0;
    }

    @Override
    public boolean hasTextTrack() {
        return isTextTrackSupported();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Marks the instance released before calling a() on the player, so a prepare message still
     * queued will skip startPlayer. The player reference is kept, and the getters still call into
     * it.
     */
    @Override
    public void release() {
        released = true;
        if (player != null) player.a();
    }

    /**
     * Tears the instance down without calling stop() or releasing the player. Callbacks are
     * removed before the runnable fields are set to null, because removeCallbacks needs the same
     * Runnable objects that were posted. Nulling the listener fields leaves their old objects
     * registered on any existing player.
     */
    @Override
    public void destroy() {
        context = null;
        listeners.clear();
        subtitleTracks.clear();
        trackListener = null;
        surfaceView = null;
        analyticsListener = null;
        videoSizeListener = null;
        cueListener = null;
        cueListenerDefault = null;
        forwardingCueListener = null;
        playerListener = null;
        loadListener = null;

        if (statsReporter != null) {
            statsReporter.close();
        }

        // A session still running has its ADB monitor stopped, so it cannot call back in.
        if (adbMonitor != null) {
            adbMonitor.stop();
        }

        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(heartbeatTask);
        progressTask = null;
        heartbeatTask = null;
    }

    /**
     * Has no effect; playback parameters are read from the session only when startPlayer runs.
     */
    @Override
    public void updateParams(PlaybackParams params) {
    }

    /**
     * Ends the session but keeps the instance reusable. stopped is set first, so queued messages
     * for this session are dropped. setPlaying(false) sends a "pause" event, and a final beat is
     * sent before the counters are reset, so it still carries this session's numbers. The player
     * is stopped but kept; the next startPlayer releases it. The heartbeat keeps running.
     */
    @Override
    public void stop() {
        stopped = true;
        setPlaying(false);

        try {
            if (statsReporter != null) {
                StatsCalls.sendEvent(statsReporter, "stop");
                statsReporter.addBeat(buildStatsJson());
            }
        } catch (Exception e) {
            logError(tag, Log.getStackTraceString(e));
        }

        if (player != null) {
            player.stop();
        }

        if (this.adbMonitor != null) {
            this.adbMonitor.stop();
        }

        session = null;

        mediaId = null;
        title = null;
        description = null;

        durationMs = 0;

        mediaInfo = null;

        subtitleTracks.clear();

        lastSecond = 0;
        playSeconds = 0;

        uniqueSeconds = 0;
        secondHistogram = new int[0];

        started = false;

        errorReported = false;
    }

    /**
     * Applies each saved track in order. A NullPointerException on one track is logged and the
     * rest are still applied; null or empty input does nothing.
     */
    @Override
    public void restoreTracks(TrackInfo[] tracks) {
        if (tracks == null || tracks.length == 0) return;

        for (TrackInfo track : tracks) {
            try {
                selectTrack(track);
            } catch (NullPointerException e) {
                logError(tag, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        return player != null ? player.x() : 0;
    }

    @Override
    public long getDuration() {
        return player != null ? player.e() : 0;
    }

    /**
     * The cast binds before the division, so the position is truncated to int and then turned into
     * seconds: 90,500 ms is reported as 90. The seek stats event is sent even when no player
     * exists.
     */
    @Override
    public void seekTo(long position) {
        try {
            if (statsReporter != null) {
                StatsCalls.sendSeek(statsReporter, true, (int) position / 1000);
            }
        } catch (Exception e) {
            logError(tag, Log.getStackTraceString(e));
        }
        if (player != null) {
            player.f(position);
        }
    }

    /**
     * Before a player exists, this reports the session's autoPlay flag as the intended state, and
     * false when there is no session.
     */
    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.d();
        }
        return session != null && session.params.autoPlay;
    }

    /**
     * The play or pause event is reported even when there is no player to change.
     */
    @Override
    public void setPlaying(boolean playing) {
        try {
            if (statsReporter != null) {
                StatsCalls.sendEvent(statsReporter, playing ? "play" : "pause");
            }
        } catch (Exception e) {
            logError(tag, Log.getStackTraceString(e));
        }
        if (player != null) player.c(playing);
    }

    /**
     * Called from startPlayer only for live sessions on API 18 or higher, before the track
     * selector is built.
     */
    protected abstract void prepareDrm();

    /**
     * Called from prepare right after the session is stored, before the heartbeat and the ADB
     * monitor start.
     */
    protected abstract void onPrepare(PrepareRequest config);

    @Override
    public void setTrackListener(SubtitleListener listener) {
        this.trackListener = listener;
    }

    /**
     * Receives subtitle cues from notifySubtitles; destroy() sets it to null.
     */
    SubtitleListener trackListener;

    @Override
    public void setVideoSizeListener(VideoSizeListener listener) {
        this.videoSizeListener = listener;
    }

    /**
     * Read once into a local in e, then used only for sizes with a positive width and height.
     */
    private VideoSizeListener videoSizeListener;

    /**
     * A positive speed becomes r1(speed, 1.0F), so 1.5 gives r1(1.5, 1.0). Zero or a negative
     * speed uses r1.d. Without a player, nothing changes.
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            r1 params = speed > 0 ? new r1(speed, 1.0F) : r1.d;
            player.b(params);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) player.g(volume);
    }

    /**
     * The error is queued before stop is posted on the same handler, so the MSG_PLAYBACK_ERROR is
     * handled while stopped is still false and listeners get onError. In the reverse order, stop
     * would set stopped and the error would be dropped.
     */
    @Override
    public void onAdbStateChecked() {
        ErrorDetail detail = new ErrorDetail("adb", -1, null, null);
        PlayerError pe = new PlayerError(1202, ErrorCodes.lookupErrorName(1202), detail);

        handler.obtainMessage(MSG_PLAYBACK_ERROR, pe).sendToTarget();

        handler.post(this::stop);
    }

    /**
     * Null listeners are ignored.
     */
    @Override
    public void addListener(PlayerListener pl) {
        if (pl != null) {
            listeners.add(pl);
        }
    }

    /**
     * Passed to each new player through cueListenerDefault, so cues reach whatever setCueListener
     * last stored; when nothing is stored, the cues are dropped.
     */
    private k_2 forwardingCueListener = cues -> {
        k_2 cueListener = AbstractExoPlayer.this.cueListener;
        if (cueListener != null) {
            cueListener.F(cues);
        }
    };

    @Override
    public void setCueListener(k_2 cueListener) {
        this.cueListener = cueListener;
    }

    /**
     * This is the cue listener handed to r0 in startPlayer; the constructor sets it to
     * forwardingCueListener.
     */
    private k_2 cueListenerDefault;

    /**
     * Called once per startPlayer with a data source factory, loadListener, a main-looper handler
     * and the user agent, and must return the unclipped source.
     */
    protected abstract g0 createMediaSource(com.google.android.exoplayer2.w2.n.a dataSourceFactory, i0 eventListener, Handler mainHandler, String ua);

    /**
     * v reads errorCode from the result without a null check, so implementations must return a
     * PlayerError for every input.
     */
    protected abstract PlayerError mapError(x0 error);

    /**
     * Registered on each new player. Its state, track, volume and error callbacks pass their
     * results to handler messages, so listener notification runs in handleMessage on the main
     * looper. The overrides not handled in their own right forward to static methods of t1 or u1,
     * or do nothing.
     */
    private s1.e_2 playerListener = new s1.e_2() {
        @Override
        public void A() {

        }

        @Override
        public void B() {
            t1.n(this);
        }

        @Override
        public void C(i1 mediaItem, int reason) {
            u1.i(this, mediaItem, reason);
        }

        @Override
        public void E(s1.b events) {
            u1.b(this, events);
        }

        @Override
        public void F(List cues) {
            u1.c(this, cues);
        }

        @Override
        public void L(h2 timeline, int reason) {
            u1.u(this, timeline, reason);
        }

        // Forwards the call to u1 and then queues the volume for listeners.
        @Override
        public void M(float volume) {
            u1.x(this, volume);
            // The volume reaches listeners through onVolumeChanged on the main looper.
            handler.obtainMessage(MSG_VOLUME_DELAYED, volume).sendToTarget();
        }

        // Records the previous state before storing the new one, then acts on the transition. On
        // the first state 3 of a session, it queues the prepared message, sizes the histogram and
        // restarts progressTask. A move from 2 to 3 ends buffering, entering 2 starts it, and 4
        // queues the ended message. Every call also queues MSG_STATE_DELAYED.
        @Override
        public void S(int state) {
            logInfo(tag, "state changed: " + player.d() + " " + VdoUtils.getStateName(state));

            final int prevState = playbackState;

            playbackState = state;

            switch (state) {
                case 1:
                    logInfo(tag, "unexpected state : " + VdoUtils.getStateName(state));
                    break;

                case 3: {
                    if (!started) {
                        started = true;

                        handler.obtainMessage(MSG_PREPARED_DELAYED).sendToTarget();

                        int durSec = 0;

                        final long dur = getDuration();

                        // The limit is 10,800,000 ms. Example: 5,400,000 ms gives 5400 slots,
                        // while an unknown duration, or one of 3 hours or more, gives 0 slots.
                        if (dur > 0 && dur < (3L * 3600 * 1000)) { // 3 hours
                            durSec = (int) TimeUnit.MILLISECONDS.toSeconds(dur);
                        }

                        secondHistogram = new int[durSec];
                        Arrays.fill(secondHistogram, 0);

                        // Removing before posting keeps a single progress chain when a later
                        // session on the same instance reaches ready.
                        handler.removeCallbacks(progressTask);
                        handler.post(progressTask);
                    }
                    // Pairs with the arg1 = 1 message in case 2, so states 1, 2, 3 send buffering
                    // true and then false. Staying in 2 sends nothing more.
                    if (prevState == 2) {
                        handler.obtainMessage(MSG_LOAD_DELAYED, 0, 0).sendToTarget();
                    }
                }
                break;

                case 2: {
                    if (prevState != 2) {
                        handler.obtainMessage(MSG_LOAD_DELAYED, 1, 0).sendToTarget();
                    }
                }
                break;

                case 4:
                    handler.obtainMessage(MSG_STATE_ENDED_DELAYED).sendToTarget();
                    break;
            }
            // arg1 comes from player.d() at the time of this callback, not from a cached flag.
            handler.obtainMessage(MSG_STATE_DELAYED, player.d() ? 1 : 0, state).sendToTarget();
        }

        // The state sent is read from player.m() now, because this callback carries no state.
        @Override
        public void T(boolean playWhenReady, int reason) {
            handler.obtainMessage(MSG_STATE_DELAYED, playWhenReady ? 1 : 0, player.m()).sendToTarget();
        }

        // Builds the available and selected track lists when this callback runs and queues them as
        // a Pair. Then, for non-live sessions, it applies pendingTracks once.
        @Override
        public void W(z0 trackGroups, l trackSelections) {
            logInfo(tag, "groups " + trackGroups.f + ", selections " + trackSelections.a);

            final TrackInfo[] availTracks = buildVideoTracks();

            final TrackInfo[] selectedTracks = buildSelectedTracks();

            final Pair<TrackInfo[], TrackInfo[]> arg = Pair.create(availTracks, selectedTracks);

            handler.obtainMessage(MSG_TRACKS, arg).sendToTarget();

            if (session.params.live) return;

            if (pendingTracks != null && pendingTracks.length > 0) {
                logInfo(tag, "restore selections");
                for (TrackInfo track : pendingTracks) {
                    try {
                        selectTrack(track);
                    } catch (NullPointerException e) {
                        logError(tag, Log.getStackTraceString(e));
                    }
                }
                // Clearing it means later W callbacks, including the ones these selections cause,
                // do not apply the saved tracks again.
                pendingTracks = null;
            }
        }

        @Override
        public void Y(j1 mediaMetadata) {
            u1.j(this, mediaMetadata);
        }

        @Override
        public void a(boolean shuffleModeEnabled) {
            u1.r(this, shuffleModeEnabled);
        }

        @Override
        public void b(boolean playWhenReady, int playbackState) {
            t1.j(this, playWhenReady, playbackState);
        }

        @Override
        public void b0(int width, int height) {
            u1.t(this, width, height);
        }

        @Override
        public void c(int repeatMode) {
            u1.q(this, repeatMode);
        }

        @Override
        public void c0(com.google.android.exoplayer2.r2.a metadata) {
            u1.k(this, metadata);
        }

        // Logs the size and reports it to stats, catching any exception. The size goes to the
        // listener only when both dimensions are positive.
        @Override
        public void e(com.google.android.exoplayer2.y2.a0 videoSize) {
            logInfo(tag, String.format(Locale.US, "size: %d x %d (pr %f)", videoSize.a, videoSize.b, videoSize.d));

            try {
                StatsCalls.reportVideoSize(statsReporter, videoSize.a, videoSize.b, videoSize.d);
            } catch (Exception e) {
                logError(tag, Log.getStackTraceString(e));
            }

            final VideoSizeListener sl = videoSizeListener;
            if (videoSize.a > 0 && videoSize.b > 0 && sl != null) {
                sl.onVideoSize(videoSize.a, videoSize.b, videoSize.d);
            }
        }

        @Override
        public void f(r1 playbackParameters) {
            logInfo(tag, "params changed");
        }

        @Override
        public void f0(s1 player, s1.d_2 events) {
            u1.f(this, player, events);
        }

        @Override
        public void g(s1.f_2 oldPosition, s1.f_2 newPosition, int reason) {
            u1.o(this, oldPosition, newPosition, reason);
        }

        @Override
        public void h(int repeatMode) {
            u1.n(this, repeatMode);
        }

        @Override
        public void j(boolean shuffleModeEnabled) {
            t1.d(this, shuffleModeEnabled);
        }

        @Override
        public void k(int state) {
            t1.k(this, state);
        }

        @Override
        public void k0(com.google.android.exoplayer2.n2.b deviceInfo) {
            u1.d(this, deviceInfo);
        }

        @Override
        public void l(com.google.android.exoplayer2.l2.p attributes) {
            u1.a(this, attributes);
        }

        @Override
        public void l0(int volume, boolean muted) {
            u1.e(this, volume, muted);
        }

        @Override
        public void n0(boolean isPlaying) {
            u1.h(this, isPlaying);
        }

        @Override
        public void q(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            com.google.android.exoplayer2.y2.w.a(this, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        @Override
        public void r(List cues) {
            u1.s(this, cues);
        }

        @Override
        public void u(h2 timeline, Object manifest, int reason) {
            t1.q(this, timeline, manifest, reason);
        }

        // The mapped error goes through MSG_STATE_ERROR_DELAYED, so the choice between the fatal
        // and non-fatal path is made on the main looper, using errorReported.
        @Override
        public void v(x0 error) {
            PlayerError pe = mapError(error);

            // after release() this error code is not reported
            if (released && pe.errorCode == 6121) {
                return;
            }
            handler.obtainMessage(MSG_STATE_ERROR_DELAYED, pe).sendToTarget();
        }

        @Override
        public void y(boolean isLoading) {
            logInfo(tag, "loading " + isLoading);
        }

    };

    /**
     * Passed to createMediaSource in startPlayer. Its overrides only log or forward to h0, so load
     * failures reach listeners only through the player's v callback.
     */
    private i0 loadListener = new i0() {
        @Override
        public void P(int windowIndex, g0.a mediaPeriodId, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            logInfo(tag, "start " + loadEventInfo.a.toString());
        }

        @Override
        public void U(int windowIndex, g0.a mediaPeriodId, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {

        }

        // Logs the failing load together with mediaLoadData.a, mediaLoadData.b and the cancel
        // flag; it does not notify listeners.
        @Override
        public void i0(int windowIndex, g0.a mediaPeriodId, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData, IOException error, boolean wasCanceled) {
            logError(tag, "load error " + loadEventInfo.a.toString() + "\ntype " + mediaLoadData.a + ", trackType " + mediaLoadData.b + ", canc " + wasCanceled);
        }

        @Override
        public void w(int windowIndex, g0.a mediaPeriodId, com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            h0.a(this, windowIndex, mediaPeriodId, mediaLoadData);
        }

        @Override
        public void x(int windowIndex, g0.a mediaPeriodId, com.google.android.exoplayer2.t2.z loadEventInfo, com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            logInfo(tag, "load cancelled " + loadEventInfo.a.toString() + "\ntype " + mediaLoadData.a + ", trackType " + mediaLoadData.b);
        }

        @Override
        public void z(int windowIndex, g0.a mediaPeriodId, com.google.android.exoplayer2.t2.c0 mediaLoadData) {
            h0.b(this, windowIndex, mediaPeriodId, mediaLoadData);
        }

    };
}
