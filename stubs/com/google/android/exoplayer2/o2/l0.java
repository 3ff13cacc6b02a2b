// Stand-in for ExoPlayer 2.14.2's KeysExpiredException (shrunk name o2.l0): only named by the project's
// error mapping (6187); the stand-in licenses carry no issue time, so nothing throws it.
package com.google.android.exoplayer2.o2;

public final class l0 extends Exception {
}
