// Stand-in for ExoPlayer 2.14.2's Metadata (shrunk name a): only named by the project's listener signatures, so it carries nothing.
package com.google.android.exoplayer2.r2;

public final class a {
}
