/*
 * On token refresh, starts TRORegistrationIntentService, which fetches the new token and sends it
 * on.
 */
package com.solsarex.trocard_kundenapp.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TROInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, TRORegistrationIntentService.class);
        startService(intent);
    }
}
