package app.player.exo;

/**
 * Diagnostic detail of a PlayerError: where it came from, the HTTP status (-1 when none), the URL
 * concerned and a message or stack trace.
 */
public final class ErrorDetail {
    public final String type;
    public final int status;
    public final String url;
    public final String message;

    public ErrorDetail(String type, int status, String url, String message) {
        this.type = type;
        this.status = status;
        this.url = url;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{type: " + type + ", status: " + status + ", url: " + url + ", message: " + message + "}";
    }
}
