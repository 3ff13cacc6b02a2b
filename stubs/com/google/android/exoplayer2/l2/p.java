// Stand-in for ExoPlayer 2.14.2's AudioAttributes (shrunk name p): only named by the project's listener signatures, so it carries nothing.
package com.google.android.exoplayer2.l2;

public final class p {
}
