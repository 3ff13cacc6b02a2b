/*
 * Builds the initial session JSON once, in the constructor, from the caller's embed, media and
 * view details plus device, sdk and optional wrapper-toolkit sections, leaving empty beats, events
 * and traces arrays for later patches. Subclasses implement the abstract recorders and set
 * sessionId once the remote session exists; until then it is null and isSessionStarted reports
 * false. elapsedTime counts from the same startTime that is stamped into sessionInitTime.
 */
package player.session.telemetry;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles session creation, beats/event saving, error logging and data sending
 * A base class to handle any type of session handler
 * Note: Before a session is started, sessionId is null
 */
public abstract class SessionHandler {
  protected String sessionId;
  protected final long startTime;
  protected final JSONObject sessionData;
  protected String tech;

  SessionHandler(Context appContext, JSONObject embedInfo, String videoId,
                 JSONObject dimensions, String refUrl, String viewer) throws SessionException {
    startTime = System.currentTimeMillis();
    sessionData = new JSONObject();

    try {
      sessionData.put("sessionInitTime", startTime);
      // embedInfo must be non-null: a null one fails at the has check below with a
      // NullPointerException, which this catch does not wrap.
      sessionData.put("embedInfo", embedInfo);
      // A media entry with only the videoId as id is added only when embedInfo carries no
      // playbackInfo.
      if (!embedInfo.has("playbackInfo"))
        sessionData.put("media", new JSONObject().put("id", videoId));
      sessionData.put("dimensions", dimensions);
      sessionData.put("refUrl", refUrl);

      sessionData.put("platform", DeviceInfo.platformName());
      // The tech field is still null here because no subclass code has run yet, and org.json
      // removes a key put with a null value, so the initial payload carries no tech entry.
      sessionData.put("tech", tech);
      sessionData.put("viewer", viewer);

      sessionData.put("device", deviceJson(appContext));
      sessionData.put("sdk", sdkJson());

      JSONObject toolkit = toolkitJson();
      if (toolkit != null)
        sessionData.put("toolkit", toolkit);

      sessionData.put("beats", new JSONArray());
      sessionData.put("events", new JSONArray());
      sessionData.put("traces", new JSONArray());

    } catch (JSONException e) {
      DeviceInfo.logError("CSH", Log.getStackTraceString(e));
      // Any JSON failure while building aborts construction as a SessionException carrying the
      // original cause; the log call is a no-op hook.
      throw new SessionException("err", e);
    }
  }

  public abstract void close();

  public abstract void addCoverage(int time);
  public abstract void addBeat(String beatJson);
  public abstract void addEvent(String eventName, String eventPayload);
  public abstract void setMedia(String id, String title, int videoDuration, String[] tech);
  public abstract void setUserIdAndTags(String userId, String[] tags);
  public abstract void setPlaybackInfo(JSONObject playbackInfo);
  public abstract void setError(JSONObject error, String errorCode, String errorMsg);
  public abstract void setTech(String tech);

  public static JSONObject playbackState(int t, int pt, int bl, int st, int tp, int tc, double vo, boolean ib,
                                         boolean is, int bw, int fs, boolean isInView, boolean isWindowInFocus,
                                         boolean isVideoInFocus) throws JSONException {
    // Each argument is stored under a key matching its parameter name; put throws JSONException if
    // vo is NaN or infinite, which callers must handle.
    JSONObject json = new JSONObject();
    json.put("t", t);
    json.put("pt", pt);
    json.put("bl", bl);
    json.put("st", st);
    json.put("tp", tp);
    json.put("tc", tc);
    json.put("vo", vo);
    json.put("ib", ib);
    json.put("is", is);
    json.put("bw", bw);
    json.put("fs", fs);
    json.put("isInView", isInView);
    json.put("isWindowInFocus", isWindowInFocus);
    json.put("isVideoInFocus", isVideoInFocus);
    return json;
  }

  public boolean isSessionStarted() {
    return sessionId != null;
  }
  /**
   * Calculate and return time elapsed from session initialization.
   */
  public int elapsedTime() {
    // The difference is in milliseconds and cast to int, so it wraps negative after 2,147,483,647
    // ms, about 24.8 days of session time.
    return ((int)(System.currentTimeMillis() - startTime));
  }

  private static JSONObject deviceJson(Context appContext) throws JSONException {
    JSONObject deviceInfoJson = new JSONObject();
    deviceInfoJson.put("apiLevel", Build.VERSION.SDK_INT);
    deviceInfoJson.put("sdkVersion", "1.10.0");
    deviceInfoJson.put("dev", DeviceInfo.device);
    deviceInfoJson.put("man", DeviceInfo.manufacturer);
    deviceInfoJson.put("model", DeviceInfo.model);
    deviceInfoJson.put("brand", DeviceInfo.brand);
    deviceInfoJson.put("prod", DeviceInfo.product);
    deviceInfoJson.put("primaryAbi", DeviceInfo.primaryAbi());
    deviceInfoJson.put("secondaryAbi", DeviceInfo.secondaryAbi());
    deviceInfoJson.put("isDebug", DeviceInfo.isDebugBuild(appContext));
    deviceInfoJson.put("isSigned", DeviceInfo.isSigned(appContext));
    deviceInfoJson.put("vendor", DeviceInfo.installerName(appContext));

    // Device fields are nested one level down, giving {"android": {...}} under the session's
    // "device" key.
    return new JSONObject().put("android", deviceInfoJson);
  }

  private static JSONObject sdkJson() throws JSONException {
    return new JSONObject()
            .put("name", "android")
            .put("version", "1.10.0")
            .put("versionCode", 64);
  }

  /**
   * optional: return null if no toolkit
   */
  private static JSONObject toolkitJson() throws JSONException {
    WrapperInfo wrapperInfo = detectWrapper();
    // A null return makes the constructor omit the "toolkit" key instead of writing an empty
    // section.
    if (wrapperInfo == null) {
      return null;
    }
    JSONObject tkInfoJson = new JSONObject();
    tkInfoJson.put("name", wrapperInfo.type.name);
    tkInfoJson.put("version", wrapperInfo.version);
    tkInfoJson.put("versionCode", wrapperInfo.versionCode);

    return tkInfoJson;
  }

  public static class SessionException extends Exception {
    public SessionException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  private static final class WrapperInfo {
    /**
     * Each constant pairs the name reported as the toolkit name with the fully qualified
     * BuildConfig class whose presence marks that wrapper.
     */
    enum WrapperType {
      REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
      FLUTTER("flutter", "com.ralronia.flutter.vdoplayer.BuildConfig");

      private final String name;
      private final String buildConfigClass;

      WrapperType(String name, String buildConfigClass) {
        this.name = name;
        this.buildConfigClass = buildConfigClass;
      }
    }

    final WrapperType type;
    final String version;
    final int versionCode;

    WrapperInfo(WrapperType type, String version, int versionCode) {
      this.type = type;
      this.version = version;
      this.versionCode = versionCode;
    }
  }


  private static WrapperInfo detectWrapper() {
    try {
      // Wrappers are probed in declaration order and the first whose BuildConfig loads wins; a
      // failure is logged and the next is tried, and null means neither was found.
      return loadWrapper(WrapperInfo.WrapperType.REACT_NATIVE);
    } catch (Exception e) {
      DeviceInfo.logError("CSH", Log.getStackTraceString(e));
    }

    try {
      return loadWrapper(WrapperInfo.WrapperType.FLUTTER);
    } catch (Exception e) {
      DeviceInfo.logError("CSH", Log.getStackTraceString(e));
    }

    return null;
  }

  private static WrapperInfo loadWrapper(WrapperInfo.WrapperType type)
          throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
    Class<?> buildConfigClass = Class.forName(type.buildConfigClass);
    Field nameField = buildConfigClass.getField("VDO_VERSION_NAME");
    Field codeField = buildConfigClass.getField("VDO_VERSION_CODE");

    String name = (String) nameField.get(null); // exceptions are caller's responsibility
    // Unboxing throws NullPointerException if the field is null, and the cast throws
    // ClassCastException if it is not an Integer; both are runtime exceptions caught by
    // detectWrapper's catch of Exception.
    int code = (Integer) codeField.get(null);

    return new WrapperInfo(type, name, code);
  }
}
