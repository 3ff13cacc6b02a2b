// Stand-in for ExoPlayer 2.14.2's MediaDrmCallbackException (shrunk name o2.n0): a failed key request,
// with the failure as its cause.
package com.google.android.exoplayer2.o2;

import java.io.IOException;

public final class n0 extends IOException {
    public n0(Throwable cause) {
        super(cause);
    }
}
