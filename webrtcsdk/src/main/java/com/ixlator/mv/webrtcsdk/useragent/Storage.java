/*
 * Reads and writes string values in one SharedPreferences file; IxlaTorUA uses it to keep the
 * push-notification token, project ID and provider across runs.
 */
package com.ixlator.mv.webrtcsdk.useragent;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    private static final String STORAGE_FILE = "ACStorage";
    public static final String PN_REGISTRATION_TOKEN = "PN_REGISTRATION_TOKEN";
    public static final String PN_PROJECT_ID = "PN_PROJECT_ID";
    public static final String PN_PROVIDER = "PN_PROVIDER";
    public static void saveString(Context context, String key, String value) {
        // commit writes synchronously, so the save finishes before this method returns.
        SharedPreferences pref = context.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String loadString(Context context, String key) {
        return loadString(context, key, null);
    }

    public static String loadString(Context context, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
        // Returns defaultValue when the key was never stored.
        return pref.getString(key, defaultValue);
    }
}
