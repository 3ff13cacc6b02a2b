// Stand-in for ExoPlayer 2.14.2's HttpMediaDrmCallback (shrunk name o2.k0): POSTs the key request bytes as
// they are to its URL and gives the answer on 2xx; otherwise n0 with the w2.a0.f_2 (status, body) or the
// IOException. Key requests carry no URL of their own, so forceDefaultUrl changes nothing.
package com.google.android.exoplayer2.o2;

import android.net.Uri;

import com.google.android.exoplayer2.w2.a0;
import com.google.android.exoplayer2.w2.q;

import java.io.IOException;
import java.util.UUID;

public final class k0 implements m0 {
    private final String url;
    private final a0.c dataSourceFactory;

    public k0(String url, boolean forceDefaultUrl, a0.c dataSourceFactory) {
        this.url = url;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public byte[] b(UUID uuid, byte[] keyRequest) throws n0 {
        try {
            return dataSourceFactory.a().load(new q(Uri.parse(url), keyRequest));
        } catch (IOException e) {
            throw new n0(e);
        }
    }
}
