// Stand-in for ExoPlayer 2.14.2's DashManifest (shrunk name source.dash.m.b) and its parser: duration and
// Periods (d(i)) of an MPD. Read: mediaPresentationDuration, Period id/start/duration, AdaptationSet
// id/contentType/mimeType/lang, Representation id/bandwidth/width/height/codecs/mimeType, BaseURL (resolved
// against the manifest URL level by level) and ContentProtection (a cenc:default_KID means Widevine; without
// one, the urn:uuid scheme listed, Widevine first).
package com.google.android.exoplayer2.source.dash.m;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.s0;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class b {
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    /** Duration in milliseconds, s0.TIME_UNSET when unknown. */
    public final long durationMs;
    private final List<g> periods;

    public b(long durationMs, List<g> periods) {
        this.durationMs = durationMs;
        this.periods = periods;
    }

    public g d(int index) {
        return periods.get(index);
    }

    public int e() {
        return periods.size();
    }

    public static b parse(byte[] xml, String manifestUrl) throws p1 {
        try {
            Element mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement();
            if (!"MPD".equals(name(mpd))) throw new p1("not a DASH manifest: " + manifestUrl);
            String base = baseUrl(mpd, manifestUrl);
            long duration = duration(mpd.getAttribute("mediaPresentationDuration"));
            List<g> periods = new ArrayList<>();
            long start = 0;
            for (Element period : children(mpd, "Period")) {
                if (period.hasAttribute("start")) start = duration(period.getAttribute("start"));
                String periodBase = baseUrl(period, base);
                List<a> sets = new ArrayList<>();
                for (Element set : children(period, "AdaptationSet")) sets.add(adaptationSet(set, baseUrl(set, periodBase)));
                periods.add(new g(period.getAttribute("id"), start, sets));
                long periodDuration = duration(period.getAttribute("duration"));
                start = start == s0.TIME_UNSET || periodDuration == s0.TIME_UNSET ? s0.TIME_UNSET : start + periodDuration;
            }
            // A manifest whose duration cannot be worked out is kept here with TIME_UNSET, whereas
            // ExoPlayer's DashManifestParser throws a ParserException when such a manifest is
            // static.
            if (duration == s0.TIME_UNSET && start != s0.TIME_UNSET) duration = start;
            return new b(duration, periods);
        } catch (p1 e) {
            throw e;
        } catch (Exception e) {
            throw new p1("bad DASH manifest: " + manifestUrl, e);
        }
    }

    private static a adaptationSet(Element set, String base) {
        List<d1> formats = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<Element> representations = children(set, "Representation");
        String[] setProtection = protection(set);
        int type = -1;
        for (Element r : representations) {
            String mime = attribute(r, set, "mimeType");
            String codecs = attribute(r, set, "codecs");
            if (type == -1) type = trackType(set.getAttribute("contentType"), mime, codecs);
            String[] own = protection(r);
            String[] protection = own != null ? own : setProtection;
            String language = set.getAttribute("lang").isEmpty() ? null : set.getAttribute("lang");
            formats.add(new d1(r.getAttribute("id"), mime, codecs, number(attribute(r, set, "bandwidth")),
                    number(attribute(r, set, "width")), number(attribute(r, set, "height")), language,
                    protection == null ? null : UUID.fromString(protection[0]), protection == null ? null : protection[1]));
            // A Representation without its own BaseURL gets no file here, though ExoPlayer
            // resolves its segments against the BaseURL it inherits from the AdaptationSet, Period
            // or MPD.
            urls.add(children(r, "BaseURL").isEmpty() ? null : baseUrl(r, base));
        }
        if (type == -1) type = trackType(set.getAttribute("contentType"), set.getAttribute("mimeType"), null);
        return new a(set.getAttribute("id"), type, formats, urls);
    }

    private static int trackType(String contentType, String mime, String codecs) {
        String kind = !contentType.isEmpty() ? contentType : mime != null ? mime : "";
        if (kind.startsWith("video")) return 2;
        if (kind.startsWith("audio")) return 1;
        if (kind.startsWith("text") || "application/ttml+xml".equals(kind) || (codecs != null && (codecs.startsWith("stpp") || codecs.startsWith("wvtt")))) return 3;
        return -1;
    }

    /**
     * {scheme UUID, default KID or null}, or null when the element names no ContentProtection. Widevine when
     * listed or when a default_KID (common encryption) is given; else the first urn:uuid scheme listed.
     */
    private static String[] protection(Element element) {
        List<Element> protections = children(element, "ContentProtection");
        if (protections.isEmpty()) return null;
        String scheme = null;
        String keyId = null;
        for (Element protection : protections) {
            String uri = protection.getAttribute("schemeIdUri").toLowerCase();
            if (uri.startsWith("urn:uuid:") && (scheme == null || uri.endsWith(s0.d.toString()))) scheme = uri.substring(9);
            NamedNodeMap attributes = protection.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                if (attribute.getName().endsWith("default_KID")) keyId = attribute.getValue().trim();
            }
        }
        return new String[] {scheme == null || keyId != null ? s0.d.toString() : scheme, keyId};
    }

    private static String attribute(Element representation, Element set, String name) {
        if (representation.hasAttribute(name)) return representation.getAttribute(name);
        return set.hasAttribute(name) ? set.getAttribute(name) : null;
    }

    private static int number(String value) {
        return value == null || value.isEmpty() ? -1 : Integer.parseInt(value.trim());
    }

    private static String baseUrl(Element element, String parent) {
        List<Element> baseUrls = children(element, "BaseURL");
        return baseUrls.isEmpty() ? parent : com.google.android.exoplayer2.t2.m.resolve(parent, baseUrls.get(0).getTextContent());
    }

    private static long duration(String value) {
        // The pattern here takes only days, hours, minutes and seconds, so a value with years or
        // months gives TIME_UNSET, while ExoPlayer's xs:duration parsing reads years and months
        // too.
        Matcher m = DURATION.matcher(value.trim());
        if (value.trim().isEmpty() || !m.matches()) return s0.TIME_UNSET;
        double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
                + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
                + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
                + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
        return Math.round(seconds * 1000);
    }

    private static String name(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(name(child))) found.add((Element) child);
        }
        return found;
    }
}
