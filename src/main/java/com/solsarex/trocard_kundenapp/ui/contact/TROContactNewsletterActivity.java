/*
 * Newsletter settings screen. On open it shows a loading overlay and runs
 * NetworkCustomerOperation, which calls getCustomer with its second argument false, the position
 * the card screen fills with its use-cache flag. On success it fills in the email and switch and
 * hides the overlay. On failure it offers a delayed retry or closing the screen. The button sends
 * the edited email and switch state through NetworkNewsletterOperation and stays disabled until
 * the reply is handled. loadData goes through a Timer so that retries can wait before loading.
 */
package com.solsarex.trocard_kundenapp.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

import java.util.Timer;
import java.util.TimerTask;

public class TROContactNewsletterActivity extends AppCompatActivity implements View.OnClickListener
{
    /* Network-Operation (Async Task) */
    private class NetworkNewsletterOperation extends AsyncTask<Void, Void, String>
    {
        public Context context;

        public String kartennummer;
        public String email;
        /**
         * Sent to the server as 1 when true and 0 when false.
         */
        public boolean newsletter;

        /**
         * Set only when the newsletter call throws; read in onPostExecute.
         */
        private TRONetworkManager.ErrorException exception;

        @Override
        protected String doInBackground(Void... params)
        {
            String response;

            // Starte Network-Operation & bekomme die Antwort des Servers zurück
            try {
                response = new TRONetworkManager().newsletter(context, kartennummer, email, newsletter ? 1 : 0);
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
                // Only the exact response "OK" counts as saved; every other non-null reply shows
                // the generic failure.
                if (response.equals("OK")) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(TROContactNewsletterActivity.this)
                                .setTitle("Änderung gespeichert")
                                .setPositiveButton("Schließen", null)
                                .show();
                    }
                }
                else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(TROContactNewsletterActivity.this)
                                .setTitle("Fehler")
                                .setMessage("Ihre Änderung konnte nicht ausgeführt werden.\nBitte versuchen Sie es erneut.")
                                .setPositiveButton("Schließen", null)
                                .show();
                    }
                }
            }
            else {
                // Network-Operation war nicht erfolgreich. Zeige Fehlermeldung an
                String error = (exception != null) ? exception.errorMessage :
                                                     "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing()) {
                    new AlertDialog.Builder(TROContactNewsletterActivity.this)
                            .setTitle("Fehler")
                            .setMessage("Ihre Änderung konnte nicht ausgeführt werden.\nBitte versuchen Sie es erneut.\n\n(" + error + ")")
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            }

            // Re-enabled after every outcome, so a failed change can be sent again.
            button.setEnabled(true);
        }
    }

    /* Network-Operation (Async Task) */
    private class NetworkCustomerOperation extends AsyncTask<Void, Void, TROStorageManager.Customer>
    {
        public Context context;

        /**
         * Set only when getCustomer throws; null together with a null customer leads to the
         * default text.
         */
        private TRONetworkManager.ErrorException exception;

        @Override
        protected TROStorageManager.Customer doInBackground(Void... params)
        {
            TROStorageManager.Customer customer;

            try {
                // The second argument false is the same position the card screen fills with its
                // use-cache flag.
                customer = TROStorageManager.getCustomer(context, false);
            }
            catch (TRONetworkManager.ErrorException exception) {
                customer = null;
                this.exception = exception;
            }

            return customer;
        }

        @Override
        protected void onPostExecute(TROStorageManager.Customer customer)
        {
            super.onPostExecute(customer);

            // On failure the loading overlay stays visible, so the form stays covered until a
            // retry succeeds or the user leaves.
            if (customer == null) {
                // Handle error - display custom error message or a default message
                String errorMessage = (exception != null) ? exception.errorMessage :
                        "Ein unbekannter Fehler ist aufgetreten";

                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROContactNewsletterActivity.this);
                    builder.setTitle("Fehler");
                    builder.setMessage(
                            "Die Daten konnten nicht geladen werden.\nBitte versuchen Sie es erneut.\n\n(" + errorMessage + ")");
                    // Retry calls loadData(true), which waits 500 ms before loading again.
                    builder.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadData(true);
                        }
                    });
                    // Zurück closes this screen with finish.
                    builder.setNegativeButton("Zurück", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            else {
                // The email field and switch are filled from the fetched record, and the overlay
                // is hidden only on this success path.
                editText.setText(customer.email);
                newsletterSwitch.setChecked(customer.newsletter);
                loadingView.setVisibility(View.GONE);
            }

        }
    }

    private Switch newsletterSwitch;
    private EditText editText;
    private Button button;
    private RelativeLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_newsletter);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Newsletter verwalten");
        setSupportActionBar(toolbar);

        // Display back arrow
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = findViewById(R.id.contact_newsletter_loading_view);
        // Focus goes to the loading overlay at start instead of the text field.
        loadingView.requestFocus();
        editText = findViewById(R.id.contact_newsletter_editText);
        newsletterSwitch = findViewById(R.id.contact_newsletter_switch);
        button = findViewById(R.id.contact_newsletter_button);
        button.setOnClickListener(this);

        // The first load uses loadData(false), which means a 1 ms delay instead of 500 ms.
        loadData(false);
    }

    // Overwrite back arrow behaviour
    @Override
    public boolean onSupportNavigateUp()
    {
        this.onBackPressed();
        return true;
    }

    /**
     * Lade Daten aus dem Server/Cache
     * @param delay Warte bevor die Daten geladen werden
     */
    private void loadData(boolean delay)
    {
        // Copied into a final local so that the anonymous TimerTask can refer to the activity.
        final Context activity = this;
        // Each call makes a new Timer whose task runs once. Cancelling the timer inside the task
        // ends its background thread after the AsyncTask is started.
        Timer timer = new Timer();
        // The delay argument picks 500 ms when true and 1 ms when false.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                NetworkCustomerOperation operation = new NetworkCustomerOperation();
                operation.context = activity;
                operation.execute();
                timer.cancel();
            }
        }, delay ? 500 : 1);
    }

    @Override
    public void onClick(View view)
    {
        // This activity listens to one button only, so no id check is needed. Disabling the button
        // blocks repeat sends until onPostExecute re-enables it.
        button.setEnabled(false);

        NetworkNewsletterOperation operation = new NetworkNewsletterOperation();
        operation.context = this;
        operation.kartennummer = TROStorageManager.getData(this).cardnumber;
        // Sends the email exactly as it now reads in the field, which may differ from the address
        // loaded from the customer record.
        operation.email = editText.getText().toString();
        operation.newsletter = newsletterSwitch.isChecked();
        operation.execute();
    }
}
