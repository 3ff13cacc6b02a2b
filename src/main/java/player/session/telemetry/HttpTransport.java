package player.session.telemetry;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * BeatTransport over HttpURLConnection. Requests run one after another on a thread of their own,
 * so no caller waits for the network.
 */
final class HttpTransport implements BeatTransport {
  private static final int TIMEOUT_MS = 10000;

  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "HttpTransport");
    t.setDaemon(true);
    return t;
  });

  /**
   * posts the session body; the callback runs on the transport thread with the "id" of the
   * answer, or null on any failure
   */
  @Override
  public void requestSession(String endpoint, String reqBody, SessionApi.SessionIdCallback cb)
          throws MalformedURLException {
    final URL url = new URL(endpoint);
    submit(() -> {
      String sessionId = null;
      try {
        String answer = send(url, "POST", reqBody);
        sessionId = new JSONObject(answer).getString("id");
      } catch (Exception e) {
        DeviceInfo.logError("HttpTransport", Log.getStackTraceString(e));
      }
      cb.onSessionId(sessionId);
    });
  }

  /**
   * HttpURLConnection has no PATCH method, so the op array is posted with the header
   * "X-HTTP-Method-Override: PATCH". Failures are only logged.
   */
  @Override
  public void sendPatch(String endpoint, String op) throws MalformedURLException {
    final URL url = new URL(endpoint);
    submit(() -> {
      try {
        send(url, "PATCH", op);
      } catch (Exception e) {
        DeviceInfo.logError("HttpTransport", Log.getStackTraceString(e));
      }
    });
  }

  /**
   * Requests already queued still go out; later ones are dropped.
   */
  @Override
  public void close() {
    executor.shutdown();
  }

  private void submit(Runnable task) {
    try {
      executor.execute(task);
    } catch (RejectedExecutionException e) {
      DeviceInfo.logError("HttpTransport", "closed, request dropped");
    }
  }

  /**
   * @return answer body of a 2xx answer
   * @throws IOException on a failed connection or a non-2xx answer
   */
  private static String send(URL url, String method, String body) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    try {
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setRequestMethod("POST");
      if (!"POST".equals(method)) {
        conn.setRequestProperty("X-HTTP-Method-Override", method);
      }
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      conn.setDoOutput(true);

      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      conn.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(bytes);
      }

      int status = conn.getResponseCode();
      if (status < 200 || status > 299) {
        throw new IOException("HTTP " + status + " from " + url);
      }
      return readAll(conn.getInputStream());
    } finally {
      conn.disconnect();
    }
  }

  private static String readAll(InputStream in) throws IOException {
    // A 204 answer may come without a body stream.
    if (in == null) {
      return "";
    }
    try (InputStream is = in) {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
