/*
 * Puts a VideoPlayerView into the test activity and checks four things. The player exists only
 * once both a surface and initialize have happened, and the ready callback runs on the main
 * thread. Stretch modes change the frame's aspect ratio. release followed by resume brings back
 * the item at its position with the chosen track. Each test gets a fresh Host, stopped after it.
 */
package app.player;

import static org.junit.Assert.*;

import android.os.Looper;

import app.media.TrackInfo;
import app.player.exo.ContentFrame;

import example.Host;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The view: player ready, stretch mode and aspect ratio, release and resume. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {
    private Host host;
    private final Host.Events events = new Host.Events(false);

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() {
        // Stops the Host after each test so that no test carries state into the next.
        host.stop();
    }

    /**
     * True when the array holds a track of type 2 with the given height. The resume test uses it
     * to check the 720 choice.
     */
    private static boolean selected(TrackInfo[] tracks, int height) {
        return Arrays.stream(tracks).anyMatch(t -> t.type == 2 && t.height == height);
    }

    @Test
    public void playerIsReadyOnMainThreadOnceSurfaceAndInitializeMeet() throws Exception {
        VideoPlayerView view = new VideoPlayerView(host.activity);
        host.activity.setContentView(view);
        // Without a surface or initialize, no player exists yet, so getPlayer throws.
        assertThrows(VideoPlayer.PlayerException.class, view::getPlayer);
        host.createSurface(view);   // surface first, initialize second
        // A surface alone is not enough, so getPlayer still throws.
        assertThrows(VideoPlayer.PlayerException.class, view::getPlayer);
        Object[] ready = new Object[3];
        // Records the player, the calling thread and the attached flag so the checks can run after
        // runUntil returns.
        view.initialize((v, player, attached) -> {
            ready[0] = player;
            ready[1] = Thread.currentThread();
            ready[2] = attached;
        });
        // Polls for up to 1000 ms until the callback has fired.
        assertTrue(Host.runUntil(() -> ready[0] != null, 1000));
        assertSame(view.getPlayer(), ready[0]);
        // The callback must run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), ready[1]);
        assertEquals(false, ready[2]);
        host.createSurface(view);   // a recreated surface builds no second player
        // The condition is never true, so this just lets 200 ms pass for any second build to show.
        Host.runUntil(() -> false, 200);
        assertSame(view.getPlayer(), ready[0]);
    }

    @Test
    public void stretchModeAppliesTheVideoRatio() {
        VideoPlayerView view = new VideoPlayerView(host.activity);
        ContentFrame frame = (ContentFrame) view.getChildAt(0);
        Player player = host.showPlayer(view);
        player.addListener(events);
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        // The item's 640x360 video gives 640 / 360 ≈ 1.7778.
        assertEquals(640f / 360, frame.getAspectRatio(), 1e-4);
        view.setVideoStretchMode(2);
        // Mode 2 sets the ratio to -1.
        assertEquals(-1f, frame.getAspectRatio(), 0);
        // An out-of-range mode is ignored, so both the mode and the ratio keep their values from
        // mode 2.
        view.setVideoStretchMode(5);   // invalid: mode and ratio stay
        assertEquals(2, view.getVideoStretchMode());
        assertEquals(-1f, frame.getAspectRatio(), 0);
        view.setVideoStretchMode(1);
        // Going back to mode 1 restores the video ratio.
        assertEquals(640f / 360, frame.getAspectRatio(), 1e-4);
    }

    @Test
    public void resumeReloadsTheItemAtItsPositionWithItsTracks() {
        VideoPlayerView view = new VideoPlayerView(host.activity);
        Player player = host.showPlayer(view);
        player.addListener(events);
        PlaybackParams params = Host.online("v1", "otp-v1").build();
        player.setMediaItem(params);
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        // Plays at least 2000 ms so the saved position is clearly past 0.
        assertTrue(Host.runUntil(() -> events.position >= 2000, 4000));
        TrackInfo hd = Arrays.stream(player.getSources()).filter(t -> t.type == 2 && t.height == 720).findFirst().get();
        player.setSources(new TrackInfo[]{hd});
        assertTrue(Host.waitFor(() -> selected(player.getActiveSources(), 720), 5000));

        // Taken before release, because release clears the last playback state (see the next
        // check).
        MediaSegment segment = view.getLastPlaybackState();
        view.release();
        assertNull(view.getLastPlaybackState());
        assertEquals(0, player.getPosition());
        assertSame(params, segment.params);
        // durationMs holds the position reached, at least the 2000 ms played.
        assertTrue(segment.durationMs >= 2000);

        // Clears the recorder so that only events after resume count.
        events.log.clear();
        events.state = 0;
        events.selected = new TrackInfo[0];
        view.resume(segment);
        assertTrue(Host.waitFor(() -> events.state == 3 && selected(events.selected, 720), 10000));
        Host.runUntil(() -> events.has("onPositionUpdate"), 1000);
        long first = events.log.stream().filter(e -> e.startsWith("onPositionUpdate "))
                .mapToLong(e -> Long.parseLong(e.substring("onPositionUpdate ".length()))).findFirst().getAsLong();
        // The first position update after resume must fall in [durationMs, durationMs + 600). For
        // example, a segment at 2100 ms accepts updates from 2100 to 2699.
        assertTrue(first + " from " + segment.durationMs, first >= segment.durationMs && first < segment.durationMs + 600);
        assertTrue(selected(player.getActiveSources(), 720));
    }
}
