package app.player.exo;

import android.util.Base64;

import com.google.android.exoplayer2.o2.k0;
import com.google.android.exoplayer2.o2.m0;
import com.google.android.exoplayer2.o2.n0;
import com.google.android.exoplayer2.w2.a0;
import com.google.android.exoplayer2.w2.c0;

import app.player.PlaybackParams;
import app.safetynet.SafetyNetResult;
import app.util.VdoUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends key requests to the license server through the HTTP callback it wraps. The request is
 * wrapped with VdoUtils.buildLicenseRequestBody, the answer is JSON whose "license" holds the
 * Base64 license, and the whole answer goes to the ResponseListener. A refusal answered as JSON
 * with an "errorCode" becomes a LicenseException; other failures a ResponseException. Both reach
 * the player inside the callback exception (n0).
 */
public final class LicenseCallback implements m0 {

    public enum RequestType {KEY}

    public interface ResponseListener {
        void onResponse(String response);
    }

    public static class ResponseException extends Exception {
        public final RequestType requestType;
        /** license server's own code, 0 when it gave none */
        public final int errorCode;
        public final String errorMessage;
        /** -1 when no HTTP answer arrived */
        public final int httpStatus;

        ResponseException(RequestType requestType, int errorCode, String errorMessage, int httpStatus, Throwable cause) {
            super(errorMessage, cause);
            this.requestType = requestType;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.httpStatus = httpStatus;
        }
    }

    /** A refusal by the license server, with its code and sub code. */
    public static final class LicenseException extends ResponseException {
        public final int subCode;
        public final String message;

        LicenseException(int errorCode, int subCode, String message, int httpStatus) {
            super(RequestType.KEY, errorCode, message, httpStatus, null);
            this.subCode = subCode;
            this.message = message;
        }
    }

    /** License requests are not retried: a refusal would only be repeated. */
    public static final class RetryPolicy implements c0 {
        @Override
        public int a(int dataType) {
            return 0;
        }
    }

    private final String tech;
    private final boolean wrapRequest;
    private final PlaybackParams params;
    private final SafetyNetResult sessionKey;
    private final String licenseUrl;
    private final k0 httpCallback;
    private final ResponseListener listener;

    /**
     * @param offline     true when playing from a stored key set
     * @param wrapRequest false sends the key request as it is, for requests without params
     */
    public LicenseCallback(boolean offline, boolean wrapRequest, PlaybackParams params, SafetyNetResult sessionKey,
                           String licenseUrl, k0 httpCallback, ResponseListener listener) {
        this.tech = offline ? "wv-offline" : "wv";
        this.wrapRequest = wrapRequest;
        this.params = params;
        this.sessionKey = sessionKey;
        this.licenseUrl = licenseUrl;
        this.httpCallback = httpCallback;
        this.listener = listener;
    }

    @Override
    public byte[] b(UUID uuid, byte[] keyRequest) throws n0 {
        byte[] body = keyRequest;
        String answer;
        try {
            if (wrapRequest) {
                String token = sessionKey != null ? sessionKey.getToken() : null;
                body = VdoUtils.buildLicenseRequestBody(tech, params, token, keyRequest).getBytes(StandardCharsets.UTF_8);
            }
            answer = new String(httpCallback.b(uuid, body), StandardCharsets.UTF_8);
        } catch (n0 e) {
            throw new n0(toResponseException(e.getCause()));
        } catch (JSONException | RuntimeException | java.io.UnsupportedEncodingException e) {
            throw new n0(new ResponseException(RequestType.KEY, 0, e.getMessage(), -1, e));
        }
        try {
            JSONObject json = new JSONObject(answer);
            if (listener != null) listener.onResponse(answer);
            return Base64.decode(json.getString("license"), Base64.DEFAULT);
        } catch (JSONException | IllegalArgumentException e) {
            throw new n0(new ResponseException(RequestType.KEY, 0, "bad license answer from " + licenseUrl, 200, e));
        }
    }

    private static ResponseException toResponseException(Throwable cause) {
        if (cause instanceof a0.f_2) {
            a0.f_2 refusal = (a0.f_2) cause;
            try {
                JSONObject error = new JSONObject(new String(refusal.j, StandardCharsets.UTF_8));
                if (error.has("errorCode")) {
                    return new LicenseException(error.getInt("errorCode"), error.optInt("subCode", -1),
                            error.optString("message", null), refusal.g);
                }
            } catch (JSONException | RuntimeException ignored) {
                // not a JSON refusal: reported by its HTTP status
            }
            return new ResponseException(RequestType.KEY, 0, "HTTP " + refusal.g, refusal.g, refusal);
        }
        return new ResponseException(RequestType.KEY, 0, cause != null ? cause.toString() : null, -1, cause);
    }
}
