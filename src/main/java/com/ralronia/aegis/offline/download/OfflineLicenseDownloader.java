/*
 * Sets up the library objects needed to obtain an offline licence and exposes them through
 * getKeySet, getDurations and release, which pass straight to the downloader field. The
 * constructor takes the licence URL and PlaybackParams from an optional correlation JSON. It hands
 * LicenseCallback a lambda into parseResponse, which records annotationCode and saves any
 * reVerifyString as the revocation key. getAnnotationCode returns null until a response carrying
 * annotationCode has been parsed, and callers release the downloader when done.
 */
package com.ralronia.aegis.offline.download;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.o2.j0;
import com.google.android.exoplayer2.o2.k0;
import com.google.android.exoplayer2.o2.o0;
import com.google.android.exoplayer2.o2.t;
import com.google.android.exoplayer2.o2.z;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.w2.a0;

import app.player.PlaybackParams;
import app.player.exo.LicenseCallback;
import app.safetynet.SafetyNetResult;
import app.safetynet.TokenPrefs;
import app.util.VdoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineLicenseDownloader {

    private final Context context;
    private final o0 downloader;
    private String annotationCode;

    /**
     * @param licenseServerUrl  used whole without a correlation id; otherwise the part
     *                          before "/wv" is used
     * @param correlationId     json with otp and playbackInfo, may be null
     */
    public OfflineLicenseDownloader(Context context, a0.c dataSourceFactory,
                                    String licenseServerUrl, String correlationId, SafetyNetResult safetyCheck) throws JSONException {

        // Example: with correlationId holding otp and playbackInfo and URL a/b/wv/c, the server
        // URL becomes a/b and PlaybackParams holds both values; with a null correlationId the URL
        // stays whole and playbackParams is null. A correlation JSON lacking either key throws
        // JSONException.
        boolean hasCorrelation = correlationId != null;
        PlaybackParams playbackParams;
        if (hasCorrelation) {
            licenseServerUrl = trimWvSuffix(licenseServerUrl);
            JSONObject correlation = new JSONObject(correlationId);
            final String otp = correlation.getString("otp");
            final String playbackInfo = correlation.getString("playbackInfo");
            playbackParams = PlaybackParams.create(otp, playbackInfo);
        } else {
            playbackParams = null;
        }

        this.context = context;
        t.b builder = new t.b();
        builder.g(s0.d, j0.d);
        builder.c(new LicenseCallback.RetryPolicy());
        builder.b(null);
        k0 drmCallback = new k0(licenseServerUrl, false, dataSourceFactory);
        t drmSessionManager = builder.a(new LicenseCallback(false, hasCorrelation, playbackParams, safetyCheck, licenseServerUrl, drmCallback, s -> OfflineLicenseDownloader.this.parseResponse(s)));

        z.a eventDispatcher = new z.a();
        this.downloader = new o0(drmSessionManager, eventDispatcher);
    }

    private void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("annotationCode")) {
                annotationCode = json.getString("annotationCode");
            }
            if (json.has("reVerifyString")) {
                this.reVerify(json.getString("reVerifyString"));
            }
        } catch (JSONException e) {
            VdoUtils.logError("OfflineLicenseDownloader", Log.getStackTraceString(e));
            // A response that is not JSON surfaces as an IllegalArgumentException wrapping the
            // JSONException, after the trace is logged.
            throw new IllegalArgumentException(e);
        }
    }

    private void reVerify(String reVerifyString) {
        TokenPrefs.getInstance().saveRevocationKey(this.context, reVerifyString);
    }

    private static String trimWvSuffix(String url) {
        final String suffix = "/wv";
        // indexOf finds the first /wv, so everything from there on is cut; a URL without it makes
        // the constructor throw IllegalArgumentException.
        final int wvIndex = url.indexOf(suffix);
        if (wvIndex < 0) throw new IllegalArgumentException();
        return url.substring(0, wvIndex);
    }

    public byte[] getKeySet(d1 format) {
        return downloader.c(format);
    }

    public Pair<Long, Long> getDurations(byte[] offlineLicenseKeySetId) {
        return downloader.d(offlineLicenseKeySetId);
    }

    public void release() {
        downloader.i();
    }

    public String getAnnotationCode() {
        return this.annotationCode;
    }
}
