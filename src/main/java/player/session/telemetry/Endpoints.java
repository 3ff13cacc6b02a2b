package player.session.telemetry;

/**
 * The one settings place for the meta and telemetry addresses. The system property
 * "app.endpoint.base" (for example "http://127.0.0.1:8080") replaces the default base.
 */
public final class Endpoints {
  private static final String BASE_PROPERTY = "app.endpoint.base";
  private static final String DEFAULT_BASE = "https://dev.player.example";

  private Endpoints() {}

  /**
   * @return prefix to which the video id is appended to fetch its meta
   */
  public static String metaEndpointPrefix() {
    return base() + "/api/meta/";
  }

  /**
   * @return url to which a new session is posted
   */
  public static String sessionsEndpoint() {
    return base() + "/api/sessions";
  }

  /**
   * @return prefix to which a session id is appended to patch that session
   */
  public static String sessionEndpointPrefix() {
    return base() + "/api/sessions/";
  }

  private static String base() {
    // An unset or empty property keeps the default base.
    String base = System.getProperty(BASE_PROPERTY);
    return (base == null || base.isEmpty()) ? DEFAULT_BASE : base;
  }
}
