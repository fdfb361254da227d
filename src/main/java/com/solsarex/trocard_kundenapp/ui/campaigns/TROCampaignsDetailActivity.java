/*
 * Shows one campaign's title, date and text and, when its partner can be found, the partner's name
 * and address plus a button that opens the partner detail screen. onCreate reads the campaign from
 * the intent extras, draws the text once with the button hidden, and starts a background task that
 * loads partner data and looks up the partner from the two reference ids. When the task ends, the
 * matching partner JSON and type are stored in fields and showText redraws, revealing the button
 * only when a partner is set. The button's click handler reads those same fields when building its
 * intent.
 */
package com.solsarex.trocard_kundenapp.ui.campaigns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.tools.TROUtilities;
import com.solsarex.trocard_kundenapp.ui.partner.PartnerType;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerDetailActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TROCampaignsDetailActivity extends AppCompatActivity
{
    /**
     * Defaults to empty strings; onCreate replaces them with the intent extras after
     * removeCarriageReturn.
     */
    private String titel = "";
    private String text = "";
    private String datum = "";
    /**
     * -1 when the intent carries no reference, matching the default the list screen writes.
     */
    private int akzeptanzstellenRef;
    private int partnerRef;

    private TextView textView;
    private Button button;

    /**
     * Set only after a successful lookup; showText and the button's click handler both depend on
     * it being non-null.
     */
    private JSONObject partner;
    private PartnerType partnerType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaigns_detail);

        titel = TROUtilities.removeCarriageReturn(getIntent().getStringExtra("Titel"));
        text = TROUtilities.removeCarriageReturn(getIntent().getStringExtra("Text"));
        datum = TROUtilities.removeCarriageReturn(getIntent().getStringExtra("Datum"));
        akzeptanzstellenRef = getIntent().getIntExtra("AkzeptanzstelleRef", -1);
        partnerRef = getIntent().getIntExtra("PartnerRef", -1);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(titel);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if( ab != null )
            ab.setDisplayHomeAsUpEnabled(true);

        textView = findViewById(R.id.campaigns_detail_text);
        button = findViewById(R.id.campaigns_detail_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(TROCampaignsDetailActivity.this, TROPartnerDetailActivity.class);
                // Type 0 stands for a merchant and 1 for any other type, including no type when
                // the lookup has not completed.
                intent.putExtra("type", partnerType == PartnerType.Merchant ? 0 : 1);

                if( partner != null )
                {
                    // Required keys use getString, which throws on a missing key. The optional
                    // ones below use optString, which yields an empty string, and sit outside the
                    // try so they are still added after a failure here.
                    try
                    {
                        intent.putExtra("id", partner.getInt("id"));
                        intent.putExtra("Name", partner.getString("Name"));
                        intent.putExtra("Strasse", partner.getString("Strasse"));
                        intent.putExtra("PLZ", partner.getString("PLZ"));
                        intent.putExtra("Ort", partner.getString("Ort"));
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    intent.putExtra("Telefon", partner.optString("Telefon"));
                    intent.putExtra("Webseite", partner.optString("Webseite"));
                    intent.putExtra("Rabattsatz", partner.optString("Rabattsatz"));
                    intent.putExtra("Oeffnungszeiten", partner.optString("Oeffnungszeiten"));
                }

                startActivity(intent);
            }
        });

        // The first draw shows only the campaign text, because partner is still null and the
        // button stays hidden.
        showText();

        Date timestamp = TROStorageManager.getTimestamp(this, TRONetworkManager.Action.Angebote);
        Date now = new Date();

        // The partner data counts as fresh for one hour. A stamp 30 minutes old gives 1,800,000
        // ms, below 3,600,000, so cached is true; at 90 minutes it is false.
        long timeDiff = now.getTime() - timestamp.getTime();
        boolean cached = timeDiff < 1000 * 60 * 60; // cache is valid for 1 hour

        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(cached);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The up arrow behaves like the back key.
        onBackPressed();
        return true;
    }

    private class NetworkOperation extends AsyncTask<Boolean,Void,TROUtilities.PartnerCampaignResponse>
    {
        Context context = null;
        TRONetworkManager.ErrorException exception;

        @Override
        protected TROUtilities.PartnerCampaignResponse doInBackground(Boolean... params)
        {
            // Stays null when the fetch throws, which onPostExecute treats as failure.
            TROUtilities.PartnerCampaignResponse result = null;
            try
            {
                TROStorageManager.PartnerObject partner = TROStorageManager.getPartner(context, params[0]);

                // Both JSON arrays are turned into lists before the lookup, as
                // getPartnerForCampaign takes lists.
                result = TROUtilities.getPartnerForCampaign(
                        akzeptanzstellenRef, partnerRef,
                        TROUtilities.jsonArrayToList(partner.akzeptanzstellen),
                        TROUtilities.jsonArrayToList(partner.partner));
            }
            catch(TRONetworkManager.ErrorException e)
            {
                exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(TROUtilities.PartnerCampaignResponse result)
        {
            super.onPostExecute(result);

            if( result == null )
            {
                String errorMessage = exception != null
                        ? exception.errorMessage
                        : "Ein unbekannter Fehler ist aufgetreten";

                // No dialog for a closing activity, which has no window to show it in.
                if( ! isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROCampaignsDetailActivity.this);
                    builder
                        .setTitle("Fehler")
                        .setMessage(errorMessage)
                        .setPositiveButton("Schließen", null)
                        .show();
                }
            }
            else
            {
                TROCampaignsDetailActivity.this.partner = result.json;
                TROCampaignsDetailActivity.this.partnerType = result.type;
            }

            // Redrawn on both paths; after a failure partner keeps its previous value.
            showText();
        }
    }

    private void showText()
    {
        // Hidden first so it only becomes visible when the partner branch below runs.
        button.setVisibility(View.GONE);

        String titlePlusDate = titel + "\n" + datum;
        String fullText = "\n\n" + text + "\n\n\n";
        SpannableString spanString = new SpannableString(titlePlusDate + fullText);
        // Spans cover character ranges of the combined string. With a 4-character title and a
        // 10-character date, titlePlusDate has length 15, so characters 0 to 4 are bold, 0 to 15
        // are centred, and the rest from 15 to the end is left-aligned.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, titel.length(), 0);
        spanString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, titlePlusDate.length(), 0);
        spanString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), titlePlusDate.length(), titlePlusDate.length() + fullText.length(), 0);

        textView.setText(spanString);

        if( partner != null )
        {
            // Shown before the JSON reads, so it stays visible even if the address cannot be
            // built.
            button.setVisibility(View.VISIBLE);

            try
            {
                String partnerName = TROUtilities.removeCarriageReturn(partner.getString("Name"));
                String partnerAddress = partner.getString("Strasse") + "\n" + partner.getString("PLZ") + " " + partner.getString("Ort");
                partnerAddress = TROUtilities.removeCarriageReturn(partnerAddress);
                // The name is bold on the first line, the street follows on the next line, and
                // postcode and town come on the last.
                SpannableString partnerSpanString = new SpannableString(partnerName + "\n" + partnerAddress);
                partnerSpanString.setSpan(new StyleSpan(Typeface.BOLD), 0, partnerName.length(), 0);

                // TextUtils.concat keeps the spans of both parts, unlike plain string
                // concatenation.
                textView.setText(TextUtils.concat(spanString, partnerSpanString));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
