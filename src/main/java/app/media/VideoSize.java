package app.media;

/**
 * What a listener receives with a failure: the error code, its text, and either the HTTP status
 * or a diagnostic detail.
 */
public final class VideoSize {
    public final int errorCode;
    public final String errorMessage;
    /** HTTP status, -1 when there is none */
    public final int httpStatus;
    public final String detail;

    public VideoSize(int errorCode, String errorMessage, int httpStatus) {
        this(errorCode, errorMessage, httpStatus, null);
    }

    public VideoSize(int errorCode, String errorMessage, String detail) {
        this(errorCode, errorMessage, -1, detail);
    }

    private VideoSize(int errorCode, String errorMessage, int httpStatus, String detail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.httpStatus = httpStatus;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "[" + errorCode + ", " + errorMessage + ", " + httpStatus + ", " + detail + "]";
    }
}
