/*
 * Implements Player by forwarding calls to the VideoPlayer of the current Session, and drives a
 * LoadSpecPreparer for each item it loads. A state machine decides whether loading is allowed.
 * UNPACKED holds a surface and can load, PACKED drops the surface and the session, and RELEASED
 * ends everything. Each Session is the owner passed to its preparer, so preparer callbacks for any
 * session other than current are ignored. Listener notifications are posted to the main looper,
 * and packing removes those that have not yet run.
 */
package app.player.exo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import app.player.MediaSegment;
import app.player.PlaybackParams;
import app.player.Player;
import app.util.VdoUtils;

import com.google.android.exoplayer2.u2.k_2;
import com.ralronia.aegis.offline.download.OfflineDbAdapter;

import player.session.telemetry.SessionHandler;
import app.media.MediaInfo;
import app.media.TrackInfo;
import app.media.VideoSize;
import app.media.internal.ErrorCodes;

import java.util.concurrent.CopyOnWriteArraySet;

public class PlayerDelegate implements Player, LoadSpecPreparer.Listener {

    /**
     * The constructor moves to UNPACKED at once; after that, pack, reload and release switch among
     * the other states.
     */
    private enum State {CREATED, UNPACKED, PACKED, RELEASED}

    /**
     * One loaded item: the request and its preparer, plus the prepared request, stream type,
     * session handle and player once preparation succeeds.
     */
    private static class Session {
        private final PlaybackParams params;
        private final LoadSpecPreparer loader;
        private VideoPlayer player;
        private VideoPlayer.PrepareRequest prepared;
        private StreamType streamType;
        private SessionHandler handle;

        Session(PlaybackParams request, MediaSegment segment, Context context, LoadSpecPreparer.Listener listener) {
            params = request;
            loader = new LoadSpecPreparer(context, request, segment, OfflineDbAdapter.getInstance(context), listener);
        }

        /**
         * Stops loading and tears down the player if one was built; releasing the preparer makes
         * its pending callbacks return early.
         */
        void release() {
            loader.release();
            if (player != null) {
                player.stop();
                player.release();
                player.destroy();
            }
        }
    }

    private final CopyOnWriteArraySet<Player.PlayerListener> listeners;
    private final Handler handler;
    private final Context context;
    private Session current;
    private final k_2 cueListener;
    private final VideoPlayer.FrameSizeListener frameSizeListener;
    private final VideoPlayer.WindowListener windowListener;
    private State state = State.CREATED;
    /**
     * Name of the first type-3 track from the last setSources call, carried into getSpec
     * snapshots.
     */
    private String selectedTrackName = null;
    private boolean playWhenReady;
    /**
     * Session handle given to the constructor; it is closed when the first item starts loading, or
     * on release.
     */
    private SessionHandler handle;
    /**
     * Surface used for new players; it is set by UNPACKED transitions and cleared on pack.
     */
    private VideoSurface source;

    public PlayerDelegate(Context context, VideoSurface source, k_2 cueListener, VideoPlayer.FrameSizeListener frameSizeListener, VideoPlayer.WindowListener windowListener, SessionHandler sessionHandler) {
        this.context = context;
        this.handle = sessionHandler;
        this.cueListener = cueListener;
        this.frameSizeListener = frameSizeListener;
        this.windowListener = windowListener;
        listeners = new CopyOnWriteArraySet<>();
        handler = new Handler(Looper.getMainLooper());
        // Starts in UNPACKED with the given surface and no segment, so nothing loads yet.
        transition(State.UNPACKED, Pair.create(source, null));
    }

    /**
     * Reports a load failure to every listener under the session's params.
     */
    private void notifyListeners(Session loaded, VideoSize error) {
        for (Player.PlayerListener listener : listeners) {
            listener.onLoadFailed(loaded.params, error);
        }
    }

    /**
     * Allows any move out of CREATED and any move between UNPACKED and PACKED, including to the
     * same state, but never a move back to CREATED. RELEASED accepts only RELEASED. The state is
     * set before applyState runs its side effects, so calling reload while UNPACKED runs UNPACKED
     * again and loads the given segment.
     */
    private void transition(State to, Pair<VideoSurface, MediaSegment> payload) {
        String desc = state + " -> " + to;
        switch (state) {
            case CREATED:
                break;
            case UNPACKED:
                if (to == State.CREATED) throw new IllegalStateException("Transition not allowed: "+desc);
                break;
            case PACKED:
                if (to == State.CREATED) throw new IllegalStateException("Transition not allowed: "+desc);
                break;
            case RELEASED:
                if (to != State.RELEASED) throw new IllegalStateException("Transition not allowed: "+desc);
                break;
            default:
                break;
        }
        state = to;
        VdoUtils.logInfo("PDelegate", "Transition " + desc);
        applyState(payload);
    }


    @Override
    public void onPrepared(final Object owner, VideoPlayer.PrepareRequest prepared, StreamType streamType, SessionHandler handle) {
        VdoUtils.logInfo("PDelegate", "prepared");
        // Dropped unless the delegate is still UNPACKED and the callback's owner is the current
        // Session by identity, so results from a stopped or replaced session never build a player.
        if (state != State.UNPACKED || current == null || current != owner) return;
        current.prepared = prepared;
        current.streamType = streamType;
        current.handle = handle;
        createPlayer(current);
    }

    @Override
    public void onNotPrepared(Object owner, VideoSize error) {
        VdoUtils.logError("PDelegate", "not prepared " + error.toString());
        if (state != State.UNPACKED || current == null || current != owner) return;
        // Posted with the failed session's params, so a stop, release or newer item before the
        // task runs does not change what is reported.
        final PlaybackParams params = current.params;
        handler.post(() -> notifyError(params, error));
    }

    private void notifyError(PlaybackParams params, VideoSize error) {
        for (Player.PlayerListener listener : listeners) {
            listener.onLoadFailed(params, error);
        }
    }

    private void attachListeners(VideoPlayer player) {
        for (Player.PlayerListener listener : listeners) {
            player.addListener(listener);
        }
    }

    /**
     * Picks VdoDashPlayer for DASH and HlsVideoPlayer otherwise. It wires up the size, cue and
     * track listeners and every Player listener before calling prepare with the prepared request.
     */
    private void createPlayer(Session loaded) {
        loaded.player = StreamType.DASH == loaded.streamType
                ? new VdoDashPlayer(context, source, loaded.handle)
                : new HlsVideoPlayer(context, source, loaded.handle);
        loaded.player.setVideoSizeListener(frameSizeListener);
        loaded.player.setCueListener(cueListener);
        loaded.player.setTrackListener(windowListener);
        attachListeners(loaded.player);
        loaded.player.prepare(loaded.prepared);
    }

    /**
     * Tells every listener that the item's params are being loaded.
     */
    private void notifyPrepared(final Session loaded) {
        for (final Player.PlayerListener listener : listeners) {
            listener.onPrepared(loaded.params);
        }
    }

    /**
     * A failed ExoPlayer version check posts error 1203 with the exception message and leaves
     * current untouched. Otherwise, unless the delegate is released, any current session is
     * released before the new one replaces it.
     */
    private void load(Session loaded) {
        try {
            VdoUtils.checkExoPlayerVersion();
        } catch (RuntimeException exception) {
            final String message = exception.getMessage();
            Log.e("PlayerSdk", message != null ? message : "ExoPlayer not found");
            final String errorText = message != null ? message : ErrorCodes.getMessage(1203);
            final VideoSize err = new VideoSize(1203, errorText, -1);
            handler.post(() -> notifyListeners(loaded, err));
            return;
        }
        if (state != State.RELEASED) {
            if (current != null) {current.release();}
            current = loaded;
            startLoad(loaded);
        } else {
            VdoUtils.logError("PDelegate", "released, cannot load");
        }
    }

    /**
     * Loading starts only in UNPACKED. The constructor's handle is closed on the first load.
     * onPrepared for the params is posted before the preparer starts, and the Session is passed as
     * the owner.
     */
    private void startLoad(Session loaded) {
        if (state != State.UNPACKED) {
            VdoUtils.logError("PDelegate", "abort handle");
            return;
        }
        if (handle != null) {
            handle.close();
            handle = null;
        }
        handler.post(() -> notifyPrepared(loaded));
        loaded.loader.start(context, loaded);
    }

    /**
     * UNPACKED takes the payload's surface and loads its segment, if any, restoring from it.
     * PACKED clears the surface, drops pending posted tasks and drops the session. RELEASED drops
     * the session.
     */
    private void applyState(Pair<VideoSurface, MediaSegment> payload) {
        switch (state) {
            case UNPACKED:
                source = payload.first;
                MediaSegment segment = payload.second;
                if (segment != null) load(new Session(segment.params, segment, context, this));
                break;
            case PACKED:
                source = null;
                // Passing null removes every pending callback on this handler, so queued
                // onPrepared or onLoadFailed notifications for the packed session are not
                // delivered.
                handler.removeCallbacksAndMessages(null);
                if (current != null) current.release();
                current = null;
                break;
            case RELEASED:
                if (current != null) current.release();
                current = null;
                // The constructor's handle is still open when nothing was ever loaded.
                if (handle != null) {
                    handle.close();
                    handle = null;
                }
                break;
        }
    }


    /**
     * Builds a snapshot for a later reload: the params, current position, chosen track name, and
     * active sources only while not buffering. It returns null when nothing is loaded, and the
     * position is 0 before a player exists.
     */
    public MediaSegment getSpec() {
        long position = 0;
        TrackInfo[] sources = null;
        if (current != null && current.player != null) {
            position = current.player.getPosition();
            if (!current.player.isBuffering()) {
                sources = current.player.getActiveSources();
            }
        }
        return current != null ? new MediaSegment(current.params, position, selectedTrackName, sources) : null;
    }

    public void pack() {
        // A null payload is fine here, since the PACKED case never reads it.
        transition(State.PACKED, null);
    }

    @Override
    public void release() {
        transition(State.RELEASED, null);
    }

    public void reload(VideoSurface source, MediaSegment segment) {
        transition(State.UNPACKED, Pair.create(source, segment));
    }

    /**
     * Remember the name of the first selected track of type 3 and pass the tracks on to the player.
     * @param tracks tracks to set
     */
    @Override
    public void setSources(TrackInfo[] tracks) {
        // Only the first type-3 track is looked at; TrackInfo.NONE is stored as "none".
        for (TrackInfo track : tracks) {
            if (track.type == 3) {
                selectedTrackName = track == TrackInfo.NONE ? "none" : track.name;
                break;
            }
        }
        if (current != null && current.player != null) {
            current.player.setSources(tracks);
        }
    }

    @Override
    public long getDuration() {
        if (current != null && current.player != null) return current.player.getDuration();
        return 0;
    }

    @Override
    public void setPlayWhenReady(boolean shouldPlay) {
        // playWhenReady holds the last shouldPlay value, which isPlaying reports while no player exists.
        playWhenReady = shouldPlay;
        if (current != null && current.player != null) current.player.setPlayWhenReady(shouldPlay);
    }

    @Override
    public boolean isPlaying() {
        if (current != null && current.player != null) return current.player.isPlaying();
        return playWhenReady;
    }

    @Override
    public long getPosition() {
        if (current != null && current.player != null) return current.player.getPosition();
        return 0;
    }

    @Override
    public void seekTo(long position) {
        if (current != null && current.player != null) current.player.seekTo(position);
    }

    @Override
    public void addListener(PlayerListener listener) {
        if (listener == null) return;
        // The set ignores duplicates. A listener added now is also attached to the live player,
        // and later players receive it through attachListeners.
        listeners.add(listener);
        if (current != null && current.player != null) current.player.addListener(listener);
    }

    @Override
    public TrackInfo[] getSources() {
        if (current != null && current.player != null) return current.player.getSources();
        return new TrackInfo[0];
    }

    @Override
    public TrackInfo[] getActiveSources() {
        if (current != null && current.player != null) return current.player.getActiveSources();
        return new TrackInfo[0];
    }

    @Override
    public long getBufferedPosition() {
        if (current != null && current.player != null) return current.player.getBufferedPosition();
        return 0;
    }

    @Override
    public boolean isBuffering() {
        return current != null && current.player != null && current.player.isBuffering();
    }

    @Override
    public MediaInfo getPlaybackState() {
        if (current != null && current.player != null) return current.player.getPlaybackState();
        return null;
    }

    /**
     * Prepares the current item again from its start.
     */
    @Override
    public void prepare() {
        // Starts a fresh Session with no segment, so any restore position or source from an
        // earlier reload is not reused.
        if (current != null) setMediaItem(current.params);
    }

    /**
     * Stop playback.
     */
    @Override
    public void stop() {
        // The state stays unchanged, so a new item can still be loaded; callbacks from the stopped
        // session's preparer are ignored because current is now null.
        if (current != null) current.release();
        current = null;
    }

    @Override
    public void setVolume(float volume) {
        if (current != null && current.player != null) current.player.setVolume(volume);
    }

    /**
     * Load {@link PlaybackParams} and begin preparing to play it.
     * @param request The request/params to load.
     */
    @Override
    public void setMediaItem(PlaybackParams request) {
        // The final else covers CREATED. Loading while PACKED throws, while loading after release
        // is only logged.
        if (state == State.UNPACKED) {
            load(new Session(request, null, context, this));
        } else if (state == State.PACKED) {
            throw new IllegalStateException("Cannot load, player not ready");
        } else if (state == State.RELEASED) {
            VdoUtils.logError("PDelegate", "released, cannot load");
        } else {
            throw new IllegalStateException("Error loading");
        }
    }
}
