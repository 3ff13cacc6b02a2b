// Stand-in for ExoPlayer 2.14.2's ParserException (shrunk name p1): a manifest or playlist that cannot be read.
package com.google.android.exoplayer2;

import java.io.IOException;

public class p1 extends IOException {
    public p1(String message) {
        super(message);
    }

    public p1(String message, Throwable cause) {
        super(message, cause);
    }
}
