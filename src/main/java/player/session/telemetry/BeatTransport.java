package player.session.telemetry;

import java.net.MalformedURLException;

/**
 * Transport used by the session handler: one request opens a session, then patches with JSON Patch
 * op arrays go to that session's url.
 */
interface BeatTransport {
  /**
   * requests a new session
   * callback called on passed handler's thread with session id, null on error
   * @param endpoint session endpoint
   * @param reqBody json (in string form) representing request to be sent
   * @param cb callback that handles response
   */
  void requestSession(String endpoint, String reqBody, SessionApi.SessionIdCallback cb)
          throws MalformedURLException;

  /**
   * sends the parameter string as the value of top level op array
   * @param endpoint to send to
   * @param op string representing array of json ops
   * @throws MalformedURLException if the endpoint is not a valid url
   */
  void sendPatch(String endpoint, String op) throws MalformedURLException;

  /**
   * close transport, any pending data may not be flushed
   * safe to call multiple times
   */
  void close();
}
