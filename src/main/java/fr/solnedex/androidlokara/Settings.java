/*
 * Stores three user settings in a private SharedPreferences file: an author id index, whether MAC
 * addresses are shown, and whether online storage is used. Each getter reads the file and falls
 * back to a default when the key has never been written. Each setter saves with apply, which
 * changes the in-memory value at once and writes to disk in the background.
 */
package fr.solnedex.androidlokara;

import android.content.Context;
import android.content.SharedPreferences;

import fr.solnedex.androidlokara.utils.AuthorID;

public class Settings {

    private static final boolean DEFAULT_MAC_ADDRESS_DISPLAY = false;
    /**
     * Online storage is on until the user turns it off, while MAC address display starts off.
     */
    private static final boolean DEFAULT_USE_ONLINE_STORAGE = true;

    private static final String SHARED_PREFERENCES_NAME = "fr.solnedex.androidlokara.PREFERENCES_FILE_KEY";
    private static final String KEY_AUTHOR_ID_INDEX = "AUTHOR_ID_INDEX";
    private static final String KEY_MAC_ADDRESS_DISPLAY = "MAC_ADDRESS_DISPLAY";
    private static final String KEY_USE_ONLINE_STORAGE = "USE_ONLINE_STORAGE";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getAuthorIdIndex(Context context) {
        // When no index has been stored, the default index comes from AuthorID.
        return getPreferences(context).getInt(KEY_AUTHOR_ID_INDEX, AuthorID.defaultIDIndex());
    }

    public static void setAuthorIdIndex(Context context, int authorIdIndex) {
        getPreferences(context).edit().putInt(KEY_AUTHOR_ID_INDEX, authorIdIndex).apply();
    }

    public static boolean getMacAddressDisplay(Context context) {
        return getPreferences(context).getBoolean(KEY_MAC_ADDRESS_DISPLAY, DEFAULT_MAC_ADDRESS_DISPLAY);
    }

    public static void setMacAddressDisplay(Context context, boolean b) {
        getPreferences(context).edit().putBoolean(KEY_MAC_ADDRESS_DISPLAY, b).apply();
    }

    public static boolean getUseOnlineStorage(Context context) {
        return getPreferences(context).getBoolean(KEY_USE_ONLINE_STORAGE, DEFAULT_USE_ONLINE_STORAGE);
    }

    public static void setUseOnlineStorage(Context context, boolean b){
        getPreferences(context).edit().putBoolean(KEY_USE_ONLINE_STORAGE, b).apply();
    }
}
