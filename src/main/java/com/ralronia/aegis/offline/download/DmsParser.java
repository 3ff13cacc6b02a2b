/*
 * Turns a JSON string into a DmsInfo. The string's dmsIds value is read as a string and parsed
 * again as an object. Gaps are filled with defaults: with no dmsIds, or no manf or pos inside it,
 * the id is -1, and a missing aud or vid gives an empty array. parse reparses the stored string on
 * every call.
 */
package com.ralronia.aegis.offline.download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmsParser {
    private final String json;

    public DmsParser(String dmsJson) {
        this.json = dmsJson;
    }

    private static long[] toLongArray(JSONArray array) throws JSONException {
        // optJSONArray gives null for a missing or non-array key, and that becomes an empty array
        // here; a non-numeric element makes getLong throw JSONException.
        if (array == null) return new long[0];

        long[] values = new long[array.length()];
        for (int i = 0; i < array.length(); i++) {
            values[i] = array.getLong(i);
        }
        return values;
    }


    public DmsInfo parse() throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject dmsIdJson;
        if (jsonObject.has("dmsIds")) {
            dmsIdJson = new JSONObject(jsonObject.getString("dmsIds"));
        } else {
            dmsIdJson = new JSONObject();
        }
        long manfId = dmsIdJson.optLong("manf", -1);

        JSONArray posJson = dmsIdJson.optJSONArray("pos");
        long[] pos = toLongArray(posJson);
        // Only the first poster id is kept, so [9, 4] gives 9.
        long posId = pos.length == 0 ? -1 : pos[0];

        JSONArray audJson = dmsIdJson.optJSONArray("aud");
        long[] audIds = toLongArray(audJson);

        JSONArray vidJson = dmsIdJson.optJSONArray("vid");
        long[] vidIds = toLongArray(vidJson);

        return new DmsInfo(manfId, posId, audIds, vidIds);
    }
}
