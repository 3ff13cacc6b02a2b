/*
 * Plays online DASH and HLS items through the view's player and checks, from the recorded events
 * and server requests, the licence request, position updates, controls, track choice and stop.
 * Also checks that turning the global ADB setting on stops a non-sticky item with error 1202 and
 * leaves a sticky item playing.
 */
package app.player.exo;

import static org.junit.Assert.*;

import android.provider.Settings;

import app.media.MediaInfo;
import app.media.TrackInfo;

import example.Host;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online DASH and HLS, controls and track choice, and the ADB guard, through PlayerDelegate. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends OnlinePlayerTest {
    @Test
    public void dashItemPlaysToItsEndWithLicenceAndPositionUpdates() throws Exception {
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        assertTrue(events.prepared);
        // The first selected track is the 640x360 one at 800000 bps.
        assertEquals("[0, type 2, null, 800000 bps, 640x360]", events.selected[0].toString());
        assertEquals(4, events.tracks.length);
        // Buffering reaches 8000, the item's full duration.
        assertTrue(events.has("onBuffering 8000"));
        MediaInfo info = player.getPlaybackState();
        assertEquals("1 v1 Stand-in clip v1 8000", info.type + " " + info.mediaId + " " + info.title + " " + info.durationMs);

        assertTrue(Host.runUntil(() -> events.ended, 10000));
        List<Long> positions = events.log.stream().filter(e -> e.startsWith("onPositionUpdate "))
                .map(e -> Long.parseLong(e.substring(17))).collect(Collectors.toList());
        // An 8000 ms item must give at least 12 updates, and the last one at 7500 or later.
        assertTrue(positions.toString(), positions.size() >= 12 && positions.get(positions.size() - 1) >= 7500);
        // Positions must rise strictly, with no repeats or jumps back.
        for (int i = 1; i < positions.size(); i++) assertTrue(positions.get(i) > positions.get(i - 1));
        // After the end the state is 4.
        assertEquals(4, events.state);

        // licence URL is the meta's baseUrl cut at "/wv"; the request carries the otp and playbackInfo
        assertTrue(host.server.requests().contains("POST /api/license"));
        JSONObject request = host.server.licenseRequests().get(0);
        assertEquals("otp-v1", request.getString("otp"));
        assertEquals(Host.contentId("v1"), request.getString("playbackInfo"));
        assertEquals("wv", request.getString("tech"));
        // Without the attestation mime type, no token is sent.
        assertFalse(request.has("attestationStmt"));
    }

    @Test
    public void hlsItemReachesReady() {
        player.setMediaItem(Host.online("h1", "otp-h1").build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        assertEquals("h1", player.getPlaybackState().mediaId);
        // The HLS item reports 6000 ms.
        assertEquals(6000, player.getDuration());
        assertTrue(host.server.requests().contains("GET /media/h1/master.m3u8"));
        // The HLS item plays without any licence request.
        assertTrue(host.server.licenseRequests().isEmpty());
    }

    @Test
    public void controlsPauseSeekVolumeTrackChoiceAndStop() {
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        assertTrue(Host.runUntil(() -> events.position >= 1000, 3000));

        player.setPlayWhenReady(false);
        long paused = player.getPosition();
        // The condition is never true, so this just lets 1000 ms pass while paused.
        Host.runUntil(() -> false, 1000);
        assertEquals(paused, player.getPosition());
        assertFalse(player.isPlaying());
        player.seekTo(5000);
        // A seek shows in the position at once, before playback resumes.
        assertEquals(5000, player.getPosition());
        player.setPlayWhenReady(true);
        assertTrue(Host.runUntil(() -> events.position > 5000, 1000));
        assertTrue(player.isPlaying());

        TrackInfo hd = Arrays.stream(player.getSources()).filter(t -> t.height == 720).findFirst().get();
        player.setSources(new TrackInfo[]{hd});
        // Waits until the 720 track is the selected one.
        assertTrue(Host.waitFor(() -> events.selected.length > 0 && events.selected[0].height == 720, 5000));
        assertEquals(hd.toString(), player.getActiveSources()[0].toString());

        player.setVolume(0.5f);
        assertTrue(Host.runUntil(() -> events.has("onVolumeChanged 0.5"), 200));
        long before = player.getPosition();
        Host.runUntil(() -> false, 1000);
        // 950 of the 1000 ms leaves 50 ms of slack and shows that playback still runs at normal
        // speed after the volume change.
        assertTrue(player.getPosition() - before >= 950); // the volume leaves the speed alone

        player.stop();
        // After stop there is no playback state, duration is 0 and there are no sources.
        assertNull(player.getPlaybackState());
        assertEquals(0, player.getDuration());
        assertEquals(0, player.getSources().length);
    }

    @Test
    public void adbOnStopsNonStickyItemsWith1202() {
        // Only items built with sticky false are stopped when ADB is on.
        player.setMediaItem(Host.online("v1", "otp-v1").setSticky(false).build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        assertTrue(Host.runUntil(() -> events.position >= 500, 2000));
        assertTrue(events.errors.isEmpty());

        // Turns ADB on in global settings while the item plays. The error must then arrive within
        // 1500 ms.
        Settings.Global.putInt(host.activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(Host.runUntil(() -> !events.errors.isEmpty(), 1500));
        assertTrue(events.log.toString(), events.has("onError [1202, " + app.media.internal.ErrorCodes.getMessage(1202)));
        // The state must drop to 1 within 200 ms of the error.
        assertTrue(Host.runUntil(() -> events.state == 1, 200));
        long stopped = player.getPosition();
        Host.runUntil(() -> false, 1000);
        assertEquals(stopped, player.getPosition());
        // Exactly one error is reported, so the check does not report the same item again.
        assertEquals(1, events.errors.size());

        // a sticky item plays on with ADB on
        events.state = 0;
        // This item is built without setSticky(false) and must keep playing with ADB still on.
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        assertTrue(Host.runUntil(() -> player.getPosition() >= 1500, 3000));
        // The error count stays at 1, so the sticky item raised nothing.
        assertEquals(1, events.errors.size());
    }
}
