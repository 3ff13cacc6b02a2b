// Stand-in for ExoPlayer 2.14.2's MediaMetadata (shrunk name j1): only named by the project's listener signatures, so it carries nothing.
package com.google.android.exoplayer2;

public final class j1 {
}
