// Stand-in for ExoPlayer 2.14.2's TrackSelection (shrunk name v2.k_2): l() is the selected group.
package com.google.android.exoplayer2.v2;

import com.google.android.exoplayer2.t2.y0;

public interface k_2 {
    y0 l();
}
