// Stand-in for ExoPlayer 2.14.2's MediaSource (shrunk name t2.g0): n(handler, listener) registers a load
// listener. The other methods are the stand-in player's side: it calls them on its loading thread.
package com.google.android.exoplayer2.t2;

import android.os.Handler;

import com.google.android.exoplayer2.d1;

import java.io.IOException;
import java.util.List;

public interface g0 {
    /** MediaPeriodId. */
    final class a {
    }

    void n(Handler handler, i0 listener);

    /** Reads the manifest (or what else describes the media) and gives its track groups. */
    z0 prepareSource() throws IOException;

    /** Duration in microseconds after prepareSource, s0.TIME_UNSET when unknown. */
    long durationUs();

    /** Media time (microseconds) at which the playback window starts. */
    default long offsetUs() {
        return 0;
    }

    /**
     * Loads what the selected formats need (media files, subtitles, keys). Formats from other sources
     * are ignored. DRM failures come as o2.x.a.
     */
    void loadSelected(List<d1> formats) throws IOException;
}
