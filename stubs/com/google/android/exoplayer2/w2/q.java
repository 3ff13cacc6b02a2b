// Stand-in for ExoPlayer 2.14.2's DataSpec (shrunk name w2.q): what to load, the URI (a) and, for a POST,
// the body.
package com.google.android.exoplayer2.w2;

import android.net.Uri;

public final class q {
    public final Uri a;
    /** Request body; null for a GET. */
    public final byte[] body;

    public q(Uri uri) {
        this(uri, null);
    }

    public q(Uri uri, byte[] body) {
        this.a = uri;
        this.body = body;
    }

    @Override
    public String toString() {
        return String.valueOf(a);
    }
}
