package com.ralronia.aegis.offline.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download identifiers: OfflineDbAdapter writes them piece by piece (read-modify-write of one
 * JSON column), AssetDownloadStep and ProgressUpdater read them back through DmsParser.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDbAdapterTest {

    private static DmsInfo info(long manf, long pos, long[] aud, long[] vid) {
        return new DmsInfo(manf, pos, aud, vid);
    }

    private static void assertStored(DmsInfo expected, OfflineDbAdapter store, String mediaId) throws JSONException {
        String stored = store.getDlIdentifiers(mediaId);
        assertEquals(stored, expected, new DmsParser(stored).parse());
    }

    @Test
    public void eachIdentifierSetterKeepsTheOthersAndANewRowStartsOver() throws Exception {
        OfflineDbAdapter store = OfflineDbAdapter.getInstance(RuntimeEnvironment.getApplication());
        // the adapter is process-wide, so the ids here are used by no other test
        assertTrue(store.insertNewVdo("ids-1", "/d", "t", "d", "{}", 1000));
        assertStored(info(-1, -1, new long[0], new long[0]), store, "ids-1");

        assertTrue(store.setManufacturerId(4, "ids-1"));
        assertTrue(store.setPosIds(new long[]{9, 10}, "ids-1"));
        assertTrue(store.setAudioIds(new long[]{5, 6}, "ids-1"));
        assertTrue(store.setVidIds(new long[]{7}, "ids-1"));
        assertTrue(store.setAudioIds(new long[]{8}, "ids-1"));
        assertTrue(store.setKeyId("ks", "ids-1"));
        // only the first position id is read
        assertStored(info(4, 9, new long[]{8}, new long[]{7}), store, "ids-1");

        // downloading again replaces the row: nothing enqueued, no key set
        assertTrue(store.insertNewVdo("ids-1", "/d", "t", "d", "{}", 1000));
        assertStored(info(-1, -1, new long[0], new long[0]), store, "ids-1");
        assertFalse(store.hasKeyId("ids-1"));

        // no row: nothing written, nothing created
        assertFalse(store.setVidIds(new long[]{1}, "ids-none"));
        assertNull(store.getDlIdentifiers("ids-none"));
    }

    @Test
    public void dmsParserReadsIdsStoredAsObjectOrStringAndRejectsBrokenJson() throws Exception {
        assertEquals(info(3, 1, new long[]{2}, new long[0]),
                new DmsParser("{\"dmsIds\":\"{\\\"manf\\\":3,\\\"pos\\\":[1],\\\"aud\\\":[2]}\"}").parse());
        assertEquals(info(-1, -1, new long[0], new long[0]), new DmsParser("{\"other\":1}").parse());
        try {
            new DmsParser("{\"dmsIds\":{\"aud\":[\"x\"]}}").parse();
            fail();
        } catch (JSONException expected) {
            // AssetDownloadStep and ProgressUpdater turn this into 1040
        }
    }
}
