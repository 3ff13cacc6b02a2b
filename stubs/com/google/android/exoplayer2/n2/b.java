// Stand-in for ExoPlayer 2.14.2's DeviceInfo (shrunk name b): only named by the project's listener signatures, so it carries nothing.
package com.google.android.exoplayer2.n2;

public final class b {
}
