/*
 * Sends a free-text message linked to the stored card number, tagged with one of two categories
 * chosen by radio buttons. Tapping the send menu item disables it and blanks its title, then a
 * NetworkOperation calls TRONetworkManager.message on a background thread. onPostExecute shows
 * success only for the exact response "OK". Any other response gets a generic failure dialog, and
 * a thrown error gets a failure dialog with its text. The send item is then restored.
 * onCheckedChanged keeps the two radio buttons mutually exclusive.
 */
package com.solsarex.trocard_kundenapp.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

public class TROContactMessageActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{
    /* Network-Operation (Async Task) */
    private class NetworkOperation extends AsyncTask<Void, Void, String>
    {
        /**
         * Filled in by onOptionsItemSelected, together with the fields below, before execute is
         * called.
         */
        public Context context;

        public String kartennummer;
        public String message;
        /**
         * Set to 1 when the first radio button is checked and 2 otherwise, including when neither
         * is checked.
         */
        public int type;

        /**
         * Set only when the network call throws; read in onPostExecute for the error text.
         */
        private TRONetworkManager.ErrorException exception;

        /**
         * Runs on the worker thread and returns the server's raw response, or null when
         * ErrorException is caught.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String response;

            try {
                TRONetworkManager manager = new TRONetworkManager();
                response = manager.message(context, kartennummer, message, type);
            }
            catch (TRONetworkManager.ErrorException e) {
                response = null;
                this.exception = e;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);

            if (response != null) {
                // The comparison is exact and case-sensitive: "ok" or "OK " counts as a failure.
                if (response.equals("OK")) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(TROContactMessageActivity.this)
                                .setTitle("Nachricht gesendet")
                                .setPositiveButton("Schließen", null)
                                .show();
                    }
                }
                else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(TROContactMessageActivity.this)
                                .setTitle("Fehler")
                                .setMessage("Ihre Nachricht konnte nicht gesendet werden.\nBitte versuchen Sie es erneut.")
                                .setPositiveButton("Schließen", null)
                                .show();
                    }
                }
            }
            else {
                // A null response with no stored exception falls back to the generic unknown-error
                // text.
                String error = (exception != null) ? exception.errorMessage :
                                                     "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing()) {
                    new AlertDialog.Builder(TROContactMessageActivity.this)
                            .setTitle("Fehler")
                            .setMessage("Ihre Nachricht konnte nicht gesendet werden.\nBitte versuchen Sie es erneut.\n\n(" + error + ")")
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            }

            // Runs after every outcome, undoing the disable and blank title set when sending
            // started. It relies on the menu field set in onCreateOptionsMenu.
            menu.findItem(R.id.action_send).setEnabled(true).setTitle("Senden");
        }
    }

    /**
     * Assigned in onCreateOptionsMenu; both the send handler and onPostExecute use it to find the
     * send item.
     */
    private Menu menu;
    private EditText editText;
    private RadioButton radioButton1, radioButton2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_message);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("TroCard benachrichtigen");
        setSupportActionBar(toolbar);

        // Display back arrow
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        radioButton1 = findViewById(R.id.contact_message_radioButton_1);
        radioButton2 = findViewById(R.id.contact_message_radioButton_2);
        radioButton1.setOnCheckedChangeListener(this);
        radioButton2.setOnCheckedChangeListener(this);
        editText = findViewById(R.id.contact_message_editText);
    }

    // Overwrite back arrow behaviour
    @Override
    public boolean onSupportNavigateUp()
    {
        this.onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_contact_message, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_send) {
            // Disabling the item and clearing its title blocks a second send until onPostExecute
            // restores both.
            menu.findItem(R.id.action_send).setEnabled(false).setTitle("");

            NetworkOperation operation = new NetworkOperation();
            operation.context = this;
            // The card number and message text are read when send is tapped; an empty message is
            // passed on unchanged.
            operation.kartennummer = TROStorageManager.getData(this).cardnumber;
            operation.message = editText.getText().toString();
            // Example: first button checked gives type 1; second button checked, or neither, gives
            // type 2.
            operation.type = radioButton1.isChecked() ? 1 : 2;
            operation.execute();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /* Wähle immer nur einen der beiden RadioButtons aus */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // Only reacts when a button becomes checked. Unchecking the other button fires this
        // listener again with isChecked false, which is ignored, so the calls do not loop.
        if (isChecked) {
            if (radioButton1 == compoundButton) {
                radioButton2.setChecked(false);
            }
            if (radioButton2 == compoundButton) {
                radioButton1.setChecked(false);
            }
        }
    }
}
