/*
 * Stores string settings in one private shared-preferences file: getString returns null for a key
 * that was never set, and putString saves through apply(), which writes asynchronously.
 */
package settings;

import android.content.Context;

/**
 * The app's one store of plain settings.
 */
public class Prefs {
    private static final String NAME = "settings";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
