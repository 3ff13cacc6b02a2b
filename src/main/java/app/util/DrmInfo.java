/*
 * Reads DRM properties from a MediaDrm created for the s0.d scheme and returns them as a JSON
 * object keyed by property name. Each property read is caught on its own, so a failing one is
 * logged and left out without stopping the rest. The device unique id is stored only as a hex MD5
 * digest. The MediaDrm is released in a finally block on every path after construction.
 */
package app.util;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Log;

import com.google.android.exoplayer2.s0;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class DrmInfo {

    @TargetApi(18)
    public static String getSecurityLevel(MediaDrm mediaDrm) {
        return mediaDrm.getPropertyString("securityLevel");
    }

    public static JSONObject queryDrmProperties() throws UnsupportedSchemeException {

        // An UnsupportedSchemeException here propagates before the try, so there is nothing to
        // release on that path.
        MediaDrm drm = new MediaDrm(s0.d);
        String[] drm_v18_properties = new String[] {
                MediaDrm.PROPERTY_DESCRIPTION,
                MediaDrm.PROPERTY_VENDOR,
                MediaDrm.PROPERTY_VERSION,
                MediaDrm.PROPERTY_ALGORITHMS,
                "systemId",
                "securityLevel",
                "appId",
                "maxHdcpLevel",
                "hdcpLevel",
                "maxNumberOfSessions",
                "numberOfOpenSessions",
                "oemCryptoApiVersion",
        };

        JSONObject jsonObj = new JSONObject();
        try {
            for (String property: drm_v18_properties) {
                try {
                    jsonObj.put(property, drm.getPropertyString(property));
                } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
                    VdoUtils.logError("WSU", Log.getStackTraceString(e));
                }
            }

            try {
                String property = MediaDrm.PROPERTY_DEVICE_UNIQUE_ID;
                // The raw id is hashed and hex-encoded, giving a 32-character value in place of
                // the device bytes.
                final byte[] deviceUniqueId = drm.getPropertyByteArray(property);
                jsonObj.put(property, VdoUtils.toHex(VdoUtils.md5(deviceUniqueId)));
            } catch (JSONException | IllegalArgumentException | IllegalStateException
                    | NoSuchAlgorithmException e) {
                VdoUtils.logError("WSU", Log.getStackTraceString(e));
            }
            return jsonObj;

        } finally {
            drm.release();
        }
    }
}
