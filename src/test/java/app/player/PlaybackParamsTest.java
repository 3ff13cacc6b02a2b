/*
 * Writes PlaybackParams into a Parcel and reads it back through CREATOR to check that the copy
 * equals the original, for a full set of fields and for a cache-key-only item. Also checks the
 * builder: a cache key set after the stream URL makes the item live and drops the stream URL and
 * content id, create(streamUrl, contentId) matches the builder, and an empty or negative range
 * makes build throw.
 */
package app.player;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PlaybackParams parcel round trip, and the builder's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackParamsTest {

    /**
     * The one round trip both tests use, so every equality check goes through the same write and
     * read.
     */
    private static PlaybackParams roundTrip(PlaybackParams params) {
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading. Without this,
        // createFromParcel would read past the data.
        parcel.setDataPosition(0);
        PlaybackParams copy = PlaybackParams.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void everyFieldSurvivesTheParcel() {
        // Sets every builder field, with sticky false and looping true, so that a field lost in
        // the parcel shows up in the equality check below.
        PlaybackParams params = new PlaybackParams.PlaybackParamsBuilder()
                .setContentId("cid").setStreamUrl("otp").setMimeType("key").setLanguage("en")
                .setRange(10, 20).setPriority(3).setAutoPlay(false).setMuted(true).setLooping(true)
                .setMaxWidth(640).setMaxHeight(360).setTags(new String[]{"hd", "-dash"})
                .setCacheable(true).setSticky(false).build();
        PlaybackParams copy = roundTrip(params);
        // The field checks after this pin the values themselves, so a copy that equals the
        // original only through equal defaults would still fail.
        assertEquals(params, copy);
        assertEquals("otp", copy.streamUrl);
        assertEquals(20, copy.endMs);
        assertArrayEquals(new String[]{"hd", "-dash"}, copy.tags);
        assertFalse(copy.sticky);

        // A null tags array must also survive the parcel.
        PlaybackParams live = new PlaybackParams.PlaybackParamsBuilder().setCacheKey("v1").setTags(null).build();
        assertEquals(live, roundTrip(live));
        assertTrue(roundTrip(live).live);
        assertNotEquals(params, live);
    }

    @Test
    public void builderRules() {
        // The cache key comes last, so the item is live and the earlier stream URL and content id
        // come out null.
        PlaybackParams live = new PlaybackParams.PlaybackParamsBuilder().setContentId("cid").setStreamUrl("otp").setCacheKey("v1").build();
        assertTrue(live.live);
        assertNull(live.streamUrl);
        assertNull(live.contentId);
        // Here the stream URL is set after the cache key, and the item is not live.
        assertFalse(new PlaybackParams.PlaybackParamsBuilder().setCacheKey("v1").setStreamUrl("otp").build().live);
        assertEquals(PlaybackParams.create("otp", "cid"),
                new PlaybackParams.PlaybackParamsBuilder().setStreamUrl("otp").setContentId("cid").build());
        // A range whose start equals its end (500 to 500) is rejected when build runs.
        PlaybackParams.PlaybackParamsBuilder builder = new PlaybackParams.PlaybackParamsBuilder().setRange(500, 500);
        assertThrows(IllegalArgumentException.class, builder::build);
        // setRange(-1, 10) runs when the method reference is formed, before assertThrows, so only
        // build runs inside it. A negative start is rejected as well.
        assertThrows(IllegalArgumentException.class, builder.setRange(-1, 10)::build);
    }
}
