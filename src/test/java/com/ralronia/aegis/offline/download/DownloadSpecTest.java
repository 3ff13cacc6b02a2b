/*
 * Checks that DownloadSpec.fromJson keeps the fixed keys in their order and adds a dss.pos entry
 * filtered down to valid positions. The resulting entries must come back unchanged after writing
 * the spec to a Parcel and rebuilding it through CREATOR.
 */
package com.ralronia.aegis.offline.download;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadSpecTest {
    /**
     * Each key gets the value "<key>-value"; the order here is the order the entries are expected
     * in.
     */
    private static final String[] KEYS = {"dss.mid", "dss.loc", "dss.type", "dss.meta", "dss.manf", "dss.lic",
            "dss.lictokenparams", "dss.dlopts"};

    private static JSONObject json(String positions) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : KEYS) json.put(key, key + "-value");
        return json.put("dss.pos", positions);
    }

    private static List<String> entries(DownloadSpec spec) {
        List<String> list = new ArrayList<>();
        for (DownloadSpec.Entry entry : spec.entries) list.add(entry.key + "=" + entry.value);
        return list;
    }

    @Test
    public void fromJsonKeepsTheEntriesInOrderAndValidPositionsAndSurvivesAParcel() throws Exception {
        // an empty location and a negative order are dropped
        DownloadSpec spec = DownloadSpec.fromJson(json("{\"h_3\":\"c.jpg\",\"h_1\":\"a.jpg\",\"h_2\":\"\",\"h_-1\":\"n.jpg\"}").toString());

        List<String> list = entries(spec);
        // Eight fixed keys plus the one dss.pos entry give 9 entries.
        assertEquals(KEYS.length + 1, list.size());
        for (int i = 0; i < KEYS.length; i++) assertEquals(KEYS[i] + "=" + KEYS[i] + "-value", list.get(i));
        JSONObject positions = new JSONObject(spec.getValue("dss.pos"));
        // Of the four positions, "h_2" (empty location) and "h_-1" (negative order) are dropped,
        // leaving 2.
        assertEquals(2, positions.length());
        assertEquals("a.jpg", positions.getString("h_1"));
        assertEquals("c.jpg", positions.getString("h_3"));

        Parcel parcel = Parcel.obtain();
        spec.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing; without it createFromParcel would start reading at the
        // end.
        parcel.setDataPosition(0);
        assertEquals(list, entries(DownloadSpec.CREATOR.createFromParcel(parcel)));
        parcel.recycle();
    }
}
