/*
 * Runs the login screen for card holders and forwards users who are already logged in straight to
 * the card screen. The login button is re-enabled only when the card number, plz and a picked date
 * are all non-empty. DatePickerFragment writes the chosen date back into this activity's fields
 * and dateString. A click on login hands the inputs to NetworkOperation, which calls
 * TROStorageManager.login off the UI thread. On success it saves the login state and opens the
 * card screen; otherwise it shows an error dialog.
 */
package com.solsarex.trocard_kundenapp.ui.login;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.gcm.TRORegistrationIntentService;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.ui.card.TROCardActivity;

import java.util.Calendar;

public class TROLoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText cardnumberEditText;
    private EditText plzEditText;
    private Button dateButton;
    private Button loginButton;
    /**
     * An empty dateString means no date has been picked yet. Both the button enabling check and
     * the picker read its length, and its year-month-day form is what gets sent as birthday.
     */
    private String dateString = "";
    /**
     * day, month and year hold the last picked date as DatePickerDialog delivers it, so month is
     * zero-based (0 is January).
     */
    private int day;
    private int month;
    private int year;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The push registration service starts on every creation, before the login check, so it
        // also runs for users who are already logged in.
        Intent pushIntent = new Intent(this, TRORegistrationIntentService.class);
        startService(pushIntent);

        if(TROStorageManager.isLoggedIn(this)) {
            Intent intent = new Intent(this, TROCardActivity.class);
            intent.putExtra("AppJustStarted", true);
            // CLEAR_TOP together with finish() takes this screen off the back stack, so pressing
            // back on the card screen does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {

            dateButton = findViewById(R.id.login_choose_date_button);

            loginButton = findViewById(R.id.login_button);
            loginButton.setOnClickListener(this);

            // One watcher is shared by both text fields and recomputes the button state after
            // every edit. The date has no text field, so onDateSet repeats the same check.
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    loginButton.setEnabled(dateString.length() > 0 && cardnumberEditText.getText().length() > 0 && plzEditText.getText().length() > 0);
                }
            };

            cardnumberEditText = findViewById(R.id.login_cardnumber_edittext);
            cardnumberEditText.addTextChangedListener(watcher);

            plzEditText = findViewById(R.id.login_plz_edittext);
            plzEditText.addTextChangedListener(watcher);

            // A logout extra selects a short confirmation dialog. Otherwise the welcome dialog is
            // shown, which offers to request a card by email.
            if (getIntent().getBooleanExtra("ShowLogoutMessage", false)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Sie haben sich erfolgreich abgemeldet");
                alert.setPositiveButton("OK", null);
                alert.create().show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("WILLKOMMEN IN DER TROCARD-WELT!");
                alert.setMessage("Diese App ermöglicht es den TroCard-Inhabern direkt vom Smartphone aus die Vorteile der Karte zu nutzen ohne sie mitführen zu müssen.\n\nSollten Sie noch keine TroCard besitzen, schreiben Sie einfach eine E-Mail an kundenkarte@mail.example\n\nViel Spaß mit Ihrer TroCard-App");

                alert.setNegativeButton("Karte beantragen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The message/rfc822 type limits the chooser to email apps. If no
                                // app can handle it, ActivityNotFoundException is caught and a
                                // toast is shown instead.
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("message/rfc822");
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                        "kundenkarte@mail.example"});
                                i.putExtra(Intent.EXTRA_SUBJECT, "TroCard Beantragung");
                                i.putExtra(Intent.EXTRA_TEXT, "");
                                try {
                                    startActivity(Intent.createChooser(i, "E-Mail senden…"));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(TROLoginActivity.this,
                                            "Es sind keine Apps für E-Mails installiert.",
                                            Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                );

                // A null listener makes this button only dismiss the dialog, which leaves the
                // login form visible.
                alert.setPositiveButton("Anmelden", null
                );

                // Because the dialog is not cancelable, it can only be left through one of its two
                // buttons.
                alert.setCancelable(false);
                alert.create().show();
            }
        }
    }

    /**
     * Shows the picker as a fragment, and the picker delivers its result by writing into this
     * activity.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");

    }


    /**
     * The fragment reaches its host through a cast of getActivity(), so it must be shown from a
     * TROLoginActivity.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker opens on today's date unless a date was already picked (dateString
            // non-empty), in which case that date is shown again.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            TROLoginActivity activityInstance =  ((TROLoginActivity)getActivity());
            if(activityInstance.dateString.length() > 0) {
                year = activityInstance.year;
                month = activityInstance.month;
                day = activityInstance.day;
            }

            return new DatePickerDialog(activityInstance, R.style.DatePickerDialogTheme, this, year, month, day);
        }

        /**
         * Stores the picked date, updates the button text, then builds a zero-padded dateString.
         * For example, year 1985, month 2 and day 7 give "1985-03-07", while the button shows
         * "07.03.1985".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            TROLoginActivity activityInstance =  ((TROLoginActivity)getActivity());

            activityInstance.day = day;
            activityInstance.month = month;
            activityInstance.year = year;

            activityInstance.updateDateButton();

            String monthString = String.valueOf(month+1);
            if(month + 1 < 10) {
                monthString = "0" + monthString;
            }

            String dayString = String.valueOf(day);
            if(day < 10) {
                dayString = "0" + dayString;
            }

            activityInstance.dateString = year + "-" + monthString + "-" + dayString;
            // Repeats the watcher's condition because picking a date does not fire the text
            // watcher.
            activityInstance.loginButton.setEnabled(activityInstance.dateString.length() > 0 && activityInstance.cardnumberEditText.getText().length() > 0 && activityInstance.plzEditText.getText().length() > 0);
        }
    }

    /**
     * Builds the day.month.year label, adding one to month to turn the zero-based value into a
     * calendar month.
     */
    private void updateDateButton() {
        String monthString = String.valueOf(month+1);
        if(month + 1 < 10) {
            monthString = "0" + monthString;
        }

        String dayString = String.valueOf(day);
        if(day < 10) {
            dayString = "0" + dayString;
        }

        dateButton.setText(dayString + "." + monthString + "." + year);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {

            // Disabling the button at once keeps a second click from starting another request;
            // onPostExecute re-enables it.
            loginButton.setEnabled(false);

            // The inputs are copied into the task on the UI thread, so the background thread never
            // reads the views.
            NetworkOperation operation = new NetworkOperation();
            operation.context = this;
            operation.cardnumber = cardnumberEditText.getText().toString();
            operation.plz = plzEditText.getText().toString();
            operation.birthday = dateString;

            operation.execute();

        }
    }

    /**
     * As an inner class, the task can reach the activity's views and finish() from onPostExecute.
     */
    private class NetworkOperation extends AsyncTask<Void, Void, Boolean> {

        public Context context;
        public String cardnumber;
        public String plz;
        public String birthday;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * UI thread.
         */
        private TRONetworkManager.ErrorException exception;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Returning normally counts as success. Only ErrorException is caught and turned
                // into false.
                TROStorageManager.login(context, cardnumber, plz, birthday);

            } catch (TRONetworkManager.ErrorException e) {
                exception = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean loginSucceeded) {
            super.onPostExecute(loginSucceeded);

            if(loginSucceeded) {
                // The flag and inputs are saved only after a successful login, so the next
                // onCreate takes the isLoggedIn branch.
                TROStorageManager.setLoggedIn(context, true);
                TROStorageManager.setData(context, cardnumber, plz, birthday);
                Intent intent = new Intent(TROLoginActivity.this, TROCardActivity.class);
                intent.putExtra("AppJustStarted", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TROLoginActivity.this.startActivity(intent);
                TROLoginActivity.this.finish();
            } else {
                // The message stays empty when no exception was recorded. For ErrorType.Message, a
                // note is appended saying the entered data does not match the stored data.
                String message = "";
                if(exception != null) {
                    message = exception.errorMessage;

                    if(exception.errorType == TRONetworkManager.ErrorType.Message) {
                        message += "\n\nDie eingegebenen Daten stimmen nicht mit den hinterlegten Daten überein.\n\nBitte wenden Sie sich an die Versorgungsbetriebe Beispielstadt.";
                    }
                }

                // Skips the dialog if the activity is already finishing, because its window may no
                // longer be usable for a dialog.
                if (!TROLoginActivity.this.isFinishing()) {

                new AlertDialog.Builder(TROLoginActivity.this)
                    .setTitle("Fehler")
                    .setMessage(message)
                    .setPositiveButton("Schließen", null)
                    .show();
                }
            }

            // Runs on both the success and the failure path.
            loginButton.setEnabled(true);

        }

    }

}
