// Stand-in for ExoPlayer 2.14.2's HlsMediaSource, built by its Factory: reads the playlist through the data
// source. A master playlist's EXT-X-STREAM-INF variants are one video group (BANDWIDTH, RESOLUTION, CODECS;
// an "mp4a" codec adds a muxed audio track); a media playlist is one video track. The duration is the sum of
// the first variant's #EXTINF. Loading a selected variant loads its segments and EXT-X-KEY keys.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.t2.y0;
import com.google.android.exoplayer2.t2.z0;
import com.google.android.exoplayer2.w2.n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends com.google.android.exoplayer2.t2.m {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final n dataSource;
    private final Uri uri;
    private final Map<String, String> playlists = new ConcurrentHashMap<>();
    /** Video format -> URL of its media playlist. */
    private volatile Map<d1, String> variants = new HashMap<>();
    private volatile long durationUs;

    HlsMediaSource(n dataSource, Uri uri) {
        this.dataSource = dataSource;
        this.uri = uri;
    }

    public static final class Factory {
        private final n.a dataSourceFactory;

        public Factory(n.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource a(i1 mediaItem) {
            return new HlsMediaSource(dataSourceFactory.a(), mediaItem.uri);
        }
    }

    /**
     * Only EXT-X-STREAM-INF lines are read here, so EXT-X-MEDIA alternate audio and subtitle
     * renditions, which ExoPlayer's HLS playlist parser turns into their own tracks, never appear
     * in the groups returned.
     */
    @Override
    public z0 prepareSource() throws IOException {
        playlists.clear();
        String url = uri.toString();
        String[] lines = playlist(url).split("\r?\n");
        Map<d1, String> found = new LinkedHashMap<>();
        boolean muxedAudio = false;
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF:")) continue;
            Map<String, String> attributes = attributes(lines[i].substring(18));
            int next = i + 1;
            while (next < lines.length && (lines[next].trim().isEmpty() || lines[next].startsWith("#"))) next++;
            if (next == lines.length) throw new p1("variant without a URI in " + url);
            String codecs = attributes.get("CODECS");
            String[] resolution = attributes.getOrDefault("RESOLUTION", "-1x-1").split("x");
            found.put(new d1(String.valueOf(found.size()), codecs != null && codecs.contains("avc") ? "video/avc" : null, codecs,
                    number(attributes.get("BANDWIDTH")), number(resolution[0]), number(resolution[1]), null, null, null),
                    resolve(url, lines[next]));
            muxedAudio |= codecs != null && codecs.contains("mp4a");
        }
        if (found.isEmpty()) found.put(new d1("0", null, null, -1, -1, -1, null, null, null), url);
        long total = 0;
        for (String line : playlist(found.values().iterator().next()).split("\r?\n")) {
            if (line.startsWith("#EXTINF:")) total += Math.round(seconds(line.substring(8).split(",")[0]) * 1000000);
        }
        variants = found;
        durationUs = total;
        y0 video = new y0(2, found.keySet().toArray(new d1[0]));
        if (!muxedAudio) return new z0(video);
        return new z0(video, new y0(1, new d1("audio", "audio/mp4a-latm", "mp4a.40.2", -1, -1, -1, null, null, null)));
    }

    @Override
    public long durationUs() {
        return durationUs;
    }

    /**
     * Every segment of each selected variant is fetched at once, in playlist order, whereas
     * ExoPlayer's HLS source loads segments on demand as its buffer drains.
     */
    @Override
    public void loadSelected(List<d1> formats) throws IOException {
        for (d1 format : formats) {
            String url = variants.get(format);
            if (url == null) continue;
            for (String line : playlist(url).split("\r?\n")) {
                if (line.startsWith("#EXT-X-KEY:") && attributes(line.substring(11)).containsKey("URI")) {
                    load(dataSource, Uri.parse(resolve(url, attributes(line.substring(11)).get("URI"))), 3, 2);
                } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    load(dataSource, Uri.parse(resolve(url, line)), 1, 2);
                }
            }
        }
    }

    private String playlist(String url) throws IOException {
        String text = playlists.get(url);
        if (text != null) return text;
        text = new String(load(dataSource, Uri.parse(url), 4, -1), StandardCharsets.UTF_8);
        if (!text.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) throw new p1("not an HLS playlist: " + url);
        playlists.put(url, text);
        return text;
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(list);
        while (m.find()) attributes.put(m.group(1), m.group(2).replace("\"", ""));
        return attributes;
    }

    private static int number(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double seconds(String value) throws p1 {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new p1("bad #EXTINF " + value, e);
        }
    }
}
