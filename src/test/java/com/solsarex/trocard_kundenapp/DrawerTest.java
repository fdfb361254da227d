/*
 * Checks the navigation drawer shared by the seven main screens. On each screen the current row is
 * tinted, tapping that row does nothing, and tapping another row starts that screen and finishes
 * this one. The first back opens the drawer and only a second back leaves. Logging out clears the
 * login, and the login screen then shows a confirmation.
 */
package com.solsarex.trocard_kundenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.ui.account.TROAccountActivity;
import com.solsarex.trocard_kundenapp.ui.campaigns.TROCampaignsActivity;
import com.solsarex.trocard_kundenapp.ui.card.TROCardActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactActivity;
import com.solsarex.trocard_kundenapp.ui.events.TROEventsActivity;
import com.solsarex.trocard_kundenapp.ui.login.TROLoginActivity;
import com.solsarex.trocard_kundenapp.ui.news.TRONewsActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerActivity;

import java.time.Duration;

import org.junit.Test;

public class DrawerTest extends AppTestBase {

    /**
     * Each screen's index is used as its drawer row position, so this order must match the
     * drawer's row order.
     */
    private static final Class<?>[] SCREENS = {TROCardActivity.class, TROAccountActivity.class,
            TROPartnerActivity.class, TROCampaignsActivity.class, TRONewsActivity.class,
            TROEventsActivity.class, TROContactActivity.class};

    @Test
    public void eachScreenMarksItsRowAndTheOtherRowsSwitchScreens() {
        logIn();
        for (int current = 0; current < SCREENS.length; current++) {
            Activity activity = start(SCREENS[current].asSubclass(Activity.class));
            ListView list = activity.findViewById(R.id.main_drawer_list);
            for (int row = 0; row < SCREENS.length; row++) {
                int background = ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor();
                // The current row is translucent white, with alpha 31 of 255, and every other row
                // is transparent.
                assertEquals(row == current ? Color.argb(31, 255, 255, 255) : Color.TRANSPARENT, background);
            }

            // A null view is passed because the click handling is expected to use only the
            // position.
            list.performItemClick(null, current, 0);
            assertNull(nextStarted());
            assertFalse(activity.isFinishing());

            // The modulo wraps the last screen to the first, so current 6 leads to 0.
            int other = (current + 1) % SCREENS.length;
            list.performItemClick(null, other, 0);
            assertEquals(SCREENS[other].getName(), nextStarted().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void backOpensTheDrawerAndOnlyThenLeaves() {
        logIn();
        TROEventsActivity activity = start(TROEventsActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer);

        activity.onBackPressed();
        // Robolectric draws no frames, so the test draws the drawer's slide-in as the host would
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClearsTheLoginAndTheLoginScreenSaysSo() {
        logIn();
        TROCardActivity activity = start(TROCardActivity.class);

        activity.findViewById(R.id.sidebar_button_logout).performClick();
        assertFalse(TROStorageManager.isLoggedIn(activity));
        assertTrue(activity.isFinishing());
        Intent login = nextStarted();
        assertEquals(TROLoginActivity.class.getName(), login.getComponent().getClassName());

        // Starting the login screen with the intent that logout sent is what makes it show the
        // logout confirmation.
        start(TROLoginActivity.class, login);
        assertEquals("Sie haben sich erfolgreich abgemeldet", dialogTitle());
    }
}
