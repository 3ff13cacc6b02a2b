/*
 * Base for the online player tests: each test gets a new Host, a VideoPlayerView shown in its
 * activity, that view's player and a recording listener. The player is released and the Host
 * stopped after each test.
 */
package app.player.exo;

import app.player.Player;
import app.player.VideoPlayerView;

import example.Host;

import org.junit.After;
import org.junit.Before;

/** A VideoPlayerView's player on screen against the stand-in server, with a recording listener. */
public abstract class OnlinePlayerTest {
    protected Host host;
    protected VideoPlayerView view;
    protected Player player;
    protected final Host.Events events = new Host.Events(false);

    @Before
    public void start() throws Exception {
        host = new Host();
        view = new VideoPlayerView(host.activity);
        player = host.showPlayer(view);
        player.addListener(events);
    }

    @After
    public void stop() {
        // The player is released before the Host stops, so no playback is still running when the
        // Host shuts down.
        player.release();
        host.stop();
    }
}
