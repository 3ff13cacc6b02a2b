// Stand-in for ExoPlayer 2.14.2's FileDataSource (shrunk name w2.y): reads a local file (file:// URI or a
// plain path); any failure is a y.a wrapping the cause (FileNotFoundException for a missing file).
package com.google.android.exoplayer2.w2;

import java.io.FileInputStream;
import java.io.IOException;

public final class y implements n {
    @Override
    public byte[] load(q dataSpec) throws IOException {
        String path = "file".equals(dataSpec.a.getScheme()) ? dataSpec.a.getPath() : dataSpec.a.toString();
        try {
            return v.readAll(new FileInputStream(path));
        } catch (IOException e) {
            throw new a(e);
        }
    }

    /** FileDataSourceException. */
    public static final class a extends IOException {
        public a(IOException cause) {
            super(cause);
        }
    }
}
