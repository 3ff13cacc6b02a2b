package app.media.internal;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a meta document:
 * {"title", "description", "duration" (whole seconds as a string), "baseUrl" (license URL),
 *  "streams": [{"type": "dash"|"hlse", "url"}], "dashInfo" (optional object),
 *  "subtitles": [{"url", "language"}], "size" (bytes of the best rendition),
 *  "videoQuality", "audioQuality"}.
 */
public final class BitrateEstimator {

    /** One side-loaded subtitle track of the meta. */
    public static final class BitrateListener {
        public final String url;
        public final String language;

        BitrateListener(String url, String language) {
            this.url = url;
            this.language = language;
        }
    }

    private final JSONObject meta;

    public BitrateEstimator(String metaJson) throws JSONException {
        meta = new JSONObject(metaJson);
    }

    /** Stream type names in the order the meta lists them. */
    public String[] getTypes() throws JSONException {
        JSONArray streams = meta.getJSONArray("streams");
        String[] types = new String[streams.length()];
        for (int i = 0; i < types.length; i++) types[i] = streams.getJSONObject(i).getString("type");
        return types;
    }

    public String getStreamUrl(String type) throws JSONException {
        JSONArray streams = meta.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            if (type.equals(stream.getString("type"))) return stream.getString("url");
        }
        throw new JSONException("no " + type + " stream");
    }

    /** null when the meta holds no DASH info */
    public JSONObject getDashInfo() throws JSONException {
        return meta.optJSONObject("dashInfo");
    }

    public String getBaseUrl() throws JSONException {
        return meta.getString("baseUrl");
    }

    public String getTitle() {
        return meta.optString("title", null);
    }

    /** 0 when the meta has no usable duration */
    public long getDurationMs() {
        return (long) (meta.optDouble("duration", 0) * 1000);
    }

    public long getDuration() {
        return getDurationMs();
    }

    public String getVideoQuality() {
        return meta.optString("videoQuality", null);
    }

    public String getAudioQuality() {
        return meta.optString("audioQuality", null);
    }

    /** Bitrate in kbps from size and duration; 0 when either is missing. */
    public int estimate() {
        long size = meta.optLong("size", 0);
        long seconds = getDurationMs() / 1000;
        if (size <= 0 || seconds <= 0) return 0;
        return (int) (size * 8 / seconds / 1000);
    }

    /** Adds the subtitle tracks to tracks. */
    public void parseTracks(List<BitrateListener> tracks) throws JSONException {
        JSONArray subtitles = meta.optJSONArray("subtitles");
        if (subtitles == null) return;
        for (int i = 0; i < subtitles.length(); i++) {
            JSONObject subtitle = subtitles.getJSONObject(i);
            tracks.add(new BitrateListener(subtitle.getString("url"), subtitle.optString("language", null)));
        }
    }
}
