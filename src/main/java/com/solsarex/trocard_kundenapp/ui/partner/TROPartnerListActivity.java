/*
 * Chooses merchants or other partners from the intent's type extra and titles the toolbar to
 * match. It then starts a NetworkOperation that loads the partner data through
 * TROStorageManager.getPartner off the main thread. The adapter reads the activity's data array,
 * which stays null until onPostExecute picks one of the result's two arrays and notifies the
 * adapter, so the list is empty until then. A tap passes that row's JSON object and the type to
 * TROPartnerDetailActivity. A failed load shows an error dialog instead.
 */
package com.solsarex.trocard_kundenapp.ui.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the merchants (extra type 0) or the other partners (type 1) and opens the detail screen
 * for the tapped row.
 */
public class TROPartnerListActivity extends AppCompatActivity {

    private PartnerType type;
    private JSONArray data;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_list);

        // A missing extra reads as 0 and so as Merchant. Any value other than 0, not only 1,
        // selects Other.
        this.type = getIntent().getIntExtra("type", 0) == 0 ? PartnerType.Merchant : PartnerType.Other;

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(type == PartnerType.Merchant ? "Akzeptanzstellen" : "Freizeitpartner");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.partner_list_listView);
        this.adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        // One object serves as both the row source and the click listener, so rows and taps index
        // the same data array by position.
        listView.setOnItemClickListener(adapter);

        NetworkOperation networkOperation = new NetworkOperation();
        // The context must be set before execute, because doInBackground reads it on the worker
        // thread.
        networkOperation.context = this;
        // The true becomes params[0] in doInBackground and is passed on as getPartner's second
        // argument.
        networkOperation.execute(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = null;

        public ListAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null array counts as zero rows, so the list can be attached in onCreate before any
            // data has arrived.
            return data != null ? data.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified only by position. Neither getItem nor getItemId is used to look
            // up data; onItemClick indexes data directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A recycled convertView still holds the texts of an earlier row, so all three
                // text views are set again below for every position.
                view = inflater.inflate(R.layout.partner_list_row, null);
            }

            TextView text1 = view.findViewById(R.id.partner_list_row_text_1);
            TextView text2 = view.findViewById(R.id.partner_list_row_text_2);
            TextView text3 = view.findViewById(R.id.partner_list_row_text_3);

            try {
                // optString gives an empty string for a missing key, so an absent field shows as a
                // blank line. The third line joins postcode and town, for example "12346" and
                // "Beispielstadt" become "12346 Beispielstadt".
                JSONObject json = data.getJSONObject(position);
                text1.setText(json.optString("Name"));
                text2.setText(json.optString("Strasse"));
                text3.setText(json.optString("PLZ") + " " + json.optString("Ort"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The detail screen gets the whole JSON object of the tapped position together with
            // the list's type.
            startActivity(TROPartnerDetailActivity.intentFor(TROPartnerListActivity.this, data.optJSONObject(position), type));
        }
    }

    private class NetworkOperation extends AsyncTask<Boolean, Void, TROStorageManager.PartnerObject> {

        Context context;
        /**
         * Set on the worker thread when getPartner throws, and read in onPostExecute on the main
         * thread, which AsyncTask runs after doInBackground has returned.
         */
        TRONetworkManager.ErrorException exception;

        @Override
        protected TROStorageManager.PartnerObject doInBackground(Boolean... params) {
            try {
                return TROStorageManager.getPartner(context, params[0]);
            } catch (TRONetworkManager.ErrorException e) {
                this.exception = e;
            }
            // A null result is the failure signal that onPostExecute checks for.
            return null;
        }

        @Override
        protected void onPostExecute(TROStorageManager.PartnerObject partnerObject) {
            super.onPostExecute(partnerObject);

            if (partnerObject == null) {
                // The error's own message is used when there is one; a null result without an
                // exception falls back to the generic German text.
                String message = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                // The dialog is skipped when the screen is already finishing, because its window
                // is going away.
                if (!isFinishing()) {
                    new AlertDialog.Builder(TROPartnerListActivity.this)
                            .setTitle("Fehler")
                            .setMessage(message)
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            } else {
                // A single load delivers both lists, and the type decides which one this screen
                // keeps.
                data = type == PartnerType.Merchant ? partnerObject.akzeptanzstellen : partnerObject.partner;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
