/*
 * Obtains an attestation token and delivers it, or a PlayerError, through the Callback on the
 * thread that called start. start runs an availability check first. When the check returns 0,
 * start reuses a revocation key stored by TokenPrefs if one exists; otherwise it submits a
 * nonce-and-time payload with the API key and registers this object as both the success and
 * failure listener. Every outcome is posted through the Handler that start creates, so start must
 * run before either listener fires.
 */
package app.safetynet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.media.internal.ErrorCodes;
import app.player.exo.ErrorDetail;
import app.player.exo.PlayerError;
import app.util.VdoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Helper class to obtain SafetyNet attestation
 */
public final class SafetyNetHandler implements f.a.a.a.g.b<f.a.a.a.e.d_2>,
        f.a.a.a.g.a {

    /**
     * Both methods run on the Looper of the thread that called start, because every dispatch is
     * posted through handler.
     */
    public interface Callback {
        void onResult(SafetyNetResult result);
        void onError(PlayerError error);
    }

    private final Context context;
    private final String apiKey;
    private final String nonce;

    private Callback callback;
    private Handler handler;

    public SafetyNetHandler(Context context, String apiKey, String nonce) {
        this.context = context;
        this.apiKey = apiKey;
        this.nonce = nonce;
    }

    /*
     * Method that initiates the SafetyNet calls
     */
    public void start(Callback callback) {

        // Captures the caller's Looper, so start must be called from a thread that has one.
        handler = new Handler(Looper.myLooper());
        this.callback = callback;

        // Any value other than 0 skips the request and reports error 1271.
        if (f.a.a.a.b.d_2.k().e(context) == 0) {
            // A stored key short-circuits attestation: the result carries a null signature, so
            // getToken returns the key.
            String revocationKey = TokenPrefs.getInstance().loadRevocationKey(context);
            if (revocationKey == null)
                requestAttestation();
            else
                postResult(new SafetyNetResult(null, revocationKey));
        } else {
            ErrorDetail errorDetail = new ErrorDetail(
                "SafetyNet", -1, null, "not available");
            PlayerError error = new PlayerError(
                    1271,
                    ErrorCodes.name(1271),
                    errorDetail);
            postError(error);
        }
    }

    private void requestAttestation() {
        final byte[] requestPayload = buildRequestPayload();
        f.a.a.a.g.d_2<f.a.a.a.e.d_2> task =
                f.a.a.a.e.c.a(context).j(requestPayload, this.apiKey);
        task.c(this);
        task.a(this);
    }

    private void dispatchError(PlayerError error) {
        // Holding this object's monitor keeps result and error dispatches from interleaving.
        synchronized (this) {
            if (callback != null)
                callback.onError(error);
        }
    }

    private void dispatchResult(SafetyNetResult result) {
        synchronized (this) {
            if (callback != null)
                callback.onResult(result);
        }
    }

    private void postError(final PlayerError error) {
        // Posting means the callback runs after start returns, even when the listener fires on
        // another thread.
        handler.post(() -> dispatchError(error));
    }

    private void postResult(final SafetyNetResult result) {
        handler.post(() -> dispatchResult(result));
    }

    /*
     * Request body to call SN attestation API. Every call requires
     * nonce:
     * 1. Nonce is passed to the API to request the attestation.
     * SafetyNet embeds it within the attestation.
     * 2. Timestamp which is current time in ms
     */
    private byte[] buildRequestPayload() {
        // The nonce bytes are followed directly by the decimal millisecond time, with no
        // separator. For example, nonce "abc" at time 123 gives the bytes of "abc123".
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bos.write(nonce.getBytes("UTF8"));
            bos.write(String.valueOf(System.currentTimeMillis())
                    .getBytes("UTF8"));
        } catch (IOException ex) {
            return null;
        }

        return bos.toByteArray();
    }

    /*
     * Method call in case of failure
     */
    @Override
    public void b(Exception e) {
        VdoUtils.logError("SNHandler", Log.getStackTraceString(e));

        String stackTrace;
        // For exceptions of type b, the numeric code from a() is prefixed to the trace. For
        // example, code 7 gives "Code 7, " followed by the trace.
        if (e instanceof com.google.android.gms.common.api.b)
            stackTrace = "Code " + ((com.google.android.gms.common.api.b) e).a()
                    + ", " + Log.getStackTraceString(e);
        else
            stackTrace = Log.getStackTraceString(e);

        ErrorDetail errorDetail = new ErrorDetail(
                "SafetyNet", -1, null, stackTrace);
        PlayerError error = new PlayerError(
                1270,
                ErrorCodes.name(1270),
                errorDetail);
        // Failures of the request map to 1270, distinct from the 1271 used when the check in start
        // fails.
        postError(error);
    }

    /*
     * Method call in case of success
     */
    @Override
    public void a(f.a.a.a.e.d_2 result) {
        String jwsResult = result.c();
        postResult(new SafetyNetResult(jwsResult, null));
    }
}
