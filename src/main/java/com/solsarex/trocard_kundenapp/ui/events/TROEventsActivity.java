/*
 * Shows a list of events loaded through TROStorageManager and opens a detail screen for the tapped
 * one. Loading starts from onCreateOptionsMenu rather than onCreate, because loadData disables the
 * refresh item and needs the menu. The first load passes true as the cache flag and the refresh
 * action passes false. NetworkOperation stores the resulting JSONArray in the shared data field.
 * The inner ListAdapter reads that field for the row count, the row text and the extras it hands
 * to TROEventsDetailActivity. Lifecycle callbacks, option items and the back key go to
 * TROMenuController first, and the activity handles them only where the controller declines.
 */
package com.solsarex.trocard_kundenapp.ui.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TROMenuController;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.tools.TROUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TROEventsActivity extends AppCompatActivity {

    /**
     * Kept from onCreateOptionsMenu so loadData can toggle the refresh item, and null until the
     * menu exists.
     */
    private Menu menu;
    private ListAdapter adapter;
    /**
     * Holds the last successfully loaded events; while it is null the list shows no rows.
     */
    private JSONArray data;
    private TROMenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        final Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Veranstaltungen");
        setSupportActionBar(toolbar);
        menuController = new TROMenuController(this);

        ListView listView = findViewById(R.id.events_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        // The adapter is also the click listener, so a tapped position indexes the same data array
        // the rows were drawn from.
        listView.setOnItemClickListener(adapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the controller returns false, meaning it did not use the
        // key.
        if(menuController.onBackPressed() == false) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_events, menu);
        // Stored before loadData, which needs the menu to disable the refresh item.
        this.menu = menu;
        loadData(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the controller handles end here with true; otherwise the refresh action reloads,
        // passing false as the cache flag.
        if(menuController.onOptionsItemSelected(item) == false) {
            if(item.getItemId() == R.id.action_refresh) {
                loadData(false);
            }
            else {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    private void loadData(boolean cache) {
        // The refresh item is turned off here and back on in onPostExecute, after success or
        // failure.
        TROUtilities.disableRefreshMenuItem(menu);
        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(cache);
    }

    private class NetworkOperation extends AsyncTask<Boolean, Void, JSONArray> {

        Context context;
        TRONetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params) {
            JSONArray events = null;
            try {
                // params[0] is the cache flag from loadData; an ErrorException is kept for its
                // message and leaves events null.
                events = TROStorageManager.getEvents(context, params[0]);
            }
            catch(TRONetworkManager.ErrorException e) {
                exception = e;
            }
            return events;
        }

        @Override
        protected void onPostExecute(JSONArray events) {
            super.onPostExecute(events);

            // On failure data is not replaced, so the list keeps showing any events loaded
            // earlier.
            if(events == null) {
                String message = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if(isFinishing() == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROEventsActivity.this);
                    builder.setTitle("Fehler");
                    builder.setMessage(message);
                    builder.setPositiveButton("Schließen", null);
                    builder.create().show();
                }
            }
            else {
                data = events;
            }

            TROUtilities.enableRefreshMenuItem(menu);
            // Redraws the rows from data in both cases, so a successful result replaces the whole
            // list.
            adapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = null;

        public ListAdapter(Activity a) {
            inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Before the first successful load the count is 0, so getView is never called while
            // data is null.
            return (data != null) ? data.length() : 0;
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
            View vi = convertView;
            if(vi == null) {
                // Rows are recycled. A missing title shows as "", so no row keeps another
                // event's text.
                vi = inflater.inflate(R.layout.events_row, null);
            }

            TextView textViewTitel = vi.findViewById(R.id.events_row_text_title);
            TextView textViewDatum = vi.findViewById(R.id.events_row_text_date);

            try {
                // optString gives an empty string for a missing title; the date text comes from
                // TROUtilities.dateString applied to the whole event object.
                textViewTitel.setText(data.getJSONObject(position).optString("Titel"));
                textViewDatum.setText(TROUtilities.dateString(data.getJSONObject(position)));
            }
            catch(JSONException exception) {
                exception.printStackTrace();
            }

            return vi;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The extra keys set below match the ones TROEventsDetailActivity reads with
            // getStringExtra.
            Intent detailIntent = new Intent(TROEventsActivity.this, TROEventsDetailActivity.class);

            try {
                // A missing key is passed on as "", which the detail screen shows as empty.
                JSONObject event = data.getJSONObject(position);
                detailIntent.putExtra("Titel", event.optString("Titel"));
                detailIntent.putExtra("Text", event.optString("Text"));
                detailIntent.putExtra("Veranstalter", event.optString("Veranstalter"));
                detailIntent.putExtra("Datum", TROUtilities.dateString(event));
            }
            catch(JSONException exception) {
                exception.printStackTrace();
            }

            startActivity(detailIntent);
        }
    }

}
