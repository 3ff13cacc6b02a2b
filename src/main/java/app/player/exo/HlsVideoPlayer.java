/*
 * Plays the "hlse" stream of a meta document on top of AbstractExoPlayer. onPrepare parses the
 * meta into the inherited title, description, duration and media id fields, keeps the playlist
 * URL, and posts either MSG_PREPARE_DELAYED or a 3100 PlayerError through the inherited handler.
 * createMediaSource later builds the HLS source from that URL, so it depends on onPrepare having
 * succeeded first. mapError turns player failures into library error codes, and stop() forgets the
 * URL.
 */
package app.player.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.t2.g0;
import com.google.android.exoplayer2.t2.i0;
import com.google.android.exoplayer2.x0;

import app.media.MediaInfo;
import app.media.internal.BitrateEstimator;
import app.media.internal.ErrorCodes;
import app.util.VdoUtils;
import player.session.telemetry.SessionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the "hlse" stream of the meta. HLS carries no DRM session, so prepareDrm has nothing to
 * do.
 */
public final class HlsVideoPlayer extends AbstractExoPlayer {
    /**
     * Set by a successful onPrepare and cleared by stop(); createMediaSource and mapError both
     * read it.
     */
    private String playlistUrl;

    public HlsVideoPlayer(Context context, SurfaceView surfaceView, SessionHandler sessionHandler) {
        super(context, surfaceView, sessionHandler);
    }

    /** Same meta rules as VdoDashPlayer: title and whole-second duration are required. */
    @Override
    protected void onPrepare(VideoPlayer.PrepareRequest request) {
        // Any parse failure below aborts the whole preparation, leaving earlier fields possibly
        // assigned from this meta.
        try {
            JSONObject meta = new JSONObject(request.json);
            title = meta.getString("title");
            // A missing description becomes the text "NA", not null.
            description = meta.has("description") ? meta.getString("description") : "NA";
            // The duration must be a whole-second integer string: "90" gives 90000 ms, while
            // "90.5" throws NumberFormatException and ends as error 3100.
            durationMs = Integer.parseInt(meta.getString("duration")) * 1000;
            // Throws JSONException when the meta lists no "hlse" stream, which is also reported as
            // 3100.
            playlistUrl = new BitrateEstimator(request.json).getStreamUrl("hlse");
            mediaId = VdoUtils.extractVideoId(request.params.contentId);
        } catch (JSONException | NumberFormatException | java.io.UnsupportedEncodingException e) {
            VdoUtils.logError("VdoHls", Log.getStackTraceString(e));
            ErrorDetail detail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
            // The error is posted through the handler instead of reported directly, so listeners
            // hear of it later on the handler's thread.
            handler.obtainMessage(MSG_ERROR_DELAYED, new PlayerError(3100, ErrorCodes.describe(3100), detail)).sendToTarget();
            return;
        }
        // Type 1 marks an online item.
        mediaInfo = new MediaInfo(1, mediaId, title, description, durationMs);
        // Posted only after every field and the media info are set.
        handler.obtainMessage(MSG_PREPARE_DELAYED).sendToTarget();
    }

    @Override
    protected void prepareDrm() {
    }

    @Override
    public void stop() {
        // The base class stops first; clearing the URL means a new onPrepare is required before
        // another source is created.
        super.stop();
        playlistUrl = null;
    }

    @Override
    protected g0 createMediaSource(com.google.android.exoplayer2.w2.n.a dataSourceFactory, i0 eventListener, Handler eventHandler, String userAgent) {
        // The item is built from the playlist URL parsed in onPrepare together with the HLS MIME
        // type string.
        i1.c builder = new i1.c();
        builder.i(Uri.parse(playlistUrl));
        builder.e("application/x-mpegURL");
        g0 source = new HlsMediaSource.Factory(dataSourceFactory).a(builder.a());
        source.n(eventHandler, eventListener);
        return source;
    }

    /** Source failures map by HTTP status as for DASH segments; everything else is a player failure. */
    @Override
    protected PlayerError mapError(x0 playError) {
        // Starts from 6120 when f is 1 and 6101 otherwise; only the branches below refine it.
        int errorCode = playError.f == 1 ? 6120 : 6101;
        int statusCode = -1;
        // Which getter supplies the cause depends on f: h() for 0, g() for 1, i() for anything
        // else.
        Exception cause = playError.f == 0 ? playError.h() : playError.f == 1 ? playError.g() : playError.i();
        if (playError.f == 0) {
            if (cause instanceof com.google.android.exoplayer2.w2.a0.f_2) {
                // The status is taken only from causes of type f_2; every other cause leaves it at
                // -1.
                statusCode = ((com.google.android.exoplayer2.w2.a0.f_2) cause).g;
            }
            // Example: a source cause of type f_2 with g 404 yields 5112; with g 503 it yields
            // 5113; with no status it yields 5110.
            if (cause instanceof p1) errorCode = 6130;
            else if (statusCode >= 400 && statusCode < 500) errorCode = 5112;
            else if (statusCode >= 500 && statusCode < 600) errorCode = 5113;
            else errorCode = 5110;
        } else if (playError.f != 1 && isSurfaceError(cause)) {
            // Only non-renderer errors whose cause isSurfaceError accepts become 6121.
            errorCode = 6121;
        }
        // The detail always names playlistUrl as the URL, even when the failing request was a
        // segment.
        ErrorDetail detail = new ErrorDetail(playError.f == 0 ? "source" : playError.f == 1 ? "renderer" : "unexpected",
                statusCode, playlistUrl, cause != null ? Log.getStackTraceString(cause) : null);
        return new PlayerError(errorCode, ErrorCodes.describe(errorCode), detail);
    }
}
