// Stand-in for ExoPlayer 2.14.2's DefaultHttpDataSourceFactory (shrunk name w2.w): HTTP data sources with
// a user agent.
package com.google.android.exoplayer2.w2;

public final class w implements a0.c {
    private final String userAgent;

    public w(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public a0 a() {
        return new v(userAgent);
    }
}
