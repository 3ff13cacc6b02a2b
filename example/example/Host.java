/*
 * Runs the library under Robolectric against a local StandInServer so playback and downloads can
 * be exercised end to end. The constructor starts the server, publishes its base URL in the
 * app.endpoint.base system property and builds a live activity. stop() undoes both, so every Host
 * must be stopped. showPlayer mounts a VideoPlayerView and fires its surface callbacks by hand.
 * runUntil and waitFor then drive the main looper that all callbacks run on, completeDownloads
 * finishes DownloadManager requests by copying their URLs, and Events records callbacks for the
 * caller to poll.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import app.media.TrackInfo;
import app.media.VideoSize;
import app.player.PlaybackParams;
import app.player.Player;
import app.player.VideoPlayerView;
import app.player.exo.VideoSurface;

import com.ralronia.aegis.offline.DownloadEvent;
import com.ralronia.aegis.offline.download.OfflineCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.StandInServer;

/**
 * The host application's part, and no more: starts the stand-in server and points the library's
 * settings at it, puts a VideoPlayerView in an activity, creates its surface (Robolectric's
 * SurfaceView does not), runs the main looper, and completes DownloadManager's requests
 * (Robolectric's DownloadManager does not download).
 */
public final class Host {
    /**
     * Started in the constructor and shut down only by stop(); its baseUrl() is what every URL
     * built here points at.
     */
    public final StandInServer server;
    public final Activity activity;

    public Host() throws IOException {
        // The server must be started first, because the property and downloadSpec both read
        // baseUrl() from the running server.
        server = new StandInServer(new File("stubs/data")).start();
        // Process-wide setting read by later code, so it stays visible to every test until stop()
        // clears it.
        System.setProperty("app.endpoint.base", server.baseUrl());
        // Robolectric's setup() drives the activity through create, start and resume and makes it
        // visible, so views set on it are attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    public void stop() {
        server.stop();
        // Clearing the property keeps one run's server address from leaking into the next test in
        // the same JVM.
        System.clearProperty("app.endpoint.base");
    }

    /** A VideoPlayerView on screen, initialized, with its surface created; returns its player. */
    public Player showPlayer(VideoPlayerView view) {
        // One-element holder, because the lambda below cannot assign a local variable; it stays
        // null until initialize reports a player.
        final Player[] ready = new Player[1];
        activity.setContentView(view);
        // The callback keeps only the player and ignores the other two arguments; it may fire
        // later on the main looper, not during this call.
        view.initialize((v, player, attached) -> ready[0] = player);
        // Runs after initialize so any surface callbacks the view registered during initialization
        // are already on the holder.
        createSurface(view);
        // Gives the player up to 5000 ms of looper clock; if it never arrives the method returns
        // null and callers will fail on first use.
        runUntil(() -> ready[0] != null, 5000);
        return ready[0];
    }

    public void createSurface(ViewGroup view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(findSurface(view)).getFakeSurfaceHolder();
        // Iterates a copy so a callback that adds or removes holder callbacks does not break the
        // loop; findSurface must find a VideoSurface under view or shadowOf gets null.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    /**
     * Depth-first search in child order; returns the first VideoSurface found at any depth, or
     * null when the tree holds none.
     */
    private static VideoSurface findSurface(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof VideoSurface) return (VideoSurface) child;
            if (child instanceof ViewGroup) {
                VideoSurface found = findSurface((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, moving its clock 50 ms a step while workers get real time, until
     * the condition holds or maxClockMs of clock time passed; returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxClockMs) {
        // With maxClockMs 5000 the loop takes clock 0, 50, … 5000, at most 101 steps, so the clock
        // moves up to 5050 ms before the final check.
        for (long clock = 0; clock <= maxClockMs; clock += 50) {
            // Runs whatever is already due before testing, so a condition satisfied by queued
            // posts is seen without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // A short real sleep lets worker threads such as MetaFetcher post their results before
            // the clock jumps ahead.
            sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One last check after the final clock step, so work done in that step still counts.
        return condition.getAsBoolean();
    }

    /** Waits in real time for work on other threads, running the main looper without moving its clock. */
    public static boolean waitFor(BooleanSupplier condition, long realMs) {
        // The deadline is wall-clock time, unlike runUntil; delayed looper tasks never fire here
        // because the clock stays put.
        long end = System.currentTimeMillis() + realMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared; the caller's loop keeps
            // running and simply sleeps less.
            Thread.currentThread().interrupt();
        }
    }

    public static String contentId(String videoId) {
        // Wraps the id in a one-field JSON object and Base64-encodes it; NO_WRAP keeps the result
        // on one line with no newline characters.
        return Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static PlaybackParams.PlaybackParamsBuilder online(String videoId, String otp) {
        // The otp goes into the stream URL slot of the builder; callers add anything else and call
        // build().
        return new PlaybackParams.PlaybackParamsBuilder().setContentId(contentId(videoId)).setStreamUrl(otp);
    }

    /** Fetches every enqueued request that is not done yet to its destination and marks it done. */
    public void completeDownloads() throws IOException {
        // Uses the shadow of the activity's own DownloadManager, which is where the library's
        // enqueued requests are recorded.
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Walks ids from 0 up to and including the request count and skips ids with no request, so
        // gaps in the numbering do no harm.
        for (long id = 0; id <= manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null) continue;
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            // Skipping finished requests makes repeated calls fetch only what was enqueued since
            // the last call.
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            File destination = new File(shadow.getDestination().getPath());
            // Any IOException from the fetch or copy leaves the method, so requests after the
            // failing one stay unfinished.
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Total and progress are both set to the file length, so readers see a complete
            // download of the size actually written.
            shadow.setTotalSize(destination.length());
            shadow.setBytesSoFar(destination.length());
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    /** The download spec of video v1, keeping the 360p video and the audio. */
    public String downloadSpec(File directory, String otp) throws IOException, org.json.JSONException {
        String base = server.baseUrl();
        // The meta file carries {base} placeholders; substituting the running server's URL makes
        // every link in it reachable.
        String meta = new String(Files.readAllBytes(new File("stubs/data/meta/v1.json").toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base);
        // dss.lictokenparams and dss.dlopts are JSON objects serialized to strings, not nested
        // objects; tids holds 0 and 1 << 5, which is 32.
        return new org.json.JSONObject()
                .put("dss.mid", "v1").put("dss.loc", directory.getAbsolutePath()).put("dss.type", "dash")
                .put("dss.meta", meta)
                .put("dss.manf", base + "/media/v1/manifest.mpd")
                .put("dss.lic", base + "/api/license/wv")
                .put("dss.lictokenparams", new org.json.JSONObject().put("otp", otp).put("playbackInfo", contentId("v1")).toString())
                .put("dss.dlopts", new org.json.JSONObject()
                        .put("tids", new org.json.JSONArray().put(0).put(1 << 5))
                        .put("aud", new org.json.JSONArray().put(base + "/media/v1/v1_audio_en.mp4"))
                        .put("vid", new org.json.JSONArray().put(base + "/media/v1/v1_360.mp4")).toString())
                .put("dss.pos", "{}")
                .toString();
    }

    /** Records (and prints, when asked) every player event and download callback. */
    public static class Events implements Player.PlayerListener, OfflineCallback {
        /**
         * Every event in arrival order, with its arguments formatted as text; has() searches it.
         */
        public final List<String> log = new ArrayList<>();
        /**
         * Filled by onLoadFailed, onError and onFatalError alike, so one non-empty check covers
         * all three failure kinds.
         */
        public final List<VideoSize> errors = new ArrayList<>();
        /**
         * Every download callback appends here, so its size counts callbacks of any kind received
         * so far.
         */
        public final List<DownloadEvent> downloads = new ArrayList<>();
        /**
         * The latest values reported by the player; callbacks run on the main looper, so tests
         * read them between runUntil steps.
         */
        public long position;
        public int state;
        public TrackInfo[] tracks = new TrackInfo[0];
        public TrackInfo[] selected = new TrackInfo[0];
        /**
         * Sticky flags: once set they are never reset, so waits on them succeed for the rest of
         * the object's life.
         */
        public boolean prepared, ended, completed, failed;
        private final boolean print;

        public Events(boolean print) {
            this.print = print;
        }

        /**
         * Printing is optional, but logging always happens, so has() works either way.
         */
        private void add(String event) {
            log.add(event);
            if (print) System.out.println("  " + event);
        }

        /**
         * Linear scan of the whole log; has("onError") matches any event whose text starts with
         * that prefix.
         */
        public boolean has(String prefix) {
            for (String event : log) if (event.startsWith(prefix)) return true;
            return false;
        }

        /**
         * Besides logging, only some callbacks store their values in fields for polling: position,
         * state, tracks and the error and download lists.
         */
        @Override public void onPositionUpdate(long positionMs) { position = positionMs; add("onPositionUpdate " + positionMs); }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { this.state = state; add("onPlayerStateChanged " + playWhenReady + " " + state); }
        @Override public void onVideoSizeChanged(PlaybackParams params, VideoSize videoSize) { add("onVideoSizeChanged " + videoSize); }
        @Override public void onBuffering(long bufferedMs) { add("onBuffering " + bufferedMs); }
        @Override public void onMediaStarted(PlaybackParams params) { prepared = true; add("onMediaStarted (onPrepared)"); }
        @Override public void onMediaReady(PlaybackParams params, VideoSize videoSize) { add("onMediaReady " + videoSize); }
        @Override public void onMediaEnded(PlaybackParams params) { ended = true; add("onMediaEnded (onVideoEnded)"); }
        @Override public void onMediaStopped(PlaybackParams params) { add("onMediaStopped"); }
        @Override public void onTracksChanged(TrackInfo[] availableTracks, TrackInfo[] selectedTracks) {
            tracks = availableTracks;
            selected = selectedTracks;
            add("onTracksChanged " + Arrays.toString(availableTracks) + " selected " + Arrays.toString(selectedTracks));
        }
        @Override public void onVolumeChanged(float volume) { add("onVolumeChanged " + volume); }
        @Override public void onLoadFailed(PlaybackParams params, VideoSize error) { errors.add(error); add("onLoadFailed " + error); }
        @Override public void onError(PlaybackParams params, VideoSize error) { errors.add(error); add("onError " + error); }
        @Override public void onFatalError(PlaybackParams params, VideoSize error) { errors.add(error); add("onFatalError " + error); }

        @Override public void onQueued(String mediaId, DownloadEvent event) { downloads.add(event); add("onQueued " + mediaId + " " + event); }
        @Override public void onStarted(String mediaId, DownloadEvent event) { downloads.add(event); add("onStarted " + mediaId + " " + event); }
        @Override public void onCompleted(String mediaId, DownloadEvent event) { downloads.add(event); completed = true; add("onCompleted " + mediaId + " " + event); }
        @Override public void onFailed(String mediaId, DownloadEvent event) { downloads.add(event); failed = true; add("onFailed " + mediaId + " " + event); }
    }
}
