package player.session.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.media.VideoSize;
import app.player.Player;
import app.player.VideoPlayerView;

import example.Host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Telemetry: what a played item leaves on the stand-in's sessions endpoint, then the rules
 * DefaultSessionHandler rests on, read back from the server as its patches arrived there.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetrySessionTest {
    private Host host;

    @Before
    public void startHost() throws IOException {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * One session request for the item, then patches while it plays: media, tech, events and a
     * beat. Release stops the player and closes the session, whose last flush brings the stop.
     */
    @Test
    public void playedItemLeavesItsSessionOnTheServer() throws Exception {
        Host.Events events = new Host.Events(false);
        Player player = host.showPlayer(new VideoPlayerView(host.activity));
        player.addListener(events);
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        assertTrue(Host.runUntil(() -> events.ended && eventNames().contains("videoEnded"), 60000));

        assertEquals(List.of("s1"), host.server.sessionIds());
        JSONObject session = host.server.session("s1");
        JSONObject embed = session.getJSONObject("embedInfo");
        assertEquals(Host.contentId("v1"), embed.getString("playbackInfo"));
        assertEquals("otp-v1", embed.getString("otp"));
        assertTrue(embed.getBoolean("online"));
        assertFalse(embed.has("signature"));
        JSONObject media = session.getJSONObject("media");
        assertEquals("v1", media.getString("id"));
        assertEquals(8, media.getInt("duration"));
        assertEquals("[\"dash\",\"hlse\"]", media.getJSONArray("tech").toString());
        assertEquals("dash", session.getString("tech"));
        assertEquals("[\"drm\",\"hd\"]", session.getJSONArray("tags").toString()); // from the licence
        assertTrue(eventNames().containsAll(List.of("meta", "prepared", "videoEnded")));
        assertTrue(session.getJSONArray("beats").length() >= 1);

        player.release();
        assertTrue(Host.waitFor(() -> eventNames().contains("stop"), 10000));
        JSONArray beats = host.server.session("s1").getJSONArray("beats");
        JSONObject last = beats.getJSONObject(beats.length() - 1);
        assertEquals(8, last.getInt("pt"));
        assertEquals(4 * 4 + 1, last.getInt("st")); // ended, not playing, started
    }

    /** A load that fails reaches the session as its error, and as an event named by the code. */
    @Test
    public void failedLoadIsTheSessionError() throws Exception {
        Host.Events events = new Host.Events(false);
        Player player = host.showPlayer(new VideoPlayerView(host.activity));
        player.addListener(events);
        player.setMediaItem(Host.online("v404", "otp-v1").build());
        assertTrue(Host.runUntil(() -> !events.errors.isEmpty() && host.server.session("s1") != null
                && host.server.session("s1").has("error"), 30000));

        VideoSize heard = events.errors.get(0);
        JSONObject error = host.server.session("s1").getJSONObject("error");
        assertEquals(heard.errorCode, error.getInt("code"));
        assertEquals(heard.errorMessage, error.getString("message"));
        assertTrue(error.getBoolean("fatal"));
        assertEquals(404, error.getJSONObject("details").getInt("status"));
        assertEquals(List.of(String.valueOf(heard.errorCode)), eventNames());
        player.release();
    }

    /**
     * A flush sends what was buffered since the last one in one patch, every item once (a beat
     * that is not JSON is dropped alone); a flush with nothing new sends nothing. Coverage: the
     * first patch adds "/coverage" ahead of its entries, later ones only replace entries, and the
     * server can apply both (100 s in 20 slots: seconds 5 and 6 in slot 1, 150 in the last).
     */
    @Test
    public void eachFlushSendsOnePatchOfWhatIsNew() throws Exception {
        DefaultSessionHandler handler = newHandler();
        try {
            assertTrue(Host.waitFor(handler::isSessionStarted, 10000));
            synchronized (handler) { // one batch: no flush runs in between
                handler.setMedia("v9", "Title", 100, new String[]{"dash"});
                handler.setTech("dash");
                handler.addEvent("play", null);
                handler.addBeat("{\"t\":1}");
                handler.addBeat("not json");
                handler.addCoverage(5);
                handler.addCoverage(6);
                handler.addCoverage(150);
            }
            assertTrue(Host.runUntil(() -> beats() == 1, 30000));
            assertEquals(1, patches());
            JSONObject session = host.server.session("s1");
            assertEquals(100, session.getJSONObject("media").getInt("duration"));
            assertEquals("dash", session.getString("tech"));
            assertEquals(List.of("play"), eventNames());
            assertEquals(20, session.getJSONObject("coverage").getInt("length"));
            assertEquals("[0,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1]",
                    session.getJSONObject("coverage").getJSONArray("coveredArray").toString());

            Host.runUntil(() -> false, 5000); // a flush with nothing new
            synchronized (handler) {
                handler.addBeat("{\"t\":2}");
                handler.addCoverage(7);
            }
            assertTrue(Host.runUntil(() -> beats() == 2, 30000));
            assertEquals(2, patches());
            assertEquals(List.of("play"), eventNames());
            assertEquals(3, host.server.session("s1").getJSONObject("coverage").getJSONArray("coveredArray").getInt(1));

            // a new media after a flush starts its own coverage (20 s: second 15 in slot 15)
            synchronized (handler) {
                handler.setMedia("v10", "Other", 20, new String[]{"dash"});
                handler.addBeat("{\"t\":3}");
                handler.addCoverage(15);
            }
            assertTrue(Host.runUntil(() -> beats() == 3, 30000));
            assertEquals("[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,0]",
                    host.server.session("s1").getJSONObject("coverage").getJSONArray("coveredArray").toString());
        } finally {
            handler.close();
        }
    }

    /** Without a session id nothing is patched: data held through flush periods and close. */
    @Test
    public void nothingIsSentBeforeTheId() throws Exception {
        host.server.failPath("/api/sessions", 503);
        DefaultSessionHandler handler = newHandler();
        handler.addBeat("{\"t\":1}");
        handler.addEvent("play", null);
        assertTrue(Host.waitFor(() -> host.server.requests().contains("POST /api/sessions"), 10000));
        Host.runUntil(() -> false, 6000); // flush periods pass
        handler.close();
        assertFalse(handler.isSessionStarted());
        assertEquals(List.of("POST /api/sessions"), host.server.requests());
    }

    private DefaultSessionHandler newHandler() throws Exception {
        return new DefaultSessionHandler(host.activity.getApplicationContext(), new JSONObject(), "v9",
                new JSONObject(), null, null);
    }

    private int beats() {
        JSONObject session = host.server.session("s1");
        return session == null ? 0 : session.optJSONArray("beats").length();
    }

    private long patches() {
        return host.server.requests().stream().filter(r -> r.equals("PATCH /api/sessions/s1")).count();
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        JSONObject session = host.server.session("s1");
        JSONArray events = session == null ? new JSONArray() : session.optJSONArray("events");
        for (int i = 0; i < events.length(); i++) names.add(events.optJSONObject(i).optString("name"));
        return names;
    }
}
