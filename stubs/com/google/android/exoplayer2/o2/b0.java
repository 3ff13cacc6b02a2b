// Stand-in for ExoPlayer 2.14.2's DrmSessionManager (shrunk name o2.b0): what a media source asks for the
// keys of a protected format.
package com.google.android.exoplayer2.o2;

import com.google.android.exoplayer2.d1;

public interface b0 {
    /** The license for the format (null for clear content); failures throw x.a. */
    byte[] acquireKeys(d1 format);
}
