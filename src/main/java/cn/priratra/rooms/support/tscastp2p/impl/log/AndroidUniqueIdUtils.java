/*
 * Every call works the id out again with nothing cached in memory. The secure setting is read
 * first. Only a null or empty answer falls through to the private preferences, and a UUID is
 * written there on the first miss.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's ANDROID_ID; where there is none, a random UUID kept in the app's preferences, so
 * the same id comes back next time.
 */
public class AndroidUniqueIdUtils {

    private static final String PREFS_NAME = "tscastp2p_device";
    private static final String KEY_UNIQUE_ID = "unique_id";

    public static String getUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID counts as missing, just like null.
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uniqueId = prefs.getString(KEY_UNIQUE_ID, null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            // Later calls read this stored value back, so the fallback id stays the same from then
            // on.
            prefs.edit().putString(KEY_UNIQUE_ID, uniqueId).apply();
        }
        return uniqueId;
    }
}
