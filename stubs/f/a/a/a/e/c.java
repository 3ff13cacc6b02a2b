// Stand-in for Play services' SafetyNet client (shrunk name f.a.a.a.e.c): a(context) the client;
// j(nonce, apiKey) attests. The answer is a JWS-like token computed from the request: Base64url of the
// header {"alg":"HS256","typ":"JWT"}, of {"nonce": Base64(nonce), "apkPackageName": package} and of the
// HMAC-SHA256 of both with the API key. A missing key or nonce fails with ApiException status 10.
package f.a.a.a.e;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.b;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class c {
    /** Status code of a call the app made wrongly. */
    private static final int DEVELOPER_ERROR = 10;
    private static final int URL_SAFE = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final String packageName;

    private c(String packageName) {
        this.packageName = packageName;
    }

    public static c a(Context context) {
        return new c(context.getPackageName());
    }

    public f.a.a.a.g.d_2<d_2> j(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) return f.a.a.a.g.d_2.failed(new b(DEVELOPER_ERROR, "API key missing"));
        if (nonce == null || nonce.length == 0) return f.a.a.a.g.d_2.failed(new b(DEVELOPER_ERROR, "nonce missing"));
        try {
            String header = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString());
            String payload = encode(new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("apkPackageName", packageName).toString());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            return f.a.a.a.g.d_2.succeeded(new d_2(header + "." + payload + "." + Base64.encodeToString(signature, URL_SAFE)));
        } catch (JSONException | GeneralSecurityException e) {
            return f.a.a.a.g.d_2.failed(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), URL_SAFE);
    }
}
