/*
 * Static helpers for the player: track key packing, string filtering, license request bodies, DRM
 * and network queries, view ids, hashing and hex output, overlay parsing and a library version
 * check. The key helpers share one 16-bit layout. The DRM helpers open a MediaDrm for s0.d,
 * directly or through DrmInfo, and release it afterwards. logInfo and logError discard their
 * arguments.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.x2.a0;

import app.media.TrackInfo;
import app.player.PlaybackParams;
import app.player.exo.subtitle.SubtitleCue;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VdoUtils {

    /**
     * A key holds group in bits 13 to 15, mid in bits 5 to 12 and entry in bits 0 to 4. These
     * getters read back what packKey wrote.
     */
    public static int getGroupIndex(int key) {
        return (key >> 13) & 0x7;
    }

    public static int getMidIndex(int key) {
        return (key >> 5) & 0xff;
    }

    public static int getEntryIndex(int key) {
        return key & 0x1f;
    }

    /**
     * Only upper bounds are checked. For example, group 2, mid 3, entry 4 packs to 16384 | 96 | 4
     * = 16484.
     */
    static int packKey(int group, int mid, int entry) {
        if (group > 7 || mid > 255 || entry > 31)
            throw new IllegalArgumentException(
                    "indices too large: ["
                            + group + ", " + mid + ", "+ entry + "]");
        return (group << 13) | (mid << 5) | entry;
    }

    /**
     * Track types 1, 2 and 3 pass through unchanged; every other value becomes -1.
     */
    public static int toTypeIndex(int exoTrackType) {
        switch (exoTrackType) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
        }
        return -1;
    }

    public static int getGroupValue(int key) {
        return (key >> 13) & 0x7;
    }

    public static TrackInfo createTrack(int group, int mid, int entry,
            int trackGroupType, d1 format) {
        // The key encodes the track's position, and the type comes from toTypeIndex.
        int trackGroupKey = VdoUtils.packKey(group, mid, entry);
        int type = toTypeIndex(trackGroupType);
        return new TrackInfo(trackGroupKey, type,
            format.w, format.v_2, format.m, format.h);
    }

    public static int getSlotIndex(int trackGroupKey) {
        return trackGroupKey & 0x1f;
    }

    public static int getMidValue(int trackGroupKey) {
        return (trackGroupKey >> 5) & 0xff;
    }

    /**
     * An empty conditions array returns original as is. "*" selects every original entry;
     * otherwise only conditions found in original are selected, duplicates included. Entries
     * prefixed with "-" are then removed from the selection. For example, [a,b,c] with [*, -b]
     * gives [a,c], and with [a, d, -a] gives an empty array.
     */
    public static String[] filterStrings(String[] original, String[] conditions) {
        if (conditions.length == 0)
            return original;

        List<String> originalList = Arrays.asList(original);
        List<String> condList = Arrays.asList(conditions);
        List<String> incl = new ArrayList<>();
        List<String> excl = new ArrayList<>();

        boolean all = condList.contains("*");
        if (all)
            incl.addAll(originalList);

        for (String c : condList) {
            if (c.startsWith("-"))
                excl.add(c.substring(1));
            else if (!all && originalList.contains(c))
                incl.add(c);
        }

        incl.removeAll(excl);
        return incl.toArray(new String[0]);
    }

    /**
     * Null input and a non-positive maxChars return marker strings instead of throwing. Otherwise
     * the string is cut to at most maxChars characters, so "player" with 3 gives "pla".
     */
    public static String truncate(String str, int maxChars) {
        if (str == null)
            return "NULLSTRING";

        if (maxChars <= 0)
            return "INVALIDINDEX";

        return str.substring(0, Math.min(str.length(), maxChars));
    }

    public static boolean safeEquals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static String getStateName(int state) {
        switch (state) {
            case 1:
                return "STATE_IDLE";
            case 2:
                return "STATE_BUFFERING";
            case 3:
                return "STATE_READY";
            case 4:
                return "STATE_ENDED";
        }

        return "STATE_UNKNOWN";
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The OTP must be Base64 of UTF-8 JSON holding a videoId string. Empty input or bad Base64
     * throws IllegalArgumentException, and bad JSON or a missing key throws JSONException.
     */
    public static String extractVideoId(String otp)
    throws UnsupportedEncodingException, JSONException {
        if (otp == null || otp.isEmpty())
            throw new IllegalArgumentException();

        byte[] decoded = Base64.decode(otp, android.util.Base64.DEFAULT);
        String decodedStr = new String(decoded, "UTF-8");
        JSONObject json = new JSONObject(decodedStr);

        return json.getString("videoId");
    }

    public static String getNetworkType(Context context) {
        int networkType = a0.c(context).e();

        // Codes 7 and 8 both map to "other", and 9 and 10 both map to "5g". Any unlisted code
        // gives "unknown".
        switch (networkType) {
            case 1:
                return "offline";
            case 2:
                return "wifi";
            case 3:
                return "2g";
            case 4:
                return "3g";
            case 5:
                return "4g";
            case 6:
                return "cellular";
            case 7:
            case 8:
                return "other";
            case 9:
            case 10:
                return "5g";
        }
        return "unknown";
    }

    /**
     * Produces "[appId/]package/version (Linux; Android release; MANUFACTURER_MODEL)" plus a fixed
     * player suffix. A null context leaves package and version as "?", and a failed package lookup
     * leaves only the version as "?".
     */
    public static String buildUserAgent(Context ctx, String appId) {

        String packageName = "?", appVersion = "?";
        if (ctx != null) {
            packageName = ctx.getPackageName();
            try {
                appVersion = ctx.getPackageManager()
                        .getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                logError("VdoUtils", Log.getStackTraceString(e));
            }
        }

        String deviceName =
                Build.MANUFACTURER + "_" + Build.MODEL;
        String appIdPrefix = appId == null || appId.isEmpty() ? "" : appId + "/";
        String appName = appIdPrefix + packageName + "/" + appVersion;
        return appName +
                " (Linux; Android " + Build.VERSION.RELEASE
                + "; " + deviceName + ") ExampleVendor_android_player/1.10.0";
    }

    /*
     * Use SafetyNet attestationToken
     * if required.
     */
    public static String buildLicenseRequestBody(String tech,
                                                 PlaybackParams params,
                                                 String token,
                                                 byte[] keyRequest)
            throws UnsupportedEncodingException, JSONException {

        // drmLicenseUrl takes precedence under key "signature", then streamUrl under "otp"; with
        // neither set, the method throws. The key request is Base64 without line wraps,
        // attestationStmt is added only for a non-null token, and the finished JSON is
        // Base64-encoded again.
        JSONObject obj = new JSONObject();
        String type, credential;
        if (params.drmLicenseUrl != null) {
            type = "signature";
            credential = params.drmLicenseUrl;
        } else if (params.streamUrl != null) {
            type = "otp";
            credential = params.streamUrl;
        } else {
            throw new IllegalArgumentException();
        }

        obj.put(type, credential);
        obj.put("playbackInfo", params.contentId);
        obj.put("tech", tech);
        obj.put("licenseRequest", Base64.encodeToString(keyRequest, Base64.NO_WRAP));
        if (token != null)
            obj.put("attestationStmt", token);

        return Base64.encodeToString(
                obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static class ViewIds {
        private static final AtomicInteger nextId = new AtomicInteger(1);

        @SuppressLint("NewApi")
        public static int nextViewId() {
            // Below API 17, a compare-and-set loop retries whenever another thread moved the
            // counter first, so each caller gets a distinct id. Newer versions defer to the
            // platform generator.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                for (;;) {
                    int result = nextId.get();
                    // wraps back to 1 past 0x00ffffff
                    int newValue = result >= 0x00ffffff ? 1 : result + 1;
                    if (nextId.compareAndSet(result, newValue))
                        return result;
                }
            } else {
                return View.generateViewId();
            }
        }
    }

    /**
     * Any exception yields false. The result is true only when the reported level is L1 or L3,
     * ignoring case, and the MediaDrm is released before returning.
     */
    public static boolean isSecureLevelSupported() {
        try {
            MediaDrm mediaDrm = new MediaDrm(s0.d);
            try {
                String securityLevel = DrmInfo.getSecurityLevel(mediaDrm);
                return "L1".equalsIgnoreCase(securityLevel)
                    || "L3".equalsIgnoreCase(securityLevel);
            } finally {
                mediaDrm.release();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static JSONObject getDrmInfo()
    throws UnsupportedSchemeException {
        // MediaDrm property queries need API 18, so older versions get IllegalStateException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            throw new IllegalStateException();

        return DrmInfo.queryDrmProperties();
    }

    public static boolean isDebugBuild(Context context) {
        if (context == null)
            return false;

        try {
            // Reads DEBUG from the app's BuildConfig, found by package name. Any reflection
            // failure returns false.
            Class<?> buildConfigClazz = Class.forName(
                context.getPackageName() + ".BuildConfig");
            Field debug = buildConfigClazz.getField("DEBUG");
            return debug.getBoolean(null);
        } catch (Exception ignore) {  }

        return false;
    }

    /*
     * Util method to compute MD5 hash
     */
    public static byte[] md5(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input);
        return md.digest();
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        // Each byte yields two lowercase digits, high nibble first, so 0xA5 gives "a5". Masking
        // with 0xff keeps negative bytes in the range 0 to 255.
        char[] out = new char[bytes.length << 1];

        for (int i = 0; i < bytes.length; i++) {
            int t = bytes[i] & 0xff;
            out[2*i] = hexDigits[t >>> 4];
            out[2*i + 1] = hexDigits[t & 0x0f];
        }

        return new String(out);
    }

    /**
     * Only entries of type "rtext" become cues, defaulting to white, alpha 1.0, size 0, interval
     * 20000 and skip 0. "0x" in a color becomes "#" for Color.parseColor, and an unparsable color
     * stays -1. An entry missing text, or with a non-numeric field, is logged and skipped on its
     * own; invalid top-level JSON throws to the caller.
     */
    public static SubtitleCue[] parseTextOverlays(String str)
    throws JSONException {
        JSONArray array = new JSONArray(str);

        List<SubtitleCue> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                if (!obj.getString("type").equals("rtext")) continue;
                String text = obj.getString("text");

                String color = "#FFFFFF";
                if (obj.has("color"))
                    color = obj.getString("color");
                color = color.replace("0x", "#");

                int colorVal = -1;
                try {
                    colorVal = Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                    logError("VdoUtils",
                            Log.getStackTraceString(e));
                }

                double alpha = 1.0;
                if (obj.has("alpha"))
                    alpha = obj.getDouble("alpha");

                int size = 0;
                if (obj.has("size"))
                    size = obj.getInt("size");

                int interval = 20000;  // 20s
                if (obj.has("interval"))
                    interval = obj.getInt("interval");

                int skip = 0;
                if (obj.has("skip"))
                    skip = obj.getInt("skip");

                logInfo("VdoUtils", String.format(Locale.US,
                        "wm: %s, %d, %f, %d, %d, %d",
                        text, colorVal, alpha, size, interval, skip));
                result.add(new SubtitleCue(text, colorVal,
                        alpha, size, interval, skip));
            } catch (JSONException je) {
                logError("VdoUtils",
                        Log.getStackTraceString(je));
            }
        }
        return result.size() > 0
                ? result.toArray(new SubtitleCue[0])
                : new SubtitleCue[0];
    }


    // no-op
    public static void logInfo(String tag, String msg) {
    }

    // no-op
    public static void logError(String tag, String msg) {
    }

    /**
     * Reads ExoPlayerLibraryInfo.VERSION by reflection, so a missing class or field is logged and
     * treated as "none". Any version other than 2.14.2, including "none", throws RuntimeException.
     */
    public static void checkExoPlayerVersion() {
        final String ExoPlayerLibraryInfo = "com.google.android.exoplayer2.ExoPlayerLibraryInfo";

        String version;
        try {
            version = (String) Class
                    .forName(ExoPlayerLibraryInfo)
                    .getField("VERSION").get(null);
        } catch (ClassNotFoundException e) {
            Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
            version = "none";
        } catch (NoSuchFieldException e) {
            Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
            version = "none";
        } catch (IllegalAccessException e) {
            Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
            version = "none";
        }
        if (!"2.14.2".equals(version))
            throw new RuntimeException("Unexpected ExoPlayer version. "
                    + "Expected 2.14.2, but found " + version);
    }
}
