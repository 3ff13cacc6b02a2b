// Stand-in for ExoPlayer 2.14.2's DefaultDataSourceFactory (shrunk name w2.u): data sources that load
// http(s) URIs over HTTP and anything else as a local file.
package com.google.android.exoplayer2.w2;

import android.content.Context;

public final class u implements n.a {
    private final String userAgent;

    public u(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public n a() {
        return dataSpec -> {
            String scheme = dataSpec.a.getScheme();
            boolean http = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            return (http ? new v(userAgent) : new y()).load(dataSpec);
        };
    }
}
