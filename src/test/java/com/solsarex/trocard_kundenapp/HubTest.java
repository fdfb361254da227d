/*
 * Checks that the partner and contact hub screens each start the right screen for every button.
 * The tap helper clicks a button on the started hub, takes the next started intent and asserts the
 * class it targets. It returns that intent so a caller can also check its extras. Both tests log
 * in before starting a hub.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.solsarex.trocard_kundenapp.ui.contact.TROContactActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactInfoActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactMessageActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactNewsletterActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactPushActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerListActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerMapActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerSearchActivity;

import org.junit.Test;

public class HubTest extends AppTestBase {

    /**
     * Compares by class name, so an intent aimed at any other activity fails here.
     */
    private static Intent tap(Activity hub, int button, Class<?> opens) {
        hub.findViewById(button).performClick();
        Intent intent = nextStarted();
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void partnerHubOpensBothListsTheMapAndTheSearch() {
        logIn();
        TROPartnerActivity hub = start(TROPartnerActivity.class);
        // Both list buttons open the same list screen and differ only in the int extra type: 0
        // here, 1 for the other button. The default -1 makes a missing extra fail.
        assertEquals(0, tap(hub, R.id.partner_button_merchant, TROPartnerListActivity.class).getIntExtra("type", -1));
        assertEquals(1, tap(hub, R.id.partner_button_other, TROPartnerListActivity.class).getIntExtra("type", -1));
        tap(hub, R.id.partner_button_map, TROPartnerMapActivity.class);
        tap(hub, R.id.partner_button_search, TROPartnerSearchActivity.class);
    }

    @Test
    public void contactHubOpensItsFourScreens() {
        logIn();
        TROContactActivity hub = start(TROContactActivity.class);
        tap(hub, R.id.contact_button_info, TROContactInfoActivity.class);
        tap(hub, R.id.contact_button_message, TROContactMessageActivity.class);
        tap(hub, R.id.contact_button_newsletter, TROContactNewsletterActivity.class);
        tap(hub, R.id.contact_button_push, TROContactPushActivity.class);
    }
}
