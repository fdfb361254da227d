/*
 * Tests the shared library directly, without any screen. NetworkManager.connect is tried with a
 * login that succeeds and with refused logins, whose error must arrive as a German message in a
 * NetworkManagerException. DataManager's stored card data, login flag and partner list are read
 * first with nothing stored and then after writing them.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solsarex.base.DataManager;
import com.solsarex.base.DataObject;
import com.solsarex.base.NetworkManager;
import com.solsarex.base.NetworkManager.ParameterInput;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LibraryTest extends AppTestBase {

    /**
     * RETRY is the message an empty PLZ yields below, and MISMATCH the one a wrong card number or
     * birthday yields.
     */
    private static final String RETRY = "Authentifizierung nicht erfolgreich, Bitte versuchen Sie es erneut";
    private static final String MISMATCH = "Authentifizierung nicht erfolgreich, Daten stimmen nicht mit den hinterlegten Daten überein";

    private static Map<ParameterInput, String> login(String pan, String birthday, String plz) {
        Map<ParameterInput, String> parameters = new HashMap<>();
        parameters.put(ParameterInput.PAN, pan);
        parameters.put(ParameterInput.Birthday, birthday);
        parameters.put(ParameterInput.PLZ, plz);
        return parameters;
    }

    /**
     * If connect returns instead of throwing, fail() stops the test. A thrown
     * NetworkManagerException must carry exactly the given message.
     */
    private static void assertRefused(Map<ParameterInput, String> parameters, String message) {
        try {
            NetworkManager.connect(NetworkManager.App.GuestrowCard, NetworkManager.ConnectionType.Login, parameters);
            fail();
        } catch (NetworkManager.NetworkManagerException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void connectLogsInAndTurnsEachErrorNumberIntoItsMessage() throws Exception {
        // Correct card number, birthday and PLZ return the customer JSON, whose KUNDE object holds
        // the first name.
        assertEquals("Max", NetworkManager.connect(NetworkManager.App.HeinsbergCard, NetworkManager.ConnectionType.Login,
                login(PAN, BIRTHDAY, PLZ)).getJSONObject("KUNDE").getString("Vorname"));
        assertRefused(login(PAN, BIRTHDAY, ""), RETRY);
        assertRefused(login("9999999", BIRTHDAY, PLZ), MISMATCH);
        // A birthday only one day off the stored one counts as a mismatch, not as a retry.
        assertRefused(login(PAN, "1980-05-18", PLZ), MISMATCH);
    }

    @Test
    public void dataManagerKeepsLoginCardDataAndPartnersWithTheirDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, getData still returns defaults: card number "01", balance "0", an
        // empty PLZ and a date of 0 ms.
        DataObject empty = DataManager.getData(context);
        assertEquals("01", empty.cardnumber);
        assertEquals("0", empty.guthaben);
        assertEquals("", empty.plz);
        assertEquals(0, empty.date.getTime());
        assertFalse(DataManager.isLoggedIn(context));
        assertEquals("", DataManager.getPartner(context));

        // Taken before setData, so the date that setData stores must be at or after this moment.
        long before = System.currentTimeMillis();
        // The arguments go card number, PLZ, birthday, balance. The balance is kept as the string
        // "12,50", comma included.
        DataManager.setData(context, PAN, PLZ, BIRTHDAY, "12,50");
        DataManager.setLoggedIn(context, true);
        DataManager.storePartner(context, "[{\"Name\":\"Blumen Rose\"}]");
        DataObject stored = DataManager.getData(context);
        assertEquals(PAN, stored.cardnumber);
        assertEquals(BIRTHDAY, stored.birthday);
        assertEquals("12,50", stored.guthaben);
        assertTrue(stored.date.getTime() >= before);
        assertTrue(DataManager.isLoggedIn(context));
        assertEquals("[{\"Name\":\"Blumen Rose\"}]", DataManager.getPartner(context));
    }
}
