/*
 * Drives the login screen. Its welcome dialog starts push registration and can open a mail chooser
 * to request a card. Login is enabled only once card number, PLZ and a date are all set. A
 * successful login stores the data and opens the card screen, while a refused one shows the
 * server's message. A stored login skips the form entirely. pickDate and fillForm hold the shared
 * setup steps.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.solsarex.trocard_kundenapp.gcm.TRORegistrationIntentService;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.ui.card.TROCardActivity;
import com.solsarex.trocard_kundenapp.ui.login.TROLoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {

    /** Taps the date button, picks the date in the picker and confirms it. */
    static void pickDate(TROLoginActivity activity, int year, int month, int day) {
        // Idling the main looper after the click lets the picker dialog show before it is fetched
        // as the latest dialog.
        activity.findViewById(R.id.login_choose_date_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePickerDialog, so 1980, 4, 17 means 17 May 1980, shown
        // as "17.05.1980".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets work posted by the confirm click run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TROLoginActivity fillForm(String pan, String plz) {
        TROLoginActivity activity = start(TROLoginActivity.class);
        // The welcome dialog appears on start and is dismissed with its positive button before the
        // form is filled.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) activity.findViewById(R.id.login_cardnumber_edittext)).setText(pan);
        ((EditText) activity.findViewById(R.id.login_plz_edittext)).setText(plz);
        pickDate(activity, 1980, 4, 17);
        return activity;
    }

    @Test
    public void welcomeDialogRequestsACardByMailAndPushRegistrationStarts() {
        start(TROLoginActivity.class);
        assertEquals("WILLKOMMEN IN DER TROCARD-WELT!", dialogTitle());
        assertEquals(TRORegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The negative button requests a card by mail: a chooser wrapping an ACTION_SEND intent
        // with one recipient.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"kundenkarte@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void loginNeedsCardnumberPlzAndDateThenOpensTheCard() throws Exception {
        TROLoginActivity activity = start(TROLoginActivity.class);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());

        Button login = activity.findViewById(R.id.login_button);
        EditText cardnumber = activity.findViewById(R.id.login_cardnumber_edittext);
        EditText plz = activity.findViewById(R.id.login_plz_edittext);
        cardnumber.setText(PAN);
        pickDate(activity, 1980, 4, 17);
        // Card number and date alone leave login disabled. Adding the PLZ enables it, and clearing
        // the card number disables it again, so the check reruns on text changes.
        assertFalse(login.isEnabled());
        assertEquals("17.05.1980", ((Button) activity.findViewById(R.id.login_choose_date_button)).getText().toString());
        plz.setText(PLZ);
        assertTrue(login.isEnabled());
        cardnumber.setText("");
        assertFalse(login.isEnabled());
        cardnumber.setText(PAN);

        login.performClick();
        // Login completes asynchronously, so the test waits for the screen to finish before
        // reading the started card intent.
        waitFor(activity::isFinishing);
        Intent card = nextStarted();
        assertEquals(TROCardActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("AppJustStarted", false));
        assertTrue(TROStorageManager.isLoggedIn(activity));
        // the server accepted the date, so it went out as 1980-05-17
        assertEquals(BIRTHDAY, TROStorageManager.getData(activity).birthday);
    }

    @Test
    public void wrongDataShowsTheServersMessageAndTheExplanation() throws Exception {
        TROLoginActivity activity = fillForm(PAN, "99999");
        activity.findViewById(R.id.login_button).performClick();

        // PLZ "99999" does not match the card. The dialog puts a German explanation before the
        // server's text, nothing is stored, and login stays possible.
        waitFor(() -> "Fehler".equals(dialogTitle()));
        assertTrue(dialogMessage().startsWith("Postleitzahl oder Geburtsdatum sind falsch.\n\nDie eingegebenen Daten stimmen nicht"));
        assertFalse(TROStorageManager.isLoggedIn(activity));
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void aStoredLoginGoesStraightToTheCard() {
        logIn();
        TROLoginActivity activity = start(TROLoginActivity.class);

        // With a login already stored, the screen finishes at once and opens the card screen.
        assertTrue(activity.isFinishing());
        Intent card = nextStarted();
        assertEquals(TROCardActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("AppJustStarted", false));
    }
}
