// Stand-in for ExoPlayer 2.14.2's ExoPlayerLibraryInfo: the version the stand-ins stand in for
// (VdoUtils.checkExoPlayerVersion reads VERSION by reflection).
package com.google.android.exoplayer2;

public final class ExoPlayerLibraryInfo {
    public static final String VERSION = "2.14.2";

    private ExoPlayerLibraryInfo() {
    }
}
