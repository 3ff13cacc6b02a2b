// Stand-in for ExoPlayer 2.14.2's DefaultDrmSessionManager (shrunk name o2.t), built by t.b: gets the keys
// of protected formats by sending the CDM's key request through the m0 callback (retried as many extra times
// as the load error policy asks), or, after E(0, keySetId), from that stored license without a request,
// refused as x.a(n0(l0)) once its licenseDurationSec has run out.
package com.google.android.exoplayer2.o2;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.w2.c0;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class t implements b0 {
    /** Mode of E: play (from the stored license when one is given). */
    static final int MODE_PLAYBACK = 0;
    /** Mode of E: fetch an offline license. */
    static final int MODE_DOWNLOAD = 2;
    private static final int DATA_TYPE_DRM = 3;

    private final UUID uuid;
    private final j0 drm;
    private final c0 policy;
    private final Map<String, String> keyRequestParameters;
    private final m0 callback;
    private final Map<String, byte[]> licenses = new HashMap<>();
    private int mode = MODE_PLAYBACK;
    private byte[] keySetId;

    private t(UUID uuid, j0 drm, c0 policy, Map<String, String> keyRequestParameters, m0 callback) {
        this.uuid = uuid;
        this.drm = drm;
        this.policy = policy;
        this.keyRequestParameters = keyRequestParameters;
        this.callback = callback;
    }

    /** Builder. */
    public static final class b {
        private UUID uuid = s0.d;
        private j0 drm = j0.d;
        private c0 policy;
        private Map<String, String> keyRequestParameters;

        public b g(UUID uuid, j0 provider) {
            this.uuid = uuid;
            this.drm = provider;
            return this;
        }

        public b c(c0 policy) {
            this.policy = policy;
            return this;
        }

        /** Extra fields for the key request; null for none. */
        public b b(Map<String, String> keyRequestParameters) {
            this.keyRequestParameters = keyRequestParameters;
            return this;
        }

        public t a(m0 callback) {
            return new t(uuid, drm, policy, keyRequestParameters, callback);
        }
    }

    public synchronized void E(int mode, byte[] keySetId) {
        this.mode = mode;
        this.keySetId = keySetId;
        licenses.clear();
    }

    @Override
    public synchronized byte[] acquireKeys(d1 format) {
        if (format.drmScheme == null) return null;
        if (!format.drmScheme.equals(uuid) || !drm.supports(uuid)) {
            throw new x.a(new IllegalStateException("Media does not support uuid " + format.drmScheme));
        }
        String keyId = format.drmKeyId;
        if (mode == MODE_PLAYBACK && keySetId != null) {
            JSONObject stored;
            try {
                stored = drm.provideLicense(keySetId, keyId, "Failed to restore keys");
            } catch (RuntimeException e) {
                throw new x.a(e);
            }
            if (j0.licenseSecondsLeft(stored) == 0) throw new x.a(new n0(new l0()));
            return keySetId;
        }
        byte[] cached = licenses.get(keyId);
        if (cached != null && mode == MODE_PLAYBACK) return cached;

        byte[] request = drm.keyRequest(keyId, mode == MODE_DOWNLOAD ? "offline" : "streaming", keyRequestParameters);
        int attempts = 1 + (policy != null ? Math.max(0, policy.a(DATA_TYPE_DRM)) : 0);
        n0 failure = null;
        for (int i = 0; i < attempts; i++) {
            try {
                byte[] license = callback.b(uuid, request);
                drm.provideLicense(license, keyId, "Failed to handle key response");
                licenses.put(keyId, license);
                return license;
            } catch (n0 e) {
                failure = e;
            } catch (RuntimeException e) {
                throw new x.a(e);
            }
        }
        throw new x.a(failure);
    }
}
