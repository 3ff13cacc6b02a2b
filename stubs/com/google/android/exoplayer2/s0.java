// Stand-in for ExoPlayer 2.14.2's C constants (shrunk name s0): the Widevine scheme UUID and the
// "unset time" value the stand-ins use.
package com.google.android.exoplayer2;

import java.util.UUID;

public final class s0 {
    /** Widevine DRM scheme. */
    public static final UUID d = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /** Unknown or unset time (ms or us). */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private s0() {
    }
}
