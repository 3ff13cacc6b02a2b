// Stand-in for ExoPlayer 2.14.2's SingleSampleMediaSource (shrunk name t2.w0), built by w0.b: one
// side-loaded WebVTT subtitle as a text track. The file loads when the track is selected; cue text is plain.
package com.google.android.exoplayer2.t2;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.u2.c;
import com.google.android.exoplayer2.w2.n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class w0 extends m {
    private final n dataSource;
    private final i1.h_2 subtitle;
    private final long durationUs;
    private final y0 group;

    w0(n dataSource, i1.h_2 subtitle, long durationUs) {
        this.dataSource = dataSource;
        this.subtitle = subtitle;
        this.durationUs = durationUs;
        this.group = new y0(3, new d1(subtitle.uri.getLastPathSegment(), subtitle.mimeType, null, -1, -1, -1,
                subtitle.language, null, null));
    }

    /** Factory. */
    public static final class b {
        private final n.a dataSourceFactory;

        public b(n.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public w0 a(i1.h_2 subtitle, long durationUs) {
            return new w0(dataSourceFactory.a(), subtitle, durationUs);
        }
    }

    @Override
    public z0 prepareSource() {
        return new z0(group);
    }

    @Override
    public long durationUs() {
        return durationUs;
    }

    @Override
    public void loadSelected(List<d1> formats) throws IOException {
        if (group.cues() != null || !formats.contains(group.b(0))) return;
        // Only text/vtt is accepted, whereas ExoPlayer hands other subtitle types such as SubRip
        // or TTML to its decoders.
        if (!"text/vtt".equals(subtitle.mimeType)) throw new p1("unsupported subtitle type " + subtitle.mimeType);
        byte[] bytes = load(dataSource, subtitle.uri, 1, 3);
        group.setCues(parseWebVtt(new String(bytes, StandardCharsets.UTF_8)));
    }

    static List<c> parseWebVtt(String text) throws p1 {
        String[] lines = text.replace("\uFEFF", "").split("\r\n|\r|\n");
        if (lines.length == 0 || !lines[0].startsWith("WEBVTT")) throw new p1("not a WebVTT file");
        List<c> cues = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            int arrow = lines[i].indexOf("-->");
            if (arrow < 0) continue;
            long start = vttTime(lines[i].substring(0, arrow).trim());
            // Cue settings after the end time are dropped, so position and alignment are lost,
            // while ExoPlayer's WebVTT parser keeps them on the cue.
            String end = lines[i].substring(arrow + 3).trim().split("[ \t]")[0];
            StringBuilder cue = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                if (cue.length() > 0) cue.append('\n');
                cue.append(lines[++i].replaceAll("<[^>]*>", "")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&"));
            }
            cues.add(new c(cue.toString(), start, vttTime(end)));
        }
        return cues;
    }

    /** [hh:]mm:ss.ttt in milliseconds. */
    private static long vttTime(String time) throws p1 {
        try {
            String[] parts = time.split(":");
            long minutes = 0;
            for (int i = 0; i < parts.length - 1; i++) minutes = minutes * 60 + Long.parseLong(parts[i]);
            return minutes * 60000 + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        } catch (NumberFormatException e) {
            throw new p1("bad WebVTT time " + time, e);
        }
    }
}
