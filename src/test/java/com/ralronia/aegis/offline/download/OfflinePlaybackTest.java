/*
 * Downloads media with OfflineDownloader, then plays it with a PlaybackParams carrying only a
 * cache key, so everything else comes from the stored row. One test checks that playback reaches
 * ready with the trimmed track set, sends no new licence request, reports the stored licence's
 * time to the session and shows the stored overlays. The other tests check that a 4 s licence
 * expires into error 6187, and that an unknown key (4102) or a row without a key set id (6102)
 * fails.
 */
package com.ralronia.aegis.offline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.player.PlaybackParams;
import app.player.Player;
import app.player.VideoPlayerView;
import app.player.exo.subtitle.SubtitleView;

import example.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A copy downloaded by OfflineDownloader plays with setCacheKey from the store alone. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {
    private Host host;
    private final Host.Events events = new Host.Events(false);

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Shows a player in the view, attaches the shared listener and sets the media by cache key
     * alone.
     */
    private Player play(VideoPlayerView view, String cacheKey) {
        Player player = host.showPlayer(view);
        player.addListener(events);
        player.setMediaItem(new PlaybackParams.PlaybackParamsBuilder().setCacheKey(cacheKey).build());
        return player;
    }

    /**
     * The first wait ends once queued and started have arrived, then Host completes the enqueued
     * files; a failed download also ends both waits and is caught by the callers' later
     * assertions.
     */
    private void download(String spec, String mediaId) throws Exception {
        Host.Events downloadEvents = new Host.Events(false);
        new OfflineDownloader(host.activity).download(spec, mediaId, downloadEvents);
        assertTrue(Host.waitFor(() -> downloadEvents.downloads.size() >= 2 || downloadEvents.failed, 15000));
        host.completeDownloads();
        assertTrue(Host.waitFor(() -> downloadEvents.completed || downloadEvents.failed, 15000));
    }

    @Test
    public void downloadedCopyReachesReadyWithTheStoredOverlayAndNoLicenceRequest() throws Exception {
        download(host.downloadSpec(Files.createTempDirectory("v1-offline").toFile(), "otp-v1"), "v1");
        // Counted before playing, so the later comparison proves offline playback sent no licence
        // request.
        int licenceRequests = host.server.licenseRequests().size();

        VideoPlayerView view = new VideoPlayerView(host.activity);
        Player player = play(view, "v1");
        // State 3 is taken as ready here; the event log is the failure message.
        assertTrue(events.log.toString(), Host.runUntil(() -> events.state == 3 || !events.errors.isEmpty(), 10000));
        assertEquals(3, events.state);
        // the trimmed manifest is the one played: only the 360p video and the audio
        assertEquals("[640x360, -1x-1]", Arrays.toString(Arrays.stream(events.tracks).map(t -> t.width + "x" + t.height).toArray()));
        assertEquals(licenceRequests, host.server.licenseRequests().size());
        // prepareDrm reads the stored licence's time left (of 86400 s) and playback duration (3600 s)
        assertTrue(Host.runUntil(() -> host.server.sessionIds().stream().map(id -> String.valueOf(host.server.session(id)))
                .anyMatch(s -> s.matches("(?s).*licenseRemainingSec\\\\\":86[34]\\d\\d,\\\\\"playbackSec\\\\\":3600.*")), 7000));

        // The view's first child is the frame that holds the overlay among its children.
        ViewGroup frame = (ViewGroup) view.getChildAt(0);
        SubtitleView overlay = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof SubtitleView) overlay = (SubtitleView) frame.getChildAt(i);
        }
        // Copied into an effectively final variable so the lambda below can use it.
        SubtitleView shown = overlay;
        // Overlay cues appear asynchronously after ready, so this waits up to 2000 for any to be
        // set.
        assertTrue(Host.runUntil(() -> shown.getWms().length > 0, 2000));
        // The two overlay texts must be the ones stored with the download.
        assertEquals("[viewer@example.com, stand-in v1]",
                Arrays.toString(Arrays.stream(shown.getWms()).map(c -> c.text).toArray()));
        player.release();
    }

    @Test
    public void storedLicencePlaysWhileItLastsThenFailsAsExpired() throws Exception {
        // license/v1s.json gives a licence of 4 s
        JSONObject spec = new JSONObject(host.downloadSpec(Files.createTempDirectory("v1s-offline").toFile(), "otp-v1"));
        // Switches the media id to v1s and sets token parameters with only the credential and
        // content id, so no attestation key is involved.
        spec.put("dss.mid", "v1s").put("dss.lictokenparams",
                new JSONObject().put("otp", "otp-v1").put("playbackInfo", Host.contentId("v1s")).toString());
        download(spec.toString(), "v1s");
        Player player = play(new VideoPlayerView(host.activity), "v1s");
        assertTrue(events.log.toString(), Host.runUntil(() -> events.state == 3 || !events.errors.isEmpty(), 10000));
        assertEquals(3, events.state);

        player.stop();
        // Sleeps past the 4 s licence so the stored licence has expired before playing again.
        Thread.sleep(4000);
        player.setMediaItem(new PlaybackParams.PlaybackParamsBuilder().setCacheKey("v1s").build());
        assertTrue(Host.runUntil(() -> !events.errors.isEmpty(), 5000));
        // Expiry is reported as 6187, with the event log as the failure message.
        assertEquals(events.log.toString(), 6187, events.errors.get(0).errorCode);
        assertTrue(events.has("onFatalError"));
        player.release();
    }

    @Test
    public void keyWithoutUsableDownloadFails() throws Exception {
        Player player = play(new VideoPlayerView(host.activity), "never-downloaded");
        assertTrue(Host.runUntil(() -> events.errors.size() >= 1, 5000));
        // A cache key with no stored row fails with 4102.
        assertEquals(4102, events.errors.get(0).errorCode);

        // a row whose licence never arrived: no key set id
        OfflineDbAdapter.getInstance(host.activity).insertNewVdo("nokey", "/nowhere", "t", "d",
                host.downloadSpec(new File("/nowhere"), "otp-v1"), 8000);
        // The inserted row never had a key set id, so this second attempt fails with 6102 as the
        // second error.
        player.setMediaItem(new PlaybackParams.PlaybackParamsBuilder().setCacheKey("nokey").build());
        assertTrue(Host.runUntil(() -> events.errors.size() >= 2, 5000));
        assertEquals(6102, events.errors.get(1).errorCode);
        player.release();
    }
}
