/*
 * Shows one partner's address and contact details, read from intent extras, and appends the
 * campaigns that belong to that partner. onCreate renders the text once right away. It then starts
 * a background task that loads the campaigns, reading the cache when the last fetch is less than
 * an hour old. When the task finishes on the main thread, it either shows an error dialog or
 * filters the campaigns for this partner's type and id. In both cases it renders the text again
 * through showText. The map menu action passes the address on to the map screen in single mode.
 */
package com.solsarex.trocard_kundenapp.ui.partner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.tools.TROUtilities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TROPartnerDetailActivity extends AppCompatActivity {

    private PartnerType type;
    private int id;

    /**
     * The empty defaults are overwritten in onCreate by the extras. showText trims name, strasse,
     * plz and ort without a null check, so the starting intent must carry these four, as intentFor
     * always does.
     */
    private String name = "";
    private String strasse = "";
    private String plz = "";
    private String ort = "";
    /**
     * These four are optional, and showText leaves each out when it is null or holds the literal
     * text "null".
     */
    private String telefon;
    private String webseite;
    private String öffnungszeiten;
    private String rabattsatz;
    /**
     * Empty until the background task fills it, so the first rendering in onCreate shows no
     * campaigns.
     */
    private ArrayList<JSONObject> campaigns = new ArrayList<>();

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_detail);

        // A missing type extra defaults to 0 and so to Merchant, and any value other than 0 gives
        // Other.
        this.type = getIntent().getIntExtra("type", 0) == 0 ? PartnerType.Merchant : PartnerType.Other;
        this.id = getIntent().getIntExtra("id", 0);

        this.name = getIntent().getStringExtra("Name");
        this.strasse = getIntent().getStringExtra("Strasse");
        this.plz = getIntent().getStringExtra("PLZ");
        this.ort = getIntent().getStringExtra("Ort");
        this.telefon = getIntent().getStringExtra("Telefon");
        this.webseite = getIntent().getStringExtra("Webseite");
        this.öffnungszeiten = getIntent().getStringExtra("Oeffnungszeiten");
        this.rabattsatz = getIntent().getStringExtra("Rabattsatz");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(this.name);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.textView = findViewById(R.id.partner_detail_text);
        this.showText();
        // Use cached campaigns if they were fetched less than an hour ago
        boolean readCacheData = (new Date().getTime() - TROStorageManager.getTimestamp(this, TRONetworkManager.Action.Angebote).getTime() < 60 * 60 * 1000);
        NetworkOperation op = new NetworkOperation();
        // context must be set before execute, because doInBackground passes it to the storage
        // manager.
        op.context = this;
        op.execute(readCacheData);
    }

    /**
     * Opens this screen for one entry of the partner lists, as the search, the map and the partner
     * list do. A missing key is passed on as 0 or "".
     */
    static Intent intentFor(Context context, JSONObject json, PartnerType type) {
        Intent intent = new Intent(context, TROPartnerDetailActivity.class);
        intent.putExtra("type", type == PartnerType.Merchant ? 0 : 1);
        intent.putExtra("id", json.optInt("id"));
        intent.putExtra("Name", json.optString("Name"));
        intent.putExtra("Strasse", json.optString("Strasse"));
        intent.putExtra("PLZ", json.optString("PLZ"));
        intent.putExtra("Ort", json.optString("Ort"));
        intent.putExtra("Telefon", json.optString("Telefon"));
        intent.putExtra("Webseite", json.optString("Webseite"));
        intent.putExtra("Rabattsatz", json.optString("Rabattsatz"));
        intent.putExtra("Oeffnungszeiten", json.optString("Oeffnungszeiten"));
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_partner_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // This local id hides the partner id field and holds the menu item's id.
        int id = item.getItemId();
        if (id == R.id.action_map) {
            Intent intent = new Intent(this, TROPartnerMapActivity.class);
            // Only type, name and address go along with singleMode. The id and the contact fields
            // are not passed on.
            intent.putExtra("singleMode", true);

            intent.putExtra("type", this.type == PartnerType.Merchant ? 0 : 1);
            intent.putExtra("Name", this.name);
            intent.putExtra("Strasse", this.strasse);
            intent.putExtra("PLZ", this.plz);
            intent.putExtra("Ort", this.ort);

            startActivity(intent);
            processed = true;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    private void showText() {
        // The name comes first, so the bold span from 0 to the name's length covers it.
        String text = this.name.trim() + "\n\n" + this.strasse.trim() + "\n" + this.plz.trim() + " " + this.ort.trim();
        if (this.telefon != null && !this.telefon.equals("null")) {
            text = text + "\n\n" + this.telefon.trim();
        }
        if (this.webseite != null && !this.webseite.equals("null")) {
            text = text + "\n\n" + this.webseite.trim();
        }
        if (this.öffnungszeiten != null && !this.öffnungszeiten.equals("null")) {
            text = text + "\n\n" + this.öffnungszeiten.trim();
        }
        if (this.rabattsatz != null && !this.rabattsatz.equals("null")) {
            // A Rabattsatz of "5" is shown as "Rabattsatz: 5 %".
            text = text + "\n\nRabattsatz: " + this.rabattsatz.trim() + " %";
        }

        // The name is cleaned the same way as the text, so its length matches its place at the
        // start of the cleaned text. That length is where the bold span ends.
        this.name = TROUtilities.removeCarriageReturn(this.name);
        text = TROUtilities.removeCarriageReturn(text);
        SpannableString spannableString = new SpannableString(text);

        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, this.name.length(), 0);

        // concat turns the styled span into a CharSequence, and the campaign blocks are appended
        // to it with their styles kept.
        CharSequence result = TextUtils.concat(spannableString);

        // Each campaign adds a block with a bold heading "Angebot: title", followed by its date
        // string and its body text.
        for (JSONObject jsonObject : this.campaigns) {
            String title = jsonObject.optString("Titel");
            String campaignText = jsonObject.optString("Text");
            if (title != null && campaignText != null) {
                String start = TROUtilities.removeCarriageReturn("\n\nAngebot: " + title + "\n");
                String fullText = TROUtilities.removeCarriageReturn(start + TROUtilities.dateString(jsonObject) + "\n\n" + campaignText);
                spannableString = new SpannableString(fullText);
                // The bold span ends at start's length, so it covers the leading blank lines and
                // the heading but not the date or the body.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, start.length(), 0);
                result = TextUtils.concat(result, spannableString);
            }
        }


        textView.setText(result);
    }

    /**
     * Loads the campaign list off the main thread, passing the cache flag computed in onCreate to
     * TROStorageManager.getCampaigns.
     */
    private class NetworkOperation extends AsyncTask<Boolean, Void, JSONArray> {

        Context context;
        /**
         * Set only when the fetch threw, so that onPostExecute can show its message.
         */
        TRONetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params) {
            JSONArray array = null;
            boolean readCacheData = params[0];
            try {
                array = TROStorageManager.getCampaigns(this.context, readCacheData);
            } catch (TRONetworkManager.ErrorException e) {
                // The failure is stored rather than thrown, and array stays null, which
                // onPostExecute treats as the error case.
                this.exception = e;
            }
            return array;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            if (jsonArray == null) {
                // A null result with no stored exception falls back to a generic message.
                String error = this.exception != null ? this.exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";

                // No dialog is shown once the activity is finishing, because the task can finish
                // after the screen has closed.
                if (!TROPartnerDetailActivity.this.isFinishing()) {
                    new AlertDialog.Builder(TROPartnerDetailActivity.this)
                            .setTitle("Fehler")
                            .setMessage(error)
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            } else {
                ArrayList<JSONObject> campaigns = TROUtilities.jsonArrayToList(jsonArray);
                // Only the campaigns matching this partner's type and id are kept, and they
                // replace the empty list.
                TROPartnerDetailActivity.this.campaigns = TROUtilities.getCampaignsForPartner(TROPartnerDetailActivity.this.type, TROPartnerDetailActivity.this.id, campaigns);
            }

            // The text is rendered again on both paths. After an error the campaign list is left
            // unchanged, so only the partner details appear.
            TROPartnerDetailActivity.this.showText();
        }

    }
}
