/*
 * Pins down the observable rules of the VdoUtils helpers through their results. These are:
 * include/exclude filtering of names, packing of three indexes into one track id and back, the
 * Base64 JSON licence request body, parsing of text overlays from a JSON array with defaults, and
 * hex encoding. Each test feeds edge inputs (empty filters, field limits, null token, malformed
 * entries) and compares exact outputs.
 */
package app.util;

import static org.junit.Assert.*;

import android.util.Base64;

import app.media.TrackInfo;
import app.player.PlaybackParams;
import app.player.exo.subtitle.SubtitleCue;

import com.google.android.exoplayer2.d1;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public helpers whose rules playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class VdoUtilsTest {

    @Test
    public void filterStringsIncludesListedOrAllAndExcludesDashedNames() {
        String[] types = {"dash", "hlse", "mp4"};
        // An empty filter returns the very same array instance, not a copy, hence assertSame.
        assertSame(types, VdoUtils.filterStrings(types, new String[0]));
        // "*" includes every name and "-hlse" then removes one; the result keeps the input order.
        assertArrayEquals(new String[]{"dash", "mp4"}, VdoUtils.filterStrings(types, new String[]{"*", "-hlse"}));
        // Unknown names such as "hd" are ignored, and excluding "dash" changes nothing because
        // only "hlse" was included.
        assertArrayEquals(new String[]{"hlse"}, VdoUtils.filterStrings(types, new String[]{"hlse", "hd", "-dash"}));
        // An exclusion alone includes nothing: the result is empty, not every name but "dash".
        assertArrayEquals(new String[0], VdoUtils.filterStrings(types, new String[]{"-dash"}));
    }

    @Test
    public void trackIdsPackRendererGroupAndTrack() {
        // The id packs the first three arguments: 2 << 13 | 3 << 5 | 4 = 16384 + 96 + 4 = 16484,
        // which is what toString starts with; the fourth argument does not appear in it.
        TrackInfo track = VdoUtils.createTrack(2, 3, 4, 5, new d1("1", "video/avc", null, 800000, 640, 360, "en", null, null));
        assertEquals("[16484, type -1, en, 800000 bps, 640x360]", track.toString());
        assertEquals(2, VdoUtils.getGroupIndex(track.id));
        assertEquals(3, VdoUtils.getMidValue(track.id));
        assertEquals(4, VdoUtils.getEntryIndex(track.id));
        // Each field at its maximum: 7 << 13 | 255 << 5 | 31 = 57344 + 8160 + 31 = 65535.
        assertEquals(7 << 13 | 255 << 5 | 31, VdoUtils.packKey(7, 255, 31));
        // 256 and 32 are one past the 8-bit and 5-bit field limits; they are rejected instead of
        // spilling into the neighbouring field.
        assertThrows(IllegalArgumentException.class, () -> VdoUtils.packKey(0, 256, 0));
        assertThrows(IllegalArgumentException.class, () -> VdoUtils.packKey(0, 0, 32));
    }

    @Test
    public void licenceRequestBodyCarriesTheCredentialAndTheToken() throws Exception {
        PlaybackParams otp = PlaybackParams.create("otp-v1", "cid");
        JSONObject body = decode(VdoUtils.buildLicenseRequestBody("wv", otp, null, new byte[]{1, 2}));
        // With a null token no attestationStmt key is written, and the two bytes {1, 2} appear
        // Base64-encoded as "AQI=".
        assertEquals("{\"otp\":\"otp-v1\",\"playbackInfo\":\"cid\",\"tech\":\"wv\",\"licenseRequest\":\"AQI=\"}", body.toString());
        // A non-null token is added as attestationStmt, and empty request bytes are accepted.
        assertEquals("tok", decode(VdoUtils.buildLicenseRequestBody("wv", otp, "tok", new byte[0])).getString("attestationStmt"));
        // A null first value in PlaybackParams.create makes the builder throw rather than send a
        // body without it.
        assertThrows(IllegalArgumentException.class,
                () -> VdoUtils.buildLicenseRequestBody("wv", PlaybackParams.create(null, "cid"), null, new byte[0]));
    }

    /**
     * Base64.DEFAULT encoding breaks lines every 76 characters, so the body must contain no
     * newline before it is decoded as UTF-8 JSON.
     */
    private static JSONObject decode(String body) throws JSONException {
        assertFalse(body.contains("\n"));
        return new JSONObject(new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void overlaysAreTheRtextEntriesWithDefaults() throws Exception {
        SubtitleCue[] cues = VdoUtils.parseTextOverlays("[{\"type\":\"rtext\",\"text\":\"a\"},"
                + "{\"type\":\"image\",\"text\":\"b\"}, {\"type\":\"rtext\"}, 7,"
                + "{\"type\":\"rtext\",\"text\":\"c\",\"color\":\"0x00FF00\",\"alpha\":0.5,\"size\":9,\"interval\":100,\"skip\":2},"
                + "{\"type\":\"rtext\",\"text\":\"d\",\"color\":\"green-ish\"}]");
        // Only 3 of the 6 array items become cues: the "image" entry, the rtext without text and
        // the bare number 7 are skipped.
        assertEquals(3, cues.length);
        // Defaults when only text is given: colour -1, alpha 1.0, size 0, interval 20000, skip 0.
        assertEquals("a -1 1.0 0 20000 0", describe(cues[0]));
        // The six-digit colour "0x00FF00" gains an opaque alpha byte, giving 0xFF00FF00.
        assertEquals("c " + 0xFF00FF00 + " 0.5 9 100 2", describe(cues[1]));
        // An unparseable colour falls back to the default -1; the cue is kept rather than dropped
        // or failing the parse.
        assertEquals("d -1 1.0 0 20000 0", describe(cues[2]));
        // A top-level object instead of an array makes parsing throw JSONException.
        assertThrows(JSONException.class, () -> VdoUtils.parseTextOverlays("{}"));
    }

    private static String describe(SubtitleCue cue) {
        return cue.text + " " + cue.color + " " + cue.alpha + " " + cue.size + " " + cue.interval + " " + cue.skip;
    }

    @Test
    public void hexHasTwoLowercaseDigitsPerByte() {
        // 0x0f keeps its leading zero and the negative byte 0xa0 is not sign-extended, so each
        // byte gives exactly two digits.
        assertEquals("0fa0", VdoUtils.toHex(new byte[]{0x0f, (byte) 0xa0}));
    }
}
