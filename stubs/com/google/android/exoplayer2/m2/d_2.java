// Stand-in for ExoPlayer 2.14.2's DecoderCounters (shrunk name d_2): only named by the project's listener signatures, so it carries nothing.
package com.google.android.exoplayer2.m2;

public final class d_2 {
}
