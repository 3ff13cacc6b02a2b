/*
 * Fetches a meta document over HTTP GET on a fresh worker thread per call and reports the outcome
 * on the main thread. Only a 2xx answer with no exception reaches onSuccess; every other outcome
 * reaches onError with whatever status and body were obtained.
 */
package app.media.internal;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a meta document with an HTTP GET on a worker thread and answers on the main thread.
 * After cancel() no answer is delivered.
 */
public final class MetaFetcher {

    public interface Callback {
        void onSuccess(Object tag, int status, String meta);

        /** status is 0 when no HTTP answer arrived */
        void onError(Object tag, int status, String meta, Throwable exception);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel() may run on another thread than the posted delivery; nothing resets
     * it, so one cancel silences every later fetch on this instance.
     */
    private volatile boolean cancelled = false;

    public void fetch(final String url, final Object tag, final Callback callback) {
        new Thread(() -> {
            // Stays 0 when the connection fails before any HTTP answer, matching the contract of
            // onError.
            int status = 0;
            String body = null;
            Throwable failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    status = connection.getResponseCode();
                    // Statuses of 400 and above are read from the error stream, which may be null,
                    // in which case body stays null.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in != null ? readAll(in) : null;
                } finally {
                    // Disconnect runs whether or not reading succeeded.
                    connection.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                // A failure after the status was read keeps that status, so onError can get a real
                // status together with an exception.
                failure = e;
            }
            final int code = status;
            final String meta = body;
            final Throwable error = failure;
            mainHandler.post(() -> {
                // Checked at delivery time on the main thread, so a result already posted before
                // cancel() is still dropped.
                if (cancelled) return;
                // A 3xx or 404 answer goes to onError with its body; a 200 goes to onSuccess with
                // the body, which may be null.
                if (error == null && code >= 200 && code < 300) callback.onSuccess(tag, code, meta);
                else callback.onError(tag, code, meta, error);
            });
        }, "MetaFetcher").start();
    }

    public void cancel() {
        cancelled = true;
    }

    static String readAll(InputStream in) throws IOException {
        // Closes the stream once read, so callers must not use it afterwards.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
