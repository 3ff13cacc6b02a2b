/*
 * Uses the view's player to make the licence and manifest requests fail and checks the fatal error
 * code and message that reach the listener. A media failure after ready must arrive as a non-fatal
 * onError. The licence answer's annotation must appear as two overlay texts that hide and move on
 * a timer until release clears them.
 */
package app.player.exo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import app.media.TrackInfo;
import app.media.VideoSize;
import app.player.PlaybackParams;
import app.player.exo.subtitle.SubtitleCue;
import app.player.exo.subtitle.SubtitleView;

import example.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mapError's DRM and manifest paths, and the licence answer's overlay text. */
@RunWith(RobolectricTestRunner.class)
public class VdoDashPlayerTest extends OnlinePlayerTest {
    /**
     * Loads the item, waits for the first error, checks that it is logged as fatal and that the
     * state never reached 3, and returns "errorCode errorMessage".
     */
    private String fatal(PlaybackParams params) {
        events.errors.clear();
        player.setMediaItem(params);
        assertTrue(Host.waitFor(() -> !events.errors.isEmpty(), 10000));
        VideoSize error = events.errors.get(0);
        assertTrue(events.has("onFatalError [" + error.errorCode));
        assertNotEquals(3, events.state);
        return error.errorCode + " " + error.errorMessage;
    }

    @Test
    public void licenceAndManifestFailuresAreMapped() {
        // A wrong otp gives 2033, and the message names the video.
        assertEquals("2033 otp or signature not accepted for video v1", fatal(Host.online("v1", "otp-wrong").build()));
        host.server.failPath("/api/license", 503);
        // The licence path answering 503 gives 5152.
        assertEquals("5152 License server error", fatal(Host.online("v1", "otp-v1").build()));
        host.server.failPath("/media/v1/manifest.mpd", 404);
        // The manifest path answering 404 gives 5132.
        assertEquals("5132 Manifest request refused", fatal(Host.online("v1", "otp-v1").build()));
    }

    @Test
    public void mediaFailureAfterReadyIsNonFatal() {
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        // Fails the 720 media file only after the item is ready.
        host.server.failPath("/media/v1/v1_720.mp4", 404);
        // Choosing the second source makes the player request that failing file.
        player.setSources(new TrackInfo[]{player.getSources()[1]});
        assertTrue(Host.waitFor(() -> !events.errors.isEmpty(), 10000));
        assertTrue(events.log.toString(), events.has("onError [5112, Media request refused"));
        // The error comes as onError 5112 and never as onFatalError.
        assertFalse(events.has("onFatalError"));
    }

    @Test
    public void annotationCodeShowsAsMovingOverlayText() {
        // The overlay is the second child of the view's first child.
        SubtitleView overlay = (SubtitleView) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        player.setMediaItem(Host.online("v1", "otp-v1").build());
        // The licence answer yields two overlay entries.
        assertTrue(Host.waitFor(() -> overlay.getWms().length == 2, 10000));
        SubtitleCue cue = overlay.getWms()[0];
        assertEquals("viewer@example.com", cue.text);
        assertEquals("stand-in v1", overlay.getWms()[1].text);
        assertEquals(0xFFFFFF00, cue.color);
        assertEquals(0.8, cue.alpha, 0);
        assertEquals(12, cue.size);
        assertEquals(5000, cue.interval);
        // Skip 1 means one hidden interval between shown ones.
        assertEquals(1, cue.skip);

        // shown one interval, hidden the next (skip 1), then shown again at another place
        float[] place = overlay.getPlace(0).clone();
        // Moves the main looper's clock forward by one interval of 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(overlay.isShown(0));
        // While hidden, the entry has no place.
        assertNull(overlay.getPlace(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(overlay.isShown(0));
        // When shown again the entry sits at a different place from before.
        assertFalse(java.util.Arrays.equals(place, overlay.getPlace(0)));

        view.release();
        // release removes every overlay entry.
        assertEquals(0, overlay.getWms().length);
    }
}
