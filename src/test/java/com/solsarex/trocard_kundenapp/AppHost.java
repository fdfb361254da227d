/*
 * Starts the app as a launcher would. It asks the package manager for the launch intent, starts
 * whatever activity that intent names, lets pending main-thread work run, and prints every visible
 * text. With the login property set, it splits the value into card number, PLZ and date, fills and
 * submits the form, and waits for one of two outcomes. If the activity finishes, the card screen
 * is started and printed once its points have loaded; if an error dialog appears, the login screen
 * is printed again with that dialog.
 */
package com.solsarex.trocard_kundenapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.ui.login.TROLoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the start: launches the manifest's launcher activity as Android does, with
 * the stand-in server running, and prints what the opened screen shows. With
 * -Dlogin=CARDNUMBER,PLZ,YYYY-MM-DD it logs in through the form and prints the card screen.
 */
public class AppHost extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved by name from the intent's component, so the test follows whatever
        // the manifest declares as the launcher.
        Activity activity = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);

        String login = System.getProperty("login");
        if (login != null) {
            String[] fields = login.split(",");
            // "1980-05-17" splits into 1980, 05 and 17. The month is reduced by one below because
            // the picker counts months from 0, so May is passed as 4.
            String[] date = fields[2].split("-");
            // This expects the launch screen to show a dialog first and closes it with its
            // positive button before the form is filled.
            press(DialogInterface.BUTTON_POSITIVE);
            ((EditText) activity.findViewById(R.id.login_cardnumber_edittext)).setText(fields[0]);
            ((EditText) activity.findViewById(R.id.login_plz_edittext)).setText(fields[1]);
            LoginTest.pickDate((TROLoginActivity) activity, Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            activity.findViewById(R.id.login_button).performClick();
            // The wait ends either on success, when the login screen finishes, or on failure, when
            // a "Fehler" dialog appears.
            waitFor(() -> activity.isFinishing() || "Fehler".equals(dialogTitle()));
            if (activity.isFinishing()) {
                Activity card = follow();
                TextView points = card.findViewById(R.id.card_guthaben_text);
                // The points text contains "?" until the card's data has arrived.
                waitFor(() -> !points.getText().toString().contains("?"));
                print(card);
            } else {
                print(activity);
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        if (dialog() != null && dialog().isShowing()) {
            System.out.println("[Dialog] " + dialogTitle() + "\n" + shadowOf(dialog()).getMessage());
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty EditText is printed as its hint in parentheses, for example "(hint)", while
            // a plain TextView is printed with its text even when it is empty.
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("[" + view.getClass().getSimpleName() + (view.isEnabled() ? "" : ", disabled") + "] " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
