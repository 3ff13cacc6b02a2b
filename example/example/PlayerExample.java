/*
 * Runs the library example end to end under Robolectric, with the job system property choosing one
 * of four scenarios. Each scenario sets up a Host, plays or downloads media while Host.Events
 * prints every callback, and drives time with runUntil or waitFor. The dash scenario exercises the
 * player controls in order: wait for playback, pause, seek, choose a track, set the volume, then
 * release and resume from a saved state. The offline scenario downloads v1, finishes the requests
 * by hand, and plays the copy only if the download completed.
 */
package example;

import app.media.TrackInfo;
import app.player.MediaSegment;
import app.player.PlaybackParams;
import app.player.Player;
import app.player.VideoPlayerView;

import com.ralronia.aegis.offline.download.OfflineDownloader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric:
 *   mvn -q test -Dtest=PlayerExample -Djob=dash|hls|offline|badid
 * It prints every listener event and download callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() throws Exception {
        // Without -Djob the dash scenario runs.
        String job = System.getProperty("job", "dash");
        Host host = new Host();
        // The finally block stops the server and clears the endpoint property even when a scenario
        // throws.
        try {
            System.out.println("== job " + job + ", stand-in server at " + host.server.baseUrl());
            switch (job) {
                case "dash": dash(host); break;
                // Plays content h1 with its own otp and waits, through play(), for the end or an
                // error.
                case "hls": play(host, Host.online("h1", "otp-h1").build()); break;
                case "offline": offline(host); break;
                // The content id is not Base64 JSON, so this run shows how a bad id is reported
                // through the error callbacks.
                case "badid": play(host, new PlaybackParams.PlaybackParamsBuilder().setContentId("not-base64-json").setStreamUrl("otp-v1").build()); break;
                // Unknown jobs only print the valid names; the test still passes.
                default: System.out.println("unknown job " + job + ": dash, hls, offline or badid");
            }
        } finally {
            host.stop();
        }
    }

    /** Plays v1 and drives the controls: pause, seek, track choice, release and resume. */
    private static void dash(Host host) {
        VideoPlayerView view = new VideoPlayerView(host.activity);
        Host.Events events = new Host.Events(true);
        Player player = host.showPlayer(view);
        player.addListener(events);
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        // Waits up to 10000 ms of looper clock for state 3 as reported by onPlayerStateChanged;
        // the result is ignored, so a timeout just continues.
        Host.runUntil(() -> events.state == 3, 10000);
        // Lets playback reach 2000 ms so the pause below happens mid-stream.
        Host.runUntil(() -> events.position >= 2000, 5000);

        System.out.println("-- pause at " + player.getPosition() + " ms of " + player.getDuration());
        player.setPlayWhenReady(false);
        // A condition that never holds simply advances the clock: 21 steps of 50 ms, 1050 ms,
        // while paused.
        Host.runUntil(() -> false, 1000);
        System.out.println("-- seek to 4000, play; buffered " + player.getBufferedPosition() + ", state " + player.getPlaybackState());
        player.seekTo(4000);
        player.setPlayWhenReady(true);
        // After the seek to 4000, waiting for 4500 shows playback resumed from the new point.
        Host.runUntil(() -> events.position >= 4500, 3000);

        for (TrackInfo track : player.getSources()) {
            // Every video track of height 720 is applied in turn, so if several match, the last
            // one is the one left selected.
            if (track.type == 2 && track.height == 720) {
                System.out.println("-- choose " + track);
                player.setSources(new TrackInfo[]{track});
            }
        }
        // 11 steps of 50 ms let the track change take effect before the active sources are
        // printed.
        Host.runUntil(() -> false, 500);
        System.out.println("-- active " + java.util.Arrays.toString(player.getActiveSources()) + "; volume 0.5");
        player.setVolume(0.5f);
        Host.runUntil(() -> false, 500);

        // The host keeps the last state before releasing, as an activity does in onPause.
        MediaSegment segment = view.getLastPlaybackState();
        System.out.println("-- release at " + player.getPosition());
        view.release();
        System.out.println("-- resume at " + segment.durationMs + " with " + java.util.Arrays.toString(segment.segments));
        view.resume(segment);
        // The resumed view reuses the same player object, whose listener is still events, so the
        // ended flag arrives there.
        Host.runUntil(() -> events.ended, 15000);
        player.release();
    }

    private static void play(Host host, PlaybackParams params) {
        Host.Events events = new Host.Events(true);
        Player player = host.showPlayer(new VideoPlayerView(host.activity));
        player.addListener(events);
        player.setMediaItem(params);
        // Either the end of the media or any error, however reported, ends the wait.
        Host.runUntil(() -> events.ended || !events.errors.isEmpty(), 15000);
        player.release();
    }

    /** Downloads v1, then plays the downloaded copy. */
    private static void offline(Host host) throws Exception {
        File directory = Files.createTempDirectory("v1-offline").toFile();
        Host.Events events = new Host.Events(true);
        // download returns before anything is fetched; progress arrives through events on the main
        // looper.
        new OfflineDownloader(host.activity).download(host.downloadSpec(directory, "otp-v1"), "v1", events);
        // Waits in real time for two download callbacks or a failure before completing requests,
        // so they are already enqueued.
        Host.waitFor(() -> events.downloads.size() >= 2 || events.failed, 15000);
        // Without this step no request would ever finish, since Robolectric's DownloadManager only
        // records them.
        host.completeDownloads();
        // A second wait for the library to notice the finished requests and report completion or
        // failure.
        Host.waitFor(() -> events.completed || events.failed, 15000);
        System.out.println("-- files " + java.util.Arrays.toString(directory.list()));
        // Offline playback is addressed by cache key "v1" alone, with no content id or otp.
        if (events.completed) play(host, new PlaybackParams.PlaybackParamsBuilder().setCacheKey("v1").build());
    }
}
