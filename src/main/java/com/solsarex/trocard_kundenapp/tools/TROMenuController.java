/*
 * Drives the navigation drawer shared by the app's main screens. The constructor wires the logout
 * button, fills the drawer list with seven entries, highlights the hosting activity's row and
 * attaches an ActionBarDrawerToggle to the action bar. Tapping another row starts that screen and
 * finishes the current one, so screens replace each other rather than stack. The host activity
 * must forward onPostCreate, onConfigurationChanged, onBackPressed and onOptionsItemSelected so
 * the toggle icon and back handling stay in step.
 */
package com.solsarex.trocard_kundenapp.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.ui.account.TROAccountActivity;
import com.solsarex.trocard_kundenapp.ui.campaigns.TROCampaignsActivity;
import com.solsarex.trocard_kundenapp.ui.card.TROCardActivity;
import com.solsarex.trocard_kundenapp.ui.contact.TROContactActivity;
import com.solsarex.trocard_kundenapp.ui.events.TROEventsActivity;
import com.solsarex.trocard_kundenapp.ui.login.TROLoginActivity;
import com.solsarex.trocard_kundenapp.ui.news.TRONewsActivity;
import com.solsarex.trocard_kundenapp.ui.partner.TROPartnerActivity;

public class TROMenuController {
    private final ActionBarDrawerToggle drawerToggle;
    private final DrawerLayout drawerLayout;
    private final RelativeLayout drawerListLayout;
    /**
     * Index of the hosting activity's row; both the click handler and the adapter's highlight
     * compare against it.
     */
    private int selectedRow = 0;
    /**
     * The order must match the class checks and click positions below: index 0 is the card screen
     * and index 6 the contact screen.
     */
    private final String[] titles = new String[] { "meine Karte", "mein Konto", "meine Partner", "Händler-Aktionen", "News", "Veranstaltungen", "Kontakt"};
    public TROMenuController(final AppCompatActivity activity)
    {
        Button logoutButton = activity.findViewById(R.id.sidebar_button_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the login flag, then opens the login screen with ShowLogoutMessage set.
                // CLEAR_TOP removes activities above an existing login screen in the task, and
                // finish closes this one.
                TROStorageManager.setLoggedIn(activity, false);
                Intent intent = new Intent(activity, TROLoginActivity.class);
                intent.putExtra("ShowLogoutMessage", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        drawerLayout = activity.findViewById(R.id.main_drawer);
        drawerListLayout = activity.findViewById(R.id.drawer_list_layout);

        ListView drawerList = activity.findViewById(R.id.main_drawer_list);
        // These are exact class comparisons, so a subclass or any unlisted activity keeps row 0
        // highlighted.
        if (activity.getClass() == TROCardActivity.class) selectedRow = 0;
        if (activity.getClass() == TROAccountActivity.class) selectedRow = 1;
        if (activity.getClass() == TROPartnerActivity.class) selectedRow = 2;
        if (activity.getClass() == TROCampaignsActivity.class) selectedRow = 3;
        if (activity.getClass() == TRONewsActivity.class) selectedRow = 4;
        if (activity.getClass() == TROEventsActivity.class) selectedRow = 5;
        if (activity.getClass() == TROContactActivity.class) selectedRow = 6;

        drawerList.setAdapter(new MenuListAdapter(activity));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Tapping the row already shown leaves intent null, so the drawer just closes
                // instead of restarting the same screen.
                if (position == 0 && position != selectedRow) intent = new Intent(activity, TROCardActivity.class);
                if (position == 1 && position != selectedRow) intent = new Intent(activity, TROAccountActivity.class);
                if (position == 2 && position != selectedRow) intent = new Intent(activity, TROPartnerActivity.class);
                if (position == 3 && position != selectedRow) intent = new Intent(activity, TROCampaignsActivity.class);
                if (position == 4 && position != selectedRow) intent = new Intent(activity, TRONewsActivity.class);
                if (position == 5 && position != selectedRow) intent = new Intent(activity, TROEventsActivity.class);
                if (position == 6 && position != selectedRow) intent = new Intent(activity, TROContactActivity.class);

                if (intent != null) {
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    drawerLayout.closeDrawer(drawerListLayout);
                }
            }
        });

        drawerToggle = new ActionBarDrawerToggle(activity, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                R.string.main_drawer_open, /* "open drawer" description */
                R.string.main_drawer_close /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Re-syncs the toggle icon with the drawer's settled state.
                syncState();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                syncState();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // Without a support action bar, the drawer can still be opened through onBackPressed.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Syncs the icon once now; onPostCreate repeats the sync later in the activity's
        // lifecycle.
        drawerToggle.syncState();
    }



    public void onPostCreate() {
        drawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    // call this method in your Activity's onBackPressed(); returns true if the back press was handled here
    public boolean onBackPressed() {
        // Back first opens a closed drawer and consumes the press. With the drawer already open it
        // returns false, so the caller's own back handling runs; the drawer is not closed here.
        boolean handled = true;
        if (drawerLayout.isDrawerOpen(drawerListLayout)) {
            handled = false;
        } else {
            drawerLayout.openDrawer(drawerListLayout);
            handled = true;
        }
        return handled;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true when the toggle handled the home button tap by opening or closing the
        // drawer.
        return drawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Supplies one row per title. getItem and getItemId return placeholders because clicks are
     * resolved by position alone.
     */
    public class MenuListAdapter extends BaseAdapter{

        private LayoutInflater inflater=null;

        public MenuListAdapter(Activity activity) {
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return titles.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses convertView when one is given and inflates menu_row only for new rows.
            if(convertView==null)
                view = inflater.inflate(R.layout.menu_row, null);

            TextView title = view.findViewById(R.id.main_row_title);
            title.setText(titles[position]);

            // The background is set on every call because a recycled row may still carry the old
            // highlight. The selected row gets white at alpha 31 of 255.
            view.setBackgroundColor((position == selectedRow) ? Color.argb(31, 255,255,255) : Color.TRANSPARENT);

            return view;
        }
    }
}
