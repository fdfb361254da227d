/*
 * Answers Geocoder.getFromLocationName in Robolectric tests. On each call it rereads the JSON file
 * named by the stub.data system property, walks the merchant and leisure partner arrays, and
 * returns one Address for every exact match, with Breite as the latitude and Laenge as the
 * longitude, stopping at maxResults.
 */
package com.solsarex.trocard_kundenapp;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoding service, which Robolectric does not answer: finds the partner addresses of
 * the stand-in's data file ("Strasse, PLZ Ort"), or fails while unreachable is set.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * The flag is static and is never reset here, so a test that sets it must clear it again, or
     * every later lookup in the same JVM keeps failing.
     */
    static boolean unreachable;

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws Exception {
        if (unreachable) {
            throw new IOException("geocoding service not reachable");
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));
        List<Address> found = new ArrayList<>();
        for (String list : new String[]{"AKZEPTANZSTELLEN", "FREIZEITPARTNER"}) {
            JSONArray partners = data.getJSONArray(list);
            // Once maxResults is reached, neither array adds any more entries. An address present
            // in both arrays counts twice.
            for (int i = 0; i < partners.length() && found.size() < maxResults; i++) {
                JSONObject partner = partners.getJSONObject(i);
                // Only the exact text matches, for example "Badweg 7, 12346 Beispielstadt". Other
                // spacing or separators find nothing, and the result is then an empty list.
                if (locationName.equals(partner.getString("Strasse") + ", " + partner.getString("PLZ") + " " + partner.getString("Ort"))) {
                    Address address = new Address(Locale.GERMANY);
                    address.setLatitude(partner.getDouble("Breite"));
                    address.setLongitude(partner.getDouble("Laenge"));
                    found.add(address);
                }
            }
        }
        return found;
    }
}
