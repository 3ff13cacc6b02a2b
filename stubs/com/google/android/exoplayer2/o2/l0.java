// Stand-in for ExoPlayer 2.14.2's KeysExpiredException (shrunk name o2.l0): the cause t gives (inside n0)
// when a stored license's licenseDurationSec has run out; the project maps it to 6187.
package com.google.android.exoplayer2.o2;

public final class l0 extends Exception {
}
