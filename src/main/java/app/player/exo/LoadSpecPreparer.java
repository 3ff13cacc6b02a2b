/*
 * Prepares one playback request for a player. It resolves a media key from the request, may open a
 * telemetry session, gets the media metadata, picks DASH or HLSE and builds a
 * VideoPlayer.PrepareRequest. Non-live metadata comes over the network through MetaFetcher. Live
 * metadata and its key come from the offline database on a worker thread, and the results are
 * posted back to the main looper. When the request has a mime type, a SafetyNet check runs between
 * metadata and preparation, and its callbacks reuse the stored response body. Outcomes reach the
 * Listener as onPrepared or onNotPrepared, and asynchronous callbacks check the released flag
 * first.
 */
package app.player.exo;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.player.MediaSegment;
import app.player.PlaybackParams;
import app.safetynet.SafetyNetHandler;
import app.safetynet.SafetyNetResult;
import app.util.VdoUtils;

import com.ralronia.aegis.offline.download.OfflineDbAdapter;

import player.session.telemetry.Endpoints;
import player.session.telemetry.SessionApi;
import player.session.telemetry.SessionHandler;
import app.media.TrackInfo;
import app.media.VideoSize;
import app.media.internal.BitrateEstimator;
import app.media.internal.ErrorCodes;
import app.media.internal.MetaFetcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoadSpecPreparer implements MetaFetcher.Callback, SafetyNetHandler.Callback {

    /**
     * Receives the outcome; reqId is the object passed to start, so a caller can tell which
     * request an answer belongs to.
     */
    interface Listener {

        void onPrepared(Object reqId, VideoPlayer.PrepareRequest preparedReq, StreamType streamType, SessionHandler sessionHandler);

        void onNotPrepared(Object reqId, VideoSize error);
    }

    private final Context context;
    private final Listener listener;
    private final MetaFetcher metaFetcher;
    private final OfflineDbAdapter keyProvider;
    private final MediaSegment segment;
    /**
     * Set by release and checked at the start of each asynchronous callback, so results that
     * arrive after release are dropped; start throws once it is set.
     */
    private boolean released = false;
    private final PlaybackParams request;
    private SessionHandler sessionHandler;
    /**
     * The reqId from start, handed back unchanged in every Listener call.
     */
    private Object owner;
    /**
     * Last network metadata URL, kept only so it can be put into the error detail when that fetch
     * fails.
     */
    private String metaUrl;
    /**
     * Set in onSuccess before the released check, because onResult and the SafetyNet onError carry
     * no body of their own and continue with this value.
     */
    private String responseBody; // temp. for safetynet cb

    public LoadSpecPreparer(Context context, PlaybackParams request, MediaSegment segment,
                            OfflineDbAdapter keyProvider, Listener listener) {
        this.context = context;
        this.request = request;
        this.segment = segment;
        this.keyProvider = keyProvider;
        this.listener = listener;
        this.metaFetcher = new MetaFetcher();
    }

    /**
     * Takes the stream types listed in the metadata, keeps those matching the request tags, and
     * returns the first usable one in that order. DASH is usable when the metadata has no DASH
     * info or the device reports the secure level as supported; HLSE is usable whenever it
     * appears. For example, types ["dash","hlse"] with DASH info present and no secure level
     * support skip DASH and give HLSE. Null means nothing matched.
     */
    private static StreamType chooseStreamType(String meta, String[] tags) throws JSONException {
        BitrateEstimator estimator = new BitrateEstimator(meta);
        String[] streams = estimator.getTypes();
        streams = VdoUtils.filterStrings(streams, tags);
        VdoUtils.logInfo("LoadSpecPreparer", Arrays.toString(streams));
        for (String type : streams) {
            if ("dash".equals(type)) {
                boolean hasDashInfo = false;
                try {
                    // A JSONException while reading DASH info counts as no DASH info, which makes
                    // DASH acceptable.
                    hasDashInfo = estimator.getDashInfo() != null;
                } catch (JSONException ignored) { }
                if (!hasDashInfo || VdoUtils.isSecureLevelSupported()) return StreamType.DASH;
            } else if ("hlse".equals(type)) {
                return StreamType.HLSE;
            }
        }
        return null;
    }

    /**
     * Builds the key JSON for live DASH from the offline entry stored under offlineId: the
     * manifest path under ext_manf, the key id under ext_k, and a fixed key type. A missing key id
     * or path throws IllegalStateException, which prepareTech turns into error 6102.
     */
    private static String buildKeyJson(OfflineDbAdapter keyProvider, String offlineId)
            throws JSONException {
        String keyId = keyProvider.getKeyId(offlineId);
        String manifest = keyProvider.getMediaFilePath(offlineId);
        if (keyId == null || manifest == null) {
            throw new IllegalStateException("Invalid entry");
        }
        final JSONObject key = new JSONObject();
        key.put("ext_manf", manifest);
        key.put("ext_kt", "ksid"); // key type ksid
        key.put("ext_k", keyId); // key id
        return key.toString();
    }

    /**
     * Live requests use their cache key as is; others use the video id taken from contentId, and
     * parse errors there make start report error 4101.
     */
    private static String getSpecKey(PlaybackParams request) throws UnsupportedEncodingException, JSONException {
        if (request.live) return request.cacheKey;
        return VdoUtils.extractVideoId(request.contentId);
    }

    /**
     * Maps a failed metadata fetch to a code by HTTP status first and exception second. For
     * example, 404 gives 5122, 503 gives 5123, a status outside 400–599 with an IOException gives
     * 5124, and anything else gives 5120. The detail records the exception class, the status, the
     * requested URL and the response body.
     */
    private void onMetaFailure(int status, String meta, Throwable exception) {
        int errorCode;
        if (status >= 400 && status < 500) {
            errorCode = 5122;
        } else if (status >= 500 && status < 600) {
            errorCode = 5123;
        } else if (exception instanceof IOException) {
            errorCode = 5124;
        } else {
            errorCode = 5120;
        }
        ErrorDetail detail = new ErrorDetail(
                exception != null ? exception.getClass().getSimpleName() : "MetaFetchFailure",
                status, metaUrl, meta);
        PlayerError playerError = new PlayerError(errorCode, ErrorCodes.getMessage(errorCode), detail);
        notifyResult(playerError, null);
    }

    /**
     * Sends the raw metadata and the media id, title, duration and stream types to the session;
     * with no session it does nothing. Unreadable types fall back to an empty array.
     */
    private static void reportMeta(SessionHandler handler, String meta,
                                   PlaybackParams request)
            throws UnsupportedEncodingException, JSONException {
        if (handler != null) {
            StatsCalls.sendMeta(handler, meta);
            String mediaId = request.live ? request.cacheKey : VdoUtils.extractVideoId(request.contentId);
            final BitrateEstimator estimator = new BitrateEstimator(meta);
            String[] streams = new String[0];
            try {
                streams = estimator.getTypes();
            } catch (JSONException ignored) { }
            long durationMillis = estimator.getDurationMs();
            // Duration is sent in whole seconds, truncated: 125900 ms gives 125, and zero or
            // negative gives 0.
            int durationSeconds = durationMillis > 0 ? (int)(durationMillis / 1000) : 0;
            StatsCalls.setMediaInfo(handler, mediaId, estimator.getTitle(), durationSeconds, streams);
        }
    }

    /**
     * Common exit for failures. It reports the error to the session stats, where any failure is
     * only logged so that the listener is still told. It then passes the code, message and detail
     * status to onNotPrepared.
     */
    private void notifyResult(PlayerError error, String meta) {
        try {
            final String network = VdoUtils.getNetworkType(context);
            StatsCalls.reportError(sessionHandler, "LoadSpecPreparer", network, error);
        } catch (Exception ex) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
        }
        listener.onNotPrepared(owner, new VideoSize(
                error.errorCode,
                error.errorMessage,
                error.errorDetails.status
        ));
    }

    /**
     * Handles a failed offline metadata read. A null exception means the database returned no
     * metadata without throwing, which gives 4102; a JSONException gives 3100, and anything else
     * gives 5120.
     */
    private void onError(final Exception exception) {
        int errorCode;
        if (exception == null) errorCode = 4102;
        else if (exception instanceof JSONException) errorCode = 3100;
        else errorCode = 5120;
        final ErrorDetail detail = new ErrorDetail(
                exception != null ? exception.getClass().getSimpleName() : "NoOfflineMeta",
                -1,
                null,
                exception != null ? exception.getMessage() : null
        );
        final PlayerError playerError = new PlayerError(errorCode, ErrorCodes.getMessage(errorCode), detail);
        notifyResult(playerError, null);
    }

    /**
     * Reports a metadata parse failure as 3100, using the exception message or, when that is null
     * or empty, the standard 3100 message.
     */
    private void notifyException(Exception exception, String meta) {
        final String message = exception.getMessage();
        String msg = (message != null && message.length() != 0) ? message : ErrorCodes.getMessage(3100);
        final ErrorDetail detail = new ErrorDetail(exception.getClass().getSimpleName(), -1, null, msg);
        final PlayerError error = new PlayerError(3100, msg, detail);
        notifyResult(error, meta);
    }

    /**
     * Live requests skip the network and read metadata from the offline store on a new worker
     * thread; below API 18 that path throws instead. Other requests fetch from the metadata
     * endpoint plus the key, and results arrive in onSuccess or onError.
     */
    private void fetchMeta(String key) {
        if (request.live) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                throw new RuntimeException("Api level " + Build.VERSION.SDK_INT + " not supported");
            }
            postToWorker(request.cacheKey);
        } else {
            // fetch meta
            final String url = Endpoints.metaEndpointPrefix() + key;
            metaUrl = url;
            metaFetcher.fetch(url, request, this);
        }
    }

    /**
     * Entry point for offline metadata: there is no SafetyNet step, and the annotation code from
     * the database goes into the prepare request.
     */
    private void onMeta(String meta, String annotationCode) {
        if (released) return;
        prepareTech(meta, annotationCode, null);
    }

    /**
     * Runs once metadata is available. Stats reporting failures are logged and never stop
     * preparation. Live requests always use DASH and need the offline key JSON. Other requests
     * choose by metadata and tags, failing with 3100 on bad JSON or 1220 when nothing fits. A
     * MediaSegment, when given, supplies the source URL, segments and restore position. A
     * successful pass ends with onPrepared.
     */
    private void prepareTech(String meta, String annotationCode, SafetyNetResult snResponse) {
        try {
            reportMeta(sessionHandler, meta, request);
        } catch (Exception ex) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
        }
        StreamType stream;
        if (request.live) {
            stream = StreamType.DASH;
        } else {
            try {
                stream = chooseStreamType(meta, request.tags);
            } catch (JSONException e) {
                VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
                notifyException(e, meta);
                return;
            }
        }
        if (stream == null) {
            notifyUnsupported(meta);
            return;
        }
        try {
            StatsCalls.setTech(sessionHandler, stream.getValue());
        } catch (Exception ex) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
        }

        String sourceUrl = null;
        TrackInfo[] segments = null;
        int restorePosition = 0;
        if (segment != null) {
            sourceUrl = segment.sourceUrl;
            segments = segment.segments;
            // The segment's durationMs becomes the restore position, narrowed to int milliseconds;
            // with no segment, playback starts at 0.
            restorePosition = (int)segment.durationMs;
        }

        String key = null;
        if (StreamType.DASH == stream && request.live) {
            try {
                key = buildKeyJson(keyProvider, request.cacheKey);
            } catch (JSONException | SQLiteException | IllegalStateException e) {
                VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
                failWith(e, meta);
                return;
            }
        }

        final VideoPlayer.PrepareRequest prepared = new VideoPlayer.PrepareRequest(
                this.request,
                meta,
                snResponse,
                restorePosition,
                sourceUrl,
                segments,
                null,
                annotationCode,
                key
        );

        listener.onPrepared(owner, prepared, stream, sessionHandler);
    }

    private void notifyUnsupported(String meta) {
        VdoUtils.logError("LoadSpecPreparer", "not supported");
        final ErrorDetail detail = new ErrorDetail("UnsupportedTech", -1, null, null);
        final PlayerError error = new PlayerError(1220,
                ErrorCodes.getMessage(1220), detail);
        notifyResult(error, meta);
    }

    private void failWith(Exception exception, String meta) {
        final ErrorDetail detail = new ErrorDetail(exception.getClass().getSimpleName(),
                -1, null, exception.getMessage());
        notifyResult(
                new PlayerError(
                    6102,
                        ErrorCodes.getMessage(6102),
                        detail),
                meta
        );
    }

    /**
     * Without a mime type, preparation goes on at once. Otherwise a SafetyNet check starts, and
     * its callbacks continue with onResult or the SafetyNet onError.
     */
    private void loadSpec(String meta) {
        if (VdoUtils.isEmptyString(request.mimeType)) {
            prepareTech(meta, null, null);
        } else {
            new SafetyNetHandler(context, request.mimeType, request.streamUrl).start(this);
        }
    }

    private void onFailure(Exception exception) {
        if (released) return;
        onError(exception);
    }

    // helper on background thread
    private void fetchKeyAsync(String key) {
        // Reads the metadata and annotation code for the key from the offline database on the
        // worker thread, then posts onMeta or onFailure to the main looper, so all later work runs
        // on the main thread. Null metadata without an exception reaches onFailure with null,
        // which onError turns into 4102.
        final Handler handler = new Handler(Looper.getMainLooper());
        String meta;
        String annotationCode;
        Exception exception = null;
        meta = null;
        annotationCode = null;
        try {
            meta = keyProvider.getDssMeta(key);
            VdoUtils.logInfo("LoadSpecPreparer", "got : " + meta);
            annotationCode = keyProvider.getAnnotationCode(key);
        } catch (Exception ex) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
            exception = ex;
        }
        if (meta != null) {
            final String foundMeta = meta;
            final String foundAnnotationCode = annotationCode;
            handler.post(() -> LoadSpecPreparer.this.onMeta(foundMeta, foundAnnotationCode));
        } else {
            final Exception failure = exception;
            handler.post(() -> LoadSpecPreparer.this.onFailure(failure));
        }
    }

    // called from main thread
    private void fetchMetaOnMain(String key) {
        // Checks released because the DRM step ran on another thread and release may have been
        // called in the meantime.
        if (released) return;
        fetchMeta(key);
    }

    // called from worker thread
    private void initCdmAsync(String key) {
        // Records DRM info for the session; posting the metadata fetch in finally keeps the load
        // going even when that step fails.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            StatsCalls.setDrmInfo(sessionHandler, VdoUtils.getDrmInfo());
        } catch (Exception ex) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
        } finally {
            handler.post(() -> fetchMetaOnMain(key));
        }
    }

    private void postToWorker(String key) {
        // Creates a one-shot thread. quitSafely right after the post still lets the posted task
        // run before the looper ends.
        final HandlerThread t = new HandlerThread("LoadSpecPreparer");
        t.start();
        new Handler(t.getLooper()).post(() -> fetchKeyAsync(key));
        t.quitSafely();
    }

    // MetaFetcher-requestCb

    @Override
    public void onSuccess(Object tag, int status, String meta) {
        VdoUtils.logInfo("LoadSpecPreparer", "received");
        responseBody = meta;
        if (released) return;
        loadSpec(meta);
    }

    @Override
    public void onError(Object tag, int status, String meta, Throwable exception) {
        VdoUtils.logError("LoadSpecPreparer", "not received " + (exception != null ? exception.toString() : ""));
        if (released) return;
        onMetaFailure(status, meta, exception);
    }

    // safetyNetCb

    @Override
    public void onResult(SafetyNetResult response) {
        // Only the token length is logged.
        VdoUtils.logInfo("LoadSpecPreparer", "SNResponse: " + response.getToken().length());
        if (released) return;
        prepareTech(responseBody, null, response);
    }

    @Override
    public void onError(PlayerError safetyNetError) {
        VdoUtils.logError("LoadSpecPreparer", "SN failure " + safetyNetError.errorDetails.toString());
        if (released) return;
        // SafetyNet errors are passed on as they are, with no remapping.
        notifyResult(safetyNetError, responseBody);
    }

    public void release() {
        released = true;
        // Cancels any network fetch; offline reads and SafetyNet checks still complete, but their
        // callbacks return early because of the flag.
        metaFetcher.cancel();
    }

    /**
     * Throws after release. Invalid keys do not throw here; they fail with 4101 through the
     * listener.
     */
    public void start(Context context, Object reqId) {
        if (released) throw new IllegalStateException();
        owner = reqId;
        String key;
        try {
            key = getSpecKey(request);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException ex) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
            ErrorDetail detail = new ErrorDetail("InvalidPI", -1, null, ex.getMessage());
            PlayerError error = new PlayerError(4101, ErrorCodes.getMessage(4101), detail);
            notifyResult(error, null);
            return;
        }

        // The session is created only for non-cacheable requests. A failure is only logged, and
        // preparation continues with sessionHandler left null.
        if (!request.cacheable) {
            try {
                sessionHandler = SessionApi.createSession(context, key, request.contentId, request.streamUrl, request.drmLicenseUrl, !request.live, SessionApi.getDeviceInfo(context));
            } catch (SessionHandler.SessionException ex) {
                VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
            }
        }

        // On API 18 and up, DRM info is gathered on a worker thread and the metadata fetch follows
        // on the main looper; older devices fetch at once on the calling thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final HandlerThread t = new HandlerThread("LoadSpecPreparer-cdm");
            t.start();
            new Handler(t.getLooper()).post(() -> initCdmAsync(key));
            t.quitSafely();
        } else {
            fetchMeta(key);
        }
    }
}
