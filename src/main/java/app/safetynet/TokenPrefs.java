/*
 * Saves, loads and removes one revocation key string in a private SharedPreferences file, through
 * a lazily created shared instance. Writes use apply, so the disk write is asynchronous, but a
 * later load in the same process already sees the new value.
 */
package app.safetynet;

import android.content.Context;

public class TokenPrefs {

    private static TokenPrefs instance;

    public static synchronized TokenPrefs getInstance() {
        if (instance == null)
            instance = new TokenPrefs();
        return instance;
    }

    public void clearRevocationKey(Context context) {
        context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE)
                .edit().remove("sn_rvk").apply();
    }

    public void saveRevocationKey(Context context, String revocationKey) {
        context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE)
                .edit().putString("sn_rvk", revocationKey).apply();
    }

    /**
     * Returns null when no key has been saved, or after clearRevocationKey.
     */
    public String loadRevocationKey(Context context) {
        return context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE)
                .getString("sn_rvk", null);
    }

}
