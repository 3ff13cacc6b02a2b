/*
 * Maps every numeric error code the library reports to its display text, held in one table filled
 * when the class loads. All four public lookups return the same text for a given code, and any
 * code missing from the table yields "Error" followed by the number instead of null.
 */
package app.media.internal;

import android.util.SparseArray;

/**
 * The one table of error texts. getMessage, describe, name and lookupErrorName are the names the
 * callers use for the same lookup.
 */
public final class ErrorCodes {
    /**
     * Keyed by int without boxing; written only in the static block, so after class loading it is
     * only read.
     */
    private static final SparseArray<String> TEXTS = new SparseArray<>();

    static {
        // Codes 1001 to 1060 concern download requests, download storage and offline licenses.
        TEXTS.put(1001, "Invalid download request");
        TEXTS.put(1006, "Download manager failure");
        TEXTS.put(1015, "Download size could not be estimated");
        TEXTS.put(1031, "Downloaded manifest could not be written");
        TEXTS.put(1040, "Download store failure");
        TEXTS.put(1050, "Offline license could not be obtained");
        TEXTS.put(1051, "Offline license refused");
        TEXTS.put(1060, "Offline license failure");
        // Codes 1202 to 1271 concern device checks, player availability and DRM support.
        TEXTS.put(1202, "Playback stopped: USB debugging is on");
        TEXTS.put(1203, "ExoPlayer not found or of another version");
        TEXTS.put(1220, "No supported stream for this device");
        TEXTS.put(1250, "DRM error");
        TEXTS.put(1251, "DRM scheme not supported");
        TEXTS.put(1253, "DRM not provisioned");
        TEXTS.put(1270, "SafetyNet attestation failed");
        TEXTS.put(1271, "SafetyNet not available");
        // Codes 2005 and 2036 concern license refusal and verification.
        TEXTS.put(2005, "License request refused");
        TEXTS.put(2036, "License verification expired");
        // 3100 is what the players report when a meta document cannot be read; 4101 and 4102
        // concern playback and offline lookup.
        TEXTS.put(3100, "Invalid media information");
        TEXTS.put(4101, "Invalid playback information");
        TEXTS.put(4102, "Offline media not found");
        // The 51xx to 516x codes split loading failures by what was loaded and how it failed:
        // refused for 4xx, server error for 5xx, network error when no answer came.
        TEXTS.put(5110, "Media could not be loaded");
        TEXTS.put(5112, "Media request refused");
        TEXTS.put(5113, "Media server error");
        TEXTS.put(5120, "Media information could not be loaded");
        TEXTS.put(5122, "Media information request refused");
        TEXTS.put(5123, "Media information server error");
        TEXTS.put(5124, "Network error while loading media information");
        TEXTS.put(5130, "Manifest could not be loaded");
        TEXTS.put(5132, "Manifest request refused");
        TEXTS.put(5133, "Manifest server error");
        TEXTS.put(5150, "License could not be loaded");
        TEXTS.put(5151, "Network error while loading license");
        TEXTS.put(5152, "License server error");
        TEXTS.put(5160, "Offline media could not be read");
        TEXTS.put(5161, "Offline media file missing");
        // The 6xxx codes come from the player itself: renderer, surface, decoder, parsing, DRM
        // sessions, provisioning and decryption.
        TEXTS.put(6101, "Player failure");
        TEXTS.put(6102, "Offline license missing");
        TEXTS.put(6120, "Renderer failure");
        TEXTS.put(6121, "Surface failure");
        TEXTS.put(6122, "Decoder failure");
        TEXTS.put(6130, "Media could not be parsed");
        TEXTS.put(6151, "DRM not supported");
        TEXTS.put(6155, "DRM state error");
        TEXTS.put(6156, "Media DRM state error");
        TEXTS.put(6157, "Media DRM reset");
        TEXTS.put(6161, "DRM resource busy");
        TEXTS.put(6163, "Media crypto failure");
        TEXTS.put(6164, "Denied by license server");
        TEXTS.put(6166, "Key request failed");
        TEXTS.put(6172, "Key response failed");
        TEXTS.put(6176, "Provision request failed");
        TEXTS.put(6177, "Provisioning failure");
        TEXTS.put(6178, "Provisioning refused");
        TEXTS.put(6179, "Provisioning server error");
        TEXTS.put(6181, "Provision response failed");
        TEXTS.put(6186, "Keys could not be restored");
        TEXTS.put(6187, "Keys expired");
        TEXTS.put(6190, "Decryption key missing");
        TEXTS.put(6191, "Decryption key expired");
        TEXTS.put(6192, "Decryption resource busy");
        TEXTS.put(6193, "Insufficient output protection");
        TEXTS.put(6194, "Decryption session not opened");
        TEXTS.put(6196, "Decryption failure");
    }

    /**
     * No instances; every lookup is static.
     */
    private ErrorCodes() {}

    /** Unknown codes give "Error " and the code. */
    public static String getMessage(int code) {
        // The default is built per call, so getMessage(9999) returns "Error 9999"; adding a code
        // to the table is the only way to give it a real text.
        return TEXTS.get(code, "Error " + code);
    }

    /**
     * describe, name and lookupErrorName delegate here, so changing the table or the default
     * changes all four at once.
     */
    public static String describe(int code) {
        return getMessage(code);
    }

    public static String name(int code) {
        return getMessage(code);
    }

    public static String lookupErrorName(int code) {
        return getMessage(code);
    }
}
