/*
 * Collects device and build facts as strings for the session payload, turning missing values into
 * marker strings instead of nulls. The five build fields are resolved once at class load, while
 * the ABI, debug, signing, installer and screen lookups run on each call and fall back to a
 * default when a lookup throws.
 */
package player.session.telemetry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONObject;

final class DeviceInfo {
  /**
   * A null build value becomes "NULLSTR" and an empty one "EMPTYSTR", so none of these five fields
   * is ever null or empty.
   */
  public static final String manufacturer = valueOrDefault(Build.MANUFACTURER);
  public static final String brand = valueOrDefault(Build.BRAND);
  public static final String model = valueOrDefault(Build.MODEL);
  public static final String device = valueOrDefault(Build.DEVICE);
  public static final String product = valueOrDefault(Build.PRODUCT);

  static String platformName() {
    return "ralronia";
  }

  /**
   * if strVal is null, fallback to "NULLSTR"
   * if empty string, fallback to "EMPTYSTR"
   * @param strVal value to check
   * @return strVal or fallback string
   */
  private static String valueOrDefault(String strVal) {
    if (strVal == null) {
      strVal = "NULLSTR";
    } else if (strVal.isEmpty()) {
      strVal = "EMPTYSTR";
    }
    return strVal;
  }

  /**
   * if maxlen <= 0, returns "INVALIDINDEX"
   * if strVal is null, returns "NULLSTR"
   * if maxlen > 0, expected to return part of string or entire string
   */
  private static String truncate(String strVal, int maxlen) {
    // The null check runs first, so a null string with maxlen 0 yields "NULLSTR", not
    // "INVALIDINDEX". Example: "arm64-v8a" (9 chars) with maxlen 20 gives end = 9 and the whole
    // string.
    if (strVal == null) {
      return "NULLSTR";
    }

    if (maxlen <= 0) {
      return "INVALIDINDEX";
    }

    int len = strVal.length();
    int end = Math.min(len, maxlen);
    return strVal.substring(0, end);
  }

  static String primaryAbi() {
    String primaryAbi = null;
    try {
      // Newer API levels read the ABI list and older ones the single CPU_ABI field; any throw
      // leaves null, which truncate turns into "NULLSTR".
      primaryAbi = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    } catch (Exception e) { /* default fallback */ }

    return truncate(primaryAbi, 20);
  }

  static boolean isDebugBuild(Context context) {
    // With no context, or when the BuildConfig class or its DEBUG field cannot be read by
    // reflection, the build is reported as debug.
    if (context == null) {
      return true;
    }

    try {
      String pkgName = context.getPackageName();
      return Class.forName(pkgName + ".BuildConfig").getField("DEBUG").getBoolean(null);
    } catch (Exception e) {
      /* default fallback */
    }
    return true;
  }

  static boolean isSigned(Context context) {
    if (context == null) {
      return false;
    }

    ApplicationInfo applicationInfo = context.getApplicationInfo();
    return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
  }

  static String secondaryAbi() {
    String secondaryAbi = null;
    try {
      // On a device that lists only one ABI, index 1 throws, the catch leaves null and the result
      // is "NULLSTR".
      secondaryAbi = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[1] : Build.CPU_ABI2;
    } catch (Exception e) { /* default fallback */ }

    return truncate(secondaryAbi, 20);
  }


  static String installerName(Context context) {
    try {
      String pkgName = context.getPackageName();
      String installer = context.getPackageManager().getInstallerPackageName(pkgName);
      // A null installer becomes "NULLSTR", while a thrown exception, such as from a null context,
      // gives "NA".
      return valueOrDefault(installer);
    } catch (Exception e) { /* default fallback */ }

    return "NA";
  }

  /**
   * enlists screen info
   * @param context context
   * @return JSONObject having screen dimensions details
   */
  static JSONObject screenInfo(Context context) {
    JSONObject result = new JSONObject();

    // Any failure leaves result as an empty object, so the "screen" key is absent rather than the
    // call failing.
    try {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();

      Point size = new Point();
      display.getRealSize(size);
      result.put("screen", new JSONObject().put("height", size.y).put("width", size.x));
    } catch (Exception ignore) {}

    return result;
  }

  // logging hooks, intentionally no-ops
  public static void logError(String tag, String msg) {}
  public static void logDebug(String tag, String msg) {}
  public static void logInfo(String tag, String msg) {}
}
