/*
 * Drives the three contact screens against CardServer and checks what reaches the server or comes
 * back from it. It covers the message type taken from the checked radio button, the newsletter
 * address and flag surviving a save and a reload, the error dialog on a failed load with its retry
 * and back buttons, and the push flag stored for this device's token.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactMessageActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactNewsletterActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactPushActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactTest extends AppTestBase {

    /**
     * The loading overlay turns GONE only after a successful load, so waiting for it means the
     * fields hold server data.
     */
    private static <T extends android.app.Activity> T loaded(Class<T> screen, int loadingView) throws InterruptedException {
        T activity = start(screen);
        waitFor(() -> activity.findViewById(loadingView).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void aMessageIsSentWithTheTypeOfTheOneCheckedButton() throws Exception {
        logIn();
        TROContactMessageActivity activity = start(TROContactMessageActivity.class);
        RadioButton first = activity.findViewById(R.id.contact_message_radioButton_1);
        RadioButton second = activity.findViewById(R.id.contact_message_radioButton_2);
        second.setChecked(true);
        // Checking the second button must uncheck the first, which shows that both buttons belong
        // to one exclusive group.
        assertFalse(first.isChecked());
        ((EditText) activity.findViewById(R.id.contact_message_editText)).setText("Bitte mehr Partner");

        shadowOf(activity).clickMenuItem(R.id.action_send);
        waitFor(() -> "Nachricht gesendet".equals(dialogTitle()));
        // The server is reset before each test, so the new message is the first entry. Its type
        // "2" corresponds to the second button.
        JSONObject message = server.card(PAN).getJSONArray("NACHRICHTEN").getJSONObject(0);
        assertEquals("2", message.getString("typ"));
        assertEquals("Bitte mehr Partner", message.getString("txt"));
    }

    @Test
    public void newsletterLoadsSavesAndShowsTheChangeOnTheNextLoad() throws Exception {
        logIn();
        TROContactNewsletterActivity activity = loaded(TROContactNewsletterActivity.class, R.id.contact_newsletter_loading_view);
        EditText email = activity.findViewById(R.id.contact_newsletter_editText);
        Switch newsletter = activity.findViewById(R.id.contact_newsletter_switch);
        // The sample card starts with this address and the newsletter switched off.
        assertEquals("max@mail.example", email.getText().toString());
        assertFalse(newsletter.isChecked());

        email.setText("neu@mail.example");
        newsletter.setChecked(true);
        activity.findViewById(R.id.contact_newsletter_button).performClick();
        waitFor(() -> "Änderung gespeichert".equals(dialogTitle()));

        // A new screen instance loads from the server again, so these values prove the save
        // reached the server and not just the fields.
        activity = loaded(TROContactNewsletterActivity.class, R.id.contact_newsletter_loading_view);
        assertEquals("neu@mail.example", text(activity, R.id.contact_newsletter_editText));
        assertTrue(((Switch) activity.findViewById(R.id.contact_newsletter_switch)).isChecked());
    }

    @Test
    public void aFailedLoadKeepsTheOverlayAndOffersRetryOrBack() throws Exception {
        logIn();
        // A PLZ that no longer matches makes the server refuse the load, so the overlay must stay
        // visible behind the error.
        server.card(PAN).put("PLZ", "00000");
        TROContactNewsletterActivity activity = start(TROContactNewsletterActivity.class);
        waitFor(() -> "Fehler".equals(dialogTitle()));
        assertTrue(dialogMessage().startsWith("Die Daten konnten nicht geladen werden."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_newsletter_loading_view).getVisibility());

        server.card(PAN).put("PLZ", PLZ);
        // The positive button retries the load, and it now succeeds because the PLZ was restored
        // just before.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.contact_newsletter_loading_view).getVisibility() == View.GONE);

        server.card(PAN).put("PLZ", "00000");
        TROContactNewsletterActivity second = start(TROContactNewsletterActivity.class);
        // The earlier "Fehler" dialog remains the latest one until a new dialog opens. Checking
        // isShowing keeps the wait from passing at once on that old, dismissed dialog.
        waitFor(() -> dialog().isShowing() && "Fehler".equals(dialogTitle()));
        // The negative button gives up and closes the screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void pushSettingLoadsAndSavesTheFlagOfThisDevice() throws Exception {
        logIn();
        // The token selects the device whose push flag the screen loads, and the sample data has
        // push switched on for "device-1".
        TROStorageManager.setPushToken(RuntimeEnvironment.getApplication(), "device-1");
        TROContactPushActivity activity = loaded(TROContactPushActivity.class, R.id.contact_push_loading_view);
        Switch push = activity.findViewById(R.id.contact_push_switch);
        assertTrue(push.isChecked());

        push.setChecked(false);
        activity.findViewById(R.id.contact_push_button).performClick();
        waitFor(() -> "Änderung gespeichert".equals(dialogTitle()));

        activity = loaded(TROContactPushActivity.class, R.id.contact_push_loading_view);
        assertFalse(((Switch) activity.findViewById(R.id.contact_push_switch)).isChecked());
    }
}
