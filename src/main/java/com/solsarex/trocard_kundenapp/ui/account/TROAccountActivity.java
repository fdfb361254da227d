/*
 * Shows the customer's point balance, the time that balance was stamped, and a list of
 * transactions, each row giving the partner name, turnover in euros and points. Loading starts
 * once the options menu exists. loadData greys out the refresh item and starts a background task
 * that fetches the transactions through the storage manager. On the main thread that task either
 * shows an error dialog or stores the array in the shared data field, fills the header texts and
 * tells the adapter to redraw. The adapter reads that same field, so the list stays empty until a
 * load succeeds, and menu and back handling go to the menu controller first.
 */
package com.solsarex.trocard_kundenapp.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TROMenuController;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.tools.TROUtilities;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TROAccountActivity extends AppCompatActivity
{
    /**
     * Row source for the list view; it reads the data field below rather than holding its own
     * copy.
     */
    private ListAdapter adapter;
    /**
     * Kept from onCreateOptionsMenu so the refresh item can be disabled and re-enabled around each
     * load; null before the menu is created.
     */
    private Menu menu;
    private TROMenuController menuController;
    private TextView pointsTextView;
    private TextView timestampTextView;

    /**
     * Transaction objects from the last successful load; null until then, and left unchanged when
     * a load fails, so the list keeps showing the previous rows.
     */
    private JSONArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("mein Konto");
        setSupportActionBar(toolbar);

        menuController = new TROMenuController(this);

        ListView listView = findViewById(R.id.account_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);

        pointsTextView = findViewById(R.id.account_text_points);
        timestampTextView = findViewById(R.id.account_text_timestamp);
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
        // The menu controller gets the first chance to consume the back press; only when it
        // reports false does the activity handle it normally.
        if( ! menuController.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_account, menu);
        this.menu = menu;

        // Loading starts here rather than in onCreate because loadData needs the menu field, which
        // is set only on the line above; the first load passes true, while the refresh action
        // passes false.
        loadData(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        // Items the menu controller does not claim are checked for the refresh action, and
        // anything else falls through to the default handling, whose result is returned.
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
        // The refresh item stays disabled until onPostExecute re-enables it, on success or
        // failure.
        TROUtilities.disableRefreshMenuItem(menu);

        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(cached);
    }

    /**
     * Runs the fetch off the main thread; the error caught in the background is kept in a field so
     * onPostExecute, which runs on the main thread, can read it.
     */
    private class NetworkOperation extends AsyncTask<Boolean,Void,TROStorageManager.CustomerTransactions>
    {
        Context context = null;
        TRONetworkManager.ErrorException exception;

        @Override
        protected TROStorageManager.CustomerTransactions doInBackground(Boolean... params)
        {
            TROStorageManager.CustomerTransactions result = null;
            try
            {
                result = TROStorageManager.getTransactions(context, params[0]);
            }
            catch(TRONetworkManager.ErrorException e)
            {
                // result stays null here, which onPostExecute treats as failure.
                exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(TROStorageManager.CustomerTransactions result)
        {
            super.onPostExecute(result);

            if( result == null )
            {
                // A null result with no stored exception still ends in the dialog, using the
                // generic German message.
                String errorMessage = exception != null
                        ? exception.errorMessage
                        : "Ein unbekannter Fehler ist aufgetreten";

                // No dialog is built for an activity that is already closing, since it would have
                // no window to attach to.
                if( ! isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROAccountActivity.this);
                    builder
                        .setTitle("Fehler")
                        .setMessage(errorMessage)
                        .setPositiveButton("Schließen", null)
                        .show();
                }
            }
            else
            {
                data = result.transactions;

                // The %,d pattern inserts the default locale's grouping separator, so 12345 points
                // shows as "12,345 Punkte" or "12.345 Punkte" depending on locale; the value must
                // be an integer type or formatting throws.
                pointsTextView.setText(String.format("%,d Punkte", result.punkte));

                // The label uses the stored timestamp for the card-and-account action; when none
                // is stored, the previous label text is kept.
                Date timestamp = TROStorageManager.getTimestamp(context, TRONetworkManager.Action.CardAndAccount);
                if( timestamp != null )
                {
                    // The pattern gives a two-digit day, month and year, two spaces, then the time
                    // on a 24-hour clock.
                    timestampTextView.setText("Guthabenstand am " +
                            DateFormat.format("dd.MM.yy  HH:mm", timestamp));
                }
            }

            // Runs on both paths so a failed load does not leave refresh unusable.
            TROUtilities.enableRefreshMenuItem(menu);

            adapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater = null;

        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Zero rows while nothing has loaded.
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
            // A recycled row view is reused; a fresh one is inflated only when none is offered.
            View view = convertView;
            if( view == null )
                view = inflater.inflate(R.layout.account_row, null);

            TextView titleTextView = view.findViewById(R.id.account_row_text_title);
            TextView descriptionTextView = view.findViewById(R.id.account_row_text_description);

            try
            {
                // The local name shadows the field, hence the qualified access to the activity's
                // array.
                JSONObject data = TROAccountActivity.this.data.getJSONObject(position);

                // getString throws when a key is missing; the row then keeps whatever text its
                // view already had, which for a recycled view belongs to another transaction.
                String akzeptanzstelle = data.getString("Partner");
                String umsatz = data.getString("Umsatz");
                String punkte = data.getString("Punkte");

                titleTextView.setText(akzeptanzstelle);
                // For Umsatz "12.50" and Punkte "3" the description reads "12.50 €" and "3 P" on
                // two lines.
                descriptionTextView.setText(umsatz + " €\n" + punkte + " P");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            return view;
        }
    }
}
