// Stand-in for ExoPlayer 2.14.2's HttpDataSource (shrunk name w2.a0): its Factory (c), its IOException
// (d_2, field f = the DataSpec) and the refusal with an HTTP status (f_2: g = status, j = answer body).
package com.google.android.exoplayer2.w2;

import java.io.IOException;

public interface a0 extends n {
    interface c extends n.a {
        @Override
        a0 a();
    }

    class d_2 extends IOException {
        public final q f;

        public d_2(String message, IOException cause, q dataSpec) {
            super(message, cause);
            this.f = dataSpec;
        }
    }

    final class f_2 extends d_2 {
        public final int g;
        public final byte[] j;

        public f_2(int responseCode, byte[] responseBody, q dataSpec) {
            super("Response code: " + responseCode, null, dataSpec);
            this.g = responseCode;
            this.j = responseBody;
        }
    }
}
