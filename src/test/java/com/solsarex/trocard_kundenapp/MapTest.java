/*
 * Tests the partner map screen by reading private fields of GoogleMap, its markers and their
 * options through reflection, with addresses resolved by GeocoderShadow. Without extras the screen
 * marks every partner, coloured by type. With the extras a partner's detail screen sends, it shows
 * only that address, geocoded in the background. mapIntent gets those extras by clicking the map
 * item of a real detail screen. settle waits in the cases where no condition can be polled.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerDetailActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerMapActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(shadows = GeocoderShadow.class)
public class MapTest extends AppTestBase {

    @After
    public void reachable() {
        // Runs after each test, so a test that made the geocoder unreachable cannot pass that on
        // through the static flag.
        GeocoderShadow.unreachable = false;
    }

    private static List<Marker> markers(TROPartnerMapActivity activity) {
        return getField(map(activity), "markers");
    }

    private static Object option(Marker marker, String name) {
        return getField(getField(marker, "options"), name);
    }

    /** The intent with which the map item of a partner's detail screen opens the map. */
    private static Intent mapIntent(String name, String strasse, String plz, String ort) {
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), TROPartnerDetailActivity.class)
                .putExtra("type", 1).putExtra("id", 1).putExtra("Name", name)
                .putExtra("Strasse", strasse).putExtra("PLZ", plz).putExtra("Ort", ort);
        // The detail screen builds the map intent itself, so the test sees exactly the extras the
        // app sends, type 1 included.
        shadowOf(start(TROPartnerDetailActivity.class, detail)).clickMenuItem(R.id.action_map);
        return nextStarted();
    }

    private static TROPartnerMapActivity mapOf(String name, String strasse, String plz, String ort) {
        return start(TROPartnerMapActivity.class, mapIntent(name, strasse, plz, ort));
    }

    private static Object map(TROPartnerMapActivity activity) {
        return getField(activity.getSupportFragmentManager().findFragmentById(R.id.partner_map_mapFragment), "map");
    }

    /**
     * Thirty rounds of idling the main looper with 10 ms sleeps, about 300 ms, let background
     * geocoding finish and its posted results run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void listModeMarksEveryPartnerInTheColourOfItsTypeAndOpensItsDetail() throws Exception {
        TROPartnerMapActivity activity = start(TROPartnerMapActivity.class);
        List<Marker> markers = markers(activity);
        // Markers arrive asynchronously, and the list is the map's own, so polling its size sees
        // them appear.
        waitFor(() -> markers.size() == 3);

        Map<String, Marker> byName = new HashMap<>();
        for (Marker marker : markers) {
            byName.put((String) option(marker, "title"), marker);
        }
        // Type 0 partners get red markers and type 1 partners green ones. A delta of 0 demands the
        // exact hue.
        assertEquals(BitmapDescriptorFactory.HUE_RED, (float) getField(option(byName.get("Bäckerei Korn"), "icon"), "hue"), 0);
        assertEquals(BitmapDescriptorFactory.HUE_RED, (float) getField(option(byName.get("Blumen Rose"), "icon"), "hue"), 0);
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, (float) getField(option(byName.get("Hallenbad Beispielstadt"), "icon"), "hue"), 0);

        // Clicking a marker's info window opens that partner's detail with its type, id and
        // street.
        activity.onInfoWindowClick(byName.get("Blumen Rose"));
        Intent detail = nextStarted();
        assertEquals(TROPartnerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("type", -1));
        assertEquals(2, detail.getIntExtra("id", -1));
        assertEquals("Marktplatz 3", detail.getStringExtra("Strasse"));
    }

    @Test
    public void singleModeShowsTheAddressWithItsInfoWindowWhichClosesTheMap() throws Exception {
        TROPartnerMapActivity activity = mapOf("Hallenbad Beispielstadt", "Badweg 7", "12346", "Beispielstadt");
        List<Marker> markers = markers(activity);
        waitFor(() -> markers.size() == 1);

        // The camera must centre on the position geocoded for the address, with the marker's info
        // window already open. The marker is green because mapIntent sent type 1.
        LatLng camera = getField(map(activity), "cameraTarget");
        assertEquals(50.8120, camera.latitude, 1e-9);
        assertEquals(7.1390, camera.longitude, 1e-9);
        assertTrue((boolean) getField(markers.get(0), "infoWindowShown"));
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, (float) getField(option(markers.get(0), "icon"), "hue"), 0);

        // In single mode the info window closes the map rather than opening a detail.
        activity.onInfoWindowClick(markers.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singleModeMarksAnAddressFoundBeforeTheMapIsReady() throws Exception {
        Intent intent = mapIntent("Hallenbad Beispielstadt", "Badweg 7", "12346", "Beispielstadt");
        ActivityController<TROPartnerMapActivity> map = Robolectric.buildActivity(TROPartnerMapActivity.class, intent).create();
        // Only create has run, and settle lets geocoding finish. The map fragment hands out its
        // map only after onStart, so the address is known before the map is ready and must still
        // be marked once it is.
        settle();

        map.start().resume();
        List<Marker> markers = markers(map.get());
        waitFor(() -> markers.size() == 1);
        assertTrue((boolean) getField(markers.get(0), "infoWindowShown"));
    }

    @Test
    public void theLocationLayerWaitsForTheLocationPermission() throws Exception {
        TROPartnerMapActivity activity = start(TROPartnerMapActivity.class);
        settle();
        // Until permission is granted the location layer stays off, since setMyLocationEnabled
        // would throw. The screen asks for fine location instead.
        assertFalse((boolean) getField(map(activity), "myLocationEnabled"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is passed back by hand, using the request code and permissions the activity
        // recorded.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue((boolean) getField(map(activity), "myLocationEnabled"));
    }

    @Test
    public void singleModeReportsAFailedGeocodingButNotAnEmptyAnswer() throws Exception {
        TROPartnerMapActivity unknown = mapOf("Niemand", "Nirgendwo 1", "00000", "Irgendwo");
        settle();
        // An address the geocoder finds nothing for gives neither a marker nor a dialog.
        assertEquals(0, markers(unknown).size());
        assertNull(dialog());

        // With the geocoder unreachable, even a known address fails, so an error dialog appears
        // and there is still no marker.
        GeocoderShadow.unreachable = true;
        TROPartnerMapActivity failed = mapOf("Hallenbad Beispielstadt", "Badweg 7", "12346", "Beispielstadt");
        waitFor(() -> "Fehler".equals(dialogTitle()));
        assertEquals("Die Adresse konnte nicht auf der Karte gefunden werden", dialogMessage());
        assertEquals(0, markers(failed).size());
    }
}
