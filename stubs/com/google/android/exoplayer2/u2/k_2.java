// Stand-in for ExoPlayer 2.14.2's TextOutput (shrunk name u2.k_2): receives the cues on show, an empty
// list when none is.
package com.google.android.exoplayer2.u2;

import java.util.List;

public interface k_2 {
    void F(List<c> cues);
}
