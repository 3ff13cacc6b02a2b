/*
 * Obtains an offline licence for a download and saves its key set id. storeLicense first runs
 * fetchCredentials, which blocks on a KeyRequestWaiter for a SafetyNetResult only when
 * licenseTokenParams is JSON carrying snv_ak. Then fetchLicenseOrThrow drives
 * OfflineLicenseDownloader and maps each failure to an OfflineException code. Last, the key set id
 * is stored Base64-encoded under request.downloadId, with any annotation code. needsLicense lets a
 * caller skip the whole sequence once a key id is stored.
 */
package com.ralronia.aegis.offline.download;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.o2.p0;
import com.google.android.exoplayer2.o2.x;
import com.google.android.exoplayer2.source.dash.m.b;
import com.google.android.exoplayer2.w2.a0;
import com.google.android.exoplayer2.w2.w;

import app.player.exo.LicenseCallback;
import app.safetynet.SafetyNetResult;
import app.safetynet.TokenPrefs;
import app.util.VdoUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseDownloadStep {

    private final Context context;
    private final OfflineDbAdapter store;
    private final DownloadSpec2 request;

    public LicenseDownloadStep(Context context, OfflineDbAdapter store, DownloadSpec2 request) {
        this.context = context;
        this.store = store;
        this.request = request;
    }

    /* may conduct network operations and thus should not be called from main thread */
    private Pair<byte[], String> fetchLicense(SafetyNetResult safetyNetResult) throws IOException, JSONException, p0, InterruptedException {
        VdoUtils.logInfo("OffLicDlStep", "get lic");

        String userAgent = VdoUtils.buildUserAgent(context, "OffLicDlStep");
        final a0.c httpDataSourceFactory = new w(userAgent);

        // request.manifestUrl and a fresh data source from the factory go into the first call; its
        // result, through d(0), and another data source give the format that getKeySet receives.
        final b dashManifest = com.google.android.exoplayer2.source.dash.h_2.f(httpDataSourceFactory.a(), Uri.parse(request.manifestUrl));
        final d1 format = com.google.android.exoplayer2.source.dash.h_2.c(httpDataSourceFactory.a(), dashManifest.d(0));

        // request.licenseUrl is passed as the license server URL and request.licenseTokenParams as
        // the correlation id.
        OfflineLicenseDownloader licenseDownloader = new OfflineLicenseDownloader(context, httpDataSourceFactory,
                request.licenseUrl, request.licenseTokenParams, safetyNetResult);
        // Released in finally, also when the licence request fails or no key set comes back.
        try {
            final byte[] keySetId = licenseDownloader.getKeySet(format);
            // A null key set becomes an IllegalStateException, which fetchLicenseOrThrow maps to
            // code 1060.
            if (keySetId == null) throw new IllegalStateException("null ks");
            VdoUtils.logInfo("OffLicDlStep", "ksid "+keySetId.length+" bytes");
            final String annotationCode = licenseDownloader.getAnnotationCode();
            VdoUtils.logInfo("OffLicDlStep", "ac "+annotationCode);

            // The durations are only logged; the returned pair holds just the key set id and the
            // annotation code, which may be null.
            Pair<Long, Long> durations = licenseDownloader.getDurations(keySetId);
            VdoUtils.logInfo("OffLicDlStep", "duration license "+durations.first+", playback "+durations.second);

            return Pair.create(keySetId, annotationCode);
        } finally {
            licenseDownloader.release();
        }
    }

    // return null if nothing found
    private static LicenseCallback.LicenseException findDrmCause(x.a e) {
        // The search starts at the direct cause of e, not at e itself, and returns the first
        // LicenseException found at any depth.
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof LicenseCallback.LicenseException) {
                return (LicenseCallback.LicenseException) cause;
            }

            cause = cause.getCause();
        }

        return null;
    }

    /* may conduct network operations and thus should not be called from main thread */
    private Pair<byte[], String> fetchLicenseOrThrow(SafetyNetResult safetyNetResult) throws OfflineException {
        try {
            // Below API 18 no request is made; the IllegalStateException is caught below as code
            // 1060.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) throw new IllegalStateException("Minimum Api level 18 required");
            return fetchLicense(safetyNetResult);
        } catch (x.a e) {
            String msg = x.a.class.getSimpleName()+": "+e.getMessage();
            int errCode = 1050;
            int subCode = -1;
            // errors from the license server are reported through the drm session exception
            LicenseCallback.LicenseException licenseException = findDrmCause(e);
            if (licenseException != null) {
                int code = licenseException.errorCode;
                // Example: server code 2036 gives 1051 and also clears the saved revocation key,
                // while 2040 stays at 1050; in both cases subCode comes from the LicenseException.
                if (code >= 2029 && code <= 2038) {
                    errCode = 1051;
                    if (code == 2036) TokenPrefs.getInstance().clearRevocationKey(context);
                }
                subCode = licenseException.subCode;

                msg = licenseException.message!=null? licenseException.message
                        : LicenseCallback.LicenseException.class.getSimpleName();
            } else {
                // Without a LicenseException, a direct cause of type a0.d_2 keeps code 1050, and
                // if it is also an a0.f_2, its field g becomes both the subCode and part of the
                // message; any other direct cause gives 1060.
                final boolean isHttpError = e.getCause() instanceof a0.d_2;
                if (isHttpError) {
                    if (e.getCause() instanceof a0.f_2) {  // license denied
                        int responseCode = ((a0.f_2) e.getCause()).g;
                        msg = "License denied: "+responseCode;
                        subCode = responseCode;
                    }
                } else {
                    errCode = 1060;
                }
            }
            // When a LicenseException was found, it is attached as the cause in place of e.
            throw new OfflineException(errCode, subCode, msg, licenseException != null? licenseException : e);
        } catch (p0 | IllegalStateException e) {
            throw new OfflineException(1060, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        } catch (IOException | InterruptedException | JSONException e) {
            throw new OfflineException(1050, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }
    }

    private SafetyNetResult fetchCredentials() throws OfflineException {
        String snvKey = null;
        String otp = null;
        if (request.licenseTokenParams != null) {
            // licenseTokenParams may be a json carrying otp and snv_ak
            try {
                // A non-null licenseTokenParams must be valid JSON or this fails with 1050.
                // OfflineLicenseDownloader also needs otp and playbackInfo in it.
                JSONObject json = new JSONObject(request.licenseTokenParams);
                // otp and snv_ak are read only when snv_ak is present, so JSON without snv_ak
                // leads to no SafetyNet check; snv_ak without otp throws and becomes 1050.
                if (json.has("snv_ak")) {
                    otp = json.getString("otp");
                    snvKey = json.getString("snv_ak");
                }
            } catch (JSONException e) {
                throw new OfflineException(1050, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
            }
        }

        SafetyNetResult safetyNetResult = null;
        // awaitResult waits on the calling thread until SafetyNetHandler calls back; with no key,
        // null goes on as the safetyCheck for OfflineLicenseDownloader.
        if (snvKey != null) {
            KeyRequestWaiter waiter = new KeyRequestWaiter(context, snvKey, otp);
            try {
                safetyNetResult = waiter.awaitResult();  // throws on result failure
            } catch (KeyRequestWaiter.RequestException e) {
                throw new OfflineException(1051, -1, e.cause.errorMessage, e);
            }
        }
        return safetyNetResult;
    }

    public void storeLicense() throws OfflineException {
        SafetyNetResult safetyNetResult = fetchCredentials();
        // Credentials must come first because the SafetyNet result is handed to the licence
        // request; a failure in either step leaves the store untouched.
        final Pair<byte[], String> result = fetchLicenseOrThrow(safetyNetResult);
        final byte[] keySetId = result.first;
        final String annotationCode = result.second;

        // store downloaded license keys in the database

        try {
            String base64KeySetId = Base64.encodeToString(keySetId, Base64.DEFAULT);
            // needsLicense checks this same downloadId, so once the key is stored, later calls
            // report that no licence is needed.
            store.setKeyId(base64KeySetId, request.downloadId);
            if (annotationCode != null) store.setAnnotationCode(annotationCode, request.downloadId);
        } catch (JSONException | SQLiteException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }

        VdoUtils.logInfo("OffLicDlStep", "lic done");
    }

    public boolean needsLicense() throws OfflineException {
        try {
            return !store.hasKeyId(request.downloadId);
        } catch (SQLiteException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }
    }
}
