/*
 * Tests push registration using InstanceID, which returns the same token on every call. A token
 * refresh starts the registration service. Handling its intent stores the token, sends it to the
 * server as the card's Geraet and sets tokenSentToServer. A send the server refuses leaves the
 * flag false, so the next handling sends again.
 */
package com.solsarex.trocard_kundenapp.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.solsarex.trocard_kundenapp.AppTestBase;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushRegistrationTest extends AppTestBase {

    @Test
    public void aTokenRefreshStoresTheTokenAndSendsItOnceAsTheCardsDevice() throws Exception {
        logIn();
        // Starting the listener service calls onTokenRefresh, which must start the registration
        // service.
        Robolectric.buildService(TROInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TRORegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        TRORegistrationIntentService service = Robolectric.buildIntentService(TRORegistrationIntentService.class, registration).create().get();
        // onHandleIntent is called directly, so its work is done on the test thread before the
        // asserts run.
        service.onHandleIntent(registration);
        String token = TROStorageManager.getPushToken(service);
        assertNotNull(token);
        assertEquals(token, server.card(PAN).getString("Geraet"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("tokenSentToServer", false));

        // Removing Geraet on the server reveals whether the second handling sends again. It must
        // not, because the flag is now set.
        server.card(PAN).remove("Geraet");
        service.onHandleIntent(registration);
        assertEquals(token, TROStorageManager.getPushToken(service));
        assertFalse(server.card(PAN).has("Geraet"));
    }

    @Test
    public void aTokenThatTheServerRefusedIsSentOnTheNextRefresh() throws Exception {
        TROStorageManager.setLoggedIn(RuntimeEnvironment.getApplication(), true);
        // The stored PLZ "99999" does not match the card, so the server refuses the token.
        TROStorageManager.setData(RuntimeEnvironment.getApplication(), PAN, "99999", BIRTHDAY);
        Intent registration = new Intent(RuntimeEnvironment.getApplication(), TRORegistrationIntentService.class);
        TRORegistrationIntentService service = Robolectric.buildIntentService(TRORegistrationIntentService.class, registration).create().get();
        service.onHandleIntent(registration);
        assertFalse(server.card(PAN).has("Geraet"));
        // The default here is true, so the flag must have been stored as false, not merely left
        // absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("tokenSentToServer", true));

        logIn();
        service.onHandleIntent(registration);
        assertEquals(TROStorageManager.getPushToken(service), server.card(PAN).getString("Geraet"));
    }
}
