// Stand-in for ExoPlayer 2.14.2's DataSource (shrunk name w2.n) and its Factory (n.a): loads whole
// resources, which is all the stand-in sources need (their files are small).
package com.google.android.exoplayer2.w2;

import java.io.IOException;

public interface n {
    byte[] load(q dataSpec) throws IOException;

    interface a {
        n a();
    }
}
