/*
 * Lets the customer see and change whether they get push messages. On start, loadData schedules a
 * NetworkCustomerOperation. That task reads the customer record through TROStorageManager, sets
 * the switch from its push flag and hides the loading overlay. If the load fails, the overlay
 * stays up and a dialog offers a delayed retry or leaving the screen. Tapping the button sends the
 * switch state and the stored push token through NetworkPushOperation, and a dialog reports the
 * server's answer. The button stays disabled while that request runs, so this screen starts only
 * one change at a time.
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
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;

import java.util.Timer;
import java.util.TimerTask;

public class TROContactPushActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Covers the screen until the customer data has loaded, and is hidden only after a successful
     * load.
     */
    private RelativeLayout loadingView;
    private Switch pushSwitch;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_push);

        final Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Push-Nachrichten verwalten");
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = findViewById(R.id.contact_push_loading_view);
        pushSwitch = findViewById(R.id.contact_push_switch);
        button = findViewById(R.id.contact_push_button);
        button.setOnClickListener(this);

        // The first load waits only 1 ms, while retries from the error dialog pass true for a 500
        // ms delay.
        loadData(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void loadData(boolean timeDelay) {
        // Captured for the timer task, where this would refer to the TimerTask instead of the
        // activity.
        Context activity = this;
        Timer timer = new Timer();
        // The task runs once on the Timer's own background thread and only starts the AsyncTask
        // that does the network work.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                NetworkCustomerOperation networkOperation = new NetworkCustomerOperation();
                networkOperation.context = activity;
                networkOperation.execute();
                // Cancelling after the single run ends the Timer's thread, and each loadData call
                // creates its own Timer.
                timer.cancel();
            }
        }, (timeDelay ? 500 : 1));
    }

    @Override
    public void onClick(View v) {
        // NetworkPushOperation.onPostExecute re-enables the button whatever the outcome, so
        // another tap cannot start a parallel request.
        button.setEnabled(false);

        NetworkPushOperation networkOperation = new NetworkPushOperation();
        networkOperation.context = this;
        // The token and switch state are read here on the UI thread and handed to the task as
        // plain fields.
        networkOperation.token = TROStorageManager.getPushToken(this);
        networkOperation.push = pushSwitch.isChecked();
        networkOperation.execute();
    }

    private class NetworkCustomerOperation extends AsyncTask<Void, Void, TROStorageManager.Customer> {

        public Context context;
        /**
         * Set in doInBackground and read in onPostExecute; a null customer with no exception gets
         * the generic message.
         */
        private TRONetworkManager.ErrorException exception;

        @Override
        protected TROStorageManager.Customer doInBackground(Void... params) {
            TROStorageManager.Customer customer = null;
            try {
                // An ErrorException is stored, not rethrown, so the result stays null and
                // onPostExecute takes the error path.
                customer = TROStorageManager.getCustomer(context, false);
            }
            catch(TRONetworkManager.ErrorException e) {
                exception = e;
            }
            return customer;
        }

        @Override
        protected void onPostExecute(TROStorageManager.Customer customer) {
            super.onPostExecute(customer);

            if(customer == null) {
                String message = (exception != null) ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                // No dialog is shown once the activity is finishing, since it would have no window
                // to attach to.
                if(isFinishing() == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROContactPushActivity.this);
                    builder.setTitle("Fehler");
                    builder.setMessage("Die Daten konnten nicht geladen werden.\nBitte versuchen Sie es erneut.\n\n(" + message + ")");
                    builder.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retries after 500 ms, and the loading overlay is still visible from
                            // the failed attempt.
                            loadData(true);
                        }
                    });
                    builder.setNegativeButton("Zurück", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            else {
                // The switch shows the stored push flag only after a successful load.
                pushSwitch.setChecked(customer.push);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    private class NetworkPushOperation extends AsyncTask<Void, Void, String> {

        public Context context;
        public String token;
        public boolean push;

        private TRONetworkManager.ErrorException exception;

        @Override
        protected String doInBackground(Void... params) {
            String antwort = null;
            try {
                // The flag goes to the server as 1 for on and 0 for off, and the returned string
                // selects the dialog below.
                antwort = new TRONetworkManager().pushNachrichten(context, token, (push ? 1 : 0));
            }
            catch(TRONetworkManager.ErrorException e) {
                exception = e;
            }
            return antwort;
        }

        @Override
        protected void onPostExecute(String antwort) {
            super.onPostExecute(antwort);

            // There are three outcomes: "OK" means saved, any other non-null answer is a rejection
            // with no detail, and null means the call threw or returned nothing, shown with the
            // exception's message.
            if(antwort != null) {
                if(antwort.equals("OK")) {
                    if(isFinishing() == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TROContactPushActivity.this);
                        builder.setTitle("Änderung gespeichert");
                        builder.setPositiveButton("Schließen", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
                else {
                    if(isFinishing() == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TROContactPushActivity.this);
                        builder.setTitle("Fehler");
                        builder.setMessage("Ihre Änderung konnte nicht ausgeführt werden.\nBitte versuchen Sie es erneut.");
                        builder.setPositiveButton("Schließen", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
            else {
                String message = (exception != null) ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if(isFinishing() == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TROContactPushActivity.this);
                    builder.setTitle("Fehler");
                    builder.setMessage("Ihre Änderung konnte nicht ausgeführt werden.\nBitte versuchen Sie es erneut.\n\n(" + message + ")");
                    builder.setPositiveButton("Schließen", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            // Runs after every branch, even when the activity is finishing and no dialog was
            // shown.
            button.setEnabled(true);
        }
    }

}
