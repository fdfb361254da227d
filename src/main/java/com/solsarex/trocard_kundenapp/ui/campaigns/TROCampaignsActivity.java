/*
 * Lists merchant campaigns with the partner behind each one, and opens a detail screen for a
 * tapped campaign. Once the options menu exists, loadData starts two background tasks with the
 * same cache flag. One fetches the campaign array into the data field, and the other fetches the
 * acceptance-point and partner lists into two ArrayList fields. Each task calls
 * notifyDataSetChanged when it finishes, and the adapter reads all three fields on every redraw.
 * The row count therefore comes from the campaigns alone, while partner names appear once the
 * second task has delivered, and a failure in either task shows the same German error dialog.
 */
package com.solsarex.trocard_kundenapp.ui.campaigns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TROCampaignsActivity extends AppCompatActivity
{
    private ListAdapter adapter;
    private Menu menu;
    private TROMenuController menuController;

    /**
     * Campaign objects from the last successful campaign load; null until then and kept as is
     * after a failure.
     */
    private JSONArray data;
    /**
     * These start as empty lists rather than null so the partner lookup in getView can run before
     * the partner task has finished.
     */
    private ArrayList<JSONObject> akzeptanzstellen = new ArrayList<>();
    private ArrayList<JSONObject> partner = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaigns);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Händler-Aktionen");
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // Guarded because getSupportActionBar can return null.
        if( ab != null )
            ab.setDisplayHomeAsUpEnabled(true);

        menuController = new TROMenuController(this);

        ListView listView = findViewById(R.id.campaigns_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        // The adapter doubles as the click listener, so taps index into the same data field the
        // rows are drawn from.
        listView.setOnItemClickListener(adapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        if( ! menuController.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_campaigns, menu);
        this.menu = menu;

        // Started here because loadData needs the menu field set just above; the first load passes
        // true, the refresh action false.
        loadData(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        if( ! menuController.onOptionsItemSelected(item))
        {
            if( item.getItemId() == R.id.action_refresh )
                loadData(false);
            else
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void loadData(boolean cached)
    {
        // Disabled before both tasks start; only the campaign task re-enables it.
        TROUtilities.disableRefreshMenuItem(menu);

        CampaignNetworkOperation campaignOperation = new CampaignNetworkOperation();
        campaignOperation.context = this;
        // Both tasks get the same flag and neither waits for the other; each refreshes the list on
        // its own when it ends.
        campaignOperation.execute(cached);

        PartnerNetworkOperation partnerOperation = new PartnerNetworkOperation();
        partnerOperation.context = this;
        partnerOperation.execute(cached);
    }

    /**
     * Fetches the campaign array; the caught error is kept in a field for onPostExecute on the
     * main thread.
     */
    private class CampaignNetworkOperation extends AsyncTask<Boolean,Void,JSONArray>
    {
        Context context = null;
        TRONetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params)
        {
            JSONArray result = null;
            try
            {
                result = TROStorageManager.getCampaigns(context, params[0]);
            }
            catch(TRONetworkManager.ErrorException e)
            {
                exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result)
        {
            super.onPostExecute(result);

            if( result == null )
            {
                String errorMessage = exception != null
                        ? exception.errorMessage
                        : "Ein unbekannter Fehler ist aufgetreten";

                // Skips the dialog when the activity is closing, as there would be no window to
                // show it in.
                if( ! isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROCampaignsActivity.this);
                    builder
                        .setTitle("Fehler")
                        .setMessage(errorMessage)
                        .setPositiveButton("Schließen", null)
                        .show();
                }
            }
            else
            {
                // The row count changes only here.
                data = result;
            }

            // Re-enabled on success and failure alike.
            TROUtilities.enableRefreshMenuItem(menu);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the acceptance-point and partner arrays used to label each campaign row; errors are
     * reported the same way as in the campaign task.
     */
    private class PartnerNetworkOperation extends AsyncTask<Boolean,Void,TROStorageManager.PartnerObject>
    {
        Context context = null;
        TRONetworkManager.ErrorException exception;

        @Override
        protected TROStorageManager.PartnerObject doInBackground(Boolean... params)
        {
            TROStorageManager.PartnerObject result = null;
            try
            {
                result = TROStorageManager.getPartner(context, params[0]);
            }
            catch(TRONetworkManager.ErrorException e)
            {
                exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(TROStorageManager.PartnerObject result)
        {
            super.onPostExecute(result);

            if( result == null )
            {
                String errorMessage = exception != null
                        ? exception.errorMessage
                        : "Ein unbekannter Fehler ist aufgetreten";

                if( ! isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROCampaignsActivity.this);
                    builder
                        .setTitle("Fehler")
                        .setMessage(errorMessage)
                        .setPositiveButton("Schließen", null)
                        .show();
                }
            }
            else
            {
                // Both JSON arrays become ArrayLists, which is the form getPartnerForCampaign
                // takes.
                akzeptanzstellen = TROUtilities.jsonArrayToList(result.akzeptanzstellen);
                partner = TROUtilities.jsonArrayToList(result.partner);
            }

            // Redraws so rows that showed "?" can now show partner names; the refresh item is left
            // as the campaign task set it.
            adapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater = null;

        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Row count depends only on the campaigns; missing partner data does not hide rows.
            return data != null ? data.length() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if( view == null )
                view = inflater.inflate(R.layout.campaigns_row, null);

            TextView titleTextView = view.findViewById(R.id.campaigns_row_text_title);
            TextView descriptionTextView = view.findViewById(R.id.campaigns_row_text_description);
            TextView dateTextView = view.findViewById(R.id.campaigns_row_text_date);
            TextView partnerTextView = view.findViewById(R.id.campaigns_row_text_partner);

            // Reset first, because a recycled view may still carry a partner name from another
            // campaign; "?" stays when no partner is found or the lookup data has not arrived.
            partnerTextView.setText("?");

            try
            {
                // The local name shadows the field, so the activity's array is reached through the
                // qualified name.
                JSONObject data = TROCampaignsActivity.this.data.getJSONObject(position);
                titleTextView.setText(data.getString("Titel"));
                descriptionTextView.setText(data.getString("Text"));
                dateTextView.setText(TROUtilities.dateString(data));

                // Missing reference keys become -1 through optInt; when the lookup returns no json
                // object, the placeholder set above remains.
                TROUtilities.PartnerCampaignResponse response =
                        TROUtilities.getPartnerForCampaign(
                                data.optInt("AkzeptanzstelleRef", -1),
                                data.optInt("PartnerRef", -1),
                                akzeptanzstellen, partner);
                if( response.json != null )
                    partnerTextView.setText(response.json.getString("Name"));
            }
            catch(JSONException e)
            {
                // A missing Titel or Text key ends the row's fill early; fields set before the
                // failing call keep their new values, and later ones keep their old text.
                e.printStackTrace();
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Builds the detail screen's extras from the tapped campaign; the reference ids use -1
            // for missing keys, the same default the detail screen reads them back with.
            Intent intent = new Intent(TROCampaignsActivity.this, TROCampaignsDetailActivity.class);

            JSONObject jsonObject;
            try
            {
                jsonObject = TROCampaignsActivity.this.data.getJSONObject(position);
                intent.putExtra("Titel", jsonObject.getString("Titel"));
                intent.putExtra("Text", jsonObject.getString("Text"));
                intent.putExtra("Datum", TROUtilities.dateString(jsonObject));
                intent.putExtra("AkzeptanzstelleRef", jsonObject.optInt("AkzeptanzstelleRef", -1));
                intent.putExtra("PartnerRef", jsonObject.optInt("PartnerRef", -1));
            }
            catch(JSONException e)
            {
                // If a required key is missing, the extras put before the failure stay, and the
                // detail screen still opens with the rest absent.
                e.printStackTrace();
            }

            startActivity(intent);
        }
    }
}
