/*
 * Holds either an attestation signature or a stored revocation key. getToken and toString prefer
 * the signature and fall back to the key, with toString marking the key with an [rk] prefix.
 */
package app.safetynet;

public final class SafetyNetResult {

    // jws result from attestation
    public final String signature;
    // revocation key restored from preferences
    public final String revocationKey;

    public SafetyNetResult(String signature, String revocationKey) {
        this.signature = signature;
        this.revocationKey = revocationKey;
    }

    public String getToken() {
        return signature == null ? revocationKey : signature;
    }

    @Override
    public String toString() {
        if (signature == null) {
            return "[rk]" + revocationKey;
        } else {
            return signature;
        }
    }

}
