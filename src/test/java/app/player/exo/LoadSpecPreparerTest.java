/*
 * Makes load failures happen before playback and checks the code and HTTP status that reach the
 * listener. Also checks that tags choose between the HLS and DASH streams, and that a licence
 * request carries an attestation token until a revocation key from a licence answer has been
 * saved.
 */
package app.player.exo;

import static org.junit.Assert.*;

import android.util.Base64;

import app.media.VideoSize;
import app.player.PlaybackParams;
import app.safetynet.TokenPrefs;

import example.Host;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LoadSpecPreparer: errors before playback, the stream choice and SafetyNet attestation. */
@RunWith(RobolectricTestRunner.class)
public class LoadSpecPreparerTest extends OnlinePlayerTest {
    /**
     * Loads the item, waits for the first error and returns it as "errorCode httpStatus". The
     * recorder's errors are cleared first so that earlier failures don't count.
     */
    private String loadFailure(PlaybackParams params) {
        events.errors.clear();
        player.setMediaItem(params);
        assertTrue(Host.waitFor(() -> !events.errors.isEmpty(), 10000));
        VideoSize error = events.errors.get(0);
        // The same error must also be logged as onLoadFailed.
        assertTrue(events.has("onLoadFailed " + error));
        return error.errorCode + " " + error.httpStatus;
    }

    @Test
    public void metaAndContentIdFailuresReachTheListener() {
        // An unknown video id gets 404 from the meta path, which becomes code 5122.
        assertEquals("5122 404", loadFailure(Host.online("v0", "otp-v1").build()));
        host.server.failPath("/api/meta/v1", 503);
        // The meta path answering 503 gives 5123, and the status is passed through.
        assertEquals("5123 503", loadFailure(Host.online("v1", "otp-v1").build()));
        host.server.stop();
        // With the server stopped no answer arrives, so the status is 0 and the code is 5124.
        assertEquals("5124 0", loadFailure(Host.online("v1", "otp-v1").build()));
        // A content id that is Base64 of a JSON object with only an "id" key.
        String noVideoId = Base64.encodeToString("{\"id\":\"v1\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // This content id fails with 4101 and status -1, so no HTTP status applies.
        assertEquals("4101 -1", loadFailure(Host.online("v1", "otp-v1").setContentId(noVideoId).build()));

        // a failure posted before a stop still reaches the listener
        events.errors.clear();
        player.setMediaItem(Host.online("v1", "otp-v1").setContentId(noVideoId).build());
        // stop is called right after setMediaItem, and the failure that was already posted must
        // still be delivered.
        player.stop();
        assertTrue(Host.waitFor(() -> !events.errors.isEmpty(), 5000));
        assertEquals(4101, events.errors.get(0).errorCode);
    }

    @Test
    public void tagsFilterTheStreamTypes() {
        // "*" allows every stream type and "-dash" removes DASH, so the HLS index is fetched and
        // the DASH manifest is not.
        player.setMediaItem(Host.online("v1", "otp-v1").setTags(new String[]{"*", "-dash"}).build());
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        assertTrue(host.server.requests().contains("GET /media/v1/index.m3u8"));
        assertFalse(host.server.requests().contains("GET /media/v1/manifest.mpd"));
        // Removing both "dash" and "hlse" leaves no usable stream, which gives 1220 with no HTTP
        // status.
        assertEquals("1220 -1", loadFailure(Host.online("v1", "otp-v1").setTags(new String[]{"-dash", "-hlse"}).build()));
    }

    @Test
    public void attestationTokenRidesInTheLicenceRequestUntilARevocationKeyIsSaved() throws Exception {
        // With this mime type the licence request carries an attestationStmt (see below). The
        // plain items in PlaybackTest send none.
        PlaybackParams params = Host.online("v1", "otp-v1").setMimeType("api-key").build();
        player.setMediaItem(params);
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        String token = host.server.licenseRequests().get(0).getString("attestationStmt");
        // The token is a JWS with three dot-separated parts, and the middle part is the URL-safe
        // Base64 payload.
        String[] jws = token.split("\\.");
        assertEquals(3, jws.length);
        JSONObject payload = new JSONObject(new String(Base64.decode(jws[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        String nonce = new String(Base64.decode(payload.getString("nonce"), Base64.DEFAULT), StandardCharsets.UTF_8);
        // The decoded nonce is the otp followed by digits only.
        assertTrue(nonce, nonce.matches("otp-v1\\d+"));

        // the licence answer's reVerifyString is saved, and the next item uses it without attesting
        assertEquals("rvk-v1", TokenPrefs.getInstance().loadRevocationKey(host.activity));
        events.state = 0;
        player.setMediaItem(params);
        assertTrue(Host.waitFor(() -> events.state == 3, 10000));
        // The second licence request sends the saved key in place of a new token.
        assertEquals("rvk-v1", host.server.licenseRequests().get(1).getString("attestationStmt"));
    }
}
