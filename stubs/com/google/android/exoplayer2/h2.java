// Stand-in for ExoPlayer 2.14.2's Timeline (shrunk name h2): only named by the project's listener signatures, so it carries nothing.
package com.google.android.exoplayer2;

public final class h2 {
}
