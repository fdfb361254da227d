/*
 * Shows partner locations as markers on a Google map. In single mode it geocodes one address taken
 * from the intent extras. Otherwise it loads the partner lists in the background through
 * TROStorageManager.getPartner, geocodes each entry with its own AddressOperation, and adds a
 * marker per match. The map and the partner data arrive asynchronously and in either order, so
 * both onMapReady and the load's onPostExecute draw the lists if the other side is already there.
 * Each marker is mapped to its list type and position, so tapping its info window can open the
 * detail screen for the same JSON object.
 */
package com.solsarex.trocard_kundenapp.ui.partner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.tools.TROUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TROPartnerMapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Set once from the "singleMode" extra. In single mode no list is loaded, a failed lookup
     * shows an error, the camera moves to the marker, and tapping the info window closes the
     * activity.
     */
    private boolean singleMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_map);

        this.singleMode = getIntent().getBooleanExtra("singleMode", false);
        // Any "type" extra other than 0 maps to Other; a missing extra defaults to 0 and so to
        // Merchant.
        PartnerType type = getIntent().getIntExtra("type", 0) == 0 ? PartnerType.Merchant : PartnerType.Other;
        String merchantName = getIntent().getStringExtra("Name");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(singleMode ? merchantName : "Standortsuche");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.partner_map_mapFragment);
        mapFragment.getMapAsync(this);

        if (this.singleMode) {
            // The index 0 is never looked up, because onInfoWindowClick finishes in single mode
            // before reading markerDataMap.
            displayAddressOnMap(
                    merchantName,
                    getIntent().getStringExtra("Strasse"),
                    getIntent().getStringExtra("PLZ"),
                    getIntent().getStringExtra("Ort"),
                    type, 0);
        } else {
            NetworkOperation networkOperation = new NetworkOperation();
            networkOperation.context = this;
            // The argument true is passed on as the second argument of
            // TROStorageManager.getPartner.
            networkOperation.execute(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Stays null until onMapReady runs; the async tasks check it to decide whether to draw now or
     * leave drawing to a later callback.
     */
    private GoogleMap googleMap;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        this.googleMap.setOnInfoWindowClickListener(this);

        // The location layer needs a location permission granted at run time; it is asked for here
        // and the layer turned on in onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
        // Starts the camera at fixed coordinates with zoom 12. In single mode the camera is later
        // moved to the geocoded marker and keeps this zoom.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.8180547, 7.1460572), 12));

        // Draws lists that finished loading before the map was ready. If loading finishes later,
        // NetworkOperation.onPostExecute draws them instead. Both run on the main thread, so
        // whichever comes second does the drawing.
        if (this.akzeptanzstellen != null && this.akzeptanzstellen.size() > 0) {
            displayAddressesOnMap(this.akzeptanzstellen, PartnerType.Merchant);
        }
        if (this.partner != null && this.partner.size() > 0) {
            displayAddressesOnMap(this.partner, PartnerType.Other);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than reading grantResults, so any request code or
        // partial grant is handled the same way. The layer is only enabled if the map has already
        // arrived.
        if (this.googleMap != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Both lists are replaced wholesale when loading finishes. Markers refer to entries by
     * position in these lists, so the lists must not be reordered once markers exist.
     */
    private ArrayList<JSONObject> akzeptanzstellen = new ArrayList<>();
    private ArrayList<JSONObject> partner = new ArrayList<>();

    /**
     * Starts one geocoding task per entry; i is the position in the list that gets stored with
     * that entry's markers.
     */
    private void displayAddressesOnMap(ArrayList<JSONObject> addresses, PartnerType type) {
        for (int i = 0; i < addresses.size(); i++) {
            JSONObject address = addresses.get(i);
            String name = address.optString("Name");
            String strasse = address.optString("Strasse");
            String plz = address.optString("PLZ");
            String ort = address.optString("Ort");

            if (name != null && strasse != null && plz != null && ort != null) {
                displayAddressOnMap(name, strasse, plz, ort, type, i);
            }
        }
    }

    /**
     * Each call runs its own AsyncTask, so results, and with them the markers, can arrive in any
     * order.
     */
    private void displayAddressOnMap(String name, String strasse, String plz, String ort, PartnerType type, int index) {
        AddressOperation addressOperation = new AddressOperation();
        addressOperation.name = name;
        addressOperation.strasse = strasse;
        addressOperation.plz = plz;
        addressOperation.ort = ort;
        addressOperation.type = type;
        addressOperation.index = index;
        addressOperation.execute();
    }

    /**
     * Key for finding the JSON behind a marker: which list, given by type, and the position within
     * it.
     */
    private class MarkerData {
        final PartnerType type;
        final int index;

        MarkerData(PartnerType type, int index) {
            this.type = type;
            this.index = index;
        }
    }

    /**
     * Filled on the main thread in AddressOperation.onPostExecute with one entry per marker.
     * Several markers can carry equal MarkerData when the geocoder returns more than one match for
     * one address.
     */
    private final Map<Marker, MarkerData> markerDataMap = new HashMap<>();

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (singleMode) {
            finish();
        } else {
            MarkerData data = markerDataMap.get(marker);
            // Merchant indexes into akzeptanzstellen; any other type indexes into partner.
            JSONObject json = data.type == PartnerType.Merchant ? akzeptanzstellen.get(data.index) : partner.get(data.index);
            startActivity(TROPartnerDetailActivity.intentFor(this, json, data.type));
        }
    }

    /**
     * Loads both partner lists off the main thread. A thrown error is kept in exception so that
     * onPostExecute, on the main thread, can show its message.
     */
    private class NetworkOperation extends AsyncTask<Boolean, Void, TROStorageManager.PartnerObject> {

        Context context;
        TRONetworkManager.ErrorException exception;

        @Override
        protected TROStorageManager.PartnerObject doInBackground(Boolean... params) {

            try {
                return TROStorageManager.getPartner(context, params[0]);
            } catch (TRONetworkManager.ErrorException e) {
                this.exception = e;
            }

            // A null result tells onPostExecute that the load failed.
            return null;
        }

        @Override
        protected void onPostExecute(TROStorageManager.PartnerObject partnerObject) {
            super.onPostExecute(partnerObject);
            if (partnerObject == null) {
                // exception is null when getPartner returned null without throwing, which produces
                // the generic message.
                String message = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                // Skips the dialog when the activity is already closing, since it would have no
                // live window to attach to.
                if (!isFinishing()) {
                    new AlertDialog.Builder(TROPartnerMapActivity.this)
                            .setTitle("Fehler")
                            .setMessage(message)
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            } else {
                TROPartnerMapActivity.this.akzeptanzstellen = TROUtilities.jsonArrayToList(partnerObject.akzeptanzstellen);
                TROPartnerMapActivity.this.partner = TROUtilities.jsonArrayToList(partnerObject.partner);

                if (googleMap != null) {
                    displayAddressesOnMap(akzeptanzstellen, PartnerType.Merchant);
                    displayAddressesOnMap(partner, PartnerType.Other);
                }
            }
        }
    }

    private class AddressOperation extends AsyncTask<Void, Void, List<Address>> {

        String name;
        String strasse;
        String plz;
        String ort;
        PartnerType type;
        int index;

        @Override
        protected List<Address> doInBackground(Void... voids) {

            List<Address> result = null;

            try {
                Geocoder geocoder = new Geocoder(getBaseContext());
                // The query has the form "strasse, plz ort", so "A", "B", "C" give "A, B C". Up to
                // 10 matches are requested, and each becomes its own marker.
                result = geocoder.getFromLocationName(strasse + ", " + plz + " " + ort, 10);

            } catch (IOException ignored) {
                // geocoding failure is reported as a null result
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);

            // In list mode a failed lookup is skipped without notice. An empty list is not null,
            // so it adds no marker and shows no error in either mode.
            if (addresses == null) {
                if (singleMode) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(TROPartnerMapActivity.this)
                                .setTitle("Fehler")
                                .setMessage("Die Adresse konnte nicht auf der Karte gefunden werden")
                                .setPositiveButton("Schließen", null)
                                .show();
                    }
                }
            } else if (googleMap == null) {
                // The address was found before the map was ready: draw it once the map is.
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.partner_map_mapFragment)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // Re-enters this method with the same addresses, so the branch is chosen
                        // again against the current googleMap.
                        onPostExecute(addresses);
                    }
                });
            } else {
                // Adds one marker per geocoder match, all with the same title, snippet and
                // MarkerData.
                for (int i = 0; i < addresses.size(); i++) {
                    LatLng pos = new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude());

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(pos);
                    markerOptions.title(name);
                    markerOptions.snippet(strasse);
                    // Red marks merchants, green marks every other type.
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(type == PartnerType.Merchant ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_GREEN));
                    Marker m = googleMap.addMarker(markerOptions);

                    markerDataMap.put(m, new MarkerData(type, index));

                    if (singleMode) {
                        // With several matches the camera moves to each in turn and ends on the
                        // last one, whose info window stays open.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
                        m.showInfoWindow();
                    }
                }
            }
        }
    }
}
