package app.player.exo;

import player.session.telemetry.SessionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry reports of the players and LoadSpecPreparer, mapped onto SessionHandler. Every call
 * does nothing when the handler is null.
 */
final class StatsCalls {

    private StatsCalls() {
    }

    static void sendEvent(SessionHandler handler, String name) {
        if (handler == null) return;
        handler.addEvent(name, null);
    }

    static void sendPrepared(SessionHandler handler) {
        sendEvent(handler, "prepared");
    }

    /**
     * @param buffering true when a buffering interval starts, false when it ends
     */
    static void sendBuffering(SessionHandler handler, boolean buffering) {
        sendEvent(handler, buffering ? "bufferingStart" : "bufferingEnd");
    }

    /**
     * @param byUser true for a seek asked through the player's seekTo
     * @param toSecond target position in whole seconds
     */
    static void sendSeek(SessionHandler handler, boolean byUser, int toSecond) throws JSONException {
        if (handler == null) return;
        handler.addEvent("seek", new JSONObject().put("to", toSecond).put("byUser", byUser).toString());
    }

    /**
     * Non-fatal player error.
     */
    static void sendError(SessionHandler handler, String tag, String network, PlayerError error)
            throws JSONException {
        setError(handler, tag, network, error, false);
    }

    /**
     * Error that ends playback.
     */
    static void sendFatalError(SessionHandler handler, String tag, String network, PlayerError error)
            throws JSONException {
        setError(handler, tag, network, error, true);
    }

    /**
     * Failure to prepare a load; the item does not play, so it is reported as fatal.
     */
    static void reportError(SessionHandler handler, String tag, String network, PlayerError error)
            throws JSONException {
        setError(handler, tag, network, error, true);
    }

    private static void setError(SessionHandler handler, String tag, String network, PlayerError error,
                                 boolean fatal) throws JSONException {
        if (handler == null) return;
        JSONObject info = new JSONObject()
                .put("code", error.errorCode)
                .put("message", error.errorMessage)
                .put("tag", tag)
                .put("network", network)
                .put("fatal", fatal);
        final ErrorDetail detail = error.errorDetails;
        if (detail != null) {
            info.put("details", new JSONObject()
                    .put("type", detail.type)
                    .put("status", detail.status)
                    .put("url", detail.url)
                    .put("message", detail.message));
        }
        handler.setError(info, String.valueOf(error.errorCode), error.errorMessage);
    }

    /**
     * Beat "st" value: state * 4 + (playing ? 2 : 0) + (started ? 1 : 0), where state is the
     * player state code 1 (idle), 2 (buffering), 3 (ready) or 4 (ended).
     */
    static int encodeState(boolean started, int state, boolean playing) {
        return state * 4 + (playing ? 2 : 0) + (started ? 1 : 0);
    }

    static void reportVideoSize(SessionHandler handler, int width, int height, double pixelRatio)
            throws JSONException {
        if (handler == null) return;
        handler.addEvent("videoSize", new JSONObject()
                .put("width", width)
                .put("height", height)
                .put("pixelRatio", pixelRatio)
                .toString());
    }

    static void reportAudioDecoder(SessionHandler handler, String decoder) throws JSONException {
        if (handler == null) return;
        handler.addEvent("audioDecoder", new JSONObject().put("name", decoder).toString());
    }

    static void reportVideoDecoder(SessionHandler handler, String decoder) throws JSONException {
        if (handler == null) return;
        handler.addEvent("videoDecoder", new JSONObject().put("name", decoder).toString());
    }

    /**
     * Records the meta document the item was prepared from, as a "meta" event.
     */
    static void sendMeta(SessionHandler handler, String meta) {
        if (handler == null) return;
        handler.addEvent("meta", meta);
    }

    static void setMediaInfo(SessionHandler handler, String mediaId, String title, int durationSec,
                             String[] streamTypes) {
        if (handler == null) return;
        handler.setMedia(mediaId, title, durationSec, streamTypes);
    }

    static void setTech(SessionHandler handler, String tech) {
        if (handler == null) return;
        handler.setTech(tech);
    }

    static void setDrmInfo(SessionHandler handler, JSONObject drmInfo) {
        if (handler == null) return;
        handler.setPlaybackInfo(drmInfo);
    }

    /**
     * @param tags comma separated tags of the licence answer
     */
    static void setTags(SessionHandler handler, String tags) {
        if (handler == null || tags == null) return;
        String[] parts = tags.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        handler.setUserIdAndTags(null, parts);
    }

    /**
     * @param licenseRemainingSec licence time left in seconds, -1 when unknown
     * @param playbackSec playback duration in seconds, -1 when unknown
     */
    static void reportLicense(SessionHandler handler, long licenseRemainingSec, long playbackSec)
            throws JSONException {
        if (handler == null) return;
        handler.addEvent("license", new JSONObject()
                .put("licenseRemainingSec", licenseRemainingSec)
                .put("playbackSec", playbackSec)
                .toString());
    }
}
