package com.solsarex.trocard_kundenapp.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

/**
 * Fetches the GCM token on a worker thread and sends it while the tokenSentToServer flag is false.
 */
public class TRORegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    public TRORegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // The lock is the interned TAG literal, so every instance in the process shares it.
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (TAG) {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                InstanceID instanceID = InstanceID.getInstance(this);
                // Throws IOException on failure; the catch below then clears the sent flag.
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                        "GCM", null);

                Log.i(TAG, "GCM Registration Token received");

                // You should store a boolean that indicates whether the generated token has been
                // sent to your server. If the boolean is false, send the token to your server,
                // otherwise your server should have already received the token.
                if (!sharedPreferences.getBoolean("tokenSentToServer", false)) {
                    // An ErrorException from sendRegistrationToServer reaches the catch below, so
                    // the flag is only set once the token was sent.
                    sendRegistrationToServer(token);
                    // While true, later runs fetch the token but do not send it; only the catch
                    // below resets the flag.
                    sharedPreferences.edit().putBoolean("tokenSentToServer", true).apply();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("tokenSentToServer", false).apply();
        }
    }

    /**
     * setPushToken runs before getCustomer; an ErrorException from either is printed and
     * rethrown.
     */
    private void sendRegistrationToServer(String token) throws TRONetworkManager.ErrorException {
        try {
            TROStorageManager.setPushToken(this, token);
            TROStorageManager.getCustomer(this, false);
        } catch (TRONetworkManager.ErrorException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
