package player.session.telemetry;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles session by sending telemetry data (concerning an individual session) to sessions endpoint
 */

class DefaultSessionHandler extends SessionHandler {
  private volatile Handler handler;
  private volatile HandlerThread thread;

  private String endpointUrl;
  private BeatTransport transport;
  private CoverageTracker coverageTracker;
  private boolean coverageSent = false;
  private volatile boolean closed = false;
  private JSONObject playbackInfo;
  private String userId;
  private String[] tags;
  private String techName;

  private JSONObject mediaInfo;
  private JSONObject errorInfo;
  private final ArrayList<JSONObject> beats = new ArrayList<>();
  private final ArrayList<JSONObject> events = new ArrayList<>();
  private final ArrayList<JSONObject> traces = new ArrayList<>();
  private final Map<Integer, Integer> coverage = new HashMap<>();

  /**
   * Constructor
   * @param appContext app context
   * @throws SessionException throws in case of error during session initialization
   */
  DefaultSessionHandler(Context appContext, JSONObject embedInfo, String videoId,
                        JSONObject dimensions, String refUrl, String viewer)
          throws SessionException {
    super(appContext, embedInfo, videoId, dimensions, refUrl, viewer);

    init();
  }

  /**
   * to be called when session id has been obtained
   * @param sessid session id
   */
  private void onSessionId(String sessid) {
    // With no id, the flush task is never posted. Buffered data then stays local, and close()
    // cannot send it either, because flush() needs a started session.
    if (sessid == null) {
      Log.e("DefaultSH", "sessid not obtained");
      return;
    }
    DeviceInfo.logInfo("DefaultSH", "sessid obtained = " + sessid);

    synchronized(this) {
      setSessionId(sessid);
      // flush task checks if session available, hence call it in case telemetry data is to be flushed
      handler.post(flushTask);
    }
  }

  /**
   * stores the session id and derives the endpoint url for patches from it
   */
  private synchronized void setSessionId(String sessionId) {
    // Both fields are written under this lock, so a flush holding the lock sees both the id and
    // its url, or neither.
    this.sessionId = sessionId;
    endpointUrl = Endpoints.sessionEndpointPrefix() + this.sessionId;
  }

  /**
   * inits internal members including transport
   */
  private void init() throws SessionException {
    // The thread and handler must exist before the session request goes out, because onSessionId
    // posts the flush task to this handler.
    startThread();

    try {
      transport = new HttpTransport();
      DeviceInfo.logInfo("DefaultSH", "sending " + sessionData.toString());
      // The whole session body is sent once here. Later data reaches the server only as patches to
      // the endpoint derived from the returned id.
      requestSession(sessionData.toString(), this::onSessionId);
    } catch (IOException e) {
      // may be MalformedUrlException , IO from HttpTransport
      throw new SessionException("Error creating default csh", e);
    }
  }

  private void startThread() {
    thread = new HandlerThread("DefaultSH");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * runnable to flush events
   * to be started after sess available
   */
  private final Runnable flushTask = new Runnable() {
    // This runs every 5000 ms on the handler thread until closed. The finally block reschedules
    // even after a failed flush, so one bad batch does not stop later ones.
    @Override
    public void run() {
      try {
        synchronized (DefaultSessionHandler.this) {
          // Flushing under the handler lock keeps the buffers from changing between building the
          // patch and clearing them.
          flush();
        }
      } catch(Exception e) {
        DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
      } finally {
        if (!closed) {
          handler.postDelayed(this, 5000);
        }
      }
    }
  };

  /**
   * if session is started, sends any buffered telemetry data to endpoint
   * else returns without sending
   */
  private void flush() {
    // Before the session starts, buffers keep growing and are sent together on the first flush
    // after the id arrives.
    if (!isSessionStarted()) {
      return;
    }

    String patch; // null if nothing to patch

    try {
      synchronized (this) {
        // Buffers are cleared right after the patch is built, before sending. If the send fails,
        // that batch is dropped and not retried.
        patch = buildPatch();

        // clear stats
        // session data NOT cleared, assumed unchanged
        playbackInfo = null;
        techName = null;
        userId = null;
        tags = null;
        mediaInfo = null;
        errorInfo = null;

        events.clear();
        traces.clear();
        beats.clear();
        coverage.clear();
      }
    } catch(JSONException e) {
      DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    if (patch == null) {
      return;
    }

    try {
      transport.sendPatch(endpointUrl, patch);
    } catch(IOException e) {
      DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
      // may be MalformedUrlException , IO from HttpTransport
    }
  }

  /**
   * This builds a JSON Patch op array. Scalar fields use "add" on a fixed path, and list items use
   * "add" on "/name/-", which appends to the array created in the session body. It returns null
   * when there is nothing to send, so no empty patch goes out.
   */
  private String buildPatch() throws JSONException {
    JSONArray ops = new JSONArray(); // top level array

    if (playbackInfo != null) ops.put(widevineOp(playbackInfo));
    if (mediaInfo != null) ops.put(mediaOp(mediaInfo));
    if (techName != null) ops.put(techOp(techName));
    if (userId != null) ops.put(userIdOp(userId));
    if (tags != null) ops.put(tagsOp(tags));
    if (errorInfo != null) ops.put(errorOp(errorInfo));

    if (!events.isEmpty()) {
      for (JSONObject event : events)
        ops.put(eventOp(event));
    }

    if (!traces.isEmpty()) {
      for (JSONObject trace : traces)
        ops.put(traceOp(trace));
    }

    if (!beats.isEmpty()) {
      for (JSONObject beat : beats)
        ops.put(beatOp(beat));
    }

    if (!coverage.isEmpty()) {
      // The "/coverage" object must be added once before any "replace" on
      // "/coverage/coveredArray/<i>" can apply. The init op is therefore placed ahead of the entry
      // ops in the same array, and the flag keeps it from being re-added.
      if (!coverageSent) {
        ops.put(coverageInitOp(20, coverageTracker.coveredArray()));
        coverageSent = true;
      }
      // The map keeps only the latest value per index, so repeated times in one batch collapse
      // into one replace op. Map order does not matter because each op targets its own index.
      for (Map.Entry<Integer, Integer> e : coverage.entrySet()) {
        ops.put(coverageEntryOp(e.getKey(), e.getValue()));
      }
    }

    return (ops.length() == 0) ? null : ops.toString();
  }

  private static JSONObject coverageEntryOp(int index, int value) throws JSONException {
    return new JSONObject()
            .put("op", "replace")
            .put("path", "/coverage/coveredArray/" + index)
            .put("value", value);
  }

  private static JSONObject coverageInitOp(int length, int[] coveredArray) throws JSONException {
    JSONArray ints = new JSONArray();
    for (int i : coveredArray) {
      ints.put(i);
    }

    JSONObject val = new JSONObject()
            .put("length", length)
            .put("coveredArray", ints);

    return new JSONObject()
            .put("op", "add")
            .put("path", "/coverage")
            .put("value", val);
  }

  private static JSONObject beatOp(JSONObject val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/beats/-")
            .put("value", val);
  }

  private static JSONObject techOp(String val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/tech")
            .put("value", val);
  }

  private static JSONObject widevineOp(JSONObject val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/device/cdm/widevine")
            .put("value", val);
  }

  private static JSONObject eventOp(JSONObject val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/events/-")
            .put("value", val);
  }

  private static JSONObject userIdOp(String val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/userId")
            .put("value", val);
  }

  private static JSONObject mediaOp(JSONObject val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/media")
            .put("value", val);
  }

  private static JSONObject traceOp(JSONObject val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/traces/-")
            .put("value", val);
  }

  private void requestSession(String data, SessionApi.SessionIdCallback cb) throws MalformedURLException {
    transport.requestSession(Endpoints.sessionsEndpoint(), data, cb);
  }

  private static JSONObject tagsOp(String[] val) throws JSONException {
    JSONArray arr = new JSONArray();
    for (String tag : val) {
      arr.put(tag);
    }

    return new JSONObject()
            .put("op", "add")
            .put("path", "/tags")
            .put("value", arr);
  }

  private static JSONObject errorOp(JSONObject val) throws JSONException {
    return new JSONObject()
            .put("op", "add")
            .put("path", "/error")
            .put("value", val);
  }

  /**
   * closes telemetry session (if it was started)
   * to be called when parent player closes
   * any pending data may not be saved
   * safe to call multiple times
   */
  @Override
  public synchronized void close() {
    DeviceInfo.logInfo("DefaultSH", "close");
    if (closed) {
      return;
    }

    closed = true;

    try {
      // The pending periodic run is removed, and closed is already set, so a run that is in
      // progress will not reschedule. The final flush below then sends what is left.
      handler.removeCallbacks(flushTask);
      flush();

      transport.close();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        // quitSafely lets messages that are already due finish. quit on older APIs drops
        // everything still queued.
        thread.quitSafely();
      } else {
        thread.quit();
      }
    } catch (Exception e) {
      DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
    } finally {
      // This is cleared even if closing failed. After close, the transport must not be used again.
      transport = null;
    }
  }

  /**
   * @see SessionHandler#addCoverage(int)
   */
  @Override
  public void addCoverage(int time) {
    if (closed) {
      return;
    }
    // The tracker exists only after setMedia, so coverage reported before any media is set is
    // dropped.
    if (coverageTracker == null) {
      return;
    }

    synchronized(this) {
      // Each call overwrites the value stored for that index until the next flush clears the map.
      Pair<Integer, Integer> entry = coverageTracker.entryFor(time); // entry = (index, value)
      coverage.put(entry.first, entry.second);
    }
  }

  /**
   * @see SessionHandler#addBeat(String)
   */
  @Override
  public void addBeat(String beatJson) {
    synchronized (this) {
      if (closed) {
        return;
      }
    }

    JSONObject beat;
    try {
      // The argument is parsed as JSON text. Input that fails to parse is logged and dropped
      // without affecting other beats.
      beat = new JSONObject(beatJson);
      DeviceInfo.logInfo("DefaultSH", "save beat: " + beat.toString());
    } catch (JSONException e){
      DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    // Parsing happens outside the lock so the handler thread is not held up by it. The lock is
    // taken only to append.
    synchronized (this) {
      beats.add(beat);
    }
  }

  /**
   * @see SessionHandler#addEvent(String, String)
   */
  @Override
  public void addEvent(String eventName, String eventPayload) {
    synchronized (this) {
      if (closed) {
        return;
      }
    }

    JSONObject event = new JSONObject();
    try {
      event.put("name", eventName);
      // Time is in milliseconds since the session was created, not since the media started.
      event.put("time", elapsedTime());
      if (eventPayload != null) {
        event.put("payload", eventPayload);
      }
    } catch (JSONException e) {
      DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    DeviceInfo.logDebug("DefaultSH", "save event " + eventName);

    synchronized (this) {
      events.add(event);
    }
  }

  /**
   * @see SessionHandler#setMedia(String, String, int, String[])
   */
  @Override
  public void setMedia(String id, String title, int duration, String[] techs) {
    if (closed) {
      return;
    }

    JSONArray jsonArray = new JSONArray();
    // Null techs become an empty "tech" array rather than a missing key.
    if (techs != null) { // note - techs can sometimes be null
      for (String tech : techs)
        jsonArray.put(tech);
    }

    JSONObject media = new JSONObject();
    try {
      media.put("id", id);
      media.put("title", title);
      media.put("duration", duration);
      media.put("tech", jsonArray);
    } catch (JSONException e) {
      DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    synchronized (this)  {
      this.mediaInfo = media;
      // A new tracker per media resets coverage indexing to the new duration, and its "/coverage"
      // is added again ahead of its entries; entries of the old media still pending are dropped.
      coverageTracker = new CoverageTracker(duration);
      coverageSent = false;
      coverage.clear();
    }

  }

  /**
   * @see SessionHandler#setUserIdAndTags(String, String[])
   */
  @Override
  public void setUserIdAndTags(String userId, String[] tags) {
    if (closed) {
      return;
    }

    synchronized (this) {
      // A null argument keeps whatever value is still pending. Since flush clears these, a value
      // is sent only once per set.
      if (userId != null) this.userId = userId;
      if (tags != null) this.tags = tags;
    }
  }

  /**
   * stores a drm related playback info obj which would be later used in a patch to sessions endpoint
   * @param playbackInfo playback info for the active media item
   */
  @Override
  public void setPlaybackInfo(JSONObject playbackInfo) {
    if (closed) {
      return;
    }
    synchronized (this) {
      this.playbackInfo = playbackInfo;
    }
  }

  /**
   * Sets error
   * @see SessionHandler#setError(JSONObject, String, String)
   */
  @Override
  public void setError(JSONObject errorInfo, String errorCode, String errorMsg) {
    if (closed) {
      return;
    }

    // An error is recorded twice: as an event named by errorCode in the event list, and as
    // errorInfo under "/error". A later error before the next flush replaces errorInfo but adds
    // another event.
    JSONObject event = new JSONObject();
    try {
      event.put("name", errorCode);
      event.put("time", elapsedTime());
      if (errorMsg != null) {
        event.put("payload", errorMsg);
      }
    } catch (JSONException e) {
      DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
      return;
    }

    synchronized (this) {
      events.add(event);
      this.errorInfo = errorInfo;
    }
  }

  /**
   * set tech
   * later, may be used in a patch to sessions endpoint
   * @param tech name of tech
   */
  @Override
  public void setTech(String tech) {
    if (closed) {
      return;
    }
    synchronized (this) {
      // The base field keeps the latest tech, while techName is cleared after each flush so it is
      // sent only once per change.
      this.tech = tech;
      techName = tech;
    }
  }
}
