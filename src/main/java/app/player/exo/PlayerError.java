/*
 * Immutable value for a playback failure: a numeric code, its text, and an ErrorDetail giving
 * context.
 */
package app.player.exo;

public final class PlayerError {
    public final int errorCode;
    public final String errorMessage;
    public final ErrorDetail errorDetails;
    public PlayerError(int errorCode, String errorMessage, ErrorDetail errorDetails) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }
}
