// Stand-in for ExoPlayer 2.14.2's OfflineLicenseHelper (shrunk name o2.o0): c(format) fetches an offline
// license whose bytes are the key set id; d(keySetId) gives (license seconds left, playbackDurationSec) of it.
package com.google.android.exoplayer2.o2;

import android.media.MediaDrm;
import android.util.Pair;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.w2.a0;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class o0 {
    private final t sessionManager;

    public o0(t sessionManager, z.a eventDispatcher) {
        this.sessionManager = sessionManager;
    }

    /** A helper for Widevine licenses from licenseUrl. */
    public static o0 e(String licenseUrl, a0.c dataSourceFactory, z.a eventDispatcher) {
        return new o0(new t.b().a(new k0(licenseUrl, false, dataSourceFactory)), eventDispatcher);
    }

    public synchronized byte[] c(d1 format) {
        sessionManager.E(t.MODE_DOWNLOAD, null);
        return sessionManager.acquireKeys(format);
    }

    public synchronized Pair<Long, Long> d(byte[] keySetId) {
        try {
            JSONObject license = new JSONObject(new String(keySetId, StandardCharsets.UTF_8));
            return Pair.create(j0.licenseSecondsLeft(license), license.getLong("playbackDurationSec"));
        } catch (JSONException | RuntimeException e) {
            throw new x.a(new MediaDrm.MediaDrmStateException(0, "Failed to restore keys"));
        }
    }

    /** Releases the helper; the stand-in holds no DRM resources. */
    public void i() {
    }
}
