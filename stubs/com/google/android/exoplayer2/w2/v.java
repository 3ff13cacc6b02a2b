// Stand-in for ExoPlayer 2.14.2's DefaultHttpDataSource (shrunk name w2.v) and its Factory (v.b):
// HTTP GET, or POST when the DataSpec has a body, through HttpURLConnection.
package com.google.android.exoplayer2.w2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class v implements a0 {
    private final String userAgent;

    public v(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public byte[] load(q dataSpec) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.a.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            if (dataSpec.body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(dataSpec.body);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new f_2(code, readAll(connection.getErrorStream()), dataSpec);
            }
            return readAll(connection.getInputStream());
        } catch (d_2 e) {
            throw e;
        } catch (IOException e) {
            throw new d_2("Unable to connect to " + dataSpec.a, e, dataSpec);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** Factory. */
    public static final class b implements a0.c {
        private String userAgent;

        public b e(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public a0 a() {
            return new v(userAgent);
        }
    }
}
