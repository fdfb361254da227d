/*
 * Lets the user filter all partners by name or branch while typing. A background NetworkOperation
 * loads both partner lists, wraps each entry with its type into one combined list, and reruns the
 * current query. searchFor copies that list, drops entries that don't match, sorts by name and
 * hands the result to ListAdapter. The adapter shows each entry's name, street, and postcode with
 * town, and opens the detail screen on tap. Text typed before loading finishes runs against an
 * empty list but is kept in lastSearchText and applied once data arrives.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class TROPartnerSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_search);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Suchen");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        EditText editText = findViewById(R.id.partner_search_editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased with the default locale to match the lowercased Name and Branche in
                // searchFor.
                String text = s.toString().toLowerCase();
                searchFor(text);
            }
        });

        ListView listView = findViewById(R.id.partner_search_listView);
        // Created before the load starts, since both searchFor and the load's onPostExecute call
        // adapter.notifyDataSetChanged.
        this.adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        NetworkOperation networkOperation = new NetworkOperation();
        networkOperation.context = this;
        networkOperation.execute(true);
    }

    private ListAdapter adapter;

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = null;

        public ListAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public int getCount() {
            // Reads searchResults on every call; searchFor swaps in a whole new list, so the count
            // and the rows always come from the same list.
            return TROPartnerSearchActivity.this.searchResults.size();
        }

        @Override
        public Object getItem(int position) {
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
                // Inflates only when no recycled row is given; a recycled row just gets its three
                // texts overwritten.
                view = inflater.inflate(R.layout.partner_list_row, null);
            }

            TextView text1 = view.findViewById(R.id.partner_list_row_text_1);
            TextView text2 = view.findViewById(R.id.partner_list_row_text_2);
            TextView text3 = view.findViewById(R.id.partner_list_row_text_3);

            text1.setText(searchResults.get(position).json.optString("Name"));
            text2.setText(searchResults.get(position).json.optString("Strasse"));
            // A PLZ of "12345" and an Ort of "X" show as "12345 X"; missing fields show as empty
            // strings.
            text3.setText(searchResults.get(position).json.optString("PLZ") + " " + searchResults.get(position).json.optString("Ort"));

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position matches searchResults because that is the list the adapter displays.
            SearchResult result = searchResults.get(position);
            startActivity(TROPartnerDetailActivity.intentFor(TROPartnerSearchActivity.this, result.json, result.type));
        }
    }

    /**
     * partner holds every loaded entry, merchants first and then others. searchResults is the
     * filtered, sorted copy on display.
     */
    private ArrayList<SearchResult> partner = new ArrayList<>();
    private ArrayList<SearchResult> searchResults = new ArrayList<>();
    /**
     * Starts empty, and an empty query matches everything.
     */
    private String lastSearchText = "";

    private class SearchResult {
        final JSONObject json;
        final PartnerType type;

        SearchResult(JSONObject json, PartnerType type) {
            this.json = json;
            this.type = type;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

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

            return null;
        }

        @Override
        protected void onPostExecute(TROStorageManager.PartnerObject partnerObject) {
            super.onPostExecute(partnerObject);

            if (partnerObject == null) {
                String message = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing()) {
                    new AlertDialog.Builder(TROPartnerSearchActivity.this)
                            .setTitle("Fehler")
                            .setMessage(message)
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            } else {
                // A fresh list, so a copy already made by searchFor is left unchanged.
                partner = new ArrayList<>();
                for (int i=0;i<partnerObject.akzeptanzstellen.length();i++) {
                    JSONObject json = partnerObject.akzeptanzstellen.optJSONObject(i);
                    // optJSONObject yields null for elements that are not objects; those elements
                    // are skipped.
                    if (json != null) {
                        partner.add(new SearchResult(json, PartnerType.Merchant));
                    }
                }

                for (int i=0;i<partnerObject.partner.length();i++) {
                    JSONObject json = partnerObject.partner.optJSONObject(i);
                    if (json != null) {
                        partner.add(new SearchResult(json, PartnerType.Other));
                    }
                }

                // Applies the remembered query to the new data.
                searchFor(lastSearchText);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void searchFor(String text) {

        this.lastSearchText = text;

        // Filters a copy so that removing entries never touches partner.
        ArrayList<SearchResult> newSearchResults = new ArrayList<>(this.partner);
        Iterator<SearchResult> iterator = newSearchResults.iterator();
        // An entry stays if the query occurs in its lowercased Name or Branche, or if the query is
        // empty; for example, the query "bä" keeps an entry whose Branche is "Bäckerei".
        while (iterator.hasNext()) {
            JSONObject value = iterator.next().json;
            // A missing Name or Branche counts as "", which matches only the empty query.
            if (!value.optString("Name").toLowerCase().contains(text) &&
                !value.optString("Branche").toLowerCase().contains(text) &&
                !text.equals("")) {
                iterator.remove();
            }
        }

        // Sorts by Name ignoring case, with merchants and others mixed. A missing Name compares as
        // "" and so sorts first.
        Collections.sort(newSearchResults, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                return lhs.json.optString("Name", "").compareToIgnoreCase(rhs.json.optString("Name", ""));
            }
        });

        // The new list is swapped in whole, and the notify below redraws the list from it.
        this.searchResults = newSearchResults;

        adapter.notifyDataSetChanged();
    }
}
