/*
 * Keeps the app's local state. The login flag, saved login fields and push token live in one
 * SharedPreferences file. The last server reply for each TRONetworkManager.Action is kept in a
 * private file named "cache-" plus the action number, with its save time stored in preferences.
 * The getters for customer, transactions, partners, campaigns, news and events all work the same
 * way: with cacheAllowed they try the cached reply first, and if caching is off or that read
 * fails, they fetch through TRONetworkManager and store the reply. Then they pick out the needed
 * fields, mapping missing ones to InvalidJSON. login, getCustomer and getTransactions share the
 * CardAndAccount cache, so a login refreshes what the other two return.
 */
package com.solsarex.trocard_kundenapp.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.annotation.Nullable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An enum with no constants cannot be instantiated, so it only serves as a holder for static
 * members.
 */
public enum TROStorageManager {
    ;

    /**
     * Every preference read and write below uses this one file name, so they all share one key
     * space.
     */
    private static final String PREF_FILE = "";

    //Login status
    public static boolean isLoggedIn(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Returns false until setLoggedIn(true) has been called.
        return settings.getBoolean("loggedIn", false);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // later read in the same process sees it.
        settings.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    //Saved login data
    public static class DataObject {
        public String cardnumber = "";
        public String plz = "";
        public String birthday = "";

        public DataObject(String cardnumber, String plz, String birthday) {
            this.cardnumber = cardnumber;
            this.plz = plz;
            this.birthday = birthday;
        }
    }

    public static DataObject getData(Context context) { //Read login data
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Each field falls back to the default given here when its key has never been stored.
        String cardnumber = settings.getString("cardnumber", "01");
        String plz = settings.getString("plz", "");
        String birthday = settings.getString("birthday", "");
        return new DataObject(cardnumber, plz, birthday);
    }

    public static void setData(Context context, String cardnumber, String plz, String birthday) { //Store login data
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cardnumber", cardnumber);
        editor.putString("plz", plz);
        editor.putString("birthday", birthday);
        editor.apply();
    }

    /**
     * Only the server reply is cached; credentials and the login flag are saved separately through
     * setData and setLoggedIn. A failed request throws before anything is stored.
     */
    public static void login(Context context, String cardnumber, String plz, String birthday) throws TRONetworkManager.ErrorException {
        JSONObject jsonObject = new TRONetworkManager().cardAndAccount(context, cardnumber, plz, birthday, getPushToken(context));

        storeJSON(context, jsonObject, TRONetworkManager.Action.CardAndAccount);
    }

    //Saved Push Token
    public static void setPushToken(Context context, String token) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // This token is later sent to the server by login, getCustomer and getTransactions through
        // getPushToken.
        settings.edit().putString("push-token", token).apply();
    }

    @Nullable
    public static String getPushToken(Context context) {
        // Null until setPushToken has run; cardAndAccount then leaves the token field out.
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString("push-token", null);
    }

    //Customer data
    public static class Customer {
        public final String vorname;
        public final String nachname;
        public final String email;
        public final boolean newsletter;
        public final String euro;
        public final String punkte;
        public final String qrcode;
        public final boolean push;

        /**
         * Package-private, so it is built only by code in this package, here getCustomer.
         */
        Customer(String vorname, String nachname, String email, boolean newsletter, String euro, String punkte, String qrcode, boolean push) {
            this.vorname = vorname;
            this.nachname = nachname;
            this.email = email;
            this.newsletter = newsletter;
            this.euro = euro;
            this.punkte = punkte;
            this.qrcode = qrcode;
            this.push = push;
        }
    }

    /**
     * With cacheAllowed false, the server is always asked and the cache is overwritten. Cached
     * data are not checked for age; getTimestamp exposes the save time for that. A cached reply
     * with missing fields raises InvalidJSON rather than causing a new fetch.
     */
    public static Customer getCustomer(Context context, boolean cacheAllowed) throws TRONetworkManager.ErrorException {
        JSONObject jsonObject = null;
        if (cacheAllowed) {
            jsonObject = getStoredData(context, TRONetworkManager.Action.CardAndAccount);
        }

        if (jsonObject == null) {
            // The request reuses the credentials last saved through setData.
            DataObject dataObject = getData(context);
            jsonObject = new TRONetworkManager().cardAndAccount(context, dataObject.cardnumber, dataObject.plz, dataObject.birthday, getPushToken(context));
            storeJSON(context, jsonObject, TRONetworkManager.Action.CardAndAccount);
        }

        try {
            JSONObject customerJsonObject = jsonObject.getJSONObject("KUNDE");
            String vorname = customerJsonObject.getString("Vorname");
            String nachname = customerJsonObject.getString("Nachname");
            boolean newsletter = customerJsonObject.getBoolean("Newsletter");

            JSONObject balanceJsonObject = customerJsonObject.getJSONObject("Kontostand");
            String euro = balanceJsonObject.getString("Euro");
            // Points are read as an int and then turned into text, so 150 or "150" in the JSON
            // both give "150", while a non-numeric value raises InvalidJSON.
            int punkte = balanceJsonObject.getInt("Punkte");
            String qrcode = jsonObject.getJSONObject("KARTE").getString("QRCode");

            boolean push = jsonObject.getJSONObject("DEVICE").getBoolean("PushNachrichten");

            // Email is optional and becomes empty text when absent; every other field read above
            // is required.
            return new Customer(vorname, nachname, customerJsonObject.optString("Email", ""), newsletter, euro, String.valueOf(punkte), qrcode, push);
        } catch (JSONException e) {
            throw new TRONetworkManager.ErrorException(TRONetworkManager.ErrorType.Default, TRONetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    //Customer transactions
    public static class CustomerTransactions {
        public final JSONArray transactions;
        public final int punkte;

        CustomerTransactions(JSONArray transactions, int punkte) {
            this.transactions = transactions;
            this.punkte = punkte;
        }
    }

    /**
     * Reads from the same CardAndAccount reply as getCustomer, so one fetch serves both.
     */
    public static CustomerTransactions getTransactions(Context context, boolean cacheAllowed) throws TRONetworkManager.ErrorException {
        JSONObject jsonObject = null;
        if (cacheAllowed) {
            jsonObject = getStoredData(context, TRONetworkManager.Action.CardAndAccount);
        }

        if (jsonObject == null) {
            DataObject dataObject = getData(context);
            jsonObject = new TRONetworkManager().cardAndAccount(context, dataObject.cardnumber, dataObject.plz, dataObject.birthday, getPushToken(context));
            storeJSON(context, jsonObject, TRONetworkManager.Action.CardAndAccount);
        }

        try {
            // The list sits inside the first element of the outer array. For example [[{..},{..}]]
            // gives a two-entry array, while an empty outer array raises InvalidJSON.
            JSONArray transactionJsonArray = jsonObject.getJSONArray("TRANSAKTIONEN").getJSONArray(0);
            int punkte = jsonObject.getJSONObject("KUNDE").getJSONObject("Kontostand").getInt("Punkte");
            return new CustomerTransactions(transactionJsonArray, punkte);
        } catch (JSONException e) {
            throw new TRONetworkManager.ErrorException(TRONetworkManager.ErrorType.Default, TRONetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    //Merchant bodies and leisure partner
    public static class PartnerObject {
        public final JSONArray akzeptanzstellen;
        public final JSONArray partner;

        PartnerObject(JSONArray akzeptanzstellen, JSONArray partner) {
            this.akzeptanzstellen = akzeptanzstellen;
            this.partner = partner;
        }
    }

    /**
     * One reply carries both lists, and both keys must be present or InvalidJSON is raised.
     */
    public static PartnerObject getPartner(Context context, boolean cacheAllowed) throws TRONetworkManager.ErrorException {
        JSONObject jsonObject = null;
        if (cacheAllowed) {
            jsonObject = getStoredData(context, TRONetworkManager.Action.Partner);
        }

        if (jsonObject == null) {
            jsonObject = new TRONetworkManager().partner(context);
            storeJSON(context, jsonObject, TRONetworkManager.Action.Partner);
        }

        try {
            JSONArray akzeptanzstellen = jsonObject.getJSONArray("AKZEPTANZSTELLEN");
            JSONArray partner = jsonObject.getJSONArray("FREIZEITPARTNER");
            return new PartnerObject(akzeptanzstellen, partner);
        } catch (JSONException e) {
            throw new TRONetworkManager.ErrorException(TRONetworkManager.ErrorType.Default, TRONetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    //Campaigns
    public static JSONArray getCampaigns(Context context, boolean cacheAllowed) throws TRONetworkManager.ErrorException {
        JSONObject jsonObject = null;
        // Same cache-then-fetch pattern as getPartner, using the Angebote cache and the ANGEBOTE
        // key.
        if (cacheAllowed) {
            jsonObject = getStoredData(context, TRONetworkManager.Action.Angebote);
        }

        if (jsonObject == null) {
            jsonObject = new TRONetworkManager().campaigns(context);
            storeJSON(context, jsonObject, TRONetworkManager.Action.Angebote);
        }

        try {
            return jsonObject.getJSONArray("ANGEBOTE");
        } catch (JSONException e) {
            throw new TRONetworkManager.ErrorException(TRONetworkManager.ErrorType.Default, TRONetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    //News
    public static JSONArray getNews(Context context, boolean cacheAllowed) throws TRONetworkManager.ErrorException {
        JSONObject jsonObject = null;
        // Same cache-then-fetch pattern, using the News cache and the NEWS key.
        if (cacheAllowed) {
            jsonObject = getStoredData(context, TRONetworkManager.Action.News);
        }

        if (jsonObject == null) {
            jsonObject = new TRONetworkManager().news(context);
            storeJSON(context, jsonObject, TRONetworkManager.Action.News);
        }

        try {
            return jsonObject.getJSONArray("NEWS");
        } catch (JSONException e) {
            throw new TRONetworkManager.ErrorException(TRONetworkManager.ErrorType.Default, TRONetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    //Events
    public static JSONArray getEvents(Context context, boolean cacheAllowed) throws TRONetworkManager.ErrorException {
        JSONObject jsonObject = null;
        // Same cache-then-fetch pattern, using the Veranstaltungen cache and the VERANSTALTUNGEN
        // key.
        if (cacheAllowed) {
            jsonObject = getStoredData(context, TRONetworkManager.Action.Veranstaltungen);
        }

        if (jsonObject == null) {
            jsonObject = new TRONetworkManager().events(context);
            storeJSON(context, jsonObject, TRONetworkManager.Action.Veranstaltungen);
        }

        try {
            return jsonObject.getJSONArray("VERANSTALTUNGEN");
        } catch (JSONException e) {
            throw new TRONetworkManager.ErrorException(TRONetworkManager.ErrorType.Default, TRONetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    //Caching
    private static JSONObject getStoredData(Context context, TRONetworkManager.Action action) {
        // Any failure, such as no file yet, unreadable data, a non-string object or invalid JSON,
        // is printed and yields null, which callers treat as a cache miss.
        JSONObject jsonObject = null;
        try (FileInputStream fis = context.openFileInput("cache-" + action.value);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // The file holds the reply as one serialized Java String, matching what storeJSON
            // writes.
            jsonObject = new JSONObject(new JSONTokener((String) is.readObject()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static void storeJSON(Context context, JSONObject jsonObject, TRONetworkManager.Action action) {
        // Opening in MODE_PRIVATE replaces the action's previous file, so only the latest reply is
        // kept.
        try (FileOutputStream fos = context.openFileOutput("cache-" + action.value, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after the try, so the timestamp is updated even when writing the file threw.
        setTimestamp(context, action);
    }

    //Caching Timestamp
    private static void setTimestamp(Context context, TRONetworkManager.Action action) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Stored as milliseconds since the epoch, under a key per action number.
        settings.edit().putLong("timestamp-action-" + action.value, new Date().getTime()).apply();
    }

    public static Date getTimestamp(Context context, TRONetworkManager.Action action) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // An action that was never stored gives Date(0), the epoch.
        return new Date(settings.getLong("timestamp-action-" + action.value, 0));
    }

    //Version
    public static String getAppVersion(Context context) {
        String version;
        try {
            // Feeds both the "apv" request field and the User-Agent header; any failure is printed
            // and yields empty text.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }

}
