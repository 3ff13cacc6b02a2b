package player.session.telemetry;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for telemetry sessions.
 */
public final class SessionApi {

  /**
   * receives the id of a requested session, null if it could not be obtained
   */
  public interface SessionIdCallback {
    void onSessionId(String sessionId);
  }

  private SessionApi() {}

  /**
   * @param context context
   * @return screen dimensions, used as the "dimensions" of a session
   */
  public static JSONObject getDeviceInfo(Context context) {
    return DeviceInfo.screenInfo(context);
  }

  /**
   * starts a session; its request goes out on a thread of the transport
   * @param context context
   * @param videoId video id the session is about
   * @param contentId playback info of the item
   * @param otp otp of the item, may be null
   * @param signature signature of the item, may be null
   * @param online false when the item plays from the offline store
   * @param dimensions see {@link #getDeviceInfo(Context)}
   * @return the session handler
   * @throws SessionHandler.SessionException if the session could not be set up
   */
  public static SessionHandler createSession(Context context, String videoId, String contentId,
                                             String otp, String signature, boolean online,
                                             JSONObject dimensions)
          throws SessionHandler.SessionException {
    JSONObject embedInfo = new JSONObject();
    try {
      // Null values leave their keys out. Without a contentId the session body names the media
      // by the videoId instead.
      embedInfo.put("playbackInfo", contentId);
      embedInfo.put("otp", otp);
      embedInfo.put("signature", signature);
      embedInfo.put("online", online);
    } catch (JSONException e) {
      throw new SessionHandler.SessionException("err", e);
    }

    return new DefaultSessionHandler(context.getApplicationContext(), embedInfo, videoId, dimensions,
            null, null);
  }
}
