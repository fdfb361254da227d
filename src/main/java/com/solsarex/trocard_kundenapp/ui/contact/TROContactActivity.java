/*
 * Contact hub screen with four buttons, each opening its own contact activity: info, message,
 * newsletter and push. As on the card screen, menu lifecycle, back and option events are passed to
 * TROMenuController first, and the framework default runs only when the controller reports the
 * event as unhandled.
 */
package com.solsarex.trocard_kundenapp.ui.contact;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TROMenuController;

public class TROContactActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Created in onCreate; later lifecycle callbacks forward to it.
     */
    private TROMenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        // Override toolbar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Kontakt");
        setSupportActionBar(toolbar);

        menuController = new TROMenuController(this);

        Button infoButton = findViewById(R.id.contact_button_info);
        Button messageButton = findViewById(R.id.contact_button_message);
        Button newsletterButton = findViewById(R.id.contact_button_newsletter);
        Button pushButton = findViewById(R.id.contact_button_push);

        // All four buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        infoButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        newsletterButton.setOnClickListener(this);
        pushButton.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // The controller may consume back; otherwise normal back navigation follows.
        boolean processed = menuController.onBackPressed();
        if (!processed) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = menuController.onOptionsItemSelected(item);
        // Returns true when the controller handled the item; otherwise the superclass decides.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        // Only the four button ids start an activity; any other id does nothing.
        switch (view.getId()) {
            case R.id.contact_button_info:
                intent = new Intent(this, TROContactInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.contact_button_message:
                intent = new Intent(this, TROContactMessageActivity.class);
                startActivity(intent);
                break;
            case R.id.contact_button_newsletter:
                intent = new Intent(this, TROContactNewsletterActivity.class);
                startActivity(intent);
                break;
            case R.id.contact_button_push:
                intent = new Intent(this, TROContactPushActivity.class);
                startActivity(intent);
                break;
        }
    }
}
