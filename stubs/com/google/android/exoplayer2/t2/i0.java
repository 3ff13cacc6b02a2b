// Stand-in for ExoPlayer 2.14.2's MediaSourceEventListener (shrunk name i0): load events of a media source, no-op defaults.
package com.google.android.exoplayer2.t2;

import java.io.IOException;

public interface i0 {
    default void P(int windowIndex, g0.a mediaPeriodId, z loadEventInfo, c0 mediaLoadData) {}
    default void U(int windowIndex, g0.a mediaPeriodId, z loadEventInfo, c0 mediaLoadData) {}
    default void i0(int windowIndex, g0.a mediaPeriodId, z loadEventInfo, c0 mediaLoadData, IOException error, boolean wasCanceled) {}
    default void w(int windowIndex, g0.a mediaPeriodId, c0 mediaLoadData) {}
    default void x(int windowIndex, g0.a mediaPeriodId, z loadEventInfo, c0 mediaLoadData) {}
    default void z(int windowIndex, g0.a mediaPeriodId, c0 mediaLoadData) {}
}
