/*
 * Plays DRM-protected DASH content through the ExoPlayer library on top of AbstractExoPlayer.
 * onPrepare reads the load request's metadata JSON and extras into the title, duration, subtitle
 * tracks, manifest location and license base URL, and for live requests a stored key set; it then
 * posts either an error message or a prepare message to the handler. createMediaSource and
 * prepareDrm read those fields later, and stop clears them. mapError turns playback failures into
 * numeric codes by walking exception types and causes. License server responses come back through
 * handleLicenseResponse, which feeds subtitles, a revocation key and stats tags.
 */
package app.player.exo;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.o2.j0;
import com.google.android.exoplayer2.o2.k0;
import com.google.android.exoplayer2.o2.l0;
import com.google.android.exoplayer2.o2.n0;
import com.google.android.exoplayer2.o2.o0;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.t2.g0;
import com.google.android.exoplayer2.t2.i0;
import com.google.android.exoplayer2.t2.m;
import com.google.android.exoplayer2.t2.w0;
import com.google.android.exoplayer2.x0;

import app.media.MediaInfo;
import app.media.internal.BitrateEstimator;
import app.media.internal.ErrorCodes;
import app.util.VdoUtils;
import player.session.telemetry.SessionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class VdoDashPlayer extends AbstractExoPlayer {
    /**
     * Built once and shared by every instance. It accepts cookies only from the server that set
     * them.
     */
    private final static CookieManager cookieManager;
    /**
     * A local file path when session.params.live is true; otherwise a URL taken from the stream
     * metadata.
     */
    private String mpdUrl;
    /**
     * Handed to both DRM source builders as their host URL, and used by prepareDrm for the key
     * query.
     */
    private String baseUrl;
    /**
     * Decoded from the ext_k extra. It is set only on the live branch of onPrepare, and stop
     * clears it.
     */
    private byte[] keyBytes;
    /**
     * Bound once to handleLicenseResponse in the constructor, and passed only to the licensed
     * source's LicenseCallback.
     */
    private LicenseCallback.ResponseListener licenseResponseListener;
    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    public VdoDashPlayer(Context context, SurfaceView surfaceView, SessionHandler sessionHandler) {
        super(context, surfaceView, sessionHandler);
        this.licenseResponseListener = this::handleLicenseResponse;
    }
    /**
     * Maps MediaCodec.CryptoException error codes one to one onto player codes. Any other code
     * falls through to 6196.
     */
    private static int mapCryptoExceptionCode(MediaCodec.CryptoException cryptoException) {
        switch (cryptoException.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }
    /**
     * Only an exception of type w2.y.a has its cause chain walked, down to the root. A
     * FileNotFoundException anywhere in that chain gives 5161; everything else gives 5160.
     */
    private int mapSourceErrorCode(Exception exception) {
        if (exception instanceof com.google.android.exoplayer2.w2.y.a) {
            for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
                if (cause instanceof FileNotFoundException) return 5161;
            }
        }
        return 5160;
    }
    /**
     * Pairs a code with its ErrorCodes description, so DRM mapping returns code and text together.
     */
    private static Pair<Integer, String> errorPair(int code) {
        return Pair.create(code, ErrorCodes.describe(code));
    }
    /**
     * Classifies a DRM session exception by its direct cause. The checks run in order and the
     * first match wins; a null or unmatched cause gives 1250. Each SDK_INT test sits before its
     * instanceof, so a framework exception class is only checked on API levels that define it.
     */
    private static Pair<Integer, String> mapDrmErrorPair(com.google.android.exoplayer2.o2.x.a exception) {
        Throwable cause = exception.getCause();
        if (cause == null) {
            return errorPair(1250);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cause instanceof NotProvisionedException) {
            return errorPair(1253);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && cause instanceof ResourceBusyException) {
            return errorPair(6161);
        }
        // An n0 cause is unwrapped one more level. For a LicenseCallback.ResponseException the
        // code depends on whether the failed request was a key request. For example, a cause of
        // type f_2 whose field g is 404 gives 2005 for a key request and 6178 for any other
        // request. Without such a cause, a plain IOException is handled next, then a positive
        // server errorCode, then the exception's own httpStatus, which is bucketed the same way.
        if (cause instanceof n0) {
            Throwable returnCause = cause.getCause();
            if (returnCause instanceof l0) {
                return errorPair(6187);
            }
            if (returnCause instanceof LicenseCallback.ResponseException) {
                LicenseCallback.ResponseException licenseException = (LicenseCallback.ResponseException) returnCause;
                boolean isKeyRequest = (licenseException.requestType == LicenseCallback.RequestType.KEY);
                Throwable licenseCause = returnCause.getCause();
                if (licenseCause instanceof com.google.android.exoplayer2.w2.a0.f_2) {
                    int httpStatus = ((com.google.android.exoplayer2.w2.a0.f_2) licenseCause).g;
                    if (httpStatus >= 400 && httpStatus < 500) {
                        return isKeyRequest ? errorPair(2005) : errorPair(6178);
                    } else if (httpStatus >= 500 && httpStatus < 600) {
                        return isKeyRequest ? errorPair(5152) : errorPair(6179);
                    } else {
                        return isKeyRequest ? errorPair(5150) : errorPair(6177);
                    }
                } else if (licenseCause instanceof IOException) {
                    return isKeyRequest ? errorPair(5151) : errorPair(6177);
                } else if (licenseException.errorCode > 0) {
                    // The server-supplied code and message pass through unchanged.
                    return Pair.create(licenseException.errorCode, licenseException.errorMessage);
                } else {
                    int httpStatus = licenseException.httpStatus;
                    if (httpStatus >= 400 && httpStatus < 500) {
                        return isKeyRequest ? errorPair(2005) : errorPair(6178);
                    } else if (httpStatus >= 500 && httpStatus < 600) {
                        return isKeyRequest ? errorPair(5152) : errorPair(6179);
                    } else {
                        return isKeyRequest ? errorPair(5150) : errorPair(6177);
                    }
                }
            }
            return errorPair(1250);
        }
        if (cause instanceof MediaCryptoException) {
            return errorPair(6163);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cause instanceof DeniedByServerException) {
            return errorPair(6164);
        }
        // This exception type is told apart only by substrings of its message. A null message, or
        // one that matches no phrase, gives 6156.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cause instanceof MediaDrm.MediaDrmStateException) {
            String message = cause.getMessage();
            if (message != null && message.contains("Failed to get provision request")) {
                return errorPair(6176);
            } else if (message != null && message.contains("Failed to handle provision response")) {
                return errorPair(6181);
            } else if (message != null && message.contains("Failed to get key request")) {
                return errorPair(6166);
            } else if (message != null && message.contains("Failed to handle key response")) {
                return errorPair(6172);
            } else if (message != null && message.contains("Failed to restore keys")) {
                return errorPair(6186);
            } else {
                return errorPair(6156);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cause instanceof MediaDrmResetException) {
            return errorPair(6157);
        }
        // A message saying the media lacks the UUID is mapped to the generic 1250 instead of 6155.
        if (cause instanceof IllegalStateException) {
            String message = cause.getMessage();
            if (message != null && message.contains("Media does not support uuid")) {
                return errorPair(1250);
            } else {
                return errorPair(6155);
            }
        }
        return errorPair(1250);
    }
    /**
     * Builds a DRM session manager around LicenseCallback. The callback gets the session params
     * and key, hostUrl, the k0 callback and licenseResponseListener, and the builder also gets
     * LicenseCallback.RetryPolicy. The HTTP source uses the caller's user agent.
     */
    private com.google.android.exoplayer2.o2.b0 buildLicensedSource(String userAgent, String hostUrl) {
        UUID drmScheme = s0.d;
        com.google.android.exoplayer2.w2.v.b httpSource = new com.google.android.exoplayer2.w2.v.b();
        httpSource.e(userAgent);
        k0 drmCallback = new k0(hostUrl, true, httpSource);
        LicenseCallback callback = new LicenseCallback(false, true, session.params, session.sessionKey, hostUrl, drmCallback, licenseResponseListener);
        com.google.android.exoplayer2.o2.t.b drmBuilder = new com.google.android.exoplayer2.o2.t.b();
        drmBuilder.g(drmScheme, j0.d);
        drmBuilder.c(new LicenseCallback.RetryPolicy());
        return drmBuilder.a(callback);
    }
    /**
     * Built like buildLicensedSource, but with a fixed user agent, no session key, no response
     * listener and no retry policy. The manager is given keyBytes before it is returned.
     */
    private com.google.android.exoplayer2.o2.b0 buildOfflineSource(byte[] keyBytes, String hostUrl) {
        UUID drmScheme = s0.d;
        com.google.android.exoplayer2.w2.v.b httpSource = new com.google.android.exoplayer2.w2.v.b();
        httpSource.e("VdoDash");
        k0 drmCallback = new k0(hostUrl, true, httpSource);
        LicenseCallback callback = new LicenseCallback(true, true, session.params, null, hostUrl, drmCallback, null);
        com.google.android.exoplayer2.o2.t.b drmBuilder = new com.google.android.exoplayer2.o2.t.b();
        drmBuilder.g(drmScheme, j0.d);
        com.google.android.exoplayer2.o2.t drmSessionManager = drmBuilder.a(callback);
        // plays with the stored license key set
        drmSessionManager.E(0, keyBytes);
        return drmSessionManager;
    }
    /**
     * Both paths use baseUrl, and the live path also uses keyBytes, so onPrepare must have set
     * them first.
     */
    private com.google.android.exoplayer2.o2.b0 selectSource(String userAgent) {
        return session.params.live ?
                buildOfflineSource(keyBytes, baseUrl) : buildLicensedSource(userAgent, baseUrl);
    }
    /**
     * title and duration are required; description defaults to "NA". duration is a string of whole
     * seconds: for example, "95" gives 95000 ms. A non-numeric value throws NumberFormatException,
     * which onPrepare reports as 3100.
     */
    private void parseMetadata(String metaJson) throws JSONException {
        JSONObject dataObject = new JSONObject(metaJson);
        title = dataObject.getString("title");
        description = dataObject.has("description") ? dataObject.getString("description") : "NA";
        durationMs = Integer.parseInt(dataObject.getString("duration")) * 1000;
    }
    /**
     * Both keys are optional and handled independently of each other.
     */
    private void parseAnnotations(String inputJson) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonObject = new JSONObject(inputJson);
        if (jsonObject.has("annotationCode")) {
            String base64Subs = jsonObject.getString("annotationCode");
            setSubtitlesFromBase64(base64Subs);
        }
        if (jsonObject.has("reVerifyString")) {
            String revToken = jsonObject.getString("reVerifyString");
            saveRevocationKey(revToken);
        }
    }
    /**
     * Responses that arrive after stop are ignored. The two parses sit in separate try blocks, so
     * a bad annotation payload still lets the tags be set, and neither exception propagates to the
     * caller.
     */
    private void handleLicenseResponse(String jsonResponse) {
        if (!stopped) {
            try {
                parseAnnotations(jsonResponse);
            } catch (Exception exception) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                if (jsonObject.has("tags")) {
                    StatsCalls.setTags(statsReporter, jsonObject.getString("tags"));
                }
            } catch (Exception exception) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
            }
        }
    }
    /**
     * Keeps everything before the first "/wv": for example, "a/b/wv/c" gives "a/b". Input without
     * "/wv" throws IllegalArgumentException, which onPrepare reports as 4101.
     */
    private static String extractBaseUrl(String contentUrl) {
        int segmentIndex = contentUrl.indexOf("/wv");
        if (segmentIndex < 0) throw new IllegalArgumentException();
        return contentUrl.substring(0, segmentIndex);
    }
    /**
     * A handler already installed as the process default is left in place.
     */
    private void installCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }
    /**
     * Each failing stage posts MSG_ERROR_DELAYED with a PlayerError and returns, so
     * MSG_PREPARE_DELAYED is only posted once every stage succeeds. Metadata and stream parsing
     * errors give 3100; media id, base URL or key extraction errors give 4101.
     */
    @Override
    protected void onPrepare(VideoPlayer.PrepareRequest loadRequest) {
        String metaBaseUrl;
        try {
            parseMetadata(loadRequest.json);
        } catch (JSONException | NumberFormatException exception) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
            String errorText = ErrorCodes.describe(3100);
            ErrorDetail errorDetail = new ErrorDetail(exception.getClass().getSimpleName(),
                    -1, null, exception.getMessage());
            handler.obtainMessage(MSG_ERROR_DELAYED,
                    new PlayerError(3100,
                            errorText, errorDetail)).sendToTarget();
            return;
        }
        try {
            BitrateEstimator bitrateEstimator = new BitrateEstimator(loadRequest.json);
            try {
                // The list is cleared on every prepare, so tracks never carry over from an earlier
                // load. Live loads skip parsing, and a parse failure is only logged while
                // preparation goes on.
                subtitleTracks.clear();
                if (!loadRequest.params.live) {
                    bitrateEstimator.parseTracks(subtitleTracks);
                }
            } catch (JSONException exception) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
            }
            if (!loadRequest.params.live) {
                mpdUrl = bitrateEstimator.getStreamUrl("dash");
            }
            metaBaseUrl = bitrateEstimator.getBaseUrl();
        } catch (JSONException | NumberFormatException exception) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
            String errorText = ErrorCodes.describe(3100);
            ErrorDetail errorDetail = new ErrorDetail(exception.getClass().getSimpleName(),
                    -1, null, exception.getMessage());
            handler.obtainMessage(MSG_ERROR_DELAYED,
                    new PlayerError(3100,
                            errorText, errorDetail)).sendToTarget();
            return;
        }
        // Live loads take the media id from the cache key and keep the metadata base URL as it is.
        // They read the manifest path and the Base64 key set from the extras JSON. Null extras, a
        // missing key or invalid Base64 all end as 4101.
        if (loadRequest.params.live) {
            try {
                mediaId = loadRequest.params.cacheKey;
                baseUrl = metaBaseUrl;
                JSONObject jsonObject = new JSONObject(loadRequest.extras);
                mpdUrl = jsonObject.getString("ext_manf");
                jsonObject = new JSONObject(loadRequest.extras);
                keyBytes = Base64.decode(jsonObject.getString("ext_k"),
                        Base64.DEFAULT);
            } catch (JSONException | IllegalArgumentException | NullPointerException exception) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
                String errorText = ErrorCodes.describe(4101);
                ErrorDetail errorDetail = new ErrorDetail(exception.getClass().getSimpleName(),
                        -1, null, exception.getMessage());
                handler.obtainMessage(MSG_ERROR_DELAYED,
                        new PlayerError(4101,
                                errorText, errorDetail)).sendToTarget();
                return;
            }
        } else {
            // Other loads derive the media id from the content id and cut the base URL at "/wv".
            try {
                mediaId = VdoUtils.extractVideoId(loadRequest.params.contentId);
                baseUrl = extractBaseUrl(metaBaseUrl);
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException exception) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
                String errorText = ErrorCodes.describe(4101);
                ErrorDetail errorDetail = new ErrorDetail(exception.getClass().getSimpleName(),
                        -1, null, exception.getMessage());
                handler.obtainMessage(MSG_ERROR_DELAYED,
                        new PlayerError(4101,
                                errorText, errorDetail)).sendToTarget();
                return;
            }
        }
        VdoUtils.logInfo("VdoDash", "[" + mpdUrl + ", " + baseUrl + "]");
        // MediaInfo records 2 for live loads and 1 for all others.
        int contentSource = loadRequest.params.live ? 2 : 1;
        mediaInfo = new MediaInfo(contentSource,
                mediaId, title, description, durationMs);
        // Installed just before MSG_PREPARE_DELAYED is posted, so it is in place for whatever
        // handles that message.
        installCookieHandler();
        handler.obtainMessage(MSG_PREPARE_DELAYED).sendToTarget();
    }
    /**
     * Reads a pair from keysManager.d(keyBytes) into licenseRemaining and playbackDuration and
     * logs it. A failed query is logged and leaves both values at -1.
     */
    @Override
    protected void prepareDrm() {
        long licenseRemaining = -1;
        long playbackDuration = -1;
        o0 keysManager = null;
        try {
            com.google.android.exoplayer2.w2.v.b httpDataSource = new com.google.android.exoplayer2.w2.v.b();
            httpDataSource.e("VdoDash");
            keysManager = o0.e(baseUrl, httpDataSource, new com.google.android.exoplayer2.o2.z.a());
            Pair<Long, Long> licenseTimes = keysManager.d(keyBytes);
            licenseRemaining = licenseTimes.first;
            playbackDuration = licenseTimes.second;
            VdoUtils.logInfo("VdoDash", "lic rem " + licenseRemaining + ", playback " + playbackDuration);
        } catch (Exception exception) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
        } finally {
            // Released also when the query throws.
            if (keysManager != null) keysManager.i();
        }
        // Runs after keysManager is released, and still reports the -1 values when the query
        // failed.
        try {
            StatsCalls.reportLicense(statsReporter, licenseRemaining, playbackDuration);
        } catch (Exception exception) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
        }
    }
    @Override
    public void destroy() {
        super.destroy();
    }
    /**
     * Clears the prepare-time fields after the base stop, so createMediaSource and prepareDrm need
     * a fresh onPrepare before they can work again.
     */
    @Override
    public void stop() {
        super.stop();
        mpdUrl = null;
        baseUrl = null;
        keyBytes = null;
    }
    /**
     * Builds the DASH source from mpdUrl and the manager chosen by selectSource, then registers
     * the event listener on it. Subtitle tracks, when present, are merged in as extra sources.
     */
    @Override
    protected g0 createMediaSource(com.google.android.exoplayer2.w2.n.a dataSourceFactory, i0 eventListener, Handler eventHandler, String userAgent) {
        // Live manifests are local files, so the path becomes a file URI; other manifests are
        // parsed as URLs.
        Uri targetUri = session.params.live ? Uri.fromFile(new File(mpdUrl)) : Uri.parse(mpdUrl);
        com.google.android.exoplayer2.o2.b0 drmSessionManager = selectSource(userAgent);
        DashMediaSource.Factory mediaSourceFactory = new DashMediaSource.Factory(dataSourceFactory);
        mediaSourceFactory.c(drmSessionManager);
        i1.c builder = new i1.c();
        builder.i(targetUri);
        builder.e("application/dash+xml");
        m dashSource = mediaSourceFactory.a(builder.a());
        dashSource.n(eventHandler, eventListener);
        // Without subtitle tracks the bare DASH source is returned.
        if (subtitleTracks.isEmpty()) {
            return dashSource;
        }
        try {
            List<g0> subtitleStreams = new ArrayList<g0>();
            // Each track becomes a "text/vtt" source at its url with its language; any exception
            // here is caught below.
            for (BitrateEstimator.BitrateListener subtitle : subtitleTracks) {
                Uri subtitleUri = Uri.parse(subtitle.url);
                i1.h_2 subtitleConfig = new i1.h_2(subtitleUri,
                        "text/vtt", subtitle.language, 0);
                w0.b mediaFactory = new w0.b(dataSourceFactory);
                subtitleStreams.add(mediaFactory.a(subtitleConfig, -9223372036854775807L));
            }
            // The DASH source comes first, then the subtitle sources in subtitleTracks order. Any
            // failure while building them falls back to the DASH source alone.
            g0[] outputArray = new g0[subtitleStreams.size() + 1];
            outputArray[0] = dashSource;
            for (int i = 0; i < subtitleStreams.size(); i++) {
                outputArray[i + 1] = subtitleStreams.get(i);
            }
            return new com.google.android.exoplayer2.t2.l0(outputArray);
        } catch (Exception exception) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(exception));
            return dashSource;
        }
    }
    /**
     * The type field f selects the branch: 0 is a source error, 1 is a renderer error, and
     * anything else is handled as unexpected. The ErrorDetail carries that label, the status and
     * URL when found, and the stack trace of the unwrapped exception.
     */
    @Override
    protected PlayerError mapError(x0 playError) {
        String exceptionSource = "unexpected";
        switch (playError.f) {
            case 0:
                exceptionSource = "source";
                break;
            case 1:
                exceptionSource = "renderer";
                break;
        }
        int statusCode = -1;
        int errorCode = -1;
        String errorUrl = null;
        String errorText = null;
        Exception mediaException = null;
        if (playError.f == 0) {
            mediaException = playError.h();
            if (mediaException instanceof com.google.android.exoplayer2.o2.x.a) {
                Pair<Integer, String> drmError = mapDrmErrorPair((com.google.android.exoplayer2.o2.x.a) mediaException);
                errorCode = drmError.first;
                errorText = drmError.second;
            } else if (mediaException instanceof com.google.android.exoplayer2.w2.a0.d_2) {
                try {
                    errorUrl = ((com.google.android.exoplayer2.w2.a0.d_2) mediaException).f.a.toString();
                } catch (NullPointerException ignored) { }
                if (mediaException instanceof com.google.android.exoplayer2.w2.a0.f_2) {
                    statusCode = ((com.google.android.exoplayer2.w2.a0.f_2) mediaException).g;
                }
                if (errorUrl != null && errorUrl.contains("mpd")) {
                    if (statusCode >= 400 && statusCode < 500) {
                        errorCode = 5132;
                    } else if (statusCode >= 500 && statusCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5130;
                    }
                } else if (statusCode >= 400 && statusCode < 500) {
                    errorCode = 5112;
                } else if (statusCode >= 500 && statusCode < 600) {
                    errorCode = 5113;
                } else {
                    errorCode = 5110;
                }
            } else if (mediaException instanceof p1) {
                errorCode = 6130;
            } else if (session.params.live) {
                 errorCode = mapSourceErrorCode(mediaException);
            } else {
                errorCode = 5110;
            }
        } else if (playError.f != 1) {
            mediaException = playError.i();
            boolean explicitSurfaceFailure = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    isSurfaceError(mediaException));
            if (explicitSurfaceFailure) {
                errorCode = 6121;
            } else {
                errorCode = 6101;
            }
        } else {
            mediaException = playError.g();
            if (mediaException instanceof com.google.android.exoplayer2.o2.x.a) {
                Pair<Integer, String> drmError = mapDrmErrorPair((com.google.android.exoplayer2.o2.x.a) mediaException);
                errorCode = drmError.first;
                errorText = drmError.second;
            } else if (mediaException instanceof MediaCodec.CryptoException) {
                errorCode = mapCryptoExceptionCode((MediaCodec.CryptoException) mediaException);
            } else if (mediaException instanceof com.google.android.exoplayer2.q2.t.a) {
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }
        }
        ErrorDetail errorDetail = new ErrorDetail(exceptionSource, statusCode,
                errorUrl, mediaException != null ?
                Log.getStackTraceString(mediaException) : null);
        VdoUtils.logError("VdoDash", "epError: " + errorDetail.toString() +
                "--" + Log.getStackTraceString(playError));
        // No fixed branch here produces this code. It only arrives as a server-supplied errorCode
        // passed through mapDrmErrorPair, and then the stored revocation key is cleared.
        if (errorCode == 2036) {
            clearRevocationKey();
        }
        // DRM errors keep the text chosen along with their code, which is the server's message
        // when the server supplied the code. All other codes are described by ErrorCodes.
        return new PlayerError(errorCode, errorText != null ? errorText
                : ErrorCodes.describe(errorCode), errorDetail);
    }
}
