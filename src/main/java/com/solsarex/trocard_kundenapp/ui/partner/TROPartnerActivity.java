/*
 * Shows the partner start screen with four buttons, and onClick opens a different partner screen
 * for each one. onCreate sets the toolbar, creates a TROMenuController for this activity and
 * registers the activity as listener on every button. The lifecycle, back and options-menu
 * callbacks go to that controller first. They fall through to the default behaviour only when the
 * controller does not handle them. The two list buttons open the same list screen and differ only
 * in the "type" extra.
 */
package com.solsarex.trocard_kundenapp.ui.partner;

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

public class TROPartnerActivity extends AppCompatActivity
        implements View.OnClickListener {

    private TROMenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("meine Partner");
        setSupportActionBar(toolbar);

        // The controller must exist before onPostCreate and the other callbacks run, because they
        // all call it through this field.
        this.menuController = new TROMenuController(this);

        Button merchantButton = findViewById(R.id.partner_button_merchant);
        Button otherButton = findViewById(R.id.partner_button_other);
        Button mapButton = findViewById(R.id.partner_button_map);
        Button searchButton = findViewById(R.id.partner_button_search);

        merchantButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The controller sees the back press first, and returning early keeps the activity open
        // when the controller consumed the event.
        if (this.menuController.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true here stops the default handling for items the controller already acted
        // on.
        if (this.menuController.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        // A view id other than the four buttons leaves intent null, so nothing is started.
        switch (v.getId()) {
            case R.id.partner_button_merchant:
                intent = new Intent(this, TROPartnerListActivity.class);
                // 0 stands for merchants, matching the detail screen, which reads 0 as Merchant
                // and any other value as Other.
                intent.putExtra("type", 0);
                break;
            case R.id.partner_button_other:
                intent = new Intent(this, TROPartnerListActivity.class);
                intent.putExtra("type", 1);
                break;
            case R.id.partner_button_map:
                intent = new Intent(this, TROPartnerMapActivity.class);
                break;
            case R.id.partner_button_search:
                intent = new Intent(this, TROPartnerSearchActivity.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
}
