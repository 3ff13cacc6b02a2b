// Stand-in for ExoPlayer 2.14.2's MediaDrmCallback (shrunk name o2.m0): sends a key request, gives the
// license.
package com.google.android.exoplayer2.o2;

import java.util.UUID;

public interface m0 {
    byte[] b(UUID uuid, byte[] keyRequest) throws n0;
}
