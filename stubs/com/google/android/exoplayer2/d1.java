// Stand-in for ExoPlayer 2.14.2's Format (shrunk name d1): one track's description. Fields the project
// reads: w language, v_2 bitrate, m width, h height (-1 when unknown); the rest is what the stand-ins need.
package com.google.android.exoplayer2;

import java.util.UUID;

public final class d1 {
    public final String id;
    public final String sampleMimeType;
    public final String codecs;
    public final int v_2;
    public final int m;
    public final int h;
    public final String w;
    /** DRM scheme of protected content (s0.d for Widevine), null for clear content. */
    public final UUID drmScheme;
    /** Default key id of protected content, as the manifest writes it; may be null. */
    public final String drmKeyId;

    public d1(String id, String sampleMimeType, String codecs, int bitrate, int width, int height,
              String language, UUID drmScheme, String drmKeyId) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.v_2 = bitrate;
        this.m = width;
        this.h = height;
        this.w = language;
        this.drmScheme = drmScheme;
        this.drmKeyId = drmKeyId;
    }
}
