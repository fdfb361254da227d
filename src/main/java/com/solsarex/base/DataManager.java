/*
 * Keeps login state, card data and a partner list in one private SharedPreferences file named by
 * PREF_FILE. Every method opens that file anew, so the class itself holds no state. Writers use
 * apply(), which commits asynchronously. Readers fall back to fixed defaults when a key was never
 * written. getData and setData share the same five keys, and setData stamps the save time itself
 * rather than taking it from the caller.
 */
package com.solsarex.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class DataManager {

    private static final String PREF_FILE = "";

    public static boolean isLoggedIn(Context context) {
        SharedPreferences settings           = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        return settings.getBoolean("loggedIn", false);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        SharedPreferences settings           = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        settings.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    public static DataObject getData(Context context) {
        SharedPreferences settings           = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        // Callers see these defaults before the first setData: cardnumber "01" and guthaben "0". A
        // missing date reads as 0 milliseconds, which is the Unix epoch.
        String cardnumber = settings.getString("cardnumber", "01");
        String plz = settings.getString("plz", "");
        String birthday = settings.getString("birthday", "");
        String guthaben = settings.getString("guthaben", "0");
        Date date = new Date(settings.getLong("date", 0));

        return new DataObject(cardnumber, plz, birthday, guthaben, date);
    }

    public static void setData(Context context, String cardnumber, String plz, String birthday, String guthaben) {
        SharedPreferences settings           = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("cardnumber", cardnumber);
        editor.putString("plz", plz);
        editor.putString("birthday", birthday);
        editor.putString("guthaben", guthaben);
        // The time is stored as milliseconds since the epoch, and getData turns it back into a
        // Date.
        editor.putLong("date", new Date().getTime());

        editor.apply();
    }

    public static String getPartner(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        // Returns the partner-list text exactly as storePartner saved it, or an empty string
        // before the first save.
        return settings.getString("partner-list", "");
    }

    public static void storePartner(Context context, String partner) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("partner-list", partner);

        editor.apply();
    }
}
