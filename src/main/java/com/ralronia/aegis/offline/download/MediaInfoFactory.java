/*
 * Expands a DownloadSpec for one media id into a DownloadSpec2 holding what a download needs. That
 * includes the spec's raw values, file names derived from the manifest and poster URLs, and the
 * track ids and audio and video URL lists from dss.dlopts. It also includes a MediaInfo built from
 * the qualities and duration that BitrateEstimator reports for dss.meta. Each helper reparses its
 * JSON string from the spec on every call, so build does all the parsing, and malformed or missing
 * JSON surfaces there as JSONException.
 */
package com.ralronia.aegis.offline.download;

import android.net.Uri;

import app.util.VdoUtils;
import app.media.MediaInfo;
import app.media.internal.BitrateEstimator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfoFactory {

    private final DownloadSpec spec;
    private final String mediaId;

    public MediaInfoFactory(DownloadSpec spec, String mediaId) {
        this.spec = spec;
        this.mediaId = mediaId;
    }

    private String getLatestPosUrl() throws JSONException {
        String posLocs = spec.getValue("dss.pos");
        // A Builder-made spec always has dss.pos, at least {}, which has no keys and so yields
        // null below.
        if (VdoUtils.isEmptyString(posLocs)) return null;

        JSONObject posLocsJson = new JSONObject(posLocs);
        String latestPosKey = null;
        int maxPosOrder = -1;
        for (Iterator<String> i = posLocsJson.keys(); i.hasNext(); ) {
            String key = i.next();
            // Picks the key with the largest numeric suffix: for h_0, h_2 and h_1 it returns the
            // location under h_2. Builder writes only non-negative orders, so starting at -1 lets
            // the first key win.
            int poskOrder = Integer.parseInt(key.split("_")[1]);
            if (poskOrder > maxPosOrder) {
                maxPosOrder = poskOrder;
                latestPosKey = key;
            }
        }
        if (latestPosKey != null) return posLocsJson.getString(latestPosKey);
        else return null;
    }

    private ArrayList<String> getOptionList(String key) throws JSONException {
        String dlOpts = spec.getValue("dss.dlopts");
        // When isEmptyString flags dss.dlopts, this throws JSONException, the same type
        // getJSONArray throws for a missing key.
        if (VdoUtils.isEmptyString(dlOpts)) {
            throw new JSONException("empty options");
        }
        JSONObject dlOptsJson = new JSONObject(dlOpts);
        JSONArray arr = dlOptsJson.getJSONArray(key);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(arr.getString(i));
        }
        return list;
    }

    private int[] getTrackIds() throws JSONException {
        String dlOpts = spec.getValue("dss.dlopts");
        if (VdoUtils.isEmptyString(dlOpts)) {
            throw new JSONException("empty options");
        }
        JSONObject dlOptsJson = new JSONObject(dlOpts);
        JSONArray arr = dlOptsJson.getJSONArray("tids");
        int[] list = new int[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            list[i] = arr.getInt(i);
        }
        return list;
    }

    public DownloadSpec2 build() throws JSONException {
        String type = spec.getValue("dss.type");
        String loc = spec.getValue("dss.loc");
        String manf = spec.getValue("dss.manf");
        String lic = spec.getValue("dss.lic");
        String licTokenParams = spec.getValue("dss.lictokenparams");
        String meta = spec.getValue("dss.meta");

        // The manifest URL's last path segment names the output file: for a manf ending in
        // /v1/stream.mpd it is stream.mpd, and the offline manifest becomes stream.mpd.ori.
        String outputFileName = Uri.parse(manf).getLastPathSegment();
        String offlineManifestFname = outputFileName + ".ori";

        BitrateEstimator bitrateEstimator = new BitrateEstimator(meta);
        String videoQuality = bitrateEstimator.getVideoQuality();
        String audioQuality = bitrateEstimator.getAudioQuality();
        long duration = bitrateEstimator.getDuration();
        MediaInfo mediaInfo = new MediaInfo(3, mediaId, videoQuality, audioQuality, duration);

        // Track ids are read before the aud and vid lists, so a dlopts without tids fails first.
        int[] trackIds = getTrackIds();
        ArrayList<String> audioUrls = getOptionList("aud");
        ArrayList<String> videoUrls = getOptionList("vid");

        String posterUrl = getLatestPosUrl();
        // posterFileName stays null when the spec has no poster entries.
        String posterFileName = posterUrl != null ? Uri.parse(posterUrl).getLastPathSegment() : null;

        return new DownloadSpec2(
                mediaId, type, meta, manf, lic, licTokenParams,
                audioUrls, videoUrls, posterUrl, loc, posterFileName, outputFileName, offlineManifestFname, mediaInfo, trackIds
        );
    }

}
