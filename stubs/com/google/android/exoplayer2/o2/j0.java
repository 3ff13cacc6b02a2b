// Stand-in for ExoPlayer 2.14.2's FrameworkMediaDrm (shrunk name o2.j0), j0.d being its provider: the
// content decryption module. It knows Widevine only; a key request is UTF-8 JSON
// {"keyIds": [kid], "type": "streaming"|"offline"} and a license is UTF-8 JSON holding "keyIds",
// "licenseDurationSec" and "issuedAtMs" (the server's clock when it issued the license).
package com.google.android.exoplayer2.o2;

import android.media.MediaDrm;

import com.google.android.exoplayer2.s0;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class j0 {
    public static final j0 d = new j0();

    private j0() {
    }

    boolean supports(UUID scheme) {
        return s0.d.equals(scheme);
    }

    byte[] keyRequest(String keyId, String type, Map<String, String> parameters) {
        try {
            JSONObject request = new JSONObject();
            JSONArray keyIds = new JSONArray();
            if (keyId != null) keyIds.put(keyId);
            request.put("keyIds", keyIds);
            request.put("type", type);
            if (parameters != null) {
                for (Map.Entry<String, String> parameter : parameters.entrySet()) request.put(parameter.getKey(), parameter.getValue());
            }
            return request.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to get key request", e);
        }
    }

    /** Seconds of the license's licenseDurationSec left by this machine's clock, never below 0. */
    static long licenseSecondsLeft(JSONObject license) {
        long elapsedSec = (System.currentTimeMillis() - license.optLong("issuedAtMs")) / 1000;
        return Math.max(0, license.optLong("licenseDurationSec") - elapsedSec);
    }

    /** Takes a license for keyId; one that is not JSON or lacks the key fails with the given message. */
    JSONObject provideLicense(byte[] license, String keyId, String failure) {
        try {
            JSONObject json = new JSONObject(new String(license, StandardCharsets.UTF_8));
            JSONArray keyIds = json.getJSONArray("keyIds");
            for (int i = 0; i < keyIds.length(); i++) {
                if (keyIds.getString(i).equalsIgnoreCase(keyId)) return json;
            }
            if (keyId == null) return json;
        } catch (JSONException | RuntimeException ignored) {
            // reported below
        }
        throw new MediaDrm.MediaDrmStateException(0, failure);
    }
}
